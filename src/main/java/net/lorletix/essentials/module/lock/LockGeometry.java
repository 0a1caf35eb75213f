package net.lorletix.essentials.module.lock;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * Direction helpers for locks: chest halves, door sides and halves, and permission limits.
 */
public final class LockGeometry {
    private LockGeometry() {}

    /** Horizontal direction; the x/z step it means going forward. */
    public enum Side {
        /**
         * The order north, east, south, west is clockwise, which the ordinal arithmetic below
         * relies on. North steps toward -z.
         */
        NORTH(0, -1), EAST(1, 0), SOUTH(0, 1), WEST(-1, 0);

        public final int dx, dz;

        Side(int dx, int dz) {
            this.dx = dx;
            this.dz = dz;
        }

        /** One quarter turn clockwise, in the same plane. */
        public Side clockwise() {
            // Example: WEST (3) + 1 wraps to NORTH (0).
            return values()[(ordinal() + 1) % 4];
        }

        public Side counterClockwise() {
            // Adding 3 mod 4 is one step back without going negative, e.g. NORTH (0) gives WEST
            // (3).
            return values()[(ordinal() + 3) % 4];
        }

        public Side opposite() {
            return values()[(ordinal() + 2) % 4];
        }

        public static Side of(String name) {
            try {
                return valueOf(name.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException | NullPointerException e) {
                return null;
            }
        }
    }

    /**
     * The other half of a chest. A LEFT half joins one quarter turn clockwise from its facing, a
     * RIGHT half one quarter turn counter-clockwise.
     */
    public static LockPos chestPartner(LockPos half, Side facing, String chestType) {
        if (facing == null || chestType == null) return null;
        // Example: a LEFT half facing NORTH finds its partner EAST, at offset (1, 0, 0).
        Side other = switch (chestType.toUpperCase(Locale.ROOT)) {
            case "LEFT" -> facing.clockwise();
            case "RIGHT" -> facing.counterClockwise();
            default -> null; // not a chest half
        };
        return other == null ? null : half.offset(other.dx, 0, other.dz);
    }

    /** The two horizontal neighbours to either side of a door's facing. */
    public static List<LockPos> doorSides(LockPos half, Side facing) {
        if (facing == null) return List.of();
        Side a = facing.clockwise(), b = facing.counterClockwise();
        return List.of(half.offset(a.dx, 0, a.dz), half.offset(b.dx, 0, b.dz));
    }

    /** Top half -> the block beneath it; bottom half -> the block above. */
    public static LockPos doorOtherHalf(LockPos half, boolean isTop) {
        return half.offset(0, isTop ? -1 : 1, 0);
    }

    private static final String PREFIX = "shadowessentials.lock.limit.";

    /** The largest limit a player's permissions grant, else the fallback. Unparseable entries are skipped. */
    public static int limit(Collection<String> nodes, int fallback) {
        // -1 means no limit node was found, so an explicit limit of 0 still wins over the
        // fallback.
        int best = -1;
        for (String node : nodes) {
            if (node == null) continue;
            String lower = node.toLowerCase(Locale.ROOT);
            if (!lower.startsWith(PREFIX)) continue;
            String tail = lower.substring(PREFIX.length());
            // "unlimited" or "*" returns immediately, regardless of any other nodes.
            if (tail.equals("unlimited") || tail.equals("*")) return Integer.MAX_VALUE;
            try {
                // Negative numbers parse but never rise above -1, so they are ignored.
                best = Math.max(best, Integer.parseInt(tail));
            } catch (NumberFormatException ignored) {
            }
        }
        return best >= 0 ? best : fallback;
    }
}
