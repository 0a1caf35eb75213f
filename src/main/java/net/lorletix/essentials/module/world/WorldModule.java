/*
 * Reads per-world rules plus killall and diagnostics settings from the module config, loads the
 * declared worlds and applies each world's rules through the core scheduler. onEnable reads the
 * config, loads and applies with loading allowed, then registers the listener, starts the TPS
 * history and registers the commands, handing them this module for its settings and for the
 * create, adopt and forget flows. onReload re-reads the config and re-applies rules only to worlds
 * already in memory. The rules map, keyed by lower-case world name, is shared state: create, adopt
 * and forget write the config and then call readConfig, which rebuilds the map, so later lookups
 * see the change. onDisable saves the TPS history if it was started.
 */
package net.lorletix.essentials.module.world;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.config.ConfigFile;
import net.lorletix.essentials.core.module.ModuleContext;

import org.bukkit.Bukkit;
import org.bukkit.Difficulty;
import org.bukkit.GameRule;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.generator.ChunkGenerator;

/**
 * World management: loading, creating and forgetting worlds, per-world rules
 * from modules/world.yml applied on load, a fixed-time and weather lock, a
 * controlled killall with a protection list, and TPS diagnostics with a
 * persisted history.
 */
public final class WorldModule implements net.lorletix.essentials.core.module.Module {
    /** Everything one world block in modules/world.yml declares, nulls = "leave it alone". */
    record Rules(String name, boolean autoLoad, Map<String, String> gamerules, Difficulty difficulty,
                 Boolean pvp, Long fixedTime, String fixedWeather, Boolean spawnMonsters,
                 Boolean spawnAnimals, boolean allowFly, String enterMessage, WorldKind kind,
                 Long seed, boolean structures) {
    }

    /**
     * Set first in onEnable; readRules, readKind and load all log or report through it, so no
     * config reading may happen before that.
     */
    private ShadowCore core;
    /**
     * Keyed by lower-case world name; insertion order follows the config, so applyAll loads worlds
     * in the order they are declared. readConfig clears and refills it.
     */
    private final Map<String, Rules> rules = new LinkedHashMap<>();
    /**
     * Empty until readConfig finds a killall.protected list; replaced as a whole set on each read,
     * never modified in place.
     */
    private Set<EntityType> protectedTypes = Set.of();
    private boolean skipNamed = true;
    private boolean skipTamed = true;
    /**
     * Read with bounds -1 to 10000 in readConfig; the field default matches the config default.
     */
    private int defaultRadius = -1;
    private int confirmAbove = 200;
    private boolean detailedTps = true;
    private boolean tpsHistoryEnabled = true;
    private int entityWarnThreshold = 200;
    /**
     * Null until onEnable creates it, which is why onDisable checks before saving.
     */
    private TpsHistory tpsHistory;

    @Override
    public String id() {
        return "world";
    }

    @Override
    public java.util.List<String> dependsOn() {
        return java.util.List.of("core");
    }

    @Override
    public void onEnable(ModuleContext context) {
        this.core = context.core();
        // Must run before applyAll, which iterates the rules map this fills.
        readConfig(context.config());
        // True lets worlds that are not in memory but marked auto-load be loaded now.
        applyAll(true);

        context.listener(new WorldListener());
        // Created after core is set, since TpsHistory takes the core instance.
        this.tpsHistory = new TpsHistory(core);
        this.tpsHistory.start(context);

        context.command("world", new WorldCommands.WorldCommand(core, this));
        context.command("time", new WorldCommands.TimeCommand(core));
        context.command("weather", new WorldCommands.WeatherCommand(core));
        context.command("killall", new WorldCommands.KillAllCommand(core, this));
        context.command("tps", new WorldCommands.TpsCommand(core, this));
        context.command("entitycount", new WorldCommands.EntityCountCommand(core, this));
        context.command("gc", new WorldCommands.MemoryCommand(core));
    }

