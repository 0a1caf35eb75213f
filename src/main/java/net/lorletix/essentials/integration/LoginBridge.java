package net.lorletix.essentials.integration;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Waits for ShadowLogin to finish with a player before this plugin acts on
 * them.
 *
 * <p>Reached through reflection, so there is no compile-time tie to the login
 * plugin. When ShadowLogin is absent or not managing logins,
 * {@link #managingLogin()} is false and everything runs the moment the player
 * joins. When ShadowLogin is authenticating the player, deferred join actions
 * are parked here until that player is let through.
 */
public final class LoginBridge {

    /**
     * Looked up by name at runtime; a rename in the login plugin turns this bridge off silently
     * rather than failing to load.
     */
    private static final String API_CLASS = "net.lorletix.login.api.ShadowLoginAPI";
    private static final String EVENT_CLASS = "net.lorletix.login.api.event.PlayerAuthenticateEvent";

    private final Logger logger;

    /** Deferred join actions, keyed by player. */
    private final Map<UUID, List<Runnable>> waiting = new ConcurrentHashMap<>();

    private Plugin plugin;
    private Object api;
    private Method authenticated;
    private Method managing;
    private boolean listening;
    private boolean announced;

    public LoginBridge(Logger logger) {
        this.logger = logger;
    }

    /** Remembers the host plugin and looks for ShadowLogin. */
    public void detect(Plugin plugin) {
        this.plugin = plugin;
        attach();
    }

    /**
     * Retried on every managingLogin call, so a login plugin that registers its service after
     * detect still gets picked up. Returns true once the API object and both methods are held.
     */
    private boolean attach() {
        if (api != null) {
            return true;
        }
        if (plugin == null) {
            return false;
        }
        try {
            Class<?> type = Class.forName(API_CLASS);
            // The service registry is keyed by class, so the provider is found only when the login
            // plugin has registered under exactly this API type.
            RegisteredServiceProvider<?> provider =
                    Bukkit.getServicesManager().getRegistration(type.asSubclass(Object.class));
            if (provider == null) {
                return false;
            }
            api = provider.getProvider();
            authenticated = type.getMethod("authenticated", Player.class);
            managing = type.getMethod("managingLogin");
        } catch (Throwable ignored) {
            return false;
        }
        listen();
        // The announcement is logged at most once, even if attach succeeds again later.
        if (!announced) {
            announced = true;
            logger.info("Login: ShadowLogin detected. First join, spawn and starter kits wait until the player has actually logged in.");
        }
        return true;
    }

    /** Hooks the finish signal so deferred actions run the moment a player is let through. */
    private void listen() {
        if (listening || plugin == null) {
            return;
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Event> eventType = (Class<? extends Event>) Class.forName(EVENT_CLASS);
            // An empty listener serves only as the registration handle Bukkit requires; the
            // executor lambda does the work.
            Listener anchor = new Listener() {};
            // MONITOR runs after every other priority, so deferred actions see the outcome the
            // other listeners settled on.
            Bukkit.getPluginManager().registerEvent(eventType, anchor, EventPriority.MONITOR,
                    (listener, event) -> {
                        try {
                            // The player is read reflectively because the event type is unknown at
                            // compile time.
                            Object player = event.getClass().getMethod("getPlayer").invoke(event);
                            if (player instanceof Player who) {
                                release(who);
                            }
                        } catch (Exception broken) {
                            logger.warning("Login: could not read the authenticate event: " + broken.getMessage());
                        }
                    }, plugin);
            listening = true;
        } catch (Throwable t) {
            logger.warning("Login: ShadowLogin is here but its authenticate event could not be hooked, so join actions run immediately: "
                    + t.getMessage());
        }
    }

    /** True when ShadowLogin is currently in charge of who gets to play on this server. */
    public boolean managingLogin() {
        // Without a readable answer the player is treated as unmanaged, so nothing is ever parked.
        if (!attach() || managing == null) {
            return false;
        }
        try {
            return Boolean.TRUE.equals(managing.invoke(api));
        } catch (Exception e) {
            // If the answer cannot be read, act normally rather than strand the player.
            return false;
        }
    }

    private boolean isAuthenticated(Player player) {
        if (api == null || authenticated == null) {
            // With no API, or on a failed call, the player counts as logged in, which makes join
            // actions run rather than wait forever.
            return true;
        }
        try {
            return Boolean.TRUE.equals(authenticated.invoke(api, player));
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Runs {@code work} now, or once the player has actually logged in.
     */
    public void whenAuthenticated(Player player, Runnable work) {
        // Actions run on the calling thread when nothing is pending; otherwise they are queued in
        // arrival order.
        if (!managingLogin() || !listening || isAuthenticated(player)) {
            work.run();
            return;
        }
        // The list itself is a plain ArrayList; only the map is concurrent, so adds for one player
        // are expected from one thread.
        waiting.computeIfAbsent(player.getUniqueId(), key -> new ArrayList<>()).add(work);
    }

    private void release(Player player) {
        // Removing before running means each queued action runs at most once, even if the event
        // fires twice.
        List<Runnable> queued = waiting.remove(player.getUniqueId());
        if (queued == null) {
            return;
        }
        for (Runnable work : queued) {
            try {
                work.run();
            } catch (Exception e) {
                logger.warning("Login: a deferred join action failed: " + e.getMessage());
            }
        }
    }

    /** Drops anything still waiting for a player who has gone. */
    public void forget(UUID player) {
        // Must be called on quit, or actions for a player who never logged in stay in the map.
        waiting.remove(player);
    }
}
