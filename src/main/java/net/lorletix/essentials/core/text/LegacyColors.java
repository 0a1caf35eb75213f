package net.lorletix.essentials.core.text;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.TextDecoration;

/**
 * Legacy {@code &} codes (and the project's {@code &#rrggbb}) turned into MiniMessage, and how
 * obfuscated text is shown: config.yml {@code messages.obfuscated} is {@code bars}, {@code keep}
 * or {@code stop}.
 */
public final class LegacyColors {

    /**
     * Indexed by the code's position in "0123456789abcdef": &c is 12, red.
     */
    private static final String[] COLOURS = {
        "black", "dark_blue", "dark_green", "dark_aqua", "dark_red", "dark_purple", "gold", "gray",
        "dark_gray", "blue", "green", "aqua", "red", "light_purple", "yellow", "white"
    };

    /** The default font: its thin glyphs make obfuscated text flicker as bars of one width. */
    private static final Key BARS_FONT = Key.key("minecraft", "default");
    private static final String BARS_CHAR = "|";

    /**
     * Volatile, so a mode set on a language load is seen by threads rendering afterwards.
     */
    private static volatile String mode = "bars";

    private LegacyColors() {
    }

    /** Legacy codes become MiniMessage tags; {@code &k} stays obfuscated, whatever the mode. */
    public static String asWritten(String text) {
        // Text with no code returns the same instance, null included.
        if (text == null || (text.indexOf('&') < 0 && text.indexOf('\u00a7') < 0)) {
            return text;
        }
        StringBuilder out = new StringBuilder(text.length() + 16);
        // Decorations opened since the last colour: a legacy colour code ends them.
        List<String> open = new ArrayList<>();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == '<') {
                // A MiniMessage tag is copied whole, so "&" inside a click URL stays as it is.
                int close = text.indexOf('>', i);
                int next = text.indexOf('<', i + 1);
                if (close > 0 && (next < 0 || next > close)) {
                    out.append(text, i, close + 1);
                    i = close + 1;
                    continue;
                }
            }
            if ((c == '&' || c == '\u00a7') && i + 1 < text.length()) {
                char code = Character.toLowerCase(text.charAt(i + 1));
                // Needs & and # plus six hex digits: "&#FF8800" becomes "<#ff8800>". Shorter or
                // non-hex input falls through as plain text.
                if (code == '#' && i + 8 <= text.length() && isHex(text, i + 2, i + 8)) {
                    // A colour ends the open decorations, as legacy colour codes do.
                    close(out, open);
                    out.append("<#").append(text.substring(i + 2, i + 8).toLowerCase(Locale.ROOT)).append('>');
                    i += 8;
                    continue;
                }
                int colour = "0123456789abcdef".indexOf(code);
                if (colour >= 0) {
                    close(out, open);
                    out.append('<').append(COLOURS[colour]).append('>');
                    i += 2;
                    continue;
                }
                String decoration = switch (code) {
                    case 'k' -> "obfuscated";
                    case 'l' -> "bold";
                    case 'm' -> "strikethrough";
                    case 'n' -> "underlined";
                    case 'o' -> "italic";
                    // The reset tag ends everything itself, so nothing stays tracked.
                    case 'r' -> "reset";
                    default -> null;
                };
                if (decoration != null) {
                    out.append('<').append(decoration).append('>');
                    if (code == 'r') {
                        open.clear();
                    } else {
                        open.add(decoration);
                    }
                    i += 2;
                    continue;
                }
            }
            // Unknown codes, and a trailing & or section sign, are copied as they are.
            out.append(c);
            i++;
        }
        return out.toString();
    }

    /** The opening font tag of the bars preview; the caller closes it. */
    public static String barsFont() {
        return "<font:" + BARS_FONT.asString() + ">";
    }

    /** What obfuscated text is drawn with in bars mode. */
    public static String barsChar() {
        return BARS_CHAR;
    }

    /** The current mode: bars, keep or stop. */
    public static String obfuscated() {
        return mode;
    }

    /** Set from config.yml on each language load; an unknown value keeps bars. */
    static void mode(String value) {
        // Null or blank gives bars.
        String wanted = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        mode = wanted.equals("keep") || wanted.equals("stop") ? wanted : "bars";
    }

    /** Applies the mode to obfuscated text: bars redraws it thin, stop removes it, keep leaves it. */
    static Component applyMode(Component component) {
        // Read once, so one call uses one mode throughout.
        String current = mode;
        if (component == null || current.equals("keep")) {
            return component;
        }
        return obfuscation(component, false, current.equals("stop"));
    }

    private static Component obfuscation(Component node, boolean inherited, boolean stop) {
        TextDecoration.State state = node.decoration(TextDecoration.OBFUSCATED);
        // NOT_SET takes the parent's state; an explicit FALSE switches it off for the subtree.
        boolean on = state == TextDecoration.State.NOT_SET ? inherited : state == TextDecoration.State.TRUE;
        Component out = node;
        // Only text components with content change; other nodes keep theirs, but their children
        // are still walked.
        if (on && node instanceof TextComponent text && !text.content().isEmpty()) {
            // Stop empties the text but keeps the component, its style and its children.
            out = stop ? text.content("") : text.content(bars(text.content())).font(BARS_FONT);
        }
        List<Component> children = node.children();
        if (children.isEmpty()) {
            return out;
        }
        List<Component> mapped = new ArrayList<>(children.size());
        boolean changed = false;
        for (Component child : children) {
            Component done = obfuscation(child, on, stop);
            // Identity comparison: only a replaced child forces a new children list.
            changed |= done != child;
            mapped.add(done);
        }
        // An untouched subtree keeps its instance.
        return changed ? out.children(mapped) : out;
    }

    private static String bars(String content) {
        StringBuilder out = new StringBuilder(content.length());
        content.codePoints().forEach(cp -> {
            // Whitespace is kept so word breaks stay. Each other code point becomes one bar: "ab
            // c" gives "|| |".
            if (Character.isWhitespace(cp)) {
                out.appendCodePoint(cp);
            } else {
                out.append(BARS_CHAR);
            }
        });
        return out.toString();
    }

    private static void close(StringBuilder out, List<String> open) {
        // Closed in reverse order of opening: bold then italic gives </italic></bold>.
        for (int j = open.size() - 1; j >= 0; j--) {
            out.append("</").append(open.get(j)).append('>');
        }
        open.clear();
    }

    private static boolean isHex(String text, int from, int to) {
        for (int i = from; i < to; i++) {
            if (Character.digit(text.charAt(i), 16) < 0) {
                return false;
            }
        }
        return true;
    }
}
