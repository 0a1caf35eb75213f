/*
 * Runs /se storage migrate in ordered steps against one MariaDB server holding two databases. The
 * first step copies from database here to YAML, the second from YAML into the empty database back,
 * and the third tries with no reachable server. Each step restarts the plug-in on the shared data
 * folder with a new config. kept rejoins the players and checks that the home, warp, ban, mail and
 * voucher made in start all survived. The order annotations matter, because each step runs on the
 * storage type the previous step left.
 */
package net.lorletix.essentials.core.storage;

import static net.lorletix.essentials.StandInHarness.has;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;

import net.lorletix.essentials.StandInHarness;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** /se storage migrate from MariaDB to YAML, then back to another database: the data comes along. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StorageMigrateJobsTest {

    @TempDir
    static File root;
    static LocalMariaDb db;
    static StandInHarness h;

    @BeforeAll
    static void start() throws Exception {
        db = new LocalMariaDb(new File(root, "db"));
        db.sql("CREATE DATABASE here");
        db.sql("CREATE DATABASE back");
        // Sets h. All data is created on MariaDB database here.
        boot("MARIADB", "here");
        h.run("join MgAlice", "join MgBob", "join MgCarl", "tick 40", "perm MgAlice shadowessentials.command.setwarp true",
                "MgAlice /sethome base", "MgAlice /setwarp mine", "MgAlice /mail send MgCarl hello there",
                "/voucher create gift money:give:100", "quit MgBob", "/ban MgBob 1d griefing");
    }

    @AfterAll
    static void stop() throws Exception {
        if (h != null) h.close();
        if (db != null) db.close();
    }

    /** Restarts the plug-in with storage.type and storage.mysql.database set; the data folder stays. */
    static void boot(String type, String database) {
        // Only one harness runs at a time, so the old one is closed before the new one takes the
        // same root.
        if (h != null) h.close();
        h = new StandInHarness(root, Map.of("config.yml", db.config(type, database)));
    }

    /** Runs the copy and waits for its report. */
    static List<String> migrate() throws InterruptedException {
        List<String> out = h.run("/se storage migrate");
        // Polls up to 200 ticks for the closing line that tells the user to set storage.type. That
        // line marks the report as complete.
        for (int i = 0; i < 200 && out.stream().noneMatch(l -> l.startsWith("[console] Set storage.type")); i++) {
            out.addAll(h.waitTicks(1));
        }
        return out;
    }

    /** The home, warp, ban, mail and voucher are all there. */
    static void kept() throws InterruptedException {
        List<String> out = h.run("join MgAlice", "join MgBob", "join MgCarl", "tick 40");
        // Rejoining loads the players from the new backend, and the extra ticks let those loads
        // answer before the commands run.
        out.addAll(h.waitTicks(10));
        out.addAll(h.run("MgAlice /homes", "MgAlice /warps", "MgCarl /mail", "/voucher info gift"));
        out.addAll(h.waitTicks(10));
        has(out, "[MgBob] disconnected: You are banned from this server.", "[MgAlice]   slot 22: RED_BED x1 \"base\"",
                "[console] Actions: money:give:100");
        assertTrue(out.stream().anyMatch(l -> l.endsWith("x1 \"mine\"")), () -> String.join("\n", out));
        assertTrue(out.stream().anyMatch(l -> l.endsWith(" MgAlice: hello there")), () -> String.join("\n", out));
    }

    @Test
    @Order(1)
    void migrateCopiesFromMariaDbToYaml() throws Exception {
        List<String> out = migrate();
        // The config says MARIADB, but the report names the backend MYSQL.
        has(out, "[console] Copying data from MYSQL to YAML...", "[console] Homes: 1", "[console] Warps: 1",
                "[console] Punishments: 1", "[console] Mail: 1", "[console] Vouchers: 1");
        // Only the start of the backup name is checked.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[console] Backup saved as backups/backup-")));
        // The YAML store lives in the data folder. The database name back only matters for the
        // next step's target.
        boot("YAML", "back");
        kept();
    }

    @Test
    @Order(2)
    void migrateCopiesFromYamlBackToMariaDb() throws Exception {
        // With type YAML and database back in the config, migrate copies the other way, into a
        // database nothing has written before.
        has(migrate(), "[console] Copying data from YAML to MYSQL...", "[console] Homes: 1", "[console] Punishments: 1",
                "[console] Set storage.type to MYSQL in config.yml and restart to use the copy.");
        // Booting on back shows the copy landed in the second database, not the original.
        boot("MARIADB", "back");
        kept();
        has(h.run("/se storage status"), "[console] - backend: MySQL/MariaDB", "[console] - database: back");
    }

    @Test
    @Order(3)
    void withoutTheDatabaseStorageIsNotReadyAndNothingIsCopied() {
        h.close();
        // Port 1 with a one-second connection timeout makes the server unreachable, and the start
        // gives up quickly.
        h = new StandInHarness(root, Map.of("config.yml", "storage:\n  type: MARIADB\n  pool:\n    connection-timeout: 1s\n"
                + "  mysql:\n    host: 127.0.0.1\n    port: 1\n    username: root\n"));
        // Status reports not ready, and migrate refuses to start instead of copying.
        has(h.run("/se storage status", "/se storage migrate"), "[console] Ready: no", "[console] Storage is not ready.");
    }
}
