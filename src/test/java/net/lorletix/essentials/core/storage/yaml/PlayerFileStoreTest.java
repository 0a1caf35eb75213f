/*
 * Tests the YAML player store in a fresh temporary folder. They check that the name index keeps
 * only a player's latest name, and that a document whose write fails on unload is still written by
 * a later flush.
 */
package net.lorletix.essentials.core.storage.yaml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlayerFileStoreTest {

    /**
     * JUnit fills this instance field anew for each test, so no test sees another's player files.
     */
    @TempDir
    File dir;
    PlayerFileStore store;
    final UUID id = UUID.randomUUID();

    @BeforeEach
    void open() throws IOException {
        Logger logger = Logger.getAnonymousLogger();
        store = new PlayerFileStore(dir, logger, new YamlWriter(logger));
        store.initialize();
    }

    @Test
    void aRenamedPlayerIsKnownOnceAndOnlyByTheNewName() {
        store.indexName("Alice", id);
        store.indexName("Alicia", id);
        // Lookups ignore case, so the old name finds nothing even in lower case, while the new
        // name in upper case still finds the id.
        assertNull(store.lookup("alice"));
        assertEquals(id, store.lookup("ALICIA"));
        // Two names were indexed for one player, yet allIds holds that id exactly once.
        assertEquals(List.of(id), store.allIds());
    }

    @Test
    void aPlayerWhoseFileCannotBeWrittenOnUnloadIsWrittenByTheNextFlush() {
        store.document(id).set("profile.name", "Alice");
        store.markDirty(id);
        // A folder in the file's place makes the write fail.
        File file = new File(dir, "players/" + id + ".yml");
        assertTrue(file.mkdirs());
        // Unload tries to write and fails against the folder; the test expects the dirty document
        // to stay pending and not be lost.
        store.unload(id);
        // Removing the empty folder lets the flush's write succeed at the same path.
        assertTrue(file.delete());
        store.flush();
        assertEquals("Alice", YamlConfiguration.loadConfiguration(file).getString("profile.name"));
    }
}
