package net.lorletix.essentials.module.kit;

import static net.lorletix.essentials.StandInHarness.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.lorletix.essentials.StandInHarness;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KitsJobsTest {

    @TempDir
    static File root;
    static StandInHarness h;

    @BeforeAll
    static void start() {
        // Every written kit is public and on config version 1. Each file then adds one rule under
        // test: a level, playtime or world requirement, a cost, an experience reward, a forever
        // cooldown, or a full-inventory policy.
        String open = "config-version: 1\npublic: true\n";
        // In fill, 35 repeats plus the closing entry make 36 stacks of 64 stone, enough to fill a
        // cleared main inventory.
        h = new StandInHarness(root, Map.of(
                "kits/lvl.yml", open + "requirements: {level: 5}\nitems: [DIRT]\n",
                "kits/veteran.yml", open + "requirements: {playtime: 10h}\nitems: [DIRT]\n",
                "kits/nether.yml", open + "requirements: {worlds: [world_nether]}\nitems: [DIRT]\n",
                "kits/pricey.yml", open + "cooldown: 0\ncost: {experience-levels: 3}\nitems: [DIRT]\n",
                "kits/tome.yml", open + "cooldown: 0\nrewards: {experience: 1000}\n",
                "kits/forever.yml", open + "cooldown: forever\nitems: [DIRT]\n",
                "kits/fill.yml", open + "cooldown: 0\nitems: [" + "'STONE 64', ".repeat(35) + "'STONE 64']\n",
                "kits/spill.yml", open + "cooldown: 0\nfull-inventory: DROP\nitems: ['DIRT 3']\n",
                "kits/strict.yml", open + "cooldown: 0\nfull-inventory: CANCEL\nitems: ['DIRT 3']\n",
                "kits/later.yml", open + "cooldown: 0\nitems: ['DIRT 3']\n"));
        h.run("op Admin");
        // Joined through join, so start also waits for the first-join kit to arrive.
        join("Admin");
    }

    @AfterAll
    static void stop() {
        h.close();
    }

    /** Joins a new player and waits for the first-join kit. */
    static List<String> join(String name) {
        // Joining is followed by 25 ticks, then by single ticks until the starter-kit message
        // shows, since every new player receives that kit on first join.
        return until("[" + name + "] You received kit starter.", "join " + name, "tick 25");
    }

    /** Runs the lines, then lets real ticks pass until a line contains want (storage answers come later). */
    static List<String> until(String want, String... lines) {
        // Copied into a new list because more lines are appended as ticks pass.
        List<String> out = new ArrayList<>(h.run(lines));
        try {
            // At most 60 extra ticks. If want never shows, the output is returned anyway and the
            // caller's assertion fails with it.
            for (int i = 0; i < 60 && out.stream().noneMatch(l -> l.contains(want)); i++) out.addAll(h.waitTicks(1));
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    /** The menu slot showing an item named title. */
    static int slot(List<String> out, String title) {
        for (String line : out) {
            // Anchored at the line end, so the title must be the whole quoted name. For example,
            // "Daily" does not match a line ending in "Daily Basic". Pattern.quote keeps any
            // special characters in the title literal.
            Matcher m = Pattern.compile("slot (\\d+): \\S+ x\\d+ \"" + Pattern.quote(title) + "\"$").matcher(line);
            if (m.find()) return Integer.parseInt(m.group(1));
        }
        // Failing with the whole output shows which entries the menu did have.
        throw new AssertionError(title + " not in\n" + String.join("\n", out));
    }

    static List<String> confirm(String name, List<String> out) {
        // Takes the first {/sbconfirm token} in the output, joined into one string, and runs it as
        // the named player followed by 2 ticks.
        Matcher yes = Pattern.compile("\\{(/sbconfirm [^ }]+)}").matcher(String.join("\n", out));
        assertTrue(yes.find(), () -> String.join("\n", out));
        return h.run(name + " " + yes.group(1), "tick 2");
    }

    /**
     * A left click on a kit claims it, and on a locked kit it names the missing VIP rank. A right
     * click opens a preview menu listing the kit's items. /kits and /kit both open the menu.
     */
    @Test
    void kitsMenuClaimsExplainsAndPreviews() {
        join("MenuK");
        List<String> menu = h.run("MenuK /kits");
        has(h.run("MenuK click " + slot(menu, "Daily")), "[MenuK] You received kit daily.");
        menu = h.run("MenuK /kit");
        has(h.run("MenuK click " + slot(menu, "Daily Basic")), "[MenuK] You need VIP basic for this kit.");
        has(h.run("MenuK click " + slot(menu, "Daily Basic") + " right"), "[MenuK] menu: Kit Daily Basic",
                "[MenuK]   slot 0: IRON_INGOT x8");
    }

    @Test
    void kitClaimChecksRequirementsCooldownAndCost() {
        join("ReqK");
        has(h.run("ReqK /kit daily"), "[ReqK] You received kit daily.");
        List<String> again = h.run("ReqK /kit daily");
        // Time passes between the claim and this check, so the remainder may already fall just
        // under a day and print as 23h59m.
        assertTrue(again.stream().anyMatch(l -> l.matches("\\[ReqK] You can use this kit again in (1d|23h59m)\\.")),
                () -> String.join("\n", again));
        has(h.run("ReqK /kit daily-staff"), "[ReqK] You do not have access to this kit.");
        has(h.run("ReqK /kit daily-epic"), "[ReqK] You need VIP epic for this kit.");
        List<String> veteran = h.run("ReqK /kit veteran");
        assertTrue(veteran.stream().anyMatch(l -> l.matches("\\[ReqK] You need (10h|9h59m) of playtime for this kit\\.")),
                () -> String.join("\n", veteran));
        has(h.run("ReqK /kit nether"), "[ReqK] This kit cannot be claimed in this world.");
        // starter was already given on join and cannot be claimed again.
        has(h.run("ReqK /kit starter"), "[ReqK] You cannot claim this kit any more.");
        has(h.run("ReqK /kit lvl"), "[ReqK] You need level 5 for this kit.");
        // The player has no levels yet, so the 3-level cost cannot be paid.
        has(h.run("ReqK /kit pricey"), "[ReqK] This kit costs 3 levels.");
        // tome's 1000 experience points lift the player far enough that the next two claims meet
        // the level-5 requirement and pay the 3-level cost.
        h.run("ReqK /kit tome");
        has(h.run("ReqK /kit lvl", "ReqK /kit pricey"), "[ReqK] You received kit lvl.", "[ReqK] You received kit pricey.");
        has(h.run("ReqK /kit nope"), "[ReqK] Unknown kit nope.");
    }

    @Test
    void aForeverCooldownNeverOverflows() {
        join("EverK");
        has(h.run("EverK /kit forever"), "[EverK] You received kit forever.");
        List<String> out = h.run("EverK /kit forever");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[EverK] You can use this kit again in ")), () -> String.join("\n", out));
        // The remaining time of a forever cooldown must print as a normal message, not as an error
        // reply.
        assertFalse(out.stream().anyMatch(l -> l.contains("went wrong")), () -> String.join("\n", out));
    }

    @Test
    void fullInventoryDropsOrCancels() {
        join("FullK");
        // Cleared first so the 36 stacks from fill leave no free slot.
        h.run("/clearinventory FullK", "FullK /kit fill");
        // Counts item entities in the world as the baseline for the drop check.
        long items = h.run("entities").stream().filter(l -> l.contains(" ITEM ")).count();
        has(h.run("FullK /kit spill"), "[FullK] You received kit spill.");
        List<String> after = h.run("entities");
        // spill's DROP policy puts the dirt into the world, so there are more item entities than
        // before.
        assertTrue(after.stream().filter(l -> l.contains(" ITEM ")).count() > items, () -> String.join("\n", after));
        // CANCEL refuses the whole kit instead.
        has(h.run("FullK /kit strict"), "[FullK] Your inventory is full.");
    }

    @Test
    void queuedItemsWaitForKitClaim() {
        join("QueueK");
        h.run("/clearinventory QueueK", "QueueK /kit fill");
        // later sets no full-inventory policy, and its items are queued for /kit claim.
        has(h.run("QueueK /kit later"), "[QueueK] Your inventory is full: 1 item was queued. Use /kit claim later.");
        h.run("quit QueueK");
        // The waiting notice comes only after rejoining and after storage answers, so until keeps
        // ticking.
        has(until("waiting", "join QueueK"), "[QueueK] 1 kit item is waiting for you. Use /kit claim.");
        // Emptied first so the queued dirt fits.
        h.run("/clearinventory QueueK");
        has(until("delivered", "QueueK /kit claim"), "[QueueK] 1 queued item delivered.");
        has(h.run("inv QueueK"), "[inv QueueK] slot 0: DIRT x3");
        // A second claim finds the queue empty.
        has(until("queued", "QueueK /kit claim"), "[QueueK] You have no queued kit items.");
    }

    @Test
    void kitGiveSkipsChecksButNeedsItsPermission() {
        join("GiveK");
        // Both the receiver and the giver are told. A player who lacks
        // shadowessentials.command.kit.give is refused, as the last line shows.
        has(h.run("Admin /kit give GiveK twitch"), "[GiveK] You received kit twitch.", "[Admin] Gave kit twitch to GiveK.");
        has(h.run("Admin /kit give GiveK"), "[Admin] Usage: /kit give <player> <kit>");
        has(h.run("GiveK /kit give GiveK twitch"), "[GiveK] You do not have permission (shadowessentials.command.kit.give).");
    }

    @Test
    void kitResetClearsCooldowns() {
        join("ResetK");
        h.run("ResetK /kit daily");
        // The * resets every kit's cooldown for the player, so daily can be claimed again at once.
        has(h.run("Admin /kit reset ResetK *"), "[Admin] Kit cooldown * reset for ResetK.");
        has(h.run("ResetK /kit daily"), "[ResetK] You received kit daily.");
        has(h.run("ResetK /kit reset ResetK"), "[ResetK] You do not have permission (shadowessentials.admin.kits).");
    }

    @Test
    void kitInfoShowsTheKit() {
        // daily is not among the written files. Its info shows three items, a one-day DURATION
        // cooldown, the shadowessentials.kit.<id> permission and the QUEUE policy.
        has(h.run("Admin /kit info daily"), "[Admin] Kit daily", "[Admin] Items: 3", "[Admin] Cooldown: 1d (DURATION)",
                "[Admin] Permission: shadowessentials.kit.daily", "[Admin] Full inventory: QUEUE");
        has(h.run("Admin /kit info"), "[Admin] Usage: /kit info <kit>");
    }

    @Test
    void kitAdminCreatesAndDeletesKits() {
        has(h.run("Admin /kit admin"), "[Admin] menu: Kit editor");
        // The click asks for the new kit's id in chat.
        has(h.run("Admin click 49"), "[Admin] Type the new kit's id in chat (a-z, 0-9, - and _).");
        // The space and the ! fall outside a-z, 0-9, - and _, so the id is refused.
        has(h.run("Admin say bad id!", "tick 2"), "[Admin] bad id! is not a valid kit id (a-z, 0-9, - and _).");
        h.run("Admin click 49");
        // A name with capitals and a space becomes the id gift-box instead of being refused, and
        // the editor opens for it.
        has(h.run("Admin say Gift Box", "tick 2"), "[Admin] Kit gift-box created.", "[Admin] menu: Editing kit gift-box");
        h.run("Admin close");
        List<String> menu = h.run("Admin /kit admin", "tick 2");
        // A right click on the kit's entry asks to delete it.
        List<String> ask = h.run("Admin click " + slot(menu, "Gift Box") + " right", "tick 2");
        has(ask, "[Admin] Delete kit gift-box?");
        has(confirm("Admin", ask), "[Admin] Kit gift-box deleted.");
        // After the deletion, the kit is gone from /kit info.
        has(h.run("Admin /kit info gift-box"), "[Admin] Unknown kit gift-box.");
    }

    @Test
    void kitEditorSavesItemsAndValues() {
        h.run("Admin /kit admin", "Admin click 49", "Admin say editme", "tick 2", "Admin close");
        has(h.run("Admin /kit edit editme"), "[Admin] menu: Editing kit editme");
        // The five diamonds end up as a single item of the kit, as the save message and /kit info
        // later show.
        h.run("Admin hold DIAMOND 5", "Admin click 81", "Admin click 0");
        has(h.run("Admin click 48"), "[Admin] Type the cooldown in chat, e.g. 1h, 1d or once.");
        // The chat answer 2h becomes a DURATION cooldown of 2h.
        has(h.run("Admin say 2h", "tick 2"), "[Admin] Kit editme updated.");
        has(h.run("Admin click 52"), "[Admin] Kit editme saved with 1 item.");
        has(h.run("Admin /kit info editme"), "[Admin] Items: 1", "[Admin] Cooldown: 2h (DURATION)");
        h.run("Admin /kit edit editme");
        // Changes made after reopening are dropped, and the earlier save stays.
        has(h.run("Admin click 53"), "[Admin] Changes discarded.");
    }

    @Test
    void firstJoinGivesTheStarterKit() {
        has(join("NewK"), "[NewK] You received kit starter.");
        // starter's stone sword lands in slot 0.
        has(h.run("inv NewK"), "[inv NewK] slot 0: STONE_SWORD x1");
    }

    @Test
    void everyBundledKitCanBeClaimed() {
        join("AllK");
        // Op plus the VIP epic permission meet what these kits ask for. The cleared inventory
        // leaves room for all of them.
        h.run("op AllK", "perm AllK shadowessentials.vip.epic true", "/clearinventory AllK");
        for (String kit : List.of("daily", "daily-basic", "daily-magic", "daily-epic", "daily-staff", "twitch",
                "youtuber", "youtuber-daily")) {
            has(h.run("AllK /kit " + kit), "[AllK] You received kit " + kit + ".");
        }
    }

    @Test
    void aKitCancelledForAFullInventoryGivesItsLevelsBack() throws Exception {
        // Written into the running server's data folder and loaded by /se reload kits, with no
        // restart.
        Files.writeString(new File(h.dataFolder, "kits/refund.yml").toPath(), "config-version: 1\npublic: true\ncooldown: 0\n"
                + "full-inventory: CANCEL\ncost: {experience-levels: 3}\nitems: ['DIRT 3']\n");
        h.run("/se reload kits");
        join("RefK");
        // tome supplies the levels for the 3-level cost, then fill leaves no room for the 3 dirt.
        h.run("/clearinventory RefK", "RefK /kit tome", "RefK /kit fill");
        Player refk = Bukkit.getPlayerExact("RefK");
        int before = refk.getLevel();
        has(h.run("RefK /kit refund"), "[RefK] Your inventory is full.");
        // The player has the same level as before the cancelled claim.
        assertEquals(before, refk.getLevel());
    }
}
