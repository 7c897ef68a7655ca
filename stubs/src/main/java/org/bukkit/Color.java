// Stand-in for Paper's org.bukkit.Color: only the members NorsaRia calls.
package org.bukkit;

/** An immutable ARGB colour. */
public final class Color {

    public static final Color WHITE = fromRGB(0xFFFFFF);
    public static final Color RED = fromRGB(0xFF0000);
    public static final Color BLUE = fromRGB(0x0000FF);

    private final int argb;

    private Color(int argb) {
        this.argb = argb;
    }

    public static Color fromRGB(int rgb) {
        if ((rgb & 0xFF000000) != 0) throw new IllegalArgumentException("Extraneous data in: " + rgb);
        return new Color(0xFF000000 | rgb);
    }

    public static Color fromARGB(int argb) {
        return new Color(argb);
    }

    public static Color fromARGB(int alpha, int red, int green, int blue) {
        for (int c : new int[] {alpha, red, green, blue}) {
            if (c < 0 || c > 255) throw new IllegalArgumentException("Colour component out of range: " + c);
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
        return o instanceof Color c && c.argb == argb;
    }

    @Override
    public int hashCode() {
        // Returns the raw ARGB value. Bukkit's Color mixes in the class's hash code, so the
        // numbers differ, though equal colours still hash alike in both.
        return argb;
    }

    @Override
    public String toString() {
        return "Color:[argb0x" + Integer.toHexString(argb).toUpperCase(java.util.Locale.ROOT) + "]";
    }
}
