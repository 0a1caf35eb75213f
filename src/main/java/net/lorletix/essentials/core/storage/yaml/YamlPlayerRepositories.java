/*
 * Stores mail, ignores, rewards and statistics as sections of each player's YAML document from
 * PlayerFileStore, and builds leaderboards from all documents. Every operation runs on the
 * supplied executor and returns a CompletableFuture. Reads return empty or zeroed results when the
 * player has no file, while writes set keys and then flag the player with markDirty. Stats keeps
 * one cached snapshot of ranked rows for every stat. It rebuilds that snapshot by scanning each
 * document through forEachDocument when the snapshot is older than 30 seconds or empty, and top()
 * slices and numbers it.
 */
package net.lorletix.essentials.core.storage.yaml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.lorletix.essentials.core.storage.model.Records;
import net.lorletix.essentials.core.storage.repo.Repositories;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Repositorios del modo YAML que guardan en el archivo de cada jugador:
 * correo, recompensas, ignorados, estadísticas y un ranking derivado (top).
 * El ranking se recomputa leyendo todos los jugadores, a lo sumo una vez cada 30s.
 */
final class YamlPlayerRepositories {

    private YamlPlayerRepositories() {}

    /**
     * Mail lives under "mail.entries" with one section per numeric id, and "mail.next-id" holds
     * the next id to hand out.
     */
    static final class Mails implements Repositories.MailRepository {

        private final PlayerFileStore players;
        private final Executor executor;

        Mails(PlayerFileStore players, Executor executor) {
            this.players = players;
            this.executor = executor;
        }

        @Override public CompletableFuture<List<Records.MailRecord>> inbox(UUID player) {
            return CompletableFuture.supplyAsync(() -> {
                List<Records.MailRecord> list = new ArrayList<>();
                if (!players.exists(player)) return list;
                ConfigurationSection root = players.document(player).getConfigurationSection("mail.entries");
                if (root == null) return list;
                for (String key : root.getKeys(false)) {
                    ConfigurationSection s = root.getConfigurationSection(key);
                    if (s == null) continue;
                    long id;
                    // Keys that are not numbers are skipped rather than failing the whole inbox.
                    try { id = Long.parseLong(key); } catch (NumberFormatException e) { continue; }
                    // Read time and expiry use -1 for none; any stored value of zero or below
                    // becomes null in the record.
                    long readAt = s.getLong("read-at", -1L);
                    long expires = s.getLong("expires", -1L);
                    list.add(new Records.MailRecord(id, player,
                            YamlPlayerRepositories.parseUuid(s.getString("sender")),
                            s.getString("sender-name", "?"),
                            s.getString("message", ""),
                            s.getLong("created"),
                            readAt <= 0L ? null : readAt,
                            expires <= 0L ? null : expires));
                }
                // Newest first, ordered by creation time descending.
                list.sort((a, b) -> Long.compare(b.createdAt(), a.createdAt()));
                return list;
            }, executor);
        }

        @Override public CompletableFuture<Long> send(Records.MailRecord mail) {
            return CompletableFuture.supplyAsync(() -> {
                YamlConfiguration document = players.document(mail.recipient());
                // Ids start at 1, and the counter only increases, because delete and clear leave
                // next-id alone, so an id is never reused within a document. For example, a fresh
                // document hands out id 1 and stores next-id 2.
                long id = document.getLong("mail.next-id", 1L);
                String path = "mail.entries." + id;
                // Setting null removes the key, so a mail without a sender has no sender entry,
                // and inbox reads it back as null through parseUuid.
                document.set(path + ".sender", mail.sender() == null ? null : mail.sender().toString());
                document.set(path + ".sender-name", mail.senderName());
                document.set(path + ".message", mail.message());
                document.set(path + ".created", mail.createdAt());
                // A null expiry is written as -1, which inbox turns back into null.
                document.set(path + ".expires", mail.expiresAt() == null ? -1L : mail.expiresAt());
                document.set("mail.next-id", id + 1);
                players.markDirty(mail.recipient());
                return id;
            }, executor);
        }

        @Override public CompletableFuture<Void> markRead(UUID player, long id, long when) {
            return CompletableFuture.runAsync(() -> {
                YamlConfiguration document = players.document(player);
                // Unknown ids are ignored and leave the player unflagged.
                if (!document.contains("mail.entries." + id)) return;
                document.set("mail.entries." + id + ".read-at", when);
                players.markDirty(player);
            }, executor);
        }

        @Override public CompletableFuture<Void> delete(UUID player, long id) {
            return CompletableFuture.runAsync(() -> {
                // Unlike markRead, this flags the player even when no mail with that id exists.
                players.document(player).set("mail.entries." + id, null);
                players.markDirty(player);
            }, executor);
        }

