/*
 * Stores player, home, warp, kit, VIP and audit data in a MySQL or MariaDB database, and hands out
 * further repositories built on the same backend. The constructor only reads settings. initialize
 * builds the JDBC URL, opens the Hikari pool, starts a worker thread pool and applies the schema,
 * and only then marks the backend ready. Repository work runs through call, which executes on the
 * worker pool with its own pooled connection, so results arrive as CompletableFutures. update,
 * queryList and queryOne wrap call with statement preparation, parameter binding and row mapping,
 * and call keeps a query count and total time that diagnostics reports as an average.
 */
package net.lorletix.essentials.core.storage.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

import net.lorletix.essentials.core.config.ConfigFile;
import net.lorletix.essentials.core.storage.StorageBackend;
import net.lorletix.essentials.core.storage.model.Records;
import net.lorletix.essentials.core.storage.repo.Repositories;
import net.lorletix.essentials.core.util.UuidUtil;
import net.lorletix.essentials.lib.hikari.HikariConfig;
import net.lorletix.essentials.lib.hikari.HikariDataSource;
import net.lorletix.essentials.lib.mariadb.Driver;

import org.bukkit.configuration.ConfigurationSection;

/**
 * SQL storage backend (MySQL or MariaDB) built on a Hikari connection pool with the MariaDB
 * driver: prepared statements, async execution through a dedicated worker pool and schema
 * setup on initialization.
 */
public final class SqlBackend implements StorageBackend {

    private final Logger logger;
    /**
     * Connection settings are read once in the constructor and never change; prefix is prepended
     * to every table name by table().
     */
    private final String host, database, username, password, prefix;
    private final int port;
    /**
     * Extra driver properties kept in config order, so initialize appends them to the URL query
     * string in that same order.
     */
    private final Map<String, Object> properties;
    /**
     * Upper bound of the Hikari pool; the constructor reads it with the limits 1 and 64 passed to
     * getInt, and it also sizes the worker thread pool.
     */
    private final int poolSize;
    /**
     * Pool timings in milliseconds, converted from configured durations by millis(); a
     * leakDetection of 0 or less leaves Hikari's leak threshold unset.
     */
    private final long connectionTimeout, idleTimeout, maxLifetime, leakDetection;

    /**
     * Both stay null until initialize runs, which is why shutdown, diagnostics and openConnection
     * check for null.
     */
    private HikariDataSource dataSource;
    private ExecutorService executor;
    /**
     * Volatile because worker and caller threads read it while initialize and shutdown write it;
     * call checks it before any work is submitted.
     */
    private volatile boolean ready;

    /**
     * Both counters are updated in call's finally block, so failed queries are counted and timed
     * as well.
     */
    private final AtomicLong queries = new AtomicLong();
    private final AtomicLong totalNanos = new AtomicLong();

    /**
     * The repositories hold no connection themselves, so they can be built before initialize; each
     * one reaches the pool only when one of its methods runs.
     */
    private final Repositories.PlayerRepository playerRepository = new Players();
    private final Repositories.HomeRepository homeRepository = new Homes();
    private final Repositories.WarpRepository warpRepository = new Warps();
    private final Repositories.KitRepository kitRepository = new Kits();
    private final Repositories.VipRepository vipRepository = new Vips();
    private final Repositories.AuditRepository auditRepository = new Audits();
    /**
     * These repositories live outside this class and receive this backend as a reference.
     */
    private final Repositories.PunishmentRepository punishmentRepository = new SqlExtraRepositories.Punishments(this);
    private final Repositories.MailRepository mailRepository = new SqlExtraRepositories.Mails(this);
    private final Repositories.SocialRepository socialRepository = new SqlExtraRepositories.Socials(this);
    private final Repositories.RewardRepository rewardRepository = new SqlExtraRepositories.Rewards(this);
    private final Repositories.VoucherRepository voucherRepository = new SqlExtraRepositories.Vouchers(this);
    private final Repositories.CooldownRepository cooldownRepository = new SqlExtraRepositories.Cooldowns(this);
    private final Repositories.StatRepository statRepository = new SqlExtraRepositories.Stats(this);
    private final Repositories.HologramRepository hologramRepository = new SqlExtraRepositories.Holograms(this);
    private final SqlEvolutionRepositories.LockIndex lockIndexRepository =
            new SqlEvolutionRepositories.LockIndex(this);
    private final SqlEvolutionRepositories.Skins skinRepository = new SqlEvolutionRepositories.Skins(this);
    private final SqlEvolutionRepositories.SkinCache skinCacheRepository =
            new SqlEvolutionRepositories.SkinCache(this);

