/*
 * Exercises the team module on one shared server with a cap of three members. The team helper has
 * the owner create the team and each listed member join, be invited and accept, in order. The
 * token helper pulls the confirm token from the output, so the transfer and disband prompts can be
 * answered. Since nothing resets between tests, every test uses its own player names and team ids.
 * Covered flows include name rules, the size cap and a VIP owner's larger cap, open teams, leaving
 * and heirs, ranks, confirmed transfer and disband, team chat and quit notices.
 */
package net.lorletix.essentials.module.team;

import static net.lorletix.essentials.StandInHarness.has;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.lorletix.essentials.StandInHarness;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TeamJobsTest {

    @TempDir
    static File root;
    static StandInHarness harness;

    @BeforeAll
    static void start() {
        // max-size 3 counts the owner, so an owner plus two members already fills a team.
        harness = new StandInHarness(root, Map.of("modules/teams.yml", "max-size: 3\n"));
    }

    @AfterAll
    static void stop() {
        harness.close();
    }

    private static String token(List<String> out) {
        // The output lines are joined and searched for text such as "{/sbconfirm abc123}", which
        // yields abc123. The assertion fails with the full output if no token is shown.
        Matcher m = Pattern.compile("\\{/sbconfirm (\\w+)}").matcher(String.join("\n", out));
        assertTrue(m.find(), () -> String.join("\n", out));
        return m.group(1);
    }

    /** Owner creates the team and every other player accepts an invite. */
    private static void team(String id, String owner, String... members) {
        harness.run("join " + owner, owner + " /team create " + id);
        for (String member : members) {
            harness.run("join " + member, owner + " /team invite " + member, member + " /team accept");
        }
    }

    @Test
    void createsATeamAndChecksItsName() throws Exception {
        harness.run("join Ava");
        has(harness.run("Ava /team create red"), "[Ava] Team red created.");
        // Creating a team writes its id as a key in teams.yml under the data folder.
        assertTrue(Files.readString(new File(harness.dataFolder, "teams.yml").toPath()).contains("red:"));
        has(harness.run("join Ben", "Ben /team create red"), "[Ben] The name red is taken.");
        // A two-letter name is refused as too short, and a dotted name is refused below for its
        // characters.
        has(harness.run("Ben /team create ab"), "[Ben] The name ab is too short.");
        has(harness.run("Ben /team create a.b.c"), "[Ben] The name a.b.c may only use a-z, 0-9, _ and -.");
        has(harness.run("Ava /team create blue"), "[Ava] You are already in a team.");
    }

    @Test
    void invitesWithinTheSizeCap() {
        team("cap", "Cora", "Cal", "Cid");
        harness.run("join Cyd");
        // Cora, Cal and Cid already make three, so the invite is refused and Cyd is left with no
        // invite to accept.
        has(harness.run("Cora /team invite Cyd"), "[Cora] The team is full (3 members).");
        has(harness.run("Cyd /team accept"), "[Cyd] You have no team invite.");
        // Dot's invite gives Cyd something to decline.
        harness.run("join Dot", "Dot /team create dots", "Dot /team invite Cyd");
        has(harness.run("Cyd /team deny"), "[Cyd] Invite declined.");
    }

    @Test
    void aVipOwnersLargerCapHoldsAtAccept() throws InterruptedException {
        team("vips", "Vera", "Val", "Vic");
        harness.run("join Vin", "/vip give Vera basic");
        // Five ticks give the VIP grant time to be stored before the invite checks the owner's
        // cap.
        harness.waitTicks(5);
        has(harness.run("Vera /team invite Vin"), "[Vera] Vin invited.");
        // The team already holds three, so this accept passing shows the larger cap is applied
        // again at accept time.
        has(harness.run("Vin /team accept"), "[Vera] Vin joined the team.");
    }

    @Test
    void anOpenTeamTakesJoinersWithoutInvite() {
        team("open", "Olga");
        // Teams start closed, so a joiner without an invite is refused until the owner opens the
        // team.
        has(harness.run("join Omar", "Omar /team join open"), "[Omar] open needs an invite to join.");
        has(harness.run("Olga /team open"), "[Olga] Anyone may now join your team.");
        has(harness.run("Omar /team join open"), "[Olga] Omar joined the team.");
        has(harness.run("Omar /team join nope"), "[Omar] You are already in a team.");
    }

    @Test
    void leavingPromotesAnHeirAndTheLastOneDeletesTheTeam() {
        team("heirs", "Hal", "Hugo");
        // The notice goes to Hugo, the one member left, who is then shown as owner.
        has(harness.run("Hal /team leave"), "[Hugo] Hal left the team.");
        has(harness.run("Hugo /team info"), "[Hugo] - Hugo owner, online");
        // After the last member leaves, the team is gone and Hugo belongs to none.
        has(harness.run("Hugo /team leave", "Hugo /team info heirs"), "[Hugo] You are not in a team.");
    }

    @Test
    void officersKickMembersTheyOutrank() {
        team("kicks", "Kai", "Kit", "Kev");
        // After the promotion Kit is officer, Kai owner and Kev member, which sets up the three
        // kick cases.
        harness.run("Kai /team promote Kit");
        has(harness.run("Kev /team kick Kit"), "[Kev] You must be at least officer for this.");
        has(harness.run("Kit /team kick Kai"), "[Kit] You cannot do that to Kai.");
        // A kick tells both the kicked player and the rest of the team who did it.
        List<String> out = harness.run("Kit /team kick Kev");
        has(out, "[Kev] You were kicked from kicks.");
        has(out, "[Kai] Kev was kicked by Kit.");
    }

    @Test
    void theOwnerPromotesDemotesAndTransfers() {
        team("roles", "Rob", "Ria");
        // The rank change is announced to the team, so Ria sees her own new rank.
        has(harness.run("Rob /team promote Ria"), "[Ria] Ria is now an officer.");
        has(harness.run("Rob /team demote Ria"), "[Ria] Ria is now a member.");
        has(harness.run("Ria /team promote Rob"), "[Ria] You must be at least owner for this.");
        // A transfer only asks first; ownership changes once Rob confirms with the token from this
        // output.
        List<String> ask = harness.run("Rob /team transfer Ria");
        has(ask, "[Rob] Hand roles over to Ria?");
        has(harness.run("Rob /sbconfirm " + token(ask)), "[Ria] Ria now owns the team.");
        has(harness.run("Ria /team info"), "[Ria] - Ria owner, online");
    }

    @Test
    void theOwnerDisbandsAfterConfirming() {
        team("ends", "Eda", "Eli");
        List<String> ask = harness.run("Eda /team disband");
        has(ask, "[Eda] Disband ends for good?");
        // Confirming tells the remaining member, and Eli is teamless afterwards.
        has(harness.run("Eda /sbconfirm " + token(ask)), "[Eli] The team ends was disbanded.");
        has(harness.run("Eli /team info"), "[Eli] You are not in a team.");
    }

    @Test
    void showsTeamInfoAndTheList() {
        team("infos", "Ida", "Ike");
        List<String> out = harness.run("Ike /team info", "Ike /team list");
        // The header shows members over max-size, here 2 of the configured 3.
        has(out, "[Ike] --- infos (2/3) ---");
        has(out, "[Ike] - Ida owner, online");
        has(out, "[Ike] - infos (2)");
    }

    @Test
    void teamChatReachesMembersAndTogglesTheMode() {
        team("talk", "Tia", "Ted");
        harness.run("join Tom");
        // Tom is online but not in talk, so no line of this output may go to him.
        List<String> out = harness.run("Tia /tc hi");
        has(out, "[Ted] [talk] Tia: hi");
        assertTrue(out.stream().noneMatch(l -> l.startsWith("[Tom]")), () -> String.join("\n", out));
        has(harness.run("Ted /team chat"), "[Ted] Your chat now goes to your team.");
        // With chat mode on, Ted's plain chat goes to the team rather than to everyone.
        has(harness.run("Ted say psst"), "[Tia] [talk] Ted: psst");
        has(harness.run("Tom /tc hi"), "[Tom] You are not in a team.");
    }

    @Test
    void theTeamIsToldWhenAMemberQuits() {
        team("quits", "Qin", "Quy");
        has(harness.run("quit Quy"), "[Qin] Quy went offline.");
    }
}
