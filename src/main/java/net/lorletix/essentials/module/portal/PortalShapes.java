package net.lorletix.essentials.module.portal;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.block.BlockFace;

/**
 * Portal shape helpers. Blocks are packed into a {@code long}: 26 bits of x,
 * 26 of z, 12 of y.
 */
final class PortalShapes {

    /** Which axis a portal stands on. */
    enum Plane { X, Y, Z }

    /**
     * The frame is what gets built; the cells are what a player is inside of.
     */
    record Shape(Set<Long> frame, Set<Long> cells) {}

    private PortalShapes() {}

    static long pack(int x, int y, int z) {
        // x takes the top 26 bits, z the next 26, y the low 12. Each is masked, so values outside
        // the signed range wrap: y runs -2048 to 2047, x and z about ±33.5 million.
        return ((long) (x & 0x3FFFFFF) << 38)
                | ((long) (z & 0x3FFFFFF) << 12)
                | (y & 0xFFF);
    }

    /**
     * Arithmetic right shift sign-extends, so negative x survives; x = -5 packs and unpacks to -5.
     */
    static int x(long packed) { return (int) (packed << 0 >> 38); }

    /**
     * Shifting left 26 first drops x, then the signed shift back brings z down with its sign.
     */
    static int z(long packed) { return (int) (packed << 26 >> 38); }

    /**
     * Left 52 then right 52 keeps the low 12 bits sign-extended; y = 4095 would come back as -1.
     */
    static int y(long packed) { return (int) (packed << 52 >> 52); }

    static String text(long packed) { return x(packed) + "," + y(packed) + "," + z(packed); }

