// Stand-in for the suite's login plug-in: its API service; players count as logged in once they used /login.
package net.lorletix.login.api;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.login.api.event.PlayerAuthenticateEvent;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class ShadowLoginAPI {

    private final Set<UUID> loggedIn = ConcurrentHashMap.newKeySet();

    public boolean managingLogin() {
        return true;
    }

    public boolean authenticated(Player player) {
        return loggedIn.contains(player.getUniqueId());
    }

    /** The stand-in's own: lets the player in and fires the event. */
    public void login(Player player) {
        if (loggedIn.add(player.getUniqueId())) Bukkit.getPluginManager().callEvent(new PlayerAuthenticateEvent(player));
    }
}
