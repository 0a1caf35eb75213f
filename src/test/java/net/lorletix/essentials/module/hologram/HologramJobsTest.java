/*
 * Drives the hologram module through its /holo commands, its config file, an older storage file,
 * leaderboard lines and the registered HologramService. One server serves the whole class and
 * starts with three preset files. CONFIG defines a permission-gated hologram, a clickable one and
 * a board. STORED holds a hologram in the storage file, and BOARDS a leaderboard that refreshes
 * every 30 s. Each test uses its own names and x range so holograms do not overlap. Visibility is
 * read from the "entities" dump, where a text display line ends with its quoted text. All tests
 * write the same hologram.yml, so holograms made by one test remain for later ones.
 */
package net.lorletix.essentials.module.hologram;

import static net.lorletix.essentials.StandInHarness.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.lorletix.essentials.StandInHarness;
import net.lorletix.essentials.api.hologram.HologramService;

import org.bukkit.Location;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HologramJobsTest {

    @TempDir
    static File root;
    static StandInHarness h;

    /**
     * staff at x 400 shows only with holo.staff, and bell at 440 sends a message when clicked.
     * board at 480 mixes plain text, leaderboard ranks 1 to 2, the blink animation and a
     * per-player placeholder.
     */
    static final String CONFIG = """
            animations:
              blink:
                interval: 500ms
                frames: ["<gold>On", "<gray>Off"]
            holograms:
              staff:
                world: world
                x: 400.5
                y: 66
                z: 0.5
                lines: ["Staff only"]
                show-if: "permission:holo.staff"
              bell:
                world: world
                x: 440.5
                y: 66
                z: 0.5
                lines: ["Ring me"]
                click:
                  actions: ["message:<green>Ding"]
              board:
                world: world
                x: 480.5
                y: 66
                z: 0.5
                lines: ["Top", "leaderboard:first-join:1-2", "animation:blink", "Hi %player%"]
            """;

    // Written by an older version into the storage's holograms file.
    static final String STORED = """
            holograms:
              old:
                world: world
                x: 520.5
                y: 66
                z: 0.5
                lines: ["From the past"]
                click: "message:Old click"
            """;

    // Boards rebuild every 30 s (600 ticks), so a board has its rows soon.
    static final String BOARDS = """
            refresh: 30s
            boards:
              first-join:
                stat: first-join
                format: '<rank>. <name>'
            """;

    @BeforeAll
    static void start() {
        // Ten ticks let start-up finish before any test runs.
        h = new StandInHarness(root, Map.of("modules/hologram.yml", CONFIG, "data/holograms.yml", STORED,
                "modules/leaderboard.yml", BOARDS));
        h.run("tick 10");
    }

    @AfterAll
    static void stop() {
        h.close();
    }

    /**
     * Makes the player op and moves them to x on y 64. A hologram created there shows at y 65.5.
     */
    static void admin(String name, int x) {
        h.run("join " + name, "op " + name, "tick 10", name + " tp world " + x + " 64 0");
    }

    /** The entity lines a player sees (all with null) that end with this text. */
    static List<String> seen(String viewer, String text) {
        // A null viewer dumps every entity; a name dumps only what that player sees.
        return h.run(viewer == null ? "entities" : "entities " + viewer).stream()
                .filter(l -> l.endsWith("\"" + text + "\"")).toList();
    }

    /**
     * Joins the lines so the regex can match anywhere in the output and returns group 1. When
     * nothing matches, the assertion message shows the whole output.
     */
    static String id(List<String> out, String regex) {
        Matcher m = Pattern.compile(regex).matcher(String.join("\n", out));
        assertTrue(m.find(), () -> regex + " not in\n" + String.join("\n", out));
        return m.group(1);
    }

    @Test
    void createPutsTheTextAboveYouAndSavesIt() throws IOException {
        admin("Maker", 0);
        has(h.run("Maker /holo create hi <gold>Welcome", "tick 2"), "[Maker] Hologram hi created.");
        // The player stands at 0 64 0, and the text display sits 1.5 higher, at y 65.5.
        assertTrue(seen(null, "Welcome").stream().anyMatch(l -> l.contains("TEXT_DISPLAY world 0.0 65.5 0.0")), seen(null, "Welcome").toString());
        // Creating a hologram writes it into modules/hologram.yml.
        assertTrue(Files.readString(new File(h.dataFolder, "modules/hologram.yml").toPath()).contains("<gold>Welcome"));
        has(h.run("Maker /holo create hi Again"), "[Maker] A hologram named hi already exists.");
        h.run("join Nobody", "tick 10");
        // Without op the command is not known at all.
        has(h.run("Nobody /holo create no Text"), "[Nobody] Unknown command: holo");
    }

    @Test
    void linesAreAddedChangedInsertedAndRemoved() {
        admin("Liner", 40);
        h.run("Liner /holo create ln One");
        has(h.run("Liner /holo addline ln Three"), "[Liner] Line added to ln (2 lines).");
        has(h.run("Liner /holo insertline ln 2 Two"), "[Liner] Line added to ln (3 lines).");
        has(h.run("Liner /holo setline ln 3 Last"), "[Liner] Line changed in ln (3 lines).");
        has(h.run("Liner /holo removeline ln 1", "tick 2"), "[Liner] Line removed from ln (2 lines left).");
        assertFalse(seen(null, "Two").isEmpty());
        assertFalse(seen(null, "Last").isEmpty());
        // Line numbers start at 1 and are checked against the current count.
        has(h.run("Liner /holo setline ln 9 X"), "[Liner] No line 9; the hologram has 2 lines.");
        h.run("Liner /holo removeline ln 1");
        // After one more removal a single line is left, and the last line cannot be removed.
        has(h.run("Liner /holo removeline ln 1"), "[Liner] A hologram needs at least one line; delete it instead.");
    }

    @Test
    void moveBringsItAndTpTakesYou() {
        admin("Mover", 80);
        h.run("Mover /holo create mv Here");
        h.run("Mover tp world 90 64 0");
        has(h.run("Mover /holo movehere mv", "tick 2"), "[Mover] Hologram mv moved to you.");
        // movehere keeps the 1.5 offset, so the display lands at 90 65.5 0.
        assertTrue(seen(null, "Here").stream().anyMatch(l -> l.contains("world 90.0 65.5 0.0")), seen(null, "Here").toString());
        h.run("Mover tp world 95 64 5");
        has(h.run("Mover /holo tp mv"), "[Mover] Teleported to hologram mv.");
        // The player lands at y 65.8, 0.3 above the display's 65.5.
        assertTrue(seen(null, "Mover").get(0).contains("world 90.0 65.8 0.0"), seen(null, "Mover").toString());
    }

    @Test
    void listInfoAndNearShowHolograms() {
        admin("Browser", 120);
        h.run("Browser /holo create br First", "Browser /holo addline br Second");
        // info prints the position rounded to whole blocks, so 120.x 65.5 0.x shows as 120, 65, 0.
        has(h.run("Browser /holo info br"), "[Browser] --- Hologram br ---", "[Browser] Position: world 120, 65, 0",
                "[Browser] 1. First", "[Browser] 2. Second");
        // near 10 finds only br, and the braces hold the click action that teleports to it.
        has(h.run("Browser /holo near 10"), "[Browser] 1 hologram:", "[Browser] - br world 120, 65, 0 (2 lines) {/hologram tp br}");
        assertTrue(h.run("Browser /holo list").contains("[Browser] - br world 120, 65, 0 (2 lines) {/hologram tp br}"));
        h.run("Browser tp world 130 64 30");
        // From 130 64 30, br is about 31.6 blocks away (dx 10, dy 1, dz 30), which is outside 5.
        has(h.run("Browser /holo near 5"), "[Browser] No holograms within 5 blocks.");
        has(h.run("Browser /holo info nope"), "[Browser] Unknown hologram: nope");
    }

    @Test
    void copyLandsAtYouAndRenameKeepsTheLines() {
        admin("Copier", 160);
        h.run("Copier /holo create cp Copied");
        h.run("Copier tp world 165 64 0");
        // copy places cp2 at the player's current x 165, not at cp's x 160, as the info below
        // shows.
        has(h.run("Copier /holo copy cp cp2"), "[Copier] Hologram cp copied to cp2.");
        has(h.run("Copier /holo rename cp2 cp3"), "[Copier] Hologram cp2 renamed to cp3.");
        has(h.run("Copier /holo info cp3"), "[Copier] Position: world 165, 65, 0", "[Copier] 1. Copied");
        // Copying onto an existing name is refused.
        has(h.run("Copier /holo copy cp cp3"), "[Copier] A hologram named cp3 already exists.");
    }

    @Test
    void setChangesTheStyleAndRefusesUnknownOptions() {
        admin("Styler", 200);
        h.run("Styler /holo create st Big");
        has(h.run("Styler /holo set st scale 2"), "[Styler] scale of st set to 2.0.");
        // scale is stored as 2.0, and the other style values keep the defaults shown.
        has(h.run("Styler /holo info st"), "[Styler] Billboard center, scale 2.0, range 40, updates every 1s");
        has(h.run("Styler /holo set st bogus 1"), "[Styler] Unknown option: bogus");
        // "none" clears the option back to its default.
        has(h.run("Styler /holo set st scale none"), "[Styler] scale of st set to default.");
    }

    @Test
    void deleteAsksPlayersAndNotTheConsole() {
        admin("Deleter", 240);
        h.run("Deleter /holo create dl Gone", "Deleter /holo create dl2 Gone too");
        // A player's delete asks first and gives a {/sbconfirm code} click action.
        has(h.run("Deleter /holo delete dl"), "[Deleter] Delete hologram dl?");
        // Takes the first confirmation code found in all output so far.
        String code = id(h.all(), "\\{/sbconfirm (\\w+)\\}");
        has(h.run("Deleter /sbconfirm " + code, "tick 2"), "[Deleter] Hologram dl deleted.");
        // The console deletes at once, with no prompt.
        has(h.run("/holo delete dl2", "tick 2"), "[console] Hologram dl2 deleted.");
        // The filter matches "Gone" exactly, so this shows that dl's display is gone.
        assertTrue(seen(null, "Gone").isEmpty());
    }

    @Test
    void reloadRespawnsFromTheFile() {
        admin("Reloader", 280);
        h.run("Reloader /holo create rl Again", "tick 2");
        List<String> out = h.run("/holo reload", "tick 2");
        // The count is not fixed, since other tests may already have added holograms.
        assertTrue(out.stream().anyMatch(l -> l.matches("\\[console] Holograms reloaded: \\d+\\.")), String.join("\n", out));
        assertFalse(seen(null, "Again").isEmpty());
    }

    @Test
    void reloadReadsAHologramAddedToTheFileByHand() throws IOException {
        admin("Hand", 600);
        File file = new File(h.dataFolder, "modules/hologram.yml");
        // Inserts a flow-style entry right after the holograms: key, editing the file on disk
        // behind the module.
        Files.writeString(file.toPath(), Files.readString(file.toPath()).replace("holograms:\n",
                "holograms:\n  hand: {world: world, x: 600.5, y: 66, z: 0.5, lines: [\"By hand\"]}\n"));
        h.run("/holo reload", "tick 2");
        assertFalse(seen(null, "By hand").isEmpty());
    }

    @Test
    void animatedLeaderboardAndPerPlayerLinesAreShown() throws InterruptedException {
        h.run("join Dana", "join Eve", "tick 10", "Dana tp world 480 64 0", "Eve tp world 481 64 0");
        // Past two board rebuilds (the first stores the joins); the lines redraw on their interval.
        h.run("tick 1300");
        h.waitTicks(15);
        List<String> dana = h.run("entities Dana");
        assertTrue(dana.stream().anyMatch(l -> l.endsWith("\"Hi Dana\"")), String.join("\n", dana));
        assertTrue(dana.stream().noneMatch(l -> l.endsWith("\"Hi Eve\"")), String.join("\n", dana));
        // A "1. name" row must appear at the board's x 480.5.
        assertTrue(dana.stream().anyMatch(l -> l.matches(".*TEXT_DISPLAY world 480\\.5 .* \"1\\. \\w+\"")), String.join("\n", dana));
        // The animation line shows both frames over a couple of seconds.
        java.util.Set<String> frames = new java.util.HashSet<>();
        // Six samples 7 ticks apart span 42 ticks, about 2.1 s, which is several 500ms frame
        // changes. Each sample records the last field of the matching lines.
        for (int i = 0; i < 6; i++) {
            h.waitTicks(7);
            h.run("entities Dana").stream().filter(l -> l.endsWith("\"On\"") || l.endsWith("\"Off\"")).forEach(
                    l -> frames.add(l.substring(l.lastIndexOf(' ') + 1)));
        }
        assertTrue(frames.size() == 2, frames.toString());
    }

    @Test
    void showIfAndWorldDecideWhoSeesIt() {
        h.run("join Staffer", "join Visitor", "perm Staffer holo.staff true", "tick 10",
                "Staffer tp world 400 64 0", "Visitor tp world 401 64 0", "tick 30");
        assertFalse(seen("Staffer", "Staff only").isEmpty());
        assertTrue(seen("Visitor", "Staff only").isEmpty());
        // After a trip to the nether and back, the hologram must show again for Staffer.
        h.run("Staffer tp world_nether 400 64 0", "tick 2", "Staffer tp world 400 64 0", "tick 15");
        assertFalse(seen("Staffer", "Staff only").isEmpty());
    }

    @Test
    void clickingRunsTheClickActions() {
        h.run("join Ringer", "tick 10", "Ringer tp world 440 64 0", "tick 15");
        // The click target is the INTERACTION entity at bell's x 440.5, and its id is the number
        // in the dump.
        String box = id(h.run("entities"), "\\[entities] (\\d+) INTERACTION world 440\\.5");
        has(h.run("Ringer interact " + box), "[Ringer] Ding");
    }

    @Test
    void hologramsInTheOldStorageMoveIntoTheYml() throws IOException {
        h.run("join Archie", "tick 10", "Archie tp world 520 64 0", "tick 15");
        assertFalse(seen(null, "From the past").isEmpty());
        // The stored hologram must move into hologram.yml and out of the storage file, keeping its
        // old click action.
        assertTrue(Files.readString(new File(h.dataFolder, "modules/hologram.yml").toPath()).contains("From the past"));
        assertFalse(Files.readString(new File(h.dataFolder, "data/holograms.yml").toPath()).contains("From the past"));
        String box = id(h.run("entities"), "\\[entities] (\\d+) INTERACTION world 520\\.5");
        has(h.run("Archie interact " + box), "[Archie] Old click");
    }

    @Test
    void apiRemoveAllTakesOnlyTheIdsUnderItsPrefix() {
        // The service is taken from the server's ServicesManager registration.
        HologramService api = h.server.getServicesManager().getRegistration(HologramService.class).getProvider();
        Location at = new Location(h.server.getWorld("world"), 560.5, 66, 0.5);
        api.create("myplug:a", at, List.of("A"));
        api.create("myplugx:b", at, List.of("B"));
        // Only myplug:a counts. myplugx:b starts with "myplug" but is not under that prefix, so
        // remove still finds it and returns true.
        assertEquals(1, api.removeAll("myplug"));
        assertTrue(api.remove("myplugx:b"));
    }
}
