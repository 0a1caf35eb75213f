// Stand-in for the Paper API: only what ShadowEssentials calls.
package org.bukkit.event.player;

import java.net.InetAddress;
import java.util.UUID;

import com.destroystokyo.paper.profile.PlayerProfile;
import net.kyori.adventure.text.Component;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** Fired off the main thread before a player may join; a disallowed login is kicked with the message. */
public class AsyncPlayerPreLoginEvent extends Event {

    private static final HandlerList handlers = new HandlerList();

    @Override
    public HandlerList getHandlers() { return handlers; }

    public static HandlerList getHandlerList() { return handlers; }

    private final String name;
    private final InetAddress ipAddress;
    private final InetAddress rawAddress;
    private final UUID uniqueId;
    private final boolean transferred;
    private final String hostname;
    private PlayerProfile profile;
    private Result result = Result.ALLOWED;
    private Component message = Component.empty();

    public AsyncPlayerPreLoginEvent(String name, InetAddress ipAddress, InetAddress rawAddress, UUID uniqueId,
                                    boolean transferred, PlayerProfile profile, String hostname) {
        super(true);
        this.name = name;
        this.ipAddress = ipAddress;
        this.rawAddress = rawAddress;
        this.uniqueId = uniqueId;
        this.transferred = transferred;
        this.profile = profile;
        this.hostname = hostname;
    }

    public Result getLoginResult() { return result; }

    public void setLoginResult(Result result) { this.result = result; }

    public Component kickMessage() { return message; }

    public void kickMessage(Component message) { this.message = message; }

    public void allow() {
        this.result = Result.ALLOWED;
        this.message = Component.empty();
    }

    public void disallow(Result result, Component message) {
        this.result = result;
        this.message = message;
    }

    public String getName() { return name; }

    public InetAddress getAddress() { return ipAddress; }

    public InetAddress getRawAddress() { return rawAddress; }

    public UUID getUniqueId() { return uniqueId; }

    public boolean isTransferred() { return transferred; }

    public String getHostname() { return hostname; }

    public PlayerProfile getPlayerProfile() { return profile; }

    /** The profile the player joins with, e.g. with other skin textures. */
    public void setPlayerProfile(PlayerProfile profile) { this.profile = profile; }

    /**
     * Paper's Result also has KICK_FULL, KICK_WHITELIST and KICK_OTHER. This stub has only these
     * two values, so code that uses the others will not compile against it.
     */
    public enum Result {
        ALLOWED,
        KICK_BANNED
    }
}
