/*
 * Boots the plug-in on a fresh MariaDB database, fills it with data through commands and direct
 * repository saves, and shuts it down. It then boots a second run on the same database and data
 * folder. Each test reads data back from the second run, so the state built once in start is
 * shared by every test. The last test renames a table and restores it in finally. ask waits for
 * replies that arrive only after database work finishes.
 */
package net.lorletix.essentials.core.storage;

import static net.lorletix.essentials.StandInHarness.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletionException;
import java.util.logging.Logger;

import net.lorletix.essentials.ShadowEssentialsPlugin;
import net.lorletix.essentials.StandInHarness;
import net.lorletix.essentials.core.storage.model.Records;
import net.lorletix.essentials.core.storage.sql.SqlBackend;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Every repository family on MariaDB: saved in one run of the plug-in, loaded in the next. */
class SqlStorageJobsTest {

    @TempDir
    static File root;
    static LocalMariaDb db;
    static StandInHarness h;
    /**
     * firstBoot is the first run's whole log. joined is the output of the second run's joins, kept
     * for the ban and nickname messages shown at join.
     */
    static List<String> firstBoot, joined;
    /**
     * The index count after the first run, compared later to show that the second start added no
     * indexes.
     */
    static String indexes;

    @BeforeAll
    static void start() throws Exception {
        db = new LocalMariaDb(new File(root, "db"));
        db.sql("CREATE DATABASE se");
        // The database must exist before the boot, because the plug-in is expected to build its
        // schema inside an existing database.
        h = boot();
        // Three players join, get permissions and create one record of each kind. The final long
        // tick lets pending work and the board's first rebuild happen before the attacks below.
        h.run("join StAlice", "join StBob", "join StCarl", "tick 40",
                "perm StAlice shadowessentials.command.nick true", "perm StAlice shadowessentials.command.setwarp true",
                "perm StAlice shadowessentials.lock.use true", "StAlice /nick Ally", "StAlice /sethome base",
                "StAlice /setwarp mine", "StAlice /kit daily", "/vip give StAlice magic 30d", "StAlice /ignore StBob",
                "StAlice /daily", "/voucher create gift money:give:100", "StAlice place 2 64 2 CHEST", "StAlice /lock",
                "StAlice /mail send StCarl hello there", "tick 250");
        // A kill after the board's first rebuild is written when the server stops.
        String bob = h.run("entities").stream().filter(l -> l.endsWith("\"StBob\"")).findFirst().orElseThrow().split(" ")[1];
        // The entity id is the second space-separated field of the entities line that ends with
        // the quoted name. Twenty attacks are expected to make one kill, which statsAreKept reads
        // back as exactly 1.0.
        for (int i = 0; i < 20; i++) h.run("StAlice attack " + bob);
        // Quitting first leaves the player offline for /seen, and the ban then shows as a
        // disconnect on the second run's join.
        h.run("quit StBob", "/ban StBob 1d griefing");
        // Holograms and skins are saved straight through the repositories and joined, so they are
        // in the database before close.
        storage().holograms().save(new Records.HologramRecord("old", "world", 1, 70, 1, List.of("Old", "Two"),
                null, null, 40, 20)).join();
        storage().skins().save(new Records.SkinRecord(id("StAlice"), "name:Notch", "classic", "tex", "sig", 1L,
                List.of("name:jeb_"))).join();
        // Read while the first run's schema is fresh, for the comparison in the schema test.
        indexes = db.sql("SELECT COUNT(*) FROM information_schema.statistics WHERE table_schema = 'se'").get(0);
        // Copied, because h is replaced below and the new harness has its own log.
        firstBoot = new ArrayList<>(h.all());
        // Closing and booting again on the same root and database is what makes every later read
        // come from storage.
        h.close();
        h = boot();
        joined = h.run("join StAlice", "join StBob", "join StCarl", "tick 40");
    }

    static StandInHarness boot() {
        // Each boot writes the same config.yml, which points type MARIADB at database se.
        return new StandInHarness(root, Map.of("config.yml", db.config("MARIADB", "se")));
    }

    @AfterAll
    static void stop() throws Exception {
        if (h != null) h.close();
        if (db != null) db.close();
    }

    static StorageService storage() {
        // Follows whichever harness h holds, so after start this is the second run's storage.
        return ((ShadowEssentialsPlugin) h.server.getPluginManager().getPlugin("ShadowEssentials")).core().storage();
    }

    static UUID id(String name) {
        // Blocks on the future, so the lookup finishes before the caller continues.
        return storage().players().findByName(name).join();
    }

    /** Runs a line and waits for its answer, which comes back from the database threads. */
    static List<String> ask(String line) throws InterruptedException {
        List<String> out = h.run(line);
        // Waits one tick at a time, up to 60, until any output arrives. It then waits one more
        // tick so that lines following the first are collected too.
        for (int i = 0; i < 60 && out.isEmpty(); i++) out.addAll(h.waitTicks(1));
        out.addAll(h.waitTicks(1));
        return out;
    }

    static void starts(List<String> out, String start) {
        assertTrue(out.stream().anyMatch(l -> l.startsWith(start)), () -> start + "... not in\n" + String.join("\n", out));
    }

