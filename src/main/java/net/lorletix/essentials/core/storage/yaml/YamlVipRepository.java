/*
 * Stores VIP grants in vip-grants.yml, reloading the whole document on each call and running every
 * operation as a task on the supplied executor. insert allocates a numeric id from the next-id
 * counter and writes the grant with active set to true. The queries rebuild records through
 * readGrant and filter them by player, active flag or expiry. Mutations are written back through
 * the YamlWriter with a header stamped on each save.
 */
package net.lorletix.essentials.core.storage.yaml;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.lorletix.essentials.core.storage.model.Records;
import net.lorletix.essentials.core.storage.repo.Repositories;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * VIP grants in a single YAML document: {@code grants.<id>.*} plus a
 * {@code next-id} counter. Deactivating a grant removes its entry.
 */
final class YamlVipRepository implements Repositories.VipRepository {

    private final File file;
    private final Executor executor;
    private final YamlWriter writer;

    YamlVipRepository(File dataFolder, Executor executor, YamlWriter writer) {
        // Resolved once; nothing is cached, so each call sees the file as it is on disk at that
        // moment.
        this.file = new File(dataFolder, "vip-grants.yml");
        this.executor = executor;
        this.writer = writer;
    }

    private YamlConfiguration read() {
        return YamlConfiguration.loadConfiguration(file);
    }

    private void save(YamlConfiguration yaml) {
        yaml.options().setHeader(List.of(
                "ShadowEssentials - active VIP grants.",
                "Written by /vip give and /vip take. Editable by hand while the server is",
                "stopped; run /se reload vip afterwards.",
                "expires: -1 means permanent."));
        writer.write(file, yaml);
    }

    /**
     * Returns null when uuid is missing or is not a valid UUID, and callers skip such entries. An
     * expires value of zero or below maps to null, the permanent case. tier defaults to ?, source
     * to command and active to true, so an entry written by insert reads back as active.
     */
    private static Records.VipGrantRecord readGrant(ConfigurationSection section, long id) {
        String rawUuid = section.getString("uuid");
        if (rawUuid == null) return null;
        java.util.UUID uuid;
        try {
            uuid = java.util.UUID.fromString(rawUuid);
        } catch (IllegalArgumentException e) {
            return null;
        }
        long expires = section.getLong("expires", -1L);
        return new Records.VipGrantRecord(id, uuid,
                section.getString("tier", "?"),
                section.getLong("granted"),
                expires <= 0 ? null : expires,
                section.getString("source", "command"),
                section.getBoolean("active", true));
    }

    @Override
    public CompletableFuture<List<Records.VipGrantRecord>> loadActive(java.util.UUID player) {
        return CompletableFuture.supplyAsync(() -> {
            List<Records.VipGrantRecord> grants = new ArrayList<>();
            ConfigurationSection root = read().getConfigurationSection("grants");
            if (root == null) return grants;
            for (String key : root.getKeys(false)) {
                ConfigurationSection section = root.getConfigurationSection(key);
                if (section == null) continue;
                // Non-numeric keys are not skipped here: parseId turns them into id -1, and the
                // grant is still returned if readable.
                Records.VipGrantRecord grant = readGrant(section, parseId(key));
                if (grant == null || !grant.active()) continue;
                if (grant.player().equals(player)) grants.add(grant);
            }
            return grants;
        }, executor);
    }

    @Override
    public CompletableFuture<Long> insert(Records.VipGrantRecord grant) {
        return CompletableFuture.supplyAsync(() -> {
            YamlConfiguration yaml = read();
            // The first grant in an empty file gets id 1 and leaves next-id at 2.
            long id = yaml.getLong("next-id", 1L);
            String path = "grants." + id;
            yaml.set(path + ".uuid", grant.player().toString());
            yaml.set(path + ".tier", grant.tier());
            yaml.set(path + ".granted", grant.grantedAt());
            yaml.set(path + ".expires",
                    grant.expiresAt() == null ? -1L : grant.expiresAt());
            yaml.set(path + ".source", grant.source());
            yaml.set(path + ".active", true);
            yaml.set("next-id", id + 1);
            save(yaml);
            return id;
        }, executor);
    }

    @Override
    public CompletableFuture<Void> deactivate(long id) {
        return CompletableFuture.runAsync(() -> {
            YamlConfiguration yaml = read();
            // An unknown id skips the write. Because the entry is deleted rather than flagged, the
            // grant drops out of every query, findExpired included.
            if (!yaml.contains("grants." + id)) return;
            yaml.set("grants." + id, null);
            save(yaml);
        }, executor);
    }

    @Override
    public CompletableFuture<Void> deactivate(java.util.UUID player, String tier) {
        return CompletableFuture.runAsync(() -> {
            YamlConfiguration yaml = read();
            ConfigurationSection root = yaml.getConfigurationSection("grants");
            if (root == null) return;
            boolean changed = false;
            // Iterates over a copy of the keys because matching entries are removed from the same
            // document during the loop.
            for (String key : new ArrayList<>(root.getKeys(false))) {
                ConfigurationSection section = root.getConfigurationSection(key);
                if (section == null) continue;
                Records.VipGrantRecord grant = readGrant(section, parseId(key));
                if (grant == null) continue;
                // Every grant for the player whose tier matches case-insensitively is removed,
                // whether or not it has expired. The file is saved only when something was
                // removed.
                if (grant.player().equals(player) && grant.tier().equalsIgnoreCase(tier)) {
                    yaml.set("grants." + key, null);
                    changed = true;
                }
            }
            if (changed) save(yaml);
        }, executor);
    }

    @Override
    public CompletableFuture<List<Records.VipGrantRecord>> findExpired(long now) {
        return CompletableFuture.supplyAsync(() -> {
            List<Records.VipGrantRecord> expired = new ArrayList<>();
            ConfigurationSection root = read().getConfigurationSection("grants");
            if (root == null) return expired;
            for (String key : root.getKeys(false)) {
                ConfigurationSection section = root.getConfigurationSection(key);
                if (section == null) continue;
                Records.VipGrantRecord grant = readGrant(section, parseId(key));
                // Whether a grant is expired at now is decided by the record's own expired check.
                // This method only adds the active-flag filter and removes nothing.
                if (grant != null && grant.active() && grant.expired(now)) {
                    expired.add(grant);
                }
            }
            return expired;
        }, executor);
    }

    @Override
    public CompletableFuture<List<Records.VipGrantRecord>> allActive() {
        return CompletableFuture.supplyAsync(() -> {
            List<Records.VipGrantRecord> grants = new ArrayList<>();
            ConfigurationSection root = read().getConfigurationSection("grants");
            if (root == null) return grants;
            for (String key : root.getKeys(false)) {
                ConfigurationSection section = root.getConfigurationSection(key);
                if (section == null) continue;
                Records.VipGrantRecord grant = readGrant(section, parseId(key));
                if (grant != null && grant.active()) grants.add(grant);
            }
            return grants;
        }, executor);
    }

    /**
     * Maps a key that is not a long, such as abc, to -1 instead of throwing, so readable grants
     * under such keys still appear in queries.
     */
    private static long parseId(String key) {
        try {
            return Long.parseLong(key);
        } catch (NumberFormatException e) {
            return -1L;
        }
    }
}
