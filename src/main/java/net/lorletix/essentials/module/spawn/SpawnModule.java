/*
 * Keeps the server's spawn points in the module config and applies them to /spawn, /firstspawn,
 * joins and respawns. Each point is a config section with world, x, y, z, yaw and pitch keys,
 * stored under "main", "per-world.worlds.<world>" or "first-join.location"; the set commands store
 * them with write(), and everything else reads them through read() via resolve() or
 * resolveFirst(). The core and config fields are shared by the listener and command classes, and
 * onEnable must run before any of them, since it sets both fields and registers the listener and
 * commands. A null config is treated as nothing configured.
 */
package net.lorletix.essentials.module.spawn;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.command.CommandCtx;
import net.lorletix.essentials.core.command.ShadowCommand;
import net.lorletix.essentials.core.config.ConfigFile;
import net.lorletix.essentials.core.module.ModuleContext;
import net.lorletix.essentials.core.util.LocationUtil;
import net.lorletix.essentials.module.teleport.TeleportService;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerRespawnEvent;

/**
 * Server spawn: {@code /spawn}, {@code /setspawn}, {@code /setfirstspawn},
 * {@code /firstspawn}, first-join handling and optional per-world spawns,
 * stored in the module config.
 */
public final class SpawnModule implements net.lorletix.essentials.core.module.Module {

    /**
     * Set only in onEnable; the teleport helper and the listeners use it without a null check.
     */
    private ShadowCore core;
    /**
     * Null until onEnable, then replaced on each reload, so listeners and commands always read the
     * current file through this field.
     */
    private ConfigFile config;

    @Override
    public String id() {
        return "spawn";
    }

    @Override
    public List<String> dependsOn() {
        return List.of("core", "teleport");
    }

    @Override
    public void onEnable(ModuleContext context) {
        // Fields are assigned before the listener and commands are registered, so no handler can
        // run while core is still null.
        core = context.core();
        config = context.config();
        context.publish(SpawnModule.class, this);
        context.listener(new SpawnListener());
        context.command("spawn", new SpawnCommand(core, this));
        context.command("setspawn", new SetSpawnCommand(core, this));
        context.command("setfirstspawn", new SetFirstSpawnCommand(core, this));
        context.command("firstspawn", new FirstSpawnCommand(core, this));
    }

    @Override
    public void onReload(ModuleContext context) {
        // Only the config is swapped; the listener and commands registered in onEnable stay and
        // pick up the new values through the field.
        config = context.config();
    }

    /** Effective spawn for the player's world, falling back to the world spawn. */
    public Location resolve(Player player) {
        // Order of lookup is per-world entry (only when per-world.enabled), then "main", then the
        // world's own spawn. Example: per-world on, player in "nether" with no entry there, and
        // "main" pointing at an unloaded world, so both reads return null and the nether's own
        // spawn is used.
        if (config == null) {
            return player.getWorld().getSpawnLocation();
        }
        if (config.getBool("per-world.enabled", false)) {
            // The world name is used directly as a path segment; /setspawn --world writes under
            // the same key.
            String path = "per-world.worlds." + player.getWorld().getName();
            Location perWorld = read(path);
            if (perWorld != null) {
                return perWorld;
            }
        }
        Location main = read("main");
        if (main != null) {
            return main;
        }
        return player.getWorld().getSpawnLocation();
    }

    /** First-join spawn: override when configured, regular spawn otherwise. */
    public Location resolveFirst(Player player) {
        // Falls through to resolve() when no first-join point is stored or its world is not
        // loaded.
        Location first = read("first-join.location");
        return first != null ? first : resolve(player);
    }

    /** True when an explicit first-join point is configured (/firstspawn). */
    public boolean hasFirstSpawn() {
        // Goes through read(), so a stored point whose world is not loaded counts as absent.
        return read("first-join.location") != null;
    }

