// Stand-in for the Paper API: only what ShadowEssentials calls.
package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;
import org.bukkit.event.inventory.InventoryType.SlotType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryInteractEvent {

    private static final HandlerList handlers = new HandlerList();

    @Override
    public HandlerList getHandlers() { return handlers; }

    public static HandlerList getHandlerList() { return handlers; }

    private final ClickType click;
    private final InventoryAction action;
    private final SlotType slotType;
    private final int whichSlot;
    private final int rawSlot;
    private final int hotbarKey;

    public InventoryClickEvent(InventoryView view, SlotType type, int slot, ClickType click, InventoryAction action) {
        this(view, type, slot, click, action, -1);
    }

    public InventoryClickEvent(InventoryView view, SlotType type, int slot, ClickType click, InventoryAction action, int key) {
        super(view);
        this.slotType = type;
        this.rawSlot = slot;
        // Assumes the bottom inventory is 36 plain player slots; Bukkit's view conversion also
        // handles armor, offhand and crafting slots.
        this.whichSlot = type == SlotType.OUTSIDE ? slot : convertSlot(view, slot);
        this.click = click;
        this.action = action;
        this.hotbarKey = key;
    }

    public SlotType getSlotType() { return slotType; }

    /** The top inventory, the player's inventory below it, or null for a click outside. */
    public Inventory getClickedInventory() {
        if (slotType == SlotType.OUTSIDE || rawSlot < 0) return null;
        return rawSlot < getView().getTopInventory().getSize() ? getView().getTopInventory() : getView().getBottomInventory();
    }

    /**
     * Outside the view this stub gives null and setCurrentItem does nothing; Bukkit keeps such an
     * item on the event.
     */
    public ItemStack getCurrentItem() {
        Inventory clicked = getClickedInventory();
        return clicked == null ? null : clicked.getItem(whichSlot);
    }

    public void setCurrentItem(ItemStack stack) {
        Inventory clicked = getClickedInventory();
        if (clicked != null) clicked.setItem(whichSlot, stack);
    }

    /** Index within the clicked inventory. */
    public int getSlot() { return whichSlot; }

    /** Index within the whole view, top inventory first. */
    public int getRawSlot() { return rawSlot; }

    public int getHotbarButton() { return hotbarKey; }

    public InventoryAction getAction() { return action; }

    public ClickType getClick() { return click; }

    public boolean isRightClick() { return click.isRightClick(); }

    public boolean isLeftClick() { return click.isLeftClick(); }

    public boolean isShiftClick() { return click.isShiftClick(); }
}
