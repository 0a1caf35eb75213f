/*
 * Loads particle effects from a config file into an ordered catalogue and into groups, records
 * which effect and colour each player wears, and draws both worn effects and effects fixed at
 * block locations. configure must run first, because byId, load, availableTo and tick all look
 * effects up in the catalogue it fills. Each player's choice is held in memory and also saved to a
 * data file under the player's UUID, so load can restore it on a later join. On each tick the
 * fixed effects are drawn first. Then each wearer who is online, whose effect still exists and who
 * is visible is drawn, with their own colour swapped into a copy of the effect.
 */
package net.lorletix.essentials.module.particle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.config.ConfigFile;
import net.lorletix.essentials.module.core.PlayerProfile;
import net.lorletix.essentials.module.core.ProfileService;
import net.lorletix.essentials.module.moderation.VanishService;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * Shapes, colours and permissions for the particle cosmetics.
 *
 * <p>Two kinds of particles live here. <em>Worn</em> ones follow a player.
 * <em>Fixed</em> ones are block effects that sit at a location in a world.
 */
public final class ParticleService {

    /** What a player is wearing right now, if anything. */
    public record Worn(String effect, Color colour) {}

    private final ShadowCore core;

    /**
     * Keyed by lowercased id. Insertion order follows the config file, and availableTo returns
     * effects in this order.
     */
    private final Map<String, ParticleEffect> effects = new LinkedHashMap<>();

    /** Effects grouped by their {@code group}. */
    private final Map<String, List<ParticleEffect>> groups = new LinkedHashMap<>();

    /** What each player is wearing. */
    private final Map<UUID, Worn> worn = new ConcurrentHashMap<>();

    /** What is fixed in each world. */
    private final ParticleAnchors anchors = new ParticleAnchors();

    /**
     * These defaults hold until configure reads a file. A null config clears the catalogue but
     * leaves these settings as the last configure set them.
     */
    private boolean enabled = true;
    private int intervalTicks = 4;
    private int maxRange = 32;
    private boolean hideWhenVanished = true;
    private boolean hideWhenAfk = true;

    public ParticleService(ShadowCore core) {
        this.core = core;
    }

    /* ------------------------------------------------------------------ */
    /* configuration                                                       */
    /* ------------------------------------------------------------------ */

    void configure(ConfigFile config) {
        // Clearing first makes a reload drop effects that were removed from the file. With a null
        // config the catalogue stays empty, so enabled() reports false.
        effects.clear();
        groups.clear();
        if (config == null) return;

        enabled = config.getBool("enabled", true);
        intervalTicks = config.getInt("interval-ticks", 4, 1, 40);
        maxRange = config.getInt("max-range", 32, 8, 128);
        hideWhenVanished = config.getBool("hide-when-vanished", true);
        hideWhenAfk = config.getBool("hide-when-afk", true);

        ConfigurationSection root = config.section("effects");
        if (root == null) return;

        for (String id : root.getKeys(false)) {
            ConfigurationSection node = root.getConfigurationSection(id);
            if (node == null) continue;
            // Ids are lowercased so that byId's lowercase lookup matches keys of any case. Two
            // keys differing only in case share one id: the later one replaces the earlier in
            // effects, but both are added to their group lists.
            ParticleEffect effect = read(id.toLowerCase(Locale.ROOT), node);
            if (effect == null) continue;
            effects.put(effect.id(), effect);
            groups.computeIfAbsent(effect.group(), key -> new ArrayList<>()).add(effect);
        }
    }

    /**
     * Logs a warning and returns null for an unknown shape, an unknown particle, or a particle
     * whose data this file cannot supply; configure skips such nulls.
     */
    private ParticleEffect read(String id, ConfigurationSection node) {
        String shapeName = node.getString("shape", "AURA").toUpperCase(Locale.ROOT);
        ParticleEffect.Shape shape;
        try {
            shape = ParticleEffect.Shape.valueOf(shapeName);
        } catch (IllegalArgumentException e) {
            core.logger().warning("particles.yml: effect '" + id + "' asks for the shape '" + shapeName
                    + "', which does not exist. Valid ones: " + Arrays.toString(ParticleEffect.Shape.values()));
            return null;
        }

        String particleName = node.getString("particle", "HAPPY_VILLAGER").toUpperCase(Locale.ROOT);
        Particle particle;
        try {
            particle = Particle.valueOf(particleName);
        } catch (IllegalArgumentException e) {
            core.logger().warning("particles.yml: effect '" + id + "' asks for the particle '" + particleName
                    + "', which this version of Minecraft does not have.");
            return null;
        }

        Color colour = null;
        String rawColour = node.getString("color", null);
        if (rawColour != null && !rawColour.isBlank()) {
            colour = parseColour(rawColour);
            // A bad colour only warns here. The effect still loads without a colour unless its
            // particle needs one, in which case the check below drops it.
            if (colour == null) {
                core.logger().warning("particles.yml: effect '" + id + "' has the colour '" + rawColour
                        + "', which is not a #RRGGBB value.");
            }
        }

        // Any particle whose data type is not Void needs extra data, and only DUST and
        // ENTITY_EFFECT can be fed a colour. For example, DUST with "#FF0000" passes, DUST with no
        // colour is skipped, and any other data particle is always skipped.
        boolean takesColour = particle == Particle.DUST || particle == Particle.ENTITY_EFFECT;
        if (particle.getDataType() != Void.class && (!takesColour || colour == null)) {
            core.logger().warning("particles.yml: effect '" + id + "' uses the particle '" + particleName
                    + "', which needs " + (takesColour ? "a color: \"#RRGGBB\"" : "extra data this file cannot give it")
                    + "; the effect is skipped.");
            return null;
        }

        String group = node.getString("group", "generale").toLowerCase(Locale.ROOT);
        // matchMaterial gives null for an unknown name, which falls back to NETHER_STAR below.
        Material icon = Material.matchMaterial(node.getString("icon", "NETHER_STAR").toLowerCase(Locale.ROOT));

        // Unset fields default to count 8, speed 0.0, size 0.8, permission
        // "shadowessentials.particle.<id>", the group "generale" and the id as display name.
        return new ParticleEffect(id, shape, particle, colour,
                node.getInt("count", 8),
                node.getDouble("speed", 0.0),
                node.getDouble("size", 0.8),
                node.getString("permission", "shadowessentials.particle." + id),
                group,
                node.getString("name", id),
                node.getStringList("lore"),
                icon == null ? Material.NETHER_STAR : icon);
    }

