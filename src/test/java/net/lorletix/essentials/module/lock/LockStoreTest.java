/*
 * Checks that locks are written into the persistent data of every chunk their blocks stand in and
 * are read back from there. The two server tests each start a StandInHarness on a temp folder,
 * close it, then start a second harness on the same folder and check what it sees. Lock ids from
 * the first run are compared with the second, so a lock that was read back can be told from one
 * made anew. The helpers reach into the LockManager service's store to look a lock up by chunk and
 * position. The last test calls the codec directly, with no server.
 */
package net.lorletix.essentials.module.lock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.lorletix.essentials.ShadowEssentialsPlugin;
import net.lorletix.essentials.StandInHarness;

import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Locks live in their chunks: kept there across a restart and taken up as each chunk loads. */
class LockStoreTest {

    /**
     * Finds the plugin by name on the harness server and takes the store from its LockManager
     * service; Bukkit's getPlugin returns null for an unknown name, so this only works while the
     * plugin is registered under that name.
     */
    private static LockStore store(StandInHarness harness) {
        var plugin = (ShadowEssentialsPlugin) harness.server.getPluginManager().getPlugin("ShadowEssentials");
        return plugin.core().serviceOrNull(LockManager.class).store();
    }

    /**
     * Shifting right by four bits turns block coordinates into chunk coordinates (x 15 gives chunk
     * 0, x 16 gives chunk 1, x 803 gives chunk 50). The lock is then looked up by its exact block
     * position; the tests treat null as no lock there.
     */
    private static Lock at(StandInHarness harness, int x, int y, int z) {
        World world = harness.server.getWorld("world");
        return store(harness).chunk(world, x >> 4, z >> 4).byPos().get(new LockPos(x, y, z));
    }

    @Test
    void doubleChestAndDoubleDoorAcrossTheBorderAreKeptInBothChunksAndReadBack(@TempDir File root) {
        // x 15 is in chunk 0, x 16 in chunk 1.
        StandInHarness first = new StandInHarness(root);
        // The player stands at x 16, so both halves of each pair are in reach. Each /lock comes
        // after the second half of its pair is placed, so it covers the whole pair.
        first.run("join Alice", "tick 40", "Alice tp world 16 64 3.5",
                "Alice place 15 64 7 CHEST", "Alice place 16 64 7 CHEST", "Alice /lock",
                "Alice place 15 64 5 OAK_DOOR", "Alice place 16 64 5 OAK_DOOR", "Alice /lock");
        Lock chest = at(first, 15, 64, 7);
        Lock door = at(first, 16, 64, 5);
        assertNotNull(chest);
        assertNotNull(door);
        // A door is two blocks high, so the half placed at 15 64 5 also reaches 15 65 5; every
        // half of both pairs must map to the same lock id.
        assertEquals(chest.id(), at(first, 16, 64, 7).id());
        assertEquals(door.id(), at(first, 15, 65, 5).id());
        World world = first.server.getWorld("world");
        // Each chunk that holds a half must carry its own byte array under this key, so that
        // either chunk read alone still finds the lock.
        NamespacedKey key = NamespacedKey.fromString("shadowessentials:locks");
        for (int cx = 0; cx <= 1; cx++) {
            assertTrue(world.getChunkAt(cx, 0).getPersistentDataContainer().has(key, PersistentDataType.BYTE_ARRAY));
        }
        // The first server is closed before the second starts on the same root, so the second
        // reads what the first saved.
        first.close();

        StandInHarness second = new StandInHarness(root);
        try {
            // Chunk 1 read first: the lock is whole from there, the half in chunk 0 included.
            List<String> out = second.run("join Bob", "join Cid", "tick 40", "Bob tp world 16 64 3.5",
                    "Bob use 16 64 7", "Cid use 15 64 7",
                    "Bob hit 15 64 5", "Bob /lock info");
            assertTrue(out.contains("[Bob] This Chest is locked by Alice."), () -> String.join("\n", out));
            assertTrue(out.contains("[Cid] This Chest is locked by Alice."), () -> String.join("\n", out));
            assertTrue(out.contains("[Bob] Owner: Alice"), () -> String.join("\n", out));
            // Matching ids from the first run show that the locks were read back whole rather than
            // made again.
            assertEquals(chest.id(), at(second, 15, 64, 7).id());
            assertEquals(chest.id(), at(second, 16, 64, 7).id());
            assertEquals(door.id(), at(second, 15, 64, 5).id());
            assertEquals(door.id(), at(second, 16, 65, 5).id());
        } finally {
            second.close();
        }
    }

