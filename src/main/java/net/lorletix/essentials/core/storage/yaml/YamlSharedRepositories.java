/*
 * Persists three shared domains as YAML documents in the data folder: punishments in
 * punishments.yml, vouchers with their per-player use counts in vouchers.yml, and holograms in
 * holograms.yml. Each repository reloads its whole file on every call and filters or edits the
 * in-memory document. Mutations stamp a header and write the document back through the shared
 * YamlWriter. All work runs inside CompletableFuture tasks on the supplied executor, so callers
 * receive futures rather than values. Numeric punishment ids come from a next-id counter kept in
 * the same document, while voucher and hologram ids are lower-cased keys.
 */
package net.lorletix.essentials.core.storage.yaml;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.lorletix.essentials.core.storage.model.Records;
import net.lorletix.essentials.core.storage.repo.Repositories;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * YAML backends for the domains shared between functions: punishments,
 * vouchers and holograms.
 */
final class YamlSharedRepositories {

    /**
     * Holds only the nested repository classes and is never instantiated.
     */
    private YamlSharedRepositories() {}

    /**
     * Punishments in a single document: {@code punishments.<id>.*} plus a
     * {@code next-id} counter. History is re-read on every call.
     */
    static final class Punishments implements Repositories.PunishmentRepository {

        /**
         * Resolved once to punishments.yml in the data folder; because no document is cached, hand
         * edits made between calls are visible to the next one.
         */
        private final File file;
        /**
         * Every public operation, reads included, runs as a task on this executor.
         */
        private final Executor executor;
        private final YamlWriter writer;

        Punishments(File dataFolder, Executor executor, YamlWriter writer) {
            this.file = new File(dataFolder, "punishments.yml");
            this.executor = executor;
            this.writer = writer;
        }

        /**
         * Bukkit's loader returns an empty configuration for a missing file, so the queries below
         * then see no punishments and insert starts at id 1.
         */
        private YamlConfiguration read() {
            return YamlConfiguration.loadConfiguration(file);
        }

        /**
         * The header is set on every save, so the file carries it even if the loaded copy lacked
         * one; the -1 convention it documents matches how read and insert encode permanence.
         */
        private void write(YamlConfiguration yaml) {
            yaml.options().setHeader(List.of(
                    "ShadowEssentials - punishment history.",
                    "Bans, mutes, kicks, warnings and jail sentences, newest last.",
                    "expires: -1 means permanent. Removing an entry erases it from history,",
                    "so prefer /unban and /unmute, which keep the record and mark it revoked."));
            writer.write(file, yaml);
        }

        /**
         * Builds one record from a punishments.<id> section. A missing or malformed target UUID
         * makes the entry unreadable and returns null, which readAll drops, while a malformed
         * actor only leaves actor null. Stored expires and revoked-at values of zero or below
         * become null, so -1 or an absent key means permanent or not revoked. Example: expires -1
         * gives expiresAt null, and expires 1700 gives 1700.
         */
        private static Records.PunishmentRecord read(ConfigurationSection s, long id) {
            String rawTarget = s.getString("target");
            if (rawTarget == null) return null;
            java.util.UUID target;
            try { target = java.util.UUID.fromString(rawTarget); }
            catch (IllegalArgumentException e) { return null; }
            long expires = s.getLong("expires", -1L);
            long revoked = s.getLong("revoked-at", -1L);
            String rawActor = s.getString("actor");
            java.util.UUID actor = null;
            if (rawActor != null) {
                try { actor = java.util.UUID.fromString(rawActor); }
                catch (IllegalArgumentException ignored) {}
            }
            // An absent type falls back to BAN, an absent actor-name to CONSOLE, and an absent
            // created reads as 0.
            return new Records.PunishmentRecord(id, s.getString("type", "BAN"), target,
                    s.getString("target-name"), s.getString("target-ip"),
                    actor, s.getString("actor-name", "CONSOLE"), s.getString("reason"),
                    s.getLong("created"), expires <= 0 ? null : expires,
                    revoked <= 0 ? null : revoked, s.getString("revoked-by"),
                    s.getString("revoke-reason"), s.getString("jail"));
        }

