/*
 * Keeps each online player's homes in memory, keyed by owner and then by lower-cased name, loads
 * them from storage on request and writes changes back asynchronously. set validates the name, the
 * world and the per-player limit before caching and saving a home. limitOf builds that limit from
 * the configured default, numeric permission nodes and the VIP value, then applies the hard cap.
 * Owners whose load failed are remembered, so set retries the load instead of adding homes to an
 * incomplete cache. configure may be called again at any time and replaces the rules in place.
 */
package net.lorletix.essentials.module.home;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.config.ConfigFile;
import net.lorletix.essentials.core.storage.model.Records;
import net.lorletix.essentials.module.vip.VipService;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Per-player save points.
 *
 * <p>Everything about the limit is decided here: how many homes a player may
 * own starts at the default, is raised by whatever their permissions grant
 * them and by whatever their VIP tier allows — and the hard cap always has the
 * last word.</p>
 */
public final class HomeService {

    private final ShadowCore core;

    /** A saved point. */
    public record Home(java.util.UUID owner, String name, String world,
                       double x, double y, double z, float yaw, float pitch,
                       String icon, long createdAt) {

        /**
         * Requires a location that has a world; yaw and pitch are kept so the player faces the
         * same way on arrival.
         */
        static Home at(java.util.UUID owner, String name, Location where,
                       String icon, long createdAt) {
            return new Home(owner, name, where.getWorld().getName(),
                    where.getX(), where.getY(), where.getZ(), where.getYaw(), where.getPitch(),
                    icon, createdAt);
        }

        /** Null while the home's world is not loaded. */
        public Location location() {
            return locationIn(Bukkit::getWorld);
        }

        /**
         * Takes the world lookup as a function and returns null when the stored world name is null
         * or the lookup finds no world.
         */
        Location locationIn(java.util.function.Function<String, World> worlds) {
            org.bukkit.World loaded = world == null ? null : worlds.apply(world);
            return loaded == null ? null
                    : new Location(loaded, x, y, z, yaw, pitch);
        }

        Home withIcon(String newIcon) {
            return new Home(owner, name, world, x, y, z, yaw, pitch, newIcon, createdAt);
        }
    }

    /**
     * Inner keys are names lower-cased with Locale.ROOT, so lookups ignore case while each Home
     * keeps the casing it was saved with.
     */
    private final Map<java.util.UUID, Map<String, Home>> homes = new ConcurrentHashMap<>();

    /** Owners whose last load from storage failed; they may not set homes until loaded. */
    private final java.util.Set<java.util.UUID> failedLoads = ConcurrentHashMap.newKeySet();

    private int defaultLimit = 1;
    private int hardCap = 50;
    private boolean permissionBased = true;
    private int maxNameLength = 16;
    private java.util.regex.Pattern namePattern = java.util.regex.Pattern.compile("[a-zA-Z0-9_-]+");
    private List<String> blacklistNames = List.of();
    private List<String> blacklistWorlds = List.of();
    private String defaultName = "home";
    private boolean allowCustomIcon = true;
    private boolean deleteFromMenu = true;

    public HomeService(ShadowCore core) {
        this.core = core;
    }

    public void configure(ConfigFile config) {
        // A null config leaves every current setting untouched.
        if (config == null) {
            return;
        }
        defaultLimit = config.getInt("limits.default", 1, 0, 1_000);
        // The hard cap ranges from -1 to 10000, and limitOf treats -1 as no cap. The default limit
        // may be 0, and names may be 1 to 32 characters long.
        hardCap = config.getInt("limits.hard-cap", 50, -1, 10_000);
        permissionBased = config.getBool("limits.permission-based", true);
        maxNameLength = config.getInt("naming.max-length", 16, 1, 32);
        defaultName = config.getString("naming.default-name", "home");
        blacklistNames = config.getStringList("naming.blacklist");
        blacklistWorlds = config.getStringList("placement.blacklist-worlds");
        allowCustomIcon = config.getBool("gui.allow-custom-icon", true);
        deleteFromMenu = config.getBool("gui.right-click-delete", true);
        String pattern = config.getString("naming.pattern", "[a-zA-Z0-9_-]+");
        // A pattern that fails to compile is logged, and the previous pattern stays in use.
        try {
            namePattern = java.util.regex.Pattern.compile(pattern);
        } catch (Exception e) {
            core.logger().warning("Invalid home name pattern: " + pattern);
        }
    }

