/*
 * Builds the database schema for the storage layer in one pass. apply runs each CREATE TABLE from
 * tables(), then each CREATE INDEX from indexes(), and finally records VERSION in the meta table.
 * On H2 the index statements are rewritten to use IF NOT EXISTS. Table statements use IF NOT
 * EXISTS, and index errors that mean the index already exists are ignored, so apply can run on
 * every startup against a filled database. All statements share one Statement on the caller's
 * connection, and the constructor's prefix is put in front of every table name.
 */
package net.lorletix.essentials.core.storage.sql;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Creates the whole SQL schema in one idempotent pass. All tables and indexes
 * carry the configured prefix. The lock table is quoted because LOCK is a
 * reserved word in MySQL.
 */
final class SqlSchema {

    /** Current schema version, recorded in the meta table. */
    static final int VERSION = 2;

    /**
     * Gets one warning for each index that fails for a reason other than already existing, and one
     * info line when apply finishes.
     */
    private final Logger logger;
    /**
     * Put verbatim in front of each table name, so a prefix of "ess_" gives tables such as
     * ess_player and ess_meta.
     */
    private final String prefix;

    SqlSchema(Logger logger, String prefix) {
        this.logger = logger;
        this.prefix = prefix;
    }

    /**
     * Order matters: tables come first because every index and both meta statements refer to
     * tables that must already exist. A SQLException from a table statement or from either meta
     * statement reaches the caller and ends the pass; only index errors are handled here. Only the
     * Statement is closed; the connection stays open for the caller.
     */
    void apply(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            // CREATE TABLE IF NOT EXISTS leaves an existing table as it is, so a column added to
            // one of these definitions does not reach a table created by an earlier run.
            for (String table : tables()) statement.execute(table);

            // H2 supports IF NOT EXISTS on indexes; MySQL does not. Detect the
            // engine so the same statements work on both.
            boolean indexIfNotExists = indexIfNotExists(statement);
            for (String index : indexes()) {
                // Each index gets its own try, so one failure does not skip the indexes after it.
                try {
                    statement.execute(ifMissing(index, indexIfNotExists));
                } catch (SQLException indexProblem) {
                    // On engines without the IF NOT EXISTS rewrite, a second run fails this way
                    // for every index. Those errors are expected and are not logged.
                    if (!alreadyExists(indexProblem)) logger.warning("Could not create index: " + indexProblem.getMessage());
                }
            }

            // Seeds schema_version on the first run. When the key is already present, v = v keeps
            // the stored value, so this statement never lowers a recorded version.
            statement.execute("INSERT INTO " + prefix + "meta (k, v) VALUES ('schema_version', '" + VERSION
                    + "') ON DUPLICATE KEY UPDATE v = v");
            // Raises the recorded version only when the stored number is lower. A stored '1'
            // becomes '2', while a stored '3' stays. Together with the insert above, the row ends
            // at the larger of the stored value and VERSION.
            statement.execute("UPDATE " + prefix + "meta SET v = '" + VERSION
                    + "' WHERE k = 'schema_version' AND CAST(v AS UNSIGNED) < " + VERSION);
        }
        logger.info("Database schema ready (version " + VERSION + ")");
    }

    /** True for "index already exists": MySQL error 1061 or a matching message from other engines. */
    private static boolean alreadyExists(SQLException problem) {
        // The vendor code is tested first; errors from other engines fall through to the text
        // checks.
        if (problem.getErrorCode() == 1061) return true;
        // A null message counts as empty, so an exception with no text and no code 1061 is a real
        // failure and gets logged. Lowercasing makes the text match case-insensitive.
        String message = problem.getMessage() == null ? "" : problem.getMessage().toLowerCase();
        return message.contains("duplicate key name") || message.contains("already exists");
    }

    /**
     * Returns the statements in execution order. Each text block has one %s, which formatted(p)
     * fills with the prefix.
     */
    private List<String> tables() {
        String p = prefix;
        List<String> sql = new ArrayList<>();

        sql.add("""
                CREATE TABLE IF NOT EXISTS %smeta (
                  k VARCHAR(64) NOT NULL PRIMARY KEY,
                  v VARCHAR(255) NOT NULL
                ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4""".formatted(p));

        // uuid holds 16 raw bytes, the size of a UUID. name_lower is the column that
        // idx_player_name indexes. last_ip at 45 characters fits the longest text form of an IPv6
        // address.
        sql.add("""
                CREATE TABLE IF NOT EXISTS %splayer (
                  uuid       BINARY(16)  NOT NULL PRIMARY KEY,
                  name       VARCHAR(16) NOT NULL,
                  name_lower VARCHAR(16) NOT NULL,
                  first_join BIGINT      NOT NULL,
                  last_join  BIGINT      NOT NULL,
                  last_quit  BIGINT      NOT NULL DEFAULT 0,
                  playtime   BIGINT      NOT NULL DEFAULT 0,
                  last_ip    VARCHAR(45),
                  locale     VARCHAR(16),
                  nickname   VARCHAR(64),
                  flags      INT         NOT NULL DEFAULT 0,
                  last_location VARCHAR(160)
                ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4""".formatted(p));

        // The key (uuid, name) allows one row per home name per player; inserting a second row
        // with the same pair conflicts with the first.
        sql.add("""
                CREATE TABLE IF NOT EXISTS %shome (
                  uuid  BINARY(16)  NOT NULL,
                  name  VARCHAR(32) NOT NULL,
                  world VARCHAR(64) NOT NULL,
                  x DOUBLE NOT NULL, y DOUBLE NOT NULL, z DOUBLE NOT NULL,
                  yaw FLOAT NOT NULL DEFAULT 0, pitch FLOAT NOT NULL DEFAULT 0,
                  icon VARCHAR(64),
                  created_at BIGINT NOT NULL,
                  PRIMARY KEY (uuid, name)
                ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4""".formatted(p));

        sql.add("""
                CREATE TABLE IF NOT EXISTS %swarp (
                  name        VARCHAR(48) NOT NULL PRIMARY KEY,
                  world       VARCHAR(64) NOT NULL,
                  x DOUBLE NOT NULL, y DOUBLE NOT NULL, z DOUBLE NOT NULL,
                  yaw FLOAT NOT NULL DEFAULT 0, pitch FLOAT NOT NULL DEFAULT 0,
                  category    VARCHAR(32),
                  icon        VARCHAR(64),
                  permission  VARCHAR(128),
                  cost        VARCHAR(32) DEFAULT '0',
                  description VARCHAR(255),
                  uses        BIGINT NOT NULL DEFAULT 0
                ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4""".formatted(p));

        // Keyed by (uuid, kit), so each player has at most one claim row per kit; command_cooldown
        // below follows the same pattern with (uuid, ckey).
        sql.add("""
                CREATE TABLE IF NOT EXISTS %skit_claim (
                  uuid        BINARY(16)  NOT NULL,
                  kit         VARCHAR(48) NOT NULL,
                  last_claim  BIGINT      NOT NULL,
                  claim_count INT         NOT NULL DEFAULT 0,
                  PRIMARY KEY (uuid, kit)
                ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4""".formatted(p));

        sql.add("""
                CREATE TABLE IF NOT EXISTS %scommand_cooldown (
                  uuid     BINARY(16)  NOT NULL,
                  ckey     VARCHAR(64) NOT NULL,
                  last_use BIGINT      NOT NULL,
                  uses     INT         NOT NULL DEFAULT 0,
                  PRIMARY KEY (uuid, ckey)
                ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4""".formatted(p));

        // Unlike kit_claim, rows here have a generated id, so one player may have several rows for
        // the same kit. idx_kitqueue_uuid covers lookups by player.
        sql.add("""
                CREATE TABLE IF NOT EXISTS %skit_queue (
                  id         BIGINT AUTO_INCREMENT PRIMARY KEY,
                  uuid       BINARY(16)  NOT NULL,
                  kit        VARCHAR(48) NOT NULL,
                  payload    MEDIUMBLOB  NOT NULL,
                  created_at BIGINT      NOT NULL
                ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4""".formatted(p));

        // expires_at may be null. idx_vip_expiry indexes that column, and idx_vip_active covers
        // uuid together with active.
        sql.add("""
                CREATE TABLE IF NOT EXISTS %svip_grant (
                  id         BIGINT AUTO_INCREMENT PRIMARY KEY,
                  uuid       BINARY(16)  NOT NULL,
                  tier       VARCHAR(48) NOT NULL,
                  granted_at BIGINT      NOT NULL,
                  expires_at BIGINT,
                  source     VARCHAR(32),
                  active     BOOLEAN     NOT NULL DEFAULT TRUE
                ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4""".formatted(p));

        sql.add("""
                CREATE TABLE IF NOT EXISTS %saudit_log (
                  id         BIGINT AUTO_INCREMENT PRIMARY KEY,
                  actor      BINARY(16),
                  actor_name VARCHAR(32) NOT NULL,
                  action     VARCHAR(64) NOT NULL,
                  target     VARCHAR(64),
                  detail     VARCHAR(512),
                  created_at BIGINT NOT NULL
                ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4""".formatted(p));

        // Only target is required among the identity columns; target_ip, actor and all revocation
        // columns may be null. idx_pun_target orders target, type, revoked_at, so a query must fix
        // target to use it.
        sql.add("""
                CREATE TABLE IF NOT EXISTS %spunishment (
                  id            BIGINT AUTO_INCREMENT PRIMARY KEY,
                  type          VARCHAR(16) NOT NULL,
                  target        BINARY(16)  NOT NULL,
                  target_name   VARCHAR(16),
                  target_ip     VARCHAR(45),
                  actor         BINARY(16),
                  actor_name    VARCHAR(32),
                  reason        VARCHAR(255),
                  created_at    BIGINT      NOT NULL,
                  expires_at    BIGINT,
                  revoked_at    BIGINT,
                  revoked_by    VARCHAR(32),
                  revoke_reason VARCHAR(255),
                  jail          VARCHAR(48)
                ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4""".formatted(p));

        sql.add("""
                CREATE TABLE IF NOT EXISTS %smail (
                  id          BIGINT AUTO_INCREMENT PRIMARY KEY,
                  recipient   BINARY(16) NOT NULL,
                  sender      BINARY(16),
                  sender_name VARCHAR(32),
                  message     VARCHAR(1024) NOT NULL,
                  created_at  BIGINT NOT NULL,
                  read_at     BIGINT,
                  expires_at  BIGINT
                ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4""".formatted(p));

        // The key (owner, ignored) stores each pair once, with direction: A ignoring B and B
        // ignoring A are two separate rows.
        sql.add("""
                CREATE TABLE IF NOT EXISTS %signore_list (
                  owner        BINARY(16) NOT NULL,
                  ignored      BINARY(16) NOT NULL,
                  ignored_name VARCHAR(16),
                  created_at   BIGINT NOT NULL,
                  PRIMARY KEY (owner, ignored)
                ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4""".formatted(p));

        sql.add("""
                CREATE TABLE IF NOT EXISTS %sreward (
                  uuid          BINARY(16) NOT NULL PRIMARY KEY,
                  last_daily    BIGINT NOT NULL DEFAULT 0,
                  streak        INT    NOT NULL DEFAULT 0,
                  cycle_day     INT    NOT NULL DEFAULT 0,
                  playtime_paid BIGINT NOT NULL DEFAULT 0,
                  claimed       VARCHAR(1024)
                ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4""".formatted(p));

        sql.add("""
                CREATE TABLE IF NOT EXISTS %svoucher (
                  id              VARCHAR(48) NOT NULL PRIMARY KEY,
                  code            VARCHAR(64) NOT NULL,
                  actions         VARCHAR(1024) NOT NULL,
                  max_uses        INT NOT NULL DEFAULT -1,
                  uses_per_player INT NOT NULL DEFAULT 1,
                  used            INT NOT NULL DEFAULT 0,
                  expires_at      BIGINT,
                  created_by      VARCHAR(32),
                  created_at      BIGINT NOT NULL,
                  active          BOOLEAN NOT NULL DEFAULT TRUE
                ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4""".formatted(p));

        sql.add("""
                CREATE TABLE IF NOT EXISTS %svoucher_use (
                  id      BIGINT AUTO_INCREMENT PRIMARY KEY,
                  voucher VARCHAR(48) NOT NULL,
                  uuid    BINARY(16)  NOT NULL,
                  used_at BIGINT      NOT NULL
                ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4""".formatted(p));

        // One value per (uuid, stat). idx_stat_top orders the rows of one stat from highest value
        // to lowest.
        sql.add("""
                CREATE TABLE IF NOT EXISTS %sstat (
                  uuid  BINARY(16)  NOT NULL,
                  stat  VARCHAR(48) NOT NULL,
                  value DOUBLE      NOT NULL DEFAULT 0,
                  PRIMARY KEY (uuid, stat)
                ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4""".formatted(p));

        sql.add("""
                CREATE TABLE IF NOT EXISTS %shologram (
                  id              VARCHAR(48) NOT NULL PRIMARY KEY,
                  world           VARCHAR(64) NOT NULL,
                  x DOUBLE NOT NULL, y DOUBLE NOT NULL, z DOUBLE NOT NULL,
                  text_lines      TEXT,
                  show_if         VARCHAR(255),
                  click_action    VARCHAR(255),
                  view_range      DOUBLE NOT NULL DEFAULT 40,
                  update_interval BIGINT NOT NULL DEFAULT 20
                ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4""".formatted(p));

        // Block coordinates are INT here, while home, warp and hologram store DOUBLE positions.
        // Every other statement that names this table must use the same backticks, as
        // idx_lock_owner does.
        sql.add("""
                CREATE TABLE IF NOT EXISTS `%slock` (
                  id      BINARY(16)  NOT NULL PRIMARY KEY,
                  owner   BINARY(16)  NOT NULL,
                  world   VARCHAR(64) NOT NULL,
                  x INT NOT NULL, y INT NOT NULL, z INT NOT NULL,
                  type    VARCHAR(48) NOT NULL,
                  created BIGINT      NOT NULL
                ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4""".formatted(p));

        sql.add("""
                CREATE TABLE IF NOT EXISTS %sskin (
                  uuid      BINARY(16)   NOT NULL PRIMARY KEY,
                  source    VARCHAR(600) NOT NULL,
                  variant   VARCHAR(8),
                  value     TEXT,
                  signature TEXT,
                  updated   BIGINT       NOT NULL DEFAULT 0,
                  history   TEXT
                ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4""".formatted(p));

        // ckey is a string key of up to 80 characters rather than a player UUID.
        // idx_skin_cache_used indexes last_used.
        sql.add("""
                CREATE TABLE IF NOT EXISTS %sskin_cache (
                  ckey      VARCHAR(80) NOT NULL PRIMARY KEY,
                  value     TEXT        NOT NULL,
                  signature TEXT,
                  slim      BOOLEAN     NOT NULL DEFAULT FALSE,
                  fetched   BIGINT      NOT NULL,
                  last_used BIGINT      NOT NULL
                ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4""".formatted(p));

        return sql;
    }

    /**
     * Index names are fixed; only the target table carries the prefix. A statement must begin
     * exactly with "CREATE INDEX " or "CREATE UNIQUE INDEX " for ifMissing to rewrite it on H2.
     */
    private List<String> indexes() {
        String p = prefix;
        return List.of(
                "CREATE INDEX idx_player_name ON "  + p + "player (name_lower)",
                "CREATE INDEX idx_player_join ON "  + p + "player (last_join)",
                "CREATE INDEX idx_kitqueue_uuid ON " + p + "kit_queue (uuid)",
                "CREATE INDEX idx_vip_active ON "   + p + "vip_grant (uuid, active)",
                "CREATE INDEX idx_vip_expiry ON "   + p + "vip_grant (expires_at)",
                "CREATE INDEX idx_audit_time ON "   + p + "audit_log (created_at)",
                "CREATE INDEX idx_pun_target ON "   + p + "punishment (target, type, revoked_at)",
                "CREATE INDEX idx_pun_ip ON "       + p + "punishment (target_ip)",
                "CREATE INDEX idx_mail_recipient ON "+ p + "mail (recipient, read_at)",
                "CREATE INDEX idx_voucher_code ON " + p + "voucher (code)",
                "CREATE INDEX idx_voucheruse ON "   + p + "voucher_use (voucher, uuid)",
                "CREATE INDEX idx_stat_top ON "     + p + "stat (stat, value DESC)",
                "CREATE INDEX idx_lock_owner ON `"  + p + "lock` (owner)",
                "CREATE INDEX idx_skin_cache_used ON " + p + "skin_cache (last_used)"
        );
    }

    /** Detect H2 by the engine's product name. */
    private static boolean indexIfNotExists(Statement statement) {
        try {
            String engine = statement.getConnection().getMetaData().getDatabaseProductName();
            // A null product name or any engine not starting with "H2" gives false. apply then
            // uses plain CREATE INDEX and the already-exists check.
            return engine != null && engine.startsWith("H2");
        } catch (SQLException unknown) {
            // A metadata error does not stop the schema pass: the plain form is used, and reruns
            // depend on alreadyExists.
            return false;
        }
    }

    /** Inject IF NOT EXISTS into a CREATE INDEX statement for engines that support it. */
    private static String ifMissing(String sql, boolean supported) {
        if (!supported) return sql;
        // The UNIQUE form is checked first. In both cases only the leading keywords are replaced
        // and the rest of the statement is kept.
        if (sql.startsWith("CREATE UNIQUE INDEX ")) return "CREATE UNIQUE INDEX IF NOT EXISTS " + sql.substring("CREATE UNIQUE INDEX ".length());
        // Example: "CREATE INDEX idx_audit_time ON ..." becomes "CREATE INDEX IF NOT EXISTS
        // idx_audit_time ON ...".
        if (sql.startsWith("CREATE INDEX ")) return "CREATE INDEX IF NOT EXISTS " + sql.substring("CREATE INDEX ".length());
        // Any other statement is passed through unchanged.
        return sql;
    }
}
