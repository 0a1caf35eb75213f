/*
 * Exercises ConfigPorter, which moves the YAML files of a data folder to a new bundled version,
 * and the full plug-in start that uses it. The first test drives a port directly. It does a
 * three-way merge of the owner's file, the old default kept under .defaults/ and the new bundled
 * text, applies file and key renames, and writes a report and one summary log line. The second
 * test boots the plug-in on module files the owner wrote and checks what the merged files hold
 * afterwards.
 */
package net.lorletix.essentials.core.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.lorletix.essentials.StandInHarness;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigPorterTest {

    @TempDir
    File dir;

    void write(String name, String text) throws IOException {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    @Test
    void mergeKeepsOwnerValuesAddsDefaultsAndAppliesRenames() throws IOException {
        // The owner's file under its old name, based on the old default kept under .defaults/.
        write(".defaults/old.yml", "a: 1\nb: 2\nold-key: 5\n");
        write("old.yml", "a: 10\nb: 2\nold-key: 7\n");
        List<String> log = new ArrayList<>();
        // The target version 2.0 also names the report, so writeReport produces PORTING-2.0.txt.
        // Key renames are keyed by the new file name, so old-key becomes new-key only inside
        // new.yml.
        ConfigPorter porter = new ConfigPorter(dir, "SE", "2.0", Map.of("old.yml", "new.yml"),
                Map.of("new.yml", Map.of("old-key", "new-key")), Set.of(), log::add);
        String bundled = "a: 1\nb: 3\nc: 4\nnew-key: 5\n";
        porter.port("new.yml", bundled, new ConfigPorter.History(List.of()));
        porter.writeReport();

        YamlConfiguration result = YamlConfiguration.loadConfiguration(new File(dir, "new.yml"));
        // a was changed by the owner from 1 to 10, so 10 stays. b still matched the old default 2,
        // so the new default 3 replaces it. c is new and gets added.
        assertEquals(10, result.getInt("a"));
        assertEquals(3, result.getInt("b"));
        assertEquals(4, result.getInt("c"));
        // The renamed key carries the owner's 7, not the bundled 5, and the old file name is gone
        // after the rename.
        assertEquals(7, result.getInt("new-key"));
        assertFalse(result.contains("old-key"));
        assertFalse(new File(dir, "old.yml").exists());
        // The new bundled text becomes the old default that the next port compares against.
        assertEquals(bundled, Files.readString(new File(dir, ".defaults/new.yml").toPath()));
        String report = Files.readString(new File(dir, "PORTING-2.0.txt").toPath());
        assertTrue(report.contains("renamed from old.yml") && report.contains("kept your value of a (new default: 1)"), report);
        assertEquals(List.of("1 file(s) moved to version 2.0: see PORTING-2.0.txt"), log);
    }

    @Test
    void withNoOldDefaultTheOwnersEntriesGetNoBundledExamples() throws IOException {
        // No .defaults copy exists here, so the porter has no old default to tell bundled examples
        // from the owner's entries. The expectation is that the owner's rules and presets are kept
        // alone, while new settings still arrive.
        StandInHarness h = new StandInHarness(dir, Map.of(
                "modules/command-rules.yml", """
                        rules:
                          home: {commands: [home], cooldown: 10s}
                          rtp: {commands: [rtp], cooldown: 1m}
                          warp: {commands: [warp *], cooldown: 5s}
                          spawn: {commands: [spawn], cooldown: 5s}
                        """,
                "modules/skin.yml", "presets: {mine: 'name:Mine'}\n"));
        h.close();
        // Exactly four rules means none of the bundled example rules were merged in beside the
        // owner's.
        StandInHarness.line(h.all(), "Command rules loaded: 4");
        String skin = Files.readString(new File(h.dataFolder, "modules/skin.yml").toPath());
        // The owner's presets gain no bundled example entry, yet a setting absent from the owner's
        // file, join-wait, is added.
        assertTrue(!skin.contains("jeb_") && skin.contains("join-wait"), skin);
    }
}
