package net.lorletix.essentials.module.lock;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.task.Scheduler;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * The locks of the loaded chunks. A lock is written, as a {@link LockCodec} blob, into the
 * persistent data of every chunk it touches, so it is known as soon as any of them loads; the
 * copy with the higher revision wins. Every change is written through at once.
 */
final class LockStore {

    /** Marks a lock removed while one of its chunks was not read. */
    private static final Lock GONE = Lock.create(Lock.SERVER, List.of(), List.of(), 0L);
    /**
     * Given for every chunk that is not read. No code path adds to it.
     */
    private static final ChunkLocks EMPTY = new ChunkLocks(0, 0);

    private final NamespacedKey key;
    private final Scheduler scheduler;
    private final Logger logger;
    private final Map<String, Map<Long, ChunkLocks>> worlds = new ConcurrentHashMap<>(); // world -> chunk key
    /**
     * One live copy per lock while any chunk it touches is read.
     */
    private final Map<UUID, Lock> byId = new ConcurrentHashMap<>();
    /** "world@chunk" -> changes made while that chunk was not read, applied when it is (this run only). */
    private final Map<String, Map<UUID, Lock>> missed = new ConcurrentHashMap<>();

    LockStore(ShadowCore core) {
        this.key = new NamespacedKey(core.plugin(), "locks");
        this.scheduler = core.scheduler();
        this.logger = core.logger();
    }

    /** The locks with a block or sign in one chunk. */
    static final class ChunkLocks {
        private final int x;
        private final int z;
        private final Map<UUID, Lock> locks = new ConcurrentHashMap<>();
        private final Map<LockPos, Lock> byPos = new ConcurrentHashMap<>();
        private volatile LockCodec.Status status = LockCodec.Status.OK;
        /** A blob written by a newer version: kept as it is, never overwritten. */
        private volatile byte[] kept;

        private ChunkLocks(int x, int z) {
            this.x = x;
            this.z = z;
        }

        boolean isEmpty() {
            return byPos.isEmpty();
        }

        /** Only the positions inside this chunk. */
        Map<LockPos, Lock> byPos() {
            return byPos;
        }

        List<Lock> locks() {
            return List.copyOf(locks.values());
        }

        /** How the chunk's blob decoded when it was read. */
        LockCodec.Status status() {
            return status;
        }

        private void add(Lock lock) {
            locks.put(lock.id(), lock);
            for (LockPos pos : lock.positions()) {
                // Positions in other chunks stay out of byPos.
                if (pos.chunkX() == x && pos.chunkZ() == z) byPos.put(pos, lock);
            }
        }

        private void drop(UUID id) {
            Lock old = locks.remove(id);
            if (old == null) return;
            // Removed by value, so a position another lock has taken meanwhile stays.
            for (LockPos pos : old.positions()) byPos.remove(pos, old);
        }
    }

    /** The lock of this block or sign, or null. */
    Lock at(Block block) {
        ChunkLocks chunk = chunk(block.getWorld(), block.getX() >> 4, block.getZ() >> 4);
        return chunk.isEmpty() ? null : chunk.byPos.get(new LockPos(block.getX(), block.getY(), block.getZ()));
    }

    /** A lock in any loaded chunk, by id. */
    Lock byId(UUID id) {
        return byId.get(id);
    }

    boolean hasLocks(World world, int chunkX, int chunkZ) {
        return !chunk(world, chunkX, chunkZ).isEmpty();
    }

    /** The chunk's locks; an empty one when it has none or is not loaded. */
    ChunkLocks chunk(World world, int chunkX, int chunkZ) {
        Map<Long, ChunkLocks> chunks = worlds.get(world.getName());
        ChunkLocks chunk = chunks == null ? null : chunks.get(LockPos.chunkKey(chunkX, chunkZ));
        return chunk == null ? EMPTY : chunk;
    }

    void put(World world, Lock lock) {
        Lock old = byId.put(lock.id(), lock);
        // The chunks it left are written too, so a cell taken off is gone from them.
        for (long chunk : keys(old, lock)) change(world, chunk, lock.id(), lock);
    }

