package net.lorletix.essentials.core.util;

import java.time.Duration;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parsing and formatting helpers for human durations ("10m", "2h30m", "1d", "perm").
 *
 * <p>Supported unit suffixes (case-insensitive): {@code ms, t/tick, s/sec, m/min, h/hr,
 * d/day, w/week, mo/month, y/year}. Tokens must be concatenated without separators and
 * accumulate: {@code "1h30m15s"} parses to 1 hour + 30 minutes + 15 seconds.
 */
public final class TimeUtil {

    /**
     * Whitespace is allowed between number and unit, so "2 h" parses, but not between tokens.
     */
    private static final Pattern TOKEN = Pattern.compile("(\\d+)\\s*([a-zA-Z]+)");

    /** Sentinel duration meaning "permanent" (far beyond any realistic expiry). */
    public static final Duration PERMANENT = Duration.ofMillis(Long.MAX_VALUE / 2);

    private TimeUtil() {
    }

    /**
     * Parses a duration string.
     *
     * @return the duration, {@link #PERMANENT} for "perm"/"forever", or {@code null} if invalid
     */
    public static Duration parse(String raw) {
        if (raw == null) {
            return null;
        }
        String s = raw.trim().toLowerCase(Locale.ROOT);
        if (s.isEmpty()) {
            return null;
        }

        // "-1" is treated as permanent before tokenising, which would otherwise reject it.
        if (s.equals("perm") || s.equals("permanent") || s.equals("forever") || s.equals("-1")) {
            return PERMANENT;
        }
        if (s.equals("0") || s.equals("none") || s.equals("never")) {
            return Duration.ZERO;
        }

        Matcher m = TOKEN.matcher(s);
        long millis = 0L;
        boolean matched = false;
        int end = 0;

        while (m.find()) {
            // Reject any gap between tokens (e.g. "1h 30m") — the match must be contiguous.
            if (m.start() != end) {
                return null;
            }
            end = m.end();
            matched = true;

            // Digit runs too long for a long throw NumberFormatException here instead of returning
            // null.
            long value = Long.parseLong(m.group(1));
            String unit = m.group(2);
            long factor = switch (unit) {
                case "ms" -> 1L;
                case "t", "tick", "ticks" -> 50L;
                case "s", "sec", "secs", "second", "seconds" -> 1_000L;
                case "m", "min", "mins", "minute", "minutes" -> 60_000L;
                case "h", "hr", "hrs", "hour", "hours" -> 3_600_000L;
                case "d", "day", "days" -> 86_400_000L;
                case "w", "week", "weeks" -> 604_800_000L;
                // Months count as 30 days and years as 365 days, so "1y" is 31,536,000,000 ms.
                case "mo", "month", "months" -> 2_592_000_000L;
                case "y", "year", "years" -> 31_536_000_000L;
                default -> -1L;
            };
            if (factor < 0L) {
                return null;
            }
            // Products and sums are not overflow-checked; very large values wrap.
            millis += value * factor;
        }

        // Catches trailing text after the last token and input with no token at all, such as
        // "abc".
        if (!matched || end != s.length()) {
            return null;
        }
        return Duration.ofMillis(millis);
    }

    /** Like {@link #parse(String)} but returns {@code fallback} on invalid input. */
    public static Duration parseOr(String raw, Duration fallback) {
        Duration d = parse(raw);
        return d == null ? fallback : d;
    }

    public static boolean isPermanent(Duration d) {
        // Anything at least as long as PERMANENT counts as permanent, not just the sentinel
        // itself.
        return d != null && d.compareTo(PERMANENT) >= 0;
    }

    /** Converts a duration to whole server ticks, rounding down. */
    public static long toTicks(Duration d) {
        if (d == null) {
            return 0L;
        }
        // 50 ms per tick: 1,234 ms gives 24 ticks.
        return Math.max(0L, d.toMillis() / 50L);
    }

    /**
     * Formats a duration for display, e.g. {@code "1d4h"} or {@code "2h30m"}.
     * Shows at most {@code maxUnits} non-zero units.
     */
    public static String format(Duration d, int maxUnits) {
        if (d == null || d.isZero() || d.isNegative()) {
            return "0s";
        }
        if (isPermanent(d)) {
            return "∞";
        }

        // Sub-second parts are dropped, so 900 ms would print "0s" through the empty-builder
        // fallback.
        long total = d.getSeconds();
        long days = total / 86_400;
        long hours = (total % 86_400) / 3_600;
        long minutes = (total % 3_600) / 60;
        long seconds = total % 60;

        StringBuilder sb = new StringBuilder();
        int used = 0;
        // Units are taken largest first and zero units are skipped without using up a slot: 1d0h5m
        // with two units gives "1d5m".
        if (days > 0 && used < maxUnits) {
            sb.append(days).append('d');
            used++;
        }
        if (hours > 0 && used < maxUnits) {
            sb.append(hours).append('h');
            used++;
        }
        if (minutes > 0 && used < maxUnits) {
            sb.append(minutes).append('m');
            used++;
        }
        if (seconds > 0 && used < maxUnits) {
            sb.append(seconds).append('s');
            used++;
        }
        return sb.isEmpty() ? "0s" : sb.toString();
    }

    public static String format(Duration d) {
        return format(d, 2);
    }

    /** Formats a duration given in milliseconds; negative values count as zero. */
    public static String formatMillis(long millis) {
        return format(Duration.ofMillis(Math.max(0L, millis)), 2);
    }
}
