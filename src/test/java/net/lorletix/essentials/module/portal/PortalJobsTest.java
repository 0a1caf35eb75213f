/*
 * Drives the portal module through harness commands. It builds portals from wand corners, from
 * rect and circle frames and from a hand-drawn frame, then checks linking, entry effects and
 * actions, entry rules and the trigger limit. It also covers vanilla portal travel, the menus, the
 * commands, and the mirror and ambient features. The harness starts from a portal.yml with no
 * grace, at most three triggers per ten seconds, and a ready portal fx at x 300. Each test uses
 * its own operator, placed by admin at its own x on the z 0 row; frames built in front land at z
 * 2.
 */
package net.lorletix.essentials.module.portal;

import static net.lorletix.essentials.StandInHarness.has;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.lorletix.essentials.StandInHarness;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PortalJobsTest {

    @TempDir
    static File root;
    static StandInHarness h;

    // No grace after a trigger, and at most 3 triggers in ten seconds; "fx" shows every entry effect.
    static final String CONFIG = """
            safety:
              grace: 0
              max-per-10s: 3
            portals:
              fx:
                world: world
                corner1: {x: 300, y: 64, z: 2}
                corner2: {x: 300, y: 65, z: 2}
                actions: ["message:<green>Whoosh"]
                effects:
                  sound: {name: ENTITY_ENDERMAN_TELEPORT}
                  particles: {type: PORTAL, count: 10}
                  title: "<gold>Far lands"
            """;

    @BeforeAll
    static void start() {
        // The portal config is written before start, so fx exists from the first tick.
        h = new StandInHarness(root, Map.of("modules/portal.yml", CONFIG));
        // Past the 40 ticks before the mirror and ambient timer starts.
        h.run("tick 45");
    }

    @AfterAll
    static void stop() {
        h.close();
    }

    /** Joins an operator standing at x 64 z, looking south (+z). */
    static void admin(String name, int x, int z) {
        // Five ticks let the join finish before the teleport.
        h.run("join " + name, "op " + name, "tick 5", name + " tp world " + x + " 64 " + z);
    }

    static String at(String name) {
        // Returns the first entity line ending with the quoted name, or "" if none matches.
        return h.run("entities").stream().filter(l -> l.endsWith("\"" + name + "\"")).findFirst().orElse("");
    }

    static String find(List<String> out, String regex) {
        Matcher m = Pattern.compile(regex).matcher(String.join("\n", out));
        // A miss fails with the regex and the full output; otherwise group 1 is returned.
        assertTrue(m.find(), () -> regex + " not in\n" + String.join("\n", out));
        return m.group(1);
    }

    static String portalFile() throws IOException {
        return Files.readString(new File(h.dataFolder, "modules/portal.yml").toPath());
    }

    @Test
    void wandCornersBecomeAFilledPortal() {
        admin("Wanda", 0, 0);
        // Left-clicking a block sets corner 1; right-clicking sets corner 2.
        has(h.run("Wanda /portal wand", "Wanda hit 0 64 2", "Wanda use 2 66 2"),
                "[Wanda] Corner 1 set at 0, 64, 2.", "[Wanda] Corner 2 set at 2, 66, 2.");
        // Corners 0 64 2 and 2 66 2 span 3 by 3 by 1, so 9 blocks are filled.
        has(h.run("Wanda /portal create box"), "[Wanda] Portal box created.", "[Wanda] Filled 9 blocks with nether_portal.");
        // The middle block of the box is now a portal block.
        has(h.run("block 1 65 2"), "[block] world 1 65 2: NETHER_PORTAL");
        has(h.run("Wanda /portal create box"), "[Wanda] A portal named box already exists.");
        // Both the upper case and the dot fall outside the id rule.
        has(h.run("Wanda /portal create Bad.Id"), "[Wanda] Invalid id Bad.Id: use 1-32 of a-z, 0-9, _ and -.");
    }

    @Test
    void createNeedsBothCornersAndTheCommandNeedsItsPermission() {
        admin("Corny", 20, 0);
        // Without corners, create is refused.
        has(h.run("Corny /portal create lone"), "[Corny] Select both corners with /portal wand first.");
        h.run("join Pleb", "tick 2");
        // Pleb is not opped and sees /portal as an unknown command.
        has(h.run("Pleb /portal list"), "[Pleb] Unknown command: portal");
    }

    @Test
    void rectAndCircleBuildAFrameInFront() {
        admin("Shaper", 40, 0);
        // A rect 3 wide and 4 high fills 3 × 4 = 12 portal blocks in the row at z 2, in front of
        // Shaper.
        has(h.run("Shaper /portal rect gate 3 4"), "[Shaper] Portal gate created.", "[Shaper] Filled 12 blocks with nether_portal.");
        // x 38 lies just outside the 3-wide opening around x 40 and holds frame; x 40 is inside.
        has(h.run("block 38 65 2", "block 40 64 2"), "[block] world 38 65 2: OBSIDIAN", "[block] world 40 64 2: NETHER_PORTAL");
        h.run("Shaper tp world 60 64 0");
        has(h.run("Shaper /portal circle ring 2"), "[Shaper] Portal ring created.");
        // The circle frame of radius 2 reaches down to y 63, below the player's feet.
        has(h.run("block 60 63 2"), "[block] world 60 63 2: OBSIDIAN");
        // A width of 40 is past the 1-32 limit.
        has(h.run("Shaper /portal rect big 40 2"), "[Shaper] Usage: /portal rect <id> <width> <height> (each 1-32)");
        h.run("Shaper tp world 50 64 0", "Shaper place 50 65 2 STONE");
        // The stone at 50 65 2 sits where the new rect would go, so the rect is refused.
        has(h.run("Shaper /portal rect gate2 3 4"), "[Shaper] Something is in the way; clear the space in front of you.");
    }

    @Test
    void aFrameDrawnBlockByBlockBecomesAShapedPortal() {
        admin("Drawer", 80, 0);
        // done with no drawing under way is refused.
        has(h.run("Drawer /portal done"), "[Drawer] You are not drawing a portal.");
        h.run("Drawer /portal draw ring2");
        // Seven obsidian blocks on z 5 form the bottom row and both sides, leaving the top middle
        // open.
        for (String xy : List.of("80 64", "81 64", "82 64", "80 65", "82 65", "80 66", "82 66")) {
            h.run("Drawer place " + xy + " 5 OBSIDIAN");
        }
        // With 81 66 missing, the frame is open.
        has(h.run("Drawer /portal done"), "[Drawer] The frame is not closed.");
        h.run("Drawer place 81 66 5 OBSIDIAN");
        // Once closed, the ring's inside is the single block 81 65 5.
        has(h.run("Drawer /portal done"), "[Drawer] Portal ring2 created.", "[Drawer] Filled 1 block with nether_portal.");
        has(h.run("block 81 65 5"), "[block] world 81 65 5: NETHER_PORTAL");
    }

    @Test
    void linkedPortalLeadsToTheDoorstepOfItsTarget() {
        admin("Linker", 120, 0);
        // lb is built at x 120, then la at x 100.
        h.run("Linker /portal rect lb 1 2", "Linker tp world 100 64 0", "Linker /portal rect la 1 2");
        has(h.run("Linker /portal link la lb"), "[Linker] Portal la now leads to lb.");
        has(h.run("Linker /portal link la la"), "[Linker] Portal la cannot lead to itself.");
        // Stepping from z 1 into la at z 2 sends Linker out in front of lb, at 120.5 64 1.0.
        h.run("Linker tp world 100 64 1", "Linker move 100 64 2", "tick 2");
        assertTrue(at("Linker").contains("world 120.5 64.0 1.0"), at("Linker"));
        has(h.run("Linker /portal unlink la"), "[Linker] Portal la unlinked.");
        has(h.run("Linker /portal unlink la"), "[Linker] Portal la is not linked.");
        h.run("Linker tp world 100 64 1");
        // Once unlinked, with no actions, the portal says it does nothing.
        has(h.run("Linker move 100 64 2"), "[Linker] This portal does nothing yet.");
    }

    @Test
    void walkingInPlaysTheEffectsThenTheActions() {
        h.run("join Walker", "tick 5", "Walker tp world 300 64 1");
        // Entering fx plays the sound, the title and the particles, and runs the message action.
        List<String> out = h.run("Walker move 300 64 2");
        has(out, "[Walker] sound: ENTITY_ENDERMAN_TELEPORT", "[Walker] title: Far lands", "[Walker] Whoosh");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[particle] world PORTAL x10")), String.join("\n", out));
        // Moving about inside the same portal is no new entry.
        assertFalse(h.run("Walker move 300 65 2").contains("[Walker] Whoosh"));
    }

    @Test
    void entryRulesRefuseWithoutPermissionTierOrPlaytimeAndHoldTheCooldown() {
        admin("Keeper", 140, 0);
        h.run("Keeper /portal rect rules 1 2", "Keeper /portal edit rules action message:In",
                "Keeper /portal edit rules permission portal.rules",
                "Keeper /portal edit rules denied-message <red>Members only");
        h.run("join Guest", "tick 5");
        String[] walk = {"Guest tp world 140 64 1", "Guest move 140 64 2"};
        // Guest lacks portal.rules and gets the custom denied message.
        has(h.run(walk), "[Guest] Members only");
        h.run("perm Guest portal.rules true", "Keeper /portal edit rules vip gold");
        // With the permission granted, the vip rule is the next to refuse.
        has(h.run(walk), "[Guest] This portal needs the gold VIP rank.");
        h.run("Keeper /portal edit rules vip none", "Keeper /portal edit rules playtime 5h");
        // With vip cleared, playtime 5h is the next to refuse.
        has(h.run(walk), "[Guest] This portal needs 5h of playtime.");
        h.run("Keeper /portal edit rules playtime none", "Keeper /portal edit rules cooldown 1h");
        // With only a cooldown of 1h set, the first entry runs the action.
        has(h.run(walk), "[Guest] In");
        // A second entry right away is held back by the cooldown.
        assertFalse(h.run(walk).contains("[Guest] In"));
    }

    @Test
    void tooManyTriggersAreRefusedAndLogged() {
        admin("Racer", 160, 0);
        h.run("Racer /portal rect loop 1 2", "Racer /portal edit loop action message:Lap");
        String[] walk = {"Racer tp world 160 64 1", "Racer move 160 64 2"};
        // Three laps fit the limit of three per ten seconds set in CONFIG.
        for (int i = 0; i < 3; i++) has(h.run(walk), "[Racer] Lap");
        List<String> out = h.run(walk);
        // The fourth entry is refused and logged with the portal's name.
        assertFalse(out.contains("[Racer] Lap"));
        assertTrue(out.stream().anyMatch(l -> l.contains("Player Racer triggered portals far too often; portal 'loop'")),
                String.join("\n", out));
    }

    @Test
    void vanillaPortalTravelInsideAPortalIsCancelled() {
        admin("Nether", 180, 0);
        h.run("Nether /portal rect vn 1 2", "Nether tp world 180 64 2", "Nether portal");
        // Vanilla portal travel from inside vn is cancelled, so Nether stays at 180 64 2.
        assertTrue(at("Nether").contains("world 180.0 64.0 2.0"), at("Nether"));
        h.run("Nether tp world 185 64 2", "Nether portal");
        // At x 185, outside vn, the same travel goes through to world_nether.
        assertTrue(at("Nether").contains("world_nether 185.0 64.0 2.0"), at("Nether"));
    }

    @Test
    void menuListsPortalsAndAClickOpensTheEditMenu() {
        admin("Menu", 200, 0);
        h.run("Menu /portal rect mp 1 2");
        List<String> out = h.run("Menu /portal");
        has(out, "[Menu] menu: Portals");
        // The portal's menu slot is found by its name rather than by a fixed number.
        String slot = find(out, "\\[Menu\\]   slot (\\d+): END_PORTAL_FRAME x1 \"mp\"");
        // Clicking it opens that portal's edit menu, where slot 15 holds the cooldown.
        has(h.run("Menu click " + slot), "[Menu] menu: Portal mp", "[Menu]   slot 15: CLOCK x1 \"Cooldown\"");
    }

    @Test
    void editMenuTakesTypedValuesAndDeletesAfterConfirming() throws IOException {
        admin("Editor", 220, 0);
        h.run("Editor /portal rect em 1 2");
        String slot = find(h.run("Editor /portal"), "\\[Editor\\]   slot (\\d+): END_PORTAL_FRAME x1 \"em\"");
        h.run("Editor click " + slot);
        // Slot 15 asks for the value in chat.
        has(h.run("Editor click 15"), "[Editor] Type the cooldown of em, e.g. 10s:");
        // Typing 10s returns to the edit menu after two ticks and saves the value to portal.yml.
        has(h.run("Editor say 10s", "tick 2"), "[Editor] menu: Portal em");
        assertTrue(portalFile().contains("cooldown: 10s"), "cooldown not saved");
        // Slot 32 asks for confirmation before deleting.
        has(h.run("Editor click 32"), "[Editor] Delete portal em?");
        // The code comes from the first {/sbconfirm code} in the whole log; no other test here
        // asks for one.
        String code = find(h.all(), "\\{/sbconfirm (\\w+)\\}");
        has(h.run("Editor /sbconfirm " + code, "tick 2"), "[Editor] Portal em deleted.");
    }

    @Test
    void listTpFillEditAndDeleteCommands() {
        admin("Cmd", 240, 0);
        h.run("Cmd /portal rect cp 1 2");
        // An unlinked portal is listed as leading nowhere, with a click that runs the tp.
        has(h.run("Cmd /portal list"), "[Cmd] - cp world 240, 64, 2 -> nowhere {/portal tp cp}");
        h.run("Cmd tp world 250 70 250", "Cmd /portal tp cp", "tick 2");
        // /portal tp brings Cmd from far away to the doorstep, at 240.5 64 1.0.
        assertTrue(at("Cmd").contains("world 240.5 64.0 1.0"), at("Cmd"));
        // The 1 by 2 opening takes 2 blocks.
        has(h.run("Cmd /portal fill cp water"), "[Cmd] Filled 2 blocks with water.");
        has(h.run("block 240 64 2"), "[block] world 240 64 2: WATER");
        // dirtt is not a block name.
        has(h.run("Cmd /portal fill cp dirtt"), "[Cmd] Not a block: dirtt");
        // The refusal lists every field that edit accepts.
        has(h.run("Cmd /portal edit cp bogus 1"), "[Cmd] Unknown field bogus. Fields: permission, cooldown, cost, vip, "
                + "playtime, title, denied-message, trigger-block, action, fill-block, facing, ambient, ambient-count, "
                + "ambient-distance, ambient-interval, mirror, mirror-target, mirror-distance, mirror-depth, mirror-refresh, mirror-players");
        has(h.run("Cmd /portal tp nope"), "[Cmd] Unknown portal: nope");
        // The console can delete portals too.
        has(h.run("/portal delete cp"), "[console] Portal cp deleted.");
        assertFalse(h.run("Cmd /portal list").stream().anyMatch(l -> l.contains("- cp ")));
    }

    @Test
    void mirrorShowsTheTargetsBlocksAndPlayersToViewersInFront() {
        admin("Mira", 280, 0);
        // mfar is built at x 280 and mnear at x 260, and mnear is then set to mirror mfar.
        h.run("Mira /portal rect mfar 3 3", "Mira tp world 260 64 0", "Mira /portal rect mnear 3 3",
                "Mira /portal edit mnear mirror-target mfar");
        List<String> out = new ArrayList<>(h.run("Mira /portal edit mnear mirror true", "tick 10"));
        // Someone standing before the target shows through the mirror.
        h.run("join Remote", "tick 10", "Remote tp world 280 64 0");
        // entities Mira lists what Mira is being shown.
        out.addAll(h.run("tick 10", "entities Mira"));
        // Turning the mirror on sends Mira block changes.
        assertTrue(out.stream().anyMatch(l -> l.matches("\\[Mira\\] block changes: \\d+")), String.join("\n", out));
        // Remote, standing before the target, appears to Mira as a text display bearing that name.
        assertTrue(out.stream().anyMatch(l -> l.contains("TEXT_DISPLAY world") && l.endsWith("\"Remote\"")),
                String.join("\n", out));
    }

    @Test
    void ambientParticlesShimmerWhileAPlayerIsNear() {
        admin("Amb", 320, 0);
        // Amb stays next to the portal while ambient flame is set on it.
        h.run("Amb /portal rect amb 1 2", "Amb /portal edit amb ambient flame", "Amb /portal edit amb ambient-count 2");
        List<String> out = h.run("tick 20");
        // Within 20 ticks, flame particles appear at x 320.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[particle] world FLAME x1 320.")), String.join("\n", out));
    }

    @Test
    void aOneBlockWandSelectionBecomesAPortal() {
        admin("Dot", 360, 0);
        // Both corners on the same block make a one-block selection, which create accepts.
        h.run("Dot /portal wand", "Dot hit 360 64 2", "Dot use 360 64 2");
        has(h.run("Dot /portal create dot"), "[Dot] Portal dot created.");
    }

    @Test
    void aMirrorViewerWhoChangesWorldIsSentNoBlocksOfTheOldOne() {
        admin("Trav", 420, 0);
        h.run("Trav /portal rect tfar 3 3", "Trav tp world 400 64 0", "Trav /portal rect tnear 3 3",
                "Trav /portal edit tnear mirror-target tfar");
        List<String> seen = h.run("Trav /portal edit tnear mirror true", "tick 10");
        // Standing before the mirror, Trav is sent block changes.
        assertTrue(seen.stream().anyMatch(l -> l.startsWith("[Trav] block changes:")), String.join("\n", seen));
        h.run("Trav tp world_nether 400 64 0");
        List<String> out = h.run("tick 10");
        // After Trav moves to world_nether, no more block changes arrive.
        assertFalse(out.stream().anyMatch(l -> l.startsWith("[Trav] block changes:")), String.join("\n", out));
    }
}
