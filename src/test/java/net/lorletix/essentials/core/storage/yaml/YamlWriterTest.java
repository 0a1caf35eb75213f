/*
 * Checks how YamlWriter.write fails: it returns false, logs one message per failure and leaves
 * whatever was at the target alone. Two targets that cannot be written are used: a path beneath a
 * regular file and a path already taken by a folder.
 */
package net.lorletix.essentials.core.storage.yaml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class YamlWriterTest {

    @TempDir
    File dir;

    @Test
    void failureGivesFalseALogLineAndKeepsWhatWasThere() throws IOException {
        List<String> logged = new CopyOnWriteArrayList<>();
        Logger logger = Logger.getAnonymousLogger();
        // Keeps the records off the console. The handler keeps only each record's message text.
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord record) { logged.add(record.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        });
        YamlWriter writer = new YamlWriter(logger);
        YamlConfiguration doc = new YamlConfiguration();
        doc.set("name", "Alice");
        File plain = new File(dir, "plain.txt");
        Files.writeString(plain.toPath(), "x");
        // plain.txt is a regular file, so nothing can be created beneath it.
        assertFalse(writer.write(new File(plain, "data.yml"), doc));
        // A folder in the target's place: the write fails and leaves no temporary file.
        File taken = new File(dir, "taken.yml");
        assertTrue(new File(taken, "kept").mkdirs());
        assertFalse(writer.write(taken, doc));
        assertTrue(new File(taken, "kept").isDirectory());
        // The test expects no leftover file named after the target plus .tmp.
        assertFalse(new File(dir, "taken.yml.tmp").exists());
        // Exactly one log line per failed write, and the first names the target path.
        assertEquals(2, logged.size());
        assertTrue(logged.get(0).startsWith("Could not write " + new File(plain, "data.yml")), logged.get(0));
    }
}
