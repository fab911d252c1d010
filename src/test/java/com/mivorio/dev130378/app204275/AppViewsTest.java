package com.mivorio.dev130378.app204275;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's own views in the screens that the home opens: the track list, the now-playing title, About's banner. */
@RunWith(RobolectricTestRunner.class)
public class AppViewsTest {

    private final Host host = new Host();

    @Test
    public void theScreensRunTheAppsViews() {
        StationScreen<Radio8171> station = new StationScreen<>(host, Radio8171.class);
        TextView title = (TextView) station.activity.findViewById(R.id.track_title);
        // The marquee runs on a view that counts as focused; the title has no real focus.
        assertFalse(title.hasFocus());
        assertTrue(title.isFocused());
        assertEquals(TextUtils.TruncateAt.MARQUEE, title.getEllipsize());

        assertNotNull(station.list.getAdapter());
        station.controller.pause().stop().destroy();
        assertNull("the list lets go of its adapter", station.list.getAdapter());

        Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
        int about = Arrays.asList(home.getResources().getStringArray(R.array.activity_000_titles)).indexOf("About");
        home.onItemClick(null, null, about, about);
        Intent intent = shadowOf(home).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(MivorioAboutActivity.class, intent).setup().get();
        host.idle();
        View banner = screen.findViewById(R.id.mivorio_banner);
        assertTrue(banner.getWidth() > 240);
        assertEquals(banner.getWidth() / 5.0, banner.getHeight(), 1.0);
    }
}
