package net.lorletix.essentials.module.leaderboard;

import static net.lorletix.essentials.StandInHarness.has;

import java.io.File;
import java.util.List;

import net.lorletix.essentials.StandInHarness;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Kills across a stop: a server of its own, as only one stand-in server runs at a time. */
class LeaderboardStopJobsTest {

    @Test
    void killsSinceTheLastRebuildOutlastAStop(@TempDir File root) throws InterruptedException {
        StandInHarness first = new StandInHarness(root);
        first.run("join Alice", "join Bob");
        // Bob's entity id is the second space-separated field of the "entities" line that ends
        // with his quoted name.
        String bob = first.run("entities").stream().filter(l -> l.endsWith("\"Bob\"")).findFirst().orElseThrow().split(" ")[1];
        // The assertion below expects these twenty attacks to add up to exactly one kill of Bob.
        for (int i = 0; i < 20; i++) first.run("Alice attack " + bob);
        first.close();
        // The first rebuild comes 200 ticks after the start.
        StandInHarness again = new StandInHarness(root);
        // Tick 210 is past the first rebuild at tick 200, so the kills written before the stop
        // must be counted by then.
        again.run("tick 210");
        List<String> kills = List.of();
        // The rebuild may land a little after tick 210, so this polls every 2 ticks, at most 40
        // times (80 ticks), before the final check.
        for (int i = 0; i < 40 && !kills.contains("[console] 1. Alice - 1"); i++) {
            again.waitTicks(2);
            kills = again.run("/top10 kills");
        }
        has(kills, "[console] 1. Alice - 1");
        again.close();
    }
}
