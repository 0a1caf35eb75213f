/*
 * Covers the home commands: /sethome with its limits and name check, /home, home icons, the /homes
 * menu, /delhome with confirmation, and loading homes at join. One server is shared by the class,
 * and each test uses its own player. Every player gets the tp-warmup bypass, so teleports complete
 * within "tick 2".
 */
package net.lorletix.essentials.module.home;

import static net.lorletix.essentials.StandInHarness.has;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.lorletix.essentials.StandInHarness;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HomesJobsTest {

    @TempDir
    static File root;
    static StandInHarness h;

    @BeforeAll
    static void start() {
        h = new StandInHarness(root);
    }

    @AfterAll
    static void stop() {
        h.close();
    }

    /** Joins a player who skips the warmup, once the first-join teleport has passed. */
    /** Joins and waits at the server's pace, so the homes that load off the main thread at join are in. */
    static void join(String name) {
        // The bypass removes the teleport warmup, and the 10-tick wait gives the homes time to
        // load. The InterruptedException is rethrown unchecked so callers need not declare it.
        h.run("join " + name, "perm " + name + " shadowessentials.bypass.tp-warmup true");
        try {
            h.waitTicks(10);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    static String at(String name) {
        // Returns the player's entity line, or "" so a contains check simply fails.
        return h.run("entities").stream().filter(l -> l.endsWith("\"" + name + "\"")).findFirst().orElse("");
    }

    /** Clicks the Yes button of the confirmation prompt in out. */
    static List<String> confirm(String name, List<String> out) {
        // Finds the first {/sbconfirm code} action and runs it as the player, then waits 2 ticks.
        Matcher yes = Pattern.compile("\\{(/sbconfirm [^ }]+)}").matcher(String.join("\n", out));
        assertTrue(yes.find(), () -> String.join("\n", out));
        return h.run(name + " " + yes.group(1), "tick 2");
    }

    @Test
    void sethomeSavesUpToTheLimit() {
        join("SetA");
        // The default limit is 1, shown as (1/1). Setting the same name again moves the home
        // instead of counting against the limit.
        has(h.run("SetA /sethome base"), "[SetA] Home base set (1/1).");
        has(h.run("SetA /sethome base"), "[SetA] Home base moved here.");
        has(h.run("SetA /sethome other"), "[SetA] You have reached your limit of 1 home.");
        // limit.homes.3 raises the limit to 3.
        h.run("perm SetA shadowessentials.limit.homes.3 true");
        has(h.run("SetA /sethome other"), "[SetA] Home other set (2/3).");
        has(h.run("SetA /sethome bad!name"), "[SetA] bad!name is not a valid home name.");
    }

    @Test
    void homeTeleportsToTheNamedHome() {
        join("GoA");
        has(h.run("GoA /home"), "[GoA] You have no homes yet. Use /sethome.");
        h.run("GoA tp world 25 64 25", "GoA /sethome base", "GoA tp world 0 64 0");
        // The teleport completes within the following ticks, so the position check comes after
        // "tick 2".
        has(h.run("GoA /home base", "tick 2"), "[GoA] Welcome to base.");
        assertTrue(at("GoA").contains("world 25.0 64.0 25.0"));
        has(h.run("GoA /home nope"), "[GoA] You have no home called nope.");
    }

    @Test
    void homeIconTakesTheHeldItem() {
        join("IconA");
        h.run("IconA /sethome base", "IconA hold DIAMOND");
        has(h.run("IconA /home icon base"), "[IconA] Icon of home base set to DIAMOND.");
        // Slot 22 of the menu shows the home with its new icon.
        has(h.run("IconA /homes"), "[IconA]   slot 22: DIAMOND x1 \"base\"");
        h.run("IconA close", "IconA hold AIR");
        // An empty hand resets the icon to the default.
        has(h.run("IconA /home icon base"), "[IconA] Icon of home base set to the default icon.");
        has(h.run("IconA /home icon"), "[IconA] Usage: /home icon <name> (hold the item to use, or an empty hand to reset)");
    }

    @Test
    void homesMenuTeleportsOnClickAndAsksBeforeDeleting() {
        join("MenuA");
        h.run("MenuA tp world -25 64 -25", "MenuA /sethome base", "MenuA tp world 0 64 0");
        has(h.run("MenuA /homes"), "[MenuA] menu: Your homes", "[MenuA]   slot 22: RED_BED x1 \"base\"");
        // A left click teleports, while the right click below asks to delete instead.
        has(h.run("MenuA click 22", "tick 2"), "[MenuA] Welcome to base.");
        assertTrue(at("MenuA").contains("world -25.0 64.0 -25.0"));
        h.run("MenuA /homes");
        List<String> ask = h.run("MenuA click 22 right");
        has(ask, "[MenuA] Delete your home base?");
        // Confirming deletes the home and reopens the menu.
        has(confirm("MenuA", ask), "[MenuA] Home base deleted.", "[MenuA] menu: Your homes");
    }

    @Test
    void delhomeDeletesAfterConfirmation() {
        join("DelA");
        h.run("DelA /sethome base");
        List<String> ask = h.run("DelA /delhome base");
        has(ask, "[DelA] Delete your home base?");
        // Until confirmed, the home still exists and still works.
        has(h.run("DelA /home base"), "[DelA] Welcome to base.");
        has(confirm("DelA", ask), "[DelA] Home base deleted.");
        has(h.run("DelA /home base"), "[DelA] You have no home called base.");
        has(h.run("DelA /delhome"), "[DelA] Usage: /delhome <name>");
        has(h.run("DelA /delhome nope"), "[DelA] You have no home called nope.");
    }

    @Test
    void homesAreLoadedAtJoin() {
        join("LoadA");
        // Quitting and joining again makes the home come back from storage at join.
        h.run("LoadA tp world 15 64 15", "LoadA /sethome base", "quit LoadA");
        join("LoadA");
        has(h.run("LoadA /homes"), "[LoadA]   slot 22: RED_BED x1 \"base\"");
    }
}
