// Stand-in for the Paper API: only what ShadowEssentials calls.
package io.papermc.paper.math;

public interface BlockPosition extends Position {

    @Override
    int blockX();

    @Override
    int blockY();

    @Override
    int blockZ();

    @Override
    default double x() {
        return blockX();
    }

    @Override
    default double y() {
        return blockY();
    }

    @Override
    default double z() {
        return blockZ();
    }
}
