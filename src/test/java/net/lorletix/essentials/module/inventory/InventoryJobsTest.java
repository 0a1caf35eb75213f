package net.lorletix.essentials.module.inventory;

import static net.lorletix.essentials.StandInHarness.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import net.lorletix.essentials.StandInHarness;

import org.bukkit.Bukkit;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInLiving;

class InventoryJobsTest {

    @TempDir
    static File root;
    static StandInHarness harness;

    @BeforeAll
    static void start() {
        harness = new StandInHarness(root);
    }

    @AfterAll
    static void stop() {
        harness.close();
    }

    @Test
    void openingAChestSortsIt() {
        // Stone goes into slot 8 and dirt goes in with the default setting. With sorting off, a
        // reopen still shows stone at slot 8. After sorting is turned on, the same chest opens as
        // dirt in slot 0 and stone in slot 1.
        harness.run("join Cas", "tick 6", "Cas place 3 64 3 CHEST", "Cas hold STONE 3", "Cas use 3 64 3", "Cas click 54", "Cas click 8",
                "Cas hold DIRT 5", "Cas click 54", "Cas click 4", "Cas close");
        has(harness.run("Cas /chestorder off"), "[Cas] Chest sorting off.");
        has(harness.run("Cas use 3 64 3", "Cas close"), "[Cas]   slot 8: STONE x3");
        List<String> out = harness.run("Cas /chestorder on", "Cas use 3 64 3");
        has(out, "[Cas]   slot 0: DIRT x5");
        has(out, "[Cas]   slot 1: STONE x3");
        // Any argument other than on or off gets the usage line.
        has(harness.run("Cas /chestorder maybe"), "[Cas] Usage: /chestorder [on|off]");
    }

    @Test
    void autoPickupPutsBlockDropsInTheInventory() {
        harness.run("join Pip");
        // With the default setting, the broken grass lands in inventory slot 0 instead of on the
        // ground.
        has(harness.run("Pip break 2 63 2", "inv Pip"), "[inv Pip] slot 0: GRASS_BLOCK x1");
        has(harness.run("Pip /autopickup off"), "[Pip] Auto pickup off.");
        // With pickup off, the drop stays in the world as an item entity at x 4.5, the middle of
        // the broken block at x 4.
        List<String> out = harness.run("Pip break 4 63 2", "entities");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[entities] ") && l.contains(" ITEM world 4.5")), () -> String.join("\n", out));
    }

    @Test
    void experiencePickupToggles() {
        harness.run("join Xia");
        has(harness.run("Xia /autopickupxp off"), "[Xia] Experience pickup off.");
        // Without an argument the command flips the current state, here from off back to on.
        has(harness.run("Xia /autopickupxp"), "[Xia] Experience pickup on.");
    }

    @Test
    void aKilledMobsDropAndExperienceAndAnOresExperienceGoStraightToTheKiller() {
        harness.run("join Kil", "Kil /autopickupxp on");
        Player kil = Bukkit.getPlayerExact("Kil");
        // Spawned two blocks east of the player, with health set to 1 so a single attack kills it.
        StandInLiving zombie = (StandInLiving) kil.getWorld().spawnEntity(kil.getLocation().add(2, 0, 0), EntityType.ZOMBIE);
        zombie.setHealth(1);
        has(harness.run("Kil attack " + zombie.id(), "inv Kil"), "[inv Kil] slot 0: ROTTEN_FLESH x1");
        harness.run("Kil place 2 64 4 DIAMOND_ORE", "Kil break 2 64 4");
        // 5 points from the zombie and 5 from the ore: past the 7 of the first level.
        assertEquals(1, kil.getLevel());
    }

    @Test
    void enchantsTheHeldItemAtAnyLevel() {
        harness.run("join Eno", "op Eno");
        // With nothing held in the main hand, the command refuses.
        has(harness.run("Eno /enchant sharpness 10"), "[Eno] Hold an item in your main hand.");
        has(harness.run("Eno hold DIAMOND_SWORD", "Eno /enchant sharpness 10"), "[Eno] Enchanted with sharpness 10.");
        Player eno = Bukkit.getPlayerExact("Eno");
        // Level 10 is stored as given, past the vanilla sharpness maximum of 5.
        assertEquals(10, eno.getInventory().getItemInMainHand().getEnchantmentLevel(Enchantment.SHARPNESS));
        // Level 0 removes the enchantment instead of setting it to zero.
        has(harness.run("Eno /enchant sharpness 0"), "[Eno] Removed sharpness.");
        has(harness.run("Eno /enchant bogus"), "[Eno] Unknown enchantment bogus.");
        // A player that was never opped gets the unknown-command reply, not a permission message.
        has(harness.run("join Nox", "Nox /enchant sharpness"), "[Nox] Unknown command: enchant");
    }

    @Test
    void renamesTheHeldItem() {
        harness.run("join Ren", "op Ren", "Ren hold IRON_SWORD");
        // The & colour code is not part of the name that the inventory listing prints. /rename
        // with no text clears the name.
        has(harness.run("Ren /rename &6Blade", "inv Ren"), "[inv Ren] slot 0: IRON_SWORD x1 \"Blade\"");
        has(harness.run("Ren /rename", "inv Ren"), "[inv Ren] slot 0: IRON_SWORD x1");
    }

    @Test
    void enchantTakesANamespacedName() {
        harness.run("join Nsp", "op Nsp", "Nsp hold IRON_SWORD");
        // The minecraft: namespace is accepted and stripped in the reply. A name with a character
        // such as ! is reported as unknown.
        has(harness.run("Nsp /enchant minecraft:sharpness 3"), "[Nsp] Enchanted with sharpness 3.");
        has(harness.run("Nsp /enchant bogus!"), "[Nsp] Unknown enchantment bogus!.");
    }
}