        @Override public CompletableFuture<Void> clear(UUID player) {
            return CompletableFuture.runAsync(() -> {
                // Removes only the entries; next-id is kept, so later ids keep counting up.
                players.document(player).set("mail.entries", null);
                players.markDirty(player);
            }, executor);
        }

        @Override public CompletableFuture<Integer> unreadCount(UUID player) {
            return CompletableFuture.supplyAsync(() -> {
                if (!players.exists(player)) return 0;
                ConfigurationSection root = players.document(player).getConfigurationSection("mail.entries");
                if (root == null) return 0;
                int count = 0;
                for (String key : root.getKeys(false)) {
                    // An entry counts as unread when read-at is missing or not positive. Unlike
                    // inbox, this loop does not check that keys are numeric.
                    if (root.getLong(key + ".read-at", -1L) <= 0L) count++;
                }
                return count;
            }, executor);
        }
    }

    /**
     * Ignores live under "social.ignores", keyed by the ignored player's UUID, each with a name
     * and a since time.
     */
    static final class Socials implements Repositories.SocialRepository {

        private final PlayerFileStore players;
        private final Executor executor;

        Socials(PlayerFileStore players, Executor executor) {
            this.players = players;
            this.executor = executor;
        }

        @Override public CompletableFuture<List<Records.IgnoreRecord>> ignores(UUID owner) {
            return CompletableFuture.supplyAsync(() -> {
                List<Records.IgnoreRecord> list = new ArrayList<>();
                if (!players.exists(owner)) return list;
                ConfigurationSection root = players.document(owner).getConfigurationSection("social.ignores");
                if (root == null) return list;
                for (String key : root.getKeys(false)) {
                    UUID ignored = YamlPlayerRepositories.parseUuid(key);
                    // Keys that are not valid UUIDs are skipped.
                    if (ignored == null) continue;
                    list.add(new Records.IgnoreRecord(owner, ignored,
                            root.getString(key + ".name", "?"), root.getLong(key + ".since")));
                }
                return list;
            }, executor);
        }

        @Override public CompletableFuture<Void> addIgnore(Records.IgnoreRecord record) {
            return CompletableFuture.runAsync(() -> {
                YamlConfiguration document = players.document(record.owner());
                // Adding the same ignored player again overwrites its name and time instead of
                // creating a second entry.
                String path = "social.ignores." + record.ignored();
                document.set(path + ".name", record.ignoredName());
                document.set(path + ".since", record.createdAt());
                players.markDirty(record.owner());
            }, executor);
        }

        @Override public CompletableFuture<Void> removeIgnore(UUID owner, UUID ignored) {
            return CompletableFuture.runAsync(() -> {
                players.document(owner).set("social.ignores." + ignored, null);
                players.markDirty(owner);
            }, executor);
        }
    }

    static final class Rewards implements Repositories.RewardRepository {

        private final PlayerFileStore players;
        private final Executor executor;

        Rewards(PlayerFileStore players, Executor executor) {
            this.players = players;
            this.executor = executor;
        }

        @Override public CompletableFuture<Records.RewardRecord> load(UUID player) {
            return CompletableFuture.supplyAsync(() -> {
                // Without a file the player gets a zeroed record with no claimed one-off rewards
                // instead of null.
                if (!players.exists(player)) return new Records.RewardRecord(player, 0L, 0, 0, 0L, List.of());
                YamlConfiguration document = players.document(player);
                return new Records.RewardRecord(player,
                        document.getLong("rewards.last-daily"),
                        document.getInt("rewards.streak"),
                        document.getInt("rewards.cycle-day"),
                        document.getLong("rewards.playtime-paid"),
                        document.getStringList("rewards.claimed"));
            }, executor);
        }

        @Override public CompletableFuture<Void> save(Records.RewardRecord record) {
            return CompletableFuture.runAsync(() -> {
                YamlConfiguration document = players.document(record.player());
                document.set("rewards.last-daily", record.lastDailyClaim());
                document.set("rewards.streak", record.dailyStreak());
                document.set("rewards.cycle-day", record.dailyCycleDay());
                document.set("rewards.playtime-paid", record.playtimeRewarded());
                document.set("rewards.claimed", record.claimedOneOff());
                players.markDirty(record.player());
            }, executor);
        }
    }

    static final class Stats implements Repositories.StatRepository {

        /** Tiempo de vida del ranking derivado. */
        private static final long SNAPSHOT_MILLIS = 30_000L;
        /**
         * Each stat's ranking is cut to this many rows, so top() never returns more than 100
         * entries, whatever limit is asked for.
         */
        private static final int SNAPSHOT_ROWS = 100;

