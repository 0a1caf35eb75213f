/*
 * Tests the rules display and reload: a player gets a menu, while /rules chat and the console get
 * numbered text, and /rules reload reads rules.yml from the harness data folder again. The edit
 * tests change that file in place, and because one harness serves the whole class, those edits
 * stay visible to tests that run later.
 */
package net.lorletix.essentials.module.rules;

import static net.lorletix.essentials.StandInHarness.has;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import net.lorletix.essentials.StandInHarness;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RulesJobsTest {

    @TempDir
    static File root;
    static StandInHarness harness;

    @BeforeAll
    static void start() {
        harness = new StandInHarness(root);
    }

    @AfterAll
    static void stop() {
        harness.close();
    }

    @Test
    void showsTheRulesInAMenuOrInChat() {
        List<String> menu = harness.run("join Amy", "Amy /rules");
        has(menu, "[Amy] menu: Rules");
        // Rule titles appear as book items in the menu; slot 10 holds the first rule's title.
        has(menu, "[Amy]   slot 10: BOOK x1 \"Be respectful\"");
        List<String> chat = harness.run("Amy /rules chat");
        has(chat, "[Amy] 1. Be respectful to everyone.");
        has(chat, "[Amy]   No insults, harassment or hate speech.");
        // The console has no menu, so a bare /rules prints the chat listing.
        has(harness.run("/rules"), "[console] 3. No griefing or stealing.");
    }

    @Test
    void reloadReadsTheFileAgain() throws Exception {
        File file = new File(harness.dataFolder, "rules.yml");
        // Only the file changes here; the old text stays in use until a reload.
        Files.writeString(file.toPath(), Files.readString(file.toPath()).replace("Be respectful to everyone.", "Be kind."));
        has(harness.run("join Bea", "Bea /rules reload"), "[Bea] You do not have permission (shadowessentials.command.rules.reload).");
        has(harness.run("op Bea", "Bea /rules reload"), "[Bea] Rules reloaded: 3 rules.");
        has(harness.run("Bea /rules chat"), "[Bea] 1. Be kind.");
    }

    @Test
    void reloadFromTheConsoleReloads() {
        has(harness.run("/rules reload"), "[console] Rules reloaded: 3 rules.");
    }

    @Test
    void aNamespacedMaterialNameIsRead() throws Exception {
        File file = new File(harness.dataFolder, "rules.yml");
        // A lower-case, namespaced material key must still be read, and it shows as the upper-case
        // name in filler slot 0.
        Files.writeString(file.toPath(), Files.readString(file.toPath())
                .replace("filler: BLACK_STAINED_GLASS_PANE", "filler: minecraft:light_gray_stained_glass_pane"));
        harness.run("/rules reload");
        List<String> menu = harness.run("join Cal", "Cal /rules");
        assertTrue(menu.stream().anyMatch(l -> l.startsWith("[Cal]   slot 0: LIGHT_GRAY_STAINED_GLASS_PANE")),
                () -> String.join("\n", menu));
    }

    @Test
    void reloadSwitchesRulesBackOn() throws Exception {
        File file = new File(harness.dataFolder, "rules.yml");
        String text = Files.readString(file.toPath());
        Files.writeString(file.toPath(), text.replace("enabled: true", "enabled: false"));
        harness.run("/rules reload");
        has(harness.run("/rules"), "[console] There are no rules to show.");
        // Writing the original text back restores the listing after the reload and leaves the file
        // as later tests expect it.
        Files.writeString(file.toPath(), text);
        has(harness.run("/rules reload"), "[console] Rules reloaded: 3 rules.");
    }
}
