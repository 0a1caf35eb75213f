package net.lorletix.essentials.core.text;

import java.util.Locale;
import java.util.Map;

/**
 * A small ICU-style formatter: {@code {name, plural, one {...} other {...}}} and
 * {@code {name, select, male {...} other {...}}} argument types, with {@code "#"} replaced by
 * the number, and nesting. Arguments it cannot render are left verbatim.
 */
public final class IcuFormatter {

    private IcuFormatter() {
    }

    /** Cheap check: true when the string looks like it needs real formatting. */
    public static boolean needsFormatting(String input) {
        if (input == null) {
            return false;
        }
        int brace = input.indexOf('{');
        // Only plural and select arguments trigger the parser; plain "{name}" strings are returned
        // unchanged by format.
        return brace >= 0 && (input.contains(", plural,") || input.contains(",plural,")
                           || input.contains(", select,") || input.contains(",select,"));
    }

    public static String format(String input, Locale locale, Map<String, String> args) {
        if (!needsFormatting(input)) {
            return input;
        }
        StringBuilder out = new StringBuilder(input.length());
        int i = 0;
        while (i < input.length()) {
            char c = input.charAt(i);
            if (c != '{') {
                out.append(c);
                i++;
                continue;
            }
            int end = matchBrace(input, i);
            // An unmatched '{' is copied as a literal character and scanning resumes after it.
            if (end < 0) {
                out.append(c);
                i++;
                continue;
            }
            String body = input.substring(i + 1, end);
            String rendered = renderArgument(body, locale, args);
            if (rendered == null) {
                // Could not be rendered - keep the argument as written.
                out.append('{').append(body).append('}');
            } else {
                out.append(rendered);
            }
            i = end + 1;
        }
        return out.toString();
    }

    /** Renders one {@code {name}} or {@code {name, type, cases}} argument, or null when it
     *  cannot be rendered. */
    private static String renderArgument(String body, Locale locale, Map<String, String> args) {
        int firstComma = body.indexOf(',');
        if (firstComma < 0) {
            String key = body.trim();
            String value = args.get(key);
            // A simple argument with no value yields null, so the placeholder stays written as it
            // was.
            return value == null ? null : value;
        }
        String name = body.substring(0, firstComma).trim();
        String rest = body.substring(firstComma + 1).trim();
        int secondComma = rest.indexOf(',');
        if (secondComma < 0) {
            return null;
        }
        String type = rest.substring(0, secondComma).trim().toLowerCase(Locale.ROOT);
        String branches = rest.substring(secondComma + 1).trim();
        String rawValue = args.get(name);
        if (rawValue == null) {
            // A missing argument counts as an empty string: plural then parses it as 0, and select
            // falls to its other branch.
            rawValue = "";
        }
        if (type.equals("plural") || type.equals("selectordinal")) {
            double number;
            try {
                // A decimal comma is accepted: "1,5" parses as 1.5.
                number = Double.parseDouble(rawValue.replace(",", "."));
            } catch (NumberFormatException e) {
                number = 0;
            }
            // Exact "=N" branches take precedence over the plural category; for 2.0 the key looked
            // up is "=2".
            String exact = findBranch(branches, "=" + trimNumber(number));
            String chosen = exact;
            if (chosen == null) {
                PluralRules.Category category = PluralRules.select(locale, number);
                chosen = findBranch(branches, category.name().toLowerCase(Locale.ROOT));
            }
            if (chosen == null) {
                chosen = findBranch(branches, "other");
            }
            if (chosen == null) {
                return rawValue;
            }
            // "#" becomes the raw argument text, not the parsed number, before the branch is
            // formatted again so nested arguments are rendered.
            chosen = chosen.replace("#", rawValue);
            return format(chosen, locale, args);
        }
        if (type.equals("select")) {
            String chosen = findBranch(branches, rawValue.toLowerCase(Locale.ROOT));
            if (chosen == null) {
                chosen = findBranch(branches, "other");
            }
            if (chosen == null) {
                return rawValue;
            }
            return format(chosen, locale, args);
        }
        // Unknown argument types render as the raw value rather than being left verbatim.
        return rawValue;
    }

    /** Formats 2.0 as {@code 2} so {@code =2} branches match. */
    private static String trimNumber(double number) {
        // Whole numbers within long range drop the ".0"; NaN fails the floor test and keeps its
        // default text.
        if (number == Math.floor(number) && !Double.isInfinite(number)) {
            return String.valueOf((long) number);
        }
        return String.valueOf(number);
    }

    /** Finds the body of the branch whose key matches, walking {@code key {body}} pairs. */
    private static String findBranch(String branches, String keyword) {
        int i = 0;
        while (i < branches.length()) {
            // Skip whitespace, read the key...
            while (i < branches.length() && Character.isWhitespace(branches.charAt(i))) {
                i++;
            }
            int start = i;
            while (i < branches.length() && branches.charAt(i) != '{') {
                i++;
            }
            if (i >= branches.length()) {
                return null;
            }
            String key = branches.substring(start, i).trim();
            int end = matchBrace(branches, i);
            if (end < 0) {
                return null;
            }
            // Keys compare case-insensitively, so "One" matches the lowercase category name.
            if (key.equalsIgnoreCase(keyword)) {
                return branches.substring(i + 1, end);
            }
            i = end + 1;
        }
        return null;
    }

    /** Index of the brace matching the one at {@code open}, or -1. */
    private static int matchBrace(String s, int open) {
        int depth = 0;
        // Braces inside quotes are still counted; nesting depth alone decides the match.
        for (int i = open; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '{') {
                depth++;
            } else if (c == '}') {
                depth--;
                if (depth == 0) {
                    return i;
                }
            }
        }
        return -1;
    }
}
