/*
 * Runs the skin module end to end against local servers: skin.yml points its profile, session and
 * upload addresses at them, so look-ups land in handlers that also record what was asked. start()
 * must work in order, making the certificate and the default TLS context before the harness
 * starts, and stop() undoes these steps. Look-ups complete on other threads, so tests issue
 * commands and then poll ticks with until or watch the worn textures value. A separate run in its
 * own folder, made first, shows the module standing down when another skin plug-in is present.
 */
package net.lorletix.essentials.module.skin;

import static net.lorletix.essentials.StandInHarness.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.destroystokyo.paper.profile.ProfileProperty;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.lorletix.essentials.StandInHarness;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Skin look-ups go to two local servers: plain HTTP plays Mojang's profile and session services, and HTTPS (a
 * throwaway certificate the JVM trusts while this class runs) plays MineSkin, whose endpoint must be https.
 */
class SkinJobsTest {

    @TempDir
    static File root;
    static StandInHarness h;
    static HttpServer mojang;
    static HttpsServer mineskin;
    /**
     * The default TLS context found at start, put back by stop().
     */
    static SSLContext before;
    /**
     * Profile requests per name, counted on the server's handler thread and read by the cache
     * test, which is why the map is concurrent.
     */
    static final Map<String, AtomicInteger> lookups = new ConcurrentHashMap<>();
    /**
     * The Authorization header of each upload-queue request, POST or GET, checked later for the
     * configured key.
     */
    static final List<String> mineskinAuth = new CopyOnWriteArrayList<>();
    /**
     * Output of the separate run made beside the fake plug-in.
     */
    static List<String> dormant;
    /**
     * Names the profile server answers with 200; any other name gets 404. Slowpoke's answer is
     * held back so it arrives after the join.
     */
    static final List<String> KNOWN = List.of("Notch", "Jeb", "Cachey", "Slowpoke");

    /** The plug-in whose presence sends the module to sleep. */
    public static class FakeSkinsRestorer extends JavaPlugin {
    }

    @BeforeAll
    static void start() throws Exception {
        // Runs before the servers exist, in its own subfolder alongside FakeSkinsRestorer; Dora's
        // /skin there is expected to be unknown.
        dormant = StandInHarness.beside(new File(root, "dormant"), "SkinsRestorer", FakeSkinsRestorer.class,
                "join Dora", "Dora /skin Notch");
        // Port 0 lets the system pick a free port, which is read back later from getAddress.
        mojang = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mojang.createContext("/users/profiles/minecraft/", ex -> {
            // The name is the path after the prefix: /users/profiles/minecraft/Notch gives Notch.
            String name = ex.getRequestURI().getPath().substring("/users/profiles/minecraft/".length());
            lookups.computeIfAbsent(name, n -> new AtomicInteger()).incrementAndGet();
            // A 1500 ms delay so the look-up made at join answers only after the player is already
            // in.
            if (name.equals("Slowpoke")) pause(1500);
            // Unknown names get 404 with the same body; the id is hex(name), so the session
            // handler can map it back.
            reply(ex, KNOWN.contains(name) ? 200 : 404, "{\"id\":\"" + hex(name) + "\",\"name\":\"" + name + "\"}");
        });
        mojang.createContext("/session/minecraft/profile/", ex -> {
            String id = ex.getRequestURI().getPath().substring("/session/minecraft/profile/".length());
            // Finds the known name whose hex matches the requested id.
            String name = KNOWN.stream().filter(n -> hex(n).equals(id)).findFirst().orElseThrow();
            // The textures value is textures(name), the exact string the tests compare worn()
            // against.
            reply(ex, 200, "{\"id\":\"" + id + "\",\"properties\":[{\"name\":\"textures\",\"value\":\""
                    + textures(name) + "\",\"signature\":\"c2ln\"}]}");
        });
        mojang.start();

        // Built first; the old default is saved and the new context is made the default before the
        // HTTPS server starts.
        SSLContext tls = selfSigned();
        before = SSLContext.getDefault();
        SSLContext.setDefault(tls);
        mineskin = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mineskin.setHttpsConfigurator(new HttpsConfigurator(tls));
        // Each accepted POST gets the next job id, j1, j2 and so on; a GET of /v2/queue/<id>
        // reports that job as completed with the texture value ms- plus the id, so uploads wear
        // values starting with ms-j and two uploads differ.
        AtomicInteger jobs = new AtomicInteger();
        mineskin.createContext("/v2/queue", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            mineskinAuth.add(ex.getRequestHeaders().getFirst("Authorization"));
            if (ex.getRequestMethod().equals("POST")) {
                // A request body mentioning busy.example.com gets 429, which the module reports as
                // a busy service.
                if (body.contains("busy.example.com")) reply(ex, 429, "{\"success\":false}");
                else reply(ex, 200, "{\"success\":true,\"job\":{\"id\":\"j" + jobs.incrementAndGet() + "\",\"status\":\"waiting\"}}");
                return;
            }
            String id = ex.getRequestURI().getPath().substring("/v2/queue/".length());
            reply(ex, 200, "{\"success\":true,\"job\":{\"id\":\"" + id + "\",\"status\":\"completed\"},\"skin\":{\"variant\":"
                    + "\"classic\",\"texture\":{\"data\":{\"value\":\"ms-" + id + "\",\"signature\":\"c2ln\"}}}}");
        });
        mineskin.start();

