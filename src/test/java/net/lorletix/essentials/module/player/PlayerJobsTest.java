/*
 * Checks the module's player commands: nicknames, heal and feed, fly and god, game modes, speed,
 * repair, hat and more, the menus, invsee, clear, ping and seen. The first-join kit is turned off
 * so inventories start empty. join gives each player the named permission nodes once the join work
 * has run. Seen answers come back late from storage, so sees keeps ticking until the expected line
 * appears.
 */
package net.lorletix.essentials.module.player;

import static net.lorletix.essentials.StandInHarness.has;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;

import net.lorletix.essentials.StandInHarness;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlayerJobsTest {

    @TempDir
    static File root;
    static StandInHarness h;

    @BeforeAll
    static void start() {
        // No first-join kit, so inventories hold only what a test gives.
        h = new StandInHarness(root, Map.of("modules/kits.yml", "first-join:\n  enabled: false\n"));
    }

    @AfterAll
    static void stop() {
        h.close();
    }

    /** Joins a player holding the given nodes, once the first-join work has passed. */
    static void join(String name, String... nodes) {
        // Five ticks pass first, so the join-time work is done before any permission is added.
        h.run("join " + name, "tick 5");
        // Each node gets the shadowessentials. prefix, so command.nick grants
        // shadowessentials.command.nick.
        for (String node : nodes) h.run("perm " + name + " shadowessentials." + node + " true");
    }

    /** Runs the lines, then waits up to 3s for the storage to answer with the given line. */
    static List<String> sees(String line, String... console) throws InterruptedException {
        List<String> out = h.run(console);
        // At most 60 single-tick waits, stopping early once the line shows up; if it never does,
        // has below fails.
        for (int i = 0; i < 60 && !out.contains(line); i++) out.addAll(h.waitTicks(1));
        has(out, line);
        return out;
    }

    @Test
    void nickIsCheckedShownAndKeptAtJoin() {
        join("NickA", "command.nick", "bypass.cooldown");
        join("NickB", "command.nick", "bypass.cooldown");
        has(h.run("NickA /nick Nicky"), "[NickA] Your nickname is now Nicky.");
        has(h.run("NickB /realname Nicky"), "[NickB] Nicky is NickA.");
        // NickA's rejoin is announced to NickB under the nickname.
        has(h.run("quit NickA", "join NickA", "tick 5"), "[NickB] [+] Nicky");
        // Four refusals in turn: too short, admin1 not allowed, another player's real name, and
        // nicky clashing with NickA's Nicky despite the different case.
        has(h.run("NickB /nick ab", "NickB /nick admin1", "NickB /nick NickA", "NickB /nick nicky"),
                "[NickB] A nickname needs at least 3 characters.", "[NickB] The nickname admin1 is not allowed.",
                "[NickB] NickA is another player's name.", "[NickB] Someone already uses the nickname nicky.");
        // Naming another player needs the .other node.
        has(h.run("NickB /nick NickA Other"), "[NickB] You do not have permission (shadowessentials.command.nick.other).");
        has(h.run("NickA /nick off"), "[NickA] Your nickname was removed.");
        h.run("perm NickA shadowessentials.nick.color true");
        // With nick.color, colour tags are accepted and left out of the reply.
        has(h.run("NickA /nick <red>Reddy"), "[NickA] Your nickname is now Reddy.");
        // The old nickname is gone, so Nicky no longer resolves to anyone.
        has(h.run("NickB /realname Nicky"), "[NickB] Player Nicky not found.");
    }

    @Test
    void healAndFeedRestoreWithACooldown() {
        join("HealA", "command.heal");
        // The console can heal a player by name, and the healed player is told who did it.
        has(h.run("/heal HealA"), "[HealA] You were healed by CONSOLE.", "[console] Healed HealA.");
        has(h.run("/feed HealA"), "[console] Fed HealA.");
        List<String> out = h.run("HealA /heal", "HealA /heal");
        has(out, "[HealA] You have been healed.");
        // The second /heal in a row gets a wait message instead.
        assertTrue(out.getLast().startsWith("[HealA] Wait "), out::getLast);
    }

    @Test
    void flyAndGodAreKeptAcrossRelogs() {
        join("FlyA", "command.fly", "command.god");
        has(h.run("FlyA /fly on", "FlyA /god"), "[FlyA] Flight enabled.", "[FlyA] God mode enabled.");
        h.run("quit FlyA", "join FlyA", "tick 5");
        // Both were switched on before the relog, so toggling now turns them off, which shows the
        // state was kept.
        has(h.run("FlyA /fly", "FlyA /god"), "[FlyA] Flight disabled.", "[FlyA] God mode disabled.");
        has(h.run("FlyA /fly Nobody on"), "[FlyA] Player Nobody not found.");
    }

    @Test
    void gamemodeTakesNamesNumbersAndLetters() {
        join("GmA");
        // c is read as Creative and 0 as Survival.
        has(h.run("/gm c GmA"), "[GmA] Game mode set to Creative.", "[console] Game mode of GmA set to Creative.");
        has(h.run("/gamemode 0 GmA"), "[GmA] Game mode set to Survival.");
        has(h.run("/gm x GmA"), "[console] Unknown game mode x.");
        // GmA has no gamemode node, so the command is unknown to them.
        has(h.run("GmA /gm c"), "[GmA] Unknown command: gm");
    }

    @Test
    void speedSetsWalkOrFly() {
        join("SpeedA", "command.speed");
        has(h.run("SpeedA /speed fly 5"), "[SpeedA] Fly speed set to 5.0.");
        // 15 is above the 0-10 range and is reported as 10.
        has(h.run("SpeedA /speed walk 15"), "[SpeedA] Walk speed set to 10.0.");
        has(h.run("SpeedA /speed walk fast"), "[SpeedA] fast is not a valid speed (0-10).");
    }

    @Test
    void repairMendsAWornToolOnce() {
        join("RepA", "command.repair");
        h.run("RepA hold DIAMOND_PICKAXE");
        has(h.run("RepA /repair all"), "[RepA] You do not have permission (shadowessentials.command.repair.all).");
        // A fresh pickaxe has no wear, so there is nothing to mend.
        has(h.run("RepA /repair"), "[RepA] This item cannot be repaired.");
        // Breaking a block wears the pickaxe, and then it can be repaired.
        has(h.run("RepA break 0 63 3", "RepA /repair"), "[RepA] Item repaired.");
        // A second repair right away meets the cooldown.
        assertTrue(h.run("RepA /repair").getLast().startsWith("[RepA] Wait "));
    }

    @Test
    void hatAndMoreUseTheHeldItem() {
        join("HatA", "command.hat", "command.more");
        has(h.run("HatA /hat"), "[HatA] Hold an item in your main hand.");
        has(h.run("HatA hold DIAMOND", "HatA /hat"), "[HatA] Enjoy your new hat.");
        // The held diamond moved to inventory slot 39, the helmet slot.
        assertTrue(h.run("inv HatA").contains("[inv HatA] slot 39: DIAMOND x1"));
        // A stack of 3 dirt is filled to 64; with an amount given, the stack is set to that
        // amount.
        has(h.run("HatA hold DIRT 3", "HatA /more"), "[HatA] Stack filled to 64.");
        has(h.run("HatA /more 10"), "[HatA] Stack filled to 10.");
    }

    @Test
    void suicideKills() {
        join("SuiA");
        has(h.run("SuiA /suicide"), "[SuiA] SuiA died");
    }

    @Test
    void workbenchEnderchestAndTrashOpen() {
        join("WbA", "command.workbench", "command.enderchest");
        has(h.run("WbA /wb"), "[WbA] menu: Crafting");
        has(h.run("WbA /ec"), "[WbA] menu: Ender Chest");
        has(h.run("WbA /trash"), "[WbA] menu: Trash");
    }

    @Test
    void invseeOpensTheLiveInventoryUnlessProtected() {
        join("InvA", "command.invsee");
        join("InvB");
        h.run("InvB hold STONE 5");
        // The menu mirrors InvB's inventory, with the stone in slot 0.
        has(h.run("InvA /invsee InvB"), "[InvA] menu: InvB", "[InvA]   slot 0: STONE x5");
        h.run("InvA click 0");
        // Taking from the menu takes from InvB's real inventory.
        assertFalse(h.run("inv InvB").stream().anyMatch(l -> l.contains(" STONE x")));
        join("InvC", "invsee.protect");
        // The invsee.protect node shields InvC.
        has(h.run("InvA /invsee InvC"), "[InvA] You cannot open the inventory of InvC.");
    }

    @Test
    void clearInventoryEmptiesIt() {
        join("CiA");
        h.run("CiA hold STONE 5");
        // Clearing from the console reports to both sides.
        has(h.run("/ci CiA"), "[CiA] Your inventory was cleared by CONSOLE.", "[console] Cleared the inventory of CiA.");
        assertFalse(h.run("inv CiA").stream().anyMatch(l -> l.contains(" STONE x")));
        // CiA lacks the node, so the command is unknown to them.
        has(h.run("CiA /ci"), "[CiA] Unknown command: ci");
    }

    @Test
    void pingShowsLatency() {
        join("PingA");
        has(h.run("PingA /ping"), "[PingA] Ping of PingA: 0 ms");
        has(h.run("PingA /ping Nobody"), "[PingA] Player Nobody not found.");
    }

    @Test
    void seenTellsOnlineOfflineAndNever() throws InterruptedException {
        join("SeenA");
        join("SeenB");
        has(h.run("SeenA /seen SeenB"), "[SeenA] SeenB is online.");
        // After SeenB quits, seen answers from storage, adding a last-seen line.
        List<String> out = sees("[SeenA] SeenB is offline.", "quit SeenB", "SeenA /seen SeenB");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[SeenA] Last seen ")), out::toString);
        // A name that was never seen gets its own reply.
        sees("[SeenA] Nobody has never played here.", "SeenA /seen Nobody");
        join("SeenV", "command.vanish");
        // A vanished player is reported as offline.
        sees("[SeenA] SeenV is offline.", "SeenV /vanish", "SeenA /seen SeenV");
    }
}
