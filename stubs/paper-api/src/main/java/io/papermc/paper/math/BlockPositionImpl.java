// Stand-in for the Paper API: only what ShadowEssentials calls.
package io.papermc.paper.math;

record BlockPositionImpl(int blockX, int blockY, int blockZ) implements BlockPosition {
}
