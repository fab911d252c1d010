/*
 * Everything below onCreate runs on the IntentService's worker thread, one intent at a time, so
 * onCreate must first set up the broadcast manager and the main-looper handler that onHandleIntent
 * relies on. onHandleIntent picks a label and shared folder from the type, turns away bad input
 * through broadcastError, then calls copyToMediaStore, which reads bytes through openTrack and
 * copy and returns a content uri. That uri is made the default and read back before success is
 * reported. Both outcomes end in showToast, which posts to the main thread instead of showing the
 * toast from the worker.
 */
package com.mivorio.dev130378.app204275;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * IntentService that sets a track as the system's ringtone, notification sound or alarm sound.
 *
 * The station screens start it with the track (AUDIO_ITEM), the playlist's asset folder
 * (AUDIO_FOLDER) and a RingtoneManager type (RINGTONE_TYPE). The track (an asset, a local file or
 * a remote file, downloaded here) is copied to the shared Ringtones, Notifications or Alarms
 * folder, registered with the MediaStore and set through RingtoneManager. The result goes out as
 * a local RINGTONE_SET or ERROR broadcast, which the screens' SetRingtoneReceiver takes, and is
 * shown as a toast.
 */
public class SetRingtoneService extends IntentService {

    private static final String ACTION_RINGTONE_SET = "com.mivorio.dev130378.app204275.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_ERROR = "com.mivorio.dev130378.app204275.SetRingtoneService.ERROR";
    private static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev130378.app204275.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev130378.app204275.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev130378.app204275.SetRingtoneService.RINGTONE_TYPE";
    private static final String EXTRA_RINGTONE_URI = "com.mivorio.dev130378.app204275.SetRingtoneService.RINGTONE_URI";
    /**
     * Carries the finished user-facing message, the same text broadcastError shows as a toast.
     */
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev130378.app204275.extra.ERROR_MESSAGE";

    /**
     * Set in onCreate; every result broadcast goes through it, so results stay inside this app's
     * process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Tied to the main looper so showToast can post from the worker thread.
     */
    private Handler handler;

