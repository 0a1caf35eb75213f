// Stand-in for the Paper API: only what ShadowEssentials calls.
package org.bukkit.event.server;

import java.net.InetAddress;

import net.kyori.adventure.text.Component;
import org.bukkit.event.HandlerList;
import org.bukkit.util.CachedServerIcon;

/** A server-list ping; fired off the main thread. */
public class ServerListPingEvent extends ServerEvent {

    private static final HandlerList handlers = new HandlerList();

    @Override
    public HandlerList getHandlers() { return handlers; }

    public static HandlerList getHandlerList() { return handlers; }

    private final String hostname;
    private final InetAddress address;
    private final int numPlayers;
    private Component motd;
    private int maxPlayers;

    public ServerListPingEvent(String hostname, InetAddress address, Component motd, int numPlayers, int maxPlayers) {
        super(true);
        this.hostname = hostname;
        this.address = address;
        this.motd = motd;
        this.numPlayers = numPlayers;
        this.maxPlayers = maxPlayers;
    }

    public String getHostname() { return hostname; }

    public InetAddress getAddress() { return address; }

    public Component motd() { return motd; }

    public void motd(Component motd) { this.motd = motd; }

    public int getNumPlayers() { return numPlayers; }

    public int getMaxPlayers() { return maxPlayers; }

    public void setMaxPlayers(int maxPlayers) { this.maxPlayers = maxPlayers; }

    public void setServerIcon(CachedServerIcon icon) {
        throw new UnsupportedOperationException();
    }
}
