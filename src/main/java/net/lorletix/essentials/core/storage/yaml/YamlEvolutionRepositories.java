/*
 * Keeps three kinds of data in YAML: a player's skin inside that player's document from
 * PlayerFileStore, and two shared tables, the lock index and the signed-skin cache, each in its
 * own file under the data folder. Every public operation runs on the supplied executor and returns
 * a CompletableFuture. Skin calls read and set keys in the player document directly and flag the
 * player through markDirty. The two tables load their whole file into an in-memory map on first
 * use and change only that map afterwards. They reach disk only when flush() is called while
 * changes are pending.
 */
package net.lorletix.essentials.core.storage.yaml;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.lorletix.essentials.core.storage.model.Records;
import net.lorletix.essentials.core.storage.repo.Repositories;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Repositorios YAML de la skin (en el archivo de cada jugador), del índice de
 * locks ({@code locks.yml}) y del caché de skins firmadas ({@code skin-cache.yml}).
 * Los dos últimos se cargan perezosamente y solo se escriben en {@code flush()}
 * cuando hay cambios.
 */
final class YamlEvolutionRepositories {

    private YamlEvolutionRepositories() {}

    /** Skin activa e historial, guardados en el archivo de cada jugador. */
    static final class Skins implements Repositories.SkinRepository {

        /**
         * Shared per-player document store; this repository only touches keys under "skin" and
         * flags the player through markDirty after a change.
         */
        private final PlayerFileStore players;
        private final Executor executor;

        Skins(PlayerFileStore players, Executor executor) {
            this.players = players;
            this.executor = executor;
        }

        @Override public CompletableFuture<Records.SkinRecord> load(UUID player) {
            return CompletableFuture.supplyAsync(() -> {
                // Returns null, not an empty record, when the player has no file or no skin
                // section, or when the section has both an empty source and an empty history. A
                // section holding only history still yields a record, with an empty source.
                if (!players.exists(player)) return null;
                ConfigurationSection s = players.document(player).getConfigurationSection("skin");
                if (s == null) return null;
                String source = s.getString("source", "");
                List<String> history = s.getStringList("history");
                if (source.isEmpty() && history.isEmpty()) return null;
                return new Records.SkinRecord(player, source, s.getString("variant", ""),
                        s.getString("value", ""), s.getString("signature", ""),
                        s.getLong("updated"), history);
            }, executor);
        }

        @Override public CompletableFuture<Void> save(Records.SkinRecord record) {
            return CompletableFuture.runAsync(() -> {
                YamlConfiguration document = players.document(record.player());
                document.set("skin.source", record.source());
                document.set("skin.variant", record.variant());
                document.set("skin.value", record.value());
                document.set("skin.signature", record.signature());
                document.set("skin.updated", record.updated());
                // A null history is written as an empty list, so the key always holds a list.
                document.set("skin.history", record.history() == null ? List.of() : record.history());
                players.markDirty(record.player());
            }, executor);
        }

        @Override public CompletableFuture<Void> delete(UUID player) {
            return CompletableFuture.runAsync(() -> {
                if (!players.exists(player)) return;
                YamlConfiguration document = players.document(player);
                // The player is flagged only when a skin section was actually removed, so deleting
                // an absent skin leaves the document unflagged.
                if (document.contains("skin")) {
                    document.set("skin", null);
                    players.markDirty(player);
                }
            }, executor);
        }
    }

    /** Índice de locks: solo para conteo y listado; cada lock vive en su chunk. */
    static final class LockIndex implements Repositories.LockIndexRepository {

        private final File file;
        private final Executor executor;
        private final YamlWriter writer;
        /**
         * Copy of locks.yml keyed by lock id, held in memory. It stays null until rows() first
         * runs, which lets flush() tell an index that was never loaded from an empty one.
         */
        private Map<UUID, Records.LockIndexRecord> rows;
        /**
         * Set by each change that reached the map and cleared only after a successful write, so a
         * failed write is tried again on the next flush.
         */
        private boolean dirty;

