package net.lorletix.essentials.module.portal;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.action.Conditions;
import net.lorletix.essentials.core.config.ConfigFile;
import net.lorletix.essentials.core.module.ModuleContext;
import net.lorletix.essentials.core.text.MessageService;
import net.lorletix.essentials.core.util.TimeUtil;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Portals — regions that run actions when a player walks into them.
 *
 * <p>Each portal is a cuboid, optionally narrowed to a set of cells, with optional effects: an <b>ambient</b>
 * particle shimmer while a player is near, a <b>burst</b> of sound, particles and title on entry, and a <b>mirror</b>
 * showing the destination.
 *
 * <p>Entry is detected through {@code PlayerMoveEvent}, at the moment the player's block position changes. Vanilla
 * portal travel that starts inside one of these portals is cancelled.
 *
 * <h2>Settings</h2>
 * <ul>
 *     <li>{@code safety.grace} (default {@code 1s}) — the guard's grace time after a portal fires.</li>
 *     <li>{@code safety.max-per-10s} (default 20, 1–200) — how many portal triggers a player may cause in ten
 *         seconds before further ones are refused, e.g. with two portals that lead into each other.</li>
 * </ul>
 */
public final class PortalModule implements net.lorletix.essentials.core.module.Module {

    /**
     * One portal.
     *
     * <p>{@code cells} is the shape itself: the packed blocks the region actually contains. Null means the whole region.
     *
     * @param minX min X
     * @param minY min Y
     * @param minZ min Z
     * @param maxX max X (inclusive)
     * @param maxY max Y (inclusive)
     * @param maxZ max Z (inclusive)
     * @param actions actions to run
     * @param permission {@code null} if none
     * @param deniedMessage sent when the permission is missing
     * @param cooldown {@code null} if none
     * @param cost {@code null} or zero if free
     * @param requiredVip {@code null} if anyone
     * @param requiredPlaytime {@code null} if anyone
     * @param triggerBlock {@code null} to fire anywhere in the region
     * @param sound {@code null} for silence
     * @param volume sound volume
     * @param pitch sound pitch
     * @param particle {@code null} for none
     * @param particleCount {@code 0} for none
     * @param title {@code null} for no title
     * @param cells packed block coordinates of the shape, or {@code null}
     * @param facing the way the front points
     * @param fillBlock the portal's fill block, or {@code null}
     * @param ambientParticle {@code null} for a portal that does not shimmer
     * @param ambientCount particles per beat
     * @param ambientDistance how near a player has to be before it starts
     * @param ambientInterval ticks between beats
     * @param mirror the portal&#39;s mirror settings, or {@code Settings.OFF}
     */
    record Portal(
            String id,
            String world,
            int minX, int minY, int minZ,
            int maxX, int maxY, int maxZ,
            List<String> actions,
            String permission,
            String deniedMessage,
            Duration cooldown,
            BigDecimal cost,
            String requiredVip,
            Duration requiredPlaytime,
            Material triggerBlock,
            Sound sound,
            float volume,
            float pitch,
            Particle particle,
            int particleCount,
            String title,
            java.util.Set<Long> cells,
            org.bukkit.block.BlockFace facing,
            Material fillBlock,
            Particle ambientParticle,
            int ambientCount,
            int ambientDistance,
            int ambientInterval,
            PortalMirror.Settings mirror
    ) {

        /**
         * Whether a location stands inside this portal: inside the region and, if the portal has a shape, on one of
         * its cells.
         *
         * @param location where
         * @return whether inside
         */
        boolean contains(Location location) {
            return contains(location.getBlockX(), location.getBlockY(), location.getBlockZ());
        }

        boolean contains(int x, int y, int z) {
            if (x < minX || x > maxX || y < minY || y > maxY || z < minZ || z > maxZ) return false;
            // Cells are only looked up after the bounds check, so a cell listed outside the cuboid
            // can never match.
            return cells == null || cells.contains(PortalShapes.pack(x, y, z));
        }

        /**
         * Every block the portal occupies.
         *
         * @return the cells
         */
        List<Long> allCells() {
            // Returns a copy, so callers can index into it or change it without touching the
            // portal's own set.
            if (cells != null) return new ArrayList<>(cells);
            List<Long> out = new ArrayList<>();
            // For a region without a shape this makes one entry per block, so a 10×10×10 cuboid
            // gives 1000 packed keys.
            for (int x = minX; x <= maxX; x++)
                for (int y = minY; y <= maxY; y++)
                    for (int z = minZ; z <= maxZ; z++) out.add(PortalShapes.pack(x, y, z));
            return out;
        }

        /**
         * The centre of the region's floor, used for the ambient range check and as a fallback landing spot.
         *
         * @return the centre
         */
        Location centre() {
            World bukkitWorld = Bukkit.getWorld(world);
            // Adds 0.5 so the point lands in the middle of a block and not on its corner. A region
            // from X 0 to 3 gives 2.0. Y is the floor, minY, and the world is null if it is not
            // loaded.
            return new Location(bukkitWorld, (minX + maxX) / 2.0 + 0.5, minY, (minZ + maxZ) / 2.0 + 0.5);
        }
    }

