/*
 * Checks the ICU-style message formatter. Plural branches are chosen by each locale's plural rules
 * and select branches by value, and a placeholder with no value is left as written.
 */
package net.lorletix.essentials.core.text;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;

class IcuFormatterTest {

    private static final String HOMES = "{count, plural, one {# home} few {# domy} other {# homes}}";

    @Test
    void picksPluralBranchByLocale() {
        assertEquals("1 home", IcuFormatter.format(HOMES, Locale.ENGLISH, Map.of("count", "1")));
        assertEquals("3 homes", IcuFormatter.format(HOMES, Locale.ENGLISH, Map.of("count", "3")));
        // Under Polish plural rules 3 falls in the few category, so the domy branch is chosen.
        assertEquals("3 domy", IcuFormatter.format(HOMES, Locale.forLanguageTag("pl"), Map.of("count", "3")));
        // Japanese has no singular form, so even 1 maps to OTHER.
        assertEquals(PluralRules.Category.OTHER, PluralRules.select(Locale.JAPANESE, 1));
    }

    @Test
    void selectsAndKeepsWhatItCannotRender() {
        String text = "{who, select, admin {Staff} other {Player}}";
        assertEquals("Staff", IcuFormatter.format(text, Locale.ENGLISH, Map.of("who", "admin")));
        assertEquals("Player", IcuFormatter.format(text, Locale.ENGLISH, Map.of("who", "bob")));
        // There is no value for name, so the placeholder stays as literal text instead of failing.
        assertEquals("Hi {name}", IcuFormatter.format("Hi {name}", Locale.ENGLISH, Map.of()));
    }
}
