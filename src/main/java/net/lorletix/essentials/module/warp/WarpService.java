package net.lorletix.essentials.module.warp;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.config.ConfigFile;
import net.lorletix.essentials.core.storage.model.Records;
import net.lorletix.essentials.core.util.NumberUtil;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * In-memory warp store backed by storage.
 *
 * <p>Warps are loaded in the background and kept in a concurrent map for instant lookup;
 * every mutation updates the cache immediately and writes through to storage asynchronously.</p>
 */
public final class WarpService {

    /** The permission node a warp needs when none is set on the warp itself. */
    public static final String PERM_WARP = "shadowessentials.warp.<warp>";

    /** A teleport target frozen to its exact place; resolved to a {@link Location} on demand. */
    public record Spot(String world, double x, double y, double z, float yaw, float pitch) {

        /**
         * Assumes the location has a world; a location without one fails here rather than
         * producing a spot.
         */
        static Spot of(Location at) {
            return new Spot(at.getWorld().getName(), at.getX(), at.getY(), at.getZ(), at.getYaw(), at.getPitch());
        }

        public Location location() {
            return locationIn(Bukkit::getWorld);
        }

        Location locationIn(Function<String, World> worlds) {
            // A missing world name or an unloaded world yields null instead of a location, so
            // callers must handle null.
            World loaded = world == null ? null : worlds.apply(world);
            return loaded == null ? null : new Location(loaded, x, y, z, yaw, pitch);
        }
    }

    /**
     * A single warp; in-memory copy of one stored warp record.
     *
     * @param name        warp name (unique, case-insensitive — matched in lower case)
     * @param spot        where it points
     * @param category    group label, or {@code null}
     * @param icon        icon material name as stored (may be {@code null} or invalid; see {@link #iconMaterial()})
     * @param permission  explicit node required to use it, or {@code null} to use {@link #PERM_WARP}
     * @param cost        teleport price; zero or less falls back to the configured default
     * @param description optional lore line
     * @param uses        how many times it has been used
     */
    public record Warp(String name, Spot spot, String category, String icon, String permission, BigDecimal cost,
                       String description, long uses) {

        public Location location() {
            return spot.location();
        }

        /** The resolved GUI icon, or {@link Material#ENDER_PEARL} when the stored one is invalid. */
        public Material iconMaterial() {
            // A null, unknown or non-item material name all fall through to the ender pearl
            // default.
            if (icon != null) {
                Material mat = Material.matchMaterial(icon);
                if (mat != null && mat.isItem()) return mat;
            }
            return Material.ENDER_PEARL;
        }
    }

    private final ShadowCore core;
    /**
     * Keyed by the warp name in lower case (Locale.ROOT), so lookups and replacements are
     * case-insensitive while the record keeps its original spelling.
     */
    private final Map<String, Warp> warps = new ConcurrentHashMap<>();
    /** Warps whose usage count changed and still need to be written back to storage. */
    private final Set<String> dirtyUses = ConcurrentHashMap.newKeySet();

    private boolean perWarpPermission = true;
    private boolean showLocked = true;
    private BigDecimal defaultCost = BigDecimal.ZERO;

    public WarpService(ShadowCore core) {
        this.core = core;
    }

    /** Reads the {@code permissions.*} and {@code teleport.cost.*} keys from the given config. */
    public void configure(ConfigFile config) {
        if (config == null) return;
        perWarpPermission = config.getBool("permissions.per-warp", true);
        showLocked = config.getBool("permissions.show-locked", true);
        defaultCost = config.getDecimal("teleport.cost.amount", BigDecimal.ZERO);
    }

    /** Whether locked warps stay listed or are hidden outright. */
    public boolean showLocked() {
        return showLocked;
    }

