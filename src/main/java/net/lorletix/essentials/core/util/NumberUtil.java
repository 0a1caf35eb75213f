package net.lorletix.essentials.core.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Number parsing and formatting that accepts both plain numbers (<tt>1250.5</tt>) and short
 * notations (<tt>500k</tt>, <tt>2m</tt>, <tt>1.5b</tt>), and formats values with locale-aware
 * grouping.
 */
public final class NumberUtil {

    private NumberUtil() {
    }

    /**
     * Parses amounts such as {@code 1500}, {@code 2.5k}, {@code 3m}, {@code 1b}, {@code 2t}.
     * Suffixes are case-insensitive: k = thousand, m = million, b = billion, t = trillion.
     *
     * @return the parsed amount, or {@code null} if the input is not a valid number
     */
    public static BigDecimal parseAmount(String raw) {
        if (raw == null) {
            return null;
        }
        // Commas become decimal points, so "1,5k" gives 1500; a grouped "1,000" becomes 1.000 and
        // parses as 1.
        String s = raw.trim().toLowerCase(Locale.ROOT).replace(",", ".").replace("_", "");
        if (s.isEmpty()) {
            return null;
        }

        BigDecimal multiplier = BigDecimal.ONE;
        // Only a trailing suffix is recognised; "1kk" fails because the leftover "1k" is not a
        // number.
        char last = s.charAt(s.length() - 1);
        switch (last) {
            case 'k': multiplier = BigDecimal.valueOf(1_000L); break;
            case 'm': multiplier = BigDecimal.valueOf(1_000_000L); break;
            case 'b': multiplier = BigDecimal.valueOf(1_000_000_000L); break;
            case 't': multiplier = BigDecimal.valueOf(1_000_000_000_000L); break;
            default: break;
        }
        // Compares by value instead of equals, since BigDecimal equals also compares scale.
        if (multiplier.compareTo(BigDecimal.ONE) != 0) {
            s = s.substring(0, s.length() - 1);
        }

        try {
            // The BigDecimal constructor also accepts signs and exponents, so "-2k" and "1e3"
            // parse; callers must check the sign themselves.
            return new BigDecimal(s).multiply(multiplier);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Formats a number with grouping and exactly {@code decimals} fraction digits, rounded down. */
    public static String format(BigDecimal value, int decimals, Locale locale) {
        // A null locale falls back to US symbols, grouping with commas and a dot decimal.
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(locale == null ? Locale.US : locale);
        StringBuilder pattern = new StringBuilder("#,##0");
        if (decimals > 0) {
            pattern.append('.');
            pattern.append("0".repeat(decimals));
        }
        DecimalFormat df = new DecimalFormat(pattern.toString(), symbols);
        // Rounds down, so 1.999 with two decimals shows "1.99" and never overstates a balance.
        df.setRoundingMode(RoundingMode.DOWN);
        return df.format(value);
    }

    /** Compact display: 1_234_567 -> "1.2M", 950_000 -> "950.0k". */
    public static String compact(BigDecimal value, Locale locale) {
        BigDecimal abs = value.abs();
        String suffix = "";
        BigDecimal divisor = BigDecimal.ONE;

        if (abs.compareTo(BigDecimal.valueOf(1_000_000_000_000L)) >= 0) {
            suffix = "T";
            divisor = BigDecimal.valueOf(1_000_000_000_000L);
        } else if (abs.compareTo(BigDecimal.valueOf(1_000_000_000L)) >= 0) {
            suffix = "B";
            divisor = BigDecimal.valueOf(1_000_000_000L);
        } else if (abs.compareTo(BigDecimal.valueOf(1_000_000L)) >= 0) {
            suffix = "M";
            divisor = BigDecimal.valueOf(1_000_000L);
        } else if (abs.compareTo(BigDecimal.valueOf(10_000L)) >= 0) {
            suffix = "k";
            divisor = BigDecimal.valueOf(1_000L);
        }

        // Truncates before formatting: 1,234,567 / 1,000,000 = 1.2 at scale 1, shown as "1.2M".
        BigDecimal scaled = value.divide(divisor, suffix.isEmpty() ? 2 : 1, RoundingMode.DOWN);
        // Fixed fraction digits are restored by format, so stripping zeros does not shorten the
        // output; 950,000 gives "950.0k".
        return format(scaled.stripTrailingZeros(), suffix.isEmpty() ? 2 : 1, locale) + suffix;
    }

    public static int clamp(int value, int min, int max) {
        // If min exceeds max the result is min.
        return Math.max(min, Math.min(max, value));
    }

    public static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
