/*
 * Boots the plug-in with two extra language files, xa_XA falling back to xb_XB, and checks how
 * MessageService renders keys for a player. reader sets a player's language with /lang. text
 * renders a key with name-value pairs and reduces the result to plain text. The tests cover the
 * kinds of placeholder value, plural counts, the fallback chain, and what missing or empty texts
 * send.
 */
package net.lorletix.essentials.core.text;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.lorletix.essentials.ShadowEssentialsPlugin;
import net.lorletix.essentials.StandInHarness;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MessageServiceRulesTest {

    @TempDir
    static File root;
    static StandInHarness h;
    static MessageService messages;

    @BeforeAll
    static void start() {
        // xa_XA lacks t.fb and xb_XB lacks t.own, which the fallback test relies on.
        h = new StandInHarness(root, Map.of(
                "lang/xa_XA.yml", """
                        meta: {locale: xa_XA, name: Xa, fallback: [xb_XB]}
                        t:
                          own: "own xa <who>"
                          hi: hi xa
                          count: "{n, plural, one {# thing} other {# things}}"
                          empty: ""
                        """,
                "lang/xb_XB.yml", """
                        meta: {locale: xb_XB, name: Xb}
                        t:
                          hi: hi xb
                          fb: from xb
                        """));
        messages = ((ShadowEssentialsPlugin) h.server.getPluginManager().getPlugin("ShadowEssentials")).core().messages();
    }

    @AfterAll
    static void stop() {
        h.close();
    }

    /** A player who reads the given language. */
    static Player reader(String name, String tag) {
        h.run("join " + name, "tick 2", name + " /lang " + tag);
        return h.server.player(name);
    }

    static String text(Player viewer, String key, Object... pairs) {
        return messages.plain(messages.render(viewer, key, pairs));
    }

    @Test
    void placeholdersAndPlurals() {
        Player p = reader("Pia", "xa_XA");
        // A plain string value is inserted as text, so its tag shows literally in plain output.
        assertEquals("own xa <red>Bob", text(p, "t.own", "who", "<red>Bob"));
        // Wrapped by formatted, the same string is parsed as markup, so only Bob remains.
        assertEquals("own xa Bob", text(p, "t.own", "who", MessageService.formatted("<red>Bob")));
        Component red = Component.text("Bob", NamedTextColor.RED);
        // A Component keeps its colour, which serializes back as the red tag.
        assertTrue(MiniMessage.miniMessage().serialize(messages.render(p, "t.own", "who", red)).contains("<red>Bob"));
        // A Line value renders another key in the viewer's language, here t.hi as hi xa.
        assertEquals("own xa hi xa", text(p, "t.own", "who", new MessageService.Line("t.hi")));
        // Number values go through the plural rules: 1 picks the one branch and 3 the other
        // branch.
        assertEquals("1 thing", text(p, "t.count", "n", 1));
        assertEquals("3 things", text(p, "t.count", "n", 3));
    }

    @Test
    void fallsBackFromThePlayersLanguageToMetaFallbackToEnglish() {
        Player xa = reader("Fay", "xa_XA");
        Player xb = reader("Fen", "xb_XB");
        assertEquals("hi xa", text(xa, "t.hi"));
        assertEquals("hi xb", text(xb, "t.hi"));
        // t.fb is missing in xa_XA and comes from its meta fallback xb_XB.
        assertEquals("from xb", text(xa, "t.fb"));
        // A key found in neither file comes from the English text.
        assertEquals("Allowed unchanged.", text(xa, "admin.filter-clean"));
        // t.own exists only in xa_XA, which is not in xb_XB's fallbacks, so the key itself is
        // shown.
        assertEquals("t.own", text(xb, "t.own"));
    }

    @Test
    void missingKeyShowsItselfAndEmptyTextSendsNothing() {
        Player p = reader("Emi", "xa_XA");
        // Marks where the log stands, so only lines from the two sends below are compared.
        int from = h.all().size();
        messages.send(p, "t.empty");
        messages.send(p, "t.none");
        List<String> all = new ArrayList<>(h.all());
        // The empty text sends nothing at all, and the missing key sends its own name.
        assertEquals(List.of("[Emi] t.none"), all.subList(from, all.size()));
    }
}
