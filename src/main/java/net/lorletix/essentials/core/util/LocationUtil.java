package net.lorletix.essentials.core.util;

import java.util.EnumSet;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;

/**
 * Location helpers: safe-spot search, column tops, and the compact text form
 * {@code world;x;y;z;yaw;pitch} that profiles are stored with.
 */
public final class LocationUtil {

    /** Blocks that hurt whoever stands in or on them; always refused, whatever the config lists. */
    private static final Set<Material> HARMFUL = EnumSet.of(
            Material.LAVA, Material.FIRE, Material.SOUL_FIRE, Material.MAGMA_BLOCK,
            Material.CAMPFIRE, Material.SOUL_CAMPFIRE, Material.CACTUS, Material.SWEET_BERRY_BUSH,
            Material.WITHER_ROSE, Material.POWDER_SNOW, Material.POINTED_DRIPSTONE,
            Material.NETHER_PORTAL, Material.END_PORTAL);

    /** The text form must fit the {@code VARCHAR(160)} column of the SQL schema. */
    private static final int MAX_TEXT = 160;

    private LocationUtil() {
    }

    /**
     * Null is never harmful, so a missing material does not block a spot on its own.
     */
    public static boolean isHarmful(Material material) {
        return material != null && HARMFUL.contains(material);
    }

    /**
     * True when a player fits at the location: {@code airAbove} passable, harmless blocks from the
     * feet up, and below them a solid block when {@code requireGround}. The ground must never be
     * harmful. {@code unsafe} adds blocks to refuse; null means only the built-in list.
     */
    public static boolean isSafe(Location location, Set<Material> unsafe, int airAbove, boolean requireGround) {
        // A null location or one without a world is never safe.
        World world = location == null ? null : location.getWorld();
        if (world == null) {
            return false;
        }
        int x = location.getBlockX();
        int y = location.getBlockY();
        int z = location.getBlockZ();
        // The head must stay below the build limit and the ground above the world floor.
        if (y - 1 < world.getMinHeight() || y + Math.max(1, airAbove) > world.getMaxHeight()) {
            return false;
        }
        // At least the feet block is checked, even when airAbove is 0 or negative. With airAbove 2
        // at y 64 it checks 64 and 65, with the ground at 63.
        for (int i = 0; i < Math.max(1, airAbove); i++) {
            Block block = world.getBlockAt(x, y + i, z);
            if (!block.isPassable() || refused(block.getType(), unsafe)) {
                return false;
            }
        }
        Block ground = world.getBlockAt(x, y - 1, z);
        // The ground is refused when harmful even if requireGround is false, so lava under open
        // air still fails.
        if (refused(ground.getType(), unsafe)) {
            return false;
        }
        // Without requireGround a spot over air passes, so the player may fall from it.
        return !requireGround || ground.getType().isSolid();
    }

