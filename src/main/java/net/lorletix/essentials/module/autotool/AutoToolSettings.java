/*
 * Turns the module's YAML config into one immutable settings record, falling back to off() when
 * there is no config. Each key is read with a default; names for worlds, customizer items and lore
 * are trimmed and lower-cased, and enum-like strings are normalised before matching. Any value
 * that fails to parse keeps its default and adds a warning naming the key, the value and the
 * replacement. toolSettings and weaponSettings cut the record down to what each scorer needs.
 */
package net.lorletix.essentials.module.autotool;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import net.lorletix.essentials.core.config.ConfigFile;
import net.lorletix.essentials.core.util.TimeUtil;

import org.bukkit.Material;

/**
 * The parsed {@code modules/autotool.yml}.
 *
 * <p>Reading is lenient: a value that does not parse keeps its default and lands in
 * {@link #warnings()} for the caller to log.
 */
record AutoToolSettings(AutoToolPrefs.Defaults defaults,
                        Set<String> disabledWorlds,
                        boolean disableWhileSneaking,
                        boolean disableInMinigames,
                        boolean miningEnabled,
                        boolean skipIfInstant,
                        int minDurability,
                        boolean preferCheapest,
                        RuleParser.Result rules,
                        boolean weaponsEnabled,
                        boolean againstPlayers,
                        WeaponScorer.Metric metric,
                        boolean axeVsShield,
                        double maceMinFall,
                        int minGainPercent,
                        Duration swapCooldown,
                        boolean preSwapOnAim,
                        boolean shearsOnEntities,
                        boolean brushOnSuspicious,
                        Duration swapBackAfter,
                        Set<Material> neverMaterials,
                        Set<String> neverCustomizerItems,
                        List<String> neverLore,
                        List<String> warnings) {

    static final String FILE = "modules/autotool.yml";

    /** Settings with mining and weapons switched off, used when there is no config. */
    static AutoToolSettings off() {
        // Players start disabled here and both mining and weapons are off, so the feature does
        // nothing.
        return new AutoToolSettings(
            new AutoToolPrefs.Defaults(false, true, false, false, AutoToolPrefs.Ores.FORTUNE),
            Set.of(), true, true,
            false, true, 5, true,
            new RuleParser.Result(Map.of(), List.of()),
            false, true, WeaponScorer.Metric.DPS, true, 1.5, 10, Duration.ofSeconds(1L),
            false, true, false, Duration.ofSeconds(3L),
            Set.of(), Set.of(), List.of(), List.of());
    }

    /** Whether the world is in the disabled-worlds list, ignoring case. */
    boolean disabledIn(String world) {
        // Names are stored lower-cased by read(), so the lookup lower-cases too; a null world is
        // never disabled.
        return world != null && disabledWorlds.contains(world.toLowerCase(Locale.ROOT));
    }

    ToolScorer.Settings toolSettings() {
        return new ToolScorer.Settings(skipIfInstant, minDurability, preferCheapest);
    }

    WeaponScorer.Settings weaponSettings() {
        // The cooldown goes over as milliseconds, e.g. 1s becomes 1000; the durability floor is
        // shared with tool settings.
        return new WeaponScorer.Settings(metric, axeVsShield, maceMinFall, minGainPercent,
            swapCooldown.toMillis(), minDurability);
    }

    /**
     * @param tags    resolves a tag key to its materials ({@link AutoToolService#blockTag}
     *                in production)
     * @param isBlock the block mask, {@link Material#isBlock} in production
     */
    static AutoToolSettings read(ConfigFile config, Function<String, Collection<Material>> tags,
                                 Predicate<Material> isBlock) {
        if (config == null) {
            return off();
        }
        List<String> warnings = new ArrayList<>();

        AutoToolPrefs.Ores ores = AutoToolPrefs.Ores.FORTUNE;
        // Ores.parse accepts loose words in two languages and returns null on no match, which
        // keeps FORTUNE.
        String rawOres = config.getString("defaults.ores", "FORTUNE");
        AutoToolPrefs.Ores parsedOres = AutoToolPrefs.Ores.parse(rawOres);
        if (parsedOres == null) {
            warnings.add("modules/autotool.yml -> defaults.ores: \"" + rawOres
                + "\" (expected FORTUNE, SILK_TOUCH or ANY). Using FORTUNE.");
        } else {
            ores = parsedOres;
        }

        // Trimmed and upper-cased first, so " inventory" is accepted; a warning shows this
        // normalised value.
        String rawSource = config.getString("defaults.source", "HOTBAR").trim().toUpperCase(Locale.ROOT);
        boolean inventory = false;
        if (rawSource.equals("INVENTORY")) {
            inventory = true;
        } else if (!rawSource.equals("HOTBAR")) {
            warnings.add("modules/autotool.yml -> defaults.source: \"" + rawSource
                + "\" (expected HOTBAR or INVENTORY). Using HOTBAR.");
        }

        // The enabled default is the top-level "default-on" key, not a key under defaults.
        AutoToolPrefs.Defaults defaults = new AutoToolPrefs.Defaults(
            config.getBool("default-on", false), config.getBool("defaults.weapons", true), inventory,
            config.getBool("defaults.swap-back", false), ores);

        Set<String> worlds = new HashSet<>();
        // Blank entries are dropped; the others are trimmed and lower-cased to match disabledIn().
        for (String world : config.getStringList("disabled-worlds")) {
            if (world != null && !world.isBlank()) {
                worlds.add(world.trim().toLowerCase(Locale.ROOT));
            }
        }

        // Rules come from the raw list; the parser's own warnings are merged into this file's
        // list.
        RuleParser.Result rules = RuleParser.parse(config.raw().getList("mining.rules"), tags, isBlock);
        warnings.addAll(rules.warnings());

        WeaponScorer.Metric metric = WeaponScorer.Metric.DPS;
        String rawMetric = config.getString("weapons.metric", "DPS").trim().toUpperCase(Locale.ROOT);
        // Matched on the normalised string; any other text keeps DPS with a warning.
        switch (rawMetric) {
            case "DPS" -> metric = WeaponScorer.Metric.DPS;
            case "DAMAGE" -> metric = WeaponScorer.Metric.DAMAGE;
            default -> warnings.add("modules/autotool.yml -> weapons.metric: \"" + rawMetric
                + "\" (expected DPS or DAMAGE). Using DPS.");
        }

        // Deny-list: entries that are not materials are skipped with a warning.
        Set<Material> neverMaterials = EnumSet.noneOf(Material.class);
        for (String raw : config.getStringList("never-use.materials")) {
            // The name is lower-cased before matching, so "DIAMOND_PICKAXE" and
            // "minecraft:diamond_pickaxe" are found; a null entry is reported as "null".
            Material material = raw == null ? null : Material.matchMaterial(raw.trim().toLowerCase(Locale.ROOT));
            // An unmatched or null entry is skipped, so one bad name does not drop the rest of the
            // list.
            if (material == null) {
                warnings.add("modules/autotool.yml -> never-use.materials: \"" + raw
                    + "\" is not a material. Skipped.");
                continue;
            }
            neverMaterials.add(material);
        }
        Set<String> neverItems = new HashSet<>();
        // Blank entries are skipped; the set collapses duplicates that differ only in case or
        // padding.
        for (String raw : config.getStringList("never-use.customizer-items")) {
            if (raw != null && !raw.isBlank()) {
                neverItems.add(raw.trim().toLowerCase(Locale.ROOT));
            }
        }
        List<String> neverLore = new ArrayList<>();
        // Kept as a list, so a repeated phrase stays in twice.
        for (String raw : config.getStringList("never-use.lore-contains")) {
            if (raw != null && !raw.isBlank()) {
                neverLore.add(raw.trim().toLowerCase(Locale.ROOT));
            }
        }

        // Math.max clamps negatives to zero, e.g. min-durability-left -3 becomes 0; arguments run
        // left to right, so the duration warnings are already in the list when
        // List.copyOf(warnings) copies it.
        return new AutoToolSettings(defaults, Set.copyOf(worlds),
            config.getBool("disable-while-sneaking", true),
            config.getBool("disable-in-minigames", true),
            config.getBool("mining.enabled", true),
            config.getBool("mining.skip-if-instant", true),
            Math.max(0, config.getInt("mining.min-durability-left", 5)),
            config.getBool("mining.prefer-cheapest-when-instant", true),
            rules,
            config.getBool("weapons.enabled", true),
            config.getBool("weapons.against-players", true),
            metric,
            config.getBool("weapons.axe-vs-shield", true),
            Math.max(0.0, config.getDouble("weapons.mace-min-fall", 1.5)),
            Math.max(0, config.getInt("weapons.min-gain-percent", 10)),
            duration(config, "weapons.swap-cooldown", Duration.ofSeconds(1L), warnings),
            config.getBool("weapons.pre-swap-on-aim", false),
            config.getBool("actions.shears-on-entities", true),
            config.getBool("actions.brush-on-suspicious-blocks", false),
            duration(config, "swap-back.after", Duration.ofSeconds(3L), warnings),
            neverMaterials.isEmpty() ? Set.of() : Set.copyOf(neverMaterials),
            Set.copyOf(neverItems),
            List.copyOf(neverLore),
            List.copyOf(warnings));
    }

    /** A wait read from config: unparseable or permanent values fall back with a warning. */
    private static Duration duration(ConfigFile config, String path, Duration fallback, List<String> warnings) {
        // A missing key returns the fallback without any warning.
        String raw = config.getString(path, null);
        if (raw == null) {
            return fallback;
        }
        Duration parsed = TimeUtil.parse(raw);
        // A permanent value is refused along with unparseable text, since a swap wait has to end.
        if (parsed == null || TimeUtil.isPermanent(parsed)) {
            warnings.add("modules/autotool.yml -> " + path + ": \"" + raw
                + "\" is not a wait (examples: 1s, 3s, 500ms). Using " + TimeUtil.format(fallback) + ".");
            return fallback;
        }
        return parsed;
    }
}