        LockIndex(File dataFolder, Executor executor, YamlWriter writer) {
            this.file = new File(dataFolder, "locks.yml");
            this.executor = executor;
            this.writer = writer;
        }

        /**
         * Loads the index once and caches it, even when the file is missing or has no locks
         * section, so later calls never reread the file. The LinkedHashMap keeps the file's order
         * and appends new locks at the end.
         */
        private Map<UUID, Records.LockIndexRecord> rows() {
            if (rows != null) return rows;
            rows = new LinkedHashMap<>();
            if (!file.isFile()) return rows;
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
            ConfigurationSection root = yaml.getConfigurationSection("locks");
            if (root == null) return rows;
            for (String key : root.getKeys(false)) {
                ConfigurationSection s = root.getConfigurationSection(key);
                if (s == null) continue;
                try {
                    // Both the section key and the owner must parse as UUIDs. A missing owner
                    // defaults to "", which fails to parse, so that entry is dropped along with
                    // malformed ids. A missing world or type falls back to "world" or "CHEST", and
                    // missing numbers fall back to 0.
                    UUID id = UUID.fromString(key);
                    UUID owner = UUID.fromString(s.getString("owner", ""));
                    rows.put(id, new Records.LockIndexRecord(id, owner, s.getString("world", "world"),
                            s.getInt("x"), s.getInt("y"), s.getInt("z"),
                            s.getString("type", "CHEST"), s.getLong("created")));
                } catch (IllegalArgumentException ignored) {
                    // entrada corrupta: se omite
                }
            }
            return rows;
        }

        @Override public CompletableFuture<List<Records.LockIndexRecord>> loadAll() {
            // Returns a new list, so changes to it do not reach the cached map.
            return CompletableFuture.supplyAsync(() -> new ArrayList<>(rows().values()), executor);
        }

        @Override public CompletableFuture<Void> save(Records.LockIndexRecord record) {
            return CompletableFuture.runAsync(() -> {
                // Replacing an existing id keeps its original position in the map and still marks
                // the index dirty.
                rows().put(record.id(), record);
                dirty = true;
            }, executor);
        }

        @Override public CompletableFuture<Void> delete(UUID id) {
            return CompletableFuture.runAsync(() -> {
                // Deleting an unknown id changes nothing and leaves the dirty flag as it was.
                if (rows().remove(id) != null) dirty = true;
            }, executor);
        }

        void flush() {
            // Does nothing if there are no changes or the index was never loaded. Otherwise the
            // whole file is rebuilt from the full map rather than patched.
            if (!dirty || rows == null) return;
            YamlConfiguration yaml = new YamlConfiguration();
            yaml.options().setHeader(List.of(
                    "ShadowEssentials - index of the locks (modules/lock.yml).",
                    "Only an index, for counting and listing: every lock lives in the chunk it",
                    "protects. Safe to delete: it is rebuilt as the chunks load."));
            for (Records.LockIndexRecord row : rows.values()) {
                String path = "locks." + row.id();
                yaml.set(path + ".owner", row.owner().toString());
                yaml.set(path + ".world", row.world());
                yaml.set(path + ".x", row.x());
                yaml.set(path + ".y", row.y());
                yaml.set(path + ".z", row.z());
                yaml.set(path + ".type", row.type());
                yaml.set(path + ".created", row.created());
            }
            // When the writer reports failure, dirty stays true.
            if (writer.write(file, yaml)) dirty = false;
        }
    }

    /** Caché de skins firmadas, guardado en skin-cache.yml. */
    static final class SkinCache implements Repositories.SkinCacheRepository {

        private final File file;
        private final Executor executor;
        private final YamlWriter writer;
        /**
         * Cache records keyed by their cache key, filled lazily from skin-cache.yml. They follow
         * the same null-until-loaded rule as the lock index.
         */
        private Map<String, Records.SkinCacheRecord> rows;
        private boolean dirty;

