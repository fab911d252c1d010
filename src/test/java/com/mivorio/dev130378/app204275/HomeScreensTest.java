/*
 * Checks three entries of the home list by clicking them as a user would and looking at what each
 * one starts. open finds an entry by its title in the same string array the home shows and passes
 * that index to Activity000's item-click handler. It then lets Host run the looper and any started
 * services, and returns the next activity intent Robolectric recorded. The About and settings
 * tests build their activity from that intent, while the email test inspects the intent itself.
 */
package com.mivorio.dev130378.app204275;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.View;
import android.widget.TextView;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The home's entries: About, the email action and the settings screen, each reached from the start. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreensTest {

    /**
     * Created before the home activity, so Host's MediaPlayer lengths and service bindings are
     * registered by the time the home is set up.
     */
    private final Host host = new Host();
    private final Activity home = Robolectric.buildActivity(Activity000.class).setup().get();

    private Intent open(String title) {
        List<String> titles = Arrays.asList(home.getResources().getStringArray(R.array.activity_000_titles));
        int position = titles.indexOf(title);
        // A title missing from the array gives -1, and this assertion fails with the title rather
        // than clicking a wrong row.
        assertTrue(title + " is on the home", position >= 0);
        ((Activity000) home).onItemClick(null, null, position, position);
        // The click's posted work and started services must finish before the started intent is
        // read.
        host.idle();
        // Returns null if the entry started no activity, and removes the intent from Robolectric's
        // queue.
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void aboutShowsVersionBuildCopyrightAndTheBanner() {
        Intent intent = open("About");
        Activity about = Robolectric.buildActivity(MivorioAboutActivity.class, intent).setup().get();
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.app_version)).getText().toString());
        assertEquals("Build 5.1.2/476", ((TextView) about.findViewById(R.id.build_version)).getText().toString());
        assertEquals("Copyright © 2019", ((TextView) about.findViewById(R.id.copyright)).getText().toString());
        // The banner spans the width at its placeholder's 5:1 ratio.
        View banner = about.findViewById(R.id.mivorio_banner);
        // Requires a real layout width, not a zero-sized view.
        assertTrue(banner.getWidth() > 240);
        // For a width of 1000 the height must be between 199 and 201.
        assertEquals(banner.getWidth() / 5.0, banner.getHeight(), 1.0);
    }

    @Test
    public void emailEntryComposesTheMessage() {
        Intent intent = open("Email");
        // The compose action is addressed through a mailto URI.
        assertTrue(intent.getDataString().startsWith("mailto:"));
        assertEquals("contact@mivorio.example", intent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Mivorio Radio", intent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Hello,", intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void settingsKeepTheNotificationsChoice() {
        Intent intent = open("Settings");
        ActivityController<MivorioPreferencesActivity> screen =
                Robolectric.buildActivity(MivorioPreferencesActivity.class, intent).setup();
        CheckBoxPreference box = checkbox(screen.get());
        // The box starts checked.
        assertTrue(box.isChecked());
        box.performClick();
        // Read through NotificationSettings with the home as context, so the click must have
        // stored the choice, not only toggled the view.
        assertFalse(NotificationSettings.isEnabled(home));
        screen.pause().stop().destroy();
        // A second screen, built after the first was fully torn down, must read the stored value
        // and so show the box unchecked.
        assertFalse(checkbox(Robolectric.buildActivity(MivorioPreferencesActivity.class, intent).setup().get()).isChecked());
    }

    /**
     * Throws ClassCastException if the content fragment or the preference with that key has
     * another type, and NullPointerException if either is absent.
     */
    private static CheckBoxPreference checkbox(MivorioPreferencesActivity activity) {
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        return (CheckBoxPreference) fragment.findPreference("enable_notifications");
    }
}
