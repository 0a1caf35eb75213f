/*
 * Tests warp creation, editing, deletion, permissions and the warps menu through one shared
 * StandInHarness. The harness is started with config.yml set so that, with no economy plug-in, a
 * warp cost is refused. An opped Admin joins once in start and creates every warp. Test players
 * join through join, which lets them skip the teleport warmup so a "tick 2" is enough for them to
 * arrive. at reads positions from the harness's entities listing. Warps outlive a test, so each
 * test deletes the ones it made.
 */
package net.lorletix.essentials.module.warp;

import static net.lorletix.essentials.StandInHarness.has;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.lorletix.essentials.StandInHarness;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WarpsJobsTest {

    /**
     * Static so that JUnit makes one folder for the whole class, which the static harness uses.
     */
    @TempDir
    static File root;
    static StandInHarness h;

    @BeforeAll
    static void start() {
        // Without an economy plug-in a cost is refused rather than waived.
        h = new StandInHarness(root, Map.of("config.yml", "economy:\n  free-when-missing: false\n"));
        // Admin is opped, which lets it run the staff commands that
        // warpStaffCommandsAreRefusedToPlayers shows plain players cannot.
        h.run("join Admin", "op Admin", "tick 10");
    }

    @AfterAll
    static void stop() {
        h.close();
    }

    /** Joins a player who skips the warmup, once the first-join teleport has passed. */
    static void join(String name) {
        h.run("join " + name, "perm " + name + " shadowessentials.bypass.tp-warmup true", "tick 10");
    }

    static String at(String name) {
        // Finds the entity line ending in the quoted name, so "Admin" does not match a line for
        // "XAdmin". It returns "" when no line matches, so a caller's contains check fails instead
        // of throwing.
        return h.run("entities").stream().filter(l -> l.endsWith("\"" + name + "\"")).findFirst().orElse("");
    }

    @Test
    void setwarpCreatesAndMovesAWarp() {
        h.run("Admin tp world 40 64 40");
        // The warp is made at Admin's current spot, 40 64 40.
        has(h.run("Admin /setwarp farm trade"), "[Admin] Warp farm created in category trade.");
        // /setwarp on an existing name with no category moves it to 41 64 41. The /warp and two
        // ticks then show Admin landing at the new spot.
        h.run("Admin tp world 41 64 41", "Admin /setwarp farm", "Admin /warp farm", "tick 2");
        assertTrue(at("Admin").contains("world 41.0 64.0 41.0"));
        // Deleted from the console, which needs no confirmation, so later tests start without
        // farm.
        h.run("/delwarp farm");
    }

    @Test
    void warpNeedsItsPermission() {
        h.run("Admin tp world 30 64 30", "Admin /setwarp mine");
        join("GoB");
        // Without shadowessentials.warp.mine the warp is refused, although it exists.
        has(h.run("GoB /warp mine"), "[GoB] You cannot use warp mine.");
        h.run("perm GoB shadowessentials.warp.mine true");
        has(h.run("GoB /warp mine", "tick 2"), "[GoB] Welcome to mine.");
        assertTrue(at("GoB").contains("world 30.0 64.0 30.0"));
        // An unknown name gets its own message, distinct from a refusal.
        has(h.run("GoB /warp nope"), "[GoB] Unknown warp nope.");
        h.run("/delwarp mine");
    }

    @Test
    void warpsMenuTeleportsAllowedAndGreysLocked() {
        h.run("Admin tp world 20 64 20", "Admin /setwarp aa", "Admin /setwarp bb");
        join("MenuB");
        h.run("perm MenuB shadowessentials.warp.aa true");
        // The warp GoB may use shows as ENDER_PEARL and the locked one as GRAY_DYE, in slots 10
        // and 11.
        has(h.run("MenuB /warps"), "[MenuB] menu: Warps", "[MenuB]   slot 10: ENDER_PEARL x1 \"aa\"",
                "[MenuB]   slot 11: GRAY_DYE x1 \"bb\"");
        // A locked warp is refused from the menu too, not only by /warp.
        has(h.run("MenuB click 11"), "[MenuB] You cannot use warp bb.");
        h.run("MenuB click 10", "tick 2");
        assertTrue(at("MenuB").contains("world 20.0 64.0 20.0"));
        h.run("/delwarp aa", "/delwarp bb");
    }

    @Test
    void warpEditChangesAField() {
        h.run("Admin /setwarp shop");
        has(h.run("Admin /warp edit shop icon EMERALD"), "[Admin] Warp shop: icon set to EMERALD.");
        has(h.run("Admin /warps"), "[Admin]   slot 10: EMERALD x1 \"shop\"");
        // Closes the menu opened just above before the next command.
        h.run("Admin close");
        has(h.run("Admin /warp edit shop cost 50"), "[Admin] Warp shop: cost set to 50.");
        // An unknown field is refused, and the message lists the five fields that can be edited.
        has(h.run("Admin /warp edit shop colour red"),
                "[Admin] Could not edit warp shop. Fields: icon, permission, category, description, cost.");
        has(h.run("Admin /warp edit shop"), "[Admin] Usage: /warp edit <warp> <field> <value>");
        join("EditB");
        has(h.run("EditB /warp edit shop cost 1"),
                "[EditB] You do not have permission (shadowessentials.command.setwarp).");
        h.run("perm EditB shadowessentials.warp.shop true");
        // The cost of 50 set above is refused. The config in start turns off free use when no
        // economy is present.
        has(h.run("EditB /warp shop", "tick 2"), "[EditB] You need 50 for this.");
        h.run("/delwarp shop");
    }

    @Test
    void delwarpDeletesAtOnceFromTheConsoleAndAsksPlayers() {
        h.run("Admin /setwarp old", "Admin /setwarp older");
        List<String> ask = h.run("Admin /delwarp old");
        has(ask, "[Admin] Delete warp old?");
        // The prompt carries a confirm command in braces. group(1) keeps the leading slash so it
        // can be run as typed.
        Matcher yes = Pattern.compile("\\{(/sbconfirm [^ }]+)}").matcher(String.join("\n", ask));
        assertTrue(yes.find());
        has(h.run("Admin " + yes.group(1), "tick 2"), "[Admin] Warp old deleted.");
        // From the console, the same command deletes at once with no prompt.
        has(h.run("/delwarp older"), "[console] Warp older deleted.");
        has(h.run("Admin /warp old"), "[Admin] Unknown warp old.");
        // Deleting again reports the warp as unknown.
        has(h.run("/delwarp old"), "[console] Unknown warp old.");
    }

    @Test
    void warpStaffCommandsAreRefusedToPlayers() {
        join("PlainB");
        // Plain players get "Unknown command" rather than a permission message.
        has(h.run("PlainB /setwarp x"), "[PlainB] Unknown command: setwarp");
        has(h.run("PlainB /delwarp x"), "[PlainB] Unknown command: delwarp");
    }
}
