package net.lorletix.essentials.module.motd;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/**
 * Centres a MOTD line.
 *
 * <p>The line is padded with plain spaces, worked out from the estimated pixel width of its text
 * in the default font. Bold text is one pixel wider per glyph.</p>
 */
final class Centering {

    /** Server-list panel width, in pixels. */
    private static final int PANEL_WIDTH = 270;

    /** Width of one padding space, in pixels. */
    private static final int SPACE_WIDTH = 4;

    /**
     * Static helpers only, so the class is never instantiated.
     */
    private Centering() {
    }

    /** Returns a padded copy of {@code line} that starts mid-panel, or the line itself when there
     *  is nothing to do. */
    static Component centre(Component line) {
        // A null line yields an empty component rather than null, so callers can append to the
        // result without a check.
        if (line == null) {
            return Component.empty();
        }
        String plain = PlainTextComponentSerializer.plainText().serialize(line);
        if (plain.isBlank()) {
            return line;
        }

        // Only bold set on the root component counts. Bold on child components is not seen, so
        // such lines are estimated as regular width.
        boolean bold = line.decoration(TextDecoration.BOLD) == TextDecoration.State.TRUE;
        int width = widthOf(plain, bold);
        // A line as wide as the panel or wider is left as is. This also keeps the space count
        // below from going negative.
        if (width >= PANEL_WIDTH) {
            return line;
        }

        // Half the free width, turned into spaces and rounded down. For example, text 100 px wide
        // leaves (270 - 100) / 2 = 85 px, and 85 / 4 gives 21 spaces.
        int spaces = ((PANEL_WIDTH - width) / 2) / SPACE_WIDTH;
        if (spaces <= 0) {
            return line;
        }
        // The padding is a separate unstyled text node in front of the line, so it takes none of
        // the line's colours or decorations.
        return Component.text(" ".repeat(spaces)).append(line);
    }

    /** Estimated pixel width of {@code text}. */
    private static int widthOf(String text, boolean bold) {
        int total = 0;
        for (char c : text.toCharArray()) {
            // The bold extra pixel is added once per character, spaces included.
            total += pixelWidth(c) + (bold ? 1 : 0);
        }
        return total;
    }

    /** Estimated width of one glyph in the default font. */
    private static int pixelWidth(char c) {
        // Characters not listed here, including non-Latin ones, are counted as 6 px.
        return switch (c) {
            case ' ' -> 5;
            case '!', '\'', ',', '.', ':', ';', 'i', '|' -> 2;
            case 'l' -> 3;
            case 't', 'I', '[', ']', '"', '(', ')', '{', '}', '<', '>', '*' -> 4;
            case 'f', 'k' -> 5;
            case '@', '~' -> 7;
            default -> 6;
        };
    }
}
