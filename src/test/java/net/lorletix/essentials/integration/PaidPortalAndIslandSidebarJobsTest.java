/*
 * Runs the plug-in with EconomyPlugin and SkyBlockPlugin loaded and a portal config for a
 * two-block toll portal at x 300, z 2 that costs 30 and sends a message. One test walks into the
 * portal twice with a balance of 50, expecting the first walk to charge the balance down to 20 and
 * the second to be refused. The other checks that the sidebar switches to the skyblock board in
 * the islands world and back to the plug-in's own board in the main world.
 */
package net.lorletix.essentials.integration;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;

import net.lorletix.essentials.StandInHarness;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.plugins.economy.EconomyPlugin;
import standin.plugins.skyblock.SkyBlockPlugin;

/** A paid portal on the suite's economy, and the island world's sidebar. */
class PaidPortalAndIslandSidebarJobsTest {

    @TempDir
    static File root;
    static StandInHarness h;

    @BeforeAll
    static void start() {
        // No grace after a trigger, so the second walk in counts at once.
        h = new StandInHarness(root, Map.of("modules/portal.yml", """
                safety:
                  grace: 0
                portals:
                  toll:
                    world: world
                    corner1: {x: 300, y: 64, z: 2}
                    corner2: {x: 300, y: 65, z: 2}
                    cost: {amount: 30}
                    actions: ["message:Paid in"]
                """), EconomyPlugin.class, SkyBlockPlugin.class);
    }

    @AfterAll
    static void stop() {
        h.close();
    }

    /**
     * Asserts each line is in the output and prints the whole output on failure.
     */
    static void has(List<String> out, String... lines) {
        for (String line : lines) assertTrue(out.contains(line), () -> line + " not in\n" + String.join("\n", out));
    }

    @Test
    void aPaidPortalChargesAndRefusesAShortBalance() {
        h.run("join Toll", "tick 5", "/eco Toll 50");
        // Each walk teleports to z 1, just outside the portal, then moves into it at z 2 so
        // entering is seen as a move; the balance query follows.
        String[] walk = {"Toll tp world 300 64 1", "Toll move 300 64 2", "/eco Toll"};
        has(h.run(walk), "[Toll] Paid in", "[console] Toll: 20");
        // 50 - 30 leaves 20, below the cost of 30, so the second walk is refused and the balance
        // stays at 20.
        has(h.run(walk), "[Toll] You need $30.00 for this.", "[console] Toll: 20");
    }

    @Test
    void theIslandWorldShowsTheSkyblockBoard() {
        // Ticks after the join and after the teleport let the sidebar update before it is read.
        h.run("join Isla", "tick 20", "Isla tp islands 0 64 0", "tick 40");
        has(h.run("tab Isla"), "[tab Isla] sidebar: Skyblock");
        h.run("Isla tp world 0 64 0", "tick 40");
        // Back in the main world the plug-in's board returns with the current world shown.
        has(h.run("tab Isla"), "[tab Isla] sidebar: ShadowEssentials", "[tab Isla]   World: world");
    }
}
