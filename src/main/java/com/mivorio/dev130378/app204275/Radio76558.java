/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * downloads going through a bound and started AudioCacheService. onCreate either builds the
 * playlist from resource arrays at once or asks the Radio76558_PlaylistManager service to load or
 * expand it, and PlaylistManagerReceiver installs the result into the adapter and the audio
 * service. Player state, position and now-playing text come back as local broadcasts to
 * AudioServiceReceiver, and cache changes go to AudioCacheServiceReceiver, which starts a
 * CacheSyncTask. Services are bound and receivers registered in onStart and released in onStop, so
 * they only act between those two calls. Context menu items, the track-info dialogs (ids 2 and 3)
 * and a two-step permission flow for ringtones complete the screen.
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
import java.util.Map;

/**
 * The activity is its own click listener for the play, pause and stop buttons wired in onCreate,
 * and its own track click and context-menu listener for the AudioListAdapter created in
 * setupAdapter.
 */
public class Radio76558 extends MivorioActivity implements
        View.OnClickListener, AudioListAdapter.TrackClickListener,
        AudioListAdapter.TrackMenuListener {
    private static boolean enabledByDefault = true;
    /**
     * Static, so every instance shares one checker; isParentReachable asks it about the "material"
     * theme.
     */
    private static ParentChecker themeChecker = new ParentChecker();

    /**
     * Non-null exactly while registered with the LocalBroadcastManager: onStart creates and
     * registers it only when null, and onStop unregisters it and sets it back to null.
     */
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * A loaded cache is first reconciled with the files by the CacheSyncTask, which redraws the
     * rows itself. Any other cache change just redraws them.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context aContext, Intent intent) {
            // Any running sync is cancelled before a new one starts, so at most one reconciliation
            // is live; a cancelled task skips its redraw because onPostExecute checks isCancelled.
            if ("com.mivorio.dev130378.app204275.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                if (cacheSyncTask != null) {
                    cacheSyncTask.cancel(true);
                }
                cacheSyncTask = new CacheSyncTask();
                // The task reads every field through activity, so it has to be set before
                // execute() hands control to the background thread.
                cacheSyncTask.activity = Radio76558.this;
                cacheSyncTask.execute();
            } else if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Turns player broadcasts into UI changes; STATE_CHANGED, POSITION_CHANGED,
     * NOW_PLAYING_TEXT_CHANGED and ERROR are acted on, TRACK_CHANGED is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            // isServicePlaying is true only when the bound service holds a playlist matching this
            // screen's, so broadcasts about another playlist, or arriving before the service is
            // connected, leave this UI alone.
            if ( ! isServicePlaying()) {
                return;
            }

            if ( "com.mivorio.dev130378.app204275.broadcast.STATE_CHANGED".equals(action) ) {
                final String stateString = intent.getStringExtra("com.mivorio.dev130378.app204275.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app204275.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the name of a PlayerState constant; Enum.valueOf
                // throws on a missing or unknown name.
                switch (AudioService.PlayerState.valueOf(stateString)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        updatePlayPauseVisibility(true);
                        // The blink timer toggles the time view between VISIBLE and INVISIBLE, so
                        // stopping it alone could leave the time hidden; visibility is forced back
                        // here and in the Stopped and Playing cases.
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again here before being reset
                        // to 0.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseVisibility(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared only when it does not already read no_track, so a
                        // "no track" message survives a stop.
                        if ((statusText != null) && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // refreshPlayerUi also posts progressRunnable, which keeps the time and
                        // seek bar moving once a second while playing.
                        refreshPlayerUi();
                        updatePlayPauseVisibility(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseVisibility(false);
                        if (blinkTimer != null) {
                            // In the paused state the time text flashes: each tick of blinkTimer
                            // flips the time view's visibility.
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // recyclerView is assigned in onCreate before any receiver is registered in
                // onStart, so it is not null-checked here; the redraw lets rows show the new play
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ( "com.mivorio.dev130378.app204275.broadcast.POSITION_CHANGED".equals(action) ) {
                // The seek bar may be null after onStop until a Stopped broadcast looks it up
                // again, so the time text is updated in both branches and the bar only when
                // present.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app204275.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app204275.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }

            else if ( "com.mivorio.dev130378.app204275.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
                String text = intent.getStringExtra("com.mivorio.dev130378.app204275.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track instead of a blank title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    // With the service stopped and the title not already no_track, the incoming
                    // text is replaced by an empty title; if the title does read no_track, the
                    // incoming text is shown as received.
                    if ((audioService.getPlayerState() == AudioService.PlayerState.Stopped)
                            && (statusText != null)
                            && ! statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }

            else if ( "com.mivorio.dev130378.app204275.broadcast.TRACK_CHANGED".equals(action) ) {
                // ignore
            }

            else if ( "com.mivorio.dev130378.app204275.broadcast.ERROR".equals(action) ) {
                String message = intent.getStringExtra("com.mivorio.dev130378.app204275.extra.ERROR_MESSAGE");
                // A null message leaves the current title in place.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records for each playlist item with the files on disk and
     * with what the player is doing, off the main thread. It returns a Boolean telling whether any
     * record was changed, and onPostExecute redraws the list only in that case.
     */
    final class CacheSyncTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean changed = false;

            // Without a playlist or a connected cache service there is nothing to reconcile, so
            // the result is false.
            if ((playlist == null) || (activity.audioCacheService == null)) {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                return new Boolean(changed);
            }

            // Both settings are read once per run, so a change during the loop takes effect on the
            // next sync.
            boolean cacheEnabled = CacheSettings.isEnabled();
            boolean autoQueue = CacheSettings.isAutoDownloadEnabled();

            // Sync items already downloaded with playlist
            if (audioService != null) {

                // When the service holds another playlist, currentItem is AudioItem.empty(), and
                // the later samePlaylist && current test fails anyway because samePlaylist is
                // false.
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                int itemCount = playlist.size();
                // The loop checks isCancelled on each item, so a cancel from onStop or from a
                // newer LOADED broadcast ends it early.
                for (int i = 0; i < itemCount && !isCancelled(); i++) {
                    AudioItem item = playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        boolean current = item.isSameTrackAs(currentItem);

                        if (activity.audioCacheService.isDownloaded(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // Download flag rules: a set flag is cleared when caching is off or
                            // the file is gone; an unflagged DOWNLOADED record gets the flag when
                            // the file is present and caching is on, otherwise drops back to NONE.
                            // For example, caching off with a DOWNLOADED record and its file
                            // present still gives NONE.
                            if (cacheItem.downloadFlag) {
                                if (!(cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
                                    // Clear stale download flag
                                    activity.audioCacheService.setDownloadFlag(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloadFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            // With auto-download on, a QUEUED record is enqueued again, but only
                            // for cacheable, non-live items; this does not count as a change
                            // because the record itself is not rewritten here.
                            if (autoQueue && (state == CacheItem.CacheState.QUEUED)) {
                                // Re-enqueue a queued download
                                if (item.isCacheable() && !item.type.isLive()) {
                                    activity.audioCacheService.enqueueDownload(item.uri);
                                }
                            } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                    && (!samePlaylist || !current)) {
                                // Stale state
                                activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The service's current track gets STREAMING or PLAYING while it plays, or
                        // PAUSED while paused; in any other player state its record is not
                        // touched.
                        if (samePlaylist && current) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (audioService.isPaused()) {
                                activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // There's no AudioService instance
                int itemCount = playlist.size();
                for (int i = 0; i < itemCount && !isCancelled(); i++) {
                    AudioItem item = playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;

                        if (activity.audioCacheService.isDownloaded(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.downloadFlag) {
                                if (!(cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
                                    // Clear stale download flag
                                    activity.audioCacheService.setDownloadFlag(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloadFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a Boolean on each of its return paths, so the cast result is
            // never null.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed.booleanValue() && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Set by the creator before execute(); the task reads the activity's playlist, services
         * and recyclerView through it.
         */
        Radio76558 activity;
    }

    /**
     * Handles the playlist manager's LOADED, NOT_LOADED, EXPANDED and ERROR broadcasts;
     * PLAYLIST_SAVED is registered in onStart but not acted on here.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ( "com.mivorio.dev130378.app204275.Radio76558.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
                boolean onServicePlaylist = false;

                // Only relink the service if it has no playlist or already holds this playlist
                if (audioService != null) {
                    // This test runs against the old playlist field, before it is replaced below,
                    // so it asks whether the service was following this screen.
                    if ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist)) {
                        onServicePlaylist = true;
                    }
                }

                // A loaded playlist always starts with repeat OFF, while shuffle comes from
                // getPlaylistMode: the stored preference first, then the previous playlist, then
                // the service.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The manager keeps the loaded playlist in static state; a null result leaves this
                // screen's playlist, adapter and service link unchanged.
                Playlist p = Radio76558_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist runs before setupAdapter so the new playlist already
                    // carries the service's current index and player state when the rows are drawn
                    // and when setupAdapter checks for auto play.
                    syncServicePlaylist(playlist);
                    setupAdapter();

                    // savePlaylist also stores this playlist as the manager's current one before
                    // sending SAVE.
                    savePlaylist();

                    // onServicePlaylist can only be true when audioService was non-null above, so
                    // it is not checked again; player type 3 is the value this class always sends
                    // as PLAYER_TYPE.
                    if (onServicePlaylist) {
                        // Restore service's playlist link
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlayerUi();

                    // A playlist reload while the service is paused would otherwise leave the time
                    // text steady, so the blink is restarted.
                    if ((audioService != null) && isServicePlaying()
                            && (audioService.getPlayerState() == AudioService.PlayerState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ( "com.mivorio.dev130378.app204275.Radio76558.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
                // Initialize playlist - start the expansion process
                expandPlaylist();
            } else if ( "com.mivorio.dev130378.app204275.Radio76558.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
                // Same steps as PLAYLIST_LOADED except that nothing is saved here, since the
                // EXPAND request asked for saving after expanding, and the refresh spinner is
                // hidden even when no playlist came back.
                boolean onServicePlaylist = false;

                // Only relink the service if it has no playlist or already holds this playlist
                if (audioService != null) {
                    if ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist)) {
                        onServicePlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist p = Radio76558_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    setupAdapter();
                    if (onServicePlaylist && (audioService != null)) {
                        // Restore service's playlist link
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if ( "com.mivorio.dev130378.app204275.Radio76558.PlaylistManager.broadcast.ERROR".equals(action) ) {
                String stringStatus = intent.getStringExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.STATUS");
                if (stringStatus != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // hides the refresh spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart and unregistered in onStop like the other receivers.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            // No feedback is shown for either result
            if ( "com.mivorio.dev130378.app204275.SetRingtoneService.RINGTONE_SET".equals(action) ) {
            } else if ( "com.mivorio.dev130378.app204275.SetRingtoneService.ERROR".equals(action) ) {
            }
        }
    }

    /**
     * -1 means not resolved yet; onCreate fills it from AppTheme, and it is passed to
     * AppTheme.getAppName for the share fallback text.
     */
    int accentColor = -1;
    /**
     * The last text given to setTrackTitle; it is kept even when the title view is missing, saved
     * across recreation, and compared with no_track to decide when to blank the title.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private Radio76558.CacheSyncTask cacheSyncTask;

    /**
     * pendingRequestCode and pendingTrackIndex carry a ringtone request across permission dialogs,
     * the system permission prompt and the write-settings screen; -1 means nothing pending, and
     * each outcome resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private int swatchColor;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * The uri of the last live stream whose status fetch failed; isTrackHtmlChanged compares
     * against it so that stream is not fetched again. It is written from a task callback and saved
     * in instance state under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the playlist manager rather than straight from resources;
     * it gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    private boolean autoPlayOnConnect;
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a request for the refresh spinner made before the options menu existed;
     * onCreateOptionsMenu shows it once refreshMenuItem is found.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh item in the options menu; onCreateOptionsMenu removes it when false.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog (id 2) should show its data; its OK and cancel handlers
     * clear it, and it is saved across recreation.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private ServiceSession cacheServiceHolder;
    private PlaybackMode playbackMode = PlaybackMode.STREAM;

    private Toast toast = null;
    private int toolbarColor = -536870913;
    private int toolbarColorDerived = -536870913;
    /**
     * serviceBinding marks a bindService call whose connection has not arrived yet; onStart skips
     * binding when either flag is set, and onStop unbinds in either case.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private SeekBar seekBar;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks run
     * there and may touch dialogs and views.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" launch extra; -1 means none, and it is reset to -1 once
     * used in setupAdapter or onServiceConnected.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds share text as title, then album, artist and year in parentheses, then the uri. For
     * title "Song", no album, artist "Band", year "1999" and uri "u" the inner text is "Song
     * (Band, 1999) u". Without a title only the uri is used.
     */
    private String describeNowPlaying(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // The parentheses appear only when at least one of album, artist or year is
                // non-empty, and commas go only between the parts present.
                if (hasAlbum || hasArtist || hasYear) {
                    StringBuilder sb = new StringBuilder(title);
                    sb.append(" (");
                    if (hasAlbum) {
                        sb.append(album);
                        if (hasArtist) {
                            sb.append(", ");
                            sb.append(artist);
                        }
                        if (hasYear) {
                            sb.append(", ");
                            sb.append(year);
                        }
                    } else if (hasArtist) {
                        sb.append(artist);
                        if (hasYear) {
                            sb.append(", ");
                            sb.append(year);
                        }
                    } else if (hasYear) {
                        sb.append(year);
                    }
                    sb.append(")");
                    title = sb.toString();
                }

                if (item.hasUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                result = title;
            } else {
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    result = item.uri;
                }
            }
        }

        // The text is passed through the listening_to format only when it is non-empty. Otherwise
        // an empty string is returned.
        return (result.length() > 0) ? getString(R.string.listening_to, result) : "";
    }

    /**
     * Stores the request first, because the permission result and the rationale dialog read it
     * back from the fields. Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4, the values
     * getRingtoneTypeName knows as ringtone, notification sound and alarm sound.
     */
    private void requestSaveAsWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // After an earlier denial a rationale dialog is shown first; OK requests the
                // permission with pendingRequestCode, and Cancel, any other button or dismissal
                // clear the pending request.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio76558.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // The request code is echoed back to onRequestPermissionsResult, which runs the
                // save for codes 1 to 3.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission already held: the save runs at once and the pending request is cleared.
            switch (requestCode) {
                case 1:
                    saveAsRingtoneOrSound(trackIndex, 1);
                    break;
                case 2:
                    saveAsRingtoneOrSound(trackIndex, 2);
                    break;
                case 3:
                    saveAsRingtoneOrSound(trackIndex, 4);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * maxAge is in milliseconds and is passed with the fixed playlist file name; callers use
     * 86400000 (24 × 60 × 60 × 1000, one day) or 0. The manager answers with PLAYLIST_LOADED,
     * PLAYLIST_NOT_LOADED or ERROR.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent intent = new Intent(
                "com.mivorio.dev130378.app204275.Radio76558.PlaylistManager.action.LOAD", null, this,
                Radio76558_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.FILENAME", "Radio76558_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Called from task callbacks, so the dialog work is posted to the main-thread handler. The
     * progress dialog (id 3) is removed, the trackInfo fields are filled, and the info dialog (id
     * 2) is shown; onPrepareDialog reads the fields into the views.
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);

                    String line = System.getProperty("line.separator");
                    // The stats are compared by reference with ListenerStats.empty(); with real
                    // stats the stream title is appended after a blank line and trackInfoShoutcast
                    // lists online status, listener counts and bitrate, one per line.
                    if ((stats != null) && (stats != ListenerStats.empty())) {
                        if (stats.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + line + line + stats.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = new StringBuilder()
                                .append(getString(stats.online != 0
                                        ? R.string.metadata_status_online : R.string.metadata_status_offline))
                                .append(line)
                                .append(getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners))
                                .append(line)
                                .append(getString(R.string.metadata_peak_listeners, stats.peakListeners))
                                .append(line)
                                .append(getString(R.string.metadata_max_listeners, stats.maxListeners))
                                .append(line)
                                .append(getString(R.string.metadata_bitrate, stats.bitrate))
                                .toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    isTrackHtmlChanged(item.uri);
                }
            });
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; dismissing
     * without a button goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog dialog =
                new AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, onClickListener)
                        .setNegativeButton(android.R.string.cancel, onClickListener)
                        .setOnCancelListener(onCancelListener)
                        .create();
        dialog.show();
    }

    /**
     * The pause button shows only while playing and while the service holds this screen's
     * playlist; otherwise the play button shows. Both buttons are looked up lazily because the
     * controls come from a ViewStub.
     */
    private void updatePlayPauseVisibility(boolean playing) {
        boolean isSamePlaylist = playing && isServicePlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isSamePlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isSamePlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null uri that differs from the last failed one. For example, with lastBadHtml
     * "a", uri "a" gives false and the caller shows track info without stats instead of fetching
     * again.
     */
    private boolean isTrackHtmlChanged(String uri) {
        return (uri != null) && !uri.equals(lastBadHtml);
    }

    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Opens the system write-settings screen for this package with request code 50;
        // onActivityResult checks canWriteSettings and, if granted, continues with
        // requestSaveAsWithPermission using the pending values.
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent turnBackOnIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                turnBackOnIntent.setData(Uri.parse("package:" + "com.mivorio.dev130378.app204275"));
                                startActivityForResult(turnBackOnIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * One Toast is created and reused, so each new message replaces the text of the shown toast;
     * null or empty text is ignored.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void applyToolbarTheme(int selectedColor) {
        // -1 means no explicit color: the text color of the theme named by the toolbar_theme
        // attribute is used, and if that attribute is absent toolbarColor keeps its previous
        // value.
        if (selectedColor == -1) {

            // Look for toolbar color attribute
            int attrId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (attrId != 0) {
                this.toolbarColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, attrId));
            }
        } else {
            this.toolbarColor = selectedColor;
        }

        this.toolbarColorDerived = toolbarColor;
        int attrId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (attrId != 0) {
            // toolbarColorDerived starts as toolbarColor and becomes the theme's tint of it when
            // the toolbar_theme attribute exists.
            this.toolbarColorDerived = ThemeUtils.getTintColor(
                    ThemeUtils.createThemedContext(this, attrId), this.toolbarColor);
        }

        // The same color tints the play, pause and stop icons and colors the title and time text;
        // each view is skipped when absent from the layout.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.toolbarColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.toolbarColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The checks run in order and each stops with a toast: storage mounted, playlist present,
     * index valid, item not live, and telephony present for type 1. The SetRingtoneService then
     * receives the item, the playlist folder and the type, and reports back through
     * SetRingtoneReceiver.
     */
    private void saveAsRingtoneOrSound(int trackIndex, int ringtoneType) {
        String storageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem selectedItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (selectedItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (selectedItem.type.isLive()) {
            // Can't set ringtone to a live stream
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() && (ringtoneType == 1)) {
            // Can't set ringtone on a device with no telephony service
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev130378.app204275.SetRingtoneService.AUDIO_ITEM", selectedItem);
        intent.putExtra("com.mivorio.dev130378.app204275.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev130378.app204275.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

        startService(intent);
    }

    /**
     * Looked up lazily because onCreate does not store this view and onStop clears related view
     * fields.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * The click index sets the playlist's current index, and the item to play is taken from the
     * adapter; with no adapter or no item at that index the method returns before the service is
     * touched.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem currentItem = adapter != null ? adapter.getItem(trackIndex) : null;

        if (currentItem == null) {
            return;
        }

        // The service is linked to this playlist and told not to auto start before the play intent
        // with TRACK_INDEX is sent; with no service yet nothing is played.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            // Set up and start service
            Intent playIntent = new Intent(
                    audioService.getPlayAction(),
                    null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev130378.app204275.extra.TRACK_INDEX", trackIndex);

            startService(playIntent);

            // refreshPlayerUi only sets the title when trackTitleView is null, so clearing it
            // makes the next refresh take the new track's title.
            trackTitleView = null;
            // When not bound yet, the play intent is also used to bind, and onServiceConnected
            // refreshes the UI; when bound, the UI is refreshed at once.
            if (!serviceBound) {
                // Bind to service
                serviceBinding = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * statusText is stored even if the view cannot be found, so the text survives into
     * onSaveInstanceState.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The mode is written to both this playlist and the service's playlist, which can be a
     * separate instance, then persisted as "PLAYLIST_MODE" in the player preferences that
     * getPlaylistMode reads first.
     */
    private void setPlaylistShuffle(Playlist.ShuffleMode shuffleMode, String message) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences sharedPreferences = getPlayerPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * The service receives the mode through setRepeatMode, the local playlist directly, and the
     * name is persisted as "REPEAT_MODE"; the load and expand paths still start a playlist with
     * repeat OFF.
     */
    private void setPlaylistRepeat(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences sharedPreferences = getPlayerPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Only types 1, 2 and 4 are known; every caller in this class passes one of these, and any
     * other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio76558_activity_title);
    }

    private static String buildEventName() {
        // Always yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * A fresh Playlist built from the same key and modes is stored as the manager's current
     * playlist before the EXPAND intent is sent. The intent carries the ids of the four track
     * resource arrays, the save filename and a save-after-expanding flag, and the refresh spinner
     * stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent expandIntent =
                new Intent("com.mivorio.dev130378.app204275.Radio76558.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(), Radio76558_PlaylistManager.class);

        Playlist.Builder expander = new Playlist.Builder(this);
        expander.playlistKey = "Radio76558/radio_playlist_204275_130378_76558";
        expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClass = getClass().getName();
        Radio76558_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.FILES_RES_ID", R.array.Radio76558_track_files);
        expandIntent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio76558_track_titles);
        expandIntent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio76558_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio76558_track_types);
        expandIntent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.FILENAME", "Radio76558_playlist.json");
        expandIntent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * The adapter is created once with this activity as click and menu listener and afterwards
     * only given the new playlist; the list then scrolls to the "listIndex" saved by
     * savePlaybackState in the activity's own preferences.
     */
    private void setupAdapter() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio76558));
        } else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        final SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Handle auto play
        if ((playlist != null) && (audioService != null)) {
            // A pending AutoPlayTrack plays only when the service is preparing or is paused on
            // another playlist; a service paused on this same playlist is left alone. The pending
            // index is cleared either way.
            if (autoPlayTrack >= 0) {
                // Start playback
                boolean hasSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !hasSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayOnConnect) {
                // Start playback
                boolean hasSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !hasSamePlaylist)) {
                    playTrack(0);
                }
            } else {
                // Without anything to auto play, the method ends here; autoPlayOnConnect is
                // already false in that case.
                return;
            }
            autoPlayOnConnect = false;
        }
    }

    private SharedPreferences getPlayerPreferences() {
        // A named preferences file holding shuffle and repeat modes, separate from getPreferences,
        // which holds the list position and playback state.
        return getSharedPreferences("com.mivorio.dev130378.app204275.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Precedence: stored "PLAYLIST_MODE", then the current playlist's mode, then the service's
     * mode, then SEQUENTIAL. A stored value must be a ShuffleMode constant name, or valueOf
     * throws.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = getPlayerPreferences().contains("PLAYLIST_MODE") ? Playlist.ShuffleMode.valueOf(getPlayerPreferences().getString("PLAYLIST_MODE", null)) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private void savePlaybackState() {
        if (layoutManager == null) return;

        // NO_POSITION, returned when no row is fully visible such as with an empty list, is stored
        // as 0 so setupAdapter always scrolls to a valid start.
        int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstPosition == RecyclerView.NO_POSITION)
            firstPosition = 0;

        final SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstPosition);
                if (playlist != null) {
                    // Player state and current track are saved only when a playlist exists, next
                    // to the list position, in one commit.
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.currentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Despite the name, this is true whenever the bound service holds a playlist matching this
     * one, whether or not audio is playing.
     */
    private boolean isServicePlaying() {
        if (audioService == null) {
            return false;
        }
        return (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before Android M writing system settings needs no runtime grant, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, as on a
        // device without a phone radio, gives false and blocks the ringtone option.
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expanding the refresh item's action view shows progress; before the options menu exists the
     * request is parked in progressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Does nothing unless the service is connected and holds this playlist. A position of -1 shows
     * "0:00", and while playing progressRunnable is posted to tick every 1000 ms.
     */
    private void refreshPlayerUi() {
        if (audioService != null) {
            if (isServicePlaying()) {
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getCurrentTitle());
                    }
                    int currentPosition = audioService.getPosition();
                    String positionText;
                    if (currentPosition != -1) {
                        positionText = TimeFormatter.format(currentPosition);
                    } else {
                        positionText = "0:00";
                    }
                    setTimeText(positionText);
                    if (audioService.isPlaying()) {
                        if (currentTimeView != null) {
                            currentTimeView.postDelayed(progressRunnable, 1000);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }

                updatePlayPauseVisibility(audioService.isPlaying());
            }
        }
    }

    /**
     * The manager reads the playlist from its static current playlist, so it is set just before
     * the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app204275.Radio76558.PlaylistManager.action.SAVE", null,
                Radio76558.this, Radio76558_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.FILENAME", "Radio76558_playlist.json");
        Radio76558_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Runs on CacheSyncTask's background thread; true only with a connected cache service, a
     * non-empty file name and an existing file at the service's path for it.
     */
    private boolean isCachedFilePresent(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Hands the freshly loaded playlist to the service, carrying over its current track and state
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // At this point the callers have already stored the new playlist in `playlist`, so
                // this check asks whether the service already holds the new instance itself.
                if (servicePlaylist != newPlaylist) {
                    // A service playlist that does not match the new one is left in place: the
                    // method returns without relinking the service.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept only while it still points at the
                    // service's current item; otherwise that item is looked up in the new
                    // playlist, by item and then by uri. For example, service index 3 with its
                    // current item now at 5 in the new list gives 5.
                    int index = servicePlaylist.currentIndex();
                    if ((index == -1) || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied even when the service already holds this same
                // instance.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // With no service playlist at all, the new playlist is linked directly.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private ImageButton stopButton;
    private TextView trackTitleView;

    private ServiceConnection serviceConnection = new ServiceConnection(){

        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service; every later use checks audioService
            // for null.
            audioService =
                    (AudioService) ((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;

            // Update UI
            refreshPlayerUi();

            if ((audioService != null) && isServicePlaying()
                    && (audioService.getPlayerState() == AudioService.PlayerState.Paused)) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // If there's no preexisting service playlist then set it
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one is given this screen's playlist; a
                // matching one is adopted instead, so this screen and the service share one
                // instance with one current index and state.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Auto play runs here as well as in setupAdapter, since whichever of the
                // connection and the playlist arrives second is the one that can start playback;
                // each flag is cleared after use.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnConnect = false;
                } else if (autoPlayOnConnect) {
                    playTrack(0);
                    autoPlayOnConnect = false;
                }
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection(){

        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService =
                    (AudioCacheService) ((ServiceBinder)binder).serviceReference.get();
            cacheServiceBound = true;
            // The cache service is pointed at audio_cache.dat before mergeAndDelete is given this
            // screen's own cache file name.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio76558_cache.dat");
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheServiceHolder = null;
        }
    };

    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips blinkVisible after applying it, so the time view alternates between
            // shown and hidden while the timer runs.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = ! blinkVisible;
            }
        }
    });

    /**
     * Refreshes the time, and the seek bar if present, from the service, then reposts itself every
     * 1000 ms only while the service plays; onStop removes it from both views. A position of -1
     * shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        buildEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onTrackMenu(ContextMenu menu, int position) {
        // Menu group ids are matched in onContextItemSelected: 6 track info, 1 ringtone, 2
        // notification sound, 3 alarm sound, 4 share. Each item's id is the track position, which
        // is how the handler finds the track again.
        if (playlist == null) return;

        if (playlist.isValidIndex(position)) {
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
        } else {
            return;
        }

        if (ringtoneEnabled) {
            // The ringtone entry is offered only on devices with telephony, matching the check in
            // saveAsRingtoneOrSound.
            if (hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
        }

        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }

        AudioItem item = playlist.getItem(position);
        // Cache entries are added by the cache service only for cacheable, non-live items; the
        // last argument tells it whether this row is the service's current track of this playlist.
        if (item != null && item.isCacheable() && !item.type.isLive() && audioCacheService != null) {
            audioCacheService.addMenuItems(menu, position, item, audioService, isServicePlaying() && playlist.currentIndex() == position);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) return;
        if (view.getId() == R.id.play) {
            if (audioService != null) {
                // Play links the service to this playlist and sends the current index, or 0
                // without a playlist, with player type 3.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(
                        audioService.getPlayAction(),
                        null, Radio76558.this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev130378.app204275.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev130378.app204275.extra.PLAYER_TYPE", 3);

                // Set up and start service
                startService(playIntent);

                buildEventName();
                getActivityTitleForAnalytics();
            }
        } else if (view.getId() == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(
                        audioService.getPauseAction(),
                        null, Radio76558.this, audioService.getClass());

                // Set up and start service
                startService(pauseIntent);
            }
        } else if (view.getId() == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(
                        audioService.getStopAction(),
                        null, Radio76558.this, audioService.getClass());

                // Set up and start service
                startService(stopIntent);
            }
        } else if (view.getId() == R.id.prev) {
            // When the service holds this playlist, prev and next go to the service; otherwise
            // only the local current index moves and the rows are redrawn, without starting
            // playback.
            if (isServicePlaying()) {
                Intent prevIntent = new Intent(
                        audioService.getPrevAction(),
                        null, Radio76558.this, audioService.getClass());

                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (view.getId() == R.id.next) {
            if (isServicePlaying()) {
                Intent nextIntent = new Intent(
                        audioService.getNextAction(),
                        null, Radio76558.this, audioService.getClass());

                startService(nextIntent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (view.getId() == R.id.indicator_shuffle) {
            // The effective mode comes from getPlaylistMode, so SEQUENTIAL turns into SHUFFLE and
            // any other mode turns into SEQUENTIAL.
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistShuffle(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistShuffle(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (view.getId() == R.id.indicator_repeat) {
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, starting from OFF when there is no
            // playlist.
            Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setPlaylistRepeat(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setPlaylistRepeat(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setPlaylistRepeat(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Track info only records the item and opens the progress dialog (id 3); onPrepareDialog
        // starts the fetch for pendingTrackItem.
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(itemId);
                if (selectedItem != null) {
                    selectedItem.type.isLive();
                    pendingTrackItem = selectedItem;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId) {
            // Groups 1 to 3 first need permission to write system settings (Android M and later),
            // then storage permission; each step can stop at a dialog and resume from its result
            // callback.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSaveAsWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                return true;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSaveAsWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                return true;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSaveAsWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                return true;
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            String description = describeNowPlaying(selectedItem);
                            // An empty description, as for an item with neither title nor uri,
                            // falls back to listening_to with the app name.
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to, AppTheme.getAppName(this, accentColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            // Download and play hands the cache service a PendingIntent that starts AudioService
            // with this track index, playlist id, manager prefix, title and a nested load intent.
            // Each PendingIntent gets its own code from RequestCodes.next(), because with flags 0
            // a matching PendingIntent with the same code would be reused with its old extras.
            case 11:
                // Download and play
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if ((selectedItem != null) && selectedItem.isCacheable() && !selectedItem.type.isLive()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = selectedItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev130378.app204275.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev130378.app204275.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev130378.app204275.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev130378.app204275.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev130378.app204275.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio76558_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev130378.app204275.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio76558_PlaylistManager.createLoadIntent(this, "Radio76558_playlist.json");
                        playIntent.putExtra("com.mivorio.dev130378.app204275.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (audioCacheService != null) {
                            audioCacheService.download(selectedItem.uri, false, true, autoplayIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev130378.app204275.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev130378.app204275.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev130378.app204275.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev130378.app204275.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                        }
                        buildEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                return true;
            case 12:
                // Download
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if ((selectedItem != null) && selectedItem.isCacheable() && !selectedItem.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(selectedItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.mivorio.dev130378.app204275.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev130378.app204275.extra.FROM_URI", selectedItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev130378.app204275.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            case 13:
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                        return true;
                    }
                }
                return true;
            case 14:
            case 15:
                playTrack(itemId);
                buildEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause the current track
                if ((audioService != null) && (playlist != null)
                        && playlist.matches(audioService.getPlaylist()) && (playlist.currentIndex() == itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            case 17:
                // Stop the current track
                if ((audioService != null) && (playlist != null)
                        && playlist.matches(audioService.getPlaylist()) && (playlist.currentIndex() == itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            case 18:
                // Resetting the service's current track also resets playback in the service; for
                // any other row only the saved progress is set to 0, which needs the cache
                // service. The rows are redrawn only if something changed.
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) && (playlist.currentIndex() == itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:
                // Delete the cached file
                if (playlist != null) {
                    // Delete goes straight to a connected cache service, or otherwise through a
                    // DELETE intent to AudioCacheService.
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(selectedItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.mivorio.dev130378.app204275.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev130378.app204275.extra.FROM_URI", selectedItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio76558_activity_title);

        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            // The controls come from a ViewStub; NO_ID keeps the inflated layout's own id, so
            // findViewById(R.id.music_controls) later finds the inflated controls.
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Get players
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

        // The layout must contain R.id.recycler, since recyclerView is used without a null check
        // here and in the receivers.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppTheme.getAccentColor(this);
        }

        boolean fetchingTrackInfo = false;

        // Restores track-info state, title text, spinner and menu flags saved by
        // onSaveInstanceState; the keys must match those written there.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState
                    .getString("LastBad7Html");

            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                fetchingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState
                    .getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnConnect = false;

        // While the manager is still loading, no second load is started; only on a fresh start is
        // the expandable flag computed, and the spinner is shown if an expansion is running.
        boolean isExpanding = Radio76558_PlaylistManager.isLoading(this);

        // Prepare playlist
        if (! isExpanding) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio76558_track_types, R.array.Radio76558_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // With the track-info dialog showing or a fetch pending, the load gets a max age
                // of 0 instead of one day.
                long maxAge = (showingTrackInfo || fetchingTrackInfo) ? 0 : 86400000L;
                loadPlaylistWithMaxAge(maxAge);
            } else {
                // A playlist that needs no expanding is built from the resource arrays at once;
                // audioService is not connected yet at this point, so auto play waits for
                // onServiceConnected.
                Playlist.Builder expander = new Playlist.Builder(this);
                expander.playlistKey = "Radio76558/radio_playlist_204275_130378_76558";
                Playlist.Builder resourceExpander = expander.setExpansionFromResources(this,
                        R.array.Radio76558_track_files, R.array.Radio76558_track_titles,
                        R.array.Radio76558_track_descriptions, R.array.Radio76558_track_types);
                resourceExpander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClass = getClass().getName();
                playlist = resourceExpander.build();

                setupAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio76558_track_types, R.array.Radio76558_track_files);
            }
            if (Radio76558_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Get the screen rotation
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Dialog 2 shows track info; closing it by OK or cancel clears showingTrackInfo so it
            // is not reopened after recreation.
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(
                        R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }).create();
            // Dialog 3 shows progress while track info is fetched; cancelling it stops the running
            // task and forgets the pending item.
            case 3:
                ProgressDialog pdialog = new ProgressDialog(this);
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return pdialog;
            default:
                break;
        }
        return super.onCreateDialog(id);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater ourInflater = getMenuInflater();
        ourInflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is pinned as an always-shown action, or removed entirely when shareMenuVisible is
        // false.
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is kept only while the refresh action is needed, and a spinner requested
        // earlier through progressWhenReady is shown now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Be sure to call the superclass, return its return value
        return super.onCreateOptionsMenu(ourInflater, menu, true);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        // The running info task is cancelled and the blink timer stopped so neither calls back
        // into this activity after it is destroyed.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that set processed return true; the shuffle items and any unmatched id fall
        // through to the superclass, and its result decides the return value.
        boolean processed = false;
        boolean handledById = true;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                buildEventName();
                getActivityTitleForAnalytics();

                processed = handledById;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null, Radio76558.this, audioService.getClass());

                    // Set up and start service
                    startService(stopIntent);
                }
                processed = handledById;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = handledById;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setPlaylistRepeat(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = handledById;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setPlaylistRepeat(Playlist.RepeatMode.OFF, null);
                    processed = handledById;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setPlaylistRepeat(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = handledById;
                }
                break;
            case R.id.shuffle_mode_on:
                setPlaylistShuffle(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistShuffle(Playlist.ShuffleMode.SEQUENTIAL, null);

                break;
            case R.id.share:
                String description = "";
                // Share text prefers the service's current title (skipping no_track) plus the
                // current item's uri, then the playlist's current track, then the app name.
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getCurrentTitle();
                    if ((title != null) && (title.length() > 0)) {
                        if (! title.equals(getString(R.string.no_track))) {
                            description = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasUri()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.currentIndex() != -1)) {
                    AudioItem currentTrack = playlist.getCurrent();
                    description = describeNowPlaying(currentTrack);
                }
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, AppTheme.getAppName(this, accentColor));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);

                processed = handledById;
                break;
        }

        if (!processed) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }

        return true;
    }



    @Override
    protected void onPause() {
        super.onPause();

        // The list position and playback state are written each time the activity pauses, so
        // setupAdapter can restore them.
        savePlaybackState();

        retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each section's heading, rule and text are shown only when its value is non-empty
                // and hidden otherwise, so empty fields leave no gaps.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView textView = (TextView)trackInfoView
                            .findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }

                    View header = trackInfoView.findViewById(R.id.artist_heading);
                    View rule = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (header != null) header.setVisibility(View.VISIBLE);
                        if (rule != null) rule.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText((trackInfoArtist != null && trackInfoArtist.length() > 0) ? trackInfoArtist : "");
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) header.setVisibility(View.GONE);
                        if (rule != null) rule.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    header = trackInfoView.findViewById(R.id.album_heading);
                    rule = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (header != null) header.setVisibility(View.VISIBLE);
                        if (rule != null) rule.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText((trackInfoAlbum != null && trackInfoAlbum.length() > 0) ? trackInfoAlbum : "");
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) header.setVisibility(View.GONE);
                        if (rule != null) rule.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    header = trackInfoView.findViewById(R.id.year_heading);
                    rule = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (header != null) header.setVisibility(View.VISIBLE);
                        if (rule != null) rule.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText((trackInfoYear != null && trackInfoYear.length() > 0) ? trackInfoYear : "");
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) header.setVisibility(View.GONE);
                        if (rule != null) rule.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    rule = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (header != null) header.setVisibility(View.VISIBLE);
                        if (rule != null) rule.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText((trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) ? trackInfoShoutcast : "");
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) header.setVisibility(View.GONE);
                        if (rule != null) rule.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    header = trackInfoView.findViewById(R.id.description_heading);
                    rule = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (header != null) header.setVisibility(View.VISIBLE);
                        if (rule != null) rule.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText((trackInfoDescription != null && trackInfoDescription.length() > 0) ? trackInfoDescription : "");
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog's layout;
                                // scrolling before layout would not reach trackInfoScrollY.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    };
                                });
                            }
                        }
                    } else {
                        if (header != null) header.setVisibility(View.GONE);
                        if (rule != null) rule.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    // Live streams fetch listener stats unless this uri failed last time, in which
                    // case the dialog shows only the title and description; on failure the title
                    // shows unable_to_get_track_info and the uri is remembered in lastBadHtml.
                    if (item.type.isLive()) {
                        if (isTrackHtmlChanged(item.uri)) {
                            pendingTrackItem = item;
                            StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.Callback() {
                                @Override
                                public void onPreExecute() {
                                }

                                @Override
                                public void onStatsParsed(ListenerStats stats) {
                                    // StreamInfoTask parses the status page; a page it cannot
                                    // read arrives in onError.
                                    showTrackInfo(item, stats != null ? stats : ListenerStats.empty());
                                }

                                @Override
                                public void onError(String html, int code) {
                                    String temp;
                                    temp = getString(R.string.unable_to_get_track_info, "");
                                    setTrackTitle(temp);
                                    lastBadHtml = item.uri;
                                    showTrackInfo(item, ListenerStats.empty());
                                }
                            });
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ListenerStats.empty());
                        }
                    } else {
                        pendingTrackItem = item;

                        final TrackInfoTask.Callback trackInfoTaskListener =
                                new TrackInfoTask.Callback(){
                                    @Override
                                    public void onPreExecute() {
                                    }

                                    @Override
                                    public void onInfoParsed(String title, String album, String artist, String year, String description) {
                                        trackInfoTask = null;
                                        pendingTrackItem = null;
                                        trackInfoTitle = title;
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = album;
                                        trackInfoYear = year;
                                        // The stream stats and description of an earlier result
                                        // are not kept, and the dialog fills only while showing.
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        showingTrackInfo = true;
                                        trackInfoScrollY = 0;
                                        handler.post(new Runnable() {
                                            public void run() {
                                                removeDialog(3);
                                                // A new dialog is built, so onPrepareDialog fills
                                                // its new view.
                                                removeDialog(2);
                                                showDialog(2);
                                            }
                                        });
                                    }
                                };

                        // Asset tracks are read through an AssetFileDescriptor, with the playlist
                        // folder prefixed when set; a failure to open it clears the task, closes
                        // the progress dialog and shows a toast.
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask =
                                    new AssetInfoTask(trackInfoTaskListener);
                            trackInfoTask = assetInfoTask;
                            try {
                                String uri = item.uri;
                                if ((playlist.folder != null) && !"".equals(playlist.folder)) {
                                    uri = playlist.folder + "/" + uri;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(uri);
                                assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(Radio76558.this,
                                                    R.string.unable_to_get_track_info,
                                                    Toast.LENGTH_LONG).show();
                                        };
                                    });
                                }
                            }
                        } else {
                            // Other tracks are fetched by HtmlFetchTask from the item uri, with
                            // the same callback as assets.
                            HtmlFetchTask htmlFetchTask = new HtmlFetchTask(trackInfoTaskListener);
                            trackInfoTask = htmlFetchTask;
                            htmlFetchTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item, as when dialog 3 is restored without one, the progress
                    // dialog is closed and an error toast shown.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Radio76558.this,
                                        R.string.unable_to_get_track_info,
                                        Toast.LENGTH_LONG).show();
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

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes 1, 2 and 3 map to ringtone types 1, 2 and 4 as in requestSaveAsWithPermission, and
        // run only when the first result is granted; the pending request is cleared for every
        // code.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    saveAsRingtoneOrSound(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    saveAsRingtoneOrSound(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    saveAsRingtoneOrSound(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only manager-backed playlists are refreshed on restart: EXPANDED re-expands, SAVED
        // reloads with a one-day max age, and other states do nothing.
        if (playlistExpandable) {
            AdHelper.onRestart();

            PlaylistStatus status = Radio76558_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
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
        // retainedInstance is set while the configuration changes and cleared again in onPause.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Save the full configuration state (used to rotate the display).
     * <p>
     * (non-Javadoc)
     *
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view here, so a rotation reopens the
        // description where it was.
        if (showingTrackInfo && (trackInfoView != null)) {

            View infoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (infoScrollView != null) {
                trackInfoScrollY = infoScrollView.getScrollY();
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

    @Override
    protected void onStart() {
        super.onStart();

        // The playback mode preference is read again on every start.
        playbackMode = PodcastPreferences.getPlaybackMode(this);

        // Bind to Service
        if (! serviceBound && ! serviceBinding) {
            // Bind to AudioService
            serviceBinding = true;

            // Set up and start service
            Intent playIntent = new Intent(
                    "com.mivorio.dev130378.app204275.audio.action.START",
                    null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev130378.app204275.extra.PLAYER_TYPE", 3);
            bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound) {
            // Started as well as bound, so downloads still finish into the cache after this screen unbinds.
            Intent ci = new Intent("com.mivorio.dev130378.app204275.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(ci);
            // cacheServiceBound takes bindService's return value, so a failed bind is retried on
            // the next start.
            cacheServiceBound = bindService(ci, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for player service broadcasts
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app204275.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app204275.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app204275.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app204275.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app204275.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Register for ringtone service broadcasts
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app204275.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev130378.app204275.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Register for playlist service broadcasts
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app204275.Radio76558.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app204275.Radio76558.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app204275.Radio76558.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev130378.app204275.Radio76558.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev130378.app204275.Radio76558.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter acf = new IntentFilter("com.mivorio.dev130378.app204275.AudioCache.broadcast.STATUS_CHANGE");
            acf.addAction("com.mivorio.dev130378.app204275.AudioCache.broadcast.DOWNLOADED");
            acf.addAction("com.mivorio.dev130378.app204275.AudioCache.broadcast.DELETED");
            acf.addAction("com.mivorio.dev130378.app204275.AudioCache.broadcast.LOADED");
            acf.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, acf);
        }

        // Get up to date with player state
        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // The playlist is saved only for manager-backed playlists, and not while the manager
            // is already saving or expanding.
            if ( ! Radio76558_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding in either state also covers a bind whose connection has not arrived yet.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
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

        // progressRunnable may be queued on either view, so it is removed from both before the
        // views are dropped.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }

        // Clearing the cached views makes later code look them up again, and makes the next
        // refreshPlayerUi set the title.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int titleColor) {
        // A background of -1 leaves the controls' color as it was; the title color is still
        // applied, and -1 there makes applyToolbarTheme use the theme color.
        if (bgColor != -1) {
            // Change the color of the music controls background
            swatchColor = bgColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }

        applyToolbarTheme(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes back from the write-settings screen opened in
        // requestWriteSettingsPermission; if the permission is now granted, the pending save
        // continues with the storage check, otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    requestSaveAsWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the shared static themeChecker with the "material" theme.
        return themeChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
}
