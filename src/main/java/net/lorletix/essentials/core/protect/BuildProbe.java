/*
 * Answers build-permission questions by dispatching two synthetic interaction events and caching
 * only positive answers. A cached allowance is reused for five seconds, while refusals are probed
 * again on every call. While events are dispatched, a thread-local flag is set and the probe
 * entity carries a tagged byte. Listeners can use either to tell these checks apart from real
 * interactions. forget and clear drop cached allowances, per player or all at once.
 */
package net.lorletix.essentials.core.protect;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;

/**
 * Cancellation-only build check: fires synthetic armor-stand interaction events at an unspawned probe ArmorStand
 * and treats a cancelled event as a refusal by the loaded protection plugins.
 */
public final class BuildProbe {

    /** How long an allowance is trusted. */
    private static final long CACHE_MILLIS = 5_000L;
    /**
     * This is a soft bound. Once it is exceeded, expired entries are swept before each new insert,
     * but unexpired ones stay, so the map can remain above it.
     */
    private static final int CACHE_LIMIT = 2048;

    /** True while a listener is answering a synthetic probe event. */
    private static final ThreadLocal<Boolean> PROBING = ThreadLocal.withInitial(() -> Boolean.FALSE);

    private final Logger logger;
    private final NamespacedKey probeKey;
    /**
     * Maps a player-and-block key to the epoch millis when the allowance expires.
     */
    private final Map<String, Long> allowed = new ConcurrentHashMap<>();

    public BuildProbe(Plugin plugin, Logger logger) {
        this.logger = logger;
        this.probeKey = new NamespacedKey(plugin, "armorstand_probe");
    }

    /**
     * Reads the flag for the calling thread only. It is true only while canBuild is dispatching
     * its events on that thread.
     */
    public static boolean probing() {
        return PROBING.get();
    }

    /**
     * The key under which the probe entity stores the byte 1 marker.
     */
    public NamespacedKey probeKey() {
        return probeKey;
    }

    /** Whether {@code player} may build at the given location, according to the loaded protection plugins. */
    public boolean canBuild(Player player, Location at) {
        // Incomplete input is refused rather than allowed.
        if (player == null || at == null || at.getWorld() == null) return false;
        String key = key(player.getUniqueId(), at);
        long now = System.currentTimeMillis();
        Long until = allowed.get(key);
        // The test is strict, so at the exact expiry millisecond the cache misses and a new probe
        // runs.
        if (until != null && until > now) return true;

        ArmorStand probe;
        try {
            probe = at.getWorld().createEntity(at, ArmorStand.class);
            probe.getPersistentDataContainer().set(probeKey, PersistentDataType.BYTE, (byte) 1);
        } catch (RuntimeException e) {
            // If the probe cannot be created, refuse.
            logger.warning("Protection check failed at " + at + ": " + e.getMessage());
            return false;
        }

        // The flag is set before either event fires. The finally block clears it on every exit
        // path, including the early refusals and any exception.
        PROBING.set(Boolean.TRUE);
        try {
            PlayerInteractAtEntityEvent touch = new PlayerInteractAtEntityEvent(
                    player, probe, new Vector(0, 1, 0), EquipmentSlot.HAND);
            Bukkit.getPluginManager().callEvent(touch);
            // A refusal on the first event returns before the manipulate event is fired.
            if (touch.isCancelled()) return false;

            PlayerArmorStandManipulateEvent change = new PlayerArmorStandManipulateEvent(
                    player, probe, ItemStack.empty(), ItemStack.empty(), EquipmentSlot.HAND, EquipmentSlot.HAND);
            Bukkit.getPluginManager().callEvent(change);
            if (change.isCancelled()) return false;
        } finally {
            PROBING.set(Boolean.FALSE);
        }

        // The sweep runs only on the allow path, just before a new entry is added.
        if (allowed.size() > CACHE_LIMIT) {
            allowed.entrySet().removeIf(entry -> entry.getValue() <= now);
        }
        allowed.put(key, now + CACHE_MILLIS);
        return true;
    }

    /**
     * Positions are reduced to block coordinates, so every point in one block shares an entry.
     * Example: x 10.7 and z -2.3 map to blocks 10 and -3.
     */
    private static String key(UUID player, Location at) {
        return player + "@" + at.getWorld().getName()
                + ":" + at.getBlockX() + "," + at.getBlockY() + "," + at.getBlockZ();
    }

    /** Forget one player's cached allowances. */
    public void forget(UUID player) {
        // The prefix includes "@", and UUID strings have a fixed length, so only that player's
        // keys match.
        String prefix = player + "@";
        allowed.keySet().removeIf(key -> key.startsWith(prefix));
    }

    /**
     * Drops every cached allowance, so the next check for any player and block runs a new probe.
     */
    public void clear() {
        allowed.clear();
    }
}
