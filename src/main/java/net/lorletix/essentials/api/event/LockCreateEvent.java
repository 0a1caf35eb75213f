package net.lorletix.essentials.api.event;

import java.util.List;
import java.util.UUID;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired when a new lock is about to be created. A cancelled event aborts the
 * creation.
 */
public final class LockCreateEvent extends Event implements Cancellable {

    /** Where the creation request originated. */
    public enum Origin { SIGN, QUICK, COMMAND, IMPORT }

    /**
     * Shared static list, which Bukkit reaches through getHandlerList when it registers listeners.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    /**
     * May differ from the acting player, for example when the lock is made for someone else or the
     * server UUID.
     */
    private final UUID owner;
    private final List<Block> blocks;
    private final Origin origin;
    private boolean cancelled;

    public LockCreateEvent(Player player, UUID owner, List<Block> blocks, Origin origin) {
        this.player = player;
        this.owner = owner;
        // Copies the list, so later changes to the caller's list are not seen; List.copyOf throws
        // on a null list or null elements.
        this.blocks = List.copyOf(blocks);
        this.origin = origin;
    }

    /**
     * The player who triggers the creation; owner() holds the account the lock belongs to.
     */
    public Player player() { return player; }

    public UUID owner() { return owner; }

    /** Anchor blocks the new lock will protect. Read-only. */
    public List<Block> blocks() { return blocks; }

    public Origin origin() { return origin; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
