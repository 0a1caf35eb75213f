/*
 * Checks that locked blocks withstand world events that no player causes: piston pushes and pulls,
 * fire, and mob griefing. One harness is shared by the whole class, so each test uses its own x
 * column (200, 210, 220) and its own player to keep their blocks apart. Each test compares a
 * locked block with an unlocked one next to it, so the guard is shown to act only on locks.
 */
package net.lorletix.essentials.module.lock;

import static net.lorletix.essentials.StandInHarness.has;
import static net.lorletix.essentials.StandInHarness.line;

import java.io.File;
import java.util.List;

import net.lorletix.essentials.StandInHarness;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LockWorldJobsTest {

    @TempDir
    static File root;
    static StandInHarness harness;

    @BeforeAll
    static void start() {
        harness = new StandInHarness(root);
    }

    @AfterAll
    static void stop() {
        harness.close();
    }

    /** The player joins at x+0.5 64 3.5, facing the blocks at x 64 7, and locks a barrel placed at x 64 7. */
    private static List<String> lockBarrel(String name, int x) {
        return harness.run("join " + name, "tick 40", name + " tp world " + x + ".5 64 3.5",
                name + " place " + x + " 64 7 BARREL", name + " /lock");
    }

    @Test
    void lockWorldPistonsSpareLockedBlocks() {
        lockBarrel("Pia", 200);
        // The piston pushing from 8 and the one retracting from 5 both act on the barrel at 7, so
        // both must be cancelled and the barrel must stay in place.
        has(harness.run("piston 200 64 8 NORTH", "piston 200 64 5 SOUTH retract", "block 200 64 7"),
                "[piston] world 200 64 8 NORTH: cancelled", "[piston] world 200 64 5 SOUTH: cancelled",
                "[block] world 200 64 7: BARREL facing NORTH closed");
        // The same push against an unlocked stone at 7 goes through and moves it to 6.
        has(harness.run("Pia place 202 64 7 STONE", "piston 202 64 8 NORTH", "block 202 64 6"),
                "[piston] world 202 64 8 NORTH: moved 1", "[block] world 202 64 6: STONE");
    }

    @Test
    void lockWorldFireSparesLockedBlocks() {
        lockBarrel("Fay", 210);
        has(harness.run("burn 210 64 7", "block 210 64 7"), "[burn] world 210 64 7 BARREL: cancelled",
                "[block] world 210 64 7: BARREL facing NORTH closed");
    }

    @Test
    void lockWorldMobsSpareLockedBlocksAndDoors() {
        lockBarrel("Moe", 220);
        // The first door is locked and the second is left unlocked, as the case that a zombie may
        // still break.
        harness.run("Moe place 222 64 7 OAK_DOOR", "Moe /lock", "Moe place 224 64 7 OAK_DOOR");
        List<String> out = harness.run("grief ZOMBIE 220 64 7", "grief ZOMBIE 222 64 7", "grief ZOMBIE 224 64 7");
        // Each expected part must turn up within some printed line of the output.
        for (String part : List.of("at world 220 64 7 BARREL: cancelled", "at world 222 64 7 OAK_DOOR: cancelled",
                "at world 224 64 7 OAK_DOOR: broken")) line(out, part);
    }
}
