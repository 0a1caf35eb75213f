/*
 * Drives AFK handling through a shared StandInHarness whose config marks players idle with no
 * delay and kicks idle players at once while three are online. The tests cover the /afk toggle and
 * its broadcast, turning idle by time and leaving it by moving, the kick sparing holders of the
 * no-kick permission, and playtime not growing while AFK. Each test ends by quitting the players
 * it still has online, so the next test starts from its own head count, which the kick rule
 * depends on.
 */
package net.lorletix.essentials.module.afk;

import static net.lorletix.essentials.StandInHarness.has;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;

import net.lorletix.essentials.StandInHarness;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AfkJobsTest {

    @TempDir
    static File root;
    static StandInHarness h;

    @BeforeAll
    static void start() {
        // Idle at once, and kicked at once while three players are online.
        h = new StandInHarness(root, Map.of("modules/afk.yml", """
                detection:
                  timeout: 0s
                kick:
                  enabled: true
                  after: 0s
                  min-players: 3
                """));
    }

    @AfterAll
    static void stop() {
        h.close();
    }

    @Test
    void afkCommandTogglesAndTellsEveryone() {
        h.run("join CmdA", "join CmdB", "tick 5");
        // The reason after /afk is appended to the broadcast that other players see.
        has(h.run("CmdA /afk brb"), "[CmdB] CmdA is now AFK. brb");
        has(h.run("CmdA /afk"), "[CmdB] CmdA is no longer AFK.");
        h.run("quit CmdA", "quit CmdB");
    }

    @Test
    void idlePlayerTurnsAfkAndMovingReturns() {
        h.run("join IdleA", "tick 5");
        // The timeout is 0s, so 300 ticks surely include an idle check that marks the player.
        List<String> out = h.run("tick 300");
        // With no reason given, the message keeps a trailing space where the reason would go.
        has(out, "[IdleA] IdleA is now AFK. ");
        // Only one player is online here, below min-players 3, so no kick may happen.
        assertFalse(out.stream().anyMatch(l -> l.contains("kicked")), "kicked with one player online");
        has(h.run("IdleA move 3 64 3"), "[IdleA] IdleA is no longer AFK.");
        h.run("quit IdleA");
    }

    @Test
    void afkKickSparesNoKickHolders() {
        // Three players are online, meeting min-players 3; KickB and KickC get the no-kick
        // permission before the idle check runs.
        h.run("join KickA", "join KickB", "join KickC", "tick 5",
                "perm KickB shadowessentials.afk.no-kick true", "perm KickC shadowessentials.afk.no-kick true");
        List<String> out = h.run("tick 300");
        // KickA lacks no-kick and is kicked; the 0s in the message is the configured kick delay.
        has(out, "[KickA] kicked: You were kicked for being AFK longer than 0s.");
        assertFalse(out.stream().anyMatch(l -> l.startsWith("[KickB] kicked")));
        // KickA is already gone after the kick, so only the other two are quit.
        h.run("quit KickB", "quit KickC");
    }

    @Test
    void playtimeStopsWhileAfk() throws InterruptedException {
        // PlayB is exempt from AFK, so only PlayA, set AFK by the command, stops gaining playtime.
        h.run("join PlayA", "join PlayB", "tick 5", "perm PlayB shadowessentials.afk.exempt true", "PlayA /afk");
        // waitTicks lets ticks pass on the clock, so playtime that counts real time can grow.
        h.waitTicks(30);
        has(h.run("PlayB /seen PlayA"), "[PlayB] Playtime: 0s");
        List<String> own = h.run("PlayB /seen PlayB");
        // PlayB's own playtime must be above 0s, which shows time did pass while PlayA's stayed at
        // zero.
        assertTrue(own.stream().anyMatch(l -> l.startsWith("[PlayB] Playtime: ") && !l.endsWith(" 0s")), own::toString);
        h.run("quit PlayA", "quit PlayB");
    }
}