    /** Loads every warp from storage into the cache. Safe to call again to refresh it. */
    public CompletableFuture<Void> loadAll() {
        // With storage not ready the cache is left as it is and the returned future completes at
        // once.
        if (!core.storage().isReady()) {
            return CompletableFuture.completedFuture(null);
        }
        return core.storage().warps().loadAll().thenAccept(all -> {
            // The cache is cleared only once the storage read has succeeded; a failed load leaves
            // the previous entries in place.
            warps.clear();
            for (Records.WarpRecord r : all) {
                Spot spot = new Spot(r.world(), r.x(), r.y(), r.z(), r.yaw(), r.pitch());
                BigDecimal cost = parseCost(r.cost());
                Warp warp = new Warp(r.name(), spot, r.category(), r.icon(), r.permission(),
                        cost, r.description(), r.uses());
                warps.put(warp.name().toLowerCase(Locale.ROOT), warp);
            }
            core.logger().info("Warps loaded: " + warps.size());
        }).exceptionally(err -> null);
    }

    private static BigDecimal parseCost(String raw) {
        // Blank, missing or malformed stored costs all read as zero, which costOf then treats as
        // "use the default price".
        if (raw == null || raw.isBlank()) return BigDecimal.ZERO;
        try {
            return new BigDecimal(raw);
        } catch (NumberFormatException ex) {
            return BigDecimal.ZERO;
        }
    }

    /** Persist a fully-specified warp row (insert or replace). */
    private void persist(Warp warp) {
        // With storage not ready the change stays in the cache only and is lost on the next
        // reload.
        if (!core.storage().isReady()) return;
        Spot s = warp.spot();
        Records.WarpRecord record = new Records.WarpRecord(warp.name(), s.world(), s.x(), s.y(), s.z(),
                s.yaw(), s.pitch(), warp.category(), warp.icon(), warp.permission(),
                warp.cost() == null ? "0" : warp.cost().toPlainString(), warp.description(), warp.uses());
        core.storage().warps().save(record).exceptionally(err -> null);
    }

    public Optional<Warp> warp(String name) {
        // A null name is treated as not found rather than throwing.
        return name == null ? Optional.empty()
                : Optional.ofNullable(warps.get(name.toLowerCase(Locale.ROOT)));
    }

    /** All warps, alphabetical. */
    public List<Warp> all() {
        List<Warp> out = new ArrayList<>(warps.values());
        // Sorted on a fresh copy so callers get a stable alphabetical list without touching the
        // live map.
        out.sort(Comparator.comparing(Warp::name, String.CASE_INSENSITIVE_ORDER));
        return out;
    }

    /** Warps this viewer may see (allowed ones, plus locked ones when {@link #showLocked} is on). */
    public List<Warp> visibleTo(Player player) {
        List<Warp> out = new ArrayList<>();
        for (Warp warp : all()) {
            // Locked warps are still listed when showLocked is on; callers check canUse again
            // before teleporting.
            if (canUse(player, warp) || showLocked) {
                out.add(warp);
            }
        }
        return out;
    }

    /** Whether {@code player} may teleport to {@code warp}. */
    public boolean canUse(Player player, Warp warp) {
        // With per-warp permissions off, every warp is open to everyone and the explicit node is
        // ignored.
        if (!perWarpPermission) return true;
        // An explicit node set on the warp wins over the global wildcard.
        if (warp.permission() != null && !warp.permission().isBlank()) {
            return player.hasPermission(warp.permission());
        }
        // For a warp named "Spawn" this checks "shadowessentials.warp.spawn".
        return player.hasPermission(PERM_WARP.replace("<warp>", warp.name().toLowerCase(Locale.ROOT)))
                || player.hasPermission("shadowessentials.warp.*");
    }

    /** Warp names this viewer may use. */
    public List<String> namesFor(Player player) {
        List<String> out = new ArrayList<>();
        for (Warp warp : all()) {
            if (canUse(player, warp)) out.add(warp.name());
        }
        return out;
    }

    /**
     * A zero, negative or null cost means "unpriced", so a warp can never be set to free while the
     * default is above zero.
     */
    public BigDecimal costOf(Warp warp) {
        // A warp's own positive price overrides the global default.
        return warp.cost() == null || warp.cost().signum() <= 0 ? defaultCost : warp.cost();
    }

    // ---- mutations ---------------------------------------------------------------------