    /**
     * Accepts an optional leading "#" and exactly six hex digits after trimming, otherwise returns
     * null. For example, " #ff8800 " becomes "ff8800", then 0xFF8800; "#FFF" has length 3 and
     * gives null.
     */
    public static Color parseColour(String raw) {
        String value = raw.trim();
        if (value.startsWith("#")) value = value.substring(1);
        if (value.length() != 6) return null;
        try {
            return Color.fromRGB(Integer.parseInt(value, 16));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /* ------------------------------------------------------------------ */
    /* the catalogue                                                      */
    /* ------------------------------------------------------------------ */

    public boolean enabled() { return enabled && !effects.isEmpty(); }

    public int intervalTicks() { return intervalTicks; }

    /**
     * Hands out the live map rather than a copy, so callers see each reload and any change they
     * make alters the catalogue.
     */
    public Map<String, ParticleEffect> effects() { return effects; }

    public Map<String, List<ParticleEffect>> groups() { return groups; }

    /**
     * Case-insensitive because configure stores lowercased ids; a null id gives null instead of
     * throwing.
     */
    public ParticleEffect byId(String id) {
        return id == null ? null : effects.get(id.toLowerCase(Locale.ROOT));
    }

    /** Whether this player may use this effect. {@code shadowessentials.particle.*} covers them all. */
    public boolean may(Player player, ParticleEffect effect) {
        // A missing or blank permission makes the effect free to everyone; otherwise the effect's
        // own node or the wildcard node grants it.
        return effect.permission() == null || effect.permission().isBlank()
                || player.hasPermission(effect.permission())
                || player.hasPermission("shadowessentials.particle.*");
    }

    /** Effects this player is allowed to use, in the order they are listed. */
    public List<ParticleEffect> availableTo(Player player) {
        List<ParticleEffect> out = new ArrayList<>();
        for (ParticleEffect effect : effects.values()) {
            if (may(player, effect)) out.add(effect);
        }
        return out;
    }

    /* ------------------------------------------------------------------ */
    /* worn particles                                                      */
    /* ------------------------------------------------------------------ */

    public Worn wornBy(UUID player) { return worn.get(player); }

    /**
     * Updates memory and the data file together and saves at once. The colour is stored as
     * "#RRGGBB" with zero padding, so blue 0x0000FF is written as "#0000FF"; with no colour, null
     * is written to the colour path.
     */
    public void wear(Player player, ParticleEffect effect, Color colour) {
        worn.put(player.getUniqueId(), new Worn(effect.id(), colour));
        store().set(player.getUniqueId() + ".effect", effect.id());
        store().set(player.getUniqueId() + ".color",
                colour == null ? null : String.format("#%06X", colour.asRGB()));
        store().save();
    }

    public void clear(Player player) {
        worn.remove(player.getUniqueId());
        // Nulls the whole UUID path instead of its two keys, removing the effect and colour
        // entries together.
        store().set(player.getUniqueId().toString(), null);
        store().save();
    }

    /**
     * Restores a saved choice on join. Nothing is worn if no effect is stored, if the effect has
     * left the catalogue or if the permission has been lost, and the saved entry stays in the file
     * in each case.
     */
    public void load(Player player) {
        ConfigFile file = store();
        String path = player.getUniqueId().toString();
        String id = file.getString(path + ".effect", null);
        if (id == null) return;

        ParticleEffect effect = byId(id);
        // Skip effects that no longer exist or that the player may no longer use.
        if (effect == null || !may(player, effect)) return;

        Color colour = null;
        String rawColour = file.getString(path + ".color", null);
        // An unreadable stored colour becomes null, so tick draws the effect in its configured
        // colour.
        if (rawColour != null) colour = parseColour(rawColour);

        worn.put(player.getUniqueId(), new Worn(effect.id(), colour));
    }

    /**
     * Drops the choice from memory only; the file keeps it for the next load.
     */
    public void unload(UUID player) { worn.remove(player); }

    /**
     * Fetched on each call rather than kept in a field.
     */
    private ConfigFile store() { return core.configs().get("data/particles.yml"); }

    /* ------------------------------------------------------------------ */
    /* ticking                                                             */
    /* ------------------------------------------------------------------ */

    public void tick(long counter) {
        // Fixed effects are drawn even when nobody wears anything; the early return below only
        // skips the worn loop.
        if (!anchors.isEmpty()) tickAnchors(counter);
        if (worn.isEmpty()) return;

        for (Map.Entry<UUID, Worn> entry : worn.entrySet()) {
            Player player = Bukkit.getPlayer(entry.getKey());
            // Offline entries are skipped but not removed; unload is what removes them.
            if (player == null || !player.isOnline()) continue;

            ParticleEffect effect = byId(entry.getValue().effect());
            // An effect removed by a reload is skipped silently while the worn entry stays.
            if (effect == null) continue;

            if (!visible(player)) continue;

            ParticleEffect coloured = entry.getValue().colour() == null ? effect
                    : new ParticleEffect(effect.id(), effect.shape(), effect.particle(),
                            entry.getValue().colour(), effect.count(), effect.speed(), effect.size(),
                            effect.permission(), effect.group(), effect.displayName(), effect.lore(), effect.icon());

            ParticleRenderer.draw(player, coloured, counter);
        }
    }

    /** Draws every fixed effect whose world is present and whose chunk is loaded. */
    private void tickAnchors(long counter) {
        for (ParticleAnchors.Anchor anchor : anchors.all()) {
            Location where = anchor.where();
            // Shifting by 4 turns block coordinates into chunk coordinates, for example block x 33
            // into chunk 2 and block x -1 into chunk -1. An effect in an unloaded chunk is not
            // drawn, and this check does not load the chunk.
            if (where.getWorld() == null
                    || !where.getWorld().isChunkLoaded(where.getBlockX() >> 4, where.getBlockZ() >> 4)) continue;
            ParticleEffect effect = byId(anchor.effectId());
            if (effect == null) continue;
            ParticleRenderer.drawAt(where, recolour(effect, anchor.colour()), counter);
        }
    }

    /** The effect with the given colour, or the effect unchanged if no colour is given. */
    static ParticleEffect recolour(ParticleEffect effect, Color colour) {
        if (colour == null) return effect;
        return new ParticleEffect(effect.id(), effect.shape(), effect.particle(), colour,
                effect.count(), effect.speed(), effect.size(),
                effect.permission(), effect.group(), effect.displayName(), effect.lore(), effect.icon());
    }

    ParticleAnchors anchors() { return anchors; }

    /** Reads {@code particles.yml}'s block effects. Config anchors are re-read each reload. */
    void loadAnchors(ConfigFile config) {
        // Entries that came from the file are removed before re-reading, so block effects deleted
        // from the file do not linger.
        anchors.clearConfigOnes();
        if (config == null) return;
        ConfigurationSection root = config.section("blocks");
        if (root == null) return;

        for (String key : root.getKeys(false)) {
            ConfigurationSection node = root.getConfigurationSection(key);
            if (node == null) continue;
            World world = Bukkit.getWorld(node.getString("world", ""));
            if (world == null) {
                core.logger().warning("particles.yml: the block effect " + key
                        + " is in a world that is not loaded; skipped.");
                continue;
            }
            // Missing coordinates read as 0.0.
            Location where = new Location(world, node.getDouble("x"), node.getDouble("y"), node.getDouble("z"));
            Color colour = null;
            String rawColour = node.getString("color", null);
            if (rawColour != null) colour = parseColour(rawColour);

            // The effect id is not checked here. An unknown id is stored anyway and skipped in
            // tickAnchors when byId returns null. The trailing true marks the entry as read from
            // the file, where attach passes false.
            anchors.put(new ParticleAnchors.Anchor(key.toLowerCase(Locale.ROOT), where,
                    node.getString("effect", "").toLowerCase(Locale.ROOT), colour, true));
        }
    }

    /** Whether this player's particles should be drawn right now. */
    private boolean visible(Player player) {
        // Spectators are never drawn, whatever the settings say.
        if (player.getGameMode() == GameMode.SPECTATOR) return false;

        if (hideWhenVanished) {
            // Vanish and profile services are looked up each time and may be absent, in which case
            // that check does not hide the player.
            VanishService vanish = core.serviceOrNull(VanishService.class);
            if (vanish != null && vanish.isVanished(player)) return false;
        }
        if (hideWhenAfk) {
            ProfileService profiles = core.serviceOrNull(ProfileService.class);
            if (profiles != null && profiles.of(player).flag(PlayerProfile.Flag.AFK)) return false;
        }
        return true;
    }

    /**
     * The max-range setting from configure, 32 until a file sets it.
     */
    public int maxRange() { return maxRange; }
}
