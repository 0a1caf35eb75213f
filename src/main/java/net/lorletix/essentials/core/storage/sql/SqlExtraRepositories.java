/*
 * SQL-backed implementations of the plugin's repository interfaces for punishments, mail, ignore
 * lists, daily and one-off rewards, vouchers, command cooldowns, stats and holograms. Each nested
 * class holds a SqlBackend, builds statements against table names resolved through sql.table,
 * binds parameters in a lambda and maps each result row back to a record. Every method returns the
 * CompletableFuture produced by the backend instead of blocking. Player UUIDs are stored as byte
 * arrays through UuidUtil, optional timestamps are read back through nullable, and keyed rows are
 * written with MySQL-style ON DUPLICATE KEY UPDATE upserts. Voucher and hologram ids are
 * lowercased on every write and id lookup, so mixed-case ids resolve to the same row.
 */
package net.lorletix.essentials.core.storage.sql;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.lorletix.essentials.core.storage.model.Records.CooldownRecord;
import net.lorletix.essentials.core.storage.model.Records.HologramRecord;
import net.lorletix.essentials.core.storage.model.Records.IgnoreRecord;
import net.lorletix.essentials.core.storage.model.Records.MailRecord;
import net.lorletix.essentials.core.storage.model.Records.PunishmentRecord;
import net.lorletix.essentials.core.storage.model.Records.RewardRecord;
import net.lorletix.essentials.core.storage.model.Records.TopEntry;
import net.lorletix.essentials.core.storage.model.Records.VoucherRecord;
import net.lorletix.essentials.core.storage.repo.Repositories.CooldownRepository;
import net.lorletix.essentials.core.storage.repo.Repositories.HologramRepository;
import net.lorletix.essentials.core.storage.repo.Repositories.MailRepository;
import net.lorletix.essentials.core.storage.repo.Repositories.PunishmentRepository;
import net.lorletix.essentials.core.storage.repo.Repositories.RewardRepository;
import net.lorletix.essentials.core.storage.repo.Repositories.SocialRepository;
import net.lorletix.essentials.core.storage.repo.Repositories.StatRepository;
import net.lorletix.essentials.core.storage.repo.Repositories.VoucherRepository;
import net.lorletix.essentials.core.util.UuidUtil;

/**
 * Non-instantiable holder that groups the SQL repository classes and the two static helpers they
 * share.
 */
final class SqlExtraRepositories {

    private SqlExtraRepositories() {}

    // Reads an optional timestamp column; SQL NULL and non-positive values both mean "absent".
    private static Long nullable(ResultSet rs, String col) throws SQLException {
        // getLong yields 0 for SQL NULL, so wasNull must be checked right after this read; a
        // stored NULL and a stored 0 both come back as null.
        long v = rs.getLong(col);
        return rs.wasNull() || v <= 0 ? null : v;
    }

    /**
     * Punishment store in which a punishment counts as active while revoked_at is NULL and
     * expires_at is either NULL or later than the supplied time.
     */
    static final class Punishments implements PunishmentRepository {

        private final SqlBackend sql;

        Punishments(SqlBackend sql) {
            this.sql = sql;
        }

        /**
         * Maps one punishment row to a record. Actor bytes may be NULL because insert stores a
         * missing actor as NULL, and expires_at and revoked_at go through nullable, so 0 or NULL
         * means no expiry or not revoked.
         */
        private PunishmentRecord read(ResultSet rs) throws SQLException {
            return new PunishmentRecord(
                    rs.getLong("id"), rs.getString("type"),
                    UuidUtil.fromBytes(rs.getBytes("target")), rs.getString("target_name"), rs.getString("target_ip"),
                    UuidUtil.fromBytes(rs.getBytes("actor")), rs.getString("actor_name"), rs.getString("reason"),
                    rs.getLong("created_at"), nullable(rs, "expires_at"),
                    nullable(rs, "revoked_at"), rs.getString("revoked_by"),
                    rs.getString("revoke_reason"), rs.getString("jail"));
        }

