package net.lorletix.essentials.module.particle;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Color;
import org.bukkit.Location;

/**
 * Particle effects fixed to places in the world.
 *
 * <p>Keyed by a case-insensitive string rather than by location.
 */
final class ParticleAnchors {

    record Anchor(String key, Location where, String effectId, Color colour, boolean fromConfig) {}

    private final Map<String, Anchor> anchors = new ConcurrentHashMap<>();

    /**
     * The map key is lower-cased, while the record keeps the key as given.
     */
    void put(Anchor anchor) { anchors.put(anchor.key().toLowerCase(Locale.ROOT), anchor); }

    boolean remove(String key) { return anchors.remove(key.toLowerCase(Locale.ROOT)) != null; }

    boolean has(String key) { return anchors.containsKey(key.toLowerCase(Locale.ROOT)); }

    /** Remove every anchor whose key starts with the given prefix and its ':'; returns how many went. */
    int removePrefix(String prefix) {
        // Matching is on lower-cased keys, so the prefix ignores case.
        String p = prefix.toLowerCase(Locale.ROOT) + ":";
        int before = anchors.size();
        anchors.keySet().removeIf(k -> k.startsWith(p));
        // The count is the drop in size over the whole call.
        return before - anchors.size();
    }

    /** Drop anchors that came from config. */
    void clearConfigOnes() { anchors.values().removeIf(Anchor::fromConfig); }

    /**
     * A live view of the map, not a copy.
     */
    Collection<Anchor> all() { return anchors.values(); }

    int size() { return anchors.size(); }

    boolean isEmpty() { return anchors.isEmpty(); }
}
