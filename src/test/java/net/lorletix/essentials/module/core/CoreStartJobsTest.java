/*
 * Checks the plugin's start-up and shut-down paths. Each test builds its own StandInHarness, or a
 * bare StandInServer, on a JUnit temporary folder and asserts on the captured console and chat
 * lines. The tests cover extraction of bundled files, data kept across a restart, safe mode when
 * storage cannot be prepared, refusal to start while ShadowBasics is loaded, copying that plugin's
 * folder under the new name, and reporting of out-of-range settings. The assertions match exact
 * output text, so changing a message in the plugin means changing it here too.
 */
package net.lorletix.essentials.module.core;

import static net.lorletix.essentials.StandInHarness.has;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.lorletix.essentials.StandInHarness;

import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Start-up jobs: each test starts its own server. */
class CoreStartJobsTest {

    /** Plays the old plug-in that is still installed. */
    public static final class OldPlugin extends JavaPlugin {
    }

    /**
     * Uses a substring match rather than equality because captured lines carry prefixes. It is
     * true if any line contains part, and false for an empty list.
     */
    static boolean logged(List<String> out, String part) {
        return out.stream().anyMatch(l -> l.contains(part));
    }

    @Test
    void startExtractsFilesAndStopKeepsDataForTheNextStart(@TempDir File root) throws InterruptedException {
        StandInHarness h = new StandInHarness(root);
        // The start banner must count every module as enabled; fewer than 34 means a module failed
        // or stayed off.
        assertTrue(logged(h.all(), "Modules   34/34 enabled"));
        File homes = new File(h.dataFolder, "modules/homes.yml");
        // The localized example file must have been extracted, and deleting homes.yml must succeed
        // so the reload has a file to restore. Because && short-circuits, the delete only runs
        // when the example exists.
        assertTrue(new File(h.dataFolder, "esempi/it_IT/rules.yml").isFile() && homes.delete());
        h.run("/se reload");
        // The reload writes the missing module file back from the bundled copy.
        assertTrue(homes.isFile());
        // Sam is op so /sethome and /fly are allowed. /fly turns flight on here, so the same
        // command replying "Flight disabled." after the restart proves the flag was saved.
        h.run("join Sam", "op Sam", "Sam /sethome base", "Sam /fly", "Sam /lang it_IT");
        h.close();
        // The last logged line must be the clean-stop message, showing that shutdown ran to its
        // end.
        assertTrue(h.all().getLast().contains("stopped cleanly"));

        // The same root, so this server reads the data folder the first one wrote.
        StandInHarness again = new StandInHarness(root);
        // Homes load off the main thread at join.
        again.run("join Sam");
        List<String> menu = List.of();
        // Polls at most 40 times, 2 ticks apart, until the bed shows in slot 22. If it never
        // appears, the has check below fails with the last menu.
        for (int i = 0; i < 40 && !menu.contains("[Sam]   slot 22: RED_BED x1 \"base\""); i++) {
            again.waitTicks(2);
            menu = again.run("Sam /homes");
        }
        has(menu, "[Sam]   slot 22: RED_BED x1 \"base\"");
        has(again.run("Sam /fly"), "[Sam] Flight disabled.");
        again.close();
    }

    @Test
    void storageFailureStartsInSafeMode(@TempDir File root) {
        // Storage points at a database on port 1 with a 1s connection timeout, so the connection
        // fails quickly and start-up goes on without storage.
        StandInHarness h = new StandInHarness(root, Map.of("config.yml", """
                storage:
                  type: MYSQL
                  mysql: {host: 127.0.0.1, port: 1}
                  pool: {connection-timeout: 1s}
                """));
        assertTrue(logged(h.all(), "Entering safe mode: modules that need storage stay off."));
        // Modules that need storage report safe mode, while others such as spawn stay enabled.
        has(h.run("/se status"), "[console] - homes: safe mode (the database is not available)",
                "[console] - spawn: enabled");
        has(h.run("/se storage"), "[console] Ready: no");
        h.close();
    }