    @Test
    void aChunkThatLoadsAfterARestartRebuildsTheIndexImportsOldSignsAndQueuedLocks(@TempDir File root) throws Exception {
        // Everything stands in chunk 50,50, which the second start loads only when touched.
        String tags = "sign-tags: [Lock]\nimport:\n  signs: ";
        StandInHarness first = new StandInHarness(root, Map.of("modules/lock.yml", tags + "false\n"));
        // All three blocks lie in chunk 50,50 (803 >> 4 and 800 >> 4 are both 50). The chest at
        // 803 is locked by command, the barrel at 806 gets a sign placed while sneaking, and the
        // chest at 809 is left unlocked so the table import can lock it. The player then moves far
        // away to the origin.
        List<String> made = first.run("join Alice", "tick 40", "Alice tp world 806.5 64 796.5", "Alice place 803 64 800 CHEST", "Alice /lock",
                "Alice place 806 64 800 BARREL", "Alice sneak", "Alice sign 806 64 801 [Private]|Alice", "Alice sneak",
                "Alice place 809 64 800 CHEST", "Alice tp world 0.5 64 0.5", "block 806 64 801");
        first.close();
        // The block query joins the sign's four lines with '|'. The first run must leave the sign
        // as placed.
        assertTrue(made.contains("[block] world 806 64 801: OAK_WALL_SIGN \"[Private]|Alice||\" facing SOUTH"), () -> String.join("\n", made));
        // The index is only an index: without it the lock still lives in its chunk.
        Files.delete(new File(first.dataFolder, "data/locks.yml").toPath());
        File lwc = new File(root, "lwc.db");
        // Builds a one-row SQLite table in the layout that the import reads, holding a protection
        // at 809 64 800, which is the chest left unlocked in the first run.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + lwc); Statement s = c.createStatement()) {
            s.execute("create table lwc_protections (id integer, owner text, type integer, x integer, y integer, z integer, data text, world text)");
            s.execute("insert into lwc_protections values (1, 'Alice', 0, 809, 64, 800, null, 'world')");
        }

        StandInHarness second = new StandInHarness(root, Map.of("modules/lock.yml", tags + "true\n"));
        try {
            // Before chunk 50,50 loads, the owner is listed with no locks, because the index file
            // is gone. The import command answers with a confirmation token.
            List<String> out = second.run("join Alice", "join Bob", "op Bob", "/lock list Alice", "Bob /lock admin import lwc " + lwc);
            assertTrue(out.contains("[console] Alice has 0 locks:"), () -> String.join("\n", out));
            String token = out.stream().filter(l -> l.contains("{/sbconfirm ")).findFirst().orElseThrow();
            // Cuts the token out of the {/sbconfirm token} text and runs it as the same player.
            second.run("Bob /sbconfirm " + token.replaceAll(".*\\{/sbconfirm (\\w+)}.*", "$1"));
            // The import reports back later, so this polls up to 25 times, four ticks each (100
            // ticks), for the done line. The loop does not fail on its own; a late import shows up
            // in the assertions below.
            for (int i = 0; i < 25 && second.all().stream().noneMatch(l -> l.startsWith("[Bob] Import done")); i++) second.waitTicks(4);
            // Querying a block in chunk 50,50 loads it, and the two ticks give the chunk's locks,
            // the sign and the queued import time to be taken up before the list is asked for
            // again.
            List<String> loaded = second.run("block 803 64 800", "tick 2", "/lock list Alice", "Bob tp world 806.5 64 796.5",
                    "Bob use 803 64 800", "Bob hit 809 64 800", "Bob /lock info");
            // Three locks: the chest locked by command, the barrel from its sign, and the chest
            // from the table. The info after hitting the imported chest must show it in public
            // mode.
            assertTrue(loaded.contains("[console] Alice has 3 locks:"), () -> String.join("\n", loaded));
            assertTrue(loaded.contains("[console] - barrel at world 806 64 800"), () -> String.join("\n", loaded));
            assertTrue(loaded.contains("[Bob] This Chest is locked by Alice."), () -> String.join("\n", loaded));
            assertTrue(loaded.contains("[Bob] Owner: Alice"), () -> String.join("\n", loaded));
            assertTrue(loaded.contains("[Bob] Mode: public"), () -> String.join("\n", loaded));
        } finally {
            second.close();
        }
    }

    @Test
    void aChunkWithMoreThan4096LocksReadsBackWhole() {
        // Each i gives x = i % 16, z = i / 16 % 16 and y = -64 + i / 256, so all 4097 positions
        // are distinct and lie in chunk 0,0. For example, i = 4095 lands at 15 -49 15 and i = 4096
        // at 0 -48 0.
        UUID owner = UUID.randomUUID();
        List<Lock> many = new ArrayList<>();
        for (int i = 0; i < 4097; i++) {
            many.add(Lock.create(owner, List.of(new LockPos(i % 16, -64 + i / 256, i / 16 % 16)), List.of(), 0L));
        }
        // Encodes and decodes with no server; the status must be OK and no lock may be lost past
        // the 4096th.
        LockCodec.Decoded back = LockCodec.decode(LockCodec.encode(many));
        assertEquals(LockCodec.Status.OK, back.status());
        assertEquals(4097, back.locks().size());
    }
}
