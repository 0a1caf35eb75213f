package net.lorletix.essentials.module.lock;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import net.lorletix.essentials.core.storage.StorageService;
import net.lorletix.essentials.core.storage.model.Records;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * In-memory index of the locks, fed by the storage service.
 * <p>
 * {@code data/lock-pending.yml} only remembers what cannot be done yet because the chunk is
 * not loaded: a purge to run and imported locks to put back into the world.
 */
final class LockIndex {

    static final String AUTO_SUFFIX = ":auto";

    /** An import waiting for its chunk to load. */
    record Queued(String world, int x, int y, int z, UUID owner, Lock.Mode mode,
                  List<Lock.Member> members, List<String> pending, int flags, int autoClose) {
        long chunkKey() {
            return LockPos.chunkKey(x >> 4, z >> 4);
        }
    }

    /** What has to change between the chunk as it is and the index: to add, to drop. */
    record Diff(Set<UUID> add, Set<UUID> remove) {
    }

    private final StorageService storage;

    private final Logger logger;
    private final File pendingFile;
    private final Map<UUID, Records.LockIndexRecord> rows = new ConcurrentHashMap<>();
    private final Map<String, Set<UUID>> byChunk = new ConcurrentHashMap<>(); // "world@key" -> ids
    private final Set<UUID> purged = ConcurrentHashMap.newKeySet();
    private final Map<String, List<Queued>> queued = new ConcurrentHashMap<>(); // "world@chunk"
    private volatile boolean ready;

    LockIndex(StorageService storage, File dataFolder, Logger logger) {
        this.storage = storage;
        this.logger = logger;
        this.pendingFile = new File(dataFolder, "data/lock-pending.yml");
    }

    /** Reads the pending file, then fills the rows from storage. */
    void load() {
        loadPending();
        if (storage == null || !storage.isReady()) {
            ready = true;
            return;
        }
        storage.lockIndex().loadAll().thenAccept(all -> {
            for (Records.LockIndexRecord row : all) {
                remember(row);
            }
            ready = true;
        }).exceptionally(error -> {
            logger.warning("Could not read the lock index: " + error.getMessage()
                + ". It rebuilds itself as the chunks load.");
            ready = true;
            return null;
        });
    }

    boolean ready() {
        return ready;
    }

    private static String chunkId(String world, long chunkKey) {
        return world.toLowerCase(Locale.ROOT) + "@" + chunkKey;
    }

    private void remember(Records.LockIndexRecord row) {
        Records.LockIndexRecord old = rows.put(row.id(), row);
        if (old != null) forgetChunk(old);
        byChunk.computeIfAbsent(chunkId(row.world(), LockPos.chunkKey(row.x() >> 4, row.z() >> 4)),
            k -> ConcurrentHashMap.newKeySet()).add(row.id());
        byOwner.computeIfAbsent(row.owner(), k -> ConcurrentHashMap.newKeySet()).add(row.id());
    }

    private void forgetChunk(Records.LockIndexRecord row) {
        Set<UUID> set = byChunk.get(chunkId(row.world(), LockPos.chunkKey(row.x() >> 4, row.z() >> 4)));
        if (set != null) set.remove(row.id());
        Set<UUID> mine = byOwner.get(row.owner());
        if (mine != null) mine.remove(row.id());
    }

    private final Map<UUID, Set<UUID>> byOwner = new ConcurrentHashMap<>(); // owner -> ids

    Records.LockIndexRecord row(UUID id) {
        return rows.get(id);
    }

    /** How many locks this player owns: auto-locks and purged rows do not count. */
    int count(UUID owner) {
        Set<UUID> ids = byOwner.get(owner);
        if (ids == null) return 0;
        int count = 0;
        for (UUID id : ids) {
            Records.LockIndexRecord row = rows.get(id);
            if (row == null || purged.contains(id) || row.type().endsWith(AUTO_SUFFIX)) continue;
            count++;
        }
        return count;
    }

    /** A player's locks, oldest first, auto-locks included. */
    List<Records.LockIndexRecord> of(UUID owner) {
        List<Records.LockIndexRecord> out = new ArrayList<>();
        Set<UUID> ids = byOwner.get(owner);
        if (ids == null) return out;
        for (UUID id : ids) {
            Records.LockIndexRecord row = rows.get(id);
            if (row != null && !purged.contains(id)) out.add(row);
        }
        out.sort((a, b) -> Long.compare(a.created(), b.created()));
        return out;
    }

    Collection<Records.LockIndexRecord> all() {
        return rows.values();
    }

    void put(Records.LockIndexRecord row) {
        remember(row);
        if (storage != null && storage.isReady()) storage.lockIndex().save(row);
    }

    void remove(UUID id) {
        Records.LockIndexRecord old = rows.remove(id);
        if (old != null) forgetChunk(old);
        if (storage != null && storage.isReady()) storage.lockIndex().delete(id);
        if (purged.remove(id)) savePending();
    }

    /**
     * What has to change between what the index says is in a chunk and what the chunk holds now.
     * The ids shared by both are left alone.
     */
    static Diff diff(Set<UUID> inChunk, Set<UUID> indexedHere) {
        Set<UUID> add = new HashSet<>(inChunk);
        add.removeAll(indexedHere);
        Set<UUID> remove = new HashSet<>(indexedHere);
        remove.removeAll(inChunk);
        return new Diff(add, remove);
    }

    /** A copy of the ids the index has for a chunk. */
    Set<UUID> indexedIn(String world, long chunkKey) {
        Set<UUID> set = byChunk.get(chunkId(world, chunkKey));
        return set == null ? Set.of() : new HashSet<>(set);
    }