        @Override
        public CompletableFuture<Long> insert(PunishmentRecord p) {
            // Uses sql.call to get the raw connection, because the generated id is needed as the
            // result.
            return sql.call(con -> {
                String q = "INSERT INTO " + sql.table("punishment")
                        + " (type, target, target_name, target_ip, actor, actor_name, reason, created_at,"
                        + " expires_at, jail) VALUES (?,?,?,?,?,?,?,?,?,?)";
                // RETURN_GENERATED_KEYS lets the driver hand back the id assigned to the new row.
                try (PreparedStatement st = con.prepareStatement(q, Statement.RETURN_GENERATED_KEYS)) {
                    st.setString(1, p.type());
                    st.setBytes(2, UuidUtil.toBytes(p.target()));
                    st.setString(3, p.targetName());
                    st.setString(4, p.targetIp());
                    // A null actor is written as SQL NULL instead of being passed to
                    // UuidUtil.toBytes.
                    st.setBytes(5, p.actor() == null ? null : UuidUtil.toBytes(p.actor()));
                    st.setString(6, p.actorName());
                    st.setString(7, p.reason());
                    st.setLong(8, p.createdAt());
                    // setLong cannot take null, so a missing expiry is bound as a typed NULL. Such
                    // a row then matches the expires_at IS NULL branch of every active-punishment
                    // query.
                    if (p.expiresAt() == null) st.setNull(9, Types.BIGINT);
                    else st.setLong(9, p.expiresAt());
                    st.setString(10, p.jail());
                    st.executeUpdate();
                    try (ResultSet keys = st.getGeneratedKeys()) {
                        // Returns the new row's id, or 0 when the driver returns no key row.
                        return keys.next() ? keys.getLong(1) : 0L;
                    }
                }
            });
        }

        @Override
        public CompletableFuture<List<PunishmentRecord>> history(UUID player, int limit) {
            // Returns the player's punishments newest first, revoked and expired ones included;
            // limit is written into the SQL text as a number rather than bound as a parameter.
            return sql.queryList(
                    "SELECT * FROM " + sql.table("punishment") + " WHERE target = ? ORDER BY created_at DESC LIMIT " + limit,
                    st -> st.setBytes(1, UuidUtil.toBytes(player)), this::read);
        }

        @Override
        public CompletableFuture<PunishmentRecord> activeOf(UUID player, String type, long now) {
            // Picks one active punishment of the given type. Permanent rows sort first because
            // (expires_at IS NULL) is 1 for them, then the latest expiry wins; with now=400 and
            // active rows expiring at 500 and 900, the 900 row is returned.
            return sql.queryOne(
                    "SELECT * FROM " + sql.table("punishment")
                            + " WHERE target = ? AND type = ? AND revoked_at IS NULL"
                            + " AND (expires_at IS NULL OR expires_at > ?) ORDER BY (expires_at IS NULL) DESC,"
                            + " expires_at DESC LIMIT 1",
                    st -> {
                        st.setBytes(1, UuidUtil.toBytes(player));
                        st.setString(2, type);
                        st.setLong(3, now);
                    }, this::read);
        }

        @Override
        public CompletableFuture<PunishmentRecord> activeByIp(String ip, long now) {
            // A null or blank address returns an already completed null future without touching
            // the database.
            if (ip == null || ip.isBlank()) return CompletableFuture.completedFuture(null);
            // Matches only BAN rows on the stored address and returns whichever active match the
            // database yields first, since the query has no ORDER BY.
            return sql.queryOne(
                    "SELECT * FROM " + sql.table("punishment")
                            + " WHERE target_ip = ? AND type = 'BAN' AND revoked_at IS NULL"
                            + " AND (expires_at IS NULL OR expires_at > ?) LIMIT 1",
                    st -> {
                        st.setString(1, ip);
                        st.setLong(2, now);
                    }, this::read);
        }

        @Override
        public CompletableFuture<List<PunishmentRecord>> activeWarns(UUID player, long since) {
            // Counts warns created at or after since that are not revoked; expires_at is not
            // consulted, so the cutoff alone decides which warns count.
            return sql.queryList(
                    "SELECT * FROM " + sql.table("punishment")
                            + " WHERE target = ? AND type = 'WARN' AND revoked_at IS NULL AND created_at >= ?",
                    st -> {
                        st.setBytes(1, UuidUtil.toBytes(player));
                        st.setLong(2, since);
                    }, this::read);
        }

