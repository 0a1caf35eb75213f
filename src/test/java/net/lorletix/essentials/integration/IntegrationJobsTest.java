/*
 * Starts one StandInHarness for the whole class, with six extra plug-ins and a config pointing
 * webhooks and metrics at a local HTTP server on a random port. Every request that server gets is
 * stored as path plus body in posts, which posted polls until a matching entry shows up. The tests
 * share the harness and its players, so each uses its own player names. The web API test rewrites
 * config.yml and reloads, which turns the API off for the rest of the run.
 */
package net.lorletix.essentials.integration;

import static net.lorletix.essentials.StandInHarness.has;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.lorletix.essentials.StandInHarness;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.plugins.apiuser.ApiUserPlugin;
import standin.plugins.economy.EconomyPlugin;
import standin.plugins.login.LoginPlugin;
import standin.plugins.permissions.PermissionsPlugin;
import standin.plugins.placeholderapi.PlaceholderApiPlugin;
import standin.plugins.protect.ProtectPlugin;

/** The plug-in beside every stand-in plug-in; webhooks, metrics and the web API against local HTTP servers. */
class IntegrationJobsTest {

    /**
     * Static so the single server folder outlives each test and serves the whole class.
     */
    @TempDir
    static File root;
    static StandInHarness h;
    static HttpServer sink;
    static int apiPort;
    /**
     * Filled from the HTTP server's handler threads and read from the test thread, so a
     * copy-on-write list keeps both sides consistent.
     */
    static final List<String> posts = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void start() throws IOException {
        // Port 0 lets the system choose a free port; the URL below reads the chosen port back from
        // the server's address.
        sink = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        sink.createContext("/", ex -> {
            posts.add(ex.getRequestURI().getPath() + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Status 204 with length -1 sends no body, and close ends the exchange so the
            // plug-in's request completes.
            ex.sendResponseHeaders(204, -1);
            ex.close();
        });
        sink.start();
        // The socket exists only to learn a free port; try-with-resources releases it before the
        // plug-in opens its API on that port.
        try (ServerSocket free = new ServerSocket(0)) {
            apiPort = free.getLocalPort();
        }
        String url = "http://127.0.0.1:" + sink.getAddress().getPort();
        // The one-second metrics interval lets the metrics test see a post within posted's wait,
        // and the treat command's cost of 30 is what the economy test counts on.
        h = new StandInHarness(root, Map.of(
                "config.yml", "web:\n  webhooks:\n    punishments: " + url + "/punishments\n    vip: " + url + "/vip\n"
                        + "  api:\n    enabled: true\n    port: " + apiPort + "\n"
                        + "metrics:\n  url: " + url + "/metrics\n  interval: 1s\n",
                "modules/custom-command.yml", "commands:\n  treat:\n    cost: {amount: 30}\n    actions: ['message:Enjoy.']\n"),
                EconomyPlugin.class, PermissionsPlugin.class, LoginPlugin.class, PlaceholderApiPlugin.class,
                ProtectPlugin.class, ApiUserPlugin.class);
    }

    @AfterAll
    static void stop() {
        h.close();
        sink.stop(0);
    }

    /** Waits up to 5 s for a post to the path holding every given text. */
    private static void posted(String path, String... texts) throws InterruptedException {
        // 100 tries 50 ms apart gives the 5 s limit; the path must be followed by a space, so a
        // post to a longer path that merely starts the same way does not match.
        for (int i = 0; i < 100; i++) {
            if (posts.stream().anyMatch(p -> p.startsWith(path + " ") && List.of(texts).stream().allMatch(p::contains))) return;
            Thread.sleep(50);
        }
        throw new AssertionError("no post to " + path + " with " + List.of(texts) + " in " + posts);
    }

    @Test
    void paidCommandsChargeTheSuiteEconomyAndRefuseAShortBalance() {
        // EcoA starts with 50; the first treat costs 30 and leaves 20, and the second is refused
        // because 20 is under 30, so the balance stays 20.
        h.run("join EcoA", "/eco EcoA 50");
        has(h.run("EcoA /treat", "/eco EcoA"), "[EcoA] Enjoy.", "[console] EcoA: 20");
        has(h.run("EcoA /treat", "/eco EcoA"), "[EcoA] You need $30.00 for this.", "[console] EcoA: 20");
    }

    @Test
    void aPaidTeleportThatDoesNotHappenGivesTheMoneyBack() {
        // TollA sets a warp at 300.5 64 300.5 costing 10; TollB may use it, skips the warm-up so
        // the teleport is tried at once, and gets 50.
        h.run("op TollA", "join TollA", "join TollB", "TollA tp world 300.5 64 300.5", "TollA /setwarp toll",
                "TollA /warp edit toll cost 10", "perm TollB shadowessentials.warp.toll true",
                "perm TollB shadowessentials.bypass.tp-warmup true", "/eco TollB 50");
        // Another plug-in refuses the teleport.
        Listener refuse = new Listener() {
            @EventHandler
            public void onTeleport(PlayerTeleportEvent event) {
                event.setCancelled(true);
            }
        };
        // The listener is registered under the plug-in named RegionProtect, so the cancel comes
        // from a plug-in other than the one under test.
        Bukkit.getPluginManager().registerEvents(refuse, Bukkit.getPluginManager().getPlugin("RegionProtect"));
        // The cancelled teleport returns the 10, so TollB still shows 50.
        has(h.run("TollB /warp toll", "/eco TollB"), "[TollB] The teleport failed.", "[console] TollB: 50");
        // Unregistering lets the next warp in this test go through.
        HandlerList.unregisterAll(refuse);
        // The player quits in the tick the withdrawal succeeds.
        h.server.console("TollB /warp toll");
        h.server.console("quit TollB");
        // After two ticks and a rejoin the balance is 40, so the 10 is kept this time.
        has(h.run("tick 2", "join TollB", "/eco TollB"), "[console] TollB: 40");
        List<String> seen = h.run("entities");
        // The entity list shows TollB at the warp's coordinates, so the move happened and keeping
        // the money is consistent with it.
        assertTrue(seen.stream().anyMatch(l -> l.endsWith("world 300.5 64.0 300.5 \"TollB\"")), seen::toString);
    }

    @Test
    void ranksShowInChatTabListAndPlaceholders() throws InterruptedException {
        h.run("join RankA", "join RankB", "/rank RankB prefix [Mod]", "/rank RankB suffix !", "/rank RankB group mod",
                "/rank RankB weight 50");
        // Rank values are cached for a second.
        Thread.sleep(1100);
        // RankA sees RankB's chat line wrapped in the prefix and suffix, and the placeholder
        // returns the group mod.
        has(h.run("RankB say hi", "/papi parse RankB %shadowessentials_rank_group%"), "[RankA] [Mod]RankB!: hi", "[console] mod");
        // Twenty ticks pass before RankA's tab list is read; RankB's entry is expected as prefix,
        // name, then suffix.
        List<String> tab = h.run("tick 20", "tab RankA");
        assertTrue(tab.stream().anyMatch(l -> l.startsWith("[tab RankA] list: [Mod]RankB!, ")), tab::toString);
    }

    @Test
    void firstJoinActionsWaitForTheLogin() {
        // Thirty ticks after a join with no login, no welcome line has been sent; it appears only
        // after /login.
        List<String> joined = h.run("join LogA", "tick 30");
        assertTrue(joined.stream().noneMatch(l -> l.startsWith("[LogA] Welcome")), joined::toString);
        has(h.run("LogA /login"), "[LogA] Welcome to the server, LogA!");
    }

    @Test
    void placeholderApiResolvesTheCurrentAndTheOldIdentifier() {
        h.run("join PapA");
        // Both identifiers expand to the storage type YAML, while the unknown identifier is left
        // as written.
        has(h.run("/papi parse PapA %shadowessentials_storage% %shadowbasics_storage% %other_storage%"),
                "[console] YAML YAML %other_storage%");
    }

    @Test
    void aProtectionPluginThatCancelsTheProbeRefusesTheBuild() {
        // The chest at 205 64 207 lies inside the protected square from 200 to 210, so locking it
        // is refused as a build; at 215 it lies outside and the lock is made.
        h.run("join ProA", "/protect 200 200 210 210", "ProA tp world 205.5 64 203.5", "ProA place 205 64 207 CHEST");
        has(h.run("ProA /lock"), "[ProA] You can't build here.");
        h.run("ProA tp world 215.5 64 203.5", "ProA place 215 64 207 CHEST");
        has(h.run("ProA /lock"), "[ProA] Chest locked. Manage it with /lock.");
    }

    @Test
    void anotherPluginFindsTheServicesAndHearsTheEvents() throws InterruptedException {
        has(h.run("/apiuser"), "[console] HologramService: found, from ShadowEssentials",
                "[console] SkinService: found, from ShadowEssentials", "[console] ParticleService: found, from ShadowEssentials",
                "[console] LockService: found, from ShadowEssentials");
        h.run("join ApiA", "join ApiB", "ApiA tp world 300.5 64 3.5", "ApiA place 300 64 7 CHEST");
        // Lock, refused use by ApiB, trust, break, and then a hit with autotool on while holding
        // dirt, with a shovel in the inventory, should fire the five events the loop checks in
        // turn.
        List<String> out = h.run("ApiA /lock", "ApiB use 300 64 7", "ApiA /lock trust ApiB", "ApiA break 300 64 7",
                "ApiA hold DIRT", "/give ApiA STONE_SHOVEL", "ApiA /autotool on", "ApiA hit 301 63 6");
        for (String event : List.of("LockCreateEvent", "LockDeniedEvent", "LockChangeEvent", "LockRemoveEvent",
                "AutoToolSwapEvent")) {
            has(out, "[INFO] [ApiUser] heard " + event);
        }
        // A skin change completes off the server thread.
        out = new ArrayList<>(h.run("ApiA /skin reset"));
        // Ticks one at a time, up to 100 rounds of 50 ms, adding output until the skin event line
        // appears.
        for (int i = 0; i < 100 && !out.contains("[INFO] [ApiUser] heard PlayerSkinChangeEvent"); i++) {
            Thread.sleep(50);
            out.addAll(h.run("tick 1"));
        }
        has(out, "[INFO] [ApiUser] heard PlayerSkinChangeEvent");
    }

    @Test
    void webhooksPostBansAndVipGrants() throws InterruptedException {
        // The ban comes from the console, which is why the webhook body names CONSOLE as actor.
        h.run("join HookA", "join HookB", "/ban HookA griefing", "/vip give HookB magic 30d");
        posted("/punishments", "\"type\":\"BAN\"", "\"player\":\"HookA\"", "\"actor\":\"CONSOLE\"", "\"reason\":\"griefing\"");
        posted("/vip", "\"player\":\"HookB\"", "\"tier\":\"magic\"", "\"duration\":\"30d\"");
    }

    @Test
    void metricsSendTheStorageChart() throws InterruptedException {
        // Nothing is triggered here; a post is expected within five seconds from the one-second
        // interval in the config.
        posted("/metrics", "\"plugin\":\"ShadowEssentials\"", "\"storage\":\"yaml\"");
    }

    @Test
    void theWebApiAnswersAndAReloadWithItOffStopsIt() throws Exception {
        HttpClient http = HttpClient.newHttpClient();
        HttpRequest status = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + apiPort + "/status")).build();
        HttpResponse<String> answer = http.send(status, HttpResponse.BodyHandlers.ofString());
        assertTrue(answer.statusCode() == 200 && answer.body().contains("\"storage\":{\"type\":\"yaml\""), answer::body);
        File config = new File(root, "plugins/ShadowEssentials/config.yml");
        // The text "enabled: true" followed by the indented port line appears only in the api
        // block, so only the API flag flips.
        Files.writeString(config.toPath(), Files.readString(config.toPath()).replace("enabled: true\n    port", "enabled: false\n    port"));
        h.run("/se reload");
        // After the reload nothing listens on the API port, so the request fails to connect.
        assertThrows(ConnectException.class, () -> http.send(status, HttpResponse.BodyHandlers.ofString()));
    }
}
