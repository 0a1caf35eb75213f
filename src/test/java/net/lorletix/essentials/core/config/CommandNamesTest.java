/*
 * Checks that CommandNames.of reads a module's commands section: a configured name and aliases
 * replace the defaults, lower-cased and with blank aliases dropped. An empty alias list clears the
 * aliases, a section with no aliases key keeps the default aliases, enabled: false turns the
 * command off, and a null config gives the defaults unchanged.
 */
package net.lorletix.essentials.core.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.lorletix.essentials.core.command.CommandNames;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandNamesTest {

    @Test
    void readsOverridesAndKeepsDefaultsWhenAbsent(@TempDir Path dir) throws Exception {
        File yml = dir.resolve("homes.yml").toFile();
        Files.writeString(yml.toPath(), """
                commands:
                  home:
                    name: Casa
                    aliases: [C, " "]
                  sethome:
                    aliases: []
                  delhome:
                    enabled: false
                """);
        ConfigFile config = new ConfigFile("modules/homes.yml", yml);
        // The arguments after the key are the default name and then the default aliases. The
        // expected casa and c show that configured names are lower-cased and that the blank alias
        // " " is dropped.
        CommandNames home = CommandNames.of(config, "home", "home", "h");
        assertEquals("casa", home.name());
        assertEquals(List.of("c"), home.aliases());
        assertEquals(List.of(), CommandNames.of(config, "sethome", "sethome", "sh").aliases());
        // The delhome section exists but has no aliases key, so the default dh survives.
        assertEquals(List.of("dh"), CommandNames.of(config, "delhome", "delhome", "dh").aliases());
        assertFalse(CommandNames.of(config, "delhome", "delhome").enabled());
        assertEquals(List.of("h"), CommandNames.of(null, "home", "home", "h").aliases());
    }
}