    /** Removes by id: the stored positions count, not only those of the lock given. */
    void remove(World world, Lock lock) {
        Lock old = byId.remove(lock.id());
        for (long chunk : keys(old, lock)) change(world, chunk, lock.id(), null);
    }

    /**
     * Reads a chunk that loaded: its blob, with the changes it missed while not read. A chunk
     * already read gives back what is known.
     */
    ChunkLocks load(Chunk chunk) {
        World world = chunk.getWorld();
        long chunkKey = LockPos.chunkKey(chunk.getX(), chunk.getZ());
        Map<Long, ChunkLocks> chunks = worlds.computeIfAbsent(world.getName(), k -> new ConcurrentHashMap<>());
        ChunkLocks known = chunks.get(chunkKey);
        // Taken out here, so each missed change is applied only once.
        Map<UUID, Lock> changes = missed.remove(chunkId(world, chunkKey));
        // Already read and nothing missed: nothing to merge or write.
        if (known != null && changes == null) return known;
        ChunkLocks read = known != null ? known : new ChunkLocks(chunk.getX(), chunk.getZ());
        boolean dirty = changes != null;
        List<Lock> newer = new ArrayList<>();
        if (known == null) {
            // No blob means no locks, read as OK.
            byte[] raw = chunk.getPersistentDataContainer().get(key, PersistentDataType.BYTE_ARRAY);
            LockCodec.Decoded decoded = raw == null
                    ? new LockCodec.Decoded(List.of(), LockCodec.Status.OK, LockCodec.VERSION) : LockCodec.decode(raw);
            read.status = decoded.status();
            if (decoded.status() == LockCodec.Status.FUTURE) {
                // The raw blob is kept, so save skips this chunk and the newer data survives.
                read.kept = raw;
                logger.warning("The locks of chunk " + chunk.getX() + "," + chunk.getZ() + " in " + world.getName()
                        + " were written by a newer version (format " + decoded.version() + "): left as they are.");
            } else if (decoded.status() == LockCodec.Status.GARBAGE) {
                logger.warning("The locks of chunk " + chunk.getX() + "," + chunk.getZ() + " in " + world.getName()
                        + " could not be read: that chunk has no locks now.");
            }
            for (Lock lock : decoded.locks()) {
                // A change this chunk missed is applied below instead.
                if (changes != null && changes.containsKey(lock.id())) continue;
                Lock live = byId.get(lock.id());
                if (live == null) {
                    // The first copy read becomes the live one.
                    byId.put(lock.id(), lock);
                    read.add(lock);
                } else if (live.revision() < lock.revision()) {
                    // Newer than the copy another loaded chunk gave: passed on to that one below.
                    read.add(lock);
                    // Passed on by put at the end, once this chunk is stored, so every chunk of
                    // the lock gets the newer copy.
                    newer.add(lock);
                } else {
                    // This chunk holds an older copy, so it is written again with the live one.
                    if (live.revision() > lock.revision()) dirty = true;
                    if (touches(live, read.x, read.z)) read.add(live);
                }
            }
        }
        if (changes != null) {
            for (Map.Entry<UUID, Lock> change : changes.entrySet()) {
                Lock now = change.getValue();
                Lock live = byId.get(change.getKey());
                // A missed change older than the live copy gives way to it. A removal always
                // applies.
                if (now != GONE && live != null && live.revision() > now.revision()) now = live;
                read.drop(change.getKey());
                if (now != GONE && touches(now, read.x, read.z)) {
                    read.add(now);
                    // An existing live copy is kept.
                    byId.putIfAbsent(now.id(), now);
                }
            }
        }
        // An empty chunk is not stored, and chunk() gives EMPTY for it.
        if (read.isEmpty() && read.kept == null) chunks.remove(chunkKey);
        else chunks.put(chunkKey, read);
        // load runs on the chunk's region thread, as chunkLoaded and change call it.
        if (dirty) save(chunk, read);
        for (Lock lock : newer) put(world, lock);
        return read;
    }

