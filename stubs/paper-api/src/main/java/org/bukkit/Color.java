// Stand-in for the Paper API: only what ShadowEssentials calls.
package org.bukkit;

public final class Color {

    private final int argb;

    private Color(int argb) {
        this.argb = argb;
    }

    /** From 0xRRGGBB; the colour is opaque. */
    public static Color fromRGB(int rgb) {
        if ((rgb >> 24) != 0) throw new IllegalArgumentException("Extraneous data in: " + rgb);
        return new Color(0xFF000000 | rgb);
    }

    public static Color fromARGB(int argb) {
        return new Color(argb);
    }

    public static Color fromARGB(int alpha, int red, int green, int blue) {
        for (int part : new int[] {alpha, red, green, blue}) {
            if (part < 0 || part > 255) throw new IllegalArgumentException("Colour part out of range: " + part);
        }
        return new Color(alpha << 24 | red << 16 | green << 8 | blue);
    }

    public int asRGB() {
        return argb & 0xFFFFFF;
    }

    public int asARGB() {
        return argb;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Color other && other.argb == argb;
    }

    @Override
    public int hashCode() {
        return argb;
    }

    @Override
    public String toString() {
        return "Color:[argb0x" + Integer.toHexString(argb).toUpperCase(java.util.Locale.ROOT) + "]";
    }
}