    @Override
    public void onReload(ModuleContext context) {
        readConfig(context.config());
        // False: a reload never loads new worlds; it only re-applies rules to worlds Bukkit
        // already has.
        applyAll(false);
    }

    @Override
    public void onDisable() {
        if (tpsHistory != null) {
            tpsHistory.save();
        }
    }

    private void readConfig(ConfigFile config) {
        // Cleared first so entries removed from the config disappear; with a null config the map
        // stays empty but the killall and diagnostics fields keep their previous values.
        rules.clear();
        if (config == null) {
            return;
        }
        ConfigurationSection worlds = config.section("worlds");
        if (worlds != null) {
            // Only direct children are read; a key whose value is not a section is skipped below.
            for (String name : worlds.getKeys(false)) {
                ConfigurationSection section = worlds.getConfigurationSection(name);
                if (section == null) {
                    continue;
                }
                // Rules key on the lower-case name.
                rules.put(name.toLowerCase(java.util.Locale.ROOT), readRules(name, section));
            }
        }

        Set<EntityType> types = new LinkedHashSet<>();
        // Unknown or malformed type names come back null and are dropped without a warning; the
        // set also drops duplicates.
        for (String raw : config.getStringList("killall.protected")) {
            EntityType type = entityType(raw);
            if (type != null) {
                types.add(type);
            }
        }
        this.protectedTypes = types;
        this.skipNamed = config.getBool("killall.skip-named", true);
        this.skipTamed = config.getBool("killall.skip-tamed", true);
        // The default and the allowed bounds are passed together; confirm-above and
        // entity-warn-threshold below follow the same pattern.
        this.defaultRadius = config.getInt("killall.default-radius", -1, -1, 10000);
        this.confirmAbove = config.getInt("killall.confirm-above", 200, 1, 100000);
        this.detailedTps = config.getBool("diagnostics.detailed-tps", true);
        this.tpsHistoryEnabled = config.getBool("diagnostics.tps-history", true);
        this.entityWarnThreshold = config.getInt("diagnostics.entity-warn-threshold", 200, 10, 10000);
    }

    private Rules readRules(String name, ConfigurationSection section) {
        Map<String, String> gamerules = new LinkedHashMap<>();
        ConfigurationSection rulesSection = section.getConfigurationSection("gamerules");
        if (rulesSection != null) {
            for (String key : rulesSection.getKeys(false)) {
                // Every value is stored as text, so true becomes "true" and 5 becomes "5";
                // setGameRule parses it later according to the rule's type.
                gamerules.put(key, String.valueOf(rulesSection.get(key)));
            }
        }

        Difficulty difficulty = null;
        String rawDifficulty = section.getString("difficulty");
        // Blank or missing means leave difficulty alone; an unknown value such as "hardest" is
        // logged and also leaves it null.
        if (rawDifficulty != null && !rawDifficulty.isBlank()) {
            try {
                difficulty = Difficulty.valueOf(rawDifficulty.toUpperCase(java.util.Locale.ROOT));
            } catch (IllegalArgumentException e) {
                core.logger().warning("Unknown difficulty for world " + name + ": " + rawDifficulty);
            }
        }

        // The nullable fields use contains, so an absent key yields null ("leave it alone")
        // instead of false or 0; fixed-time also needs a non-null value. auto-load, allow-fly and
        // structures default to true.
        return new Rules(
                name,
                section.getBoolean("auto-load", true),
                gamerules,
                difficulty,
                section.contains("pvp") ? section.getBoolean("pvp") : null,
                section.contains("fixed-time") && section.get("fixed-time") != null
                        ? section.getLong("fixed-time") : null,
                section.getString("fixed-weather"),
                section.contains("spawn-monsters") ? section.getBoolean("spawn-monsters") : null,
                section.contains("spawn-animals") ? section.getBoolean("spawn-animals") : null,
                section.getBoolean("allow-fly", true),
                section.getString("enter-message"),
                readKind(name, section.getString("kind")),
                section.contains("seed") ? section.getLong("seed") : null,
                section.getBoolean("structures", true)
        );
    }

