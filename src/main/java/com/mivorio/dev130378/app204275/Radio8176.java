/*
 * Shows a radio playlist in a scrolling list with play, pause and stop controls, and drives
 * playback through a bound AudioService and offline copies through a bound AudioCacheService.
 * onCreate either builds the playlist at once from resource arrays or asks
 * Radio8176_PlaylistManager to load or expand it, and the manager's replies come back as local
 * broadcasts that replace the playlist field, hand it to the audio service when the service holds
 * the same list, and redraw the adapter. onStart binds both services and registers four local
 * receivers, and onStop saves, unbinds and unregisters them, so the service fields and receivers
 * are only live between those two calls. Long-pressed rows get a context menu whose group ids pick
 * actions in onContextItemSelected: setting ringtones behind storage and system-settings
 * permissions, sharing, cache downloads and a track info dialog that background tasks fill.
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Registers itself as click listener for the control buttons and as the adapter's track click and
 * track menu listener, so row taps come back through onTrackClick and long presses through
 * onTrackMenu, which sets up the menu that onContextItemSelected later acts on.
 */
public class Radio8176 extends MivorioActivity
    implements View.OnClickListener,
        AudioListAdapter.TrackClickListener,
        AudioListAdapter.TrackMenuListener
{
    private static boolean enabled = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list shown by the adapter. It is replaced wholesale by playlist manager broadcasts and
     * by the service's own instance when the two match, so code reads the field afresh each time
     * instead of keeping an older reference.
     */
    private Playlist playlist;
    private ServiceSession playlistLoader;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView timeView;
    private SeekBar seekBar;
    private TextView trackTitleView;

    /**
     * At most one sync task is kept: a new LOADED broadcast cancels the previous one before
     * starting another, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheTask;
    private int toolbarColor;
    private int themeColor = -536870913;
    private int themeAccentColor = -536870913;
    /**
     * Last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide whether a stopped player clears the title.
     */
    private String statusText;

    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
    @Override
    protected boolean isDetailActivity() { return false; }
    @Override
    protected boolean isToolbarEnabled() { return true; }
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Starts at -1 as an unset mark; onCreate fills it once from AppTheme.getAccentColor and the
     * share actions pass it to AppTheme.getAppName.
     */
    int defaultArtRes = -1;
    /**
     * Kept from onCreateOptionsMenu so updateRefreshIcon and stopRefreshAnimation can expand or
     * collapse its action view; null while the menu does not exist or has no refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation is asked for before refreshMenuItem exists, so
     * onCreateOptionsMenu can start it once the item is found; saved across recreation.
     */
    private boolean refreshInProgress;
    /**
     * When false, onCreateOptionsMenu removes the refresh item; it is set only for playlists the
     * manager can expand.
     */
    private boolean needRefreshAction;

    /**
     * True when the resource arrays describe a playlist that Radio8176_PlaylistManager expands; it
     * decides whether onStop saves the list and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;

    /**
     * These three codes serve both as permission request codes and as keys that
     * setAudioWithPermission and onRequestPermissionsResult map to RingtoneManager.TYPE_RINGTONE,
     * TYPE_NOTIFICATION and TYPE_ALARM.
     */
    private static final int PERMISSION_REQUEST_AUDIO_LIST_ROW_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_AUDIO_LIST_ROW_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_AUDIO_LIST_ROW_ALARM_SOUND = 3;
    /**
     * Used only as the startActivityForResult code for the system write-settings screen, checked
     * in onActivityResult.
     */
    private static final int PERMISSION_REQUEST_SETTINGS = 50;

    /**
     * The action and track waiting on a permission; -1 in either means nothing is pending. Both
     * are reset to -1 once the action runs, the permission is refused or the dialog is dismissed.
     */
    private int pendingPermissionRequest = -1;
    private int pendingItemId = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlaybackMode streamType = PlaybackMode.STREAM;

    /**
     * Runs a ringtone-type action for a track once WRITE_EXTERNAL_STORAGE is held. Without it the
     * code and track are stored first so the callbacks can finish the job: when a rationale is due
     * the user is asked before the system request, otherwise the system request goes out at once
     * under the same request code, and onRequestPermissionsResult completes it with pendingItemId.
     */
    private void setAudioWithPermission(int requestCode, int itemId) {
        pendingPermissionRequest = requestCode;
        pendingItemId = itemId;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The same listener serves both buttons, so the button id picks
                            // between sending the system request and dropping the pending action.
                            switch (i) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio8176.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionRequest);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionRequest = -1;
                                    pendingItemId = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            pendingPermissionRequest = -1;
                            pendingItemId = -1;
                        }
                    });
                return;
            }
            // No rationale is due, so the system dialog is shown directly; the pending pair stays
            // set for onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this,
                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                requestCode);
            return;
        }

        // Permission already held: the request code maps straight to a RingtoneManager type and
        // the action runs at once. Any other code does nothing, but the pending pair is still
        // cleared below.
        switch (requestCode) {
            case PERMISSION_REQUEST_AUDIO_LIST_ROW_RINGTONE:
                startSetRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                break;

            case PERMISSION_REQUEST_AUDIO_LIST_ROW_NOTIFICATION_SOUND:
                startSetRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case PERMISSION_REQUEST_AUDIO_LIST_ROW_ALARM_SOUND:
                startSetRingtone(itemId, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingPermissionRequest = -1;
        pendingItemId = -1;
    }

    /**
     * Asks the playlist manager service to read Radio8176_playlist.json, passing maxAgeMillis as
     * the age limit for the saved copy. PlaylistManagerReceiver handles the PLAYLIST_LOADED and
     * PLAYLIST_NOT_LOADED replies.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev130378.app204275.Radio8176.PlaylistManager.action.LOAD",
            null, this, Radio8176_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.FILENAME", "Radio8176_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStart binds only if neither is set and onStop unbinds if either is, so a bind
     * still in flight is undone too.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Holds bindService's return value, so it can be true before the connection arrives while
     * audioCacheService is still null.
     */
    private boolean audioCacheBound;
    private AudioCacheService audioCacheService;

    private boolean pendingAutoPlay;
    private boolean configChanging;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * The running info fetch; trackInfoItem is the track it is for. Both are cleared together
     * whenever a fetch ends, fails or is cancelled.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose stats page gave no stats; isNewHtml compares against it so
     * that stream's next info request shows the plain item without fetching. Saved across
     * recreation under LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * True while the info dialog should be on screen. It is saved in the bundle, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's description, read from the live view in
     * onSaveInstanceState and applied again in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the info dialog, saved and restored across recreation; a null or empty field
     * hides its heading, divider line and text view.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    /**
     * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Created while the activity is constructed on the main thread, so posted Runnables run on the
     * main thread; used to move dialog work out of callbacks.
     */
    private final Handler mainHandler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none. The first of
     * refreshAdapter or the service connection that has both a playlist and a service consumes it
     * and sets it back to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Flips on each blinker tick; starting false makes the first tick hide the time.
     */
    private boolean blinkVisible = false;

    /**
     * Switches for the row context menu: onTrackMenu adds an item only when its switch is on, and
     * onContextItemSelected checks the same switch again before acting. shareMenuVisible instead
     * decides whether the toolbar share action exists.
     */
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    /**
     * Builds the share line for a track. With a title the format is "Song (Artist, Album, Year)"
     * with empty parts left out: title "Song", artist "A" and year "1999" give "Song (A, 1999)".
     * With none of these parts it is just "Song". Items with a subtitle get the path appended
     * after a space. Without a title the path is used alone. A non-empty result is wrapped in
     * listening_to; otherwise an empty string is returned.
     */
    private String nowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String info = "";
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    // Only the present parts are joined, each after ", " except the first: album
                    // "B" alone gives "Song (B)", artist "A" with album "B" gives "Song (A, B)".
                    info = title + " (";
                    if (hasArtist) {
                        info += artist;
                        if (hasAlbum) info += ", " + album;
                        if (hasYear) info += ", " + year;
                    }
                    else if (hasAlbum) {
                        info += album;
                        if (hasYear) info += ", " + year;
                    }
                    else if (hasYear) {
                        info += year;
                    }
                    info += ")";
                } else {
                    info = title;
                }
                text = info;

                // The uri is added after the title part with one space between them.
                if (audioItem.hasUri()) {
                    if (text.length() > 0) text += " ";
                    text += audioItem.uri;
                }
            } else {
                // Reached only when the title is null or empty; with an empty uri as well the
                // method returns "".
                String path = audioItem.uri;
                if (path != null && path.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }

        // The whole text is the single argument to the listening_to format string.
        return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED both take the manager's current
     * playlist with this screen's repeat and shuffle settings; LOADED also saves it back and
     * refreshes the controls, while EXPANDED ends the refresh animation. NOT_LOADED falls back to
     * expanding afresh, and an expansion error also ends the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app204275.Radio8176.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the field is replaced, by comparing the service with the old
                // list: if the service had no list or the same one, the new list is handed to it
                // below. With no service it stays false, so the service is never touched here.
                boolean sameAsService = false;
                if (audioService != null && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().matches(playlist))) {
                    sameAsService = true;
                }
                // getRepeatMode returns OFF, so the loaded list starts with repeat off.
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode order = getPlaylistOrder();
                // The loaded list is read from the manager's static accessor rather than from the
                // intent; null leaves the current list and the screen unchanged.
                Playlist loaded = Radio8176_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = order;
                    // Copies the service's current index and player state onto the new list and
                    // gives it to the service, unless the service holds a different playlist.
                    syncWithServicePlaylist(playlist);
                    refreshAdapter();
                    // Writes the merged list back through the manager, making it the manager's
                    // current playlist again.
                    savePlaylist();

                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    // A paused player of this list is shown by blinking the time display.
                    if (audioService != null && isPlayingCurrentPlaylist()
                        && audioService.getPlayerState() == AudioService.PlayerState.Paused)
                    {
                        if (blinker != null) blinker.start();
                    }
                }
            }
            else if ("com.mivorio.dev130378.app204275.Radio8176.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy: refreshPlaylist rebuilds from the resource arrays and
                // starts the refresh animation.
                refreshPlaylist();
            }
            else if ("com.mivorio.dev130378.app204275.Radio8176.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sameAsService = false;
                if (audioService != null && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().matches(playlist))) {
                    sameAsService = true;
                }
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode order = getPlaylistOrder();
                Playlist loaded = Radio8176_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = order;
                    syncWithServicePlaylist(playlist);
                    refreshAdapter();

                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Runs whether or not a playlist came back, so the refresh animation stops on
                // every EXPANDED broadcast.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev130378.app204275.Radio8176.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev130378.app204275.Radio8176.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing STATUS extra skips status handling entirely.
                final String statusText = intent.getStringExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws IllegalArgumentException for a name PlaylistStatus does not
                    // declare. Only ERROR_EXPANDING ends the refresh animation; load and save
                    // errors leave the screen as it is.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                        } break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default: {
                        } break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app204275.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev130378.app204275.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Mirrors the audio service's broadcasts into the controls, but only while the service holds
     * this screen's playlist; broadcasts about another list are dropped before the action is
     * examined.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) return;

            if ("com.mivorio.dev130378.app204275.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev130378.app204275.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app204275.extra.PLAYER_TYPE", 0);

                // A missing STATE extra makes valueOf throw NullPointerException and an unknown
                // name IllegalArgumentException.
                switch (AudioService.PlayerState.valueOf(state)) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        updatePlayPauseButtons(true);
                        // Leaving the paused state: blinking stops and the time is forced visible,
                        // since the blinker may have left it hidden mid-cycle.
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                    }
                    break;

                    case Stopped: {
                        // The seek bar is looked up again because onStop drops the reference.
                        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared on stop unless it already shows the no_track text
                        // or was never set, so that placeholder survives.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                    } break;

                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                    } break;

                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) blinker.start();
                    } break;

                    default:
                        break;
                }

                // recyclerView has no null check here; it is set in onCreate, before onStart
                // registers this receiver.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev130378.app204275.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing SEEK_POSITION extra reads as 0. The time text is updated even when the
                // seek bar reference is gone.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app204275.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app204275.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev130378.app204275.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text shows no_track. A non-empty one is blanked while the
                // player is stopped and the title is not already no_track, matching the Stopped
                // branch above.
                String text = intent.getStringExtra("com.mivorio.dev130378.app204275.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null
                        && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
                else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev130378.app204275.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev130378.app204275.broadcast.ERROR".equals(action)) {
                // Only a non-null message replaces the title.
                String message = intent.getStringExtra("com.mivorio.dev130378.app204275.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * A loaded cache is first reconciled with the files by the CacheSyncTask, which redraws the
     * rows itself. Any other cache change just redraws them.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.mivorio.dev130378.app204275.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                // cancel(true) may interrupt the old task's thread; after cancellation AsyncTask
                // calls onCancelled instead of onPostExecute, so the old task does not redraw.
                if (cacheTask != null) cacheTask.cancel(true);
                cacheTask = new CacheSyncTask();
                // The task reads the activity's fields directly, so it is given the activity
                // before execute.
                cacheTask.activity = Radio8176.this;
                cacheTask.execute();
            }
            else if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Inflates the options menu and trims it: share is forced onto the toolbar or removed
     * depending on shareMenuVisible, and refresh is kept only when needRefreshAction is set.
     * Keeping refreshMenuItem lets the refresh animation be driven later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A refresh that started before the menu existed is shown now.
            if (refreshInProgress) updateRefreshIcon();
        }
        else {
            // Cleared so the animation helpers do nothing when there is no refresh item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Handles toolbar items. Any item the switch leaves unhandled, including the shuffle items,
     * which set the order but leave handled false, is offered to the base class; true is returned
     * if either side took it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.repeat_mode_off:
                // Repeat items need a playlist; without one the item goes to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else handled = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    // Stop is sent as an intent to the service's own stop action rather than as a
                    // direct call.
                    Intent intent = new Intent(audioService.getStopAction(), null, Radio8176.this, audioService.getClass());
                    startService(intent);
                }
                break;

            // The share text prefers what the service is playing, then the playlist's current
            // track through nowPlayingText, and falls back to the app name when both give nothing.
            case R.id.share: {
                String title = "";
                // With a service track, title and uri are joined with a space: title T and uri U
                // give listening_to(T) followed by " U". A no_track title is skipped, leaving the
                // uri alone.
                if (audioService != null && audioService.hasTrack()) {
                    String currentTitle = audioService.getCurrentTitle();
                    if (currentTitle != null && currentTitle.length() > 0
                        && !currentTitle.equals(getString(R.string.no_track)))
                    {
                        title = getString(R.string.listening_to, currentTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUri()) {
                        if (title.length() > 0) title += " ";
                        title += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.currentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrent();
                    title = nowPlayingText(currentItem);
                }

                if (title.length() == 0) {
                    String bandName = AppTheme.getAppName(this, defaultArtRes);
                    title = getString(R.string.listening_to, bandName);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);
            } break;

            case R.id.refresh:
                // The scroll position is saved first so refreshAdapter can restore it when the
                // expanded list arrives.
                saveListState();
                refreshPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            default:
                handled = false;
                break;
        }

        // Returns false only when this switch left the item unhandled and the base class also
        // declined it.
        if (!handled && !super.onOptionsItemSelected(item)) {
            return false;
        }

        return true;
    }

    /**
     * Handles track context menu items. The group id picks the action and the item id is the track
     * index, as set in onTrackMenu. An item that reaches a break without acting still
     * returns true below, so the event is consumed. Only id -1 and unknown groups go to the base
     * class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Ids of -1 carry no track index and go straight to the base class.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1:
                // Ringtone-type actions need WRITE_SETTINGS first, which always counts as held
                // below API 23, then storage permission inside setAudioWithPermission. Without the
                // settings grant the user is sent to the system settings screen.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(PERMISSION_REQUEST_AUDIO_LIST_ROW_RINGTONE, itemId);
                    } else {
                        setWithSettingsPermission(PERMISSION_REQUEST_AUDIO_LIST_ROW_RINGTONE, itemId);
                    }
                    return true;
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(PERMISSION_REQUEST_AUDIO_LIST_ROW_NOTIFICATION_SOUND, itemId);
                    } else {
                        setWithSettingsPermission(PERMISSION_REQUEST_AUDIO_LIST_ROW_NOTIFICATION_SOUND, itemId);
                    }
                    return true;
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(PERMISSION_REQUEST_AUDIO_LIST_ROW_ALARM_SOUND, itemId);
                    } else {
                        setWithSettingsPermission(PERMISSION_REQUEST_AUDIO_LIST_ROW_ALARM_SOUND, itemId);
                    }
                    return true;
                }
                break;

            case 4: {
                // Share builds the text for the chosen row, not for the playing track. A missing
                // playlist or item shows a toast and falls through to the final return true.
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String audioInfo = nowPlayingText(audioItem);
                            if (audioInfo.length() == 0) {
                                String bandName = AppTheme.getAppName(this, defaultArtRes);
                                audioInfo = getString(R.string.listening_to, bandName);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, audioInfo);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
            } break;

            // Track info: the item is stored and the progress dialog shown; onPrepareDialog then
            // starts the fetch task that fits the item.
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isLive();
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            } break;

            // Download and play: a play request for AudioService is wrapped in a PendingIntent and
            // handed to the cache download as its autoplay intent. Live streams and items that
            // cannot be cached fall through to return true.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                        // Each PendingIntent gets its own code from RequestCodes.next(); with
                        // flags 0 the system would otherwise return an earlier PendingIntent for
                        // an equal intent, keeping its old extras.
                        int playRequestCode = RequestCodes.next();
                        int itemIndex = itemId;
                        Playlist playListCopy = playlist;
                        String title = audioItem.title;
                        Intent serviceIntent = new Intent("com.mivorio.dev130378.app204275.audio.action.PLAY",
                            null, this, AudioService.class);
                        serviceIntent.putExtra("com.mivorio.dev130378.app204275.extra.TRACK_INDEX", itemIndex);
                        serviceIntent.putExtra("com.mivorio.dev130378.app204275.extra.PLAYER_TYPE", 3);
                        if (playListCopy != null) serviceIntent.putExtra("com.mivorio.dev130378.app204275.extra.PLAYLIST_ID", playListCopy.id);

                        serviceIntent.putExtra("com.mivorio.dev130378.app204275.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio8176_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            serviceIntent.putExtra("com.mivorio.dev130378.app204275.extra.TITLE", title);
                        }

                        {
                            // A PendingIntent that reloads Radio8176_playlist.json travels with
                            // the play request under PLAYLIST_LOAD_INTENT.
                            Intent loadIntent = Radio8176_PlaylistManager.createLoadIntent(this, "Radio8176_playlist.json");
                            PendingIntent pendingLoadIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                            serviceIntent.putExtra("com.mivorio.dev130378.app204275.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
                        }

                        PendingIntent pendingIntent = PendingIntent.getService(this, playRequestCode, serviceIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise the same
                            // download is sent as a DOWNLOAD intent with AUTOPLAY set, which also
                            // starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev130378.app204275.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev130378.app204275.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev130378.app204275.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev130378.app204275.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
            } break;

            // Queues a download without playing it, with the same live and cacheable checks as
            // above.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev130378.app204275.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app204275.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev130378.app204275.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
            } break;

            // Cancelling needs the bound cache service; there is no intent fallback.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
            } break;

            // Both groups play the row.
            case 14:
            case 15: {
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }

            // Pause acts only when the service holds this same playlist and the row is playable;
            // autostart is turned off first.
            case 16: {
                if (audioService != null
                    && playlist != null && playlist.matches(audioService.getPlaylist())
                    && playlist.isPlayable(itemId))
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                    return true;
                }
            } break;

            // Stop has the same guard as pause.
            case 17: {
                if (audioService != null
                    && playlist != null && playlist.matches(audioService.getPlaylist())
                    && playlist.isPlayable(itemId))
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                    return true;
                }
            } break;

            // Resets the row's stored playback progress to 0 in the cache. When the service holds
            // this list the player is reset as well; rows are redrawn after either change.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean nowPlaying = playlist.matches(audioService.getPlaylist())
                        && playlist.isPlayable(itemId);
                    boolean refreshList = false;
                    if (nowPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                        }
                        refreshList = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                        refreshList = true;
                    }
                    if (refreshList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
            } break;

            // Deletes the row's cached copy, directly or through a DELETE intent when the cache
            // service is not bound.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev130378.app204275.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app204275.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
            } break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the screen and the starting playlist. Services are bound only in onStart, so
     * audioService is still null here and the playback steps in refreshAdapter do nothing yet.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio8176_activity_title);

        // The control bar is inflated into the music_controls stub; NO_ID leaves the inflated root
        // with its own id.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            int stubLayoutResId = R.layout.radio_controls;
            int inflatedId = ViewStub.NO_ID;
            viewStub.setLayoutResource(stubLayoutResId);
            viewStub.setInflatedId(inflatedId);
            View inflated = viewStub.inflate();
            if (inflated == null) viewStub.setVisibility(View.GONE);
        }

        // Button references are cached; a button missing from the layout just gets no listener.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(Radio8176.this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(Radio8176.this);
        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(Radio8176.this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes do not alter its own size, so it can skip
        // relayout of itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Filled only while still -1.
        if (defaultArtRes == -1) defaultArtRes = AppTheme.getAccentColor(this);

        boolean hasTrackInfo = false;
        // Restores the info dialog state and refresh flags. hasTrackInfo is set when a dialog was
        // showing or a fetch was saved, and then loadPlaylist below gets an age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            hasTrackInfo = showingTrackInfo;
            // The key matches the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) hasTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restored through setTrackTitle so the view and statusText agree.
            if (statusText != null) setTrackTitle(statusText);

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the intent has no AutoPlayTrack extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // While the manager is already loading or expanding no new request is made;
        // PlaylistManagerReceiver handles its reply and only the flags are set here.
        if (!Radio8176_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio8176_track_types, R.array.Radio8176_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Accept a saved playlist up to one day old unless track info is being restored
                boolean autoRefresh = !showingTrackInfo && !hasTrackInfo;
                loadPlaylist(autoRefresh ? 86400000L : 0L);
            }
            else {
                // A playlist that is not expandable is built in place from the four resource
                // arrays and shown at once, with no manager round trip.
                Playlist.Builder expander = new Playlist.Builder(Radio8176.this);
                expander.playlistKey = "Radio8176/radio_playlist_204275_130378_8176";
                Playlist.Builder resourceExpander = expander.setExpansionFromResources(this,
                    R.array.Radio8176_track_files,
                    R.array.Radio8176_track_titles,
                    R.array.Radio8176_track_descriptions,
                    R.array.Radio8176_track_types);
                resourceExpander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistOrder();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClass = this.getClass().getName();
                playlist = resourceExpander.build();
                refreshAdapter();
            }
        }
        else {
            if (savedInstanceState == null) {
                // Flags are recomputed only on a fresh start; after recreation the restored values
                // stand.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio8176_track_types, R.array.Radio8176_track_files);
            }
            // If the manager is expanding, the refresh animation is requested now and shown once
            // the menu appears.
            if (Radio8176_PlaylistManager.isExpanding(this)) updateRefreshIcon();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        //  Load the ad
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) rotation = display.getRotation();

        // -1 asks applyThemeColor for the toolbar theme's text color.
        applyThemeColor(-1);
    }

    /**
     * Tints the control buttons and texts. -1 means the toolbar theme's text color, any other
     * value is used as the color itself; if the theme attribute is missing, themeColor keeps its
     * previous value. themeAccentColor is derived from themeColor through the theme's tint color.
     */
    private void applyThemeColor(int customColor) {
        if (customColor == -1) {
            int colorThemeAttr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (colorThemeAttr != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, colorThemeAttr));
            }
        } else {
            themeColor = customColor;
        }

        themeAccentColor = themeColor;
        int colorThemeAttr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (colorThemeAttr != 0) {
            themeAccentColor = ThemeUtils.getTintColor(ThemeUtils.createThemedContext(this, colorThemeAttr), themeColor);
        }

        // Views are looked up afresh here instead of through the cached fields, which may not be
        // set yet.
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(themeColor);
        }
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(themeColor);
        }
        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int accentColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (linearLayout != null) linearLayout.setBackgroundColor(toolbarColor);
        }
        applyThemeColor(accentColor);
    }

    /**
     * Builds each managed dialog once; its contents are filled in onPrepareDialog every time it is
     * shown. The info layout is kept in trackInfoView so onPrepareDialog and onSaveInstanceState
     * can reach its views.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // OK and cancel both clear showingTrackInfo, so a recreated activity
                            // does not reopen the dialog.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                return dialog;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch, clears its item and removes the dialog so
                        // the next request builds a fresh one; this happens only when a task is
                        // running.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        if (blinker != null) blinker.stop();
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the scroll position and player state to the activity's preferences each time the
        // screen leaves the foreground.
        saveListState();

        configChanging = false;
    }

    /**
     * Resets the info flag, item and texts, leaving trackInfoScrollY as it is; posted when the
     * progress dialog is prepared with no trackInfoItem.
     */
    private class ClearTrackInfo implements Runnable {
        Radio8176 activity;

        ClearTrackInfo(Radio8176 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.showingTrackInfo = false;
            activity.trackInfoItem = null;

            activity.trackInfoTitle = null;
            activity.trackInfoAlbum = null;
            activity.trackInfoArtist = null;
            activity.trackInfoYear = null;
            activity.trackInfoShoutcast = null;
            activity.trackInfoDescription = null;
        }
    }

    /**
     * Shown when an asset cannot be opened: the info dialog falls back to the item's own title and
     * description with the other fields empty. It is posted, so the progress dialog is removed
     * after its own preparation finishes.
     */
    private class TrackInfoFailed implements Runnable {
        Radio8176 activity;
        AudioItem trackInfoItem;

        TrackInfoFailed(Radio8176 activity, AudioItem trackInfoItem) {
            this.activity = activity;
            this.trackInfoItem = trackInfoItem;
        }

        @Override
        public void run() {
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);

            activity.trackInfoTitle = trackInfoItem.title;
            activity.trackInfoAlbum = "";
            activity.trackInfoArtist = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = trackInfoItem.description;
            activity.trackInfoScrollY = 0;

            activity.showingTrackInfo = true;
            activity.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Receives the stream stats fetch for a live item. When the stats are null or the empty
     * instance, the uri is recorded in lastBadHtml so the next info request for it shows the plain
     * item at once.
     */
    private class StreamInfoCallback implements StreamInfoTask.Callback {
        final Radio8176 activity;
        final AudioItem audioItem;

        StreamInfoCallback(Radio8176 activity, AudioItem audioItem) {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public void onPreExecute() {
        }

        @Override
        public void onStatsParsed(ListenerStats listenerStats) {
            if (listenerStats == null || listenerStats == ListenerStats.empty()) {
                activity.lastBadHtml = audioItem.uri;
            }
            activity.showTrackInfo(audioItem, listenerStats);
        }

        @Override
        public void onError(String html, int code) {
            // A page that came but held no stats counts as no stats; no page at all (server
            // stopped) closes the progress dialog with a message.
            if (code == StreamInfoTask.ERROR_NOT_STATUS_PAGE || code == StreamInfoTask.ERROR_BAD_STATUS) {
                onStatsParsed(ListenerStats.empty());
            } else {
                activity.trackInfoTask = null;
                activity.trackInfoItem = null;
                activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
                Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Receives tags parsed for a non-live item, from an asset or a fetched page. A blank parsed
     * title falls back to the playlist title, the description always comes from the playlist item,
     * and trackInfoShoutcast stays empty.
     */
    private class AssetInfoCallback implements TrackInfoTask.Callback {
        final Radio8176 activity;
        final AudioItem audioItem;

        AssetInfoCallback(Radio8176 activity, AudioItem audioItem) {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public void onPreExecute() {
        }

        @Override
        public void onInfoParsed(String title, String album, String artist, String year, String description) {
            activity.trackInfoTask = null;
            activity.trackInfoItem = null;
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);

            activity.trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
            activity.trackInfoAlbum = album;
            activity.trackInfoArtist = artist;
            activity.trackInfoYear = year;
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = audioItem.description;
            activity.trackInfoScrollY = 0;

            activity.showingTrackInfo = true;
            activity.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Fills the info dialog from the trackInfo fields, and for the progress dialog starts the
     * fetch whose callback will replace it. Each optional field shows or hides its heading,
     * divider and text together.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Skipped when no info state is set or the layout was never inflated.
                if (!showingTrackInfo || trackInfoView == null) break;

                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistTextView != null) artistTextView.setVisibility(View.GONE);
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumTextView != null) albumTextView.setVisibility(View.GONE);
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearTextView != null) yearTextView.setVisibility(View.GONE);
                }

                View scHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View scLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView scTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (scHeadingView != null) scHeadingView.setVisibility(View.VISIBLE);
                    if (scLine != null) scLine.setVisibility(View.VISIBLE);
                    if (scTextView != null) {
                        scTextView.setText(trackInfoShoutcast);
                        scTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (scHeadingView != null) scHeadingView.setVisibility(View.GONE);
                    if (scLine != null) scLine.setVisibility(View.GONE);
                    if (scTextView != null) scTextView.setVisibility(View.GONE);
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // Scrolling is posted so it runs after the new text is laid out, restoring
                        // trackInfoScrollY.
                        final ScrollView scroll =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionTextView != null)
                        descriptionTextView.setVisibility(View.GONE);
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Three sources: live items fetch stream stats unless their uri last gave none,
                // asset items are read from the app's assets, other items go through an HTML
                // fetch.
                final AudioItem finalItem = trackInfoItem;
                if (finalItem == null) {
                    if (mainHandler != null) {
                        mainHandler.post(new ClearTrackInfo(Radio8176.this));
                    }
                } else if (finalItem.type.isLive()) {
                    // isNewHtml is false for the uri in lastBadHtml; that item is then shown
                    // without stats and with no network call.
                    if (isNewHtml(finalItem.uri)) {
                        trackInfoItem = finalItem;
                        StreamInfoCallback callback = new StreamInfoCallback(Radio8176.this, finalItem);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { finalItem.uri });
                    } else {
                        showTrackInfo(finalItem, ListenerStats.empty());
                    }
                } else {
                    trackInfoItem = finalItem;
                    AssetInfoCallback callback = new AssetInfoCallback(Radio8176.this, finalItem);
                    if (finalItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        trackInfoTask = assetInfoTask;
                        try {
                            String assetPath = finalItem.uri;
                            // A non-empty playlist folder prefixes the asset path: folder "audio"
                            // and uri "a.mp3" give "audio/a.mp3".
                            String audioFolder = playlist.folder;
                            if (audioFolder != null && !"".equals(audioFolder))
                                assetPath = audioFolder + "/" + assetPath;
                            assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (mainHandler != null)
                                mainHandler.post(new TrackInfoFailed(Radio8176.this, finalItem));
                        }
                    } else {
                        HtmlFetchTask htmlFetchTask = new HtmlFetchTask(callback);
                        trackInfoTask = htmlFetchTask;
                        htmlFetchTask.execute(new String[] { finalItem.uri });
                    }
                }
                break;
        }
    }

    /**
     * A null path never counts as new.
     */
    private boolean isNewHtml(String path) {
        return path != null && !path.equals(lastBadHtml);
    }

    /**
     * Resolves a cache file name through the cache service and checks that the file exists; false
     * without a bound cache service or with an empty name.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
            && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Ends the fetch state at once and posts the dialog work to the main thread. With stats, the
     * stream title goes below the item title after a blank line and the stats lines fill
     * trackInfoShoutcast; without them only the item's title and description are shown.
     */
    private void showTrackInfo(final AudioItem audioItem, final ListenerStats listenerStats) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcast = "";
                    if (listenerStats == null || listenerStats == ListenerStats.empty()) {
                        trackInfoTitle = audioItem.title;
                    } else {
                        String separator = System.getProperty("line.separator");
                        // Title "Radio" and stream title "Song" give "Radio", two line separators,
                        // then "Song"; an empty stream title leaves just "Radio".
                        trackInfoTitle = listenerStats.getStreamTitle().length() > 0 ?
                            audioItem.title + separator + separator + listenerStats.getStreamTitle() :
                            audioItem.title;

                        // Any non-zero online value reads as online.
                        String status = listenerStats.online != 0 ? getString(R.string.metadata_status_online) :
                            getString(R.string.metadata_status_offline);
                        shoutcast = status + separator
                            + getString(R.string.metadata_current_listeners,
                            listenerStats.currentListeners, listenerStats.uniqueListeners)
                            + separator
                            + getString(R.string.metadata_peak_listeners,
                            listenerStats.peakListeners) + separator
                            + getString(R.string.metadata_max_listeners,
                            listenerStats.maxListeners) + separator
                            + getString(R.string.metadata_bitrate,
                            listenerStats.bitrate);
                    }

                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * On return from the background, an expandable list follows the manager's last status:
     * EXPANDED starts a new expansion, SAVED reloads the file accepting a copy up to a day old,
     * and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.onRestart();
            PlaylistStatus status = Radio8176_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. trackInfoItem is written only while a fetch is
     * pending, and onCreate treats its presence as restored track info.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live view so a reopened dialog scrolls back to where
        // it was.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds both services and registers the local receivers, each behind a guard so a repeated
     * onStart neither binds nor registers twice. refreshPlaybackUi at the end does nothing until
     * the audio service connection arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlaybackMode(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev130378.app204275.audio.action.START", null,
                Radio8176.this, AudioService.class);
            // The same player type value this screen passes wherever it hands the service a
            // playlist.
            intent.putExtra("com.mivorio.dev130378.app204275.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!audioCacheBound) {
            // Started as well as bound, so downloads still finish into the cache after this screen unbinds.
            Intent ci = new Intent("com.mivorio.dev130378.app204275.AudioCache.action.START", null, this, AudioCacheService.class);
            // The cache service is started before it is bound.
            startService(ci);
            // bindService returns false when binding fails, leaving audioCacheBound false so
            // onStop does not unbind.
            audioCacheBound = bindService(ci, audioCacheConnection, Context.BIND_AUTO_CREATE);
        }

        {
            if (audioServiceReceiver == null) {
                IntentFilter settingsFilter = new IntentFilter("com.mivorio.dev130378.app204275.broadcast.STATE_CHANGED");
                settingsFilter.addAction("com.mivorio.dev130378.app204275.broadcast.NOW_PLAYING_TEXT_CHANGED");
                settingsFilter.addAction("com.mivorio.dev130378.app204275.broadcast.POSITION_CHANGED");
                settingsFilter.addAction("com.mivorio.dev130378.app204275.broadcast.TRACK_CHANGED");
                settingsFilter.addAction("com.mivorio.dev130378.app204275.broadcast.ERROR");
                settingsFilter.addCategory(Intent.CATEGORY_DEFAULT);
                audioServiceReceiver = new AudioServiceReceiver();
                if (audioServiceReceiver != null)
                    localBroadcastManager.registerReceiver(audioServiceReceiver, settingsFilter);
            }
        }

        {
            if (setRingtoneReceiver == null) {
                IntentFilter settingsFilter = new IntentFilter("com.mivorio.dev130378.app204275.SetRingtoneService.RINGTONE_SET");
                settingsFilter.addAction("com.mivorio.dev130378.app204275.SetRingtoneService.ERROR");
                settingsFilter.addCategory(Intent.CATEGORY_DEFAULT);
                setRingtoneReceiver = new SetRingtoneReceiver();
                if (setRingtoneReceiver != null)
                    localBroadcastManager.registerReceiver(setRingtoneReceiver, settingsFilter);
            }
        }

        {
            if (playlistManagerReceiver == null) {
                IntentFilter settingsFilter = new IntentFilter("com.mivorio.dev130378.app204275.Radio8176.PlaylistManager.broadcast.PLAYLIST_LOADED");
                settingsFilter.addAction("com.mivorio.dev130378.app204275.Radio8176.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                settingsFilter.addAction("com.mivorio.dev130378.app204275.Radio8176.PlaylistManager.broadcast.PLAYLIST_SAVED");
                settingsFilter.addAction("com.mivorio.dev130378.app204275.Radio8176.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                settingsFilter.addAction("com.mivorio.dev130378.app204275.Radio8176.PlaylistManager.broadcast.ERROR");
                settingsFilter.addCategory(Intent.CATEGORY_DEFAULT);
                playlistManagerReceiver = new PlaylistManagerReceiver();
                if (playlistManagerReceiver != null)
                    localBroadcastManager.registerReceiver(playlistManagerReceiver, settingsFilter);
            }
        }
        // Cache status, download, delete and load broadcasts all go to AudioCacheServiceReceiver;
        // only LOADED starts a sync task.
        if (audioCacheServiceReceiver == null) {
            IntentFilter acf = new IntentFilter("com.mivorio.dev130378.app204275.AudioCache.broadcast.STATUS_CHANGE");
            acf.addAction("com.mivorio.dev130378.app204275.AudioCache.broadcast.DOWNLOADED");
            acf.addAction("com.mivorio.dev130378.app204275.AudioCache.broadcast.DELETED");
            acf.addAction("com.mivorio.dev130378.app204275.AudioCache.broadcast.LOADED");
            acf.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, acf);
        }

        refreshPlaybackUi();
    }

    /**
     * Undoes onStart after saving an expandable list. Receivers are unregistered here, so
     * broadcasts sent while stopped are not seen and onStart refreshes the controls from the
     * service instead.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding, since savePlaylist replaces the
        // manager's current playlist.
        if (playlistExpandable && !Radio8176_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding when only serviceBinding is set also ends a bind whose connection has not
        // arrived.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioCacheBound) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // progressUpdater may be queued on either view, so both queues are cleared.
        if (timeView != null) timeView.removeCallbacks(progressUpdater);
        if (seekBar != null) seekBar.removeCallbacks(progressUpdater);

        // Dropping these views makes later code look them up again; refreshPlaybackUi takes a null
        // trackTitleView as the cue to rewrite the title.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Radio"; }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio8176_activity_title);
    }

    /**
     * Gives "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_" + "event";
    }


    private Toast toast = null;

    /**
     * Reuses one Toast so repeated messages replace each other instead of queueing; null or empty
     * text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     *  Syncs the cache state of the playlist items on a background thread.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the creator before execute; the task reads and writes the activity's fields
         * through it.
         */
        Radio8176 activity;

        @Override
        protected void onPostExecute(Object result) {
            // The result is true only when some cache item changed, so rows are redrawn only then,
            // and never after cancellation.
            Boolean modified = (Boolean)result;
            if (!isCancelled() && modified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] paramVarArgs) {
            // Walks the playlist and brings each cached item's state in line with the files and
            // the player. A download flag whose file is gone is cleared; a DOWNLOADED item gets
            // the flag when its file exists or falls to NONE otherwise. Playing or streaming marks
            // on other tracks become STOPPED, and the current track is stamped STREAMING, PLAYING
            // or PAUSED.
            boolean modified = false;
            Playlist activityPlaylist = activity.playlist;
            AudioService audioService = activity.audioService;
            if (activityPlaylist != null && activity.audioCacheService != null) {
                boolean cachingEnabled = CacheSettings.isOfflineCacheEnabled();
                boolean downloadAtPlay = CacheSettings.isAutoDownloadEnabled();

                if (audioService != null) {
                    boolean isPlaylistPlaying = activityPlaylist.matches(audioService.getPlaylist());
                    // isPlaylistPlaying guards every use of isCurrent below, so rows of a list the
                    // service is not playing never get a play state, and their PLAYING or
                    // STREAMING marks turn STOPPED.
                    AudioItem currentItem = isPlaylistPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = activityPlaylist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activityPlaylist.getItem(i);
                        if (audioItem == null) continue;

                        String currentPath = audioItem.uri;
                        boolean isCurrent = audioItem.isSameTrackAs(currentItem);
                        if (activity.audioCacheService.isDownloaded(currentPath)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(currentPath);
                            // Both file checks also need the offline cache enabled: with it off,
                            // flagged items lose their flag and DOWNLOADED items fall to NONE.
                            if (cacheItem.downloadFlag) {
                                boolean playable = cachingEnabled
                                    && activity.isCachedFileAvailable(cacheItem.fileName);
                                if (!playable) {
                                    activity.audioCacheService.setDownloadFlag(currentPath, false);
                                    modified = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean playable = cachingEnabled
                                    && activity.isCachedFileAvailable(cacheItem.fileName);
                                if (playable) activity.audioCacheService.setDownloadFlag(currentPath, true);
                                else activity.audioCacheService.setItemState(currentPath, CacheItem.CacheState.NONE);
                                modified = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // QUEUED items are queued again only when auto download is on and the
                            // item is cacheable and not live.
                            if (downloadAtPlay && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isCacheable() && !audioItem.type.isLive()) {
                                    activity.audioCacheService.enqueueDownload(audioItem.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                && (!isPlaylistPlaying || !isCurrent))
                            {
                                activity.audioCacheService.setItemState(currentPath, CacheItem.CacheState.STOPPED);
                                modified = true;
                            }
                        }

                        if (isPlaylistPlaying && isCurrent) {
                            CacheItem.CacheState playState;
                            if (audioService.isPlaying()) {
                                playState = audioService.isStreaming() ?
                                    CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            }
                            else if (audioService.isPaused()) {
                                playState = CacheItem.CacheState.PAUSED;
                            }
                            else {
                                // A current track that is neither playing nor paused keeps its
                                // state.
                                continue;
                            }
                            activity.audioCacheService.setItemState(currentPath, playState);
                            modified = true;
                        }
                    }
                }
                else {
                    // Without an audio service only the file reconciliation runs; no play states
                    // change.
                    int count = activityPlaylist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activityPlaylist.getItem(i);
                        if (audioItem == null) continue;

                        String currentPath = audioItem.uri;
                        if (!activity.audioCacheService.isDownloaded(currentPath)) {
                            continue;
                        }

                        CacheItem cacheItem = activity.audioCacheService.getItem(currentPath);
                        if (cacheItem.downloadFlag) {
                            boolean playable = cachingEnabled
                                && activity.isCachedFileAvailable(cacheItem.fileName);
                            if (playable) continue;
                            activity.audioCacheService.setDownloadFlag(currentPath, false);
                        }
                        else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
                            boolean playable = cachingEnabled
                                && activity.isCachedFileAvailable(cacheItem.fileName);
                            if (playable) activity.audioCacheService.setDownloadFlag(currentPath, true);
                            else activity.audioCacheService.setItemState(currentPath, CacheItem.CacheState.NONE);
                        }
                        modified = true;
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(modified);
        }
    }

    /**
     * Applies the mode to the service and the playlist and stores its name under REPEAT_MODE;
     * commit writes synchronously. A null or empty toastString shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastString) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit1 = prefs.edit();
            if (edit1 != null) {
                edit1.putString("REPEAT_MODE", repeatMode.name());
                edit1.commit();
            }
        }

        if (toastString != null && toastString.length() > 0)
            showToast(toastString);
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev130378.app204275.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Sets the shuffle mode on both the screen's list and the service's list, which may be
     * different objects, and stores its name under PLAYLIST_MODE, where getPlaylistOrder looks
     * first.
     */
    private void setPlaylistOrder(Playlist.ShuffleMode order, String toastString) {
        final Playlist.ShuffleMode shuffleMode = order;
        final String text = toastString;

        if (playlist != null) playlist.shuffleMode = order;
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) servicePlaylist.shuffleMode = shuffleMode;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit1 = prefs.edit();
            if (edit1 != null) {
                edit1.putString("PLAYLIST_MODE", shuffleMode.name());
                edit1.commit();
            }
        }

        if (text != null && text.length() > 0)
            showToast(text);
    }

    private Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    private Playlist.ShuffleMode getPlaylistOrder() {
        // The stored PLAYLIST_MODE wins; a stored name that is not a ShuffleMode makes valueOf
        // throw.
        Playlist.ShuffleMode order = getAudioPreferences().contains("PLAYLIST_MODE") ? Playlist.ShuffleMode.valueOf(getAudioPreferences().getString("PLAYLIST_MODE", null)) : null;
        // Without a stored mode the screen's list decides, then the service, then SEQUENTIAL.
        if (order == null) {
            if (playlist != null) order = playlist.shuffleMode;
            else if (audioService != null) order = audioService.getShuffleMode();
            else order = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return order;
    }

    /**
     * Carries the service's playing position onto a newly loaded copy of the same playlist and
     * makes the service use it. If the service holds a different playlist nothing changes; if it
     * holds none, the new one is installed as it is.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // Both callers assign the field to newPlaylist before calling, so this checks
                // whether the service already holds the new instance itself.
                if (servicePlaylist != newPlaylist) {
                    // A different playlist in the service is left alone.
                    if (!servicePlaylist.matches(newPlaylist)) return;

                    // The service list's index is trusted only while it still points at the
                    // service's current item; otherwise that item is searched in the new list,
                    // first as an item, then by uri.
                    int nowPlayingIndex = servicePlaylist.currentIndex();
                    if (nowPlayingIndex == -1
                        || !AudioItem.isSameTrack(servicePlaylist.getItem(nowPlayingIndex), audioService.getCurrentItem()))
                    {
                        //  Fall back to locating the service's current item in the new playlist
                        AudioItem nowPlayingItem = audioService.getCurrentItem();
                        if (nowPlayingItem != null) {
                            nowPlayingIndex = newPlaylist.indexOf(nowPlayingItem);
                            if (nowPlayingIndex == -1) nowPlayingIndex = newPlaylist.indexOfUri(nowPlayingItem.uri);
                        } else {
                            nowPlayingIndex = -1;
                        }
                    }

                    // -1 or an index outside the new list leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(nowPlayingIndex)) newPlaylist.setCurrentIndex(nowPlayingIndex);
                }
                // The service's player state is copied whenever the service has a list, even one
                // that is the same instance.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Collapses the refresh action view and clears the pending flag, so a menu created later does
     * not start it again.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshInProgress = false;
    }

    /**
     * True when the bound service holds a playlist matching this screen's, whether or not it is
     * playing; false without either.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isCurrent = false;
        if (audioService != null && playlist != null) {
            isCurrent = playlist.matches(audioService.getPlaylist());
        }
        return isCurrent;
    }

    /**
     * Settings.System.canWrite exists from API 23 (M); below that the grant is counted as held.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(this)) return true;
        }
        else return true;
        return false;
    }

    /**
     * A device without a phone radio reports PHONE_TYPE_NONE; a missing TelephonyManager counts as
     * having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telMgr != null && telMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            return false;
        return true;
    }

    /**
     * Stores the pending action, then after confirmation opens the system write-settings screen
     * for this app; onActivityResult picks up the pending pair when the user returns.
     */
    private void setWithSettingsPermission(final int requestCode, final int itemId) {
        pendingPermissionRequest = requestCode;
        pendingItemId = itemId;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    switch (i) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev130378.app204275"));
                            Radio8176.this.startActivityForResult(intent, PERMISSION_REQUEST_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionRequest = -1;
                            pendingItemId = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    pendingPermissionRequest = -1;
                    pendingItemId = -1;
                }
            });
    }

    /**
     * The one click listener serves both buttons, so callers switch on the button id.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * For the three row codes, a grant runs the stored action for pendingItemId; a denial or an
     * empty result array does nothing. Other codes go to the base class, and the pending pair is
     * cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int i, String[] strings, int[] granted) {
        switch (i) {
            case PERMISSION_REQUEST_AUDIO_LIST_ROW_RINGTONE:
                if (granted.length > 0 && granted[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_REQUEST_AUDIO_LIST_ROW_NOTIFICATION_SOUND:
                if (granted.length > 0 && granted[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_REQUEST_AUDIO_LIST_ROW_ALARM_SOUND:
                if (granted.length > 0 && granted[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(i, strings, granted);
                break;
        }

        pendingPermissionRequest = -1;
        pendingItemId = -1;
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen, a grant continues into the storage permission
        // step with the stored action; refusal drops it.
        if (requestCode == PERMISSION_REQUEST_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingItemId != -1) {
                    setAudioWithPermission(pendingPermissionRequest, pendingItemId);
                }
            }
            else {
                pendingPermissionRequest = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Syncs the controls with the service, but only when it holds this screen's list. While
     * playing it schedules progressUpdater after 1000 ms, and that Runnable keeps reposting itself
     * while playback continues.
     */
    private void refreshPlaybackUi() {
        if (audioService != null) {
            if (isPlayingCurrentPlaylist()) {
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) setTrackTitle(audioService.getCurrentTitle());
                    int duration = audioService.getPosition();
                    // A position of -1 shows "0:00".
                    setTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        if (timeView != null) timeView.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    setTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Exactly one of play and pause is visible, and pause only while this screen's own list is the
     * one in the service.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean visible = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setVisibility(visible ? View.GONE : View.VISIBLE);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    //  Toggles the time display while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The time view is looked up by setTimeText, so ticks before that do nothing.
            if (timeView != null) {
                if (blinkVisible) timeView.setVisibility(View.VISIBLE);
                else timeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Each run updates the seek bar and time, then reposts itself after 1000 ms while the service
     * plays, so the chain ends once playback stops. It posts on timeView when the seek bar is
     * gone, and onStop removes it from both views.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int duration = audioService.getPosition();
                    if (duration != -1) {
                        seekBar.setProgress(duration);
                        setTimeText(TimeFormatter.format(duration));
                    } else {
                        seekBar.setProgress(duration);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    int duration = audioService.getPosition();
                    if (duration != -1) {
                        setTimeText(TimeFormatter.format(duration));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) timeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Takes the cache service from the binder's reference, selects the shared audio_cache.dat file
     * and then calls mergeAndDelete with this screen's Radio8176_cache.dat.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            audioCacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio8176_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is cleared; audioCacheService keeps its last value.
            audioCacheBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Once connected, the service and the screen settle on one Playlist: an empty service gets
     * this screen's list, a matching service list replaces the screen's list so both share one
     * instance, and a different list is left alone. A track from the launch intent, or track 0
     * when pendingAutoPlay is set, then starts.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();

            if (audioService != null && isPlayingCurrentPlaylist()
                && audioService.getPlayerState() == AudioService.PlayerState.Paused)
            {
                if (blinker != null) blinker.start();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (listAdapter != null) listAdapter.setPlaylist(servicePlaylist);
                }

                // autoPlayTrack takes priority over pendingAutoPlay, and both are cleared once
                // used.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * The view is looked up lazily, so calls before the controls exist do nothing.
     */
    private void setTimeText(String s) {
        if (timeView == null) timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) timeView.setText(s);
    }

    /**
     * Every title change goes through here so statusText, which is saved and compared with
     * no_track, matches what is shown.
     */
    private void setTrackTitle(String s) {
        statusText = s;
        if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(s);
    }

    /**
     * Throws IllegalArgumentException for any type other than the three RingtoneManager types used
     * here.
     */
    private String getSetTypeName(int setType) {
        String type = "";
        switch (setType) {
            case RingtoneManager.TYPE_RINGTONE:
                type = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                type = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                type = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + setType);
        }
        return type;
    }

    /**
     * Hands the track to SetRingtoneService after checks in this order: external storage mounted,
     * a playlist, a valid index, not a live stream, and for ringtones a phone radio. Each failure
     * shows its own toast; notification and alarm sounds skip the telephony check.
     */
    private void startSetRingtone(int itemId, int setType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;
                if (audioItem != null) {
                    if (!audioItem.type.isLive()) {
                        if (hasTelephony() || setType != RingtoneManager.TYPE_RINGTONE) {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.mivorio.dev130378.app204275.SetRingtoneService.AUDIO_ITEM", audioItem);
                            setRingtoneIntent.putExtra("com.mivorio.dev130378.app204275.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.mivorio.dev130378.app204275.SetRingtoneService.RINGTONE_TYPE", setType);
                            startService(setRingtoneIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetTypeName(setType)),
                            Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetTypeName(setType)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starts the refresh animation by expanding the item's action view; with no menu item yet it
     * sets refreshInProgress so onCreateOptionsMenu does it later.
     */
    private void updateRefreshIcon() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        }
        else refreshInProgress = true;
    }

    /**
     * Creates the adapter on the first call and later swaps its playlist, then scrolls to the
     * saved listIndex. With a service bound, autoPlayTrack (or track 0 when pendingAutoPlay)
     * starts only when the service is preparing or is paused on a different playlist.
     */
    private void refreshAdapter() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this,
                playlist, R.layout.audio_list_row_radio8176);
            recyclerView.setAdapter(adapter);
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean servicePlaylistHasPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isPreparing()
                    || (audioService.isPaused() && !servicePlaylistHasPlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                // autoPlayTrack is consumed even when the conditions above did not start it.
                autoPlayTrack = -1;
            }
            else {
                if (!pendingAutoPlay) return;
                boolean servicePlaylistHasPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isPreparing()
                    || (audioService.isPaused() && !servicePlaylistHasPlaylist))
                {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Gives the manager a new playlist built with this screen's key, shuffle order and repeat off,
     * then asks it to expand that list from the resource arrays and save the result to
     * Radio8176_playlist.json. PlaylistManagerReceiver takes the result from the PLAYLIST_EXPANDED
     * broadcast.
     */
    private void refreshPlaylist() {
        Intent loadIntent = new Intent("com.mivorio.dev130378.app204275.Radio8176.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Radio8176_PlaylistManager.class);

        Playlist.Builder expander = new Playlist.Builder(this);
        expander.playlistKey = "Radio8176/radio_playlist_204275_130378_8176";
        expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        expander.shuffleMode = getPlaylistOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClass = this.getClass().getName();
        Radio8176_PlaylistManager.setCurrentPlaylist(expander.build());

        loadIntent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.FILES_RES_ID", R.array.Radio8176_track_files);
        loadIntent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio8176_track_titles);
        loadIntent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio8176_track_descriptions);
        loadIntent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio8176_track_types);
        loadIntent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.FILENAME", "Radio8176_playlist.json");
        loadIntent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(loadIntent);

        updateRefreshIcon();
    }

    /**
     * The list to save goes through the manager's static current playlist, not the intent, so it
     * is set before the service starts.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev130378.app204275.Radio8176.PlaylistManager.action.SAVE",
            null, Radio8176.this, Radio8176_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.FILENAME", "Radio8176_playlist.json");
        Radio8176_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Stores the first fully visible row, or 0 when none is, with the playlist's player state name
     * and current index.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit1 = prefs.edit();
                if (edit1 != null) {
                    edit1.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        edit1.putString("playerState", playlist.playerState.name());
                        edit1.putInt("currentTrack", playlist.currentIndex());
                    }
                    edit1.commit();
                }
            }
        }
    }

    /**
     * Routes the control bar buttons. Play first gives the service this screen's list and starts
     * from its current track; prev and next go through the service only when it holds this list,
     * otherwise they just move the list's own position and redraw.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, Radio8176.this, audioService.getClass());
                // Without a playlist the index sent is 0.
                int trackIndex = playlist != null ? playlist.currentIndex() : 0;
                intent.putExtra("com.mivorio.dev130378.app204275.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev130378.app204275.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, Radio8176.this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, Radio8176.this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, Radio8176.this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, Radio8176.this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Shuffle flips between the two orders and announces the new state in a toast.
            if (getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL)
                setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on));
            else
                setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; no playlist counts as OFF, so the
            // first tap selects ONE_TRACK.
            switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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

    /**
     * Marks the track current, gives the service this list and sends it a play intent for the
     * index. When not yet bound the same intent is used to bind; trackTitleView is cleared so
     * refreshPlaybackUi rewrites the title.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) playlist.setCurrentIndex(trackIndex);
        AudioItem audioItem = null;
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        // The item comes from the adapter; without an adapter or item nothing is sent to the
        // service.
        if (adapter != null) audioItem = (AudioItem)adapter.getItem(trackIndex);
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                null, Radio8176.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app204275.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    @Override
    public void onTrackClick(int trackIndex) {
        // Negative indexes are ignored.
        if (trackIndex < 0) return;
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu. The group id names the action and the item id carries the track index,
     * which onContextItemSelected reads back. Cache actions are added by the cache service itself,
     * told whether this row is current while the service holds this list.
     */
    @Override
    public void onTrackMenu(ContextMenu menu, int trackIndex) {
        final int itemId = trackIndex;
        // Invalid rows get no menu items at all.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) return;
        Playlist menuPlaylist = playlist;
        final AudioItem audioItem = menuPlaylist.getItem(trackIndex);

        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone item also needs a phone radio, matching the check in startSetRingtone.
        if (ringtoneAllowed && hasTelephony())
            menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
        if (notificationAllowed)
            menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
        if (alarmAllowed)
            menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
        if (shareAllowed)
            menu.add(4, itemId, 0, R.string.audio_context_menu_share);
        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive() && audioCacheService != null) {
            audioCacheService.addMenuItems(menu, itemId, audioItem, audioService, isPlayingCurrentPlaylist() && playlist.currentIndex() == itemId);
        }
    }
}
