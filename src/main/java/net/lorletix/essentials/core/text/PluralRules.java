/*
 * Maps a language and a number to one of six plural categories for choosing a message form. select
 * reads the locale's lowercased language, reduces the number to its absolute whole part and
 * whether it is integral, then applies a per-language rule built from exact values and remainders
 * mod 10 and mod 100. parse turns a category keyword into the enum, with OTHER as the fallback for
 * null or unknown text.
 */
package net.lorletix.essentials.core.text;

import java.util.Locale;

/**
 * Plural-form selection by language, using the CLDR plural categories.
 *
 * <p>A category of {@link Category#OTHER} means "the locale's default branch".
 */
public final class PluralRules {

    /**
     * Constant names are exactly the upper-cased keywords that parse accepts.
     */
    public enum Category { ZERO, ONE, TWO, FEW, MANY, OTHER }

    /**
     * Static-only holder; never instantiated.
     */
    private PluralRules() {
    }

    /**
     * Selects the plural category for {@code number} under {@code locale}'s rules.
     * Languages not listed here fall back to the one/other rule.
     */
    public static Category select(Locale locale, double number) {
        // A null locale is treated as English.
        String language = locale == null ? "en" : locale.getLanguage().toLowerCase(Locale.ROOT);
        // Sign and fraction are dropped, so -3.7 becomes 3; a value beyond the long range
        // saturates at Long.MAX_VALUE under Java's narrowing rules.
        long whole = (long) Math.abs(number);
        // True for 2.0 and -2.0, false for 1.5; rules that check this send fractions to their own
        // branch.
        boolean integer = number == Math.floor(number);

        // Languages with a single form: every number takes the other branch.
        return switch (language) {
            case "ja", "zh", "ko", "th", "vi", "id", "ms", "my", "km", "lo", "bo", "dz",
                 "ig", "yo", "to", "wo" -> Category.OTHER;

            // English-shaped one/other: only the exact 1 is "one".
            case "en", "de", "nl", "sv", "da", "no", "nb", "nn", "fi", "et", "el", "he",
                 "hu", "it", "es", "pt", "ca", "eu", "gl", "bg", "sq", "sw", "af", "ur",
                 "ne", "mr", "pa", "ml", "kn", "te", "ta", "gu", "as", "bn", "or", "si",
                 "eo", "ka", "hy", "az", "uz", "kk", "ky", "mn", "tk" ->
                    integer && whole == 1 ? Category.ONE : Category.OTHER;
            // Both 0 and 1 are ONE here, but 1.5 still falls to OTHER.
            case "fr", "fil", "tl", "hi", "am", "fa", "ff", "kab" ->
                    integer && (whole == 0 || whole == 1) ? Category.ONE : Category.OTHER;

            // Turkish: one/other.
            case "tr" -> integer && whole == 1 ? Category.ONE : Category.OTHER;

            // East Slavic: one/few/many on the mod-10/100 rule.
            case "ru", "uk", "be" -> {
                // Fractions skip the remainder rule entirely.
                if (!integer) {
                    yield Category.OTHER;
                }
                long mod10 = whole % 10;
                long mod100 = whole % 100;
                // 21 gives mod10 1 and mod100 21, so it is ONE; 11 fails here and ends as MANY.
                if (mod10 == 1 && mod100 != 11) {
                    yield Category.ONE;
                }
                // 22 is FEW, while 12 to 14 are excluded by mod100 and become MANY.
                if (mod10 >= 2 && mod10 <= 4 && (mod100 < 12 || mod100 > 14)) {
                    yield Category.FEW;
                }
                yield Category.MANY;
            }

            // West Slavic: polish carves "few" for 2-4 and leaves the rest as many.
            case "pl" -> {
                if (!integer) {
                    yield Category.OTHER;
                }
                // Unlike the East Slavic rule, only exactly 1 is ONE, so 21 ends as MANY.
                if (whole == 1) {
                    yield Category.ONE;
                }
                long mod10 = whole % 10;
                long mod100 = whole % 100;
                if (mod10 >= 2 && mod10 <= 4 && (mod100 < 12 || mod100 > 14)) {
                    yield Category.FEW;
                }
                yield Category.MANY;
            }
            // Fractions go to MANY here, not OTHER, and every integer from 5 upward is OTHER.
            case "cs", "sk" -> {
                if (!integer) {
                    yield Category.MANY;
                }
                if (whole == 1) {
                    yield Category.ONE;
                }
                if (whole >= 2 && whole <= 4) {
                    yield Category.FEW;
                }
                yield Category.OTHER;
            }

            // South Slavic one/few/other.
            case "sr", "hr", "bs" -> {
                // No integer check, so a fraction is judged by its whole part: 2.5 is FEW.
                long mod10 = whole % 10;
                long mod100 = whole % 100;
                if (mod10 == 1 && mod100 != 11) {
                    yield Category.ONE;
                }
                if (mod10 >= 2 && mod10 <= 4 && (mod100 < 12 || mod100 > 14)) {
                    yield Category.FEW;
                }
                yield Category.OTHER;
            }
            // Only the last two digits count: 101 is ONE, 102 is TWO, 104 is FEW.
            case "sl" -> {
                long mod100 = whole % 100;
                if (mod100 == 1) {
                    yield Category.ONE;
                }
                if (mod100 == 2) {
                    yield Category.TWO;
                }
                if (mod100 == 3 || mod100 == 4) {
                    yield Category.FEW;
                }
                yield Category.OTHER;
            }

            // Baltic.
            case "lt" -> {
                long mod10 = whole % 10;
                long mod100 = whole % 100;
                // 21 is ONE, 11 to 19 are never ONE or FEW, and 10 (mod10 0) is OTHER.
                if (mod10 == 1 && (mod100 < 11 || mod100 > 19)) {
                    yield Category.ONE;
                }
                if (mod10 >= 2 && mod10 <= 9 && (mod100 < 11 || mod100 > 19)) {
                    yield Category.FEW;
                }
                yield Category.OTHER;
            }
            case "lv" -> {
                long mod10 = whole % 10;
                long mod100 = whole % 100;
                // ZERO is checked first, so 0, 10 and 15 are ZERO before the ONE test; 21 is ONE.
                if (mod10 == 0 || (mod100 >= 11 && mod100 <= 19)) {
                    yield Category.ZERO;
                }
                if (mod10 == 1 && mod100 != 11) {
                    yield Category.ONE;
                }
                yield Category.OTHER;
            }

            // Romance few-forms.
            case "ro", "mo" -> {
                // Exactly 1 is ONE; 1.5 has whole part 1 but fails the integer test and becomes
                // FEW below.
                if (whole == 1 && integer) {
                    yield Category.ONE;
                }
                long mod100 = whole % 100;
                // 0, any fraction, and mod100 2 to 19 are FEW: 102 is FEW, 20 is OTHER.
                if (!integer || whole == 0 || (mod100 >= 2 && mod100 <= 19)) {
                    yield Category.FEW;
                }
                yield Category.OTHER;
            }

            // Arabic: every branch.
            case "ar" -> {
                // The small exact values are tested before the remainder ranges.
                if (whole == 0) {
                    yield Category.ZERO;
                }
                if (whole == 1) {
                    yield Category.ONE;
                }
                if (whole == 2) {
                    yield Category.TWO;
                }
                long mod100 = whole % 100;
                // 103 is FEW, 111 is MANY, and 100 (mod100 0) is OTHER.
                if (mod100 >= 3 && mod100 <= 10) {
                    yield Category.FEW;
                }
                if (mod100 >= 11 && mod100 <= 99) {
                    yield Category.MANY;
                }
                yield Category.OTHER;
            }

            // Celtic.
            case "cy" -> {
                // Only the exact values 0, 1, 2, 3 and 6 get their own category; 4 or 5 is OTHER.
                if (whole == 0) {
                    yield Category.ZERO;
                }
                if (whole == 1) {
                    yield Category.ONE;
                }
                if (whole == 2) {
                    yield Category.TWO;
                }
                if (whole == 3) {
                    yield Category.FEW;
                }
                if (whole == 6) {
                    yield Category.MANY;
                }
                yield Category.OTHER;
            }
            // Ranges on the whole number itself, so 0 and anything above 10 are OTHER.
            case "ga" -> {
                if (whole == 1) {
                    yield Category.ONE;
                }
                if (whole == 2) {
                    yield Category.TWO;
                }
                if (whole >= 3 && whole <= 6) {
                    yield Category.FEW;
                }
                if (whole >= 7 && whole <= 10) {
                    yield Category.MANY;
                }
                yield Category.OTHER;
            }

            // Semitic few/many.
            case "mt" -> {
                if (whole == 1) {
                    yield Category.ONE;
                }
                long mod100 = whole % 100;
                // 0 and mod100 2 to 10 are FEW: 102 is FEW, 111 is MANY, 20 is OTHER.
                if (whole == 0 || (mod100 >= 2 && mod100 <= 10)) {
                    yield Category.FEW;
                }
                if (mod100 >= 11 && mod100 <= 19) {
                    yield Category.MANY;
                }
                yield Category.OTHER;
            }

            // Icelandic: "one" for numbers ending in 1 but not 11.
            case "is" -> whole % 10 == 1 && whole % 100 != 11 ? Category.ONE : Category.OTHER;

            // Macedonian: the same ends-in-1 rule.
            case "mk" -> (whole % 10 == 1 && whole % 100 != 11) ? Category.ONE : Category.OTHER;

            // Unlisted languages get the same one/other rule as English.
            default -> integer && whole == 1 ? Category.ONE : Category.OTHER;
        };
    }

    /** Resolves a keyword ({@code zero}/{@code one}/{@code two}/{@code few}/{@code many}/{@code other}). */
    public static Category parse(String name) {
        // A missing keyword selects the default branch.
        if (name == null) {
            return Category.OTHER;
        }
        try {
            // Trimming and upper-casing let " few " resolve to FEW.
            return Category.valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            // Unrecognised keywords also select OTHER instead of failing.
            return Category.OTHER;
        }
    }
}