    /** Unknown kinds are reported, not guessed at. */
    private WorldKind readKind(String name, String raw) {
        // No kind means the natural world, so null is returned without a warning.
        if (raw == null || raw.isBlank()) {
            return null;
        }
        WorldKind kind = WorldKind.byName(raw);
        if (kind == null) {
            core.logger().warning("Unknown world kind for " + name + " in modules/world.yml: " + raw
                    + ". Known kinds: " + String.join(", ", WorldKind.names()));
        }
        return kind;
    }

    /**
     * Loads and applies rules to every declared world. A reload only *applies*
     * to worlds already in memory.
     */
    private void applyAll(boolean mayLoad) {
        for (Rules rule : rules.values()) {
            // Looks up the name as written in the config, not the lower-cased map key.
            World world = Bukkit.getWorld(rule.name());
            if (world == null) {
                // Skips the world during a reload, or when its entry sets auto-load to false.
                if (!mayLoad || !rule.autoLoad()) {
                    continue;
                }
                world = load(rule.name());
                // The failure was already reported inside load, so the world is simply skipped.
                if (world == null) {
                    continue;
                }
            }
            apply(world, rule);
        }
    }

    /** Loads a world with whatever shape its config entry declares, or the natural default. */
    World load(String name) {
        // The lookup ignores case. Without an entry the world loads as natural, with a random seed
        // and with structures on, because of the rule == null check in the last argument.
        Rules rule = rules.get(name.toLowerCase(java.util.Locale.ROOT));
        return load(name, rule == null ? null : rule.kind(), rule == null ? null : rule.seed(),
                rule == null || rule.structures());
    }

    /**
     * Loads — or creates, since Bukkit makes no difference — a world from its
     * shape. Kind and seed may be absent: no kind is the natural world, no
     * seed a random one.
     */
    World load(String name, WorldKind kind, Long seed, boolean structures) {
        try {
            WorldCreator creator = new WorldCreator(name);
            // With no kind the creator keeps Bukkit's defaults for environment, type and
            // generator.
            if (kind != null) {
                creator.environment(kind.environment());
                creator.type(kind.type());
                ChunkGenerator generator = kind.generator();
                // Only kinds that supply a generator replace the default one.
                if (generator != null) {
                    creator.generator(generator);
                }
            }
            if (seed != null) {
                creator.seed(seed);
            }
            creator.generateStructures(structures);
            // Bukkit loads the directory if it exists and generates a new world otherwise.
            World world = creator.createWorld();
            if (world != null) {
                core.logger().info("World loaded: " + name + (kind == null ? "" : " (" + kind.id() + ")"));
            }
            return world;
        } catch (Exception e) {
            core.errors().report(e, "world-load:" + name);
            return null;
        }
    }

    /**
     * The create flow: loads the world, and when it is empty builds a small
     * platform under 0/64/0 so there is somewhere to stand; then writes the
     * shape into modules/world.yml and applies gamerules on the spot instead
     * of waiting for a restart.
     */
    World create(String name, WorldKind kind, Long seed, boolean structures) {
        World world = load(name, kind, seed, structures);
        if (world == null) {
            return null;
        }
        // The platform is built only for kinds flagged empty, where there would otherwise be
        // nothing to stand on.
        if (kind != null && kind.empty()) {
            platform(world);
        }
        // Must come before the lookup: remember rebuilds the rules map, and without it a new world
        // has no entry. If the config is unavailable, remember returns early and apply is skipped
        // unless an entry already existed.
        remember(name, kind, seed, structures);
        Rules rule = rules.get(name.toLowerCase(java.util.Locale.ROOT));
        if (rule != null) {
            apply(world, rule);
        }
        return world;
    }