        @Override
        public CompletableFuture<Void> revoke(long id, String revokedBy, String reason, long when) {
            // Sets the three revoke columns for exactly the row with this id, whatever its current
            // state.
            return sql.update("UPDATE " + sql.table("punishment")
                            + " SET revoked_at = ?, revoked_by = ?, revoke_reason = ? WHERE id = ?",
                    st -> {
                        st.setLong(1, when);
                        st.setString(2, revokedBy);
                        st.setString(3, reason);
                        st.setLong(4, id);
                    });
        }

        @Override
        public CompletableFuture<Integer> revokeActive(UUID player, String type, String revokedBy, String reason, long when) {
            // Revokes every currently active punishment of one type for the player and returns how
            // many rows changed; a null count from the backend is turned into 0.
            return sql.call(con -> {
                String q = "UPDATE " + sql.table("punishment")
                        + " SET revoked_at = ?, revoked_by = ?, revoke_reason = ?"
                        + " WHERE target = ? AND type = ? AND revoked_at IS NULL AND (expires_at IS NULL OR expires_at > ?)";
                try (PreparedStatement st = con.prepareStatement(q)) {
                    st.setLong(1, when);
                    st.setString(2, revokedBy);
                    st.setString(3, reason);
                    st.setBytes(4, UuidUtil.toBytes(player));
                    st.setString(5, type);
                    // when serves both as the revoke time and as the cutoff for which rows are
                    // still active.
                    st.setLong(6, when);
                    return st.executeUpdate();
                }
            }).thenApply(n -> n == null ? 0 : n);
        }

        @Override
        public CompletableFuture<List<PunishmentRecord>> allActive(String type, long now) {
            // The type clause is appended only for a non-null type, so the second parameter exists
            // only in that case; a null type lists active punishments of all types.
            String filter = type == null ? "" : " AND type = ?";
            return sql.queryList(
                    "SELECT * FROM " + sql.table("punishment")
                            + " WHERE revoked_at IS NULL AND (expires_at IS NULL OR expires_at > ?)"
                            + filter + " ORDER BY created_at DESC",
                    st -> {
                        st.setLong(1, now);
                        // Binding index 2 without the appended clause would fail, which is why
                        // this bind is guarded by the same null check as the filter.
                        if (type != null) st.setString(2, type);
                    }, this::read);
        }
    }

    static final class Mails implements MailRepository {

        private final SqlBackend sql;

        Mails(SqlBackend sql) {
            this.sql = sql;
        }

        /**
         * Maps a mail row to a record; a missing sender comes back from NULL bytes, and read_at
         * and expires_at become null when unset or non-positive.
         */
        private MailRecord read(ResultSet rs) throws SQLException {
            return new MailRecord(
                    rs.getLong("id"), UuidUtil.fromBytes(rs.getBytes("recipient")),
                    UuidUtil.fromBytes(rs.getBytes("sender")), rs.getString("sender_name"),
                    rs.getString("message"), rs.getLong("created_at"),
                    nullable(rs, "read_at"), nullable(rs, "expires_at"));
        }

        @Override
        public CompletableFuture<List<MailRecord>> inbox(UUID player) {
            // Lists all of a recipient's mail newest first; the query does not filter on read_at
            // or expires_at, so read and expired mail are included.
            return sql.queryList(
                    "SELECT * FROM " + sql.table("mail") + " WHERE recipient = ? ORDER BY created_at DESC",
                    st -> st.setBytes(1, UuidUtil.toBytes(player)), this::read);
        }

        @Override
        public CompletableFuture<Long> send(MailRecord m) {
            return sql.call(con -> {
                String q = "INSERT INTO " + sql.table("mail")
                        + " (recipient, sender, sender_name, message, created_at, expires_at) VALUES (?,?,?,?,?,?)";
                try (PreparedStatement st = con.prepareStatement(q, Statement.RETURN_GENERATED_KEYS)) {
                    st.setBytes(1, UuidUtil.toBytes(m.recipient()));
                    // A null sender is stored as SQL NULL rather than converted.
                    st.setBytes(2, m.sender() == null ? null : UuidUtil.toBytes(m.sender()));
                    st.setString(3, m.senderName());
                    st.setString(4, m.message());
                    st.setLong(5, m.createdAt());
                    // A missing expiry is bound as a typed NULL, because setLong takes only a
                    // primitive.
                    if (m.expiresAt() == null) st.setNull(6, Types.BIGINT);
                    else st.setLong(6, m.expiresAt());
                    st.executeUpdate();
                    try (ResultSet keys = st.getGeneratedKeys()) {
                        // Yields the generated mail id, or 0 when no key is returned.
                        return keys.next() ? keys.getLong(1) : 0L;
                    }
                }
            });
        }