    public String defaultName() {
        return defaultName;
    }

    public boolean deleteFromMenu() {
        return deleteFromMenu;
    }

    public boolean allowCustomIcon() {
        return allowCustomIcon;
    }

    public CompletableFuture<Void> load(java.util.UUID owner) {
        // While storage is not ready nothing is loaded, and the returned future is already
        // complete.
        if (!core.storage().isReady()) {
            return CompletableFuture.completedFuture(null);
        }
        return core.storage().homes().load(owner).thenAccept(records -> {
            Map<String, Home> map = new LinkedHashMap<>();
            for (Records.HomeRecord record : records) {
                map.put(record.name().toLowerCase(java.util.Locale.ROOT), new Home(owner,
                        record.name(), record.world(),
                        record.x(), record.y(), record.z(), record.yaw(), record.pitch(),
                        record.icon(), record.createdAt()));
            }
            // A successful load replaces the owner's whole cached map and clears any earlier
            // failure mark.
            homes.put(owner, map);
            failedLoads.remove(owner);
        }).exceptionally(error -> {
            core.logger().warning("Failed to load homes of " + owner + ": " + error.getMessage());
            failedLoads.add(owner);
            return null;
        });
    }

    public void unload(java.util.UUID owner) {
        homes.remove(owner);
        failedLoads.remove(owner);
    }

    public List<Home> homesOf(java.util.UUID owner) {
        Map<String, Home> map = homes.get(owner);
        if (map == null) {
            return List.of();
        }
        // Returns a fresh copy sorted by name ignoring case, or an empty immutable list when
        // nothing is cached for the owner.
        List<Home> list = new ArrayList<>(map.values());
        list.sort(Comparator.comparing(Home::name, String.CASE_INSENSITIVE_ORDER));
        return list;
    }

    public Optional<Home> home(java.util.UUID owner, String name) {
        Map<String, Home> map = homes.get(owner);
        return map == null || name == null
                ? Optional.empty()
                : Optional.ofNullable(map.get(name.toLowerCase(java.util.Locale.ROOT)));
    }

    public List<String> namesOf(java.util.UUID owner) {
        List<String> names = new ArrayList<>();
        for (Home home : homesOf(owner)) {
            names.add(home.name());
        }
        return names;
    }

    // ---------------------------------------------------------------- limits

