/*
 * Boots the plug-in with a blocked-words.yml that uses every list and pattern kind. It then checks
 * WordFilterService on chat text and on signs, anvil renames and book pages. out returns the
 * filtered message and blocked tells whether the text is refused. Listed words are censored,
 * blocked words refuse the message, replacements swap text, and patterns act by their action,
 * while an invalid pattern is skipped and logged.
 */
package net.lorletix.essentials.core.text;

import static net.lorletix.essentials.StandInHarness.has;
import static net.lorletix.essentials.StandInHarness.line;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Map;

import net.lorletix.essentials.ShadowEssentialsPlugin;
import net.lorletix.essentials.StandInHarness;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WordFilterRulesTest {

    @TempDir
    static File root;
    static StandInHarness h;
    static WordFilterService filter;

    @BeforeAll
    static void start() {
        // words match only where a word starts, whole-word entries only as a whole word, and
        // anywhere entries inside other words. A pattern with no action censors its match, as FREE
        // VIP shows.
        h = new StandInHarness(root, Map.of("blocked-words.yml", """
                censor-char: '#'
                words: [badword, forbidden]
                whole-word: [ass]
                anywhere: [zork]
                blocked: [evil]
                replacements: {noob: newbie}
                patterns:
                  - {pattern: '\\d{3}-\\d{4}', action: REPLACE, with: '[number]'}
                  - {pattern: 'free\\s+vip'}
                  - {pattern: '(broken'}
                  - {pattern: 'hack(s|ed)?', action: BLOCK}
                apply-to: {books: true}
                """));
        filter = ((ShadowEssentialsPlugin) h.server.getPluginManager().getPlugin("ShadowEssentials")).core().wordFilter();
    }

    @AfterAll
    static void stop() {
        h.close();
    }

    static String out(String text) {
        return filter.check(WordFilterService.Surface.CHAT, text).message();
    }

    static boolean blocked(String text) {
        return filter.check(WordFilterService.Surface.CHAT, text).blocked();
    }

    @Test
    void censorsEachCharacterWithinTheWordsBoundary() {
        // badword at the start of badwords is censored with the trailing s kept, while mybadword
        // is left alone because the word must begin there.
        assertEquals("you #######s", out("you badwords"));
        assertEquals("mybadword", out("mybadword"));
        // The whole-word entry is matched before the comma but not inside classic.
        assertEquals("you ###, classic", out("you ass, classic"));
        assertEquals("a####b", out("azorkb"));
        assertEquals("ass", filter.check(WordFilterService.Surface.CHAT, "ass").matched());
    }

    @Test
    void matchesThroughSeparatorsRepeatsLookalikesAccentsAndLeet() {
        // Separators are censored too: all 13 characters of b.a.d.w.o.r.d become #.
        assertEquals("#############", out("b.a.d.w.o.r.d"));
        // Repeated letters collapse for matching, yet all 9 characters of BAAADWORD are censored.
        assertEquals("#########", out("BAAADWORD"));
        assertEquals("#######", out("b\u0430dword"));
        assertEquals("#######", out("b\u00e4dword"));
        assertEquals("#######", out("b@dw0rd"));
        // Leet spellings match, but text with digits that spells no listed word is left unchanged.
        assertEquals("1000 wow!", out("1000 wow!"));
        // normalise lower-cases, drops separators and collapses repeats, so B.a.a.a.d gives bad.
        assertEquals("bad", filter.filter().normalise("B.a.a.a.d"));
    }

    @Test
    void matchesADoubledLetterSpreadOut() {
        // Although repeats collapse, forbidden with its real double d still matches when spread
        // out.
        has(h.run("/se filter f.o.r.b.i.d.d.e.n"), "[console] Matched: forbidden");
        // The spaces stay while every letter is censored.
        assertEquals("# # # # # # # # #", out("f o r b i d d e n"));
    }

    @Test
    void blocksReplacesAndAppliesPatterns() {
        assertTrue(blocked("so EVIL"));
        // One blocked word refuses the whole message, even next to a word that would only be
        // censored.
        assertTrue(blocked("badword evil"));
        assertEquals("hi newbie", out("hi noob"));
        // A REPLACE pattern swaps the whole match for its with text.
        assertEquals("call [number] now", out("call 555-1234 now"));
        assertEquals("get #### ###", out("get FREE VIP"));
        assertTrue(blocked("we hacked it"));
        assertFalse(blocked("so good"));
        // The invalid pattern is skipped with a log line instead of failing the whole file.
        assertTrue(h.all().stream().anyMatch(l -> l.contains("this pattern is not valid and was skipped: (broken")));
    }

    @Test
    void signLinesAreFiltered() {
        // Sign lines are split on |, and the first edit is stored filtered.
        h.run("join Sid", "Sid sign 3 64 3 a badword|hi noob");
        has(h.run("Sid sign 3 64 3 so evil"), "[Sid] Your message contains a blocked word.");
        // The stored lines are still the first edit's filtered text, so the blocked edit did not
        // replace them.
        has(h.run("block 3 64 3"), "[block] world 3 64 3: OAK_SIGN \"a #######|hi newbie||\"");
    }

    @Test
    void anvilRenamesAreFiltered() {
        h.run("join Ana", "Ana hold DIAMOND_SWORD", "Ana anvil my badword");
        has(h.run("Ana anvil evil blade"), "[Ana] Your message contains a blocked word.");
        // The blocked rename left the earlier filtered name on the sword.
        line(h.run("inv Ana"), "DIAMOND_SWORD x1 \"my #######\"");
    }

    @Test
    void bookPagesAreFiltered() {
        h.run("join Bea", "Bea hold WRITABLE_BOOK", "Bea book hi noob|b.a.d.w.o.r.d");
        has(h.run("Bea book so evil"), "[Bea] Your message contains a blocked word.");
        // Book pages are covered because apply-to sets books, and both pages come back filtered.
        line(h.run("inv Bea"), "WRITABLE_BOOK x1 pages \"hi newbie|#############\"");
    }
}