        @Override
        public CompletableFuture<Void> markRead(UUID player, long id, long when) {
            // Stamps read_at with when for the mail row with this id.
            return sql.update("UPDATE " + sql.table("mail") + " SET read_at = ? WHERE id = ?", st -> {
                st.setLong(1, when);
                st.setLong(2, id);
            });
        }

        @Override
        public CompletableFuture<Void> delete(UUID player, long id) {
            return sql.update("DELETE FROM " + sql.table("mail") + " WHERE id = ?", st -> st.setLong(1, id));
        }

        @Override
        public CompletableFuture<Void> clear(UUID player) {
            // Deletes every mail addressed to the player in one statement.
            return sql.update("DELETE FROM " + sql.table("mail") + " WHERE recipient = ?",
                    st -> st.setBytes(1, UuidUtil.toBytes(player)));
        }

        @Override
        public CompletableFuture<Integer> unreadCount(UUID player) {
            // COUNT(*) always returns one row, aliased n so the mapper can read it by name; a null
            // result from the backend is still turned into 0.
            return sql.queryOne(
                    "SELECT COUNT(*) AS n FROM " + sql.table("mail") + " WHERE recipient = ? AND read_at IS NULL",
                    st -> st.setBytes(1, UuidUtil.toBytes(player)), rs -> rs.getInt("n"))
                    .thenApply(n -> n == null ? 0 : n);
        }
    }

    /**
     * Ignore-list store with one row per pair of owner and ignored player.
     */
    static final class Socials implements SocialRepository {

        private final SqlBackend sql;

        Socials(SqlBackend sql) {
            this.sql = sql;
        }

        @Override
        public CompletableFuture<List<IgnoreRecord>> ignores(UUID owner) {
            // The owner in each record comes from the argument rather than from the row, since the
            // query already filters on it.
            return sql.queryList("SELECT * FROM " + sql.table("ignore_list") + " WHERE owner = ?",
                    st -> st.setBytes(1, UuidUtil.toBytes(owner)),
                    rs -> new IgnoreRecord(owner, UuidUtil.fromBytes(rs.getBytes("ignored")),
                            rs.getString("ignored_name"), rs.getLong("created_at")));
        }

        @Override
        public CompletableFuture<Void> addIgnore(IgnoreRecord record) {
            // When the insert hits an existing key, only ignored_name is replaced, so a repeated
            // ignore refreshes the stored name while created_at keeps its first value.
            return sql.update("INSERT INTO " + sql.table("ignore_list")
                            + " (owner, ignored, ignored_name, created_at) VALUES (?,?,?,?)"
                            + " ON DUPLICATE KEY UPDATE ignored_name = VALUES(ignored_name)",
                    st -> {
                        st.setBytes(1, UuidUtil.toBytes(record.owner()));
                        st.setBytes(2, UuidUtil.toBytes(record.ignored()));
                        st.setString(3, record.ignoredName());
                        st.setLong(4, record.createdAt());
                    });
        }

        @Override
        public CompletableFuture<Void> removeIgnore(UUID owner, UUID ignored) {
            // Removes a single owner/ignored pair; deleting a pair that is not stored changes no
            // rows.
            return sql.update("DELETE FROM " + sql.table("ignore_list") + " WHERE owner = ? AND ignored = ?",
                    st -> {
                        st.setBytes(1, UuidUtil.toBytes(owner));
                        st.setBytes(2, UuidUtil.toBytes(ignored));
                    });
        }
    }

    /**
     * Per-player reward progress kept in one row: last daily claim, streak, cycle day, paid
     * playtime and claimed one-off rewards.
     */
    static final class Rewards implements RewardRepository {

