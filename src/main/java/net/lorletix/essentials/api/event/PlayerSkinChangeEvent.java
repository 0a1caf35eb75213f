package net.lorletix.essentials.api.event;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

/**
 * Fired before a player's skin source is changed. Cancelling aborts the
 * application of the new skin. Null sources are exposed as empty strings.
 */
public final class PlayerSkinChangeEvent extends PlayerEvent implements Cancellable {

    /**
     * Shared static list that Bukkit looks up through getHandlerList.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final String oldSource;
    private final String newSource;
    private final CommandSender requester;
    private boolean cancelled;

    public PlayerSkinChangeEvent(Player player, String oldSource, String newSource, CommandSender requester) {
        super(player);
        // Null is turned into the empty string here, so the getters never return null and
        // listeners can test isEmpty() safely.
        this.oldSource = oldSource == null ? "" : oldSource;
        this.newSource = newSource == null ? "" : newSource;
        // Kept separate from the player because the change may be started by another sender, such
        // as staff or the console.
        this.requester = requester;
    }

    public String oldSource() { return oldSource; }

    public String newSource() { return newSource; }

    /** Who initiated the change. */
    public CommandSender requester() { return requester; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
