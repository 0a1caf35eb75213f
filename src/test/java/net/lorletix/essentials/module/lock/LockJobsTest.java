package net.lorletix.essentials.module.lock;

import static net.lorletix.essentials.StandInHarness.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.lorletix.essentials.StandInHarness;
import net.lorletix.essentials.api.event.LockCreateEvent;
import net.lorletix.essentials.api.event.LockDeniedEvent;
import net.lorletix.essentials.api.lock.LockService;

import org.bukkit.block.Block;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

class LockJobsTest {

    /**
     * Captures the word token of a confirmation command in the printed output.
     */
    private static final Pattern YES = Pattern.compile("\\{/sbconfirm (\\w+)}");
    private static final UUID OLD = StandInServer.offlineId("Oldie");

    @TempDir
    static File root;
    static StandInHarness harness;

    @BeforeAll
    static void start() {
        // 40 days in milliseconds (40 × 86 400 000) before now, ten days past the 30-day expiry
        // set below.
        long away = System.currentTimeMillis() - 40L * 86_400_000L;
        // The player file and the lowercase name index let the plug-in know Oldie without that
        // player ever joining. First join, last join and last quit all sit at the same old time.
        harness = new StandInHarness(root, Map.of(
                "modules/lock.yml", "notice-cooldown: \"0\"\nexpiry:\n  after-days: 30\n",
                "data/players/" + OLD + ".yml", "profile:\n  name: Oldie\n  first-join: " + away
                        + "\n  last-join: " + away + "\n  last-quit: " + away + "\n",
                "data/players-index.yml", "oldie: " + OLD + "\n"));
    }

    @AfterAll
    static void stop() {
        harness.close();
    }

    private static List<String> run(String... lines) {
        return harness.run(lines);
    }

    /** The players join and stand at x+0.5 64 3.5, facing the blocks at x 64 7. */
    private static void meet(int x, String... names) {
        // All joins come first, then one shared 40-tick wait, then each player is teleported to
        // the block centre at x+0.5.
        List<String> lines = new ArrayList<>();
        for (String name : names) lines.add("join " + name);
        lines.add("tick 40");
        for (String name : names) lines.add(name + " tp world " + x + ".5 64 3.5");
        run(lines.toArray(String[]::new));
    }

    /** Runs the line until a line holding the awaited text shows (async work), at most about 5 s. */
    private static List<String> await(String line, String awaited) {
        List<String> out = new ArrayList<>();
        // Each round runs the line again and pauses 4 ticks, for at most 25 rounds. Whatever was
        // seen is then handed to the other await, which waits up to 25 more pauses and asserts.
        for (int i = 0; i < 25 && out.stream().noneMatch(l -> l.contains(awaited)); i++) {
            out.addAll(run(line));
            out.addAll(pause());
        }
        return await(out, awaited);
    }

    /** Lets ticks pass at real pace until a line holding the awaited text shows, at most about 5 s. */
    private static List<String> await(List<String> first, String awaited) {
        List<String> out = new ArrayList<>(first);
        // 25 pauses of 4 ticks make 100 ticks, about 5 s at 20 ticks a second.
        for (int i = 0; i < 25 && out.stream().noneMatch(l -> l.contains(awaited)); i++) out.addAll(pause());
        assertTrue(out.stream().anyMatch(l -> l.contains(awaited)), () -> "no \"" + awaited + "\" in\n" + String.join("\n", out));
        return out;
    }

