// Stand-in for the Paper API: only what ShadowEssentials calls.
package io.papermc.paper.event.player;

import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

/** Fired before the sign editor opens for a player. */
public class PlayerOpenSignEvent extends PlayerEvent implements Cancellable {

    private static final HandlerList handlers = new HandlerList();

    @Override
    public HandlerList getHandlers() { return handlers; }

    public static HandlerList getHandlerList() { return handlers; }

    private final Sign sign;
    private final Side side;
    private final Cause cause;
    private boolean cancel;

    public PlayerOpenSignEvent(Player editor, Sign sign, Side side, Cause cause) {
        super(editor);
        this.sign = sign;
        this.side = side;
        this.cause = cause;
    }

    public Sign getSign() { return sign; }

    public Side getSide() { return side; }

    public Cause getCause() { return cause; }

    @Override
    public boolean isCancelled() { return cancel; }

    @Override
    public void setCancelled(boolean cancel) { this.cancel = cancel; }

    /**
     * This stub lists only INTERACT and PLACE; Paper's Cause also has other constants, such as
     * PLUGIN, so a switch over this enum can miss cases.
     */
    public enum Cause {
        INTERACT,
        PLACE
    }
}
