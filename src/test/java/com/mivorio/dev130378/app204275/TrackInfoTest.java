/*
 * Opens station Radio8171 the way a user would, then checks what its track info dialog shows for
 * three rows: the live stream, a served file and a packaged asset. Field initialisers run in
 * declaration order for every test, so server exists before host and screen, and @After stops it.
 * Each test picks a row's TRACK_INFO menu group through StationScreen.pick. It then polls with
 * waitFor until shown() finds the wanted dialog field visible. The tag tests first register
 * metadata in ShadowMediaMetadataRetriever under the DataSource the app will look up. The status
 * page test serves its own pages and runs StreamInfoTask directly through fetch().
 */
package com.mivorio.dev130378.app204275;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Track info on the first station: the live stream's listener figures from its host, the tags of its file and asset. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * LIVE, FILE and ASSET are adapter row indices. TRACK_INFO is the menu group id that pick()
     * looks for.
     */
    private static final int LIVE = 0, FILE = 1, ASSET = 2, TRACK_INFO = 6;

    private final StandInServer server = new StandInServer();
    private final Host host = new Host();
    private final StationScreen<Radio8171> screen = new StationScreen<>(host, Radio8171.class);

    public TrackInfoTest() throws IOException, InterruptedException {
    }

    @After
    public void stopServer() throws InterruptedException {
        server.stop();
    }

    @Test
    public void liveStreamShowsTheHostsListenerFiguresAndBitrate() throws IOException {
        // One listener on the stream while the figures are read.
        HttpURLConnection listener = (HttpURLConnection) new URL(screen.item(LIVE).uri).openConnection();
        // The listener's input stream is opened before the status page is read, so the host counts
        // at least one open stream. The connection is closed in finally whatever the outcome.
        try {
            listener.getInputStream();
            // Replacing stream in the URI gives the status page next to it, for example
            // .../Radio8171/stream becomes .../Radio8171/7.html. The limit of 7 keeps any commas
            // in the seventh field (the title) inside that field.
            String[] status = page(screen.item(LIVE).uri.replace("stream", "7.html")).split(",", 7);
            screen.pick(LIVE, TRACK_INFO);
            screen.waitFor(() -> shown(R.id.shoutcast_text) != null, "the track info dialog");
            assertTrue(shown(R.id.title_text).startsWith("Radio 8171 live\n\nTone "));
            // The indices follow the status page's order: 0 current, 2 peak, 3 max, 4 unique.
            assertEquals(String.join("\n", "Stream is online",
                    "Listeners: " + status[0] + " (" + status[4] + " unique)", "Peak listeners: " + status[2],
                    "Max listeners: " + status[3], "Bitrate: 128 kbps"), shown(R.id.shoutcast_text));
        } finally {
            listener.disconnect();
        }
    }

    @Test
    public void assetTrackShowsItsTags() throws IOException {
        // Robolectric's MediaMetadataRetriever reads no file: as the host, it is given the asset's tags, and knows its
        // bytes by their offset in the package.
        AssetFileDescriptor asset = screen.activity.getAssets()
                .openFd(Radio8171_PlaylistManager.getCurrentPlaylist().folder + "/" + screen.item(ASSET).uri);
        // Every descriptor maps to package@ plus its offset. This makes the key built on the next
        // line equal to the one the app's retriever produces for the same asset bytes.
        DataSource.setFileDescriptorTransform((fd, offset) -> "package@" + offset);
        tags(DataSource.toDataSource("package@" + asset.getStartOffset()), "Station tone", "Mivorio", "Radio 8171", "2019");
        asset.close();

        screen.pick(ASSET, TRACK_INFO);
        screen.waitFor(() -> shown(R.id.title_text) != null, "the track info dialog");
        assertEquals("Station tone", shown(R.id.title_text));
        assertEquals("Mivorio", shown(R.id.artist_text));
        assertEquals("Radio 8171", shown(R.id.album_text));
        assertEquals("2019", shown(R.id.year_text));
    }

    @Test
    public void fileTrackShowsTheServedFilesTags() {
        // As the host, Robolectric's MediaMetadataRetriever is given the tags that the server's file carries.
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        // The tags are keyed by the row's URI together with an empty header map.
        tags(DataSource.toDataSource(screen.item(FILE).uri, new HashMap<>()), "Silence", "Station Server", "Radio8171", year);

        screen.pick(FILE, TRACK_INFO);
        screen.waitFor(() -> shown(R.id.title_text) != null, "the track info dialog");
        assertEquals("Silence", shown(R.id.title_text));
        assertEquals("Station Server", shown(R.id.artist_text));
        assertEquals("Radio8171", shown(R.id.album_text));
        assertEquals(year, shown(R.id.year_text));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheTask() {
        List<Runnable> background = new ArrayList<>();
        // Background runnables are only collected here. They run at the forEach below, after the
        // cancel.
        ShadowPausedAsyncTask.overrideExecutor(background::add); // the fetch waits until the dialog is cancelled
        screen.pick(LIVE, TRACK_INFO);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        // The task is captured before cancelling so its state can still be checked afterwards.
        TrackInfoTask task = screen.activity.infoTask;
        progress.cancel();
        // The first idle lets the cancel take effect. Then the held fetch runs, and the second
        // idle delivers any result it posted. The latest dialog must still be the progress dialog.
        host.idle();
        background.forEach(Runnable::run);
        host.idle();
        assertTrue(task.isCancelled());
        assertTrue("no track info dialog", ShadowDialog.getLatestDialog() == progress);
    }

    @Test
    public void stoppedHostGivesAToastInsteadOfTheDialog() throws InterruptedException {
        // With the host stopped the fetch fails, so the screen must show the
        // unable_to_get_track_info toast. The progress dialog stays the latest dialog.
        assertTrue("the test stops its own server on port 8000", server.stop());
        screen.pick(LIVE, TRACK_INFO);
        screen.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, "a toast");
        assertEquals(screen.activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertTrue("no track info dialog", ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    /** Status pages as a host may send them, each next to its stream: /<case>/7.html. */
    @Test
    public void statusPageRulesAndErrorCodes() throws IOException {
        // Port 0 lets the system pick a free port, which is read back for base.
        HttpServer pages = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // An uppercase BODY tag and a title containing a comma: the test expects both to parse,
        // with Song, Part 2 kept whole.
        serve(pages, "/ok/7.html", "<html><BODY>5,1,9,32,4,64,Song, Part 2</BODY></html>");
        // There is no body element, which the test expects to give ERROR_NOT_STATUS_PAGE with the
        // raw HTML passed back.
        serve(pages, "/nobody/7.html", "<html>Server busy</html>");
        // Three fields instead of seven, and at 337 a non-numeric first field, are both expected
        // to give ERROR_BAD_STATUS.
        serve(pages, "/short/7.html", "<html><body>5,1,9</body></html>");
        serve(pages, "/words/7.html", "<html><body>five,1,9,32,4,64,Song</body></html>");
        pages.start();
        String base = "http://localhost:" + pages.getAddress().getPort();
        try {
            ListenerStats stats = (ListenerStats) fetch(base + "/ok/stream")[0];
            assertEquals(5, stats.currentListeners);
            assertEquals(1, stats.online);
            assertEquals(9, stats.peakListeners);
            assertEquals(32, stats.maxListeners);
            assertEquals(4, stats.uniqueListeners);
            assertEquals(64, stats.bitrate);
            assertEquals("Song, Part 2", stats.getStreamTitle());

            Object[] error = fetch(base + "/nobody/stream");
            assertEquals(StreamInfoTask.ERROR_NOT_STATUS_PAGE, error[1]);
            assertEquals("<html>Server busy</html>", error[0]);
            error = fetch(base + "/short/stream");
            assertEquals(StreamInfoTask.ERROR_BAD_STATUS, error[1]);
            assertEquals("<html><body>5,1,9</body></html>", error[0]);
            assertEquals(StreamInfoTask.ERROR_BAD_STATUS, fetch(base + "/words/stream")[1]);
            // No context is registered for /missing, so the HTTP server answers 404. The test
            // expects ERROR_NO_PAGE with null HTML.
            error = fetch(base + "/missing/stream");
            assertEquals(StreamInfoTask.ERROR_NO_PAGE, error[1]);
            assertNull(error[0]);
        } finally {
            pages.stop(0);
        }
    }

    /** Runs a StreamInfoTask: {stats} or {html, code}. */
    private Object[] fetch(String streamUri) {
        // A one-element array lets the anonymous callback store its result from inside.
        Object[][] result = new Object[1][];
        new StreamInfoTask(new StreamInfoTask.Callback() {
            @Override
            public void onPreExecute() {
            }

            @Override
            public void onStatsParsed(ListenerStats stats) {
                result[0] = new Object[] {stats};
            }

            @Override
            public void onError(String html, int code) {
                result[0] = new Object[] {html, code};
            }
        }).execute(streamUri);
        // Polls at most 200 times. Each pass idles the main looper so callbacks posted there run,
        // then calls Host.sleep(20). If no callback fired, it returns null.
        for (int i = 0; i < 200 && result[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Host.sleep(20);
        }
        return result[0];
    }

    private static void serve(HttpServer server, String path, String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    private static String page(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // Only lowercase tags are matched, and the plus 6 skips the opening tag. For example,
            // <html><body>1,1,1</body></html> gives 1,1,1.
            return html.substring(html.indexOf("<body>") + 6, html.indexOf("</body>"));
        }
    }

    private static void tags(DataSource source, String title, String artist, String album, String year) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    /** The text of a visible field of the track info dialog, or null. */
    private String shown(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when there is no dialog, it is not showing, the field is missing or the
        // field is not VISIBLE. This is what lets waitFor poll on a field appearing.
        TextView view = dialog == null || !dialog.isShowing() ? null : (TextView) dialog.findViewById(id);
        return view == null || view.getVisibility() != View.VISIBLE ? null : view.getText().toString();
    }
}