        /**
         * Collects every readable record under punishments in the section's key order. Keys that
         * are not sections, do not parse as a long, or whose target fails to parse are skipped, so
         * one bad entry never aborts a query.
         */
        private List<Records.PunishmentRecord> readAll(YamlConfiguration yaml) {
            List<Records.PunishmentRecord> list = new ArrayList<>();
            ConfigurationSection root = yaml.getConfigurationSection("punishments");
            if (root == null) return list;
            for (String key : root.getKeys(false)) {
                ConfigurationSection section = root.getConfigurationSection(key);
                if (section == null) continue;
                long id;
                // The key is the record id; a hand-added key such as abc is ignored rather than
                // surfacing with a made-up id.
                try { id = Long.parseLong(key); } catch (NumberFormatException e) { continue; }
                Records.PunishmentRecord record = read(section, id);
                if (record != null) list.add(record);
            }
            return list;
        }

        @Override
        public CompletableFuture<Long> insert(Records.PunishmentRecord punishment) {
            return CompletableFuture.supplyAsync(() -> {
                YamlConfiguration yaml = read();
                // Ids come from next-id, which defaults to 1 on an empty file. The first insert
                // writes punishments.1 and sets next-id to 2, and the next insert uses 2. Nothing
                // here lowers the counter, so ids are not handed out again.
                long id = yaml.getLong("next-id", 1L);
                String path = "punishments." + id;
                yaml.set(path + ".type", punishment.type());
                yaml.set(path + ".target", punishment.target().toString());
                yaml.set(path + ".target-name", punishment.targetName());
                yaml.set(path + ".target-ip", punishment.targetIp());
                // A null actor removes the key, which read then reports as actor null.
                yaml.set(path + ".actor", punishment.actor() == null ? null : punishment.actor().toString());
                yaml.set(path + ".actor-name", punishment.actorName());
                yaml.set(path + ".reason", punishment.reason());
                yaml.set(path + ".created", punishment.createdAt());
                // A null expiry is stored as -1 so read maps it back to permanent. No revocation
                // fields are written, so a new record starts unrevoked.
                yaml.set(path + ".expires", punishment.expiresAt() == null ? -1L : punishment.expiresAt());
                yaml.set(path + ".jail", punishment.jail());
                // The counter is bumped in the same document before the single write, so the new
                // entry and the new counter are saved together.
                yaml.set("next-id", id + 1);
                write(yaml);
                return id;
            }, executor);
        }

        @Override
        public CompletableFuture<List<Records.PunishmentRecord>> history(java.util.UUID player, int limit) {
            return CompletableFuture.supplyAsync(() -> {
                List<Records.PunishmentRecord> list = new ArrayList<>();
                // Filters the whole file by target, sorts newest first by createdAt and truncates
                // to limit. Example: seven records for the player with limit 5 returns the five
                // most recent as a subList view, while limit 10 returns all seven.
                for (Records.PunishmentRecord record : readAll(read())) {
                    if (record.target().equals(player)) list.add(record);
                }
                list.sort(java.util.Comparator.comparingLong(
                        Records.PunishmentRecord::createdAt).reversed());
                return list.size() <= limit ? list : list.subList(0, limit);
            }, executor);
        }

        @Override
        public CompletableFuture<Records.PunishmentRecord> activeOf(java.util.UUID player, String type, long now) {
            return CompletableFuture.supplyAsync(() -> {
                Records.PunishmentRecord best = null;
                for (Records.PunishmentRecord record : readAll(read())) {
                    // Only records of the requested type (compared case-insensitively) that the
                    // record itself reports active at now are considered.
                    if (!record.target().equals(player) || !record.type().equalsIgnoreCase(type)
                            || !record.active(now)) continue;
                    // Picks the longest-lasting match. A permanent record always replaces the
                    // current pick, so the last permanent one in key order wins. Otherwise a timed
                    // record replaces only an empty pick or a timed pick with an earlier expiry.
                    // Example: a timed record until 100, then one until 200, gives 200, and a
                    // later permanent one then takes over.
                    if (best == null || record.permanent()
                            || (!best.permanent() && record.expiresAt() > best.expiresAt())) {
                        best = record;
                    }
                }
                return best;
            }, executor);
        }

        @Override
        public CompletableFuture<Records.PunishmentRecord> activeByIp(String ip, long now) {
            return CompletableFuture.supplyAsync(() -> {
                // A null or blank address never matches, so the file is not read at all.
                if (ip == null || ip.isBlank()) return null;
                for (Records.PunishmentRecord record : readAll(read())) {
                    // Only BAN records are matched by IP, using exact string equality. The first
                    // active one in key order is returned, which is not necessarily the newest.
                    if (!"BAN".equalsIgnoreCase(record.type())) continue;
                    if (!ip.equals(record.targetIp())) continue;
                    if (record.active(now)) return record;
                }
                return null;
            }, executor);
        }

