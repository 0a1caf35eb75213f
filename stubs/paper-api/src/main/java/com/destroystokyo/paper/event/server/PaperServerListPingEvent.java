// Stand-in for the Paper API: only what ShadowEssentials calls.
package com.destroystokyo.paper.event.server;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.destroystokyo.paper.network.StatusClient;
import net.kyori.adventure.text.Component;
import org.bukkit.event.Cancellable;
import org.bukkit.event.server.ServerListPingEvent;
import org.bukkit.util.CachedServerIcon;

/** The server-list ping, with what the client is shown; a cancelled ping gets no answer. */
public class PaperServerListPingEvent extends ServerListPingEvent implements Cancellable {

    private final StatusClient client;
    private final List<ListedPlayerInfo> listedPlayers = new ArrayList<>();
    private int numPlayers;
    private boolean hidePlayers;
    private String version;
    private int protocolVersion;
    private CachedServerIcon favicon;
    private boolean cancel;

    public PaperServerListPingEvent(StatusClient client, Component motd, int numPlayers, int maxPlayers,
                                    String version, int protocolVersion, CachedServerIcon favicon) {
        super(client.getVirtualHost() == null ? "" : client.getVirtualHost().getHostString(),
                client.getAddress().getAddress(), motd, numPlayers, maxPlayers);
        this.client = client;
        this.numPlayers = numPlayers;
        this.version = version;
        this.protocolVersion = protocolVersion;
        this.favicon = favicon;
    }

    public StatusClient getClient() { return client; }

    @Override
    public int getNumPlayers() { return numPlayers; }

    public void setNumPlayers(int numPlayers) { this.numPlayers = numPlayers; }

    /** When true the client sees "???" instead of the player count and sample. */
    public boolean shouldHidePlayers() { return hidePlayers; }

    public void setHidePlayers(boolean hidePlayers) { this.hidePlayers = hidePlayers; }

    /** The hover sample; mutable. */
    public List<ListedPlayerInfo> getListedPlayers() { return listedPlayers; }

    public String getVersion() { return version; }

    public void setVersion(String version) { this.version = version; }

    public int getProtocolVersion() { return protocolVersion; }

    public void setProtocolVersion(int protocolVersion) { this.protocolVersion = protocolVersion; }

    public CachedServerIcon getServerIcon() { return favicon; }

    @Override
    public void setServerIcon(CachedServerIcon icon) { this.favicon = icon; }

    @Override
    public boolean isCancelled() { return cancel; }

    @Override
    public void setCancelled(boolean cancel) { this.cancel = cancel; }

    public record ListedPlayerInfo(String name, UUID id) {
    }
}
