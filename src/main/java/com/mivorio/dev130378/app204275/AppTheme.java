package com.mivorio.dev130378.app204275;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;

/**
 * Values the screens take from the app's theme.
 */
public final class AppTheme {

    private AppTheme() {
    }

    /** The theme's window background color (android:colorBackground), white when it has none. */
    public static int getWindowColor(Context context) {
        return getThemeColor(context, android.R.attr.colorBackground, Color.WHITE);
    }

    /** The theme's accent color (colorAccent), -1 when it has none. */
    public static int getAccentColor(Context context) {
        return getThemeColor(context, R.attr.colorAccent, -1);
    }

    /**
     * The app's name as shown in the launcher, used in the "listening to" share text when a track
     * has nothing to describe it. The accent color the screen holds does not change the name.
     */
    public static String getAppName(Context context, int accentColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    private static int getThemeColor(Context context, int attr, int defaultColor) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, defaultColor);
        } finally {
            a.recycle();
        }
    }
}
