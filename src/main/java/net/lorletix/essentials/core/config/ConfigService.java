/*
 * Copies the plugin's bundled YAML resources into the data folder, keeps them up to date and keeps
 * one ConfigFile per loaded file. load() must run before any lookup. It creates the folder,
 * extracts missing bundled files, offers the example copies once, ports or counts outdated files
 * through ConfigPorter, then registers the files by relative path, reusing objects from the
 * previous load. Problems met along the way go into a list that load() clears and that issues()
 * merges with each file's own problems. refresh() and reloadAll() re-read files between loads
 * without extracting or porting.
 */
package net.lorletix.essentials.core.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.lorletix.essentials.core.text.MessageService;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/** Extracts, tracks and reloads the plugin YAML files. */
public final class ConfigService {

    /**
     * Paths are relative both to the jar root and to the data folder. This order sets the
     * extraction, porting and registration order, so it is also the order allIn() returns for
     * these files.
     */
    private static final String[] BUNDLED = {
        "config.yml",
        "blocked-words.yml",
        "modules/teleport.yml",
        "modules/homes.yml",
        "modules/warps.yml",
        "modules/spawn.yml",
        "modules/kits.yml",
        "modules/vip.yml",
        "modules/player.yml",
        "modules/moderation.yml",
        "modules/chat.yml",
        "modules/afk.yml",
        "modules/mail.yml",
        "modules/reward.yml",
        "modules/voucher.yml",
        "modules/leaderboard.yml",
        "modules/tablist.yml",
        "modules/hologram.yml",
        "modules/world.yml",
        "modules/custom-command.yml",
        "modules/sign.yml",
        "modules/portal.yml",
        "modules/motd.yml",
        "modules/command-rules.yml",
        "modules/teams.yml",
        "modules/spawner.yml",
        "modules/particles.yml",
        "modules/npc.yml",
        "modules/inventory.yml",
        "modules/armorstand.yml",
        "modules/elevator.yml",
        "modules/autotool.yml",
        "modules/lock.yml",
        "modules/skin.yml",
        "npcs.yml",
        "data/particles.yml",
        "teams.yml",
        "rules.yml",
        "armorstand-poses.yml",
        "lang/it_IT.yml",
        "lang/en_US.yml",
        "menus/kits.yml",
        "menus/vip.yml",
        "menus/homes.yml",
        "menus/warps.yml",
        "menus/particles.yml",
        "menus/portals.yml",
        "menus/armorstand.yml",
        "menus/autotool.yml",
        "menus/lock.yml",
        "menus/lock-players.yml",
        "menus/skins.yml",
        "kits/starter.yml",
        "kits/daily.yml",
        "kits/daily-basic.yml",
        "kits/daily-magic.yml",
        "kits/daily-epic.yml",
        "kits/daily-staff.yml",
        "kits/youtuber.yml",
        "kits/youtuber-daily.yml",
        "kits/twitch.yml",
        "vips/basic.yml",
        "vips/magic.yml",
        "vips/epic.yml",
    };

    /** Where the example copies of the shipped files are extracted. */
    static final String EXAMPLES_FOLDER = "esempi/it_IT";

    /** The example files extracted under {@link #EXAMPLES_FOLDER}. */
    private static final String[] EXAMPLES = {
        "rules.yml",
        "vips/basic.yml",
        "vips/magic.yml",
        "vips/epic.yml",
        "modules/chat.yml",
        "modules/custom-command.yml",
        "modules/leaderboard.yml",
        "modules/moderation.yml",
        "modules/motd.yml",
        "modules/particles.yml",
        "modules/reward.yml",
        "modules/spawner.yml",
        "modules/tablist.yml"
    };
    private final Plugin plugin;
    private final File dataFolder;
    /**
     * Keyed by relative path with forward slashes, e.g. "kits/starter.yml". Insertion order is
     * kept so that allIn() and issues() follow load order.
     */
    private final Map<String, ConfigFile> files = new LinkedHashMap<>();
    private ConfigDoctor doctor;
    /**
     * Only the service's own problems; each ConfigFile reports its own through issues().
     */
    private final List<ConfigFile.Problem> problems = new ArrayList<>();

    /**
     * Nothing is read or written here; the map stays empty until load().
     */
    public ConfigService(Plugin plugin) {
        this.plugin = plugin;
        this.dataFolder = plugin.getDataFolder();
    }

