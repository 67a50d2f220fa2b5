// Stands in for a colour-wheel picker library that no registry serves: its hex text helper.
package colorwheel;

public class ColorHex {
    /** "#RRGGBB", or "#AARRGGBB" with alpha. */
    public static String format(int color, boolean withAlpha) {
        return withAlpha ? String.format("#%08X", color) : String.format("#%06X", 0xFFFFFF & color);
    }
}
