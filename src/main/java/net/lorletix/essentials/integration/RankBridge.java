/*
 * Resolves a player's prefix, suffix, primary group and weight from one permission backend chosen
 * at runtime, entirely through reflection. detect() tries each attach method in turn, and the
 * first that finds its API stores the backend object in provider, records source and fills the
 * Method fields that read() later invokes. The public getters go through entryOf(), which serves a
 * per-player cached Entry until it expires and otherwise reads fresh through the branch matching
 * source. Until detect() attaches a backend, every getter yields an empty string, zero or an empty
 * Optional.
 */
package net.lorletix.essentials.integration;

import java.lang.reflect.Method;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Reads prefixes, suffixes, groups and weight from whatever permission system
 * the server runs, in order of preference:
 *
 * <ol>
 *   <li><b>ShadowPermissions</b> - detected by reflection.</li>
 *   <li><b>LuckPerms</b> - talked to through the {@code LuckPermsProvider}.</li>
 *   <li><b>Vault</b> - via {@code Chat}.</li>
 * </ol>
 *
 * <p>None of these backends is a compile dependency, so all of them are
 * reached by reflection. Values are cached for a second per player.
 */
public final class RankBridge {

    /**
     * Lifetime of a cached Entry. An entry read at 5000 ms has expiresAt 6000 and is served for
     * reads up to 5999; the read at 6000 asks the backend again, because entryOf compares with a
     * strict greater-than.
     */
    private static final long CACHE_MILLIS = 1_000L;

    public enum Source { SHADOW_PERMISSIONS, LUCKPERMS, VAULT, NONE }

    /**
     * One snapshot of a player's values; expiresAt is an absolute System.currentTimeMillis
     * timestamp, not a duration.
     */
    private record Entry(String prefix, String suffix, String group, int weight, long expiresAt) {}

    private final Logger logger;
    /**
     * Concurrent so getters on several threads can read and replace entries. An expired entry is
     * not removed, only overwritten by the next read, cleared by detect or dropped by forget.
     */
    private final ConcurrentHashMap<UUID, Entry> cache = new ConcurrentHashMap<>();

    private Source source = Source.NONE;
    /**
     * The object every Method handle is invoked on: the API instance for ShadowPermissions and
     * LuckPerms, the registered Chat provider for Vault.
     */
    private Object provider;

    // Method handles are resolved once at detection and reused.
    private Method spPrefix, spSuffix, spGroup, spMeta, spWeight;
    private Method lpUserManager, lpGetUser, lpCachedData, lpMetaData, lpGetPrefix, lpGetSuffix, lpGetPrimaryGroup, lpGetMetaValue;
    private Method vaultPrefix, vaultSuffix, vaultGroup;

    public RankBridge(Logger logger) {
        this.logger = logger;
    }

    /**
     * Walks the providers in order and keeps the first that answers.
     */
    public void detect() {
        // Cached values came from the previously active backend, so they are discarded first. The
        // short-circuit order makes ShadowPermissions win over LuckPerms, and LuckPerms over
        // Vault, when several are installed.
        cache.clear();
        if (attachShadowPermissions()) return;
        if (attachLuckPerms()) return;
        if (attachVault()) return;
        source = Source.NONE;
        provider = null;
    }

    public Source source() {
        return source;
    }

    /**
     * Every read path checks this first, so no handle is invoked without a backend object to
     * invoke it on.
     */
    public boolean available() {
        return source != Source.NONE && provider != null;
    }

    public String prefix(UUID player) {
        Entry entry = entryOf(player);
        return entry == null ? "" : entry.prefix();
    }

    public String suffix(UUID player) {
        Entry entry = entryOf(player);
        return entry == null ? "" : entry.suffix();
    }

    public String group(UUID player) {
        Entry entry = entryOf(player);
        return entry == null ? "" : entry.group();
    }

    public int weight(UUID player) {
        Entry entry = entryOf(player);
        return entry == null ? 0 : entry.weight();
    }

    /**
     * A single meta value, when the backend offers arbitrary meta. Only
     * ShadowPermissions and LuckPerms do; Vault always yields empty.
     */
    public Optional<String> meta(UUID player, String key) {
        // Meta is read straight from the backend on every call and never enters the per-player
        // cache; any reflection or backend exception falls through to the empty result below.
        if (!available()) return Optional.empty();
        try {
            if (source == Source.SHADOW_PERMISSIONS && spMeta != null) {
                Object value = spMeta.invoke(provider, player, key);
                // The ShadowPermissions method may return either an Optional or a plain value;
                // both are turned into an Optional of the string form, with null becoming empty.
                if (value instanceof Optional<?> optional) return optional.map(String::valueOf);
                return Optional.ofNullable(value).map(String::valueOf);
            }
            if (source == Source.LUCKPERMS && lpGetMetaValue != null) {
                Object meta = luckPermsMeta(player);
                if (meta == null) return Optional.empty();
                Object value = lpGetMetaValue.invoke(meta, key);
                return Optional.ofNullable(value).map(String::valueOf);
            }
        } catch (Exception ignored) {
        }
        return Optional.empty();
    }

