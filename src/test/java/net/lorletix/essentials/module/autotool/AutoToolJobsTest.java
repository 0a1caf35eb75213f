/*
 * Drives the autotool module end to end through one shared harness: each test joins its own player
 * by console lines, has Mason place blocks for it to dig, then reads the held slot from inv and
 * the reason from /autotool why. The server is built once in start from an autotool module file
 * (brushing on suspicious blocks, a one-second swap-back) and an extra public kit, at-gear, of
 * shears, brush and iron hoe. Because every test shares that server, each one uses its own player
 * name and its own x, z column so choices and settings never leak between tests. The helpers build
 * on each other: until waits for a line, arrive waits for the starter kit, join also turns
 * autotool on, and dig places then breaks.
 */
package net.lorletix.essentials.module.autotool;

import static net.lorletix.essentials.StandInHarness.has;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.lorletix.essentials.StandInHarness;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInEntity;

/** Players get the starter kit (stone sword, pickaxe, axe, shovel in slots 0-3); Mason places the blocks they dig. */
class AutoToolJobsTest {

    /**
     * A static TempDir is shared by the whole class and is injected before start runs, which
     * builds the harness inside it.
     */
    @TempDir
    static File root;
    /**
     * Every test shares this harness, and its players stay joined after their test ends.
     */
    static StandInHarness h;

    @BeforeAll
    static void start() {
        // The tests expect the at-gear items at slots 7, 8 and 9; slot 9 is the first
        // main-inventory slot past the hotbar, which the source hotbar and source inventory tests
        // rely on. The 1s swap-back is 20 ticks, so the later 30-tick waits outlast it.
        h = new StandInHarness(root, Map.of(
                "modules/autotool.yml", "actions:\n  brush-on-suspicious-blocks: true\nswap-back:\n  after: 1s\n",
                "kits/at-gear.yml", "public: true\ncooldown: 1s\nitems:\n  - SHEARS\n  - BRUSH\n  - IRON_HOE\n"));
        // Mason joins once here and only ever places blocks for the other players to dig.
        h.run("join Mason");
    }

    @AfterAll
    static void stop() {
        h.close();
    }

    /** Runs the lines, then passes ticks until the line shows (kits are handed out through storage). */
    static void until(String line, String... console) throws InterruptedException {
        // The result is copied into an ArrayList so that each tick's output can be appended to it.
        List<String> out = new ArrayList<>(h.run(console));
        // Polls one tick at a time, up to 100 ticks (5 seconds at 20 ticks a second), and stops as
        // soon as the line appears.
        for (int i = 0; i < 100 && !out.contains(line); i++) out.addAll(h.waitTicks(1));
        // Checked once more after the loop, so a line that never came within the 100 ticks fails
        // the test here.
        has(out, line);
    }

    /** Joins and waits for the starter kit, which comes 20 ticks after a first join. */
    static void arrive(String name) throws InterruptedException {
        // The tick 20 line runs right after the join so the kit becomes due at once; until then
        // keeps ticking for as long as storage takes.
        until("[" + name + "] You received kit starter.", "join " + name, "tick 20");
    }

    /** Joins with the starter kit and autotool on. */
    static void join(String name) throws InterruptedException {
        arrive(name);
        // Autotool starts off for a new player, as the menu test's gray Automatic tools: off entry
        // shows, so every test that expects a swap goes through here.
        h.run(name + " /autotool on");
    }

    /** Mason places the block, then the player breaks it. */
    static List<String> dig(String name, String type, int x, int z) {
        // y is always 64, and each test passes its own x, z so that no two players dig the same
        // block.
        return h.run("Mason place " + x + " 64 " + z + " " + type, name + " break " + x + " 64 " + z);
    }

    static String held(String name) {
        // Keeps only the first line of the inv output, which the tests expect to be the held slot
        // and game mode.
        return h.run("inv " + name).getFirst();
    }

    @Test
    void switchesOnAndOff() throws InterruptedException {
        // arrive rather than join, so autotool is still off and the on line can be checked.
        arrive("TogA");
        // Turning tools on reports weapon choice on as well, so weapons start enabled together
        // with tools.
        has(h.run("TogA /autotool on"), "[TogA] Automatic tools on.", "[TogA] Automatic weapon choice on.");
        has(h.run("TogA /autotool off"), "[TogA] Automatic tools off.");
        // With autotool off, stone is broken while the sword in slot 0 is held, even though the
        // pickaxe in slot 1 is the only drop-giving tool.
        dig("TogA", "STONE", 10, 10);
        has(List.of(held("TogA")), "[inv TogA] held slot 0, SURVIVAL");
    }

