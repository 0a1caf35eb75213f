/*
 * Drives the NPC module through harness commands: creating, editing, listing and removing
 * mannequin NPCs, running their click actions, and respawning one already stored in npcs.yml. Each
 * test uses a fresh operator that admin places at its own x, so NPCs of different tests stand
 * apart. NPCs are found by reading the entities listing through npc and idOf. Removal goes through
 * a confirm prompt, and its code is read back from the harness log.
 */
package net.lorletix.essentials.module.npc;

import static net.lorletix.essentials.StandInHarness.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import net.lorletix.essentials.StandInHarness;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NpcJobsTest {

    @TempDir
    static File root;
    static StandInHarness h;

    // An NPC saved before the start.
    static final String NPCS = """
            npcs:
              sentry:
                world: world
                x: 300.5
                y: 64
                z: 0.5
                name: Sentry
                right-click: ["message:<gold>Halt"]
            """;

    @BeforeAll
    static void start() {
        // npcs.yml is seeded before the harness starts, which lets the last test see the sentry
        // spawn without any command.
        h = new StandInHarness(root, Map.of("npcs.yml", NPCS));
        h.run("tick 10");
    }

    @AfterAll
    static void stop() {
        h.close();
    }

    /**
     * Joins, ops, waits ten ticks and moves the player to x on the z 0 row; /npc create and move
     * take the player's spot from there.
     */
    static void admin(String name, int x) {
        h.run("join " + name, "op " + name, "tick 10", name + " tp world " + x + " 64 0");
    }

    /** The entity line of the NPC showing this name, or "". */
    static String npc(String name) {
        // Picks the first entity line of type MANNEQUIN that ends with the name in quotes; an
        // absent NPC gives "".
        return h.run("entities").stream().filter(l -> l.contains(" MANNEQUIN ") && l.endsWith("\"" + name + "\""))
                .findFirst().orElse("");
    }

    static String idOf(String name) {
        // The id is the second word of that line. The name must belong to some NPC: for "" the
        // split yields one element, and asking for index 1 throws.
        return npc(name).split(" ")[1];
    }

    @Test
    void createPutsAMannequinHereAndSavesIt() throws IOException {
        admin("Maker", 0);
        has(h.run("Maker /npc create guide Guide"), "[Maker] NPC guide created: Guide",
                "[Maker] Add click actions with /npc action guide <left|right> <action>.");
        // The NPC stands where Maker stood, at 0 64 0.
        assertTrue(npc("Guide").contains("world 0.0 64.0 0.0"), npc("Guide"));
        // The new NPC is written to npcs.yml at once.
        assertTrue(Files.readString(new File(h.dataFolder, "npcs.yml").toPath()).contains("guide:"));
        has(h.run("Maker /npc create guide Again"), "[Maker] An NPC named guide already exists.");
        // The dot in bad.id falls outside the allowed characters, so the id is refused.
        has(h.run("Maker /npc create bad.id"), "[Maker] Invalid id bad.id: use 1-32 of a-z, 0-9, _ and -.");
        h.run("join Visitor", "tick 10");
        // Visitor is not opped and sees /npc as an unknown command.
        has(h.run("Visitor /npc list"), "[Visitor] Unknown command: npc");
    }

    @Test
    void skinNameMovePoseLookAndPermissionAreEdited() {
        admin("Editor", 40);
        h.run("Editor /npc create ed Ed");
        has(h.run("Editor /npc skin ed Notch"), "[Editor] Skin of ed set to Notch.");
        has(h.run("Editor /npc name ed Edward", "tick 2"), "[Editor] Name of ed set to Edward.");
        // After two ticks the entity is found under its new name.
        assertFalse(npc("Edward").isEmpty());
        h.run("Editor tp world 45 64 0");
        has(h.run("Editor /npc move ed", "tick 2"), "[Editor] NPC ed moved to you.");
        // After move, the NPC stands at Editor's spot at x 45.
        assertTrue(npc("Edward").contains("world 45.0 64.0 0.0"), npc("Edward"));
        h.run("Editor tp world 50 64 0");
        has(h.run("Editor /npc tp ed"), "[Editor] Teleported to NPC ed.");
        has(h.run("Editor /npc look ed"), "[Editor] NPC ed no longer looks at players.");
        has(h.run("Editor /npc pose ed sleeping"), "[Editor] Pose of ed set to sleeping.");
        // The typed pose is echoed in upper case, followed by the list of poses, which is checked
        // only by its prefix.
        assertTrue(h.run("Editor /npc pose ed flying").stream().anyMatch(l -> l.startsWith("[Editor] Unknown pose FLYING. Poses: ")));
        has(h.run("Editor /npc permission ed npc.ed"), "[Editor] Permission of ed set to npc.ed.");
        has(h.run("Editor /npc name nope X"), "[Editor] Unknown NPC: nope");
    }

    @Test
    void actionsAreAddedListedAndCleared() {
        admin("Scripter", 80);
        h.run("Scripter /npc create sc");
        has(h.run("Scripter /npc actions sc"), "[Scripter] NPC sc has no click actions.");
        has(h.run("Scripter /npc action sc right warp:hub"), "[Scripter] Right-click action added to sc: warp:hub");
        has(h.run("Scripter /npc action sc left message:Hi"), "[Scripter] Left-click action added to sc: message:Hi");
        // up is neither left nor right, so the usage line comes back.
        has(h.run("Scripter /npc action sc up message:Hi"), "[Scripter] Usage: /npc action <id> <left|right> <action>");
        // Right was added before left, yet left is listed first.
        has(h.run("Scripter /npc actions sc"), "[Scripter] Click actions of sc:", "[Scripter] - Left-click: message:Hi",
                "[Scripter] - Right-click: warp:hub");
        has(h.run("Scripter /npc clear sc left"), "[Scripter] Left-click actions of sc cleared.");
        // With no side given, the actions of both sides are cleared.
        has(h.run("Scripter /npc clear sc"), "[Scripter] All actions of sc cleared.");
    }

    @Test
    void clicksRunTheActionsWithPermissionAndRateLimitAndDoNoHarm() throws InterruptedException {
        admin("Owner", 120);
        h.run("Owner /npc create door Door", "Owner /npc action door right message:Welcome <player>",
                "Owner /npc action door left message:Ouch", "Owner /npc permission door npc.door");
        h.run("join Knocker", "tick 10", "Knocker tp world 121 64 0");
        String door = idOf("Door");
        // Knocker lacks npc.door, so the click is refused with the denial message.
        has(h.run("Knocker interact " + door), "[Knocker] You may not use this NPC.");
        h.run("perm Knocker npc.door true");
        h.waitTicks(6);
        List<String> out = h.run("Knocker interact " + door, "Knocker interact " + door);
        // Two clicks in one batch yield exactly one welcome; the second is held back by the rate
        // limit. <player> is filled with the clicker's name.
        assertEquals(1, out.stream().filter("[Knocker] Welcome Knocker"::equals).count(), String.join("\n", out));
        h.waitTicks(6);
        // Attacking counts as the left click, so the left action runs.
        has(h.run("Knocker attack " + door), "[Knocker] Ouch");
        // The hit left the NPC standing.
        assertFalse(npc("Door").isEmpty());
    }

    @Test
    void removeAsksFirstAndListAndSweepReport() {
        admin("Keeper", 160);
        h.run("Keeper /npc create gone Gone");
        List<String> list = h.run("Keeper /npc list");
        // With no skin set, the list shows - for it, and the position is given in whole blocks.
        assertTrue(list.contains("[Keeper] - gone Gone at world 160, 64, 0, skin -"), String.join("\n", list));
        // Nothing stray exists yet, so the sweep reports zero.
        has(h.run("Keeper /npc sweep"), "[Keeper] Removed 0 stray NPC entities in world.");
        has(h.run("Keeper /npc remove gone"), "[Keeper] Remove NPC gone?");
        // Takes the last line in the whole log holding a {/sbconfirm code} button, so an older
        // prompt is never reused, and keeps just the code word.
        String code = h.all().stream().filter(l -> l.contains("{/sbconfirm ")).reduce((a, b) -> b).orElseThrow()
                .replaceAll(".*\\{/sbconfirm (\\w+)}.*", "$1");
        has(h.run("Keeper /sbconfirm " + code, "tick 2"), "[Keeper] NPC gone removed.");
        // Two ticks after confirming, the entity is gone.
        assertTrue(npc("Gone").isEmpty());
    }

    @Test
    void savedNpcsSpawnAfterStartAndFaceTheNearestPlayer() {
        // Past the first NPC tick (60 ticks in), which spawns what is missing.
        h.run("join Watcher", "tick 10", "Watcher tp world 303 64 0.5", "tick 60");
        // Watcher stands 2.5 blocks east of the saved spot at x 300.5, after the spawn tick has
        // passed.
        String sentry = npc("Sentry");
        assertTrue(sentry.contains("world 300.5 64.0 0.5"), sentry);
        // The saved right-click action sends the message Halt.
        has(h.run("Watcher interact " + idOf("Sentry")), "[Watcher] Halt");
        // A player due east: yaw -90.
        Entity entity = Bukkit.getWorld("world").getEntities().stream()
                .filter(e -> e.getLocation().getX() == 300.5 && e.getType().name().equals("MANNEQUIN")).findFirst().orElseThrow();
        // The mannequin at x 300.5 has turned toward Watcher, allowing half a degree of slack.
        assertEquals(-90f, entity.getLocation().getYaw(), 0.5f);
    }
}
