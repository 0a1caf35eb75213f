/*
 * Tests world management and server info commands through one shared StandInHarness, started with
 * a world.yml that sets rules for world, declares arena, and has killall ask before removing more
 * than 3 entities. Commands go through harness.run, while some tests reach the same simulated
 * server directly through Bukkit to set flight or spawn mobs. Worlds created by a test (keep, sky,
 * gone, rst, zoo) stay for the rest of the class, so each test uses its own names.
 * appliesWorldRulesAtStartAndReload rewrites world.yml on disk, and the change remains for later
 * tests.
 */
package net.lorletix.essentials.module.world;

import static net.lorletix.essentials.StandInHarness.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.lorletix.essentials.StandInHarness;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorldJobsTest {

    /**
     * Static so that JUnit makes one folder for the whole class. World folders are made under it,
     * as the delete test checks.
     */
    @TempDir
    static File root;
    static StandInHarness harness;

    @BeforeAll
    static void start() {
        // world gets hard difficulty, no PvP and a time fixed at 6000. arena gets seed 42, no
        // flying, and an enter message with a <world> placeholder. confirm-above 3 makes a killall
        // of 4 or more ask first.
        harness = new StandInHarness(root, Map.of("modules/world.yml", """
                worlds:
                  world:
                    difficulty: hard
                    pvp: false
                    fixed-time: 6000
                  arena:
                    kind: flat
                    seed: 42
                    allow-fly: false
                    enter-message: "<red>Welcome to <world>!"
                killall:
                  confirm-above: 3
                """));
    }

    @AfterAll
    static void stop() {
        harness.close();
    }

    /**
     * Returns only the word after /sbconfirm, not the whole command. The assertion prints the full
     * output when no token is found.
     */
    private static String token(List<String> out) {
        Matcher m = Pattern.compile("\\{/sbconfirm (\\w+)}").matcher(String.join("\n", out));
        assertTrue(m.find(), () -> String.join("\n", out));
        return m.group(1);
    }

    @Test
    void autoLoadsDeclaredWorldsWithTheirShape() {
        List<String> out = harness.run("/world list", "/world info arena");
        has(out, "[console] - arena (normal): 0 players, 0 chunks, 0 entities");
        // Seed 42 shows that arena was created from its declared settings when the harness
        // started.
        has(out, "[console] Seed: 42");
    }

    @Test
    void appliesWorldRulesAtStartAndReload() throws Exception {
        List<String> out = harness.run("/world info world");
        has(out, "[console] Difficulty: HARD");
        has(out, "[console] PvP: false");
        has(out, "[console] Time: 6000");
        java.nio.file.Path file = new File(harness.dataFolder, "modules/world.yml").toPath();
        // Rewrites the live config on disk from hard to easy. The reload then has to reread the
        // file to report EASY.
        java.nio.file.Files.writeString(file, java.nio.file.Files.readString(file).replace("difficulty: hard", "difficulty: easy"));
        has(harness.run("/se reload world", "/world info world"), "[console] Difficulty: EASY");
    }

    @Test
    void enteringAWorldShowsItsMessageAndStopsFlight() {
        harness.run("join Erin");
        Player erin = Bukkit.getPlayerExact("Erin");
        // Flight is set directly through Bukkit so the tp into arena has something to stop.
        erin.setAllowFlight(true);
        erin.setFlying(true);
        List<String> out = harness.run("Erin tp arena 0 64 0");
        // <world> is filled with arena, and the <red> tag does not appear in the chat line.
        has(out, "[Erin] Welcome to arena!");
        has(out, "[Erin] Flying is not allowed in arena.");
        // The plugin has to turn flight off, not only send the message.
        assertFalse(erin.isFlying());
    }

    @Test
    void teleportsToAWorldsSpawn() {
        // With only the base world node, Tom may teleport, unlike creating a world, which needs
        // its own node.
        List<String> out = harness.run("join Tom", "perm Tom shadowessentials.command.world", "Tom /world tp arena");
        has(out, "[Tom] Teleported to arena.");
        assertEquals("arena", Bukkit.getPlayerExact("Tom").getWorld().getName());
        has(harness.run("Tom /world tp nowhere"), "[Tom] Unknown world: nowhere");
    }

    @Test
    void unloadsAndLoadsAWorldFolder() {
        // The two ticks let the new world finish before Kai enters it and places STONE at 1 64 1.
        harness.run("/world create keep void", "tick 2", "join Kai", "Kai tp keep 0 64 0", "Kai place 1 64 1 STONE");
        has(harness.run("/world unload keep"), "[console] World keep unloaded and saved.");
        // STONE is still there after the unload and load, so the unload saved the block to the
        // folder.
        has(harness.run("/world load keep", "block 1 64 1 keep"), "[console] World keep loaded.", "[block] keep 1 64 1: STONE");
        // The main world is refused for both unload and delete.
        has(harness.run("/world unload world"), "[console] The main world cannot be unloaded.");
        has(harness.run("/world load nope"), "[console] No world folder named nope.");
    }

    @Test
    void createsAVoidWorldWithAPlatform() {
        // The two ticks let the void world finish before its block and info are read.
        List<String> out = harness.run("/world create sky void --seed 7", "tick 2", "block 0 63 0 sky", "/world info sky");
        has(out, "[console] World sky (void) created.");
        // A void world gets a SMOOTH_STONE block one below 64 at 0 0.
        has(out, "[block] sky 0 63 0: SMOOTH_STONE");
        has(out, "[console] Seed: 7");
        // A name containing a dot is refused before anything is created.
        has(harness.run("/world create a.b"), "[console] a.b is not a valid world name.");
        // Creating needs the .create node on top of the base world node that Una holds.
        has(harness.run("join Una", "perm Una shadowessentials.command.world", "Una /world create other"),
                "[Una] You do not have permission (shadowessentials.command.world.create).");
    }

    @Test
    void deletesAWorldAfterTheConsoleConfirms() {
        harness.run("/world create gone", "tick 2");
        // Without the confirm word the console only gets the full command to run.
        has(harness.run("/world delete gone"), "[console] To delete gone for good, run: /world delete gone confirm");
        has(harness.run("/world delete gone confirm", "tick 3"), "[console] World gone deleted.");
        // The world's folder under root is gone, not just unloaded.
        assertFalse(new File(root, "gone").exists());
        has(harness.run("/world delete world confirm"), "[console] The main world cannot be deleted.");
    }

    @Test
    void resetsAWorldAfterTwoConfirms() {
        harness.run("/world create rst", "tick 2", "join Rita", "op Rita");
        // The first confirm of a reset leads to a second prompt with a new token, not to the
        // reset.
        String first = token(harness.run("Rita /world reset rst"));
        List<String> second = harness.run("Rita /sbconfirm " + first);
        has(second, "[Rita] Really reset rst? This cannot be undone.");
        has(harness.run("Rita /sbconfirm " + token(second), "tick 3"), "[Rita] World rst reset.");
        // A reset needs a player, since its confirmation runs through /sbconfirm.
        has(harness.run("/world reset rst"), "[console] Only players can use this command.");
    }

    @Test
    void setsAGameRule() {
        has(harness.run("/world gamerule world keepInventory true"), "[console] keepInventory set to true in world.");
        has(harness.run("/world gamerule world noSuchRule 1"), "[console] Unknown game rule: noSuchRule");
        // A known rule with a value it cannot take gets its own message.
        has(harness.run("/world gamerule world randomTickSpeed fast"), "[console] Invalid value for this game rule: fast");
    }

    @Test
    void setsTheTime() {
        // night sets arena to 13000.
        has(harness.run("/time set night arena"), "[console] Time in arena is now 13000.");
        // arena has no fixed time, so its clock runs on. It shows 1202, not 1200, so the clock
        // moved two ticks beyond the "tick 200" line in this run.
        has(harness.run("/time set 1000 arena", "tick 200", "/world info arena"), "[console] Time: 1202");
        has(harness.run("/time set later arena"), "[console] Invalid time: later");
    }

    @Test
    void setsTheWeather() {
        has(harness.run("/weather rain 5m arena"), "[console] Weather in arena set to rain.");
        // No world is named, and the unknown weather type is reported.
        has(harness.run("/weather snow"), "[console] Unknown weather: snow");
    }

    @Test
    void killAllSparesNamedMobsAndAsksAboveTheLimit() {
        org.bukkit.World arena = Bukkit.getWorld("arena");
        Location at = new Location(arena, 3, 64, 3);
        // Four unnamed cows plus Daisy, all at 3 64 3.
        for (int i = 0; i < 4; i++) arena.spawnEntity(at, EntityType.COW);
        arena.spawnEntity(at, EntityType.COW).customName(net.kyori.adventure.text.Component.text("Daisy"));
        harness.run("join Kim", "op Kim");
        // A radius is measured from the player, so it finds nothing in another world.
        has(harness.run("Kim /killall cow 16 arena"), "[Kim] No entities to remove.");
        harness.run("Kim tp arena 3 64 3");
        // Inside arena, 4 unnamed cows exceed confirm-above 3, so Kim is asked first. Daisy is not
        // counted.
        has(harness.run("Kim /killall cow"), "[Kim] Remove 4 entities in arena?");
        // From the console, the same 4 are removed with no prompt, and the named cow stays.
        has(harness.run("/killall cow -1 arena"), "[console] Removed 4 entities in arena.");
        // The second run finds nothing, because the only cow left has a name.
        has(harness.run("/killall cow -1 arena"), "[console] No entities to remove.");
        has(harness.run("/killall dragonfly"), "[console] Unknown entity type: dragonfly");
    }

    @Test
    void reportsTps() {
        // 2400 ticks is two minutes at 20 ticks per second, so the 1m average has a full window of
        // ticks behind it.
        List<String> out = harness.run("tick 2400", "/tps");
        has(out, "[console] TPS (1m, 5m, 15m): 20.00, 20.00, 20.00");
        has(out, "[console] Lowest TPS per half hour:");
    }

    @Test
    void countsEntities() {
        harness.run("/world create zoo void", "tick 2");
        // Spawned straight through Bukkit, so the count has exactly one known entity in an empty
        // void world.
        Bukkit.getWorld("zoo").spawnEntity(new Location(Bukkit.getWorld("zoo"), 0, 64, 0), EntityType.PIG);
        List<String> out = harness.run("/entitycount zoo");
        has(out, "[console] Entities in zoo: 1");
        // Types are listed by lowercase name with a count each.
        has(out, "[console] - pig: 1");
    }

    @Test
    void reportsMemory() {
        List<String> out = harness.run("/gc");
        has(out, "[console] --- Memory ---");
        has(out, "[console] This only reports; no collection was forced.");
    }
}