    private ShadowCore core;
    private PortalService service;
    private PortalMirror mirror;
    private PortalBuilder builder;
    private final PortalGuard guard = new PortalGuard();

    /** Accumulated ambient-tick time per portal id. */
    private final java.util.Map<String, Long> ambientClock = new java.util.HashMap<>();

    @Override
    public String id() {
        return "portal";
    }

    @Override
    public List<String> dependsOn() {
        return List.of("core");
    }

    @Override
    public void onEnable(ModuleContext context) {
        core = context.core();
        service = new PortalService(core);
        service.module(this);
        service.load(context.config());
        readSafety(context.config());
        context.publish(PortalService.class, service);

        mirror = new PortalMirror(core, service);
        builder = new PortalBuilder();
        context.listener(new MoveWatcher());
        if (!service.isEmpty()) core.logger().info("Portals loaded: " + service.count());
        context.listener(new VanillaTravel());
        context.listener(service.wandListener());
        context.listener(builder);
        context.listener(new QuitWatcher());

        context.command("portal", new PortalCommand(core, service, builder, this, context.menu("portals")));

        // Mirror repaint and ambient particles every 5 ticks, after a 40-tick delay.
        context.timer(this::tick, 40L, 5L);

        // Clear leftover mirror entities once the worlds are up.
        core.scheduler().globalLater(() -> {
            int gone = mirror.cleanupOrphans();
            if (gone > 0) core.logger().info("Removed " + gone + " leftover portal mirror entities.");
        }, 40L);
    }

    /**
     * Reads the transit-safety settings out of the config. Called on enable and on every reload.
     *
     * @param config the config
     */
    private void readSafety(net.lorletix.essentials.core.config.ConfigFile config) {
        if (config == null) return;
        // Grace is passed in milliseconds. The rate is clamped to 1–200, and the default is 20 per
        // ten seconds.
        guard.configure(
                config.getDuration("safety.grace", java.time.Duration.ofSeconds(1)).toMillis(),
                config.getInt("safety.max-per-10s", 20, 1, 200));
    }

    @Override
    public void onReload(ModuleContext context) {
        // Old mirrors are cleared before the portals are reloaded, so none is left pointing at a
        // portal that was removed.
        if (mirror != null) mirror.clearAll();
        service.load(context.config());
        readSafety(context.config());
    }

    @Override
    public void onDisable() {
        if (mirror != null) mirror.clearAll();
    }

    /**
     * The running mirror.
     *
     * @return the mirror
     */
    PortalMirror mirror() {
        return mirror;
    }

    /**
     * One mirror repaint, plus the ambient shimmer. Runs every five ticks.
     */
    private void tick() {
        // An exception is reported here and not thrown, so one bad portal does not stop the
        // repeating timer.
        try {
            mirror.tick();
            ambient();
        } catch (Exception e) {
            core.errors().report(e, "portal tick");
        }
    }

