package net.lorletix.essentials.module.autotool;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import org.bukkit.Material;

/**
 * Reads {@code mining.rules}: a list of entries, each naming blocks and the enchant to prefer
 * for them.
 *
 * <pre>
 *   mining:
 *     rules:
 *       - blocks: ["#minecraft:diamond_ores", "#minecraft:iron_ores", NETHER_QUARTZ_ORE]
 *         prefer: PLAYER        # the player's /autotool ores choice
 *       - blocks: ["#minecraft:leaves", GLASS]
 *         prefer: SILK_TOUCH    # or FORTUNE, NONE
 * </pre>
 *
 * Blocks are material names or {@code #namespace:tag} block tags. A later entry overrides an
 * earlier one for the same block. Bad entries are skipped with a warning.
 */
final class RuleParser {

    private static final String WHERE = AutoToolSettings.FILE + " -> mining.rules";

    private RuleParser() {
    }

    /**
     * ruleFor never returns null: blocks without a rule get Rule.NONE.
     */
    record Result(Map<Material, ToolScorer.Rule> rules, List<String> warnings) {

        ToolScorer.Rule ruleFor(Material material) {
            return rules.getOrDefault(material, ToolScorer.Rule.NONE);
        }
    }

    /**
     * The tags function gets a tag name without "#", lower-cased, and returns null for an unknown
     * tag. isBlock filters out materials that are not blocks.
     */
    static Result parse(List<?> rawOrNull, Function<String, Collection<Material>> tags, Predicate<Material> isBlock) {
        // A missing or empty list gives no rules and no warnings.
        if (rawOrNull == null || rawOrNull.isEmpty()) return new Result(Map.of(), List.of());
        Map<Material, ToolScorer.Rule> rules = new EnumMap<>(Material.class);
        List<String> warnings = new ArrayList<>();
        for (int i = 0; i < rawOrNull.size(); i++) {
            // Entries are numbered from 1 in warnings, as an owner counts them.
            String where = WHERE + " (entry " + (i + 1) + ")";
            // YAML list entries arrive as maps; a plain string or number in the list is warned
            // about.
            if (!(rawOrNull.get(i) instanceof Map<?, ?> entry)) {
                warnings.add(where + ": expected \"blocks\" and \"prefer\". Skipped.");
                continue;
            }
            // prefer is checked before blocks, so an entry with both wrong reports only prefer.
            ToolScorer.Rule rule = rule(entry.get("prefer"));
            if (rule == null) {
                warnings.add(where + ": prefer \"" + entry.get("prefer")
                        + "\" (expected PLAYER, FORTUNE, SILK_TOUCH or NONE). Skipped.");
                continue;
            }
            Object blocks = entry.get("blocks");
            // A single value such as "blocks: GLASS" counts as a one-element list.
            List<?> names = blocks instanceof List<?> list ? list : blocks == null ? List.of() : List.of(blocks);
            if (names.isEmpty()) {
                warnings.add(where + ": no blocks. Skipped.");
                continue;
            }
            // A bad name skips only itself; the rest of the entry still applies.
            for (Object raw : names) {
                String name = String.valueOf(raw).trim();
                if (name.startsWith("#")) {
                    Collection<Material> tagged = tags.apply(name.substring(1).toLowerCase(Locale.ROOT));
                    if (tagged == null) {
                        warnings.add(where + ": \"" + name + "\" is not a block tag. Skipped.");
                        continue;
                    }
                    // put overwrites, so a block named by a later entry, directly or through a
                    // tag, takes the later rule.
                    for (Material material : tagged) rules.put(material, rule);
                    continue;
                }
                Material material = Material.matchMaterial(name);
                if (material == null || !isBlock.test(material)) {
                    warnings.add(where + ": \"" + name + "\" is not a block. Skipped.");
                    continue;
                }
                rules.put(material, rule);
            }
        }
        // The result is immutable either way.
        return new Result(rules.isEmpty() ? Map.of() : Map.copyOf(rules), List.copyOf(warnings));
    }

    /** The rule a {@code prefer} value names; null when it names none. */
    private static ToolScorer.Rule rule(Object raw) {
        if (raw == null) return null;
        String value = raw.toString().trim();
        // fromPlayer marks that the enchant comes from the player's ores choice at decision time,
        // not from this rule.
        if (value.equalsIgnoreCase("player")) return new ToolScorer.Rule(ToolScorer.Enchant.NONE, true);
        // The same words as /autotool ores; "none" and "any" both mean no preference.
        AutoToolPrefs.Ores ores = AutoToolPrefs.Ores.parse(value);
        return ores == null ? null : new ToolScorer.Rule(ores.enchant(), false);
    }
}
