package net.lorletix.essentials.core.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Offline health checks and repair for the plugin's bundled config files.
 *
 * <p>The doctor works from the whole bundled file: every leaf key in the file we ship, other than
 * known obsolete keys, is a default, so any such key missing from the disk copy is reported as
 * missing.</p>
 *
 * <p>Repair:</p>
 * <ul>
 *   <li>keys present in the jar but absent in the file are added, with their bundled comments;</li>
 *   <li>a handful of renames are applied where the old/new pair is known;</li>
 *   <li>known obsolete keys are dropped;</li>
 *   <li>a value that is the bundled default with its {@code \<} escapes stripped is replaced by
 *   the bundled default;</li>
 *   <li>each touched file gets a {@code .backup} copy first.</li>
 * </ul>
 *
 * <p>A file with malformed YAML is never touched: the key diff would read it as empty and
 * the save step would rewrite it. Here a parse error is reported and repair gives up on the
 * file.</p>
 */
public final class ConfigDoctor {

    /** Old -> new key, per file. */
    private static final Map<String, Map<String, String>> RENAMED = Map.of(
            "config.yml", Map.of(
                    "messages.obfuscated-character", "messages.obfuscated"
            )
    );

    private final ConfigService configs;

    public ConfigDoctor(ConfigService configs) {
        this.configs = configs;
    }

    /** Result of diffing one disk file against its bundled default. */
    public record Report(String name, boolean present, boolean parses, List<String> missing,
                         List<String> unknown, int diskVersion, int jarVersion, List<String> problems) {

        public boolean healthy() {
            // A parse failure or a version mismatch alone makes the report unhealthy, even with no
            // missing or unknown keys.
            return present && parses && missing.isEmpty() && unknown.isEmpty()
                    && diskVersion == jarVersion && problems.isEmpty();
        }

        public boolean outdated() {
            return present && jarVersion > diskVersion;
        }
    }

    public List<Report> checkAll() {
        List<Report> reports = new ArrayList<>();
        for (String name : ConfigService.bundledNames()) {
            reports.add(check(name));
        }
        return reports;
    }

    public Report check(String name) {
        File file = new File(configs.dataFolder(), name);
        YamlConfiguration defaults = loadBundled(name);
        if (defaults == null) {
            // The file name is not in the jar, so there is nothing to diff against and both
            // versions are 0.
            return new Report(name, file.exists(), true, List.of(), List.of(), 0, 0,
                    List.of("not shipped with this build"));
        }
        if (!file.exists()) {
            return new Report(name, false, true, List.of(), List.of(), 0,
                    defaults.getInt("config-version", 1), List.of("missing from the plugin folder"));
        }
        YamlConfiguration disk = new YamlConfiguration();
        List<String> problems = new ArrayList<>();
        boolean parses = true;
        try {
            disk.load(file);
        } catch (Exception e) {
            parses = false;
            problems.add(String.valueOf(e.getMessage()));
        }
        List<String> missing = new ArrayList<>();
        List<String> unknown = new ArrayList<>();
        if (parses) {
            Set<String> defaultKeys = leafKeys(defaults);
            Set<String> diskKeys = leafKeys(disk);
            for (String key : defaultKeys) {
                if (!diskKeys.contains(key) && !underFreeformSection(key)
                        && !OBSOLETE.getOrDefault(name, List.of()).contains(key)) {
                    missing.add(key);
                }
            }
            for (String key : diskKeys) {
                if (!defaultKeys.contains(key) && !underFreeformSection(key)) {
                    unknown.add(key);
                }
            }
        }
        return new Report(name, true, parses, missing, unknown,
                disk.getInt("config-version", 0), defaults.getInt("config-version", 1), problems);
    }

