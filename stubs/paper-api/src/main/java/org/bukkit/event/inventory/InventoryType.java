// Stand-in for the Paper API: only what ShadowEssentials calls.
package org.bukkit.event.inventory;

public enum InventoryType {
    CHEST,
    PLAYER,
    CRAFTING,
    ENDER_CHEST,
    WORKBENCH;

    public enum SlotType {
        CONTAINER,
        QUICKBAR,
        OUTSIDE
    }
}
