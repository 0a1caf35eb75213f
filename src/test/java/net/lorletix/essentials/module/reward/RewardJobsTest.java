/*
 * Drives the daily reward and playtime tier jobs through one shared harness, seeding player files
 * so one test can keep a streak, another can break it, and a third can reach a playtime tier.
 * Claims are stored in the background, so the checks run their commands and then poll ticks with
 * until before reading the replies.
 */
package net.lorletix.essentials.module.reward;

import static net.lorletix.essentials.StandInHarness.has;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.lorletix.essentials.StandInHarness;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

class RewardJobsTest {

    /**
     * One folder and one harness serve every test in the class, so each test uses its own player
     * names.
     */
    @TempDir
    static File root;
    static StandInHarness h;

    @BeforeAll
    static void start() {
        // StreakR claimed yesterday with streak 6, and the test expects day 7 with the weekly
        // bonus; BrokenR last claimed three days ago with streak 4, and the test expects a restart
        // at 1.
        h = new StandInHarness(root, Map.of(
                player("StreakR"), rewards(1, 6),
                player("BrokenR"), rewards(3, 4),
                player("TimeR"), "profile:\n  name: TimeR\n  first-join: 1\n  playtime: 3700000\n"));
    }

    @AfterAll
    static void stop() {
        h.close();
    }

    static String player(String name) {
        // The file name uses the id StandInServer.offlineId gives for the name, so the seed lines
        // up with the player that later joins under it.
        return "data/players/" + StandInServer.offlineId(name) + ".yml";
    }

    /** A stored daily claim at noon, days ago, with the given streak and cycle day. */
    static String rewards(int daysAgo, int streak) {
        // Noon in the system zone keeps the stamp inside the chosen calendar day: daysAgo 1 gives
        // yesterday at 12:00 as epoch milliseconds.
        long at = LocalDate.now().minusDays(daysAgo).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        return "rewards:\n  last-daily: " + at + "\n  streak: " + streak + "\n  cycle-day: " + streak + "\n";
    }

    /** Runs the lines, then lets real ticks pass until a line contains want (claims are stored in the background). */
    static List<String> until(String want, String... lines) {
        List<String> out = new ArrayList<>(h.run(lines));
        try {
            // At most 60 single ticks, stopping once any line contains want; on a timeout the
            // collected lines are returned and the caller's check reports the miss.
            for (int i = 0; i < 60 && out.stream().noneMatch(l -> l.contains(want)); i++) out.addAll(h.waitTicks(1));
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    @Test
    void dailyPaysOnceADay() {
        h.run("join DayR", "tick 25");
        has(until("claimed", "DayR /daily"), "[DayR] Daily reward claimed: day 1, streak 1.");
        List<String> again = until("ready in", "DayR /dailyreward");
        assertTrue(again.stream().anyMatch(l -> l.startsWith("[DayR] Your next daily reward is ready in ")), () -> String.join("\n", again));
    }

    @Test
    void aKeptStreakAdvancesTheCycleAndEarnsTheWeeklyBonus() {
        h.run("join StreakR", "tick 25");
        has(until("bonus", "StreakR /daily"), "[StreakR] A full week in a row, well done!",
                "[StreakR] Daily reward claimed: day 7, streak 7.", "[StreakR] Streak bonus: +10%!");
        h.run("join BrokenR", "tick 25");
        has(until("claimed", "BrokenR /daily"), "[BrokenR] Daily reward claimed: day 1, streak 1.");
    }

    @Test
    void playtimeTiersPayOnce() throws InterruptedException {
        h.run("join TimeR", "tick 25");
        has(until("One hour", "tick 1200"), "[TimeR] One hour played: here are 250 coins.");
        // A further 1200 ticks plus 10 waited ticks must bring no second one-hour payout.
        List<String> later = new ArrayList<>(h.run("tick 1200"));
        later.addAll(h.waitTicks(10));
        assertTrue(later.stream().noneMatch(l -> l.contains("One hour")), () -> String.join("\n", later));
    }
}
