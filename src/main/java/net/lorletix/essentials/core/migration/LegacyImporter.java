/*
 * Copies player profiles, homes, warps and active bans from another plug-in's files into the
 * current storage, or in a dry run only counts what would be copied. run resets the per-run
 * counters and notes and picks the source folder. It checks that the folder exists and that
 * storage is ready, then reads userdata, warps and the server ban list in that order. Each storage
 * call is waited on with join, so run blocks until every write is done. Each per-file or per-entry
 * failure goes through failed, and the counters and notes end up in the returned Report.
 */
package net.lorletix.essentials.core.migration;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.storage.model.Records;
import net.lorletix.essentials.core.text.MessageService;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Imports players, homes, warps and bans from another essentials plug-in into the current
 * storage: {@code userdata/<uuid>.yml} and {@code warps/<name>.yml} from its folder beside this
 * one, and the server's {@code banned-players.json}. What is already stored is never replaced.
 */
public final class LegacyImporter {

    /**
     * Counts of what was imported (or would be, in a dry run), the elapsed milliseconds and the
     * notes for the caller to show; notes is an unmodifiable copy taken at the end of run.
     */
    public record Report(long millis, int players, int homes, int warps, int bans, int errors,
                         List<MessageService.Line> notes) {
    }

    /** Only the first failures get a note; the rest are counted. */
    private static final int ERROR_NOTES = 5;
    /** The format of {@code created} and {@code expires} in the server's ban list. */
    private static final DateTimeFormatter BAN_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss Z");

    private final ShadowCore core;
    /**
     * Receives progress lines while a run reads files.
     */
    private final Consumer<MessageService.Line> progress;
    /**
     * Per-run state, cleared at the start of run and read into its Report.
     */
    private final List<MessageService.Line> notes = new ArrayList<>();
    private int players;
    private int homes;
    private int warps;
    private int bans;
    private int errors;

    public LegacyImporter(ShadowCore core, Consumer<MessageService.Line> progress) {
        this.core = core;
        // A null callback becomes one that ignores every line, so the import steps can call
        // progress without checking.
        this.progress = progress == null ? line -> {
        } : progress;
    }

    /** Reads {@code source} ("essentials" or "cmi"); a dry run only counts. Never throws. */
    public Report run(String source, boolean dryRun) {
        long started = System.currentTimeMillis();
        notes.clear();
        players = homes = warps = bans = errors = 0;
        // Source names match in any case, and essentialsx is an alias for the Essentials folder;
        // any other name yields null and is reported as an unknown source.
        String folderName = switch (source.toLowerCase(Locale.ROOT)) {
            case "essentials", "essentialsx" -> "Essentials";
            case "cmi" -> "CMI";
            default -> null;
        };
        // The plugins folder is the parent of this plugin's data folder, so the other plug-in's
        // folder is looked up beside this one.
        File plugins = core.plugin().getDataFolder().getParentFile();
        File folder = folderName == null ? null : new File(plugins, folderName);
        if (folder == null) {
            notes.add(new MessageService.Line("admin.import-note-unknown-source", "source", source,
                    "sources", "essentials, cmi"));
        } else if (!folder.isDirectory()) {
            notes.add(new MessageService.Line("admin.import-note-no-folder", "folder", "plugins/" + folderName));
        } else if (!core.storage().isReady()) {
            notes.add(new MessageService.Line("admin.storage-not-ready"));
        } else {
            try {
                importPlayers(new File(folder, "userdata"), dryRun);
                importWarps(new File(folder, "warps"), dryRun);
                // The ban list is taken from the parent of the plugins folder, not from the source
                // folder, so it is imported for either source.
                importBans(new File(plugins.getAbsoluteFile().getParentFile(), "banned-players.json"), dryRun);
            } catch (RuntimeException e) {
                failed(folderName, e);
            }
            if (!dryRun && (homes > 0 || warps > 0)) {
                // Warps are cached at start, homes when their owner joins.
                notes.add(new MessageService.Line("admin.import-note-reload"));
            }
        }
        // The elapsed time covers the whole run, including the waits on storage.
        return new Report(System.currentTimeMillis() - started, players, homes, warps, bans, errors,
                List.copyOf(notes));
    }

