/*
 * Serves a JSON status report over the JDK's built-in HTTP server. configure copies enabled, bind
 * and port from the main config into fields, and start then opens, rebinds or closes the server
 * from them, so a reload must call configure before start. start, stop and isRunning synchronize
 * on the instance around the shared server and listening fields. Each request runs status, which
 * reads version, storage and module states from the core and answers on the HTTP server's own
 * thread.
 */
package net.lorletix.essentials.integration.web;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ConcurrentModificationException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.config.ConfigFile;
import net.lorletix.essentials.core.module.ModuleState;

/**
 * A small local HTTP API: {@code GET /status} answers with what {@code /se status} shows, as
 * JSON. It runs only while {@code web.api.enabled} is true, on {@code web.api.bind}:{@code web.api.port}.
 */
public final class WebApiServer {

    private final ShadowCore core;
    /**
     * The field defaults match the fallbacks configure uses, so start behaves the same before any
     * config is read, except that enabled stays false.
     */
    private boolean enabled;
    private String bind = "127.0.0.1";
    private int port = 8765;
    private HttpServer server;
    /** The address the running server listens on, to tell when a reload moved it. */
    private String listening;

    public WebApiServer(ShadowCore core) {
        this.core = core;
    }

    public void configure(ConfigFile main) {
        enabled = main.getBool("web.api.enabled", false);
        bind = main.getString("web.api.bind", "127.0.0.1").trim();
        port = main.getInt("web.api.port", 8765, 1, 65535);
    }

    /** Starts when enabled; a running server is restarted only if its address changed. */
    public synchronized void start() {
        // A config that turns the API off also closes a server left running by an earlier start.
        if (!enabled) {
            stop();
            return;
        }
        String address = bind + ":" + port;
        if (server != null) {
            if (address.equals(listening)) return;
            stop();
        }
        try {
            // A backlog of 0 lets the system choose the queue length for pending connections.
            HttpServer created = HttpServer.create(new InetSocketAddress(bind, port), 0);
            created.createContext("/status", this::status);
            created.start();
            // server and listening are set only after a successful start, so a failed bind leaves
            // isRunning false and the next start tries again.
            server = created;
            listening = address;
            core.logger().info("Web API listening on http://" + address + "/status");
        } catch (IOException | RuntimeException e) {
            core.logger().warning("Could not start the web API on " + address + ": " + e.getMessage());
        }
    }

    public synchronized void stop() {
        if (server == null) return;
        // A delay of 0 closes at once, without waiting for exchanges still in progress.
        server.stop(0);
        server = null;
        listening = null;
    }

    public synchronized boolean isRunning() {
        return server != null;
    }

    private void status(HttpExchange exchange) throws IOException {
        // The exchange is closed on every path, including the 405 return and any exception.
        try (exchange) {
            if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
                exchange.getResponseHeaders().set("Allow", "GET");
                // A length of -1 sends no body.
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            JsonObject storage = new JsonObject();
            storage.addProperty("type", core.storage().mode().name().toLowerCase(Locale.ROOT));
            storage.addProperty("description", core.storage().describe());
            storage.addProperty("ready", core.storage().isReady());
            JsonObject modules = new JsonObject();
            for (Map.Entry<String, ModuleState> entry : states().entrySet()) {
                modules.addProperty(entry.getKey(), entry.getValue().name().toLowerCase(Locale.ROOT));
            }
            // The body looks like
            // {"version":…,"storage":{"type":…,"description":…,"ready":true},"modules":{"<name>":"<state>"}}.
            JsonObject body = new JsonObject();
            body.addProperty("version", core.version());
            body.add("storage", storage);
            body.add("modules", modules);
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            // The length is the UTF-8 byte count, not the character count, which differs for any
            // non-ASCII text.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    /** A copy of the module states; the server thread may change them while this reads. */
    private Map<String, ModuleState> states() {
        // Attempts 0 and 1 swallow the exception and copy again, and attempt 2 rethrows it, so at
        // most three copies are tried before the request fails.
        for (int attempt = 0; ; attempt++) {
            try {
                return new LinkedHashMap<>(core.modules().states());
            } catch (ConcurrentModificationException e) {
                if (attempt == 2) throw e;
            }
        }
    }
}
