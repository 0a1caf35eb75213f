package net.lorletix.essentials.core.storage.repo;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.lorletix.essentials.core.storage.model.Records;

/** Repository contracts for the storage engine. */
public final class Repositories {

    private Repositories() {
    }

    /** Player profile persistence. */
    public interface PlayerRepository {
        /**
         * Resolves to the stored profile of one player; nothing in these contracts fixes what a
         * player with no saved row yields.
         */
        CompletableFuture<Records.PlayerRecord> load(UUID uuid);

        CompletableFuture<Void> save(Records.PlayerRecord record);

        /**
         * Maps a name back to a player id, the reverse of the lookup by uuid.
         */
        CompletableFuture<UUID> findByName(String name);

        /**
         * Gives at most limit names for the typed prefix.
         */
        CompletableFuture<List<String>> namesStartingWith(String prefix, int limit);

        /** All known player ids. */
        CompletableFuture<List<UUID>> allIds();
        /**
         * A player list, since several profiles can share one address.
         */
        CompletableFuture<List<Records.PlayerRecord>> findByIp(String ip);
    }

    /** Home persistence. */
    public interface HomeRepository {
        /**
         * Each home is stored under its owning player, and deletes address it by that player and
         * the home name.
         */
        CompletableFuture<List<Records.HomeRecord>> load(UUID uuid);

        CompletableFuture<Void> save(UUID uuid, Records.HomeRecord home);

        CompletableFuture<Void> delete(UUID uuid, String name);
    }

    /** Warp persistence. */
    public interface WarpRepository {
        CompletableFuture<List<Records.WarpRecord>> loadAll();

        CompletableFuture<Void> save(Records.WarpRecord warp);

        CompletableFuture<Void> delete(String name);
    }

    /** Kit claims and the kit queue. */
    public interface KitRepository {
        /**
         * The claims map is keyed by a string per claim, which lets a caller look up one kit
         * without a scan.
         */
        CompletableFuture<Map<String, Records.KitClaim>> loadClaims(UUID uuid);

        CompletableFuture<Void> saveClaim(UUID uuid, Records.KitClaim claim);

        /** Deletes a player's claim for {@code kit}. */
        CompletableFuture<Void> deleteClaim(UUID uuid, String kit);

        // queue
        CompletableFuture<Void> pushQueue(UUID uuid, String kit, byte[] items);

        /**
         * Each queue entry carries an id, and updateQueue and deleteQueue address a single entry
         * by that id and the owning player.
         */
        CompletableFuture<List<Records.KitQueueEntry>> loadQueue(UUID uuid);

        /**
         * Replaces the stored items of one entry with a new serialized byte array.
         */
        CompletableFuture<Void> updateQueue(UUID uuid, long entryId, byte[] items);

        CompletableFuture<Void> deleteQueue(UUID uuid, long entryId);

        /**
         * Gives the number of queued entries for one player.
         */
        CompletableFuture<Integer> queueSize(UUID uuid);
    }

    /** VIP grant ledger. */
    public interface VipRepository {
        CompletableFuture<List<Records.VipGrantRecord>> loadActive(UUID uuid);

        /**
         * Returns the id of the new grant, which the single-grant deactivate then takes.
         */
        CompletableFuture<Long> insert(Records.VipGrantRecord grant);

        CompletableFuture<Void> deactivate(long grantId);

        /** Deactivates every active grant of one rank for a player. */
        CompletableFuture<Void> deactivate(UUID uuid, String rank);

        /**
         * Finds grants measured against the given now; the caller supplies the clock, so results
         * stay testable.
         */
        CompletableFuture<List<Records.VipGrantRecord>> findExpired(long now);

        /** All active grants. */
        CompletableFuture<List<Records.VipGrantRecord>> allActive();
    }

    /** Audit log. */
    public interface AuditRepository {
        /**
         * The only method here that returns nothing asynchronous, so a caller cannot wait on it or
         * see a failure.
         */
        void record(Records.AuditEntry entry);

        CompletableFuture<List<Records.AuditEntry>> recent(int limit);
    }

    /** Punishment ledger. */
    public interface PunishmentRepository {
        /** Inserts a case and returns its id. */
        CompletableFuture<Long> insert(Records.PunishmentRecord punishment);

        /** A player's punishment history, up to {@code limit} entries. */
        CompletableFuture<List<Records.PunishmentRecord>> history(UUID uuid, int limit);

        /** The active punishment of a type on a player. */
        CompletableFuture<Records.PunishmentRecord> activeOf(UUID uuid, String type, long now);

        /** An active punishment for {@code ip}. */
        CompletableFuture<Records.PunishmentRecord> activeByIp(String ip, long now);

