package net.lorletix.essentials.module.lock;

/**
 * A block position inside one world. Equal coordinates are equal positions, so it serves as a
 * map key and in list lookups.
 */
public record LockPos(int x, int y, int z) {

    /** Block coordinates shift right by 4 to give chunk coordinates, e.g. x = -1 gives chunk -1. */
    public int chunkX() {
        // An arithmetic shift rounds down: x = 17 gives chunk 1, x = -17 gives chunk -2.
        return x >> 4;
    }

    public int chunkZ() {
        return z >> 4;
    }

    public LockPos offset(int dx, int dy, int dz) {
        return new LockPos(x + dx, y + dy, z + dz);
    }

    /**
     * One long per chunk: x in the low 32 bits, z in the high 32 bits, as Paper numbers chunks.
     * The index and the store compare chunks by this key.
     */
    public static long chunkKey(int chunkX, int chunkZ) {
        // The mask stops a negative x from filling the high bits: chunk (-1, 0) gives
        // 0x00000000FFFFFFFF, not -1.
        return (chunkX & 0xFFFFFFFFL) | ((chunkZ & 0xFFFFFFFFL) << 32);
    }
}
