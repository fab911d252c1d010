/*
 * Exercises the Radio8171 screen while Host creates AudioService and runs every service the screen
 * starts. open sets up the activity and then idles Host, so the service connection and the
 * playlist work have settled before any assertion. The tests cover the playlist file across two
 * starts, the shuffle and repeat messages, the seek bar and time label, audio focus, bindings
 * released before connecting, and the foreground notification. Each test builds its own Host and
 * therefore its own service instances.
 */
package com.mivorio.dev130378.app204275;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.media.AudioManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowToast;

/** The first station on the audio core: its playlist file, shuffle and repeat, and the position it shows. */
@RunWith(RobolectricTestRunner.class)
public class Radio8171Test {

    /**
     * Built before any screen, so the service bindings exist when a screen binds.
     */
    private final Host host = new Host();

    private ActivityController<Radio8171> open() {
        ActivityController<Radio8171> screen = Robolectric.buildActivity(Radio8171.class).setup();
        host.idle();
        return screen;
    }

    @Test
    public void theSecondStartLoadsThePlaylistSavedByTheFirst() {
        List<String> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        // ERROR is left out, so only the four outcomes of a normal start are recorded.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"}) {
            filter.addAction("com.mivorio.dev130378.app204275.Radio8171.PlaylistManager.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the text after the last dot, such as PLAYLIST_SAVED.
                broadcasts.add(intent.getAction().replaceAll(".*\\.", ""));
            }
        }, filter);
        // The first start runs its full lifecycle and is idled, so the playlist file is written
        // before the record is checked.
        open().pause().stop().destroy();
        host.idle();
        // No file exists yet on the first start, so the playlist is expanded from the arrays and
        // then saved.
        assertEquals(List.of("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts.subList(0, 3));
        broadcasts.clear();
        // The host's clock goes on from the file's time (Robolectric's clock otherwise starts before it).
        SystemClock.setCurrentTimeMillis(new File(host.app.getFilesDir(), "Radio8171_playlist.json").lastModified() + 60000);
        open();
        // The second start must find the file written by the first.
        assertEquals("PLAYLIST_LOADED", broadcasts.get(0));
    }

    @Test
    public void shuffleAndRepeatToggleWithTheirMessages() {
        Radio8171 screen = open().get();
        String[] toasts = new String[5];
        // Shuffle is clicked twice to switch it on and off, and repeat three times to cycle
        // through current track, all tracks and off.
        int[] ids = {R.id.indicator_shuffle, R.id.indicator_shuffle, R.id.indicator_repeat, R.id.indicator_repeat,
            R.id.indicator_repeat};
        for (int i = 0; i < ids.length; i++) {
            screen.findViewById(ids[i]).performClick();
            // Idled before reading the toast, so a message produced after the service's reply has
            // been shown.
            host.idle();
            toasts[i] = ShadowToast.getTextOfLatestToast();
        }
        assertEquals("Shuffle is on", toasts[0]);
        assertEquals("Shuffle is off", toasts[1]);
        assertEquals("Repeating the current track", toasts[2]);
        assertEquals("Repeating all tracks", toasts[3]);
        assertEquals("Repeat is off", toasts[4]);
    }

    @Test
    public void theSeekBarAndTimeFollowThePlayer() {
        Radio8171 screen = open().get();
        // Plays the second track, which the Host's MediaPlayer gives a finite length.
        screen.onTrackClick(1);
        host.idle();
        // Advances the looper's clock three seconds so the player's position and the screen's
        // updates move forward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        int position = ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress();
        // A progress of at least 2 after 3 seconds leaves slack for how often the bar is updated.
        assertTrue("position " + position, position >= 2);
        // The label must show the same progress formatted, so bar and label are updated together.
        assertEquals(TimeFormatter.format(position), ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
    }

    @Test
    public void playAfterTheAudioFocusWasLostAsksForItAgain() {
        Radio8171 screen = open().get();
        screen.onTrackClick(1);
        host.idle();
        AudioService service = host.service(AudioService.class);
        // Delivered directly, as the system would when another app takes focus, and the player
        // must pause.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(AudioService.PlayerState.Paused, service.getPlayerState());
        ShadowAudioManager audio = shadowOf(host.app.getSystemService(AudioManager.class));
        // Kept so the request made by play can be told apart from the earlier one.
        ShadowAudioManager.AudioFocusRequest lost = audio.getLastAudioFocusRequest();
        screen.findViewById(R.id.play).performClick();
        host.idle();
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        // A different request object proves that play asked for focus again instead of resuming
        // silently.
        assertNotSame(lost, audio.getLastAudioFocusRequest());
    }

    @Test
    public void aScreenStoppedBeforeThePlayerConnectsLetsGoOfItsBindings() {
        // Without idling, the service connection never reports, so stop must unbind a connection
        // that was never established.
        Robolectric.buildActivity(Radio8171.class).create().start().stop();
        assertEquals(List.of(), shadowOf(host.app).getBoundServiceConnections());
    }

    @Test
    public void theServicePlaysInTheForegroundWithItsNotification() {
        StationScreen<Radio8171> screen = new StationScreen<>(host, Radio8171.class);
        // Starts playback from the first row.
        screen.row(0).performClick();
        host.idle();
        ShadowService service = shadowOf(host.service(AudioService.class));
        NotificationManager notifications = host.app.getSystemService(NotificationManager.class);
        assertNotNull(service.getLastForegroundNotification());
        assertFalse(service.isForegroundStopped());

        screen.activity.findViewById(R.id.pause).performClick();
        host.idle();
        // Pausing leaves the foreground state, but the notification stays, as one active
        // notification.
        assertTrue(service.isForegroundStopped());
        assertEquals(1, notifications.getActiveNotifications().length);

        screen.activity.findViewById(R.id.stop).performClick();
        host.idle();
        // Stopping leaves the foreground with its notification removed, so none remains active.
        assertTrue(service.getNotificationShouldRemoved());
        assertEquals(0, notifications.getActiveNotifications().length);
    }
}
