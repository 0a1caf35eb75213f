/*
 * Turns a jump or the start of a sneak into a ride between blocks of one level in the same column.
 * The listener hands the player's position to ride. That method finds the level of the block
 * underfoot and runs the cheap checks: game mode, world, permission and cooldown. It then searches
 * the column with ElevatorSearch and, once a landing passes the protection checks, sets the
 * cooldown and schedules the teleport a tick later. The teleport runs asynchronously, and its
 * result comes back on the player's scheduler in arrived, which resets fall damage, records the
 * back location and plays effects. Settings are one volatile snapshot swapped whole on enable and
 * reload, and each ride copies it once.
 */
package net.lorletix.essentials.module.elevator;

import com.destroystokyo.paper.event.player.PlayerJumpEvent;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;
import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.config.ConfigFile;
import net.lorletix.essentials.core.module.ModuleContext;
import net.lorletix.essentials.core.util.LocationUtil;
import net.lorletix.essentials.module.teleport.TeleportService;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;

/**
 * Rides players between blocks of the same elevator level stacked in one
 * column: jumping goes up, sneaking goes down. Each level sets its blocks,
 * reach and permission in modules/elevator.yml.
 */
public final class ElevatorModule implements net.lorletix.essentials.core.module.Module {

    /**
     * Needed for any ride, and checked again by the listing command.
     */
    static final String PERM_USE = "shadowessentials.elevator.use";
    /**
     * Skips only the teleport-rule and build checks in denial, not the cooldown or a level's own
     * permission.
     */
    static final String PERM_BYPASS = "shadowessentials.elevator.bypass";

    private static final String COOLDOWN_KEY = "elevator";
    /**
     * Window in which the same notice key is not repeated to a player.
     */
    private static final long NOTICE_MILLIS = 2000L;

    /**
     * Fade in 100 ms, stay 1.5 s, fade out 300 ms.
     */
    private static final Title.Times TITLE_TIMES =
            Title.Times.times(Duration.ofMillis(100), Duration.ofMillis(1500), Duration.ofMillis(300));

    /** What the notice last said to whom, for the anti-spam window. */
    private record Notice(String key, long at) {
    }

    private ShadowCore core;
    private ElevatorGuard guard;
    /**
     * Volatile so a snapshot written by read is seen by threads that run rides and commands
     * afterwards.
     */
    private volatile ElevatorSettings settings = ElevatorSettings.off();
    /**
     * Keeps only the latest notice per player; an entry is removed on quit and all entries are
     * cleared on disable.
     */
    private final Map<UUID, Notice> lastNotice = new ConcurrentHashMap<>();

    @Override
    public String id() {
        return "elevator";
    }

    @Override
    public List<String> dependsOn() {
        return List.of("core");
    }

    @Override
    public void onEnable(ModuleContext ctx) {
        this.core = ctx.core();
        this.guard = new ElevatorGuard(core.buildProbe());
        // read logs through core, so core must be assigned before this call.
        read(ctx.config());

        ctx.listener(new Rider());
        ctx.command("elevator", new ElevatorCommand(core, this));
    }

    @Override
    public void onReload(ModuleContext ctx) {
        read(ctx.config());
        // guard is null if onEnable never ran, so the clear is guarded.
        if (guard != null) guard.clear();
    }

    @Override
    public void onDisable() {
        lastNotice.clear();
        if (guard != null) guard.clear();
    }

    ElevatorSettings settings() {
        return settings;
    }

    private void read(ConfigFile file) {
        // standable is the solid test, so a configured block that nobody can stand on is skipped
        // with a warning.
        ElevatorSettings read = ElevatorSettings.read(file, ElevatorModule::standable);
        this.settings = read;
        for (String warning : read.warnings()) core.logger().warning(warning);
        if (!read.levels().isEmpty()) {
            core.logger().info("Elevators: " + read.levels().size() + " level(s).");
        }
    }

    private static boolean standable(Material material) {
        // isBlock rules out item-only materials before isSolid is asked.
        return material.isBlock() && material.isSolid();
    }

    /** May this player ride this level at all? */
    boolean canRide(Player player, ElevatorLevels.Level level) {
        // A locked level needs both nodes; an open one needs only the use permission.
        return player.hasPermission(PERM_USE) && (level.open() || player.hasPermission(level.permission()));
    }

    // ---- The ride ---------------------------------------------------------

