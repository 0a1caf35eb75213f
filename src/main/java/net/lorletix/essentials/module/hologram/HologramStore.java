package net.lorletix.essentials.module.hologram;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.config.ConfigFile;
import net.lorletix.essentials.core.util.TimeUtil;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Display;
import org.bukkit.entity.TextDisplay;

/**
 * The persisted hologram model: defaults, animations and every hologram
 * ShadowEssentials keeps in {@code hologram.yml}.
 *
 * <p>Holograms a plugin creates through the API are <em>not</em> written here —
 * they exist only in memory and disappear with the server.
 *
 * <p>{@code load} is defensive. A hologram without a world or lines logs a
 * warning and is skipped; a malformed value falls back to a default.
 */
final class HologramStore {

    private final ShadowCore core;
    private ConfigFile config;
    private Hologram.Style defaults;
    private final Map<String, Hologram> holograms = new LinkedHashMap<>();
    private final Map<String, Animation> animations = new LinkedHashMap<>();

    /** A named animation: a list of frames and the interval between them. */
    record Animation(long intervalMillis, List<String> frames) {
    }

    HologramStore(ShadowCore core) {
        this.core = core;
    }

    /** (Re)reads the module config, keeping plugin-owned holograms. */
    void load(ConfigFile config) {
        this.config = config;
        // Only config-backed holograms are dropped; runtime ones from API callers survive a
        // reload.
        holograms.entrySet().removeIf(entry -> !entry.getValue().owned());
        animations.clear();
        // With no config file everything falls back to built-in defaults and no holograms are read
        // from disk.
        if (config == null) {
            defaults = fallbackStyle();
            return;
        }
        // Per-hologram styles read after this fall back to these defaults field by field, so the
        // defaults must be set before holograms are read.
        defaults = readStyle(config.section("defaults"), fallbackStyle());

        readAnimations(config.section("animations"));

        ConfigurationSection root = config.section("holograms");
        if (root == null) return;

        for (String id : root.getKeys(false)) {
            ConfigurationSection entry = root.getConfigurationSection(id);
            if (entry == null) continue;
            // Ids are lowercased so lookups through get() are case-insensitive; two ids that
            // differ only in case collapse into one, and the later one wins.
            Hologram hologram = read(id.toLowerCase(Locale.ROOT), entry);
            if (hologram != null) holograms.put(hologram.id(), hologram);
        }
    }

    private void readAnimations(ConfigurationSection root) {
        if (root == null) return;
        for (String id : root.getKeys(false)) {
            ConfigurationSection entry = root.getConfigurationSection(id);
            if (entry == null) continue;
            List<String> frames = entry.getStringList("frames");
            // An animation with no frames is dropped entirely instead of being kept empty.
            if (frames.isEmpty()) continue;
            // A missing or unparseable interval means 500 ms. Anything shorter is raised to 50 ms,
            // so "10ms" runs at 50 ms.
            Duration interval = parseDuration(entry.getString("interval"), Duration.ofMillis(500));
            animations.put(id.toLowerCase(Locale.ROOT),
                    new Animation(Math.max(50, interval.toMillis()), frames));
        }
    }

    private Hologram read(String id, ConfigurationSection entry) {
        String world = entry.getString("world");
        if (world == null || world.isBlank()) {
            core.logger().warning("Hologram " + id + " has no world; skipped.");
            return null;
        }
        List<String> lines = entry.getStringList("lines");
        if (lines.isEmpty()) {
            core.logger().warning("Hologram " + id + " has no lines; skipped.");
            return null;
        }

        Map<String, Object> data = new LinkedHashMap<>();
        // Every key is kept as raw data so save() can write back fields this class does not
        // interpret. Lines are copied so the raw list and the live list do not alias each other.
        for (String key : entry.getKeys(false)) data.put(key, key.equals("lines") ? new ArrayList<>(lines) : entry.get(key));

        Hologram hologram = new Hologram(id, data);
        hologram.position(world,
                entry.getDouble("x"), entry.getDouble("y"), entry.getDouble("z"));
        hologram.lines(lines);
        hologram.style(readStyle(entry, defaults));
        hologram.showIf(entry.getString("show-if"));
        hologram.clickActions(entry.getStringList("click.actions"));
        // The click radius defaults to 1.0 block when it is not set.
        hologram.clickRadius(entry.getDouble("click.radius", 1.0));
        // per-player is only set when present, so an absent key leaves whatever Hologram defaults
        // to.
        if (entry.contains("per-player")) hologram.perPlayer(entry.getBoolean("per-player"));
        return hologram;
    }