    /**
     * The name labels the IntentService's worker thread.
     */
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Nothing to act on, so neither a broadcast nor a toast is sent.
        if (intent == null) {
            return;
        }
        // A missing type defaults to the ringtone; an unknown one reaches the default branch,
        // which returns with no broadcast or toast.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String typeName;
        String directory;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                directory = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                return;
        }
        // An item without a uri can't be opened, so it is reported before any storage work.
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        if (item == null || item.uri == null || item.uri.length() == 0) {
            broadcastError(type, getString(R.string.unable_to_set_sound, typeName, getString(R.string.unable_to_set_sound_no_track)));
            return;
        }
        if (item.type.isLive()) {
            broadcastError(type, getString(R.string.unable_to_set_live_stream, typeName));
            return;
        }
        // Both copy paths write to shared external storage, so an unmounted volume fails here
        // rather than inside the copy.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            broadcastError(type, getString(R.string.unable_to_set_no_external_storage, typeName));
            return;
        }
        String fileName = fileNameOf(item.uri);
        String title = item.title != null && item.title.length() > 0 ? item.title : fileName;
        Uri soundUri;
        try {
            // On Android 10 and later copyToMediaStore undoes its pending row before it rethrows,
            // so the catch below only has to report.
            soundUri = copyToMediaStore(item, folder, fileName, title, type, directory);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
        }
        catch (IOException | RuntimeException e) {
            // SecurityException (no WRITE_SETTINGS grant) and MediaStore failures land here too.
            broadcastError(type, getString(R.string.unable_to_set_sound, typeName, String.valueOf(e.getMessage())));
            return;
        }
        // RingtoneManager ignores a uri whose type it can't read, so the setting is read back.
        if (!soundUri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type))) {
            broadcastError(type, getString(R.string.unable_to_set_sound, typeName, getString(R.string.unable_to_set_sound_not_taken)));
            return;
        }
        // Success goes out only after the read-back matches; the uri travels as a string for
        // receivers to parse.
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_RINGTONE_SET);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_RINGTONE_TYPE, type);
        broadcast.putExtra(EXTRA_RINGTONE_URI, soundUri.toString());
        broadcastManager.sendBroadcast(broadcast);
        showToast(getString(R.string.sound_set, typeName, title));
    }

    /**
     * Asset paths are relative to the playlist folder when one is set, as in the screens' asset
     * info lookup. A uri starting with "/" is a local (downloaded) file; anything else is opened
     * as a URL.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        String uri = item.uri;
        if (item.isAsset()) {
            String assetPath = uri;
            // A null or empty folder leaves the path as it is; folder "pl" and uri "a.mp3" give
            // "pl/a.mp3".
            if (folder != null && !"".equals(folder)) {
                assetPath = folder + "/" + assetPath;
            }
            return getAssets().open(assetPath);
        }
        // Checked after isAsset, so an asset uri that starts with "/" still opens from the assets.
        if (uri.startsWith("/")) {
            return new FileInputStream(uri);
        }
        // The timeouts are in milliseconds; a host that stalls throws an IOException, which
        // onHandleIntent reports as an error.
        URLConnection connection = new URL(uri).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        return connection.getInputStream();
    }

    /**
     * From Android 10 the track is written through the MediaStore into the shared folder
     * (reusing this app's earlier entry of the same name); before that it is copied to the public
     * folder and its old MediaStore rows are replaced.
     */
    private Uri copyToMediaStore(AudioItem item, String folder, String fileName, String title, int type, String directory)
            throws IOException {
        ContentResolver resolver = getContentResolver();
        // One set of values serves both branches: on Android 10 and later it fills the row on
        // insert or update, before that DATA and SIZE are added.
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeTypeOf(fileName));
        // Only the flag matching the type chosen in onHandleIntent is true.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // API 29 is Android 10, where files in the shared folders are written through the
        // MediaStore.
        if (Build.VERSION.SDK_INT >= 29) {
            Uri collection = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            // Stored RELATIVE_PATH values end with a slash, so "Ringtones" becomes "Ringtones/" to
            // match them.
            String relativePath = directory + "/";
            Uri uri = null;
            // Finds a row with the same name in the same folder; only the first match is reused.
            Cursor cursor = resolver.query(collection, new String[]{MediaStore.MediaColumns._ID},
                    MediaStore.MediaColumns.DISPLAY_NAME + "=? AND " + MediaStore.MediaColumns.RELATIVE_PATH + "=?",
                    new String[]{fileName, relativePath}, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    uri = Uri.withAppendedPath(collection, String.valueOf(cursor.getLong(0)));
                }
                cursor.close();
            }
            // IS_PENDING 1 hides the row while its bytes are written; done clears it afterwards.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            // Whether the row is new decides, on a failed copy, between deleting it and making it
            // visible again.
            boolean inserted = uri == null;
            if (uri == null) {
                // Only a new row needs the folder; a found row already has it.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
                uri = resolver.insert(collection, values);
                if (uri == null) {
                    throw new IOException("MediaStore insert failed: " + fileName);
                }
            }
            else {
                // The found row takes the new title, flags and pending mark; its bytes are
                // replaced below.
                resolver.update(uri, values, null, null);
            }
            ContentValues done = new ContentValues();
            done.put(MediaStore.MediaColumns.IS_PENDING, 0);
            try {
                InputStream in = openTrack(item, folder);
                try {
                    // Mode "wt" truncates, so a shorter track leaves no bytes of the old file
                    // behind.
                    OutputStream out = resolver.openOutputStream(uri, "wt");
                    if (out == null) {
                        throw new IOException("Unable to write " + uri);
                    }
                    try {
                        copy(in, out);
                    }
                    finally {
                        out.close();
                    }
                }
                finally {
                    in.close();
                }
            }
            catch (IOException | RuntimeException e) {
                // A row added here is dropped; an earlier one is shown again.
                if (inserted) {
                    resolver.delete(uri, null, null);
                }
                else {
                    resolver.update(uri, done, null, null);
                }
                // Rethrown for onHandleIntent to report; the row has been put back in order first.
                throw e;
            }
            // Clearing IS_PENDING publishes the row before RingtoneManager is handed its uri.
            resolver.update(uri, done, null, null);
            return uri;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The result of mkdirs is not checked; a folder that can't be made shows up as an
        // IOException from FileOutputStream.
        dir.mkdirs();
        // A file of the same name is overwritten in place.
        File file = new File(dir, fileName);
        InputStream in = openTrack(item, folder);
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                copy(in, out);
            }
            finally {
                out.close();
            }
        }
        finally {
            in.close();
        }
        String path = file.getAbsolutePath();
        Uri collection = MediaStore.Audio.Media.getContentUriForPath(path);
        // Rows for this path are removed first so the insert below leaves one entry for the file.
        resolver.delete(collection, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        values.put(MediaStore.MediaColumns.DATA, path);
        // SIZE is read from the finished file, so it is set only after the copy.
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        Uri uri = resolver.insert(collection, values);
        if (uri == null) {
            throw new IOException("MediaStore insert failed: " + path);
        }
        return uri;
    }

    /**
     * Copies to end of stream in 8 KB chunks and closes neither stream; callers close both in
     * their finally blocks.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }

    /**
     * The last path segment of the uri, without query, with characters that are not safe in a
     * file name replaced. For example "http://host/a/My Song.mp3?x=1" gives "My Song.mp3".
     */
    private static String fileNameOf(String uri) {
        String name = uri;
        int end = name.indexOf('?');
        if (end >= 0) {
            name = name.substring(0, end);
        }
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9 ._-]", "_");
        return name.length() > 0 ? name : "track.mp3";
    }

    private static String mimeTypeOf(String fileName) {
        String mimeType = null;
        int dot = fileName.lastIndexOf('.');
        if (dot >= 0) {
            // MimeTypeMap takes the bare lower-case extension, so "Song.MP3" is looked up as
            // "mp3"; no dot or an unknown extension gives audio/mpeg.
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase());
        }
        return mimeType != null ? mimeType : "audio/mpeg";
    }

    /**
     * Every failure ends here; the type tells receivers which setting failed, and the same message
     * is toasted.
     */
    private void broadcastError(int type, String message) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_RINGTONE_TYPE, type);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(broadcast);
        showToast(message);
    }

    private void showToast(final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SetRingtoneService.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
