package com.mivorio.dev130378.app204275;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads the colors of a theme named by an attribute of the current theme (the screens use
 * R.attr.toolbar_theme), for the player controls drawn on the toolbar color.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The style resource the theme attribute points at, 0 when the theme does not set it. */
    public static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** A context that applies the given theme over the context's own. */
    public static Context createThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text color (android:textColorPrimary). */
    public static int getTextColor(Context themedContext) {
        return getColor(themedContext, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /** The theme's secondary text color (android:textColorSecondary), defaultColor when it has none. */
    public static int getTintColor(Context themedContext, int defaultColor) {
        return getColor(themedContext, android.R.attr.textColorSecondary, defaultColor);
    }

    private static int getColor(Context context, int attr, int defaultColor) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, defaultColor);
        } finally {
            a.recycle();
        }
    }
}