    /** Extracts missing defaults and reloads every known file. */
    public void load() {
        problems.clear();
        // The old map is kept so that adopt() can reload and reuse ConfigFile objects handed out
        // before this load instead of replacing them.
        Map<String, ConfigFile> previous = new LinkedHashMap<>(files);
        files.clear();

        // On failure the method returns with the map empty, so every get() answers null until a
        // later load succeeds.
        if (!dataFolder.exists() && !dataFolder.mkdirs()) {
            problem("Could not create the plugin data folder: " + dataFolder,
                    "admin.config-problem-folder", "folder", String.valueOf(dataFolder));
            return;
        }

        // Freshly extracted names are passed to portAll(), which records them as the current
        // default instead of counting them as outdated.
        Set<String> extracted = new HashSet<>();
        for (String name : BUNDLED) {
            if (extractIfMissing(name)) {
                extracted.add(name);
            }
        }
        // example files are for the owner to read, not for the plugin to load
        extractExamples();

        // Porting runs before registration so that the ConfigFile objects read the ported text.
        portAll(extracted);

        // A bundled file is registered only if it is on disk; when its extraction failed it gets
        // no entry.
        for (String name : BUNDLED) {
            File file = new File(dataFolder, name);
            if (file.exists()) {
                files.put(name, adopt(previous, name, file));
            }
        }
        // Folders are scanned after the bundled list; computeIfAbsent skips ids already
        // registered, such as kits/starter.yml, so those files are not reloaded twice.
        loadFolder(previous, "kits");
        loadFolder(previous, "vips");
        loadFolder(previous, "lang");
        loadFolder(previous, "menus");
    }

    /**
     * Moves every portable bundled file on disk to this version, or only counts
     * the outdated ones when automatic updates are turned off.
     */
    private void portAll(Set<String> extracted) {
        String version = plugin.getPluginMeta().getVersion();
        ConfigPorter porter = new ConfigPorter(dataFolder, plugin.getName(), version, RENAMES,
                Map.of(), Set.of(), line -> plugin.getLogger().info(line));
        // Read straight from disk because config.yml is not registered yet at this point.
        boolean enabled = autoUpdate();
        int skipped = 0;
        for (String name : BUNDLED) {
            if (!portable(name)) {
                continue;
            }
            // Three cases: with updates on, every portable file is ported; with them off, a file
            // written in this load is remembered as the default; otherwise an outdated file is
            // only counted.
            try {
                String bundled = readResource(name);
                if (enabled) {
                    porter.port(name, bundled, ConfigPorter.history(this::readResource, name));
                } else if (extracted.contains(name)) {
                    // a file extracted just now is recorded as the current default
                    if (bundled != null) {
                        porter.remember(name, bundled);
                    }
                } else if (behind(name, bundled)) {
                    skipped++;
                }
            } catch (java.io.IOException failed) {
                // A failure on one file is recorded and the loop goes on with the next.
                problem("Could not update " + name + " to version " + version + ": "
                        + failed.getMessage(), "admin.config-problem-save",
                        "file", name, "error", String.valueOf(failed.getMessage()));
            }
        }
        if (skipped > 0) {
            plugin.getLogger().info(skipped + " file(s) were not moved to version " + version
                    + " because core.auto-update-files is false in config.yml."
                    + " Their new settings and messages are read from the plugin itself.");
        }
        try {
            // The report is written even with updates off, since remember() may also have been
            // called on the porter.
            porter.writeReport();
        } catch (java.io.IOException failed) {
            problem("Could not write PORTING-" + version + ".txt: " + failed.getMessage(),
                    "admin.config-problem-write", "file", "PORTING-" + version + ".txt",
                    "error", String.valueOf(failed.getMessage()));
        }
    }

    /** True for a file the porting applies to: neither a kit nor runtime data. */
    static boolean portable(String name) {
        // Kits are excluded by prefix, so user kits found by loadFolder() are never ported; files
        // under vips/ still are.
        if (name.startsWith("kits/")) {
            return false;
        }
        return !RUNTIME_DATA.contains(name);
    }

    /** Data files the plugin writes itself; they are never ported. */
    private static final Set<String> RUNTIME_DATA = Set.of(
            "npcs.yml", "teams.yml", "data/particles.yml");

    /** Old file paths mapped to their new ones, passed to the porter. */
    static final Map<String, String> RENAMES = Map.of();

    /** False when config.yml sets core.auto-update-files to false. */
    private boolean autoUpdate() {
        // A missing config.yml or a missing key both count as enabled.
        File config = new File(dataFolder, "config.yml");
        if (!config.exists()) {
            return true;
        }
        return YamlConfiguration.loadConfiguration(config).getBoolean("core.auto-update-files", true);
    }

