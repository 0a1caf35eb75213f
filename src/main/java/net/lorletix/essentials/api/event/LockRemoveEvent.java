package net.lorletix.essentials.api.event;

import java.util.UUID;

import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Posted when a lock is deleted. Inspectable but not cancellable.
 */
public final class LockRemoveEvent extends Event {

    /** Who initiated the removal, so subscribers can distinguish voluntary deletes from forced wipes. */
    public enum Cause { OWNER, STAFF, LAND_OWNER, ORPHAN, PURGE }

    /**
     * Shared static list that Bukkit looks up through getHandlerList.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final CommandSender actor;
    private final Block block;
    private final UUID lockId;
    /**
     * Held apart from lockId so subscribers still know whose lock it was once the lock has been
     * deleted.
     */
    private final UUID owner;
    private final Cause cause;

    /**
     * Actor and cause are kept independently; the cause tells whether a player or a system sweep
     * started the removal.
     */
    public LockRemoveEvent(CommandSender actor, Block block, UUID lockId, UUID owner, Cause cause) {
        this.actor = actor;
        this.block = block;
        this.lockId = lockId;
        this.owner = owner;
        this.cause = cause;
    }

    /** Who removed the lock. */
    public CommandSender actor() { return actor; }

    /** One of the lock's anchor blocks. */
    public Block block() { return block; }

    public UUID lockId() { return lockId; }

    public UUID owner() { return owner; }

    public Cause cause() { return cause; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