    private static List<String> pause() {
        try {
            // Ticks pass at real pace, so asynchronous work has real time to finish. An interrupt
            // becomes an unchecked exception.
            return harness.waitTicks(4);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Clicks yes on the player's last prompt in the output. */
    private static List<String> confirm(String name, List<String> out) {
        String token = null;
        // Only lines tagged with the player's name count, and the last match wins. This way an
        // older prompt, or another player's prompt in the same output, is not used.
        for (String line : out) {
            Matcher m = YES.matcher(line);
            if (line.startsWith("[" + name + "]") && m.find()) token = m.group(1);
        }
        // Followed by 2 ticks so the confirmed result is in the returned output.
        return run(name + " /sbconfirm " + token, "tick 2");
    }

    @Test
    void lockCreateLocksTheBlockLookedAtWithinTheLimit() {
        meet(20, "Ann", "Abe");
        run("perm Ann shadowessentials.lock.limit.1", "Ann place 20 64 7 CHEST");
        has(run("Ann /lock"), "[Ann] Chest locked. Manage it with /lock.");
        // A second /lock on an already locked block opens its menu instead of locking again.
        has(run("Ann /lock"), "[Ann] menu: Lock");
        // Hitting a block before /lock picks it, as the grass block below also shows. Another
        // player then sees the owner.
        has(run("Abe hit 20 64 7", "Abe /lock"), "[Abe] Owner: Ann");
        // The limit permission set earlier caps the player at 1 lock, so the barrel is refused.
        has(run("Ann place 21 64 6 BARREL", "Ann /lock"), "[Ann] You have reached your lock limit (1/1).");
        // Grass is not a lockable block.
        has(run("Ann hit 19 63 5", "Ann /lock"), "[Ann] Grass Block can't be locked.");
    }

    @Test
    void lockQuickPutsTheHeldSignOnTheBlockAndLocksIt() {
        meet(30, "Bea");
        // Using a held sign on the chest hangs a wall sign at z 6, the face toward the player. The
        // sign shows the owner and uses up one of the two signs.
        has(run("Bea place 30 64 7 CHEST", "Bea hold OAK_SIGN 2", "Bea use 30 64 7", "block 30 64 6", "inv Bea"),
                "[Bea] Chest locked.", "[block] world 30 64 6: OAK_WALL_SIGN \"[Lock]|Bea||Private\" facing NORTH",
                "[inv Bea] slot 0: OAK_SIGN x1");
    }

    @Test
    void lockSignLocksTheBlockItHangsOnWithTheNamedMembers() {
        meet(40, "Cal", "Cob", "Cid");
        // Written while sneaking, the sign names Cob on its third line. The plug-in rewrites it to
        // show the owner and "+1 more" for that member.
        has(run("Cal place 40 64 7 BARREL", "Cal sneak", "Cal sign 40 64 6 [Lock]||Cob", "Cal sneak", "block 40 64 6"),
                "[Cal] Barrel locked.", "[block] world 40 64 6: OAK_WALL_SIGN \"[Lock]|Cal|+1 more|Private\" facing NORTH");
        assertTrue(run("Cob use 40 64 7").stream().anyMatch(l -> l.startsWith("[Cob] menu:")));
        has(run("Cid use 40 64 7"), "[Cid] This Barrel is locked by Cal.");
    }

    @Test
    void lockOpenLetsOwnerMembersGroupsAndPublicIn() {
        meet(50, "Dan", "Dex", "Dot");
        run("Dan place 50 64 7 CHEST", "Dan /lock");
        // A private lock refuses another player, while the owner gets the menu.
        has(run("Dex use 50 64 7"), "[Dex] This Chest is locked by Dan.");
        assertTrue(run("Dan use 50 64 7").stream().anyMatch(l -> l.startsWith("[Dan] menu:")));
        // The perm:friends group admits anyone holding shadowessentials.lock.group.friends.
        run("Dan close", "Dan /lock group add perm:friends", "perm Dot shadowessentials.lock.group.friends");
        assertTrue(run("Dot use 50 64 7").stream().anyMatch(l -> l.startsWith("[Dot] menu:")));
        // Public mode lets everyone in.
        run("Dan /lock public");
        assertTrue(run("Dex use 50 64 7").stream().anyMatch(l -> l.startsWith("[Dex] menu:")));
    }

    @Test
    void lockDepositLetsOthersPutItemsInButNotTakeThemOut() {
        meet(60, "Eve", "Eli");
        // The chest is locked first, then its mode is set to deposit.
        has(run("Eve place 60 64 7 CHEST", "Eve /lock", "Eve /lock deposit"), "[Eve] Mode set to deposit.");
        List<String> out = run("Eli hold DIRT 2", "Eli use 60 64 7", "Eli click 54", "Eli click 0", "Eli click 0",
                "Eli close", "block 60 64 7");
        // The other player's two dirt end up in the chest, while taking them back out is refused.
        has(out, "[Eli] Deposit only: you can put items in, not take them out.", "[block]   slot 0: DIRT x2");
    }

    @Test
    void lockBreakIsRefusedToOthersAndTheOwnersSignAsksFirst() {
        meet(70, "Fay", "Fox");
        run("Fay place 70 64 7 CHEST", "Fay hold OAK_SIGN", "Fay use 70 64 7");
        // The other player's break is refused and the chest stays.
        has(run("Fox break 70 64 7", "block 70 64 7"), "[Fox] This Chest is locked by Fay.",
                "[block] world 70 64 7: CHEST facing NORTH");
        // The owner breaking their own lock sign is asked first.
        List<String> asked = run("Fay break 70 64 6");
        has(asked, "[Fay] Remove the lock on this Chest?");
        has(confirm("Fay", asked), "[Fay] Lock removed from Chest.");
        // After confirming, the sign is gone and the chest opens for anyone.
        has(run("block 70 64 6", "Fox use 70 64 7"), "[block] world 70 64 6: AIR", "[Fox] menu: Chest");
    }

    @Test
    void lockDoubleExtendsTheLockToTheOwnersSecondHalfOnly() {
        meet(80, "Gus", "Gil");
        run("Gus place 80 64 7 CHEST", "Gus /lock");
        // A chest placed next to another player's locked chest is refused, and the spot stays air.
        has(run("Gil place 81 64 7 CHEST", "block 81 64 7"), "[Gil] That chest belongs to Gus.",
                "[block] world 81 64 7: AIR");
        // The owner's own chest on the other side joins the lock after 2 ticks, so the other
        // player is refused there too.
        has(run("Gus place 79 64 7 CHEST", "tick 2", "Gil use 79 64 7"), "[Gil] This Chest is locked by Gus.");
    }

    @Test
    void lockNeighboursRefuseOthersHoppersRailsAndSignsAndLockTheOwnersHopper() {
        meet(90, "Hal", "Hob");
        run("Hal place 90 64 7 CHEST", "Hal /lock");
        // A hopper or rail below the locked chest, and a sign on its face, are refused to others.
        has(run("Hob place 90 63 7 HOPPER"), "[Hob] That would touch Hal's locked storage.");
        has(run("Hob place 90 63 7 RAIL"), "[Hob] That would touch Hal's locked storage.");
        has(run("Hob sneak", "Hob sign 90 64 6 [Hi]", "Hob sneak"), "[Hob] You can't put a sign on Hal's lock.");
        // The owner's own hopper below is locked along with the chest and shows in the owner's
        // list.
        has(run("Hal place 90 63 7 HOPPER", "tick 2", "Hal /lock list"), "[Hal] - hopper at world 90 63 7");
    }

    @Test
    void lockWorldHoppersFollowTheFlags() {
        meet(100, "Ivy", "Iko");
        // The other player's hopper sits right below the locked chest, into which the owner puts
        // two diamonds.
        run("Iko place 100 64 7 HOPPER", "Ivy place 100 65 7 CHEST", "Ivy /lock", "Ivy hold DIAMOND 2",
                "Ivy use 100 65 7", "Ivy click 54", "Ivy click 0", "Ivy close");
        // Without the hopper-out flag, 20 ticks move nothing into the hopper.
        assertFalse(run("tick 20", "block 100 64 7").stream().anyMatch(l -> l.contains("DIAMOND")));
        has(run("Ivy /lock flag hopper-out on", "tick 20", "block 100 64 7"), "[block]   slot 0: DIAMOND x2");
    }

    @Test
    void lockWorldExplosionsAndRedstoneSpareLockedBlocks() {
        meet(110, "Jay");
        // One explosion between two barrels. The locked one at x 110 survives and the unlocked one
        // at x 112 is destroyed.
        run("Jay place 110 64 7 BARREL", "Jay /lock", "Jay place 112 64 7 BARREL", "explode 111 64 7");
        has(run("block 110 64 7", "block 112 64 7"), "[block] world 110 64 7: BARREL facing NORTH closed",
                "[block] world 112 64 7: AIR");
        run("Jay place 110 64 5 OAK_DOOR", "Jay /lock");
        // A redstone signal leaves the locked door closed until the redstone flag is turned on.
        has(run("power 110 64 5", "block 110 64 5"), "[block] world 110 64 5: OAK_DOOR facing SOUTH closed");
        // The door state is read at its upper half, y 65.
        has(run("Jay /lock flag redstone on", "power 110 64 5", "block 110 65 5"),
                "[block] world 110 65 5: OAK_DOOR facing SOUTH open");
    }

    @Test
    void lockDoorsOpenTheTwinAndCloseByThemselves() {
        meet(120, "Kai", "Kit");
        // Two doors side by side, with /lock taken on the one at x 120 and autoclose set to 1.
        run("Kai place 120 64 7 OAK_DOOR", "Kai place 121 64 7 OAK_DOOR", "Kai /lock", "Kai /lock flag autoclose 1");
        // A stranger is refused at the locked door.
        has(run("Kit use 120 64 7"), "[Kit] This Oak Door is locked by Kai.");
        // The owner opening one door also opens its twin at x 121, read at the upper half.
        has(run("Kai use 120 64 7", "tick 2", "block 121 65 7"), "[block] world 121 65 7: OAK_DOOR facing SOUTH open");
        // 25 ticks later both doors are closed again.
        has(run("tick 25", "block 120 64 7", "block 121 64 7"), "[block] world 120 64 7: OAK_DOOR facing SOUTH closed",
                "[block] world 121 64 7: OAK_DOOR facing SOUTH closed");
    }

    @Test
    void lockMenuAddsAPlayerSwitchesRoleAndMode() {
        meet(130, "Lea", "Lou");
        // The outcomes below come from menu clicks and a chat answer: Lou is added as a user, then
        // made manager, and the mode ends as public.
        run("Lea place 130 64 7 CHEST", "Lea /lock", "Lea /lock", "Lea click 37", "tick 2");
        has(run("Lea click 51", "Lea say Lou", "tick 3"), "[Lea] Lou added as user.");
        run("Lea click 45", "tick 2");
        has(run("Lea click 10", "Lea click 41"), "[Lea] Lou is now manager.");
        has(run("Lea close", "Lea /lock info"), "[Lea] Managers: Lou", "[Lea] Mode: public");
    }

    @Test
    void lockInfoTellsOwnerModeMembersAndAccess() {
        meet(140, "Moe", "Mel");
        run("Moe place 140 64 7 CHEST", "Moe /lock", "Mel hit 140 64 7");
        // A player who is not a member, with the chest targeted, sees the owner, private mode, no
        // users or flags, and that they can't open it.
        has(run("Mel /lock info"), "[Mel] Chest at world 140 64 7", "[Mel] Owner: Moe", "[Mel] Mode: private",
                "[Mel] Users: none", "[Mel] Flags: none", "[Mel] You can't open it.");
        // An unlocked grass block gets its own answer.
        has(run("Mel hit 141 63 5", "Mel /lock info"), "[Mel] That block is not locked.");
    }

    @Test
    void lockTrustGivesAccessForATimeAndUntrustTakesItAway() {
        meet(150, "Ned", "Nia");
        run("Ned place 150 64 7 CHEST", "Ned /lock");
        // A timed trust adds the player and says when access ends.
        has(run("Ned /lock trust Nia for 1d"), "[Ned] Nia added as user.", "[Ned] Nia's access ends in 1d.");
        assertTrue(run("Nia use 150 64 7", "Nia close").stream().anyMatch(l -> l.startsWith("[Nia] menu:")));
        has(run("Ned /lock untrust Nia", "Nia use 150 64 7"), "[Ned] Nia removed.", "[Nia] This Chest is locked by Ned.");
        // Times need a form such as 30m, 2h or 1d, so soon is refused.
        has(run("Ned /lock trust Nia for soon"), "[Ned] soon is not a valid time (e.g. 30m, 2h, 1d).");
        // The player lookup answers later, so the line is repeated until the reply appears.
        await("Ned /lock trust Nobody42", "[Ned] No player called Nobody42.");
        // A player without the right to manage the lock cannot trust anyone.
        has(run("Nia hit 150 64 7", "Nia /lock trust Ned"), "[Nia] You may not manage this lock.");
    }

    @Test
    void lockModeAndFlagsAreTheManagersToSet() {
        meet(160, "Oli", "Ozzy");
        run("Oli place 160 64 7 CHEST", "Oli /lock", "Ozzy hit 160 64 7");
        has(run("Oli /lock public", "Oli /lock private"), "[Oli] Mode set to public.", "[Oli] Mode set to private.");
        has(run("Ozzy /lock public"), "[Ozzy] You may not manage this lock.");
        has(run("Oli /lock flag hopper-in on", "Oli /lock flag autoclose 5"), "[Oli] hopper-in set to on.",
                "[Oli] autoclose set to 5.");
        // The explosions flag needs its own permission, even for the owner.
        has(run("Oli /lock flag explosions on"), "[Oli] You do not have permission (shadowessentials.lock.flag.explosions).");
        // The time message refuses 10m for autoclose, though 5 was accepted.
        has(run("Oli /lock flag autoclose 10m"), "[Oli] 10m is not a valid time (e.g. 30m, 2h, 1d).");
        // An unknown flag name gets the general usage line.
        has(run("Oli /lock flag glow on"), "[Oli] Usage: /lock [menu|info|trust|untrust|public|private|deposit|flag|group|transfer|remove|list|limit]");
    }

    @Test
    void lockGroupsAddAndRemoveValidGroupsOnly() {
        meet(170, "Pam");
        run("Pam place 170 64 7 CHEST", "Pam /lock");
        has(run("Pam /lock group add team", "Pam /lock group remove team"), "[Pam] Group team added.",
                "[Pam] Group team removed.");
        // Only team, island, region and perm:name groups are accepted.
        has(run("Pam /lock group add clan"), "[Pam] clan is not a group (team, island, region or perm:name).");
    }

    @Test
    void lockTransferAndRemoveAreConfirmedAndTheOwnerIsToldByMail() {
        meet(180, "Quin", "Quil", "Qat");
        run("op Qat", "Quin place 180 64 7 CHEST", "Quin /lock");
        // Transfer asks first, and once confirmed the new owner shows in /lock info.
        has(confirm("Quin", run("Quin /lock transfer Quil")), "[Quin] The lock now belongs to Quil.");
        has(run("Quil hit 180 64 7", "Quil /lock info"), "[Quil] Owner: Quil");
        // The owner has quit. Even an op cannot remove another player's lock while bypass is off.
        has(run("quit Quil", "Qat hit 180 64 7", "Qat /lock remove"), "[Qat] Only the owner can do that.");
        // With bypass on, removal is asked and then confirmed.
        List<String> asked = run("Qat /lock bypass on", "Qat /lock remove");
        has(confirm("Qat", asked), "[Qat] Lock removed from Chest.");
        run("join Quil");
        // The mail reaches the owner after rejoining, and await repeats /mail read until it
        // appears.
        await("Quil /mail read", "ShadowEssentials: Qat removed your lock at world 180 64 7.");
    }

    @Test
    void lockListAndLimitShowOthersOnlyToInspectors() {
        meet(190, "Ray", "Rex");
        run("Ray place 190 64 7 CHEST", "Ray /lock");
        // The console may list another player's locks.
        has(run("/lock list Ray", "tick 2"), "[console] Ray has 1 lock:", "[console] - chest at world 190 64 7");
        // Without a limit permission the cap reads 25.
        has(run("Ray /lock limit"), "[Ray] Ray has 1/25 locks.");
        // Listing someone else's locks needs shadowessentials.lock.inspect.
        has(run("Rex /lock list Ray"), "[Rex] You do not have permission (shadowessentials.lock.inspect).");
    }

    @Test
    void lockBypassOpensAnyLockForStaffOnly() {
        meet(200, "Sam", "Sid", "Sal");
        run("op Sal", "Sam place 200 64 7 CHEST", "Sam /lock");
        // Turning bypass on needs its own permission.
        has(run("Sid /lock bypass on"), "[Sid] You do not have permission (shadowessentials.lock.bypass).");
        has(run("Sal /lock bypass on"), "[Sal] Lock bypass on: you can open any lock.");
        // With bypass on, the op opens another player's lock.
        assertTrue(run("Sal use 200 64 7").stream().anyMatch(l -> l.startsWith("[Sal] menu:")));
    }

    @Test
    void lockAdminCreatesForAnOwnerOrTheServerAndPurges() {
        meet(210, "Tom", "Tia");
        run("op Tia", "Tom place 210 64 7 CHEST", "Tom place 212 64 7 BARREL");
        // Without a world and an owner, create gets the usage line.
        has(run("/lock admin create 210 64 7"), "[console] Usage: /lock admin create <x> <y> <z> [world] [owner|#server] | purge <player> | import lwc|bolt|signs");
        // #server makes the server the owner.
        has(run("/lock admin create 212 64 7 #server"), "[console] Lock created for Server at world 212 64 7.");
        has(run("/lock admin create 210 64 7 world Tom"), "[console] Lock created for Tom at world 210 64 7.");
        // Nothing was placed at x 211, so there is nothing to lock.
        has(run("/lock admin create 211 64 7 world Tom"), "[console] Air can't be locked.");
        // Purging first asks with the count of locks. It is 1 here, because the barrel at x 212
        // belongs to the server.
        List<String> asked = run("Tia /lock admin purge Tom", "tick 2");
        has(asked, "[Tia] Remove all 1 lock of Tom?");
        has(confirm("Tia", asked), "[Tia] Removed 1 lock of Tom.");
        // After the purge, the op opens the chest without a lock message.
        has(run("Tia use 210 64 7"), "[Tia] menu: Chest");
    }

    @Test
    void lockAdminImportsLwcAndBoltDatabases() throws Exception {
        meet(220, "Uma", "Uli", "Ula");
        run("op Ula", "Uma place 220 64 7 CHEST", "Uma place 222 64 7 BARREL");
        // Both SQLite files go in the temporary folder and are passed to the import by path.
        File lwc = new File(root, "lwc.db");
        File bolt = new File(root, "bolt.db");
        // Two LWC rows. One is for Uma's chest, with Uli given rights in its data JSON. The other
        // is at x 221, where no block was placed, for a name that never joined. The import makes
        // one lock and skips one.
        sql(lwc, "create table lwc_protections (id integer, owner text, type integer, x integer, y integer, z integer, data text, world text)",
                "insert into lwc_protections values (1, 'Uma', 2, 220, 64, 7, '{\"rights\":[{\"type\":1,\"name\":\"Uli\",\"rights\":1}]}', 'world')",
                "insert into lwc_protections values (2, 'Nobody42', 2, 221, 64, 7, null, 'world')");
        // One Bolt row, keyed by Uma's UUID, of type deposit, for the barrel at x 222.
        sql(bolt, "create table blocks (id text, owner text, type text, x integer, y integer, z integer, world text, access text)",
                "insert into blocks values ('b1', '" + StandInServer.offlineId("Uma") + "', 'deposit', 222, 64, 7, 'world', null)");
        // Each import is confirmed, and its result line is awaited.
        await(confirm("Ula", run("Ula /lock admin import lwc " + lwc)), "[Ula] Import done: 1 made, 1 skipped");
        await(confirm("Ula", run("Ula /lock admin import bolt " + bolt)), "[Ula] Import done: 1 made, 0 skipped");
        // Uli's rights from the LWC data let Uli open the chest.
        assertTrue(run("Uli use 220 64 7").stream().anyMatch(l -> l.startsWith("[Uli] menu:")));
        // The Bolt type deposit becomes deposit mode.
        has(run("Uli hit 222 64 7", "Uli /lock info"), "[Uli] Owner: Uma", "[Uli] Mode: deposit");
    }

    private static void sql(File db, String... statements) throws Exception {
        // The connection and statement close when the block ends, and the statements run in the
        // order given.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db); Statement s = c.createStatement()) {
            for (String statement : statements) s.execute(statement);
        }
    }

    @Test
    void lockExpiryMakesTheLocksOfLongAbsentOwnersBreakable() {
        meet(230, "Val");
        run("Val place 230 64 7 CHEST");
        // Oldie is known only from the stored profile, so the create result is awaited.
        await(run("/lock admin create 230 64 7 world Oldie"), "[console] Lock created for ");
        run("Val hit 230 64 7");
        // Oldie's last activity is 40 days old, past the 30-day expiry, so any player may break
        // the chest, which the next line does.
        await("Val /lock info", "[Val] The owner has been away over 30 days: anyone can break it.");
        has(run("Val break 230 64 7", "block 230 64 7"), "[block] world 230 64 7: AIR");
    }

    /**
     * A listener registered by the service test. It vetoes lock creation at x 242 and records the
     * attempt names of denials met by Wil.
     */
    public static final class Watcher implements Listener {
        final List<String> seen = new ArrayList<>();

        @EventHandler
        public void create(LockCreateEvent event) {
            // Another plug-in forbids a lock at x 242.
            if (event.blocks().get(0).getX() == 242) event.setCancelled(true);
        }

        @EventHandler
        public void denied(LockDeniedEvent event) {
            // Only Wil's denials are kept, so denials for other players on the shared server stay
            // out of the list.
            if (event.getPlayer().getName().equals("Wil")) seen.add(event.attempt().name());
        }
    }

    @Test
    void lockServiceAnswersOtherPluginsAndLockEventsReachThem() {
        meet(240, "Wes", "Wil");
        Watcher watcher = new Watcher();
        harness.server.getPluginManager().registerEvents(watcher, harness.server.getPluginManager().getPlugin("ShadowEssentials"));
        run("Wes place 240 64 7 CHEST", "Wes /lock");
        // The listener's veto reaches the player as the lock not being created.
        has(run("Wes place 242 64 6 BARREL", "Wes /lock"), "[Wes] The lock was not created.");
        run("Wil use 240 64 7");
        // Wil opening Wes's chest produces exactly one denial, of kind OPEN.
        assertEquals(List.of("OPEN"), watcher.seen);
        // The LockService is fetched through Bukkit's services manager.
        LockService service = harness.server.getServicesManager().getRegistration(LockService.class).getProvider();
        Block chest = harness.server.getWorld("world").getBlockAt(240, 64, 7);
        assertTrue(service.isLocked(chest));
        assertEquals(StandInServer.offlineId("Wes"), service.ownerOf(chest).orElseThrow());
        assertTrue(service.canAccess(StandInServer.offlineId("Wes"), chest));
        assertFalse(service.canAccess(StandInServer.offlineId("Wil"), chest));
        assertFalse(service.canManage(StandInServer.offlineId("Wil"), chest));
        // The block at z 5 was never locked.
        assertFalse(service.isLocked(chest.getWorld().getBlockAt(240, 64, 5)));
    }

    @Test
    void lockMenuLetsOnlyTheOwnerSetAnotherManagersEndTime() {
        meet(250, "Uma", "Ugo", "Ula");
        run("Uma place 250 64 7 CHEST", "Uma /lock", "Uma /lock trust Ugo manager", "Uma /lock trust Ula manager");
        // Ugo is the first member (slot 10), Ula the second (slot 11).
        List<String> out = run("Ugo hit 250 64 7", "Ugo /lock", "Ugo click 11 shift");
        // A manager's shift-click on the other manager's entry is refused.
        has(out, "[Ugo] Only the owner can do that.");
        // Both players are still managers afterwards.
        has(run("Ugo close", "Uma /lock info"), "[Uma] Managers: Ugo, Ula");
    }

    @Test
    void lockPlayersMenuAddsNothingOnceTheViewerLostTheRightToManage() {
        meet(260, "Vic", "Val", "Vin");
        run("Vic place 260 64 7 CHEST", "Vic /lock", "Vic /lock trust Val manager");
        List<String> picker = run("Val hit 260 64 7", "Val /lock", "Val click 37", "tick 2");
        // The picker slot holding Vin's head is read before Val loses the right to manage.
        Matcher vin = Pattern.compile("slot (\\d+): PLAYER_HEAD x1 \"Vin\"").matcher(String.join("\n", picker));
        assertTrue(vin.find(), () -> String.join("\n", picker));
        run("Vic /lock untrust Val");
        // Clicking that slot in the still-open picker after the untrust must not add Vin.
        List<String> out = run("Val click " + vin.group(1));
        assertFalse(out.contains("[Val] Vin added as user."), () -> String.join("\n", out));
        has(run("Vic /lock info"), "[Vic] Users: none");
    }

    @Test
    void lockWorldExplosionsSpareABlockGuardedFromAcrossAChunkCorner() {
        // The stone at 303 64 15 is in chunk 18,0, which holds no lock; its guard sign (304 64 15) is in
        // chunk 19,0 and the door the sign locks (303 64 16) in chunk 18,1.
        meet(300, "Zed");
        run("Zed place 303 64 15 STONE", "Zed place 303 64 16 OAK_DOOR", "Zed sneak", "Zed sign 304 64 15 [Lock]", "Zed sneak");
        // The explosion next to the stone leaves it standing, because its guard sign is found
        // across the chunk border.
        has(run("explode 302 64 14", "block 303 64 15"), "[block] world 303 64 15: STONE");
    }
}
