package net.lorletix.essentials.api.event;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

/**
 * Fired just before a player's held slot is changed by AutoTool. Cancelling this
 * event aborts the swap.
 */
public final class AutoToolSwapEvent extends PlayerEvent implements Cancellable {

    /** Why the swap is happening. */
    public enum Reason { MINING, COMBAT, ACTION }

    /**
     * Bukkit finds listeners through the static getHandlerList, so this one shared list serves
     * every instance of the event.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final int fromSlot;
    private final int toSlot;
    private final Reason reason;
    /**
     * Starts out false; any listener can set it, and the swap goes ahead only if it is still false
     * once dispatch finishes.
     */
    private boolean cancelled;

    /**
     * Slots are stored exactly as given with no range check, so they are expected to be hotbar
     * indices.
     */
    public AutoToolSwapEvent(Player player, int fromSlot, int toSlot, Reason reason) {
        super(player);
        this.fromSlot = fromSlot;
        this.toSlot = toSlot;
        this.reason = reason;
    }

    /** The hotbar slot the player was holding before the swap. */
    public int fromSlot() { return fromSlot; }

    /** The hotbar slot AutoTool picked for the current target. */
    public int toSlot() { return toSlot; }

    public Reason reason() { return reason; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
