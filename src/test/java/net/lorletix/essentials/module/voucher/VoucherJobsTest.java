/*
 * Checks the voucher commands on one StandInHarness: create, redeem within limits, bulk creation,
 * list, info and confirmed deletion. Vouchers are stored in the background, so until keeps letting
 * ticks pass until the wanted text appears. create pulls the new code out of the console output. A
 * preloaded voucher named old, with an expires value the tests treat as past, covers the expired
 * case. The redeem cooldown of 0 keeps redeems in quick succession from being blocked.
 */
package net.lorletix.essentials.module.voucher;

import static net.lorletix.essentials.StandInHarness.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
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

class VoucherJobsTest {

    @TempDir
    static File root;
    static StandInHarness h;

    @BeforeAll
    static void start() {
        h = new StandInHarness(root, Map.of(
                "modules/voucher.yml", "config-version: 1\nredeem:\n  cooldown: 0\n",
                "data/vouchers.yml", "vouchers:\n  old:\n    code: OLDC-ODE0-0000\n    actions: 'message:hi'\n"
                        + "    max-uses: -1\n    uses-per-player: 1\n    used: 0\n    expires: 1000\n    active: true\n"));
    }

    @AfterAll
    static void stop() {
        h.close();
    }

    /** Runs the lines, then lets real ticks pass until a line contains want (vouchers are stored in the background). */
    static List<String> until(String want, String... lines) {
        List<String> out = new ArrayList<>(h.run(lines));
        try {
            // Stops as soon as any line contains want; after 60 ticks without it, all output so
            // far is returned and the caller's assertion reports the miss.
            for (int i = 0; i < 60 && out.stream().noneMatch(l -> l.contains(want)); i++) out.addAll(h.waitTicks(1));
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    /** Creates a voucher from the console and returns its code. */
    static String create(String args) {
        List<String> out = until("created", "/voucher create " + args);
        // Lines are joined so the code can be found wherever it appears; group 1 is the code
        // itself, letters, digits and dashes.
        Matcher m = Pattern.compile("created with code ([A-Z0-9-]+)\\.").matcher(String.join("\n", out));
        assertTrue(m.find(), () -> String.join("\n", out));
        return m.group(1);
    }

    @Test
    void redeemRunsTheActionsWithinItsLimits() {
        String code = create("gift message:<green>Enjoy --uses 2");
        h.run("join RedA", "join RedB", "join RedC", "tick 25");
        has(until("redeemed", "RedA /redeem " + code), "[RedA] Enjoy", "[RedA] Code redeemed: gift.");
        // A second try by RedA hits the limit of one use per player; RedB then takes the second of
        // the two uses, so RedC finds none left.
        has(until("used", "RedA /redeem " + code), "[RedA] You have already used this code.");
        until("redeemed", "RedB /code " + code);
        has(until("uses", "RedC /redeem " + code), "[RedC] This code has no uses left.");
        has(until("exist", "RedC /redeem NOPE-NOPE-NOPE"), "[RedC] That code does not exist.");
        // The preloaded voucher old is refused as expired.
        has(until("expired", "RedC /redeem OLDC-ODE0-0000"), "[RedC] This code has expired.");
        has(h.run("RedC /redeem"), "[RedC] Usage: /redeem <code>");
        // Two players redeem a single-use code in the same tick: only the first gets it.
        String once = create("solo message:<green>Yours --uses 1");
        h.server.console("RedA /redeem " + once);
        h.server.console("RedB /redeem " + once);
        // One tick handles both queued redeems; RedA's came first and takes the only use.
        List<String> out = until("uses", "tick 1");
        has(out, "[RedA] Code redeemed: solo.", "[RedB] This code has no uses left.");
        assertTrue(out.stream().noneMatch(l -> l.equals("[RedB] Code redeemed: solo.")), out::toString);
    }

    @Test
    void voucherCreateMakesACopyableCode() {
        String code = create("cash money:give:100 --uses 5 --per-player 2 --expires 7d");
        // Codes are three groups of four characters drawn from A–Z and 2–9.
        assertTrue(code.matches("[A-Z2-9]{4}-[A-Z2-9]{4}-[A-Z2-9]{4}"), code);
        has(until("Used", "/voucher info cash"), "[console] Code: " + code, "[console] Actions: money:give:100",
                "[console] Used: 0/5");
        has(h.run("/voucher create"), "[console] Usage: /voucher create <id> <actions> [--uses N] [--per-player N] [--expires 7d]");
        has(h.run("/voucher create empty"), "[console] Give the actions the voucher runs, separated by ; (e.g. money:give:100).");
    }

    @Test
    void voucherBulkMakesSingleUseCodes() {
        create("promo message:hi");
        List<String> out = until("more", "/voucher bulk promo 12");
        // Of the 12 codes, 10 are printed and the other 2 are summed up in one line.
        has(out, "[console] Created 12 codes:", "[console] ... and 2 more.");
        assertEquals(10, out.stream().filter(l -> l.matches("\\[console] - \\S{4}-\\S{4}-\\S{4}")).count());
        has(until("Used", "/voucher info promo-11"), "[console] Used: 0/1");
        // A second run goes on after the first run's codes instead of overwriting them.
        until("Created", "/voucher bulk promo 1");
        // promo-11 existed after the first run, and the single new code is promo-12.
        has(until("Used", "/voucher info promo-12"), "[console] Used: 0/1");
        has(until("exist", "/voucher bulk nothing 3"), "[console] That code does not exist.");
        // An amount of 0 is rejected with the usage line.
        has(h.run("/voucher bulk promo 0"), "[console] Usage: /voucher bulk <id> <amount>");
    }

    @Test
    void voucherListInfoAndDelete() {
        create("listed message:hi");
        has(until("listed", "/voucher list"), "[console] - listed (0/unlimited used)");
        has(until("Used", "/voucher info listed"), "[console] Voucher listed", "[console] Actions: message:hi");
        h.run("op DelV", "join DelV", "tick 25");
        List<String> ask = h.run("DelV /voucher delete listed");
        has(ask, "[DelV] Delete voucher listed?");
        // The confirmation prompt carries the /sbconfirm command in braces; running it as DelV
        // confirms the delete.
        Matcher yes = Pattern.compile("\\{(/sbconfirm [^ }]+)}").matcher(String.join("\n", ask));
        assertTrue(yes.find(), () -> String.join("\n", ask));
        has(until("deleted", "DelV " + yes.group(1)), "[DelV] Voucher listed deleted.");
        has(until("exist", "/voucher info listed"), "[console] That code does not exist.");
        h.run("join PlainV", "tick 25");
        // PlainV is not op, so the voucher command is unknown to them.
        has(h.run("PlainV /voucher list"), "[PlainV] Unknown command: voucher");
    }
}