    /** Whether the index has this id at all, purged or not. */
    boolean known(UUID id) {
        return rows.containsKey(id);
    }

    /** Marks every lock of an owner as purged; the purge is kept in the pending file across restarts. */
    List<Records.LockIndexRecord> purge(UUID owner) {
        List<Records.LockIndexRecord> hit = new ArrayList<>();
        Set<UUID> ids = byOwner.get(owner);
        for (UUID id : ids == null ? Set.<UUID>of() : Set.copyOf(ids)) {
            Records.LockIndexRecord row = rows.get(id);
            if (row != null && purged.add(id)) hit.add(row);
        }
        if (!hit.isEmpty()) savePending();
        return hit;
    }

    boolean isPurged(UUID id) {
        return purged.contains(id);
    }

    void queue(Queued lock) {
        queued.computeIfAbsent(chunkId(lock.world(), lock.chunkKey()), k -> new ArrayList<>()).add(lock);
        savePending();
    }

    /** Takes the imports waiting for this chunk. */
    List<Queued> takeQueued(String world, long chunkKey) {
        List<Queued> list = queued.remove(chunkId(world, chunkKey));
        if (list == null || list.isEmpty()) return List.of();
        savePending();
        return list;
    }

    int queuedCount() {
        int count = 0;
        for (List<Queued> list : queued.values()) count += list.size();
        return count;
    }

    private synchronized void loadPending() {
        purged.clear();
        queued.clear();
        if (!pendingFile.isFile()) return;
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(pendingFile);
        for (String raw : yaml.getStringList("purge")) {
            try {
                purged.add(UUID.fromString(raw));
            } catch (IllegalArgumentException ignored) {
                // Corrupt entry: skipped.
            }
        }
        for (Map<?, ?> entry : yaml.getMapList("imports")) {
            try {
                List<Lock.Member> members = new ArrayList<>();
                Object rawMembers = entry.get("members");
                if (rawMembers instanceof List<?> list) {
                    for (Object item : list) {
                        String[] parts = String.valueOf(item).split(":");
                        members.add(new Lock.Member(UUID.fromString(parts[0]),
                            parts.length > 1 && parts[1].equalsIgnoreCase("MANAGER")
                                ? Lock.Role.MANAGER : Lock.Role.USER, 0));
                    }
                }
                List<String> names = new ArrayList<>();
                if (entry.get("pending") instanceof List<?> list) {
                    for (Object item : list) names.add(String.valueOf(item));
                }
                Lock.Mode mode = Lock.Mode.parse(String.valueOf(entry.get("mode")));
                Queued lock = new Queued(String.valueOf(entry.get("world")),
                    Integer.parseInt(String.valueOf(entry.get("x"))),
                    Integer.parseInt(String.valueOf(entry.get("y"))),
                    Integer.parseInt(String.valueOf(entry.get("z"))),
                    UUID.fromString(String.valueOf(entry.get("owner"))),
                    mode == null ? Lock.Mode.PRIVATE : mode, members, names,
                    Integer.parseInt(String.valueOf(entry.get("flags"))),
                    Integer.parseInt(String.valueOf(entry.get("auto-close"))));
                queued.computeIfAbsent(chunkId(lock.world(), lock.chunkKey()), k -> new ArrayList<>()).add(lock);
            } catch (RuntimeException broken) {
                logger.warning("data/lock-pending.yml: an imported lock could not be read and was skipped.");
            }
        }
    }

    private void savePending() {
        List<String> purge = new ArrayList<>();
        for (UUID id : purged) purge.add(id.toString());
        List<Map<String, Object>> imports = new ArrayList<>();
        for (List<Queued> list : queued.values()) {
            for (Queued lock : list) {
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("world", lock.world());
                entry.put("x", lock.x());
                entry.put("y", lock.y());
                entry.put("z", lock.z());
                entry.put("owner", lock.owner().toString());
                entry.put("mode", lock.mode().name());
                List<String> members = new ArrayList<>();
                for (Lock.Member member : lock.members()) members.add(member.id() + ":" + member.role().name());
                entry.put("members", members);
                entry.put("pending", lock.pending());
                entry.put("flags", lock.flags());
                entry.put("auto-close", lock.autoClose());
                imports.add(entry);
            }
        }
        writer.execute(() -> write(purge, imports));
    }

    // The disk is written off the caller's thread, one write at a time.
    private final ExecutorService writer = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "ShadowEssentials-LockPending");
        thread.setDaemon(true);
        return thread;
    });

    void close() {
        writer.shutdown();
        try {
            writer.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    private synchronized void write(List<String> purge, List<Map<String, Object>> imports) {
        try {
            if (purge.isEmpty() && imports.isEmpty()) {
                if (pendingFile.exists()) Files.deleteIfExists(pendingFile.toPath());
                return;
            }
            YamlConfiguration yaml = new YamlConfiguration();
            yaml.options().setHeader(List.of(
                "ShadowEssentials - lock changes waiting for their chunk to load.",
                "purge: locks to take off (a /lock admin purge, the clean-up of expired locks).",
                "imports: locks brought over from another plugin (/lock admin import).",
                "Written by the plugin: do not edit while the server runs."));
            yaml.set("purge", purge);
            yaml.set("imports", imports);
            File parent = pendingFile.getParentFile();
            if (parent != null && !parent.exists()) parent.mkdirs();
            yaml.save(pendingFile);
        } catch (IOException error) {
            logger.warning("Could not write data/lock-pending.yml: " + error.getMessage());
        }
    }

}
