package net.lorletix.essentials.module.leaderboard;

import static net.lorletix.essentials.StandInHarness.has;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import net.lorletix.essentials.StandInHarness;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LeaderboardJobsTest {

    @TempDir
    static File root;
    static StandInHarness h;
    /**
     * Set once the rebuild wait has run, and read and written only inside the synchronized
     * rebuilt.
     */
    static boolean built;

    /**
     * LbKiller kills LbVictim and LbSelf dies by /suicide before the first rebuild (10 s), which stores
     * the deaths; LbSelf then leaves, which saves its playtime.
     */
    @BeforeAll
    static void start() throws InterruptedException {
        h = new StandInHarness(root);
        h.run("join LbKiller", "join LbVictim", "join LbSelf");
        // The entity id is the second space-separated field of the entities line that ends with
        // the victim's quoted name.
        String victim = h.run("entities").stream().filter(l -> l.endsWith("\"LbVictim\"")).findFirst().orElseThrow().split(" ")[1];
        // Twenty attacks in a row, so the victim dies.
        for (int i = 0; i < 20; i++) h.run("LbKiller attack " + victim);
        // 210 ticks pass the first rebuild at 200 ticks, which is 10 s at 20 ticks a second.
        h.run("LbSelf /suicide", "tick 210");
        // Real time for storage work that does not advance with simulated ticks.
        Thread.sleep(300);
        h.run("quit LbSelf");
    }

    @AfterAll
    static void stop() {
        h.close();
    }

    /** Passes a storage flush and the next rebuild (refresh 5 m), letting storage catch up. */
    static synchronized void rebuilt() throws InterruptedException {
        if (built) return;
        // 31 rounds of 200 ticks make 6200 ticks, or 310 s, just over the 5-minute refresh. The 50
        // ms sleeps give storage real time to catch up.
        for (int i = 0; i < 31; i++) {
            h.run("tick 200");
            Thread.sleep(50);
        }
        built = true;
    }

    @Test
    void leaderboardListsBoardsAndShowsRows() throws InterruptedException {
        has(h.run("/lb"), "[console] Leaderboards (click one):", "[console] - kills Top kills",
                "[console] - deaths Top deaths", "[console] - playtime Top playtime", "[console] - first-join First players");
        // A board name that does not exist answers with no entries, not an error.
        has(h.run("LbKiller /top10 nope"), "[LbKiller] Leaderboard nope has no entries yet.");
        rebuilt();
        has(h.run("LbKiller /leaderboard kills"), "[LbKiller] Top: Top kills", "[LbKiller] 1. LbKiller - 1",
                "[LbKiller] You are at place #1.");
    }

    @Test
    void deathsCountForTheVictimAndKillsOnlyForAKiller() throws InterruptedException {
        rebuilt();
        List<String> deaths = h.run("LbVictim /lb deaths");
        has(deaths, "[LbVictim] Top: Top deaths");
        assertTrue(deaths.stream().anyMatch(l -> l.matches("\\[LbVictim] \\d\\. LbVictim - 1")), () -> String.join("\n", deaths));
        assertTrue(deaths.stream().anyMatch(l -> l.matches("\\[LbVictim] \\d\\. LbSelf - 1")), () -> String.join("\n", deaths));
        List<String> kills = h.run("/lb kills");
        // The suicide and the victim's death add no kill for either of those players.
        assertTrue(kills.stream().noneMatch(l -> l.contains("LbSelf") || l.contains("LbVictim")), () -> String.join("\n", kills));
    }

    @Test
    void boardsAreRebuiltFromPlaytimeAndFirstJoin() throws InterruptedException {
        rebuilt();
        List<String> first = h.run("/lb first-join");
        has(first, "[console] Top: First players");
        // Any of the three players may come first, so only the Lb prefix is matched.
        assertTrue(first.stream().anyMatch(l -> l.matches("\\[console] 1\\. Lb\\w+")), () -> String.join("\n", first));
        List<String> played = h.run("/lb playtime");
        // Playtime is printed in seconds.
        assertTrue(played.stream().anyMatch(l -> l.matches("\\[console] 1\\. Lb\\w+ - \\d+s")), () -> String.join("\n", played));
    }
}