    @Test
    void miningTakesTheToolThatDropsTheBlockOrIsFastest() throws InterruptedException {
        join("MinA");
        // Stone drops only with a pickaxe, so slot 1 is taken and why names harvesting as the
        // ground.
        dig("MinA", "STONE", 12, 10);
        has(h.run("inv MinA", "MinA /autotool why"), "[inv MinA] held slot 1, SURVIVAL",
                "[MinA] Took Stone Pickaxe for Stone: only it drops the block.");
        // An oak log drops without a tool too, so the axe wins on speed instead and the reason
        // changes.
        dig("MinA", "OAK_LOG", 12, 10);
        has(h.run("MinA /autotool why"), "[MinA] Took Stone Axe for Oak Log: it is faster.");
    }

    @Test
    void combatTakesTheBestWeaponForTheTarget() throws InterruptedException {
        join("CbtA");
        // op is needed for /enchant; smite 5 goes on the held sword in slot 0.
        h.run("op CbtA", "CbtA /enchant smite 5");
        // Digging dirt first moves the hand off the sword, so slot 0 held after the attack shows a
        // weapon choice rather than a leftover.
        dig("CbtA", "DIRT", 14, 10);
        World world = h.server.getWorld("world");
        // Spawns through the Bukkit World directly and casts the entity to read the id that the
        // attack line needs.
        int zombie = ((StandInEntity) world.spawnEntity(new Location(world, 3, 64, 3), EntityType.ZOMBIE)).id();
        // Two ticks pass after the attack before the inventory is read.
        h.run("CbtA attack " + zombie, "tick 2");
        has(h.run("inv CbtA", "CbtA /autotool why"), "[inv CbtA] held slot 0, SURVIVAL",
                "[CbtA] Took Stone Sword against Zombie: smite against the undead.");
    }

    @Test
    void shearsForASheepAndABrushForSuspiciousSand() throws InterruptedException {
        join("ActA");
        // The kit's 1s cooldown never matters here because each player claims at-gear once; only
        // the storage delay is waited for.
        until("[ActA] You received kit at-gear.", "ActA /kit at-gear");
        World world = h.server.getWorld("world");
        int sheep = ((StandInEntity) world.spawnEntity(new Location(world, 4, 64, 4), EntityType.SHEEP)).id();
        // Interacting with the sheep selects the shears in slot 7, and why names the item itself
        // as the target.
        has(h.run("ActA interact " + sheep, "inv ActA", "ActA /autotool why"), "[inv ActA] held slot 7, SURVIVAL",
                "[ActA] Took Shears for Shears: the right tool for this.");
        // Using the suspicious sand selects the brush in slot 8, which the module file's
        // brush-on-suspicious-blocks switch allows.
        has(h.run("Mason place 16 64 10 SUSPICIOUS_SAND", "ActA use 16 64 10", "inv ActA"), "[inv ActA] held slot 8, SURVIVAL");
    }

    @Test
    void settingsAnswerAndTheWholeInventorySourceReachesStorage() throws InterruptedException {
        join("SetA");
        // weapons toggles, and weapon choice starts on, so this first call turns it off.
        has(h.run("SetA /autotool weapons"), "[SetA] Automatic weapon choice off.");
        has(h.run("SetA /autotool ores silk"), "[SetA] On ores: silk touch first.");
        has(h.run("SetA /autotool source hotbar"), "[SetA] Tools now come from your hotbar only.");
        until("[SetA] You received kit at-gear.", "SetA /kit at-gear");
        // With only the hotbar as a source, the hoe in slot 9 is out of reach, so hay is broken
        // with the sword still held in slot 0.
        dig("SetA", "HAY_BLOCK", 18, 10);
        has(List.of(held("SetA")), "[inv SetA] held slot 0, SURVIVAL");
        has(h.run("SetA /autotool source inventory"), "[SetA] Tools now come from your whole inventory.");
        // With the whole inventory allowed, the hoe is exchanged into slot 0 and the sword moves
        // to slot 9, instead of the held slot changing.
        dig("SetA", "HAY_BLOCK", 18, 10);
        has(h.run("inv SetA"), "[inv SetA] slot 0: IRON_HOE x1", "[inv SetA] slot 9: STONE_SWORD x1");
    }

    @Test
    void thePreviousItemReturnsAfterTheWait() throws InterruptedException {
        join("SwpA");
        // Swap-back is off until turned on here; its 1s wait comes from the module file.
        has(h.run("SwpA /autotool swapback on"), "[SwpA] Your previous item returns after 1s.");
        dig("SwpA", "STONE", 20, 10);
        // Right after the dig the pickaxe in slot 1 is held; 30 ticks later the hand is back on
        // slot 0.
        has(List.of(held("SwpA")), "[inv SwpA] held slot 1, SURVIVAL");
        h.waitTicks(30);
        has(List.of(held("SwpA")), "[inv SwpA] held slot 0, SURVIVAL");
    }