    /** Reads a style block, falling back field-by-field to {@code fallback}. */
    private Hologram.Style readStyle(ConfigurationSection section, Hologram.Style fallback) {
        if (section == null) return fallback;
        return new Hologram.Style(
                enumOf(Display.Billboard.class, section.getString("billboard"), fallback.billboard()),
                (float) section.getDouble("scale", fallback.scale()),
                (float) section.getDouble("view-range", fallback.viewRange()),
                colorOf(section.getString("background"), fallback.background()),
                section.getBoolean("default-background", fallback.defaultBackground()),
                section.getBoolean("text-shadow", fallback.textShadow()),
                section.getBoolean("see-through", fallback.seeThrough()),
                enumOf(TextDisplay.TextAlignment.class, section.getString("alignment"), fallback.alignment()),
                section.getDouble("line-spacing", fallback.lineSpacing()),
                parseDuration(section.getString("update-interval"), fallback.updateInterval()),
                section.getInt("line-width", fallback.lineWidth()),
                section.getBoolean("item-spin", fallback.itemSpin()));
    }

    private static Hologram.Style fallbackStyle() {
        return new Hologram.Style(Display.Billboard.CENTER, 1.0f, 40.0f, null,
                false, false, false, TextDisplay.TextAlignment.CENTER,
                0.28, Duration.ofSeconds(1), 200, true);
    }

    Map<String, Hologram> all() {
        return holograms;
    }

    Hologram get(String id) {
        return id == null ? null : holograms.get(id.toLowerCase(Locale.ROOT));
    }

    Hologram.Style defaults() {
        return defaults;
    }

    Animation animation(String id) {
        return id == null ? null : animations.get(id.toLowerCase(Locale.ROOT));
    }

    /**
     * Writes one hologram back to {@code hologram.yml} and reloads.
     * Plugin-owned holograms are refused.
     */
    void save(Hologram hologram) {
        if (config == null) return;
        if (hologram.owned()) {
            core.logger().warning("Refusing to save hologram " + hologram.id()
                    + ": it belongs to " + hologram.owner() + ".");
            return;
        }

        String section = "holograms." + hologram.id();

        // Remove keys the hologram no longer has, then write the current ones.
        ConfigurationSection existing = config.section(section);
        if (existing != null) {
            for (String key : new ArrayList<>(existing.getKeys(false))) {
                // The key list is copied first because setting a key to null removes it from the
                // section being iterated.
                if (!hologram.raw().containsKey(key)) config.set(section + "." + key, null);
            }
        }
        for (Map.Entry<String, Object> entry : hologram.raw().entrySet()) {
            // A map (the click settings) goes in as a section, so the reload below can read it.
            if (entry.getValue() instanceof Map<?, ?> map) {
                config.set(section + "." + entry.getKey(), null);
                for (Map.Entry<?, ?> child : map.entrySet()) {
                    config.set(section + "." + entry.getKey() + "." + child.getKey(), child.getValue());
                }
            } else {
                config.set(section + "." + entry.getKey(), entry.getValue());
            }
        }
        config.save();
        // Reloading rebuilds every config-backed Hologram, so references held before save() go
        // stale.
        load(config);
    }

    /** Removes a hologram from the model and the file (not the world — the caller despawns). */
    void delete(String id) {
        // With no config, even runtime holograms are not removed, since this returns before the
        // owned check.
        if (config == null) return;
        String key = id.toLowerCase(Locale.ROOT);

        // A plugin-owned hologram was never in the file; forgetting it is enough.
        Hologram existing = holograms.get(key);
        if (existing != null && existing.owned()) {
            holograms.remove(key);
            return;
        }

        // Setting the path to null drops the whole section; load() then reads the file back
        // without it.
        config.set("holograms." + key, null);
        config.save();
        load(config);
    }

