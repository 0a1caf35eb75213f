package net.lorletix.essentials.module.portal;

import io.papermc.paper.math.Position;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.lorletix.essentials.ShadowCore;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Transformation;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

/**
 * Fake-block glass for mirror portals.
 *
 * <p>Every mirror portal refers to a target portal. For each player standing in
 * front of the mirror, the blocks behind the target portal are copied into the
 * space behind the mirror and sent to that player alone as multi-block changes,
 * so the real world is never modified. The copied window is cached and only
 * recomputed after the configured refresh interval.
 *
 * <p>Optionally the remote players near the target frame are shown as billboard
 * nametag displays with their head, mirrored into the local portal.
 */
final class PortalMirror {

    /** Per-portal mirror settings. */
    record Settings(boolean enabled, String target, int distance, int depth, int refreshTicks, int maxBlocks,
                    boolean showPlayers) {
        static final Settings OFF = new Settings(false, null, 24, 12, 40, 4096, true);
    }

    /**
     * Cached geometry of one mirror portal: orthonormal local axes in the
     * interior plane, anchor = center cell at minY.
     *
     * <p>The forward axis points into the portal, opposite of {@code facing}.
     */
    record Frame(World world, int ox, int oy, int oz, int dx, int dz, int rx, int rz, int halfWidth, int height) {

        static Frame of(PortalModule.Portal portal) {
            World world = Bukkit.getWorld(portal.world());
            if (world == null) return null;
            BlockFace facing = portal.facing() == null ? BlockFace.SOUTH : portal.facing();
            // Horizontal frames have no usable forward direction here, so UP yields no frame and
            // the mirror is skipped that tick.
            if (facing == BlockFace.UP) return null;
            int dx = -facing.getModX();
            int dz = -facing.getModZ();
            // Right axis is forward turned a quarter to the left in x/z. Example: facing SOUTH
            // gives forward (0, -1) and right (1, 0), so exactly one of rx, rz is non-zero.
            int rx = -dz;
            int rz = dx;
            int ox = Math.floorDiv(portal.minX() + portal.maxX(), 2);
            int oz = Math.floorDiv(portal.minZ() + portal.maxZ(), 2);
            // Width is measured along whichever world axis the right vector uses; halfWidth =
            // width / 2 floors. Example: a 4 wide frame gives halfWidth 2, so u runs -2..2 and
            // covers one extra column.
            int width = rx != 0 ? portal.maxX() - portal.minX() + 1 : portal.maxZ() - portal.minZ() + 1;
            int height = portal.maxY() - portal.minY() + 1;
            return new Frame(world, ox, portal.minY(), oz, dx, dz, rx, rz, width / 2, height);
        }

        /** World block at local (u rightwards, v upwards, w depth). */
        int[] cell(int u, int v, int w) {
            return new int[]{ox + u * rx + w * dx, oy + v, oz + u * rz + w * dz};
        }

        /** Local (u, v, w) of a world position relative to the plane. */
        double[] local(double x, double y, double z) {
            // Positions are measured from the center of the anchor block, so a player on that
            // block's center has u = w = 0.
            double px = x - (ox + 0.5);
            double pz = z - (oz + 0.5);
            return new double[]{px * rx + pz * rz, y - oy, px * dx + pz * dz};
        }

        Location world(double u, double v, double w) {
            return new Location(world, ox + 0.5 + u * rx + w * dx, oy + v, oz + 0.5 + u * rz + w * dz);
        }

        boolean inFront(Location at) {
            // Negative w lies on the side facing the player, opposite the forward axis.
            return local(at.getX(), at.getY(), at.getZ())[2] < 0;
        }
    }

    private record Marker(TextDisplay name, ItemDisplay head) {

        void remove() {
            if (name != null && name.isValid()) name.remove();
            if (head != null && head.isValid()) head.remove();
        }
    }

    private final ShadowCore core;
    private final PortalService service;

    /** Portal id -> viewer -> fake positions shown to that viewer. */
    private final Map<String, Map<UUID, Set<Long>>> shown = new HashMap<>();
    /** Nametag markers of a mirror, keyed by the remote player's uuid. */
    private final Map<String, Map<UUID, Marker>> markers = new HashMap<>();
    private final Map<String, Long> nextWindow = new HashMap<>();
    /** Last computed remote window per mirror - reused between recomputes. */
    private final Map<String, Map<Position, BlockData>> lastWindow = new HashMap<>();
    private long tick;

    PortalMirror(ShadowCore core, PortalService service) {
        this.core = core;
        this.service = service;
    }