    private Location read(String path) {
        // Presence is decided by the ".world" key alone; a missing coordinate then defaults, e.g.
        // no x, y or z gives 0.5, 64.0, 0.5 with yaw and pitch 0.
        if (config == null || !config.contains(path + ".world")) {
            return null;
        }
        // Only loaded worlds are found; an unknown name yields null, which callers treat as not
        // configured.
        World world = Bukkit.getWorld(config.getString(path + ".world", ""));
        if (world == null) {
            return null;
        }
        return new Location(
                world,
                config.getDouble(path + ".x", 0.5),
                config.getDouble(path + ".y", 64.0),
                config.getDouble(path + ".z", 0.5),
                (float) config.getDouble(path + ".yaw", 0.0),
                (float) config.getDouble(path + ".pitch", 0.0));
    }

    /**
     * A null location removes the whole section and saves; a location without a world is dropped
     * without saving. Each stored point is saved at once.
     */
    void write(String path, Location location) {
        if (config == null) {
            return;
        }
        if (location == null) {
            config.set(path, null);
            config.save();
            return;
        }
        if (location.getWorld() == null) {
            return;
        }
        config.set(path + ".world", location.getWorld().getName());
        config.set(path + ".x", location.getX());
        config.set(path + ".y", location.getY());
        config.set(path + ".z", location.getZ());
        // Yaw and pitch are floats here and are cast back from doubles in read().
        config.set(path + ".yaw", location.getYaw());
        config.set(path + ".pitch", location.getPitch());
        config.save();
    }

    private void teleport(Player player, Location target) {
        teleport(player, target, null);
    }

    private void teleport(Player player, Location target, Runnable arrived) {
        // The service is looked up on every call, so a teleport service that appears or goes away
        // later is honoured.
        TeleportService teleport = core.serviceOrNull(TeleportService.class);
        if (teleport == null) {
            // Without the service this is a plain async teleport with no warmup or cooldown; the
            // callback runs only when the future completes with true.
            player.teleportAsync(target).thenAccept(ok -> {
                if (Boolean.TRUE.equals(ok) && arrived != null) {
                    arrived.run();
                }
            });
            return;
        }
        // Missing keys give null, which is passed on unchanged to withOverrides.
        Duration warmup = config == null ? null : config.getDuration("teleport.warmup", null);
        Duration cooldown = config == null ? null : config.getDuration("teleport.cooldown", null);
        teleport.teleport(
                player, target, teleport.withOverrides(warmup, cooldown, null, "spawn"), arrived);
    }

    // ---------------- listeners ----------------

    private final class SpawnListener implements Listener {

        @EventHandler(priority = EventPriority.NORMAL)
        public void onJoin(PlayerJoinEvent event) {
            Player player = event.getPlayer();
            if (config == null) {
                return;
            }
            // hasPlayedBefore is false only on a player's first join.
            boolean firstJoin = !player.hasPlayedBefore();
            if (firstJoin) {
                // Returning here keeps a new player from also getting the on-join teleport below.
                core.login().whenAuthenticated(player, () -> firstJoinActions(player));
                return;
            }
            if (config.getBool("on-join.teleport", false)) {
                // Delay the teleport a few ticks so it runs after other join handling.
                core.login()
                        .whenAuthenticated(
                                player,
                                () -> {
                                    // Resolved inside the callback, after authentication, so it
                                    // uses the config at that moment.
                                    Location target = resolve(player);
                                    core.scheduler()
                                            .entityLater(player, () -> player.teleportAsync(target), 5L);
                                });
            }
        }