        SkinCache(File dataFolder, Executor executor, YamlWriter writer) {
            this.file = new File(dataFolder, "skin-cache.yml");
            this.executor = executor;
            this.writer = writer;
        }

        private Map<String, Records.SkinCacheRecord> rows() {
            if (rows != null) return rows;
            rows = new LinkedHashMap<>();
            if (!file.isFile()) return rows;
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
            // The file holds a list of maps under "entries", not a keyed section.
            for (Map<?, ?> entry : yaml.getMapList("entries")) {
                Object key = entry.get("key");
                Object value = entry.get("value");
                // Entries without a key or value are skipped. A duplicate key replaces the earlier
                // record but keeps the earlier position.
                if (key == null || value == null) continue;
                Object signature = entry.get("signature");
                // A missing signature becomes "". Slim is true only for a value whose text reads
                // true, ignoring case; a missing flag gives String.valueOf(null), which is "null",
                // and so false.
                rows.put(key.toString(), new Records.SkinCacheRecord(key.toString(), value.toString(),
                        signature == null ? "" : signature.toString(),
                        Boolean.parseBoolean(String.valueOf(entry.get("slim"))),
                        number(entry.get("fetched")), number(entry.get("last-used"))));
            }
            return rows;
        }

        /**
         * Reads a stored long leniently. A Number is truncated with longValue, so 12.7 gives 12,
         * and text is parsed, so "1500" gives 1500. Null or unparsable text such as "abc" gives 0.
         */
        private static long number(Object raw) {
            if (raw instanceof Number n) return n.longValue();
            try {
                return raw == null ? 0L : Long.parseLong(raw.toString());
            } catch (NumberFormatException ignored) {
                return 0L;
            }
        }

        @Override public CompletableFuture<Records.SkinCacheRecord> load(String key) {
            return CompletableFuture.supplyAsync(() -> rows().get(key), executor);
        }

        @Override public CompletableFuture<List<Records.SkinCacheRecord>> all() {
            return CompletableFuture.supplyAsync(() -> new ArrayList<>(rows().values()), executor);
        }

        @Override public CompletableFuture<Void> save(Records.SkinCacheRecord record) {
            return CompletableFuture.runAsync(() -> {
                rows().put(record.key(), record);
                dirty = true;
            }, executor);
        }

        @Override public CompletableFuture<Void> delete(String key) {
            return CompletableFuture.runAsync(() -> {
                // Removing an unknown key changes nothing and leaves the dirty flag as it was.
                if (rows().remove(key) != null) dirty = true;
            }, executor);
        }

        @Override public CompletableFuture<Void> clear() {
            return CompletableFuture.runAsync(() -> {
                // Marks the cache dirty even when it was already empty, so the next flush still
                // rewrites the file.
                rows().clear();
                dirty = true;
            }, executor);
        }

        void flush() {
            // Does nothing if the cache is unchanged or was never loaded.
            if (!dirty || rows == null) return;
            YamlConfiguration yaml = new YamlConfiguration();
            yaml.options().setHeader(List.of(
                    "ShadowEssentials - skins already fetched and signed (modules/skin.yml).",
                    "A cache: safe to delete, the skins are fetched again when needed."));
            // Each record becomes an ordered map with the same six keys that rows() reads back,
            // written in the map's iteration order.
            List<Map<String, Object>> entries = new ArrayList<>(rows.size());
            for (Records.SkinCacheRecord row : rows.values()) {
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("key", row.key());
                entry.put("value", row.value());
                entry.put("signature", row.signature());
                entry.put("slim", row.slim());
                entry.put("fetched", row.fetched());
                entry.put("last-used", row.lastUsed());
                entries.add(entry);
            }
            yaml.set("entries", entries);
            // dirty stays true on a failed write, so the next flush tries the write again.
            if (writer.write(file, yaml)) dirty = false;
        }
    }
}
