package net.lorletix.essentials.module.skin;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** The time and list rules of the skin cache and history, free of Bukkit and storage. */
final class SkinCachePolicy {

    private SkinCachePolicy() {
    }

    /**
     * Only name entries expire: an account can change its skin, while a link or a file always
     * gives the same image.
     */
    static boolean fresh(String key, long fetchedMs, long nowMs, Duration nameRefresh) {
        // A null key or any non-name key never expires.
        if (key == null || !key.startsWith("name:")) return true;
        // With a one-hour refresh, an entry fetched at 0 is fresh up to 3,599,999 ms.
        return nowMs - fetchedMs < nameRefresh.toMillis();
    }

    /** True once nobody has used the entry for the whole keep window. */
    static boolean unused(long lastUsedMs, long nowMs, Duration keep) {
        // At exactly the keep window the entry already counts as unused.
        return nowMs - lastUsedMs >= keep.toMillis();
    }

    /** One entry of the list, always the same for the same player; null for an empty list. */
    static String pick(List<String> choices, UUID player) {
        // UUID.hashCode depends only on the uuid, so a player's pick stays the same while the list
        // is unchanged.
        if (choices == null || choices.isEmpty()) return null;
        // floorMod keeps the index positive for negative hash codes.
        return choices.get(Math.floorMod(player.hashCode(), choices.size()));
    }

    /**
     * The history after a change: the new source first, then the one it replaced, then the old
     * list. Blanks (a reset is stored as "") and repeats are dropped, and at most {@code max}
     * entries stay.
     */
    static List<String> remember(List<String> old, String previous, String next, int max) {
        List<String> out = new ArrayList<>();
        List<String> all = new ArrayList<>();
        // The order next, previous, then the old list puts the newest first.
        all.add(next);
        all.add(previous);
        if (old != null) all.addAll(old);
        for (String source : all) {
            // A max of 0 or less gives an empty history.
            if (out.size() >= max) break;
            // Repeats are compared after trimming, so " a" and "a" are kept once.
            if (source == null || source.isBlank() || out.contains(source.trim())) continue;
            out.add(source.trim());
        }
        return out;
    }

    /** Milliseconds left of the cooldown that started at {@code lastMs}, never below 0. */
    static long waitLeft(long lastMs, long nowMs, Duration cooldown) {
        // Started at 1,000 with a 5 s cooldown, at 3,000 there are 3,000 ms left; past 6,000 it is
        // 0.
        return Math.max(0L, lastMs + cooldown.toMillis() - nowMs);
    }
}
