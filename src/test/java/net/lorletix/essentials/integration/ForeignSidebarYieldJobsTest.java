/*
 * Starts the plug-in beside TabPlugin, which manages the sidebar itself, and checks that the
 * plug-in then draws no sidebar, still fills the tab list and logs a warning that says why.
 */
package net.lorletix.essentials.integration;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;

import net.lorletix.essentials.StandInHarness;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.plugins.tab.TabPlugin;

/** A plug-in that draws its own sidebar (TAB) is present. */
class ForeignSidebarYieldJobsTest {

    @TempDir
    static File root;
    static StandInHarness h;

    @BeforeAll
    static void start() {
        // TabPlugin is loaded next to the plug-in; an empty map keeps every config file at its
        // default.
        h = new StandInHarness(root, Map.of(), TabPlugin.class);
    }

    @AfterAll
    static void stop() {
        h.close();
    }

    @Test
    void theSidebarStaysOffButTheTabListRuns() {
        // Advances 40 ticks so that scheduled scoreboard work has run before the tab state is
        // read.
        h.run("join Yield", "tick 40");
        List<String> out = h.run("tab Yield");
        assertTrue(out.contains("[tab Yield] sidebar: none") && out.contains("[tab Yield] list: Yield"), out::toString);
        // h.all() is searched for the warning, as it is logged at startup and not during this run.
        assertTrue(h.all().contains("[WARNING] [ShadowEssentials] Scoreboard disabled: TAB is already managing it."));
    }
}
