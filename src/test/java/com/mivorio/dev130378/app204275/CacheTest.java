/*
 * Drives a Radio8171 station screen through the audio cache under Robolectric: each test picks
 * menu entries on the file track's row, then polls with screen.waitFor until AudioCacheService
 * reaches the expected state. The constructor clears the static cache registry and installs a
 * media info provider that records every source the player opens, so tests can check that playback
 * came from the cached file. The StandInServer answers the track's uri; one test stops it to force
 * a download error, and the @After stops it after every test.
 */
package com.mivorio.dev130378.app204275;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The audio cache from the first station's menu: its file track downloaded, played from the cache, deleted. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    /**
     * FILE is passed as the row to item, row, menu and pick; the others are entries that pick
     * chooses and menu may contain.
     */
    private static final int FILE = 1, DOWNLOAD_AND_PLAY = 11, DOWNLOAD = 12, CANCEL = 13, PLAY_CACHED = 14, DELETE = 19;

    private final StandInServer server = new StandInServer();
    private final Host host = new Host();
    /**
     * Filled by the media info provider in the order the player sets its sources.
     */
    private final List<DataSource> played = new ArrayList<>();
    private final StationScreen<Radio8171> screen;
    private final AudioCacheService cache;
    private final String uri;

    public CacheTest() throws IOException, InterruptedException {
        // A new app process: no cache map registered yet (the registry is static, and Robolectric keeps statics).
        AudioCacheService.putCache("audio_cache.dat", null);
        // Every source reports a 10000 ms duration and a 100 ms preparation delay, so any track
        // the player opens can be prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(10000, 100);
        });
        screen = new StationScreen<>(host, Radio8171.class);
        cache = host.service(AudioCacheService.class);
        // The file track's remote uri, the key every cache call below takes.
        uri = screen.item(FILE).uri;
    }

    @After
    public void stopServer() throws InterruptedException {
        server.stop();
    }

    @Test
    public void fileTrackIsDownloadedPlayedFromTheCacheAndDeleted() throws IOException {
        screen.pick(FILE, DOWNLOAD);
        screen.waitFor(() -> cache.isInCache(uri), "the download");
        File file = new File(cache.getFilePath(uri));
        // A HEAD request gives the server's length without a second download, so the cached file
        // is shown to be complete.
        HttpURLConnection head = (HttpURLConnection) new URL(uri).openConnection();
        head.setRequestMethod("HEAD");
        assertEquals(head.getContentLengthLong(), file.length());
        head.disconnect();
        ImageView mark = (ImageView) screen.row(FILE).findViewById(R.id.row_state);
        assertEquals(android.R.drawable.stat_sys_download_done, shadowOf(mark.getDrawable()).getCreatedFromResId());
        // Waits for the cache map to reach audio_cache.dat, the name the constructor cleared.
        screen.waitFor(() -> new File(screen.activity.getFilesDir(), "audio_cache.dat").exists(), "the cache saved");

        screen.pick(FILE, PLAY_CACHED);
        screen.waitFor(() -> host.service(AudioService.class).getPlayerState() == AudioService.PlayerState.Playing,
                "playing");
        // The last source the player opened must be the cached path, not the remote uri.
        assertEquals(DataSource.toDataSource(file.getPath()), played.get(played.size() - 1));

        screen.pick(FILE, DELETE);
        screen.waitFor(() -> !cache.isInCache(uri), "the delete");
        assertFalse(file.exists());
        // Once deleted, the row's menu offers the download again.
        assertTrue(screen.menu(FILE).contains(DOWNLOAD));
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFileWhenItArrives() {
        screen.pick(FILE, DOWNLOAD_AND_PLAY);
        screen.waitFor(() -> host.service(AudioService.class).getPlayerState() == AudioService.PlayerState.Playing,
                "playing");
        assertTrue(cache.isInCache(uri));
        // Exactly one source was opened, the cached file, so the remote uri was never played while
        // the download ran.
        assertEquals(List.of(DataSource.toDataSource(cache.getFilePath(uri))), played);
    }

    @Test
    public void aCancelledDownloadEndsCancelledOrDownloadedNeverInError() {
        screen.pick(FILE, DOWNLOAD);
        // Cancel comes at once, so the download may finish first; either end passes, but ERROR
        // must not.
        screen.pick(FILE, CANCEL);
        screen.waitFor(() -> !Set.of(CacheItem.CacheState.QUEUED, CacheItem.CacheState.DOWNLOADING)
                .contains(cache.getItem(uri).state), "the download's end");
        // Lets pending work settle so a late change of state would show in the assert below.
        host.idle();
        assertTrue(String.valueOf(cache.getItem(uri).state), Set.of(CacheItem.CacheState.CANCELLED,
                CacheItem.CacheState.DOWNLOADED).contains(cache.getItem(uri).state));
    }

    @Test
    public void downloadFromAStoppedServerEndsInError() throws InterruptedException {
        // stop returns true here only because the server is still running.
        assertTrue("the test stops its own server on port 8000", server.stop());
        screen.pick(FILE, DOWNLOAD);
        screen.waitFor(() -> cache.getItem(uri).state == CacheItem.CacheState.ERROR, "the error state");
        assertFalse(cache.isInCache(uri));
        // A failed download may leave no partial file at the cache path.
        assertFalse(new File(cache.getFilePath(uri)).exists());
        assertTrue(screen.menu(FILE).contains(DOWNLOAD));
    }
}