    /**
     * True when the file on disk differs from the bundled copy and the kept
     * default snapshot is missing or differs from it too.
     */
    private boolean behind(String name, String bundled) throws java.io.IOException {
        // Example: the disk copy equals the bundled text, so the file is current (false); it
        // differs and no .defaults snapshot exists, so it is outdated (true); it differs but the
        // snapshot equals the bundled text, so the owner only edited the current default (false).
        if (bundled == null) {
            return false;
        }
        File file = new File(dataFolder, name);
        File snapshot = new File(dataFolder, ".defaults/" + name);
        if (!file.exists()) {
            return false;
        }
        if (sameText(Files.readString(file.toPath(), StandardCharsets.UTF_8), bundled)) {
            return false;
        }
        return !snapshot.exists()
                || !sameText(Files.readString(snapshot.toPath(), StandardCharsets.UTF_8), bundled);
    }

    /**
     * Only CRLF line endings are normalised, so "a\r\nb" equals "a\nb" while any other difference,
     * trailing spaces included, still counts.
     */
    private static boolean sameText(String a, String b) {
        return a.replace("\r\n", "\n").equals(b.replace("\r\n", "\n"));
    }

    /**
     * Answers null both when the jar lacks the resource and when reading fails; behind() treats
     * null as nothing to compare against.
     */
    private String readResource(String name) {
        try (java.io.InputStream in = plugin.getResource(name)) {
            if (in == null) {
                return null;
            }
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            return null;
        }
    }

    /**
     * The English text serves the plain list; the key and the alternating name/value placeholders
     * serve translated messages.
     */
    private void problem(String english, String key, Object... placeholders) {
        problems.add(new ConfigFile.Problem(english, new MessageService.Line(key, placeholders)));
    }

    /**
     * The given File is used only for a new entry; a reused object reloads from the file it
     * already holds.
     */
    private ConfigFile adopt(Map<String, ConfigFile> previous, String id, File file) {
        ConfigFile existing = previous.get(id);
        if (existing == null) {
            return new ConfigFile(id, file);
        }
        existing.reload();
        return existing;
    }

    /**
     * Created on first use and kept across loads, since load() never resets it.
     */
    public ConfigDoctor doctor() {
        if (doctor == null) {
            doctor = new ConfigDoctor(this);
        }
        return doctor;
    }

    /**
     * Only re-reads registered files: nothing is extracted or ported, and new or deleted files are
     * not noticed.
     */
    public void reloadAll() {
        for (ConfigFile file : files.values()) {
            file.reload();
        }
    }

    /** Re-reads every file under a folder, picking up new files and forgetting deleted ones. */
    public void refresh(String folder) {
        // Accepts "kits" or "kits/": both give the prefix "kits/" and the folder name "kits".
        String prefix = folder.endsWith("/") ? folder : folder + "/";
        String name = prefix.substring(0, prefix.length() - 1);
        File dir = new File(dataFolder, name);
        // Only direct children ending in .yml in any letter case are listed; a missing folder
        // gives null, leaving present empty.
        File[] children = dir.listFiles((d, n) -> n.toLowerCase().endsWith(".yml"));
        Set<String> present = new HashSet<>();
        if (children != null) {
            for (File child : children) {
                String id = name + "/" + child.getName();
                present.add(id);
                ConfigFile existing = files.get(id);
                if (existing == null) {
                    files.put(id, new ConfigFile(id, child));
                } else {
                    existing.reload();
                }
            }
        }
        // Any registered id under the prefix that was not seen is dropped, bundled ones included,
        // so a missing folder forgets all of its files.
        files.keySet().removeIf(id -> id.startsWith(prefix) && !present.contains(id));
    }

    private void loadFolder(Map<String, ConfigFile> previous, String folder) {
        File dir = new File(dataFolder, folder);
        // Not recursive, and a missing folder is simply skipped.
        File[] children = dir.listFiles((d, n) -> n.toLowerCase().endsWith(".yml"));
        if (children == null) {
            return;
        }
        for (File child : children) {
            String id = folder + "/" + child.getName();
            files.computeIfAbsent(id, key -> adopt(previous, key, child));
        }
    }

