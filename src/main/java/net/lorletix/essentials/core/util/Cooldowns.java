package net.lorletix.essentials.core.util;

import java.time.Duration;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Lightweight per-feature player cooldowns keyed by an arbitrary string. Any module can have many
 * independent cooldown buckets without managing its own maps or ticking threads.
 *
 * <pre>{@code
 * core.cooldowns().set("warp", player.getUniqueId(), Duration.ofSeconds(10));
 * if (core.cooldowns().isOnCooldown("warp", id)) {
 *     core.messages().send(player, "warp.cooldown", "time", TimeUtil.format(core.cooldowns().remainingDuration("warp", id)));
 *     return true;
 * }
 * }</pre>
 *
 * <p>Thread-safe. Reads are lock-free; expired entries are pruned lazily on access and can be
 * swept in bulk with {@link #purgeExpired()}.
 */
public final class Cooldowns {

    /**
     * Outer map holds one bucket per key; each bucket maps player to an absolute expiry time in
     * epoch milliseconds, not to a remaining duration.
     */
    private final Map<String, Map<UUID, Long>> data = new ConcurrentHashMap<>();

    public boolean isOnCooldown(String key, UUID player) {
        return remaining(key, player) > 0L;
    }

    /** Remaining cooldown in milliseconds (0 if none/expired). */
    public long remaining(String key, UUID player) {
        Map<UUID, Long> bucket = data.get(key);
        if (bucket == null) {
            return 0L;
        }
        Long until = bucket.get(player);
        if (until == null) {
            return 0L;
        }
        // An entry whose expiry equals the current millisecond counts as expired, matching the "<=
        // now" test in purgeExpired.
        long left = until - System.currentTimeMillis();
        if (left <= 0L) {
            // Lazy pruning: the first read after expiry drops the entry, so buckets only shrink
            // for players who are looked up again.
            bucket.remove(player);
            return 0L;
        }
        return left;
    }

    public Duration remainingDuration(String key, UUID player) {
        return Duration.ofMillis(remaining(key, player));
    }

    /** Starts (or resets) a cooldown for {@code player} in {@code key}. */
    public void set(String key, UUID player, Duration duration) {
        // A zero, negative or null duration leaves any existing cooldown untouched rather than
        // clearing it.
        if (duration == null || duration.isZero() || duration.isNegative()) {
            return;
        }
        // Calling set again overwrites the expiry, so a shorter duration can shorten an active
        // cooldown.
        data.computeIfAbsent(key, k -> new ConcurrentHashMap<>())
            .put(player, System.currentTimeMillis() + duration.toMillis());
    }

    public void clear(String key, UUID player) {
        Map<UUID, Long> bucket = data.get(key);
        if (bucket != null) {
            bucket.remove(player);
        }
    }

    public void clearAll(UUID player) {
        data.values().forEach(bucket -> bucket.remove(player));
    }

    public void clearKey(String key) {
        // Drops the whole bucket; a later set recreates it through computeIfAbsent.
        data.remove(key);
    }

    /** Removes every expired entry across all keys. */
    public void purgeExpired() {
        long now = System.currentTimeMillis();
        data.values().forEach(bucket -> bucket.entrySet().removeIf(e -> e.getValue() <= now));
    }
}
