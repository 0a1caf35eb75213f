package net.lorletix.essentials.module.tablist;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * The island half of the tab list, reached by reflection.
 *
 * <p>The {@code IslandProvider} registered by ShadowSkyBlock with the services manager is looked
 * up at runtime and its methods are called by name, so this plugin does not need SkyBlock on its
 * classpath.
 *
 * <p>Every call may run against a provider that lacks the method, or against no provider at all.
 * In those cases the answer is blank, zero or {@code null} rather than an exception.
 */
final class IslandBridge {

    private static final String CONTRACT = "net.lorletix.skyblock.api.IslandProvider";

    /** method name to the method to invoke, bound against the live contract. */
    private final Map<String, Method> methods = new ConcurrentHashMap<>();

    private volatile Class<?> contract;
    private volatile Object provider;
    private volatile boolean resolved;

    /**
     * Drop the cached provider and method bindings, so the next call resolves them again.
     */
    void forget() {
        resolved = false;
        provider = null;
        contract = null;
        // Clearing the bindings matters because a method bound against an old contract class would
        // not match a provider loaded afresh.
        methods.clear();
    }

    // ---------------------------------------------------------------------------------------
    // Surface
    // ---------------------------------------------------------------------------------------

    /** The name of the island world, or blank when it cannot be read. */
    String worldName() {
        final Object name = call("worldName");
        return name == null ? "" : name.toString();
    }

    /** Whether the player has an island. */
    boolean hasIsland(final UUID player) {
        return islandOf(player) != null;
    }

    /** The player's island id, or {@code null} if they have none. */
    String islandOf(final UUID player) {
        final Object id = call("islandOf", new Class<?>[]{UUID.class}, player);
        // An empty id counts the same as no island, so hasIsland is false for either answer.
        return id == null || id.toString().isEmpty() ? null : id.toString();
    }

    /**
     * The name of an island's owner.
     *
     * <p>The provider answers with a UUID; the name is looked up from the offline player, and is
     * blank when it is unknown.
     */
    String ownerName(final String islandId) {
        final Object owner = call("ownerOf", new Class<?>[]{String.class}, islandId);
        if (!(owner instanceof UUID uuid)) {
            return "";
        }

        // The name is null for a player this server has never seen, which is shown as blank.
        final String name = Bukkit.getOfflinePlayer(uuid).getName();
        return name == null ? "" : name;
    }

    /** The number of entries in the island's member list, or zero when it cannot be read. */
    int members(final String islandId) {
        final Object members = call("membersOf", new Class<?>[]{String.class}, islandId);
        // Only the size of the list is used; what kind of entries it holds is not checked.
        return members instanceof List<?> list ? list.size() : 0;
    }

    /** The island's member cap, or {@code -1} when it cannot be read. */
    int maxMembers(final String islandId) {
        final Object max = call("maxMembersOf", new Class<?>[]{String.class}, islandId);
        // -1 rather than zero keeps an unreadable cap apart from a real cap of zero.
        return max instanceof Number num ? num.intValue() : -1;
    }

    /** The island's radius. Zero when it cannot be read. */
    int radius(final String islandId) {
        final Object radius = call("radiusOf", new Class<?>[]{String.class}, islandId);
        return radius instanceof Number num ? num.intValue() : 0;
    }

    /** The island level. Zero when it cannot be read. */
    long level(final String islandId) {
        final Object level = call("levelOf", new Class<?>[]{String.class}, islandId);
        return level instanceof Number num ? num.longValue() : 0L;
    }

    /** The amount banked. Zero when it cannot be read. */
    double bank(final String islandId) {
        final Object bank = call("bankOf", new Class<?>[]{String.class}, islandId);
        return bank instanceof Number num ? num.doubleValue() : 0.0D;
    }

    /**
     * The player's role on the island, or blank when it cannot be read.
     */
    String role(final UUID player, final String islandId) {
        final Object role = call("roleOf", new Class<?>[]{UUID.class, String.class}, player, islandId);
        return role == null ? "" : role.toString();
    }

    // ---------------------------------------------------------------------------------------
    // Reflection
    // ---------------------------------------------------------------------------------------

    private Object call(final String name) {
        return call(name, new Class<?>[0]);
    }

    private Object call(final String name, final Class<?>[] parameters, final Object... arguments) {
        final Object api = provider();
        if (api == null) {
            return null;
        }

        // A missing argument gets no answer; the provider is not asked.
        for (final Object argument : arguments) {
            if (argument == null) {
                return null;
            }
        }

        try {
            // Bindings are keyed by method name alone, so each name must always be called with the
            // same parameter list; the first list seen for a name is the one that is bound.
            final Method method = methods.computeIfAbsent(name, key -> find(key, parameters));

            // The sentinel means the provider has no such method.
            return method == NOT_THERE ? null : method.invoke(api, arguments);
        } catch (final Throwable t) {
            // Whatever the provider throws, the tab list gets no answer instead.
            return null;
        }
    }

    /** A {@code ConcurrentHashMap} cannot hold {@code null}, so a miss is cached as the sentinel. */
    private Method find(final String name, final Class<?>[] parameters) {
        try {
            // The contract is set whenever provider() returned non-null, and find only runs after
            // that, so it is not null here.
            return contract.getMethod(name, parameters);
        } catch (final NoSuchMethodException older) {
            // A provider without the method answers null.
            return NOT_THERE;
        }
    }

    /**
     * The marker for "the provider implements no such method". Any non-null method will do, so
     * one of this class's own is used.
     */
    private static final Method NOT_THERE;

    static {
        try {
            // A method declared on this class is always found, whatever its access. The sentinel
            // is compared by identity, so only this one instance means a miss, and it is never
            // invoked.
            NOT_THERE = IslandBridge.class.getDeclaredMethod("forget");
        } catch (final NoSuchMethodException impossible) {
            throw new ExceptionInInitializerError(impossible);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Resolution
    // ---------------------------------------------------------------------------------------

    private Object provider() {
        if (resolved) {
            return provider;
        }
        // The flag is set before the lookup, so a failed or early lookup is remembered and not
        // retried on every call; only forget() brings another attempt, for instance once SkyBlock
        // has been enabled.
        resolved = true;

        // Until SkyBlock is enabled there is no provider to read.
        final Plugin skyblock = Bukkit.getPluginManager().getPlugin("ShadowSkyBlock");
        if (skyblock == null || !skyblock.isEnabled()) {
            return null;
        }

        try {
            // The contract is loaded through SkyBlock's own class loader, since it is not on this
            // plugin's classpath; passing false loads it without running its static initializers.
            final Class<?> found = Class.forName(CONTRACT, false, skyblock.getClass().getClassLoader());
            final RegisteredServiceProvider<?> registration =
                    Bukkit.getServicesManager().getRegistration(found);
            if (registration == null || registration.getProvider() == null) {
                return null;
            }

            this.contract = found;
            // The provider is read again from the registration instead of reusing the checked
            // value; it is stored only after the contract, the same order in which the bindings
            // rely on them.
            this.provider = registration.getProvider();
            return provider;
        } catch (final Throwable absentOrDifferent) {
            // The contract is missing or different; there is no provider.
            this.provider = null;
            return null;
        }
    }
}
