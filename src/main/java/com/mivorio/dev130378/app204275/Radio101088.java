/*
 * Shows a radio playlist, plays its tracks through a bound AudioService and manages per-track
 * downloads through a bound AudioCacheService. The playlist is either built at once from resource
 * arrays or obtained from Radio101088_PlaylistManager, which loads, expands and saves it as JSON
 * and replies with local broadcasts. Each playlist that arrives is aligned with the player by
 * syncPlaylist and drawn by refreshList. Both services are bound and the four local receivers
 * registered in onStart, and all are released in onStop, so the service fields can be null when
 * any handler runs. Playback, download and set-as-sound requests leave as service intents, and
 * track details come from background tasks that end in the track info dialog.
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
 * The activity is the click listener of the play, pause and stop buttons. Through the adapter
 * built in refreshList it also hears row taps and row context menus, so user actions on the list
 * and controls arrive in methods of this class.
 */
public class Radio101088 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {
    private static boolean enabled = true;

    /**
     * One checker is shared by all instances of this screen, and it is consulted only by
     * isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Stays -1 until onCreate stores AppTheme.getAccentColor in it. It is later passed to
     * AppTheme.getAppName when share text falls back to the app name.
     */
    int themeId = -1;

    private int swatchColor;
    private String statusText;

    /**
     * Set from the binder in playerConnection and dropped in onDestroy. In between it may still be
     * null if serviceReference yields nothing, so each use checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;

    private AudioCacheService audioCacheService;
    /**
     * True once bindService in onStart reports success or the connection arrives. It goes false
     * after a disconnect or the unbind in onStop, and onStart binds again only while it is false.
     */
    private boolean cacheBound;

    // Receivers
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Created and registered with broadcastManager in onStart, then unregistered and set back to
     * null in onStop; the null is what lets onStart register it again on the next start.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Holds at most one running reconciliation. A new LOADED broadcast cancels the previous task
     * before starting another, and onStop cancels it.
     */
    private Radio101088.CacheSyncTask cacheSyncTask;

    // Track info dialog state
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog, read from its ScrollView in onSaveInstanceState
     * and reapplied in onPrepareDialog. The texts below are what that dialog shows, and all of
     * them are saved and restored across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Task running to get track info
    AudioItem pendingTrackItem;
    /**
     * The item being looked up and the task looking it up. Both are set only while the "getting
     * track info" progress dialog is pending, and each end of the lookup (result, error or cancel)
     * sets them back to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose status page arrived but could not be read. isNewHtml
     * compares against it, so that same stream goes straight to an empty stats dialog instead of
     * another fetch. It is saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Chooses where the playlist comes from. True means Radio101088_PlaylistManager loads, expands
     * and saves it. False means onCreate builds it directly from the resource arrays and the
     * manager is not asked.
     */
    private boolean playlistIsExpandable;
    private boolean autoPlayFirst;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Menu references
    private MenuItem refreshItem;

    /**
     * True when the refresh spinner was requested while refreshItem did not exist yet;
     * onCreateOptionsMenu then expands it. needRefreshAction decides whether the refresh item
     * stays in the menu at all.
     */
    private boolean progressStarted;
    private boolean needRefreshAction;

    /**
     * True while the track info dialog (id 2) is meant to be open. Its OK button and cancel clear
     * it.
     */
    boolean showingTrackInfo;

    /**
     * May be replaced by the very instance held by the service when the two match. Then index and
     * player state changes made by either side are seen by both.
     */
    private Playlist playlist;

    private ServiceSession session;

    // Views
    private SeekBar seekBar;
    /**
     * These views are looked up lazily by setTimeText, setTrackTitle and updatePlayButtons.
     * trackTitleView and seekBar are cleared in onStop, which makes the next update search for
     * them again.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Context menu group of a pending set-as request (1 ringtone, 2 notification, 3 alarm) and its
     * track; -1 in either means nothing is pending. They carry the request across the
     * write-settings screen and the storage permission prompt. A decline or a completed request
     * sets both back to -1.
     */
    private int pendingType = -1;
    private int pendingTrackIndex = -1;
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    private Toast toast = null;
    private int themeColor = 0xdfffffff;
    private int themeColorAlt = 0xdfffffff;

    /**
     * bindRequested is set as soon as bindService is called, before any connection arrives. This
     * keeps onStart from binding twice and lets onStop unbind a binding that never connected.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate the ringtone, notification and alarm entries in onTrackMenu and their
     * handling in onContextItemSelected. Each starts false.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * shareEnabled gates the per-track share entry; showShareAction decides whether the toolbar
     * share item is kept or removed.
     */
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Flipped on each blinkTimer tick so that the time text alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Created while the activity is constructed on the main thread. Runnables posted to it from
     * task callbacks therefore run on that thread, where dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, with -1 for none. It is
     * consumed once, by the service connection or by refreshList, and reset to -1 there.
     */
    private int autoPlayTrack = -1;

