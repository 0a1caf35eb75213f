// Stand-in for the Paper API: only what ShadowEssentials calls.
package org.bukkit.event.inventory;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryDragEvent extends InventoryInteractEvent {

    private static final HandlerList handlers = new HandlerList();

    @Override
    public HandlerList getHandlers() { return handlers; }

    public static HandlerList getHandlerList() { return handlers; }

    private final Map<Integer, ItemStack> addedItems;
    private final Set<Integer> containerSlots = new HashSet<>();
    private final ItemStack oldCursor;
    private ItemStack newCursor;

    /**
     * The right flag is ignored here; Bukkit uses it to set the drag type, single for a right drag
     * and even otherwise.
     */
    public InventoryDragEvent(InventoryView what, ItemStack newCursor, ItemStack oldCursor, boolean right,
                              Map<Integer, ItemStack> slots) {
        super(what);
        this.newCursor = newCursor;
        this.oldCursor = oldCursor;
        this.addedItems = slots;
        for (Integer raw : slots.keySet()) containerSlots.add(convertSlot(what, raw));
    }

    /** Raw view slot to the item it will hold. */
    public Map<Integer, ItemStack> getNewItems() { return Collections.unmodifiableMap(addedItems); }

    public Set<Integer> getRawSlots() { return addedItems.keySet(); }

    public Set<Integer> getInventorySlots() { return containerSlots; }

    public ItemStack getCursor() { return newCursor; }

    public void setCursor(ItemStack newCursor) { this.newCursor = newCursor; }

    public ItemStack getOldCursor() { return oldCursor; }
}
