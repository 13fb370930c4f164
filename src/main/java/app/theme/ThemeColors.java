package app.theme;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import attrs.ThemeResolver;
import colors.ColorMath;

public class ThemeColors {

    /**
     * Returns the themed color for the provided attribute, falling back to the
     * supplied color if the attribute is not present.
     */
    public static int resolveThemeColor(Context context, int attrRes, int fallbackColor) {
        // Returns the raw data field of the resolved value whatever its type; the fallback is used
        // only when nothing resolves.
        TypedValue typedValue = ThemeResolver.resolveAttribute(context, attrRes);
        if (typedValue != null) {
            return typedValue.data;
        }
        return fallbackColor;
    }

    public static int resolveNamedColor(Context context, int attrRes, String attrName) {
        return ThemeResolver.resolveColor(context, attrRes, attrName);
    }

    /**
     * Resolve a color attribute from a view.
     */
    public static int resolveViewAttr(View view, int attrRes) {
        return ThemeResolver.resolveColor(view, attrRes);
    }

    public static int resolveViewThemeColor(View view, int attrRes, int fallbackColor) {
        return resolveThemeColor(view.getContext(), attrRes, fallbackColor);
    }

    /**
     * Combines the overlay color with the base color.
     */
    public static int withAlpha(int baseColor, int overlayColor) {
        // Overlay comes first and base second in the blend call.
        return ColorMath.blend(overlayColor, baseColor);
    }

    /**
     * Scales the overlay color's alpha channel by the factor, then combines it with the base color.
     */
    public static int applyAlphaFactor(int baseColor, int overlayColor, float alphaFactor) {
        // Color.alpha() gives 0 to 255. Example: alpha 255 with factor 0.25 gives round(63.75) =
        // 64. The result is not clamped here, so factors above 1 or below 0 can leave that range.
        int scaledAlpha = Math.round(Color.alpha(overlayColor) * alphaFactor);
        int adjusted = ColorMath.setAlpha(overlayColor, scaledAlpha);
        return withAlpha(baseColor, adjusted);
    }

    /**
     * Blend between two view attribute colors using the supplied ratio of the
     * alpha channel of the second color.
     */
    public static int blendViewColors(View view, int attrA, int attrB, float blendRatio) {
        // attrA is the base and attrB the overlay; only attrB's alpha is scaled by blendRatio.
        return applyAlphaFactor(
                resolveViewAttr(view, attrA),
                resolveViewAttr(view, attrB),
                blendRatio);
    }

}
