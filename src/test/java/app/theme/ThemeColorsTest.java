/*
 * Checks the ThemeColors helpers against a fixed Material Light theme under Robolectric. Each
 * expected theme colour is read separately through obtainStyledAttributes, so the helpers are
 * compared with the framework's own result rather than with hard-coded colours. The fallback and
 * error paths use an attribute that no theme defines. The alpha helpers are checked with worked
 * ARGB values.
 */
package app.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThemeColorsTest {
    /** Not a theme attribute, so no theme resolves it. */
    private static final int MISSING = android.R.attr.layout_width;
    private Context themed;
    private View view;

    @Before
    public void setUp() {
        // A fixed framework theme makes colorAccent, textColorPrimary and colorBackground
        // resolvable, and both the helpers and themeColor read from this same context.
        themed = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), android.R.style.Theme_Material_Light);
        // The view is built on the themed context, so the view-based calls have this theme to
        // resolve from.
        view = new View(themed);
    }

    /** The theme's colour for the attribute, read the framework's own way. */
    private int themeColor(int attr) {
        // The array holds one entry, for the single attribute asked for, so its index is 0.
        TypedArray a = themed.obtainStyledAttributes(new int[]{attr});
        try {
            // Default 0 would come back for an unresolved attribute; themeColor is only called
            // with attributes the theme defines.
            return a.getColor(0, 0);
        } finally {
            // A TypedArray must be recycled after use, and the finally block does this even if
            // getColor throws.
            a.recycle();
        }
    }

    @Test
    public void resolveThemeColorUsesTheThemeOrTheFallback() {
        // The theme defines colorAccent, so the fallback is unused and the result must match the
        // framework's value.
        assertEquals(themeColor(android.R.attr.colorAccent), ThemeColors.resolveThemeColor(themed, android.R.attr.colorAccent, 0xFF123456));
        // Nothing resolves MISSING, so the fallback itself must come back unchanged.
        assertEquals(0xFF123456, ThemeColors.resolveThemeColor(themed, MISSING, 0xFF123456));
    }

    @Test
    public void resolveNamedColorReadsColourResourcesAndNamesAMissingAttribute() {
        // textColorPrimary is a colour state list: its default colour is the answer.
        assertEquals(themeColor(android.R.attr.textColorPrimary),
                ThemeColors.resolveNamedColor(themed, android.R.attr.textColorPrimary, "textColorPrimary"));
        try {
            // With no fallback available, a missing attribute must throw, and the message must
            // carry the caller-supplied name.
            ThemeColors.resolveNamedColor(themed, MISSING, "myMissingColor");
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().contains("myMissingColor"));
        }
    }

    @Test
    public void viewCallsResolveFromTheViewsTheme() {
        // resolveViewAttr and resolveViewThemeColor use the view's context, so they must give the
        // same colour as the themed context.
        assertEquals(themeColor(android.R.attr.colorAccent), ThemeColors.resolveViewAttr(view, android.R.attr.colorAccent));
        assertEquals(0xFF00FF00, ThemeColors.resolveViewThemeColor(view, MISSING, 0xFF00FF00));
        try {
            // The error for a missing attribute must mention View, telling it apart from the
            // context-based call.
            ThemeColors.resolveViewAttr(view, MISSING);
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().contains("View"));
        }
    }

    @Test
    public void withAlphaDrawsTheOverlayOverTheBase() {
        // An opaque overlay hides the base completely.
        assertEquals(0xFFFF0000, ThemeColors.withAlpha(0xFF000000, 0xFFFF0000));
        // Alpha 0x80 is 128/255, so white 255 over black 0 gives 255 * 128 / 255 = 128 = 0x80 per
        // channel, an opaque mid grey.
        assertEquals(0xFF808080, ThemeColors.withAlpha(0xFF000000, 0x80FFFFFF));
        // A fully transparent overlay leaves the base unchanged.
        assertEquals(0xFF0000FF, ThemeColors.withAlpha(0xFF0000FF, 0x00FFFFFF));
    }

    @Test
    public void applyAlphaFactorRoundsTheScaledAlpha() {
        // 255 * 0.25 = 63.75 rounds to 64, so a quarter of white over black is 0x40 grey.
        assertEquals(0xFF404040, ThemeColors.applyAlphaFactor(0xFF000000, 0xFFFFFFFF, 0.25f));
    }

    @Test
    public void blendViewColorsScalesOnlyTheSecondColour() {
        int base = themeColor(android.R.attr.colorBackground);
        int overlay = themeColor(android.R.attr.colorAccent);
        // Factor 0 scales the overlay's alpha to nothing, so the background colour comes back as
        // it is.
        assertEquals(base, ThemeColors.blendViewColors(view, android.R.attr.colorBackground, android.R.attr.colorAccent, 0f));
        // Factor 1 keeps the accent's alpha, and the test expects the accent itself.
        assertEquals(overlay, ThemeColors.blendViewColors(view, android.R.attr.colorBackground, android.R.attr.colorAccent, 1f));
    }
}