        private final PlayerFileStore players;
        private final Executor executor;
        /**
         * Last built ranking per stat name, with a placeholder rank of 0 in every row. It starts
         * empty, which forces a rebuild on the first top() call.
         */
        private Map<String, List<Records.TopEntry>> snapshot = Map.of();
        private long snapshotAt;

        Stats(PlayerFileStore players, Executor executor) {
            this.players = players;
            this.executor = executor;
        }

        @Override public CompletableFuture<Map<String, Double>> load(UUID player) {
            return CompletableFuture.supplyAsync(() -> {
                Map<String, Double> stats = new LinkedHashMap<>();
                if (!players.exists(player)) return stats;
                ConfigurationSection root = players.document(player).getConfigurationSection("stats");
                if (root == null) return stats;
                for (String key : root.getKeys(false)) stats.put(key, root.getDouble(key));
                return stats;
            }, executor);
        }

        @Override public CompletableFuture<Void> save(UUID player, Map<String, Double> stats) {
            return CompletableFuture.runAsync(() -> {
                YamlConfiguration document = players.document(player);
                // Merges the map in: only keys present in it are written, and stored stats missing
                // from it keep their values.
                stats.forEach((key, value) -> document.set("stats." + key, value));
                players.markDirty(player);
            }, executor);
        }

        @Override public CompletableFuture<List<Records.TopEntry>> top(String stat, int limit) {
            return CompletableFuture.supplyAsync(() -> {
                List<Records.TopEntry> rows = snapshot().getOrDefault(stat, List.of());
                List<Records.TopEntry> ranked = new ArrayList<>();
                // Ranks are numbered from 1 here, and a limit of zero or less gives an empty list.
                for (int i = 0; i < rows.size() && i < limit; i++) {
                    Records.TopEntry row = rows.get(i);
                    ranked.add(new Records.TopEntry(i + 1, row.player(), row.name(), row.value()));
                }
                return ranked;
            }, executor);
        }

        /** Recomputa el ranking de todas las stats, a lo sumo una vez cada SNAPSHOT_MILLIS. */
        private Map<String, List<Records.TopEntry>> snapshot() {
            long now = System.currentTimeMillis();
            // For example, a snapshot built at 1000 ms is reused at 20000 ms and rebuilt at 31000
            // ms. An empty snapshot is rebuilt on every call, even inside the window.
            if (now - snapshotAt < SNAPSHOT_MILLIS && !snapshot.isEmpty()) return snapshot;
            Map<String, List<Records.TopEntry>> built = new HashMap<>();
            players.forEachDocument((uuid, document) -> {
                String name = document.getString("profile.name", "?");
                // Playtime and first-join come from the profile section and are ranked for every
                // document, alongside whatever keys sit under "stats".
                collect(built, "playtime", uuid, name, document.getLong("profile.playtime"));
                // first-join: el más temprano arriba → se guarda el INVERSO para rankear desc.
                collect(built, "first-join", uuid, name, -document.getLong("profile.first-join"));
                ConfigurationSection stats = document.getConfigurationSection("stats");
                // This return ends only this player's callback, so a document without stats still
                // contributes its profile rows.
                if (stats == null) return;
                for (String key : stats.getKeys(false)) {
                    collect(built, key, uuid, name, stats.getDouble(key));
                }
            });
            for (List<Records.TopEntry> rows : built.values()) {
                // Sorts descending by value. For first-join the negated times put the earliest
                // join first, e.g. -1000 ranks above -2000, and the value that top() returns stays
                // negative.
                rows.sort((a, b) -> Double.compare(b.value(), a.value()));
                // Clearing the tail through subList trims the list in place, keeping the first
                // SNAPSHOT_ROWS entries.
                if (rows.size() > SNAPSHOT_ROWS) rows.subList(SNAPSHOT_ROWS, rows.size()).clear();
            }
            // The cache time is taken from the start of the scan, so the 30-second window counts
            // from before the rebuild.
            snapshot = built;
            snapshotAt = now;
            return built;
        }

        private static void collect(Map<String, List<Records.TopEntry>> into, String stat,
                                    UUID uuid, String name, double value) {
            // A missing profile time reads as 0, and its negation is still 0, so players without a
            // first-join or with no playtime are left out.
            if (value == 0.0) return; // sin dato: no aparece en el ranking
            into.computeIfAbsent(stat, key -> new ArrayList<>())
                    .add(new Records.TopEntry(0, uuid, name, value));
        }
    }

    /**
     * Returns null for missing or malformed UUID text instead of throwing, so callers can skip or
     * keep such values.
     */
    private static UUID parseUuid(String raw) {
        if (raw == null) return null;
        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}
