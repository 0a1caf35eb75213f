/*
 * Checks the tab list and sidebar on one shared server whose config sets placeholder headers and
 * footers, a list-name format, a default board, a nether-only board and an ignored end world. Each
 * test reads the player's view with "tab <name>" after 40 ticks, so a refresh has had time to run.
 * Every test quits its players at the end, which keeps the online count in other tests' headers
 * exact.
 */
package net.lorletix.essentials.module.tablist;

import static net.lorletix.essentials.StandInHarness.has;

import java.io.File;
import java.util.List;
import java.util.Map;

import net.lorletix.essentials.StandInHarness;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TablistJobsTest {

    @TempDir
    static File root;
    static StandInHarness h;

    @BeforeAll
    static void start() {
        // The line '50% off %world%' checks that a lone percent sign that starts no placeholder
        // stays literal while %world% is still filled.
        h = new StandInHarness(root, Map.of("modules/tablist.yml", """
                tablist:
                  header: ['Welcome %player%', 'Online: %online%/%max_players%']
                  footer: ['World %world%']
                  name-format: '~<name>'
                scoreboard:
                  ignored-worlds: [world_the_end]
                  boards:
                    default:
                      title: 'Board'
                      lines: ['Player: %player%', 'World: %world%', '50% off %world%']
                    nether:
                      title: 'Hot'
                      worlds: [world_nether]
                      lines: ['Nether: %player%']
                """));
    }

    @AfterAll
    static void stop() {
        h.close();
    }

    @Test
    void headerFooterAndListNamesFollowTheFormat() {
        h.run("join HeadA", "tick 40");
        // "1/20" holds only because the other tests quit their players; the 20 comes from the
        // server, not from this config.
        has(h.run("tab HeadA"), "[tab HeadA] header: Welcome HeadA | Online: 1/20", "[tab HeadA] footer: World world",
                "[tab HeadA] list: ~HeadA");
        h.run("quit HeadA");
    }

    @Test
    void vipSortsFirst() throws InterruptedException {
        h.run("join SortA", "join SortB", "tick 40");
        // Before any VIP rank the two names list as SortA then SortB.
        has(h.run("tab SortA"), "[tab SortA] list: ~SortA, ~SortB");
        h.run("/vip give SortB basic 30d");
        // The grant is stored first; the next update then reorders.
        List<String> out = List.of();
        // The loop waits one tick at a time for up to 80 ticks and stops as soon as the new order
        // shows up. If it never appears, the assertion below fails and shows the last output.
        for (int i = 0; i < 80 && !out.contains("[tab SortA] list: ~SortB, ~SortA"); i++) {
            h.waitTicks(1);
            out = h.run("tab SortA");
        }
        has(out, "[tab SortA] list: ~SortB, ~SortA");
        h.run("quit SortA", "quit SortB");
    }

    @Test
    void sidebarFollowsTheWorld() {
        h.run("join SideA", "tick 40");
        has(h.run("tab SideA"), "[tab SideA] sidebar: Board", "[tab SideA]   Player: SideA", "[tab SideA]   World: world",
                "[tab SideA]   50% off world");
        // The nether board lists world_nether, so moving there swaps the title and lines.
        h.run("SideA tp world_nether 0 64 0", "tick 40");
        has(h.run("tab SideA"), "[tab SideA] sidebar: Hot", "[tab SideA]   Nether: SideA");
        // An ignored world shows none of ours, not the last sidebar frozen.
        h.run("SideA tp world_the_end 0 64 0", "tick 40");
        has(h.run("tab SideA"), "[tab SideA] sidebar: none");
        h.run("quit SideA");
    }

    @Test
    void scoreboardCommandHidesAndShowsTheSidebar() {
        h.run("join TogA", "tick 40");
        has(h.run("TogA /scoreboard", "tab TogA"), "[TogA] Sidebar hidden.", "[tab TogA] sidebar: none");
        // After hiding, the sidebar only reappears once an update has run, hence the 40 ticks
        // before reading it.
        has(h.run("TogA /sidebar", "tick 40", "tab TogA"), "[TogA] Sidebar shown.", "[tab TogA] sidebar: Board");
        h.run("quit TogA");
    }
}
