/*
 * Runs each teleport through a fixed pipeline. teleport() checks the destination, region ownership
 * and cooldown, then optionally finds a safe spot, on Folia by scanning on the target chunk's own
 * region. afterSafety() applies blockers and either finishes at once or stores a Pending warmup
 * that tickWarmup() polls. finish() charges any scaled cost before doTeleport(), which records
 * /back, teleports asynchronously and, only on success, sets the cooldown and runs the arrival
 * action; on failure it refunds. The pending map and back history are keyed by player UUID and
 * shared with the hooks onMove, onDamage, cancel and clear, while configure() replaces the
 * tunables that every step reads.
 */
package net.lorletix.essentials.module.teleport;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.config.ConfigFile;
import net.lorletix.essentials.core.util.LocationUtil;
import net.lorletix.essentials.core.util.TimeUtil;
import net.lorletix.essentials.module.vip.VipService;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;

/**
 * The engine behind teleport commands: warmups, cooldowns, costs, perk
 * multipliers, destination safety, cross-plugin blockers and the /back history.
 *
 * The arrival action runs only after the teleport actually succeeds.
 *
 * Player-touching work is scheduled on the player's entity scheduler; the
 * teleport itself uses the async variant.
 */
public final class TeleportService {

    private final ShadowCore core;

    /** Extra "may this teleport happen" checks registered by other modules. */
    @FunctionalInterface
    public interface TeleportBlocker {
        /** Returns a denial message key, or null to allow. */
        String check(Player player, Location from, Location to);
    }

    /** All the knobs a single teleport call can turn. */
    public record Options(Duration warmup, Duration cooldown, BigDecimal cost,
                          boolean safetyCheck, boolean recordBack, String cooldownKey) {
        public static Options instant() {
            return new Options(Duration.ZERO, Duration.ZERO, BigDecimal.ZERO, true, true, "teleport");
        }
    }

    /**
     * Holds everything needed to finish a teleport after its warmup: origin is the reference point
     * for move cancellation and finishAt is a wall-clock deadline in milliseconds.
     */
    private record Pending(Player player, Location target, Options options, Location origin,
                           long finishAt, Runnable arrived) {}

    /**
     * Holds at most one warmup per player UUID; a later put for the same player replaces the
     * earlier entry.
     */
    private final Map<UUID, Pending> pending = Collections.synchronizedMap(new LinkedHashMap<>());
    private static final int MAX_BACK_HISTORIES = 1000;
    /**
     * The third constructor argument makes the map access-ordered, so removeEldestEntry evicts the
     * least recently used player once more than MAX_BACK_HISTORIES are stored; for example, the
     * 1001st distinct player drops the history touched longest ago, and get or computeIfAbsent
     * counts as a touch.
     */
    private final Map<UUID, Deque<Location>> backHistory = Collections.synchronizedMap(
            new LinkedHashMap<UUID, Deque<Location>>(64, 0.75f, true) {
                @Override protected boolean removeEldestEntry(Map.Entry<UUID, Deque<Location>> eldest) {
                    return size() > MAX_BACK_HISTORIES;
                }
            });
    /**
     * A HashSet, so the same blocker instance registered twice is checked once, and blockers are
     * consulted in no particular order.
     */
    private final Set<TeleportBlocker> blockers = new java.util.HashSet<>();

    // configured values
    private Duration defaultWarmup = Duration.ofSeconds(3);
    private Duration defaultCooldown = Duration.ofSeconds(5);
    private BigDecimal defaultCost = BigDecimal.ZERO;
    private boolean cancelOnMove = true;
    private boolean cancelOnDamage = true;
    private double moveTolerance = 0.5;
    private String warmupDisplay = "ACTION_BAR";
    private int backHistorySize = 3;
    private boolean backOnDeath = true;
    private int safetyRadius = 5;
    private int airAbove = 2;
    private boolean requireGround = true;
    private boolean failOnUnsafe = true;
    private Set<Material> unsafeBlocks = Set.of();

    public TeleportService(ShadowCore core) {
        this.core = core;
    }

