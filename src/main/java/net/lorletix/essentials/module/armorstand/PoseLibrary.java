/*
 * Keeps each player's saved poses in memory, keyed by UUID and then by lower-cased name, and
 * mirrors them to one YAML file. load replaces the memory from disk. save and delete change one
 * player's map while holding that map's own monitor, then flush renders a full snapshot on the
 * caller's thread and passes the write to the async runner with a rising version number. write
 * runs under writeLock, drops any snapshot that is not newer than the last one stored, and
 * replaces the file through a temporary sibling. flushNow does the same write synchronously when a
 * change is still pending.
 */
package net.lorletix.essentials.module.armorstand;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The poses the players saved themselves, per player and by name.
 *
 * Changes are rendered at once and written to disk through the given async runner; each player's map
 * is guarded by its own lock.
 */
final class PoseLibrary {

    /**
     * Split on newlines at render time, giving one header line per entry.
     */
    private static final String HEADER = String.join("\n",
            "=====================================================================",
            " ShadowEssentials - data/armorstand-poses.yml",
            "",
            " The poses players saved with /armorstand savepose or from the pose",
            " screen. THIS FILE IS WRITTEN BY THE PLUGIN: the poses everybody",
            " can use are in armorstand-poses.yml, one folder up.",
            "=====================================================================");

    /** player -> (name -> pose); a save overwrites under the same name. */
    private final Map<UUID, Map<String, Pose>> poses = new ConcurrentHashMap<>();
    private final File file;
    private final Logger logger;
    private final Consumer<Runnable> async;
    private final Object writeLock = new Object();
    /**
     * Incremented once per rendered snapshot, so a higher number always means a later render.
     */
    private final AtomicLong version = new AtomicLong();
    /**
     * Highest version that reached disk; it is read and set only while holding writeLock.
     */
    private long written;

    PoseLibrary(File file, Logger logger, Consumer<Runnable> async) {
        this.file = file;
        this.logger = logger;
        this.async = async;
    }

