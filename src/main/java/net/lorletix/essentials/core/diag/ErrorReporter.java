package net.lorletix.essentials.core.diag;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

/**
 * Records recoverable exceptions with a short reference id.
 *
 * <p>Repeated failures are counted instead of logged again: the first one is
 * kept and logged with its full stack trace, later ones only produce a
 * one-line summary at a few milestones. Each distinct error gets an id of at
 * most five hex characters.</p>
 */
public final class ErrorReporter {
    /** Recent unique errors kept. */
    private static final int KEEP = 50;

    /** One kept error. */
    public record Report(String id, String context, String message,
                         String stackTrace, Instant firstSeen, long count) {
    }

    private final Logger logger;
    /** Newest first. */
    private final Deque<Report> recent = new ArrayDeque<>();
    private final Map<String, Report> bySignature = new ConcurrentHashMap<>();
    private final Map<String, AtomicLong> counts = new ConcurrentHashMap<>();
    private final AtomicLong sequence = new AtomicLong();

    public ErrorReporter(Logger logger) {
        this.logger = logger;
    }

    /**
     * Reports an error and returns its reference id.
     *
     * @param throwable the failure
     * @param context   human sentence describing what was happening
     */
    public String report(Throwable throwable, String context) {
        // Errors group by context, exception class and top stack frame, so one exception thrown
        // from two contexts counts as two errors.
        String signature = signatureOf(throwable, context);
        AtomicLong counter = counts.computeIfAbsent(signature, key -> new AtomicLong());
        long occurrences = counter.incrementAndGet();

        // Count and lookup are separate steps, so two threads reporting a new signature together
        // can both miss here and both log a full trace.
        Report existing = bySignature.get(signature);
        if (existing != null) {
            // Keep the first id, message and stack trace; only the count moves.
            Report updated = new Report(existing.id(), context, existing.message(),
                    existing.stackTrace(), existing.firstSeen(), occurrences);
            bySignature.put(signature, updated);
            // Summaries go out at the 5th, 50th and every 500th repeat, e.g. 500, 1000, 1500.
            if (occurrences == 5 || occurrences == 50 || occurrences % 500 == 0) {
                logger.warning("[" + existing.id() + "] repeated " + occurrences
                        + " times: " + existing.message());
            }
            return existing.id();
        }

        // The sequence times 31 plus nanoTime mod 4093, taken as hex, is kept to its last five
        // characters below, so ids can collide and byId returns whichever match it meets first.
        String id = Long.toHexString(sequence.incrementAndGet() * 31 + System.nanoTime() % 4093)
                .toUpperCase(java.util.Locale.ROOT);
        if (id.length() > 5) {
            id = id.substring(id.length() - 5);
        }
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        String message = throwable.getClass().getSimpleName()
                + (throwable.getMessage() == null ? "" : ": " + throwable.getMessage());

        Report report = new Report(id, context, message, writer.toString(), Instant.now(), 1);
        bySignature.put(signature, report);
        // ArrayDeque is not thread safe, so every access to recent holds its lock.
        synchronized (recent) {
            recent.addFirst(report);
            // Only the newest KEEP reports stay in recent; bySignature keeps every signature for
            // the whole run.
            while (recent.size() > KEEP) {
                recent.removeLast();
            }
        }
        logger.warning("[" + id + "] " + context + " -> " + message);
        logger.warning(writer.toString());
        return id;
    }

    private static String signatureOf(Throwable throwable, String context) {
        StackTraceElement[] trace = throwable.getStackTrace();
        // A throwable with no stack frames uses "?" as its top frame.
        String top = trace.length > 0 ? trace[0].toString() : "?";
        return context + "|" + throwable.getClass().getName() + "|" + top;
    }

    /** Recent unique errors, newest first. */
    public List<Report> recent(int limit) {
        synchronized (recent) {
            List<Report> list = new ArrayList<>(recent);
            // The sublist is a view of a fresh copy, so callers never touch the shared deque.
            return list.size() <= limit ? list : list.subList(0, limit);
        }
    }

    /** @return the error with this id, or {@code null} */
    public Report byId(String id) {
        for (Report report : bySignature.values()) {
            if (report.id().equalsIgnoreCase(id)) {
                return report;
            }
        }
        return null;
    }

    /** @return how many distinct errors have been seen since startup */
    public int distinctCount() {
        return bySignature.size();
    }
}
