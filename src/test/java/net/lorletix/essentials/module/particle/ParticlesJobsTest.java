/*
 * Tests the particle module through the /pp command, its menu, block effects and the
 * ParticleService API, all in one shared harness. Players get every effect through wearer and
 * stand at their own x. drawn scans harness output for particle lines near that x to tell whether
 * an effect is being rendered. slot finds a menu slot by item name, so only slot 4 is relied on as
 * a fixed position.
 */
package net.lorletix.essentials.module.particle;

import static net.lorletix.essentials.StandInHarness.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.lorletix.essentials.StandInHarness;
import net.lorletix.essentials.api.particle.ParticleService;

import org.bukkit.Location;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ParticlesJobsTest {

    @TempDir
    static File root;
    static StandInHarness h;

    @BeforeAll
    static void start() {
        h = new StandInHarness(root);
        h.run("tick 10");
    }

    @AfterAll
    static void stop() {
        h.close();
    }

    /** Joins a player holding every effect, standing at x 64 0. */
    static void wearer(String name, int x) {
        // The wildcard node grants every effect at once; the player is then moved to x on the z 0
        // row.
        h.run("join " + name, "perm " + name + " shadowessentials.particle.* true", "tick 10",
                name + " tp world " + x + " 64 0");
    }

    /** Whether any particle of this type was drawn near x. */
    static boolean drawn(List<String> out, String particle, int x) {
        // A particle line reads world, type, a count token such as x1, then the x coordinate,
        // which the group captures.
        Pattern p = Pattern.compile("\\[particle] world " + particle + " x\\d+ (-?[\\d.]+) .*");
        // Near means within 3 blocks: a DUST line at 180.4 matches x 180, one at 183.5 does not.
        return out.stream().map(p::matcher).anyMatch(m -> m.matches() && Math.abs(Double.parseDouble(m.group(1)) - x) < 3);
    }

    static String slot(List<String> out, String who, String name) {
        // Searches the menu dump for the first slot whose item, of any type with count 1, bears
        // the quoted name, and returns that slot number.
        Matcher m = Pattern.compile("\\[" + who + "]   slot (\\d+): \\w+ x1 \"" + name + "\"").matcher(String.join("\n", out));
        assertTrue(m.find(), () -> name + " not in\n" + String.join("\n", out));
        return m.group(1);
    }

    @Test
    void menuWearsAnEffectAndSlotFourTakesItOff() {
        wearer("Menu", 100);
        List<String> out = h.run("Menu /pp");
        // Slot 4 holds a glass bottle while nothing is worn.
        has(out, "[Menu] menu: Particles", "[Menu]   slot 4: GLASS_BOTTLE x1 \"Nothing worn\"");
        has(h.run("Menu click " + slot(out, "Menu", "Flames")), "[Menu] Now wearing Flames.");
        // Once Flames is worn, reopening the menu shows a milk bucket in slot 4, and clicking it
        // removes the effect.
        has(h.run("Menu close", "Menu /pp"), "[Menu]   slot 4: MILK_BUCKET x1 \"Take off\"");
        has(h.run("Menu click 4"), "[Menu] Particles taken off.");
    }

    @Test
    void setNeedsTheEffectsPermissionAndListShowsWhatIsAllowed() {
        h.run("join Plain", "tick 10");
        // halo exists but Plain lacks its node, which gets a different reply from an unknown
        // effect.
        has(h.run("Plain /pp set halo"), "[Plain] You may not wear this effect.");
        has(h.run("Plain /pp list"), "[Plain] No particle effects are available to you.");
        has(h.run("Plain /pp set nope"), "[Plain] Unknown effect: nope");
        h.run("perm Plain shadowessentials.particle.hearts true");
        // One node unlocks exactly one listed effect.
        has(h.run("Plain /pp list"), "[Plain] 1 effect:", "[Plain] - hearts Hearts (generale)");
        has(h.run("Plain /pp set hearts"), "[Plain] Now wearing Hearts.");
        has(h.run("Plain /pp off"), "[Plain] Particles taken off.");
    }

    @Test
    void colourOnlyForDustAndEntityEffect() {
        wearer("Painter", 140);
        // Colour needs a worn effect first.
        has(h.run("Painter /pp color #ff0000"), "[Painter] Wear an effect first.");
        h.run("Painter /pp set flames");
        // flames takes no colour; halo does, but only as a hex code.
        has(h.run("Painter /pp color #ff0000"), "[Painter] The flame particle takes no colour.");
        h.run("Painter /pp set halo");
        has(h.run("Painter /pp color red"), "[Painter] Invalid colour: red. Use a hex code such as #ff0000.");
        has(h.run("Painter /pp color #ff0000"), "[Painter] Colour set to #ff0000.");
        h.run("Painter /pp off");
    }

    @Test
    void wornEffectsAreDrawnButNotForSpectatorsAndKeptAcrossJoins() {
        wearer("Glow", 180);
        h.run("op Glow");
        h.run("Glow /pp set halo");
        // Within eight ticks, halo dust shows near x 180.
        assertTrue(drawn(h.run("tick 8"), "DUST", 180));
        h.run("Glow /gamemode spectator");
        // In spectator mode nothing is drawn.
        assertFalse(drawn(h.run("tick 8"), "DUST", 180));
        h.run("Glow /gamemode survival", "quit Glow", "join Glow", "tick 5");
        // After quitting and rejoining, the effect is still worn without another /pp set.
        assertTrue(drawn(h.run("tick 8"), "DUST", 180));
        h.run("Glow /pp off");
    }

    @Test
    void blockEffectsArePlacedListedAndRemovedByAdminsOnly() {
        h.run("join Fount", "op Fount", "tick 10", "Fount tp world 220 64 0");
        // The block effect is placed at Fount's own block.
        has(h.run("Fount /pp block fountain flames"), "[Fount] Effect Flames placed as fountain at 220, 64, 0.");
        assertTrue(drawn(h.run("tick 8"), "FLAME", 220));
        // The listing marks where the effect comes from as (file).
        has(h.run("Fount /pp blocks"), "[Fount] 1 block effect:", "[Fount] - fountain flames at world 220, 64, 0 (file)");
        // The key is echoed in lower case and refused for the !.
        has(h.run("Fount /pp block Bad! flames"), "[Fount] Invalid key bad!: use 1-32 of a-z, 0-9, _ and -.");
        h.run("join Nosy", "tick 10");
        // Nosy is not opped and is refused, with the admin node named.
        has(h.run("Nosy /pp blocks"), "[Nosy] You do not have permission (shadowessentials.command.particles.admin).");
        has(h.run("Fount /pp unblock fountain"), "[Fount] Block effect fountain removed.");
        // A second removal finds nothing.
        has(h.run("Fount /pp unblock fountain"), "[Fount] No block effect named fountain.");
    }

    @Test
    void apiDetachAllStopsOnlyTheIdsUnderItsPrefix() {
        // The API is fetched from Bukkit's services manager, as another plugin would fetch it.
        ParticleService api = h.server.getServicesManager().getRegistration(ParticleService.class).getProvider();
        Location at = new Location(h.server.getWorld("world"), 260, 64, 0);
        api.attach("myplug:a", at, "flames");
        api.attach("myplugx:b", at, "flames");
        // Only myplug:a is removed, even though myplugx:b also begins with the letters myplug.
        assertEquals(1, api.detachAll("myplug"));
        // myplugx:b is still attached, so detach finds and removes it.
        assertTrue(api.detach("myplugx:b"));
    }
}
