/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * download state kept by a bound AudioCacheService. The list comes from one of two sources. A
 * non-expandable list is built at once from resource arrays. Otherwise Radio52968_PlaylistManager
 * loads or expands it, handing the result over through its static current-playlist slot and a
 * PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast. Transport buttons and context-menu actions send
 * intents to the services. The service answers with local broadcasts, and a one-second poll keeps
 * the seek bar, time text, buttons and rows current. Bindings and receivers exist only between
 * onStart and onStop. Per-row menus open the track info dialogs, run cache downloads, and start
 * ringtone, notification or alarm assignment behind write-settings and storage permission prompts.
 */
package com.mivorio.dev130378.app204275;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class Radio52968 extends MivorioActivity
        implements View.OnClickListener, AudioListAdapter.TrackClickListener,
        AudioListAdapter.TrackMenuListener {

    /**
     * Dialog ids for the managed dialog API. DIALOG_TRACK_INFO is the result dialog.
     * DIALOG_STREAM_INFO is the indeterminate progress dialog, and preparing it is what starts the
     * lookup task. Both onCreateDialog and onPrepareDialog switch on these values.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_STREAM_INFO = 3;

    /**
     * Permission request codes that saveToMedia and onRequestPermissionsResult both map to
     * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. Keep the values distinct
     * from one another and from 50, which the write-settings screen uses with onActivityResult.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;

    private static boolean enabled = true;

    /**
     * One instance shared by every instance of this activity. isParentReachable asks it with the
     * "material" key.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Taken from the binder in audioConnection and set to null in onDestroy. Binding is
     * asynchronous, so nearly every method checks this for null before using it.
     */
    private AudioService audioService;
    /**
     * serviceBound becomes true only when onServiceConnected runs. bindRequested marks a
     * bindService call already made, so onStart does not bind twice. onStop unbinds when either
     * one is set and then clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * cacheBound holds the return value of bindService in onStart. It can therefore be true while
     * cacheService is still null, until cacheConnection connects.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * The list the adapter shows. A loaded or expanded list from the playlist manager replaces it,
     * and onServiceConnected may swap it for the service's own instance when the two match.
     */
    private Playlist playlist;
    /**
     * True when the track resources must be expanded through the playlist manager rather than
     * built directly. onRestart uses it to decide on reloading, and onStop uses it to decide on
     * saving.
     */
    private boolean playlistExpandable;

    /**
     * When set, track 0 is played once both the playlist and the bound service are present.
     * onServiceConnected or setupPlaylistView then clears it.
     */
    private boolean autoPlayPending;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingConfig;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * At most one cache reconciliation runs at a time. A new LOADED broadcast cancels the previous
     * task before starting another, and onStop cancels it and drops the reference.
     */
    private CacheStatusTask cacheTask;

    /**
     * Created in onCreate before any playlist is attached. setupPlaylistView and savePlaylistState
     * read the layout manager to restore and record the scroll row.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * refreshMenuItem exists only after onCreateOptionsMenu has run. If startRefreshAction is
     * called before that, progressPending remembers the request so the spinner starts when the
     * menu is built. refreshPending decides whether the refresh item is kept in the menu at all.
     */
    private MenuItem refreshMenuItem;
    private boolean progressPending;
    private boolean refreshPending;

    /**
     * True while the track info dialog is meant to be open. OK and cancel clear it. It is saved
     * across recreation, and while it is set onCreate loads the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Inflated once in onCreateDialog and filled again in every onPrepareDialog.
     * onSaveInstanceState also reads its scroll offset.
     */
    private View trackInfoView;
    // Track properties.
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    /**
     * Multi-line listener statistics for live streams, built in onTrackInfoLoaded. It is empty for
     * file tracks, which hides the stats section of the dialog.
     */
    String trackShoutcast;
    String trackDescription;
    // Stream address whose info could not be read; it is not requested again.
    volatile String lastBadHtml;

    /**
     * A single toast is reused by showToast, so quick mode changes replace the text already on
     * screen instead of queuing new toasts.
     */
    private Toast toast = null;

    /**
     * ARGB colours, with mostly opaque white as the default. applyThemeColors replaces them from
     * the toolbar theme or from a palette swatch.
     */
    private int toolbarColor;
    private int toolbarTextColor = 0xDFFFFFFF;
    private int toolbarIconColor = 0xDFFFFFFF;

    /**
     * The last text passed to setTrackTitle. The broadcast handlers compare it with the no_track
     * string, and it is saved and restored across recreation.
     */
    String statusText;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    /**
     * Flipped on each blink tick. The time text is visible on one tick and invisible on the next.
     */
    private boolean titleBlinkOn = false;

    /**
     * Created during construction on the main thread, so it posts to the main looper. Task
     * callbacks use it to move UI work onto that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;

    /**
     * Fixed switches for per-row menu entries. onTrackMenu adds an entry only when its flag is
     * set, and onContextItemSelected checks the flag again before acting. showShareAction controls
     * the toolbar share button.
     */
    private boolean showRingtoneMenu = false;
    private boolean showNotificationMenu = false;
    private boolean showAlarmMenu = false;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;

    /**
     * -1 means not yet filled. onCreate sets it once, and it is passed to AppTheme.getAppName for
     * the fallback share text.
     */
    private int appNameRes = -1;

    // Stores the current rotation of the display.
    private int displayRotation = -1;

    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, or -1 when there is
     * none. onServiceConnected or setupPlaylistView uses it once, whichever first has both a
     * playlist and a service, and then resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds the share text: the title, then artist, genre and year in brackets, then the address
     * for shareable links. Example: title "Song", artist "Ann", year "1999" and no genre give
     * "Song (Ann, 1999)". A track without a title is described by its address alone. A null track
     * or an empty description gives an empty string.
     */
    private String describeTrack(AudioItem track) {
        String desc = "";
        if (track == null) {
            return "";
        }

        // Holds the track's title. When the title is empty, only the address is used below and no
        // bracket group is built.
        String album = track.title;

        // Untitled track: an item with uri "a/b.mp3" gives desc "a/b.mp3". An item with no address
        // either leaves desc empty.
        if (album == null || (album.length() == 0)) {
            album = track.uri;

            if ((album != null) && (album.length() > 0)) {
                desc = track.uri;
            }
        } else {
            String artist = track.artist;
            // The middle slot of the bracket group is filled from track.album.
            String genre = track.album;
            String year = track.year;
            boolean hasArtist = (artist != null) && (artist.length() > 0);
            boolean hasGenre = (genre != null) && (genre.length() > 0);
            boolean hasYear = (year != null) && (year.length() > 0);

            desc = album;

            // Present parts are joined with ", " in the order artist, album field, year, and blank
            // parts are skipped. For example, artist "Ann" and year "1999" alone add " (Ann,
            // 1999)", while year alone adds " (1999)".
            if (hasArtist || hasGenre || hasYear) {
                desc += " (";

                if (hasArtist) {
                    desc += artist;

                    if (hasGenre) {
                        desc += ", " + genre;
                    }

                    if (hasYear) {
                        desc += ", " + year;
                    }
                } else if (hasGenre) {
                    desc += genre;

                    if (hasYear) {
                        desc += ", " + year;
                    }
                } else if (hasYear) {
                    desc += year;
                }

                desc += ")";
            }

           // The address goes after a space only when hasUri() allows it. A titled track without
           // such an address keeps just the title and bracket text.
           if (track.hasUri()) {
                if (desc.length() > 0) {
                    desc += " ";
                }

                desc += track.uri;
            }
        }

        // The assembled text is wrapped in the listening_to format string. An empty desc returns
        // "", so callers can switch to their app-name fallback.
        return (desc.length() > 0) ? getString(R.string.listening_to, desc) : "";
    }

    /**
     * Records the request code and row index, then checks the storage write permission. If it is
     * already granted, the matching setAsRingtone call runs at once and the pending fields go back
     * to -1. If not, a permission flow starts, and onRequestPermissionsResult finishes it later
     * using the stored pendingMediaType.
     */
    private void saveToMedia(int requestCode, int index) {
        permissionRequestCode = requestCode;
        pendingMediaType = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the app's own dialog comes first.
            // Only its OK button makes the real permission request, reusing the stored request
            // code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // default falls through to the negative case, so any button other than
                            // OK abandons the pending request.
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingMediaType = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio52968.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingMediaType = -1;
                    } };

                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, listener, cancel);
            } else {
                // Direct request with the same code. The pending fields stay set so the result
                // callback knows which row to use.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }

            // Returns without clearing permissionRequestCode and pendingMediaType, because the
            // permission result still needs them.
            return;
        }

        // Permission already held, so the request code is mapped straight to a RingtoneManager
        // type. An unknown code does nothing, but the pending state is still cleared below.
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_SET_NOTIFICATION:
                setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_SET_ALARM:
                setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
        }

        permissionRequestCode = -1;
        pendingMediaType = -1;
    }

    /**
     * Loads the playlist.  Calling this will cause "PLAYLIST_LOADED" or "PLAYLIST_NOT_LOADED"
     * broadcast to be received by the broadcast receiver.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev130378.app204275.Radio52968.PlaylistManager.action.LOAD", null,
                this, Radio52968_PlaylistManager.class);

        // savePlaylist, expandPlaylist and the download auto-play intent use the same file name,
        // so load, save and expand all work on one stored list.
        String filename = "Radio52968_playlist.json";
        intent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.FILENAME", filename);
        // Passed through to the manager unchanged. Callers pass 86400000 ms (24 hours) normally,
        // and 0 from onCreate when track info was open or pending.
        intent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    // Returns whether the address differs from the last one whose info could not be read.
    private boolean isNewBadHtml(String bad) {
        return (bad != null) && !bad.equals(lastBadHtml);
    }

    /**
     * False while the cache service is unbound or the path is null or empty. Otherwise the cache
     * path is mapped to a real path by the service, and the result says whether that file is on
     * disk.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Posted to the handler when an asset cannot be opened for the info lookup. It closes the
     * progress dialog and shows a toast naming the item. The weak reference means it does nothing
     * once the activity has been collected.
     */
    static class AssetFailureRunnable implements Runnable {
        private final WeakReference<Radio52968> activityRef;

        private final AudioItem item;

        AssetFailureRunnable(Radio52968 activity, AudioItem item) {
            this.activityRef = new WeakReference(activity);
            this.item = item;
        }

        public void run() {
            Radio52968 activity = activityRef.get();
            if (activity != null) {
                activity.removeDialog(DIALOG_STREAM_INFO);
                // Falls back to "<unknown>" when no item was captured, so the format string always
                // gets a name.
                String name = (item != null) ? item.title : "<unknown>";
                String error = activity.getString(R.string.unable_to_get_file_info, name);
                Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Receives tags parsed from a file or asset track. Only artist, album and year are forwarded.
     * The title and description are taken from the AudioItem in onTrackInfoLoaded, and the stats
     * are null, so the stream section stays empty.
     */
    static class FileInfoCallback implements TrackInfoTask.Callback {
        private final WeakReference<Radio52968> activityRef;
        private final AudioItem trackItem;

        FileInfoCallback(Radio52968 activity, AudioItem item) {
            activityRef = new WeakReference(activity);
            this.trackItem = item;
        }

        public void onPreExecute() {
        }

        public void onInfoParsed(String title, String album, String artist, String year, String description) {
            Radio52968 activity = activityRef.get();
            if (activity != null) {
                activity.onTrackInfoLoaded(trackItem, null, artist, album, year);
            }
        }
    }

    /**
     * Posted when the progress dialog is prepared with no pending item. It closes the dialog and
     * shows the no_track_selected toast instead of starting a lookup.
     */
    static class MissingItemRunnable implements Runnable {
        private final WeakReference<Radio52968> activityRef;

        MissingItemRunnable(Radio52968 activity) {
            this.activityRef = new WeakReference(activity);
        }

        public void run() {
            Radio52968 activity = activityRef.get();
            if (activity != null) {
                activity.removeDialog(DIALOG_STREAM_INFO);
                String error = activity.getString(R.string.no_track_selected);
                Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Receives listener statistics for a live stream and forwards them with blank artist, album
     * and year. Like the other callbacks, it holds the activity weakly so a finished task cannot
     * keep a destroyed screen alive.
     */
    private static class StreamInfoCallback implements StreamInfoTask.Callback {
        private final WeakReference<Radio52968> activityRef;

        private final AudioItem trackItem;

        StreamInfoCallback(Radio52968 activity, AudioItem item) {
            this.activityRef = new WeakReference(activity);
            this.trackItem = item;
        }

        public void onPreExecute() {
        }

        public void onStatsParsed(ListenerStats stats) {
            Radio52968 activity = activityRef.get();
            if (activity != null) {
                activity.onTrackInfoLoaded(trackItem, stats, "", "", "");
            }
        }

        // A page without a readable status line has its address kept in lastBadHtml and is shown
        // with empty stats; no page at all (server down) gives the unable_to_get_track_info toast.
        public void onError(String html, int code) {
            Radio52968 activity = activityRef.get();
            if (activity != null) {
                activity.pendingTask = null;
                activity.pendingItem = null;
                if ((code == StreamInfoTask.ERROR_NOT_STATUS_PAGE) || (code == StreamInfoTask.ERROR_BAD_STATUS)) {
                    // Remembering the address means a later info request for the same stream skips
                    // the network task, because onPrepareDialog checks isNewBadHtml before
                    // starting StreamInfoTask.
                    activity.lastBadHtml = trackItem.uri;
                    activity.onTrackInfoLoaded(trackItem, ListenerStats.empty(), "", "", "");
                } else {
                    activity.removeDialog(DIALOG_STREAM_INFO);
                    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    // Receives the loaded track info and shows it on the UI thread.
    private void onTrackInfoLoaded(final AudioItem item, final ListenerStats stats,
            final String artist, final String album, final String year) {
        // Cleared at once on the calling thread, so cancelling the progress dialog after this
        // point finds no task to cancel.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_STREAM_INFO);
                    String shoutcast;
                    // No statistics when stats is null or is the same object that
                    // ListenerStats.empty() returns, since this is an identity comparison. The
                    // dialog then shows only the item's own title.
                    if ((stats == null) || (stats == ListenerStats.empty())) {
                        shoutcast = "";
                        trackTitle = item.title;
                    } else {
                        String br = System.getProperty("line.separator");
                        shoutcast = "";
                        String title = stats.getStreamTitle();
                        if (title.length() > 0) {
                            // The stream's current title goes under the item title after a blank
                            // line. For example, "Jazz" and "Live set" become "Jazz", two line
                            // separators, then "Live set".
                            trackTitle = item.title + br + br + stats.getStreamTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        int status;
                        // online is read as a flag, so any non-zero value shows the online status
                        // string.
                        if (stats.online != 0) {
                            status = R.string.metadata_status_online;
                        } else {
                            status = R.string.metadata_status_offline;
                        }
                        // The stats block has five lines in a fixed order: status, current and
                        // unique listeners, peak, maximum, and bitrate. They are joined with the
                        // platform line separator, and no separator follows the bitrate.
                        shoutcast += getString(status) + br;
                        shoutcast += getString(R.string.metadata_current_listeners,
                                stats.currentListeners, stats.uniqueListeners) + br;
                        shoutcast += getString(R.string.metadata_peak_listeners,
                                stats.peakListeners) + br;
                        shoutcast += getString(R.string.metadata_max_listeners,
                                stats.maxListeners) + br;
                        shoutcast += getString(R.string.metadata_bitrate,
                                stats.bitrate);
                    }

                    trackShoutcast = shoutcast;
                    // Artist, album and year are the file's tags; stream results pass them blank
                    // so their sections stay hidden.
                    trackArtist = artist;
                    trackAlbum = album;
                    trackYear = year;
                    trackDescription = item.description;
                    // The scroll offset is reset so a fresh result opens at the top. A dialog
                    // restored after recreation instead keeps the offset read in onCreate.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog reuses the dialog that onCreateDialog built. onPrepareDialog
                    // fills it from the fields set above each time it is shown.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument. Back or
     * an outside tap goes to cancelListener, so every way out of the dialog reaches one of the
     * two.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog d = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        d.show();
    }

    /**
     * The info lookup in flight and the item it belongs to. pendingItem is saved in
     * onSaveInstanceState so a recreated activity can run the lookup again. Each result path and
     * the progress dialog's cancel listener clear both.
     */
    TrackInfoTask pendingTask;
    AudioItem pendingItem;

    /**
     * Vertical scroll offset of the info dialog's ScrollView. It is captured on save, restored in
     * onCreate, and applied with a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Shows pause and hides play only when playing is true and the service holds this activity's
     * playlist. In every other case play is shown, so a list playing on another screen never looks
     * active here. Buttons are looked up on first use and then cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isCurrent = false;
        if (playing && isPlayingThisPlaylist()) {
            isCurrent = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Writes the mode in three places: this activity's list, the service's list when bound, and
     * the shared player preferences that getShuffleMode reads first. A toast appears only for a
     * non-empty message, so options-menu callers pass null to stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist current;
        if (audioService != null) {
            current = audioService.getPlaylist();
        } else {
            current = null;
        }

        if (current != null) {
            current.shuffleMode = mode;
        }

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Unlike shuffle, the service is told through setRepeatMode rather than by editing its list.
     * PlaylistManagerReceiver sets every newly loaded or expanded list back to OFF, so this choice
     * lasts until the next load.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Silent for null or empty text. The one toast object is created lazily and then has its text
     * replaced and is shown again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Brings the service's playlist in line with a newly loaded one.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing while unbound or when there is no new list.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist cur = audioService.getPlaylist();

            if (cur != null) {
                Playlist.reset();

                // The current index is carried over only when the service's copy is not the new
                // list itself.
                if (cur != newPlaylist) {
                    // If the service holds a list that does not match, the new list is not handed
                    // over at all. The service keeps playing what it has.
                    if (!cur.matches(newPlaylist)) {
                        return;
                    }

                    // The service's index is trusted only if its item is still the track being
                    // played. For example, index 3 survives if the service still plays item 3.
                    // Otherwise the playing item is looked up in the new list, first as an item
                    // and then by address.
                    int position = cur.currentIndex();

                    if ((position == -1) || !AudioItem.isSameTrack(cur.getItem(position), audioService.getCurrentItem())) {
                        // Fall back to the item the service is holding.
                        AudioItem audioItem = audioService.getCurrentItem();

                        if (audioItem != null) {
                            position = newPlaylist.indexOf(audioItem);

                            if (position == -1) {
                                position = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }

                    // An index of -1, or one the new list does not accept, leaves the new list's
                    // own current index unchanged.
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }

                // The service's player state is copied into the new list, so savePlaylistState
                // records what the service is actually doing.
                newPlaylist.playerState = audioService.getPlayerState();
            }

            // Every place that gives a playlist to the service also sets playerType to 3, and
            // setAutoStart(false) follows in most of them. Keep these together.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Handles the audio service's local broadcasts. It is registered in onStart and unregistered
     * in onStop, so updates arrive only while the screen is started. Every action is ignored
     * unless the service is playing this activity's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore broadcasts received when a different activity is being used for
            // playback.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev130378.app204275.broadcast.STATE_CHANGED".equals(action)) {
                String value = intent.getStringExtra("com.mivorio.dev130378.app204275.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app204275.extra.PLAYER_TYPE", 0);

                // valueOf throws if the extra is missing or is not a PlayerState name, so the
                // service must always send a valid state name with STATE_CHANGED.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(value);

                switch (state) {
                    // Stopped: the seek bar and time go back to zero, play is shown, and blinking
                    // stops with the time left visible. The status line is blanked unless it
                    // already shows "No track".
                    case Stopped:
                        if ((seekBar) == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if ((seekBar) != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (textBlinker != null) {
                            if (timeCurrentView != null) {
                                // Stop blinking current time text.
                                textBlinker.stop();
                                (timeCurrentView).setVisibility(View.VISIBLE);
                            }
                        }

                        if (((statusText != null) && (!statusText.equals(getString(R.string.no_track))))) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing: the title comes from the service and pause is shown before audio
                    // starts. The seek bar is reset only if it was looked up earlier.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }

                        updatePlayPauseButtons(true);

                        if (textBlinker != null) {
                            if (timeCurrentView != null) {
                                // Stop blinking current time text.
                                textBlinker.stop();
                                (timeCurrentView).setVisibility(View.VISIBLE);
                            }
                        }

                        if ((seekBar) != null) {
                            (seekBar).setProgress(0);
                        }

                        setTimeText("0:00");
                        break;

                    // Playing: refreshPlaybackUi shows the position and starts the one-second
                    // progress poll.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);

                        if (textBlinker != null) {
                            if (timeCurrentView != null) {
                                // Stop blinking current time text.
                                textBlinker.stop();
                                (timeCurrentView).setVisibility(View.VISIBLE);
                            }
                        }

                        break;

                    // Paused: play is shown again and the time text starts blinking until the next
                    // state stops it.
                    case Paused:
                        updatePlayPauseButtons(false);

                        // Blink current time text.
                        if (textBlinker != null) {
                            textBlinker.start();
                        }

                        break;

                    default:
                        break;
                }

                // Every state change redraws all rows so they reflect the new player state.
                // recyclerView is set in onCreate, before receivers are registered in onStart.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev130378.app204275.broadcast.POSITION_CHANGED".equals(action)) {
                // Both branches show the formatted position. The seek bar moves only if it was
                // looked up earlier.
                if ((seekBar) != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev130378.app204275.extra.SEEK_POSITION", 0);
                    (seekBar).setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("com.mivorio.dev130378.app204275.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev130378.app204275.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev130378.app204275.extra.NOW_PLAYING_TEXT");

                // Non-empty text is shown unless the player is stopped and the status line already
                // shows something other than "No track", in which case the line is blanked. Empty
                // or missing text becomes the no_track string.
                if ((text != null) && (text.length() != 0)) {
                    // If the service is stopped, but we are already displaying some
                    // other text in the status text area, use a blank string.
                    if (audioService != null) {
                        if (audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                            if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                } else {
                    // Use "No track" for displaying status text when there is no text.
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);
            } else if ("com.mivorio.dev130378.app204275.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev130378.app204275.broadcast.ERROR".equals(action)) {
                // Display playback errors to the user.
                String msg = intent.getStringExtra("com.mivorio.dev130378.app204275.extra.ERROR_MESSAGE");

                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the text still survives
     * recreation through onSaveInstanceState. The view is looked up lazily because onStop clears
     * the cached reference.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            (trackTitleView).setText(title);
        }
    }

    /**
     * The view is looked up on first use. The time text is left unchanged when the layout has no
     * time_current view.
     */
    private void setTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            (timeCurrentView).setText(time);
        }
    }

    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * A loaded cache is first reconciled with the files by the CacheStatusTask, which redraws the
     * rows itself. Any other cache change just redraws them.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.mivorio.dev130378.app204275.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                // Cancels the previous reconciliation before starting a new one, so two tasks
                // never update the same items at once.
                if (cacheTask != null) {
                    cacheTask.cancel(true);
                }
                cacheTask = new CacheStatusTask();
                // activity must be assigned before execute, because doInBackground reads it
                // straight away on the worker thread.
                cacheTask.activity = Radio52968.this;
                cacheTask.execute();
            } else if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Reacts to the playlist manager. A loaded list replaces the current one and is saved back. A
     * failed load starts expansion from the resource arrays. An expanded list replaces the current
     * one and stops the refresh spinner. Of the error statuses, only an expansion error changes
     * anything here.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev130378.app204275.Radio52968.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // sync is decided against the list held before the replacement below. It asks
                // whether the service had no list or was playing the old copy of this one.
                boolean sync = false;

                if (audioService != null) {
                    Playlist current = audioService.getPlaylist();

                    // Only sync when the service has no playlist or already has this one.
                    if ((current == null) || current.matches(playlist)) {
                        sync = true;
                    }
                }

                // Repeat is forced OFF for each newly loaded list, while shuffle is taken from the
                // saved preference or the current modes.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The loaded list is handed over through the manager's static slot, not through
                // the broadcast intent.
                Playlist current = Radio52968_PlaylistManager.getCurrentPlaylist();

                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // If service already exists, sync the playlists.
                    syncServicePlaylist(playlist);

                    setupPlaylistView();
                    savePlaylist();

                    // When sync was decided above, the list is handed to the service here even if
                    // syncServicePlaylist returned early without doing so.
                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    if ((audioService != null)) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                                if (textBlinker != null) {
                                    textBlinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app204275.Radio52968.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or unusable saved list is rebuilt from resources. The result arrives
                // later as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app204275.Radio52968.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED, except the list is not saved here, because
                // expandPlaylist asks the manager to save after expanding. The refresh spinner is
                // then stopped.
                boolean sync = false;

                if (audioService != null) {
                    Playlist current = audioService.getPlaylist();

                    if ((current == null) || current.matches(playlist)) {
                        sync = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist current = Radio52968_PlaylistManager.getCurrentPlaylist();

                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // If service already exists, sync the playlists.
                    syncServicePlaylist(playlist);

                    setupPlaylistView();

                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAction();
            } else if ("com.mivorio.dev130378.app204275.Radio52968.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // do nothing, yet
            } else if ("com.mivorio.dev130378.app204275.Radio52968.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusId = intent.getStringExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.STATUS");

                if (statusId != null) {
                    // valueOf throws if the status extra is not a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusId);

                    switch (status) {
                        // Only an expansion error stops the refresh spinner. Load and save errors
                        // have no effect here.
                        case ERROR_EXPANDING:
                            stopRefreshAction();
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered for the ringtone service's success and error broadcasts. Both branches are empty,
     * so the result has no visible effect on this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev130378.app204275.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Add any custom processing here, if you want.
            } else if ("com.mivorio.dev130378.app204275.SetRingtoneService.ERROR".equals(action)) {
                // Add any custom processing here, if you want.
            }
        }
    }

    /**
     * Runs when the bind completes. It stores the service, refreshes the controls, restarts
     * blinking if this list is paused, then reconciles playlists and finally carries out any
     * pending auto-play request.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        public final void onServiceConnected(ComponentName svc, IBinder binder) {
            // audioService can still come out null here, which the null checks below allow for.
            ServiceBinder b = (ServiceBinder) binder;
            audioService = (AudioService) b.serviceReference.get();

            serviceBound = true;

            // Update play button, text, etc. and start blinking the time text
            // if playback is paused.
            refreshPlaybackUi();

            if (audioService != null &&
                    isPlayingThisPlaylist() &&
                    (audioService.getPlayerState() == AudioService.PlayerState.Paused)) {
                if (textBlinker != null) {
                    textBlinker.start();
                }
            }

            // New service connected - sync against this playlist.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist current = audioService.getPlaylist();

                    // A missing or empty service list is replaced with this one, and auto-start is
                    // turned off so handing over the list does not start playback.
                    if ((current == null) || (current.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                    } else {
                        // If the service already holds this playlist, use its copy and
                        // refresh the list.
                        if (playlist.matches(current)) {
                            // Adopts the service's instance so this screen and the adapter see the
                            // same object the service is moving through.
                            playlist = current;
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(current);
                            }
                        }
                    }

                    // An explicit track index takes precedence over the generic pending flag. Both
                    // are cleared after one use, so a later reconnect does not play again.
                    if (autoPlayTrack >= 0) {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrackAt(0);
                        autoPlayPending = false;
                    }
                }
            }
        }

        public final void onServiceDisconnected(ComponentName svc) {
            // Only the flag is cleared. The service reference is kept until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect, selects "audio_cache.dat" as the cache store and merges the per-screen file
     * "Radio52968_cache.dat" into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName svc, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            cacheService = (AudioCacheService) b.serviceReference.get();

            cacheBound = true;

            cacheService.selectFile("audio_cache.dat");

            cacheService.mergeAndDelete("Radio52968_cache.dat");
        }

        public void onServiceDisconnected(ComponentName svc) {
            cacheBound = false;
            // Drops the session reference along with the bound flag when the cache service goes
            // away.
            cacheStatus = null;
        }
    };

    private ServiceSession cacheStatus;

    // Blinks the current time text while playback is paused.
    private BlinkTimer textBlinker = new BlinkTimer(new Runnable() {

        public void run() {
            if (timeCurrentView != null) {
                TextView v = timeCurrentView;

                // Alternates between visible and invisible on each tick. The Stopped, Preparing
                // and Playing branches force the text visible again after stopping the timer.
                if (titleBlinkOn) {
                    (v).setVisibility(View.VISIBLE);
                } else {
                    (v).setVisibility(View.INVISIBLE);
                }

                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Polls the service for the position and reposts itself every 1000 ms while the service
     * reports it is playing, so the poll stops on its own after a pause or stop. onStop removes
     * any pending post from both views.
     */
    private Runnable progressUpdater = new Runnable() {

        public final void run() {
            if (audioService != null) {
                if ((seekBar) != null) {
                    int position = audioService.getPosition();

                    // -1 means the service has no position, and the time then shows "0:00".
                    if (position != -1) {
                        (seekBar).setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        (seekBar).setProgress(position);
                        setTimeText("0:00");
                    }

                    // If still playing, update the position again in a second.
                    if (audioService.isPlaying()) {
                        (seekBar).postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }

                    // If still playing, update the position again in a second.
                    if (audioService.isPlaying()) {
                        (timeCurrentView).postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Uses a named preferences file rather than getPreferences, so the shuffle and repeat settings
     * are stored under that name instead of in this activity's own preferences file.
     */
    private SharedPreferences getPlayerPrefs() {
        int mode = Context.MODE_PRIVATE;
        return getSharedPreferences("com.mivorio.dev130378.app204275.AudioActivity", mode);
    }

    /**
     * The list is put into the manager's static slot before the service starts, because the intent
     * carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app204275.Radio52968.PlaylistManager.action.SAVE", null, this,
                Radio52968_PlaylistManager.class);

        String filename = "Radio52968_playlist.json";
        intent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.FILENAME", filename);
        Radio52968_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Lookup order: the saved PLAYLIST_MODE preference, then this list's mode, then the service's
     * mode, then SEQUENTIAL. valueOf throws if the stored text is not a ShuffleMode constant name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getPlayerPrefs().contains("PLAYLIST_MODE") ? Playlist.ShuffleMode.valueOf(getPlayerPrefs().getString("PLAYLIST_MODE", null)) : null;

        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            } else if (audioService != null) {
                return audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row in this activity's own preferences, using 0 when no row
     * is fully visible. The list's player state and current index are stored too.
     * setupPlaylistView reads listIndex back to scroll there.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = -1;
            if (layoutManager != null) {
                listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
                if (listIndex == RecyclerView.NO_POSITION) {
                    listIndex = 0;
                }
            }

            SharedPreferences.Editor editor = null;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Builds a playlist with the fixed key, automatic expansion, the current shuffle mode and
     * repeat OFF, and puts it in the manager's static slot. It then asks the manager to fill it
     * from four resource arrays and save it. The result returns as PLAYLIST_EXPANDED or an ERROR
     * broadcast, and the refresh spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app204275.Radio52968.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio52968_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);
        // Same key as the list onCreate builds directly, so both ways of building produce a list
        // under the same key.
        builder.playlistKey = "Radio52968/radio_playlist_204275_130378_52968";
        builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClass = this.getClass().getName();
        Playlist playlist = builder.build();

        Radio52968_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.FILES_RES_ID", R.array.Radio52968_track_files);
        intent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio52968_track_titles);
        intent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio52968_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio52968_track_types);

        String filename = "Radio52968_playlist.json";
        intent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAction();
    }

    /**
     * True whenever the service is bound and its list matches this one, even if playback is
     * stopped or paused. Broadcast handling, prev and next, and the button states use it to ignore
     * a list playing on another screen.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null
               && playlist != null
               && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Moves the current index, hands this list to the service with auto-start off, and sends the
     * play action with TRACK_INDEX. Nothing is sent before the service is bound or when the
     * adapter has no item at id. trackTitleView is cleared so the next refreshPlaybackUi looks the
     * view up again and writes the new title.
     */
    private void playTrackAt(int id) {
        if (playlist != null) {
            playlist.setCurrentIndex(id);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) ((AudioListAdapter) adapter).getItem(id) : null;

        if (item != null) {
            if (audioService != null) {
                // audioService already initialized
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);

                Intent svcIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                svcIntent.putExtra("com.mivorio.dev130378.app204275.extra.TRACK_INDEX", id);
                startService(svcIntent);

                trackTitleView = null;

                // If the connection dropped, the play intent is also used to bind again.
                // onServiceConnected then refreshes the controls.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(svcIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Before API 23 (M) there is no runtime check for changing system settings, so the permission
     * counts as held.
     */
    private boolean canWriteSettings() {
        boolean granted = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            granted = Settings.System.canWrite(this);
        }

        return granted;
    }

    /**
     * Stores the request, then asks through the app dialog. OK opens the system write-settings
     * screen for this package with request code 50. onActivityResult checks again and continues in
     * saveToMedia with the stored code and index. Cancel or the negative button resets both fields
     * to -1.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        permissionRequestCode = requestCode;
        pendingMediaType = index;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    default:
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        pendingMediaType = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev130378.app204275"));
                        startActivityForResult(intent, 50);
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingMediaType = -1;
            } };

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, listener, cancel);
    }

    // Sets an item to be used as a ringtone, alarm, or notification sound.
    private void setAsRingtone(int itemIndex, int type) {
        // Checks in order: external storage mounted, a playlist present, a valid index, not a live
        // stream, and a phone radio when setting a ringtone. Each failed check shows its own
        // toast. Passing all of them starts SetRingtoneService with the item, the playlist folder
        // and the type, and the outcome comes back to SetRingtoneReceiver.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem trackItem = null;

                if (playlist.isValidIndex(itemIndex)) {
                    trackItem = playlist.getItem(itemIndex);
                }

                if (trackItem != null) {
                    if (trackItem.type.isLive()) {
                        String typeName = getMediaTypeName(type);

                        String message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast t = Toast.makeText(this, message, Toast.LENGTH_LONG);
                        t.show();
                    } else if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast t = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                        t.show();
                    } else {
                        // Start service to set ringtone, alarm, or notification sound.
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.mivorio.dev130378.app204275.SetRingtoneService.AUDIO_ITEM", trackItem);
                        intent.putExtra("com.mivorio.dev130378.app204275.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev130378.app204275.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                } else {
                    Toast t = Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG);
                    t.show();
                }
            } else {
                Toast t = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                t.show();
            }
        } else {
            String typeName = getMediaTypeName(type);

            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast t = Toast.makeText(this, message, Toast.LENGTH_LONG);
            t.show();
        }
    }

    /**
     * Only the three RingtoneManager types used here are accepted. Any other value throws
     * IllegalArgumentException.
     */
    private String getMediaTypeName(int type) {
        int resId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * A phone is assumed when no TelephonyManager is available. Only PHONE_TYPE_NONE, as on a
     * device without a cellular radio, counts as no phone.
     */
    private boolean hasPhoneService() {
        boolean hasPhone = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if (manager != null) {
            int phoneType = manager.getPhoneType();
            hasPhone = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }

        return hasPhone;
    }

    /**
     * Returns "radio_event", the lower-cased literal followed by a suffix.
     */
    private static String getEventName() {
        return ("Radio".toLowerCase() + "_event");
    }

    /**
     * Expands the refresh item's action view if the menu exists. Otherwise the request is
     * remembered in progressPending until onCreateOptionsMenu finds the item.
     */
    private void startRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void stopRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressPending = false;
    }

    /**
     * Acts only when the service is bound and holds this list. It writes the title only when the
     * title view has not been looked up yet, shows the position or "0:00", starts the one-second
     * poll while playing, and sets the buttons from isPlaying.
     */
    private void refreshPlaybackUi() {
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                boolean hasTrack = audioService.hasTrack();

                if (hasTrack) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getCurrentTitle());
                    }

                    int position = audioService.getPosition();
                    setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");

                    if (audioService.isPlaying() && (timeCurrentView != null)) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    setTimeText("0:00");
                }

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its list. It then scrolls to
     * the saved row and handles auto-play. Does nothing before onCreate has set up the
     * RecyclerView.
     */
    private void setupPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_radio52968));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        int listIndex = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            // Restore previous scroll position, or default to 0.
            listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play starts only if the service is stopped, or paused while holding a different
        // list, so a paused track of this list is never restarted. The request is used up even
        // when neither case holds.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean sameTrack = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !sameTrack)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean sameTrack = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !sameTrack)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Handles the transport buttons and the shuffle and repeat indicators. Play, pause and stop
     * act only once the service is bound.
     */
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands this list to the service first, so pressing play here
                    // takes over from a list playing on another screen.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent svcIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());

                    // The current index is sent as TRACK_INDEX, narrowed to an int. It is 0 when
                    // there is no playlist.
                    long id2 = 0;

                    if (playlist != null) {
                        id2 = playlist.currentIndex();
                    }

                    svcIntent.putExtra("com.mivorio.dev130378.app204275.extra.TRACK_INDEX", (int) id2);
                    svcIntent.putExtra("com.mivorio.dev130378.app204275.extra.PLAYER_TYPE", 3);

                    startService(svcIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent svcIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());

                    startService(svcIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent svcIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());

                    startService(svcIntent);
                }
            } else if (id == R.id.prev) {
                // When the service is playing another list, prev and next only move this list's
                // selection and redraw the rows. The service is not contacted.
                if (isPlayingThisPlaylist()) {
                    Intent svcIntent = new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass());

                    startService(svcIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast t = Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG);
                        t.show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent svcIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());

                    startService(svcIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast t = Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG);
                        t.show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the value
                // getShuffleMode resolves.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. It reads
                // this list's mode and treats a missing list as OFF.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Each row menu item carries the playlist index as its item id and the action as its group id.
     * onTrackMenu adds groups 1–4 and 6. Groups 11–19 are the cache and playback actions. The
     * method returns true for every group it handles.
     */
    @SuppressWarnings("boxing")
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean menuComplete = true;

        // All context items have an index associated with them.
        int index = item.getItemId();
        // An item without a row index is passed to the base class.
        if (index == AdapterView.INVALID_POSITION) {
            menuComplete = super.onContextItemSelected(item);
        } else {
            switch (item.getGroupId()) {
                case 6: {
                    // Track info.
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);

                        if (track != null) {
                            // Live and file tracks take the same path here. onPrepareDialog
                            // chooses the lookup task from the item's type when the progress
                            // dialog is prepared.
                            if (track.type.isLive()) {
                                pendingItem = track;
                                showDialog(DIALOG_STREAM_INFO);
                            } else {
                                pendingItem = track;
                                showDialog(DIALOG_STREAM_INFO);
                            }
                        }
                    }
                    break;
                }

                case 11: {
                    // Download and play in the background.
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);

                        if ((item2 != null) && item2.isCacheable() && !item2.type.isLive()) {
                            // A fresh request code keeps this PendingIntent separate from earlier
                            // ones, because Android reuses an existing PendingIntent when the code
                            // and intent are equal.
                            int svcCode = RequestCodes.next();
                            Playlist playlist = this.playlist;
                            String trackTitle = item2.title;

                            // This play intent is not sent now. It is wrapped below and handed to
                            // the cache service as the auto-play intent for the download.
                            Intent svcIntent = new Intent("com.mivorio.dev130378.app204275.audio.action.PLAY",
                                    null, this, AudioService.class);

                            svcIntent.putExtra("com.mivorio.dev130378.app204275.extra.TRACK_INDEX", index);
                            svcIntent.putExtra("com.mivorio.dev130378.app204275.extra.PLAYER_TYPE", 3);

                            if (playlist != null) {
                                svcIntent.putExtra("com.mivorio.dev130378.app204275.extra.PLAYLIST_ID",
                                        playlist.id);
                            }

                            svcIntent.putExtra("com.mivorio.dev130378.app204275.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio52968_PlaylistManager.getActionPrefix());

                            if ((trackTitle != null) && !trackTitle.isEmpty()) {
                                svcIntent.putExtra("com.mivorio.dev130378.app204275.extra.TITLE", trackTitle);
                            }

                            // Lets the service load the playlist again when needed.
                            Intent serviceLauncherIntent =
                                    Radio52968_PlaylistManager.createLoadIntent(this,
                                            "Radio52968_playlist.json");

                            svcIntent.putExtra("com.mivorio.dev130378.app204275.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), serviceLauncherIntent, 0));

                            // Flags are 0, so an existing PendingIntent with the same code and
                            // intent would be returned as is. The new code from RequestCodes.next
                            // avoids that.
                            PendingIntent pendingIntent = PendingIntent.getService(this, svcCode, svcIntent, 0);
                            if (pendingIntent != null) {
                                // When bound, the download is started through the service object.
                                // When unbound, the same request is sent as an intent, which also
                                // starts the cache service.
                                if (cacheService != null) {
                                    cacheService.download(item2.uri, false,
                                            true, pendingIntent);
                                } else {
                                    Intent dIntent = new Intent("com.mivorio.dev130378.app204275.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);

                                    dIntent.putExtra("com.mivorio.dev130378.app204275.extra.FROM_URI", item2.uri);
                                    dIntent.putExtra("com.mivorio.dev130378.app204275.extra.AUTOPLAY", true);
                                    dIntent.putExtra("com.mivorio.dev130378.app204275.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(dIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast t = Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG);
                                t.show();
                            }
                        }
                    }

                    menuComplete = true;
                    break;
                }

                case 12: {
                    // Download in the background.
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(index);

                        // Download without playing. Live and non-cacheable items are skipped
                        // without any message.
                        if ((playlistItem != null) && playlistItem.isCacheable() && !playlistItem.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.enqueueDownload(playlistItem.uri);
                            } else {
                                Intent dIntent = new Intent("com.mivorio.dev130378.app204275.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                dIntent.putExtra("com.mivorio.dev130378.app204275.extra.FROM_URI", playlistItem.uri);
                                dIntent.putExtra("com.mivorio.dev130378.app204275.extra.AUTOPLAY", false);

                                startService(dIntent);
                            }
                        }
                    }

                    menuComplete = true;
                    break;
                }

                // Cancelling needs the bound service. With no cache connection the item is left
                // unchanged.
                case 13: {
                    // Cancel download.
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem cancellableTrackItem = playlist.getItem(index);
                        if (cancellableTrackItem != null) {
                            cacheService.cancelDownload(cancellableTrackItem.uri);
                        }
                    }

                    menuComplete = true;
                    break;
                }

                case 19: {
                    // Delete cached file.
                    if (playlist != null) {
                        AudioItem deletableTrackItem = playlist.getItem(index);

                        if (deletableTrackItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(deletableTrackItem.uri);
                            } else {
                                Intent dIntent = new Intent("com.mivorio.dev130378.app204275.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);

                                dIntent.putExtra("com.mivorio.dev130378.app204275.extra.FROM_URI", deletableTrackItem.uri);

                                startService(dIntent);
                            }
                        }
                    }

                    menuComplete = true;
                    break;
                }

                // Groups 14 and 15 both play the row through playTrackAt.
                case 14:
                case 15:
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    menuComplete = true;
                    break;

                // Pause and stop act only when the service plays this list and the row is its
                // current track. Any other row is ignored.
                case 16: {
                    // Pause the current track.
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.matches(audioService.getPlaylist())
                            && (playlist.currentIndex() == index)
                        ) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent svcIntent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());

                            startService(svcIntent);
                        }
                    }

                    menuComplete = true;
                    break;
                }

                case 17: {
                    // Stop the current track.
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.matches(audioService.getPlaylist())
                            && (playlist.currentIndex() == index)
                        ) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent svcIntent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());

                            startService(svcIntent);
                        }
                    }

                    menuComplete = true;
                    break;
                }

                // For the current track of this list, playback is rewound through resetPlayback
                // and the cached progress for the row's address is set to 0. For any other row
                // only the cached progress is reset, and only while bound. Rows are redrawn when
                // either happened.
                case 18: {
                    boolean listChanged = false;

                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.matches(audioService.getPlaylist())
                            && (playlist.currentIndex() == index)
                        ) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.resetPlayback();

                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUri(index), 0);
                            }

                            listChanged = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(index), 0);
                            listChanged = true;
                        }

                        if (listChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    menuComplete = true;
                    break;
                }

                // Two prompts may come first: the write-settings permission on API 23+ through
                // onActivityResult, then the storage permission inside saveToMedia.
                case 1:
                    if (showRingtoneMenu) {
                        if (canWriteSettings()) {
                            saveToMedia(REQUEST_SET_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_RINGTONE, index);
                        }
                    }

                    menuComplete = true;
                    break;

                case 2:
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            saveToMedia(REQUEST_SET_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, index);
                        }
                    }
                    menuComplete = true;
                    break;

                case 3:
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            saveToMedia(REQUEST_SET_ALARM, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_ALARM, index);
                        }
                    }
                    menuComplete = true;
                    break;

                case 4: {
                    if (showShareMenu) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(index);
                            if (item2 != null) {
                                String body = describeTrack(item2);

                                // describeTrack returns "" for an item with neither title nor
                                // address, and the app name stands in then.
                                if (body.length() == 0) {
                                    body = getString(R.string.listening_to,
                                            AppTheme.getAppName(this, appNameRes));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, body);
                            } else {
                                Toast t = Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG);
                                t.show();
                            }
                        } else {
                            Toast t = Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG);
                            t.show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    menuComplete = true;
                    break;
                }

                default:
                    menuComplete = super.onContextItemSelected(item);
                    break;
            }
        }

        return menuComplete;
    }

    /**
     * Sets up the views and buttons and restores the saved state, then obtains the playlist in one
     * of three ways. It may start a load through the manager, build the list directly from
     * resources, or wait for a load or expansion already in progress. The volume keys, ad, display
     * rotation and colours are set last.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio52968_activity_title);

        // The controls stub is inflated with radio_controls. setInflatedId(-1) leaves the inflated
        // root with the id from its layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View mediaRouteButton = stub.inflate();

            if (mediaRouteButton == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }

        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = AppTheme.getAccentColor(this);
        }

        boolean waitingForAction = false;

        // Restore state after a configuration change.
        if (icicle != null) {
            // The flags and track info fields are read back from the keys onSaveInstanceState
            // writes. A dialog that was open or a lookup that was pending sets waitingForAction.
            showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
            waitingForAction = showingTrackInfo;
            // The key "LastBad7Html" must match the one written in onSaveInstanceState.
            lastBadHtml = icicle.getString("LastBad7Html");
            pendingItem = icicle.getParcelable("GettingTrackInfo");

            if (pendingItem != null) {
                waitingForAction = true;
            }

            trackTitle = icicle.getString("TrackInfoTitle");
            trackAlbum = icicle.getString("TrackInfoAlbum");
            trackArtist = icicle.getString("TrackInfoArtist");
            trackYear = icicle.getString("TrackInfoYear");
            trackShoutcast = icicle.getString("TrackInfoShoutcast");
            trackDescription = icicle.getString("TrackInfoDescription");
            trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);

            statusText = icicle.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = icicle.getBoolean("StartProgressWhenActionReady");
            refreshPending = icicle.getBoolean("NeedRefreshAction");
            playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
        }

        Intent aurora_intent = getIntent();
        if (aurora_intent != null) {
            // The index of a track to start on launch, or -1 when absent. It is used once the
            // service and playlist are both ready.
            autoPlayTrack = aurora_intent.getIntExtra("AutoPlayTrack", -1);
            aurora_intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // A new load or build happens only when the manager is not already loading. If it is
        // loading, this instance relies on that load's broadcasts.
        if (!Radio52968_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Radio52968_track_types, R.array.Radio52968_track_files);

            if (playlistExpandable) {
                refreshPending = true;
                // 86400000 ms is 24 hours. When the info dialog was open or a lookup was pending,
                // 0 is passed instead.
                long maxAge = 86400000;

                if (showingTrackInfo || waitingForAction) {
                    maxAge = 0;
                }

                // If the load fails, the playlist is expanded again.
                loadPlaylistWithMaxAge(maxAge);
            } else {
                // Lists that need no expansion are built synchronously from the four resource
                // arrays and shown at once, with no manager round trip.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.playlistKey = "Radio52968/radio_playlist_204275_130378_52968";

                Playlist.Builder expander2 = builder.setExpansionFromResources(this,
                        R.array.Radio52968_track_files, R.array.Radio52968_track_titles,
                        R.array.Radio52968_track_descriptions, R.array.Radio52968_track_types);

                expander2.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                expander2.shuffleMode = getShuffleMode();
                expander2.repeatMode = Playlist.RepeatMode.OFF;
                expander2.ownerClass = this.getClass().getName();
                playlist = expander2.build();
                setupPlaylistView();
            }
        } else {
            // While the manager is busy, only a fresh launch recomputes expandability. A recreated
            // activity keeps the restored flags.
            if (icicle == null) {
                playlistExpandable = Playlist.isExpandable(
                        this, R.array.Radio52968_track_types, R.array.Radio52968_track_files);
                refreshPending = playlistExpandable;
            }

            if (Radio52968_PlaylistManager.isExpanding(this)) {
                startRefreshAction();
            }
        }

        // Force media controls to volume controls.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) this.getSystemService(WINDOW_SERVICE);
        Display hDisplay = wm.getDefaultDisplay();
        if (hDisplay != null) {
            // Only the rotation at creation is recorded. Nothing here updates it later.
            displayRotation = hDisplay.getRotation();
        }

        // -1 asks applyThemeColors to take the text colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * A colour other than -1 becomes the text colour. -1 means the colour is read from the toolbar
     * theme, if one is set. The icon colour becomes the theme's tint, with the text colour as its
     * fallback. The play, pause and stop icons and both text views are then tinted with the text
     * colour.
     */
    private void applyThemeColors(int color) {
        if (color != -1) {
            toolbarTextColor = color;
        } else {
            // Get the default text color from the toolbar theme, if any.
            int toolbarThemeId = -1;
            toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

            // A resource id of 0 means the theme sets no toolbar theme, so the existing colours
            // are kept.
            if (toolbarThemeId != 0) {
                Context themedContext = ThemeUtils.createThemedContext(this, toolbarThemeId);
                toolbarTextColor = ThemeUtils.getTextColor(themedContext);
            }
        }

        toolbarIconColor = toolbarTextColor;

        // Get the themed icon color for the toolbar.
        int toolbarThemeId = -1;
        toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            Context themedContext = ThemeUtils.createThemedContext(this, toolbarThemeId);
            toolbarIconColor = ThemeUtils.getTintColor(themedContext, toolbarTextColor);
        }

        ImageView svw;
        svw = (ImageView) findViewById(R.id.play);
        if (svw != null) {
            svw.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        svw = (ImageView) findViewById(R.id.pause);
        if (svw != null) {
            svw.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tvw = (TextView) findViewById(R.id.track_title);
        if (tvw != null) {
            tvw.setTextColor(toolbarTextColor);
        }

        tvw = (TextView) findViewById(R.id.time_current);
        if (tvw != null) {
            tvw.setTextColor(toolbarTextColor);
        }

        svw = (ImageView) findViewById(R.id.stop);
        if (svw != null) {
            svw.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio52968_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Asks the shared checker whether the parent screen can be reached, using the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Negative positions, such as a missing adapter position, are ignored. Any other position
     * starts that track.
     */
    @Override
    public void onTrackClick(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row's context menu. The header and the info entry appear only when the index is
     * valid and the item exists. Every entry uses the row index as its item id so
     * onContextItemSelected can find the track again.
     */
    @Override
    public void onTrackMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);

                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry appears only on devices with a phone radio, matching the
                // check in setAsRingtone.
                if (showRingtoneMenu && hasPhoneService()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }

                if (showNotificationMenu) {
                    menu.add(2, index, 0,
                            R.string.audio_context_menu_notification_sound);
                }

                if (showAlarmMenu) {
                    menu.add(3, index, 0,
                            R.string.audio_context_menu_alarm_sound);
                }

                if (showShareMenu) {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }

                // Download, cancel, delete and playback entries are added by the cache service,
                // only for cacheable non-live tracks while bound. It is also told whether this row
                // is the track now playing.
                if (item != null && item.isCacheable() && !item.type.isLive() && cacheService != null) {
                    cacheService.addMenuItems(menu, index, item, audioService, isPlayingThisPlaylist() && playlist.currentIndex() == index);
                }
            }
        }
    }

    /**
     * Code 50 returns from the write-settings screen. The permission is checked again rather than
     * read from resultCode. If it is granted and a request is pending, saveToMedia continues.
     * Otherwise the pending fields are cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingMediaType != -1) {
                    saveToMedia(permissionRequestCode, pendingMediaType);
                }
            } else {
                permissionRequestCode = -1;
                pendingMediaType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * -1 means no pending request. Together the two fields carry the chosen action and row across
     * the app dialog, the system prompts and their callbacks.
     */
    private int permissionRequestCode = -1;
    private int pendingMediaType = -1;

    /**
     * Uses the row stored by saveToMedia. A denial or an empty result array does nothing. The
     * pending fields are cleared after every code, including those passed on to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] results) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingMediaType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_SET_NOTIFICATION:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingMediaType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_SET_ALARM:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingMediaType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, results);
                break;
        }

        permissionRequestCode = -1;
        pendingMediaType = -1;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The track info dialog is built once and refilled in onPrepareDialog. The progress dialog
     * cancels the running lookup when dismissed with back.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            // Clearing the flag on OK or cancel keeps a later recreation from
                            // opening the dialog again.
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            } })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            } })
                        .create();

            case DIALOG_STREAM_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);

                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    // The dialog is removed only when a task is running. The lookup is cancelled
                    // and both pending fields are cleared.
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_STREAM_INFO);
                        }
                    }
                });

                return progress;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Runs before each showing. For track info, the title falls back to track_has_no_title, and
     * the artist, album, year, stream stats and description sections each appear only when their
     * field is non-empty. For the progress dialog, preparing it is what starts the lookup for
     * pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Nothing is filled when the dialog is prepared without content, for example after
                // OK cleared the flag.
                if (!showingTrackInfo || (trackInfoView == null)) {
                    return;
                }

                TextView txtView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (txtView != null) {
                    String name = null;

                    // A null or empty title shows the track_has_no_title string instead.
                    if ((trackTitle != null) && (trackTitle.length() > 0)) {
                        name = trackTitle;
                    } else {
                        name = getString(R.string.track_has_no_title);
                    }

                    txtView.setText(name);
                }

                View headingView = null;
                View lineView = null;

                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                txtView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Each section shows or hides its heading, divider and text together. Stream
                // results pass blank tags, so for them only the title, stats and description can
                // appear.
                if (((trackArtist != null)) && (trackArtist.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (txtView != null) {
                        txtView.setText(trackArtist);
                        txtView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (txtView != null) {
                        txtView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                txtView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (txtView != null) {
                        txtView.setText(trackAlbum);
                        txtView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (txtView != null) {
                        txtView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                txtView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if ((trackYear != null) && (trackYear.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (txtView != null) {
                        txtView.setText(trackYear);
                        txtView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (txtView != null) {
                        txtView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                txtView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (!((trackShoutcast == null)) && (trackShoutcast.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (txtView != null) {
                        txtView.setText(trackShoutcast);
                        txtView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (txtView != null) {
                        txtView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                txtView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (!((trackDescription == null)) && (trackDescription.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (txtView != null) {
                        txtView.setText(trackDescription);
                        txtView.setVisibility(View.VISIBLE);

                        final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scroller != null) {
                            // The scroll is posted so it runs after layout, when the description
                            // text has a height to scroll within.
                            scroller.post(new Runnable() {

                                public void run() {
                                    scroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (txtView != null) {
                        txtView.setVisibility(View.GONE);
                    }
                }

                break;

            // Live items fetch stream stats, unless their address failed before, in which case
            // they go straight to empty stats. Assets are opened under the playlist folder. Other
            // files use HtmlFetchTask. File results arrive through FileInfoCallback.
            case DIALOG_STREAM_INFO:
                AudioItem item = pendingItem;

                if (item != null) {
                    if (item.type.isLive()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask.Callback callback = new StreamInfoCallback(this, item);

                            StreamInfoTask task = new StreamInfoTask(callback);
                            pendingTask = task;
                            task.execute(item.uri);
                        } else {
                            onTrackInfoLoaded(item, ListenerStats.empty(), "", "", "");
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoTask.Callback callback = new FileInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            pendingTask = task;

                            try {
                                String assetPath = item.uri;
                                String folder = playlist.folder;
                                // For example, folder "music" and uri "a.mp3" open "music/a.mp3".
                                // A null or empty folder opens the uri as given.
                                if (folder != null && !"".equals(folder)) {
                                    assetPath = folder + "/" + assetPath;
                                }

                                AssetFileDescriptor fd = getAssets().openFd(assetPath);

                                task.execute(fd);
                            } catch (IOException e) {
                                // On failure the pending state is cleared and the dialog is closed
                                // with a toast on the handler.
                                e.printStackTrace();

                                pendingTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new AssetFailureRunnable(this, item));
                                }
                            }
                        } else {
                            HtmlFetchTask task = new HtmlFetchTask(callback);
                            pendingTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else if (handler != null) {
                    handler.post(new MissingItemRunnable(this));
                }
        }
    }

    /**
     * Inflates the radio menu. The share action is shown always with its icon, or removed when the
     * flag is off. The refresh item is kept only when refreshPending is set, and a spinner
     * requested earlier is started now. The 3-argument base method finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        int menuResId = R.menu.radio_list_options_menu;

        inflater.inflate(menuResId, menu);

        if (showShareAction) {
            int i = R.id.share;
            MenuItem item = menu.findItem(i);

            if (item != null) {
                int flags = MenuItem.SHOW_AS_ACTION_ALWAYS;

                item.setShowAsAction(flags);

                if (item != null) {
                    flags = MenuItem.SHOW_AS_ACTION_ALWAYS;

                    item.setShowAsAction(flags);

                    int icon = R.drawable.ic_share_black_24dp;

                    item.setIcon(icon);
                }
            }
        } else {
            int i = R.id.share;
            menu.removeItem(i);
        }

        if (refreshPending) {
            int svcId = R.id.refresh;

            refreshMenuItem = menu.findItem(svcId);

            if (progressPending) {
                startRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);

    }

    /**
     * Cancels a running info lookup, stops the blinker and drops the service reference before the
     * base class tears down.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        if (textBlinker != null) {
            textBlinker.stop();
        }
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu. Any case that leaves menuComplete false is passed on to the base
     * class afterwards. That includes both shuffle items, repeat items while there is no playlist,
     * and unknown ids.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean menuComplete = true;

        switch (id) {
            // Refresh saves the scroll row first, then rebuilds the list from resources through
            // the manager.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent svcIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());


                    startService(svcIntent);
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    menuComplete = false;
                    break;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    menuComplete = false;
                    break;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    menuComplete = false;
                    break;
                }
                break;

            // The shuffle items also fall through to the base class because menuComplete is set to
            // false.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                menuComplete = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                menuComplete = false;
                break;

            case R.id.share:
                String customShareMessage = "";

                // The service's current track is used even when it belongs to another screen's
                // list. Its title and address are joined with a space, and the no_track string is
                // never shared as a title.
                if ((audioService != null) && audioService.hasTrack()) {
                    String trackName = audioService.getCurrentTitle();

                    if ((trackName != null) && (trackName.length() > 0)
                            && !trackName.equals(getString(R.string.no_track))) {
                        customShareMessage = getString(R.string.listening_to, trackName);
                    }

                    AudioItem trackItem = audioService.getCurrentItem();

                    if ((trackItem != null) && trackItem.hasUri()) {
                        if (customShareMessage.length() > 0) {
                            customShareMessage += " ";
                        }

                        customShareMessage += trackItem.uri;
                    }
                } else if ((playlist != null) && (playlist.currentIndex() != -1)) {
                    // With no track in the service, this list's current item is described instead.
                    customShareMessage = describeTrack(playlist.getCurrent());
                }

                // Falls back to the listening_to text with the app name whenever nothing else
                // produced text.
                if (customShareMessage.length() == 0) {
                    customShareMessage = getString(R.string.listening_to,
                            AppTheme.getAppName(this, appNameRes));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");

                shareIntent.putExtra(Intent.EXTRA_TEXT, customShareMessage);
                startActivity(shareIntent);
                break;

            default:
                // This case is needed for Support UP navigation
                menuComplete = false;
                break;
        }

        if (!menuComplete) {
            menuComplete = super.onOptionsItemSelected(item);
        }

        return menuComplete;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The scroll row and player state are saved on every pause, so setupPlaylistView can restore
     * them on return.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Save list scroll position and other selection info.
        savePlaylistState();
        retainingConfig = false;
    }

    /**
     * Sets the flag without adding anything to the retained object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Applies only to expandable lists. EXPANDED status expands again, and SAVED reloads with a
     * 24-hour limit. Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Reload or re-expand the playlist depending on its last saved status.
        if (playlistExpandable) {
            AdHelper.onRestart();
            PlaylistStatus status = Radio52968_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the pending lookup item, the failed stream address, the dialog fields and the refresh
     * and expandability flags under the keys onCreate reads.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        AudioItem pending = pendingItem;

        if (pending != null) {
            outState.putParcelable("GettingTrackInfo", pending);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is shown. Otherwise the stored
        // field is left as it was.
        if (showingTrackInfo && (trackInfoView != null)) {
            View v = trackInfoView.findViewById(R.id.scrollview);

            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Refreshes the playback mode and binds the audio service with a START intent unless it is
     * already bound or requested. It starts and binds the cache service, registers four local
     * receivers once each, and finally refreshes the controls from any service already known.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlaybackMode(this);

        // bindRequested is set before binding, so a second onStart before the connection arrives
        // does not bind again.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            String action = "com.mivorio.dev130378.app204275.audio.action.START";

            Intent serviceIntent = new Intent(action, null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev130378.app204275.extra.PLAYER_TYPE", 3);

            bindService(serviceIntent, audioConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // Started as well as bound, so downloads still finish into the cache after this screen unbinds.
            Intent ci = new Intent("com.mivorio.dev130378.app204275.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(ci);
            // The bound flag reflects whether bindService succeeded, not whether the service is
            // connected yet.
            cacheBound = bindService(ci, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register a receiver for the audio service broadcasts.
        if (audioReceiver == null) {
            // Each receiver is registered only while its field is null. onStop unregisters it and
            // sets the field back to null, so each registration pairs with one removal.
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app204275.broadcast.STATE_CHANGED");

            filter.addAction("com.mivorio.dev130378.app204275.broadcast.NOW_PLAYING_TEXT_CHANGED");

            filter.addAction("com.mivorio.dev130378.app204275.broadcast.POSITION_CHANGED");

            filter.addAction("com.mivorio.dev130378.app204275.broadcast.TRACK_CHANGED");

            filter.addAction("com.mivorio.dev130378.app204275.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app204275.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.mivorio.dev130378.app204275.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Playlist Manager.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev130378.app204275.Radio52968.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.mivorio.dev130378.app204275.Radio52968.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

            filter.addAction("com.mivorio.dev130378.app204275.Radio52968.PlaylistManager.broadcast.PLAYLIST_SAVED");

            filter.addAction("com.mivorio.dev130378.app204275.Radio52968.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app204275.Radio52968.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter acf = new IntentFilter("com.mivorio.dev130378.app204275.AudioCache.broadcast.STATUS_CHANGE");
            acf.addAction("com.mivorio.dev130378.app204275.AudioCache.broadcast.DOWNLOADED");
            acf.addAction("com.mivorio.dev130378.app204275.AudioCache.broadcast.DELETED");
            acf.addAction("com.mivorio.dev130378.app204275.AudioCache.broadcast.LOADED");
            acf.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, acf);
        }

        // If the service stayed bound from before, the controls catch up at once without waiting
        // for a broadcast.
        refreshPlaybackUi();
    }

    /**
     * Undoes what onStart set up. It saves an expandable list unless the manager is already
     * saving, cancels cache reconciliation, unbinds both services, removes all four receivers,
     * stops the progress poll on both views, drops cached views and stops the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Radio52968_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds even if only a request is in flight, and then resets both flags so onStart binds
        // again next time.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }

        // Clearing these makes refreshPlaybackUi and the receivers look the views up again after a
        // restart.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAction();
    }

    /**
     * A swatch colour other than -1 paints the controls bar. The text colour is always passed on,
     * and -1 makes applyThemeColors read the theme instead.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
        // Ignore.
    }

    // Brings the cache state of the playlist's items in line with the files and the player.
    final class CacheStatusTask extends AsyncTask {
        /**
         * Must be set before execute. Both the worker thread and onPostExecute read the activity's
         * playlist, services and list through it.
         */
        Radio52968 activity;

        /**
         * Runs off the UI thread. For each downloaded item whose file is gone or whose storage is
         * disabled, the download flag is cleared. A DOWNLOADED item is promoted to flagged or
         * returned to NONE. While the audio service is bound, QUEUED items are queued again when
         * auto-download is on, and stale PLAYING or STREAMING items become STOPPED. The current
         * track becomes PLAYING, STREAMING or PAUSED. Returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean changed = false;

            if (playlist != null && activity.cacheService != null) {
                // storageAvailable is the offline-cache setting and networkAvailable is the
                // auto-download setting. Both are read once per run.
                boolean storageAvailable = CacheSettings.isOfflineCacheEnabled();
                boolean networkAvailable = CacheSettings.isAutoDownloadEnabled();

                if (audioService != null) {
                    boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                    // For a list the service is not playing, an empty item stands in, so no row
                    // counts as the current track.
                    AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);

                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrentTrack = track.isSameTrackAs(currentItem);

                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                if (cacheItem.downloadFlag) {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.filePath))) {
                                        activity.cacheService.setDownloadFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An item that is DOWNLOADED but not flagged gets the flag
                                    // when its file exists and storage is enabled. Otherwise it is
                                    // reset to NONE. For example, a deleted file turns DOWNLOADED
                                    // into NONE.
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.filePath)) {
                                        activity.cacheService.setDownloadFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // QUEUED items are queued again only when auto-download is on and
                                // the track is cacheable and not live. PLAYING or STREAMING items
                                // other than the current track are set to STOPPED.
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLive()) {
                                        activity.cacheService.enqueueDownload(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentTrack)) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's state follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped player leaves it
                            // unchanged through the continue below.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;

                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                service.setItemState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no audio service bound, only the file checks run. Player states are
                    // neither demoted nor set.
                    int count = playlist.size();
                    changed = false;

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);

                        if (track != null) {
                            String uri = track.uri;

                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                if (cacheItem.downloadFlag) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloadFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (storageAvailable && activity.cachedFileExists(cacheItem.filePath)) {
                                        activity.cacheService.setDownloadFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // The change flag is boxed for onPostExecute, which redraws the rows only when it is
            // true.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread. Rows are redrawn only when something changed, the task was not
         * cancelled and the list view exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