    /**
     * The location itself when safe, else the nearest safe block within {@code radius} (searched in
     * growing cubes, upward before downward, nearer columns first), centred in its block; null when there is none.
     */
    public static Location findSafe(Location location, int radius, Set<Material> unsafe, int airAbove,
                                    boolean requireGround) {
        if (location == null || location.getWorld() == null) {
            return null;
        }
        if (isSafe(location, unsafe, airAbove, requireGround)) {
            // The starting location is returned unchanged and is not centred, unlike a found
            // candidate.
            return location;
        }
        World world = location.getWorld();
        int bx = location.getBlockX();
        int by = location.getBlockY();
        int bz = location.getBlockZ();
        // A radius of 0 or less tries only the starting location.
        for (int r = 1; r <= radius; r++) {
            for (int i = 0; i <= 2 * r; i++) {
                // 0, 1, -1, 2, -2, ...
                int dy = i % 2 == 1 ? (i + 1) / 2 : -(i / 2);
                // Only the shell of this cube, the inside was searched at a smaller r; nearer
                // columns come first on its top and bottom faces.
                for (int h = Math.abs(dy) == r ? 0 : r; h <= r; h++) {
                    for (int dx = -h; dx <= h; dx++) {
                        for (int dz = -h; dz <= h; dz++) {
                            // Keeps only the ring at distance h in this layer. With h 0 that is
                            // the single centre column, and with h 1 the 8 blocks around it.
                            if (Math.max(Math.abs(dx), Math.abs(dz)) != h) {
                                continue;
                            }
                            // Centred in the block and kept at block height, with the caller's
                            // facing.
                            Location candidate = new Location(world, bx + dx + 0.5, by + dy, bz + dz + 0.5,
                                    location.getYaw(), location.getPitch());
                            if (isSafe(candidate, unsafe, airAbove, requireGround)) {
                                return candidate;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /** Standing spot on the highest block of the column, centred; null for an empty column. */
    public static Location highestAt(World world, double x, double z, float yaw, float pitch) {
        if (world == null) {
            return null;
        }
        // Floor, not a cast, so negative coordinates land in the right block: -0.5 gives -1, where
        // a cast would give 0.
        int bx = (int) Math.floor(x);
        int bz = (int) Math.floor(z);
        int y = world.getHighestBlockYAt(bx, bz);
        // A result below the world floor, or air there, means the column has no block to stand on.
        if (y < world.getMinHeight() || world.getBlockAt(bx, y, bz).getType().isAir()) {
            return null;
        }
        // One above the top block, so the player stands on it.
        return new Location(world, bx + 0.5, y + 1, bz + 0.5, yaw, pitch);
    }

    /** {@code world 12, 64, -30}, block coordinates, for messages. */
    public static String pretty(Location location) {
        if (location == null) {
            return "?";
        }
        String coords = location.getBlockX() + ", " + location.getBlockY() + ", " + location.getBlockZ();
        return location.getWorld() == null ? coords : location.getWorld().getName() + " " + coords;
    }

    /** {@code world;x;y;z;yaw;pitch}; null for null, a world-less location or an over-long name. */
    public static String serialize(Location location) {
        if (location == null || location.getWorld() == null) {
            return null;
        }
        String text = location.getWorld().getName() + ";" + num(location.getX()) + ";" + num(location.getY())
                + ";" + num(location.getZ()) + ";" + num(location.getYaw()) + ";" + num(location.getPitch());
        // Text over the column size gives null rather than being cut, since cut text would not
        // read back.
        return text.length() <= MAX_TEXT ? text : null;
    }

    /** The reverse of {@link #serialize}; null when blank, malformed or the world is not loaded. */
    public static Location deserialize(String text) {
        if (text == null || text.isBlank()) {
            return null;
        }
        // Split drops trailing empty fields, so "world;1;2;3;;" has 4 parts and yaw and pitch fall
        // back to 0.
        String[] parts = text.trim().split(";");
        if (parts.length < 4) {
            return null;
        }
        World world = Bukkit.getWorld(parts[0]);
        if (world == null) {
            return null;
        }
        try {
            // Yaw and pitch are optional; text with only world and coordinates reads with 0
            // facing.
            float yaw = parts.length > 4 ? Float.parseFloat(parts[4]) : 0.0F;
            float pitch = parts.length > 5 ? Float.parseFloat(parts[5]) : 0.0F;
            return new Location(world, Double.parseDouble(parts[1]), Double.parseDouble(parts[2]),
                    Double.parseDouble(parts[3]), yaw, pitch);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static boolean refused(Material material, Set<Material> unsafe) {
        // && binds tighter than ||, so this is harmful, or listed in a non-null unsafe set.
        return isHarmful(material) || unsafe != null && unsafe.contains(material);
    }

    /** Three decimals are enough for a position and keep the text short. */
    private static String num(double value) {
        // Rounds to three decimals: 12.34567 becomes 12346 thousandths, written as 12.346.
        return String.valueOf(Math.round(value * 1000.0) / 1000.0);
    }
}