    /**
     * Only reads configuration, with no connection attempt; any network or credential problem
     * surfaces later in initialize.
     */
    public SqlBackend(ConfigFile config, Logger logger) {
        this.logger = logger;
        // Trimmed so stray spaces in the config do not end up inside the JDBC URL.
        this.host = config.getString("storage.mysql.host", "").trim();
        this.port = config.getInt("storage.mysql.port", 3306, 1, 65535);
        this.database = config.getString("storage.mysql.database", "shadowessentials");
        this.username = config.getString("storage.mysql.username", "");
        this.password = config.getString("storage.mysql.password", "");
        this.prefix = config.getString("storage.table-prefix", "sb_");

        this.poolSize = config.getInt("storage.pool.maximum-size", 10, 1, 64);
        this.connectionTimeout = millis(config, "storage.pool.connection-timeout", 10_000);
        this.idleTimeout = millis(config, "storage.pool.idle-timeout", 600_000);
        this.maxLifetime = millis(config, "storage.pool.max-lifetime", 1_800_000);
        // A default of 0 means initialize does not set Hikari's leak detection at all.
        this.leakDetection = millis(config, "storage.pool.leak-detection", 0);

        this.properties = new LinkedHashMap<>();
        // The section is null when the key is absent, which leaves the map empty. getKeys(false)
        // lists only direct children, so a nested section arrives as one value.
        ConfigurationSection section = config.section("storage.mysql.properties");
        if (section != null) {
            for (var key : section.getKeys(false)) {
                properties.put(key, section.get(key));
            }
        }
    }

    /**
     * Converts a configured duration to milliseconds, falling back when getDuration yields null;
     * for example, a value of thirty seconds gives 30000.
     */
    private static long millis(ConfigFile config, String path, long fallback) {
        Duration duration = config.getDuration(path, Duration.ofMillis(fallback));
        return duration == null ? fallback : duration.toMillis();
    }

    @Override public String id() { return "mysql"; }

    /**
     * Shows host, port and database for status output; username and password are left out.
     */
    @Override public String describe() { return "MySQL/MariaDB (" + host + ":" + port + "/" + database + ")"; }