    /**
     * Spawns ambient particles on random cells of each portal once its interval has passed, but only while a player
     * is within its ambient distance.
     */
    private void ambient() {
        for (Portal portal : service.all().values()) {
            if (portal.ambientParticle() == null || portal.ambientCount() <= 0) continue;
            // Each call adds the five ticks of one timer period. For example, an interval of 12
            // fires on the third call, at 15 ticks, and then the clock goes back to zero.
            long elapsed = ambientClock.merge(portal.id(), 5L, Long::sum);
            // An interval below 5 could never fire more often than the timer runs, so it is raised
            // to one period.
            if (elapsed < Math.max(5, portal.ambientInterval())) continue;
            ambientClock.put(portal.id(), 0L);

            World world = Bukkit.getWorld(portal.world());
            if (world == null) continue;
            Location centre = portal.centre();
            // Compares squared distances so no square root is needed. A distance of 24 gives a
            // range of 576.
            double range = (double) portal.ambientDistance() * portal.ambientDistance();
            boolean near = false;
            for (Player player : world.getPlayers()) {
                if (player.getLocation().distanceSquared(centre) <= range) { near = true; break; }
            }
            if (!near) continue;

            List<Long> cells = portal.allCells();
            // An empty shape set was turned into null at load time, but this keeps nextInt from
            // being called with zero.
            if (cells.isEmpty()) continue;
            var random = java.util.concurrent.ThreadLocalRandom.current();
            for (int i = 0; i < portal.ambientCount(); i++) {
                // Cells are picked with replacement, so the same cell can shimmer several times in
                // one beat.
                long cell = cells.get(random.nextInt(cells.size()));
                world.spawnParticle(portal.ambientParticle(),
                        PortalShapes.x(cell) + random.nextDouble(),
                        PortalShapes.y(cell) + random.nextDouble(),
                        PortalShapes.z(cell) + random.nextDouble(), 1, 0, 0, 0, 0);
            }
        }
    }

    private final class QuitWatcher implements Listener {
        @EventHandler
        public void onQuit(PlayerQuitEvent event) {
            // Drops the per-player state kept by the mirror and the guard, so none of it lingers
            // after the player quits.
            mirror.forget(event.getPlayer());
            guard.forget(event.getPlayer().getUniqueId());
        }
    }

    /**
     * Cancels vanilla portal travel that starts inside one of our portals, so the portal's own actions decide where
     * the player goes.
     */
    private final class VanillaTravel implements Listener {
        @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
        public void onPortal(PlayerPortalEvent event) {
            if (service.isEmpty()) return;
            // Any vanilla portal event whose starting point lies inside one of these portals is
            // cancelled, whatever portal block caused it.
            if (service.at(event.getFrom()) != null) event.setCancelled(true);
        }
    }

    /**
     * Watches where players are standing and fires a portal when a player moves into it.
     */
    private final class MoveWatcher implements Listener {
        /**
         * Runs at MONITOR and skips cancelled moves, so it only reacts to moves that actually went
         * through.
         */
        @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
        public void onMove(PlayerMoveEvent event) {
            if (service.isEmpty()) return;
            // Compare whole blocks: looking around must never read as walking into a portal.
            Location from = event.getFrom();
            Location to = event.getTo();
            // Head turns and moves inside a single block end here, before any portal lookup.
            if (from.getBlockX() == to.getBlockX() && from.getBlockY() == to.getBlockY()
                    && from.getBlockZ() == to.getBlockZ()) return;

            Player player = event.getPlayer();
            if (player.isDead()) return;
            // Checked before the portal lookup, so a muted player cannot even start an entry.
            if (guard.muted(player.getUniqueId())) return;

            Portal portal = service.at(to);
            if (portal == null) return;

            // Moving within the same portal is not a new entry.
            if (service.at(from) == portal) return;

            enter(player, portal, to);
        }
    }