    @Test
    void aDataFolderThatCannotBePreparedStartsInSafeMode(@TempDir File root) {
        // A plain file where the data folder should be: the players folder cannot be made in it.
        StandInHarness h = new StandInHarness(root, Map.of("data", "not a folder"));
        // The same safe-mode path as a failed database connection.
        assertTrue(logged(h.all(), "Entering safe mode: modules that need storage stay off."));
        has(h.run("/se storage"), "[console] Ready: no");
        h.close();
    }

    @Test
    void oldPluginStillLoadedStopsTheStart(@TempDir File root) throws IOException {
        // The old plugin gets its own folder and a plugin.yml whose main is the empty OldPlugin.
        // It is loaded through a URLClassLoader whose parent is this test's loader, so OldPlugin
        // resolves.
        File old = new File(root, "old");
        old.mkdirs();
        Files.writeString(new File(old, "plugin.yml").toPath(),
                "name: ShadowBasics\nversion: '1'\nmain: " + OldPlugin.class.getName() + "\n");
        List<String> out = new CopyOnWriteArrayList<>();
        StandInServer server = new StandInServer(root);
        // A thread-safe list receives every output line.
        server.output = out::add;
        try {
            server.loadPlugin(new URLClassLoader(new URL[] {old.toURI().toURL()}, getClass().getClassLoader()),
                    new File(root, "plugins/ShadowBasics"));
            // ShadowBasics is loaded first, so it is already present when ShadowEssentials loads;
            // enable then starts both.
            server.loadPlugin(StandInServer.class.getClassLoader(), new File(root, "plugins/ShadowEssentials"));
            server.enable();
            assertTrue(logged(out, "ShadowBasics is still installed."));
            server.console("/se version");
            // The start stops before the commands exist, so /se is unknown.
            assertTrue(logged(out, "Unknown command: se"));
        } finally {
            // Shutting down in finally stops the server even when an assertion fails.
            server.shutdown();
        }
    }

    @Test
    void firstStartCopiesShadowBasicsUnderTheNewName(@TempDir File root) throws IOException {
        // The old folder holds only a language file, and its text uses the old /sb command and the
        // old placeholder name.
        File lang = new File(root, "plugins/ShadowBasics/lang");
        lang.mkdirs();
        Files.writeString(new File(lang, "xx_XX.yml").toPath(),
                "meta: {locale: xx_XX, name: Xx}\nlang:\n  changed: \"See /sb help or %shadowbasics_online%\"\n");
        StandInHarness h = new StandInHarness(root);
        assertTrue(logged(h.all(), "ShadowBasics is now ShadowEssentials"));
        // The copied file has its command and placeholder rewritten to the new names.
        has(h.run("join Bea", "Bea /lang xx_XX"), "[Bea] See /se help or %shadowessentials_online%");
        // A marker file is left in the old folder after the copy.
        assertTrue(new File(root, "plugins/ShadowBasics/MOVED-TO-ShadowEssentials.txt").isFile());
        h.close();
    }

    @Test
    void partialFilesArePortedBadValuesReportedAndTheAuditLogCanBeOff(@TempDir File root) throws IOException {
        // history-size 500 is outside 1 to 20, and audit-log is off. Both files are otherwise
        // incomplete.
        StandInHarness h = new StandInHarness(root, Map.of(
                "modules/teleport.yml", "back:\n  history-size: 500\n",
                "config.yml", "core:\n  audit-log: false\n"));
        assertTrue(logged(h.all(),
                "modules/teleport.yml -> back.history-size = 500  (expected: integer between 1 and 20)"));
        // The porter filled in the bundled settings around the owner's value and wrote its report.
        String teleport = Files.readString(new File(h.dataFolder, "modules/teleport.yml").toPath());
        // The second argument prints the whole file when the check fails.
        assertTrue(teleport.contains("history-size: 500") && teleport.contains("rtp:"), teleport);
        assertTrue(new File(h.dataFolder, "PORTING-1.0.0.txt").isFile());
        // The reload validates again and reports the same value in its own wording.
        has(h.run("/se reload"), "[console] 1 setting has a problem:",
                "[console] modules/teleport.yml: back.history-size = 500, expected a whole number from 1 to 20");
        // Runs an admin command and lets 5 ticks pass so any write would have happened, then
        // checks that no audit log exists.
        h.run("/se lang export de_DE", "tick 5");
        assertFalse(new File(h.dataFolder, "data/audit-log.yml").exists());
        h.close();
    }
}
