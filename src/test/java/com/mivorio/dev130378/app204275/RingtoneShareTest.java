/*
 * Drives sharing a Radio8171 track and setting tracks as the system's ringtone, notification and
 * alarm sound. The share test opens a row's share entry and reads the started intent. The sound
 * tests start SetRingtoneService directly with the extras that setSound builds and let Host.idle
 * hand the intent to the service. MediaStoreHost is registered under the MediaStore authority, so
 * the service's inserts land in its map and RingtoneManager reads each row's type and file through
 * it. Each test sets the external storage state, which decides whether a sound can be set.
 */
package com.mivorio.dev130378.app204275;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The first station's tracks shared, and set as the system's ringtone, notification and alarm sound. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneShareTest {

    /**
     * LIVE, FILE and ASSET are the playlist rows of a live stream, a file track and an asset
     * track; SHARE is the entry that pick opens on a row.
     */
    private static final int LIVE = 0, FILE = 1, ASSET = 2, SHARE = 4;

    private final Host host = new Host();
    /**
     * Built at field initialization after host, so the screen's bindings go through Host's
     * services.
     */
    private final StationScreen<Radio8171> screen = new StationScreen<>(host, Radio8171.class);

    @Test
    public void shareStartsTheShareIntentWithTheTrack() {
        screen.pick(FILE, SHARE);
        Intent share = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The shared text joins the station's show name with the track's address.
        assertEquals("Listening to Radio 8171 show http://localhost:8000/Radio8171/track.mp3",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void assetTrackBecomesTheDefaultRingtoneNotificationAndAlarmSound() throws IOException {
        // Must be registered before the service runs, so its inserts reach this provider.
        Robolectric.setupContentProvider(MediaStoreHost.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The expected bytes are read straight from the asset at folder/uri, so the check below
        // proves the stored sound is a byte-for-byte copy.
        byte[] tone = read(screen.activity.getAssets().open(
                Radio8171_PlaylistManager.getCurrentPlaylist().folder + "/" + screen.item(ASSET).uri));
        // Each type goes through its own full service run, and the next one starts only after the
        // previous default was set.
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
                RingtoneManager.TYPE_ALARM}) {
            setSound(ASSET, type);
            // Waits until the service has published the sound as the default for this type.
            screen.waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(screen.activity, type) != null,
                    "the default sound of type " + type);
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(screen.activity, type);
            assertArrayEquals(tone, read(screen.activity.getContentResolver().openInputStream(sound)));
        }
        // The last loop set the alarm sound, so its message is the latest one.
        assertEquals("Station tone set as alarm sound.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void liveStreamAndMissingStorageAreRefused() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Storage is mounted here, so only the live stream itself can cause the refusal.
        setSound(LIVE, RingtoneManager.TYPE_RINGTONE);
        screen.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, "a message");
        assertEquals("A live stream can't be set as ringtone.", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        setSound(ASSET, RingtoneManager.TYPE_ALARM);
        // Waiting for a count of 2 keeps the first message from satisfying the wait.
        screen.waitFor(() -> ShadowToast.shownToastCount() == 2, "a second message");
        assertEquals("Unable to set alarm sound: no external storage.", ShadowToast.getTextOfLatestToast());
        // Neither refusal may leave a default behind.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen.activity, RingtoneManager.TYPE_RINGTONE));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen.activity, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void aTrackThatCantBeReadLeavesNoPendingSound() {
        // Keeps the provider instance so its rows can be inspected afterwards.
        MediaStoreHost mediaStore = Robolectric.setupContentProvider(MediaStoreHost.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // An asset track whose file is not in the assets, so copying it fails.
        setSound(new AudioItem("missing.mp3", "Missing tone", "", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_RINGTONE);
        screen.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, "a message");
        // An empty map means no row is left behind: either none was inserted, or it was deleted
        // again.
        assertEquals("{}", mediaStore.rows.toString());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen.activity, RingtoneManager.TYPE_RINGTONE));
    }

    private void setSound(int row, int type) {
        setSound(screen.item(row), type);
    }

    /** Starts SetRingtoneService with the intent that Radio8171.setRingtone builds for the track. */
    private void setSound(AudioItem item, int type) {
        // Mirrors the extras Radio8171.setRingtone builds: the track, its playlist folder and the
        // sound type.
        Intent ringtoneIntent = new Intent(screen.activity, SetRingtoneService.class);
        ringtoneIntent.putExtra("com.mivorio.dev130378.app204275.SetRingtoneService.AUDIO_ITEM", item);
        ringtoneIntent.putExtra("com.mivorio.dev130378.app204275.SetRingtoneService.AUDIO_FOLDER",
                Radio8171_PlaylistManager.getCurrentPlaylist().folder);
        ringtoneIntent.putExtra("com.mivorio.dev130378.app204275.SetRingtoneService.RINGTONE_TYPE", type);
        screen.activity.startService(ringtoneIntent);
        // Idling runs the service on the intent the activity started.
        host.idle();
    }

    private static byte[] read(InputStream in) throws IOException {
        // Closes the stream once it has been read, whether or not reading fails.
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    /**
     * Robolectric has no MediaStore: as the host, this one keeps the rows inserted into it, with a file each, and gives
     * a row's MIME type, which RingtoneManager asks for before it takes a sound.
     */
    public static class MediaStoreHost extends ContentProvider {
        /**
         * Keyed by the full row URI that insert returns.
         */
        private final Map<Uri, ContentValues> rows = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The first insert gets id 1 and the second id 2, appended to the collection URI.
            Uri row = ContentUris.withAppendedId(uri, rows.size() + 1);
            // Copied, so later changes to the caller's values do not alter the stored row.
            rows.put(row, new ContentValues(values));
            return row;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            // Merges the new columns into the stored row and reports one row changed.
            rows.get(uri).putAll(values);
            return 1;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // Reports 1 when a row was removed and 0 for an unknown URI.
            return rows.remove(uri) == null ? 0 : 1;
        }

        @Override
        public String getType(Uri uri) {
            ContentValues row = rows.get(uri);
            // RingtoneManager checks this type, so a row inserted without a MIME_TYPE column gives
            // null here.
            return row == null ? null : row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Row 1 maps to the file media1 in the cache directory; "w" creates it, and a read
            // before any write throws FileNotFoundException.
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), "media" + uri.getLastPathSegment()),
                    ParcelFileDescriptor.parseMode(mode));
        }
    }
}