    /** Advances the mirror clock by 5 ticks per call and updates all mirrors. */
    void tick() {
        tick += 5;
        Set<String> live = new HashSet<>();
        for (PortalModule.Portal portal : service.all().values()) {
            Settings settings = portal.mirror();
            if (settings == null || !settings.enabled() || settings.target() == null) continue;
            PortalModule.Portal target = service.all().get(settings.target().toLowerCase(Locale.ROOT));
            if (target == null || target == portal) continue;
            Frame from = Frame.of(portal);
            Frame to = Frame.of(target);
            if (from == null || to == null) continue;
            live.add(portal.id());
            run(portal, settings, from, to);
        }
        // mirrors that are no longer active: restore the real blocks
        for (String id : new ArrayList<>(shown.keySet()))
            if (!live.contains(id)) clear(id);
    }

    private void run(PortalModule.Portal portal, Settings settings, Frame from, Frame to) {
        String id = portal.id();
        double range = settings.distance();
        List<Player> viewers = new ArrayList<>();
        for (Player player : from.world().getPlayers()) {
            Location at = player.getLocation();
            double[] local = from.local(at.getX(), at.getY(), at.getZ());
            // Viewers must be in front of the mirror and inside a box of half-size distance; the
            // sphere test below then trims the corners.
            if (local[2] >= 0 || Math.abs(local[0]) > range || Math.abs(local[2]) > range
                    || Math.abs(local[1]) > range) continue;
            // Compared squared to avoid a root; range is a double, so distance * distance cannot
            // overflow.
            if (at.distanceSquared(from.world(0, 0, 0)) > range * range) continue;
            viewers.add(player);
        }

        Map<UUID, Set<Long>> shownHere = shown.computeIfAbsent(id, key -> new HashMap<>());
        // viewers that walked away: give them their real blocks back
        var it = shownHere.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            Player viewer = Bukkit.getPlayer(entry.getKey());
            // A viewer that is offline or out of range loses its entry. Only online players are
            // sent the real blocks, since no packet can reach the others.
            boolean still = viewer != null && viewer.isOnline() && viewers.contains(viewer);
            if (!still) {
                if (viewer != null && viewer.isOnline()) {
                    if (viewer.getWorld().equals(from.world())) restore(viewer, from.world(), entry.getValue());
                    hideMarkers(id, viewer);
                }
                it.remove();
            }
        }
        if (viewers.isEmpty()) {
            removeMarkers(id);
            // drop the cached window while nobody looks
            lastWindow.remove(id);
            return;
        }

        // recompute the remote window only when none is cached or the cache expired
        long due = nextWindow.getOrDefault(id, 0L);
        Map<Position, BlockData> window = lastWindow.get(id);
        // A missing cache always recomputes, even before the due tick. The first call recomputes
        // too, because due defaults to 0 and tick is already 5 or more.
        if (window == null || tick >= due) {
            window = window(portal, settings, from, to);
            lastWindow.put(id, window);
            // The interval is floored at 10 ticks; the clock advances in steps of 5, so refreshes
            // land at the first tick call at or after the due value.
            nextWindow.put(id, tick + Math.max(10, settings.refreshTicks()));
            Set<Long> now = positionsOf(window);
            for (Player viewer : viewers) {
                Set<Long> before = shownHere.get(viewer.getUniqueId());
                if (before != null) {
                    Set<Long> dropped = new HashSet<>(before);
                    dropped.removeAll(now);
                    restore(viewer, from.world(), dropped);
                }
                send(viewer, window);
                // The stored positions are replaced rather than merged. Cells dropped by a smaller
                // new window get their real blocks back before the replacement.
                shownHere.put(viewer.getUniqueId(), now);
            }
        } else {
            for (Player viewer : viewers) {
                if (shownHere.containsKey(viewer.getUniqueId())) continue;
                send(viewer, window); // a fresh viewer gets what already exists
                shownHere.put(viewer.getUniqueId(), positionsOf(window));
            }
        }

