// Stand-in for the Paper API: only what ShadowEssentials calls.
package org.bukkit.block;

import org.bukkit.inventory.DoubleChestInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/** The holder of a double chest's joined inventory. */
public class DoubleChest implements InventoryHolder {

    private final DoubleChestInventory inventory;

    public DoubleChest(DoubleChestInventory chest) {
        this.inventory = chest;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