    /**
     * Checks a portal's trigger block, permission, requirements, cooldown, rate limit and cost, then fires it.
     *
     * @param player who
     * @param portal which
     * @param where where they are standing
     */
    private void enter(Player player, Portal portal, Location where) {
        // A specific block asked for: walking across the region is not the same as standing on the trigger.
        if (portal.triggerBlock() != null && where.getBlock().getType() != portal.triggerBlock()) return;

        if (portal.permission() != null && !portal.permission().isBlank()
                && !player.hasPermission(portal.permission())) {
            if (portal.deniedMessage() != null && !portal.deniedMessage().isBlank()) {
                core.messages().sendRaw(player, portal.deniedMessage());
            }
            return;
        }

        // Access requirements are checked through the same conditions the actions use.
        if (portal.requiredVip() != null && !portal.requiredVip().isBlank()
                && !Conditions.test(core, player, "has-vip:" + portal.requiredVip())) {
            core.messages().send(player, "portal.need-vip", "tier", portal.requiredVip());
            return;
        }
        if (portal.requiredPlaytime() != null && !portal.requiredPlaytime().isZero()
                && !Conditions.test(core, player, "playtime:" + TimeUtil.format(portal.requiredPlaytime()))) {
            core.messages().send(player, "portal.need-playtime", "time", TimeUtil.format(portal.requiredPlaytime()));
            return;
        }

        String cooldownKey = "portal." + portal.id();
        boolean timed = portal.cooldown() != null && !portal.cooldown().isZero();
        // The cooldown is checked before the rate limit and the payment, and it is refused without
        // a message.
        if (timed && core.cooldowns().isOnCooldown(cooldownKey, player.getUniqueId())) return;

        // Refuse and log when a player triggers portals too often, e.g. two portals that lead into each other.
        if (guard.tooFast(player.getUniqueId())) {
            core.logger().warning("Player " + player.getName() + " triggered portals far too often; portal '"
                    + portal.id() + "' was refused. Check for two portals that lead into each other.");
            return;
        }

        BigDecimal cost = portal.cost();
        // Costs that are zero, negative or treated as free by the economy skip the payment path
        // entirely.
        if (cost != null && cost.signum() > 0 && !core.economy().isFree(cost)) {
            // One withdrawal per player at a time; the portal fires once the payment succeeds.
            if (guard.isPaying(player.getUniqueId())) return;
            guard.paymentStarted(player.getUniqueId());

            core.economy().withdraw(player.getUniqueId(), cost, "portal:" + portal.id())
                    .thenAccept(result -> core.scheduler().entity(player, () -> {
                        guard.paymentFinished(player.getUniqueId());
                        if (!result.ok()) {
                            core.messages().send(player, "economy.not-enough", "amount", core.economy().format(cost, core.messages().localeOf(player)));
                            return;
                        }
                        // The cooldown is only set after a successful payment, so a failed payment
                        // costs no cooldown.
                        if (timed) core.cooldowns().set(cooldownKey, player.getUniqueId(), portal.cooldown());
                        fire(player, portal);
                    }));
            return;
        }

        if (timed) core.cooldowns().set(cooldownKey, player.getUniqueId(), portal.cooldown());
        fire(player, portal);
    }

    /**
     * Plays the portal's entry effects, then runs its actions.
     *
     * @param player who
     * @param portal which
     */
    private void fire(Player player, Portal portal) {
        // Recorded before any effects or travel, so the guard's grace starts even if an action
        // throws.
        guard.triggered(player.getUniqueId());
        if (portal.sound() != null) player.playSound(player.getLocation(), portal.sound(), portal.volume(), portal.pitch());
        if (portal.particle() != null && portal.particleCount() > 0) {
            player.getWorld().spawnParticle(portal.particle(), player.getLocation().add(0, 1, 0), portal.particleCount(), 0.4, 0.8, 0.4, 0.02);
        }
        if (portal.title() != null && !portal.title().isBlank()) {
            player.showTitle(net.kyori.adventure.title.Title.title(core.messages().parse(portal.title()), Component.empty()));
        }

        // Route `portal:<id>` actions to another portal's doorstep, and leave the rest for the core.
        List<String> rest = new ArrayList<>();
        for (String action : portal.actions()) {
            // The prefix check ignores case, and the target id is trimmed. Portal travel runs
            // right away and in list order, while all other actions run together after this loop.
            if (action.toLowerCase(java.util.Locale.ROOT).startsWith("portal:")) travel(player, action.substring("portal:".length()).trim());
            else rest.add(action);
        }
        if (!rest.isEmpty()) core.actions().run(player, rest);
    }

    /**
     * Where somebody appears when they travel TO a portal.
     *
     * <p>With a frame, 1.5 blocks off the centre of the frame's plane, turned the way the portal faces. Without one,
     * on top of the region's centre.
     *
     * @param target the destination
     * @return the landing spot, or {@code null} if the destination&#39;s world is not loaded
     */
    Location doorstep(Portal target) {
        World world = Bukkit.getWorld(target.world());
        if (world == null) return null;
        PortalMirror.Frame frame = PortalMirror.Frame.of(target);
        if (frame == null) {
            // No frame: land on top of the region's centre.
            Location top = target.centre();
            // Lands the player one block above the top of the region so they are not placed inside
            // it.
            top.setY(target.maxY() + 1);
            return top;
        }

        // 1.5 blocks out along the frame's local depth axis, which the method comment describes as
        // the way the portal faces.
        Location out = frame.world(0, 0, -1.5);
        // A portal without a facing is treated as facing south, which matches the default that
        // read picks.
        org.bukkit.block.BlockFace facing = target.facing() == null ? org.bukkit.block.BlockFace.SOUTH : target.facing();
        out.setYaw(yawOf(facing));
        out.setPitch(0);
        return out;
    }

