/*
 * Exercises the chat module through console lines on one shared server. Its module file sets a
 * default format and a permission-based one, plus three channels: global, a local one with a
 * 100-block radius that does not cross worlds, and a staff channel that needs test.staff. Each
 * test joins its own players, speaks or runs commands, checks the output lines, each tagged with
 * the player or console that received it, and quits its players at the end. Answers that come back
 * through storage, such as the ignore list, are waited for with sees.
 */
package net.lorletix.essentials.module.chat;

import static net.lorletix.essentials.StandInHarness.has;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.util.List;
import java.util.Map;

import net.lorletix.essentials.StandInHarness;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChatJobsTest {

    @TempDir
    static File root;
    static StandInHarness h;

    @BeforeAll
    static void start() {
        // A by-permission format is used for players who hold its permission, and everyone else
        // gets the default.
        h = new StandInHarness(root, Map.of("modules/chat.yml", """
                format:
                  default: '<name>: <message>'
                  by-permission:
                    - {permission: test.vip, format: '[VIP] <name>: <message>'}
                channels:
                  global:
                    display-name: Global
                  local:
                    display-name: Local
                    prefix: '[L] '
                    radius: 100
                    cross-world: false
                    empty-warning: 'Nobody is close enough to hear you.'
                  staff:
                    display-name: Staff
                    prefix: '[S] '
                    radius: 100
                    permission: test.staff
                """));
    }

    @AfterAll
    static void stop() {
        h.close();
    }

    /** Runs the lines, then waits up to 3s for the storage to answer with the given line. */
    static List<String> sees(String line, String... console) throws InterruptedException {
        // Runs the console lines once, then polls a tick at a time for up to 60 ticks, 3 seconds
        // at 20 ticks a second.
        List<String> out = h.run(console);
        for (int i = 0; i < 60 && !out.contains(line); i++) out.addAll(h.waitTicks(1));
        has(out, line);
        return out;
    }

    @Test
    void chatIsFormattedByPermissionAndCopiedToTheConsole() {
        // Five ticks pass after both joins before anyone speaks.
        h.run("join FmtA", "join FmtB", "tick 5");
        has(h.run("FmtA say hello"), "[FmtB] FmtA: hello", "[console] FmtA: hello");
        // The VIP format applies from the next message on, as soon as test.vip is granted.
        h.run("perm FmtA test.vip true");
        has(h.run("FmtA say again"), "[FmtB] [VIP] FmtA: again");
        h.run("quit FmtA", "quit FmtB");
    }

    @Test
    void localChannelReachesOnlyPlayersInRange() throws InterruptedException {
        // Past the first-join teleport to spawn.
        h.run("join ChanA", "join ChanB");
        h.waitTicks(30);
        // Moves the second player to 500, 64, 500; the test then expects the local channel not to
        // reach them.
        h.run("ChanB tp world 500 64 500");
        has(h.run("ChanA /chat"), "[ChanA] Your chat channel: Global");
        has(h.run("ChanA /chat local"), "[ChanA] You now talk in Local.");
        List<String> out = h.run("ChanA say anyone here");
        // The sender sees their own prefixed line plus the channel's empty-warning text, and
        // nothing reaches the other player.
        has(out, "[ChanA] [L] ChanA: anyone here", "[ChanA] Nobody is close enough to hear you.");
        assertFalse(out.stream().anyMatch(l -> l.startsWith("[ChanB]")));
        has(h.run("ChanA /chat nope"), "[ChanA] Unknown channel nope.");
        h.run("quit ChanA", "quit ChanB");
    }

    @Test
    void filtersRefuseOrCensor() {
        h.run("join FilA", "join FilB", "tick 5");
        // The advertising filter refuses the message outright.
        has(h.run("FilA say BUY NOW example.com"), "[FilA] Advertising is not allowed.");
        // An all-caps message is lowered to sentence case before it goes out.
        has(h.run("FilA say THIS IS ALL CAPS"), "[FilB] FilA: This is all caps");
        // Sending the same text again is refused as a repeat.
        has(h.run("FilA say THIS IS ALL CAPS"), "[FilA] Please do not repeat yourself.");
        // The masked word becomes one asterisk per letter, seven for badword.
        has(h.run("FilA say you badword"), "[FilB] FilA: you *******");
        h.run("quit FilA", "quit FilB");
    }

    @Test
    void mentionPlaysASound() {
        h.run("join MenA", "join MenB", "tick 5");
        // Naming another player in chat plays the sound to that player only, not to the sender.
        List<String> out = h.run("MenA say hi MenB");
        has(out, "[MenB] sound: ENTITY_EXPERIENCE_ORB_PICKUP");
        assertFalse(out.contains("[MenA] sound: ENTITY_EXPERIENCE_ORB_PICKUP"));
        h.run("quit MenA", "quit MenB");
    }

    @Test
    void joinAndQuitLinesAreAnnounced() {
        has(h.run("join Joiner"), "[console] [+] Joiner");
        has(h.run("quit Joiner"), "[console] [-] Joiner");
    }

    @Test
    void msgReplyAndSocialSpy() {
        // Social spy needs its permission, granted here before the command.
        h.run("join MsgA", "join MsgB", "join MsgSpy", "tick 5", "perm MsgSpy shadowessentials.command.socialspy true");
        has(h.run("MsgSpy /socialspy"), "[MsgSpy] Social spy on.");
        has(h.run("MsgA /msg MsgB hi"), "[MsgA] [me -> MsgB] hi", "[MsgB] [MsgA -> me] hi",
                "[MsgB] sound: ENTITY_EXPERIENCE_ORB_PICKUP", "[MsgSpy] [Spy] MsgA -> MsgB: hi");
        // /r answers whoever last messaged this player.
        has(h.run("MsgB /r hey"), "[MsgA] [MsgB -> me] hey");
        // The spy only watched the message, so it has nobody to reply to.
        has(h.run("MsgA /msg MsgA hi", "MsgA /msg Nobody hi", "MsgSpy /r hi"), "[MsgA] You cannot message yourself.",
                "[MsgA] Player Nobody not found.", "[MsgSpy] You have nobody to reply to.");
        h.run("quit MsgA", "quit MsgB", "quit MsgSpy");
    }

    @Test
    void ignoreHidesChatAndMessages() throws InterruptedException {
        // IgOp is made op before joining, so the ignore attempt on it below is refused.
        h.run("join IgA", "join IgB", "op IgOp", "join IgOp", "tick 5");
        has(h.run("IgA /ignore IgB"), "[IgA] You now ignore IgB.");
        assertFalse(h.run("IgB say can you hear me").contains("[IgA] IgB: can you hear me"));
        List<String> out = h.run("IgB /msg IgA psst");
        has(out, "[IgB] [me -> IgA] psst");
        // The sender still sees their own copy, but the ignoring player gets nothing.
        assertFalse(out.stream().anyMatch(l -> l.startsWith("[IgA]")));
        // The ignore list comes through storage, so its answer is waited for.
        sees("[IgA] Ignored: IgB", "IgA /ignorelist");
        has(h.run("IgA /unignore IgB"), "[IgA] You no longer ignore IgB.");
        sees("[IgA] You are not ignoring anyone.", "IgA /ignorelist");
        has(h.run("IgA /ignore IgA", "IgA /ignore IgOp"), "[IgA] You cannot ignore yourself.", "[IgA] You cannot ignore IgOp.");
        h.run("quit IgA", "quit IgB", "quit IgOp");
    }

    @Test
    void broadcastReachesEveryone() {
        h.run("join BcA", "tick 5");
        // A broadcast from the console reaches both the players and the console.
        has(h.run("/bc Restart soon"), "[BcA] [Broadcast] Restart soon", "[console] [Broadcast] Restart soon");
        // Without permission, a player is told the command is unknown.
        has(h.run("BcA /bc hi"), "[BcA] Unknown command: bc");
        h.run("quit BcA");
    }

    @Test
    void aLocalChannelWithAPermissionReachesOnlyHoldersInRange() throws InterruptedException {
        // Both players wait out the first-join teleport together, so only the missing test.staff
        // permission keeps the second player out of the channel.
        h.run("join StfA", "join StfB", "perm StfA test.staff true");
        h.waitTicks(30);
        has(h.run("StfA /chat staff"), "[StfA] You now talk in Staff.");
        List<String> out = h.run("StfA say staff only");
        has(out, "[StfA] [S] StfA: staff only");
        assertFalse(out.stream().anyMatch(l -> l.startsWith("[StfB]")));
        h.run("quit StfA", "quit StfB");
    }
}
