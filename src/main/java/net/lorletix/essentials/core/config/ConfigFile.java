/*
 * Wraps one YAML file loaded from disk and offers typed getters that fall back to the caller's
 * default when a key is absent. The range, decimal, duration, material, sound and enum getters
 * also fall back when the value is invalid, recording a Problem instead of throwing. Problems
 * build up in one list that getters and save add to, and that reload empties. Construction loads
 * the file, so getters can be called at once; set and save then write changes back through the
 * same in-memory YAML.
 */
package net.lorletix.essentials.core.config;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.lorletix.essentials.core.text.MessageService;
import net.lorletix.essentials.core.util.TimeUtil;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Wrapper di un file di configurazione YAML con raccolta degli errori e tipizzazione sicura.
 * I valori errati non impediscono l'avvio: viene restituito il default e l'errore viene raccolto per diagnostica.
 */
public final class ConfigFile {

    /**
     * One invalid value, kept both as English text and as a typed message line for
     * localization.
     */
    public record Problem(String english, MessageService.Line line) {
        /**
         * Printing a problem shows only its English text, the same line that problems() returns.
         */
        @Override
        public String toString() {
            return english;
        }
    }

    /**
     * Prefix of every problem text and the file argument of each localized line.
     */
    private final String id;
    private final File file;
    /**
     * Not final: each reload swaps in a freshly parsed document.
     */
    private YamlConfiguration yaml;
    private final List<Problem> problems = new ArrayList<>();

    ConfigFile(String id, File file) {
        this.id = id;
        this.file = file;
        // Loading here means yaml is never null once the object exists.
        reload();
    }

    public void reload() {
        // Old problems are dropped because they describe the previous content; getters record them
        // again when they reread bad values.
        problems.clear();
        this.yaml = YamlConfiguration.loadConfiguration(file);
    }

    public String id() { return id; }

    public File file() { return file; }

    public YamlConfiguration raw() { return yaml; }

    public List<String> problems() {
        // A new copy is built on every call, and problem() calls this for its duplicate check, so
        // each record scans every earlier problem.
        List<String> lines = new ArrayList<>(problems.size());
        for (Problem problem : problems) {
            lines.add(problem.english());
        }
        return Collections.unmodifiableList(lines);
    }

    /** The same problems, typed, for deferred localization. */
    public List<Problem> issues() {
        // Read-only view of the live list, not a copy, so it shows problems added later.
        return Collections.unmodifiableList(problems);
    }

    public boolean hasProblems() {
        return !problems.isEmpty();
    }

    /** Records one invalid value from its English reason and its typed key. */
    private void problem(String path, Object found, String english, String key, Object... values) {
        // For example, id config.yml, path a.b, found 5 and range 1 to 3 give "config.yml -> a.b =
        // 5  (expected: integer between 1 and 3)"; the check compares this whole text, so a
        // different found value at the same path is a second entry.
        String text = id + " -> " + path + " = " + found + "  (expected: " + english + ")";
        // A value read more than once is reported once.
        if (problems().contains(text)) return;
        // The expected part is a nested Line built from its own message key and the alternating
        // name/value arguments.
        problems.add(new Problem(text,
                new MessageService.Line("admin.config-problem-value",
                        "file", id, "path", path, "found", String.valueOf(found),
                        "expected", new MessageService.Line(key, values))));
    }

    public boolean getBool(String path, boolean def) {
        return yaml.getBoolean(path, def);
    }

    public int getInt(String path, int def) {
        return yaml.getInt(path, def);
    }

    /**
     * Both bounds are inclusive, and an out-of-range value yields def rather than being clamped;
     * with min 1 and max 10, a stored 0 returns def.
     */
    public int getInt(String path, int def, int min, int max) {
        int value = yaml.getInt(path, def);
        if (value < min || value > max) {
            problem(path, value, "integer between " + min + " and " + max,
                    "admin.expected-range", "min", String.valueOf(min), "max", String.valueOf(max));
            return def;
        }
        return value;
    }

    public double getDouble(String path, double def) {
        return yaml.getDouble(path, def);
    }

    public String getString(String path, String def) {
        String value = yaml.getString(path);
        // Only a missing value gives def; an empty string is returned as it is.
        return value == null ? def : value;
    }

