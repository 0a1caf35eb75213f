/*
 * Checks how a language file is read. The tag comes from the file name, meta supplies the display
 * name and fallbacks, and the other sections flatten into dotted keys. A list joins into one text
 * with <newline>, and a section holding text becomes a single entry with its channel and sound.
 */
package net.lorletix.essentials.core.text;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.StringReader;
import java.util.List;

import org.junit.jupiter.api.Test;

class LangFileTest {

    @Test
    void flattensSectionsListsAndChannelEntries() {
        LangFile file = new LangFile("it_IT.yml", new StringReader("""
                meta:
                  name: Italiano
                  fallback: [en_US]
                config-version: 3
                home:
                  set: "<green>Casa salvata"
                  list:
                    - uno
                    - due
                  teleported:
                    text: Arrivato
                    channel: ACTION_BAR
                    sound:
                      name: entity.enderman.teleport
                      pitch: 2
                """));
        // it_IT.yml gives the tag it_IT by dropping the extension.
        assertEquals("it_IT", file.tag());
        assertEquals("Italiano", file.displayName());
        assertEquals(List.of("en_US"), file.fallbacks());
        assertEquals("<green>Casa salvata", file.get("home.set").text());
        // The two list items join with the MiniMessage <newline> tag into a single entry.
        assertEquals("uno<newline>due", file.get("home.list").text());
        LangFile.Entry entry = file.get("home.teleported");
        assertEquals("ACTION_BAR", entry.channel());
        assertEquals("entity.enderman.teleport", entry.sound());
        // The sound pitch is held as a float, so the YAML 2 reads as 2F.
        assertEquals(2F, entry.pitch());
        // The top-level config-version is not a message, and meta keys are left out of the message
        // keys as well.
        assertNull(file.get("config-version"));
        assertFalse(file.keys().contains("meta.name"));
    }
}