    /**
     * A null UUID or a missing backend yields null, which the public getters turn into an empty
     * string or 0.
     */
    private Entry entryOf(UUID player) {
        if (!available() || player == null) return null;
        long now = System.currentTimeMillis();
        Entry cached = cache.get(player);
        if (cached != null && cached.expiresAt() > now) return cached;

        Entry fresh = read(player, now);
        // read returns null only for Source.NONE, which available() already excludes, so every
        // read is cached, including the empty entry produced after a backend failure.
        if (fresh != null) cache.put(player, fresh);
        return fresh;
    }

    private Entry read(UUID player, long now) {
        try {
            // ShadowPermissions weight is optional, so a missing handle passes null to number and
            // the weight is 0.
            return switch (source) {
                case SHADOW_PERMISSIONS -> new Entry(
                        text(spPrefix.invoke(provider, player)),
                        text(spSuffix.invoke(provider, player)),
                        text(spGroup.invoke(provider, player)),
                        number(spWeight == null ? null : spWeight.invoke(provider, player)),
                        now + CACHE_MILLIS);
                case LUCKPERMS -> readLuckPerms(player, now);
                case VAULT -> readVault(player, now);
                case NONE -> null;
            };
        } catch (Exception e) {
            // A failing backend yields empty values until the entry expires.
            return new Entry("", "", "", 0, now + CACHE_MILLIS);
        }
    }

    /**
     * Prefix, suffix and meta come from the cached meta data, the primary group from the user
     * object itself. A user LuckPerms has not loaded gets an empty entry that is still cached for
     * a second.
     */
    private Entry readLuckPerms(UUID player, long now) throws Exception {
        Object meta = luckPermsMeta(player);
        if (meta == null) return new Entry("", "", "", 0, now + CACHE_MILLIS);

        Object user = lpGetUser.invoke(lpUserManager.invoke(provider), player);
        String group = user == null ? "" : text(lpGetPrimaryGroup.invoke(user));

        // Weight is taken from a meta key literally named weight and parsed by number: meta "10"
        // gives 10, a missing key gives 0.
        int weight = 0;
        if (lpGetMetaValue != null) {
            weight = number(lpGetMetaValue.invoke(meta, "weight"));
        }
        return new Entry(
                text(lpGetPrefix.invoke(meta)),
                text(lpGetSuffix.invoke(meta)),
                group,
                weight,
                now + CACHE_MILLIS);
    }

    /**
     * Chains getUserManager, getUser, getCachedData and getMetaData. Returns null instead of
     * throwing when LuckPerms has no loaded user for the UUID.
     */
    private Object luckPermsMeta(UUID player) throws Exception {
        Object userManager = lpUserManager.invoke(provider);
        Object user = lpGetUser.invoke(userManager, player);
        if (user == null) return null;
        return lpMetaData.invoke(lpCachedData.invoke(user));
    }

    private Entry readVault(UUID player, long now) throws Exception {
        // Vault addresses players by world, and by the online instance.
        org.bukkit.entity.Player online = Bukkit.getPlayer(player);
        // An offline player cannot be handed to Vault, so they get an empty entry. Vault never
        // reports a weight, hence the fixed 0.
        if (online == null) return new Entry("", "", "", 0, now + CACHE_MILLIS);

        String world = online.getWorld().getName();
        return new Entry(
                text(vaultPrefix.invoke(provider, world, online)),
                text(vaultSuffix.invoke(provider, world, online)),
                text(vaultGroup.invoke(provider, world, online)),
                0,
                now + CACHE_MILLIS);
    }

