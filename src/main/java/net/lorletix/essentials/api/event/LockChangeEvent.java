package net.lorletix.essentials.api.event;

import java.util.UUID;

import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Posted after a lock is modified: membership grants, mode flips, flag changes
 * or owner transfers.
 */
public final class LockChangeEvent extends Event {

    /** Categorises the change so subscribers can narrow their work. */
    public enum Change { MEMBERS, GROUPS, MODE, FLAGS, OWNER }

    /**
     * Shared by all instances and returned from both getHandlers and the static getHandlerList, as
     * Bukkit requires.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final CommandSender actor;
    private final Block block;
    private final UUID lockId;
    private final Change change;

    /**
     * Fired after the change has already happened and it cannot be cancelled, so listeners can
     * only react to it.
     */
    public LockChangeEvent(CommandSender actor, Block block, UUID lockId, Change change) {
        this.actor = actor;
        this.block = block;
        this.lockId = lockId;
        this.change = change;
    }

    public CommandSender actor() { return actor; }

    /** A representative block of the affected lock. */
    public Block block() { return block; }

    public UUID lockId() { return lockId; }

    /**
     * One category per event, so a single edit that touches several aspects may post several
     * events.
     */
    public Change change() { return change; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
