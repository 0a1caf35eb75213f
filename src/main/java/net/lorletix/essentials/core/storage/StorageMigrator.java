/*
 * Copies data from one StorageBackend into another, one record at a time, waiting on each read and
 * write with join, and tallies what was copied in a Report. Shared collections go first: lock
 * index, skin cache, warps, the grants returned by allActive, and vouchers. Each runs in its own
 * try, so a failure ends only that kind. Then the source's player ids are listed and each player's
 * profile, homes, kits, skin, punishments and mail are copied under a per-player try. Progress and
 * failures are sent as message keys with placeholder pairs.
 */
package net.lorletix.essentials.core.storage;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.lorletix.essentials.core.storage.model.Records;
import net.lorletix.essentials.core.text.MessageService;

/**
 * Copies records from a source backend into a target backend, reporting
 * progress as it goes and leaving the source untouched.
 */
public final class StorageMigrator {

    private final StorageBackend source;
    private final StorageBackend target;
    private final Consumer<MessageService.Line> progress;

    public StorageMigrator(StorageBackend source, StorageBackend target, Consumer<MessageService.Line> progress) {
        this.source = source;
        this.target = target;
        // A null consumer becomes a no-op, so run can call progress.accept everywhere without
        // checks.
        this.progress = progress == null ? line -> {
        } : progress;
    }

    /**
     * Per-kind copy counts: skins counts per-player skin records and skinCache counts cache
     * entries. errors counts failed sections or failed players, not failed records. millis is the
     * wall-clock duration of run.
     */
    public record Report(int players, int homes, int warps, int kitClaims, int kitQueue,
                         int vipGrants, int errors, long millis, int locks, int skins, int skinCache,
                         int punishments, int mails, int vouchers) {

        /**
         * Sums every copy count but leaves out errors and millis; for example 10 players, 3 homes
         * and 2 warps with all else zero gives 15.
         */
        public int total() {
            return players + homes + warps + kitClaims + kitQueue + vipGrants + locks + skins + skinCache
                    + punishments + mails + vouchers;
        }
    }