        @Override
        public CompletableFuture<List<Records.PunishmentRecord>> activeWarns(java.util.UUID player, long since) {
            return CompletableFuture.supplyAsync(() -> {
                List<Records.PunishmentRecord> list = new ArrayList<>();
                for (Records.PunishmentRecord record : readAll(read())) {
                    // A warning counts when it targets the player, is unrevoked and was created at
                    // or after since. Expiry is not consulted, so since alone sets the window.
                    // Example: since 1000 keeps a warning created at 1000 and drops one created at
                    // 999.
                    if (!record.target().equals(player)
                            || !"WARN".equalsIgnoreCase(record.type())) continue;
                    if (record.revokedAt() != null || record.createdAt() < since) continue;
                    list.add(record);
                }
                return list;
            }, executor);
        }

        @Override
        public CompletableFuture<Void> revoke(long id, String revokedBy, String reason, long when) {
            return CompletableFuture.runAsync(() -> {
                YamlConfiguration yaml = read();
                String path = "punishments." + id;
                // An unknown id leaves the file untouched instead of creating an entry that holds
                // only revocation fields, which read would then drop for lacking a target.
                if (!yaml.contains(path)) return;
                // The entry is kept and marked rather than removed, which is how history still
                // lists revoked punishments.
                yaml.set(path + ".revoked-at", when);
                yaml.set(path + ".revoked-by", revokedBy);
                yaml.set(path + ".revoke-reason", reason);
                write(yaml);
            }, executor);
        }

        @Override
        public CompletableFuture<Integer> revokeActive(java.util.UUID player, String type,
                                                       String revokedBy, String reason, long when) {
            return CompletableFuture.supplyAsync(() -> {
                // The same loaded document is both scanned and edited, so all matches are marked
                // in one write.
                YamlConfiguration yaml = read();
                int count = 0;
                for (Records.PunishmentRecord record : readAll(yaml)) {
                    // when serves both as the moment that decides what is still active and as the
                    // revoked-at stamp.
                    if (!record.target().equals(player) || !record.type().equalsIgnoreCase(type)
                            || !record.active(when)) continue;
                    String path = "punishments." + record.id();
                    yaml.set(path + ".revoked-at", when);
                    yaml.set(path + ".revoked-by", revokedBy);
                    yaml.set(path + ".revoke-reason", reason);
                    count++;
                }
                // Returns how many records were marked; with zero matches the file is not
                // rewritten.
                if (count > 0) write(yaml);
                return count;
            }, executor);
        }

        @Override
        public CompletableFuture<List<Records.PunishmentRecord>> allActive(String type, long now) {
            return CompletableFuture.supplyAsync(() -> {
                List<Records.PunishmentRecord> list = new ArrayList<>();
                for (Records.PunishmentRecord record : readAll(read())) {
                    // A null type selects every type. Results are sorted newest first by
                    // createdAt, with no limit.
                    if (type != null && !record.type().equalsIgnoreCase(type)) continue;
                    if (!record.active(now)) continue;
                    list.add(record);
                }
                list.sort(java.util.Comparator.comparingLong(
                        Records.PunishmentRecord::createdAt).reversed());
                return list;
            }, executor);
        }

    }

    /**
     * Vouchers plus per-(player, voucher) use counts, both kept in
     * {@code vouchers.yml}.
     */
    static final class Vouchers implements Repositories.VoucherRepository {

        /**
         * Holds voucher definitions under vouchers.<id> and use counts under uses.<id>.<player
         * UUID>, so delete and recordUse can edit both in one write.
         */
        private final File file;
        private final Executor executor;
        private final YamlWriter writer;

        Vouchers(File dataFolder, Executor executor, YamlWriter writer) {
            this.file = new File(dataFolder, "vouchers.yml");
            this.executor = executor;
            this.writer = writer;
        }

        private YamlConfiguration read() {
            return YamlConfiguration.loadConfiguration(file);
        }