    @Override
    public void initialize() throws Exception {
        StringBuilder url = new StringBuilder("jdbc:mariadb://").append(host).append(':').append(port)
                .append('/').append(database);
        // The first property is preceded by '?' and each later one by '&'.
        boolean first = true;
        for (var entry : properties.entrySet()) {
            url.append(first ? '?' : '&').append(entry.getKey()).append('=').append(entry.getValue());
            first = false;
        }

        HikariConfig hikari = new HikariConfig();
        hikari.setPoolName("ShadowEssentials-SQL");
        hikari.setJdbcUrl(url.toString());
        hikari.setUsername(username);
        hikari.setPassword(password);
        // Names the MariaDB Driver class from the lib package, so Hikari loads that driver instead
        // of searching for one.
        hikari.setDriverClassName(Driver.class.getName());
        hikari.setMaximumPoolSize(poolSize);
        // Keeps the idle minimum from going above the maximum: a pool size of 1 gives 1 idle
        // connection, and any larger size gives 2.
        hikari.setMinimumIdle(Math.min(2, poolSize));
        hikari.setConnectionTimeout(connectionTimeout);
        hikari.setIdleTimeout(idleTimeout);
        hikari.setMaxLifetime(maxLifetime);
        if (leakDetection > 0) {
            hikari.setLeakDetectionThreshold(leakDetection);
        }
        // Driver-side prepared statement caching, useful here because the repositories prepare the
        // same SQL strings over and over.
        hikari.addDataSourceProperty("cachePrepStmts", "true");
        hikari.addDataSourceProperty("prepStmtCacheSize", "250");
        hikari.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");
        this.dataSource = new HikariDataSource(hikari);

        // Numbers the worker threads 1, 2, 3 and so on in their names, which makes them easy to
        // spot in thread dumps.
        AtomicInteger counter = new AtomicInteger();
        // Worker count is half the pool size with a floor of 2: a pool of 10 gives 5 workers, and
        // a pool of 3 gives 2. Daemon threads do not keep the JVM alive.
        this.executor = Executors.newFixedThreadPool(Math.max(2, poolSize / 2), runnable -> {
            Thread thread = new Thread(runnable, "ShadowEssentials-Storage-SQL-" + counter.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });

        // Borrows one connection, checks it with a 5-second timeout, then applies the schema on
        // it. The try block hands the connection back to the pool even if either step throws.
        try (Connection connection = dataSource.getConnection()) {
            if (!connection.isValid(5)) {
                throw new SQLException("Connection validation failed");
            }
            new SqlSchema(logger, prefix).apply(connection);
        }
        // Set last, so a failure anywhere above leaves the backend not ready and call keeps
        // returning completed null futures; shutdown still closes whatever pool and executor were
        // created.
        this.ready = true;
    }

    @Override
    public void shutdown() {
        // Cleared first, so call stops submitting new work to an executor that is about to stop
        // accepting tasks.
        ready = false;
        if (executor != null) {
            // Lets queued queries finish for up to 10 seconds, then interrupts whatever is still
            // running.
            executor.shutdown();
            try {
                if (!executor.awaitTermination(10, TimeUnit.SECONDS)) {
                    executor.shutdownNow();
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the thread calling shutdown, then forces the
                // workers to stop.
                Thread.currentThread().interrupt();
                executor.shutdownNow();
            }
        }
        // The pool closes only after the executor, so running tasks keep their connections until
        // they end. The isClosed check makes a second shutdown call harmless.
        if (dataSource != null && !dataSource.isClosed()) {
            dataSource.close();
        }
    }

    @Override public boolean isReady() { return ready; }

    @Override public void flush() { /* every write is immediate */ }

    /**
     * Each accessor returns the same instance every time; these are created once per backend.
     */
    @Override public Repositories.PlayerRepository players() { return playerRepository; }
    @Override public Repositories.HomeRepository homes() { return homeRepository; }
    @Override public Repositories.WarpRepository warps() { return warpRepository; }
    @Override public Repositories.KitRepository kits() { return kitRepository; }
    @Override public Repositories.VipRepository vip() { return vipRepository; }
    @Override public Repositories.AuditRepository audit() { return auditRepository; }
    @Override public Repositories.PunishmentRepository punishments() { return punishmentRepository; }
    @Override public Repositories.MailRepository mail() { return mailRepository; }
    @Override public Repositories.SocialRepository social() { return socialRepository; }
    @Override public Repositories.RewardRepository rewards() { return rewardRepository; }
    @Override public Repositories.VoucherRepository vouchers() { return voucherRepository; }
    @Override public Repositories.CooldownRepository cooldowns() { return cooldownRepository; }
    @Override public Repositories.StatRepository stats() { return statRepository; }
    @Override public Repositories.HologramRepository holograms() { return hologramRepository; }
    @Override public Repositories.LockIndexRepository lockIndex() { return lockIndexRepository; }
    @Override public Repositories.SkinRepository skins() { return skinRepository; }
    @Override public Repositories.SkinCacheRepository skinCache() { return skinCacheRepository; }

    /**
     * Builds a fresh, insertion-ordered map on each call, for display.
     */
    @Override
    public Map<String, Object> diagnostics() {
        Map<String, Object> stats = new LinkedHashMap<>();
        stats.put("backend", "MySQL/MariaDB");
        stats.put("server", host + ":" + port);
        stats.put("database", database);
        stats.put("queries", queries.get());
        long count = queries.get();
        // Average milliseconds per query: 4 queries with a total of 10,000,000 ns give 10,000,000
        // / 4 / 1,000,000 = 2.50. Locale.US keeps a dot as the decimal separator.
        stats.put("avgMs", count == 0 ? "0.00"
                : String.format(Locale.US, "%.2f", (double) totalNanos.get() / count / 1_000_000));
        // Pool figures appear only once initialize has created the data source.
        if (dataSource != null) {
            stats.put("active", dataSource.getHikariPoolMXBean().getActiveConnections());
            stats.put("poolSize", dataSource.getMaximumPoolSize());
        }
        return stats;
    }

    /** Opens a pooled connection; fails if the pool has not been set up yet. */
    public Connection openConnection() throws SQLException {
        if (dataSource == null) {
            throw new SQLException("The database is not connected");
        }
        // The caller owns the returned connection and must close it to return it to the pool.
        // Unlike call, this ignores the ready flag and adds nothing to the query statistics.
        return dataSource.getConnection();
    }

    /**
     * With the default prefix sb_, the name home becomes sb_home.
     */
    String table(String name) {
        return prefix + name;
    }

    // ==================================================================================
    // ===  ASYNC HELPERS  ===
    // ==================================================================================

    @FunctionalInterface
    interface SqlWork<T> { T run(Connection connection) throws SQLException; }

    /**
     * Sets the '?' parameters of a prepared statement; the helpers accept null when the SQL has no
     * parameters.
     */
    @FunctionalInterface
    interface Binder { void bind(PreparedStatement statement) throws SQLException; }

    /**
     * Called with the cursor already on a row; it must read that row only and not move the cursor.
     */
    @FunctionalInterface
    interface Mapper<T> { T map(ResultSet rs) throws SQLException; }

    <T> CompletableFuture<T> call(SqlWork<T> work) {
        // When not ready, the pool is never touched and the future completes with null, which
        // queryList turns into an empty list and queueSize turns into 0.
        if (!ready) {
            return CompletableFuture.completedFuture(null);
        }
        // Each task borrows its own connection and closes it when the work returns, so a SqlWork
        // must not keep the connection after run ends.
        return CompletableFuture.supplyAsync(() -> {
            long start = System.nanoTime();
            try (Connection connection = dataSource.getConnection()) {
                return work.run(connection);
            } catch (SQLException e) {
                logger.warning("SQL error: " + e.getMessage());
                throw new CompletionException(e);
            } finally {
                // Runs on success and on failure; the measured time includes the wait for a pooled
                // connection.
                queries.incrementAndGet();
                totalNanos.addAndGet(System.nanoTime() - start);
            }
        }, executor);
    }

    /**
     * Runs one insert, update or delete; the affected-row count is discarded, and on success the
     * future holds null.
     */
    CompletableFuture<Void> update(String sql, Binder binder) {
        return call(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                if (binder != null) {
                    binder.bind(statement);
                }
                statement.executeUpdate();
            }
            return null;
        });
    }

