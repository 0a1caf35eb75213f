/*
 * Implements the skin, skin-cache and lock-index repository contracts as SQL statements run
 * through a SqlBackend, which each repository gets in its constructor and uses to run statements
 * and resolve table names. Reads turn a result row into a record with a row lambda, and writes
 * fill parameters in a binder lambda whose indexes must follow the column order in the SQL text.
 * Saves are MySQL-style upserts, so saving an existing key rewrites the listed columns instead of
 * adding a row. UUID keys go through UuidUtil's byte form both when written and in WHERE clauses,
 * so both sides must use the same conversion.
 */
package net.lorletix.essentials.core.storage.sql;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.lorletix.essentials.core.storage.model.Records;
import net.lorletix.essentials.core.storage.repo.Repositories;
import net.lorletix.essentials.core.util.UuidUtil;

/** Skin, skin-cache and lock-index repositories on the SQL backend. */
final class SqlEvolutionRepositories {

    private SqlEvolutionRepositories() {
    }

    /**
     * Stores one skin row per player, keyed by the player's UUID bytes.
     */
    static final class Skins implements Repositories.SkinRepository {

        private final SqlBackend sql;

        Skins(SqlBackend sql) {
            this.sql = sql;
        }

        @Override
        public CompletableFuture<Records.SkinRecord> load(UUID player) {
            // The returned record takes its player from the argument, not from the row. Text
            // columns that are SQL NULL come back from JDBC as null and are turned into empty
            // strings.
            return sql.queryOne("SELECT * FROM " + sql.table("skin") + " WHERE uuid = ?",
                    st -> st.setBytes(1, UuidUtil.toBytes(player)),
                    rs -> {
                        // History is stored as one newline-joined string. Null or blank text gives
                        // an empty list, while for example "a\nb" gives the list [a, b].
                        String history = rs.getString("history");
                        return new Records.SkinRecord(player, nullToEmpty(rs.getString("source")),
                                nullToEmpty(rs.getString("variant")), nullToEmpty(rs.getString("value")),
                                nullToEmpty(rs.getString("signature")), rs.getLong("updated"),
                                history == null || history.isBlank() ? List.of()
                                        : Arrays.asList(history.split("\n")));
                    });
        }

        @Override
        public CompletableFuture<Void> save(Records.SkinRecord record) {
            // Every column except uuid is overwritten on a key clash, so a save replaces the whole
            // stored skin for that player.
            return sql.update("INSERT INTO " + sql.table("skin")
                            + " (uuid, source, variant, value, signature, updated, history) VALUES (?,?,?,?,?,?,?) "
                            + "ON DUPLICATE KEY UPDATE source = VALUES(source), variant = VALUES(variant), "
                            + "value = VALUES(value), signature = VALUES(signature), updated = VALUES(updated), "
                            + "history = VALUES(history)",
                    st -> {
                        st.setBytes(1, UuidUtil.toBytes(record.player()));
                        st.setString(2, record.source());
                        st.setString(3, record.variant());
                        st.setString(4, record.value());
                        st.setString(5, record.signature());
                        st.setLong(6, record.updated());
                        // A null history list is written as "", which load reads back as an empty
                        // list. Entries are joined with "\n", the same separator load splits on.
                        st.setString(7, record.history() == null ? "" : String.join("\n", record.history()));
                    });
        }

        @Override
        public CompletableFuture<Void> delete(UUID player) {
            return sql.update("DELETE FROM " + sql.table("skin") + " WHERE uuid = ?",
                    st -> st.setBytes(1, UuidUtil.toBytes(player)));
        }
    }

    /**
     * Cache rows are keyed by the string ckey column rather than by a UUID.
     */
    static final class SkinCache implements Repositories.SkinCacheRepository {

        private final SqlBackend sql;

        SkinCache(SqlBackend sql) {
            this.sql = sql;
        }

        @Override
        public CompletableFuture<Records.SkinCacheRecord> load(String key) {
            // The key in the result comes from the ckey column of the row, not from the argument.
            return sql.queryOne("SELECT * FROM " + sql.table("skin_cache") + " WHERE ckey = ?",
                    st -> st.setString(1, key),
                    rs -> new Records.SkinCacheRecord(rs.getString("ckey"), nullToEmpty(rs.getString("value")),
                            nullToEmpty(rs.getString("signature")), rs.getBoolean("slim"),
                            rs.getLong("fetched"), rs.getLong("last_used")));
        }

