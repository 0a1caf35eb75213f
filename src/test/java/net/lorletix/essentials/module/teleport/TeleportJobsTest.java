/*
 * Tests the teleport module on one shared server configured with a one-second warmup and at most
 * one pending request per player. The join helper grants the warmup bypass, so most tests teleport
 * at once. The warmup test skips it on purpose to see the countdown. Positions are read from the
 * entity listing, and each test uses its own player names because state carries over between
 * tests.
 */
package net.lorletix.essentials.module.teleport;

import static net.lorletix.essentials.StandInHarness.has;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;

import net.lorletix.essentials.StandInHarness;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TeleportJobsTest {

    @TempDir
    static File root;
    static StandInHarness h;

    @BeforeAll
    static void start() {
        // A 1s warmup is 20 server ticks, which the 30-tick wait in the warmup test covers.
        // max-pending 1 makes a second request to the same player fail.
        h = new StandInHarness(root, Map.of("modules/teleport.yml",
                "warmup:\n  duration: 1s\nrequests:\n  max-pending: 1\n"));
    }

    @AfterAll
    static void stop() {
        h.close();
    }

    /** Joins players who skip the warmup, once the first-join teleport has passed. */
    static void join(String... names) {
        for (String name : names) {
            h.run("join " + name, "perm " + name + " shadowessentials.bypass.tp-warmup true");
        }
        // One shared wait after all joins lets each player's first-join teleport pass before the
        // test moves anyone.
        h.run("tick 10");
    }

    static String at(String name) {
        // Same lookup as in the spawn tests: a quoted-name suffix match that returns an empty
        // string when the player is missing.
        return h.run("entities").stream().filter(l -> l.endsWith("\"" + name + "\"")).findFirst().orElse("");
    }

    @Test
    void tpMovesAPlayerToAnother() {
        join("TpA", "TpB");
        h.run("TpB tp world 12 64 12");
        // Sent from the console, so the reply line carries the console prefix.
        has(h.run("/tp TpA TpB", "tick 2"), "[console] Teleported TpA to TpB.");
        assertTrue(at("TpA").contains("world 12.0 64.0 12.0"));
    }

    @Test
    void tphereBringsAPlayer() {
        join("HereA", "HereB");
        // /tphere needs its own permission, which the bypass alone does not give.
        h.run("perm HereA shadowessentials.command.tphere true", "HereA tp world 20 64 20");
        has(h.run("HereA /tphere HereB", "tick 2"), "[HereA] HereB was brought to you.");
        assertTrue(at("HereB").contains("world 20.0 64.0 20.0"));
    }

    @Test
    void tpaAndTpacceptSendTheAsker() {
        join("AskA", "AskB");
        h.run("AskB tp world 30 64 30");
        // The one-minute expiry is not set in this config, so it comes from the module's default.
        has(h.run("AskA /tpa AskB"), "[AskA] Request sent to AskB. It expires in 1m.",
                "[AskB] AskA wants to teleport to you. It expires in 1m.");
        has(h.run("AskB /tpaccept", "tick 2"), "[AskB] You accepted the request of AskA.",
                "[AskA] AskB accepted your teleport request.");
        assertTrue(at("AskA").contains("world 30.0 64.0 30.0"));
    }

    @Test
    void tpahereAndTpdenyRefuseByName() {
        join("DenyA", "DenyB");
        has(h.run("DenyA /tpahere DenyB"), "[DenyB] DenyA asks you to teleport to them. It expires in 1m.");
        has(h.run("DenyB /tpdeny DenyA"), "[DenyB] You denied the request of DenyA.",
                "[DenyA] DenyB denied your teleport request.");
        // Denying removes the only request, so a later accept finds none.
        has(h.run("DenyB /tpaccept"), "[DenyB] You have no pending teleport requests.");
    }

    @Test
    void requestRules() {
        join("RuleA", "RuleB", "RuleC", "RuleV");
        has(h.run("RuleA /tpa RuleA"), "[RuleA] You cannot send a request to yourself.");
        has(h.run("RuleA /tpa Nobody"), "[RuleA] Player Nobody not found.");
        h.run("op RuleV", "RuleV /vanish");
        // A vanished player is reported as not found, just like a name that is not online.
        has(h.run("RuleA /tpa RuleV"), "[RuleA] Player RuleV not found.");
        h.run("RuleA /tpa RuleB");
        // RuleB already holds RuleA's request, which reaches the max-pending limit of 1.
        has(h.run("RuleC /tpa RuleB"), "[RuleC] RuleB has too many pending requests.");
    }

    @Test
    void backReturnsToTheLastSpotAndTheDeathSpot() {
        join("BackA", "BackB");
        has(h.run("BackA /back"), "[BackA] There is no previous location to go back to.");
        // Using /spawn from 40, 64, 40 records that spot as the place /back returns to.
        h.run("BackA tp world 40 64 40", "BackA /spawn", "tick 2");
        has(h.run("BackA /back", "tick 2"), "[BackA] Teleported to 40, 64, 40 in world.");
        // Dying at -40, 64, -40 records the death spot for /back.
        h.run("BackB tp world -40 64 -40", "BackB /suicide");
        has(h.run("BackB /back", "tick 2"), "[BackB] Teleported to -40, 64, -40 in world.");
    }

    @Test
    void topGoesOntoTheHighestBlock() {
        join("TopA");
        h.run("perm TopA shadowessentials.command.top true", "TopA tp world 5 40 5");
        // From y 40 the player is placed on the highest block, which is at y 64 at 5, 5.
        has(h.run("TopA /top", "tick 2"), "[TopA] Teleported to 5, 64, 5 in world.");
    }

    @Test
    void rtpFindsASafeSpotThenCoolsDown() {
        join("RtpA");
        List<String> out = h.run("RtpA /rtp world", "tick 5");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[RtpA] Teleported to ") && l.contains(", 64, ")),
                () -> String.join("\n", out));
        // Either 4m or 5m is accepted for the cooldown left after the first random teleport.
        assertTrue(h.run("RtpA /rtp").stream().anyMatch(l -> l.matches("\\[RtpA] Wait (4m|5m).*")));
        has(h.run("RtpA /rtp nowhere"), "[RtpA] Unknown world: nowhere");
    }

    @Test
    void warmupCountsDownAndIsCancelledByMovingOrDamage() throws InterruptedException {
        // These two never get the bypass, so /top runs through the warmup. Both start below ground
        // at y 40.
        h.run("join WarmA", "join WarmB", "tick 10", "perm WarmA shadowessentials.command.top true",
                "perm WarmB shadowessentials.command.top true", "WarmA tp world 6 40 6", "WarmB tp world 7 40 7");
        has(h.run("WarmA /top"), "[WarmA] Teleporting in 1s. Do not move.");
        // The 30 ticks of output must include the finished teleport after the 20-tick warmup.
        has(h.waitTicks(30), "[WarmA] Teleported to 6, 64, 6 in world.");
        // A second /top straight after completing hits a cooldown of a few seconds.
        assertTrue(h.run("WarmA /top").stream().anyMatch(l -> l.matches("\\[WarmA] Wait \\ds before using this again\\.")));
        h.run("WarmB /top");
        has(h.run("WarmB move 9 40 7"), "[WarmB] Teleport cancelled: you moved.");
        // The entity id is the second space-separated field of WarmB's listing line, and the
        // attack command takes it.
        String id = at("WarmB").split(" ")[1];
        h.run("WarmB /top");
        // The hit is dealt during WarmB's fresh warmup, so it cancels the teleport.
        has(h.run("WarmA attack " + id), "[WarmB] Teleport cancelled: you took damage.");
    }

    @Test
    void safeSpotMovesOutOfTheGroundOrCancels() {
        join("SafeA");
        h.run("perm SafeA shadowessentials.command.tp true");
        // A target at y 62 is centred on the block and lifted out of the ground to 3.5, 64.0, 3.5.
        h.run("SafeA /tp 3 62 3", "tick 2");
        assertTrue(at("SafeA").contains("world 3.5 64.0 3.5"));
        // y -64 has no safe spot to lift to, so the teleport is refused.
        has(h.run("SafeA /tp 0 -64 0"), "[SafeA] That destination is not safe.");
    }

    @Test
    void staffCommandsAreRefusedToPlayers() {
        join("PlainA", "PlainB");
        // Without the staff permissions these commands are hidden and look unknown.
        has(h.run("PlainA /tp PlainB"), "[PlainA] Unknown command: tp");
        has(h.run("PlainA /tphere PlainB"), "[PlainA] Unknown command: tphere");
        has(h.run("PlainA /top"), "[PlainA] Unknown command: top");
    }
}
