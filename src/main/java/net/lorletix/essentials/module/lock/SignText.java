package net.lorletix.essentials.module.lock;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reading sign lines: lock tags, player names and the signs of older lock plugins. */
final class SignText {

    /**
     * Used with find(), so a uuid anywhere in a line counts, even with other text around it.
     */
    static final Pattern UUID_TEXT = Pattern.compile(
            "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");
    /**
     * Used with matches(), so the whole trimmed line must be the name.
     */
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_]{3,16}");

    private SignText() {
    }

    enum Kind { PRIVATE, MORE_USERS }

    /** An older plugin's sign, as read from its lines. */
    record Legacy(Kind kind, String owner, List<String> names, List<UUID> ids, boolean everyone,
                  boolean redstone, int timer) {
    }

    /** Whether the line reads {@code [Tag]} for one of the tags, in any case. */
    static boolean isTag(String line, List<String> tags) {
        String inner = bracketed(line);
        if (inner == null || tags == null) return false;
        for (String tag : tags) {
            if (tag == null) continue;
            // A tag written with its brackets in the config still matches.
            String plain = tag.trim();
            // A bare "[]" is left as written instead of becoming an empty tag.
            if (plain.startsWith("[") && plain.endsWith("]") && plain.length() > 2) {
                plain = plain.substring(1, plain.length() - 1).trim();
            }
            if (inner.equalsIgnoreCase(plain)) return true;
        }
        return false;
    }

    /** The line as a valid player name (3-16 letters, digits or _), or null. */
    static String name(String line) {
        if (line == null) return null;
        String name = line.trim();
        return NAME.matcher(name).matches() ? name : null;
    }

    /**
     * A {@code [Private]} sign (owner on the second line, more names below) or a
     * {@code [More Users]} sign (names only), or null for any other sign. Lines may also hold
     * uuids and the words {@code [Everyone]}, {@code [Redstone]} and {@code [Timer:n]}.
     */
    static Legacy legacy(String[] lines, List<String> privateTags, List<String> moreTags) {
        if (lines == null || lines.length == 0) return null;
        Kind kind = isTag(lines[0], privateTags) ? Kind.PRIVATE
                : isTag(lines[0], moreTags) ? Kind.MORE_USERS : null;
        if (kind == null) return null;
        String owner = null;
        List<String> names = new ArrayList<>();
        List<UUID> ids = new ArrayList<>();
        boolean everyone = false;
        boolean redstone = false;
        int timer = 0;
        for (int i = 1; i < lines.length && i < 4; i++) {
            String line = lines[i] == null ? "" : lines[i].trim();
            if (line.isEmpty()) continue;
            String word = bracketed(line);
            if (word != null) {
                String lower = word.toLowerCase(Locale.ROOT);
                if (lower.equals("everyone")) everyone = true;
                else if (lower.equals("redstone")) redstone = true;
                else if (lower.startsWith("timer")) {
                    // "[Timer:5]" or "[Timer: 5]": the digits are the seconds, at most 255.
                    String digits = lower.replaceAll("[^0-9]", "");
                    // Three digits at most keeps parseInt from overflowing. "[Timer:300]" gives
                    // 255, while "[Timer:1000]" or "[Timer]" leave the timer as it was. Every
                    // digit in the word counts, so "[Timer1:2]" reads as 12.
                    if (!digits.isEmpty() && digits.length() < 4) timer = Math.min(255, Integer.parseInt(digits));
                }
                continue;
            }
            Matcher uuid = UUID_TEXT.matcher(line);
            // Uuids are tested before names, so a uuid on the second line goes to ids and never
            // becomes the owner.
            if (uuid.find()) {
                ids.add(UUID.fromString(uuid.group()));
                continue;
            }
            String name = name(line);
            // The owner comes only from the second line. If that line is empty or not a name, the
            // owner stays null and no later name takes its place.
            if (name == null) continue;
            // On a [Private] sign the second line names the owner.
            if (kind == Kind.PRIVATE && i == 1) owner = name;
            else names.add(name);
        }
        return new Legacy(kind, owner, List.copyOf(names), List.copyOf(ids), everyone, redstone, timer);
    }

    /** The text between the brackets of a {@code [word]} line, or null. */
    private static String bracketed(String line) {
        if (line == null) return null;
        String text = line.trim();
        // "[" and "[]" are too short to count. "[ ]" gives an empty word, which legacy() skips.
        if (text.length() < 3 || text.charAt(0) != '[' || text.charAt(text.length() - 1) != ']') return null;
        return text.substring(1, text.length() - 1).trim();
    }
}