    static Long parse(String raw) {
        if (raw == null) return null;
        String[] p = raw.trim().split(",");
        // Anything other than exactly three comma-separated parts is rejected as null.
        if (p.length != 3) return null;
        try {
            return pack(Integer.parseInt(p[0].trim()),
                        Integer.parseInt(p[1].trim()),
                        Integer.parseInt(p[2].trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * A circle of radius {@code radius} lying in {@code plane}, resting on the
     * point {@code (ox,oy,oz)}.
     *
     * The frame is every cell within half a block of the radius; the cells are
     * everything closer to the centre than that.
     */
    static Shape circle(int ox, int oy, int oz, Plane plane, int radius) {
        Set<Long> frame = new HashSet<>();
        Set<Long> cells = new HashSet<>();
        // Radius below 1 is raised to 1, so a circle always has cells.
        int r = Math.max(1, radius);

        // u and v are in-plane offsets; the centre sits at u = 0, v = r.
        for (int u = -r - 1; u <= r + 1; u++) {
            // v runs from -1 to 2r+1, one past the circle on each side, so its bottom rests near
            // the origin point. With r = 3 the centre is v = 3.
            for (int v = -1; v <= 2 * r + 1; v++) {
                double dist = Math.sqrt((double) u * u + (double) (v - r) * (v - r));
                long at = at(ox, oy, oz, plane, u, v);

                // Ring band is (r-0.5, r+0.5]; with r = 3 a cell at distance 3.2 is frame, at 2.4
                // is cell, and at 3.6 is neither.
                if (dist <= r + 0.5 && dist > r - 0.5) {
                    frame.add(at);
                } else if (dist <= r - 0.5) {
                    cells.add(at);
                }
            }
        }
        return new Shape(frame, cells);
    }

    /**
     * A rectangle {@code width} across and {@code height} tall, centred on
     * u = 0 and starting at v = 0, with a one-block frame around it.
     */
    static Shape rectangle(int ox, int oy, int oz, Plane plane, int width, int height) {
        Set<Long> frame = new HashSet<>();
        Set<Long> cells = new HashSet<>();
        int w = Math.max(1, width);
        int h = Math.max(1, height);

        // Even widths lean left: w = 4 gives u from -2 to 1; w = 3 gives -1 to 1.
        int left = -(w / 2);
        int right = left + w - 1;

        for (int u = left - 1; u <= right + 1; u++) {
            // v = -1 and v = h are the frame's bottom and top rows; u = left-1 and right+1 are its
            // sides.
            for (int v = -1; v <= h; v++) {
                boolean inside = u >= left && u <= right && v >= 0 && v <= h - 1;
                long at = at(ox, oy, oz, plane, u, v);
                if (inside) {
                    cells.add(at);
                } else {
                    frame.add(at);
                }
            }
        }
        return new Shape(frame, cells);
    }

    /** Map in-plane coordinates onto world space, given the plane. */
    static long at(int ox, int oy, int oz, Plane plane, int u, int v) {
        return switch (plane) {
            // Stands in the plane x = ox, so only z and y vary.
            case X -> pack(ox, oy + v, oz + u);
            // Lies in the plane y = oy, so only x and z vary.
            case Y -> pack(ox + u, oy, oz + v);
            // Stands in the plane z = oz, so only x and y vary.
            case Z -> pack(ox + u, oy + v, oz);
        };
    }

    /** The plane a set of frame cells stands on, or {@code null} if none does. */
    static Plane planeOf(Set<Long> frame) {
        if (frame == null || frame.isEmpty()) return null;
        boolean sameX = true;
        boolean sameY = true;
        boolean sameZ = true;
        long first = frame.iterator().next();
        for (long c : frame) {
            if (x(c) != x(first)) sameX = false;
            if (y(c) != y(first)) sameY = false;
            if (z(c) != z(first)) sameZ = false;
        }
        // A frame that is flat on several axes (a single line or point) reports X before Z before
        // Y.
        if (sameX) return Plane.X;
        if (sameZ) return Plane.Z;
        if (sameY) return Plane.Y;
        return null;
    }

    /**
     * Every cell enclosed by the frame, on the frame's own plane.
     *
     * Flood-filled from a margin outside the frame; whatever the flood cannot
     * reach, minus the frame itself, is inside.
     */
    static Set<Long> interior(Set<Long> frame, Plane plane) {
        Set<Long> inside = new HashSet<>();
        if (frame == null || frame.isEmpty() || plane == null) return inside;

        int minA = Integer.MAX_VALUE, maxA = Integer.MIN_VALUE;
        int minB = Integer.MAX_VALUE, maxB = Integer.MIN_VALUE;
        int constant = 0;

        for (long c : frame) {
            // a and b are the two varying axes, in the same order cell() rebuilds them: X uses
            // (z,y), Y uses (x,z), Z uses (x,y).
            int a = plane == Plane.X ? z(c) : x(c);
            int b = plane == Plane.Y ? z(c) : y(c);
            // Every frame cell should share this coordinate; the last one seen is used.
            constant = plane == Plane.X ? x(c) : plane == Plane.Z ? z(c) : y(c);

            minA = Math.min(minA, a); maxA = Math.max(maxA, a);
            minB = Math.min(minB, b); maxB = Math.max(maxB, b);
        }

        // One cell of margin, so the flood can get around the outside.
        minA--; maxA++; minB--; maxB++;
        int w = maxA - minA + 1;
        int h = maxB - minB + 1;

        // Give up on areas too large to flood.
        if ((long) w * h > 250_000L) return inside;

        boolean[][] reached = new boolean[w][h];
        Deque<int[]> queue = new ArrayDeque<>();
        // The corner (0,0) is in the margin, never on the frame, so it is always outside.
        queue.add(new int[]{0, 0});
        reached[0][0] = true;

        while (!queue.isEmpty()) {
            int[] at = queue.poll();
            for (int[] step : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                int na = at[0] + step[0];
                int nb = at[1] + step[1];
                if (na < 0 || nb < 0 || na >= w || nb >= h || reached[na][nb]) continue;

                long cell = cell(plane, constant, na + minA, nb + minB);
                // Frame cells are not marked reached, and the after-flood loop skips them
                // explicitly.
                if (frame.contains(cell)) continue; // a wall, not the outside

                reached[na][nb] = true;
                queue.add(new int[]{na, nb});
            }
        }

        // Whatever the flood could not touch, with the frame itself excluded,
        // is enclosed.
        for (int a = 0; a < w; a++) {
            for (int b = 0; b < h; b++) {
                long cell = cell(plane, constant, a + minA, b + minB);
                if (reached[a][b]) continue;
                if (frame.contains(cell)) continue;
                inside.add(cell);
            }
        }
        return inside;
    }

    private static long cell(Plane plane, int constant, int a, int b) {
        return switch (plane) {
            case X -> pack(constant, b, a);
            case Y -> pack(a, constant, b);
            case Z -> pack(a, b, constant);
        };
    }

    static int[] bounds(Set<Long> cells) {
        int[] b = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE,
                   Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        for (long c : cells) {
            b[0] = Math.min(b[0], x(c));
            b[1] = Math.min(b[1], y(c));
            b[2] = Math.min(b[2], z(c));
            b[3] = Math.max(b[3], x(c));
            b[4] = Math.max(b[4], y(c));
            b[5] = Math.max(b[5], z(c));
        }
        return b;
    }

    // ── facing ───────────────────────────────────────────────────────

    /**
     * The horizontal direction a yaw points to, flattened to one of four.
     */
    static BlockFace facingOf(float yaw) {
        // Normalises to [0, 360), so -90 becomes 270 and faces east.
        float y = ((yaw % 360) + 360) % 360;
        if (y >= 315 || y < 45) return BlockFace.SOUTH; // yaw 0 faces +z
        if (y < 135) return BlockFace.WEST;
        if (y < 225) return BlockFace.NORTH;
        return BlockFace.EAST;
    }

    static BlockFace parseFacing(String raw, BlockFace fallback) {
        if (raw == null || raw.isBlank()) return fallback;
        try {
            BlockFace face = BlockFace.valueOf(raw.trim().toUpperCase(java.util.Locale.ROOT));
            // Only the four horizontal faces and UP are accepted; any other valid BlockFace name
            // also gets the fallback.
            return List.of(BlockFace.NORTH, BlockFace.SOUTH,
                           BlockFace.EAST, BlockFace.WEST, BlockFace.UP).contains(face)
                    ? face : fallback;
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }
}
