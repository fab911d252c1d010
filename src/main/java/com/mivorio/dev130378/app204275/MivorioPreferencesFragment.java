/*
 * Loads the preference screen from XML. When NotificationSettings reports notifications as
 * enabled, it ticks the enable_notifications checkbox. It never unticks it, so otherwise the
 * checkbox stays as loaded.
 */
package com.mivorio.dev130378.app204275;

import android.os.Bundle;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {
        addPreferencesFromResource(R.xml.airbop_preferences);
        // Depends on the static context that MivorioApplication sets in its onCreate.
        if (NotificationSettings.isEnabled(MivorioApplication.getAppContext())) {
            final CheckBoxPreference cb = (CheckBoxPreference) findPreference("enable_notifications");
            if (cb != null) {
                cb.setChecked(true);
            }
        }
    }
}
