package net.lorletix.essentials.core.storage;

import java.util.Map;
import java.util.UUID;

import net.lorletix.essentials.core.storage.repo.Repositories;

/**
 * A storage backend exposes the full repository suite plus lifecycle
 * management. Two implementations ship: YAML (files) and SQL (MySQL).
 */
public interface StorageBackend {

    /**
     * Short identifier for this backend.
     */
    String id();

    /**
     * Human readable summary, logged once storage is ready.
     */
    String describe();

    /**
     * Must succeed before any repository is used.
     */
    void initialize() throws Exception;

    void shutdown();

    /**
     * Whether the backend can currently serve repository calls.
     */
    boolean isReady();

    /** Flushes anything buffered. */
    void flush();

    // --- repositories ---------------------------------------------------

    Repositories.PlayerRepository players();

    Repositories.HomeRepository homes();

    Repositories.WarpRepository warps();

    Repositories.KitRepository kits();

    Repositories.VipRepository vip();

    Repositories.AuditRepository audit();

    Repositories.PunishmentRepository punishments();

    Repositories.MailRepository mail();

    Repositories.SocialRepository social();

    Repositories.RewardRepository rewards();

    Repositories.VoucherRepository vouchers();

    Repositories.CooldownRepository cooldowns();

    Repositories.StatRepository stats();

    Repositories.HologramRepository holograms();

    Repositories.LockIndexRepository lockIndex();

    Repositories.SkinRepository skins();

    Repositories.SkinCacheRepository skinCache();

    // --- diagnostics ----------------------------------------------------

    Map<String, Object> diagnostics();

    /** Forgets transient cached state for a player that left. No-op where unused. */
    default void unload(UUID player) {
    }
}
