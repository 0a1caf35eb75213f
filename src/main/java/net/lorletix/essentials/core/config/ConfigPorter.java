package net.lorletix.essentials.core.config;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Moves the owner's copy of a bundled file to this version: a three-way merge of the file on
 * disk, the default it was last based on (kept under {@code .defaults/}) and the new bundled copy.
 *
 * <p>Per setting: one the owner never changed takes the new default, one they changed keeps
 * their value, a new one is added, and one this version dropped goes if still at its old
 * default. What changed is written to {@code PORTING-<version>.txt}.</p>
 */
final class ConfigPorter {

    /** Where the default each disk file is based on is kept. */
    static final String SNAPSHOTS = ".defaults/";

    /**
     * Earlier bundled copies of a file, shipped in the jar as {@code history/<name>.1},
     * {@code .2}, ... They stand in for the snapshot of installs that have none yet.
     */
    record History(List<String> copies) {
    }

    private final File dataFolder;
    private final String pluginName;
    private final String version;
    /** Old file path to new file path. */
    private final Map<String, String> renames;
    /** Per file, old key to new key. */
    private final Map<String, Map<String, String>> keyRenames;
    /** Keys this version drops whatever their value, as {@code file:key}. */
    private final Set<String> dropped;
    private final Consumer<String> log;
    private final Map<String, List<String>> report = new LinkedHashMap<>();

    ConfigPorter(File dataFolder, String pluginName, String version, Map<String, String> renames,
                 Map<String, Map<String, String>> keyRenames, Set<String> dropped, Consumer<String> log) {
        this.dataFolder = dataFolder;
        this.pluginName = pluginName;
        this.version = version;
        this.renames = renames;
        this.keyRenames = keyRenames;
        this.dropped = dropped;
        this.log = log;
    }

    /**
     * Reads history/<name>.1, .2 and so on, stopping at the first number with no resource, so a
     * gap ends the list. With no .1 the list is empty.
     */
    static History history(Function<String, String> resourceReader, String name) {
        List<String> copies = new ArrayList<>();
        for (int i = 1; ; i++) {
            String copy = resourceReader.apply("history/" + name + "." + i);
            if (copy == null) {
                return new History(copies);
            }
            copies.add(copy);
        }
    }

