// Stand-in for the Paper API: only what ShadowEssentials calls.
package org.bukkit.event.inventory;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class InventoryMoveItemEvent extends Event implements Cancellable {

    private static final HandlerList handlers = new HandlerList();

    @Override
    public HandlerList getHandlers() { return handlers; }

    public static HandlerList getHandlerList() { return handlers; }

    private final Inventory sourceInventory;
    private final Inventory destinationInventory;
    private final boolean didSourceInitiate;
    private ItemStack itemStack;
    private boolean cancel;

    public InventoryMoveItemEvent(Inventory sourceInventory, ItemStack itemStack, Inventory destinationInventory,
                                  boolean didSourceInitiate) {
        this.sourceInventory = sourceInventory;
        this.itemStack = itemStack;
        this.destinationInventory = destinationInventory;
        this.didSourceInitiate = didSourceInitiate;
    }

    public Inventory getSource() { return sourceInventory; }

    /**
     * Here the stored stack itself is returned and set without copying or a null check; Bukkit's
     * getItem and setItem work on clones, and setItem rejects null.
     */
    public ItemStack getItem() { return itemStack; }

    public void setItem(ItemStack itemStack) { this.itemStack = itemStack; }

    public Inventory getDestination() { return destinationInventory; }

    public Inventory getInitiator() { return didSourceInitiate ? sourceInventory : destinationInventory; }

    @Override
    public boolean isCancelled() { return cancel; }

    @Override
    public void setCancelled(boolean cancel) { this.cancel = cancel; }
}
