/*
 * Checks that a vanished player is left alone by the world, and that a player who toggled vanish
 * off again is not. Each test first builds its own row of props with layout at its own z, so the
 * two rows never overlap. A player then runs the same five interactions through touch, and the
 * test reads the console lines and the player's health. The harness and Keeper, who places the
 * props and deals the hit, are set up once for the whole class.
 */
package net.lorletix.essentials.module.moderation;

import static net.lorletix.essentials.StandInHarness.has;
import static net.lorletix.essentials.StandInHarness.line;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import net.lorletix.essentials.StandInHarness;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInEntity;

/** What vanish hides: pickup, mob targeting, pressure plates, damage and hunger. */
class VanishEffectsJobsTest {

    @TempDir
    static File root;
    static StandInHarness h;

    @BeforeAll
    static void start() {
        h = new StandInHarness(root);
        // Keeper must be online before any layout call, since every test has him place the plate,
        // spawn the zombie and attack.
        h.run("join Keeper", "tick 20");
    }

    @AfterAll
    static void stop() {
        h.close();
    }

    /** Keeper lays a plate at x 5 and spawns a zombie at x 7 on row z; a stone lies at x 3: the item's and zombie's ids. */
    static String[] layout(int z) {
        World world = Bukkit.getWorlds().get(0);
        // The stone is dropped straight through the world, so its id comes from the entity object
        // rather than from harness output.
        Entity stone = world.dropItemNaturally(new Location(world, 3.5, 64, z + 0.5), new ItemStack(Material.STONE));
        List<String> out = h.run("Keeper place 5 64 " + z + " STONE_PRESSURE_PLATE", "Keeper hold ZOMBIE_SPAWN_EGG",
                "Keeper use 7 63 " + z, "entities");
        // The zombie's id is the second word of the entities line matching its spawn spot; using
        // the egg on the block at y 63 leaves it standing at 7.5 64.0 on the row's centre.
        return new String[] {String.valueOf(((StandInEntity) stone).id()), line(out, "ZOMBIE world 7.5 64.0 " + z + ".5").split(" ")[1]};
    }

    static List<String> touch(String name, String[] ids, int z) {
        // In order: pick up the stone, make the zombie target the player, step onto the plate at x
        // 5, set food to 10, and let Keeper hit the player.
        return h.run(name + " pickup " + ids[0], "target " + ids[1] + " " + name, name + " move 5.5 64 " + z + ".5",
                name + " hunger 10", "Keeper attack " + name);
    }

    @Test
    void vanishedPlayerTouchesNothing() {
        String[] ids = layout(10);
        // Ghost is opped so /v is allowed, and a single /v leaves Ghost vanished.
        h.run("join Ghost", "op Ghost", "tick 20", "Ghost /v");
        List<String> out = touch("Ghost", ids, 10);
        has(out, "[console] Ghost did not pick up STONE x1", "[console] ZOMBIE " + ids[1] + " targets nobody",
                "[console] Ghost food level: 20");
        // No line may mention the plate being pressed; the full output becomes the failure
        // message.
        assertTrue(out.stream().noneMatch(l -> l.contains("pressed")), String.join("\n", out));
        // Keeper's hit did no damage, so health stays at the full 20.
        assertEquals(20.0, Bukkit.getPlayerExact("Ghost").getHealth());
    }

    @Test
    void visibleAgainEverythingApplies() {
        String[] ids = layout(14);
        // Two /v calls vanish Shown and then show Shown again, so every effect checked below must
        // apply.
        h.run("join Shown", "op Shown", "tick 20", "Shown /v", "Shown /v");
        has(touch("Shown", ids, 14), "[console] Shown picked up STONE x1", "[console] ZOMBIE " + ids[1] + " targets Shown",
                "[console] Shown pressed the STONE_PRESSURE_PLATE at 5 64 14", "[console] Shown food level: 10");
        // Keeper's hit took one point: 20 down to 19.
        assertEquals(19.0, Bukkit.getPlayerExact("Shown").getHealth());
    }
}