        private void write(YamlConfiguration yaml) {
            yaml.options().setHeader(List.of(
                    "ShadowEssentials - redeemable codes.",
                    "Created with /voucher create. The action chain uses the same syntax",
                    "as GUI actions, for example: money:give:5000;kit:give:bonus",
                    "expires: -1 means it never expires."));
            writer.write(file, yaml);
        }

        /**
         * Unset fields get defaults: code falls back to the key, actions to empty, max-uses to -1,
         * uses-per-player to 1, used to 0 and active to true. An expires value of zero or below
         * becomes null, meaning no expiry.
         */
        private static Records.VoucherRecord read(ConfigurationSection s, String id) {
            long expires = s.getLong("expires", -1L);
            return new Records.VoucherRecord(id, s.getString("code", id),
                    s.getString("actions", ""), s.getInt("max-uses", -1),
                    s.getInt("uses-per-player", 1), s.getInt("used", 0),
                    expires <= 0 ? null : expires, s.getString("created-by"),
                    s.getLong("created"), s.getBoolean("active", true));
        }

        @Override
        public CompletableFuture<Records.VoucherRecord> byCode(String code) {
            return CompletableFuture.supplyAsync(() -> {
                if (code == null) return null;
                ConfigurationSection root = read().getConfigurationSection("vouchers");
                if (root == null) return null;
                // Every voucher is scanned because keys are ids, not codes. Codes compare
                // case-insensitively, so a stored code SUMMER matches summer, and the first match
                // in key order is returned.
                for (String key : root.getKeys(false)) {
                    ConfigurationSection section = root.getConfigurationSection(key);
                    if (section == null) continue;
                    Records.VoucherRecord record = read(section, key);
                    if (record.code().equalsIgnoreCase(code)) return record;
                }
                return null;
            }, executor);
        }

        @Override
        public CompletableFuture<Records.VoucherRecord> byId(String id) {
            return CompletableFuture.supplyAsync(() -> {
                if (id == null) return null;
                // Ids are looked up lower-cased, the same form save writes, so byId of Gift finds
                // vouchers.gift and the record carries the id gift.
                ConfigurationSection section = read()
                        .getConfigurationSection("vouchers." + id.toLowerCase(Locale.ROOT));
                return section == null ? null : read(section, id.toLowerCase(Locale.ROOT));
            }, executor);
        }

        @Override
        public CompletableFuture<List<Records.VoucherRecord>> all() {
            return CompletableFuture.supplyAsync(() -> {
                List<Records.VoucherRecord> list = new ArrayList<>();
                ConfigurationSection root = read().getConfigurationSection("vouchers");
                if (root == null) return list;
                for (String key : root.getKeys(false)) {
                    ConfigurationSection section = root.getConfigurationSection(key);
                    if (section != null) list.add(read(section, key));
                }
                return list;
            }, executor);
        }

        @Override
        public CompletableFuture<Void> save(Records.VoucherRecord voucher) {
            return CompletableFuture.runAsync(() -> {
                YamlConfiguration yaml = read();
                // The whole entry is rewritten from the record, including used, so the stored
                // counter becomes whatever the record holds.
                String path = "vouchers." + voucher.id().toLowerCase(Locale.ROOT);
                yaml.set(path + ".code", voucher.code());
                yaml.set(path + ".actions", voucher.actions());
                yaml.set(path + ".max-uses", voucher.maxUses());
                yaml.set(path + ".uses-per-player", voucher.usesPerPlayer());
                yaml.set(path + ".used", voucher.used());
                // A null expiry is stored as -1, which read maps back to no expiry.
                yaml.set(path + ".expires", voucher.expiresAt() == null ? -1L : voucher.expiresAt());
                yaml.set(path + ".created-by", voucher.createdBy());
                yaml.set(path + ".created", voucher.createdAt());
                yaml.set(path + ".active", voucher.active());
                write(yaml);
            }, executor);
        }

        @Override
        public CompletableFuture<Void> delete(String id) {
            return CompletableFuture.runAsync(() -> {
                YamlConfiguration yaml = read();
                // Removing the uses subtree along with the voucher means a voucher later recreated
                // under the same id starts with zero per-player counts.
                yaml.set("vouchers." + id.toLowerCase(Locale.ROOT), null);
                yaml.set("uses." + id.toLowerCase(Locale.ROOT), null);
                write(yaml);
            }, executor);
        }