    private void importPlayers(File dir, boolean dryRun) {
        // Only .yml names are listed, in any case; listFiles gives null when the folder is missing
        // or unreadable, and then there is nothing to import.
        File[] files = dir.listFiles((d, name) -> name.toLowerCase(Locale.ROOT).endsWith(".yml"));
        if (files == null) return;
        progress.accept(new MessageService.Line("admin.migrate-reading-players"));
        int done = 0;
        for (File file : files) {
            // done counts every file, skipped ones included, so with 600 files progress lines go
            // out at 250 and 500.
            if (++done % 250 == 0) {
                progress.accept(new MessageService.Line("admin.migrate-players-progress",
                        "done", String.valueOf(done), "total", String.valueOf(files.length)));
            }
            UUID uuid;
            try {
                // The name without its four-character .yml suffix must be a UUID; other files are
                // skipped without counting as errors.
                uuid = UUID.fromString(file.getName().substring(0, file.getName().length() - 4));
            } catch (IllegalArgumentException notAPlayer) {
                continue;
            }
            try {
                YamlConfiguration yaml = new YamlConfiguration();
                yaml.load(file);
                importPlayer(uuid, yaml, dryRun);
            } catch (Exception e) {
                failed("userdata/" + file.getName(), e);
            }
        }
    }

    private void importPlayer(UUID uuid, YamlConfiguration yaml, boolean dryRun) {
        // last-account-name wins over name; with neither, only the homes are imported.
        String name = yaml.getString("last-account-name", yaml.getString("name"));
        // A player without a known name still brings their homes, but no profile.
        if (name != null && core.storage().players().load(uuid).join() == null) {
            // A missing login timestamp falls back to now, and the same value fills two timestamp
            // fields of the new record.
            long login = yaml.getLong("timestamps.login", System.currentTimeMillis());
            String nickname = yaml.getString("nickname");
            if (!dryRun) {
                // Section signs become & codes, which nicknames accept.
                core.storage().players().save(new Records.PlayerRecord(uuid, name, login, login,
                        yaml.getLong("timestamps.logout"), 0L, yaml.getString("ip-address"), null,
                        nickname == null || nickname.isBlank() ? null : nickname.replace('§', '&'),
                        0, null)).join();
            }
            // Counted in dry runs too, so a dry run reports what a real run would add.
            players++;
        }
        ConfigurationSection section = yaml.getConfigurationSection("homes");
        if (section == null) return;
        // Existing home names are gathered in lower case so that an imported home never duplicates
        // a stored one, whatever its case.
        Set<String> existing = new HashSet<>();
        for (Records.HomeRecord home : core.storage().homes().load(uuid).join()) {
            existing.add(home.name().toLowerCase(Locale.ROOT));
        }
        for (String key : section.getKeys(false)) {
            Records.HomeRecord home = home(key, section);
            // add returns false for a name already seen, which also drops a later source home
            // differing only in case; unparsable homes are skipped silently, not as errors.
            if (home == null || !existing.add(key.toLowerCase(Locale.ROOT))) continue;
            if (!dryRun) {
                core.storage().homes().save(uuid, home).join();
            }
            homes++;
        }
    }

    /** A home stored as a section, or as the text {@code world;x;y;z;yaw;pitch}. */
    private static Records.HomeRecord home(String key, ConfigurationSection homes) {
        // Both forms of home get the same import time.
        long now = System.currentTimeMillis();
        ConfigurationSection at = homes.getConfigurationSection(key);
        if (at != null) {
            // A section without a usable world makes the whole home null.
            String world = world(at);
            return world == null ? null : new Records.HomeRecord(key, world, at.getDouble("x"), at.getDouble("y"),
                    at.getDouble("z"), (float) at.getDouble("yaw"), (float) at.getDouble("pitch"), null, now);
        }
        // String.valueOf turns a missing value into the text null, which splits into a single part
        // and is rejected below.
        String[] parts = String.valueOf(homes.getString(key)).split(";");
        // Fewer than world;x;y;z is rejected; yaw and pitch default to 0 when absent, so
        // "world;1;64;-3" gives yaw 0 and pitch 0.
        if (parts.length < 4) return null;
        try {
            return new Records.HomeRecord(key, parts[0], Double.parseDouble(parts[1]), Double.parseDouble(parts[2]),
                    Double.parseDouble(parts[3]), parts.length > 4 ? Float.parseFloat(parts[4]) : 0.0F,
                    parts.length > 5 ? Float.parseFloat(parts[5]) : 0.0F, null, now);
        } catch (NumberFormatException e) {
            // A bad number drops the home quietly, like a missing world.
            return null;
        }
    }