    public void configure(ConfigFile config) {
        if (config == null) return;
        defaultWarmup = config.getDuration("warmup.duration", Duration.ofSeconds(3));
        defaultCooldown = config.getDuration("cooldown.duration", Duration.ofSeconds(5));
        defaultCost = config.getDecimal("cost.amount", BigDecimal.ZERO);
        cancelOnMove = config.getBool("warmup.cancel-on-move", true);
        cancelOnDamage = config.getBool("warmup.cancel-on-damage", true);
        moveTolerance = config.getDouble("warmup.move-tolerance", 0.5);
        warmupDisplay = config.getString("warmup.display", "ACTION_BAR").toUpperCase(Locale.ROOT);
        // The two trailing arguments are the allowed range handed to getInt, here 1 to 20 entries
        // per player.
        backHistorySize = config.getInt("back.history-size", 3, 1, 20);
        backOnDeath = config.getBool("back.on-death", true);
        safetyRadius = config.getInt("safety.search-radius", 5, 0, 32);
        airAbove = config.getInt("safety.require-air-above", 2, 1, 4);
        requireGround = config.getBool("safety.require-solid-ground", true);
        // Only the value FORCE, in any case, disables cancelling; CANCEL, any other word or a
        // misspelling keeps unsafe destinations refused.
        failOnUnsafe = !"FORCE".equalsIgnoreCase(config.getString("safety.on-fail", "CANCEL"));
        Set<Material> materials = new java.util.HashSet<>();
        for (String name : config.getStringList("safety.unsafe-blocks")) {
            // Names are lowercased before matching, and names that match no material are skipped
            // rather than failing the load.
            Material material = Material.matchMaterial(name.toLowerCase(Locale.ROOT));
            if (material != null) materials.add(material);
        }
        // The set is built locally and assigned in one step, so the set in use is replaced whole
        // rather than edited in place.
        unsafeBlocks = materials;
    }

    public void registerBlocker(TeleportBlocker blocker) {
        blockers.add(blocker);
    }

    /** Returns a message key if a registered blocker denies this teleport. */
    public String denial(Player player, Location from, Location to) {
        // The first non-null key wins and the remaining blockers are not consulted.
        for (TeleportBlocker blocker : blockers) {
            String denial = blocker.check(player, from, to);
            if (denial != null) return denial;
        }
        return null;
    }

    public Options defaults() {
        return new Options(defaultWarmup, defaultCooldown, defaultCost, true, true, "teleport");
    }

    /** Arrival action that tells the player exactly where they landed. */
    public Runnable announceArrival(Player player) {
        return () -> core.messages().send(player, "teleport.done-coords", arrivalPlaceholders(player.getLocation()));
    }

    /**
     * Yields alternating placeholder names and values using block coordinates; a location with no
     * world reports it as "?".
     */
    static Object[] arrivalPlaceholders(Location at) {
        return new Object[]{
                "x", String.valueOf(at.getBlockX()), "y", String.valueOf(at.getBlockY()),
                "z", String.valueOf(at.getBlockZ()),
                "world", at.getWorld() == null ? "?" : at.getWorld().getName()};
    }

    /** Builds options with per-call overrides, falling back to the configured defaults. */
    public Options withOverrides(Duration warmup, Duration cooldown, BigDecimal cost, String cooldownKey) {
        // Each null argument falls back to its configured default, while safetyCheck and
        // recordBack are always true; for example, withOverrides(null, Duration.ZERO, null,
        // "home") gives the default warmup, no cooldown, the default cost and the key "home".
        return new Options(warmup == null ? defaultWarmup : warmup,
                cooldown == null ? defaultCooldown : cooldown,
                cost == null ? defaultCost : cost, true, true,
                cooldownKey == null ? "teleport" : cooldownKey);
    }

    // --------------------------------------------------------------------- //

    /** Starts a teleport flow. Returns false when it was refused up front. */
    public boolean teleport(Player player, Location rawTarget, Options options) {
        return teleport(player, rawTarget, options, null);
    }

