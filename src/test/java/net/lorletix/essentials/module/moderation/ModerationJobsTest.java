/*
 * Covers the moderation commands end to end: bans, mutes, warnings, jails, freezing, history,
 * alts, vanish and staff chat. All of it runs on one shared harness with an opped staff account
 * that receives staff notices. run stores the current output size in mark before sending lines,
 * and since reads only what came after. has then polls that tail, sleeping 25 ms and ticking once
 * per try, because storage answers come off the main thread. at reads a player's position from the
 * entities listing, which the tests use to check teleports and movement limits. Each test uses its
 * own player names and jail cells, so tests can share the server.
 */
package net.lorletix.essentials.module.moderation;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.lorletix.essentials.StandInHarness;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModerationJobsTest {

    @TempDir
    static File root;
    static StandInHarness h;
    static int mark;

    @BeforeAll
    static void start() throws IOException {
        // The bundled settings, with auto-vanish on join for holders of vanish.auto.
        try (InputStream in = ModerationJobsTest.class.getResourceAsStream("/modules/moderation.yml")) {
            // This only takes effect if the bundled file contains exactly this text.
            String yml = new String(in.readAllBytes(), StandardCharsets.UTF_8)
                    .replace("auto-on-join: false", "auto-on-join: true");
            h = new StandInHarness(root, Map.of("modules/moderation.yml", yml));
        }
        // Joined once up front, so staff notices from every test reach this account.
        h.run("join Admin", "op Admin", "tick 10");
    }

    @AfterAll
    static void stop() {
        h.close();
    }

    /** Joins players, once the first-join teleport has passed. */
    static void join(String... names) {
        // The players are joined first and then share a single 10-tick wait.
        for (String name : names) h.run("join " + name);
        h.run("tick 10");
    }

    /** Runs console lines; has() then looks at what they and later ticks print. */
    static void run(String... console) {
        // mark is shared static state: each call resets it, so has after two run calls sees only
        // the output of the second.
        mark = h.all().size();
        h.run(console);
    }

    static List<String> since() {
        // A copy first: the server may print while the lines are read.
        List<String> all = new ArrayList<>(h.all());
        // subList is a view of the copy, so output printed later cannot shift it.
        return all.subList(mark, all.size());
    }

    static boolean seen(String line) {
        // Matches by prefix, so a caller can leave off a changing tail such as the time left.
        return since().stream().anyMatch(l -> l.startsWith(line));
    }

    /** Waits up to 5 s (storage answers off-thread) for each line to start a printed line. */
    static void has(String... lines) throws InterruptedException {
        for (String line : lines) {
            // Up to 200 tries of a 25 ms sleep plus one tick. Each line is searched in the whole
            // tail, so the order of the lines is not checked.
            for (int i = 0; i < 200 && !seen(line); i++) {
                Thread.sleep(25);
                h.run("tick 1");
            }
            assertTrue(seen(line), () -> line + " not in\n" + String.join("\n", since()));
        }
    }

    static String at(String name) {
        // Returns the entities line that ends with the quoted name, or an empty string when the
        // player is not in the world; the ban test relies on that.
        return h.run("entities").stream().filter(l -> l.endsWith("\"" + name + "\"")).findFirst().orElse("");
    }

    static void cell(String name, int x) throws InterruptedException {
        // Stands the staff account at x 64 x and saves a jail there, so the cell is at that spot.
        run("Admin tp world " + x + " 64 " + x, "Admin /setjail " + name);
        has("[Admin] Jail " + name);
    }

    @Test
    void banKicksBroadcastsAndTellsStaff() throws InterruptedException {
        join("BanB");
        run("/ban BanB 1d griefing");
        has("[console] Banned BanB (1d): griefing", "[BanB] kicked: You are banned from this server.",
                "[Admin] [Staff] CONSOLE gave BanB a ban (1d): griefing",
                "[Admin] BanB was banned by CONSOLE (1d): griefing");
        // Once kicked, the player has no entities line.
        assertFalse(at("BanB").contains("BanB"));
    }

    @Test
    void bannedAccountsAndAddressesAreRefusedAtLogin() throws InterruptedException {
        // The first account joins from a given address, so the later ban refuses a second account
        // that joins from the same address.
        h.run("join LogA 9.9.9.9", "tick 10");
        run("/ban LogA cheats");
        has("[LogA] kicked: You are banned from this server.");
        run("join LogA");
        has("[LogA] disconnected: You are banned from this server.");
        run("join LogB 9.9.9.9");
        has("[LogB] disconnected: You are banned from this server.");
    }

    @Test
    void pardonsLiftBanMuteAndJail() throws InterruptedException {
        cell("pardoncell", 300);
        join("ParB", "ParC");
        run("/ban ParB x", "/mute ParC", "/jail ParC pardoncell");
        has("[ParB] kicked:", "[ParC] You are muted:", "[ParC] You have been jailed.");
        run("/unban ParB", "/unmute ParC", "/unjail ParC");
        has("[console] Lifted the ban of ParB (1 entry).", "[console] Lifted the mute of ParC (1 entry).",
                "[ParC] You have been released from jail.");
        // Release sends the prisoner to 0.5 64 0.5, the same spot a frozen player is held at.
        assertTrue(at("ParC").contains("world 0.5 64.0 0.5"));
        run("join ParB", "ParC say free");
        // The unbanned player can join again, and staff can see the unmuted player's chat.
        has("[ParB] [+] ParB", "[Admin] ParC: free");
        run("/unban ParB");
        // A second unban finds no active ban.
        has("[console] ParB has no active ban to lift.");
    }

    @Test
    void kickShowsTheKickScreen() throws InterruptedException {
        join("KickB");
        run("/kick KickB spam");
        has("[console] Kicked KickB: spam", "[KickB] kicked: You were kicked.");
        run("/kick KickB");
        has("[console] Player KickB not found.");
    }

    @Test
    void muteRefusesChatAndBlockedCommandsOrShadowMutes() throws InterruptedException {
        join("MuteB", "MuteC");
        run("/mute MuteB 10m", "/tempmute MuteC 10m");
        // With no reason given, the messages show "-" in its place.
        has("[console] Muted MuteB (10m): -", "[MuteB] You are muted: - 10m", "[MuteC] You are muted: - 10m");
        run("MuteB say hello", "MuteB /me waves", "perm MuteC shadowessentials.moderation.shadowmute true",
                "MuteC say psst");
        // Chat and the blocked /me are both refused for the plain mute. With the shadowmute
        // permission, the other player's chat is echoed back only to them, and the next check
        // shows staff never see it.
        has("[MuteB] You are muted: - 9m", "[MuteB] You are muted. 9m", "[MuteC] MuteC: psst");
        assertFalse(seen("[Admin] MuteB: hello") || seen("[Admin] MuteC: psst"));
    }

    @Test
    void thirdWarnClimbsTheLadderToAMute() throws InterruptedException {
        join("WarnB");
        // Each warning waits for its own notice, since run resets mark; the third one triggers the
        // mute.
        for (int i = 0; i < 3; i++) {
            run("/warn WarnB language");
            has("[WarnB] You have been warned: language");
        }
        has("[WarnB] You are muted: Too many warnings", "[console] [Staff] CONSOLE gave WarnB a mute (1h): Too many warnings");
    }

    @Test
    void templateReasonsGrowWithEarlierOffences() throws InterruptedException {
        join("TplB");
        // A #name reason picks a template whose length grows with earlier offences: 7d the first
        // time, and 30d after one lifted ban.
        run("/ban TplB #cheating");
        has("[console] Banned TplB (7d): Cheating");
        run("/unban TplB");
        has("[console] Lifted the ban of TplB");
        run("/ban TplB #cheating");
        has("[console] Banned TplB (30d): Cheating");
    }

    @Test
    void jailHoldsThePrisonerInTheCell() throws InterruptedException {
        cell("jailcell", 100);
        join("JailB");
        run("/jail JailB jailcell 10m bad");
        has("[console] Jailed JailB in jailcell (10m).", "[JailB] You have been jailed. 10m");
        // A move 10 blocks from the cell is allowed, while one 30 blocks away puts the prisoner
        // back at the cell, 100 64 100.
        h.run("JailB move 110 64 100");
        assertTrue(at("JailB").contains("world 110.0 64.0 100.0"));
        h.run("JailB move 130 64 100");
        assertTrue(at("JailB").contains("world 100.0 64.0 100.0"));
        run("JailB /spawn");
        has("[JailB] You cannot teleport while jailed.");
        assertTrue(at("JailB").contains("world 100.0 64.0 100.0"));
    }

    @Test
    void jailCellsAreSetListedVisitedAndDeleted() throws InterruptedException {
        cell("listcell", 150);
        // The invalid name is reported in lower case, so "Bad!" comes back as "bad!".
        run("Admin /jails", "Admin tp world 0 64 0", "Admin /jailtp listcell", "tick 2", "Admin /setjail Bad!");
        has("[Admin] - listcell: 150, 64, 150 in world (0 inmates)", "[Admin] Teleported to jail listcell.",
                "[Admin] bad! is not a valid jail name (a-z, 0-9, - and _).");
        assertTrue(at("Admin").contains("world 150.0 64.0 150.0"));
        run("Admin /deljail listcell");
        has("[Admin] Delete jail listcell?");
        // The token is taken only from output since the last run, which holds the delete prompt.
        Matcher confirm = Pattern.compile("\\{(/sbconfirm [^ }]+)}").matcher(String.join("\n", since()));
        assertTrue(confirm.find());
        // Once the cell is deleted it can no longer be visited.
        run("Admin " + confirm.group(1), "Admin /jailtp listcell");
        has("[Admin] Jail listcell deleted.", "[Admin] Unknown jail listcell.");
    }

    @Test
    void frozenPlayersCannotMoveOrTeleport() throws InterruptedException {
        join("FrzB");
        // While frozen, the move and the teleport are both refused, so the position stays at 0.5
        // 64 0.5. Running /freeze again toggles the freeze off.
        run("/freeze FrzB", "FrzB move 5 64 5", "FrzB /spawn");
        has("[console] FrzB is frozen.", "[FrzB] You cannot teleport while frozen.");
        assertTrue(at("FrzB").contains("world 0.5 64.0 0.5"));
        run("/freeze FrzB", "FrzB move 5 64 5");
        has("[FrzB] You can move again.");
        assertTrue(at("FrzB").contains("world 5.0 64.0 5.0"));
    }

    @Test
    void historyShowsActiveAndLiftedRecords() throws InterruptedException {
        join("HisB");
        run("/history HisB");
        has("[console] HisB has no punishments.");
        run("/mute HisB 1h spam", "/warn HisB rude");
        has("[console] Warned HisB");
        run("/unmute HisB");
        has("[console] Lifted the mute");
        run("/history HisB");
        has("[console] Punishments of HisB (2 entries):");
        // The lifted mute stays in the history, marked lifted, next to the warning that is still
        // active.
        assertTrue(since().stream().anyMatch(l -> l.endsWith("] mute by CONSOLE: spam (lifted)")));
        assertTrue(since().stream().anyMatch(l -> l.endsWith("] warning by CONSOLE: rude (active)")));
    }

    @Test
    void altsShareAnAddressAndStaffAreToldAtJoin() throws InterruptedException {
        // The first alt leaves before the second joins from the same address, so the match comes
        // from addresses already stored.
        h.run("join AltA 8.8.8.8", "tick 10", "quit AltA");
        run("join AltB 8.8.8.8");
        has("[Admin] [Alts] AltB shares an address with: AltA");
        run("/alts AltB", "/alts Nobody");
        has("[console] Accounts sharing an address with AltB: AltA",
                "[console] Nobody must be online to look up their address.");
    }

    @Test
    void expiredJailsAndMutesEnd() throws InterruptedException {
        cell("expcell", 200);
        join("ExpB");
        run("/jail ExpB expcell 1s", "/tempmute ExpB 1s");
        has("[ExpB] You have been jailed.", "[console] Muted ExpB");
        // waitTicks lets real time pass beyond the 1 s terms, and the 600-tick run then gives the
        // expiry check ticks to run in.
        h.waitTicks(25);
        run("tick 600");
        has("[ExpB] You have been released from jail.");
        assertTrue(at("ExpB").contains("world 0.5 64.0 0.5"));
        run("ExpB say again");
        has("[Admin] ExpB: again");
    }

    @Test
    void vanishHidesFromPlayersListAndJoinQuit() throws InterruptedException {
        join("VanA", "VanB");
        h.run("perm VanA shadowessentials.command.vanish true");
        run("VanA /v", "VanB /msg VanA hi", "VanB /list", "/v list");
        has("[VanA] You are now vanished.", "[VanB] Player VanA not found.", "[console] - VanA");
        // The other player's online list must not contain the vanished name.
        assertFalse(since().stream().anyMatch(l -> l.startsWith("[VanB] Online") && l.contains("VanA")));
        run("quit VanA", "join VanA", "tick 5");
        has("[VanA] You are still vanished.");
        // Quitting and rejoining while vanished prints no join or quit line for other players.
        assertFalse(seen("[VanB] [-] VanA") || seen("[VanB] [+] VanA"));
        run("VanA /v");
        has("[VanA] You are visible again.");
    }

    @Test
    void vanishAutoHoldersJoinVanished() throws InterruptedException {
        join("AutoV");
        // The permission is set before quitting, so the next join starts vanished.
        h.run("perm AutoV shadowessentials.vanish.auto true", "quit AutoV");
        run("join AutoV", "tick 5");
        has("[AutoV] You are still vanished.");
    }

    @Test
    void staffChatReachesStaffOnlyAndLatches() throws InterruptedException {
        join("ScB");
        run("Admin /sc hello", "Admin /sc", "Admin say secret", "Admin /sc");
        has("[Admin] [Staff] Admin: hello", "[Admin] Staff chat on", "[Admin] [Staff] Admin: secret",
                "[Admin] Staff chat off.");
        // The non-staff player sees neither the staff line nor the latched message as public chat.
        assertFalse(seen("[ScB] [Staff]") || seen("[ScB] Admin: secret"));
    }

    @Test
    void refusedPermissionBadArgumentsAndExemptStaff() throws InterruptedException {
        join("RulB", "RulMod");
        h.run("perm RulMod shadowessentials.command.ban true");
        // One line for each rule: a missing permission hides the command, the staff account is
        // exempt, a duration that does not parse, an unknown jail, and a missing argument.
        run("RulB /ban RulMod", "RulMod /ban Admin", "/tempban RulB soon", "/jail RulB nocell", "/ban");
        has("[RulB] Unknown command: ban", "[RulMod] Admin cannot be punished.",
                "[console] soon is not a duration, e.g. 30m, 2h, 7d.", "[console] Unknown jail nocell.",
                "[console] Usage: /ban <player> [duration] [reason]");
    }

    @Test
    void aNamespacedBlockedCommandIsRefusedToo() throws InterruptedException {
        join("MuteN");
        run("/mute MuteN 10m");
        has("[MuteN] You are muted: - 10m");
        // A namespaced form of a blocked command is refused just like the plain form.
        run("MuteN /minecraft:me waves");
        has("[MuteN] You are muted. 9m");
    }
}
