package com.mivorio.dev130378.app204275;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.TextUtils;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's own views in a station screen that the home opens: the now-playing title and the track list. */
@RunWith(RobolectricTestRunner.class)
public class AppViewsTest {

    private final Host host = new Host();

    @Test
    public void theStationScreenRunsTheAppsViews() {
        StationScreen<Radio8171> station = new StationScreen<>(host, Radio8171.class);
        TextView title = (TextView) station.activity.findViewById(R.id.track_title);
        // The marquee runs on a view that counts as focused; the title has no real focus.
        assertFalse(title.hasFocus());
        assertTrue(title.isFocused());
        assertEquals(TextUtils.TruncateAt.MARQUEE, title.getEllipsize());

        assertNotNull(station.list.getAdapter());
        station.controller.pause().stop().destroy();
        assertNull("the list lets go of its adapter", station.list.getAdapter());
    }
}
