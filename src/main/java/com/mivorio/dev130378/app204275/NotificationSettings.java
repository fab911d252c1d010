package com.mivorio.dev130378.app204275;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

/**
 * Reads the "enable_notifications" setting that MivorioPreferencesFragment shows as a checkbox.
 */
public final class NotificationSettings {

    public static final String KEY_ENABLE_NOTIFICATIONS = "enable_notifications";

    private NotificationSettings() {
    }

    /**
     * True when notifications are enabled; true as well when the setting was never changed, as in
     * res/xml/airbop_preferences.xml.
     */
    public static boolean isEnabled(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(KEY_ENABLE_NOTIFICATIONS, true);
    }
}