        private final SqlBackend sql;

        Rewards(SqlBackend sql) {
            this.sql = sql;
        }

        @Override
        public CompletableFuture<RewardRecord> load(UUID player) {
            // A player with no row gets a zeroed record with an empty claimed list instead of
            // null, so callers always receive a record.
            return sql.queryOne("SELECT * FROM " + sql.table("reward") + " WHERE uuid = ?",
                    st -> st.setBytes(1, UuidUtil.toBytes(player)),
                    rs -> {
                        // The claimed ids are stored as one comma-joined string; "starter,vip"
                        // reads back as [starter, vip], while NULL or blank reads back as an empty
                        // list.
                        String claimed = rs.getString("claimed");
                        // Arrays.asList returns a fixed-size list backed by the split array, so
                        // callers cannot add to or remove from it.
                        return new RewardRecord(player, rs.getLong("last_daily"), rs.getInt("streak"),
                                rs.getInt("cycle_day"), rs.getLong("playtime_paid"),
                                claimed == null || claimed.isBlank() ? List.of() : Arrays.asList(claimed.split(",")));
                    })
                    .thenApply(r -> r == null ? new RewardRecord(player, 0, 0, 0, 0, List.of()) : r);
        }

        @Override
        public CompletableFuture<Void> save(RewardRecord r) {
            // Upsert that replaces every column except uuid, so save writes the record's full
            // current state.
            return sql.update(
                    "INSERT INTO " + sql.table("reward")
                            + " (uuid, last_daily, streak, cycle_day, playtime_paid, claimed)"
                            + " VALUES (?,?,?,?,?,?) ON DUPLICATE KEY UPDATE"
                            + " last_daily = VALUES(last_daily), streak = VALUES(streak),"
                            + " cycle_day = VALUES(cycle_day), playtime_paid = VALUES(playtime_paid),"
                            + " claimed = VALUES(claimed)",
                    st -> {
                        st.setBytes(1, UuidUtil.toBytes(r.player()));
                        st.setLong(2, r.lastDailyClaim());
                        st.setInt(3, r.dailyStreak());
                        st.setInt(4, r.dailyCycleDay());
                        st.setLong(5, r.playtimeRewarded());
                        // An empty claimed list joins to "", which load reads back as an empty
                        // list.
                        st.setString(6, String.join(",", r.claimedOneOff()));
                    });
        }
    }

    /**
     * Voucher store plus a voucher_use table holding one row per redemption; the used counter
     * lives on the voucher row.
     */
    static final class Vouchers implements VoucherRepository {

        private final SqlBackend sql;

        Vouchers(SqlBackend sql) {
            this.sql = sql;
        }

        /**
         * Maps a voucher row; expires_at becomes null when unset or non-positive, meaning no
         * expiry.
         */
        private VoucherRecord read(ResultSet rs) throws SQLException {
            return new VoucherRecord(
                    rs.getString("id"), rs.getString("code"), rs.getString("actions"),
                    rs.getInt("max_uses"), rs.getInt("uses_per_player"), rs.getInt("used"),
                    nullable(rs, "expires_at"), rs.getString("created_by"),
                    rs.getLong("created_at"), rs.getBoolean("active"));
        }

        @Override
        public CompletableFuture<VoucherRecord> byCode(String code) {
            // Codes are matched exactly as given; unlike ids they are not lowercased.
            return sql.queryOne("SELECT * FROM " + sql.table("voucher") + " WHERE code = ?",
                    st -> st.setString(1, code), this::read);
        }

        @Override
        public CompletableFuture<VoucherRecord> byId(String id) {
            // Lowercases the id to match the lowercased form that save stores.
            return sql.queryOne("SELECT * FROM " + sql.table("voucher") + " WHERE id = ?",
                    st -> st.setString(1, id.toLowerCase(Locale.ROOT)), this::read);
        }

        @Override
        public CompletableFuture<List<VoucherRecord>> all() {
            // Loads every voucher; null is passed as the binder because the query has no
            // parameters.
            return sql.queryList("SELECT * FROM " + sql.table("voucher"), null, this::read);
        }