    /**
     * Blocks the calling thread for the whole copy, since every future is joined before the next
     * step starts.
     */
    public Report run() {
        long started = System.currentTimeMillis();
        int players = 0;
        int homes = 0;
        int warps = 0;
        int claims = 0;
        int queue = 0;
        int vip = 0;
        int errors = 0;
        int locks = 0;
        int skins = 0;
        int skinCache = 0;
        int punishments = 0;
        int mails = 0;
        int vouchers = 0;

        progress.accept(new MessageService.Line("admin.migrate-reading-locks"));
        // If the fifth lock save throws, the first four stay in the target, locks stays at 4,
        // errors rises by one and the remaining locks are skipped.
        try {
            for (Records.LockIndexRecord entry : source.lockIndex().loadAll().join()) {
                target.lockIndex().save(entry).join();
                locks++;
            }
        } catch (Exception error) {
            errors++;
            progress.accept(new MessageService.Line("admin.migrate-locks-failed", "error", String.valueOf(error.getMessage())));
        }
        // This message key covers the skin cache only; per-player skins are copied later inside
        // the player loop.
        progress.accept(new MessageService.Line("admin.migrate-reading-skins"));
        try {
            for (Records.SkinCacheRecord entry : source.skinCache().all().join()) {
                target.skinCache().save(entry).join();
                skinCache++;
            }
        } catch (Exception error) {
            errors++;
            progress.accept(new MessageService.Line("admin.migrate-skins-failed", "error", String.valueOf(error.getMessage())));
        }

        progress.accept(new MessageService.Line("admin.migrate-reading-warps"));
        try {
            for (Records.WarpRecord warp : source.warps().loadAll().join()) {
                target.warps().save(warp).join();
                warps++;
            }
        } catch (Exception error) {
            errors++;
            progress.accept(new MessageService.Line("admin.migrate-warps-failed", "error", String.valueOf(error.getMessage())));
        }
        progress.accept(new MessageService.Line("admin.migrate-reading-vip"));
        try {
            // Only the grants returned by allActive are copied, and each goes through insert
            // rather than a save.
            for (Records.VipGrantRecord grant : source.vip().allActive().join()) {
                target.vip().insert(grant).join();
                vip++;
            }
        } catch (Exception error) {
            errors++;
            progress.accept(new MessageService.Line("admin.migrate-vip-failed", "error", String.valueOf(error.getMessage())));
        }
        progress.accept(new MessageService.Line("admin.migrate-reading-vouchers"));
        try {
            // Per-player use counts stay behind: the repository cannot list them.
            for (Records.VoucherRecord voucher : source.vouchers().all().join()) {
                target.vouchers().save(voucher).join();
                vouchers++;
            }
        } catch (Exception error) {
            errors++;
            progress.accept(new MessageService.Line("admin.migrate-vouchers-failed", "error", String.valueOf(error.getMessage())));
        }

        progress.accept(new MessageService.Line("admin.migrate-reading-players"));
        List<UUID> ids;
        try {
            // Without the id list no per-player copy can happen. run returns at once with errors
            // plus one and zero punishments and mails, and target.flush is not called on this
            // path.
            ids = source.players().allIds().join();
        } catch (Exception error) {
            progress.accept(new MessageService.Line("admin.migrate-players-failed", "error", String.valueOf(error.getMessage())));
            return new Report(players, homes, warps, claims, queue, vip, errors + 1,
                    System.currentTimeMillis() - started, locks, skins, skinCache, 0, 0, vouchers);
        }

        int processed = 0;
        for (UUID id : ids) {
            processed++;
            // Reports on every 250th player; with 600 ids it reports 250 of 600 and 500 of 600,
            // and sends nothing at the end.
            if (processed % 250 == 0) {
                progress.accept(new MessageService.Line("admin.migrate-players-progress",
                        "done", String.valueOf(processed), "total", String.valueOf(ids.size())));
            }
            // A failure partway through a player leaves that player's already-copied records in
            // the target and keeps their counts, then moves on to the next id.
            try {
                Records.PlayerRecord player = source.players().load(id).join();
                // A missing profile is skipped, but the player's homes, kits, skin, punishments
                // and mail are still copied.
                if (player != null) {
                    target.players().save(player).join();
                    players++;
                }
                for (Records.HomeRecord home : source.homes().load(id).join()) {
                    target.homes().save(id, home).join();
                    homes++;
                }
                Map<String, Records.KitClaim> kitClaims = new LinkedHashMap<>(source.kits().loadClaims(id).join());
                for (Records.KitClaim claim : kitClaims.values()) {
                    target.kits().saveClaim(id, claim).join();
                    claims++;
                }
                for (Records.KitQueueEntry entry : source.kits().loadQueue(id).join()) {
                    // Only kit and payload are passed, so the entry's id and createdAt are not
                    // carried over to the target's queue.
                    target.kits().pushQueue(id, entry.kit(), entry.payload()).join();
                    queue++;
                }
                Records.SkinRecord skinRecord = source.skins().load(id).join();
                if (skinRecord != null) {
                    target.skins().save(skinRecord).join();
                    skins++;
                }
                // Punishments and mail get new ids in the target; revocation and read state follow.
                for (Records.PunishmentRecord entry : source.punishments().history(id, Integer.MAX_VALUE).join()) {
                    // Passing Integer.MAX_VALUE to history requests the whole history. The id
                    // returned by insert is the target's, and revoke must use it rather than
                    // entry.id().
                    long copy = target.punishments().insert(entry).join();
                    if (entry.revokedAt() != null) {
                        target.punishments().revoke(copy, entry.revokedBy(), entry.revokeReason(), entry.revokedAt()).join();
                    }
                    punishments++;
                }
                for (Records.MailRecord mail : source.mail().inbox(id).join()) {
                    long copy = target.mail().send(mail).join();
                    // markRead uses the new target id with the original readAt, so the read time
                    // is kept.
                    if (mail.readAt() != null) target.mail().markRead(id, copy, mail.readAt()).join();
                    mails++;
                }
            } catch (Exception error) {
                errors++;
                progress.accept(new MessageService.Line("admin.migrate-player-failed",
                        "uuid", id.toString(), "error", String.valueOf(error.getMessage())));
            }
        }
        // Pushes out anything the target buffered after a complete run.
        target.flush();
        return new Report(players, homes, warps, claims, queue, vip, errors,
                System.currentTimeMillis() - started, locks, skins, skinCache, punishments, mails, vouchers);
    }
}
