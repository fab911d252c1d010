/*
 * Drives a screen that lists the tracks of a Playlist in a RecyclerView and controls their
 * playback through a bound AudioService, while downloads and cache state go through a bound
 * AudioCacheService. The playlist is built at once from four resource arrays, or, when it is
 * expandable, it is loaded, expanded and saved by Radio8172_PlaylistManager. The manager's results
 * come back as local broadcasts and are then pushed into the player service. onStart binds both
 * services and registers the receivers, and onStop saves the playlist, unbinds and unregisters
 * them; the fields audioService, audioCacheService and playlist are shared by every callback and
 * may be null between those calls. Per-track context menu entries carry the action in the group id
 * and the track index in the item id, and the sound actions pass through two permission flows that
 * park their request in pendingPermissionRequest and pendingPermissionTrack.
 */
package com.mivorio.dev130378.app204275;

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
 * Registers itself as the click listener of the play, pause and stop buttons and hands itself to
 * AudioListAdapter as both track listeners, so row taps arrive in onTrackClick and row context
 * menus are built in onTrackMenu.
 */
public class Radio8172 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {

    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO; onPrepareDialog fills its rows and
     * onSaveInstanceState reads its scroll offset, so both skip that work while it is still null.
     */
    private View trackInfoView;
    /**
     * True from the moment the track-info dialog is shown until its OK button or a cancel clears
     * it; it is saved across recreation and read in onCreate when the load age for the saved
     * playlist is chosen.
     */
    boolean showingTrackInfo;
    /**
     * Bound to the thread that constructs the activity, which for an Activity is the main thread,
     * so runnables posted from the info task callbacks touch dialogs and views on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * At most one sync runs at a time: each LOADED broadcast cancels the previous task before
     * starting another, and onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Set only in onCreateOptionsMenu when refreshNeeded is true; while it is null, the spinner
     * methods just record the request in refreshSpinning.
     */
    private MenuItem refreshMenuItem;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved
     * across recreation and compared with the no_track string to decide whether a stop should
     * blank the title.
     */
    private String statusText;
    /**
     * Records a spinner start that was requested before the refresh menu item existed;
     * onCreateOptionsMenu replays it once the item is found, and a real expand or stop clears it.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether the refresh action stays in the options menu; it is set for expandable
     * playlists and saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * Sound type 1, 2 or 3 (ringtone, notification, alarm) that is waiting for a permission
     * result, or -1 when nothing waits; the same number doubles as the request code for the
     * storage permission.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Track index paired with pendingPermissionRequest; the two are set together and reset
     * together to -1 whenever a permission dialog or result finishes with them.
     */
    private int pendingPermissionTrack = -1;
    /**
     * Reread from PodcastPreferences each time onStart runs.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1; whichever of the service
     * connection or refreshList first finds both a playlist and a service consumes it and resets
     * it to -1, so it plays only once.
     */
    private int autoPlayTrack = -1;
    /**
     * One Toast is reused by showToast, so a new mode message replaces the visible one instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Rotation of the default display, captured at the end of onCreate; -1 until then.
     */
    private int displayRotation = -1;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private static boolean enabled = true;

