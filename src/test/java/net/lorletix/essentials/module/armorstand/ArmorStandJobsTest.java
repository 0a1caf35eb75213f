/*
 * Exercises the armor stand module end to end through one StandInHarness shared by all tests:
 * players join, aim at blocks, run /armorstand subcommands, click menu slots and chat, and the
 * tests read back chat lines, menus, inventories and the entity list. A local HTTP server answers
 * the skin look-ups, and the bundled skin.yml is rewritten at startup so that its profile and
 * session URLs point there. Each test works at its own x offset (0, 100, 200 and so on), so stands
 * from one test are not found by another in the shared world. Helpers join players, spawn stands
 * and find entity ids by position in the entity list.
 */
package net.lorletix.essentials.module.armorstand;

import static net.lorletix.essentials.StandInHarness.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.lorletix.essentials.StandInHarness;

import org.bukkit.entity.Mannequin;
import org.bukkit.inventory.MainHand;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInEntity;

class ArmorStandJobsTest {

    @TempDir
    static File root;
    static StandInHarness h;
    /** Plays Mojang's profile and session services for skin look-ups. */
    static HttpServer mojang;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the local
        // URLs.
        mojang = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mojang.createContext("/", ex -> {
            // Paths under /profile/ get a name-to-id answer; every other path gets a session
            // answer with a textures property.
            byte[] body = (ex.getRequestURI().getPath().startsWith("/profile/")
                    ? "{\"id\":\"069a79f444e94726a5befca90e38aaf5\",\"name\":\"Notch\"}"
                    : "{\"properties\":[{\"name\":\"textures\",\"value\":\"e30=\",\"signature\":\"c2ln\"}]}")
                    .getBytes(StandardCharsets.UTF_8);
            // The body length is sent with the headers before the body is written, and close ends
            // the exchange.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        mojang.start();
        String local = "http://127.0.0.1:" + mojang.getAddress().getPort();
        String skin;
        // Reads the default skin.yml from the class path; each regex replaces a URL up to the next
        // double quote, so the file must hold these URLs in double quotes.
        try (InputStream in = ArmorStandJobsTest.class.getResourceAsStream("/modules/skin.yml")) {
            skin = new String(in.readAllBytes(), StandardCharsets.UTF_8)
                    .replaceAll("https://api\\.mojang\\.com[^\"]*", local + "/profile/")
                    .replaceAll("https://sessionserver[^\"]*", local + "/session/");
        }
        // Only skin.yml is supplied to the harness here.
        h = new StandInHarness(root, Map.of("modules/skin.yml", skin));
    }

    @AfterAll
    static void stop() {
        h.close();
        // stop(0) closes the server without waiting for open exchanges.
        mojang.stop(0);
    }

    /** Joins a player, lets the first-join steps pass and moves them to (x + 0.5, 64, 0.5) with an empty hand. */
    static void join(String name, int x) {
        // tick 40 lets the first-join steps finish; the empty hand matters to the spawn test,
        // which expects a refusal when no armor stand is held.
        h.run("join " + name, "tick 40", name + " tp world " + x + ".5 64 0.5", name + " hold AIR");
    }

    /** Joins a player who places stands for free and spawns one of this kind at (x + 2.5, 64, 2.5). */
    static String withStand(String name, int x, String kind) {
        join(name, x);
        // With the free permission a spawn needs and takes no armor stand item; the removal test
        // relies on this when it expects no item to drop.
        h.run("perm " + name + " shadowessentials.armorstand.free true");
        // Spawning on block (x + 2, 63, 2) puts the stand at (x + 2.5, 64, 2.5); for x 100 that is
        // 102.5 64.0 2.5.
        return spawn(name, x + 2, 2, kind);
    }

    /** Steps beside block (x, 63, z), spawns a stand on it and returns its entity id. */
    static String spawn(String name, int x, int z, String kind) {
        // Standing 1.5 blocks back in x and z puts the block in reach; for block (202, 2) the
        // player stands at (200.5, 64, 0.5), and use aims at the block before the spawn command.
        h.run(name + " tp world " + (x - 1.5) + " 64 " + (z - 1.5), name + " use " + x + " 63 " + z,
                name + " /armorstand spawn " + kind);
        // The entity list prints one decimal, so block (x, z) shows as x.5 64.0 z.5; the leading
        // space keeps 2.5 from matching inside 102.5.
        return id(" " + x + ".5 64.0 " + z + ".5");
    }

    /** The id of the last entity listed at this spot. */
    static String id(String at) {
        // reduce keeps the last match, so the newest entity at a spot wins; the second
        // space-separated field of a line such as [entities] <id> ARMOR_STAND world ... is the id.
        return h.run("entities").stream().filter(l -> l.contains(at)).reduce((a, b) -> b)
                .orElseThrow(() -> new AssertionError("nothing at" + at)).split(" ")[1];
    }

    /**
     * The text may be a partial position, such as world 50, to match every entity in a test's x
     * range.
     */
    static List<String> entities(String at) {
        return h.run("entities").stream().filter(l -> l.contains(at)).toList();
    }

    /**
     * The opposite of has: fails if the line is present, printing the whole output.
     */
    static void hasNot(List<String> out, String line) {
        assertFalse(out.contains(line), () -> line + " in\n" + String.join("\n", out));
    }

    @Test
    void editorOpensForTheStandElseTheStartMenu() {
        join("EdA", 0);
        // With no stand selected or in sight, /armorstand opens the start menu rather than the
        // editor.
        has(h.run("EdA /armorstand"), "[EdA] menu: Armor stands", "[EdA]   slot 11: ARMOR_STAND x1 \"New armor stand\"");
        h.run("EdA close", "perm EdA shadowessentials.armorstand.free true");
        // An empty kind spawns a plain armor stand; the mannequin tests pass mannequin instead.
        spawn("EdA", 2, 2, "");
        has(h.run("EdA /astools edit"), "[EdA] menu: Edit armor stand", "[EdA]   slot 10: ARMOR_STAND x1 \"Pose\"");
    }

    @Test
    void wandSelectsAndSneakingOpensTheEditor() throws InterruptedException {
        String id = withStand("WandA", 100, "");
        has(h.run("WandA /armorstand tool"), "[WandA] You got the stand wand.");
        // The reply offers a clickable edit command, shown in braces after the button text.
        has(h.run("WandA interact " + id), "[WandA] Selected Unnamed (armor stand). [Edit] {/armorstand edit}");
        h.waitTicks(6);
        has(h.run("WandA sneak", "WandA interact " + id), "[WandA] menu: Edit armor stand");
        // Closes the menu, sneaks again to stand back up and moves about 30 blocks away, so no
        // stand is within the 8 blocks that select searches.
        h.run("WandA close", "WandA sneak", "WandA tp world 100 64 -30");
        has(h.run("WandA /armorstand select"), "[WandA] No stand within 8 blocks in your sight.");
    }

    @Test
    void spawnPlacesOnTheAimedFaceAndPaysOneStandInSurvival() {
        join("SpawnA", 200);
        // In survival, without the free permission and with an empty hand, the spawn is refused.
        has(h.run("SpawnA use 202 63 2", "SpawnA /armorstand spawn"), "[SpawnA] You need an armor stand in your inventory.");
        h.run("SpawnA hold ARMOR_STAND 2");
        has(h.run("SpawnA /armorstand spawn"), "[SpawnA] Placed a new armor stand.");
        // The player held 2 and spawned once, so 1 is left in slot 0.
        has(h.run("inv SpawnA"), "[inv SpawnA] slot 0: ARMOR_STAND x1");
        assertEquals(1, entities("ARMOR_STAND world 202.5 64.0 2.5").size());
        has(h.run("SpawnA use 204 63 0", "SpawnA /armorstand spawn mannequin"), "[SpawnA] Placed a new mannequin.");
        // The count is still 1 after the mannequin, so only armor stands cost an item.
        has(h.run("inv SpawnA"), "[inv SpawnA] slot 0: ARMOR_STAND x1");
        // At y 80 no block lies within 8 blocks of the aim, so there is nothing to place on.
        has(h.run("SpawnA tp world 200 80 0", "SpawnA /armorstand spawn"),
                "[SpawnA] Look at a block within 8 blocks to place the stand on.");
    }

    @Test
    void poseAppliesAPresetOrOpensThePoseMenu() {
        withStand("PoseA", 300, "");
        has(h.run("PoseA /armorstand pose wave"), "[PoseA] Pose Wave applied.");
        // Info prints each part's angles as three numbers; the wave preset sets the right arm to
        // -150 / 0 / 20.
        has(h.run("PoseA /armorstand info"), "[PoseA] Right arm: -150 / 0 / 20");
        has(h.run("PoseA /armorstand pose list"), "[PoseA] Server poses: standing, wave, point",
                "[PoseA] Your poses (0/5): -");
        has(h.run("PoseA /armorstand pose nope"), "[PoseA] No pose called nope.");
        has(h.run("PoseA /armorstand pose"), "[PoseA] menu: Pose");
        // The pose list shows no saved poses yet, and the poses menu puts the Wave preset at slot
        // 22.
        has(h.run("PoseA close", "PoseA /armorstand poses"), "[PoseA] menu: Poses", "[PoseA]   slot 22: ARMOR_STAND x1 \"Wave\"");
    }

    @Test
    void savedPosesStayWithinTheLimit() {
        withStand("SaveA", 400, "");
        h.run("SaveA /armorstand pose point");
        // Saves p1 to p5, filling the limit of 5; each message shows the count after saving.
        for (int i = 1; i <= 5; i++) has(h.run("SaveA /armorstand savepose p" + i), "[SaveA] Pose p" + i + " saved (" + i + "/5).");
        has(h.run("SaveA /armorstand savepose p6"), "[SaveA] You can save at most 5 poses.");
        // Saving over an existing name replaces it and is allowed at the limit, because the count
        // stays at 5.
        has(h.run("SaveA /armorstand savepose p1"), "[SaveA] Pose p1 replaced (5/5).");
        has(h.run("SaveA /armorstand savepose bad!"), "[SaveA] Pose names may use a-z, 0-9, _ and - only.");
        h.run("SaveA /armorstand pose wave");
        // Switching to wave first means the right arm of -90 / -15 / 0, the point pose saved as
        // p1, can only come from applying p1.
        has(h.run("SaveA /armorstand pose p1", "SaveA /armorstand info"), "[SaveA] Pose p1 applied.", "[SaveA] Right arm: -90 / -15 / 0");
        has(h.run("SaveA /armorstand delpose p1"), "[SaveA] Pose p1 deleted.");
        has(h.run("SaveA /armorstand delpose p1"), "[SaveA] No pose called p1.");
        has(h.run("SaveA /armorstand savepose"), "[SaveA] Usage: /armorstand savepose <name>");
    }

    @Test
    void copyPasteAndClone() throws InterruptedException {
        String first = withStand("CopyA", 500, "");
        // The clipboard starts empty for each player.
        has(h.run("CopyA /armorstand paste"), "[CopyA] Your clipboard is empty: copy a stand first.");
        h.run("CopyA /armorstand pose wave", "CopyA /armorstand name Sentry", "CopyA /armorstand toggle small on");
        has(h.run("CopyA /armorstand copy"), "[CopyA] Copied this armor stand to your clipboard.");
        // The second stand sits on block (502, 63, 6), apart from the first at (502, 63, 2);
        // interact then selects it for the paste.
        String second = spawn("CopyA", 502, 6, "");
        // Paste reports the groups it applied: pose, flags and name.
        has(h.run("CopyA interact " + second, "CopyA /armorstand paste"), "[CopyA] Pasted: pose, flags, name");
        has(h.run("CopyA /armorstand info"), "[CopyA] Sentry (armor stand)", "[CopyA] Right arm: -150 / 0 / 20");
        // In the editor, slot 15 opens the copy menu and slot 20 there copies the stand.
        has(h.run("CopyA /armorstand", "CopyA click 15", "CopyA click 20"), "[CopyA] menu: Copy and paste",
                "[CopyA] Copied this armor stand to your clipboard.");
        h.run("CopyA close");
        // Clone starts carrying the copy at once, so both messages come from the same run.
        has(h.run("CopyA interact " + first, "CopyA /armorstand clone"), "[CopyA] Stand cloned: place the copy where you want it.",
                "[CopyA] Carrying the stand. Click to place it, sneak to cancel.");
        h.waitTicks(8);
        has(h.run("CopyA use 500 63 4"), "[CopyA] Stand placed.");
        // Three stands named Sentry now exist: the first, the pasted one and the placed clone;
        // world 50 covers this test's x range.
        assertEquals(3, entities("ARMOR_STAND world 50").stream().filter(l -> l.endsWith("\"Sentry\"")).count());
        spawn("CopyA", 506, 6, "mannequin");
        h.run("CopyA /armorstand copy");
        spawn("CopyA", 508, 6, "mannequin");
        // Both mannequins have default settings, so pasting the first onto the second finds
        // nothing to change.
        has(h.run("CopyA /armorstand paste"), "[CopyA] Nothing to change: this mannequin already matches your clipboard.");
    }

    @Test
    void nameSetsClearsAndRefusesLongOrBlockedNames() {
        withStand("NameA", 600, "");
        // The colour tag is dropped from the echoed name, and the entity list shows plain Warden.
        has(h.run("NameA /armorstand name <red>Warden"), "[NameA] Name set to Warden.");
        assertEquals(1, entities("\"Warden\"").size());
        // 49 characters is one over the limit of 48.
        has(h.run("NameA /armorstand name " + "a".repeat(49)), "[NameA] That name is too long (max 48 characters).");
        has(h.run("NameA /armorstand name badword"), "[NameA] That name is not allowed.");
        has(h.run("NameA /armorstand name clear"), "[NameA] Name removed.");
        has(h.run("NameA /armorstand name"), "[NameA] Usage: /armorstand name <text|clear>");
    }

    @Test
    void toggleFlipsOrSetsAFlag() {
        withStand("TogA", 700, "");
        has(h.run("TogA /armorstand toggle arms"), "[TogA] Arms is now on.");
        // An explicit on sets the flag even when it is already set, so the same message comes
        // back.
        has(h.run("TogA /armorstand toggle arms on"), "[TogA] Arms is now on.");
        has(h.run("TogA /armorstand toggle base_plate off", "TogA /armorstand info"), "[TogA] Base plate is now off.",
                "[TogA] On: arms, visible, gravity");
        has(h.run("TogA /armorstand toggle wings"), "[TogA] Unknown toggle wings. Use: arms, base-plate, small, "
                + "marker, visible, gravity, glowing, invulnerable, immovable");
        // immovable is a known toggle but is not offered for armor stands.
        has(h.run("TogA /armorstand toggle immovable"), "[TogA] This armor stand has no immovable toggle.");
        // invulnerable needs its own permission, which TogA lacks.
        has(h.run("TogA /armorstand toggle invulnerable"),
                "[TogA] You do not have permission (shadowessentials.armorstand.toggle.invulnerable).");
    }

    @Test
    void rotateAndCarryFollowTheAimUntilSneakOrClick() throws InterruptedException {
        withStand("CarryA", 800, "");
        // A new stand faces 135°; turning by 90 gives 225°, reported as -135°.
        has(h.run("CarryA /armorstand rotate 90"), "[CarryA] Turned to -135°.");
        has(h.run("CarryA /armorstand rotate left"), "[CarryA] Usage: /armorstand rotate <degrees>");
        has(h.run("CarryA /armorstand carry", "tick 2"), "[CarryA] Carrying the stand. Click to place it, sneak to cancel.");
        // While carried, the stand is gone from its spot.
        assertEquals(0, entities("ARMOR_STAND world 802.5 64.0 2.5").size());
        // Sneaking cancels the carry and puts the stand back where it was.
        has(h.run("CarryA sneak", "tick 2"), "[CarryA] Carry cancelled: the stand went back.");
        assertEquals(1, entities("ARMOR_STAND world 802.5 64.0 2.5").size());
        // The first sneak stands the player back up before the carry starts again.
        h.run("CarryA sneak", "CarryA /armorstand carry");
        h.waitTicks(8);
        has(h.run("CarryA use 804 63 2"), "[CarryA] Stand placed.");
        // The old spot is empty after placing at block 804, so the stand was moved rather than
        // copied.
        assertEquals(0, entities("ARMOR_STAND world 802.5 64.0 2.5").size());
    }

    @Test
    void lockKeepsOthersOut() {
        // LockB joins at the same x, so the stand is within reach of both players.
        String id = withStand("LockA", 900, "");
        join("LockB", 900);
        has(h.run("LockA /armorstand lock"), "[LockA] Stand locked: only you can edit it.");
        // interact selects the stand for LockB, and the toggle is then refused.
        has(h.run("LockB interact " + id, "LockB /armorstand toggle arms"), "[LockB] This stand is locked by LockA.");
        has(h.run("LockB /armorstand info"), "[LockB] Locked by: LockA");
        has(h.run("LockA /armorstand unlock"), "[LockA] Stand unlocked.");
        has(h.run("LockA /armorstand unlock"), "[LockA] This stand is not locked.");
        // After the unlock, LockB's earlier selection still works.
        has(h.run("LockB /armorstand toggle arms"), "[LockB] Arms is now on.");
    }

    @Test
    void undoRevertsTheLastEdit() {
        withStand("UndoA", 1000, "");
        has(h.run("UndoA /armorstand undo"), "[UndoA] Nothing to undo.");
        h.run("UndoA /armorstand toggle arms", "UndoA /armorstand name Guard");
        // Two edits were made and one is undone, leaving one; info below shows the name went first
        // while arms stay on.
        has(h.run("UndoA /armorstand undo"), "[UndoA] Undone. 1 step left.");
        // A new stand has base-plate, visible and gravity on, plus arms from the toggle that was
        // kept.
        has(h.run("UndoA /armorstand info"), "[UndoA] Unnamed (armor stand)", "[UndoA] On: arms, base-plate, visible, gravity");
    }

    @Test
    void itemCarriesTheSetupIntoANewStand() {
        withStand("ItemA", 1100, "");
        h.run("ItemA /armorstand pose wave", "ItemA /armorstand name Keeper");
        has(h.run("ItemA /armorstand item"), "[ItemA] You got a stand item with this setup.");
        // The item's name carries the stand's name.
        has(h.run("inv ItemA"), "[inv ItemA] slot 0: ARMOR_STAND x1 \"Armor stand: Keeper\"");
        // Placing the item at (1104, 64, 6) makes a stand with the saved name and pose.
        h.run("ItemA place 1104 64 6 ARMOR_STAND");
        String placed = id("1104.5 64.0 6.5");
        has(entities("1104.5 64.0 6.5"), "[entities] " + placed + " ARMOR_STAND world 1104.5 64.0 6.5 \"Keeper\"");
        has(h.run("ItemA interact " + placed, "ItemA /armorstand info"), "[ItemA] Right arm: -150 / 0 / 20");
        spawn("ItemA", 1100, 4, "mannequin");
        // Mannequins are refused.
        has(h.run("ItemA /armorstand item"), "[ItemA] Only armor stands can become an item.");
    }

    @Test
    void infoShowsNamePlaceAnglesFlagsAndLock() {
        withStand("InfoA", 1200, "");
        h.run("InfoA /armorstand lock");
        // The stand stands at 1200 + 2.5 and faces 135°; the head and left arm show their default
        // angles.
        has(h.run("InfoA /armorstand info"), "[InfoA] Unnamed (armor stand)", "[InfoA] At world 1202.50 64.00 2.50, facing 135°",
                "[InfoA] Head: 0 / 0 / 0", "[InfoA] Left arm: -10 / 0 / -10", "[InfoA] On: base-plate, visible, gravity",
                "[InfoA] Locked by: InfoA");
        // About 37 blocks away there is no stand in sight and none was selected, so info has no
        // target.
        has(h.run("InfoA tp world 1240 64 0", "InfoA /armorstand info"), "[InfoA] Look at a stand or select one first.");
    }

    @Test
    void editorMenuButtonsEditTheStand() {
        withStand("MenuA", 1300, "");
        // Slot 19 of the editor turns arms on, as info then shows.
        h.run("MenuA /armorstand", "MenuA click 19");
        has(h.run("MenuA /armorstand info"), "[MenuA] On: arms, base-plate, visible, gravity");
        // Slot 14 asks for the name in chat; the next chat line becomes the name and the editor
        // reopens.
        has(h.run("MenuA /armorstand", "MenuA click 14"), "[MenuA] Type the stand's name in chat (colours allowed).");
        has(h.run("MenuA say Guard", "tick 2"), "[MenuA] Name set to Guard.", "[MenuA] menu: Edit armor stand");
        has(h.run("MenuA click 38"), "[MenuA] Stand locked: only you can edit it.");
        List<String> ask = h.run("MenuA click 43");
        has(ask, "[MenuA] Remove this armor stand? Its items will be dropped.");
        // Removal asks for confirmation through a clickable command shown in braces; the regex
        // takes the /sbconfirm command and its argument so the test can run it.
        Matcher yes = Pattern.compile("\\{(/sbconfirm [^ }]+)}").matcher(String.join("\n", ask));
        assertTrue(yes.find());
        has(h.run("MenuA " + yes.group(1)), "[MenuA] Stand removed.");
        // No armor stand is left at x 1302.5 once it is removed.
        assertEquals(0, entities("ARMOR_STAND world 1302.5").size());
        // A stand placed for free gives no item back.
        assertEquals(0, entities(" ITEM world 1302.5 64.0 2.5").size());
    }

    @Test
    void poseAndPresetMenusTurnApplySaveAndDelete() {
        withStand("PmA", 1400, "");
        h.run("PmA /armorstand pose", "PmA click 38", "PmA click 4", "PmA click 40 right");
        // The info lines show what the clicks in the pose menu changed: head yaw -5 and right arm
        // -10 / 0 / 10.
        has(h.run("PmA /armorstand info"), "[PmA] Head: 0 / -5 / 0", "[PmA] Right arm: -10 / 0 / 10");
        h.run("PmA /armorstand pose", "PmA click 17");
        has(h.run("PmA /armorstand info"), "[PmA] Head: 0 / 5 / 0", "[PmA] Left arm: -10 / 0 / -10");
        // Slot 49 of the pose menu opens the presets menu.
        has(h.run("PmA /armorstand pose", "PmA click 49"), "[PmA] menu: Poses");
        has(h.run("PmA click 22"), "[PmA] Pose Wave applied.");
        // Slot 49 there asks for a name in chat and saves the current pose under it.
        has(h.run("PmA click 49", "PmA say mine", "tick 2"), "[PmA] Pose mine saved (1/5).");
        h.run("PmA click 5", "PmA click 22 shift right");
        // Only the second shift right click on slot 22 reports the deletion.
        has(h.run("PmA click 22 shift right"), "[PmA] Pose mine deleted.");
    }

    @Test
    void moveMenuNudgesTurnsAndBringsTheStand() {
        withStand("MoveA", 1500, "");
        // Slot 13 of the editor opens the move menu; slot 10 shows the X coordinate with two
        // decimals.
        has(h.run("MoveA /armorstand", "MoveA click 13"), "[MoveA] menu: Move armor stand",
                "[MoveA]   slot 10: RED_CONCRETE x1 \"X (1502.50)\"");
        h.run("MoveA click 10", "MoveA click 11 right");
        // The two clicks shift the stand to about 1502.8, 63.8 in the one-decimal entity list.
        assertEquals(1, entities("ARMOR_STAND world 1502.8 63.8 2.5").size());
        h.run("MoveA click 24", "MoveA click 20");
        // After slot 20 the stand is where spawn left the player, (1500.5, 64, 0.5).
        assertEquals(1, entities("ARMOR_STAND world 1500.5 64.0 0.5").size());
        has(h.run("MoveA /armorstand info"), "[MoveA] At world 1500.50 64.00 0.50, facing 135°");
    }

    @Test
    void equipmentMenuSwapsItemsAndLocksSlots() {
        String id = withStand("GearA", 1600, "");
        h.run("GearA hold IRON_CHESTPLATE", "GearA /armorstand", "GearA click 12", "GearA click 63", "GearA click 11");
        has(h.run("GearA click 27", "GearA click 12"), "[GearA]   slot 11: IRON_CHESTPLATE x1");
        // Slot 20 locks the chest slot, so the interact swap is refused and the leather chestplate
        // stays in hand.
        h.run("GearA click 20", "GearA close", "GearA hold LEATHER_CHESTPLATE", "GearA interact " + id);
        has(h.run("inv GearA"), "[inv GearA] slot 0: LEATHER_CHESTPLATE x1");
        // Clicking slot 20 again unlocks it, and the swap then hands over the iron chestplate.
        h.run("GearA /armorstand", "GearA click 12", "GearA click 20", "GearA close", "GearA interact " + id);
        has(h.run("inv GearA"), "[inv GearA] slot 0: IRON_CHESTPLATE x1");
    }

    @Test
    void lookMenuChangesTheMannequin() throws InterruptedException {
        String id = withStand("LookA", 1700, "mannequin");
        // Reads the mannequin by its numeric id to check fields that the chat output does not
        // show.
        Mannequin mannequin = (Mannequin) StandInEntity.find(Integer.parseInt(id));
        has(h.run("LookA /armorstand", "LookA click 10"), "[LookA] menu: Mannequin look",
                "[LookA]   slot 19: LEATHER_CHESTPLATE x1 \"Cape\"");
        h.run("LookA click 13", "LookA click 11", "LookA click 19");
        // The clicks leave the mannequin's main hand set to LEFT.
        assertEquals(MainHand.LEFT, mannequin.getMainHand());
        // Slot 12 takes the description from the next chat line and reopens the look menu.
        has(h.run("LookA click 12", "LookA say Shopkeeper", "tick 2"), "[LookA] menu: Mannequin look", "[LookA]   slot 19: GRAY_DYE x1 \"Cape\"");
        assertEquals("Shopkeeper", net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer.plainText()
                .serialize(mannequin.getDescription()));
        has(h.run("LookA click 10", "LookA say Notch"), "[LookA] Looking up the skin Notch...");
        // The skin look-up finishes later, so the test checks once per tick, for up to 40 ticks,
        // until the profile has an id.
        for (int i = 0; i < 40 && mannequin.getProfile().uuid() == null; i++) h.waitTicks(1);
        assertNotNull(mannequin.getProfile().uuid());
    }

    @Test
    void lockedAndCarriedStandsRefuseHitsAndGearSwaps() throws InterruptedException {
        String id = withStand("GuardA", 1800, "");
        join("GuardB", 1800);
        join("GuardC", 1800);
        // Interacting with the chestplate in hand puts it on the stand before GuardA locks it.
        h.run("GuardA hold IRON_CHESTPLATE", "GuardA interact " + id, "GuardA /armorstand lock");
        has(h.run("GuardB attack " + id), "[GuardB] This stand is locked by GuardA.");
        has(h.run("GuardC interact " + id), "[GuardC] This stand is locked by GuardA.");
        // A locked stand hands no gear to another player.
        hasNot(h.run("inv GuardC"), "[inv GuardC] slot 0: IRON_CHESTPLATE x1");
        // The lock's owner is not refused.
        hasNot(h.run("GuardA attack " + id), "[GuardA] This stand is locked by GuardA.");
        h.run("GuardA /armorstand unlock", "GuardA /armorstand carry");
        h.waitTicks(2);
        // While GuardA carries the stand, GuardB's interact takes no gear from it either.
        h.run("GuardB interact " + id);
        hasNot(h.run("inv GuardB"), "[inv GuardB] slot 0: IRON_CHESTPLATE x1");
    }
}