    /** Forgets a chunk that unloads. Its blob is already up to date. */
    void unload(Chunk chunk) {
        Map<Long, ChunkLocks> chunks = worlds.get(chunk.getWorld().getName());
        ChunkLocks gone = chunks == null ? null : chunks.remove(LockPos.chunkKey(chunk.getX(), chunk.getZ()));
        if (gone == null) return;
        for (Lock lock : gone.locks.values()) {
            // A lock stays known while another chunk it touches is still loaded.
            boolean held = false;
            // The chunks this lock touches, including the one unloading, which is already out of
            // the map.
            for (long other : keys(null, lock)) {
                ChunkLocks loaded = chunks.get(other);
                if (loaded != null && loaded.locks.containsKey(lock.id())) {
                    held = true;
                    break;
                }
            }
            if (!held) byId.remove(lock.id());
        }
    }

    void unloadWorld(World world) {
        Map<Long, ChunkLocks> chunks = worlds.remove(world.getName());
        if (chunks == null) return;
        for (ChunkLocks chunk : chunks.values()) {
            for (UUID id : chunk.locks.keySet()) byId.remove(id);
        }
    }

    /** Applies one lock's new state (null: removed) to one chunk, and writes that chunk. */
    private void change(World world, long chunkKey, UUID id, Lock now) {
        // The low 32 bits give x, the high ones z: key 0x00000002FFFFFFFF gives x = -1, z = 2.
        int x = (int) chunkKey;
        int z = (int) (chunkKey >>> 32);
        Location at = new Location(world, x << 4, 0, z << 4);
        Map<Long, ChunkLocks> chunks = worlds.get(world.getName());
        ChunkLocks chunk = chunks == null ? null : chunks.get(chunkKey);
        if (chunk == null) {
            // Not read: the change waits for the chunk, and a loaded chunk is read right away.
            missed.computeIfAbsent(chunkId(world, chunkKey), k -> new ConcurrentHashMap<>())
                    .put(id, now == null ? GONE : now);
            if (world.isChunkLoaded(x, z)) {
                scheduler.regionNow(at, () -> {
                    // Checked again when the task runs, since the chunk may have unloaded.
                    if (world.isChunkLoaded(x, z)) load(world.getChunkAt(x, z));
                });
            }
            return;
        }
        chunk.drop(id);
        if (now != null && touches(now, x, z)) chunk.add(now);
        // Removed only if it is still this object.
        if (chunk.isEmpty() && chunk.kept == null) chunks.remove(chunkKey, chunk);
        // The chunk's data is touched only on the region thread that owns it.
        scheduler.regionNow(at, () -> {
            // Saves the chunk's whole current set, so several changes may go out in one write.
            if (world.isChunkLoaded(x, z)) save(world.getChunkAt(x, z), chunk);
        });
    }

    private void save(Chunk chunk, ChunkLocks locks) {
        if (locks.kept != null) return;
        PersistentDataContainer data = chunk.getPersistentDataContainer();
        if (locks.locks.isEmpty()) {
            // With no locks left, the key goes, not an empty blob.
            data.remove(key);
        } else {
            data.set(key, PersistentDataType.BYTE_ARRAY, LockCodec.encode(List.copyOf(locks.locks.values())));
        }
    }

    private static boolean touches(Lock lock, int chunkX, int chunkZ) {
        for (LockPos pos : lock.positions()) {
            if (pos.chunkX() == chunkX && pos.chunkZ() == chunkZ) return true;
        }
        return false;
    }

    /** The chunks either state of a lock touches. */
    private static Set<Long> keys(Lock before, Lock after) {
        Set<Long> out = new LinkedHashSet<>();
        for (Lock lock : new Lock[] {before, after}) {
            if (lock == null) continue;
            for (LockPos pos : lock.positions()) out.add(LockPos.chunkKey(pos.chunkX(), pos.chunkZ()));
        }
        return out;
    }

    private static String chunkId(World world, long chunkKey) {
        // Also a key of missed, so it must match between change and load.
        return world.getName() + "@" + chunkKey;
    }
}
