/*
 * Exercises the elevator module on one server shared by the whole class, started before the tests
 * and closed after them. Each test uses its own player and its own x column, so placed blocks do
 * not meet. An elevator here is two IRON_BLOCK blocks in one column, and player positions are read
 * from the "entities" dump.
 */
package net.lorletix.essentials.module.elevator;

import static net.lorletix.essentials.StandInHarness.has;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import net.lorletix.essentials.StandInHarness;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ElevatorJobsTest {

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

    /**
     * Keeps only the lines ending with the quoted name, that is, the player's own entity line.
     */
    private static List<String> at(String who) {
        return harness.run("entities").stream().filter(l -> l.endsWith("\"" + who + "\"")).toList();
    }

    @Test
    void jumpingRidesUpAndSneakingRidesDown() throws InterruptedException {
        // Blocks sit at y 63 and 68 with the player standing on the lower one at y 64. A jump
        // should land them at 69, on top of the upper block.
        harness.run("join Eli", "tick 6", "Eli place 20 63 20 IRON_BLOCK", "Eli place 20 68 20 IRON_BLOCK", "Eli tp world 20.5 64 20.5");
        harness.run("Eli jump", "tick 2");
        assertTrue(at("Eli").getFirst().contains(" 20.5 69.0 20.5 "), () -> at("Eli").toString());
        // 12 ticks is 600ms at 20 ticks per second, which is past the 500ms cooldown listed below.
        harness.waitTicks(12);
        harness.run("Eli sneak", "tick 2");
        assertTrue(at("Eli").getFirst().contains(" 20.5 64.0 20.5 "), () -> at("Eli").toString());
        // The column has no block below 63. Waiting out the cooldown again makes the last sneak
        // reply with the no-elevator message.
        harness.run("Eli sneak");
        harness.waitTicks(12);
        has(harness.run("Eli sneak"), "[Eli] No elevator below within 10 blocks.");
    }

    @Test
    void onlyPlayersWithTheUsePermissionRide() {
        harness.run("join Ned", "tick 6", "perm Ned shadowessentials.elevator.use false", "Ned place 24 63 20 IRON_BLOCK",
                "Ned place 24 68 20 IRON_BLOCK", "Ned tp world 24.5 64 20.5", "Ned jump", "tick 2");
        // With the use permission set false, the jump leaves Ned at y 64.
        assertTrue(at("Ned").getFirst().contains(" 24.5 64.0 20.5 "), () -> at("Ned").toString());
        has(harness.run("Ned /elevator"), "[Ned] You may not ride elevators.");
    }

    @Test
    void listsTheLevelsAndSettings() {
        List<String> out = harness.run("join Ola", "Ola /elevator");
        has(out, "[Ola] - basic: IRON_BLOCK, up to 10 blocks, open to all (you can ride)");
        has(out, "[Ola] Cooldown 500ms, protection enter, messages actionbar");
    }
}