    private void ride(Player player, Location from, ElevatorSearch.Direction direction) {
        // One snapshot for the whole ride, so a reload midway cannot mix two configs.
        ElevatorSettings s = settings;
        ElevatorLevels levels = s.levels();
        if (levels.isEmpty() || from == null || from.getWorld() == null) return;

        World world = from.getWorld();
        int x = from.getBlockX();
        int z = from.getBlockZ();
        // The block just under the player's feet.
        int feet = (int) Math.floor(from.getY() - 0.1);
        // The world's max height is exclusive, so feet equal to it is outside the world.
        if (feet < world.getMinHeight() || feet >= world.getMaxHeight()) return;
        ElevatorLevels.Level level = levels.of(world.getBlockAt(x, feet, z).getType());
        if (level == null) return;

        if (player.getGameMode() == GameMode.SPECTATOR
                || player.isFlying()
                || player.isGliding()
                || player.isInsideVehicle()) return;
        if (s.disabledIn(world.getName())) return;

        if (!player.hasPermission(PERM_USE)) return;
        UUID uuid = player.getUniqueId();
        // The cooldown is checked before the column search, so a held jump or repeated sneak does
        // no scanning.
        if (core.cooldowns().isOnCooldown(COOLDOWN_KEY, uuid)) return;

        // The nearest block of this level in the chosen direction with room above it.
        ElevatorSearch.Result result = ElevatorSearch.find(feet, direction, level.maxDistance(),
                world.getMinHeight(), world.getMaxHeight(),
                y -> levels.of(world.getBlockAt(x, y, z).getType()) == level,
                y -> roomFor(world.getBlockAt(x, y, z)));

        boolean up = direction == ElevatorSearch.Direction.UP;

        // A locked level only complains when the ride could have gone somewhere.
        if (!level.open() && !player.hasPermission(level.permission())) {
            if (result.outcome() != ElevatorSearch.Outcome.NONE) {
                notice(player, s, "elevator.no-permission", "level", level.id());
            }
            // Returns even when a landing was found, so a locked level never moves a rider who
            // lacks its permission.
            return;
        }

        switch (result.outcome()) {
            case NONE -> {
                // NONE reports the level's reach so the player knows how far was searched.
                notice(player, s, up ? "elevator.none-up" : "elevator.none-down",
                        "distance", String.valueOf(level.maxDistance()));
                return;
            }
            case BLOCKED -> {
                notice(player, s, up ? "elevator.blocked-up" : "elevator.blocked-down");
                return;
            }
            // FOUND falls through to the teleport.
            default -> { }
        }

        Block destination = world.getBlockAt(x, result.y(), z);
        // Level blocks are always solid, so the landing sits on the block's top surface.
        double y = landingHeight(destination);
        // Either centred on the block or at the player's own x and z.
        Location target = s.centerPlayer()
                ? new Location(world, x + 0.5, y, z + 0.5,
                from.getYaw(), from.getPitch())
                : new Location(world, from.getX(), y, from.getZ(),
                from.getYaw(), from.getPitch());

        // Without bypass, the teleport rules and build check may still refuse the ride.
        if (!player.hasPermission(PERM_BYPASS)) {
            String denial = denial(player, s, from, target);
            if (denial != null) {
                notice(player, s, denial);
                return;
            }
        }

        // The cooldown starts before the teleport, so a teleport that later fails still uses it
        // up.
        core.cooldowns().set(COOLDOWN_KEY, uuid, s.cooldown());
        // A copy keeps the departure point fixed for the back location even if the original object
        // changes later.
        Location departure = from.clone();
        // The teleport happens one tick later.
        core.scheduler().entityLater(player,
                () -> move(player, s, departure, target), 1L);
    }

    private void move(Player player, ElevatorSettings s, Location departure, Location target) {
        // The player may have left during the one-tick delay.
        if (!player.isOnline()) return;
        // The outcome is handled back on the player's scheduler.
        player.teleportAsync(target, PlayerTeleportEvent.TeleportCause.PLUGIN)
                .whenComplete((ok, error) -> core.scheduler().entityNow(player, () ->
                        arrived(player, s, departure, target, Boolean.TRUE.equals(ok), error)));
    }

