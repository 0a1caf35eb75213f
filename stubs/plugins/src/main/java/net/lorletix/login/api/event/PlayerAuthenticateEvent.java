// Stand-in for the suite's login plug-in: fired when a player has logged in.
package net.lorletix.login.api.event;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

public final class PlayerAuthenticateEvent extends PlayerEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    public PlayerAuthenticateEvent(Player player) {
        super(player);
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