    /**
     * Unlike the other getters this takes no default.
     */
    public List<String> getStringList(String path) {
        return yaml.getStringList(path);
    }

    public BigDecimal getDecimal(String path, BigDecimal def) {
        Object value = yaml.get(path);
        if (value == null) return def;
        try {
            // Going through the text form keeps a YAML 0.1 as exactly 0.1 rather than its binary
            // double value; text such as "abc" throws and is recorded.
            return new BigDecimal(String.valueOf(value));
        } catch (NumberFormatException e) {
            problem(path, value, "a number", "admin.expected-number");
            return def;
        }
    }

    public Duration getDuration(String path, Duration def) {
        Object raw = yaml.get(path);
        if (raw == null) return def;

        // Only a null result is treated as invalid here.
        Duration parsed = TimeUtil.parse(String.valueOf(raw));
        if (parsed == null) {
            problem(path, raw, "a duration such as 30s, 5m, 2h30m, 7d, perm",
                    "admin.expected-duration");
            return def;
        }
        return parsed;
    }

    public Material getMaterial(String path, Material def) {
        String raw = yaml.getString(path);
        if (raw == null || raw.isBlank()) return def;
        // matchMaterial also accepts names with a namespace and upper-cases the name itself, so
        // lower-casing here keeps the prefix recognised and the match case-insensitive.
        Material material = Material.matchMaterial(raw.trim().toLowerCase(Locale.ROOT));
        if (material == null) {
            problem(path, raw, "a valid material name", "admin.expected-material");
            return def;
        }
        return material;
    }

    /**
     * Reads a sound by namespaced key or bare name (assumed in the {@code minecraft}
     * namespace), looked up through {@link Registry#SOUNDS}.
     */
    public Sound getSound(String path, Sound def) {
        String raw = yaml.getString(path);
        if (raw == null || raw.isBlank()) return def;

        try {
            NamespacedKey key = NamespacedKey.fromString(
                    raw.contains(":") ? raw.toLowerCase(Locale.ROOT) : "minecraft:" + raw.toLowerCase(Locale.ROOT));
            if (key != null) {
                Sound sound = Registry.SOUNDS.get(key);
                if (sound != null) return sound;
            }
        } catch (Exception ignored) {
            // Fall through to the warning below.
        }

        // Reached by a null key, an unregistered sound or any exception from parsing or lookup.
        problem(path, raw, "a valid sound name", "admin.expected-sound");
        return def;
    }

    public <E extends Enum<E>> E getEnum(String path, Class<E> type, E def) {
        String raw = yaml.getString(path);
        if (raw == null || raw.isBlank()) return def;
        try {
            // Dashes become underscores and case is ignored, so "light-gray" matches LIGHT_GRAY.
            return Enum.valueOf(type, raw.trim().toUpperCase(Locale.ROOT).replace('-', '_'));
        } catch (IllegalArgumentException e) {
            StringBuilder names = new StringBuilder();
            E[] values = type.getEnumConstants();
            for (int i = 0; i < values.length; i++) {
                if (i > 0) names.append(", ");
                names.append(values[i].name());
            }
            problem(path, raw, "one of " + names, "admin.expected-one-of", "values", names.toString());
            return def;
        }
    }

    public ConfigurationSection section(String path) {
        return yaml.getConfigurationSection(path);
    }

    public ConfigurationSection sectionOrEmpty(String path) {
        ConfigurationSection section = yaml.getConfigurationSection(path);
        // createSection attaches the new empty section to yaml, so a later save writes it out.
        return section != null ? section : yaml.createSection(path);
    }

    public boolean contains(String path) {
        return yaml.contains(path);
    }

    public void set(String path, Object value) {
        yaml.set(path, value);
    }

    public void save() {
        try {
            File parent = file.getParentFile();
            // The mkdirs result is ignored; if the folder still cannot be made, save throws and is
            // caught below.
            if (parent != null && !parent.exists()) parent.mkdirs();
            yaml.save(file);
        } catch (IOException e) {
            // Save failures skip the duplicate check in problem(), so repeated failed saves each
            // add an entry until the next reload.
            problems.add(new Problem(id + " -> could not be saved: " + e.getMessage(),
                    new MessageService.Line("admin.config-problem-save",
                            "file", id, "error", String.valueOf(e.getMessage()))));
        }
    }

}