    @Test
    void anIgnoredItemIsNeverChosen() throws InterruptedException {
        join("IgnA");
        h.run("IgnA /autotool swapback on");
        dig("IgnA", "STONE", 22, 10);
        // The pickaxe is still held after the first dig, so ignore marks the pickaxe; once the
        // swap-back returns the sword, the second stone dig finds no other pick and keeps the
        // sword.
        has(h.run("IgnA /autotool ignore"), "[IgnA] This item will never be chosen.");
        h.waitTicks(30);
        dig("IgnA", "STONE", 22, 10);
        has(h.run("IgnA /autotool why"), "[IgnA] Kept Stone Sword for Stone: already the best choice.");
    }

    @Test
    void whyExplainsTheLastChoiceAndTestIsForAdmins() throws InterruptedException {
        join("WhyA");
        // Before any choice has been made, why has nothing to report.
        has(h.run("WhyA /autotool why"), "[WhyA] No tool was chosen yet.");
        // test needs shadowessentials.autotool.admin; the op on the next line grants it.
        has(h.run("WhyA /autotool test STONE"), "[WhyA] You do not have permission (shadowessentials.autotool.admin).");
        h.run("op WhyA");
        has(h.run("WhyA /autotool test STONE"), "[WhyA] For Stone it would take Stone Pickaxe: only it drops the block.");
        // This sword carries no smite, so against a zombie nothing beats it and it is kept.
        has(h.run("WhyA /autotool test ZOMBIE"), "[WhyA] For Zombie it would keep Stone Sword: already the best choice.");
        has(h.run("WhyA /autotool test FOO"), "[WhyA] FOO is not a block or mob.");
    }

    @Test
    void theMenuTogglesEachSetting() throws InterruptedException {
        arrive("MnuA");
        // arrive leaves autotool off, so the tools entry in slot 10 shows the off item.
        has(h.run("MnuA /autotool menu"), "[MnuA] menu: Automatic tools", "[MnuA]   slot 10: GRAY_DYE x1 \"Automatic tools: off\"");
        // Slot 10 toggles automatic tools and slot 14 toggles swap-back; close ends the menu
        // before it is opened again.
        h.run("MnuA click 10", "MnuA click 14", "MnuA close");
        has(h.run("MnuA /autotool menu"), "[MnuA]   slot 10: LIME_DYE x1 \"Automatic tools: on\"",
                "[MnuA]   slot 14: CLOCK x1 \"Swap back: on\"");
    }

    @Test
    void refusesWithoutPermissionOrSenseAndRestsWhileSneaking() throws InterruptedException {
        join("RefA");
        // Setting both permissions false removes rights the player otherwise has, since join
        // turned autotool on without any grant.
        h.run("perm RefA shadowessentials.autotool.weapons false", "perm RefA shadowessentials.autotool.inventory false");
        has(h.run("RefA /autotool weapons"), "[RefA] You do not have permission (shadowessentials.autotool.weapons).");
        has(h.run("RefA /autotool source inventory"), "[RefA] You may not take tools from your whole inventory.");
        // An ores value other than fortune, silk or any falls through to the usage line.
        has(h.run("RefA /autotool ores gold"),
                "[RefA] Usage: /autotool [on|off|weapons|source hotbar|inventory|ores fortune|silk|any|swapback|ignore|why|menu]");
        // A line with no player name runs as the console, which the command refuses.
        has(h.run("/autotool"), "[console] Only players can use this command.");
        // While sneaking, autotool leaves the hand alone, so after digging stone slot 0 is still
        // held.
        h.run("RefA sneak");
        dig("RefA", "STONE", 24, 10);
        has(List.of(held("RefA")), "[inv RefA] held slot 0, SURVIVAL");
    }

    @Test
    void anInventoryExchangeIsUndoneAfterALaterHotbarSwap() throws InterruptedException {
        join("XchA");
        h.run("XchA /autotool swapback on", "XchA /autotool source inventory");
        until("[XchA] You received kit at-gear.", "XchA /kit at-gear");
        // Hay pulls the hoe out of slot 9 into slot 0 and sends the sword to slot 9.
        dig("XchA", "HAY_BLOCK", 26, 10);
        has(h.run("inv XchA"), "[inv XchA] slot 0: IRON_HOE x1", "[inv XchA] slot 9: STONE_SWORD x1");
        // Stone then moves the hand to the pickaxe in slot 1, a plain hotbar swap made after the
        // exchange.
        dig("XchA", "STONE", 26, 10);
        has(List.of(held("XchA")), "[inv XchA] held slot 1, SURVIVAL");
        h.waitTicks(30);
        // After the wait, both steps are undone: slot 0 is held again and the sword and hoe are
        // back in their first slots.
        has(h.run("inv XchA"), "[inv XchA] held slot 0, SURVIVAL", "[inv XchA] slot 0: STONE_SWORD x1",
                "[inv XchA] slot 9: IRON_HOE x1");
    }
}
