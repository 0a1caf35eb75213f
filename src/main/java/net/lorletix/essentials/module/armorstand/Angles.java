/*
 * Immutable rotation in degrees for each axis, normalized in the compact constructor so every
 * instance holds values in [-180, 180) rounded to two decimals. Rotating or replacing an axis
 * builds a new instance and so normalizes again.
 */
package net.lorletix.essentials.module.armorstand;

import java.util.Locale;

public record Angles(double x, double y, double z) {

    public static final Angles ZERO = new Angles(0, 0, 0);

    public Angles {
        x = normalize(x);
        y = normalize(y);
        z = normalize(z);
    }

    /**
     * Examples: 370 gives 10, -190 gives 170, 540 gives 180 and then -180; NaN and infinities
     * become 0.
     */
    public static double normalize(double degrees) {
        if (!Double.isFinite(degrees)) {
            return 0;
        }

        double value = degrees % 360.0;
        
        if (value >= 180) {
            value -= 360;
        }

        if (value < -180) {
            value += 360;
        }
        
        value = Math.round(value * 100.0) / 100.0;

        // Rounding can push it back over the edge (179.995 becomes 180.00), then normalize once more.
        if (value >= 180) {
            value -= 360;
        }

        // Turns -0.0 into 0 so equality and formatting never see a negative zero.
        return value == 0 ? 0 : value;
    }

    public double get(Axis axis) {
        return switch (axis) {
            case X -> x;
            case Y -> y;
            case Z -> z;
        };
    }

    public Angles with(Axis axis, double value) {
        return switch (axis) {
            case X -> new Angles(value, y, z);
            case Y -> new Angles(x, value, z);
            case Z -> new Angles(x, y, value);
        };
    }

    public Angles rotate(Axis axis, double delta) {
        return with(axis, get(axis) + delta);
    }

    /**
     * Keeps x and negates y and z, e.g. (10, 20, -30) becomes (10, -20, 30).
     */
    public Angles mirrored() {
        return new Angles(x, -y, -z);
    }

    public String describe() {
        return format(x) + " / " + format(y) + " / " + format(z);
    }

    /**
     * Whole values print without a decimal point; others print with two decimals and trailing
     * zeros dropped, so 12.5 becomes "12.50" and then "12.5".
     */
    public static String format(double value) {
        if (value == Math.rint(value)) {
            return String.valueOf((long) value);
        }
        
        return String.format(Locale.ROOT, "%.2f", value).replaceAll("0+$", "");
    }
}
