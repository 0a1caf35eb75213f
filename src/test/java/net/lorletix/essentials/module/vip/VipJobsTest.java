/*
 * Runs the VIP module through one shared StandInHarness driven by text lines. A line led by a
 * player name runs a command as that player, and a bare slash line runs it from the console. Lines
 * such as join, tick, perm and quit act on the simulated server. Each call returns the chat lines
 * it produced, which has checks. The harness is built once over a temp folder with a vip.yml whose
 * check-interval is 1s. Because its state carries across tests, each test uses its own player
 * name. Results that land later are polled with until or again instead of being read once.
 */
package net.lorletix.essentials.module.vip;

import static net.lorletix.essentials.StandInHarness.has;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.lorletix.essentials.StandInHarness;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VipJobsTest {

    /**
     * Static so that JUnit makes one folder for the whole class, which matches the single static
     * harness that lives in it.
     */
    @TempDir
    static File root;
    /**
     * Created in start and closed in stop. Grants, permissions and players made by one test stay
     * visible to later ones, which is why the tests never share a player name.
     */
    static StandInHarness h;

    @BeforeAll
    static void start() {
        // Only modules/vip.yml is given. The Basic, Magic and Epic tiers that the tests expect are
        // not declared here, so they come from the module's bundled set, as
        // vipListShowsEveryBundledTier checks.
        h = new StandInHarness(root, Map.of("modules/vip.yml", "config-version: 1\ncheck-interval: 1s\n"));
    }

    @AfterAll
    static void stop() {
        h.close();
    }

    /**
     * Advances 25 ticks after the join, so join-time handling has run before the test sends its
     * first command.
     */
    static void join(String name) {
        h.run("join " + name, "tick 25");
    }

    /** Runs the lines, then lets real ticks pass until a line contains want (grants are stored in the background). */
    static List<String> until(String want, String... lines) {
        // Copied into an ArrayList so the output of each later wait can be appended to it.
        List<String> out = new ArrayList<>(h.run(lines));
        try {
            // At most 60 one-tick waits. If want never shows, the gathered output is still
            // returned, and the caller's has check then fails with the full output. For example,
            // if "Gave" shows after the third wait, the loop stops there.
            for (int i = 0; i < 60 && out.stream().noneMatch(l -> l.contains(want)); i++) out.addAll(h.waitTicks(1));
        } catch (InterruptedException e) {
            // Wrapped as unchecked so callers and tests need not declare InterruptedException.
            throw new IllegalStateException(e);
        }
        return out;
    }

    /** Runs line again until it prints want (a grant is reloaded in the background). */
    static List<String> again(String want, String line) {
        // Unlike until, out is replaced on every round, so only the last run of line is returned.
        List<String> out = h.run(line);
        try {
            for (int i = 0; i < 60 && out.stream().noneMatch(l -> l.contains(want)); i++) {
                // The wait's own output is dropped; only what the rerun prints is checked.
                h.waitTicks(1);
                out = h.run(line);
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    @Test
    void vipMenuShowsTiersAndDetails() {
        join("MenuV");
        // Expects the three tiers in slots 21 to 23, each with its own icon.
        has(h.run("MenuV /vip"), "[MenuV] menu: VIP ranks", "[MenuV]   slot 21: IRON_INGOT x1 \"Basic\"",
                "[MenuV]   slot 22: GOLD_INGOT x1 \"Magic\"", "[MenuV]   slot 23: DIAMOND x1 \"Epic\"");
        // Slot 22 is Magic. Its 0.75x kit cooldown is also shown as a 25% change, since 1 - 0.75 =
        // 0.25.
        has(h.run("MenuV click 22"), "[MenuV] VIP Magic", "[MenuV] - Homes: 5", "[MenuV] - Kit cooldowns: 0.75x (25% change)");
    }

    @Test
    void vipGiveGrantsATierForATime() {
        join("GiveV");
        // One give prints three lines: a confirmation to the console, a notice to the target, and
        // a line announcing the new rank.
        has(until("Gave", "/vip give GiveV magic 30d"), "[console] Gave VIP Magic to GiveV.",
                "[GiveV] You are now Magic for 30d. Thank you!", "[GiveV] GiveV became Magic!");
        // An id that no tier has is refused by name, and no grant is made.
        has(h.run("/vip give GiveV gold"), "[console] Unknown VIP tier gold.");
        has(h.run("/vip give GiveV"), "[console] Usage: /vip give <player> <tier> [duration]");
        // A player without the give node is refused, and the message names that node.
        has(h.run("GiveV /vip give GiveV epic"), "[GiveV] You do not have permission (shadowessentials.command.vip.give).");
    }

    @Test
    void vipTakeEndsTheGrant() {
        join("TakeV");
        // Waits for "Gave" so the grant exists before the take is sent.
        until("Gave", "/vip give TakeV basic");
        has(until("Took", "/vip take TakeV basic"), "[console] Took VIP Basic from TakeV.");
        // Polled because info can still show the old grant for a few ticks after the take.
        has(again("No VIP", "TakeV /vip info"), "[TakeV] No VIP rank.");
        has(h.run("TakeV /vip take TakeV basic"), "[TakeV] You do not have permission (shadowessentials.command.vip.take).");
    }

    @Test
    void vipInfoListsHeldTiers() {
        join("InfoV");
        has(h.run("InfoV /vip info"), "[InfoV] No VIP rank.");
        until("Gave", "/vip give InfoV magic 30d");
        // Only Magic was given, yet Basic also shows as permanent, as with tier permissions. The
        // 30d grant already reads 29d23h, because a few seconds have passed and the remainder
        // shows whole days and hours.
        has(again("Basic", "InfoV /vip info"), "[InfoV] VIP ranks:", "[InfoV] - Magic (29d23h)",
                "[InfoV] - Basic (permanent)");
        // The console may name any player and gets the same tier lines.
        has(h.run("/vip info InfoV"), "[console] - Magic (29d23h)");
        // Naming another player needs the check node, even for a player who may view their own
        // ranks.
        has(h.run("InfoV /vip info Someone"), "[InfoV] You do not have permission (shadowessentials.command.vip.check).");
    }

    @Test
    void vipPerksListsEachTiersPerks() {
        join("PerkV");
        has(h.run("PerkV /vip perks"), "[PerkV] No VIP rank.");
        // A tier permission alone, with no /vip give, is enough for perks to list that tier.
        h.run("perm PerkV shadowessentials.vip.basic true");
        has(h.run("PerkV /vip perks"), "[PerkV] Your VIP perks:", "[PerkV] - Basic", "[PerkV]   homes.limit: 3",
                "[PerkV]   kits.cooldown-multiplier: x0.9");
    }

    @Test
    void vipListShowsEveryBundledTier() {
        // Tiers are listed with their ids and weights of 10, 20 and 30, ascending from Basic to
        // Epic.
        has(h.run("/vip list"), "[console] VIP tiers:", "[console] - Basic (id basic, weight 10)",
                "[console] - Magic (id magic, weight 20)", "[console] - Epic (id epic, weight 30)");
    }

    @Test
    void lapsedGrantsEndOnTheTimerAndAtJoin() throws InterruptedException {
        join("EndV");
        until("Gave", "/vip give EndV basic 1s");
        // First path: the player stays online, and the periodic check ends the 1s grant while
        // ticks pass.
        has(until("expired", "tick 30"), "[EndV] Your Basic rank has expired.");
        has(h.run("EndV /vip info"), "[EndV] No VIP rank.");
        until("Gave", "/vip give EndV basic 1s");
        // Second path: the player leaves before the 1s grant runs out.
        h.run("quit EndV");
        // Real time, not ticks: 1100 ms puts the player past the 1s end while offline.
        Thread.sleep(1100);
        // The lapse is only reported when EndV joins again.
        has(until("expired", "join EndV"), "[EndV] Your Basic rank has expired.");
    }

    @Test
    void aTierPermissionGivesTheTierAndItsParents() {
        join("PermV");
        h.run("perm PermV shadowessentials.vip.epic true");
        // Epic brings Magic and Basic with it, all shown as permanent because they come from the
        // permission.
        has(h.run("PermV /vip info"), "[PermV] - Epic (permanent)", "[PermV] - Magic (permanent)", "[PermV] - Basic (permanent)");
    }

    @Test
    void perksRaiseHomesAndShortenKitCooldownsAndWarmups() {
        join("EffV");
        h.run("perm EffV shadowessentials.vip.magic true");
        // Four homes first, so the fifth reaches the cap.
        for (String home : List.of("a", "b", "c", "d")) h.run("EffV /sethome " + home);
        // A cap of 5 matches Magic's "Homes: 5" from the menu details.
        has(h.run("EffV /sethome e"), "[EffV] Home e set (5/5).");
        h.run("EffV /kit daily");
        // The second claim is refused and reports the remaining cooldown.
        List<String> kit = h.run("EffV /kit daily");
        // 18h is 0.75 of a 24h cooldown. 17h59m is also accepted, because time passes between the
        // two claims and the remainder can round down.
        assertTrue(kit.stream().anyMatch(l -> l.matches("\\[EffV] You can use this kit again in (18h|17h59m)\\.")),
                () -> String.join("\n", kit));
        has(h.run("EffV /spawn"), "[EffV] Teleporting in 1s. Do not move.");
    }
}
