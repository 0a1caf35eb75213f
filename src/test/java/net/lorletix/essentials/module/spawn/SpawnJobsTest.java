/*
 * Drives the spawn module through one server that all tests share, configured with a main spawn at
 * world 30, 64, 30, a teleport on every join, per-world spawns and a first-join broadcast command.
 * Nothing is reset between tests, so each test joins players under its own names. Admin is opped
 * once at start and runs the staff commands. Positions are checked by reading a player's line from
 * the entity listing. Any test that moves a spawn puts it back or clears it, so later joins still
 * land at 30, 64, 30.
 */
package net.lorletix.essentials.module.spawn;

import static net.lorletix.essentials.StandInHarness.has;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;

import net.lorletix.essentials.StandInHarness;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SpawnJobsTest {

    @TempDir
    static File root;
    static StandInHarness h;

    @BeforeAll
    static void start() {
        // The main coordinates here are what every "world 30.0 64.0 30.0" assertion compares
        // against, and <player> in the first-join command is filled with the joining name.
        h = new StandInHarness(root, Map.of("modules/spawn.yml", """
                main: {world: world, x: 30.0, y: 64.0, z: 30.0}
                on-join: {teleport: true}
                per-world: {enabled: true}
                first-join:
                  commands: ['broadcast hello <player>']
                """));
        // Ten ticks let Admin's own first-join handling finish before any test runs.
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
        // Matching the quoted name at the line end keeps "S" from matching a line for "GoS". An
        // empty string is returned when there is no match, so a contains check fails instead of
        // throwing.
        return h.run("entities").stream().filter(l -> l.endsWith("\"" + name + "\"")).findFirst().orElse("");
    }

    @Test
    void spawnTeleportsToTheMainSpawn() {
        join("GoS");
        // Moving away first makes the later position check prove that a teleport happened.
        h.run("GoS tp world 5 64 5");
        // Two ticks let the teleport land before the entity listing is read.
        has(h.run("GoS /spawn", "tick 2"), "[GoS] Teleported to spawn.");
        assertTrue(at("GoS").contains("world 30.0 64.0 30.0"));
    }

    @Test
    void spawnInfoTellsWhereItIs() {
        join("InfoS");
        has(h.run("InfoS /spawn info"), "[InfoS] Your spawn: world 30, 64, 30");
    }

    @Test
    void spawnOtherSendsAnotherPlayer() {
        join("OtherS");
        h.run("OtherS tp world 5 64 5");
        has(h.run("Admin /spawn OtherS", "tick 2"), "[Admin] Sent OtherS to spawn.");
        assertTrue(at("OtherS").contains("world 30.0 64.0 30.0"));
        // Without spawn.other the name is ignored and the sender goes.
        join("NoOtherS");
        has(h.run("NoOtherS /spawn OtherS", "tick 2"), "[NoOtherS] Teleported to spawn.");
    }

    @Test
    void setspawnSavesTheMainOrTheWorldSpawn() {
        h.run("Admin tp world 50 64 50");
        has(h.run("Admin /setspawn"), "[Admin] Spawn set in world.");
        has(h.run("Admin /spawn info"), "[Admin] Your spawn: world 50, 64, 50");
        // Setting the main spawn back to 30, 64, 30 keeps the other tests' expectations true. The
        // move to world_nether sets up the --world case.
        h.run("Admin tp world 30 64 30", "Admin /setspawn", "Admin tp world_nether 10 64 10");
        has(h.run("Admin /setspawn --world"), "[Admin] Spawn of world world_nether set.");
        // With per-world spawns enabled, spawn info reports the spawn of the world the player is
        // standing in, here the nether one just saved.
        has(h.run("Admin /spawn info"), "[Admin] Your spawn: world_nether 10, 64, 10");
        h.run("Admin tp world 0 64 0");
        join("PlainS");
        // A player who is not op gets the same reply as for a command that does not exist.
        has(h.run("PlainS /setspawn"), "[PlainS] Unknown command: setspawn");
    }

    @Test
    void firstSpawnIsSetVisitedAndCleared() {
        h.run("Admin tp world -20 64 -20");
        has(h.run("Admin /setfirstspawn"), "[Admin] First-join spawn set at -20, 64, -20 in world.");
        h.run("Admin tp world 0 64 0");
        has(h.run("Admin /firstspawn", "tick 2"), "[Admin] Teleported to the first-join spawn (-20, 64, -20 in world).");
        // Newbie has never joined, so the join lands on the first-join spawn rather than the main
        // one.
        h.run("join Newbie", "tick 10");
        assertTrue(at("Newbie").contains("world -20.0 64.0 -20.0"));
        // Clearing it sends later first joins, such as Fresh below, back to the main spawn.
        has(h.run("Admin /setfirstspawn clear"), "[Admin] First-join spawn removed.");
        has(h.run("Admin /firstspawn"), "[Admin] No first-join spawn is set.");
    }

    @Test
    void firstJoinWelcomesBroadcastsAndRunsCommands() {
        // Fifteen ticks are collected in one list, so the welcome, the staff notice, the console
        // command and the teleport can all be checked together.
        List<String> out = h.run("join Fresh", "tick 15");
        has(out, "[Fresh] Welcome to the server, Fresh!", "[Admin] Say hello to Fresh, who joined for the first time.",
                "[console] [Broadcast] hello Fresh");
        assertTrue(at("Fresh").contains("world 30.0 64.0 30.0"));
    }

    @Test
    void returningPlayerJoinsAtSpawn() {
        join("BackS");
        // BackS is no longer new, yet on-join teleport still sends the player from 7, 64, 7 back
        // to spawn.
        h.run("BackS tp world 7 64 7", "quit BackS", "join BackS", "tick 10");
        assertTrue(at("BackS").contains("world 30.0 64.0 30.0"));
    }

    @Test
    void respawnIsAtSpawn() {
        join("DieS");
        // Death happens away from spawn, so landing at 30, 64, 30 shows the respawn point was set.
        h.run("DieS tp world 8 64 8", "DieS /suicide");
        assertTrue(at("DieS").contains("world 30.0 64.0 30.0"));
    }
}