    /** Moves one file on disk to the bundled copy of this version. */
    void port(String name, String bundled, History history) throws IOException {
        // Without a bundled copy there is nothing to move the file to.
        if (bundled == null) {
            return;
        }
        File file = new File(dataFolder, name);
        // Read before any rename is applied. The snapshot under the new name wins, and the old
        // name's snapshot is only a fallback.
        String base = read(snapshot(name));
        for (Map.Entry<String, String> rename : renames.entrySet()) {
            File old = new File(dataFolder, rename.getKey());
            // Only renames that end at this file and whose old file still exists on disk.
            if (!rename.getValue().equals(name) || !old.isFile()) {
                continue;
            }
            // The owner's copy replaces the default just extracted under the new name.
            Files.createDirectories(file.toPath().getParent());
            Files.move(old.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            if (base == null) {
                base = read(snapshot(rename.getKey()));
            }
            // The old snapshot goes, so it is never taken as a base again.
            Files.deleteIfExists(snapshot(rename.getKey()).toPath());
            note(name, "renamed from " + rename.getKey());
        }
        String disk = read(file);
        // Nothing on disk: nothing to merge, and no snapshot is recorded.
        if (disk == null) {
            return;
        }
        // Equal apart from line endings: the owner made no edits, so only the base moves forward.
        if (same(disk, bundled)) {
            remember(name, bundled);
            return;
        }
        if (base != null && same(base, bundled)) {
            // Already on this version: what differs are the owner's own edits.
            return;
        }

        YamlConfiguration doc = new YamlConfiguration();
        YamlConfiguration fresh = new YamlConfiguration();
        // A bundled copy that fails to parse also lands here. No snapshot is written, so the next
        // start tries again.
        try {
            doc.loadFromString(disk);
            fresh.loadFromString(bundled);
        } catch (InvalidConfigurationException e) {
            // Left alone and tried again at the next start, once the owner has fixed it.
            note(name, "not moved: the file does not parse (" + firstLine(e.getMessage()) + ")");
            return;
        }
        List<YamlConfiguration> bases = new ArrayList<>();
        // The snapshot alone when there is one. Otherwise each history copy counts as an old
        // default. With neither, nothing counts as untouched: no value is updated or removed as
        // unused, and attachable() is stricter.
        for (String text : base != null ? List.of(base) : history.copies()) {
            YamlConfiguration old = new YamlConfiguration();
            try {
                old.loadFromString(text);
                bases.add(old);
            } catch (InvalidConfigurationException ignored) {
                // A broken old copy only means fewer values count as untouched.
            }
        }
        List<String> changes = merge(name, doc, fresh, bases);
        // The file and its .before- copy are written only when something changed. Otherwise the
        // owner's text, comments and layout stay byte for byte.
        if (!changes.isEmpty()) {
            // The owner's copy as it was stays beside the file.
            Files.writeString(new File(dataFolder, name + ".before-" + version).toPath(), disk, StandardCharsets.UTF_8);
            Files.writeString(file.toPath(), doc.saveToString(), StandardCharsets.UTF_8);
            for (String change : changes) {
                note(name, change);
            }
        }
        // The base moves forward even when nothing changed, so the next start returns early at the
        // base check.
        remember(name, bundled);
    }

    private List<String> merge(String name, YamlConfiguration doc, YamlConfiguration fresh,
                               List<YamlConfiguration> bases) {
        List<String> changes = new ArrayList<>();
        // Key renames run first so the loops below see the value under its new key. If both keys
        // already exist, the old one is left in place.
        for (Map.Entry<String, String> rename : keyRenames.getOrDefault(name, Map.of()).entrySet()) {
            if (doc.contains(rename.getKey()) && !doc.contains(rename.getValue())) {
                doc.set(rename.getValue(), doc.get(rename.getKey()));
                remove(doc, fresh, rename.getKey());
                changes.add("renamed " + rename.getKey() + " to " + rename.getValue());
            }
        }
        Set<String> freshKeys = leafKeys(fresh);
        for (String key : freshKeys) {
            Object value = fresh.get(key);
            if (!doc.contains(key)) {
                if (removedByOwner(doc, bases, key) || !attachable(doc, fresh, key, bases.isEmpty())) {
                    // Removed by the owner, or an example entry they never kept.
                    continue;
                }
                doc.set(key, value);
                // Added keys carry the bundled copy's comments with them.
                doc.setComments(key, fresh.getComments(key));
                doc.setInlineComments(key, fresh.getInlineComments(key));
                changes.add("added " + key);
                continue;
            }
            Object current = doc.get(key);
            // Where the disk holds a section and the bundled copy a plain value, the disk is left
            // alone.
            if (doc.isConfigurationSection(key) || Objects.equals(current, value)) {
                continue;
            }
            // config-version always follows the bundled copy, even when the owner changed it. Any
            // other key does only if it equals some old default.
            if ("config-version".equals(key) || untouched(bases, key, current)) {
                doc.set(key, value);
                changes.add("updated " + key + " to the new default");
            } else {
                changes.add("kept your value of " + key + " (new default: " + brief(value) + ")");
            }
        }
        // The union of every old default's leaf keys.
        Set<String> oldKeys = new LinkedHashSet<>();
        for (YamlConfiguration old : bases) {
            oldKeys.addAll(leafKeys(old));
        }
        for (String key : oldKeys) {
            // Gone from the bundled copy and still at an old default. Changed values and whole
            // sections stay.
            if (!freshKeys.contains(key) && doc.contains(key) && !doc.isConfigurationSection(key)
                    && untouched(bases, key, doc.get(key))) {
                remove(doc, fresh, key);
                changes.add("removed " + key + ", no longer used");
            }
        }
        for (String entry : dropped) {
            // Entries look like "config.yml:old-key"; those for other files give null and are
            // skipped.
            String key = entry.startsWith(name + ":") ? entry.substring(name.length() + 1) : null;
            if (key != null && doc.contains(key)) {
                remove(doc, fresh, key);
                changes.add("removed " + key + ", no longer used");
            }
        }
        return changes;
    }

    /** Records the bundled copy as the default the disk file is now based on. */
    void remember(String name, String bundled) throws IOException {
        File snapshot = snapshot(name);
        String kept = read(snapshot);
        // Skipped when already current, so an unchanged file costs no write at each start.
        if (kept != null && same(kept, bundled)) {
            return;
        }
        Files.createDirectories(snapshot.toPath().getParent());
        Files.writeString(snapshot.toPath(), bundled, StandardCharsets.UTF_8);
    }

    /** Writes {@code PORTING-<version>.txt} when any file changed; nothing otherwise. */
    void writeReport() throws IOException {
        if (report.isEmpty()) {
            return;
        }
        StringBuilder text = new StringBuilder()
                .append(pluginName).append(' ').append(version).append(": files moved to this version on ")
                .append(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))).append('\n')
                .append("A setting you never changed takes the new default; one you changed keeps your value.\n")
                .append("Your copy of each changed file, as it was, is kept beside it as <file>.before-")
                .append(version).append(".\n");
        for (Map.Entry<String, List<String>> file : report.entrySet()) {
            text.append('\n').append(file.getKey()).append('\n');
            for (String line : file.getValue()) {
                text.append("  ").append(line).append('\n');
            }
        }
        String fileName = "PORTING-" + version + ".txt";
        Files.writeString(new File(dataFolder, fileName).toPath(), text.toString(), StandardCharsets.UTF_8);
        // Counts every file with a note, including ones left alone because they did not parse.
        log.accept(report.size() + " file(s) moved to version " + version + ": see " + fileName);
    }

    private void note(String name, String line) {
        report.computeIfAbsent(name, key -> new ArrayList<>()).add(line);
    }

    private File snapshot(String name) {
        return new File(dataFolder, SNAPSHOTS + name);
    }

    /**
     * A missing key may be added when nothing on its path is a plain value. Without any old default
     * to compare with, it is added only under its own existing parent or as a whole new top-level
     * block; a missing middle section is more likely a shipped example the owner deleted, and a
     * section on the path that holds a key the bundled copy lacks holds the owner's own named
     * entries, which keep their keys and get none of the shipped examples.
     */
    private static boolean attachable(YamlConfiguration doc, YamlConfiguration fresh, String key, boolean noBase) {
        String parent = parentOf(key);
        String ancestor = parent;
        // Walks up to the nearest section or value the disk has; "" if none.
        while (!ancestor.isEmpty() && !doc.contains(ancestor)) {
            ancestor = parentOf(ancestor);
        }
        // A plain value on the path cannot hold the new key.
        if (!ancestor.isEmpty() && !doc.isConfigurationSection(ancestor)) {
            return false;
        }
        // Only without old defaults: every disk section from that ancestor upward must hold only
        // keys the bundled copy also has.
        for (String path = ancestor; noBase && !path.isEmpty(); path = parentOf(path)) {
            if (!fresh.getConfigurationSection(path).getKeys(false)
                    .containsAll(doc.getConfigurationSection(path).getKeys(false))) {
                return false;
            }
        }
        // Example without a base: for a.b.c with "a" on disk but no "a.b", the ancestor is "a",
        // which is neither the parent nor top level, so the key is refused. With no "a" at all it
        // is added as a new top-level block.
        return !noBase || ancestor.equals(parent) || ancestor.isEmpty();
    }

    /** The section holding a path; "" at the top level. */
    private static String parentOf(String path) {
        // "a.b.c" gives "a.b"; "a" gives "".
        return path.lastIndexOf('.') < 0 ? "" : path.substring(0, path.lastIndexOf('.'));
    }

    /** Removes a key, then the sections it leaves empty that the new default does not have. */
    private static void remove(YamlConfiguration doc, YamlConfiguration fresh, String key) {
        doc.set(key, null);
        String path = key;
        // Sections are removed bottom up. The walk stops at the first one still holding keys, or
        // one the bundled copy keeps.
        while (path.lastIndexOf('.') > 0) {
            path = path.substring(0, path.lastIndexOf('.'));
            ConfigurationSection section = doc.getConfigurationSection(path);
            if (section == null || !section.getKeys(false).isEmpty() || fresh.contains(path)) {
                return;
            }
            doc.set(path, null);
        }
    }

    private static boolean untouched(List<YamlConfiguration> bases, String key, Object current) {
        for (YamlConfiguration old : bases) {
            // True if any old default held exactly this value; with no bases, never.
            if (old.contains(key) && Objects.equals(old.get(key), current)) {
                return true;
            }
        }
        return false;
    }

    /** True when the key, or a section holding it, was in an old default but is gone from disk. */
    private static boolean removedByOwner(YamlConfiguration doc, List<YamlConfiguration> bases, String key) {
        // Checks the key itself, then each parent. The first path found on disk means nothing
        // above it was removed.
        for (String path = key; !path.isEmpty(); path = parentOf(path)) {
            if (doc.contains(path)) {
                return false;
            }
            for (YamlConfiguration old : bases) {
                if (old.contains(path)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Leaf keys only: sections carry no value of their own. */
    private static Set<String> leafKeys(ConfigurationSection section) {
        Set<String> keys = new LinkedHashSet<>();
        for (String key : section.getKeys(true)) {
            if (!section.isConfigurationSection(key)) {
                keys.add(key);
            }
        }
        return keys;
    }

    private static String read(File file) throws IOException {
        return file.isFile() ? Files.readString(file.toPath(), StandardCharsets.UTF_8) : null;
    }

    private static boolean same(String a, String b) {
        // Only CRLF and LF are treated alike; any other whitespace difference counts.
        return a.replace("\r\n", "\n").equals(b.replace("\r\n", "\n"));
    }

    private static String brief(Object value) {
        String text = String.valueOf(value).replace('\n', ' ');
        // At most 60 characters: longer text keeps 57 and adds "...".
        return text.length() <= 60 ? text : text.substring(0, 57) + "...";
    }

    private static String firstLine(String text) {
        // A null message shows as "null".
        String line = String.valueOf(text).strip();
        int end = line.indexOf('\n');
        return end < 0 ? line : line.substring(0, end);
    }
}