    /** A 5x5 smooth stone platform at y 63 around 0/0, spawn above it. */
    private void platform(World world) {
        // The blocks sit at y 63, so the spawn at y 64 lands on top of them.
        int y = 63;
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                world.getBlockAt(x, y, z).setType(Material.SMOOTH_STONE);
            }
        }
        world.setSpawnLocation(0, 64, 0);
    }

    /** Writes the full shape under worlds.<name> and reloads the in-memory rules. */
    private void remember(String name, WorldKind kind, Long seed, boolean structures) {
        ConfigFile config = core.configs().module("world");
        if (config == null) {
            return;
        }
        // The key uses the name as given; readConfig lower-cases it when reading back.
        String base = "worlds." + name + ".";
        config.set(base + "auto-load", true);
        // Kind, seed and structures are written only when they differ from the defaults; other
        // keys already under this entry are left untouched.
        if (kind != null) {
            config.set(base + "kind", kind.id());
        }
        if (seed != null) {
            config.set(base + "seed", seed);
        }
        if (!structures) {
            config.set(base + "structures", false);
        }
        config.save();
        // Re-reading makes the new entry visible to the rules lookups that follow.
        readConfig(config);
    }

    /**
     * Loads an existing world directory and writes it into modules/world.yml
     * so it is loaded again on the next start. Only the name and kind are
     * recorded; no seed is written.
     */
    World adopt(String name, WorldKind kind) {
        // An adopted world keeps its stored seed, so none is passed, and structures stay on.
        World world = load(name, kind, null, true);
        if (world == null) {
            return null;
        }
        remember(name, kind, null, true);
        Rules rule = rules.get(name.toLowerCase(java.util.Locale.ROOT));
        if (rule != null) {
            apply(world, rule);
        }
        return world;
    }

    /** Removes a world's entry from modules/world.yml and reloads the in-memory rules. */
    void forget(String name) {
        ConfigFile config = core.configs().module("world");
        if (config == null) {
            return;
        }
        // Setting the section to null removes the whole entry; the loaded world itself is not
        // unloaded.
        config.set("worlds." + name, null);
        config.save();
        readConfig(config);
    }

    /** Applies one world's rules on the global scheduler. */
    void apply(World world, Rules rule) {
        // applyNow does the work; every caller goes through core.scheduler().globalNow, including
        // create and adopt.
        core.scheduler().globalNow(() -> applyNow(world, rule));
    }

    private void applyNow(World world, Rules rule) {
        for (Map.Entry<String, String> entry : rule.gamerules().entrySet()) {
            // An unknown name is logged and skipped, and the remaining gamerules are still
            // applied.
            GameRule gameRule = GameRules.byName(entry.getKey());
            if (gameRule == null) {
                core.logger().warning("Unknown gamerule in modules/world.yml: " + entry.getKey());
                continue;
            }
            setGameRule(world, gameRule, entry.getValue());
        }
        if (rule.difficulty() != null) {
            world.setDifficulty(rule.difficulty());
        }
        if (rule.pvp() != null) {
            world.setPVP(rule.pvp());
        }
        // setSpawnFlags always takes both flags, so the unset one keeps its current value. For
        // example, spawn-monsters false with no spawn-animals entry becomes setSpawnFlags(false,
        // world.getAllowAnimals()).
        if (rule.spawnMonsters() != null || rule.spawnAnimals() != null) {
            world.setSpawnFlags(
                    rule.spawnMonsters() != null ? rule.spawnMonsters() : world.getAllowMonsters(),
                    rule.spawnAnimals() != null ? rule.spawnAnimals() : world.getAllowAnimals()
            );
        }
        if (rule.fixedTime() != null) {
            // Freezing the daylight cycle keeps the fixed time in place.
            world.setGameRule(GameRule.DO_DAYLIGHT_CYCLE, false);
            world.setTime(rule.fixedTime());
        }
        String weather = rule.fixedWeather();
        if (weather != null && !weather.isBlank()) {
            // The weather cycle is turned off so the chosen weather persists. Any text other than
            // rain or thunder, such as "clear", falls to the default branch and clears the sky.
            world.setGameRule(GameRule.DO_WEATHER_CYCLE, false);
            switch (weather.toUpperCase(java.util.Locale.ROOT)) {
                case "RAIN" -> { world.setStorm(true); world.setThundering(false); }
                case "THUNDER" -> { world.setStorm(true); world.setThundering(true); }
                default -> { world.setStorm(false); world.setThundering(false); }
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void setGameRule(World world, GameRule rule, String value) {
        try {
            // Rules whose type is neither Boolean nor Integer are ignored silently. parseBoolean
            // never throws (any text other than "true", ignoring case, gives false), so only the
            // integer branch can reach the catch, for example "abc".
            if (rule.getType() == Boolean.class) {
                world.setGameRule(rule, Boolean.parseBoolean(value));
            } else if (rule.getType() == Integer.class) {
                world.setGameRule(rule, Integer.parseInt(value.trim()));
            }
        } catch (NumberFormatException e) {
            core.logger().warning("Bad value for gamerule " + rule.getName() + ": " + value);
        }
    }

    private static EntityType entityType(String raw) {
        if (raw == null) {
            return null;
        }
        try {
            // Trims and upper-cases, so " zombie " matches ZOMBIE; unknown names return null
            // instead of throwing.
            return EntityType.valueOf(raw.trim().toUpperCase(java.util.Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    Rules rulesOf(World world) {
        // The world name is lower-cased to match the map keys; a null world gives null.
        return world == null ? null : rules.get(world.getName().toLowerCase(java.util.Locale.ROOT));
    }

    Set<EntityType> protectedTypes() {
        return this.protectedTypes;
    }

    boolean skipNamed() {
        return this.skipNamed;
    }

    boolean skipTamed() {
        return this.skipTamed;
    }

    int defaultRadius() {
        return this.defaultRadius;
    }

    int confirmAbove() {
        return this.confirmAbove;
    }

    boolean detailedTps() {
        return this.detailedTps;
    }

    boolean tpsHistoryEnabled() {
        return this.tpsHistoryEnabled;
    }

    TpsHistory tpsHistory() {
        return this.tpsHistory;
    }

    int entityWarnThreshold() {
        return this.entityWarnThreshold;
    }

    List<String> managedNames() {
        // A copy, so callers cannot change the rules map; the names are the lower-cased keys.
        return new java.util.ArrayList<>(this.rules.keySet());
    }

    /** Shows the per-world enter message and enforces the fly rule on world change. */
    private final class WorldListener implements Listener {
        /**
         * MONITOR runs after listeners at other priorities have seen the event.
         */
        @EventHandler(priority = EventPriority.MONITOR)
        public void onChangedWorld(PlayerChangedWorldEvent event) {
            Player player = event.getPlayer();
            // After the change the player is already in the new world, so these are the
            // destination's rules.
            Rules rule = rulesOf(player.getWorld());
            if (rule == null) {
                return;
            }

            if (rule.enterMessage() != null && !rule.enterMessage().isBlank()) {
                core.messages().sendRaw(player, rule.enterMessage(),
                        "world", player.getWorld().getName());
            }

            // Flight is cut only when the world disallows it, the player is flying, lacks the
            // bypass permission and is in neither creative nor spectator mode.
            if (!rule.allowFly() && player.isFlying()
                    && !player.hasPermission("shadowessentials.world.fly.bypass")
                    && player.getGameMode() != org.bukkit.GameMode.CREATIVE
                    && player.getGameMode() != org.bukkit.GameMode.SPECTATOR) {
                player.setFlying(false);
                // Revoking allowFlight as well stops the player from simply taking off again.
                player.setAllowFlight(false);
                core.messages().send(player, "world.fly-not-allowed",
                        "world", player.getWorld().getName());
            }
        }
    }
}
