/*
 * Posts JSON events to per-channel webhook URLs. configure builds an immutable channel-to-URI map
 * and publishes it through a volatile field, so send on any thread sees a whole map. send looks
 * the channel up case-insensitively, builds the body on the caller's thread and queues post on one
 * daemon thread, which makes the blocking HTTP call and logs failures. shutdown lets the queue
 * drain for up to three seconds, after which send drops events.
 */
package net.lorletix.essentials.integration.web;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import net.lorletix.essentials.core.config.ConfigFile;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Posts events as JSON to the URL set for their channel under {@code web.webhooks} in
 * config.yml, on a thread of its own. A channel without a URL sends nothing.
 */
public final class WebhookService {

    /**
     * Bounds both the connection attempt and each whole request.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(10);

    private final Logger logger;
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
    /** One thread keeps the posts of a channel in the order they were sent. */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "ShadowEssentials-Webhooks");
        // A daemon thread does not hold the JVM open if shutdown is never reached.
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Empty until configure runs, so send posts nothing and isEnabled is false.
     */
    private volatile Map<String, URI> urls = Map.of();

    public WebhookService(Logger logger) {
        this.logger = logger;
    }

    /** Reads {@code web.webhooks.<channel>: <url>}; blank URLs turn a channel off. */
    public void configure(ConfigFile main) {
        Map<String, URI> found = new LinkedHashMap<>();
        ConfigurationSection section = main.section("web.webhooks");
        if (section != null) {
            for (String channel : section.getKeys(false)) {
                String url = section.getString(channel, "").trim();
                // A blank value leaves the channel out of the map, which turns it off.
                if (url.isEmpty()) continue;
                try {
                    URI uri = URI.create(url);
                    // A relative address such as "hooks/x" has no scheme, so String.valueOf turns
                    // that into "null", which fails the check and is reported instead of throwing
                    // NullPointerException. "HTTPS" passes once lowercased.
                    String scheme = String.valueOf(uri.getScheme()).toLowerCase(Locale.ROOT);
                    if (!scheme.equals("http") && !scheme.equals("https")) {
                        throw new IllegalArgumentException("not an http(s) address");
                    }
                    // Keys are stored lowercased to match the lowercasing in send, so "Chat" in
                    // the config serves send("chat"); when two keys differ only in case, the one
                    // read later wins.
                    found.put(channel.toLowerCase(Locale.ROOT), uri);
                } catch (IllegalArgumentException e) {
                    logger.warning("config.yml -> web.webhooks." + channel + ": " + e.getMessage());
                }
            }
        }
        // The new map replaces the old in one write, so a post never sees a half-built set of
        // channels.
        urls = Map.copyOf(found);
    }

    /** Posts the fields as one JSON object; returns at once. */
    public void send(String channel, Map<String, String> fields) {
        URI uri = urls.get(channel.toLowerCase(Locale.ROOT));
        if (uri == null) return;
        JsonObject body = new JsonObject();
        // Each field becomes a JSON string, e.g. {"player":"Steve","message":"hi"}.
        fields.forEach(body::addProperty);
        try {
            // The body is serialized and the URI captured now, so later changes to fields or a
            // reload do not alter a post already queued.
            executor.execute(() -> post(channel, uri, body.toString()));
        } catch (RejectedExecutionException e) {
            // Shut down: the plugin is stopping.
        }
    }

    private void post(String channel, URI uri, String json) {
        HttpRequest request = HttpRequest.newBuilder(uri)
                .timeout(TIMEOUT)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json))
                .build();
        try {
            HttpResponse<Void> response = http.send(request, HttpResponse.BodyHandlers.discarding());
            // The client follows no redirects, so a 3xx counts as a failure along with 4xx and
            // 5xx.
            if (response.statusCode() >= 300) {
                logger.warning("Webhook " + channel + " answered HTTP " + response.statusCode());
            }
        } catch (IOException e) {
            logger.warning("Webhook " + channel + " failed: " + e.getMessage());
        } catch (InterruptedException e) {
            // Restores the interrupt flag so shutdownNow can stop the worker.
            Thread.currentThread().interrupt();
        }
    }

    public boolean isEnabled() {
        return !urls.isEmpty();
    }

    /** Lets queued posts finish for a few seconds, then stops. */
    public void shutdown() {
        // From here new posts are refused, and send drops them through RejectedExecutionException.
        executor.shutdown();
        try {
            if (!executor.awaitTermination(3, TimeUnit.SECONDS)) {
                // Interrupts the post in progress and discards those still queued.
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