    <T> CompletableFuture<List<T>> queryList(String sql, Binder binder, Mapper<T> mapper) {
        // If call short-circuits because the backend is not ready, it yields null, and the
        // trailing thenApply turns that into an empty immutable list. On success the mutable
        // ArrayList is returned.
        return call(connection -> {
            List<T> results = new ArrayList<>();
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                if (binder != null) {
                    binder.bind(statement);
                }
                try (ResultSet rs = statement.executeQuery()) {
                    while (rs.next()) {
                        T value = mapper.map(rs);
                        // Rows the mapper maps to null are dropped, so a mapper can filter as it
                        // reads.
                        if (value != null) {
                            results.add(value);
                        }
                    }
                }
            }
            return results;
        }).thenApply(list -> list == null ? List.<T>of() : list);
    }

    <T> CompletableFuture<T> queryOne(String sql, Binder binder, Mapper<T> mapper) {
        // Besides the cases in the comment below, the future also holds null when the backend is
        // not ready or when the mapper returns null for the first row.
        return call(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                if (binder != null) {
                    binder.bind(statement);
                }
                try (ResultSet rs = statement.executeQuery()) {
                    // Only the first row is mapped and any others are ignored; with no rows the
                    // future holds null, and on error it completes exceptionally.
                    return rs.next() ? mapper.map(rs) : null;
                }
            }
        });
    }

    // ==================================================================================
    // ===  REPOSITORIES  ===
    // ==================================================================================

    private final class Players implements Repositories.PlayerRepository {
        @Override
        public CompletableFuture<Records.PlayerRecord> load(UUID uuid) {
            // Looks up by the UUID stored as bytes. The record takes its uuid from the argument
            // rather than the column, and the future holds null when no row matches.
            return queryOne("SELECT * FROM " + table("player") + " WHERE uuid = ?",
                    s -> s.setBytes(1, UuidUtil.toBytes(uuid)),
                    rs -> new Records.PlayerRecord(uuid, rs.getString("name"), rs.getLong("first_join"),
                            rs.getLong("last_join"), rs.getLong("last_quit"), rs.getLong("playtime"),
                            rs.getString("last_ip"), rs.getString("locale"), rs.getString("nickname"),
                            rs.getInt("flags"), rs.getString("last_location")));
        }

        @Override
        public CompletableFuture<Void> save(Records.PlayerRecord r) {
            // Insert-or-update keyed on the table's unique key. first_join is not in the update
            // list, so an existing row keeps its original first-join time.
            String sql = "INSERT INTO " + table("player")
                    + " (uuid, name, name_lower, first_join, last_join, last_quit, playtime,"
                    + " last_ip, locale, nickname, flags, last_location) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"
                    + " ON DUPLICATE KEY UPDATE name = VALUES(name), name_lower = VALUES(name_lower),"
                    + " last_join = VALUES(last_join), last_quit = VALUES(last_quit), playtime = VALUES(playtime),"
                    + " last_ip = VALUES(last_ip), locale = VALUES(locale), nickname = VALUES(nickname),"
                    + " flags = VALUES(flags), last_location = VALUES(last_location)";
            return update(sql, s -> {
                s.setBytes(1, UuidUtil.toBytes(r.uuid()));
                s.setString(2, r.name());
                // The lowercase copy is made with Locale.ROOT, so findByName and namesStartingWith
                // match no matter what the server's default locale is.
                s.setString(3, r.name().toLowerCase(Locale.ROOT));
                s.setLong(4, r.firstJoin());
                s.setLong(5, r.lastJoin());
                s.setLong(6, r.lastQuit());
                s.setLong(7, r.playtime());
                s.setString(8, r.lastIp());
                s.setString(9, r.locale());
                s.setString(10, r.nickname());
                s.setInt(11, r.flags());
                s.setString(12, r.lastLocation());
            });
        }

        @Override
        public CompletableFuture<UUID> findByName(String name) {
            // A case-insensitive match through name_lower; if several rows share that name, only
            // the first returned row is used.
            return queryOne("SELECT uuid FROM " + table("player") + " WHERE name_lower = ?",
                    s -> s.setString(1, name.toLowerCase(Locale.ROOT)),
                    rs -> UuidUtil.fromBytes(rs.getBytes("uuid")));
        }

        @Override
        public CompletableFuture<List<String>> namesStartingWith(String prefix, int limit) {
            // For prefix "Ab" and limit 5, this binds 'ab%' and appends LIMIT 5, returning the
            // most recently joined matches first.
            return queryList("SELECT name FROM " + table("player")
                            + " WHERE name_lower LIKE ? ORDER BY last_join DESC LIMIT " + limit,
                    s -> s.setString(1, prefix.toLowerCase(Locale.ROOT) + "%"),
                    rs -> rs.getString("name"));
        }

        @Override
        public CompletableFuture<List<UUID>> allIds() {
            return queryList("SELECT uuid FROM " + table("player"), null,
                    rs -> UuidUtil.fromBytes(rs.getBytes("uuid")));
        }

        @Override
        public CompletableFuture<List<Records.PlayerRecord>> findByIp(String ip) {
            // A null or blank IP returns an empty list without running a query.
            if (ip == null || ip.isBlank()) {
                return CompletableFuture.completedFuture(List.of());
            }
            // Unlike load, each record's UUID here is decoded from the row's uuid column.
            return queryList("SELECT * FROM " + table("player") + " WHERE last_ip = ?",
                    s -> s.setString(1, ip),
                    rs -> new Records.PlayerRecord(UuidUtil.fromBytes(rs.getBytes("uuid")),
                            rs.getString("name"), rs.getLong("first_join"), rs.getLong("last_join"),
                            rs.getLong("last_quit"), rs.getLong("playtime"), rs.getString("last_ip"),
                            rs.getString("locale"), rs.getString("nickname"), rs.getInt("flags"),
                            rs.getString("last_location")));
        }
    }

    private final class Homes implements Repositories.HomeRepository {
        @Override
        public CompletableFuture<List<Records.HomeRecord>> load(UUID owner) {
            // Returns every home of the owner. There is no ORDER BY, so the order of the list is
            // whatever the database returns.
            return queryList("SELECT * FROM " + table("home") + " WHERE uuid = ?",
                    s -> s.setBytes(1, UuidUtil.toBytes(owner)),
                    rs -> new Records.HomeRecord(rs.getString("name"), rs.getString("world"),
                            rs.getDouble("x"), rs.getDouble("y"), rs.getDouble("z"),
                            rs.getFloat("yaw"), rs.getFloat("pitch"), rs.getString("icon"), rs.getLong("created_at")));
        }

        @Override
        public CompletableFuture<Void> save(UUID owner, Records.HomeRecord h) {
            // On a duplicate key, created_at and the key columns are left alone, so re-saving a
            // home keeps its original creation time.
            String sql = "INSERT INTO " + table("home")
                    + " (uuid, name, world, x, y, z, yaw, pitch, icon, created_at)"
                    + " VALUES (?,?,?,?,?,?,?,?,?,?) ON DUPLICATE KEY UPDATE world = VALUES(world),"
                    + " x = VALUES(x), y = VALUES(y), z = VALUES(z), yaw = VALUES(yaw), pitch = VALUES(pitch),"
                    + " icon = VALUES(icon)";
            return update(sql, s -> {
                s.setBytes(1, UuidUtil.toBytes(owner));
                s.setString(2, h.name());
                s.setString(3, h.world());
                s.setDouble(4, h.x());
                s.setDouble(5, h.y());
                s.setDouble(6, h.z());
                s.setFloat(7, h.yaw());
                s.setFloat(8, h.pitch());
                s.setString(9, h.icon());
                s.setLong(10, h.createdAt());
            });
        }

        @Override
        public CompletableFuture<Void> delete(UUID owner, String name) {
            return update("DELETE FROM " + table("home") + " WHERE uuid = ? AND name = ?", s -> {
                s.setBytes(1, UuidUtil.toBytes(owner));
                s.setString(2, name);
            });
        }
    }

    private final class Warps implements Repositories.WarpRepository {
        @Override
        public CompletableFuture<List<Records.WarpRecord>> loadAll() {
            // Loads every warp in one query with no filter or ordering.
            return queryList("SELECT * FROM " + table("warp"), null,
                    rs -> new Records.WarpRecord(rs.getString("name"), rs.getString("world"),
                            rs.getDouble("x"), rs.getDouble("y"), rs.getDouble("z"),
                            rs.getFloat("yaw"), rs.getFloat("pitch"), rs.getString("category"),
                            rs.getString("icon"), rs.getString("permission"), rs.getString("cost"),
                            rs.getString("description"), rs.getLong("uses")));
        }

        @Override
        public CompletableFuture<Void> save(Records.WarpRecord w) {
            // On a duplicate key, every column except name is overwritten, including the uses
            // counter, so the record's counts replace the stored ones.
            String sql = "INSERT INTO " + table("warp")
                    + " (name, world, x, y, z, yaw, pitch, category, icon, permission, cost, description, uses)"
                    + " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?) ON DUPLICATE KEY UPDATE"
                    + " world = VALUES(world), x = VALUES(x), y = VALUES(y), z = VALUES(z),"
                    + " yaw = VALUES(yaw), pitch = VALUES(pitch), category = VALUES(category),"
                    + " icon = VALUES(icon), permission = VALUES(permission), cost = VALUES(cost),"
                    + " description = VALUES(description), uses = VALUES(uses)";
            return update(sql, s -> {
                s.setString(1, w.name());
                s.setString(2, w.world());
                s.setDouble(3, w.x());
                s.setDouble(4, w.y());
                s.setDouble(5, w.z());
                s.setFloat(6, w.yaw());
                s.setFloat(7, w.pitch());
                s.setString(8, w.category());
                s.setString(9, w.icon());
                s.setString(10, w.permission());
                s.setString(11, w.cost());
                s.setString(12, w.description());
                s.setLong(13, w.uses());
            });
        }

        @Override
        public CompletableFuture<Void> delete(String name) {
            return update("DELETE FROM " + table("warp") + " WHERE name = ?", s -> s.setString(1, name));
        }
    }

    private final class Kits implements Repositories.KitRepository {
        @Override
        public CompletableFuture<Map<String, Records.KitClaim>> loadClaims(UUID player) {
            // The result map is keyed by the lowercased kit name, so two rows that differ only in
            // case collapse into whichever comes last. When the backend is not ready, the map is
            // empty.
            return queryList("SELECT kit, last_claim, claim_count FROM " + table("kit_claim") + " WHERE uuid = ?",
                    s -> s.setBytes(1, UuidUtil.toBytes(player)),
                    rs -> new Records.KitClaim(rs.getString("kit"), rs.getLong("last_claim"),
                            rs.getInt("claim_count")))
                    .thenApply(list -> {
                        Map<String, Records.KitClaim> claims = new LinkedHashMap<>();
                        for (Records.KitClaim claim : list) {
                            claims.put(claim.kit().toLowerCase(Locale.ROOT), claim);
                        }
                        return claims;
                    });
        }

        @Override
        public CompletableFuture<Void> saveClaim(UUID player, Records.KitClaim c) {
            // Stores the claim's time and count as given; on a duplicate key both are replaced,
            // not added to.
            String sql = "INSERT INTO " + table("kit_claim")
                    + " (uuid, kit, last_claim, claim_count) VALUES (?,?,?,?)"
                    + " ON DUPLICATE KEY UPDATE last_claim = VALUES(last_claim), claim_count = VALUES(claim_count)";
            return update(sql, s -> {
                s.setBytes(1, UuidUtil.toBytes(player));
                s.setString(2, c.kit());
                s.setLong(3, c.lastClaim());
                s.setInt(4, c.count());
            });
        }

        @Override
        public CompletableFuture<Void> deleteClaim(UUID player, String kit) {
            // A null kit deletes all of this player's claims; any other value deletes only the
            // claims for that kit name.
            if (kit == null) {
                return update("DELETE FROM " + table("kit_claim") + " WHERE uuid = ?",
                        s -> s.setBytes(1, UuidUtil.toBytes(player)));
            }
            return update("DELETE FROM " + table("kit_claim") + " WHERE uuid = ? AND kit = ?", s -> {
                s.setBytes(1, UuidUtil.toBytes(player));
                s.setString(2, kit);
            });
        }

        @Override
        public CompletableFuture<Void> pushQueue(UUID player, String kit, byte[] payload) {
            // created_at is read when the binder runs on a worker thread, so it records when the
            // insert executed rather than when pushQueue was called.
            return update("INSERT INTO " + table("kit_queue") + " (uuid, kit, payload, created_at) VALUES (?,?,?,?)",
                    s -> {
                        s.setBytes(1, UuidUtil.toBytes(player));
                        s.setString(2, kit);
                        s.setBytes(3, payload);
                        s.setLong(4, System.currentTimeMillis());
                    });
        }

        @Override
        public CompletableFuture<List<Records.KitQueueEntry>> loadQueue(UUID player) {
            // Entries come back in ascending id order.
            return queryList("SELECT id, kit, payload, created_at FROM " + table("kit_queue")
                            + " WHERE uuid = ? ORDER BY id",
                    s -> s.setBytes(1, UuidUtil.toBytes(player)),
                    rs -> new Records.KitQueueEntry(rs.getLong("id"), rs.getString("kit"),
                            rs.getBytes("payload"), rs.getLong("created_at")));
        }

        @Override
        public CompletableFuture<Void> updateQueue(UUID player, long id, byte[] payload) {
            // Replaces the stored payload of the one queue row chosen by its id.
            return update("UPDATE " + table("kit_queue") + " SET payload = ? WHERE id = ?", s -> {
                s.setBytes(1, payload);
                s.setLong(2, id);
            });
        }

        @Override
        public CompletableFuture<Void> deleteQueue(UUID player, long id) {
            return update("DELETE FROM " + table("kit_queue") + " WHERE id = ?", s -> s.setLong(1, id));
        }

        @Override
        public CompletableFuture<Integer> queueSize(UUID player) {
            // Counts queue rows in SQL; a null result from a not-ready backend becomes 0.
            return queryOne("SELECT COUNT(*) AS n FROM " + table("kit_queue") + " WHERE uuid = ?",
                    s -> s.setBytes(1, UuidUtil.toBytes(player)),
                    rs -> rs.getInt("n")).thenApply(value -> value == null ? 0 : value);
        }
    }

    private final class Vips implements Repositories.VipRepository {
        /**
         * getLong returns 0 for SQL NULL, so wasNull must be checked right after it and before any
         * other column is read. A NULL, 0 or negative expiry all become a null expiresAt.
         */
        private Records.VipGrantRecord read(ResultSet rs) throws SQLException {
            long expires = rs.getLong("expires_at");
            boolean nullExpiry = rs.wasNull();
            return new Records.VipGrantRecord(rs.getLong("id"), UuidUtil.fromBytes(rs.getBytes("uuid")),
                    rs.getString("tier"), rs.getLong("granted_at"),
                    nullExpiry || expires <= 0 ? null : expires, rs.getString("source"), rs.getBoolean("active"));
        }

        @Override
        public CompletableFuture<List<Records.VipGrantRecord>> loadActive(UUID player) {
            return queryList("SELECT * FROM " + table("vip_grant") + " WHERE uuid = ? AND active = TRUE",
                    s -> s.setBytes(1, UuidUtil.toBytes(player)), this::read);
        }

        @Override
        public CompletableFuture<Long> insert(Records.VipGrantRecord grant) {
            // Uses call directly rather than update, because it needs the generated id. The future
            // holds that id, 0 if the driver returns no key, or null when the backend is not
            // ready.
            return call(connection -> {
                String sql = "INSERT INTO " + table("vip_grant")
                        + " (uuid, tier, granted_at, expires_at, source, active) VALUES (?,?,?,?,?,TRUE)";
                try (PreparedStatement statement = connection.prepareStatement(sql,
                        Statement.RETURN_GENERATED_KEYS)) {
                    statement.setBytes(1, UuidUtil.toBytes(grant.player()));
                    statement.setString(2, grant.tier());
                    statement.setLong(3, grant.grantedAt());
                    // A missing expiry is stored as SQL NULL, which findExpired's IS NOT NULL test
                    // leaves out.
                    if (grant.expiresAt() == null) {
                        statement.setNull(4, Types.BIGINT);
                    } else {
                        statement.setLong(4, grant.expiresAt());
                    }
                    statement.setString(5, grant.source());
                    statement.executeUpdate();
                    try (ResultSet keys = statement.getGeneratedKeys()) {
                        return keys.next() ? keys.getLong(1) : 0L;
                    }
                }
            });
        }

        @Override
        public CompletableFuture<Void> deactivate(long id) {
            // Grants are marked inactive rather than deleted, so their rows stay in the table.
            return update("UPDATE " + table("vip_grant") + " SET active = FALSE WHERE id = ?",
                    s -> s.setLong(1, id));
        }

        @Override
        public CompletableFuture<Void> deactivate(UUID player, String tier) {
            // Affects only grants that are still active for this player and tier, and may match
            // several rows.
            return update("UPDATE " + table("vip_grant") + " SET active = FALSE WHERE uuid = ? AND tier = ?"
                            + " AND active = TRUE", s -> {
                s.setBytes(1, UuidUtil.toBytes(player));
                s.setString(2, tier);
            });
        }

        @Override
        public CompletableFuture<List<Records.VipGrantRecord>> findExpired(long now) {
            // Finds active grants whose expiry is at or before now; for example, now = 1000
            // matches expires_at values of 1000 and below.
            return queryList("SELECT * FROM " + table("vip_grant")
                            + " WHERE active = TRUE AND expires_at IS NOT NULL AND expires_at <= ?",
                    s -> s.setLong(1, now), this::read);
        }

        @Override
        public CompletableFuture<List<Records.VipGrantRecord>> allActive() {
            return queryList("SELECT * FROM " + table("vip_grant") + " WHERE active = TRUE", null, this::read);
        }
    }

    private final class Audits implements Repositories.AuditRepository {
        @Override
        public void record(Records.AuditEntry entry) {
            update("INSERT INTO " + table("audit_log")
                            + " (actor, actor_name, action, target, detail, created_at) VALUES (?,?,?,?,?,?)",
                    s -> {
                        // A null actor is written as a null byte array.
                        s.setBytes(1, entry.actor() == null ? null : UuidUtil.toBytes(entry.actor()));
                        s.setString(2, entry.actorName());
                        s.setString(3, entry.action());
                        s.setString(4, entry.target());
                        s.setString(5, entry.detail());
                        s.setLong(6, entry.createdAt());
                    });
        }

        @Override
        public CompletableFuture<List<Records.AuditEntry>> recent(int limit) {
            // Newest entries come first, and the integer limit is appended straight into the SQL.
            return queryList("SELECT * FROM " + table("audit_log") + " ORDER BY created_at DESC LIMIT " + limit,
                    null,
                    rs -> new Records.AuditEntry(UuidUtil.fromBytes(rs.getBytes("actor")),
                            rs.getString("actor_name"), rs.getString("action"), rs.getString("target"),
                            rs.getString("detail"), rs.getLong("created_at")));
        }
    }

}