    /** Creates, or moves, a warp to {@code location}; preserves existing metadata on a move. */
    public boolean create(Player creator, String name, Location location, String category) {
        // Creation is refused when storage is not ready, unlike edit and recordUse, which only
        // change the cache.
        if (!core.storage().isReady()) return false;
        // An existing warp matched case-insensitively is moved, and it takes the new spelling of
        // the name.
        String key = name.toLowerCase(Locale.ROOT);
        Warp before = warps.get(key);
        Warp warp = new Warp(name, Spot.of(location), category,
                before == null ? null : before.icon(),
                before == null ? null : before.permission(),
                before == null ? BigDecimal.ZERO : before.cost(),
                before == null ? null : before.description(),
                before == null ? 0L : before.uses());
        warps.put(key, warp);
        persist(warp);
        return true;
    }

    public boolean delete(String name) {
        // The warp is removed from the cache even when storage is not ready, so a later loadAll
        // brings it back.
        Warp removed = warps.remove(name.toLowerCase(Locale.ROOT));
        if (removed == null) return false;
        if (core.storage().isReady()) {
            // The delete uses the stored spelling of the name, not the caller's argument.
            core.storage().warps().delete(removed.name()).exceptionally(err -> null);
        }
        return true;
    }

    /** Bumps the usage counter in the cache and queues a write. */
    public void recordUse(Warp warp) {
        String key = warp.name().toLowerCase(Locale.ROOT);
        // Bumps the cached copy when there is one, so a stale Warp passed in does not roll back
        // edits or earlier counts. An unknown warp is added to the cache.
        Warp current = warps.getOrDefault(key, warp);
        Warp bumped = new Warp(current.name(), current.spot(), current.category(), current.icon(),
                current.permission(), current.cost(), current.description(), current.uses() + 1L);
        // This read-then-put is not atomic, so two bumps at once on the same warp can lose one
        // count.
        warps.put(key, bumped);
        // The counter is only written back by flushUses; a count left unflushed is lost when the
        // cache reloads.
        dirtyUses.add(key);
    }

    /** Writes queued usage counts to storage. */
    public void flushUses() {
        if (dirtyUses.isEmpty()) return;
        // Iterates over a snapshot, so keys added during the flush wait for the next call.
        for (String key : new ArrayList<>(dirtyUses)) {
            // Claim it before writing, so a bump racing the save re-queues itself.
            dirtyUses.remove(key);
            // A warp deleted after it was bumped has no entry here and is skipped, so it is not
            // written back.
            Warp warp = warps.get(key);
            if (warp != null) {
                persist(warp);
            }
        }
    }

    /**
     * Edits one metadata field ({@code icon}, {@code permission}, {@code category},
     * {@code description}, {@code cost}) of an existing warp.
     *
     * @return {@code false} when the warp does not exist or the field is unknown
     */
    public boolean edit(String name, String field, String value) {
        String key = name.toLowerCase(Locale.ROOT);
        Warp before = warps.get(key);
        if (before == null) return false;

        // Field names are matched case-insensitively; an unknown field gives null and the method
        // returns false without writing.
        Warp after = switch (field.toLowerCase(Locale.ROOT)) {
            // The value is stored as given; an invalid icon name is only caught when iconMaterial
            // resolves it.
            case "icon" -> new Warp(before.name(), before.spot(), before.category(), value,
                    before.permission(), before.cost(), before.description(), before.uses());
            case "permission" -> new Warp(before.name(), before.spot(), before.category(), before.icon(),
                    value, before.cost(), before.description(), before.uses());
            case "category" -> new Warp(before.name(), before.spot(), value, before.icon(),
                    before.permission(), before.cost(), before.description(), before.uses());
            case "description" -> new Warp(before.name(), before.spot(), before.category(), before.icon(),
                    before.permission(), before.cost(), value, before.uses());
            case "cost" -> {
                // An unparseable amount becomes zero, which returns the warp to the default price.
                BigDecimal parsed = NumberUtil.parseAmount(value);
                yield new Warp(before.name(), before.spot(), before.category(), before.icon(),
                        before.permission(), parsed == null ? BigDecimal.ZERO : parsed,
                        before.description(), before.uses());
            }
            default -> null;
        };
        if (after == null) return false;
        warps.put(key, after);
        persist(after);
        return true;
    }
}
