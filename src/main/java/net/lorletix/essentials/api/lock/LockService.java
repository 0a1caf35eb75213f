package net.lorletix.essentials.api.lock;

import java.util.Optional;
import java.util.UUID;

import org.bukkit.block.Block;

/**
 * Read-only query API over the protection lock subsystem.
 */
public interface LockService {

    /** Sentinel UUID used for server-managed locks. */
    UUID SERVER = new UUID(0L, 0L);

    /** API contract version. */
    int apiVersion();

    /** @return true if {@code block} is guarded by a lock. */
    boolean isLocked(Block block);

    /** @return true if {@code playerId} is allowed to open {@code block}. */
    boolean canAccess(UUID playerId, Block block);

    /**
     * @return true if {@code playerId} may add/remove members, change the lock
     * mode, or wipe the lock.
     */
    boolean canManage(UUID playerId, Block block);

    /** @return the owner UUID of the lock guarding {@code block}, or empty if unlocked. */
    Optional<UUID> ownerOf(Block block);
}
