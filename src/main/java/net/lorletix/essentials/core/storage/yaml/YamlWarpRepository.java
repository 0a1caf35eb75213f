/*
 * Stores warp records in one YAML file in the data folder, one subsection per warp under the warps
 * section, keyed by the warp name in lower case. Each operation runs as a future on the supplied
 * executor and reads the whole file fresh from disk. Save and delete then change one subsection,
 * reset the header and hand the whole document to the shared writer. No state is kept between
 * calls, so the file on disk is the only source of truth, and the order in which the executor runs
 * these read-modify-write calls decides the final content.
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

/** Warps in {@code warps.yml}, read and written on the given executor. */
final class YamlWarpRepository implements Repositories.WarpRepository {

    private final File file;
    private final Executor executor;
    private final YamlWriter writer;

    YamlWarpRepository(File dataFolder, Executor executor, YamlWriter writer) {
        this.file = new File(dataFolder, "warps.yml");
        this.executor = executor;
        this.writer = writer;
    }

    /**
     * loadConfiguration gives an empty configuration when the file does not exist yet, so the
     * first save starts from an empty document.
     */
    private YamlConfiguration read() {
        return YamlConfiguration.loadConfiguration(file);
    }

    @Override
    public CompletableFuture<List<Records.WarpRecord>> loadAll() {
        return CompletableFuture.supplyAsync(() -> {
            YamlConfiguration yaml = read();
            ConfigurationSection root = yaml.getConfigurationSection("warps");
            List<Records.WarpRecord> warps = new ArrayList<>();
            // A file with no warps section gives an empty list rather than an error.
            if (root == null) return warps;
            for (String key : root.getKeys(false)) {
                ConfigurationSection section = root.getConfigurationSection(key);
                // Keys that hold a plain value instead of a subsection are skipped.
                if (section == null) continue;
                // Missing fields fall back as follows: the name to the section key, which is the
                // lower-cased name that save writes; the world to "world"; coordinates, angles and
                // uses to zero; cost to the string "0"; and the other text fields to null.
                warps.add(new Records.WarpRecord(
                        section.getString("name", key),
                        section.getString("world", "world"),
                        section.getDouble("x"), section.getDouble("y"), section.getDouble("z"),
                        (float) section.getDouble("yaw"), (float) section.getDouble("pitch"),
                        section.getString("category"),
                        section.getString("icon"),
                        section.getString("permission"),
                        section.getString("cost", "0"),
                        section.getString("description"),
                        section.getLong("uses")));
            }
            return warps;
        }, executor);
    }

    @Override
    public CompletableFuture<Void> save(Records.WarpRecord warp) {
        return CompletableFuture.runAsync(() -> {
            YamlConfiguration yaml = read();
            // Locale.ROOT keeps the key independent of the server's default locale. Names that
            // differ only in case share one entry, so saving "Spawn" after "spawn" replaces it.
            String path = "warps." + warp.name().toLowerCase(java.util.Locale.ROOT);
            // The name is stored in its original case so that loadAll returns it in that form
            // instead of the lower-cased key.
            yaml.set(path + ".name", warp.name());
            yaml.set(path + ".world", warp.world());
            yaml.set(path + ".x", warp.x());
            yaml.set(path + ".y", warp.y());
            yaml.set(path + ".z", warp.z());
            yaml.set(path + ".yaw", warp.yaw());
            yaml.set(path + ".pitch", warp.pitch());
            yaml.set(path + ".category", warp.category());
            yaml.set(path + ".icon", warp.icon());
            yaml.set(path + ".permission", warp.permission());
            yaml.set(path + ".cost", warp.cost());
            yaml.set(path + ".description", warp.description());
            yaml.set(path + ".uses", warp.uses());
            // Every write carries the same header, whatever the file held before.
            header(yaml);
            writer.write(file, yaml);
        }, executor);
    }

    @Override
    public CompletableFuture<Void> delete(String name) {
        return CompletableFuture.runAsync(() -> {
            YamlConfiguration yaml = read();
            // Setting the path to null removes the whole subsection. The name is lower-cased the
            // same way save builds the key, so any casing deletes the entry. Deleting a warp that
            // does not exist still rewrites the file.
            yaml.set("warps." + name.toLowerCase(java.util.Locale.ROOT), null);
            header(yaml);
            writer.write(file, yaml);
        }, executor);
    }

    private static void header(YamlConfiguration yaml) {
        yaml.options().setHeader(List.of(
                "ShadowEssentials - warps.",
                "Written by /setwarp, /delwarp and /warp edit, but perfectly safe to edit",
                "by hand: run /se reload warps afterwards.",
                "Copy this file to another server to move every warp at once."));
    }
}
