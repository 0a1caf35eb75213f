package net.lorletix.essentials.module.elevator;

import java.util.function.IntPredicate;

/**
 * Finds where an elevator ride lands: the next block of the same level along
 * the player's column, within the level's reach and with headroom on it.
 */
public final class ElevatorSearch {

    /** Which way the ride goes. */
    public enum Direction { UP, DOWN }

    /** What the search amounted to. */
    public enum Outcome {
        /** A landing spot was found. */
        FOUND,
        /** The level's block exists in range, but none has room above it. */
        BLOCKED,
        /** No block of the level above/below within the level's distance. */
        NONE
    }

    /** The result of a search; {@link #y} is valid only when {@link #found()}. */
    public record Result(Outcome outcome, int y) {
        public boolean found() { return outcome == Outcome.FOUND; }
    }

    private static final Result NONE = new Result(Outcome.NONE, 0);
    private static final Result BLOCKED = new Result(Outcome.BLOCKED, 0);

    /** Free blocks needed above a pad, for the player's feet and head. */
    public static final int FREE_ABOVE = 2;

    private ElevatorSearch() {
    }

    /**
     * Scans from one block past {@code fromY}, in the direction asked, and
     * returns the first block of the same level with room above it. Blocks of
     * the level without room are skipped and turn a miss into BLOCKED instead
     * of NONE. The scan stops at the world bounds.
     *
     * @param maxY exclusive world top
     */
    public static Result find(int fromY, Direction direction, int maxDistance,
                              int minY, int maxY, IntPredicate sameLevel, IntPredicate free) {
        // step is +1 or -1; y = fromY + step * distance walks outward one block at a time.
        int step = direction == Direction.UP ? 1 : -1;
        boolean obstructed = false;
        for (int distance = 1; distance <= maxDistance; distance++) {
            int y = fromY + step * distance;
            // Hitting the world edge ends the search early, keeping any BLOCKED seen so far.
            if (y < minY || y >= maxY) return obstructed ? BLOCKED : NONE;
            if (sameLevel.test(y)) {
                // The first pad with room wins, so a blocked nearer pad does not stop a clear
                // farther one.
                if (roomAbove(y, maxY, free)) return new Result(Outcome.FOUND, y);
                obstructed = true;
            }
        }
        return obstructed ? BLOCKED : NONE;
    }

    /** True when every block from foot to head above the pad is free and inside the world. */
    private static boolean roomAbove(int y, int maxY, IntPredicate free) {
        for (int i = 1; i <= FREE_ABOVE; i++) {
            // A pad just below the world top has no headroom and is treated as blocked, not as a
            // landing spot.
            if (y + i >= maxY || !free.test(y + i)) return false;
        }
        return true;
    }
}
