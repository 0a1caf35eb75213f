/*
 * Exercises LocationUtil on a flat world and on an empty one. isSafe judges a single spot.
 * findSafe returns the spot itself when it is safe, otherwise a nearby one within the given
 * radius, or null when none fits. Under JUnit's default lifecycle each test method gets a new
 * instance, so the world field is a new object for every test.
 */
package net.lorletix.essentials.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.generator.ChunkGenerator;
import org.junit.jupiter.api.Test;

import standin.StandInWorld;

class LocationUtilTest {

    // Flat: grass on top at y 63, so a player stands at y 64.
    final World world = new StandInWorld("flat", World.Environment.NORMAL, null);

    /**
     * Builds a plain Location; it is used so expected and actual spots compare by world and
     * coordinates.
     */
    Location at(World w, double x, double y, double z) {
        return new Location(w, x, y, z);
    }

    @Test
    void keepsASafeSpotAndMovesOutOfAWall() {
        Location open = at(world, 0.5, 64, 0.5);
        assertTrue(LocationUtil.isSafe(open, null, 2, true));
        // A safe spot comes back unchanged, so the search starts by testing the spot itself.
        assertEquals(open, LocationUtil.findSafe(open, 3, null, 2, true));
        // Two stones stacked at y 64 and 65 fill the feet and head blocks of a player standing at
        // (10, 64, 10).
        world.getBlockAt(10, 64, 10).setType(Material.STONE);
        world.getBlockAt(10, 65, 10).setType(Material.STONE);
        assertFalse(LocationUtil.isSafe(at(world, 10.5, 64, 10.5), null, 2, true));
        // With radius 1 the expected answer is the corner (9.5, 64, 9.5), one block off in both x
        // and z.
        assertEquals(at(world, 9.5, 64, 9.5), LocationUtil.findSafe(at(world, 10.5, 64, 10.5), 1, null, 2, true));
    }

    @Test
    void refusesGroundOfLavaEvenWhenNoGroundIsRequired() {
        // Turns the grass under a 3 by 3 square, x and z 4 to 6, into lava.
        for (int x = 4; x <= 6; x++) {
            for (int z = 4; z <= 6; z++) world.getBlockAt(x, 63, z).setType(Material.LAVA);
        }
        Location pool = at(world, 5.5, 64, 5.5);
        // The last argument is false here, and the spot over lava is still refused.
        assertFalse(LocationUtil.isSafe(pool, null, 2, false));
        // Around block (5, 5), radius 1 reaches only lava ground, so nothing is found; radius 2
        // reaches (3, 3) on grass beyond the square's edge.
        assertNull(LocationUtil.findSafe(pool, 1, null, 2, true));
        assertEquals(at(world, 3.5, 64, 3.5), LocationUtil.findSafe(pool, 2, null, 2, true));
    }

    @Test
    void findsNothingOverTheVoid() {
        // An empty ChunkGenerator gives the void world this test needs, and both findSafe and
        // highestAt return null over it.
        World empty = new StandInWorld("void", World.Environment.NORMAL, new ChunkGenerator() { });
        assertNull(LocationUtil.findSafe(at(empty, 0.5, 64, 0.5), 5, null, 2, true));
        assertNull(LocationUtil.highestAt(empty, 0, 0, 0F, 0F));
    }
}