    /** Arrival side of the ride, run once the teleport has finished. */
    private void arrived(Player player, ElevatorSettings s, Location departure, Location target,
                         boolean ok, Throwable error) {
        if (!player.isOnline()) return;
        // A false result and an exception both end in the failed notice; only an exception is
        // logged.
        if (!ok) {
            if (error != null) {
                core.logger().warning("Elevator ride of " + player.getName() + " failed: " + error);
            }
            notice(player, s, "elevator.failed");
            return;
        }
        // Clears fall distance built up before the ride, so landing does not cause fall damage.
        player.setFallDistance(0);
        // The back location is pushed only when the teleport module's service is present.
        if (s.recordBack()) {
            TeleportService teleport = core.serviceOrNull(TeleportService.class);
            if (teleport != null) teleport.pushBack(player, departure);
        }
        if (s.sound() != null) player.playSound(target, s.sound(), s.volume(), s.pitch());
        // A failed particle spawn must not break the ride.
        if (s.particle() != null && s.particleCount() > 0 && target.getWorld() != null) {
            // Particles start one block above the landing point, around the player's body.
            try {
                target.getWorld().spawnParticle(s.particle(),
                        target.clone().add(0, 1, 0), s.particleCount(),
                        0.3, 0.6, 0.3, 0.05);
            } catch (RuntimeException ignored) { }
        }
    }

    /**
     * The message key refusing this ride, or null to proceed. The teleport
     * service's rules are asked first, then the build check when protection
     * is BUILD.
     */
    private String denial(Player player, ElevatorSettings s, Location from, Location target) {
        // With protection NONE, neither the teleport rules nor the build check are asked.
        if (s.protection() == ElevatorSettings.Protection.NONE) return null;
        TeleportService teleport = core.serviceOrNull(TeleportService.class);
        if (teleport != null) {
            // The teleport service's own message key is returned unchanged and sent as the notice.
            String local = teleport.denial(player, from, target);
            if (local != null) return local;
        }
        // Any protection other than NONE or BUILD uses only the teleport service's rules.
        if (s.protection() == ElevatorSettings.Protection.BUILD
                && !guard.canBuild(player, target)) {
            return "elevator.protected";
        }
        return null;
    }

    /** A block the player can stand in: passable and not harmful. */
    private static boolean roomFor(Block block) {
        // The landing needs two such blocks above the pad, per ElevatorSearch.
        return block.isPassable() && !LocationUtil.isHarmful(block.getType());
    }

    private static double landingHeight(Block button) {
        // Land on top of the block's shape, or one above the block when the
        // shape's top is not within the block.
        double top = button.getBoundingBox().getMaxY();
        // For a pad at y 10, a bottom slab's top of 10.5 gives 10.5, a full block's 11 gives 11,
        // and a fence's 11.5 exceeds the block, so it gives 11.
        return top > button.getY() && top <= button.getY() + 1
                ? top
                : button.getY() + 1;
    }

    /** Sends a notice, at most once per NOTICE_MILLIS for the same key. */
    private void notice(Player player, ElevatorSettings s, String key, Object... placeholders) {
        // The NONE channel sends nothing and records nothing in lastNotice.
        if (s.channel() == ElevatorSettings.Channel.NONE) return;
        long now = System.currentTimeMillis();
        Notice last = lastNotice.get(player.getUniqueId());
        // A different key is sent right away.
        if (last != null && last.key().equals(key) && now - last.at() < NOTICE_MILLIS) return;
        // The notice is recorded before rendering, so even a blank message starts the window.
        lastNotice.put(player.getUniqueId(), new Notice(key, now));

        Component message = core.messages().render(player, key, placeholders);
        // A message whose text renders blank is not sent, so emptying a message's text silences
        // it.
        if (core.messages().plain(message).isBlank()) return;
        switch (s.channel()) {
            case CHAT -> player.sendMessage(message);
            case TITLE -> player.showTitle(Title.title(message, Component.empty(), TITLE_TIMES));
            case SUBTITLE -> player.showTitle(Title.title(
                    Component.empty(), message, TITLE_TIMES));
            // Channels not listed above go to the action bar.
            default -> player.sendActionBar(message);
        }
    }

    private final class Rider implements Listener {

        /**
         * HIGH priority with ignoreCancelled, so a jump another listener has already cancelled
         * does not ride.
         */
        @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
        public void onJump(PlayerJumpEvent event) {
            ElevatorModule.this.ride(event.getPlayer(), event.getFrom(), ElevatorSearch.Direction.UP);
        }

        /** Only the start of sneaking, and only on the ground. */
        @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
        public void onSneak(PlayerToggleSneakEvent event) {
            // Releasing sneak fires this event too, and only pressing should ride down.
            if (!event.isSneaking()) return;
            Player player = event.getPlayer();
            if (!player.isOnGround()) return;
            ElevatorModule.this.ride(player, player.getLocation(), ElevatorSearch.Direction.DOWN);
        }

        @EventHandler
        public void onQuit(PlayerQuitEvent event) {
            UUID uuid = event.getPlayer().getUniqueId();
            lastNotice.remove(uuid);
            // Lets the build probe drop anything it holds for this player.
            guard.forget(uuid);
        }
    }
}