    public boolean teleport(Player player, Location rawTarget, Options options, Runnable arrived) {
        if (rawTarget == null || !rawTarget.isWorldLoaded()) {
            core.messages().send(player, "teleport.invalid-destination");
            return false;
        }
        // On Folia, when this thread does not own the player's region, the call is re-run on the
        // player's scheduler and true is returned at once; refusals from that re-run reach the
        // player only as messages.
        if (!Bukkit.isOwnedByCurrentRegion(player)) {
            core.scheduler().entity(player, () -> teleport(player, rawTarget, options, arrived));
            return true;
        }
        UUID uuid = player.getUniqueId();

        // cooldown
        Duration cooldown = scaled(player, options.cooldown(), "teleport.cooldown-multiplier");
        // The scaled value only decides whether a cooldown applies at all; the time left comes
        // from the cooldown store under the option's key, so different keys keep separate
        // cooldowns.
        if (!cooldown.isZero() && !player.hasPermission("shadowessentials.bypass.tp-cooldown")) {
            long left = core.cooldowns().remaining(options.cooldownKey(), uuid);
            if (left > 0) {
                core.messages().send(player, "command.cooldown", "time", TimeUtil.formatMillis(left));
                return false;
            }
        }

        // destination safety — on Folia the target chunk is loaded and scanned
        // on its own region before continuing on the player's scheduler.
        if (options.safetyCheck() && core.scheduler().isFolia() && !Bukkit.isOwnedByCurrentRegion(rawTarget)) {
            // The chunk is loaded first so findSafe can scan it on the region that owns it; the
            // result then hops back to the player's scheduler, and the online check covers a
            // player who left during these hops.
            rawTarget.getWorld().getChunkAtAsync(rawTarget).whenComplete((chunk, error) ->
                    core.scheduler().region(rawTarget, () -> {
                        Location safe = LocationUtil.findSafe(rawTarget, safetyRadius,
                                unsafeBlocks, airAbove, requireGround);
                        core.scheduler().entity(player, () -> {
                            if (player.isOnline()) afterSafety(player, rawTarget, safe, options, arrived);
                        });
                    }));
            return true;
        }
        // When the check is off, safe stays null and afterSafety ignores it.
        Location safe = options.safetyCheck()
                ? LocationUtil.findSafe(rawTarget, safetyRadius, unsafeBlocks, airAbove, requireGround)
                : null;
        return afterSafety(player, rawTarget, safe, options, arrived);
    }

    private boolean afterSafety(Player player, Location rawTarget, Location safe,
                                Options options, Runnable arrived) {
        UUID uuid = player.getUniqueId();
        Location target = rawTarget;
        if (options.safetyCheck()) {
            // A null safe spot means no acceptable block was found within safetyRadius; CANCEL
            // refuses here, while FORCE falls through with the raw target.
            if (safe == null) {
                if (failOnUnsafe) {
                    core.messages().send(player, "teleport.unsafe");
                    return false;
                }
                // FORCE: go to the requested location unchanged
            } else {
                target = safe;
            }
        }

        // Blockers see the final, possibly adjusted target and the player's current position as
        // the origin.
        String denial = denial(player, player.getLocation(), target);
        if (denial != null) {
            core.messages().send(player, denial);
            return false;
        }

        Duration warmup = scaled(player, options.warmup(), "teleport.warmup-multiplier");
        // The bypass applies after perk scaling; a multiplier can also scale the warmup down to
        // zero, and any zero or negative warmup teleports immediately.
        if (player.hasPermission("shadowessentials.bypass.tp-warmup")) warmup = Duration.ZERO;

        if (warmup.isZero() || warmup.isNegative()) {
            finish(player, target, options, arrived);
            return true;
        }

        // The clone keeps a separate copy of where the warmup started, which onMove compares
        // against.
        Pending entry = new Pending(player, target, options, player.getLocation().clone(),
                System.currentTimeMillis() + warmup.toMillis(), arrived);
        pending.put(uuid, entry);
        core.messages().send(player, "teleport.warmup-start", "time", TimeUtil.format(warmup));
        tickWarmup(uuid);
        return true;
    }

