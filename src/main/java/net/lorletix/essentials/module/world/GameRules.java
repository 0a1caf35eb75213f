package net.lorletix.essentials.module.world;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.GameRule;

/**
 * The set of game rules this server exposes, gathered by reflection over the public static
 * fields of {@link GameRule}.
 *
 * <p>Both the canonical name ({@code command_block_output}) and the constant name
 * ({@code COMMAND_BLOCK_OUTPUT}) are accepted, in any case, with {@code _} or {@code -}.</p>
 */
final class GameRules {

    private GameRules() {
    }

    private static final Map<String, GameRule<?>> BY_NAME = new LinkedHashMap<>();
    private static final List<String> NAMES = new ArrayList<>();

    static {
        for (Field field : GameRule.class.getFields()) {
            // Only static fields of GameRule type are kept; other public members of the class are
            // skipped.
            if (!Modifier.isStatic(field.getModifiers()) || !GameRule.class.isAssignableFrom(field.getType())) continue;
            try {
                GameRule<?> rule = (GameRule<?>) field.get(null);
                if (rule == null) continue;
                NAMES.add(rule.getName());
                // Each rule is registered under both its canonical name and its constant name, so
                // either spelling resolves.
                BY_NAME.put(normalise(rule.getName()), rule);
                BY_NAME.put(normalise(field.getName()), rule);
            } catch (IllegalAccessException ignored) {
                // Not readable; just skip it.
            }
        }
        // NAMES holds only canonical names, sorted without regard to case.
        NAMES.sort(String::compareToIgnoreCase);
    }

    /** The rule named {@code raw}, or {@code null} when there is none. */
    static GameRule<?> byName(String raw) {
        if (raw == null || raw.isBlank()) return null;
        // The server's own lookup is tried first.
        GameRule<?> rule = GameRule.getByName(raw);
        if (rule != null) return rule;
        return BY_NAME.get(normalise(raw));
    }

    /** Every rule this server exposes, by its canonical name, sorted. */
    static List<String> names() {
        // Returns the shared list itself, so callers must not modify it.
        return NAMES;
    }

    private static String normalise(String value) {
        // For example "COMMAND_BLOCK_OUTPUT" and "command-block-output" both become
        // "commandblockoutput".
        return value.toLowerCase(Locale.ROOT).replace("_", "").replace("-", "");
    }
}