    // Toggles the visibility of the time display while blinking.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick shows the view when blinkVisible is true and hides it otherwise, then
            // flips the flag, so ticks alternate between visible and invisible; before the time
            // view has been looked up, ticks do nothing and the flag stays put.
            if (timeView != null) {
                if (blinkVisible) {
                    timeView.setVisibility(View.VISIBLE);
                } else {
                    timeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * -1 means no color has been chosen yet; onCreate replaces it with the app's accent color, and
     * it is later passed to AppTheme.getAppName for the share fallback text.
     */
    int themeColor = -1;

    /**
     * Starting colors for the controls until applyThemeColors derives them from the toolbar theme
     * or the toolbar swatch.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    /**
     * When true, play starts from track 0 as soon as both the playlist and the service are
     * available; an autoPlayTrack of 0 or more takes precedence over it.
     */
    private boolean autoPlayPending;
    /**
     * True when the playlist comes from Radio8172_PlaylistManager (load, expand, save) rather than
     * straight from the resource arrays; onRestart and onStop only involve the manager in that
     * case.
     */
    private boolean playlistExpandable;

    /**
     * Set as soon as bindService is called for the player, so onStart does not bind twice while
     * the connection is pending; onStop unbinds when this flag or serviceBound is set, then clears
     * both.
     */
    private boolean serviceBinding = false;
    /**
     * First holds bindService's return value, then follows connect and disconnect; onStop unbinds
     * the cache connection only while it is true.
     */
    private boolean cacheConnected = false;
    /**
     * Gates for the context-menu sound actions: the ringtone, notification and alarm entries and
     * their handlers start switched off, while sharing below starts on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Controls whether onCreateOptionsMenu pins the share action to the toolbar or removes it.
     */
    private boolean shareVisible = true;

    /**
     * Visibility that the next blink tick applies to the time view.
     */
    private boolean blinkVisible = false;

    /**
     * Toolbar main color, kept so it can be applied to the controls layout.
     */
    private int toolbarSwatch;

    /**
     * Obtained from the binder in cacheConnection and null until the cache service connects;
     * several menu handlers fall back to sending intents while it is null.
     */
    private AudioCacheService audioCacheService;

    /**
     * Each receiver is non-null exactly while it is registered: onStart creates and registers it,
     * and onStop unregisters and nulls it, so a stop followed by a start never registers twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * Views are looked up lazily and cached; onStop and playTrack null some of them so the next
     * use looks them up again.
     */
    private SeekBar seekBar;
    private TextView timeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private boolean serviceBound = false;
    /**
     * Static helper queried by isParentReachable.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
    /**
     * Vertical scroll of the description area in the track-info dialog; onSaveInstanceState reads
     * it from the live view, onCreate restores it and onPrepareDialog scrolls back to it.
     */
    int trackInfoScrollY;
    /**
     * Text for each row of the track-info dialog, filled by fillTrackInfo and the info callbacks
     * and rendered by onPrepareDialog, which hides any row whose text is null or empty.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Track whose info is being fetched; a non-null value is saved as a Parcelable so a recreated
     * activity knows a fetch was in progress.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Path of the last live stream whose status query ended in one of the error codes handled in
     * onError; volatile makes a write on one thread visible to reads on another, and isNewBadHtml
     * uses the value to skip querying that stream again.
     */
    volatile String lastBadHtml;

    /**
     * Cleared when the cache service disconnects.
     */
    private ServiceSession serviceRequest;
    /**
     * Player service obtained in playbackConnection; it stays set after a disconnect and is only
     * nulled in onDestroy, so code checks isPlaybackActive or null rather than serviceBound.
     */
    private AudioService audioService;

    /**
     * Connection to the player service, bound from onStart and again from playTrack when no
     * connection exists.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder svc) {
            // The binder carries a reference to the service, and get() may return null, which is
            // why the steps below check audioService.
            audioService = (AudioService) ((ServiceBinder) svc).serviceReference.get();
            serviceBound = true;

            // Refreshes title, time and buttons first, so they reflect the service before the
            // blinker or the playlist hand-over below.
            refreshPlaybackUi();

            // A service already paused on our playlist starts the blinking time display here,
            // because the receiver only sees state changes broadcast after it is registered.
            if (audioService != null && isPlaybackActive()) {
                if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    startBlinker();
                }
            }

            // Reconciles the two playlists. An empty service takes ours. A service already holding
            // a matching playlist keeps its own instance, which becomes ours and the adapter's, so
            // all three share its current index and state. A service playing a different playlist
            // is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service has no tracks yet; hand it ours.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A track from the launching intent wins over autoPlayPending, and both are
                // cleared so a later reconnection does not restart playback; for example,
                // autoPlayTrack 3 plays track 3 and then becomes -1.
                if (autoPlayTrack >= 0) {
                    // Start on the track requested by the launching intent.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Start from the beginning of the playlist.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes; the stale audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service, bound from onStart only while cacheConnected is false.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder svc) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) svc).serviceReference.get();
            cacheConnected = true;
            // Selects the shared cache file first, then passes this screen's own cache file name
            // to mergeAndDelete.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio8172_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The cache reference is kept, but the cleared flag stops onStop from unbinding again.
            cacheConnected = false;
            serviceRequest = null;
        }
    };

    /**
     * Builds the "listening to" text for an item: its title with any album,
     * artist and extra details, followed by its path when it is a URL.
     *
     * @param item the AudioItem to describe
     * @return the text to share
     */
    private String buildNowPlayingText(AudioItem item) {

        // Stays empty when the item has neither a title nor a path, and the return below then
        // gives an empty string too.
        String text = "";
        // Worked example: title T with no album, artist B and year C gives T (B, C); adding album
        // A gives T (A, B, C); a cacheable item then gets a space and its uri appended.
        if (item != null && item.title != null && item.title.length() > 0) {

            boolean hasAlbum = item.album != null && item.album.length() > 0;
            boolean hasArtist = item.artist != null && item.artist.length() > 0;
            boolean hasShoutcast = item.year != null && item.year.length() > 0;
            text = item.title;
            // The parentheses open only if at least one detail exists, and the branches below join
            // the details that are present with commas, in the order album, artist, year.
            if (hasAlbum || hasArtist || hasShoutcast) {
                text += " (";
                if (hasAlbum) {
                    text += item.album;
                    if (hasArtist) {
                        text += ", ";
                        text += item.artist;
                    }
                    if (hasShoutcast) {
                        text += ", ";
                        text += item.year;
                    }
                } else if (hasArtist) {
                    text += item.artist;
                    if (hasShoutcast) {
                        text += ", ";
                        text += item.year;
                    }
                } else if (hasShoutcast) {
                    text += item.year;
                }
                text += ")";
            }
            // Cacheable items also carry their path, so whoever receives the shared text can reach
            // the track.
            if (item.isCacheable()) {
                if (text.length() > 0) {
                    text += " ";
                }
                text += item.uri;
            }
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            // Without a title, the item's path alone is used.
            text = item.uri;
        }

        // Wraps the text in the listening_to format string; an empty result lets callers fall back
        // to the app name.
        return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Sound types 1, 2 and 3 map to ringtone, notification and alarm. The request is parked in the
     * pending fields first because both permission paths finish asynchronously and read it back
     * from there.
     */
    private void setSoundWithPermission(int soundType, int track) {

        this.pendingPermissionRequest = soundType;
        this.pendingPermissionTrack = track;

        // Without storage permission, the method returns after showing the rationale dialog or
        // issuing the system request; the sound is then set in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain why the WRITE_EXTERNAL_STORAGE permission is needed
                // before asking for it.
                showPermissionDialog(getString(R.string.file_save_permission_request),

                        new DialogInterface.OnClickListener() {
                            // The same listener serves both buttons, so it tells them apart by the
                            // button id it receives.
                            public void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the parked sound type as the request code, which
                                        // onRequestPermissionsResult maps back to a
                                        // RingtoneManager type.
                                        ActivityCompat.requestPermissions(Radio8172.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    // Declining, or any other button, drops the parked request so
                                    // a later result cannot act on it.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            // Dismissing the dialog without a button also drops the request.
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);

                // The state is reset in onRequestPermissionsResult.
            }

        } else {

            // We have permission to write to external storage.
            switch (soundType) {
                // Example: soundType 2 with track 5 becomes setTrackAsSound(5, TYPE_NOTIFICATION);
                // a value outside 1 to 3 does nothing here but still clears the pending fields
                // below.
                case 1:
                    setTrackAsSound(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(track, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared here only on the immediate path; on the requested path,
            // onRequestPermissionsResult clears them.
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved file. The answer arrives later as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver, and a not-loaded answer
     * leads to a fresh expansion.
     */
    private void loadPlaylist(long maxAge) {

        // Load the saved playlist file if it's not older than maxAge.
        Intent intent = new Intent(
                "com.mivorio.dev130378.app204275.Radio8172.PlaylistManager.action.LOAD",
                null, this, Radio8172_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.FILENAME", "Radio8172_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);

    }

    /**
     * Called from the stream-info callbacks. The task and pending item are cleared at once, so a
     * later cancel or save no longer sees a fetch in progress.
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats stats) {

        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            // Dialog work is posted to the main-thread handler so it runs on the UI thread
            // whatever thread the callback used. The progress dialog is removed first so the two
            // dialogs never overlap, and the scroll is reset so the new info opens at the top.
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    fillTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }


    /**
     * Fills the title, status and description fields from the item and the optional listener
     * stats. Artist, album and year are always reset to empty, so callers that know them must
     * assign them after this call.
     */
    private void fillTrackInfo(AudioItem item, ListenerStats stats) {

        // The platform line separator stacks the stream title and the status lines.
        String sep = System.getProperty("line.separator");

        // Without stats, only the item title is shown and the status row is emptied, so
        // onPrepareDialog hides it.
        if (stats == null || stats == ListenerStats.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            // Example: title Jazz FM with stream title Song gives Jazz FM, a blank line, then
            // Song; an empty stream title leaves just Jazz FM.
            if (stats.getStreamTitle().length() > 0) {
                trackInfoTitle = item.title + sep + sep + stats.getStreamTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Builds five lines from format strings, separated by the line separator: online or
            // offline, current and unique listeners, peak listeners, maximum listeners and
            // bitrate.
            trackInfoShoutcast = getString(stats.online != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + sep
                    + getString(
                    R.string.metadata_current_listeners,
                    stats.currentListeners,
                    stats.uniqueListeners) + sep
                    + getString(
                    R.string.metadata_peak_listeners,
                    stats.peakListeners) + sep
                    + getString(
                    R.string.metadata_max_listeners,
                    stats.maxListeners) + sep
                    + getString(R.string.metadata_bitrate,
                    stats.bitrate);
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description always comes from the item, never from the stats.
        trackInfoDescription = item.description;
    }

    /**
     * Shows a two-button dialog. The click listener must handle both BUTTON_POSITIVE and
     * BUTTON_NEGATIVE, and the cancel listener covers back presses and outside touches.
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
                this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Update state of the Play and Pause buttons.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlaybackActive();

        // Looked up lazily in case the controls were inflated after the field was first read.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio8172_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        // Supplies the layout that the base class inflates.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * True for a non-null path that differs from the last failing stream, so a stream that failed
     * once is not queried again until another one fails. Example: with lastBadHtml X, X gives
     * false and Y gives true.
     */
    private boolean isNewBadHtml(String html) {

        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * From Android 6.0 (API 23), writing system settings is a runtime grant checked with
     * Settings.System.canWrite; on earlier versions it was granted at install, hence true.
     */
    private boolean canWriteSettings() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager is treated as a phone. Only PHONE_TYPE_NONE, which a device
     * without a cellular radio reports, counts as no phone, and the ringtone entries depend on
     * this check.
     */
    private boolean hasPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expands the refresh action view if the menu item exists and clears the pending flag;
     * otherwise it remembers the request so onCreateOptionsMenu can start the spinner once the
     * item exists.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Collapses the action view if it exists and always clears the pending flag, so a recreated
     * menu does not spin.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Puts the seek bar back to 0 and the time text to 0:00; the Stopped state handler uses it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * The shared guard for every playback-driven UI update: true only when the service exists and
     * holds a playlist matching ours, so events about another playlist are ignored here.
     */
    private boolean isPlaybackActive() {
        return audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Stops the blinker only once the time view exists, then forces the view visible, so a stop
     * during the hidden phase does not leave the time invisible.
     */
    private void stopBlinker() {
        if (blinker != null) {

            if (timeView != null) {
                blinker.stop();
                timeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void startBlinker() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * A color of -1 means the color comes from the toolbar theme's text color; any other value is
     * used as it is. The result tints play, pause and stop and colors the title and time text.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int id = ThemeUtils.getAttributeResourceId(
                    this,
                    R.attr.toolbar_theme);
            // An unresolved theme attribute yields id 0, and the previous primaryColor then stays.
            if (id != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, id));
            }
        } else {
            primaryColor = color;
        }

        // secondaryColor falls back to primaryColor and becomes the theme's tint of it when the
        // attribute resolves.
        secondaryColor = primaryColor;
        int id = ThemeUtils.getAttributeResourceId(
                this,
                R.attr.toolbar_theme);
        if (id != 0) {
            secondaryColor = ThemeUtils.getTintColor(ThemeUtils.createThemedContext(this, id), primaryColor);
        }

        ImageView b = (ImageView) findViewById(
                R.id.play);

        if (b != null) {
            // SRC_IN keeps the icon's shape and alpha but replaces its colors with the given
            // color.
            b.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        b = (ImageView) findViewById(
                R.id.pause);

        if (b != null) {
            b.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView t = (TextView) findViewById(R.id.track_title);
        if (t != null) {
            t.setTextColor(primaryColor);
        }

        t = (TextView) findViewById(R.id.time_current);
        if (t != null) {
            t.setTextColor(primaryColor);
        }

        b = (ImageView) findViewById(R.id.stop);
        if (b != null) {
            b.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not live, and, for ringtones, that the device has a phone; the first failing check
     * shows a long toast and stops. Only after all checks pass is SetRingtoneService started with
     * the item, the playlist folder and the RingtoneManager type.
     */
    private void setTrackAsSound(int track, int soundType) {

        String state = Environment.getExternalStorageState();

        // getSoundTypeName runs for the toast text, so soundType must already be a RingtoneManager
        // type here.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(
                    this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist != null) {
            AudioItem item;
            // An out-of-range index becomes a null item and is reported with the
            // could-not-get-item toast.
            if (this.playlist.isValidIndex(track)) {
                item = this.playlist.getItem(track);
            } else {
                item = null;
            }

            if (item != null) {
                if (item.type.isLive()) {
                    Toast.makeText(
                            this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                            Toast.LENGTH_LONG).show();
                } else {
                    // Ringtones are refused on devices without telephony; notification and alarm
                    // sounds are still allowed there.
                    if (!hasPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {

                        Intent intent = new Intent(this,
                                SetRingtoneService.class);
                        intent.putExtra(
                                "com.mivorio.dev130378.app204275.SetRingtoneService.AUDIO_ITEM",
                                item);
                        intent.putExtra(
                                "com.mivorio.dev130378.app204275.SetRingtoneService.AUDIO_FOLDER",
                                this.playlist.folder);
                        intent.putExtra(
                                "com.mivorio.dev130378.app204275.SetRingtoneService.RINGTONE_TYPE", soundType);
                        // The outcome comes back as a RINGTONE_SET or ERROR broadcast to
                        // SetRingtoneReceiver.
                        startService(intent);
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeText(String time) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }

        if (timeView != null) {
            timeView.setText(time);
        }
    }

    @Override
    public void onTrackClick(int position) {

        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row no longer bound to
        // the adapter, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    private void playTrack(int track) {

        if (playlist != null) {
            // The index is set on the playlist before the service receives it, so the service
            // starts from the same track the list shows. Nothing is sent when the adapter has no
            // item at that index or no service reference exists yet.
            playlist.setCurrentIndex(track);
        }

        // recyclerView is assigned in onCreate, and this call relies on it having been found
        // there.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null
                ? (AudioItem) adapter.getItem(track)
                : null;

        if (item != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            // The intent targets the concrete class of the running service, using that service's
            // own play action.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app204275.extra.TRACK_INDEX", track);
            startService(intent);

            // Nulling the cached title view makes refreshPlaybackUi look the view up again and
            // fill it with the service's current title, because it only sets the title when the
            // view is not cached.
            trackTitleView = null;

            // Without a connection, the same intent is used to bind and the connection callback
            // refreshes the UI; only when already bound is the UI refreshed directly.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * statusText is updated even if the view cannot be found, so the saved state still carries the
     * latest title.
     */
    private void setTrackTitle(String title) {

        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Copies the service's title, position and play state into the controls, but only when the
     * service plays our playlist. A position of -1 shows as 0:00, and a playing service starts the
     * one-second progress ticker.
     */
    private void refreshPlaybackUi() {
        if (audioService != null) {
            if (isPlaybackActive()) {
                if (audioService.hasTrack()) {
                    // The title is pulled from the service only when the cached view is null; once
                    // the view is cached, titles arrive through setTrackTitle calls from
                    // broadcasts.
                    if (this.trackTitleView == null) {
                        setTrackTitle(audioService.getCurrentTitle());
                    }

                    int timeMsecs = audioService.getPosition();
                    if (timeMsecs != -1) {
                        setTimeText(TimeFormatter.format(timeMsecs));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        if (timeView != null) {
                            timeView.postDelayed(progressTicker, 1000);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Update progress display while the track is playing. (Do not call
     * directly. This is called from updates posted to the message queue.)
     */
    private Runnable progressTicker =
            new Runnable() {
                @Override
                public void run() {
                    // Reads the service's position once a second and reposts itself while the
                    // service is playing. It posts on the seek bar when one exists and on the time
                    // view otherwise, and onStop removes it from both.
                    if (audioService != null) {

                        int progress;

                        if (seekBar != null) {
                            progress = audioService.getPosition();

                            // A position of -1 means none is known and shows as 0:00; any other
                            // value moves the seek bar and is formatted by TimeFormatter.
                            if (progress != -1) {
                                seekBar.setProgress(progress);
                                setTimeText(TimeFormatter.format(progress));
                            } else {
                                seekBar.setProgress(progress);
                                setTimeText("0:00");
                            }

                            if (audioService.isPlaying()) {
                                seekBar.postDelayed(progressTicker, 1000);
                            }
                        } else {
                            progress = audioService.getPosition();

                            if (progress != -1) {
                                setTimeText(TimeFormatter.format(progress));
                            } else {
                                setTimeText("0:00");
                            }

                            if (audioService.isPlaying()) {
                                timeView.postDelayed(progressTicker, 1000);
                            }
                        }
                    }
                }
            };

    /**
     * Maps a RingtoneManager type to its label for error toasts. Any other value throws
     * IllegalArgumentException, so callers must pass TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getSoundTypeName(int soundType) {
        int typeResId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: "
                        + soundType);
        }
        return getString(typeResId);
    }

    private static String getEventName()
    {
        // Produces radio_event.
        return "Radio".toLowerCase() + "_event";
    }
    /**
     * Asks the playlist manager service to expand the track list from the resource arrays and save
     * it afterwards, then starts the refresh spinner. The result arrives as PLAYLIST_EXPANDED, or
     * as an ERROR broadcast whose ERROR_EXPANDING status stops the spinner.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev130378.app204275.Radio8172.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio8172_PlaylistManager.class);

        // A skeleton playlist with its key, expand policy, resolved shuffle mode and repeat mode
        // OFF is built here and handed over through the manager's static slot rather than inside
        // the intent.
        Playlist.Builder expander = new Playlist.Builder(this);
        expander.playlistKey = "Radio8172/radio_playlist_204275_130378_8172";
        expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        expander.shuffleMode = resolvePlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClass = getClass().getName();

        // Stored before startService, because the service receives its intent only after this
        // method returns, so the skeleton is already in place when EXPAND is handled.
        Radio8172_PlaylistManager.setLoadedPlaylist(expander.build());
        // The four resource ids let the service read the file, title, description and track type
        // of each entry.
        intent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio8172_track_files);
        intent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio8172_track_titles);
        intent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio8172_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio8172_track_types);
        intent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.FILENAME", "Radio8172_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Shows the current playlist, restores the saved scroll position and then settles any pending
     * autoplay. It returns at once when the recycler view is absent.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as both track listeners; later
        // calls only swap the playlist into the existing adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio8172));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the saved list position.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // listIndex is written by savePosition; 0 is used when nothing was saved.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay needs both a playlist and a service reference; without the service, the pending
        // values stay for the connection callback to consume.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so this plays when the service is stopped, or when it
                // is paused on a different playlist. Example: autoPlayTrack 4 with a service
                // paused on another playlist plays track 4; a playing service starts nothing, yet
                // the request is still cleared.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending request, nothing more is done.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Builds the context menu for one row: each entry's group id names the action and its item id
     * is the track index, and onContextItemSelected decodes both. Nothing is added for a missing
     * playlist or an invalid index.
     */
    @Override
    public void onTrackMenu(ContextMenu menu, int track) {

        if (this.playlist != null && this.playlist.isValidIndex(track)) {
            AudioItem item = this.playlist.getItem(track);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 opens the track-info dialog and is offered only when the item exists.
                menu.add(6, track, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires telephony, matching the check in setTrackAsSound.
            if (ringtoneAllowed && hasPhone()) {
                menu.add(1, track, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, track, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, track, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, track, 0,
                        R.string.audio_context_menu_share);
            }
            // The cache service offers its entries only for cacheable, non-live items while it is
            // connected; the last argument tells it whether this row is the track the service is
            // playing from our playlist.
            if (item != null && item.isCacheable() && !item.type.isLive() && audioCacheService != null) {
                audioCacheService.addMenuItems(menu, track, item, audioService, isPlaybackActive() && playlist.currentIndex() == track);
            }
        }
    }

    /**
     * Request code 50 is the one requestWriteSettingsPermission uses when it opens the system
     * write-settings screen.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        switch (requestCode) {
            case 50:
                // The settings screen returns no useful result code, so the permission is checked
                // again. If it is now granted, the parked request resumes through
                // setSoundWithPermission, which may still ask for storage permission.
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 &&
                            pendingPermissionTrack != -1) {

                        setSoundWithPermission(pendingPermissionRequest,
                                pendingPermissionTrack);
                    }
                } else {
                    // Access is still missing, so the parked request is dropped.
                    pendingPermissionRequest = -1;
                    pendingPermissionTrack = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play, pause and stop need the service reference. Previous and
     * next go through the service only when it plays our playlist; otherwise they just move the
     * local selection and redraw the rows. Shuffle and repeat change modes and show a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {

                    // The service adopts our playlist before the play intent is sent, and playback
                    // starts at the playlist's current index, or at 0 with no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev130378.app204275.extra.TRACK_INDEX",
                            playlist != null
                                    ? playlist.currentIndex() : 0);
                    intent.putExtra("com.mivorio.dev130378.app204275.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                break;

            case R.id.prev:
                if (isPlaybackActive()) {
                    startService(new Intent(audioService.getPrevAction(), null, this,
                            audioService.getClass()));
                } else {
                    // Without active playback only the highlighted track moves, so the adapter is
                    // told to redraw.
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter<?> a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.next:
                if (isPlaybackActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);

                        RecyclerView.Adapter<?> a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.indicator_shuffle:
                // Toggles between SEQUENTIAL and SHUFFLE based on the resolved mode, so a saved
                // preference counts even when the playlist holds another value.
                Playlist.ShuffleMode mode =
                        resolvePlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL
                                ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
                String msg = getString(
                        mode == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.string.audio_shuffle_is_off :
                                R.string.audio_shuffle_is_on);

                setPlaylistMode(mode, msg);
                break;

            case R.id.indicator_repeat:
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist the
                // cycle starts from OFF, so the first tap chooses ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                String msg2 = null;

                // Advance to the next repeat mode
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        msg2 = getString(R.string.repeating_current_song);
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        msg2 = getString(R.string.repeating_all_songs);
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        msg2 = getString(R.string.repeat_is_off);
                        break;
                }
                setRepeatMode(repeatMode, msg2);
                break;
        }
    }

    /**
     * Decodes the menu entries: the group id selects the action and the item id is the track
     * index. Handled entries return true, and the listed groups that break out of the switch also
     * reach the final return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int id = item.getItemId();
        // An item id of -1 carries no track and is left to the base class.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Groups 1 to 3 first need system write-settings access. With it, the request goes on
            // to the storage permission; without it, the user is sent to the settings screen and
            // the request resumes in onActivityResult.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, id);
                    } else {
                        requestWriteSettingsPermission(1, id);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, id);
                    } else {
                        requestWriteSettingsPermission(2, id);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, id);
                    } else {
                        requestWriteSettingsPermission(3, id);
                    }
                    return true;
                }
                break;
            // Group 4 shares the row's track as plain text and falls back to the app name when the
            // item yields no text; a missing item or playlist shows a toast and starts nothing.
            case 4:
                if (shareAllowed) {
                    String text = "";
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem item2 = this.playlist.getItem(id);
                        if (item2 != null) {
                            text = buildNowPlayingText(item2);

                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppTheme.getAppName(this, themeColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // Group 6 only parks the item and shows the progress dialog; onPrepareDialog then
            // starts the task that fetches the info. It returns true even when no dialog was
            // shown.
            case 6:
                if(this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(id);

                    if (trackItem != null) {
                        if (trackItem.type.isLive()) {
                            pendingTrackItem = trackItem;
                            showDialog(Radio8172.DIALOG_GETTING_TRACK_INFO);
                        } else {
                            pendingTrackItem = trackItem;
                            showDialog(Radio8172.DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                }
                return true;
            // Groups 14 and 15 both start playback of the selected track.
            case 14:
            case 15:
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause the current track
                if (this.audioService != null && this.playlist != null) {
                    // The row counts as current only when the service's playlist matches ours and
                    // our current index equals the row; pausing any other row does nothing, but
                    // the item is still reported as handled.
                    boolean isCurrentTrack =
                            this.playlist.matches(audioService.getPlaylist()) &&
                                    this.playlist.currentIndex() == id;
                    if (isCurrentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass()));
                        return true;
                    }
                }
                break;
            case 17:
                // Stop the current track
                if (this.audioService != null && this.playlist != null) {
                    // Uses the same current-track test as pausing, so only the playing row can be
                    // stopped.
                    boolean isCurrentTrack =
                            this.playlist.matches(audioService.getPlaylist()) &&
                                    this.playlist.currentIndex() == id;
                    if (isCurrentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass()));
                        return true;
                    }
                }
                break;
            // Group 18 resets the row's stored progress to 0 in the cache, and for the current
            // track it also resets the player. Without a cache service, a non-current row changes
            // nothing.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.matches(audioService.getPlaylist()) &&
                            this.playlist.currentIndex() == id) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(
                                    this.playlist.getUri(id),
                                    0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(
                                this.playlist.getUri(id),
                                0);
                        changed = true;
                    }

                    // Rows are redrawn only when something was reset.
                    if(changed) {
                        RecyclerView.Adapter<?> a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                        return true;
                    }
                }
                break;
            case 11:
                // Download the track and play it afterwards
                if (this.playlist != null) {
                    AudioItem item3 = this.playlist.getItem(id);
                    if (item3 != null && item3.isCacheable() && !item3.type.isLive()) {
                        // A fresh request code for each PendingIntent keeps them distinct, because
                        // PendingIntent matching ignores extras; with a reused code and flags 0, a
                        // later download's play intent would return the earlier PendingIntent with
                        // its old track index.
                        final int startCode = RequestCodes.next();
                        final Playlist p = this.playlist;
                        final String title = item3.title;

                        // This play intent goes to the cache service as the autoplay action for
                        // the download. It names the track index and player type 3 and carries
                        // what is needed to rebuild the playlist, including a PendingIntent that
                        // reloads the saved playlist file.
                        Intent play = new Intent("com.mivorio.dev130378.app204275.audio.action.PLAY",
                                null, this, AudioService.class);
                        play.putExtra("com.mivorio.dev130378.app204275.extra.TRACK_INDEX",
                                id);
                        play.putExtra("com.mivorio.dev130378.app204275.extra.PLAYER_TYPE",
                                3);
                        if (p != null) {
                            play.putExtra("com.mivorio.dev130378.app204275.extra.PLAYLIST_ID",
                                    p.id);
                        }
                        play.putExtra("com.mivorio.dev130378.app204275.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio8172_PlaylistManager.getActionPrefix());
                        // The title extra is added only when it is non-empty.
                        if (title != null && !title.isEmpty()) {
                            play.putExtra("com.mivorio.dev130378.app204275.extra.TITLE",
                                    title);
                        }
                        Intent playlistLoadIntent = Radio8172_PlaylistManager.buildLoadIntent(
                                this,
                                "Radio8172_playlist.json");
                        play.putExtra(
                                "com.mivorio.dev130378.app204275.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        RequestCodes.next(),
                                        playlistLoadIntent, 0));

                        PendingIntent pi = PendingIntent
                                .getService(this, startCode, play, 0);

                        // With a bound cache service the download is requested directly; otherwise
                        // a DOWNLOAD intent starts the service with the same path, the autoplay
                        // flag and the PendingIntent.
                        if (pi != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item3.uri,
                                        false,
                                        true,
                                        pi);
                            } else {

                            /*
                             * AudioCacheService may or may not be running.
                             * Call it to download the file and start playback.
                             */
                                Intent download = new Intent(
                                        "com.mivorio.dev130378.app204275.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                                download.putExtra(
                                        "com.mivorio.dev130378.app204275.extra.FROM_URI",
                                        item3.uri);
                                download.putExtra(
                                        "com.mivorio.dev130378.app204275.extra.AUTOPLAY",
                                        true);
                                download.putExtra(
                                        "com.mivorio.dev130378.app204275.extra.AUTOPLAY_INTENT",
                                        pi);
                                startService(download);
                            }
                        } else {
                            // A null PendingIntent is reported with a toast, and the item is still
                            // consumed.
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                // Download the track
                if (this.playlist != null) {
                    AudioItem downloadItem = this.playlist.getItem(id);
                    // Only cacheable, non-live items are queued; other items leave the switch and
                    // still reach the final return true.
                    if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(downloadItem.uri);
                        } else {

                /*
                 * AudioCacheService may or may not be running. Call it to
                 * start it if it is not.
                 */
                            Intent download = new Intent(
                                    "com.mivorio.dev130378.app204275.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(),
                            AudioCacheService.class);
                            download.putExtra(
                                    "com.mivorio.dev130378.app204275.extra.FROM_URI",
                                    downloadItem.uri);
                            download.putExtra(
                                    "com.mivorio.dev130378.app204275.extra.AUTOPLAY",
                                    false);
                            startService(download);
                        }
                    } else {
                        break;
                    }
                    return true;
                }
                break;
            case 13:
                // Remove the track from the download queue
                if (this.playlist != null && this.audioCacheService != null) {
                    // Cancelling needs the bound cache service, and no intent path exists for it,
                    // so without the service the entry does nothing.
                    AudioItem itemToDequeue = this.playlist.getItem(id);
                    if (itemToDequeue != null) {
                        audioCacheService.cancelDownload(itemToDequeue.uri);
                    } else {
                        break;
                    }
                    return true;
                }
                break;
            case 19:
                // Delete the downloaded track
                if (this.playlist != null) {
                    // Deletion goes to the bound service when there is one, otherwise through a
                    // DELETE intent that starts it.
                    AudioItem items = this.playlist.getItem(id);
                    if (items != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(items.uri);
                        } else {

                /*
                 * AudioCacheService may or may not be running. Call it to
                 * start it if it is not.
                 */
                            Intent download = new Intent(
                                    "com.mivorio.dev130378.app204275.AudioCache.action.DELETE",
                            null, getApplicationContext(),
                            AudioCacheService.class);
                            download.putExtra(
                                    "com.mivorio.dev130378.app204275.extra.FROM_URI",
                                    items.uri);
                            startService(download);
                        }
                    } else {
                        break;
                    }
                    return true;
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Parks the sound request and explains why write-settings access is needed. OK opens the
     * system screen for this package with request code 50, whose return lands in onActivityResult;
     * cancel or dismiss drops the request.
     */
    private void requestWriteSettingsPermission(int soundType, int track) {

        this.pendingPermissionRequest = soundType;
        this.pendingPermissionTrack = track;

        // Explain why the WRITE_SETTINGS permission is needed before
        // opening the system settings screen.
        showPermissionDialog(getString(R.string.write_settings_permission_request),

                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:

                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings screen on this app's own
                                // toggle.
                                intent.setData(Uri.parse("package:com.mivorio.dev130378.app204275"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Builds the controls, the list and the colors, restores saved dialog and menu state, reads
     * the autoplay extra and then chooses how the playlist is obtained. The choice matters: an
     * expandable playlist arrives later by broadcast, while a plain one is built and shown right
     * here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio8172_activity_title);

        // The controls placeholder is switched to the radio layout before inflating; View.NO_ID
        // leaves the inflated root with the id it has in that layout.
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.radio_controls);
            vs.setInflatedId(View.NO_ID);
            View v = vs.inflate();
            if (v == null) {
                vs.setVisibility(View.GONE);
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

        // recyclerView must exist in the layout, since several later methods use it without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if(themeColor == -1) {
            themeColor = AppTheme.getAccentColor(this);
        }

        boolean showProgress = false;
        // Each key read here is written under the same name by onSaveInstanceState, including the
        // LastBad7Html spelling.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // A non-null item means a fetch was interrupted; showProgress then feeds into the
            // load-age choice below.
            if (pendingTrackItem != null) {
                showProgress = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is pushed into the view at once so it shows before the service
            // reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // -1 when the extra is absent; refreshList or the service connection consumes it.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay from the start of the list is always off when the screen is created.
        autoPlayPending = false;

        // Starts a load or a build only when the manager service is idle. If it is already loading
        // or expanding, its result reaches the receiver registered in onStart, so here only the
        // flags are settled and, during an expansion, the spinner is restarted.
        if (!Radio8172_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio8172_track_types,
                    R.array.Radio8172_track_files);
            // An expandable playlist always keeps the refresh action and is loaded from the saved
            // file; the reply arrives as a broadcast.
            if (playlistExpandable) {
                refreshNeeded = true;
                /*
                 * Load the saved playlist. While track info is being shown
                 * or fetched, any saved file is accepted regardless of age.
                 */
                loadPlaylist(((showingTrackInfo || showProgress) ? 0
                        : SAVED_PLAYLIST_MAX_AGE_MILLISECS));
            } else {

                // Create our playlist from the resource arrays.
                Playlist.Builder expander = new Playlist.Builder(this);
                // A non-expandable list is built synchronously from the four resource arrays, with
                // the resolved shuffle mode and repeat OFF, and is shown at once.
                expander.playlistKey = "Radio8172/radio_playlist_204275_130378_8172";
                Playlist.Builder loaded = expander.setExpansionFromResources(this,
                        R.array.Radio8172_track_files,
                        R.array.Radio8172_track_titles,
                        R.array.Radio8172_track_descriptions,
                        R.array.Radio8172_track_types);
                loaded.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                loaded.shuffleMode = resolvePlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClass = getClass().getName();

                playlist = loaded.build();

                refreshList();
            }
        } else {
            // With saved state, the restored flags are kept; on a fresh start, they are computed
            // here.
            if (savedInstanceState == null) {

                // On a fresh start, determine whether the playlist can be
                // expanded; otherwise the restored value is kept.
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Radio8172_track_types,
                                R.array.Radio8172_track_files);

                refreshNeeded = playlistExpandable;
            }

            if (Radio8172_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes the control colors from the toolbar theme; onToolbarSwatchReady recolors them
        // later.
        applyThemeColors(-1);
    }

    /**
     * Named preferences that hold the mode settings (PLAYLIST_MODE, REPEAT_MODE), separate from
     * getPreferences, which holds this activity's list position.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences(
                "com.mivorio.dev130378.app204275.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Ids of the managed dialogs shown with showDialog and rebuilt after removeDialog.
     */
    protected static final int DIALOG_GETTING_TRACK_INFO = 3;
    protected static final int DIALOG_TRACK_INFO = 2;

    /**
     * Managed dialogs are created once per id and then refilled by onPrepareDialog each time they
     * are shown; removeDialog forces a new creation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its rows and scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
                        this);

                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both end the showing state, which the saved state and the
                        // playlist load rely on.
                        showingTrackInfo = false;
                    }

                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                return builder.create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog gettingTrackInfoDialog;
                gettingTrackInfoDialog = new ProgressDialog(this);
                gettingTrackInfoDialog
                        .setMessage(getString(R.string.getting_track_info));
                gettingTrackInfoDialog.setIndeterminate(true);
                gettingTrackInfoDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling the progress dialog stops a running task, drops the
                                // pending item and removes the dialog, so the next show creates a
                                // fresh one.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        });
                return gettingTrackInfoDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the options menu and pins or removes the share action. It keeps the refresh action
     * only when refreshNeeded, remembering the item for the spinner, and then defers to the base
     * class's three-argument overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(
                            R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner request made before the menu existed is replayed now that the item is
            // known.
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the ad into the same content layout used in onCreate.
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels the info task, stops the blinker and drops the service reference before the base
     * class tears down.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        if (blinker != null) {
            blinker.stop();
        }
        audioService = null;

        super.onDestroy();
    }

    /**
     * Shuffle items change the mode but leave handled false, so the base class still sees them.
     * Repeat items count as handled only when a playlist exists, while share and stop always count
     * as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first so refreshList restores it when the expanded
                // playlist arrives.
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // The share text prefers the service's current title, ignoring the no_track text, and
            // adds the uri of a cacheable current item. Without a service track the local current
            // item is described, and with nothing at all the app name is used.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getCurrentTitle();
                    if (trackName != null &&
                            trackName.length() > 0 &&
                            !trackName.equals(
                                    getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackName);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isCacheable()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item2.uri;
                    }
                } else if (playlist != null && playlist.currentIndex() != -1) {
                    AudioItem item2 = this.playlist.getCurrent();
                    text = buildNowPlayingText(item2);
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppTheme.getAppName(this, themeColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

        }


        // Unhandled items go to the base class, and its answer is returned.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return true;
    }

    /**
     * A saved PLAYLIST_MODE preference wins; without one, the playlist's own mode is used, then
     * the service's, then SEQUENTIAL. valueOf throws IllegalArgumentException for a stored string
     * that is not a ShuffleMode name, and setPlaylistMode avoids that by storing name().
     */
    private Playlist.ShuffleMode resolvePlaylistMode() {
        Playlist.ShuffleMode mode = getPlayerPreferences().contains("PLAYLIST_MODE") ? Playlist.ShuffleMode.valueOf(getPlayerPreferences().getString("PLAYLIST_MODE", null)) : null;
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Applies the mode to our playlist and to the service's, which can be a different object, then
     * persists it with a synchronous commit so resolvePlaylistMode sees it at once. A null or
     * empty message shows no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Changes the repeat mode on the service through its setter and on our playlist directly, then
     * persists it under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (this.audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Creates the Toast lazily and reuses it, so each call replaces the visible text.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the player service while keeping the service's current
     * track. When the service holds a different object that does not match the new playlist, the
     * service is left untouched. Otherwise the track index is carried over and the service's
     * player state is copied in before setPlaylist.
     */
    private void applyPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist playerPlaylist =
                    audioService.getPlaylist();

            if (playerPlaylist != null) {
                Playlist.reset();

                // The receiver assigns the new playlist to the field before calling, so this asks
                // whether the service holds any object other than the new one.
                if (playerPlaylist != this.playlist) {
                    // Leave the service alone when it plays a different playlist.
                    if (!playerPlaylist.matches(newPlaylist)) {
                        return;
                    }

                    int newPlaylistTrackIndex = -1;

                    // Keep the service's current track if it still matches.
                    int servicePlaylistTrackIndex =
                            playerPlaylist.currentIndex();
                    // If the service's index still points at its current item, the same index is
                    // reused; for example, a service at index 2 holding its current item sets the
                    // new playlist to 2.
                    if (servicePlaylistTrackIndex != -1 &&
                            AudioItem.isSameTrack(
                                    playerPlaylist.getItem(servicePlaylistTrackIndex),
                                    audioService.getCurrentItem())) {
                        newPlaylistTrackIndex =
                                servicePlaylistTrackIndex;
                    } else {
                        // Find the service's current track in the new playlist,
                        // first by item and then by path.
                        AudioItem servicePlaylistCurrentTrack =
                                audioService.getCurrentItem();

                        // Otherwise the current item is searched for in the new playlist, first as
                        // an item and then by path; -1 from both searches leaves the new
                        // playlist's index unchanged.
                        if (servicePlaylistCurrentTrack != null) {
                            newPlaylistTrackIndex =
                                    newPlaylist.indexOf(
                                            servicePlaylistCurrentTrack);

                            if (newPlaylistTrackIndex == -1) {
                                newPlaylistTrackIndex =
                                        newPlaylist.indexOfUri(
                                                servicePlaylistCurrentTrack.uri);
                            }
                        }
                    }

                    if (newPlaylist.isValidIndex(newPlaylistTrackIndex)) {
                        newPlaylist.setCurrentIndex(newPlaylistTrackIndex);
                    }
                }

                // The player state travels with the playlist, so savePosition and the list rows
                // see whether it was playing or paused.
                newPlaylist.playerState = audioService.getPlayerState();
            }

            // A service with a null playlist simply receives the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The list position is saved every time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    /**
     * Stores the first fully visible row under listIndex, along with the playlist's player state
     * and current index. When no row is fully visible, the -1 result becomes 0.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * For DIALOG_TRACK_INFO, each section (artist, album, year, status, description) shows its
     * heading, divider and text only when the text is non-empty. For DIALOG_GETTING_TRACK_INFO,
     * this is where the fetch for pendingTrackItem actually starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    if (tv != null) {
                        // An empty title shows the track_has_no_title string instead.
                        tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }
                    final View artistHeading = trackInfoView
                            .findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView
                            .findViewById(R.id.artist_line);
                    final TextView artistText = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    final View albumHeading = trackInfoView
                            .findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView
                            .findViewById(R.id.album_line);
                    final TextView albumText = (TextView) trackInfoView
                            .findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    final View yearHeading = trackInfoView
                            .findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView
                            .findViewById(R.id.year_line);
                    final TextView yearText = (TextView) trackInfoView
                            .findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    final View shoutcastHeading = trackInfoView
                            .findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView
                            .findViewById(R.id.shoutcast_line);
                    final TextView shoutcastText = (TextView) trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    final View descriptionHeading = trackInfoView
                            .findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView
                            .findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
                    if (trackInfoDescription != null
                            && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scroll = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);

                            if (scroll != null) {
                                // The scroll is posted so it runs after the new description text
                                // has been laid out.
                                scroll.post(new Runnable() {
                                    public void run() {
                                        scroll.scrollTo(0,
                                                trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Captured in a final local so the callbacks below refer to this item even if the
                // field changes.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLive()) {
                        // Live streams query their server's status unless this stream already
                        // failed; a stream known to fail opens the dialog at once with empty
                        // stats.
                        if (isNewBadHtml(item.uri)) {

                            // Query the stream's server for its status.
                            pendingTrackItem = item;
                            StreamInfoTask.Callback listener = new StreamInfoTask.Callback() {
                                @Override
                                public void onPreExecute() {
                                }

                                @Override
                                public void onStatsParsed(
                                        final ListenerStats streamInfo) {
                                    // Parsed stats go through showTrackInfo, which posts the
                                    // dialog switch to the UI thread.
                                    showTrackInfo(item, streamInfo);
                                }

                                @Override
                                public void onError(final String html, final int code) {
                                    // A page without usable status records the stream path in lastBadHtml and opens
                                    // the dialog with empty stats; no page at all closes the progress
                                    // dialog with a toast.
                                    if (code == -1 || code == -3) {
                                        lastBadHtml = item.uri;
                                        showTrackInfo(item, ListenerStats.empty());
                                    } else {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        Toast.makeText(Radio8172.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                    }
                                }
                            };

                            // The task is kept so that cancelling the progress dialog or
                            // destroying the activity can cancel it.
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, ListenerStats.empty());
                        }
                        break;
                    } else {
                        pendingTrackItem = item;
                        // For recorded tracks, the callback fills the dialog from the item and
                        // then overwrites artist, album and year; the order matters because
                        // fillTrackInfo empties those three.
                        TrackInfoTask.Callback listener = new TrackInfoTask.Callback() {
                            @Override
                            public void onPreExecute() {
                            }

                            @Override
                            public void onInfoParsed(final String title, final String album, final String artist, final String year, final String description) {
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                fillTrackInfo(item,
                                        ListenerStats.empty());
                                trackInfoArtist = artist;
                                trackInfoAlbum = album;
                                trackInfoYear = year;

                                showingTrackInfo = true;
                                // The old track-info dialog is removed first so onCreateDialog
                                // builds a fresh one.
                                removeDialog(DIALOG_TRACK_INFO);
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };

                        if (item.isAsset()) {
                            // The track is a bundled asset; read its info from the file.
                            AssetInfoTask task = new AssetInfoTask(listener);

                            trackInfoTask = task;

                            try {
                                // An asset's path is its uri, prefixed with the playlist folder
                                // when one is set; for example, folder tracks and uri a.mp3 open
                                // tracks/a.mp3.
                                String assetName = item.uri;
                                String assetFolder = playlist.folder;
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    assetName = assetFolder + "/" + assetName;
                                }
                                AssetFileDescriptor afd = getAssets()
                                        .openFd(assetName);
                                task.execute(afd);
                            } catch (IOException e1) {
                                // If the asset cannot be opened, the dialog is still shown with
                                // the item's own title and description.
                                e1.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {

                                            fillTrackInfo(item,
                                                    ListenerStats.empty());
                                            showingTrackInfo = true;
                                            removeDialog(DIALOG_TRACK_INFO);
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any other track has its info fetched from its uri by HtmlFetchTask.
                            HtmlFetchTask task = new HtmlFetchTask(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // Without a pending item there is nothing to fetch, so the progress dialog is
                    // removed in a posted runnable, after the current show has finished.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound types passed by setSoundWithPermission; a grant sets the
     * parked track, and a denial does nothing. The parked request is cleared on every path,
     * including codes handed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults array, which the platform delivers when the request is
                // interrupted, counts as a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // we have been granted permission.
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // we have been granted permission.
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // we have been granted permission.
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
        }

        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * When the user returns to this stopped screen with an expandable playlist, the manager's
     * stored status decides what happens: EXPANDED expands again, and SAVED reloads the saved file
     * subject to the age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.onRestart();

            PlaylistStatus status =
                    Radio8172_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(SAVED_PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    /**
     * 86,400,000 ms, that is 24 hours, is the oldest saved playlist file that a normal load
     * accepts.
     */
    private static final long SAVED_PLAYLIST_MAX_AGE_MILLISECS = 86400000L;


    @Override
    protected void onRestoreInstanceState(Bundle state) {

        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a recreation for a configuration change; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info-dialog state, the title text and the menu flags under the keys that onCreate
     * reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured from the live dialog view only while the dialog shows;
        // otherwise nothing is saved and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlaybackMode(this);

        // Bind to the audio service unless already bound or binding.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // START with player type 3 is the binding intent; the connection callback does the
            // real setup.
            Intent intent = new Intent("com.mivorio.dev130378.app204275.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app204275.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (!cacheConnected) {
            // Started as well as bound, so downloads still finish into the cache after this screen unbinds.
            Intent ci = new Intent("com.mivorio.dev130378.app204275.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(ci);
            // Because this holds bindService's return value, onStop unbinds whenever the bind was
            // accepted, even if the connection has not arrived yet.
            cacheConnected = bindService(ci, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // LocalBroadcastManager delivers only broadcasts sent within this process, so these
        // receivers hear only the app's own services.
        if (audioServiceReceiver == null) {
            // Player broadcasts: state change, now-playing text, position, track change and error.
            IntentFilter audioIntentFilter = new IntentFilter("com.mivorio.dev130378.app204275.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev130378.app204275.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev130378.app204275.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev130378.app204275.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev130378.app204275.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                    broadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneIntentFilter = new IntentFilter("com.mivorio.dev130378.app204275.SetRingtoneService.RINGTONE_SET");
            setRingtoneIntentFilter.addAction("com.mivorio.dev130378.app204275.SetRingtoneService.ERROR");
            setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                    broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneIntentFilter);
            }
        }

        // Playlist manager results for this screen's own action prefix.
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerIntentFilter = new IntentFilter("com.mivorio.dev130378.app204275.Radio8172.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerIntentFilter.addAction("com.mivorio.dev130378.app204275.Radio8172.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerIntentFilter.addAction("com.mivorio.dev130378.app204275.Radio8172.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerIntentFilter.addAction("com.mivorio.dev130378.app204275.Radio8172.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerIntentFilter.addAction("com.mivorio.dev130378.app204275.Radio8172.PlaylistManager.broadcast.ERROR");
            playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                    broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
            }
        }
        // Cache broadcasts; LOADED starts a CacheSyncTask and the others redraw the rows.
        if (audioCacheServiceReceiver == null) {
            IntentFilter acf = new IntentFilter("com.mivorio.dev130378.app204275.AudioCache.broadcast.STATUS_CHANGE");
            acf.addAction("com.mivorio.dev130378.app204275.AudioCache.broadcast.DOWNLOADED");
            acf.addAction("com.mivorio.dev130378.app204275.AudioCache.broadcast.DELETED");
            acf.addAction("com.mivorio.dev130378.app204275.AudioCache.broadcast.LOADED");
            acf.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, acf);
        }

        // Refreshing here covers a service reference kept from earlier; a new connection refreshes
        // again in its callback.
        refreshPlaybackUi();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the sync, unbinds both services and unregisters every receiver. It also
     * stops the ticker and forgets the cached views.
     */
    @Override
    protected void onStop() {

        super.onStop();

        if (playlistExpandable) {
            if (!Radio8172_PlaylistManager
                    .isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A binding still waiting for its connection is unbound too.
        if (serviceBound || serviceBinding) {
            // unbindService is called even while the connection is still pending, since the bind
            // was already issued.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheConnected) {
            unbindService(cacheConnection);
            cacheConnected = false;
        }
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (timeView != null) {
            timeView.removeCallbacks(progressTicker);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressTicker);
        }

        // Nulling these makes the next use look the views up again.
        trackTitleView = null;
        seekBar = null;
        // Stopping the spinner also clears refreshSpinning, so it is not replayed when the menu is
        // rebuilt.
        stopRefreshSpinner();
    }

    /**
     * Passes the current playlist through the manager's static slot and asks the manager to write
     * Radio8172_playlist.json; a PLAYLIST_SAVED broadcast follows.
     */
    private void savePlaylist() {

        Intent intent = new Intent(
                "com.mivorio.dev130378.app204275.Radio8172.PlaylistManager.action.SAVE", null, this, Radio8172_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.FILENAME", "Radio8172_playlist.json");

        Radio8172_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * A main color of -1 leaves the controls background unchanged. The light version is always
     * passed to applyThemeColors, where -1 again means the toolbar theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int mainColor, int lightVersion) {
        if (mainColor != -1) {
            this.toolbarSwatch = mainColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatch);
            }
        }
        applyThemeColors(lightVersion);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * A loaded cache is first reconciled with the files by the CacheSyncTask, which redraws the
     * rows itself. Any other cache change just redraws them.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any previous sync is cancelled, so only the newest pass updates the rows.
            if ("com.mivorio.dev130378.app204275.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                if (cacheSyncTask != null) cacheSyncTask.cancel(true);
                cacheSyncTask = new CacheSyncTask();
                // The activity is set before execute because doInBackground reads all of its state
                // through this field.
                cacheSyncTask.activity = Radio8172.this;
                cacheSyncTask.execute();
            }
            else if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Turns player broadcasts into UI updates, but only while the service plays our playlist;
     * every other broadcast is dropped at the top.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            String action = intent.getAction();

            if (!isPlaybackActive()) {
                return;
            }

            if ("com.mivorio.dev130378.app204275.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent
                        .getStringExtra("com.mivorio.dev130378.app204275.extra.STATE");
                intent.getIntExtra(
                        "com.mivorio.dev130378.app204275.extra.PLAYER_TYPE",
                        0);

                // The STATE extra is parsed with PlayerState.valueOf, so it must be the exact
                // constant name.
                switch (AudioService.PlayerState.valueOf(state)) {
                    // Preparing shows the new title and the pause button, stops the blinking and
                    // zeroes the progress.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinker();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;
                    // Stopped resets the progress and shows the play button, and it blanks the
                    // title unless the title already reads no_track.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinker();

                        if (statusText != null && !statusText
                                .equals(
                                        getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Paused keeps the time but blinks it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinker();
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinker();
                        break;
                }

                // Rows are redrawn after every state change so each row can show its playback
                // state.
                RecyclerView.Adapter<?> a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev130378.app204275.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                // SEEK_POSITION defaults to 0 when the extra is missing.
                if (seekBar != null) {
                    int position = intent
                            .getIntExtra("com.mivorio.dev130378.app204275.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent
                            .getIntExtra("com.mivorio.dev130378.app204275.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev130378.app204275.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev130378.app204275.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty text that arrives while the service is
                // stopped is blanked, unless the title already reads no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev130378.app204275.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev130378.app204275.broadcast.ERROR".equals(action)) {

                String errorMessage = intent
                        .getStringExtra("com.mivorio.dev130378.app204275.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Listens for SetRingtoneService results; both outcomes are accepted without any change to
     * this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev130378.app204275.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev130378.app204275.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Applies the playlist manager's results. A loaded or expanded playlist replaces ours and
     * reaches the service, a failed load triggers an expansion, and an expansion error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context,
                              Intent intent) {

            String action = intent.getAction();
            Playlist newPlaylist;

            if ("com.mivorio.dev130378.app204275.Radio8172.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // The service gets the new playlist too if it has none or the same one.
                newPlaylist = Radio8172_PlaylistManager.getLoadedPlaylist();
                // Computed before playlist is replaced, so it compares the service's playlist with
                // the old one: the service follows only if it has no playlist or was playing ours.
                boolean applyToAudioService =
                        (audioService != null) &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().matches(playlist));
                // A loaded playlist always starts with repeat OFF and the resolved shuffle mode.
                Playlist.RepeatMode servicePlaylistRepeatMode =
                        Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode servicePlaylistShuffleMode = resolvePlaylistMode();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode =
                            servicePlaylistRepeatMode;
                    playlist.shuffleMode =
                            servicePlaylistShuffleMode;
                    // applyPlaylist runs before the adapter refresh and the save, so the
                    // carried-over track index is what gets shown and saved.
                    applyPlaylist(playlist);

                    refreshList();

                    // The loaded playlist is saved back at once through the manager.
                    savePlaylist();

                    if (applyToAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    // A service already paused on the new playlist restarts the blinking time.
                    if (audioService != null && isPlaybackActive()) {
                        if (audioService.getPlayerState() ==
                                AudioService.PlayerState.Paused) {
                            startBlinker();
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app204275.Radio8172.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {

                // No usable saved playlist; expand the track list again.
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app204275.Radio8172.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Uses the same decision as for a loaded playlist; no save follows here because
                // the expansion was requested with SAVE_AFTER_EXPANDING.
                boolean applyToAudioService =
                        (audioService != null) &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode servicePlaylistRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode servicePlaylistShuffleMode = resolvePlaylistMode();
                newPlaylist = Radio8172_PlaylistManager.getLoadedPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode =
                            servicePlaylistRepeatMode;
                    playlist.shuffleMode =
                            servicePlaylistShuffleMode;
                    applyPlaylist(playlist);

                    refreshList();

                    if (applyToAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when no expanded playlist was handed over.
                stopRefreshSpinner();
            } else if ("com.mivorio.dev130378.app204275.Radio8172.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev130378.app204275.Radio8172.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusFromIntent = intent.getStringExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.STATUS");

                if (statusFromIntent != null) {
                    // PlaylistStatus.valueOf needs the exact constant name; only ERROR_EXPANDING
                    // changes the screen.
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(
                                    statusFromIntent);

                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:

                            // Expansion failed; stop the spinner.
                            stopRefreshSpinner();
                            break;
                    }

                }
            }
        }
    }

    /**
     * Reconciles the cache record of every playlist item with the files on disk and with the
     * player's state, in the background. It returns whether anything changed so onPostExecute can
     * redraw, and activity must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
        Radio8172 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean changed = false;
            // Takes the playlist and service references from the activity once, so the pass works
            // on the objects present when it starts.
            Playlist list = activity.playlist;
            AudioService audioService = activity.audioService;
            if (list != null && activity.audioCacheService != null) {
                String dummy;
                File file;

                // When the offline cache is off, exists stays false, so every downloaded record is
                // treated as missing.
                boolean using_save_cache = CacheSettings.isOfflineCacheEnabled();
                boolean enqueue = CacheSettings
                        .isAutoDownloadEnabled();

                if (audioService != null) {
                    Playlist playlist = audioService.getPlaylist();
                    boolean samePlaylist = list.matches(playlist);
                    // The current item comes from the service only when it plays this playlist;
                    // otherwise AudioItem.empty() is used for the comparison.
                    AudioItem current = samePlaylist ? audioService.getCurrentItem()
                            : AudioItem.empty();

                    int len = list.size();

                    for (int i = 0; i < len; i++) {

                        // Cancellation is checked for each item, so a newer LOADED broadcast or
                        // onStop ends the pass early.
                        if (this.isCancelled()) {
                            break;
                        }

                        AudioItem item = list.getItem(i);

                        if (item != null) {
                            String audio_path = item.uri;
                            boolean isCurrent = item.isSameTrackAs(current);

                            // Make sure cached files still exist.
                            if (activity.audioCacheService.isDownloaded(audio_path)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(audio_path);

                                // A record flagged as downloaded whose file is gone loses its
                                // flag; for example, a record whose file was deleted from storage
                                // gets the flag set to false, and changed becomes true.
                                if (cacheItem.downloadFlag) {
                                    boolean exists = false;

                                    if (using_save_cache) {
                                        if (activity.audioCacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName
                                                .length() > 0) {
                                            dummy = activity.audioCacheService
                                                    .getFilePath(cacheItem.fileName);
                                            file = new File(
                                                    dummy);
                                            exists = file.exists();
                                        } else {
                                            exists = false;
                                        }
                                    }
                                    if (!exists) {

                                        // The file has been deleted.
                                        activity.audioCacheService
                                                .setDownloadFlag(audio_path,
                                                        false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED record without the flag gets the flag when its
                                    // file exists, or is reset to NONE when it does not; either
                                    // way the row changes.
                                    boolean exists = false;

                                    if (using_save_cache) {
                                        if (activity.audioCacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName
                                                .length() > 0) {
                                            dummy = activity.audioCacheService
                                                    .getFilePath(cacheItem.fileName);
                                            file = new File(
                                                    dummy);
                                            exists = file.exists();
                                        } else {
                                            exists = false;
                                        }
                                    }
                                    if (exists) {
                                        activity.audioCacheService
                                                .setDownloadFlag(audio_path,
                                                        true);
                                    } else {

                                        // The file has been deleted.
                                        activity.audioCacheService
                                                .setItemState(
                                                        audio_path,
                                                        CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // With auto-download enabled, records still QUEUED are queued
                                // again for cacheable, non-live items.
                                if (enqueue
                                        && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable()
                                            && !item.type
                                            .isLive()) {
                                        activity.audioCacheService
                                                .enqueueDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {

                                    // A PLAYING or STREAMING record that is not the service's
                                    // current track on this playlist is stale and becomes STOPPED.
                                    if (!samePlaylist || !isCurrent) {
                                        activity.audioCacheService
                                                .setItemState(
                                                        audio_path,
                                                        CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's record becomes STREAMING or PLAYING while the
                            // service plays, or PAUSED while it is paused; other player states
                            // leave it alone.
                            if (samePlaylist && isCurrent) {
                                if (audioService.isPlaying()) {
                                    CacheItem.CacheState state;

                                    if (audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                    activity.audioCacheService.setItemState(
                                            audio_path, state);
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(
                                            audio_path, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service only the file checks run, and playback states are
                    // not touched.
                    int len = list.size();
                    for (int i = 0; i < len; i++) {

                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = list.getItem(i);

                        if (item != null) {
                            String audio_path = item.uri;

                            // Make sure cached files still exist.
                            if (activity.audioCacheService.isDownloaded(audio_path)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(audio_path);

                                if (cacheItem.downloadFlag) {
                                    boolean exists;

                                    if (using_save_cache) {
                                        if (activity.audioCacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName
                                                .length() > 0) {
                                            dummy = activity.audioCacheService
                                                    .getFilePath(cacheItem.fileName);
                                            file = new File(
                                                    dummy);
                                            exists = file.exists();
                                        } else {
                                            exists = false;
                                        }
                                    } else {
                                        exists = false;
                                    }
                                    if (!exists) {

                                        // The file has been deleted.
                                        activity.audioCacheService
                                                .setDownloadFlag(audio_path,
                                                        false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists;

                                    if (using_save_cache) {
                                        if (activity.audioCacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName
                                                .length() > 0) {
                                            dummy = activity.audioCacheService
                                                    .getFilePath(cacheItem.fileName);
                                            file = new File(
                                                    dummy);
                                            exists = file.exists();
                                        } else {
                                            exists = false;
                                        }
                                    } else {
                                        exists = false;
                                    }
                                    if (exists) {
                                        activity.audioCacheService
                                                .setDownloadFlag(audio_path,
                                                        true);
                                    } else {

                                        // The file has been deleted.
                                        activity.audioCacheService
                                                .setItemState(
                                                        audio_path,
                                                        CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {

            // A cancelled task, or a pass that changed nothing, leaves the list alone.
            if (!this.isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter<?> a = activity.recyclerView
                            .getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
