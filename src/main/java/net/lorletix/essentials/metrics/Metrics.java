/*
 * Sends usage statistics on a timer. create fixes the enabled flag, chart registers named value
 * suppliers, and start reads metrics.url and metrics.interval, but only from a
 * ShadowEssentialsPlugin whose core exists. start then schedules send at a fixed rate on a daemon
 * thread, with the first report one interval after start. stop cancels the timer and clears it, so
 * a later start can schedule again.
 */
package net.lorletix.essentials.metrics;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import net.lorletix.essentials.ShadowEssentialsPlugin;
import net.lorletix.essentials.core.config.ConfigFile;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Usage statistics: while enabled, posts the plugin version and each chart's value as JSON to
 * {@code metrics.url} every {@code metrics.interval}, on a thread of its own. Disabled, or
 * without a URL, it sends nothing.
 */
public final class Metrics {

    private static final Duration DEFAULT_INTERVAL = Duration.ofMinutes(30);

    private final JavaPlugin plugin;
    private final boolean enabled;
    /**
     * Insertion order keeps the chart fields in registration order, and a repeated id replaces the
     * earlier supplier.
     */
    private final Map<String, Supplier<String>> charts = new LinkedHashMap<>();
    private ScheduledExecutorService timer;

    private Metrics(JavaPlugin plugin, boolean enabled) {
        this.plugin = plugin;
        this.enabled = enabled;
    }

    public static Metrics create(JavaPlugin plugin, boolean enabled) {
        return new Metrics(plugin, enabled);
    }

    public void chart(String id, Supplier<String> value) {
        charts.put(id, value);
    }

    public void start() {
        // A running timer makes a second start do nothing.
        if (!enabled || timer != null) return;
        // Any other plugin type yields no config, so the URL is empty and nothing is scheduled.
        ConfigFile main = plugin instanceof ShadowEssentialsPlugin own && own.core() != null
                ? own.core().configs().main() : null;
        String url = main == null ? "" : main.getString("metrics.url", "").trim();
        if (url.isEmpty()) return;
        URI uri;
        try {
            uri = URI.create(url);
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("config.yml -> metrics.url: " + e.getMessage());
            return;
        }
        Duration interval = main.getDuration("metrics.interval", DEFAULT_INTERVAL);
        // An interval under one second, for example 500 ms, gives toSeconds 0 and falls back to 30
        // minutes, as do zero and negative values.
        if (interval.toSeconds() < 1) interval = DEFAULT_INTERVAL;
        // Read here, on the server thread; the timer thread only reads the charts.
        String name = plugin.getName();
        String version = plugin.getPluginMeta().getVersion();
        HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
        // Reached only after the URL parsed; the early returns leave timer null, so a later start
        // can try again.
        timer = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "ShadowEssentials-Metrics");
            thread.setDaemon(true);
            return thread;
        });
        long period = interval.toMillis();
        // An initial delay equal to the period means the first report comes, e.g., 30 minutes
        // after start; a slow send delays the next run instead of overlapping it.
        timer.scheduleAtFixedRate(() -> send(http, uri, name, version), period, period, TimeUnit.MILLISECONDS);
    }

    private void send(HttpClient http, URI uri, String name, String version) {
        JsonObject values = new JsonObject();
        charts.forEach((id, supplier) -> {
            try {
                // A supplier returning null puts a JSON null under its id.
                values.addProperty(id, supplier.get());
            } catch (RuntimeException ignored) {
                // A chart that fails this time is left out of this report.
            }
        });
        JsonObject body = new JsonObject();
        body.addProperty("plugin", name);
        body.addProperty("version", version);
        body.addProperty("java", System.getProperty("java.version"));
        body.add("charts", values);
        HttpRequest request = HttpRequest.newBuilder(uri)
                .timeout(Duration.ofSeconds(10))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();
        try {
            // The response status is not checked; only transport failures are noted.
            http.send(request, HttpResponse.BodyHandlers.discarding());
        } catch (IOException e) {
            // Statistics are best effort: a failed report is only noted at fine level.
            plugin.getLogger().fine("Metrics not sent: " + e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void stop() {
        if (timer == null) return;
        // Interrupts a report in flight, which send handles by restoring the flag.
        timer.shutdownNow();
        timer = null;
    }
}
