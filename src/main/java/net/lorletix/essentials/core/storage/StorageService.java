/*
 * Picks one StorageBackend from configuration, starts it, and passes lifecycle, status and
 * repository calls through to it. connect must run first. Before that, backend is null: shutdown,
 * flush, unload, isReady, describe and stats check for this, but the repository accessors do not.
 * buildOther creates a second, separately initialized backend of the other kind, which
 * StorageMigrator can take as source or target.
 */
package net.lorletix.essentials.core.storage;

import java.io.File;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import net.lorletix.essentials.core.config.ConfigFile;
import net.lorletix.essentials.core.storage.repo.Repositories;
import net.lorletix.essentials.core.storage.sql.SqlBackend;
import net.lorletix.essentials.core.storage.yaml.YamlBackend;

/**
 * Owns the single active {@link StorageBackend}. Selection order is
 * {@code storage.type}: {@code YAML} forces local flat files, {@code MYSQL}
 * forces SQL, and anything else (including AUTO) auto-detects — a configured
 * MySQL host means SQL, otherwise YAML.
 */
public final class StorageService {

    /**
     * Records which backend connect chose.
     */
    public enum Mode {
        YAML,
        MYSQL
    }

    private final Logger logger;
    private final File dataFolder;
    private StorageBackend backend;
    /**
     * Starts as YAML, so before connect mode() reports YAML and buildOther would build an SQL
     * backend.
     */
    private Mode mode = Mode.YAML;

    public StorageService(Logger logger, File pluginFolder) {
        this.logger = logger;
        // The YAML backend works under a data subfolder of the plugin folder, and dataFolder()
        // returns that path.
        this.dataFolder = new File(pluginFolder, "data");
    }

    public void connect(ConfigFile config) throws Exception {
        // A null config acts as AUTO with an empty host, which ends up on YAML. The type is
        // upper-cased, so "mysql" matches "MYSQL".
        String requested = config == null ? "AUTO" : config.getString("storage.type", "AUTO").toUpperCase(Locale.ROOT);
        String host = config == null ? "" : config.getString("storage.mysql.host", "").trim();
        // Aliases are grouped: "MariaDB" selects SQL and "files" selects YAML. Any other value,
        // such as "AUTO" or an unknown name, selects SQL only when a host is set.
        boolean sqlRequested = switch (requested) {
            case "MYSQL", "SQL", "MARIADB" -> true;
            case "YAML", "FILE", "FILES" -> false;
            default -> !host.isEmpty(); // AUTO
        };
        boolean useSql = sqlRequested;
        // An explicit SQL type with a blank host cannot connect anywhere, so it drops to YAML with
        // a warning instead of failing.
        if (useSql && host.isEmpty()) {
            logger.warning("storage.type is MYSQL but no host is set: falling back to YAML files.");
            useSql = false;
        }

        if (useSql) {
            this.mode = Mode.MYSQL;
            this.backend = new SqlBackend(config, logger);
        } else {
            this.mode = Mode.YAML;
            this.backend = new YamlBackend(dataFolder, logger);
        }
        // If initialize throws, the exception leaves connect, but backend and mode already point
        // at the failed backend.
        backend.initialize();
        logger.info("Storage ready: " + backend.describe());
        // Only reached when the type forced YAML, because AUTO with a host, or an SQL type with a
        // host, would have chosen MYSQL.
        if (mode == Mode.YAML && config != null && !host.isEmpty()) {
            logger.info("A MySQL host is configured but storage.type forces YAML.");
        }
    }

    public void shutdown() {
        if (backend != null) {
            backend.shutdown();
        }
    }

    public boolean isReady() {
        return backend != null && backend.isReady();
    }

    public Mode mode() {
        return mode;
    }

    public String describe() {
        return backend == null ? "none" : backend.describe();
    }

    public StorageBackend backend() {
        return backend;
    }

    public void flush() {
        if (backend != null) {
            backend.flush();
        }
    }

    public void unload(UUID uuid) {
        if (backend != null) {
            backend.unload(uuid);
        }
    }

    /**
     * This and the repository accessors below dereference backend directly, so calling them before
     * connect throws NullPointerException.
     */
    public Repositories.PlayerRepository players() {
        return backend.players();
    }

    public Repositories.HomeRepository homes() {
        return backend.homes();
    }

    public Repositories.WarpRepository warps() {
        return backend.warps();
    }

    public Repositories.KitRepository kits() {
        return backend.kits();
    }

    public Repositories.VipRepository vip() {
        return backend.vip();
    }

    public Repositories.AuditRepository audit() {
        return backend.audit();
    }

    public Repositories.PunishmentRepository punishments() {
        return backend.punishments();
    }

    public Repositories.MailRepository mail() {
        return backend.mail();
    }

    public Repositories.SocialRepository social() {
        return backend.social();
    }

    public Repositories.RewardRepository rewards() {
        return backend.rewards();
    }

    public Repositories.VoucherRepository vouchers() {
        return backend.vouchers();
    }

    public Repositories.CooldownRepository cooldowns() {
        return backend.cooldowns();
    }

    /**
     * Named playerStats because stats() already returns the diagnostics map.
     */
    public Repositories.StatRepository playerStats() {
        return backend.stats();
    }

    public Repositories.HologramRepository holograms() {
        return backend.holograms();
    }

    public Repositories.LockIndexRepository lockIndex() {
        return backend.lockIndex();
    }

    public Repositories.SkinRepository skins() {
        return backend.skins();
    }

    public Repositories.SkinCacheRepository skinCache() {
        return backend.skinCache();
    }

    /**
     * Before connect this returns a one-entry map with backend set to "none".
     */
    public Map<String, Object> stats() {
        return backend == null ? Map.of("backend", "none") : backend.diagnostics();
    }

    public File dataFolder() {
        return dataFolder;
    }

    /**
     * Builds a second backend of the *opposite* mode for one-shot migration.
     * The caller is responsible for shutting it down.
     */
    public StorageBackend buildOther(ConfigFile config) throws Exception {
        // The new instance is separate from the active backend. In the YAML case it reads and
        // writes the same dataFolder, and the SQL case is built from the passed config.
        StorageBackend other = mode == Mode.MYSQL
                ? new YamlBackend(dataFolder, logger)
                : new SqlBackend(config, logger);
        other.initialize();
        return other;
    }
}