        @Override
        public CompletableFuture<Void> save(VoucherRecord v) {
            // On an existing id, every column except created_by and created_at is replaced, so the
            // creator and creation time keep their first values.
            return sql.update(
                    "INSERT INTO " + sql.table("voucher")
                            + " (id, code, actions, max_uses, uses_per_player, used, expires_at, created_by, created_at, active)"
                            + " VALUES (?,?,?,?,?,?,?,?,?,?) ON DUPLICATE KEY UPDATE"
                            + " code = VALUES(code), actions = VALUES(actions), max_uses = VALUES(max_uses),"
                            + " uses_per_player = VALUES(uses_per_player), used = VALUES(used),"
                            + " expires_at = VALUES(expires_at), active = VALUES(active)",
                    st -> {
                        // Stores the id lowercased, so byId, delete and the use methods find it
                        // whatever the caller's casing.
                        st.setString(1, v.id().toLowerCase(Locale.ROOT));
                        st.setString(2, v.code());
                        st.setString(3, v.actions());
                        st.setInt(4, v.maxUses());
                        st.setInt(5, v.usesPerPlayer());
                        st.setInt(6, v.used());
                        // A null expiry is written as typed NULL and read back as no expiry.
                        if (v.expiresAt() == null) st.setNull(7, Types.BIGINT);
                        else st.setLong(7, v.expiresAt());
                        st.setString(8, v.createdBy());
                        st.setLong(9, v.createdAt());
                        // active is stored through setBoolean and read back with getBoolean in
                        // read.
                        st.setBoolean(10, v.active());
                    });
        }

        @Override
        public CompletableFuture<Void> delete(String id) {
            // Deletes only the voucher row, by lowercased id.
            return sql.update("DELETE FROM " + sql.table("voucher") + " WHERE id = ?",
                    st -> st.setString(1, id.toLowerCase(Locale.ROOT)));
        }

        @Override
        public CompletableFuture<Integer> usesBy(String voucherId, UUID player) {
            // Counts the player's rows in voucher_use for this voucher; a null result is turned
            // into 0.
            return sql.queryOne(
                    "SELECT COUNT(*) AS n FROM " + sql.table("voucher_use") + " WHERE voucher = ? AND uuid = ?",
                    st -> {
                        st.setString(1, voucherId.toLowerCase(Locale.ROOT));
                        st.setBytes(2, UuidUtil.toBytes(player));
                    }, rs -> rs.getInt("n")).thenApply(n -> n == null ? 0 : n);
        }

        @Override
        public CompletableFuture<Void> recordUse(String voucherId, UUID player, long when) {
            // Lowercased once and reused by both statements so the use row and the counter update
            // refer to the same id.
            String id = voucherId.toLowerCase(Locale.ROOT);
            // Two steps chained with thenCompose: insert the use row, then increment used. The
            // increment runs only after the insert completes normally, so a failed insert leaves
            // the counter unchanged.
            return sql.update("INSERT INTO " + sql.table("voucher_use") + " (voucher, uuid, used_at) VALUES (?,?,?)",
                    st -> {
                        st.setString(1, id);
                        st.setBytes(2, UuidUtil.toBytes(player));
                        st.setLong(3, when);
                    }).thenCompose(v ->
                    sql.update("UPDATE " + sql.table("voucher") + " SET used = used + 1 WHERE id = ?",
                            st -> st.setString(1, id)));
        }
    }

    /**
     * Per-player command cooldown store with one row per uuid and cooldown key.
     */
    static final class Cooldowns implements CooldownRepository {

        private final SqlBackend sql;

        Cooldowns(SqlBackend sql) {
            this.sql = sql;
        }

        @Override
        public CompletableFuture<Map<String, CooldownRecord>> load(UUID player) {
            // Selects only the three needed columns and builds a map keyed by ckey; LinkedHashMap
            // keeps the row order, and a repeated key would keep the later row.
            return sql.queryList(
                    "SELECT ckey, last_use, uses FROM " + sql.table("command_cooldown") + " WHERE uuid = ?",
                    st -> st.setBytes(1, UuidUtil.toBytes(player)),
                    rs -> new CooldownRecord(rs.getString("ckey"), rs.getLong("last_use"), rs.getInt("uses")))
                    .thenApply(rows -> {
                        Map<String, CooldownRecord> out = new LinkedHashMap<>();
                        for (CooldownRecord r : rows) out.put(r.key(), r);
                        return out;
                    });
        }

