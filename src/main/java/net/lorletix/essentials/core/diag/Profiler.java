package net.lorletix.essentials.core.diag;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Self timing for commands, so an administrator can see what the plugin itself
 * is costing instead of guessing.
 *
 * <p>It is not a sampling profiler: it times whole commands, which is what a
 * server operator actually asks about ("why is {@code /tpa} slow?").</p>
 *
 * <p>A short ring buffer of recent samples backs the percentile, so the report
 * shows recent timings rather than only an all-time average.</p>
 */
public final class Profiler {
    /** One command's accumulated timings. */
    private static final class Samples {
        private final AtomicLong count = new AtomicLong();
        private final AtomicLong totalNanos = new AtomicLong();
        private final AtomicLong maxNanos = new AtomicLong();
        /** Most recent samples for percentile, written sequentially. */
        private final long[] ring = new long[128];
        private int index;

        /**
         * Synchronized so the ring slot and index advance together; the counters are atomic so
         * rows can read them without the lock.
         */
        synchronized void record(long nanos) {
            count.incrementAndGet();
            totalNanos.addAndGet(nanos);
            maxNanos.accumulateAndGet(nanos, Math::max);
            ring[index] = nanos;
            // Wraps after 128 samples, overwriting the oldest, so the percentile covers at most
            // the last 128 runs.
            index = (index + 1) % ring.length;
        }

        synchronized long percentile(double fraction) {
            java.util.List<Long> values = new java.util.ArrayList<>(ring.length);
            for (long value : ring) {
                if (value > 0) {
                    values.add(value);
                }
            }
            if (values.isEmpty()) {
                return 0;
            }
            values.sort(Long::compare);
            // Nearest rank on the sorted samples: with 100 values, 0.95 * 99 rounds to 94, the
            // 95th smallest.
            int position = (int) Math.min(values.size() - 1,
                    Math.round(fraction * (values.size() - 1)));
            return values.get(position);
        }
    }

    /** One row of the report. */
    public record Row(String name, String module, long calls,
                      double avgMs, double p95Ms, double maxMs) {
    }

    private final Map<String, Samples> commands = new ConcurrentHashMap<>();
    private final Map<String, String> commandModule = new ConcurrentHashMap<>();
    private volatile boolean enabled = true;
    private volatile long startedAt = System.currentTimeMillis();

    public void enabled(boolean value) {
        this.enabled = value;
    }

    public boolean enabled() {
        return enabled;
    }

    /** Records which module owns which command, used to filter the report. */
    public void attribute(String command, String module) {
        commandModule.put(command, module);
    }

    /**
     * Records one command run.
     *
     * @param command  command label
     * @param nanos    elapsed nanoseconds
     */
    public void recordCommand(String command, long nanos) {
        if (!enabled) {
            return;
        }
        commands.computeIfAbsent(command, key -> new Samples()).record(nanos);
    }

    /** Clears every accumulated sample, keeping the enabled switch. */
    public void reset() {
        // The module map stays, so attributions survive a reset.
        commands.clear();
        startedAt = System.currentTimeMillis();
    }

    /** @return milliseconds since the profiler started or was last reset */
    public long uptimeMillis() {
        return System.currentTimeMillis() - startedAt;
    }

    /**
     * The report rows, optionally limited to one module, ordered by total time
     * spent so the command eating the most of the server comes first.
     */
    public List<Row> rows(String moduleFilter) {
        List<Row> rows = new ArrayList<>(commands.size());
        commands.forEach((name, samples) -> {
            String module = commandModule.getOrDefault(name, "?");
            // Commands with no attribution report module "?", which a filter of "?" also matches.
            if (moduleFilter != null && !module.equalsIgnoreCase(moduleFilter)) {
                return;
            }
            long calls = samples.count.get();
            if (calls == 0) {
                return;
            }
            rows.add(new Row(name, module, calls,
                    (samples.totalNanos.get() / (double) calls) / 1_000_000d,
                    samples.percentile(0.95) / 1_000_000d,
                    samples.maxNanos.get() / 1_000_000d));
        });
        // avgMs times calls gives total milliseconds, so rows sort by total time, largest first.
        rows.sort(Comparator.comparingDouble((Row row) -> row.avgMs() * row.calls()).reversed());
        return rows;
    }

    /** @return total milliseconds across all rows */
    public double totalMillis() {
        double total = 0;
        for (Samples samples : commands.values()) {
            total += samples.totalNanos.get() / 1_000_000d;
        }
        return total;
    }

    /** @return total calls across all rows */
    public long totalCalls() {
        long total = 0;
        for (Samples samples : commands.values()) {
            total += samples.count.get();
        }
        return total;
    }
}
