/*
 * Tests the spawner module on a shared server running default settings. A second, separate startup
 * in its own folder loads an empty plug-in under another spawner plug-in's name, and its startup
 * lines are kept to show the module steps aside. The remaining tests use the main server: giving
 * items only to ops, placed spawners keeping their mob, retyping the looked-at spawner, Silk Touch
 * pickup, and explosions before and after the config file is edited and reloaded.
 */
package net.lorletix.essentials.module.spawner;

import static net.lorletix.essentials.StandInHarness.has;
import static net.lorletix.essentials.StandInHarness.line;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import net.lorletix.essentials.StandInHarness;

import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SpawnerJobsTest {

    @TempDir
    static File root;
    static StandInHarness harness;
    /**
     * Startup output from the second server, read only by the stand-aside test.
     */
    static List<String> beside;

    /** A spawner plug-in the module stands aside for. */
    public static class FakeSilkSpawners extends JavaPlugin {
    }

    @BeforeAll
    static void start() throws IOException {
        // The second server runs first, in a subfolder of root, so its files stay apart from the
        // main harness's data folder.
        beside = StandInHarness.beside(new File(root, "beside"), "SilkSpawners", FakeSilkSpawners.class);
        // No config map is passed, so the module writes and uses its default spawner.yml, which
        // the explosion test later edits.
        harness = new StandInHarness(root);
    }

    @Test
    void standsAsideForASpawnerPluginLoadedAfterIt() {
        // Only the second server has the other plug-in, which is why the main server's spawner
        // commands still work in every other test.
        line(beside, "Spawners: SilkSpawners is installed and handles spawners, so this module stands aside.");
    }

    @AfterAll
    static void stop() {
        harness.close();
    }

    @Test
    void givesSpawnerItems() {
        harness.run("join Gus");
        // Before op the command is hidden, and the same request then succeeds once Gus is op.
        has(harness.run("Gus /spawner zombie 2"), "[Gus] Unknown command: spawner");
        List<String> out = harness.run("op Gus", "Gus /spawner zombie 2", "inv Gus");
        has(out, "[Gus] Given 2x Zombie spawner.");
        // The stack of two lands in slot 0 and carries the mob in its display name.
        has(out, "[inv Gus] slot 0: SPAWNER x2 \"Zombie Spawner\"");
        has(harness.run("Gus /spawner dragonfly"), "[Gus] Unknown mob: dragonfly");
        has(harness.run("Gus /spawner"), "[Gus] Usage: /spawner <mob> [amount] or /spawner set <mob>");
    }

    @Test
    void placingKeepsTheStoredMobAndSetRetypesIt() {
        // Pam gets a cow spawner and stands beside 10, 64, 10 before placing.
        harness.run("join Pam", "op Pam", "Pam /spawner cow", "tick 6", "Pam tp world 10.5 64 12.5");
        // The block query shows the material followed by the stored mob, so COW proves the item's
        // mob passed to the placed block.
        has(harness.run("Pam place 10 64 10 SPAWNER", "block 10 64 10"), "[block] world 10 64 10: SPAWNER COW");
        // Hitting the block first makes it the target that /spawner set retypes.
        has(harness.run("Pam hit 10 64 10", "Pam /spawner set skeleton", "block 10 64 10"), "[block] world 10 64 10: SPAWNER SKELETON");
        // Hitting a block that is not a spawner gives the set command nothing to retype.
        has(harness.run("Pam hit 12 63 12", "Pam /spawner set pig"), "[Pam] Look at a spawner.");
    }

    @Test
    void breakingWithSilkTouchPicksTheSpawnerUp() {
        // One stack of three pig spawners supplies all three placements.
        harness.run("join Sil", "op Sil", "Sil /spawner pig 3", "Sil place 14 64 10 SPAWNER", "Sil place 16 64 10 SPAWNER",
                "Sil place 18 64 10 SPAWNER", "Sil hold DIAMOND_PICKAXE");
        has(harness.run("Sil break 14 64 10"), "[Sil] You need a Silk Touch tool to pick up spawners.");
        // After enchanting, the broken spawner drops at the block centre: 16, 64, 10 plus 0.5 on
        // each axis gives 16.5, 64.5, 10.5.
        List<String> out = harness.run("Sil /enchant silk_touch 1", "Sil break 16 64 10", "entities");
        has(out, "[Sil] You picked up a Pig spawner.");
        assertTrue(out.stream().anyMatch(l -> l.contains(" ITEM world 16.5 64.5 10.5")), () -> String.join("\n", out));
        // Nia is never opped, so Nia's break shows what happens without the pickup right.
        harness.run("join Nia", "Nia hold DIAMOND_PICKAXE");
        // Nia's break still removes the block (AIR), but no spawner item may appear at 18.5.
        List<String> denied = harness.run("Nia break 18 64 10", "block 18 64 10", "entities");
        has(denied, "[block] world 18 64 10: AIR");
        assertTrue(denied.stream().noneMatch(l -> l.contains(" ITEM world 18.5")), () -> String.join("\n", denied));
    }

    @Test
    void explosionsSpareSpawnersOrDropThem() throws Exception {
        harness.run("join Exa", "op Exa", "Exa /spawner creeper", "Exa place 20 64 20 SPAWNER");
        // The spawner survives while the block under it becomes AIR, which shows the explosion did
        // break nearby blocks.
        List<String> out = harness.run("explode 20 64 20", "block 20 64 20", "block 20 63 20");
        has(out, "[block] world 20 64 20: SPAWNER CREEPER");
        has(out, "[block] world 20 63 20: AIR");
        java.nio.file.Path file = new File(harness.dataFolder, "modules/spawner.yml").toPath();
        // This rewrites the data folder's spawner.yml in place. It relies on the default file
        // containing exactly "explosions-drop: false". If that text differs, the replace changes
        // nothing and the later AIR check fails.
        java.nio.file.Files.writeString(file, java.nio.file.Files.readString(file).replace("explosions-drop: false", "explosions-drop: true"));
        // Reloading only the spawner module picks up the edited file before the second explosion,
        // which now removes the spawner and drops it at 20.5, 64.5, 20.5.
        List<String> dropped = harness.run("/se reload spawner", "explode 20 64 20", "block 20 64 20", "entities");
        has(dropped, "[block] world 20 64 20: AIR");
        assertTrue(dropped.stream().anyMatch(l -> l.contains(" ITEM world 20.5 64.5 20.5")), () -> String.join("\n", dropped));
    }
}