    /**
     * Extracts the example files that are not on disk yet. Whatever was
     * extracted is remembered, so deleting one afterwards does not bring it
     * back on the next start-up.
     */
    private void extractExamples() {
        // The ledger lists, one per line, each example path already offered, so a deleted example
        // stays deleted.
        File ledger = new File(dataFolder, ".defaults/examples.txt");
        Set<String> done = new HashSet<>();
        try {
            if (ledger.isFile()) {
                for (String line : Files.readAllLines(ledger.toPath(), StandardCharsets.UTF_8)) {
                    if (!line.isBlank()) {
                        done.add(line.trim());
                    }
                }
            }
        } catch (IOException ignored) {
            // an unreadable ledger only means an example may be offered again
        }
        boolean changed = false;
        for (String name : EXAMPLES) {
            String path = EXAMPLES_FOLDER + "/" + name;
            if (done.contains(path)) {
                continue;
            }
            // an example already on disk counts as offered
            if (new File(dataFolder, path).exists() || extractIfMissing(path)) {
                done.add(path);
                changed = true;
            }
        }
        if (!changed) {
            return;
        }
        try {
            File parent = ledger.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            // Sorted through a TreeSet so the ledger keeps a stable order; it is rewritten only
            // when something was added.
            Files.write(ledger.toPath(), new TreeSet<>(done), StandardCharsets.UTF_8);
        } catch (IOException failed) {
            problem("Could not write " + ledger.getName() + ": " + failed.getMessage(),
                    "admin.config-problem-write", "file", ledger.getName(), "error",
                    String.valueOf(failed.getMessage()));
        }
    }

    /**
     * True only when this call wrote the file; an existing target returns false without a problem,
     * so load() does not treat it as new.
     */
    private boolean extractIfMissing(String name) {
        File target = new File(dataFolder, name);
        if (target.exists()) {
            return false;
        }
        File parent = target.getParentFile();
        // nested resources need their folder before they can be written
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            problem("Could not create folder " + parent, "admin.config-problem-folder", "folder",
                    String.valueOf(parent));
            return false;
        }
        // A resource absent from the jar is reported as a problem rather than silently skipped.
        try (InputStream in = plugin.getResource(name)) {
            if (in == null) {
                problem("Bundled resource missing from the jar: " + name,
                        "admin.config-problem-resource", "file", name);
                return false;
            }
            try (OutputStream out = Files.newOutputStream(target.toPath())) {
                in.transferTo(out);
            }
            return true;
        } catch (IOException e) {
            problem("Could not write " + name + ": " + e.getMessage(),
                    "admin.config-problem-write", "file", name, "error", String.valueOf(e.getMessage()));
            return false;
        }
    }

    /**
     * Unmodifiable list in bundling order.
     */
    public static List<String> bundledNames() {
        return List.of(BUNDLED);
    }

    public static List<String> exampleNames() {
        return List.of(EXAMPLES);
    }

    /** The untouched copy inside the jar. */
    public InputStream bundled(String name) {
        return plugin.getResource(name);
    }

    public ConfigFile main() {
        return get("config.yml");
    }

    /** The file backing a module, e.g. {@code module("chat")} for {@code modules/chat.yml}. */
    public ConfigFile module(String moduleId) {
        return get("modules/" + moduleId + ".yml");
    }

    /**
     * Null for an id that is not registered, e.g. before load() or when the file is missing.
     */
    public ConfigFile get(String id) {
        return files.get(id);
    }

    /** Every loaded file whose id starts with the given prefix, in load order. */
    public List<ConfigFile> allIn(String prefix) {
        List<ConfigFile> result = new ArrayList<>();
        for (Map.Entry<String, ConfigFile> entry : files.entrySet()) {
            if (entry.getKey().startsWith(prefix)) {
                result.add(entry.getValue());
            }
        }
        return result;
    }

    /** Problems as plain english. */
    public List<String> problems() {
        // Same order as issues(), with the translation data left out.
        List<String> lines = new ArrayList<>();
        for (ConfigFile.Problem problem : issues()) {
            lines.add(problem.english());
        }
        return lines;
    }

    /** Problems with their translation keys: the service's own, then those each file's getters met so far. */
    public List<ConfigFile.Problem> issues() {
        // A fresh list, so callers cannot change the service's own list; file problems follow in
        // registration order.
        List<ConfigFile.Problem> all = new ArrayList<>(problems);
        for (ConfigFile file : files.values()) {
            all.addAll(file.issues());
        }
        return all;
    }

    public File dataFolder() {
        return dataFolder;
    }

    /**
     * Creates the folder if needed without checking whether mkdirs() succeeded, so the returned
     * folder may still not exist.
     */
    public File folder(String name) {
        File dir = new File(dataFolder, name);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
}
