/*
 * Keeps the plugin's data in YAML files under one data folder, and runs every repository operation
 * in this class as a task on one daemon storage thread, each returning a CompletableFuture.
 * Profile, home, cooldown and kit data are read and written through a shared PlayerFileStore that
 * caches each player's YAML document; each change calls markDirty, and flushAll writes out the
 * store together with the lock index and the skin cache. The other repositories are given the same
 * executor, plus either the folder and writer or the player store. initialize must succeed before
 * flush and unload do anything; shutdown clears the ready flag, runs a last flush, then stops the
 * thread.
 */
package net.lorletix.essentials.core.storage.yaml;

import java.io.File;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import net.lorletix.essentials.core.storage.StorageBackend;
import net.lorletix.essentials.core.storage.model.Records.CooldownRecord;
import net.lorletix.essentials.core.storage.model.Records.HomeRecord;
import net.lorletix.essentials.core.storage.model.Records.KitClaim;
import net.lorletix.essentials.core.storage.model.Records.KitQueueEntry;
import net.lorletix.essentials.core.storage.model.Records.PlayerRecord;
import net.lorletix.essentials.core.storage.repo.Repositories;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * YAML storage backend: data lives in plain {@code .yml} files so server
 * owners can inspect and edit their data directly.
 *
 * <p><b>Threading model:</b> all reads/writes and all file access happen on a
 * single dedicated {@link Executors#newSingleThreadExecutor single thread},
 * which keeps the server thread free of disk IO. Player documents stay cached
 * in memory and are written out on {@link #flush()} and {@link #shutdown()}.
 *
 * <p>Shared plumbing for player files lives in {@link PlayerFileStore}.
 */
public final class YamlBackend implements StorageBackend {

    /**
     * Root folder for every file; initialize creates it, describe shows its name and diagnostics
     * its path.
     */
    private final File dataFolder;
    private final Logger logger;
    /**
     * Runs one task at a time in submission order, so the inner repositories below reach the
     * cached YAML documents without locks.
     */
    private final ExecutorService executor;
    /**
     * One writer instance, shared by the player store and by the repositories that keep their own
     * files.
     */
    private final YamlWriter writer;

    /**
     * Cache of per-player YAML documents; the inner repository classes call it only from tasks
     * queued on the executor.
     */
    private final PlayerFileStore players;

    // Sub-repositories: all of them share the single-thread executor.
    private final Repositories.PlayerRepository playerRepository;
    private final Repositories.HomeRepository homeRepository;
    private final Repositories.WarpRepository warpRepository;
    private final Repositories.KitRepository kitRepository;
    private final Repositories.CooldownRepository cooldownRepository;
    private final Repositories.VipRepository vipRepository;
    private final Repositories.AuditRepository auditRepository;
    private final Repositories.PunishmentRepository punishmentRepository;
    private final Repositories.MailRepository mailRepository;
    private final Repositories.SocialRepository socialRepository;
    private final Repositories.RewardRepository rewardRepository;
    private final Repositories.VoucherRepository voucherRepository;
    private final Repositories.StatRepository statRepository;
    private final Repositories.HologramRepository hologramRepository;
    private final YamlEvolutionRepositories.LockIndex lockIndexRepository;
    private final YamlEvolutionRepositories.Skins skinRepository;
    private final YamlEvolutionRepositories.SkinCache skinCacheRepository;

    /**
     * Volatile so that callers on other threads see the value set by initialize and cleared by
     * shutdown without locking.
     */
    private volatile boolean ready;

    public YamlBackend(File dataFolder, Logger logger) {
        this.dataFolder = dataFolder;
        this.logger = logger;
        this.writer = new YamlWriter(logger);
        // A daemon thread does not keep the JVM alive on exit, and the fixed name makes it easy to
        // spot in thread dumps.
        this.executor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "ShadowEssentials-Storage-YAML");
            thread.setDaemon(true);
            return thread;
        });
        // Must be assigned before the repositories below that take the player store as a
        // constructor argument, or they would receive null.
        this.players = new PlayerFileStore(dataFolder, logger, writer);

        // Player-scoped repositories ride on the shared player store.
        this.playerRepository = new Players();
        this.homeRepository = new Homes();
        this.kitRepository = new Kits();
        this.cooldownRepository = new Cooldowns();

        // Repositories with their own files get the folder, the executor and the shared writer.
        this.warpRepository = new YamlWarpRepository(dataFolder, executor, writer);
        this.vipRepository = new YamlVipRepository(dataFolder, executor, writer);
        this.auditRepository = new YamlAuditRepository(dataFolder, executor, logger);
        this.punishmentRepository = new YamlSharedRepositories.Punishments(dataFolder, executor, writer);
        this.voucherRepository = new YamlSharedRepositories.Vouchers(dataFolder, executor, writer);
        this.hologramRepository = new YamlSharedRepositories.Holograms(dataFolder, executor, writer);
        // These take the player store instead, so their data is kept in the same per-player
        // document as profiles and homes.
        this.mailRepository = new YamlPlayerRepositories.Mails(players, executor);
        this.socialRepository = new YamlPlayerRepositories.Socials(players, executor);
        this.rewardRepository = new YamlPlayerRepositories.Rewards(players, executor);
        this.statRepository = new YamlPlayerRepositories.Stats(players, executor);
        // The lock index and skin cache keep their own files and are written by flushAll together
        // with the player store.
        this.lockIndexRepository = new YamlEvolutionRepositories.LockIndex(dataFolder, executor, writer);
        this.skinRepository = new YamlEvolutionRepositories.Skins(players, executor);
        this.skinCacheRepository = new YamlEvolutionRepositories.SkinCache(dataFolder, executor, writer);
    }

    // === StorageBackend ===

    @Override public String id() { return "yaml"; }
    @Override public String describe() { return "YAML files (" + dataFolder.getName() + "/)"; }

    @Override
    public void initialize() throws Exception {
        // exists is checked first because mkdirs also returns false when the folder is already
        // there.
        if (!dataFolder.exists() && !dataFolder.mkdirs()) {
            throw new IllegalStateException("Could not create " + dataFolder);
        }
        // Store preparation runs on the storage thread so that all file access stays on that one
        // thread. A failure inside is logged and rethrown, so the backend is not marked ready.
        executor.submit(() -> {
            try {
                players.initialize();
            } catch (Exception exception) {
                logger.severe("Could not prepare the data folder: " + exception.getMessage());
                throw new IllegalStateException("Could not prepare the data folder", exception);
            }
        }).get(10, TimeUnit.SECONDS);
        // Reached only if get returns normally; a failure inside the task arrives as an
        // ExecutionException and a wait past 10 seconds as a TimeoutException, and either leaves
        // initialize with ready still false.
        ready = true;
    }

    @Override
    public void shutdown() {
        // Cleared first so that flush and unload calls arriving during shutdown queue no new
        // tasks.
        ready = false;
        try {
            // Waits up to 10 seconds for the final write; any failure is only logged, so the
            // executor is still stopped below.
            executor.submit(this::flushAll).get(10, TimeUnit.SECONDS);
        } catch (Exception exception) {
            logger.warning("Could not flush player data on shutdown: " + exception.getMessage());
        }
        // shutdown lets queued tasks finish; if they take more than another 10 seconds,
        // shutdownNow interrupts the worker.
        executor.shutdown();
        try {
            if (!executor.awaitTermination(10, TimeUnit.SECONDS)) executor.shutdownNow();
        } catch (InterruptedException exception) {
            // Restores the interrupt flag so the caller can still see that it was interrupted.
            Thread.currentThread().interrupt();
            executor.shutdownNow();
        }
    }

    /**
     * Runs on the storage thread, queued either by flush or by shutdown, and writes the player
     * store, the lock index and the skin cache in that order.
     */
    private void flushAll() {
        players.flush();
        lockIndexRepository.flush();
        skinCacheRepository.flush();
    }

    @Override
    public boolean isReady() { return ready; }

    @Override
    public void flush() {
        // Queues the write and returns at once without waiting; a call before initialize or after
        // shutdown does nothing.
        if (ready) executor.execute(this::flushAll);
    }

    @Override
    public void unload(UUID uuid) {
        // Queued behind all earlier tasks, so a save submitted for the same player before this
        // call runs before the player is unloaded.
        if (ready) executor.execute(() -> players.unload(uuid));
    }

    @Override public Repositories.PlayerRepository players() { return playerRepository; }
    @Override public Repositories.HomeRepository homes() { return homeRepository; }
    @Override public Repositories.WarpRepository warps() { return warpRepository; }
    @Override public Repositories.CooldownRepository cooldowns() { return cooldownRepository; }
    @Override public Repositories.KitRepository kits() { return kitRepository; }
    @Override public Repositories.VipRepository vip() { return vipRepository; }
    @Override public Repositories.AuditRepository audit() { return auditRepository; }
    @Override public Repositories.PunishmentRepository punishments() { return punishmentRepository; }
    @Override public Repositories.MailRepository mail() { return mailRepository; }
    @Override public Repositories.SocialRepository social() { return socialRepository; }
    @Override public Repositories.RewardRepository rewards() { return rewardRepository; }
    @Override public Repositories.VoucherRepository vouchers() { return voucherRepository; }
    @Override public Repositories.StatRepository stats() { return statRepository; }
    @Override public Repositories.HologramRepository holograms() { return hologramRepository; }
    @Override public Repositories.LockIndexRepository lockIndex() { return lockIndexRepository; }
    @Override public Repositories.SkinRepository skins() { return skinRepository; }
    @Override public Repositories.SkinCacheRepository skinCache() { return skinCacheRepository; }

    @Override
    public Map<String, Object> diagnostics() {
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("backend", "YAML");
        values.put("folder", dataFolder.getPath());
        values.put("knownPlayers", players.knownPlayers());
        values.put("cached", players.cachedCount());
        values.put("pendingWrites", players.dirtyCount());
        return values;
    }

    // === player repository (implementations delegate to PlayerFileStore) ===

    private final class Players implements Repositories.PlayerRepository {
        @Override
        public CompletableFuture<PlayerRecord> load(UUID uuid) {
            return CompletableFuture.supplyAsync(() -> {
                if (!players.exists(uuid)) return null;
                YamlConfiguration file = players.document(uuid);
                ConfigurationSection section = file.getConfigurationSection("profile");
                if (section == null) return null;
                return new PlayerRecord(uuid,
                    section.getString("name", "?"),
                    section.getLong("first-join"),
                    section.getLong("last-join"),
                    section.getLong("last-quit"),
                    section.getLong("playtime"),
                    section.getString("last-ip"),
                    section.getString("locale"),
                    section.getString("nickname"),
                    section.getInt("flags"),
                    section.getString("last-location"));
            }, executor);
        }

        @Override
        public CompletableFuture<Void> save(PlayerRecord record) {
            return CompletableFuture.runAsync(() -> {
                YamlConfiguration file = players.document(record.uuid());
                file.options().setHeader(List.of(
                    "ShadowEssentials - player data.",
                    "Everything about this player lives here: profile, homes, kit claims",
                    "and pending kit deliveries. Safe to edit while the player is offline."));
                file.set("profile.name", record.name());
                file.set("profile.first-join", record.firstJoin());
                file.set("profile.last-join", record.lastJoin());
                file.set("profile.last-quit", record.lastQuit());
                file.set("profile.playtime", record.playtime());
                file.set("profile.last-ip", record.lastIp());
                file.set("profile.locale", record.locale());
                file.set("profile.nickname", record.nickname());
                file.set("profile.flags", record.flags());
                file.set("profile.last-location", record.lastLocation());
                // The player is marked dirty so the document is written on the next flush, and the
                // name is indexed so findByName can resolve it.
                players.markDirty(record.uuid());
                players.indexName(record.name(), record.uuid());
            }, executor);
        }

        @Override
        public CompletableFuture<UUID> findByName(String name) {
            // Answers from the player store's name index, which save feeds through indexName.
            return CompletableFuture.supplyAsync(() -> players.lookup(name), executor);
        }

        @Override
        public CompletableFuture<List<String>> namesStartingWith(String prefix, int limit) {
            return CompletableFuture.supplyAsync(() -> players.namesStartingWith(prefix, limit), executor);
        }

        @Override
        public CompletableFuture<List<UUID>> allIds() {
            return CompletableFuture.supplyAsync(players::allIds, executor);
        }

        @Override
        public CompletableFuture<List<PlayerRecord>> findByIp(String ip) {
            return CompletableFuture.supplyAsync(() -> {
                List<PlayerRecord> out = new ArrayList<>();
                // Linear over all player files
                if (ip == null || ip.isBlank()) return out;
                players.forEachDocument((uuid, yaml) -> {
                    if (!ip.equals(yaml.getString("profile.last-ip"))) return;
                    out.add(new PlayerRecord(uuid,
                        yaml.getString("profile.name", "?"),
                        yaml.getLong("profile.first-join"),
                        yaml.getLong("profile.last-join"),
                        yaml.getLong("profile.last-quit"),
                        yaml.getLong("profile.playtime"),
                        ip,
                        yaml.getString("profile.locale"),
                        yaml.getString("profile.nickname"),
                        yaml.getInt("profile.flags"),
                        yaml.getString("profile.last-location")));
                });
                return out;
            }, executor);
        }
    }

    // === home repository ===

    private final class Homes implements Repositories.HomeRepository {
        @Override
        public CompletableFuture<List<HomeRecord>> load(UUID owner) {
            return CompletableFuture.supplyAsync(() -> {
                List<HomeRecord> out = new ArrayList<>();
                if (!players.exists(owner)) return out;
                ConfigurationSection homes = players.document(owner).getConfigurationSection("homes");
                if (homes == null) return out;
                for (String key : homes.getKeys(false)) {
                    ConfigurationSection home = homes.getConfigurationSection(key);
                    // A key holding a plain value instead of a section is skipped, not reported.
                    if (home == null) continue;
                    out.add(new HomeRecord(home.getString("name", key),
                        home.getString("world", "world"),
                        home.getDouble("x"),
                        home.getDouble("y"),
                        home.getDouble("z"),
                        (float) home.getDouble("yaw"),
                        (float) home.getDouble("pitch"),
                        home.getString("icon"),
                        home.getLong("created")));
                }
                return out;
            }, executor);
        }

        @Override
        public CompletableFuture<Void> save(UUID owner, HomeRecord home) {
            return CompletableFuture.runAsync(() -> {
                YamlConfiguration file = players.document(owner);
                // The key is lowercased with Locale.ROOT, so a home named "Base" lives at
                // homes.base; saving "BASE" later overwrites it, while the name field keeps the
                // latest spelling, which load returns.
                String path = "homes." + home.name().toLowerCase(Locale.ROOT);
                file.set(path + ".name", home.name());
                file.set(path + ".world", home.world());
                file.set(path + ".x", home.x());
                file.set(path + ".y", home.y());
                file.set(path + ".z", home.z());
                file.set(path + ".yaw", home.yaw());
                file.set(path + ".pitch", home.pitch());
                file.set(path + ".icon", home.icon());
                file.set(path + ".created", home.createdAt());
                players.markDirty(owner);
            }, executor);
        }

        @Override
        public CompletableFuture<Void> delete(UUID owner, String name) {
            // The name is lowercased the same way as in save, so delete("BASE") removes the home
            // saved as "Base".
            return CompletableFuture.runAsync(() -> {
                YamlConfiguration file = players.document(owner);
                // Setting to null removes the key and everything beneath it.
                file.set("homes." + name.toLowerCase(Locale.ROOT), null);
                players.markDirty(owner);
            }, executor);
        }
    }

    // === cooldown repository ===

    private final class Cooldowns implements Repositories.CooldownRepository {
        @Override
        public CompletableFuture<Map<String, CooldownRecord>> load(UUID player) {
            return CompletableFuture.supplyAsync(() -> {
                Map<String, CooldownRecord> out = new LinkedHashMap<>();
                if (!players.exists(player)) return out;
                ConfigurationSection cooldowns = players.document(player).getConfigurationSection("cooldowns");
                if (cooldowns == null) return out;
                for (String key : cooldowns.getKeys(false)) {
                    ConfigurationSection section = cooldowns.getConfigurationSection(key);
                    if (section == null) continue;
                    String normalized = key.toLowerCase(Locale.ROOT);
                    out.put(normalized, new CooldownRecord(normalized,
                        section.getLong("last"), section.getInt("uses")));
                }
                return out;
            }, executor);
        }

        @Override
        public CompletableFuture<Void> save(UUID player, CooldownRecord record) {
            return CompletableFuture.runAsync(() -> {
                YamlConfiguration file = players.document(player);
                // Written under the lowercased key so it matches the keys that load produces.
                String path = "cooldowns." + record.key().toLowerCase(Locale.ROOT);
                file.set(path + ".last", record.lastUse());
                file.set(path + ".uses", record.uses());
                players.markDirty(player);
            }, executor);
        }

        @Override
        public CompletableFuture<Void> delete(UUID player, String key) {
            return CompletableFuture.runAsync(() -> {
                YamlConfiguration file = players.document(player);
                // A null key clears the whole cooldowns section for the player instead of one
                // entry.
                if (key == null) file.set("cooldowns", null);
                else file.set("cooldowns." + key.toLowerCase(Locale.ROOT), null);
                players.markDirty(player);
            }, executor);
        }
    }

    // === kit repository ===

    private final class Kits implements Repositories.KitRepository {
        @Override
        public CompletableFuture<Map<String, KitClaim>> loadClaims(UUID player) {
            return CompletableFuture.supplyAsync(() -> {
                Map<String, KitClaim> out = new LinkedHashMap<>();
                if (!players.exists(player)) return out;
                ConfigurationSection claims = players.document(player).getConfigurationSection("kits.claims");
                if (claims == null) return out;
                for (String key : claims.getKeys(false)) {
                    ConfigurationSection section = claims.getConfigurationSection(key);
                    if (section == null) continue;
                    out.put(key.toLowerCase(Locale.ROOT),
                        new KitClaim(key, section.getLong("last"), section.getInt("count")));
                }
                return out;
            }, executor);
        }

        @Override
        public CompletableFuture<Void> saveClaim(UUID player, KitClaim claim) {
            return CompletableFuture.runAsync(() -> {
                YamlConfiguration file = players.document(player);
                String path = "kits.claims." + claim.kit().toLowerCase(Locale.ROOT);
                file.set(path + ".last", claim.lastClaim());
                file.set(path + ".count", claim.count());
                players.markDirty(player);
            }, executor);
        }

        @Override
        public CompletableFuture<Void> deleteClaim(UUID player, String kit) {
            return CompletableFuture.runAsync(() -> {
                YamlConfiguration file = players.document(player);
                // A null kit clears every claim for the player.
                if (kit == null) file.set("kits.claims", null);
                else file.set("kits.claims." + kit.toLowerCase(Locale.ROOT), null);
                players.markDirty(player);
            }, executor);
        }

        @Override
        public CompletableFuture<Void> pushQueue(UUID player, String kit, byte[] payload) {
            return CompletableFuture.runAsync(() -> {
                YamlConfiguration file = players.document(player);
                long id = file.getLong("kits.queue.next-id", 1);
                String path = "kits.queue.entries." + id;
                file.set(path + ".kit", kit);
                // raw bytes are stored as Base64 text
                file.set(path + ".payload", Base64.getEncoder().encodeToString(payload));
                // The creation time is taken from the storage thread's clock when the task runs,
                // not when pushQueue was called.
                file.set(path + ".created", System.currentTimeMillis());
                // deleteQueue never lowers this counter, so ids of removed entries are not handed
                // out again.
                file.set("kits.queue.next-id", id + 1);
                players.markDirty(player);
            }, executor);
        }

        @Override
        public CompletableFuture<List<KitQueueEntry>> loadQueue(UUID player) {
            return CompletableFuture.supplyAsync(() -> {
                List<KitQueueEntry> out = new ArrayList<>();
                if (!players.exists(player)) return out;
                ConfigurationSection entries = players.document(player).getConfigurationSection("kits.queue.entries");
                if (entries == null) return out;
                for (String key : entries.getKeys(false)) {
                    ConfigurationSection section = entries.getConfigurationSection(key);
                    if (section == null) continue;
                    String encoded = section.getString("payload");
                    if (encoded == null) continue;
                    try {
                        // A key that is not a number makes parseLong throw NumberFormatException,
                        // a subclass of IllegalArgumentException, so it is skipped here just like
                        // invalid Base64.
                        out.add(new KitQueueEntry(Long.parseLong(key), section.getString("kit", "?"),
                            Base64.getDecoder().decode(encoded), section.getLong("created")));
                    } catch (IllegalArgumentException ignored) {
                        // corrupt entry: skip instead of failing the whole load
                    }
                }
                return out;
            }, executor);
        }

        @Override
        public CompletableFuture<Void> updateQueue(UUID player, long id, byte[] payload) {
            return CompletableFuture.runAsync(() -> {
                YamlConfiguration file = players.document(player);
                file.set("kits.queue.entries." + id + ".payload", Base64.getEncoder().encodeToString(payload));
                players.markDirty(player);
            }, executor);
        }

        @Override
        public CompletableFuture<Void> deleteQueue(UUID player, long id) {
            return CompletableFuture.runAsync(() -> {
                YamlConfiguration file = players.document(player);
                file.set("kits.queue.entries." + id, null);
                players.markDirty(player);
            }, executor);
        }

        @Override
        public CompletableFuture<Integer> queueSize(UUID player) {
            return CompletableFuture.supplyAsync(() -> {
                if (!players.exists(player)) return 0;
                ConfigurationSection entries = players.document(player).getConfigurationSection("kits.queue.entries");
                return entries == null ? 0 : entries.getKeys(false).size();
            }, executor);
        }
    }

}
