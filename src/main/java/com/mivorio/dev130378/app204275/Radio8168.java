/*
 * Shows a list of radio and audio tracks, plays them through a bound AudioService, and offers
 * per-track context actions: setting a track as ringtone, notification or alarm sound, sharing,
 * showing track info, and cache download, delete and playback commands. onStart binds the audio
 * and cache services and registers four local broadcast receivers, and onStop unbinds and
 * unregisters them, so the two methods must stay paired. The playlist field is shared by the
 * activity, the list adapter and the service. The service connection, syncServicePlaylist and
 * PlaylistManagerReceiver decide which Playlist instance is current and carry the playing index
 * across. Track info goes from a context item to a progress dialog whose onPrepareDialog starts a
 * background task; that task's callback fills the trackInfo fields and shows the info dialog.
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
 * Registered as the click listener of the play, pause and stop buttons and passed to
 * AudioListAdapter as both track listeners, so row taps arrive in onTrackClick and long-press
 * menus are built in onTrackMenu.
 */
public class Radio8168
        extends MivorioActivity
        implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {

    /**
     * Dialog ids for the managed dialog calls showDialog and removeDialog; onCreateDialog builds
     * and onPrepareDialog refreshes the dialog for each id.
     */
    private static final int ID_SHOW_TRACK_INFO = 2;
    private static final int ID_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen started by requestWriteSettings;
     * onActivityResult matches on it to resume a pending sound assignment.
     */
    private static final int REQUEST_ACTIVITY_WRITE_SETTINGS = 50;
    /**
     * Written to audioService.playerType and sent as the PLAYER_TYPE extra on each path here that
     * hands this playlist to the service.
     */
    private static final int AUDIO_TYPE = 3;
    /**
     * 24 hours in milliseconds (24 × 60 × 60 × 1000); onCreate passes it to loadPlaylist unless a
     * track info dialog is involved, and onRestart passes it too.
     */
    private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

    /**
     * Menu group ids of the track context menu. Each item's group selects the action and its item
     * id carries the track position, so onContextItemSelected switches on the group and reads the
     * position from getItemId.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY_ANYWAY = 14;
    private static final int GROUP_PLAY = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_CLEAR_COUNTS = 18;
    private static final int GROUP_DELETE_FILE = 19;

    private static boolean controlsEnabled = true;

    /**
     * Used to check whether the parent activity is reachable.
     */
    private static MivorioActivity.ParentChecker sharedHelper = new MivorioActivity.ParentChecker();

    /**
     * The broadcast manager.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Holds the string to display in the track title area.
     */
    private String statusText;

    /**
     * The playlist.
     */
    private Playlist playlist;

    /**
     * Our connection to the audio service.
     */
    private AudioService audioService;

    /**
     * True while a bind to the audio service is in progress, preventing a second bind attempt.
     */
    private boolean serviceBinding = false;

    /**
     * True if the audio service is bound to this activity.
     */
    private boolean serviceBound = false;

    /**
     * Receives messages from the AudioService.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * Receives messages from the SetRingtoneService.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Receives messages from the PlaylistManager.
     */
    private PlaylistManagerReceiver playlistReceiver;

    private ServiceSession playlistWatcher;

    /**
     * The task that syncs the cache state with the playlist.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * True if the ringtone functions may be available.
     */
    private boolean ringtoneAllowed = false;

    /**
     * True if the notification sound functions may be available.
     */
    private boolean notificationAllowed = false;

    /**
     * True if the alarm sound functions may be available.
     */
    private boolean alarmAllowed = false;

    /**
     * True if the share functions may be available.
     */
    private boolean shareAllowed = true;

    /**
     * True if the share action may be visible in the action bar.
     */
    private boolean shareActionVisible = true;

    /**
     * A handler with which to post to the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * If non-null, the task we're using to retrieve track info.
     */
    TrackInfoTask trackInfoTask;

    /**
     * The item for which we're busy getting track info.
     */
    AudioItem pendingItem;

    /**
     * Set if the current activity instance is being retained after a configuration change.
     */
    private boolean retainingInstance;

    /**
     * The display rotation.
     */
    private int rotation = -1;

    /**
     * The RecyclerView.
     */
    protected RecyclerView recyclerView;

    /**
     * True if we're currently showing a track's information.
     */
    boolean showingTrackInfo;

    /**
     * The track info dialog's content view.
     */
    private View trackInfoView;

    /**
     * The currently displayed track info.
     */
    String trackInfoTitle;
    /**
     * Like trackInfoTitle, these hold what onPrepareDialog writes into the track info dialog; a
     * null or empty value hides that section's heading, divider and text.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical offset of the dialog's scroll view, read from the view in onSaveInstanceState and
     * reapplied after layout when the description section is shown.
     */
    int trackInfoScrollY;

    /**
     * The uri whose most recent metadata request got a bad 'tag' page.
     */
    volatile String lastBadHtml;

    /**
     * True if this activity has a playlist that can be expanded.
     */
    private boolean playlistExpandable;

    /**
     * If true, the first track starts playing once the service and playlist are ready.
     */
    private boolean autoPlayPending;

    /**
     * The index of the track to start playing once the service and playlist are ready, or -1.
     */
    private int autoPlayTrack = -1;

    /**
     * The LinearLayoutManager used by the RecyclerView.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item, if shown.
     */
    private MenuItem refreshItem;

    /**
     * If true, progress should be shown on the refresh item when it is ready.
     * See showRefreshAction().
     */
    private boolean progressWhenReady;

    /**
     * If true, the refresh action is shown in the options menu.
     */
    private boolean needRefreshAction;

    /**
     * If true, we're currently bound to the audio cache service.
     */
    private boolean cacheBound;

    /**
     * The connection to the cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Runs on the main thread once the cache service binding completes; from then on
        // onTrackMenu, onContextItemSelected and CacheSyncTask use cacheService.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder; any other IBinder type throws ClassCastException
            // here.
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // On each connect the cache file is first selected by name, then the screen-specific
            // cache file is passed to mergeAndDelete.
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio8168_cache.dat");
            isCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheBound is cleared so the next onStart binds again; cacheService keeps its last
            // reference.
            cacheBound = false;
            playlistWatcher = null;
            isCacheEnabled();
        }
    };

    /**
     * The connection to the audio service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Once bound, this syncs the player controls and reconciles the screen's playlist with the
        // one the service holds, then starts any pending auto-play.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            hasTimeDisplay();
            syncPlayerControls();
            // Blinks the time display when the service is paused on this screen's list, matching
            // the Paused handling in AudioServiceReceiver.
            if (audioService != null
                    && isPlaylistActive()
                    && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }
            // A non-empty service list that matches ours replaces our instance, so its current
            // index and state are kept. An empty or missing service list gets ours. A non-matching
            // list in the service is left playing untouched.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.matches(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = AUDIO_TYPE;
                        audioService.setAutoStart(isCacheEnabled());
                        isCacheEnabled();
                        // The adapter is pointed at the service's instance too, so the rows
                        // reflect the same Playlist object the service advances.
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AUDIO_TYPE;
                    audioService.setAutoStart(isCacheEnabled());
                }
                isCacheEnabled();
                // A track index from the launching intent wins over autoPlayPending; both are
                // cleared so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService still points at the old instance until
            // onDestroy sets it to null.
            serviceBound = false;
        }
    };

    /**
     * The AudioCacheService to which we're bound.
     */
    private AudioCacheService cacheService;

    /**
     * If true, the current time field is visible in the next blink step.
     */
    private boolean labelVisible = false;

    /**
     * The controller for blinking the current playing time field.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        // Called on each blink step to hide and show the field in turn. labelVisible starts false,
        // so the first step hides the time, the second shows it, and so on.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (labelVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                labelVisible = !labelVisible;
            }
        }
    });

    /**
     * Updates the seek bar and current time once a second while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        // Reads the service position and writes it to the seek bar, if one exists, and to the time
        // text. It reposts itself after 1000 ms while the service is playing, so the loop ends by
        // itself on pause or stop; onStop removes any pending post.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 means the service reports none, so the time text shows
                    // 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The repost goes through whichever view exists, the seek bar here and the
                        // time text below; removeCallbacks in onStop targets the same two views.
                        seekBar.postDelayed(Radio8168.this.progressUpdater, 1000L);
                    }
                    return;
                }
                hasTimeDisplay();
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(Radio8168.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * The current playing time TextView.
     */
    private TextView currentTimeView;

    /**
     * The current playing track title TextView.
     */
    private TextView trackTitleView;

    /**
     * The pause ImageView in our player.
     */
    private ImageButton pauseButton;

    /**
     * The play ImageView in our player.
     */
    private ImageButton playButton;

    /**
     * The stop ImageView in our player.
     */
    private ImageButton stopButton;

    /**
     * The seek bar in our player, if any.
     */
    private SeekBar seekBar;

    /**
     * The playback mode from the user's preferences.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;

    /**
     * Used when a command requires an unavailable permission.
     */
    private int permissionRequestCode = -1;
    /**
     * permissionRequestCode holds the sound type 1 (ringtone), 2 (notification) or 3 (alarm) and
     * permissionSoundType holds the track index; both are -1 when no permission flow is pending.
     */
    private int permissionSoundType = -1;

    /**
     * Reusable Toast.
     */
    private Toast toast = null;

    /**
     * Stays -1 until onCreate fills it from AppTheme.getAccentColor. It is also passed to
     * AppTheme.getAppName for the fallback share text.
     */
    int defaultColor = -1;

    /**
     * The color of our toolbar.
     */
    private int toolbarSwatchColor;

    /**
     * The theme color.
     */
    private int themeColor = 0xDFFFFFFF;

    /**
     * The theme tint, adjusted for the toolbar theme.
     */
    private int themeTint = 0xDFFFFFFF;

    /**
     * Feature switches of this activity type.
     */
    private static boolean hasSeekBar() {
        // Fixed feature switches for this screen type: no seek bar, a time display and now-playing
        // text.
        return false;
    }

    private static boolean hasTimeDisplay() {
        return true;
    }

    private static boolean hasNowPlayingText() {
        return true;
    }

    /**
     * Caching is off for this activity type, so every setAutoStart(isCacheEnabled()) call turns
     * auto-play off.
     */
    private static boolean isCacheEnabled() {
        return false;
    }

    /**
     * @return A string describing the given track.
     */
    private String buildListeningText(final AudioItem item) {
        // Builds "title (artist, album, year) uri" from only the non-empty parts. For title
        // "Song", artist "A", year "1999" and no album, the text is "Song (A, 1999)"; if the item
        // has a uri, it is appended after a space.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean bArtist = artist != null && artist.length() > 0;
                boolean bAlbum = album != null && album.length() > 0;
                boolean bYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of artist, album or year is
                // non-empty, and the parts are joined by ", " in that fixed order.
                if (bArtist || bAlbum || bYear) {
                    title += " (";
                    if (bArtist) {
                        title += artist;
                        if (bAlbum) {
                            title += ", " + album;
                        }
                        if (bYear) {
                            title += ", " + year;
                        }
                    } else if (bAlbum) {
                        title += album;
                        if (bYear) {
                            title += ", " + year;
                        }
                    } else if (bYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.hasUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            } else {
                // With no title, the uri alone is used, so an item with neither yields an empty
                // string.
                if (item.uri != null && item.uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // An empty result is returned as "" rather than formatted, so callers can test the length
        // and fall back to the app name.
        return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Records the sound type and track index first, because the rationale dialog and
     * onRequestPermissionsResult run later and read them from the fields. If storage permission is
     * already granted, the assignment starts at once and the pending pair is cleared.
     */
    private void assignTrackAsSound(int soundType, int trackIndex) {
        permissionRequestCode = soundType;
        permissionSoundType = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, the request is made only after
            // the user confirms the explanation dialog; declining or cancelling clears the pending
            // pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending sound type, which
                                        // onRequestPermissionsResult maps back to a
                                        // RingtoneManager type.
                                        ActivityCompat.requestPermissions(Radio8168.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionSoundType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionSoundType = -1;
                            }
                        });
            } else {
                // Without a rationale the request goes out directly, with the sound type 1, 2 or 3
                // as its request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        } else {
            // Maps the internal codes 1, 2 and 3 to the RingtoneManager ringtone, notification and
            // alarm types; any other code starts nothing.
            switch (soundType) {
                case 1:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionSoundType = -1;
        }
    }

    /**
     * Starts the playlist manager service with a LOAD action for this screen's saved playlist file
     * and the given age limit. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev130378.app204275.Radio8168.PlaylistManager.action.LOAD",
                null,
                this,
                Radio8168_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.FILENAME", "Radio8168_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Updates the track info strings with new track values and shows the track info dialog.
     *
     * @param item  The track for which to show the info dialog.
     * @param stats The ListenerStats to add to the track info, if any.
     */
    private void showTrackInfoDialog(final AudioItem item, final ListenerStats stats) {
        // Cleared at once, so cancelling the progress dialog no longer finds a running task, even
        // though the dialog itself is removed only in the posted runnable.
        trackInfoTask = null;
        pendingItem = null;
        // The work is posted to the UI thread because this method is reached from task callbacks
        // as well as from UI code.
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removes the progress dialog so the next showDialog for it builds a fresh
                    // one.
                    removeDialog(ID_GETTING_TRACK_INFO);

                    // Make our local track info copies.
                    String shoutcast = "";
                    trackInfoTitle = item.title;
                    // A stats object identical to ListenerStats.empty() counts as no stats, so the
                    // shoutcast section stays empty.
                    if (stats != null && stats != ListenerStats.empty()) {
                        // Append the station description to the title.
                        String eol = System.getProperty("line.separator");
                        // For example, title "Morning" with stream title "News" becomes "Morning",
                        // two line separators, then "News"; an empty stream title keeps the plain
                        // title.
                        String description = stats.getStreamTitle();
                        if (description.length() > 0) {
                            trackInfoTitle = item.title + eol + eol + description;
                        }
                        // Construct the text describing the shoutcast stats.
                        shoutcast = getString(stats.online != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + eol +
                                getString(R.string.metadata_current_listeners,
                                        stats.currentListeners,
                                        stats.uniqueListeners) + eol +
                                getString(R.string.metadata_peak_listeners, stats.peakListeners) + eol +
                                getString(R.string.metadata_max_listeners, stats.maxListeners) + eol +
                                getString(R.string.metadata_bitrate, stats.bitrate);
                    }
                    trackInfoShoutcast = shoutcast;

                    // Live stream info has no tag data, so artist, album and year are blanked and
                    // onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(ID_SHOW_TRACK_INFO);

                    isNewTrackInfo(item.uri);
                }
            });
    }

    /**
     * Sets the playlist shuffle mode.
     *
     * @param mode    The new mode.
     * @param message An optional message to show the user if not null or empty.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, final String message) {
        // Sets the shuffle mode on the screen's list and on the service's list, which may be
        // separate instances. It then stores the mode under PLAYLIST_MODE, which
        // getDefaultPlaylistMode reads first.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        final Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
        }
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes the preference synchronously, so the next getDefaultPlaylistMode
                // call, as in a later shuffle click, sees the new value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat mode of our current playlist and the audio service.
     *
     * @param mode    The new mode.
     * @param message An optional message to show the user if not null or empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Updates the service and the screen's list and stores REPEAT_MODE; the load handlers in
        // PlaylistManagerReceiver set repeatMode back to OFF on each load.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, so callers tell them apart by the which argument; a
        // back press or outside touch goes to the cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows the appropriate pause/play ImageButton for the player state.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // A playing service counts as playing here only when it holds this screen's list;
        // otherwise the play button is shown. The two buttons are looked up lazily and get
        // opposite visibility.
        playing = playing && isPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the uri is set and differs from lastBadHtml. lastBadHtml holds the uri of the last
     * stream whose status page could not be read, or of the last item whose stats arrived.
     */
    private boolean isNewTrackInfo(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    private boolean canWriteSystemSettings() {
        // Before API 23 (Android M) there is no runtime write-settings grant to check, so the
        // answer is true.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || Settings.System.canWrite(this);
    }

    /**
     * Records the pending pair, then asks the user to open the system screen that grants
     * write-settings access. On return, onActivityResult resumes assignTrackAsSound if access was
     * given and clears the pair otherwise.
     */
    private void requestWriteSettings(int soundType, int trackIndex) {
        permissionRequestCode = soundType;
        permissionSoundType = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri opens the settings page for this app instead of
                                // the full list of apps.
                                intent.setData(Uri.parse("package:com.mivorio.dev130378.app204275"));
                                startActivityForResult(intent, REQUEST_ACTIVITY_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionSoundType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionSoundType = -1;
                    }
                });
    }

    /**
     * Shows the given string in a (re)usable Toast.
     *
     * @param message The string to show the user.
     */
    private void showToast(String message) {
        // One Toast is created and reused, so a new message replaces the text of the one on screen
        // instead of queueing another.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Radio8168.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 means the color is taken from the text color of the toolbar theme attribute;
     * if that attribute is missing, themeColor keeps its previous value, starting at 0xDFFFFFFF.
     * The result tints the play, pause and stop icons with SRC_IN and colors the title and time
     * text.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int colorAttr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (colorAttr != 0) {
                Context theme = ThemeUtils.createThemedContext(this, colorAttr);
                color = ThemeUtils.getTextColor(theme);
                themeColor = color;
            }
        } else {
            themeColor = color;
        }
        // themeTint starts from themeColor and is adjusted by the toolbar theme when that
        // attribute resolves.
        themeTint = themeColor;
        Context theme; int themeAttr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            theme = ThemeUtils.createThemedContext(this, themeAttr);
            themeTint = ThemeUtils.getTintColor(theme, themeColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(themeColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(themeColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in this order: mounted external storage, a loaded playlist, a valid track index, a
     * non-live track and, for ringtones, a phone radio. Each failure shows its own long toast. If
     * all pass, the track, its folder and the RingtoneManager type go to SetRingtoneService.
     */
    private void startSetRingtoneService(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ?
                        playlist.getItem(trackIndex) :
                        null;
                if (item != null) {
                    // Live streams cannot become sounds; soundTypeLabel names the requested type
                    // in the message.
                    if (item.type.isLive()) {
                        Toast.makeText(Radio8168.this,
                                getString(R.string.unable_to_set_live_stream, soundTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Radio8168.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Start the SetRingtoneService
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev130378.app204275.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev130378.app204275.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev130378.app204275.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Radio8168.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio8168.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio8168.this,
                    getString(R.string.unable_to_set_no_external_storage, soundTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the text in the current time field.
     *
     * @param text The desired text.
     */
    private void setCurrentTimeText(String text) {
        // The view is found lazily and kept; onStop does not clear this reference.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Starts the indicated track playing.
     */
    private void playTrack(int index) {
        // Marks the index as current on the screen's list and reads the row from the adapter. If
        // both the row and the service exist, it hands the list to the service and sends a play
        // command for that index. Without a service or row, only the list's current index changes.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);

            audioService.playerType = AUDIO_TYPE;
            // Auto-start is switched off for an explicit play.
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app204275.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the title view makes the next syncPlayerControls set the title, since it
            // does so only while this reference is null.
            trackTitleView = null;

            // If not yet bound, the same play intent is used to bind, and the connection callback
            // then syncs the controls.
            if (!serviceBound) {
                // Bind to the service.
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                // We are bound, so just ensure our player controls are synced with the current state.
                syncPlayerControls();
            }
        }
    }

    /**
     * Sets the string displayed in the track title TextView.
     *
     * @param text The string to display.
     */
    private void setTrackTitle(String text) {
        // statusText is kept for onSaveInstanceState and for the Stopped and now-playing checks in
        // AudioServiceReceiver.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * @return A string label describing the type of a RingtoneManager ringtone type.
     */
    private String soundTypeLabel(int soundType) {
        // Only the three RingtoneManager types have labels; any other value throws
        // IllegalArgumentException.
        int stringId;
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(stringId);
    }

    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Seeds the manager with a playlist template that has a key, expand policy, shuffle, repeat
     * and owner class but no tracks. It then asks the manager to expand the tracks from this
     * screen's resource arrays and save the result. The refresh progress shows until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void reloadPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev130378.app204275.Radio8168.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio8168_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);
        builder.playlistKey = "Radio8168/radio_playlist_204275_130378_8168";
        builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        // Shuffle comes from the stored preference when present, so a reload keeps the user's
        // choice.
        builder.shuffleMode = getDefaultPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClass = getClass().getName();
        // The template is stored in the manager's static slot before the service is started with
        // the EXPAND request.
        Radio8168_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio8168_track_files);
        intent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio8168_track_titles);
        intent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio8168_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio8168_track_types);
        intent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.FILENAME", "Radio8168_playlist.json");
        // Asks the manager to save after expanding, which is why the PLAYLIST_EXPANDED handler
        // does not call savePlaylistToFile.
        intent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and swaps the list on later ones. It then restores the
     * scroll position saved by savePlaybackPosition and handles pending auto-play.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new AudioListAdapter(this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_radio8168));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // listIndex is the first fully visible row saved earlier, or 0 if none was saved.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // See if we're supposed to start playing as soon as the playlist loads.
        if (playlist != null && audioService != null) {
            // Auto-play starts only when the service is stopped, or paused on a different list, so
            // a paused session of this same list is not restarted. For example, autoPlayTrack 2
            // with the service paused on this list plays nothing, and the index is still cleared
            // so it is tried once.
            if (autoPlayTrack >= 0) {
                boolean isActive = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isActive)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no auto-play pending the method returns here, leaving the flags as they
                // are.
                if (!autoPlayPending) {
                    return;
                }
                boolean isActive = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isActive)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Shuffle and repeat modes live in this named preferences file, apart from the
     * activity-private preferences that hold the list position and player state.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences(
                "com.mivorio.dev130378.app204275.AudioActivity",
                MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getDefaultPlaylistMode() {
        // valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode name.
        // With no stored value, the mode comes from the screen's list, then the service, then
        // SEQUENTIAL.
        Playlist.ShuffleMode mode = getAppPreferences().contains("PLAYLIST_MODE") ? Playlist.ShuffleMode.valueOf(getAppPreferences().getString("PLAYLIST_MODE", null)) : null;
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
     * Saves the first fully visible row, plus the list's player state and current index when a
     * list is loaded. findFirstCompletelyVisibleItemPosition returns -1 when no row is fully
     * visible, and that is stored as 0.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int firstVisible =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor =
                        preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack",
                                playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service holds a playlist equal to this one by matches. Most controls act
     * on the service only in that case.
     */
    private boolean isPlaylistActive() {
        return audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager)
                        getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE counts
        // as no phone, and then onTrackMenu and startSetRingtoneService withhold ringtone actions.
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view if the menu exists; otherwise it sets
     * progressWhenReady so onCreateOptionsMenu expands the item once the menu is built. When the
     * item is expanded now, the flag is cleared.
     */
    private void showRefreshAction() {
        boolean hidden = true;
        final Radio8168 activity = Radio8168.this;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            hidden = false;
        }
        activity.progressWhenReady = hidden;
    }

    /**
     * Collapses the refresh action and clears the deferred flag, so a later menu rebuild does not
     * show progress again.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Acts only when the service holds this screen's list. It sets the title if the title view has
     * not been looked up, shows the current time and the matching play or pause button, and starts
     * the once-a-second updater while playing.
     */
    private void syncPlayerControls() {
        if (audioService != null && isPlaylistActive()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getCurrentTitle());
                }

                int pos = audioService.getPosition();
                // A position of -1 shows 0:00, as in progressUpdater.
                String sTime = pos != -1 ?
                        TimeFormatter.format(pos) :
                        "0:00";
                setCurrentTimeText(sTime);
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands the current list to the manager's static slot, then starts a SAVE request for this
     * screen's playlist file; PlaylistManagerReceiver takes no action on PLAYLIST_SAVED.
     */
    private void savePlaylistToFile() {
        // Save the playlist to a file.
        Intent intent = new Intent("com.mivorio.dev130378.app204275.Radio8168.PlaylistManager.action.SAVE",
                null,
                this,
                Radio8168_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.FILENAME", "Radio8168_playlist.json");
        Radio8168_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track
     * if the service plays an equivalent list.
     */
    private void syncServicePlaylist(Playlist list) {
        // If the service has no list, the new one is handed over directly. If the service holds a
        // different instance that does not match, the method returns without touching the service.
        if (audioService != null && list != null) {
            Playlist currentList = audioService.getPlaylist();
            if (currentList != null) {
                Playlist.reset();
                if (currentList != list) {
                    if (!currentList.matches(list)) {
                        return;
                    }
                    int index = currentList.currentIndex();
                    // The service list's current index is kept when it still points at the
                    // service's current item. Otherwise the current item is searched for in the
                    // new list, first as an item, then by uri. For example, a service index of -1
                    // with the current item found at 5 in the new list gives index 5.
                    if (index == -1 || !AudioItem.isSameTrack(currentList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = list.indexOf(audioItem);
                            if (index == -1) {
                                index = list.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index
                    // unchanged.
                    if (list.isValidIndex(index)) {
                        list.setCurrentIndex(index);
                    }
                }
                // The service's state is copied so the new list reports the same playing, paused
                // or stopped state.
                list.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(list);
            audioService.playerType = AUDIO_TYPE;
        }
    }

    @Override
    public final void onTrackClick(int position) {
        // A negative position, such as RecyclerView.NO_POSITION, is ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone item also needs a phone radio, matching the check in
            // startSetRingtoneService.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
            // The bound cache service adds cache actions only for cacheable, non-live items. The
            // last argument is true when this row is the current track of the list the service
            // holds.
            if (item != null && item.isCacheable() && !item.type.isLive() && cacheService != null) {
                cacheService.addMenuItems(menu, position, item, audioService, isPlaylistActive() && playlist.currentIndex() == position);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio8168_activity_title);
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
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * On return from the write-settings screen, access is checked again. If it was granted and a
     * pair is pending, assignTrackAsSound continues with the storage permission check; otherwise
     * the pair is cleared. The superclass still receives every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_ACTIVITY_WRITE_SETTINGS:
                if (canWriteSystemSettings()) {
                    if (permissionRequestCode != -1 && permissionSoundType != -1) {
                        assignTrackAsSound(permissionRequestCode, permissionSoundType);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionSoundType = -1;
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
     * Handles the player buttons and the shuffle and repeat indicators by view id.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this screen's list to the service unconditionally, taking over
                    // whatever it was playing, and plays the list's current index, or 0 without a
                    // list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AUDIO_TYPE;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    intent.putExtra("com.mivorio.dev130378.app204275.extra.TRACK_INDEX",
                            playlist != null ? playlist.currentIndex() : 0);
                    intent.putExtra("com.mivorio.dev130378.app204275.extra.PLAYER_TYPE", AUDIO_TYPE);
                    startService(intent);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause and stop go to the service whether or not it holds this screen's list.
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, previous is sent to it; otherwise only the
                // list's current index moves back and the rows are redrawn, with nothing played.
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPrevAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio8168.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Same split as for previous: the service advances when active, otherwise the list
                // advances in MANUAL mode and the rows are redrawn.
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio8168.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles from the stored mode, which getDefaultPlaylistMode reads first. For
                // example, a stored SHUFFLE switches to SEQUENTIAL with the shuffle-off message.
                if (getDefaultPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no list the cycle
                // starts from OFF and only the service is updated.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * An item id of -1 carries no row position, so it goes to the superclass. Handled groups
     * return true even when a guard skipped the action.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {

        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        switch (groupId) {
            case GROUP_ALARM:
                // Each sound group checks its allowed flag, then write-settings access, and passes
                // code 3, 2 or 1 with the row position; the same codes serve as the permission
                // request codes.
                if (alarmAllowed) {
                    if (!canWriteSystemSettings()) {
                        requestWriteSettings(3, id);
                    } else {
                        assignTrackAsSound(3, id);
                    }
                }
                break;
            case GROUP_DOWNLOAD:
                // A bound cache service enqueues the download directly; otherwise the cache
                // service is started with a DOWNLOAD intent and auto-play off. Live and
                // non-cacheable items are skipped.
                if (playlist != null) {
                    AudioItem audioitem = playlist.getItem(id);
                    if (audioitem != null && audioitem.isCacheable() && !audioitem.type.isLive()) {
                        if (cacheService != null) {
                            cacheService.enqueueDownload(audioitem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.mivorio.dev130378.app204275.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev130378.app204275.extra.FROM_URI", audioitem.uri);
                        intent.putExtra("com.mivorio.dev130378.app204275.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;
            // Builds a play intent for the audio service that carries the row index, player type,
            // playlist id, manager action prefix and title, plus a PendingIntent that loads the
            // saved playlist. That play intent is then wrapped in a PendingIntent and handed to
            // the cache download.
            case GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioitem = playlist.getItem(id);
                    if (audioitem != null && audioitem.isCacheable() && !audioitem.type.isLive()) {
                        // Build an intent to forward to the audio service, then pass that into cacheService.download().
                        int index = RequestCodes.next();
                        Playlist currentList = playlist;
                        String currentTitle = audioitem.title;
                        Intent playTrackIntent = new Intent("com.mivorio.dev130378.app204275.audio.action.PLAY",
                                null, this, AudioService.class);
                        playTrackIntent.putExtra("com.mivorio.dev130378.app204275.extra.TRACK_INDEX", id);
                        playTrackIntent.putExtra("com.mivorio.dev130378.app204275.extra.PLAYER_TYPE", AUDIO_TYPE);
                        if (currentList != null) {
                            playTrackIntent.putExtra("com.mivorio.dev130378.app204275.extra.PLAYLIST_ID",
                                    currentList.id);
                        }
                        playTrackIntent.putExtra("com.mivorio.dev130378.app204275.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio8168_PlaylistManager.getActionPrefix());
                        if (currentTitle != null && !currentTitle.isEmpty()) {
                            playTrackIntent.putExtra("com.mivorio.dev130378.app204275.extra.TITLE", currentTitle);
                        }
                        Intent loadListIntent = Radio8168_PlaylistManager.createLoadIntent(Radio8168.this,
                                "Radio8168_playlist.json");
                        PendingIntent pending = PendingIntent
                                .getService(Radio8168.this,
                                        RequestCodes.next(),
                                        loadListIntent,
                                        0);
                        playTrackIntent.putExtra("com.mivorio.dev130378.app204275.extra.PLAYLIST_LOAD_INTENT", pending);
                        pending = PendingIntent.getService(Radio8168.this, index, playTrackIntent, 0);

                        // A null PendingIntent shows an error toast instead of downloading.
                        if (pending != null) {
                            if (cacheService != null) {
                                // A bound cache service gets the PendingIntent directly; otherwise
                                // the service is started with AUTOPLAY set and the PendingIntent
                                // in the AUTOPLAY_INTENT extra.
                                String uri = audioitem.uri;
                                cacheService.download(uri, false, true, pending);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev130378.app204275.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev130378.app204275.extra.FROM_URI", audioitem.uri);
                                intent.putExtra("com.mivorio.dev130378.app204275.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev130378.app204275.extra.AUTOPLAY_INTENT", pending);
                                startService(intent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(Radio8168.this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;
            case GROUP_NOTIFICATION:
                if (notificationAllowed) {
                    if (!canWriteSystemSettings()) {
                        requestWriteSettings(2, id);
                    } else {
                        assignTrackAsSound(2, id);
                    }
                }
                break;
            case GROUP_RINGTONE:
                if (ringtoneAllowed) {
                    if (!canWriteSystemSettings()) {
                        requestWriteSettings(1, id);
                    } else {
                        assignTrackAsSound(1, id);
                    }
                }
                break;
            // Shares plain text through ACTION_SEND and falls back to the app-name message when
            // buildListeningText returns an empty string.
            case GROUP_SHARE:
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioitem = playlist.getItem(id);
                        if (audioitem != null) {
                            String text = buildListeningText(audioitem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppTheme.getAppName(this, defaultColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case GROUP_TRACK_INFO:
                // Only records the item and shows the progress dialog; onPrepareDialog for that
                // dialog starts the fetch.
                if (playlist != null) {
                    AudioItem audioitem = playlist.getItem(id);
                    if (audioitem != null) {
                        audioitem.type.isLive();
                        pendingItem = audioitem;
                        showDialog(ID_GETTING_TRACK_INFO);
                    }
                }
                break;
            case GROUP_CANCEL_DOWNLOAD:
                // Cancelling needs a bound cache service; without one, nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem audioitem = playlist.getItem(id);
                    if (audioitem != null) {
                        String uri = audioitem.uri;
                        cacheService.cancelDownload(uri);
                        return true;
                    }
                }
                break;
            case GROUP_DELETE_FILE:
                // A bound service deletes the cached file directly; otherwise the cache service is
                // started with a DELETE intent for the uri.
                if (playlist != null) {
                    AudioItem audioitem = playlist.getItem(id);
                    if (audioitem != null) {
                        if (cacheService != null) {
                            String uri = audioitem.uri;
                            cacheService.deleteItem(uri);
                            return true;
                        }
                        Intent intent = new Intent("com.mivorio.dev130378.app204275.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev130378.app204275.extra.FROM_URI", audioitem.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;
            case GROUP_CLEAR_COUNTS:
                // For a playable row of the list the service holds, playback is reset and the
                // cached progress is zeroed. For any other row, only the cached progress is
                // zeroed, which needs a bound cache service. The rows are redrawn when anything
                // was reset.
                if (audioService != null && playlist != null) {
                    boolean restartProgress = false;
                    final Playlist serviceList = audioService.getPlaylist();
                    boolean bIsCurrent = playlist.matches(serviceList)
                            && playlist.isPlayable(id);
                    if (bIsCurrent) {
                        audioService.playerType = AUDIO_TYPE;
                        audioService.setAutoStart(false);
                        audioService.resetPlayback();
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(id), 0);
                        }
                        restartProgress = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(id), 0);
                        restartProgress = true;
                    }
                    if (restartProgress) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case GROUP_PAUSE:
                // Pause and stop from the menu act only on a playable row of the list the service
                // holds; otherwise the action is skipped and the item still counts as handled.
                if (audioService != null && playlist != null) {
                    final Playlist serviceList = audioService.getPlaylist();
                    boolean isCurrent = playlist.matches(serviceList)
                            && playlist.isPlayable(id);
                    if (isCurrent) {
                        audioService.playerType = AUDIO_TYPE;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                }
                break;
            case GROUP_PLAY_ANYWAY:
            // Both play groups start the row the same way, through playTrack.
            case GROUP_PLAY:
                playTrack(id);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case GROUP_STOP:
                if (audioService != null && playlist != null) {
                    final Playlist serviceList = audioService.getPlaylist();
                    boolean isCurrent = playlist.matches(serviceList)
                            && playlist.isPlayable(id);
                    if (isCurrent) {
                        audioService.playerType = AUDIO_TYPE;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Inflates the player controls, wires the buttons, sets up the list and restores saved state.
     * It then picks the playlist source: wait for a load already under way, load a saved
     * expandable list, or build a fixed list from resource arrays at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio8168_activity_title);

        ViewStub container = (ViewStub) findViewById(R.id.music_controls);
        if (container != null) {
            int layoutId = R.layout.radio_controls;
            container.setLayoutResource(layoutId);
            // View.NO_ID lets the inflated layout keep the id of its own root.
            container.setInflatedId(View.NO_ID);
            // If inflation gives no view, the stub is hidden.
            if (container.inflate() == null) {
                container.setVisibility(View.GONE);
            }
        }
        {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setOnClickListener(this);
            }
        }
        {
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setOnClickListener(this);
            }
        }
        {
            if (stopButton == null) {
                stopButton = (ImageButton) findViewById(R.id.stop);
            }
            if (stopButton != null) {
                stopButton.setOnClickListener(this);
            }
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
        // so it can skip relaying out itself.
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // defaultColor starts at -1, so each new instance fetches the accent color once here.
        if (defaultColor == -1) {
            defaultColor = AppTheme.getAccentColor(this);
        }

        // Whether track info is being fetched.
        boolean showTrackInfo = false;

        // See if there's any previous state we need to restore.
        if (savedInstanceState != null) {
            // Try to restore the showing of track info dialog.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Restore the uri whose most recent metadata request got a bad 'tag' page.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // Restore the item whose track info is being fetched.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A non-null pending item means a fetch was under way when state was saved;
            // showTrackInfo then stops onCreate from passing the 24-hour age limit.
            showTrackInfo = pendingItem != null;
            // Restore the track info.
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restore the 'progress when action ready' flag.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            // Restore the 'need refresh action' flag.
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // See if we're supposed to start playing as soon as the playlist loads.
        Intent intent = getIntent();
        if (intent != null) {
            // An AutoPlayTrack extra in the launching intent names a row to play once the service
            // and list are ready; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of the first track is off for this screen, so only an explicit AutoPlayTrack
        // index can start playback on launch.
        autoPlayPending = false;

        // Is the playlist being loaded or expanded already?  If so, we'll wait to see what happens.
        if (Radio8168_PlaylistManager.isLoadingOrExpanding(Radio8168.this)) {
            // On a fresh start, the expandable flag and the refresh action come from the resource
            // arrays; after recreation, the restored values are kept.
            if (savedInstanceState == null) {
                needRefreshAction =
                        playlistExpandable =
                                Playlist.isExpandable(Radio8168.this,
                                        R.array.Radio8168_track_types,
                                        R.array.Radio8168_track_files);
            }
            // While the manager is expanding, the refresh progress is shown, and its
            // PLAYLIST_EXPANDED or error broadcast hides it.
            if (Radio8168_PlaylistManager.isExpanding(Radio8168.this)) {
                // Show the progress while the playlist load proceeds.
                showRefreshAction();
            }
        } else {
            playlistExpandable =
                    Playlist.isExpandable(Radio8168.this,
                            R.array.Radio8168_track_types,
                            R.array.Radio8168_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A max age of 0 is passed when a track info dialog is showing or being fetched,
                // and 24 hours otherwise.
                long maxAgeMillis = 0L;
                if (!showingTrackInfo && !showTrackInfo) {
                    maxAgeMillis = PLAYLIST_MAX_AGE_MILLIS;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // A non-expandable list is built here from the four resource arrays, with repeat
                // OFF and the stored shuffle mode, and shown at once.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.playlistKey = "Radio8168/radio_playlist_204275_130378_8168";
                Playlist.Builder tracks = builder
                        .setExpansionFromResources(this,
                                R.array.Radio8168_track_files,
                                R.array.Radio8168_track_titles,
                                R.array.Radio8168_track_descriptions,
                                R.array.Radio8168_track_types);
                tracks.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                tracks.shuffleMode = getDefaultPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClass = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistView();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentLayout);

        Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (defaultDisplay != null) {
            // Display.getRotation returns one of the Surface.ROTATION constants; if no display is
            // found, -1 remains.
            rotation = defaultDisplay.getRotation();
        }

        // Finalize the theme.
        applyThemeColor(-1);
    }

    /**
     * With the managed dialog API, each dialog is created once per id and reused until
     * removeDialog; onPrepareDialog runs before every show to refresh it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case ID_SHOW_TRACK_INFO:
                // The content view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Dismissing by OK or by cancel clears showingTrackInfo,
                                        // which onPrepareDialog and onSaveInstanceState check
                                        // before touching the view.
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
            case ID_GETTING_TRACK_INFO: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running fetch, clears the pending item
                // and removes the dialog, so the next request builds a fresh one.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(ID_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progress;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Shows share as an action button or removes it, and keeps the refresh item only when the list
     * can be refreshed. A progress request made before the menu existed is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    int iconId = R.drawable.ic_share_black_24dp;
                    shareItem.setIcon(iconId);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // progressWhenReady was set by showRefreshAction while refreshItem was still null;
            // calling it now expands the item and clears the flag.
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentLayout);
    }

    /**
     * Cancels a running info fetch and stops the blinking; the services were already unbound in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        if (blinkController != null) {
            blinkController.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    /**
     * Menu actions return true when handled. Shuffle items, and repeat items without a list, fall
     * through to the superclass, whose result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved before the reload, so refreshPlaylistView can
                // scroll back to it when the expanded list arrives.
                savePlaybackPosition();
                reloadPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                return true;
            case R.id.goto_current_track:
                Toast.makeText(Radio8168.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                break;
            case R.id.share:
                String listeningText = "";
                // The share text prefers the service's current title, unless it is the no_track
                // placeholder, followed by the current item's uri. Without a service track it uses
                // the list's current item, and lastly the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getCurrentTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUri()) {
                        if (listeningText.length() > 0) listeningText += " ";
                        listeningText += currentItem.uri;
                    }
                } else if (playlist != null
                        && playlist.currentIndex() != -1) {
                    listeningText = buildListeningText(playlist.getCurrent());
                }
                if (listeningText.length() == 0) {
                    listeningText = getString(R.string.listening_to, AppTheme.getAppName(this, defaultColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(intent);
                return true;
            case R.id.stop:
                // Stop from the menu goes to the service whichever list it holds.
                if (audioService != null) {
                    Intent intent2 = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent2);
                }
                return true;
        }
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    /**
     * Saves the list position and player state whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackPosition();
        // retainingInstance is true only between onRetainCustomNonConfigurationInstance and the
        // next pause.
        retainingInstance = false;
    }

    /**
     * For the info dialog, each section is filled from the trackInfo fields and empty ones are
     * hidden. For the progress dialog, the fetch for pendingItem starts here, so it runs each time
     * that dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == ID_SHOW_TRACK_INFO) { // Showing a dialog with the current track's metadata.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                View head, line;
                String value;

                //================================================================
                // Title
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or missing title shows the track_has_no_title string instead.
                    value = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title);
                    textView.setText(value);
                }

                //================================================================
                // Artist
                head = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (head != null) head.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (head != null) head.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                //================================================================
                // Album
                head = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (head != null) head.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (head != null) head.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                //================================================================
                // Year
                head = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (head != null) head.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (head != null) head.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                //================================================================
                // ShoutCast info
                head = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (head != null) head.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (head != null) head.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                //================================================================
                // Description
                head = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (head != null) head.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after layout, when the description's
                            // height is known; an earlier scrollTo would be clamped to the old
                            // content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (head != null) head.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
        } else if (id == ID_GETTING_TRACK_INFO) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams query stream statistics through StreamInfoTask; other tracks read
                // their tags from an asset or a fetched page.
                if (item.type.isLive()) {
                    // A uri already stored in lastBadHtml skips the request and shows the dialog
                    // without stats.
                    if (isNewTrackInfo(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask.Callback callback = new StreamInfoTask.Callback() {
                            @Override
                            public void onPreExecute() {
                            }

                            @Override
                            public void onStatsParsed(ListenerStats stats) {
                                // A null result is replaced by the empty() value so the dialog
                                // shows no stats section.
                                if (stats == null) {
                                    stats = ListenerStats.empty();
                                }
                                showTrackInfoDialog(item, stats);
                            }

                            @Override
                            public void onError(String status, int code) {
                                // The uri of a page without a readable status line is kept in
                                // lastBadHtml and shown without stats; no page at all gives a toast
                                // instead.
                                if (code == StreamInfoTask.ERROR_NOT_STATUS_PAGE || code == StreamInfoTask.ERROR_BAD_STATUS) {
                                    lastBadHtml = item.uri;
                                    showTrackInfoDialog(item, ListenerStats.empty());
                                } else {
                                    trackInfoTask = null;
                                    pendingItem = null;
                                    removeDialog(ID_GETTING_TRACK_INFO);
                                    Toast.makeText(Radio8168.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                }
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        trackInfoTask = streamTask;
                        // trackInfoTask keeps a reference to the task, so cancelling the progress
                        // dialog or destroying the screen can stop it.
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfoDialog(item, ListenerStats.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                        @Override
                        public void onPreExecute() {
                        }

                        @Override
                        public void onInfoParsed(String title, String album, String artist, String year, String description) {
                            // Storing the uri makes isNewTrackInfo report this item as already
                            // fetched. Title and description come from the item, the rest from
                            // the track's tags.
                            lastBadHtml = item.uri;
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(ID_GETTING_TRACK_INFO);
                            trackInfoTitle = item.title;
                            trackInfoArtist = artist;
                            trackInfoAlbum = album;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(ID_SHOW_TRACK_INFO);
                        }
                    };
                    // Asset tracks are opened from the app's assets, prefixed by the list's folder
                    // when it is not empty; for example, folder "tracks" and uri "a.mp3" give
                    // "tracks/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String name = item.uri;
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                name = folder + "/" + name;
                            }
                            // openFd throws an IOException if the asset is missing or cannot be
                            // opened as a file descriptor, for instance when it is stored
                            // compressed.
                            AssetFileDescriptor fd = getAssets().openFd(name);
                            assetTask.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(ID_GETTING_TRACK_INFO);

                                        // Show no info in the dialog.
                                        showingTrackInfo = true;
                                        trackInfoTitle = item.title;
                                        trackInfoAlbum = "";
                                        trackInfoArtist = "";
                                        trackInfoYear = "";
                                        trackInfoDescription = "";
                                        trackInfoScrollY = 0;
                                        showDialog(ID_SHOW_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        // Other non-live tracks are read from their uri by HtmlFetchTask, using
                        // the same callback.
                        HtmlFetchTask fetchTask = new HtmlFetchTask(callback);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // There is no item to get the info for.
                if (handler != null) {
                    // With no pending item, the progress dialog is removed in a posted runnable,
                    // after this prepare call has returned.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(ID_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the sound types from assignTrackAsSound, and a grant starts the
     * assignment for the stored track index. The pending pair is cleared for every code, including
     * codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(permissionSoundType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(permissionSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(permissionSoundType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionSoundType = -1;
    }

    /**
     * For expandable lists only, checks what the manager finished while the screen was hidden: an
     * EXPANDED status triggers reloadPlaylist, and a SAVED status loads the saved file with the
     * 24-hour age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // See if we got a playlist while we were in the background.
        if (playlistExpandable) {
            AdHelper.onRestart();

            PlaylistStatus status = Radio8168_PlaylistManager.getStatus(Radio8168.this);
            if (status == PlaylistStatus.EXPANDED) {
                reloadPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // Ask the manager to load the saved playlist.
                loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is being kept across a configuration change; onPause clears the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the fetch and dialog state under the same keys onCreate reads, so any key change,
     * including "LastBad7Html", must be made on both sides.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live view only while the info dialog is showing;
        // otherwise no offset is saved and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the playback mode, binds the audio and cache services and registers the four
     * receivers. Each step is guarded, so repeated starts do not bind or register twice, and
     * onStop undoes each one.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Get the current playback mode from the user's preferences.
        playerType = PodcastPreferences.getPlaybackMode(Radio8168.this);

        // Bind to the audio service.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev130378.app204275.audio.action.START",
                    null,
                    Radio8168.this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app204275.extra.PLAYER_TYPE", AUDIO_TYPE);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // Started as well as bound, so downloads still finish into the cache after this screen unbinds.
            Intent ci = new Intent("com.mivorio.dev130378.app204275.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(ci);
            // cacheBound holds bindService's return value, which is true when the bind request was
            // accepted, so onStop unbinds even if the connection callback has not run yet.
            cacheBound = bindService(ci, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The receivers are registered with LocalBroadcastManager, so they get only broadcasts
        // sent within this app process.
        if (audioReceiver == null) {
            // Listen for broadcasts from the audio service.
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
            // Listen for broadcasts from the ringtone service.
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app204275.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app204275.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // Listen for broadcasts from the PlaylistManager.
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev130378.app204275.Radio8168.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app204275.Radio8168.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app204275.Radio8168.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app204275.Radio8168.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app204275.Radio8168.PlaylistManager.broadcast.ERROR");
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

        // Ensure our player controls are synced with the current state.
        syncPlayerControls();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding. It then cancels
     * the cache sync, unbinds both services, unregisters the receivers and stops the time updater.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio8168_PlaylistManager.isSavingOrExpanding(Radio8168.this)) {
                savePlaylistToFile();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Close the service connection.
        if (serviceBound || serviceBinding) {
            // Unbinds even while a bind is still pending, since bindService has already registered
            // the connection.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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

        if (currentTimeView != null) {
            // Removes pending updater posts from both views the updater may have been posted on.
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // Clearing these references makes the next start look the views up again, and the null
        // title view makes syncPlayerControls set the title anew.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * actual is the toolbar swatch color, or -1 for none. theme is passed to applyThemeColor,
     * where -1 means the color is taken from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int actual, int theme) {
        if (actual != -1) {
            toolbarSwatchColor = actual;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyThemeColor(theme);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev130378.app204275.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev130378.app204275.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the manager's results. A loaded or expanded list becomes the screen's list and is
     * synced into the service, a failed load falls back to expanding from resources, and an
     * expansion error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app204275.Radio8168.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced, so it compares the service's list with
                // what this screen showed before the load; a service with no list counts as
                // active.
                final boolean isActive = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));

                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before playlist is reassigned, so with no stored mode the fallback uses the
                // previous list's shuffle mode.
                final Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();
                final Playlist loadedList = Radio8168_PlaylistManager.getLoadedPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist moves the service's current index onto the loaded list
                    // when the lists match, before refreshPlaylistView handles auto-play.
                    syncServicePlaylist(playlist);

                    // Update the list adapter.
                    refreshPlaylistView();

                    // Ask the manager to save this playlist.
                    savePlaylistToFile();

                    // The service gets the new list again when it had none or matched the old one,
                    // so it plays the same instance the adapter shows.
                    if (isActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AUDIO_TYPE;
                    }

                    hasSeekBar();
                    hasTimeDisplay();
                    syncPlayerControls();
                    if (audioService != null
                            && isPlaylistActive()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinkController != null) blinkController.start();
                    }
                    isCacheEnabled();
                }
            } else if ("com.mivorio.dev130378.app204275.Radio8168.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist was not loaded.
                reloadPlaylist();
            } else if ("com.mivorio.dev130378.app204275.Radio8168.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean isActive = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();
                final Playlist loadedList = Radio8168_PlaylistManager.getLoadedPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // Update the list adapter.
                    refreshPlaylistView();

                    if (isActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AUDIO_TYPE;
                    }
                    isCacheEnabled();
                }

                hideRefreshAction();
            } else if (!"com.mivorio.dev130378.app204275.Radio8168.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev130378.app204275.Radio8168.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus; only ERROR_EXPANDING changes anything, by hiding the refresh
                    // progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart, then unregistered and cleared in onStop, like the other receivers.
     */
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * A loaded cache is first reconciled with the files by the CacheSyncTask, which redraws the
     * rows itself. Any other cache change just redraws them.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Starting a new sync cancels the previous one, so one task at a time reconciles the
         * cache. owner is set before execute because doInBackground reaches the activity through
         * it.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
            if ("com.mivorio.dev130378.app204275.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                if (cacheSyncTask != null) cacheSyncTask.cancel(true);
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.owner = Radio8168.this;
                cacheSyncTask.execute();
            } else if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Ignores every broadcast unless the service holds this screen's list. Otherwise it updates
     * the title, time, buttons and blinking from the service's state, position, now-playing text
     * and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // We only care about the current playlist.
            if (!isPlaylistActive()) {
                return;
            }

            if ("com.mivorio.dev130378.app204275.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev130378.app204275.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app204275.extra.PLAYER_TYPE", 0);

                // valueOf throws IllegalArgumentException for an unknown state name.
                switch (AudioService.PlayerState.valueOf(stateName)) {
                    // Preparing shows the pause button and resets the time to 0:00 before playback
                    // begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkController != null) {
                            if (currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            if (currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // The title is cleared on stop unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing: {
                        hasSeekBar();
                        hasTimeDisplay();
                        // syncPlayerControls restarts the once-a-second time updater for the
                        // playing track.
                        syncPlayerControls();
                        updatePlayPauseButtons(true);
                        if (blinkController != null) {
                            if (currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    }
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused leaves the time blinking until a Preparing, Playing or Stopped
                        // state stops it.
                        if (blinkController != null) blinkController.start();
                        break;
                    default:
                        break;
                }

                // Update the adapter so the now playing icon will be correct.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev130378.app204275.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // SEEK_POSITION defaults to 0 when the extra is missing.
                    int pos = intent.getIntExtra("com.mivorio.dev130378.app204275.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    hasTimeDisplay();
                    int pos = intent.getIntExtra("com.mivorio.dev130378.app204275.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev130378.app204275.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                hasNowPlayingText();
                String sTitle = intent.getStringExtra("com.mivorio.dev130378.app204275.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder. A non-empty text that arrives
                // while the service is stopped, and the title is not the placeholder, blanks the
                // title instead, so a stale track name does not reappear after stop.
                if (sTitle == null || sTitle.length() == 0) {
                    sTitle = getString(R.string.no_track);
                } else if (audioService != null
                        && (audioService.getPlayerState() == AudioService.PlayerState.Stopped)
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    sTitle = "";
                }
                setTrackTitle(sTitle);
            } else if (!"com.mivorio.dev130378.app204275.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev130378.app204275.broadcast.ERROR".equals(action)) {
                // The error message replaces the title; TRACK_CHANGED broadcasts lead to no
                // action.
                String errorMsg = intent.getStringExtra("com.mivorio.dev130378.app204275.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records for each track of the list on a background thread and
     * reports whether anything changed; onPostExecute redraws the rows only in that case.
     */
    final class CacheSyncTask
            extends AsyncTask<Object, String, Boolean> {
        Radio8168 owner;

        @Override
        protected final Boolean doInBackground(Object[] data) {
            Playlist playlist = owner.playlist;
            AudioService audioService = owner.audioService;
            boolean updated = false; // True if we made any changes. Invalidate the list if so.
            if (playlist != null && owner.cacheService != null) {
                // With offline cache validation off, fileExists below is false for every item, so
                // downloaded flags are cleared and DOWNLOADED entries fall back to NONE.
                boolean validate = CacheSettings.isOfflineCacheEnabled();
                boolean autoQueue = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean isAudioActive = playlist.matches(audioService.getPlaylist());
                    // When the list is not the service's, AudioItem.empty() is compared instead.
                    // isAudioActive being false then sends any PLAYING or STREAMING entry to
                    // STOPPED and skips the state update below.
                    AudioItem currentItem = isAudioActive ? audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = playlist.size();
                    // The loop checks isCancelled on each step, so onStop or a new LOADED
                    // broadcast can end it early.
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem audioitem = playlist.getItem(i);
                        if (audioitem != null) {
                            String uri = audioitem.uri;
                            boolean matchesCurrent = audioitem.isSameTrackAs(currentItem);
                            if (owner.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                // A set download flag is cleared when the file can no longer be
                                // found. An unflagged DOWNLOADED entry gets the flag back if its
                                // file exists, or drops to NONE if it does not.
                                if (cacheItem.downloadFlag) {
                                    boolean fileExists = validate &&
                                            owner.cacheService != null &&
                                            cacheItem.filePath != null &&
                                            cacheItem.filePath.length() > 0 &&
                                            new File(owner.cacheService.getFilePath(cacheItem.filePath)).exists();
                                    if (!fileExists) {
                                        owner.cacheService.setDownloadFlag(uri, false);
                                        updated = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = validate &&
                                                owner.cacheService != null &&
                                                cacheItem.filePath != null &&
                                                cacheItem.filePath.length() > 0 &&
                                                new File(owner.cacheService.getFilePath(cacheItem.filePath)).exists();
                                        if (fileExists) {
                                            owner.cacheService.setDownloadFlag(uri, true);
                                        } else {
                                            // We can't play this item.
                                            owner.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued cacheable non-live items are
                                // enqueued again; PLAYING or STREAMING entries that are not the
                                // service's current track go to STOPPED.
                                if (autoQueue && state == CacheItem.CacheState.QUEUED) {
                                    if (audioitem.isCacheable() && !audioitem.type.isLive()) {
                                        owner.cacheService.enqueueDownload(audioitem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!isAudioActive || !matchesCurrent)) {
                                    owner.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the service's live state.
                            if (isAudioActive && matchesCurrent) { // Currently playing item?
                                // Update the state of the current track in the cache manager.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        owner.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (audioService.isPaused()) {
                                    owner.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run, and playing states are
                    // left as they are.
                    int playlistSize = playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem audioitem = playlist.getItem(i);
                        if (audioitem != null) {
                            String uri = audioitem.uri;
                            if (owner.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                if (cacheItem.downloadFlag) {
                                    boolean fileExists = validate &&
                                            owner.cacheService != null &&
                                            cacheItem.filePath != null &&
                                            cacheItem.filePath.length() > 0 &&
                                            new File(owner.cacheService.getFilePath(cacheItem.filePath)).exists();
                                    if (!fileExists) {
                                        owner.cacheService.setDownloadFlag(uri, false);
                                        updated = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = validate &&
                                                owner.cacheService != null &&
                                                cacheItem.filePath != null &&
                                                cacheItem.filePath.length() > 0 &&
                                                new File(owner.cacheService.getFilePath(cacheItem.filePath)).exists();
                                        if (fileExists) {
                                            owner.cacheService.setDownloadFlag(uri, true);
                                        } else {
                                            // We can't play this item.
                                            owner.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }
            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean updated) {
            // Runs on the UI thread; a cancelled task, or one that changed nothing, leaves the
            // rows as they are.
            if (!isCancelled() && updated && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
