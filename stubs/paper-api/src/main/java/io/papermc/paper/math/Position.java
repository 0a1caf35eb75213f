// Stand-in for the Paper API: only what ShadowEssentials calls.
package io.papermc.paper.math;

/** A point in a world: block or fine. */
public interface Position {

    double x();

    double y();

    double z();

    default int blockX() {
        return (int) Math.floor(x());
    }

    default int blockY() {
        return (int) Math.floor(y());
    }

    default int blockZ() {
        return (int) Math.floor(z());
    }

    static BlockPosition block(int x, int y, int z) {
        return new BlockPositionImpl(x, y, z);
    }
}