        /** Active warnings of a player. */
        CompletableFuture<List<Records.PunishmentRecord>> activeWarns(UUID uuid, long now);

        /**
         * Keeps who revoked the case, why, and when, instead of only removing it.
         */
        CompletableFuture<Void> revoke(long caseId, String by, String reason, long now);

        /** Revokes every active punishment of a type on a player; returns the count. */
        CompletableFuture<Integer> revokeActive(UUID uuid, String type, String by, String cause, long now);

        /** All active punishments of a type. */
        CompletableFuture<List<Records.PunishmentRecord>> allActive(String type, long now);
    }

    /** Mail inbox. */
    public interface MailRepository {
        CompletableFuture<List<Records.MailRecord>> inbox(UUID uuid);

        /** Sends a letter and returns its id. */
        CompletableFuture<Long> send(Records.MailRecord mail);

        /**
         * Stores the time of reading instead of a flag, and is scoped by owner as well as letter
         * id.
         */
        CompletableFuture<Void> markRead(UUID uuid, long id, long readAt);

        CompletableFuture<Void> delete(UUID uuid, long id);

        CompletableFuture<Void> clear(UUID uuid);

        CompletableFuture<Integer> unreadCount(UUID uuid);
    }

    /** Ignore list. */
    public interface SocialRepository {
        CompletableFuture<List<Records.IgnoreRecord>> ignores(UUID uuid);

        CompletableFuture<Void> addIgnore(Records.IgnoreRecord ignore);

        /**
         * Removes the target from one player's list only; the same pair with roles swapped is a
         * separate entry.
         */
        CompletableFuture<Void> removeIgnore(UUID uuid, UUID target);
    }

    /** Player rewards. */
    public interface RewardRepository {
        CompletableFuture<Records.RewardRecord> load(UUID uuid);

        CompletableFuture<Void> save(Records.RewardRecord record);
    }

    /** Vouchers and their redemption ledger. */
    public interface VoucherRepository {
        /**
         * Vouchers are looked up both by their redeemable code and by a separate id.
         */
        CompletableFuture<Records.VoucherRecord> byCode(String code);

        CompletableFuture<Records.VoucherRecord> byId(String id);

        CompletableFuture<List<Records.VoucherRecord>> all();

        CompletableFuture<Void> save(Records.VoucherRecord voucher);

        CompletableFuture<Void> delete(String id);

        /** How many times a player has redeemed a code. */
        CompletableFuture<Integer> usesBy(String code, UUID uuid);

        /**
         * Logs one redemption at the given time; usesBy counts these per code and player.
         */
        CompletableFuture<Void> recordUse(String code, UUID uuid, long at);
    }

    /** Persistent command cooldowns. */
    public interface CooldownRepository {
        CompletableFuture<Map<String, Records.CooldownRecord>> load(UUID uuid);

        /**
         * Cooldowns are kept under a string key per player, the same key that delete takes.
         */
        CompletableFuture<Void> save(UUID uuid, Records.CooldownRecord cooldown);

        CompletableFuture<Void> delete(UUID uuid, String key);
    }

    /** Statistics counters. */
    public interface StatRepository {
        CompletableFuture<Map<String, Double>> load(UUID uuid);

        /**
         * Takes the whole stat map of a player in one call.
         */
        CompletableFuture<Void> save(UUID uuid, Map<String, Double> stats);

        /** Top {@code limit} entries of {@code stat}. */
        CompletableFuture<List<Records.TopEntry>> top(String stat, int limit);
    }

    /** Persistent holograms. */
    public interface HologramRepository {
        CompletableFuture<List<Records.HologramRecord>> loadAll();

        CompletableFuture<Void> save(Records.HologramRecord hologram);

        CompletableFuture<Void> delete(String name);
    }

    /** Lock index. */
    public interface LockIndexRepository {
        CompletableFuture<List<Records.LockIndexRecord>> loadAll();

        CompletableFuture<Void> save(Records.LockIndexRecord record);

        CompletableFuture<Void> delete(UUID id);
    }

    /** Per-player skins. */
    public interface SkinRepository {
        CompletableFuture<Records.SkinRecord> load(UUID player);

        CompletableFuture<Void> save(Records.SkinRecord record);

        CompletableFuture<Void> delete(UUID player);
    }

    /** Skin cache keyed by a string key. */
    public interface SkinCacheRepository {
        CompletableFuture<Records.SkinCacheRecord> load(String key);

        /** Every cached record. */
        CompletableFuture<List<Records.SkinCacheRecord>> all();

        CompletableFuture<Void> save(Records.SkinCacheRecord record);

        CompletableFuture<Void> delete(String key);

        CompletableFuture<Void> clear();
    }
}