    // Connection to the audio playback service
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Resolves the service through the binder's serviceReference and refreshes the
            // controls at once, and a paused player on this playlist starts the time blink. The
            // screen's playlist is then reconciled with the service. A service with no playlist or
            // an empty one receives this one. A matching service playlist replaces the local
            // object and is given to the adapter, so both sides share one instance. autoStart is
            // switched off in both cases before any requested autoplay runs.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updatePlaybackState();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Playlist not loaded in service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // A pending autoplay request is served here once the playlist has been handed
                // over. The request is then reset so refreshList does not start it again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    // Connection to the audio cache service
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // The cache service is told to use audio_cache.dat first and only then to merge in
        // Radio101088_cache.dat, so a file is already selected when the merge runs.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio101088_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            session = null;
        }
    };

    /**
     * Each tick flips the time text between visible and invisible. The timer is started when the
     * player pauses on this playlist. It is stopped, with the text left visible, when the player
     * is preparing, stopped or playing.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and time text from the service's position. It posts itself again
     * after 1000 ms only while the service reports playing, so the ticks end on their own after
     * pause or stop, and onStop removes any pending tick. A position of -1 shows "0:00".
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

    /**
     * Builds the "listening to" text. For title "Song", album "A" and year "1999" it gives "Song
     * (A, 1999)", followed by the URI when the item has one. Without a title only the URI is used.
     * A null item yields an empty string.
     */
    private String describeItem(AudioItem item) {
        String track = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // With title "Song" and only artist "B" this gives "Song (B)". With artist "B" and
                // year "1999" but no album it gives "Song (B, 1999)". Empty strings count as
                // missing, the same as nulls.
                if (hasAlbum || hasArtist || hasYear) {
                    track = title + " (";
                    if (hasAlbum) {
                        track += album;
                        if (hasArtist) {
                            track += ", " + artist;
                        }
                        if (hasYear) {
                            track += ", " + year;
                        }
                    } else if (hasArtist) {
                        track += artist;
                        if (hasYear) {
                            track += ", " + year;
                        }
                    } else if (hasYear) {
                        track += year;
                    }
                    track += ")";

                } else {
                    track = title;
                }

                // Add URI
                if (item.hasUri()) {
                    String uri = item.uri;
                    // track is not empty here, because a non-empty title was already placed in it,
                    // so the URI is joined after a space.
                    if (track.length() > 0) {
                        track += " " + uri;
                    } else {
                        track += uri;
                    }
                }
            } else {
                // No title
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    track = item.uri;
                }
            }
        }

        // The gathered text is placed into the listening_to string resource. With no title and no
        // URI the result is "", and the share code then uses the app name instead.
        return (track.length() > 0) ? getString(R.string.listening_to, track) : "";
    }

    /**
     * Gives the user-facing name of a RingtoneManager type for the error toasts in setTrackAs. Any
     * other value throws IllegalArgumentException, so callers pass only TYPE_RINGTONE,
     * TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String typeLabel(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    private static String eventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Passing -1 means "take the text colour of the theme named by the toolbar_theme attribute".
     * If that attribute is absent, themeColor keeps its previous value, 0xdfffffff at first. The
     * colour is then applied to the play, pause and stop icons with SRC_IN, which keeps each
     * icon's shape and replaces its colour, and to the title and time texts.
     */
    private void applyToolbarColor(int primaryColor) {
        if (primaryColor == -1) {
            int templateId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (templateId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, templateId));
                themeColor = primaryColor;
            }
        } else {
            themeColor = primaryColor;
        }

        themeColorAlt = themeColor;
        int templateId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (templateId != 0) {
            themeColorAlt = ThemeUtils.getTintColor(ThemeUtils.createThemedContext(this, templateId), themeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is delegated to the shared checker with the key
        // "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is no longer bound,
     * are ignored. Any other position is played through playTrack.
     */
    @Override
    public void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the track position as its item id and the action as its group id (6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share), which is how onContextItemSelected recovers
     * both. Entries appear only for a valid index, and the ringtone entry also needs telephony.
     * Cache entries are added by the cache service for cacheable, non-live items. A flag passed
     * with them tells whether this row is the current track of the playlist the player is using.
     */
    @Override
    public void onTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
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
            if (item != null && item.isCacheable() && !item.type.isLive() && audioCacheService != null) {
                audioCacheService.addMenuItems(menu, position, item, audioService, isPlayingThisPlaylist() && playlist.currentIndex() == position);
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingTrackIndex != -1) {
                    requestSetAs(pendingType, pendingTrackIndex);
                }
            } else {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev130378.app204275.extra.TRACK_INDEX",
                        playlist != null ? playlist.currentIndex() : 0);
                intent.putExtra("com.mivorio.dev130378.app204275.extra.PLAYER_TYPE", 3);
                startService(intent);
                eventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                // Tell service to play previous song
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                return;
            }
            // Get previous song from playlist
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                // Tell service to play next song
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            // Get next song from playlist
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from getShuffleMode. The
            // new mode is stored and shown in a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. Without a playlist the current
            // mode counts as OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }
        Intent intent = null;
        boolean sendEvent = false;
        int groupId = item.getGroupId();
        switch (groupId) {
            // Setting a sound is a chain. Write-settings access comes first, through
            // requestWriteSettingsThenSetAs when it is missing. Storage permission follows in
            // requestSetAs, and then setTrackAs starts SetRingtoneService. The group number
            // doubles as pendingType.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSetAs(1, trackIndex);
                    } else {
                        requestWriteSettingsThenSetAs(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSetAs(2, trackIndex);
                    } else {
                        requestWriteSettingsThenSetAs(2, trackIndex);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSetAs(3, trackIndex);
                    } else {
                        requestWriteSettingsThenSetAs(3, trackIndex);
                    }
                }
                break;

            case 4:
                // The share text is describeItem of the chosen track, or "listening to" plus the
                // app name when that text is empty. A missing playlist or item gives an error
                // toast and nothing is sent.
                if (shareEnabled) {
                    AudioItem shareItem;
                    if (playlist != null) {
                        if ((shareItem = playlist.getItem(trackIndex)) != null) {
                            String track = describeItem(shareItem);
                            String extra;
                            if (track.length() == 0) {
                                extra = getString(R.string.listening_to, AppTheme.getAppName(this, themeId));
                            } else {
                                extra = track;
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, extra);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 6: // Item Info
                if (playlist != null) {
                    AudioItem infoItem = playlist.getItem(trackIndex);
                    if (infoItem != null) {
                        infoItem.type.isLive();
                        // The item is stored before the progress dialog is shown, because
                        // onPrepareDialog for id 3 reads pendingTrackItem to start the lookup.
                        pendingTrackItem = infoItem;
                        showDialog(3);
                    }
                }
                break;

            case 11:
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(trackIndex);
                    if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.type.isLive()) {
                        // Downloads the track and asks for it to be played afterwards. The play
                        // intent carries the index, player type 3, the playlist id, the manager's
                        // action prefix and the title when present. It also carries a second
                        // PendingIntent that reloads Radio101088_playlist.json. Each PendingIntent
                        // gets a fresh request code from RequestCodes.next(). With flags 0, an
                        // equal intent and request code would return an earlier PendingIntent
                        // still holding its old extras.
                        int requestCode = RequestCodes.next();
                        Playlist list = playlist;
                        String title = cacheItem.title;

                        Intent i = new Intent("com.mivorio.dev130378.app204275.audio.action.PLAY", null, this, AudioService.class);
                        i.putExtra("com.mivorio.dev130378.app204275.extra.TRACK_INDEX", trackIndex);
                        i.putExtra("com.mivorio.dev130378.app204275.extra.PLAYER_TYPE", 3);
                        if (list != null) {
                            i.putExtra("com.mivorio.dev130378.app204275.extra.PLAYLIST_ID", list.id);
                        }
                        i.putExtra("com.mivorio.dev130378.app204275.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio101088_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            i.putExtra("com.mivorio.dev130378.app204275.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio101088_PlaylistManager.createLoadIntent(this, "Radio101088_playlist.json");
                        i.putExtra("com.mivorio.dev130378.app204275.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pi = PendingIntent.getService(this, requestCode, i, 0);

                        if (pi != null) {
                            // With the cache service bound, the request goes directly to it.
                            // Otherwise the same uri and autoplay PendingIntent are sent as a
                            // DOWNLOAD intent with AUTOPLAY true, which also starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.download(cacheItem.uri, false, true, pi);
                            } else {
                                intent = new Intent("com.mivorio.dev130378.app204275.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev130378.app204275.extra.FROM_URI", cacheItem.uri);
                                intent.putExtra("com.mivorio.dev130378.app204275.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev130378.app204275.extra.AUTOPLAY_INTENT", pi);
                                startService(intent);
                            }
                            sendEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Queues a download without playback; the fallback for an unbound service sends
            // DOWNLOAD with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(trackIndex);
                    if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(cacheItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev130378.app204275.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app204275.extra.FROM_URI", cacheItem.uri);
                            intent.putExtra("com.mivorio.dev130378.app204275.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it the selection is ignored.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem cacheItem = playlist.getItem(trackIndex);
                    if (cacheItem != null) {
                        audioCacheService.cancelDownload(cacheItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(trackIndex);
                sendEvent = true;
                break;

            case 16: // Pause
                // Pause acts only when the service holds a playlist matching this one and the
                // chosen index is playable. The action then goes to the service as an intent,
                // whatever track the service is on.
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17: // Stop
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 18: // Reset
                // When the service is on this playlist, its playback is reset and the saved
                // progress of the track's uri is set to 0. When it is not, only the saved progress
                // is cleared, which needs the bound cache service. The rows are redrawn only if
                // one of these happened.
                if (audioService != null && playlist != null) {
                    boolean needNotify = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                        }
                        needNotify = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                        needNotify = true;
                    }
                    if (needNotify) {
                        RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19: // Delete download
                // Deletes the downloaded copy of the track, either directly through the bound
                // service or with a DELETE intent that starts it.
                if (playlist != null) {
                    AudioItem deleteItem = playlist.getItem(trackIndex);
                    if (deleteItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(deleteItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev130378.app204275.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app204275.extra.FROM_URI", deleteItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        if (sendEvent) {
            eventName();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    /**
     * Setup order matters here. The controls stub is inflated before the buttons are looked up,
     * and the RecyclerView is ready before any playlist is shown. Saved state is restored before
     * the playlist source is chosen, since showingTrackInfo and a restored lookup decide the
     * maximum age passed to loadPlaylist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio101088_activity_title);

        // Inflate controls
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            // setInflatedId(View.NO_ID) lets the inflated radio_controls root keep its own id
            // instead of taking the stub's.
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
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

        if (themeId == -1) {
            themeId = AppTheme.getAccentColor(this);
        }

        boolean trackInfoRestored = false;
        // Keys mirror onSaveInstanceState exactly, including "LastBad7Html" and
        // "StartProgressWhenActionReady"; renaming one side silently loses that value. A restored
        // pendingTrackItem means a lookup was in progress when the activity was destroyed.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoRestored = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The status text is shown again right away, so the title line is not blank until
                // the next broadcast.
                setTrackTitle(statusText);
            }
            progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // When the manager is idle, this screen decides the source now. When the manager is
        // already loading or expanding, its broadcast will deliver the playlist. In that case the
        // expandable flag is recomputed on a fresh start but the saved one stands after
        // recreation, and the spinner is shown only for an expansion.
        if (!Radio101088_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio101088_track_types, R.array.Radio101088_track_files);
            if (playlistIsExpandable) {
                // Load the saved playlist; a day-old copy is still used unless track info is being shown
                needRefreshAction = true;
                // 86400000 ms is 24 × 3,600,000 ms, one day. 0 is passed while the track info
                // dialog is shown or a lookup was restored.
                loadPlaylist(showingTrackInfo || trackInfoRestored ? 0 : 86400000L);
            } else {
                // Build the playlist from local resources
                Playlist.Builder expander = new Playlist.Builder(this);
                expander.playlistKey = "Radio101088/radio_playlist_204275_130378_101088";
                expander = expander.setExpansionFromResources(this, R.array.Radio101088_track_files, R.array.Radio101088_track_titles,
                        R.array.Radio101088_track_descriptions, R.array.Radio101088_track_types);
                expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClass = getClass().getName();
                playlist = expander.build();

                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio101088_track_types, R.array.Radio101088_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            if (Radio101088_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Lets the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Save current device orientation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 selects the colour from the toolbar theme until onToolbarSwatchReady supplies one.
        applyToolbarColor(-1);
    }

    /**
     * Id 2 is the track info dialog. Its view is kept in trackInfoView because onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll, and both OK and cancel clear
     * showingTrackInfo. Id 3 is the indeterminate progress dialog. Cancelling it stops the running
     * lookup and removes the dialog, but only while a task exists.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog dialog;
        switch (id) {
            case 2: // Show track info
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3: // Get track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            Radio101088.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * The share item is either forced into the toolbar or removed, depending on showShareAction.
     * The refresh item is kept only when needRefreshAction is set. If a spinner was requested
     * before the menu existed (progressStarted), it is expanded now that refreshItem is known.
     * Removing the item also clears refreshItem, so later spinner calls only record
     * progressStarted.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Show Share action?
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressStarted) {
                showRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected void onDestroy() {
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

    /**
     * Refresh saves the list position first and then re-expands the playlist through the manager.
     * Repeat items need a playlist, and otherwise they fall through to the base class. Any item
     * not marked handled is offered to the base class, and its answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        int id = item.getItemId();
        switch (id) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh: // Refresh playlist
                savePosition();
                refreshPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share: {
                String track = "";
                // The share text prefers the service's current track whenever it has one, whatever
                // playlist that track came from. It joins that track's title and URI with a space,
                // and a title equal to the no_track text is ignored. Without a service track, the
                // playlist's current item is described. An empty result falls back to "listening
                // to" plus the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getCurrentTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        track = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUri()) {
                        if (track.length() > 0) {
                            track += " ";
                        }
                        track += currentItem.uri;
                    }
                } else if (playlist != null && playlist.currentIndex() != -1) {
                    track = describeItem(playlist.getCurrent());
                }

                String extra = track.length() == 0
                        ? getString(R.string.listening_to, AppTheme.getAppName(this, themeId)) : track;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, extra);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop: // Stop playback
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio101088_activity_title);
    }

    /**
     * The visible list position and playlist state are stored each time the screen loses focus, so
     * refreshList can scroll back to them.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    /**
     * For id 2, the stored texts are copied into the dialog view each time it is shown, as long as
     * showingTrackInfo is set and the view exists. For id 3, the lookup for pendingTrackItem
     * starts. A null pendingTrackItem means there is nothing to fetch. The dialog is then removed
     * through a handler post, so the removal runs after the current show call has returned.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    CharSequence title;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    } else {
                        title = getString(R.string.track_has_no_title);
                    }
                    textView.setText(title);
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // The artist, album, year, stats and description rows follow one rule. With a
                // non-empty value, the heading, divider line and text are shown and filled. With
                // null or "", all three are hidden.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restore scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the dialog view has been laid out
                        // and sized.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live streams read listener statistics from the stream's status page. If the uri
                // is the last one that returned an unreadable page, the dialog opens with empty
                // stats instead. A page that came but was not a status page, or had a bad status,
                // also yields empty stats. Any other error closes the progress dialog and shows a
                // toast.
                if (item.type.isLive()) {
                    // Fetch stream metadata for live streams
                    if (isNewHtml(item.uri)) {
                        pendingTrackItem = item;
                        StreamInfoTask.Callback listener = new StreamInfoTask.Callback() {
                            @Override
                            public void onPreExecute() {
                            }

                            @Override
                            public void onStatsParsed(ListenerStats stats) {
                                showTrackInfo(item, stats);
                            }

                            @Override
                            public void onError(String html, int code) {
                                // The uri of a page that came but could not be read is kept and the dialog
                                // shows empty stats; no page at all (server stopped) is a toast.
                                if (code == StreamInfoTask.ERROR_NOT_STATUS_PAGE || code == StreamInfoTask.ERROR_BAD_STATUS) {
                                    lastBadHtml = item.uri;
                                    showTrackInfo(item, ListenerStats.empty());
                                } else {
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(3);
                                    Toast.makeText(Radio101088.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                }
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ListenerStats.empty());
                    return;
                }
                // Non-live items are read for tags. Bundled assets go through AssetInfoTask on an
                // opened asset descriptor, and anything else goes through HtmlFetchTask on its
                // uri. The result fills the dialog texts, with title and description taken from
                // the item, and dialog 2 replaces the progress dialog.
                pendingTrackItem = item;
                TrackInfoTask.Callback listener = new TrackInfoTask.Callback() {
                    @Override
                    public void onPreExecute() {
                    }

                    @Override
                    public void onInfoParsed(String title, String album, String artist, String year, String description) {
                        // The tags fill artist, album and year; title and description are the item's.
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(3);
                        trackInfoTitle = item.title;
                        trackInfoArtist = artist;
                        trackInfoAlbum = album;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    trackInfoTask = assetInfoTask;
                    try {
                        String uri = item.uri;
                        String audioFolder = playlist.folder;
                        // Don't add an empty audioFolder to the path
                        String path = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + uri : uri;
                        // With playlist.folder "audio" and uri "a.mp3", the asset path is
                        // "audio/a.mp3", while a null or empty folder leaves "a.mp3". If openFd
                        // fails, the lookup state is cleared and the progress dialog removed,
                        // without a toast.
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                HtmlFetchTask htmlFetchTask = new HtmlFetchTask(listener);
                trackInfoTask = htmlFetchTask;
                htmlFetchTask.execute(new String[]{item.uri});
                return;
            }
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the pendingType values that requestSetAs passes to
     * requestPermissions, so they map to ringtone, notification and alarm. A grant runs setTrackAs
     * for the stored track; a denial or an empty result does nothing. The pending request is
     * cleared afterwards in every case, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When the user returns to an expandable playlist, the manager's stored status picks the
     * reload. EXPANDED triggers a fresh expansion, and SAVED a load that accepts a copy up to one
     * day old. Any other status leaves the current playlist alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistIsExpandable) {
            AdHelper.onRestart();

            PlaylistStatus status = Radio101088_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Puts a blank playlist carrying the key, expand policy, modes and owner class into the
     * manager. It then asks the manager to expand from the four resource arrays and save the
     * result to Radio101088_playlist.json. The outcome arrives as PLAYLIST_EXPANDED or ERROR in
     * PlaylistManagerReceiver, which stops the spinner started here.
     */
    private void refreshPlaylist() {
        Intent playlistIntent = new Intent("com.mivorio.dev130378.app204275.Radio101088.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio101088_PlaylistManager.class);
        Playlist.Builder expander = new Playlist.Builder(this);
        expander.playlistKey = "Radio101088/radio_playlist_204275_130378_101088";
        expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClass = getClass().getName();
        Radio101088_PlaylistManager.setCurrentPlaylist(expander.build());
        playlistIntent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.FILES_RES_ID", R.array.Radio101088_track_files);
        playlistIntent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio101088_track_titles);
        playlistIntent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio101088_track_descriptions);
        playlistIntent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio101088_track_types);
        playlistIntent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.FILENAME", "Radio101088_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);

        showRefreshSpinner();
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog scroll is read from the live view only while the track info dialog is showing.
     * Otherwise "TrackInfoScrollY" is not written and onCreate falls back to 0. pendingTrackItem
     * is stored only when a lookup is in flight, which is how onCreate recognises a restored
     * lookup.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        // Save dialog state
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save dialog scroll position
        if (showingTrackInfo && trackInfoView != null) {
            View contentView = trackInfoView.findViewById(R.id.scrollview);
            if (contentView != null) {
                trackInfoScrollY = contentView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Save track info
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressStarted);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Each start binds the player and cache services unless they are already bound, and registers
     * the four local receivers. A receiver is created only while its field is null, and onStop
     * nulls the field after unregistering, so a receiver is never registered twice. On a first
     * start audioService is still null when updatePlaybackState runs, so the connection callback
     * performs the update.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Load playback mode
        playbackMode = PodcastPreferences.getPlaybackMode(this);

        // Bind to service
        if (!serviceBound && !bindRequested) {
            // Here the player service is bound without being started, using a START action and
            // player type 3. BIND_AUTO_CREATE creates the service when it is not running.
            bindRequested = true;
            Intent newIntent = new Intent("com.mivorio.dev130378.app204275.audio.action.START", null, this, AudioService.class);
            newIntent.putExtra("com.mivorio.dev130378.app204275.extra.PLAYER_TYPE", 3);
            bindService(newIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // Started as well as bound, so downloads still finish into the cache after this screen unbinds.
            Intent ci = new Intent("com.mivorio.dev130378.app204275.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(ci);
            // cacheBound takes the return value of bindService. A failed bind leaves it false, and
            // the next onStart tries again.
            cacheBound = bindService(ci, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register receivers
        if (audioReceiver == null) {
            IntentFilter state = new IntentFilter("com.mivorio.dev130378.app204275.broadcast.STATE_CHANGED");
            state.addAction("com.mivorio.dev130378.app204275.broadcast.NOW_PLAYING_TEXT_CHANGED");
            state.addAction("com.mivorio.dev130378.app204275.broadcast.POSITION_CHANGED");
            state.addAction("com.mivorio.dev130378.app204275.broadcast.TRACK_CHANGED");
            state.addAction("com.mivorio.dev130378.app204275.broadcast.ERROR");
            state.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, state);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter setRt = new IntentFilter("com.mivorio.dev130378.app204275.SetRingtoneService.RINGTONE_SET");
            setRt.addAction("com.mivorio.dev130378.app204275.SetRingtoneService.ERROR");
            setRt.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, setRt);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter plm = new IntentFilter("com.mivorio.dev130378.app204275.Radio101088.PlaylistManager.broadcast.PLAYLIST_LOADED");
            plm.addAction("com.mivorio.dev130378.app204275.Radio101088.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            plm.addAction("com.mivorio.dev130378.app204275.Radio101088.PlaylistManager.broadcast.PLAYLIST_SAVED");
            plm.addAction("com.mivorio.dev130378.app204275.Radio101088.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            plm.addAction("com.mivorio.dev130378.app204275.Radio101088.PlaylistManager.broadcast.ERROR");
            plm.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, plm);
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

        // Update playback UI based on state
        updatePlaybackState();
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding, then stops the cache
     * sync, unbinds both services and unregisters all four receivers. Progress ticks are removed
     * from both views, so none run while the screen is stopped. trackTitleView and seekBar are
     * cleared so they are looked up again, and updatePlaybackState uses a null trackTitleView as
     * its cue to reload the title.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save playlist if it has not had a save or expand started
        if (playlistIsExpandable && !Radio101088_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Kill cache sync job
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from service
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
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

        // Unregister receivers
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
            seekBar.removeCallbacks(progressRunnable);
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
        }

        // Clear references to views
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * A swatch of -1 means none was found, and the controls' background is left as it is. The
     * toolbar colour, which may also be -1, is passed on to applyToolbarColor.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.swatchColor);
            }
        }
        applyToolbarColor(toolbarColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Once the base class reports a delayed ad load, the ad is reloaded into the same layout used
     * in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * One Toast is reused, so quick repeated mode changes replace the text on screen instead of
     * queueing several toasts. Null or empty messages show nothing.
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

    /**
     * Asks the manager to load Radio101088_playlist.json if the stored copy is no older than
     * maxAgeMillis. PlaylistManagerReceiver adopts the playlist on PLAYLIST_LOADED and starts a
     * fresh expansion on PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent playlistIntent = new Intent("com.mivorio.dev130378.app204275.Radio101088.PlaylistManager.action.LOAD", null,
                this, Radio101088_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.FILENAME", "Radio101088_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(playlistIntent);
    }

    /**
     * The playlist index moves first, even if nothing plays. The track is looked up through the
     * adapter, so nothing is sent before refreshList has set one. Otherwise the service receives
     * this playlist and a play intent for the index. trackTitleView is cleared so
     * updatePlaybackState reloads the title, and an unbound screen binds with the same intent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app204275.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackState();
            }
        }
    }

    /**
     * statusText keeps the title even when the view is missing, so it can be saved and shown again
     * after recreation.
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

    private void setTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Builds the adapter on the first call and afterwards only swaps its playlist, then scrolls to
     * the row stored by savePosition. A pending autoplay request plays only when the service is
     * preparing, or is paused on a different playlist; otherwise it is dropped. For example, with
     * autoPlayTrack 2 and the service paused on another playlist, track 2 starts and autoPlayTrack
     * returns to -1.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio101088));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Restore scroll position
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * A preferences file under this fixed name, so the stored shuffle and repeat modes are seen by
     * any code that opens the same name.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev130378.app204275.AudioActivity", 0);
    }

    /**
     * A stored PLAYLIST_MODE name wins, and valueOf throws IllegalArgumentException if that text
     * names no ShuffleMode. Without a stored name, the local playlist's mode is used, then the
     * service's, then SEQUENTIAL. On a first run with no playlist and no service the result is
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getAudioPreferences().contains("PLAYLIST_MODE") ? Playlist.ShuffleMode.valueOf(getAudioPreferences().getString("PLAYLIST_MODE", null)) : null;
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
     * The mode is written to both the local playlist and the service playlist, which may be the
     * same object. It is stored under PLAYLIST_MODE with commit, so playlists built later in
     * refreshPlaylist and in the receiver pick it up through getShuffleMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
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
     * Repeat mode goes to the service through its setter and to the local playlist directly, and
     * is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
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
     * Stores the first fully visible row, writing -1 (no row fully visible, as with an empty list)
     * as 0. It also stores the playlist's player state and current index, all in this activity's
     * own preferences.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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

    // pendingType is the context menu group (1 ringtone, 2 notification, 3 alarm)
    private void requestSetAs(final int type, final int trackIndex) {
        // When storage permission is already granted, the sound is set at once and the request
        // cleared. Otherwise the request stays pending. Either an explanation dialog appears,
        // whose OK (which -1, BUTTON_POSITIVE) asks for the permission, or the permission is
        // requested directly. The type serves as the request code, so onRequestPermissionsResult
        // can tell ringtone, notification and alarm apart. Cancel (-2), backing out or any other
        // button clears the request.
        pendingType = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            switch (type) {
                case 1:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingTrackIndex = -1;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -1:
                                ActivityCompat.requestPermissions(Radio101088.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;
                            case -2:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, a valid index with an item,
     * not a live stream, and a device with telephony for ringtones. Each failure shows its own
     * toast. Only when all pass are the item, the playlist folder and the type sent to
     * SetRingtoneService.
     */
    private void setTrackAs(int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    selectedItem = playlist.getItem(trackIndex);
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                typeLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                boolean phone = hasTelephony();
                if (!phone && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev130378.app204275.SetRingtoneService.AUDIO_ITEM", selectedItem);
                intent.putExtra("com.mivorio.dev130378.app204275.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev130378.app204275.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    typeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE reports none, as
     * on a tablet without a phone radio.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Records the request, then asks the user to open the system screen for modifying settings for
     * this package. OK opens it with request code 50, which onActivityResult handles. Cancel, any
     * other button or backing out clears the request.
     */
    private void requestWriteSettingsThenSetAs(final int type, final int trackIndex) {
        pendingType = type;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -1:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev130378.app204275"));
                        startActivityForResult(intent, 50);
                        break;
                    case -2:
                        pendingType = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Returns false when the cache service is unbound or the name is null or empty. Otherwise the
     * cache service resolves the name to a path, which is checked on disk. Called from the
     * background sync task.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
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
     * Applies the manager's replies. LOADED and EXPANDED both take the manager's current playlist,
     * reset repeat to OFF, reapply the stored shuffle mode, sync it with the service and show it.
     * LOADED also saves it and refreshes the controls, while EXPANDED stops the spinner.
     * NOT_LOADED starts an expansion instead, and ERROR stops the spinner only for
     * ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updatePlayer = false;

            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist localPlaylist;

            if ("com.mivorio.dev130378.app204275.Radio101088.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updatePlayer is decided against the playlist shown before the swap. The service
                // is updated if it has no playlist or its playlist matches that old one, so a
                // service playing another list is left alone.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
                    updatePlayer = true;
                }

                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getShuffleMode();
                localPlaylist = Radio101088_PlaylistManager.getCurrentPlaylist();
                if (localPlaylist != null) {
                    playlist = localPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Check that AudioService has same playlist
                    syncPlaylist(playlist);
                    refreshList();

                    savePlaylist();

                    if (updatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackState();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app204275.Radio101088.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                refreshPlaylist();
            } else if ("com.mivorio.dev130378.app204275.Radio101088.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
                    updatePlayer = true;
                }

                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getShuffleMode();
                localPlaylist = Radio101088_PlaylistManager.getCurrentPlaylist();
                if (localPlaylist != null) {
                    playlist = localPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Check that AudioService has same playlist
                    syncPlaylist(playlist);
                    refreshList();

                    if (updatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.mivorio.dev130378.app204275.Radio101088.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev130378.app204275.Radio101088.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status text that names no
                    // PlaylistStatus.
                    PlaylistStatus s = PlaylistStatus.valueOf(status);
                    switch (s) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this playlist, so another screen's
     * playback does not change these controls. STATE_CHANGED maps its state name to PlayerState,
     * updates title, buttons, blink and seek bar, then redraws the rows so their state marks
     * follow. POSITION_CHANGED moves the seek bar and time. NOW_PLAYING_TEXT_CHANGED and ERROR
     * replace the title line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio101088.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev130378.app204275.broadcast.STATE_CHANGED".equals(action)) {

                String result = intent.getStringExtra("com.mivorio.dev130378.app204275.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app204275.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for an unknown state name and
                // NullPointerException when the extra is missing.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(result);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        updatePlayButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Clear controls
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        // Reset seek bar position (if available)
                        if (seekBar == null) {
                            seekBar = (SeekBar) Radio101088.this.findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared only when it shows something other than the
                        // no_track text. A null title or one showing no_track is left as is.
                        if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackState();
                        updatePlayButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev130378.app204275.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app204275.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app204275.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev130378.app204275.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev130378.app204275.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track text instead. A real text arriving while the
                // player is stopped is replaced by "" when the title currently shows something
                // other than no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlayerState state = audioService.getPlayerState();
                        if (state == AudioService.PlayerState.Stopped) {
                            if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
                                text = "";
                            }
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev130378.app204275.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev130378.app204275.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Registered in onStart and unregistered in onStop, like the other receivers.
     */
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * A loaded cache is first reconciled with the files by the CacheSyncTask, which redraws the
     * rows itself. Any other cache change just redraws them.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.mivorio.dev130378.app204275.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                // The running sync is cancelled before a new one starts. owner is set before
                // execute because doInBackground reads the playlist and services through it.
                if (cacheSyncTask != null) cacheSyncTask.cancel(true);
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.owner = Radio101088.this;
                cacheSyncTask.execute();
            } else if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    // Brings the cache service's item states in line with the playlist and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, since the task reaches the activity only through this
         * field.
         */
        Radio101088 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Reads the owner's fields on the background thread and only changes cache state; the
            // list is redrawn on the main thread in onPostExecute. With a service, each item the
            // cache service reports as downloaded has its flag and state reconciled with files and
            // settings. Among those, queued cacheable non-live items are re-enqueued when
            // auto-download is on, and a stale PLAYING or STREAMING mark on a non-current item
            // becomes STOPPED. The current item gets STREAMING, PLAYING or PAUSED from the
            // service. Without a service, only the download reconciliation runs.
            Playlist ownerPlaylist = owner.playlist;
            AudioService audioService = owner.audioService;
            boolean changed = false;
            if (ownerPlaylist != null && owner.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isOfflineCacheEnabled();
                boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean isPlayingThisPlaylist = ownerPlaylist.matches(audioService.getPlaylist());
                    AudioItem currentItem = isPlayingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int listSize = ownerPlaylist.size();
                    // The loop checks isCancelled on each step, so a newer sync or onStop ends it
                    // between items.
                    for (int i = 0; i < listSize && !isCancelled(); i++) {
                        AudioItem item = ownerPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameTrackAs(currentItem);
                            if (owner.audioCacheService.isDownloaded(uri)) {
                                CacheItem downloadItem = owner.audioCacheService.getItem(uri);
                                // A set download flag survives only while the offline cache is
                                // enabled and the file exists. A DOWNLOADED state without the flag
                                // gains it when both hold, and otherwise falls back to NONE. For
                                // example, a DOWNLOADED item whose file was removed becomes NONE.
                                if (downloadItem.downloadFlag) {
                                    if (!(cacheEnabled && owner.cachedFileExists(downloadItem.fileName))) {
                                        owner.audioCacheService.setDownloadFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (downloadItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && owner.cachedFileExists(downloadItem.fileName)) {
                                        owner.audioCacheService.setDownloadFlag(uri, true);
                                    } else {
                                        owner.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState itemState = downloadItem.state;
                                if (queueEnabled && itemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        owner.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((itemState == CacheItem.CacheState.PLAYING
                                        || itemState == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingThisPlaylist || !isCurrentItem)) {
                                    owner.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // For example, the current item becomes STREAMING while the service
                            // plays it as a stream. If the service is neither playing nor paused,
                            // the item is skipped and its mark stays unchanged.
                            if (isPlayingThisPlaylist && isCurrentItem) {
                                CacheItem.CacheState itemState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        itemState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        itemState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    itemState = CacheItem.CacheState.PAUSED;
                                }
                                owner.audioCacheService.setItemState(uri, itemState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int listSize = ownerPlaylist.size();
                    for (int i = 0; i < listSize && !isCancelled(); i++) {
                        AudioItem item = ownerPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.audioCacheService.isDownloaded(uri)) {
                                CacheItem downloadItem = owner.audioCacheService.getItem(uri);
                                if (downloadItem.downloadFlag) {
                                    if (cacheEnabled && owner.cachedFileExists(downloadItem.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setDownloadFlag(uri, false);
                                } else {
                                    if (downloadItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && owner.cachedFileExists(downloadItem.fileName)) {
                                        owner.audioCacheService.setDownloadFlag(uri, true);
                                    } else {
                                        owner.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.audioCacheService;
            }
            // The result tells onPostExecute whether any cache state changed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object success) {
            // Refresh list (if changed)
            Boolean changedFlag = (Boolean) success;
            // Redraws only when something changed and the task was not cancelled.
            if (!isCancelled() && changedFlag && owner.recyclerView != null) {
                RecyclerView.Adapter listAdapter = owner.recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which value (-1 positive, -2
     * negative). Backing out goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * When the menu is not built yet, refreshItem is null and the request is only recorded in
     * progressStarted, which onCreateOptionsMenu honours later. Otherwise the refresh item's
     * action view is expanded at once.
     */
    private void showRefreshSpinner() {
        boolean handlingLater = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            handlingLater = false;
        }
        progressStarted = handlingLater;
    }

    /**
     * Collapsing also clears any spinner request still waiting for the menu.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressStarted = false;
    }

    /**
     * Brings a freshly loaded or expanded playlist in line with the service before the service is
     * handed it. A service playlist that fails matches is left untouched, and this method
     * returns without calling setPlaylist. When the service has no playlist at all, it simply
     * receives this one.
     */
    private void syncPlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                if (servicePlaylist != playlist) {
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }
                    // Are we on the track that's playing in the service?
                    int currentIndex = servicePlaylist.currentIndex();
                    // If the service's index does not point at the item it is actually playing,
                    // that item is searched for in the new playlist, first with indexOf and then
                    // with indexOfUri. For instance, a track that the reload moved from index 3 to
                    // 5 is found at 5. An index that is still -1 or out of range leaves the new
                    // playlist's index alone.
                    if (currentIndex == -1 ||
                            !AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentIndex = playlist.indexOf(audioItem);
                            if (currentIndex == -1) {
                                currentIndex = playlist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(currentIndex)) {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }
                // The player state is copied, so the list shows the service's state even when the
                // two playlists are separate objects.
                playlist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * The SAVE intent carries only the file name. The playlist itself reaches the manager through
     * setCurrentPlaylist, called just before the intent is sent.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent("com.mivorio.dev130378.app204275.Radio101088.PlaylistManager.action.SAVE", null,
                this, Radio101088_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.FILENAME", "Radio101088_playlist.json");
        Radio101088_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * Most updates on this screen depend on this check: the service is bound and its playlist
     * matches the one shown here.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Acts only when the service plays this playlist. The title is reloaded only when
     * trackTitleView is null (after playTrack or onStop), so a title set by broadcasts is not
     * overwritten on every call. A playing service also starts the one-second progress ticks.
     */
    private void updatePlaybackState() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getCurrentTitle());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * visible means "playing": pause is shown and play hidden. When the service is on another
     * playlist, play is shown regardless of the argument.
     */
    private void updatePlayButtons(boolean visible) {
        visible = visible && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stats that are null or the same object as ListenerStats.empty() count as none, leaving only
     * the item title and an empty stats text. Otherwise the stats text has five lines: online or
     * offline, current and unique listeners, peak, maximum and bitrate. Artist, album and year are
     * cleared in both cases.
     */
    private void setTrackInfo(AudioItem item, ListenerStats stats) {
        String shoutcast;
        if (stats != null && stats != ListenerStats.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // With a stream title of "Jazz" and the title "Name", the title becomes "Name",
            // two line separators, then "Jazz". On Android the separator is "\n".
            trackInfoTitle = stats.getStreamTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + stats.getStreamTitle() : item.title;
            shoutcast = getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                    + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + lineSeparator
                    + getString(R.string.metadata_peak_listeners, stats.peakListeners) + lineSeparator
                    + getString(R.string.metadata_max_listeners, stats.maxListeners) + lineSeparator
                    + getString(R.string.metadata_bitrate, stats.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Can be called from task callbacks, so the dialog work is posted to the main-thread handler.
     * Inside, the progress dialog is removed before the info is filled and dialog 2 is shown. The
     * scroll is reset so a new track starts at the top.
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Before API 23 there is no separate grant for writing system settings, so writing counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Returns false for a null uri or for the uri stored in lastBadHtml. After a stream's page has
     * failed, its uri returns false while any other uri returns true.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }
}
