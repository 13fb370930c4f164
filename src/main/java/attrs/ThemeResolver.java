package attrs;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;

/**
 * Looks up attributes in a context's theme.
 */
public final class ThemeResolver {

    private ThemeResolver() { }

    /**
     * The theme's value for the attribute, references followed, or null when it does not resolve.
     */
    public static TypedValue resolveAttribute(Context context, int attrRes) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attrRes, value, true) ? value : null;
    }

    /**
     * The attribute's colour: a colour value, or the colour of the colour resource it names.
     *
     * @throws IllegalArgumentException naming attrName when the attribute does not resolve
     */
    public static int resolveColor(Context context, int attrRes, String attrName) {
        TypedValue value = resolveAttribute(context, attrRes);
        if (value == null) {
            throw new IllegalArgumentException(attrName + " is not set in the current theme");
        }
        return value.resourceId != 0 ? context.getColor(value.resourceId) : value.data;
    }

    public static int resolveColor(View view, int attrRes) {
        return resolveColor(view.getContext(), attrRes, view.getClass().getCanonicalName());
    }
}