    private void importWarps(File dir, boolean dryRun) {
        File[] files = dir.listFiles((d, name) -> name.toLowerCase(Locale.ROOT).endsWith(".yml"));
        if (files == null) return;
        progress.accept(new MessageService.Line("admin.migrate-reading-warps"));
        // Stored warp names are loaded once in lower case, so both existing warps and case-only
        // duplicates among the files are skipped.
        Set<String> existing = new HashSet<>();
        for (Records.WarpRecord warp : core.storage().warps().loadAll().join()) {
            existing.add(warp.name().toLowerCase(Locale.ROOT));
        }
        for (File file : files) {
            try {
                YamlConfiguration yaml = new YamlConfiguration();
                yaml.load(file);
                // The name key wins; otherwise the file name without its .yml suffix.
                String name = yaml.getString("name", file.getName().substring(0, file.getName().length() - 4));
                String world = world(yaml);
                // Thrown so that a warp without a world is counted and noted as a failed file,
                // unlike a home without one.
                if (world == null) throw new IllegalArgumentException("no world");
                if (!existing.add(name.toLowerCase(Locale.ROOT))) continue;
                if (!dryRun) {
                    // The category and cost a new /setwarp gets.
                    core.storage().warps().save(new Records.WarpRecord(name, world,
                            yaml.getDouble("x"), yaml.getDouble("y"), yaml.getDouble("z"),
                            (float) yaml.getDouble("yaw"), (float) yaml.getDouble("pitch"),
                            "main", null, null, "0", null, 0L)).join();
                }
                warps++;
            } catch (Exception e) {
                failed("warps/" + file.getName(), e);
            }
        }
    }

    /** {@code world-name}, else {@code world}, which newer files hold as the world's UUID. */
    private static String world(ConfigurationSection section) {
        // world-name takes precedence, with world as the fallback.
        String world = section.getString("world-name", section.getString("world"));
        if (world == null || world.isBlank()) return null;
        try {
            // The UUID of a loaded world becomes its current name; the UUID of a world that is not
            // loaded is kept as the UUID text.
            World loaded = Bukkit.getWorld(UUID.fromString(world));
            return loaded == null ? world : loaded.getName();
        } catch (IllegalArgumentException plainName) {
            // Text that is not a UUID is taken as the world's name.
            return world;
        }
    }

    private void importBans(File file, boolean dryRun) {
        // A missing ban list means nothing to import and no error.
        if (!file.isFile()) return;
        progress.accept(new MessageService.Line("admin.import-reading-bans"));
        long now = System.currentTimeMillis();
        JsonElement root;
        try {
            // The whole file is read and parsed at once; a read or parse failure counts one error
            // and ends the ban step.
            root = JsonParser.parseString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            failed(file.getName(), e);
            return;
        }
        // Anything but a top-level array is ignored without an error.
        if (!root.isJsonArray()) return;
        for (JsonElement element : root.getAsJsonArray()) {
            try {
                JsonObject ban = element.getAsJsonObject();
                // An entry without a valid uuid throws and counts as one failed entry, noted under
                // the file's name.
                UUID uuid = UUID.fromString(ban.get("uuid").getAsString());
                // A date in another layout throws here and is counted as a failed entry as well.
                Long expires = date(ban, "expires");
                // "forever" has no date, so it stays permanent.
                if (expires != null && expires <= now) continue;
                // A player who already has an active ban keeps that ban, and no second one is
                // added.
                if (core.storage().punishments().activeOf(uuid, "BAN", now).join() != null) continue;
                // A missing created date falls back to now, and a missing source falls back to
                // CONSOLE.
                Long created = date(ban, "created");
                if (!dryRun) {
                    // "BAN" is the type ModerationService checks at login.
                    core.storage().punishments().insert(new Records.PunishmentRecord(0, "BAN", uuid,
                            text(ban, "name"), null, null, text(ban, "source") == null ? "CONSOLE" : text(ban, "source"),
                            text(ban, "reason"), created == null ? now : created, expires,
                            null, null, null, null)).join();
                }
                bans++;
            } catch (Exception e) {
                failed(file.getName(), e);
            }
        }
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        // Null for a missing key or a JSON null; other values become their string form.
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    /** Epoch millis of a ban-list date; null for "forever" or none. */
    private static Long date(JsonObject object, String key) {
        String raw = text(object, key);
        if (raw == null || raw.equalsIgnoreCase("forever")) return null;
        // Any layout other than BAN_DATE throws, which the caller counts as a failed entry.
        return ZonedDateTime.parse(raw, BAN_DATE).toInstant().toEpochMilli();
    }

    private void failed(String file, Exception e) {
        // Every failure is counted, but only the first ERROR_NOTES get a note, so a report holds
        // at most five failure notes.
        errors++;
        if (errors <= ERROR_NOTES) {
            // join() wraps storage failures; the cause says what went wrong.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            // Parser messages run over several lines; the first says enough.
            String error = String.valueOf(cause.getMessage()).strip().lines().findFirst().orElse("?");
            notes.add(new MessageService.Line("admin.import-note-failed", "file", file, "error", error));
        }
    }
}
