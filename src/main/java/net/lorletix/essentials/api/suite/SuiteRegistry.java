package net.lorletix.essentials.api.suite;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.ServiceRegisterEvent;
import org.bukkit.event.server.ServiceUnregisterEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Registry of the suite plugins, which lets ShadowEssentials know <i>what</i> is installed and
 * <i>what it offers</i> without touching another plugin's classes.
 *
 * <ul>
 *   <li><b>discovery</b> via Bukkit's plugin manager ({@link #installed});</li>
 *   <li><b>service lookup</b> via {@code ServicesManager} ({@link #find});</li>
 *   <li><b>metadata</b> a plugin announces about itself ({@link #announce}, {@link PluginInfo});</li>
 *   <li><b>late binding</b>: {@link #require} lets an optional integration attach the moment
 *       another plugin's service appears (or detach when it disappears), whatever the load order.</li>
 * </ul>
 */
public final class SuiteRegistry implements Listener {

    /** Metadata a suite plugin announces about itself. */
    public record PluginInfo(
        String id,                 // plugin name, as it appears in Bukkit
        String displayName,
        String version,
        int apiVersion,
        List<String> provides,     // simple names of the service types it provides
        List<String> consumes      // simple names of the service types it takes from other plugins
    ) {
        /**
         * Starts a builder whose display name defaults to the id, version to "?" and API version
         * to 1 until they are set.
         */
        public static Builder builder(String id) {
            return new Builder(id);
        }

        /** Fluent builder so call sites read in one sweep instead of a 6-arg constructor. */
        public static final class Builder {
            private final String id;
            private String displayName;
            private String version = "?";
            private int apiVersion = 1;
            private final List<String> provides = new ArrayList<>();
            private final List<String> consumes = new ArrayList<>();

            Builder(String id) {
                this.id = id;
                this.displayName = id;
            }

            public Builder displayName(String value) { this.displayName = value; return this; }

            public Builder version(String value) { this.version = value; return this; }

            public Builder apiVersion(int value) { this.apiVersion = value; return this; }

            /**
             * Records only simple class names, so two service types with the same simple name in
             * different packages look the same here.
             */
            public Builder provides(Class<?>... types) {
                for (Class<?> type : types) {
                    provides.add(type.getSimpleName());
                }
                return this;
            }

            public Builder consumes(Class<?>... types) {
                for (Class<?> type : types) {
                    consumes.add(type.getSimpleName());
                }
                return this;
            }

            /**
             * Copies the lists so the record stays fixed even if this builder is used again after
             * build().
             */
            public PluginInfo build() {
                return new PluginInfo(id, displayName, version, apiVersion,
                    List.copyOf(provides), List.copyOf(consumes));
            }
        }
    }

    /**
     * The known suite plugins. Other installed plugins whose name starts with "Shadow" are added by
     * {@link #installed()}.
     */
    public static final List<String> SUITE_PLUGINS = List.of(
        "ShadowEssentials", "ShadowEconomy", "ShadowPermissions", "ShadowRegions", "ShadowCrazyChest",
        "ShadowSkyBlock", "ShadowControl", "ShadowCommand", "ShadowBattlePass", "ShadowGames"
    );

    /**
     * Insertion order is kept, so announced plugins list in the order they called announce; a
     * second announce with the same id, in any case, replaces the first.
     */
    private final Map<String, PluginInfo> announced = new LinkedHashMap<>();
    /**
     * Copy-on-write so a callback that calls require while a dispatch loop runs does not break
     * that loop's iteration.
     */
    private final List<Watcher<?>> watchers = new CopyOnWriteArrayList<>();

    /** A plugin announces what it is. */
    public void announce(PluginInfo info) {
        // Keys are lower-cased with the default locale, so "ShadowEconomy" and "shadoweconomy" are
        // the same entry.
        announced.put(info.id().toLowerCase(), info);
    }

    /** Metadata the suite plugins have announced about themselves, keyed by lower-cased plugin id. */
    public Map<String, PluginInfo> announced() {
        // Returns the live map, not a copy.
        return announced;
    }

    /** Resolve a suite service lazily. Empty until the provider has registered it. */
    public <T> Optional<T> find(Class<T> type) {
        RegisteredServiceProvider<T> registration = Bukkit.getServicesManager().getRegistration(type);
        // A null registration means no provider is registered for the type yet.
        return registration == null ? Optional.empty() : Optional.ofNullable(registration.getProvider());
    }

    /**
     * Bind {@code type} when it becomes available and invoke {@code onLost} (may be null) when it is
     * withdrawn. Safe to call in any order relative to the providing plugin's {@code onEnable}.
     */
    public <T> void require(Class<T> type, Consumer<T> onAvailable, Runnable onLost) {
        // The watcher is added before the immediate lookup, so a provider that registers right
        // after this call is still seen through the register event.
        watchers.add(new Watcher<>(type, onAvailable, onLost));
        // If the service already exists, onAvailable runs now; it runs again on every later
        // register event for the same type.
        find(type).ifPresent(onAvailable);
    }

    @EventHandler
    public void onServiceRegister(ServiceRegisterEvent event) {
        Class<?> service = event.getProvider().getService();
        // Hands the raw Class to a generic method so the watcher's consumer can be cast to one
        // matching type.
        dispatchAvailable(service);
    }

    @EventHandler
    public void onServiceUnregister(ServiceUnregisterEvent event) {
        Class<?> service = event.getProvider().getService();
        for (Watcher<?> watcher : watchers) {
            // Matches by exact class equality; a watcher on a supertype or interface of the
            // service is not notified.
            if (watcher.type().equals(service) && watcher.onLost() != null) {
                watcher.onLost().run();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private <T> void dispatchAvailable(Class<T> service) {
        for (Watcher<?> watcher : watchers) {
            if (!watcher.type().equals(service)) {
                continue;
            }
            Watcher<T> typed = (Watcher<T>) watcher;
            // Looks the service up again instead of using the event's provider, so the consumer
            // gets whichever registration the services manager currently ranks first.
            find(typed.type()).ifPresent(typed.onAvailable());
        }
    }

    /**
     * Each known suite plugin mapped to whether it is installed, followed by any other installed
     * plugin whose name starts with "Shadow".
     */
    public Map<String, Boolean> installed() {
        Map<String, Boolean> map = new LinkedHashMap<>();
        // Every known suite name gets an entry, false when that plugin is not loaded.
        for (String name : SUITE_PLUGINS) {
            map.put(name, Bukkit.getPluginManager().getPlugin(name) != null);
        }
        // Also pick up suite plugins missing from the list above: every loaded plugin whose name
        // starts with "Shadow" is presumed to be part of the suite.
        for (Plugin plugin : Bukkit.getPluginManager().getPlugins()) {
            String name = plugin.getName();
            if (name.startsWith("Shadow")) {
                // putIfAbsent keeps the fixed list's entries and position; only names not already
                // listed are appended, always as true.
                map.putIfAbsent(name, true);
            }
        }
        return map;
    }

    private record Watcher<T>(Class<T> type, Consumer<T> onAvailable, Runnable onLost) {
    }
}