    private void tickWarmup(UUID uuid) {
        // Polls every 10 ticks on the global scheduler until the entry disappears through cancel,
        // clear or logout, or until the deadline passes, so the real delay rounds up to the next
        // poll; a 3-second warmup takes about six polls. Finishing hops to the player's entity
        // scheduler because the global thread does not own the player on Folia.
        core.scheduler().globalLater(() -> {
            Pending entry = pending.get(uuid);
            if (entry == null) return; // cancelled since we scheduled
            Player player = entry.player();
            if (!player.isOnline()) {
                pending.remove(uuid);
                return;
            }
            long left = entry.finishAt() - System.currentTimeMillis();
            if (left <= 0) {
                pending.remove(uuid);
                core.scheduler().entityNow(player,
                        () -> finish(player, entry.target(), entry.options(), entry.arrived()));
                return;
            }
            // Only ACTION_BAR shows a countdown; any other display value skips the bar and the
            // loop still runs.
            if ("ACTION_BAR".equals(warmupDisplay)) {
                player.sendActionBar(core.messages().render(player, "teleport.warmup-bar",
                        "time", TimeUtil.formatMillis(left)));
            }
            tickWarmup(uuid);
        }, 10L);
    }

    private void finish(Player player, Location target, Options options, Runnable arrived) {
        // The cost is scaled by the player's perk first; a free cost skips the economy and passes
        // a null paid amount.
        BigDecimal cost = scaledCost(player, options.cost());
        if (!core.economy().isFree(cost)) {
            // The withdrawal may complete on another thread, so the teleport then moves onto the
            // player's thread; a teleport that does not happen gives the cost back.
            core.economy().withdraw(player.getUniqueId(), cost, "teleport").whenComplete((result, error) -> {
                if (error != null) {
                    core.messages().send(player, "teleport.failed");
                    return;
                }
                if (!result.ok()) {
                    // The amount shown is the scaled cost that was actually requested.
                    core.messages().send(player, "economy.not-enough", "amount", cost.toPlainString());
                    return;
                }
                core.scheduler().entityNow(player, () -> doTeleport(player, target, options, arrived, cost));
            });
            return;
        }
        doTeleport(player, target, options, arrived, null);
    }

    /**
     * paid is the amount withdrawn in finish, or null when the teleport was free, and it is
     * deposited back on each path where no teleport happens.
     */
    private void doTeleport(Player player, Location target, Options options, Runnable arrived, BigDecimal paid) {
        if (!player.isOnline()) {
            core.economy().deposit(player.getUniqueId(), paid, "teleport");
            return;
        }
        if (options.recordBack()) {
            // The back entry is pushed before the async teleport, so it stays recorded even if the
            // teleport then fails.
            pushBack(player, player.getLocation().clone());
        }
        player.teleportAsync(target, PlayerTeleportEvent.TeleportCause.PLUGIN).whenComplete((ok, error) -> {
            if (Boolean.TRUE.equals(ok)) {
                // The cooldown is set only after a successful teleport and is recomputed with the
                // perk multiplier at that moment, so a failed attempt starts no cooldown.
                Duration cooldown = scaled(player, options.cooldown(), "teleport.cooldown-multiplier");
                if (!cooldown.isZero() && !player.hasPermission("shadowessentials.bypass.tp-cooldown")) {
                    core.cooldowns().set(options.cooldownKey(), player.getUniqueId(), cooldown);
                }
                player.playSound(target, Sound.ENTITY_ENDERMAN_TELEPORT, 0.5f, 1.4f);
                // the arrival action fires ONLY now that the teleport succeeded
                if (arrived != null) core.scheduler().entityNow(player, arrived);
            } else {
                core.economy().deposit(player.getUniqueId(), paid, "teleport");
                if (error != null) {
                    core.logger().warning("Teleport of " + player.getName() + " failed: " + error);
                }
                if (player.isOnline()) {
                    core.scheduler().entityNow(player, () -> core.messages().send(player, "teleport.failed"));
                }
            }
        });
    }

    // ---------------------------------------------------------------- warmup

    public boolean hasPending(UUID uuid) {
        return pending.containsKey(uuid);
    }

    /**
     * A null reason key cancels silently, and an unknown UUID is ignored.
     */
    public void cancel(UUID uuid, String reasonKey) {
        Pending entry = pending.remove(uuid);
        if (entry != null && reasonKey != null) {
            core.messages().send(entry.player(), reasonKey);
        }
    }