        @Override
        public CompletableFuture<Integer> usesBy(String voucherId, java.util.UUID player) {
            // A UUID string contains no dots, so it forms a single path segment under the voucher
            // id. A player with no entry reads as 0.
            return CompletableFuture.supplyAsync(() ->
                    read().getInt("uses." + voucherId.toLowerCase(Locale.ROOT) + "." + player, 0),
                    executor);
        }

        @Override
        public CompletableFuture<Void> recordUse(String voucherId, java.util.UUID player, long when) {
            return CompletableFuture.runAsync(() -> {
                YamlConfiguration yaml = read();
                String id = voucherId.toLowerCase(Locale.ROOT);
                String usePath = "uses." + id + "." + player;
                // Both counters are read and incremented in the same document. A player's first
                // use moves their count from 0 to 1 while the voucher's used goes from, say, 3 to
                // 4. Nothing here checks max-uses or uses-per-player.
                yaml.set(usePath, yaml.getInt(usePath, 0) + 1);
                yaml.set("vouchers." + id + ".used", yaml.getInt("vouchers." + id + ".used", 0) + 1);
                write(yaml);
            }, executor);
        }

    }

    /**
     * Stores hologram definitions under holograms.<lower-cased id> in holograms.yml, reloading the
     * file for every call and running each operation on the executor.
     */
    static final class Holograms implements Repositories.HologramRepository {

        private final File file;
        private final Executor executor;
        private final YamlWriter writer;

        Holograms(File dataFolder, Executor executor, YamlWriter writer) {
            this.file = new File(dataFolder, "holograms.yml");
            this.executor = executor;
            this.writer = writer;
        }

        private YamlConfiguration read() {
            return YamlConfiguration.loadConfiguration(file);
        }

        private void write(YamlConfiguration yaml) {
            yaml.options().setHeader(List.of(
                    "ShadowEssentials - holograms.",
                    "Created with /hologram create. Lines accept MiniMessage, placeholders",
                    "and leaderboard:<board>:<from>-<to>:<format> rows.",
                    "Editable by hand; run /se reload hologram afterwards."));
            writer.write(file, yaml);
        }

        @Override
        public CompletableFuture<List<Records.HologramRecord>> loadAll() {
            return CompletableFuture.supplyAsync(() -> {
                List<Records.HologramRecord> list = new ArrayList<>();
                ConfigurationSection root = read().getConfigurationSection("holograms");
                if (root == null) return list;
                for (String key : root.getKeys(false)) {
                    ConfigurationSection s = root.getConfigurationSection(key);
                    if (s == null) continue;
                    // The section key becomes the id as stored. Missing fields default to world
                    // world, coordinates 0, view range 40.0, update interval 20 and an empty line
                    // list.
                    list.add(new Records.HologramRecord(key, s.getString("world", "world"),
                            s.getDouble("x"), s.getDouble("y"), s.getDouble("z"),
                            s.getStringList("lines"), s.getString("show-if"),
                            s.getString("click"), s.getDouble("view-range", 40.0D),
                            s.getLong("update-interval", 20L)));
                }
                return list;
            }, executor);
        }

        @Override
        public CompletableFuture<Void> save(Records.HologramRecord hologram) {
            return CompletableFuture.runAsync(() -> {
                YamlConfiguration yaml = read();
                // Ids are lower-cased, so Spawn and spawn address the same entry. Every field is
                // rewritten, and a null show-if or click removes that key.
                String path = "holograms." + hologram.id().toLowerCase(Locale.ROOT);
                yaml.set(path + ".world", hologram.world());
                yaml.set(path + ".x", hologram.x());
                yaml.set(path + ".y", hologram.y());
                yaml.set(path + ".z", hologram.z());
                yaml.set(path + ".lines", hologram.lines());
                yaml.set(path + ".show-if", hologram.showIf());
                yaml.set(path + ".click", hologram.clickAction());
                yaml.set(path + ".view-range", hologram.viewRange());
                yaml.set(path + ".update-interval", hologram.updateInterval());
                write(yaml);
            }, executor);
        }

        @Override
        public CompletableFuture<Void> delete(String id) {
            return CompletableFuture.runAsync(() -> {
                YamlConfiguration yaml = read();
                // Setting the section to null removes it; an unknown id still rewrites the file,
                // unchanged apart from the header.
                yaml.set("holograms." + id.toLowerCase(Locale.ROOT), null);
                write(yaml);
            }, executor);
        }

    }
}