    /**
     * Adds every key the jar ships but the file lacks, renames known-old keys, drops obsolete
     * keys and bumps {@code config-version}. Returns {@code true} if nothing needed changing
     * or the repaired file was saved.
     */
    public boolean repair(String name) {
        File file = new File(configs.dataFolder(), name);
        YamlConfiguration defaults = loadBundled(name);
        if (defaults == null || !file.exists()) return false;
        YamlConfiguration disk = new YamlConfiguration();
        try {
            disk.load(file);
        } catch (Exception e) {
            return false; // never rewrite a file we could not read — it would be destroyed
        }

        boolean changed = false;

        for (Map.Entry<String, String> rename : RENAMED.getOrDefault(name, Map.of()).entrySet()) {
            // The containment check comes before the read, so a rename already applied on an
            // earlier run is skipped and does not count as a change.
            if (!disk.contains(rename.getKey())) continue;
            Object raw = disk.get(rename.getKey());
            // A null or blank old value is not carried over, but the old key is still removed
            // below.
            String value = raw == null ? "" : String.valueOf(raw).trim();
            // An existing value under the new key wins; the old key is then dropped without being
            // copied.
            if (!value.isEmpty() && !disk.contains(rename.getValue())) {
                disk.set(rename.getValue(), value);
            }
            disk.set(rename.getKey(), null);
            changed = true;
        }

        for (String key : leafKeys(defaults)) {
            if (underFreeformSection(key)) continue;
            if (!disk.contains(key)) {
                // Obsolete keys stay absent even though the bundled file still has them, otherwise
                // the removal loop below would undo this every run.
                if (OBSOLETE.getOrDefault(name, List.of()).contains(key)) continue;
                disk.set(key, defaults.get(key));
                disk.setComments(key, defaults.getComments(key));
                disk.setInlineComments(key, defaults.getInlineComments(key));
                changed = true;
                continue;
            }
            // Only keys already on disk reach this point, so a freshly added default is never
            // checked for adoption.
            if (adoptFixedDefault(disk, defaults, key)) {
                changed = true;
            }
        }

        // Obsolete keys are dropped outright.
        for (String key : OBSOLETE.getOrDefault(name, List.of())) {
            if (!disk.contains(key)) continue;
            disk.set(key, null);
            changed = true;
        }

        int jarVersion = defaults.getInt("config-version", 1);
        if (disk.getInt("config-version", 0) != jarVersion) {
            disk.set("config-version", jarVersion);
            changed = true;
        }

        // True here means the file was already current and was not rewritten.
        if (!changed) return true;
        try {
            // The backup is taken only when something changed, and any previous backup is
            // overwritten, so it holds the file as it was before the latest repair.
            Files.copy(file.toPath(), new File(file.getParentFile(), file.getName() + ".backup").toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            disk.save(file);
            return true;
        } catch (IOException e) {
            // A failed backup copy also aborts before saving, so the file is left as it was.
            return false;
        }
    }

    /** Keys the bundled file has that the disk copy of {@code name} lacks (renames and obsolete keys not counted). */
    public int missingCount(String name) {
        File file = new File(configs.dataFolder(), name);
        YamlConfiguration defaults = loadBundled(name);
        if (defaults == null || !file.exists()) return 0;
        YamlConfiguration disk = new YamlConfiguration();
        try {
            disk.load(file);
        } catch (Exception e) {
            // An unreadable file reports zero missing keys, matching repair, which also leaves
            // such a file alone.
            return 0;
        }
        int missing = 0;
        for (String key : leafKeys(defaults)) {
            if (!underFreeformSection(key) && !disk.contains(key)
                    && !OBSOLETE.getOrDefault(name, List.of()).contains(key)) missing++;
        }
        return missing;
    }

    /** Keys, per file, that repair removes and never re-adds. */
    private static final Map<String, List<String>> OBSOLETE = Map.of(
            "lang/it_IT.yml", List.of("gui.filler"),
            "lang/en_US.yml", List.of("gui.filler")
    );

    /**
     * Replaces a stale hand-fix with the live default while its value is still recognisably a
     * hand-fix of the <em>current</em> default.
     */
    private static boolean adoptFixedDefault(YamlConfiguration disk, YamlConfiguration defaults, String key) {
        if (!wouldAdopt(disk, defaults, key)) return false;
        disk.set(key, defaults.get(key));
        return true;
    }

    /** True if the disk value equals the bundled string default with its {@code \<} escapes removed. */
    private static boolean wouldAdopt(YamlConfiguration disk, YamlConfiguration defaults, String key) {
        Object bundled = defaults.get(key);
        Object current = disk.get(key);
        if (!(bundled instanceof String fixed) || !(current instanceof String onDisk)) return false;
        if (fixed.equals(onDisk)) return false;
        // Without a backslash the escape-stripped form equals the default itself, which the check
        // above already excluded.
        if (fixed.indexOf('\\') < 0) return false; // our default was never the broken form

        // For example a default of "\<red>" adopts a disk value of "<red>", but not "<blue>", so
        // edited values are kept.
        return fixed.replace("\\<", "<").equals(onDisk);
    }

    private YamlConfiguration loadBundled(String name) {
        try (InputStream raw = configs.bundled(name)) {
            return raw == null ? null : YamlConfiguration.loadConfiguration(
                    new InputStreamReader(raw, StandardCharsets.UTF_8));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Freeform maps the plugin does not define keys in: they are user data, and diffing them
     * against the bundled examples would both flag real entries as unknown and flag shipped
     * examples as missing.
     */
    private static boolean underFreeformSection(String key) {
        return key.startsWith("portals.")
                || key.startsWith("commands.") && key.contains(".actions")
                || key.startsWith("worlds.")
                || key.startsWith("types.")
                || key.startsWith("boards.")
                || key.startsWith("channels.")
                || key.startsWith("templates.")
                || key.startsWith("cells.")
                || key.startsWith("tiers.")
                || key.startsWith("scoreboard.boards.")
                || key.startsWith("holograms.")
                || key.startsWith("rewards.")
                || key.startsWith("filters.words");
    }

    /** Leaf keys only: container nodes carry no value and would match any sub-key existence. */
    private static Set<String> leafKeys(ConfigurationSection section) {
        Set<String> keys = new LinkedHashSet<>();
        for (String key : section.getKeys(true)) {
            // A section that is empty on disk has no leaf keys, so it can make every key under it
            // read as missing.
            if (!section.isConfigurationSection(key)) {
                keys.add(key);
            }
        }
        return keys;
    }
}
