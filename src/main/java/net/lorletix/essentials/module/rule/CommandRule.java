package net.lorletix.essentials.module.rule;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.List;
import java.util.Locale;

/**
 * One rule. It says: <em>these</em> command lines share a wait, that wait is of <em>this</em> kind, the
 * command is worth <em>this</em> much, and <em>this</em> permission skips it.
 *
 * <p>A rule can watch several lines at once. {@code fly, /fly on, /fly off, fly * } is one rule and
 * they all spend the same wait. The patterns are stored as word lists so a {@code *} means "anything".
 *
 * @param id          rule name, used in permissions, the database and messages
 * @param patterns    the watched command lines, each already split into words and lowercased
 * @param mode        how the wait is measured
 * @param cooldown    only used when {@code mode} is {@link Mode#DURATION}
 * @param money       economy price, zero or less means free
 * @param levels      experience levels taken, zero or less means none
 * @param points      experience points taken, zero or less means none
 * @param bypassPermission    holding this skips the whole rule
 * @param messageKey  localized message key, blank for the generic one
 */
public record CommandRule(
        String id,
        List<List<String>> patterns,
        Mode mode,
        Duration cooldown,
        BigDecimal money,
        int levels,
        int points,
        String bypassPermission,
        String messageKey) {

    /** How the reset point is found. */
    public enum Mode { DURATION, DAILY, WEEKLY, ONCE }

    /** Split a config line such as {@code /gift * *} into its word list. */
    public static List<String> pattern(String raw) {
        // Trim and lowercase so the pattern compares against the typed words, which the service
        // splits the same way.
        String cleaned = raw.trim().toLowerCase(Locale.ROOT);
        // One leading slash is optional in config, so "/gift * *" and "gift * *" give the same
        // pattern.
        if (cleaned.startsWith("/")) cleaned = cleaned.substring(1);
        // A blank line would give a single empty word here, which is why configure skips blank
        // entries before calling this.
        return List.of(cleaned.split("\\s+"));
    }

    /** True when this rule watches the typed command line. The typed line is already split into words. */
    public boolean matches(List<String> typed) {
        // Patterns are tried in the order they were listed, and the first hit decides.
        for (List<String> pattern : patterns) {
            if (matches(pattern, typed)) return true;
        }
        return false;
    }

    /**
     * Words are compared exactly, so both lists must already be lowercased. Example: pattern [fly,
     * *] matches [fly] and [fly, on, now], while pattern [fly] matches only [fly].
     */
    private static boolean matches(List<String> pattern, List<String> typed) {
        for (int i = 0; i < pattern.size(); i++) {
            String word = pattern.get(i);
            // A star stands for this word and every word after it, and that includes no words at
            // all.
            if (word.equals("*")) return true; // everything after is covered
            if (i >= typed.size()) return false; // pattern is longer than what was typed
            if (!word.equals(typed.get(i))) return false;
        }
        // Without a star the lengths must agree, so [fly] does not match [fly, on].
        return pattern.size() == typed.size();
    }

    /** Something is charged when any cost is set. */
    public boolean costsAnything() {
        // Negative prices count as free here, the same as zero.
        return money.signum() > 0 || levels > 0 || points > 0;
    }
}