    /**
     * Sends a player to another of our portals. A missing target is logged and nothing happens.
     *
     * @param player who
     * @param targetId the portal they are going to
     */
    private void travel(Player player, String targetId) {
        // Ids are stored in lower case, so the lookup is lowercased too.
        Portal target = service.all().get(targetId.toLowerCase(java.util.Locale.ROOT));
        if (target == null) {
            core.logger().warning("Portal action 'portal:" + targetId + "': no portal with that id.");
            return;
        }
        Location doorstep = doorstep(target);
        if (doorstep == null) return;
        // The call is asynchronous and its result is not checked.
        player.teleportAsync(doorstep);
    }

    /**
     * The Minecraft yaw that looks along a horizontal face.
     *
     * @param facing the face
     * @return the yaw
     */
    static float yawOf(org.bukkit.block.BlockFace facing) {
        return switch (facing) {
            // Bukkit yaw: 0 looks south (+Z), 90 west, 180 north and -90 east. Faces that are not
            // horizontal fall back to south.
            case EAST -> -90f;
            case SOUTH -> 0f;
            case WEST -> 90f;
            case NORTH -> 180f;
            default -> 0f;
        };
    }

    // ---- loading ----------------------------------------------------------------------------------------

    static Map<String, Portal> read(ShadowCore core, ConfigFile config) {
        Map<String, Portal> portals = new LinkedHashMap<>();
        if (config == null) return portals;
        ConfigurationSection root = config.section("portals");
        if (root == null) return portals;

        for (String id : root.getKeys(false)) {
            ConfigurationSection section = root.getConfigurationSection(id);
            if (section == null) continue;

            String world = section.getString("world");
            if (world == null || world.isBlank()) {
                core.logger().warning("Portal " + id + " has no world; skipped.");
                continue;
            }
            int x1 = section.getInt("corner1.x"), y1 = section.getInt("corner1.y"), z1 = section.getInt("corner1.z");
            int x2 = section.getInt("corner2.x"), y2 = section.getInt("corner2.y"), z2 = section.getInt("corner2.z");

            List<String> actions = section.getStringList("actions");
            if (actions.isEmpty()) {
                core.logger().warning("Portal " + id + " has no actions; skipped.");
                continue;
            }

            // No cells means the whole cuboid.
            java.util.Set<Long> cells = null;
            List<String> rawCells = section.getStringList("cells");
            if (!rawCells.isEmpty()) {
                cells = new java.util.HashSet<>();
                for (String raw : rawCells) {
                    Long parsed = PortalShapes.parse(raw);
                    if (parsed != null) cells.add(parsed);
                }
                // A cells list in which no entry parses becomes null, which makes the portal the
                // full cuboid and not a shape that contains nothing.
                if (cells.isEmpty()) cells = null;
            }

            // Accept the corners in either order.
            int minX = Math.min(x1, x2), maxX = Math.max(x1, x2);
            int minZ = Math.min(z1, z2), maxZ = Math.max(z1, z2);
            int minY = Math.min(y1, y2), maxY = Math.max(y1, y2);

            // Default facing from the region's flat axis: EAST if one block thick in X, SOUTH if in Z, UP if flat in Y.
            int spanX = maxX - minX + 1, spanZ = maxZ - minZ + 1, spanY = maxY - minY + 1;
            // A region one block thick in X faces east. The X check comes first, so a 1×1×N column
            // also faces east. A cube with no thin axis faces south.
            org.bukkit.block.BlockFace planeFacing = spanX == 1 ? org.bukkit.block.BlockFace.EAST
                    : spanZ == 1 ? org.bukkit.block.BlockFace.SOUTH
                    : spanY == 1 ? org.bukkit.block.BlockFace.UP : org.bukkit.block.BlockFace.SOUTH;
            ConfigurationSection ambient = section.getConfigurationSection("effects.ambient");
            ConfigurationSection mirrorSection = section.getConfigurationSection("mirror");
            // Each mirror value is clamped into a fixed range, so a distance of 500 becomes 128
            // and a depth of 0 becomes 2.
            PortalMirror.Settings mirrorSettings = mirrorSection == null ? PortalMirror.Settings.OFF : new PortalMirror.Settings(
                    mirrorSection.getBoolean("enabled", false),
                    mirrorSection.getString("target"),
                    Math.max(4, Math.min(128, mirrorSection.getInt("distance", 24))),
                    Math.max(2, Math.min(48, mirrorSection.getInt("depth", 12))),
                    Math.max(10, Math.min(1200, mirrorSection.getInt("refresh-ticks", 40))),
                    Math.max(64, Math.min(32768, mirrorSection.getInt("max-blocks", 4096))),
                    mirrorSection.getBoolean("show-players", true));
            // The key and the id are lowercased, so two sections whose names differ only in case
            // overwrite each other, and the later one wins.
            portals.put(id.toLowerCase(java.util.Locale.ROOT), new Portal(
                    id.toLowerCase(java.util.Locale.ROOT), world,
                    minX, minY, minZ, maxX, maxY, maxZ,
                    actions,
                    section.getString("permission"),
                    section.getString("denied-message"),
                    parseDuration(section.getString("cooldown")),
                    parseAmount(section.getString("cost.amount")),
                    section.getString("requirements.vip-tier"),
                    parseDuration(section.getString("requirements.playtime")),
                    material(section.getString("trigger-block")),
                    MessageService.soundOf(section.getString("effects.sound.name")),
                    (float) section.getDouble("effects.sound.volume", 0.5),
                    (float) section.getDouble("effects.sound.pitch", 1.0),
                    particle(section.getString("effects.particles.type")),
                    section.getInt("effects.particles.count", 0),
                    section.getString("effects.title"),
                    cells,
                    PortalShapes.parseFacing(section.getString("facing"), planeFacing),
                    material(section.getString("fill-block")),
                    ambient == null ? null : particle(ambient.getString("type")),
                    ambient == null ? 0 : ambient.getInt("count", 0),
                    ambient == null ? 24 : Math.max(4, Math.min(128, ambient.getInt("distance", 24))),
                    ambient == null ? 10 : Math.max(5, Math.min(600, ambient.getInt("interval", 10))),
                    mirrorSettings));
        }
        return portals;
    }

