/*
 * Runs once per radio station listed on the home screen, using the station names that stations()
 * reads from the home's resource file. For each station, open() finds the full class name in the
 * home's targets array, clicks that row and builds whatever activity the started intent names. The
 * test then checks the row count against the station's title array and that one playlist file was
 * saved. Finally it plays the first row and drives the AudioService through pause, play, next,
 * prev and stop, running host.idle() after each tap.
 */
package com.mivorio.dev130378.app204275;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;

/** Every station screen on the home: opens with its tracks, and its controls drive the AudioService. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationsTest {

    /** The stations that the home lists (read from its resource, as the runner sets up no app here). */
    @Parameters(name = "{0}")
    public static Collection<Object[]> stations() throws IOException {
        List<Object[]> stations = new ArrayList<>();
        // The path is relative, so the test has to run with the module directory as the working
        // directory.
        String home = new String(Files.readAllBytes(Paths.get("src/main/res/values/arrays_home.xml")), "UTF-8");
        // Only targets of the form Radio plus digits match, so other home entries are not turned
        // into parameters. For example, the item for com.mivorio.dev130378.app204275.Radio8171
        // gives the parameter Radio8171.
        Matcher m = Pattern.compile("<item>com\\.mivorio\\.dev130378\\.app204275\\.(Radio\\d+)</item>").matcher(home);
        while (m.find()) {
            stations.add(new Object[] {m.group(1)});
        }
        return stations;
    }

    private final String station;
    private final Host host = new Host();

    public StationsTest(String station) {
        this.station = station;
    }

    private Activity open() {
        Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
        // The full class name has to appear in activity_000_targets. Its index is passed to
        // onItemClick as both the position and the id.
        int position = Arrays.asList(home.getResources().getStringArray(R.array.activity_000_targets))
                .indexOf("com.mivorio.dev130378.app204275." + station);
        home.onItemClick(null, null, position, position);
        Intent intent = shadowOf(home).getNextStartedActivity();
        try {
            // The class is taken from the intent's component, so the screen that gets built is the
            // one the home actually started.
            Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
            host.idle();
            return screen;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        host.idle();
    }

    @Test
    public void opensWithItsTracksAndPlaysThem() {
        Activity screen = open();
        // Each station's titles are looked up by name, for example Radio8171_track_titles.
        String[] titles = screen.getResources().getStringArray(
                screen.getResources().getIdentifier(station + "_track_titles", "array", screen.getPackageName()));
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(titles.length, list.getAdapter().getItemCount());
        // Exactly one file in the files directory must begin with the station name and end in
        // .json.
        File[] saved = screen.getFilesDir().listFiles((dir, name) -> name.startsWith(station) && name.endsWith(".json"));
        assertEquals("the playlist is saved", 1, saved.length);

        // The RecyclerView creates its row views only once it has been measured and laid out at a
        // fixed 480 by 800. Without this, getChildAt(0) would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.getChildAt(0).performClick();
        host.idle();
        AudioService service = host.service(AudioService.class);
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertEquals(titles[0], service.getCurrentItem().title);
        assertTrue(((TextView) screen.findViewById(R.id.track_title)).getText().toString().contains(titles[0]));

        click(screen, R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, service.getPlayerState());
        click(screen, R.id.play);
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        // Next followed by prev needs the station to have at least two titles.
        click(screen, R.id.next);
        assertEquals(titles[1], service.getCurrentItem().title);
        click(screen, R.id.prev);
        assertEquals(titles[0], service.getCurrentItem().title);
        click(screen, R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
    }
}
