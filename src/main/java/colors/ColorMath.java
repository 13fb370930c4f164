package colors;

import androidx.core.graphics.ColorUtils;

public final class ColorMath {

    private ColorMath() { }

    /**
     * The overlay drawn over the base by the overlay's alpha (source-over).
     */
    public static int blend(int overlay, int base) {
        return ColorUtils.compositeColors(overlay, base);
    }

    /**
     * The colour with its alpha replaced; alpha must lie in 0..255.
     */
    public static int setAlpha(int color, int alpha) {
        return ColorUtils.setAlphaComponent(color, alpha);
    }
}