        private void firstJoinActions(Player player) {
            if (config == null) {
                return;
            }
            // Unlike on-join.teleport, this defaults to true.
            if (config.getBool("first-join.teleport", true)) {
                Location target = resolveFirst(player);
                // Delay the teleport a few ticks so it runs after other join handling.
                core.scheduler().entityLater(player, () -> player.teleportAsync(target), 5L);
            }
            String message = config.getString("first-join.message", null);
            if (message != null && !message.isBlank()) {
                core.messages().sendRaw(player, message, "player", player.getName());
            }
            String broadcast = config.getString("first-join.broadcast", null);
            if (broadcast != null && !broadcast.isBlank()) {
                // The broadcast goes to every online player, the new one included.
                for (Player viewer : Bukkit.getOnlinePlayers()) {
                    core.messages().sendRaw(viewer, broadcast, "player", player.getName());
                }
            }
            for (String command : config.getStringList("first-join.commands")) {
                // Example: "console:/give <player> bread" for Alex becomes "console:/give Alex
                // bread", then "/give Alex bread" once the prefix is cut, then "give Alex bread".
                // The prefix is checked before the slash, so "/console:..." keeps its prefix.
                String parsed = command.replace("<player>", player.getName());
                // Every command runs as console; a `console:` prefix is accepted and stripped.
                if (parsed.startsWith("console:")) {
                    parsed = parsed.substring(8).trim();
                }
                if (parsed.startsWith("/")) {
                    parsed = parsed.substring(1);
                }
                // Copy into an effectively final local so the lambda can capture it.
                String finalCommand = parsed;
                // Ten ticks, so the commands run after the five-tick first-join teleport has been
                // scheduled.
                core.scheduler()
                        .globalLater(() -> Bukkit.dispatchCommand(
                                Bukkit.getConsoleSender(), finalCommand), 10L);
            }
        }

        @EventHandler(priority = EventPriority.NORMAL)
        public void onRespawn(PlayerRespawnEvent event) {
            if (config == null) {
                return;
            }
            // VANILLA leaves the event alone; BED, the default, keeps bed and anchor respawns and
            // otherwise uses resolve(); any other value overrides every respawn. Example: "always"
            // becomes "ALWAYS", matches neither check, and replaces even a bed spawn.
            String mode = config.getString("respawn.mode", "BED").toUpperCase(Locale.ROOT);
            if (mode.equals("VANILLA")) {
                return;
            }
            if (mode.equals("BED") && event.isBedSpawn()) {
                return;
            }
            if (mode.equals("BED") && event.isAnchorSpawn()) {
                return;
            }
            Location target = resolve(event.getPlayer());
            if (target != null) {
                event.setRespawnLocation(target);
            }
        }
    }

    // ---------------- commands ----------------

    static final class SpawnCommand extends ShadowCommand {

        private final SpawnModule module;

        SpawnCommand(ShadowCore core, SpawnModule module) {
            super(core, "spawn");
            this.module = module;
            description("Teleport to spawn");
            permission("shadowessentials.command.spawn");
            playerOnly();
        }

        @Override
        protected void run(CommandCtx ctx) {
            // "info" is checked first, so it wins over a player name given as the argument.
            if (ctx.has(0) && "info".equalsIgnoreCase(ctx.str(0))) {
                Location target = module.resolve(ctx.player());
                ctx.msg("spawn.info", "location", LocationUtil.pretty(target));
                return;
            }
            // Without the .other permission an argument is ignored and the sender is sent to their
            // own spawn.
            if (ctx.has(0) && ctx.sender().hasPermission("shadowessentials.command.spawn.other")) {
                Player target = ctx.onlinePlayer(0);
                // Runs on the target's entity scheduler and resolves the spawn for the target's
                // world; the sender's message goes out at once, not on arrival.
                core.scheduler()
                        .entityNow(target, () -> module.teleport(target, module.resolve(target)));
                ctx.msg("spawn.sent-other", "player", target.getName());
                return;
            }
            Player player = ctx.player();
            // The confirmation is tied to the arrival callback, so it is sent only if the teleport
            // completes.
            module.teleport(player, module.resolve(player), () -> core.messages().send(player, "spawn.teleported"));
        }

