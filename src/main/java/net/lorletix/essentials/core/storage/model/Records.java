/*
 * Value types for every kind of stored data, plus a few derived checks on expiry, revocation, use
 * limits and read state. Each check is computed only from the record's own fields and a time the
 * caller supplies. A null Long field means no value: no expiry, not revoked, or not yet read.
 */
package net.lorletix.essentials.core.storage.model;

import java.util.List;
import java.util.UUID;

/**
 * Plain immutable records shared by the repository API and both storage
 * backends, so YAML and SQL speak exactly the same data model.
 */
public final class Records {

    /**
     * Private so the class serves only as a namespace for the nested records.
     */
    private Records() {
    }

    /** Core profile data persisted for every identity we have seen. */
    public record PlayerRecord(UUID uuid, String name, long firstJoin, long lastJoin, long lastQuit,
                               long playtime, String lastIp, String locale, String nickname,
                               int flags, String lastLocation) {

        /**
         * Sets first and last join to the same instant, zeroes lastQuit, playtime and flags, and
         * leaves IP, locale, nickname and location null.
         */
        public static PlayerRecord fresh(UUID uuid, String name, long now) {
            return new PlayerRecord(uuid, name, now, now, 0L, 0L, null, null, null, 0, null);
        }
    }

    public record HomeRecord(String name, String world, double x, double y, double z,
                             float yaw, float pitch, String icon, long createdAt) {
    }

    public record WarpRecord(String name, String world, double x, double y, double z,
                             float yaw, float pitch, String category, String icon,
                             String permission, String cost, String description,
                             long uses) {
    }

    /**
     * One entry per kit per player, holding the last claim time and how many claims were made.
     */
    public record KitClaim(String kit, long lastClaim, int count) {
    }

    /**
     * Because payload is an array, the record's generated equals and hashCode compare the array
     * reference, not its bytes.
     */
    public record KitQueueEntry(long id, String kit, byte[] payload, long createdAt) {
    }

    public record VipGrantRecord(long id, UUID player, String tier, long grantedAt,
                                 Long expiresAt, String source, boolean active) {
        /**
         * A null expiry means the grant never expires.
         */
        public boolean permanent() {
            return expiresAt == null;
        }

        /**
         * Expiry is inclusive: with expiresAt 1000, expired(1000) is true and expired(999) is
         * false.
         */
        public boolean expired(long now) {
            return expiresAt != null && expiresAt <= now;
        }
    }

    public record AuditEntry(UUID actor, String actorName, String action, String target,
                             String detail, long createdAt) {
    }

    /**
     * The revokedAt, revokedBy and revokeReason fields carry revocation; StorageMigrator checks
     * revokedAt alone to decide whether to call revoke.
     */
    public record PunishmentRecord(long id, String type, UUID target, String targetName,
                                   String targetIp, UUID actor, String actorName, String reason,
                                   long createdAt, Long expiresAt, Long revokedAt,
                                   String revokedBy, String revokeReason, String jail) {

        public boolean permanent() {
            return expiresAt == null;
        }

        /**
         * Revocation takes precedence over expiry. Otherwise the punishment is active until now
         * reaches expiresAt, so with expiresAt 1000, active(999) is true and active(1000) is
         * false.
         */
        public boolean active(long now) {
            if (revokedAt != null) {
                return false;
            }
            return expiresAt == null || expiresAt > now;
        }
    }

    public record MailRecord(long id, UUID recipient, UUID sender, String senderName,
                             String message, long createdAt, Long readAt, Long expiresAt) {
        /**
         * A null readAt means unread; markRead supplies the time that fills it.
         */
        public boolean unread() {
            return readAt == null;
        }
    }

    public record IgnoreRecord(UUID owner, UUID ignored, String ignoredName, long createdAt) {
    }

    /**
     * The daily fields track the last claim, the streak and the position in the cycle, and
     * claimedOneOff lists one-off rewards already taken.
     */
    public record RewardRecord(UUID player, long lastDailyClaim, int dailyStreak, int dailyCycleDay,
                               long playtimeRewarded, List<String> claimedOneOff) {
    }

    /**
     * used is the total use count across all players, while usesPerPlayer sets the limit for each
     * player.
     */
    public record VoucherRecord(String id, String code, String actions, int maxUses, int usesPerPlayer,
                                int used, Long expiresAt, String createdBy, long createdAt, boolean active) {
        /**
         * Same inclusive rule as grants: the voucher counts as expired once now is equal to
         * expiresAt.
         */
        public boolean expired(long now) {
            return expiresAt != null && expiresAt <= now;
        }

        /**
         * A negative maxUses never exhausts. maxUses 0 is exhausted even with used 0, and maxUses
         * 5 is exhausted once used reaches 5.
         */
        public boolean exhausted() {
            return maxUses >= 0 && used >= maxUses;
        }
    }

    /**
     * Records one redemption of a voucher by a player, at a given time.
     */
    public record VoucherUse(String voucherId, UUID player, long usedAt) {
    }

    public record CooldownRecord(String key, long lastUse, int uses) {
    }

    public record StatRecord(UUID player, String stat, double value) {
    }

    /**
     * One row of a ranked stat listing, pairing the player's name with the value.
     */
    public record TopEntry(int rank, UUID player, String name, double value) {
    }

    public record HologramRecord(String id, String world, double x, double y, double z, List<String> lines,
                                 String showIf, String clickAction, double viewRange, long updateInterval) {
    }

    /**
     * Block coordinates are ints, unlike the double positions used by homes and warps.
     */
    public record LockIndexRecord(UUID id, UUID owner, String world, int x, int y, int z, String type, long created) {
    }

    /** A player's chosen skin: signed textures plus a change history. */
    public record SkinRecord(UUID player, String source, String variant, String value, String signature,
                             long updated, List<String> history) {
    }

    /** Cached signed skin textures, looked up by key. */
    public record SkinCacheRecord(String key, String value, String signature, boolean slim,
                                  long fetched, long lastUsed) {
    }
}