    /** Parses the saved poses; an entry that does not make sense costs only that pose. */
    void load() {
        // Cleared first, so a reload drops players who are no longer in the file, and a missing
        // file leaves the library empty.
        poses.clear();
        if (!file.exists()) {
            return;
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection players = yaml.getConfigurationSection("players");
        if (players == null) {
            return;
        }
        for (String rawId : players.getKeys(false)) {
            UUID id;
            try {
                id = UUID.fromString(rawId);
            } catch (IllegalArgumentException ignore) {
                continue;
            }
            ConfigurationSection mine = players.getConfigurationSection(rawId);
            if (mine == null) {
                continue;
            }
            Map<String, Pose> map = new LinkedHashMap<>();
            for (String name : mine.getKeys(false)) {
                Pose pose = PoseCodec.read(mine.getConfigurationSection(name));
                // Keys are stored lower-cased, so "Wave" and "wave" collapse into one entry; the
                // later key in iteration order wins.
                if (pose != null && validName(name)) {
                    map.put(name.toLowerCase(Locale.ROOT), pose);
                }
            }
            // Players with no usable pose get no map at all, which matches what delete leaves
            // behind.
            if (!map.isEmpty()) {
                poses.put(id, map);
            }
        }
    }

    /** The poses of one player, as a read-only snapshot in saving order. */
    Map<String, Pose> of(UUID player) {
        Map<String, Pose> map = poses.get(player);
        if (map == null) {
            return Map.of();
        }
        // The copy is taken under the same monitor that save and delete hold, so it never sees a
        // half-applied change.
        synchronized (map) {
            return Collections.unmodifiableMap(new LinkedHashMap<>(map));
        }
    }

    Pose get(UUID player, String name) {
        if (name == null) {
            return null;
        }
        // Lookup is case-insensitive: get(id, "Wave") finds the pose stored as "wave".
        return of(player).get(name.toLowerCase(Locale.ROOT));
    }

    /** Names are 1 to 24 characters of a-z, 0-9, _ and -: no slashes, no spaces. */
    static boolean validName(String name) {
        // Case is folded before matching, so "Wave-2" passes and a 25-character name fails.
        return name != null && name.toLowerCase(Locale.ROOT).matches("[a-z0-9_-]{1,24}");
    }

    enum SaveResult { SAVED, REPLACED, LIMIT, BAD_NAME }

    /** Saves a pose, overwriting under the same name; a new name only while the player is below the limit. */
    SaveResult save(UUID player, String rawName, Pose pose, int limit) {
        if (!validName(rawName)) {
            return SaveResult.BAD_NAME;
        }
        String name = rawName.toLowerCase(Locale.ROOT);
        // The map is created before the limit check, so it may stay empty after a LIMIT result.
        Map<String, Pose> map = poses.computeIfAbsent(player, key -> new LinkedHashMap<>());
        SaveResult result;
        synchronized (map) {
            boolean exists = map.containsKey(name);
            // With limit 3 and three names saved, a fourth name returns LIMIT, while re-saving one
            // of the three returns REPLACED.
            if (!exists && map.size() >= limit) {
                return SaveResult.LIMIT;
            }
            map.put(name, pose);
            result = exists ? SaveResult.REPLACED : SaveResult.SAVED;
        }
        // Called outside the monitor because render takes each player's monitor itself.
        flush();
        return result;
    }

    /** Deletes a pose; false if there was nothing of this name. */
    boolean delete(UUID player, String rawName) {
        if (rawName == null) {
            return false;
        }
        Map<String, Pose> map = poses.get(player);
        if (map == null) {
            return false;
        }
        boolean removed;
        synchronized (map) {
            removed = map.remove(rawName.toLowerCase(Locale.ROOT)) != null;
            if (map.isEmpty()) {
                // Two-argument remove drops the entry only if it still maps to this very map
                // object.
                poses.remove(player, map);
            }
        }
        if (removed) {
            flush();
        }
        return removed;
    }

    int count(UUID player) {
        return of(player).size();
    }

    /**
     * Asynchronous. The version number keeps an older snapshot from overwriting
     * a newer one in the file.
     */
    private void flush() {
        String text = render();
        // The snapshot is rendered before the version is taken; the async write can run later or
        // out of order, and the version sorts that out in write.
        long mine = version.incrementAndGet();
        async.accept(() -> write(text, mine));
    }

    /** Synchronous: writes the current state if anything is still unwritten. */
    void flushNow() {
        synchronized (writeLock) {
            // Equal numbers mean every rendered snapshot has already been stored, for example
            // version 5 and written 5.
            if (version.get() <= written) {
                return;
            }
        }
        // A fresh, higher version makes any async write still queued count as stale, so it is
        // skipped when it arrives.
        write(render(), version.incrementAndGet());
    }

    private String render() {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.options().setHeader(List.of(HEADER.split("\n")));
        yaml.set("config-version", 1);
        ConfigurationSection players = yaml.createSection("players");
        for (Map.Entry<UUID, Map<String, Pose>> entry : poses.entrySet()) {
            Map<String, Pose> copy;
            synchronized (entry.getValue()) {
                copy = new LinkedHashMap<>(entry.getValue());
            }
            if (copy.isEmpty()) {
                continue;
            }
            ConfigurationSection mine = players.createSection(entry.getKey().toString());
            for (Map.Entry<String, Pose> pose : copy.entrySet()) {
                PoseCodec.write(mine.createSection(pose.getKey()), pose.getValue());
            }
        }
        return yaml.saveToString();
    }

    private void write(String text, long mine) {
        synchronized (writeLock) {
            // Out-of-order delivery: once version 7 is stored, a late write of version 6 is
            // ignored.
            if (mine <= written) {
                return;
            }
            try {
                File parent = file.getParentFile();
                if (parent != null && !parent.exists() && !parent.mkdirs()) {
                    logger.warning("Could not create " + parent);
                    return;
                }
                // Writing to a sibling first and then moving it means the target file is replaced
                // as a whole rather than written in place.
                Path temp = file.toPath().resolveSibling(file.getName() + ".tmp");
                Files.writeString(temp, text, StandardCharsets.UTF_8);
                try {
                    Files.move(temp, file.toPath(),
                            StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                } catch (IOException atomicUnsupported) {
                    Files.move(temp, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                // Only a successful write advances the counter, so after a failure flushNow still
                // sees pending work and tries again.
                written = mine;
            } catch (IOException e) {
                logger.warning("Could not save " + file.getName() + ": " + e.getMessage());
            }
        }
    }
}
