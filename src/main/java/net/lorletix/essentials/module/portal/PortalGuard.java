package net.lorletix.essentials.module.portal;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runtime guard against touch storms and oscillating fast actions.
 *
 * <p>It pauses processing right after a triggered action, blocks
 * nested triggers while the payment confirmation is open and
 * limits how often a single entity can enter a portal.</p>
 */
final class PortalGuard {

    /**
     * Thread-safe maps, since triggers can arrive from several threads.
     */
    private final Map<UUID, Long> quietUntil = new ConcurrentHashMap<>();
    private final Set<UUID> paying = ConcurrentHashMap.newKeySet();
    private final Map<UUID, int[]> recent = new ConcurrentHashMap<>();
    /**
     * Pause after a trigger, in milliseconds.
     */
    private long graceMillis = 1000;
    /**
     * Triggers allowed inside the rolling window.
     */
    private int maxPerWindow = 20;
    /**
     * Rolling window for the per-entity trigger limit.
     */
    private static final long WINDOW = 10_000;

    /**
     * Applies the guard settings.
     */
    void configure(long graceMillis, int maxPerWindow) {
        // Negative values are clamped: no grace below zero, and at least one trigger per window.
        this.graceMillis = Math.max(0, graceMillis);
        this.maxPerWindow = Math.max(1, maxPerWindow);
    }

    /**
     * Returns whether the trigger is currently paused.
     */
    boolean muted(UUID player) {
        Long until = quietUntil.get(player);
        // Expired entries are not removed here; forget drops them.
        return until != null && until > System.currentTimeMillis();
    }

    /**
     * Returns whether the entity is waiting on a payment confirmation.
     */
    boolean isPaying(UUID player) {
        return paying.contains(player);
    }

    /**
     * Marks the entity as waiting on a payment confirmation.
     */
    void paymentStarted(UUID player) {
        paying.add(player);
    }

    /**
     * Clears the payment confirmation flag.
     */
    void paymentFinished(UUID player) {
        paying.remove(player);
    }

    /**
     * Pauses trigger processing for the grace window.
     */
    void triggered(UUID player) {
        quietUntil.put(player, System.currentTimeMillis() + graceMillis);
    }

    /**
     * Returns whether the entity exceeded the per-window trigger limit.
     */
    boolean tooFast(UUID player) {
        long now = System.currentTimeMillis();
        // The counter is mutated in place without locking, so concurrent calls for the same entity
        // can miss counts.
        int[] counter = recent.computeIfAbsent(player, key -> new int[]{0, (int) (now / 1000)});
        // Counts reset in fixed 10-second buckets, not a true rolling window: with a start at
        // second 100, the count resets on the first call after second 110.
        if (now / 1000 - counter[1] > WINDOW / 1000) {
            counter[0] = 0;
            counter[1] = (int) (now / 1000);
        }
        // Every call counts, including rejected ones, so an entity that keeps triggering stays
        // blocked until the window resets.
        counter[0]++;
        return counter[0] > maxPerWindow;
    }

    /**
     * Forgets everything for the entity.
     */
    void forget(UUID player) {
        quietUntil.remove(player);
        paying.remove(player);
        recent.remove(player);
    }
}