        @Override
        public CompletableFuture<Void> save(UUID player, CooldownRecord record) {
            // Upsert on uuid and key that replaces last_use and uses, so saving the same key again
            // updates the row in place.
            return sql.update(
                    "INSERT INTO " + sql.table("command_cooldown")
                            + " (uuid, ckey, last_use, uses) VALUES (?,?,?,?)"
                            + " ON DUPLICATE KEY UPDATE last_use = VALUES(last_use), uses = VALUES(uses)",
                    st -> {
                        st.setBytes(1, UuidUtil.toBytes(player));
                        st.setString(2, record.key());
                        st.setLong(3, record.lastUse());
                        st.setInt(4, record.uses());
                    });
        }

        @Override
        public CompletableFuture<Void> delete(UUID player, String key) {
            // A null key clears all of the player's cooldowns at once instead of deleting one.
            if (key == null) {
                return sql.update("DELETE FROM " + sql.table("command_cooldown") + " WHERE uuid = ?",
                        st -> st.setBytes(1, UuidUtil.toBytes(player)));
            }
            return sql.update("DELETE FROM " + sql.table("command_cooldown") + " WHERE uuid = ? AND ckey = ?",
                    st -> {
                        st.setBytes(1, UuidUtil.toBytes(player));
                        st.setString(2, key);
                    });
        }
    }

    /**
     * Numeric per-player stats in a key/value table, plus leaderboards that can also read the
     * player table.
     */
    static final class Stats implements StatRepository {

        private final SqlBackend sql;

        Stats(SqlBackend sql) {
            this.sql = sql;
        }

        @Override
        public CompletableFuture<Map<String, Double>> load(UUID player) {
            // Each row becomes a stat-to-value entry, collected into an insertion-ordered map.
            return sql.queryList("SELECT stat, value FROM " + sql.table("stat") + " WHERE uuid = ?",
                    st -> st.setBytes(1, UuidUtil.toBytes(player)),
                    rs -> Map.entry(rs.getString("stat"), rs.getDouble("value"))).thenApply(rows -> {
                Map<String, Double> out = new LinkedHashMap<>();
                for (Map.Entry<String, Double> e : rows) out.put(e.getKey(), e.getValue());
                return out;
            });
        }

        @Override
        public CompletableFuture<Void> save(UUID player, Map<String, Double> stats) {
            // Starts from a completed future and appends one upsert per entry, so writes run one
            // after another. An empty map returns the completed future without any query, and a
            // failed write skips the later ones and fails the returned future.
            CompletableFuture<Void> chain = CompletableFuture.completedFuture(null);
            for (Map.Entry<String, Double> e : stats.entrySet()) {
                // The lambda captures this entry, so each chained update binds its own key and
                // value.
                chain = chain.thenCompose(v -> sql.update(
                        "INSERT INTO " + sql.table("stat") + " (uuid, stat, value) VALUES (?,?,?)"
                                + " ON DUPLICATE KEY UPDATE value = VALUES(value)",
                        st -> {
                            st.setBytes(1, UuidUtil.toBytes(player));
                            st.setString(2, e.getKey());
                            st.setDouble(3, e.getValue());
                        }));
            }
            return chain;
        }