    /**
     * A duration, or {@code null} if there is none.
     *
     * @param raw the text, possibly blank
     * @return the duration, or {@code null}
     */
    private static Duration parseDuration(String raw) {
        return (raw == null || raw.isBlank()) ? null : net.lorletix.essentials.core.util.TimeUtil.parse(raw);
    }

    private static BigDecimal parseAmount(String raw) {
        // A missing or unparseable cost turns into zero, which makes the portal free rather than
        // skipping it.
        if (raw == null || raw.isBlank()) return BigDecimal.ZERO;
        BigDecimal parsed = net.lorletix.essentials.core.util.NumberUtil.parseAmount(raw);
        return parsed == null ? BigDecimal.ZERO : parsed;
    }

    static Material material(String raw) {
        // An unknown material name gives null, which removes the trigger-block or fill
        // restriction.
        return (raw == null || raw.isBlank()) ? null : Material.matchMaterial(raw);
    }

    /**
     * A particle type, or {@code null}. A bad name disables the effect rather than the portal.
     *
     * @param raw the name
     * @return the particle, or {@code null}
     */
    static Particle particle(String raw) {
        if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("none")) return null;
        try {
            // Trimmed and uppercased so that config names like "flame " still match the enum
            // constant.
            return Particle.valueOf(raw.trim().toUpperCase(java.util.Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Every chunk a portal touches, as packed keys.
     *
     * @param portal the portal
     * @return the chunk keys, in no particular order
     */
    static List<Long> chunkKeys(Portal portal) {
        List<Long> keys = new ArrayList<>();
        // Shifting the min and max by 4 spans every chunk the cuboid overlaps, so minX 10 and maxX
        // 20 give chunks 0 and 1.
        for (int cx = portal.minX() >> 4; cx <= (portal.maxX() >> 4); cx++) {
            for (int cz = portal.minZ() >> 4; cz <= (portal.maxZ() >> 4); cz++) {
                // Packs the chunk X into the high 32 bits and the chunk Z into the low 32. The
                // mask keeps a negative Z from sign-extending over the X half, so chunk (-1, -1)
                // gives 0xFFFFFFFF_FFFFFFFF and not -1 in both halves merged.
                keys.add((long) cx << 32 | cz & 0xffffffffL);
            }
        }
        return keys;
    }

    /**
     * The packed chunk key a location falls in.
     *
     * @param location the location
     * @return the chunk key
     */
    static long chunkKey(Location location) {
        // Must pack exactly as chunkKeys does, or a location's key will never match a portal's
        // keys. The shift by 4 floors, so block -1 falls in chunk -1 and block 15 falls in chunk
        // 0.
        return (long) (location.getBlockX() >> 4) << 32 | (location.getBlockZ() >> 4) & 0xffffffffL;
    }
}