    @Test
    void schemaIsMadeOnAnEmptyDatabaseAndLeftAloneOnTheNextStart() throws Exception {
        // Both runs must log the same schema version and no index or SQL error, which shows the
        // second start found the schema ready.
        for (List<String> log : List.of(firstBoot, h.all())) {
            has(log, "[INFO] [ShadowEssentials] Database schema ready (version 2)");
            assertTrue(log.stream().noneMatch(l -> l.contains("Could not create index") || l.contains("SQL error")),
                    () -> String.join("\n", log));
        }
        // 20 tables and an index count equal to the first run's show that the second start created
        // nothing more.
        assertEquals(List.of("20"), db.sql("SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = 'se'"));
        assertEquals(List.of(indexes), db.sql("SELECT COUNT(*) FROM information_schema.statistics WHERE table_schema = 'se'"));
        assertEquals(List.of("2"), db.sql("SELECT v FROM se.sb_meta WHERE k = 'schema_version'"));
        has(ask("/se storage status"), "[console] - backend: MySQL/MariaDB", "[console] - database: se", "[console] Ready: yes");
    }

    @Test
    void playersKeepTheirNicknameAndLastSeen() throws Exception {
        has(joined, "[console] [+] Ally");
        has(ask("/seen StBob"), "[console] StBob is offline.");
    }

    @Test
    void homesAreKept() throws Exception {
        has(ask("StAlice /homes"), "[StAlice]   slot 22: RED_BED x1 \"base\"");
    }

    @Test
    void warpsAreKept() throws Exception {
        assertTrue(ask("StAlice /warps").stream().anyMatch(l -> l.endsWith("x1 \"mine\"")));
    }

    @Test
    void kitClaimsKeepTheCooldown() throws Exception {
        starts(ask("StAlice /kit daily"), "[StAlice] You can use this kit again in ");
    }

    @Test
    void vipGrantsAreKept() throws Exception {
        // The 30-day grant from the first run shows as 29d23h, because some time has passed since
        // the grant and only days and hours are displayed.
        has(ask("/vip info StAlice"), "[console] - Magic (29d23h)");
    }

    @Test
    void bansAreKept() throws Exception {
        has(joined, "[StBob] disconnected: You are banned from this server.");
        has(ask("/history StBob"), "[console] Punishments of StBob (1 entry):");
    }

    @Test
    void mailIsKept() throws Exception {
        List<String> out = ask("StCarl /mail");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[StCarl] * ") && l.endsWith(" StAlice: hello there")),
                () -> String.join("\n", out));
    }

    @Test
    void ignoresAreKept() throws Exception {
        has(ask("StAlice /ignorelist"), "[StAlice] Ignored: StBob");
    }

    @Test
    void dailyRewardIsKept() throws Exception {
        starts(ask("StAlice /daily"), "[StAlice] Your next daily reward is ready in ");
    }

    @Test
    void vouchersAreKept() throws Exception {
        has(ask("/voucher info gift"), "[console] Actions: money:give:100", "[console] Used: 0/unlimited");
    }

    @Test
    void statsAreKept() throws Exception {
        assertEquals(1.0, storage().playerStats().load(id("StAlice")).join().get("kills"));
    }

    @Test
    void hologramsInTheDatabaseMoveToTheFile() throws Exception {
        has(ask("/holo list"), "[console] - old world 1, 70, 1 (2 lines)");
        // The zero row count shows the record left the database once it appeared in the hologram
        // list.
        assertEquals(List.of("0"), db.sql("SELECT COUNT(*) FROM se.sb_hologram"));
    }

    @Test
    void lockIndexIsKept() throws Exception {
        has(ask("/lock list StAlice"), "[console] - chest at world 2 64 2");
    }

    @Test
    void skinsAreKept() throws Exception {
        Records.SkinRecord skin = storage().skins().load(id("StAlice")).join();
        assertEquals("name:Notch", skin.source());
        assertEquals(List.of("name:jeb_"), skin.history());
    }

    @Test
    void auditLogIsKept() throws Exception {
        assertTrue(storage().audit().recent(50).join().stream()
                .anyMatch(e -> e.action().equals("punish-ban") && e.target().equals("StBob")));
    }

    @Test
    void aFailedQueryFailsTheFutureInsteadOfReadingAsNoData() throws Exception {
        UUID alice = id("StAlice");
        // A backend of its own, with its own logger, so the plug-in's log stays free of SQL errors.
        SqlBackend probe = new SqlBackend(((ShadowEssentialsPlugin) h.server.getPluginManager()
                .getPlugin("ShadowEssentials")).core().configs().main(), Logger.getAnonymousLogger());
        // The probe connects before the rename, so the failure below comes from the missing table
        // and not from the connection.
        probe.initialize();
        // With the player table gone, any player load fails with an SQL error.
        db.sql("RENAME TABLE se.sb_player TO se.sb_player_away");
        try {
            // Read as "no profile", a failed load would have the join save a blank profile over the row.
            assertThrows(CompletionException.class, () -> probe.players().load(alice).join());
        } finally {
            // Restored in finally so that the other tests, which run in no fixed order, still find
            // the player table.
            db.sql("RENAME TABLE se.sb_player_away TO se.sb_player");
            probe.shutdown();
        }
        // The row is untouched: the plug-in's own backend still reads the nickname set in the
        // first run.
        assertEquals("Ally", storage().players().load(alice).join().nickname());
    }
}