        if (settings.showPlayers()) updateMarkers(id, settings, from, to, viewers);
        else removeMarkers(id);
    }

    /** The remote block list mapped onto the space behind the local portal. */
    private Map<Position, BlockData> window(PortalModule.Portal portal, Settings settings,
                                            Frame from, Frame to) {
        Map<Position, BlockData> out = new HashMap<>();
        World near = from.world();
        World far = to.world();
        int minY = near.getMinHeight();
        int maxY = near.getMaxHeight() - 1;
        // The block budget never goes below 64. It is checked per layer and per cell, so the
        // window holds at most budget entries.
        int budget = Math.max(64, settings.maxBlocks());
        for (int w = 1; w <= settings.depth() && out.size() < budget; w++) {
            // Margin grows with depth. Example: w = 1..2 adds 1 column each side, w = 3..5 adds 2,
            // w = 6..8 adds 3, widening the view like a cone.
            int margin = 1 + w / 3; // the view opens up with the depth
            for (int u = -(from.halfWidth() + margin); u <= from.halfWidth() + margin; u++) {
                // v starts at -1 so the row just below the frame floor is mirrored as well.
                for (int v = -1; v <= from.height() + margin; v++) {
                    int[] p = from.cell(u, v, w);
                    if (p[1] < minY || p[1] > maxY) continue;
                    // the portal interior itself is left untouched
                    if (portal.contains(p[0], p[1], p[2])) continue;
                    // Remote cell is the point reflection of the local one: u and w flip sign, so
                    // the copy reads as seen through the target from its back. Example: local (2,
                    // 0, 3) reads remote (-2, 0, -3), taken along the target's own axes.
                    int[] q = to.cell(-u, v, -w);
                    if (q[1] < far.getMinHeight() || q[1] >= far.getMaxHeight()) continue;
                    // skip remote blocks in unloaded chunks
                    if (!far.isChunkLoaded(q[0] >> 4, q[2] >> 4)) continue;
                    out.put(Position.block(p[0], p[1], p[2]), far.getBlockData(q[0], q[1], q[2]));
                    if (out.size() >= budget) return out;
                }
            }
        }
        return out;
    }

    private static Set<Long> positionsOf(Map<Position, BlockData> window) {
        Set<Long> positions = new HashSet<>(window.size() * 2);
        for (Position position : window.keySet())
            positions.add(PortalShapes.pack(position.blockX(), position.blockY(), position.blockZ()));
        return positions;
    }

    private void send(Player viewer, Map<Position, BlockData> window) {
        if (window.isEmpty()) return;
        try {
            // All changes go out in one packet; any failure is reported instead of thrown, so one
            // viewer cannot stop the tick loop.
            viewer.sendMultiBlockChange(window);
        } catch (Throwable error) {
            core.errors().report(error, "portal mirror");
        }
    }

    /** Re-sends the local blocks over the fake block changes. */
    private void restore(Player viewer, World world, Set<Long> positions) {
        if (positions == null || positions.isEmpty()) return;
        Map<Position, BlockData> real = new HashMap<>(positions.size() * 2);
        for (long packed : positions) {
            int x = PortalShapes.x(packed);
            int y = PortalShapes.y(packed);
            int z = PortalShapes.z(packed);
            // Positions in unloaded local chunks are not re-sent. The client drops those chunks
            // anyway and gets real data when they load again.
            if (!world.isChunkLoaded(x >> 4, z >> 4)) continue;
            real.put(Position.block(x, y, z), world.getBlockData(x, y, z));
        }
        send(viewer, real);
    }

    // --- player nametags through the portal --------------------------------

    private void updateMarkers(String id, Settings settings, Frame from, Frame to, List<Player> viewers) {
        Map<UUID, Marker> here = markers.computeIfAbsent(id, key -> new HashMap<>());
        Set<UUID> seen = new HashSet<>();
        for (Player remote : to.world().getPlayers()) {
            Location at = remote.getLocation();
            double[] local = to.local(at.getX(), at.getY(), at.getZ());
            // Remote players are behind the target when local w is negative, so depth is positive
            // for them. The same cone as window() bounds them, with height allowance +3 for the
            // head.
            double depth = -local[2];
            if (depth < 0 || depth > settings.depth()) continue;
            if (Math.abs(local[0]) > to.halfWidth() + 1 + depth / 3.0) continue;
            if (local[1] < -1 || local[1] > to.height() + 3) continue;
            // The remote player is flipped in u and pushed to positive depth, which places the
            // marker behind the local portal on the mirrored spot.
            Location mirrored = from.world(-local[0], local[1], depth);
            Marker marker = here.get(remote.getUniqueId());
            // A marker whose text entity died, for example by a chunk unload, is respawned. The
            // old head entity is not removed here.
            if (marker == null || !marker.name().isValid()) {
                marker = spawnMarker(remote, mirrored);
                here.put(remote.getUniqueId(), marker);
            } else {
                // Offsets 2.05 and 1.55 match those used at spawn, keeping the name above the
                // head.
                marker.name().teleport(mirrored.clone().add(0, 2.05, 0));
                marker.head().teleport(mirrored.clone().add(0, 1.55, 0));
            }
            for (Player viewer : viewers) {
                viewer.showEntity(core.plugin(), marker.name());
                viewer.showEntity(core.plugin(), marker.head());
            }
            seen.add(remote.getUniqueId());
        }
        here.entrySet().removeIf(entry -> {
            if (seen.contains(entry.getKey())) return false;
            entry.getValue().remove();
            return true;
        });
    }

    private Marker spawnMarker(Player remote, Location at) {
        World world = at.getWorld();
        TextDisplay name = world.spawn(at.clone().add(0, 2.05, 0), TextDisplay.class, entity -> {
            entity.text(core.messages().parse("<white>" + remote.getName()));
            entity.setBillboard(Display.Billboard.CENTER);
            entity.setDefaultBackground(false);
            entity.setBackgroundColor(Color.fromARGB(0, 0, 0, 0));
            entity.setShadowed(false);
            entity.setSeeThrough(false);
            entity.setViewRange(0.75f);
            // Non-persistent, so markers are not saved with the chunk.
            entity.setPersistent(false);
            entity.setGravity(false);
            // Markers start hidden and are shown per viewer with showEntity, so only players
            // looking into the mirror see them.
            entity.setVisibleByDefault(false);
            // The tag marks the entity for cleanupOrphans, which removes such displays left after
            // a restart or crash.
            entity.getPersistentDataContainer().set(service.mirrorKey(), PersistentDataType.BYTE, (byte) 1);
        });
        ItemStack skull = new ItemStack(Material.PLAYER_HEAD);
        if (skull.getItemMeta() instanceof SkullMeta meta) {
            meta.setOwningPlayer(remote);
            skull.setItemMeta(meta);
        }
        ItemDisplay head = world.spawn(at.clone().add(0, 1.55, 0), ItemDisplay.class, entity -> {
            entity.setItemStack(skull);
            entity.setBillboard(Display.Billboard.VERTICAL);
            entity.setTransformation(new Transformation(new Vector3f(), new AxisAngle4f(),
                    new Vector3f(0.9f, 0.9f, 0.9f), new AxisAngle4f()));
            entity.setViewRange(0.75f);
            entity.setPersistent(false);
            entity.setGravity(false);
            entity.setVisibleByDefault(false);
            entity.getPersistentDataContainer().set(service.mirrorKey(), PersistentDataType.BYTE, (byte) 1);
        });
        return new Marker(name, head);
    }

    private void hideMarkers(String id, Player viewer) {
        Map<UUID, Marker> here = markers.get(id);
        if (here == null) return;
        for (Marker marker : here.values()) {
            viewer.hideEntity(core.plugin(), marker.name());
            viewer.hideEntity(core.plugin(), marker.head());
        }
    }

    private void removeMarkers(String id) {
        Map<UUID, Marker> here = markers.remove(id);
        if (here == null) return;
        for (Marker marker : here.values()) marker.remove();
    }

    // --- release -----------------------------------------------------------

    /** Takes the fake blocks of one mirror back and removes its markers. */
    void clear(String id) {
        Map<UUID, Set<Long>> shownHere = shown.remove(id);
        PortalModule.Portal portal = service.all().get(id);
        World world = portal == null ? null : Bukkit.getWorld(portal.world());
        // Restoring needs the portal's world. If the portal was deleted, viewers keep their fake
        // blocks until the client reloads those chunks.
        if (shownHere != null && world != null) for (var entry : shownHere.entrySet()) {
            Player viewer = Bukkit.getPlayer(entry.getKey());
            if (viewer != null && viewer.isOnline() && viewer.getWorld().equals(world)) restore(viewer, world, entry.getValue());
        }
        removeMarkers(id);
        lastWindow.remove(id);
        nextWindow.remove(id);
    }

    void clearAll() {
        for (String id : new ArrayList<>(shown.keySet())) clear(id);
        // Markers can exist for ids with no shown entry, so they are removed in a second pass.
        for (String id : new ArrayList<>(markers.keySet())) removeMarkers(id);
    }

    /** Drops the player's viewer entries of all mirrors. */
    void forget(Player player) {
        // Only forgets the player and sends nothing; meant for a player who left, whose client
        // state is gone.
        for (Map<UUID, Set<Long>> viewers : shown.values()) viewers.remove(player.getUniqueId());
    }

    /** Removes marker displays left in the worlds. */
    int cleanupOrphans() {
        int removed = 0;
        for (World world : Bukkit.getWorlds()) for (Entity entity : world.getEntities()) {
            if (!(entity instanceof Display)) continue;
            if (!entity.getPersistentDataContainer().has(service.mirrorKey(), PersistentDataType.BYTE)) continue;
            entity.remove();
            removed++;
        }
        return removed;
    }
}