    /** Creates a runtime hologram owned by an API caller. Nothing is written to disk. */
    Hologram createOwned(String id, Location location, List<String> lines, String owner) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("world", location.getWorld().getName());
        data.put("x", round(location.getX()));
        data.put("y", round(location.getY()));
        data.put("z", round(location.getZ()));
        data.put("lines", new ArrayList<>(lines));

        Hologram hologram = new Hologram(id.toLowerCase(Locale.ROOT), data);
        hologram.position(location.getWorld().getName(),
                round(location.getX()), round(location.getY()), round(location.getZ()));
        hologram.lines(new ArrayList<>(lines));
        hologram.style(defaults);
        hologram.clickRadius(1.0);
        hologram.own(owner);
        return hologram;
    }

    /** Registers a runtime hologram. Caller is responsible for spawning it. */
    void put(Hologram hologram) {
        // An existing entry with the same id is replaced without despawning it.
        holograms.put(hologram.id(), hologram);
    }

    /** Every runtime hologram, for bulk operations such as plugin cleanup. */
    List<Hologram> owned() {
        List<Hologram> owned = new ArrayList<>();
        for (Hologram hologram : holograms.values()) {
            if (hologram.owned()) owned.add(hologram);
        }
        return owned;
    }

    /** Builds a fresh one-line hologram 1.8 blocks above the given location; it is not saved yet. */
    Hologram create(String id, Location placedAt, String firstLine) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("world", placedAt.getWorld().getName());
        data.put("x", round(placedAt.getX()));
        data.put("y", round(placedAt.getY() + 1.8));
        data.put("z", round(placedAt.getZ()));
        data.put("lines", new ArrayList<>(List.of(firstLine)));

        Hologram hologram = new Hologram(id.toLowerCase(Locale.ROOT), data);
        hologram.position(placedAt.getWorld().getName(),
                round(placedAt.getX()), round(placedAt.getY() + 1.8), round(placedAt.getZ()));
        hologram.lines(new ArrayList<>(List.of(firstLine)));
        hologram.style(defaults);
        hologram.clickRadius(1.0);
        return hologram;
    }

    static double round(double value) {
        // This rounds to three decimals, half up: 12.34567 gives 12.346 and -0.0005 gives -0.0.
        return Math.round(value * 1000d) / 1000d;
    }

    private static <E extends Enum<E>> E enumOf(Class<E> type, String raw, E fallback) {
        if (raw == null || raw.isBlank()) return fallback;
        try {
            return Enum.valueOf(type, raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    /**
     * Accepts {@code AARRGGBB} or {@code RRGGBB} hex, with or without {@code #};
     * {@code transparent} or {@code none} give null.
     */
    private static Color colorOf(String raw, Color fallback) {
        if (raw == null || raw.isBlank()) return fallback;
        String value = raw.trim();
        // A null colour here means no background colour, which differs from the fallback used when
        // the value is missing.
        if (value.equalsIgnoreCase("transparent") || value.equalsIgnoreCase("none")) return null;
        if (value.startsWith("#")) value = value.substring(1);
        try {
            long argb = Long.parseLong(value, 16);
            // Six or fewer digits are treated as RGB with full alpha, so "FF0000" gives
            // 0xFFFF0000. Eight digits keep their given alpha, and the cast to int keeps the low
            // 32 bits.
            if (value.length() <= 6) argb |= 0xFF000000L; // assume opaque when alpha omitted
            return Color.fromARGB((int) argb);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static Duration parseDuration(String raw, Duration fallback) {
        if (raw == null || raw.isBlank()) return fallback;
        Duration parsed = TimeUtil.parse(raw);
        // TimeUtil returning null for input it cannot parse falls back to the default instead of
        // failing the load.
        return parsed == null ? fallback : parsed;
    }
}