        @Override
        public CompletableFuture<List<Records.SkinCacheRecord>> all() {
            // No parameters are bound, so null is passed as the binder, and every row in the table
            // is mapped.
            return sql.queryList("SELECT * FROM " + sql.table("skin_cache"), null,
                    rs -> new Records.SkinCacheRecord(rs.getString("ckey"), nullToEmpty(rs.getString("value")),
                            nullToEmpty(rs.getString("signature")), rs.getBoolean("slim"),
                            rs.getLong("fetched"), rs.getLong("last_used")));
        }

        @Override
        public CompletableFuture<Void> save(Records.SkinCacheRecord record) {
            // On a key clash every column but ckey is replaced, including fetched and last_used.
            return sql.update("INSERT INTO " + sql.table("skin_cache")
                            + " (ckey, value, signature, slim, fetched, last_used) VALUES (?,?,?,?,?,?) "
                            + "ON DUPLICATE KEY UPDATE value = VALUES(value), signature = VALUES(signature), "
                            + "slim = VALUES(slim), fetched = VALUES(fetched), last_used = VALUES(last_used)",
                    st -> {
                        st.setString(1, record.key());
                        st.setString(2, record.value());
                        st.setString(3, record.signature());
                        st.setBoolean(4, record.slim());
                        st.setLong(5, record.fetched());
                        st.setLong(6, record.lastUsed());
                    });
        }

        @Override
        public CompletableFuture<Void> delete(String key) {
            return sql.update("DELETE FROM " + sql.table("skin_cache") + " WHERE ckey = ?",
                    st -> st.setString(1, key));
        }

        @Override
        public CompletableFuture<Void> clear() {
            // Removes every row of the cache table with no WHERE clause.
            return sql.update("DELETE FROM " + sql.table("skin_cache"), null);
        }
    }

    /**
     * Each row records a lock's id, owner, world, block coordinates, type and creation time.
     */
    static final class LockIndex implements Repositories.LockIndexRepository {

        private final SqlBackend sql;

        LockIndex(SqlBackend sql) {
            this.sql = sql;
        }

        @Override
        public CompletableFuture<List<Records.LockIndexRecord>> loadAll() {
            return sql.queryList("SELECT * FROM " + lockTable(sql), null,
                    rs -> new Records.LockIndexRecord(UuidUtil.fromBytes(rs.getBytes("id")),
                            UuidUtil.fromBytes(rs.getBytes("owner")), rs.getString("world"),
                            rs.getInt("x"), rs.getInt("y"), rs.getInt("z"),
                            rs.getString("type"), rs.getLong("created")));
        }

        @Override
        public CompletableFuture<Void> save(Records.LockIndexRecord record) {
            // The update clause leaves out created, so when the id already exists the first stored
            // creation time is kept and only the other columns change.
            return sql.update("INSERT INTO " + lockTable(sql)
                            + " (id, owner, world, x, y, z, type, created) VALUES (?,?,?,?,?,?,?,?) "
                            + "ON DUPLICATE KEY UPDATE owner = VALUES(owner), world = VALUES(world), "
                            + "x = VALUES(x), y = VALUES(y), z = VALUES(z), type = VALUES(type)",
                    st -> {
                        st.setBytes(1, UuidUtil.toBytes(record.id()));
                        st.setBytes(2, UuidUtil.toBytes(record.owner()));
                        st.setString(3, record.world());
                        st.setInt(4, record.x());
                        st.setInt(5, record.y());
                        st.setInt(6, record.z());
                        st.setString(7, record.type());
                        // This value is only stored when a new row is inserted, because the upsert
                        // does not overwrite created.
                        st.setLong(8, record.created());
                    });
        }

        @Override
        public CompletableFuture<Void> delete(UUID id) {
            // Uses the same quoted table name as the other lock statements. Without the quotes the
            // reserved word would break the SQL.
            return sql.update("DELETE FROM " + lockTable(sql) + " WHERE id = ?",
                    st -> st.setBytes(1, UuidUtil.toBytes(id)));
        }
    }

    /** {@code lock} is a reserved word, so the table name is quoted. */
    private static String lockTable(SqlBackend sql) {
        return "`" + sql.table("lock") + "`";
    }

    /** Maps a null column value to an empty string. */
    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