        @Override
        protected List<String> complete(CommandCtx ctx, int index, String partial) {
            if (index != 0) {
                return List.of();
            }
            // The list is returned whole; it is not narrowed by the partial text here.
            List<String> options = new ArrayList<>(List.of("info"));
            if (ctx.sender().hasPermission("shadowessentials.command.spawn.other")) {
                Bukkit.getOnlinePlayers().forEach(p -> options.add(p.getName()));
            }
            return options;
        }
    }

    static final class SetFirstSpawnCommand extends ShadowCommand {

        private final SpawnModule module;

        SetFirstSpawnCommand(ShadowCore core, SpawnModule module) {
            super(core, "setfirstspawn");
            this.module = module;
            description("Set where a player lands on their very first join");
            permission("shadowessentials.command.setfirstspawn");
            playerOnly();
            audited();
        }

        @Override
        protected void run(CommandCtx ctx) {
            Player player = ctx.player();
            if (ctx.has(0) && ctx.str(0).equalsIgnoreCase("clear")) {
                // Clearing removes the section, so resolveFirst() falls back to the regular spawn
                // again.
                module.write("first-join.location", null);
                ctx.msg("spawn.first-cleared");
                return;
            }
            // The exact position with yaw and pitch is stored; the message shows block coordinates
            // only.
            module.write("first-join.location", player.getLocation());
            ctx.msg(
                    "spawn.first-set",
                    "world",
                    player.getWorld().getName(),
                    "x",
                    String.valueOf(player.getLocation().getBlockX()),
                    "y",
                    String.valueOf(player.getLocation().getBlockY()),
                    "z",
                    String.valueOf(player.getLocation().getBlockZ()));
        }

        @Override
        protected List<String> complete(CommandCtx ctx, int index, String partial) {
            return index == 0 ? List.of("clear") : List.of();
        }
    }

    static final class FirstSpawnCommand extends ShadowCommand {

        private final SpawnModule module;

        FirstSpawnCommand(ShadowCore core, SpawnModule module) {
            super(core, "firstspawn");
            this.module = module;
            description("Teleport to the first-join spawn");
            permission("shadowessentials.command.firstspawn");
            playerOnly();
        }

        @Override
        protected void run(CommandCtx ctx) {
            Player player = ctx.player();
            // Checked first so that resolveFirst() cannot silently fall back to the regular spawn
            // for this command.
            if (!module.hasFirstSpawn()) {
                ctx.msg("spawn.first-none");
                return;
            }
            Location target = module.resolveFirst(player);
            // Teleports directly, not through the teleport helper, so no warmup or cooldown
            // applies; the message is sent at once.
            player.teleportAsync(target);
            ctx.msg(
                    "spawn.first-teleported",
                    "world",
                    target.getWorld().getName(),
                    "x",
                    String.valueOf(target.getBlockX()),
                    "y",
                    String.valueOf(target.getBlockY()),
                    "z",
                    String.valueOf(target.getBlockZ()));
        }
    }

    static final class SetSpawnCommand extends ShadowCommand {

        private final SpawnModule module;

        SetSpawnCommand(ShadowCore core, SpawnModule module) {
            super(core, "setspawn");
            this.module = module;
            description("Set the server spawn at your position");
            permission("shadowessentials.command.setspawn");
            playerOnly();
            audited();
        }

        @Override
        protected void run(CommandCtx ctx) {
            Player player = ctx.player();
            // Only an exact "--world" (any case) as first argument selects the per-world path; any
            // other argument sets "main".
            boolean perWorld = ctx.has(0) && ctx.str(0).equalsIgnoreCase("--world");
            // Per-world entries written here are read by resolve() only while per-world.enabled is
            // true.
            String path =
                    perWorld ? "per-world.worlds." + player.getWorld().getName() : "main";
            module.write(path, player.getLocation());
            ctx.msg(perWorld ? "spawn.set-world" : "spawn.set", "world", player.getWorld().getName());
        }

        @Override
        protected List<String> complete(CommandCtx ctx, int index, String partial) {
            return index == 0 ? List.of("--world") : List.of();
        }
    }
}
