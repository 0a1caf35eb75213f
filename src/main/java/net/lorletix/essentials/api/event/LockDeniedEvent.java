package net.lorletix.essentials.api.event;

import java.util.UUID;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

/**
 * Posted when a player is denied access to a locked block.
 */
public final class LockDeniedEvent extends PlayerEvent {

    /** What the player was trying to do when the access denial fired. */
    public enum Attempt { OPEN, BREAK, BUILD_NEXT_TO, EDIT_SIGN }

    /**
     * Shared static list that Bukkit looks up through getHandlerList.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Block block;
    private final UUID owner;
    private final Attempt attempt;

    /**
     * Posted only after access has already been refused; there is no cancel flag, so listeners
     * cannot override the denial.
     */
    public LockDeniedEvent(Player player, Block block, UUID owner, Attempt attempt) {
        super(player);
        this.block = block;
        this.owner = owner;
        this.attempt = attempt;
    }

    public Block block() { return block; }

    /** Lock owner. */
    public UUID owner() { return owner; }

    /**
     * Tells listeners which action was blocked, so they can answer a denied open differently from
     * a denied break.
     */
    public Attempt attempt() { return attempt; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
