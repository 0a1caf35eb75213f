package net.lorletix.essentials.integration;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Detects the suite plugins and calls them through their APIs by reflection.
 *
 * <p>Lookups are made on first use and cached per plugin, including absence,
 * until {@link #forget()} is called.
 */
public final class SuiteHooks {

    // Island plugins consulted, in this order.
    private static final String[] ISLAND_PLUGINS = {"ShadowSkyBlock", "ShadowOneBlock", "ShadowAcidIsland"};

    // The contract each island plugin registers with the Bukkit services
    // manager. The class is loaded through the plugin's own class loader.
    private static final java.util.Map<String, String> ISLAND_CONTRACTS = java.util.Map.of(
            "ShadowSkyBlock", "net.lorletix.skyblock.api.IslandProvider",
            "ShadowOneBlock", "net.lorletix.oneblock.api.IslandProvider",
            "ShadowAcidIsland", "net.lorletix.acidisland.api.IslandProvider");

    /** Resolved API instance plus a cache of the reflective methods it answers. */
    private static final class Target {
        final Object provider;
        final java.util.Map<String, java.util.Optional<Method>> methods = new ConcurrentHashMap<>();
        Target(Object provider) { this.provider = provider; }
    }

    // A "not present" is cached too, or every call would search again.
    private static final Target NONE = new Target(null);

    /**
     * Keys are plugin names. Both service() and regions() store here, so each plugin is resolved
     * at most once until forget().
     */
    private final Map<String, Target> targets = new ConcurrentHashMap<>();

    /** Drops cached providers so plugins enabled or replaced since are looked up again. */
    public void forget() { targets.clear(); }

    /** Whether the named plugin is loaded and enabled. */
    public static boolean enabled(String plugin) {
        Plugin found = Bukkit.getPluginManager().getPlugin(plugin);
        return found != null && found.isEnabled();
    }

    // --- minigames (ShadowGames) --------------------------------------------

    /** Is this player inside a running minigame? */
    public boolean inMinigame(Player player) {
        Object answer = call(service("ShadowGames", "net.lorletix.games.api.ShadowGamesAPI"),
                "isPlaying", new Class<?>[]{Player.class}, player);
        // A missing plugin, a null answer or a non-Boolean answer all count as not playing.
        return Boolean.TRUE.equals(answer);
    }

    // --- blocker ------------------------------------------------------------

    /**
     * Asks ShadowBlocker to suspend its {@code family} checks for
     * {@code player} for the next {@code millis} milliseconds.
     */
    public void suspendBlocker(Player player, String family, long millis) {
        call(service("ShadowBlocker", "net.lorletix.blocker.api.ShadowBlockerAPI"),
                "suspend", new Class<?>[]{Player.class, String.class, long.class}, player, family, millis);
    }

    // --- customizer (ShadowCustomizer) --------------------------------------

    private Target customizer() {
        return service("ShadowCustomizer", "net.lorletix.customizer.api.ShadowCustomizerAPI");
    }

    /** The custom block standing at this location, if ShadowCustomizer defines
     *  one there. */
    public Optional<String> customBlockAt(Location where) {
        return optionalString(call(customizer(), "blockAt",
                new Class<?>[]{Location.class}, where));
    }

    /** The tool a custom block demands, or empty when any tool does. */
    public Optional<String> customBlockTool(String blockId) {
        return optionalString(call(customizer(), "requiredToolOf",
                new Class<?>[]{String.class}, blockId));
    }

    /** Whether ShadowCustomizer is answering at all. */
    public boolean customizerPresent() {
        return customizer().provider != null;
    }

    /** The custom item behind {@code stack}, if it is one. */
    public Optional<String> customItemId(org.bukkit.inventory.ItemStack stack) {
        return optionalString(call(customizer(), "itemIdOf",
                new Class<?>[]{org.bukkit.inventory.ItemStack.class}, stack));
    }

    // --- islands ------------------------------------------------------------

    /**
     * The island id any island plugin resolves for the location, or
     * {@code null} outside all of them. The first plugin that claims the
     * location wins.
     */
    public String islandAt(Location location) {
        for (String plugin : ISLAND_PLUGINS) {
            Object id = call(service(plugin, ISLAND_CONTRACTS.get(plugin)),
                    "islandAt", new Class<?>[]{Location.class}, location);
            // An empty id is treated like null, so that plugin does not claim the location and the
            // next one is asked.
            if (id != null && !id.toString().isEmpty()) return id.toString();
        }
        return null;
    }

    /**
     * Membership of the island at the location, asked of the first island
     * plugin that recognises the position.
     */
    public boolean islandMember(UUID player, Location location) {
        return islandAnswer("isMember", player, location);
    }

    /** Ownership of the island that resolves for the location. */
    public boolean islandOwner(UUID player, Location location) {
        return islandAnswer("isOwner", player, location);
    }

    private boolean islandAnswer(String method, UUID player, Location location) {
        for (String plugin : ISLAND_PLUGINS) {
            Target service = service(plugin, ISLAND_CONTRACTS.get(plugin));
            // Absent plugins are skipped without a call, so membership is asked only of a plugin
            // that is present.
            if (service.provider == null) continue;
            Object id = call(service, "islandAt",
                    new Class<?>[]{Location.class}, location);
            // The location is asked once to find the claiming plugin. Only that plugin answers the
            // membership or ownership question.
            if (id == null || id.toString().isEmpty()) continue;
            return Boolean.TRUE.equals(call(service, method,
                    new Class<?>[]{UUID.class, Location.class}, player, location));
        }
        return false;
    }

    // --- regions ------------------------------------------------------------

    /** Resident of a region at {@code at}, per ShadowRegions. */
    public boolean regionMember(Player player, Location at) {
        return Boolean.TRUE.equals(call(regions(), "isMember",
                new Class<?>[]{Player.class, Location.class}, player, at));
    }

    /** Ownership of a region at {@code at}, per ShadowRegions. */
    public boolean regionOwner(Player player, Location at) {
        return Boolean.TRUE.equals(call(regions(), "isOwner",
                new Class<?>[]{Player.class, Location.class}, player, at));
    }

    /** Whether a region currently covers this location. */
    public boolean inRegion(Location at) {
        Object ids = call(regions(), "regionsAt", new Class<?>[]{Location.class}, at);
        // Any answer other than a non-empty List counts as no region.
        return ids instanceof List<?> list && !list.isEmpty();
    }

    private Target regions() {
        return targets.computeIfAbsent("ShadowRegions", name -> {
            Plugin plugin = Bukkit.getPluginManager().getPlugin(name);
            if (plugin == null || !plugin.isEnabled()) return NONE;
            try {
                Class<?> api = Class.forName("net.lorletix.regions.api.ShadowRegionsAPI",
                        false, plugin.getClass().getClassLoader());
                Object instance = api.getMethod("getIfPresent").invoke(null);
                return instance == null ? NONE : new Target(instance);
            } catch (Throwable absent) {
                // ShadowRegions without a usable API counts as absent.
                return NONE;
            }
        });
    }

    // --- services + reflection ----------------------------------------------

    /**
     * Looks up the provider a plugin registered under its contract type, with
     * the contract loaded through that plugin's own class loader. Resolved once
     * per plugin; absence or failure is cached as {@code NONE}.
     */
    private Target service(String pluginName, String contract) {
        return targets.computeIfAbsent(pluginName, name -> {
            Plugin plugin = Bukkit.getPluginManager().getPlugin(name);
            // A null contract, from a plugin name missing in ISLAND_CONTRACTS, is cached as
            // absent.
            if (plugin == null || !plugin.isEnabled() || contract == null) return NONE;
            try {
                Class<?> type = Class.forName(contract, false, plugin.getClass().getClassLoader());
                RegisteredServiceProvider<?> registration =
                        Bukkit.getServicesManager().getRegistration(type);
                if (registration == null || registration.getProvider() == null) return NONE;
                return new Target(registration.getProvider());
            } catch (Throwable absent) {
                return NONE;
            }
        });
    }

    private static Object call(Target service, String name, Class<?>[] signature, Object... arguments) {
        if (service == null || service.provider == null) return null;
        for (Object argument : arguments) {
            // A null argument means there is nothing to ask.
            if (argument == null) return null;
        }
        try {
            // Only the method lookup is cached, never the answer.
            Optional<Method> method = service.methods.computeIfAbsent(name + signature.length, key -> {
                Class<?> type = service.provider.getClass();
                // Walk up the class hierarchy until a public method with this
                // signature is found.
                while (type != null) {
                    try {
                        Method found = type.getMethod(name, signature);
                        found.setAccessible(true);
                        return Optional.of(found);
                    } catch (NoSuchMethodException | RuntimeException ignored) {
                        // getMethod already searches public inherited methods, so the loop only
                        // moves to the superclass after a failed lookup.
                        type = type.getSuperclass();
                    }
                }
                // A method that cannot be found is cached as empty, so the search is not repeated.
                return Optional.empty();
            });
            if (method.isEmpty()) return null;
            // An exception thrown by the target is caught below and turned into null.
            return method.get().invoke(service.provider, arguments);
        } catch (Throwable failed) {
            // A failing hook is treated like an absent one.
            return null;
        }
    }

    private static Optional<String> optionalString(Object answer) {
        if (answer instanceof Optional<?> optional) {
            // Blank strings inside an Optional are filtered out, the same as bare blank answers.
            return optional.map(String::valueOf).filter(s -> !s.isBlank());
        }
        return answer == null || answer.toString().isBlank()
                ? Optional.empty() : Optional.of(answer.toString());
    }
}
