// Stand-in for the Paper API: only what ShadowEssentials calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.meta.BookMeta;

public class PlayerEditBookEvent extends PlayerEvent implements Cancellable {

    private static final HandlerList handlers = new HandlerList();

    @Override
    public HandlerList getHandlers() { return handlers; }

    public static HandlerList getHandlerList() { return handlers; }

    private BookMeta newBookMeta;
    private boolean cancel;

    public PlayerEditBookEvent(Player who, BookMeta newBookMeta) {
        super(who);
        this.newBookMeta = newBookMeta;
    }

    /** A copy of the book as edited; hand changes back with {@link #setNewBookMeta}. */
    public BookMeta getNewBookMeta() { return newBookMeta.clone(); }

    /**
     * Bukkit rejects null and stores a clone; this stub keeps the meta as given.
     */
    public void setNewBookMeta(BookMeta newBookMeta) { this.newBookMeta = newBookMeta; }

    @Override
    public boolean isCancelled() { return cancel; }

    @Override
    public void setCancelled(boolean cancel) { this.cancel = cancel; }
}