    /**
     * Backend nulls become empty strings, so callers never see null.
     */
    private static String text(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * Numbers are truncated, strings are trimmed and parsed, and anything else gives 0: Double 3.7
     * gives 3, " 12 " gives 12, "high" gives 0.
     */
    private static int number(Object value) {
        if (value instanceof Number n) return n.intValue();
        if (value == null) return 0;
        try {
            return Integer.parseInt(String.valueOf(value).trim());
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    private boolean attachShadowPermissions() {
        try {
            Class<?> providerClass = Class.forName("net.lorletix.permissions.api.ShadowPermissionsProvider");
            Object optional = providerClass.getMethod("getIfPresent").invoke(null);
            // getIfPresent must hand back a non-empty Optional; anything else means the backend is
            // not running.
            if (!(optional instanceof Optional<?> present) || present.isEmpty()) return false;

            Object api = present.get();
            Class<?> apiClass = Class.forName("net.lorletix.permissions.api.ShadowPermissionsAPI");
            spPrefix = find(apiClass, "prefix", UUID.class);
            spSuffix = find(apiClass, "suffix", UUID.class);
            spGroup = find(apiClass, "primaryGroup", UUID.class);
            spMeta = find(apiClass, "meta", UUID.class, String.class);
            spWeight = find(apiClass, "weight", UUID.class);
            // Prefix, suffix and group are required. Meta and weight may be absent, and meta() and
            // read() test those handles for null before use.
            if (spPrefix == null || spSuffix == null || spGroup == null) return false;

            this.provider = api;
            this.source = Source.SHADOW_PERMISSIONS;
            logger.info("Ranks: reading prefixes from ShadowPermissions.");
            return true;
        } catch (Throwable ignored) {
            // Catches LinkageError as well as ClassNotFound: a version that
            // dropped a method must not break the whole bridge.
            return false;
        }
    }

    private boolean attachLuckPerms() {
        try {
            Class<?> providerClass = Class.forName("net.luckperms.api.LuckPermsProvider");
            // getUserManager is searched on the API object's runtime class, while User,
            // CachedDataManager and CachedMetaData are looked up by their interface names.
            Object api = providerClass.getMethod("get").invoke(null);

            Class<?> apiClass = api.getClass();
            lpUserManager = find(apiClass, "getUserManager");
            if (lpUserManager == null) return false;

            Object userManager = lpUserManager.invoke(api);
            lpGetUser = find(userManager.getClass(), "getUser", UUID.class);
            if (lpGetUser == null) return false;

            Class<?> userClass = Class.forName("net.luckperms.api.model.user.User");
            lpCachedData = find(userClass, "getCachedData");
            lpGetPrimaryGroup = find(userClass, "getPrimaryGroup");

            Class<?> cachedClass = Class.forName("net.luckperms.api.cacheddata.CachedDataManager");
            lpMetaData = find(cachedClass, "getMetaData");

            Class<?> metaClass = Class.forName("net.luckperms.api.cacheddata.CachedMetaData");
            lpGetPrefix = find(metaClass, "getPrefix");
            lpGetSuffix = find(metaClass, "getSuffix");
            lpGetMetaValue = find(metaClass, "getMetaValue", String.class);
            // Without these handles no prefix or suffix can be read, so LuckPerms is not attached
            // and detection moves on to Vault.
            if (lpCachedData == null || lpMetaData == null || lpGetPrefix == null || lpGetSuffix == null) return false;

            this.provider = api;
            this.source = Source.LUCKPERMS;
            logger.info("Ranks: reading prefixes from LuckPerms.");
            return true;
        } catch (Throwable ignored) {
            // Catches LinkageError as well as ClassNotFound: a LuckPerms that
            // drops one of these methods must not break the whole bridge.
            return false;
        }
    }

    private boolean attachVault() {
        try {
            Class<?> chatClass = Class.forName("net.milkbowl.vault.chat.Chat");
            // The Chat class is loaded by name and given to the services manager to fetch
            // whichever implementation is registered for it. No registration means Vault is not
            // offering chat data.
            RegisteredServiceProvider<?> registration =
                    Bukkit.getServicesManager().getRegistration(chatClass.asSubclass(Object.class));
            if (registration == null) return false;
            Object chat = registration.getProvider();

            vaultPrefix = find(chatClass, "getPlayerPrefix", String.class, org.bukkit.entity.Player.class);
            vaultSuffix = find(chatClass, "getPlayerSuffix", String.class, org.bukkit.entity.Player.class);
            vaultGroup = find(chatClass, "getPrimaryGroup", String.class, org.bukkit.entity.Player.class);
            // The group handle is optional here; prefix and suffix are required.
            if (vaultPrefix == null || vaultSuffix == null) return false;

            this.provider = chat;
            this.source = Source.VAULT;
            logger.info("Ranks: reading prefixes through Vault.");
            return true;
        } catch (Throwable ignored) {
            // Catches LinkageError as well as ClassNotFound: a Vault that
            // drops one of these methods must not break the whole bridge.
            return false;
        }
    }

    /**
     * getMethod sees only public methods, including inherited ones. Any failure, whether a missing
     * method or a refused setAccessible, returns null so callers test the handle instead of
     * catching.
     */
    private static Method find(Class<?> type, String name, Class<?>... parameters) {
        try {
            Method method = type.getMethod(name, parameters);
            method.setAccessible(true);
            return method;
        } catch (Exception ignored) {
            // A missing method leaves the handle null.
            return null;
        }
    }

    /** Drops a cached value so the next read asks the backend again. */
    public void forget(UUID player) {
        // Other players' entries and the chosen backend are untouched; only detect() clears the
        // whole cache.
        cache.remove(player);
    }
}
