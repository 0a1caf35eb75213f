package net.lorletix.essentials.core.storage.yaml;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Owns the YAML player files: caching, dirty tracking, writes and the
 * name index. Player files are loaded on demand; the {@link #nameIndex} keeps
 * name-based lookups from having to read every file.
 */
final class PlayerFileStore {

    private final File playersDir;
    private final File indexFile;
    private final Logger logger;

    private final YamlWriter writer;
    private final Map<UUID, YamlConfiguration> cache = new LinkedHashMap<>();
    private final Set<UUID> dirty = new HashSet<>();
    /** Lower-cased last-known name -> uuid. */
    private final Map<String, UUID> nameIndex = new HashMap<>();
    /** True when {@link #nameIndex} changed since the index file was persisted. */
    private boolean indexDirty;

    PlayerFileStore(File dataFolder, Logger logger, YamlWriter writer) {
        this.playersDir = new File(dataFolder, "players");
        this.indexFile = new File(dataFolder, "players-index.yml");
        this.logger = logger;
        this.writer = writer;
    }

    /** Creates the directory and loads the name index. */
    void initialize() throws IOException {
        // Throws when the directory cannot be created, so later reads and writes never target a
        // missing folder.
        if (!playersDir.exists() && !playersDir.mkdirs()) {
            throw new IOException("Could not create " + playersDir);
        }
        loadIndex();
    }

    private File fileOf(UUID uuid) {
        return new File(playersDir, uuid + ".yml");
    }

    /** YAML document for the given player, loading it from disk on demand. */
    YamlConfiguration document(UUID uuid) {
        YamlConfiguration cached = cache.get(uuid);
        if (cached != null) {
            return cached;
        }
        // A missing or unreadable file yields an empty document, and that document is cached like
        // any other.
        YamlConfiguration loaded = YamlConfiguration.loadConfiguration(fileOf(uuid));
        cache.put(uuid, loaded);
        return loaded;
    }

    /** True when the player is cached or has a file on disk. */
    boolean exists(UUID uuid) {
        // A player created only in memory counts as existing before its first write.
        return cache.containsKey(uuid) || fileOf(uuid).isFile();
    }

    void markDirty(UUID uuid) {
        dirty.add(uuid);
    }

    /** Records (and schedules a persist of) the player's last-known name. */
    void indexName(String name, UUID uuid) {
        if (name == null || name.isBlank()) {
            return;
        }
        String key = name.toLowerCase(Locale.ROOT);
        UUID previous = nameIndex.put(key, uuid);
        // A null previous value or a different UUID sets the flag. Re-indexing an unchanged
        // name-to-UUID pair does not trigger an index rewrite.
        if (!uuid.equals(previous)) {
            // A renamed player's old name no longer points at them.
            nameIndex.entrySet().removeIf(entry -> entry.getValue().equals(uuid) && !entry.getKey().equals(key));
            indexDirty = true;
        }
    }

    /** O(1) name -> UUID lookup, no disk scan. */
    UUID lookup(String name) {
        return name == null ? null : nameIndex.get(name.toLowerCase(Locale.ROOT));
    }

    /**
     * Last-known names starting with the given prefix (case-insensitive), for
     * tab completion. Reads the in-memory index plus the cached display names.
     */
    List<String> namesStartingWith(String prefix, int limit) {
        // A null prefix becomes "", which matches every indexed name.
        String lower = prefix == null ? "" : prefix.toLowerCase(Locale.ROOT);
        List<String> matches = new ArrayList<>();
        for (Map.Entry<String, UUID> entry : nameIndex.entrySet()) {
            if (!entry.getKey().startsWith(lower)) {
                continue;
            }
            YamlConfiguration document = cache.get(entry.getValue());
            // The cached profile name keeps its original capitalisation. Otherwise the lower-cased
            // index key is returned.
            String display = (document == null) ? null : document.getString("profile.name");
            matches.add(display != null ? display : entry.getKey());
            // The limit is checked after adding, so a limit of zero or less still returns one
            // match.
            if (matches.size() >= limit) {
                break;
            }
        }
        return matches;
    }

    /** All known player ids: the index plus any file not yet indexed. */
    List<UUID> allIds() {
        List<UUID> ids = new ArrayList<>(nameIndex.values());
        File[] files = playersDir.listFiles((d, n) -> n.toLowerCase(Locale.ROOT).endsWith(".yml"));
        if (files != null) {
            for (File file : files) {
                // Strips the four-character ".yml" suffix. The filter matches case-insensitively,
                // so "X.YML" also yields "X".
                String raw = file.getName().substring(0, file.getName().length() - 4);
                try {
                    // Names that are not UUIDs are skipped, so other YAML files in the directory
                    // are ignored.
                    UUID uuid = UUID.fromString(raw);
                    // List.contains is linear, so this check costs index size times file count.
                    if (!ids.contains(uuid)) {
                        ids.add(uuid);
                    }
                } catch (IllegalArgumentException ignored) {
                    // Not a player file.
                }
            }
        }
        return ids;
    }

    /** Visits every player file, preferring the cached (possibly modified) document. */
    void forEachDocument(BiConsumer<UUID, YamlConfiguration> consumer) {
        File[] files = playersDir.listFiles((d, n) -> n.toLowerCase(Locale.ROOT).endsWith(".yml"));
        if (files == null) {
            return;
        }
        for (File file : files) {
            String raw = file.getName().substring(0, file.getName().length() - 4);
            UUID uuid;
            try {
                uuid = UUID.fromString(raw);
            } catch (IllegalArgumentException ignored) {
                continue;
            }
            YamlConfiguration document = cache.get(uuid);
            if (document == null) {
                // Uncached files are read for this visit only and never put in the cache. Walking
                // every player does not grow the cache.
                document = YamlConfiguration.loadConfiguration(file);
            }
            consumer.accept(uuid, document);
        }
    }

    /** Writes dirty players and the name index to disk. */
    void flush() {
        if (!dirty.isEmpty()) {
            // Iterate over a copy because entries are removed inside the loop. Players whose write
            // fails stay dirty and are retried on the next flush.
            for (UUID uuid : new ArrayList<>(dirty)) {
                YamlConfiguration document = cache.get(uuid);
                // A dirty id with no cached document has nothing to write, so it is dropped from
                // the dirty set.
                if (document == null) {
                    dirty.remove(uuid);
                    continue;
                }
                if (writeAtomically(fileOf(uuid), document)) {
                    dirty.remove(uuid);
                }
            }
        }
        if (indexDirty) {
            YamlConfiguration index = new YamlConfiguration();
            index.options().setHeader(List.of(
                    "ShadowEssentials - name to UUID index.",
                    "Generated automatically so offline lookups (/seen, /vip give <name>)",
                    "do not have to read every player file. Safe to delete: it is rebuilt."));
            for (Map.Entry<String, UUID> entry : nameIndex.entrySet()) {
                index.set(entry.getKey(), entry.getValue().toString());
            }
            if (writeAtomically(indexFile, index)) {
                // A failed write leaves the flag set, so the index is written again on the next
                // flush.
                indexDirty = false;
            }
        }
    }

    /** Flushes one player and drops it from the cache once it is written. */
    void unload(UUID uuid) {
        YamlConfiguration document = cache.get(uuid);
        // A document whose write fails stays cached and dirty, so the next flush writes it again.
        if (document != null && dirty.contains(uuid) && writeAtomically(fileOf(uuid), document)) {
            dirty.remove(uuid);
        }
        if (!dirty.contains(uuid)) cache.remove(uuid);
    }

    /** Writes the document through {@link YamlWriter}. */
    private boolean writeAtomically(File target, YamlConfiguration document) {
        return writer.write(target, document);
    }

    private void loadIndex() {
        nameIndex.clear();
        // With no index file, the index is rebuilt by reading every player file.
        if (!indexFile.isFile()) {
            rebuildIndex();
            return;
        }
        YamlConfiguration index = YamlConfiguration.loadConfiguration(indexFile);
        for (String key : index.getKeys(false)) {
            String raw = index.getString(key);
            if (raw == null) {
                continue;
            }
            try {
                // Keys are lower-cased again, so a hand-edited file with mixed-case names still
                // matches lookups.
                nameIndex.put(key.toLowerCase(Locale.ROOT), UUID.fromString(raw));
            } catch (IllegalArgumentException ignored) {
                // Skip corrupt entries.
            }
        }
    }

    private void rebuildIndex() {
        File[] files = playersDir.listFiles((d, n) -> n.toLowerCase(Locale.ROOT).endsWith(".yml"));
        // An empty or unreadable directory leaves the index empty and indexDirty false, so no
        // index file is written.
        if (files == null || files.length == 0) {
            return;
        }
        logger.info("Rebuilding the player name index from " + files.length + " files...");
        for (File file : files) {
            String raw = file.getName().substring(0, file.getName().length() - 4);
            try {
                UUID uuid = UUID.fromString(raw);
                YamlConfiguration document = YamlConfiguration.loadConfiguration(file);
                String name = document.getString("profile.name");
                if (name != null) {
                    // When two files carry the same name, the one listed later wins; listing order
                    // is up to the file system.
                    nameIndex.put(name.toLowerCase(Locale.ROOT), uuid);
                }
            } catch (IllegalArgumentException ignored) {
                // Not a player file.
            }
        }
        // Marks the rebuilt index for saving, so the next flush writes the index file.
        indexDirty = true;
    }

    int cachedCount() {
        return cache.size();
    }

    int dirtyCount() {
        return dirty.size();
    }

    int knownPlayers() {
        return nameIndex.size();
    }
}