    public int limitOf(Player player) {
        // Example: a default of 1 with nodes ending in .3 and .5 gives 5; a VIP value of 8 raises
        // it to 8; a hard cap of 6 brings it back to 6. Nodes set to false and suffixes that are
        // not integers are skipped.
        int limit = defaultLimit;
        if (permissionBased) {
            if (player.hasPermission("shadowessentials.limit.homes.unlimited")) {
                // The unlimited node returns at once and skips the VIP step: the result is the
                // hard cap, or Integer.MAX_VALUE when the cap is -1.
                return hardCap < 0 ? Integer.MAX_VALUE : hardCap;
            }
            for (org.bukkit.permissions.PermissionAttachmentInfo attachment : player.getEffectivePermissions()) {
                String node = attachment.getPermission();
                if (!attachment.getValue() || !node.startsWith("shadowessentials.limit.homes.")) {
                    continue;
                }
                String suffix = node.substring("shadowessentials.limit.homes.".length());
                try {
                    limit = Math.max(limit, Integer.parseInt(suffix));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        VipService vip = core.serviceOrNull(VipService.class);
        if (vip != null) {
            // The current limit is passed as the VIP default, and max makes sure the VIP value can
            // only raise it.
            limit = Math.max(limit, vip.intValue(player.getUniqueId(), "homes.limit", limit));
        }
        if (hardCap >= 0) {
            limit = Math.min(limit, hardCap);
        }
        return limit;
    }

    // ------------------------------------------------------------ operations

    public enum SetResult { OK, OVERWROTE, LIMIT_REACHED, BAD_NAME, WORLD_BLOCKED, NO_STORAGE }

    public SetResult set(Player player, String rawName, Location location) {
        // Checks run in this order: storage, failed load, name, blacklist, world, limit. The first
        // failure decides the result, and nothing is cached or saved.
        if (!core.storage().isReady()) {
            return SetResult.NO_STORAGE;
        }
        // Homes whose load failed are loaded again; setting works once they are in.
        if (failedLoads.contains(player.getUniqueId())) {
            load(player.getUniqueId());
            return SetResult.NO_STORAGE;
        }
        // A null or blank name becomes the default name and other names are trimmed; matches()
        // requires the whole name to fit the pattern.
        String name = rawName == null || rawName.isBlank() ? defaultName : rawName.trim();
        if (name.length() > maxNameLength || !namePattern.matcher(name).matches()) {
            return SetResult.BAD_NAME;
        }
        // Blacklisted names match ignoring case.
        for (String blocked : blacklistNames) {
            if (blocked.equalsIgnoreCase(name)) {
                return SetResult.BAD_NAME;
            }
        }
        // World names must match the blacklist exactly, letter case included.
        if (location.getWorld() != null && blacklistWorlds.contains(location.getWorld().getName())) {
            return SetResult.WORLD_BLOCKED;
        }

        java.util.UUID owner = player.getUniqueId();
        Map<String, Home> map = homes.computeIfAbsent(owner, k -> new ConcurrentHashMap<>());
        boolean exists = map.containsKey(name.toLowerCase(java.util.Locale.ROOT));
        // The limit only stops new names, so an existing home can be moved even at the limit. With
        // a limit of 3 and three homes, setting one of them again gives OVERWROTE, while a fourth
        // name gives LIMIT_REACHED.
        if (!exists && map.size() >= limitOf(player)) {
            return SetResult.LIMIT_REACHED;
        }

        // Overwriting keeps the earlier icon but takes the new location and a new creation time.
        Home home = Home.at(owner, name, location,
                exists ? map.get(name.toLowerCase(java.util.Locale.ROOT)).icon() : null,
                System.currentTimeMillis());
        map.put(name.toLowerCase(java.util.Locale.ROOT), home);
        persist(home);
        return exists ? SetResult.OVERWROTE : SetResult.OK;
    }

    /**
     * Storage saves the record under the owner, and this method returns without waiting for the
     * save to finish.
     */
    private void persist(Home home) {
        if (!core.storage().isReady()) {
            return;
        }
        Records.HomeRecord record = new Records.HomeRecord(home.name(), home.world(),
                home.x(), home.y(), home.z(), home.yaw(), home.pitch(),
                home.icon(), home.createdAt());
        // The cache is updated before the save, and a failed save is logged; the home then lasts
        // only until the player's next load.
        core.storage().homes().save(home.owner(), record).exceptionally(error -> {
            core.logger().warning("Failed to save home " + home.name() + " of " + home.owner()
                    + ": " + error.getMessage());
            return null;
        });
    }

    public boolean delete(java.util.UUID owner, String name) {
        Map<String, Home> map = homes.get(owner);
        if (map == null) {
            return false;
        }
        Home removed = map.remove(name.toLowerCase(java.util.Locale.ROOT));
        if (removed == null) {
            return false;
        }
        // The cached entry is removed first, and true is returned whatever storage does; storage
        // errors on delete are dropped without logging.
        if (core.storage().isReady()) {
            core.storage().homes().delete(owner, removed.name()).exceptionally(error -> null);
        }
        return true;
    }

    public boolean setIcon(java.util.UUID owner, String name, org.bukkit.Material material) {
        Map<String, Home> map = homes.get(owner);
        if (map == null) {
            return false;
        }
        Home existing = map.get(name.toLowerCase(java.util.Locale.ROOT));
        if (existing == null) {
            return false;
        }
        // A null material clears the icon; otherwise the material's enum name is stored, which
        // iconOf later resolves with matchMaterial.
        Home updated = existing.withIcon(material == null ? null : material.name());
        map.put(name.toLowerCase(java.util.Locale.ROOT), updated);
        persist(updated);
        return true;
    }

    /** The chosen icon, or a red bed when none is set or it is not a usable item. */
    public org.bukkit.Material iconOf(Home home) {
        if (home.icon() != null) {
            org.bukkit.Material material = org.bukkit.Material.matchMaterial(home.icon());
            // Materials without an item form are rejected here, so the menu icon is always an
            // item, with the red bed as the fallback.
            if (material != null && material.isItem()) {
                return material;
            }
        }
        return org.bukkit.Material.RED_BED;
    }
}