        // Both profile addresses share this base; the config below fills the upload port with %d
        // and this base twice with %s.
        String web = "http://127.0.0.1:" + mojang.getAddress().getPort();
        // Presets notch and knight, uploads allowed only from example.com, and Herobrine blocked,
        // as the refusal tests expect.
        h = new StandInHarness(root, Map.of("modules/skin.yml", """
                enabled: AUTO
                default-skin: AUTO
                presets:
                  notch: "name:Notch"
                  knight: "url:https://example.com/knight.png"
                mineskin:
                  endpoint: "https://127.0.0.1:%d/v2"
                  api-key: "test-key"
                  allowed-hosts: [example.com]
                mojang:
                  profile-url: "%s/users/profiles/minecraft/"
                  session-url: "%s/session/minecraft/profile/"
                blocked-names: [Herobrine]
                """.formatted(mineskin.getAddress().getPort(), web, web)));
    }

    @AfterAll
    static void stop() throws Exception {
        // Shuts down the harness first, then both servers with no delay, then restores the saved
        // TLS default.
        h.close();
        mojang.stop(0);
        mineskin.stop(0);
        SSLContext.setDefault(before);
    }

    static String hex(String name) {
        // nameUUIDFromBytes gives a name-based UUID from an MD5 hash, so each name maps to the
        // same 32-hex-digit id every time.
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }

    static String textures(String name) {
        // Base64 of a small JSON with the profile name and a skin URL; it differs per name, so a
        // worn value shows which skin was applied.
        return Base64.getEncoder().encodeToString(("{\"profileName\":\"" + name
                + "\",\"textures\":{\"SKIN\":{\"url\":\"http://textures.test/" + name + "\"}}}").getBytes(StandardCharsets.UTF_8));
    }

    static void reply(HttpExchange ex, int status, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        // The length passed declares a fixed-length body; close ends the exchange.
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag rather than dropping it.
            Thread.currentThread().interrupt();
        }
    }

    /** A key pair made by keytool, certified for 127.0.0.1, trusted by itself. */
    static SSLContext selfSigned() throws Exception {
        File store = new File(root, "tls.p12");
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "se", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", "secret", "-keypass", "secret")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(Files.newInputStream(store.toPath()), "secret".toCharArray());
        KeyStore trust = KeyStore.getInstance("PKCS12");
        // An empty store that then holds just the generated certificate, so the context trusts
        // that certificate alone.
        trust.load(null, null);
        trust.setCertificateEntry("se", keys.getCertificate("se"));
        KeyManagerFactory km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        km.init(keys, "secret".toCharArray());
        TrustManagerFactory tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tm.init(trust);
        SSLContext context = SSLContext.getInstance("TLS");
        // A null random source lets the provider pick its default.
        context.init(km.getKeyManagers(), tm.getTrustManagers(), null);
        return context;
    }

    /** Runs the lines, then passes ticks until the line shows (look-ups answer on other threads). */
    static List<String> until(String line, String... console) throws InterruptedException {
        List<String> out = new ArrayList<>(h.run(console));
        // Up to 100 ticks, matching whole lines exactly; a miss fails with all the collected
        // output.
        for (int i = 0; i < 100 && !out.contains(line); i++) out.addAll(h.waitTicks(1));
        assertTrue(out.contains(line), () -> "no \"" + line + "\" in\n" + String.join("\n", out));
        return out;
    }

    /** The textures value the player's profile wears now, or null. */
    static String worn(String name) {
        Player player = h.server.getPlayerExact(name);
        // Reads the profile's textures property, giving null when there is none, as after a reset.
        return player.getPlayerProfile().getProperties().stream().filter(p -> p.getName().equals("textures"))
                .map(ProfileProperty::getValue).findFirst().orElse(null);
    }

    @Test
    void theMenuShowsPresetsHistoryAndTakesANameFromChat() throws InterruptedException {
        h.run("join MenA", "tick 30");
        List<String> menu = h.run("MenA /skin");
        has(menu, "[MenA] menu: Skins", "[MenA]   slot 47: NAME_TAG x1 \"By player name\"",
                "[MenA]   slot 50: MILK_BUCKET x1 \"Own skin\"");
        // Takes the slot number from the notch preset line: "[MenA]   slot 12: ..." splits on runs
        // of spaces and colons into [MenA], slot and 12, so index 2 is the slot.
        String slot = menu.stream().filter(l -> l.endsWith("\"notch\"")).findFirst().orElseThrow().split("[ :]+")[2];
        until("[MenA] Skin changed to preset:notch.", "MenA click " + slot);
        // Lets the later chat choice through without the change cooldown.
        h.run("perm MenA shadowessentials.skin.bypass-cooldown true");
        // The history arrives after the menu opens (and after the choice is saved): reopen until it shows.
        ItemStack history = null;
        // Up to 20 tries, each reopening the menu, waiting 5 ticks and reading slot 28 of the top
        // inventory.
        for (int i = 0; i < 20 && history == null; i++) {
            h.run("MenA /skin");
            h.waitTicks(5);
            history = h.server.getPlayerExact("MenA").getOpenInventory().getTopInventory().getItem(28);
        }
        assertEquals("preset:notch", PlainTextComponentSerializer.plainText().serialize(history.getItemMeta().displayName()));
        // Slot 47 is the name tag that asks for a name; MenA's next chat line is taken as that
        // name.
        has(h.run("MenA click 47"), "[MenA] Type a player name in chat.");
        until("[MenA] Skin changed to name:Jeb.", "MenA say Jeb");
        assertEquals(textures("Jeb"), worn("MenA"));
    }

    @Test
    void setsASkinByNameAtOnce() throws InterruptedException {
        h.run("join NamA", "tick 30");
        until("[NamA] Skin changed to name:Notch.", "NamA /skin Notch");
        assertEquals(textures("Notch"), worn("NamA"));
        has(h.run("NamA /skin info"), "[NamA] Source: name:Notch");
    }

    @Test
    void setsASkinByLinkOrFileThroughMineSkin() throws Exception {
        h.run("join LnkA", "tick 30", "perm LnkA shadowessentials.skin.bypass-cooldown true");
        until("[LnkA] Skin changed to url:https://example.com/a.png.", "LnkA /skin url:https://example.com/a.png slim");
        assertTrue(worn("LnkA").startsWith("ms-j"), worn("LnkA"));
        assertTrue(mineskinAuth.contains("Bearer test-key"), mineskinAuth::toString);
        // Places a small file at skins/steve.png for the file:steve source to upload.
        Files.write(new File(h.dataFolder, "skins/steve.png").toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        String link = worn("LnkA");
        until("[LnkA] Skin changed to file:steve.", "LnkA /skin file:steve");
        // The file upload is a new job, so its value differs from the link's.
        assertTrue(worn("LnkA").startsWith("ms-j") && !worn("LnkA").equals(link), worn("LnkA"));
    }

    @Test
    void setsAnotherPlayersSkinOnlyWithPermission() throws InterruptedException {
        h.run("join OthA", "join OthB", "tick 30");
        has(h.run("OthA /skin Notch OthB"), "[OthA] You do not have permission (shadowessentials.skin.other).");
        // The console sets OthB's skin with an explicit variant, and both sides get a message.
        List<String> out = until("[OthB] Skin changed to preset:notch.", "/skin preset:notch OthB classic");
        has(out, "[console] Skin of OthB set to preset:notch.");
        assertEquals(textures("Notch"), worn("OthB"));
    }

    @Test
    void resetHandsBackTheAccountsOwnLook() throws InterruptedException {
        h.run("join ResA", "tick 30", "perm ResA shadowessentials.skin.bypass-cooldown true");
        until("[ResA] Skin changed to name:Notch.", "ResA /skin Notch");
        until("[ResA] Your own skin is back.", "ResA /skin reset");
        // A reset leaves no textures property at all.
        assertNull(worn("ResA"));
        has(h.run("ResA /skin info"), "[ResA] Source: default");
    }

    @Test
    void infoPresetsRefreshAndAdminViews() throws InterruptedException {
        h.run("join Jeb", "tick 30");
        until("[Jeb] Your account skin was fetched again.", "Jeb /skin refresh");
        has(h.run("/skin info Jeb"), "[console] Skin of Jeb", "[console] Source: default",
                "[console] The account has no skin of its own.");
        has(h.run("Jeb /skin presets"), "[Jeb] Skin presets (2):",
                "[Jeb] - knight (url:https://example.com/knight.png) {/skin preset:knight}");
        has(h.run("/skin admin queue"), "[console] Skin queue: 0/5");
        until("[console] Skin cache cleared.", "/skin admin clearcache");
        // Admin views need the admin permission, which Jeb lacks.
        has(h.run("Jeb /skin admin list"), "[Jeb] You do not have permission (shadowessentials.skin.admin).");
        h.run("join LstA", "tick 30");
        until("[LstA] Skin changed to name:Notch.", "LstA /skin Notch");
        has(h.run("/skin admin list"), "[console] - LstA: name:Notch");
    }

    @Test
    void loginWearsTheSavedSkinOrTheAccountsOwnAndLateOnesFollowTheJoin() throws InterruptedException {
        h.run("join Notch");
        // Checked right after joining, without waiting any ticks.
        assertEquals(textures("Notch"), worn("Notch"));
        h.run("join LogA", "tick 30");
        until("[LogA] Skin changed to name:Jeb.", "LogA /skin Jeb");
        pause(300);
        // Rejoining wears the saved choice, not the account's own skin.
        h.run("quit LogA", "join LogA");
        assertEquals(textures("Jeb"), worn("LogA"));
        has(h.run("/skin info LogA"), "[console] Source: name:Jeb");
        // Slowpoke's profile answer comes 1500 ms late, so nothing is worn right after joining and
        // the skin arrives within the next 100 ticks.
        h.run("join Slowpoke");
        assertNull(worn("Slowpoke"));
        for (int i = 0; i < 100 && worn("Slowpoke") == null; i++) h.waitTicks(1);
        assertEquals(textures("Slowpoke"), worn("Slowpoke"));
    }

    @Test
    void aSecondLookUpOfANameIsAnsweredFromTheCacheUntilItIsCleared() throws InterruptedException {
        h.run("join CacA", "join CacB", "join CacC", "tick 30");
        until("[CacA] Skin changed to name:Cachey.", "CacA /skin Cachey");
        until("[CacB] Skin changed to name:Cachey.", "CacB /skin Cachey");
        // The second player's request is answered without another profile request.
        assertEquals(1, lookups.get("Cachey").get());
        until("[console] Skin cache cleared.", "/skin admin clearcache");
        until("[CacC] Skin changed to name:Cachey.", "CacC /skin Cachey");
        // After the cache is cleared, the same name is requested again.
        assertEquals(2, lookups.get("Cachey").get());
    }

    @Test
    void staysOffBesideSkinsRestorer() {
        assertTrue(dormant.stream().anyMatch(l -> l.contains("SkinsRestorer is installed: the skin module steps aside")),
                () -> String.join("\n", dormant));
        assertTrue(dormant.contains("[Dora] Unknown command: skin"), () -> String.join("\n", dormant));
    }

    @Test
    void refusesBadSourcesNamesLinksAndFiles() throws InterruptedException {
        h.run("join BadA", "tick 30");
        has(h.run("BadA /skin bad!name"), "[BadA] bad!name is not a skin source (a name, url:..., file:... or preset:...).");
        has(h.run("BadA /skin Herobrine"), "[BadA] The skin of Herobrine can't be used.");
        until("[BadA] No account called Nobody.", "BadA /skin Nobody");
        until("[BadA] No skin preset called nope.", "BadA /skin preset:nope");
        // A loopback host is refused even though its scheme is https.
        until("[BadA] That link is not a valid image address.", "BadA /skin url:https://127.0.0.1/a.png");
        // other.org is outside allowed-hosts.
        until("[BadA] Links are only allowed from: example.com", "BadA /skin url:https://other.org/a.png");
        until("[BadA] The file skins/nope.png is missing or unreadable.", "BadA /skin file:nope");
        // busy.example.com passes the host check, and the queue's 429 becomes this message.
        until("[BadA] The skin service is busy: try again in 1s.", "BadA /skin url:https://busy.example.com/a.png");
        assertNull(worn("BadA"));
    }

    @Test
    void aChangeWaitsOutTheCooldownAndNeedsItsKindsPermission() throws InterruptedException {
        // Setting the url permission to false takes it away from CooB.
        h.run("join CooA", "join CooB", "tick 30", "perm CooB shadowessentials.skin.url false");
        until("[CooA] Skin changed to name:Notch.", "CooA /skin Notch");
        // A second change right after the first falls inside the cooldown.
        assertTrue(h.run("CooA /skin Jeb").stream().anyMatch(l -> l.matches("\\[CooA] Wait \\d+s before changing your skin again\\.")));
        has(h.run("CooB /skin url:https://example.com/a.png"), "[CooB] You do not have permission (shadowessentials.skin.url).");
    }

    @Test
    void refusesLocalNamesWithATrailingDotAndOtherLoopbackSpellings() throws InterruptedException {
        h.run("join LocA", "tick 30");
        // Three other spellings of a local address, each refused the same way.
        until("[LocA] That link is not a valid image address.", "LocA /skin url:https://localhost./a.png");
        until("[LocA] That link is not a valid image address.", "LocA /skin url:https://[0::1]/a.png");
        until("[LocA] That link is not a valid image address.", "LocA /skin url:https://[0:0:0:0:0:ffff:7f00:1]/a.png");
    }
}
