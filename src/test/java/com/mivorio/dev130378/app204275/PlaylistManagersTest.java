/*
 * Runs one scenario against three stations' PlaylistManager IntentServices, which differ only in
 * the static playlist getter and setter passed in. check registers a local receiver for the
 * station's five result actions and then calls onHandleIntent directly, step by step. The steps
 * expand and save a playlist from the Radio8171 arrays, load it back from the file, load a
 * truncated file, and load an empty filename. Each broadcast is recorded as its action name,
 * followed by its status when it has one, and the whole sequence is compared once at the end. The
 * playlist lives in static state on each manager, so the setter prepares or clears it between
 * steps.
 */
package com.mivorio.dev130378.app204275;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Supplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The PlaylistManager services of the stations whose screens are not in the sources. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {

    /**
     * Extra keys share this prefix for every station, whereas action names carry the station.
     */
    private static final String EXTRA = "com.mivorio.dev130378.app204275.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit creates a new instance for each test, so every station starts with an empty record.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Test
    public void radio8166() throws IOException {
        check(Radio8166_PlaylistManager.class, "Radio8166", Radio8166_PlaylistManager::createLoadIntent,
                Radio8166_PlaylistManager::setPlaylist, Radio8166_PlaylistManager::getPlaylist);
    }

    @Test
    public void radio8169() throws IOException {
        check(Radio8169_PlaylistManager.class, "Radio8169", Radio8169_PlaylistManager::createLoadIntent,
                Radio8169_PlaylistManager::setLoadedPlaylist, Radio8169_PlaylistManager::getLoadedPlaylist);
    }

    @Test
    public void radio32503() throws IOException {
        check(Radio32503_PlaylistManager.class, "Radio32503", Radio32503_PlaylistManager::createLoadIntent,
                Radio32503_PlaylistManager::setCurrentPlaylist, Radio32503_PlaylistManager::getCurrentPlaylist);
    }

    /**
     * Expands a playlist from a station's four arrays and saves it, loads it back, reports a file it cannot read as
     * ERROR_LOADING, and refuses an empty filename.
     */
    private void check(Class<? extends IntentService> type, String station, BiFunction<Context, String, Intent> loadIntent,
            Consumer<Playlist> setPlaylist, Supplier<Playlist> getPlaylist) throws IOException {
        // For "Radio8169" this makes the expand action end in
        // Radio8169.PlaylistManager.action.EXPAND.
        String prefix = "com.mivorio.dev130378.app204275." + station + ".PlaylistManager.";
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED",
            "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        // Lets broadcasts that carry the default category still match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // An action ending in broadcast.ERROR with status ERROR_LOADING is recorded as
                // "ERROR ERROR_LOADING".
                broadcasts.add(intent.getAction().substring(prefix.length() + "broadcast.".length())
                        + (intent.hasExtra(EXTRA + "STATUS") ? " " + intent.getStringExtra(EXTRA + "STATUS") : ""));
            }
        }, filter);
        // Only create is run, because handle calls onHandleIntent on the test thread, so each step
        // has finished before its assertions.
        IntentService service = Robolectric.buildService(type).create().get();

        // The expand step fills this empty playlist from the Radio8171 arrays, whichever station's
        // service runs the test.
        setPlaylist.accept(new Playlist("Radio8171/radio_playlist_204275_130378_8171", "Test", Collections.emptyList()));
        Intent expand = new Intent(prefix + "action.EXPAND", null, app, type)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Radio8171_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio8171_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio8171_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio8171_track_types)
                .putExtra(EXTRA + "FILENAME", station + ".json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // SAVE_AFTER_EXPANDING makes this single step produce both the EXPANDED and SAVED
        // broadcasts.
        handle(service, expand);
        assertEquals(3, getPlaylist.get().size());
        assertTrue(new File(app.getFilesDir(), station + ".json").exists());

        // Clearing the static playlist means the three tracks below can only have come from the
        // saved file.
        setPlaylist.accept(null);
        handle(service, loadIntent.apply(app, station + ".json"));
        assertEquals(3, getPlaylist.get().size());
        assertEquals("Radio 8171 live", getPlaylist.get().getItem(0).title);

        // A JSON object cut off after its first key, which cannot be parsed as a playlist.
        Files.write(new File(app.getFilesDir(), station + "-cut.json").toPath(), "{\"id\":".getBytes());
        handle(service, loadIntent.apply(app, station + "-cut.json"));
        // An empty filename is expected to broadcast a bare ERROR, not PLAYLIST_NOT_LOADED.
        handle(service, new Intent(prefix + "action.LOAD", null, app, type).putExtra(EXTRA + "FILENAME", ""));
        // The order is fixed by the steps above: expand and save, load, failed load, refused
        // filename.
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED ERROR_LOADING",
                "ERROR ERROR_LOADING"), broadcasts);
    }

    private void handle(IntentService service, Intent intent) {
        try {
            // onHandleIntent is protected; it is looked up on IntentService, and invoke still
            // dispatches to the station's override.
            java.lang.reflect.Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, intent);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Delivers any local broadcasts the step queued on the main looper before the next step
        // runs.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
