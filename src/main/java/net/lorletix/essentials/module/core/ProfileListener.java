package net.lorletix.essentials.module.core;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.lorletix.essentials.ShadowCore;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/** Profile lifecycle: load at pre-login, register at join, save and unload at quit. */
final class ProfileListener implements Listener {

    /** How long the pre-login thread waits for storage before the player joins anyway. */
    private static final long LOAD_WAIT_SECONDS = 5;

    private final ShadowCore core;
    private final ProfileService profiles;
    /** Loads started at pre-login, picked up by the join. */
    private final Map<UUID, CompletableFuture<PlayerProfile>> pending = new ConcurrentHashMap<>();

    ProfileListener(ShadowCore core, ProfileService profiles) {
        this.core = core;
        this.profiles = profiles;
        // Players already online (reload, module enabled again) are loaded now.
        for (Player player : Bukkit.getOnlinePlayers()) {
            // The load completes off the main thread. Registration then runs on the player's own
            // scheduler and is skipped if they left in the meantime.
            profiles.load(player.getUniqueId(), player.getName(), ipOf(player))
                    .thenAccept(profile -> core.scheduler().entity(player, () -> {
                        if (player.isOnline()) profiles.register(profile);
                    }));
        }
    }

    // MONITOR sees the final outcome, so denied logins (bans, whitelist) load nothing.
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) return;
        // The address may be null; the load is given a null IP in that case.
        String ip = event.getAddress() == null ? null : event.getAddress().getHostAddress();
        CompletableFuture<PlayerProfile> load = profiles.load(event.getUniqueId(), event.getName(), ip);
        // Stored before waiting, so the join picks up this same future even if the wait below
        // times out.
        pending.put(event.getUniqueId(), load);
        try {
            // Blocks only the login thread, so the profile is ready before join handlers read it.
            load.get(LOAD_WAIT_SECONDS, TimeUnit.SECONDS);
        } catch (Exception e) {
            // A slow load does not stop the login; the join registers it once it arrives.
            core.errors().report(e, "profile-prelogin");
        }
    }

    // LOWEST registers before other join handlers read flags such as VANISH.
    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Removed so each pre-login load is used once and does not stay in the map.
        CompletableFuture<PlayerProfile> load = pending.remove(player.getUniqueId());
        if (load == null) {
            // No pre-login load (e.g. the module came up in between): load now.
            load = profiles.load(player.getUniqueId(), player.getName(), ipOf(player));
        }
        if (load.isDone()) {
            // Registers inside this LOWEST handler, before later join handlers run. join()
            // rethrows a failed load as a CompletionException.
            joined(player, load.join());
            return;
        }
        // A late load registers on the player's scheduler once it arrives. If the load fails, this
        // callback never runs.
        load.thenAccept(profile -> core.scheduler().entity(player, () -> {
            if (player.isOnline()) joined(player, profile);
        }));
    }

    private void joined(Player player, PlayerProfile profile) {
        profiles.register(profile);
        // Fly and god survive a reconnect.
        if (profile.flag(PlayerProfile.Flag.FLY)) player.setAllowFlight(true);
        if (profile.flag(PlayerProfile.Flag.GOD)) player.setInvulnerable(true);
    }

    // MONITOR lets other quit handlers read the profile first.
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        // A pending load is forgotten here; its callback, if one was attached, still checks
        // isOnline.
        pending.remove(uuid);
        // Set before unregister, so the last location is on the profile when it is unloaded.
        profiles.of(uuid).ifPresent(profile -> profile.lastLocation(player.getLocation()));
        profiles.unregister(uuid);
        core.confirmations().clear(uuid);
    }

    private static String ipOf(Player player) {
        // getAddress() may be null; the IP is then null too.
        return player.getAddress() == null ? null : player.getAddress().getAddress().getHostAddress();
    }
}
