// Stand-in for the Paper API: only what ShadowEssentials calls.
package org.bukkit.util;

import org.bukkit.block.BlockFace;

/** An axis-aligned box; the mutators change this box and return it. */
public class BoundingBox implements Cloneable {

    private double minX, minY, minZ, maxX, maxY, maxZ;

    public BoundingBox() {
        resize(0, 0, 0, 0, 0, 0);
    }

    public BoundingBox(double x1, double y1, double z1, double x2, double y2, double z2) {
        resize(x1, y1, z1, x2, y2, z2);
    }

    /**
     * Any value is taken, NaN or infinite included; Bukkit's resize rejects coordinates that are
     * not finite.
     */
    public BoundingBox resize(double x1, double y1, double z1, double x2, double y2, double z2) {
        minX = Math.min(x1, x2);
        minY = Math.min(y1, y2);
        minZ = Math.min(z1, z2);
        maxX = Math.max(x1, x2);
        maxY = Math.max(y1, y2);
        maxZ = Math.max(z1, z2);
        return this;
    }

    public double getMaxY() {
        return maxY;
    }

    /** Grows the box by the amount on every side. */
    public BoundingBox expand(double expansion) {
        // A negative amount larger than half the width inverts the box, which resize then swaps
        // into a larger one: 0..2 with -3 gives -1..3; Bukkit instead limits the shrink so the box
        // collapses rather than growing.
        return resize(minX - expansion, minY - expansion, minZ - expansion,
                maxX + expansion, maxY + expansion, maxZ + expansion);
    }

    /** Where a ray from start along direction first meets the box within maxDistance, or null. */
    public RayTraceResult rayTrace(Vector start, Vector direction, double maxDistance) {
        if (maxDistance < 0.0) return null;
        // A zero direction normalizes to NaN here instead of failing; Bukkit rejects a direction
        // of zero length.
        Vector dir = direction.clone().normalize();
        double[] starts = {start.getX(), start.getY(), start.getZ()};
        double[] dirs = {dir.getX(), dir.getY(), dir.getZ()};
        double[] mins = {minX, minY, minZ};
        double[] maxs = {maxX, maxY, maxZ};
        BlockFace[] minFaces = {BlockFace.WEST, BlockFace.DOWN, BlockFace.NORTH};
        BlockFace[] maxFaces = {BlockFace.EAST, BlockFace.UP, BlockFace.SOUTH};
        double tMin = Double.NEGATIVE_INFINITY, tMax = Double.POSITIVE_INFINITY;
        BlockFace hitFace = null, exitFace = null;
        for (int axis = 0; axis < 3; axis++) {
            double d = dirs[axis];
            if (d == 0.0) {
                if (starts[axis] < mins[axis] || starts[axis] > maxs[axis]) return null;
                continue;
            }
            double t1 = (mins[axis] - starts[axis]) / d;
            double t2 = (maxs[axis] - starts[axis]) / d;
            BlockFace face = d > 0 ? minFaces[axis] : maxFaces[axis];
            BlockFace exit = d > 0 ? maxFaces[axis] : minFaces[axis];
            if (d < 0) {
                double swap = t1;
                t1 = t2;
                t2 = swap;
            }
            if (t1 > tMin) {
                tMin = t1;
                hitFace = face;
            }
            if (t2 < tMax) {
                tMax = t2;
                exitFace = exit;
            }
            if (tMin > tMax) return null;
        }
        if (tMax < 0.0) return null;
        // A start inside the box hits where the ray leaves it.
        boolean inside = tMin < 0.0;
        double t = inside ? tMax : tMin;
        if (t > maxDistance) return null;
        return new RayTraceResult(dir.multiply(t).add(start), inside ? exitFace : hitFace);
    }

    @Override
    public BoundingBox clone() {
        try {
            return (BoundingBox) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }
}
