package net.lorletix.essentials.core.gui;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;

/**
 * Routes clicks, drags and closes to the {@link Menu} holding the top inventory. Everything is
 * cancelled unless the menu allows it.
 */
public final class MenuManager implements Listener {

    /**
     * Cancellation is decided here, before menu.click runs, so the menu sees the outcome on the
     * event.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onClick(InventoryClickEvent event) {
        Inventory top = event.getInventory();
        if (!(top.getHolder() instanceof Menu menu)) {
            return;
        }
        int slot = event.getRawSlot();
        // Only real menu slots reach click. The -999 outside-window slot is still checked against
        // the menu below, because it is under the size.
        boolean inMenu = slot >= 0 && slot < top.getSize();
        boolean allowed;
        if (event.getAction() == InventoryAction.COLLECT_TO_CURSOR) {
            // A double click gathers matching items from the menu's slots too.
            allowed = false;
        } else if (slot < top.getSize()) {
            // Menu slots, and clicks outside the window (slot -999), which drop the cursor.
            allowed = menu.allowsItemMovement(slot);
        } else if (event.getAction() == InventoryAction.MOVE_TO_OTHER_INVENTORY) {
            // A shift-click from the viewer's inventory moves items into the menu.
            allowed = menu.allowsExternalInsert();
        } else {
            // A menu taking items in lets the viewer handle their own inventory too.
            allowed = menu.allowsExternalInsert() || menu.allowsOwnInventoryClick(event);
        }
        if (!allowed) {
            event.setCancelled(true);
        }
        if (inMenu) {
            menu.click(slot, event);
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onDrag(InventoryDragEvent event) {
        Inventory top = event.getInventory();
        if (!(top.getHolder() instanceof Menu menu)) {
            return;
        }
        // Slots of the viewer's own inventory are theirs; every menu slot must accept.
        for (int slot : event.getRawSlots()) {
            // Raw slots below the top inventory's size are menu slots. One refused slot cancels
            // the whole drag.
            if (slot < top.getSize() && !menu.allowsItemMovement(slot)) {
                event.setCancelled(true);
                return;
            }
        }
    }

    /**
     * Closing is never cancelled, so the default priority is enough.
     */
    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        // A menu opened again has a new inventory; the old one closing is not the menu closing.
        if (event.getInventory().getHolder() instanceof Menu menu
                && event.getInventory().equals(menu.getInventory())) {
            menu.onClose();
        }
    }
}
