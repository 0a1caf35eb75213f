/*
 * Runs the plug-in in a StandInHarness with no optional integrations and checks how each feature
 * falls back. A cost is refused when no economy is present and free-when-missing is false, join
 * actions run at once, the plug-in's own placeholders still resolve, and disabled metrics post
 * nothing. A local HTTP server counts any request sent to the configured metrics URL, so the
 * metrics test can prove that nothing was sent. All tests share the harness and the server, which
 * are built once before them.
 */
package net.lorletix.essentials.integration;

import static net.lorletix.essentials.StandInHarness.has;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import net.lorletix.essentials.StandInHarness;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The plug-in alone: no economy, ranks, login or PlaceholderAPI; metrics off. */
class FallbackJobsTest {

    @TempDir
    static File root;
    static StandInHarness h;
    static HttpServer sink;
    /**
     * Counts every request the sink receives; it is read after a wait to show that none arrived.
     */
    static final AtomicInteger posts = new AtomicInteger();

    @BeforeAll
    static void start() throws IOException {
        // Port 0 lets the system pick a free port, which is read back below to build the metrics
        // URL.
        sink = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        sink.createContext("/", ex -> {
            posts.incrementAndGet();
            // Answers 204 with no body (length -1), then closes the exchange.
            ex.sendResponseHeaders(204, -1);
            ex.close();
        });
        sink.start();
        // The config points metrics at the sink with a 1s interval while disabling them, so any
        // post would be counted quickly.
        h = new StandInHarness(root, Map.of(
                "config.yml", "economy:\n  free-when-missing: false\nmetrics:\n  enabled: false\n"
                        + "  url: http://127.0.0.1:" + sink.getAddress().getPort() + "/metrics\n  interval: 1s\n",
                "modules/custom-command.yml", "commands:\n  treat:\n    cost: {amount: 30}\n    actions: ['message:Enjoy.']\n"));
    }

    @AfterAll
    static void stop() {
        h.close();
        sink.stop(0);
    }

    @Test
    void withoutAnEconomyACostIsRefusedWhenNotFree() {
        h.run("join EcoB");
        // The cost of 30 is shown with two decimals and no currency sign when there is no economy.
        has(h.run("EcoB /treat"), "[EcoB] You need 30.00 for this.");
    }

    @Test
    void withoutRanksOrLoginJoinActionsRunAtOnceAndRanksAreEmpty() {
        // Both lines arrive in one run, so the welcome is sent at join without waiting for a login
        // or rank step.
        has(h.run("join RankC", "RankC say hi"), "[RankC] Welcome to the server, RankC!", "[RankC] RankC: hi");
    }

    @Test
    void withoutPlaceholderApiOwnTextsStillResolve() {
        List<String> tab = h.run("join PapB", "tick 20", "tab PapB");
        // The tab list must show a playtime in seconds after 20 ticks, built without
        // PlaceholderAPI.
        assertTrue(tab.stream().anyMatch(l -> l.matches("\\[tab PapB]   Playtime: \\d+s")), tab::toString);
    }

    @Test
    void metricsOffSendNothing() throws InterruptedException {
        // The metrics interval is 1s, so 1.5 s gives at least one chance to post had metrics been
        // on.
        Thread.sleep(1500);
        assertTrue(posts.get() == 0, "metrics were sent");
    }
}