    public void onMove(Player player, Location to) {
        if (!cancelOnMove) return;
        Pending entry = pending.get(player.getUniqueId());
        if (entry == null) return;
        Location origin = entry.origin();
        // Worlds are compared by reference, and the squared distance is compared with the squared
        // tolerance; with a tolerance of 0.5 the limit is 0.25, so a 0.6-block step cancels (0.36
        // > 0.25).
        if (origin.getWorld() != to.getWorld() || origin.distanceSquared(to) > moveTolerance * moveTolerance) {
            cancel(player.getUniqueId(), "teleport.warmup-cancel-move");
        }
    }

    public void onDamage(Player player) {
        if (!cancelOnDamage) return;
        if (pending.containsKey(player.getUniqueId())) {
            cancel(player.getUniqueId(), "teleport.warmup-cancel-damage");
        }
    }

    /** Whether the move listener is needed, i.e. moving cancels a warmup. */
    public boolean needsMoveListener() {
        return cancelOnMove;
    }

    // ------------------------------------------------------------------ back

    public void pushBack(Player player, Location location) {
        // Locations without a world are ignored. The newest entry goes to the front and the oldest
        // are trimmed from the back; with a size of 3, a fourth push drops the oldest.
        if (location == null || location.getWorld() == null) return;
        Deque<Location> history = backHistory.computeIfAbsent(player.getUniqueId(), k -> new ArrayDeque<>());
        history.addFirst(location);
        while (history.size() > backHistorySize) history.removeLast();
    }

    /**
     * Returns the location N steps back (1 = most recent) without removing it,
     * or the most recent one if fewer are stored. Null when empty.
     */
    public Location popBack(Player player, int index) {
        // Reads without removing. An index below 1 is treated as 1, and an index past the end
        // returns the newest entry; for history [A, B, C] with A newest, index 2 gives B and index
        // 5 gives A.
        Deque<Location> history = backHistory.get(player.getUniqueId());
        if (history == null || history.isEmpty()) return null;
        int wanted = Math.max(1, index);
        int i = 0;
        for (Location location : history) {
            if (++i == wanted) return location;
        }
        return history.peekFirst();
    }

    /**
     * Only exposes the setting; nothing in this class records death locations.
     */
    public boolean backOnDeath() {
        return backOnDeath;
    }

    /** Drops a player's pending warmup and back history. */
    public void clear(UUID uuid) {
        // Removing the pending entry also stops that player's tickWarmup loop at its next poll.
        pending.remove(uuid);
        backHistory.remove(uuid);
    }

    // ---------------------------------------------------------------- helpers

    private Duration scaled(Player player, Duration base, String perk) {
        // A null or zero base short-circuits without a perk lookup, and with no VipService the
        // base is returned unchanged. Otherwise milliseconds are multiplied, truncated and floored
        // at zero; for example, 3000 ms with a factor of 0.5 becomes 1500 ms.
        if (base == null || base.isZero()) return Duration.ZERO;
        VipService vip = core.serviceOrNull(VipService.class);
        if (vip == null) return base;
        double factor = vip.multiplier(player.getUniqueId(), perk, 1.0);
        if (factor == 1.0) return base;
        return Duration.ofMillis(Math.max(0, (long) (base.toMillis() * factor)));
    }

    private BigDecimal scaledCost(Player player, BigDecimal base) {
        // A null, zero or negative cost means free. The factor multiplies exactly as a BigDecimal,
        // so 100 with a factor of 0.75 becomes 75.00.
        if (base == null || base.signum() <= 0) return BigDecimal.ZERO;
        VipService vip = core.serviceOrNull(VipService.class);
        if (vip == null) return base;
        double factor = vip.multiplier(player.getUniqueId(), "economy.cost-multiplier", 1.0);
        if (factor == 1.0) return base;
        return base.multiply(java.math.BigDecimal.valueOf(factor));
    }

    /** Tests whether a player has a teleport warmup in progress. */
    public Predicate<Player> busy() {
        // The predicate reads the pending map each time it is tested rather than taking a
        // snapshot.
        return player -> pending.containsKey(player.getUniqueId());
    }
}