        @Override
        public CompletableFuture<List<TopEntry>> top(String stat, int limit) {
            // playtime and first-join live on the player table rather than the stat table
            if (stat.equals("playtime") || stat.equals("first-join")) {
                // playtime ranks highest first from the playtime column, while first-join ranks
                // earliest first from first_join; both values come from the player table.
                String col = stat.equals("playtime") ? "playtime" : "first_join";
                String order = stat.equals("playtime") ? "DESC" : "ASC";
                // Entries are built with position 0 and numbered afterwards by rank.
                return sql.queryList(
                        "SELECT uuid, name, " + col + " AS v FROM " + sql.table("player")
                                + " ORDER BY v " + order + " LIMIT " + limit,
                        null,
                        rs -> new TopEntry(0, UuidUtil.fromBytes(rs.getBytes("uuid")),
                                rs.getString("name"), rs.getDouble("v"))).thenApply(SqlExtraRepositories::rank);
            }
            // The LEFT JOIN keeps stat rows that have no matching player row; their name is NULL
            // and rank shows it as "?". Values are ordered highest first.
            return sql.queryList(
                    "SELECT s.uuid AS uuid, p.name AS name, s.value AS v FROM " + sql.table("stat") + " s"
                            + " LEFT JOIN " + sql.table("player") + " p ON p.uuid = s.uuid"
                            + " WHERE s.stat = ? ORDER BY s.value DESC LIMIT " + limit,
                    st -> st.setString(1, stat),
                    rs -> new TopEntry(0, UuidUtil.fromBytes(rs.getBytes("uuid")),
                            rs.getString("name"), rs.getDouble("v"))).thenApply(SqlExtraRepositories::rank);
        }
    }

    // Assigns 1-based positions in query order and substitutes "?" for unknown names.
    private static List<TopEntry> rank(List<TopEntry> rows) {
        // Builds new entries instead of changing the input; for rows A, B, C in query order the
        // positions become 1, 2 and 3.
        List<TopEntry> out = new ArrayList<>(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            TopEntry e = rows.get(i);
            out.add(new TopEntry(i + 1, e.player(), e.name() == null ? "?" : e.name(), e.value()));
        }
        return out;
    }

    /**
     * Hologram store keyed by lowercased id; text lines are held as one newline-joined string.
     */
    static final class Holograms implements HologramRepository {

        private final SqlBackend sql;

        Holograms(SqlBackend sql) {
            this.sql = sql;
        }

        @Override
        public CompletableFuture<List<HologramRecord>> loadAll() {
            return sql.queryList("SELECT * FROM " + sql.table("hologram"), null, rs -> {
                // NULL or empty text reads back as an empty list, otherwise the text is split on
                // newlines, so "Hi\nThere" becomes two lines.
                String lines = rs.getString("text_lines");
                return new HologramRecord(rs.getString("id"), rs.getString("world"),
                        rs.getDouble("x"), rs.getDouble("y"), rs.getDouble("z"),
                        lines == null || lines.isEmpty() ? List.of() : Arrays.asList(lines.split("\n")),
                        rs.getString("show_if"), rs.getString("click_action"),
                        rs.getDouble("view_range"), rs.getLong("update_interval"));
            });
        }

        @Override
        public CompletableFuture<Void> save(HologramRecord h) {
            // Upsert that replaces every column but id, so moving or editing a hologram overwrites
            // the stored row.
            return sql.update(
                    "INSERT INTO " + sql.table("hologram")
                            + " (id, world, x, y, z, text_lines, show_if, click_action, view_range, update_interval)"
                            + " VALUES (?,?,?,?,?,?,?,?,?,?) ON DUPLICATE KEY UPDATE"
                            + " world = VALUES(world), x = VALUES(x), y = VALUES(y), z = VALUES(z),"
                            + " text_lines = VALUES(text_lines), show_if = VALUES(show_if),"
                            + " click_action = VALUES(click_action), view_range = VALUES(view_range),"
                            + " update_interval = VALUES(update_interval)",
                    st -> {
                        // Lowercases the id to match the lowercased form used by delete.
                        st.setString(1, h.id().toLowerCase(Locale.ROOT));
                        st.setString(2, h.world());
                        st.setDouble(3, h.x());
                        st.setDouble(4, h.y());
                        st.setDouble(5, h.z());
                        // Lines are joined with newlines, the same separator loadAll splits on.
                        st.setString(6, String.join("\n", h.lines()));
                        st.setString(7, h.showIf());
                        st.setString(8, h.clickAction());
                        st.setDouble(9, h.viewRange());
                        st.setLong(10, h.updateInterval());
                    });
        }

        @Override
        public CompletableFuture<Void> delete(String id) {
            // Deletes by the lowercased id so the casing matches what save stored.
            return sql.update("DELETE FROM " + sql.table("hologram") + " WHERE id = ?",
                    st -> st.setString(1, id.toLowerCase(Locale.ROOT)));
        }
    }
}
