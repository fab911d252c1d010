/*
 * Shows a radio playlist in a RecyclerView and controls playback of it through AudioService,
 * offline copies through AudioCacheService, and the stored playlist through
 * Radio234281_PlaylistManager. Requests go out as started-service intents, and results come back
 * as local broadcasts to the inner receivers. onCreate either asks the manager to load the saved
 * list (when the resource arrays are expandable) or builds the list straight from resource arrays.
 * onStart binds both services and registers four receivers, and onStop undoes each of these after
 * saving the playlist. The fields audioService, playlist and the cached views are shared by the
 * service callbacks, the receivers and the menu handlers, so most steps first check for null and
 * for whether the service's playlist matches this screen's.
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio234281 extends MivorioActivity
    implements View.OnClickListener, AudioListAdapter.TrackClickListener,
        AudioListAdapter.TrackMenuListener {

    /**
     * Playlist file name handed to the playlist manager by loadPlaylist, savePlaylist and
     * expandPlaylist, and to createLoadIntent for the reload intent that rides along with a
     * download-then-play request.
     */
    private static final String PLAYLIST_FILE_NAME = "Radio234281_playlist.json";
    /**
     * Key set on every Playlist.Builder this screen creates, both in onCreate's resource branch
     * and in expandPlaylist.
     */
    private static final String PLAYLIST_KEY = "Radio234281/radio_playlist_204275_130378_234281";
    /**
     * One day, 24 × 60 × 60 × 1000 = 86,400,000 ms. This is the maximum playlist age sent with
     * load requests, except that onCreate sends 0 when a track-info dialog was showing or being
     * fetched before a restart.
     */
    private static final long ONE_DAY_MILLISECS = 86400000L;

    /**
     * Intent extra holding a track index to start once the service is bound. onCreate copies it
     * into autoPlayTrack, where -1 means no auto play.
     */
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    /**
     * Used as a key in the activity's private preferences, not as an intent extra.
     * savePlaybackState writes the first fully visible row under it, and refreshPlaylistAdapter
     * scrolls back to it.
     */
    private static final String EXTRA_LIST_INDEX = "listIndex";

    /**
     * Context-menu group ids. onContextItemSelected switches on the group and reads the track
     * position from the item id, so each value must stay distinct. onTrackMenu itself adds only
     * groups 1, 2, 3, 4 and 6.
     */
    private static final int TRACK_CTX_MENU_SET_RINGTONE_GROUP = 1;
    private static final int TRACK_CTX_MENU_SET_NOTIFICATION_GROUP = 2;
    private static final int TRACK_CTX_MENU_SET_ALARM_GROUP = 3;
    private static final int TRACK_CTX_MENU_SHARE_GROUP = 4;
    private static final int TRACK_CTX_MENU_PAUSE_GROUP = 16;
    private static final int TRACK_CTX_MENU_STOP_GROUP = 17;
    private static final int TRACK_CTX_MENU_RESET_PROGRESS_GROUP = 18;
    private static final int TRACK_CTX_MENU_PLAY_GROUP = 14;
    private static final int TRACK_CTX_MENU_CACHE_PLAY_GROUP = 15;
    private static final int TRACK_CTX_MENU_TRACK_INFO_GROUP = 6;
    private static final int TRACK_CTX_MENU_DOWNLOAD_GROUP = 11;
    private static final int TRACK_CTX_MENU_CANCEL_DOWNLOAD_GROUP = 13;
    private static final int TRACK_CTX_MENU_CACHE_DELETE_GROUP = 19;
    private static final int TRACK_CTX_MENU_QUEUE_DOWNLOAD_GROUP = 12;

    /**
     * Managed-dialog ids passed to showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int PROGRESS_DIALOG_ID = 3;

    /**
     * The first three codes serve both as runtime-permission request codes and as the selector for
     * the tone type in checkPermissionAndSetTone and onRequestPermissionsResult. Code 50
     * identifies the return from the system write-settings screen in onActivityResult.
     */
    private static final int REQUEST_CODE_SET_RINGTONE = 1;
    private static final int REQUEST_CODE_SET_NOTIFICATION = 2;
    private static final int REQUEST_CODE_SET_ALARM = 3;
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;


    private static boolean tracksEnabled = true;
    /**
     * Static, so one checker serves every instance of this screen. isParentReachable asks it with
     * the tag "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Assigned in onCreate. The service callback, the receivers, playTrack and the click handlers
     * reach the AudioListAdapter through it.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio234281_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * -1 means not yet read. onCreate fills it once from AppTheme, and the share paths pass it to
     * AppTheme.getAppName.
     */
    int defaultAccentColor = -1;
    /**
     * pendingRequestCode and pendingToneType carry a tone request across the write-settings screen
     * and the storage-permission prompt, with -1 meaning nothing pending. pendingToneType actually
     * holds the track position, because checkPermissionAndSetTone and
     * requestWriteSettingsPermission store their track argument in it.
     */
    private int pendingRequestCode = -1;
    private int pendingToneType = -1;
    /**
     * ARGB white with alpha 0xDF until applyColorTheme replaces it with the toolbar theme's text
     * color or a supplied color.
     */
    private int iconColor = 0xDFFFFFFF;
    private int iconTintColor = 0xDFFFFFFF;
    /**
     * Inflated once by onCreateDialog for the info dialog. onPrepareDialog fills its fields, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * These info-dialog values are kept in fields so that onSaveInstanceState can store them and
     * onCreate can restore them. The dialog then reappears with the same content and scroll offset
     * after a restart.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. A non-null value restored in onCreate counts as a
     * fetch in progress, and onPrepareDialog for PROGRESS_DIALOG_ID reads it to decide what to
     * fetch.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch. It is cancelled and cleared when the progress dialog is cancelled
     * and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose stats request returned no page. isNewHtml compares against
     * it so that stream is not fetched again until a fetch succeeds or another uri fails.
     */
    volatile String lastBadHtml;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * serviceBindRequested is set before bindService returns, so a second onStart before the
     * connection arrives does not bind twice. onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Holds the refresh action only while refreshPending keeps it in the menu. updateRefreshItem
     * and hideRefreshProgress expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh started before the options menu existed. onCreateOptionsMenu then shows
     * the progress as soon as the item is created. It is saved across restarts.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu. It is set true whenever the
     * playlist comes from the expandable manager path.
     */
    private boolean refreshPending;
    /**
     * These flags gate both the context-menu entries added in onTrackMenu and the matching
     * handlers in onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    /**
     * When false, onCreateOptionsMenu removes the toolbar share item.
     */
    private boolean shareVisible = false;
    /**
     * Flipped on every blink tick, so the time view alternates between hidden and shown.
     */
    private boolean blinkVisible = false;
    /**
     * True while the info dialog should be on screen. It is saved across restarts and cleared by
     * the dialog's OK button or by cancelling it.
     */
    boolean showingTrackInfo;
    private boolean retainingInstance;
    /**
     * True when the track arrays allow the manager to expand the playlist. This flag enables
     * saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once the service is bound and the list is in place, and the
     * flag is then cleared.
     */
    private boolean playFirstPending;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private Playlist playlist;
    private CacheSyncTask cacheTask;
    /**
     * Read from PodcastPreferences in every onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    private AudioService audioService;
    private ServiceSession cacheSession;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * A single toast reused by showToast, so repeated taps replace the text instead of stacking
     * messages.
     */
    private Toast toast = null;
    private int swatchColor;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Created with the activity on the main thread. Task callbacks post their dialog work through
     * it, so that work runs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * -1 means none. It is consumed either by the service connection or by refreshPlaylistAdapter,
     * whichever runs first with both a playlist and a bound service.
     */
    private int autoPlayTrack = -1;
    private int displayRotation = -1;
    /**
     * Connection to AudioService. On connect it reconciles this screen's playlist with the
     * service's and starts any pending auto play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder serviceBinder = (ServiceBinder) iBinder;
            audioService = (AudioService) serviceBinder.serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            // A paused service means the time text must stay steady, so the blink started by a
            // playing or stopped state is halted.
            if (audioService != null && isPlaybackActive()) {
                if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    if (blinkTimer != null) blinkTimer.stop();
                }
            }
            // Three cases follow. A service with no list gets this screen's list without auto
            // start. A service whose list matches ours replaces our object, so both share one list
            // and the adapter shows the service's state. A service playing some other non-empty
            // list is left alone.
            if (playlist != null) {
                AudioService ars = audioService;
                if (ars != null) {
                    Playlist arsList = ars.getPlaylist();
                    if (arsList == null || arsList.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                    } else if (playlist.matches(arsList)) {
                        playlist = arsList;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            AudioListAdapter audioListAdapter = (AudioListAdapter) adapter;
                            audioListAdapter.setPlaylist(arsList);
                        }
                    }
                    // An auto-play index from the launch intent wins over playFirstPending, and
                    // both are cleared after one play so the track does not restart on a later
                    // connection.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        playFirstPending = false;
                    } else if (playFirstPending) {
                        playTrack(0);
                        playFirstPending = false;
                    }
                }
            }
        }

        // Only the flag is cleared here. audioService keeps its last reference until onDestroy
        // nulls it.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService. On connect it points the cache at the shared file name and
     * then passes this screen's own cache file name to mergeAndDelete, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder serviceBinder = (ServiceBinder) iBinder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio234281_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheSession = null;
        }
    };
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private String statusText;
    /**
     * Each tick shows the time view if blinkVisible is true and hides it otherwise, then flips the
     * flag. Starting from false, the first tick hides the view, the second shows it, and so on.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Reads the service position into the seek bar and time text, then reposts itself after 1000
     * ms only while the service is still playing, so the loop ends by itself on pause or stop. A
     * position of -1 is shown as "0:00".
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            AudioService as = audioService;
            if (as != null) {
                if (seekBar != null) {
                    int position = as.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The repost goes on the same view that onStop clears callbacks from, so the
                    // loop cannot outlive the visible screen.
                    if (as.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                } else {
                    int position = as.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (as.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Marks a configuration-change restart in progress. onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the controls and list, restores dialog and refresh state from the bundle, then either
     * asks the manager for the saved playlist or builds the playlist from resources. Playback
     * wiring waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio234281_activity_title);
        // The stub is filled with radio_controls. NO_ID keeps the inflated root's own id, so the
        // later lookups of the play, pause and stop buttons find views inside that layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null) stub.setVisibility(View.GONE);
        }
        // The buttons exist only after the stub is inflated, so each is looked up here and
        // registered with this activity as its click listener.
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
        // Fixed size is safe here because rows change only through adapter notifications, not
        // through the list's own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultAccentColor == -1) {
            defaultAccentColor = AppTheme.getAccentColor(this);
        }

        // started becomes true when the restored bundle shows an info dialog or an unfinished
        // fetch. It forces a 0 ms maximum age on the reload below.
        boolean started = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            started = showingTrackInfo;
            // The bundle keys must match those written in onSaveInstanceState, including the
            // spelling "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                started = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restored status text goes straight back into the title line before any service
            // broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // The notification flag is read but not kept. Only the auto-play index affects this
            // screen.
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        playFirstPending = false;
        // If the manager is already loading or expanding, for example after a restart, no new
        // request is sent. Its broadcast will deliver the list to PlaylistManagerReceiver.
        if (!Radio234281_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio234281_track_types,
                    R.array.Radio234281_track_files);
            if (playlistExpandable) {
                // Example: with an info dialog restored, the age is 0 ms. On a normal start it is
                // 86,400,000 ms. refreshPending keeps the refresh item in the menu.
                long maxAgeMillis = showingTrackInfo || started ? 0L : ONE_DAY_MILLISECS;
                refreshPending = true;
                loadPlaylist(maxAgeMillis);
            } else {
                // Non-expandable arrays are turned into the playlist directly, with the saved
                // shuffle mode, repeat OFF and this class as owner. No manager round trip is
                // needed.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.playlistKey = PLAYLIST_KEY;
                Playlist.Builder resourceBuilder = builder.setExpansionFromResources(this,
                        R.array.Radio234281_track_files,
                        R.array.Radio234281_track_titles, R.array.Radio234281_track_descriptions,
                        R.array.Radio234281_track_types);
                resourceBuilder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClass = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start while the manager is busy, both flags are recomputed from the
            // arrays. For example, expandable arrays give refreshPending = playlistExpandable =
            // true. On a restore, the saved flags are kept.
            if (savedInstanceState == null) {
                refreshPending = playlistExpandable = Playlist.isExpandable(this, R.array.Radio234281_track_types,
                        R.array.Radio234281_track_files);
            }
            // An expansion already running shows its progress, or defers it until the menu exists.
            if (Radio234281_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 tells applyColorTheme to take its color from the toolbar theme.
        applyColorTheme(-1);
    }

    /**
     * Sets iconColor either from the given color or, for -1, from the toolbar theme's text color,
     * then tints the control icons and colors the text views. A theme without the toolbar_theme
     * attribute leaves iconColor unchanged. Because -1 is the int form of 0xFFFFFFFF, a passed
     * opaque white is treated as "use the theme".
     */
    private void applyColorTheme(int color) {
        if (color == -1) {
            int id = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (id != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, id));
                iconColor = color;
            }
        } else {
            iconColor = color;
        }
        // iconTintColor starts as iconColor and is replaced by the theme's tint color when the
        // attribute resolves.
        iconTintColor = iconColor;
        int id = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (id != 0) {
            iconTintColor = ThemeUtils.getTintColor(ThemeUtils.createThemedContext(this, id), iconColor);
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(iconColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(iconColor);
        }
        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Managed dialogs are created once and reused, and onPrepareDialog refreshes them on each
     * show. removeDialog on the progress dialog forces a fresh one, and with it a fresh fetch, the
     * next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG_ID: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent and kept in trackInfoView, so onPrepareDialog and
                // onSaveInstanceState can reach its fields.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK or cancel stops a saved state from
                                // reopening the dialog after a restart.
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
            }

            case PROGRESS_DIALOG_ID: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the spinner stops the fetch and clears the pending item, so a restart
                // does not start the fetch again.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(PROGRESS_DIALOG_ID);
                        }
                    }
                });
                return dialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Writes the dialog, fetch and refresh state read back in onCreate. The info scroll offset is
     * stored only while the info dialog is showing and its scroll view exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", refreshPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * The info dialog is refilled from the trackInfo fields on every show. Showing the progress
     * dialog is what starts the info fetch for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {

            case TRACK_INFO_DIALOG_ID:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or missing title falls back to the track_has_no_title text.
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // The same pattern repeats for each field. A non-empty value shows its
                    // heading, line and text, and an empty or null value hides all three.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog has laid out its
                            // new text. Otherwise scrollTo would clamp against the old content
                            // height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }
                break;

            case PROGRESS_DIALOG_ID: {
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // Live streams get listener stats, fetched only when isNewHtml says this uri
                    // is not the last one to fail. Other tracks get tag info.
                    if (item.type.isLive()) {
                        if (isNewHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            StreamInfoTask.Callback doneCallback =
                                    new StreamInfoTask.Callback() {
                                @Override
                                public void onPreExecute() {
                                }

                                @Override
                                public void onStatsParsed(ListenerStats stats) {
                                    lastBadHtml = null;
                                    showTrackInfoDialog(item, stats);
                                }

                                @Override
                                public void onError(String html, int code) {
                                    // A null body records the uri as failed so the next request
                                    // for it skips the fetch; a page that came clears the record.
                                    if (html == null) {
                                        lastBadHtml = item.uri;
                                        ListenerStats stats = ListenerStats.empty();
                                        showTrackInfoDialog(item, stats);
                                    } else {
                                        lastBadHtml = null;
                                        ListenerStats stats = ListenerStats.empty();
                                        showTrackInfoDialog(item, stats);
                                    }
                                }
                            };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(doneCallback);
                            trackInfoTask = streamInfoTask;
                            String uri = item.uri;
                            streamInfoTask.execute(new String[]{uri});
                        } else {
                            // The uri failed last time, or is null, so the dialog opens at once
                            // with empty stats and no network request is made.
                            ListenerStats stats = ListenerStats.empty();
                            showTrackInfoDialog(item, stats);
                        }
                    } else {
                        // Non-live items have their tags read. The callback posts to the handler
                        // because the dialog and field updates must run on the main thread.
                        pendingTrackInfoItem = item;
                        TrackInfoTask.Callback tagsCallback = new TrackInfoTask.Callback() {
                            @Override
                            public void onPreExecute() {
                            }

                            @Override
                            public void onInfoParsed(final String title, final String album,
                                                     final String artist, final String year, final String description) {
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(PROGRESS_DIALOG_ID);
                                            // The tag title wins if it is non-empty, otherwise the
                                            // playlist title is used. The description always comes
                                            // from the playlist item, and the stats text is
                                            // cleared.
                                            trackInfoTitle = title != null && title.length() > 0
                                                    ? title : item.title;
                                            trackInfoShoutcast = "";
                                            trackInfoArtist = artist;
                                            trackInfoAlbum = album;
                                            trackInfoYear = year;
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(TRACK_INFO_DIALOG_ID);
                                        }
                                    });
                                }
                            }
                        };
                        // Bundled assets are opened from the playlist folder. For example, folder
                        // "music" and uri "a.mp3" give "music/a.mp3", while a null or empty folder
                        // gives "a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(tagsCallback);
                            trackInfoTask = assetTask;
                            try {
                                String fileName = item.uri;
                                String folder = playlist.folder;
                                String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfoDialog(item, ListenerStats.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any other item has its uri fetched by HtmlFetchTask, with the same
                            // callback.
                            HtmlFetchTask uriTask = new HtmlFetchTask(tagsCallback);
                            trackInfoTask = uriTask;
                            uriTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Nothing to fetch, so the spinner is removed. The removal is posted because
                    // this runs while the dialog is being shown.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(PROGRESS_DIALOG_ID);
                            }
                        });
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Binds AudioService and AudioCacheService and registers the four local receivers. Each step
     * is skipped if it is still active, and onStop reverses each one.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Refreshed each time the screen starts.
        playerType = PodcastPreferences.getPlaybackMode(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev130378.app204275.audio.action.START",
                    null, this, AudioService.class);
            // The same player type value 3 is written to audioService.playerType wherever this
            // screen hands the service a playlist.
            startIntent.putExtra("com.mivorio.dev130378.app204275.extra.PLAYER_TYPE", 3);
            bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // Started as well as bound, so downloads still finish into the cache after this screen unbinds.
            Intent ci = new Intent("com.mivorio.dev130378.app204275.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(ci);
            // cacheBound takes the bindService result, so a failed bind is retried on the next
            // onStart.
            cacheBound = bindService(ci, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null. onStop unregisters it and nulls
        // the field, so every start registers exactly one of each.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app204275.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app204275.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app204275.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app204275.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app204275.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app204275.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app204275.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev130378.app204275.Radio234281.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app204275.Radio234281.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app204275.Radio234281.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app204275.Radio234281.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app204275.Radio234281.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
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
        // Brings the controls up to date if the service is already connected and playing this
        // list.
        updatePlaybackUi();
    }

    /**
     * Saves the playlist, cancels the cache sync, unbinds both services, unregisters all receivers
     * and stops the position loop. The cached view references are dropped so they are looked up
     * again on return.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // A running save or expansion is left to finish. The expand request itself asks the
        // manager to save afterwards.
        if (playlistExpandable && !Radio234281_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        CacheSyncTask task = cacheTask;
        if (task != null) {
            task.cancel(true);
            cacheTask = null;
        }
        // Unbinds even if only a request is outstanding, so a connection that arrives after stop
        // is not left bound.
        if (serviceBound || serviceBindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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
        // The loop may be posted on either view, so both are cleared.
        if (seekBar != null) seekBar.removeCallbacks(positionUpdater);
        if (currentTimeView != null) currentTimeView.removeCallbacks(positionUpdater);
        // A null trackTitleView makes updatePlaybackUi copy the service's current title again on
        // the next start.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * Saves scroll position, player state and current index on every pause, so
     * refreshPlaylistAdapter can restore the scroll later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Cancels any info fetch and the blink before dropping the service reference.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        if (blinkTimer != null) blinkTimer.stop();
        audioService = null;
        super.onDestroy();
    }

    /**
     * The share item is kept only when shareVisible is true, and the refresh item only while
     * refreshPending is true. A refresh that began before the menu existed gets its progress shown
     * here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareVisible) {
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
        if (refreshPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                updateRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the refresh, share, stop, shuffle and repeat items. Anything not marked handled goes
     * to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        switch (id) {

            // Saves the scroll position before asking the manager to rebuild the list.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Always answers with the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent;
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // The shuffle cases leave handled false, so after the mode is set the item is also
            // passed to the base class.
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(mode, null);
                break;

            case R.id.shuffle_mode_on:
                mode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(mode, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            // Builds share text from the service when it has a track: listening_to with the title,
            // then the uri if the item is cacheable. Otherwise it uses buildNowPlaying on this
            // list's current item. For example, title "Song" and cacheable uri "a.mp3" give
            // listening_to("Song") + " a.mp3".
            case R.id.share:
                String nowPlaying = "";
                AudioService as = audioService;
                if (as != null && as.hasTrack()) {
                    String title = as.getCurrentTitle();
                    // A title equal to the no_track text is treated as no title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = as.getCurrentItem();
                    if (item2 != null && item2.isCacheable()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += item2.uri;
                    }
                } else {
                    Playlist list = playlist;
                    if (list != null && list.currentIndex() != -1) {
                        AudioItem item2 = playlist.getCurrent();
                        nowPlaying = buildNowPlaying(item2);
                    }
                }
                // When nothing could be described, the text from AppTheme.getAppName is shared
                // instead.
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppTheme.getAppName(this, defaultAccentColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
                handled = true;
                break;
        }
        // Returns the base class's answer for items not handled here.
        if (!handled) {
            boolean menuItemSelected = super.onOptionsItemSelected(item);
            if (menuItemSelected) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * After the system write-settings screen, the pending tone request is retried if writing is
     * now allowed, and dropped if it is not.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingToneType != -1) {
                    checkPermissionAndSetTone(pendingRequestCode, pendingToneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingToneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reconciles the cache records of every playlist item with the files on disk and with the
     * service's playback state, off the main thread. It returns a Boolean telling onPostExecute
     * whether the rows must be redrawn.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute. The receiver sets it right after construction.
         */
        Radio234281 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist list = activity.playlist;
            AudioCacheService cache = activity.audioCacheService;
            boolean needUpdate = false;
            // Nothing to check without both a playlist and a bound cache service, and in that case
            // the result is false.
            if (list != null && cache != null) {
                boolean cachingOn = CacheSettings.isOfflineCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                AudioService as = activity.audioService;
                if (as != null) {
                    // matches tells whether the service is playing this list. If not, asItem is
                    // the empty item, so no row counts as the current track.
                    boolean matches = list.matches(as.getPlaylist());
                    AudioItem asItem = matches ? as.getCurrentItem() : AudioItem.empty();
                    int size = list.size();
                    needUpdate = false;
                    for (int i = 0; i < size; i++) {
                        // Checked on every item, so a newer LOADED broadcast or onStop can stop
                        // the loop early.
                        if (isCancelled()) break;
                        AudioItem item = list.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean sameAsCurrent = item.isSameTrackAs(asItem);
                            if (cache.isDownloaded(uri)) {
                                CacheItem cacheItem = cache.getItem(uri);
                                // A record flagged downloaded loses its flag when caching is off,
                                // its path is empty, or its file is gone.
                                if (cacheItem.downloadFlag) {
                                    boolean found = cachingOn && cache != null
                                            && cacheItem.filePath != null && cacheItem.filePath.length() > 0
                                            && new File(cache.getFilePath(
                                            cacheItem.filePath)).exists();
                                    if (found == false) {
                                        cache.setDownloadFlag(uri, false);
                                        needUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean found = cachingOn && cache != null
                                            && cacheItem.filePath != null && cacheItem.filePath.length() > 0
                                            && new File(cache.getFilePath(
                                            cacheItem.filePath)).exists();
                                    if (found == true) {
                                        cache.setDownloadFlag(uri, true);
                                    } else {
                                        cache.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    needUpdate = true;
                                }
                                // With auto download on, QUEUED items that are cacheable and not
                                // live are enqueued again. Records still marked PLAYING or
                                // STREAMING become STOPPED unless they are the service's current
                                // track in this list.
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        cache.enqueueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!matches || !sameAsCurrent)) {
                                    cache.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    needUpdate = true;
                                }
                            }
                            // The service's current track in this list is marked STREAMING,
                            // PLAYING or PAUSED to match the service. A stopped service leaves the
                            // state alone.
                            if (matches && sameAsCurrent) {
                                if (as.isPlaying()) {
                                    if (as.isStreaming()) {
                                        cache.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cache.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    needUpdate = true;
                                } else if (as.isPaused()) {
                                    cache.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound AudioService, only the file checks run and no playback
                    // states change.
                    int size = list.size();
                    needUpdate = false;
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) break;
                        AudioItem item = list.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cache.isDownloaded(uri)) {
                                CacheItem cacheItem = cache.getItem(uri);
                                if (cacheItem.downloadFlag) {
                                    boolean found = cachingOn && cache != null
                                            && cacheItem.filePath != null && cacheItem.filePath.length() > 0
                                            && new File(cache.getFilePath(
                                            cacheItem.filePath)).exists();
                                    if (found == false) {
                                        cache.setDownloadFlag(uri, false);
                                        needUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean found = cachingOn && cache != null
                                            && cacheItem.filePath != null && cacheItem.filePath.length() > 0
                                            && new File(cache.getFilePath(
                                            cacheItem.filePath)).exists();
                                    if (found == true) {
                                        cache.setDownloadFlag(uri, true);
                                    } else {
                                        cache.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                }
            } else if (list != null) {
                AudioCacheService acs = cache;
            }
            // The Boolean is wrapped for the raw AsyncTask and cast back in onPostExecute.
            return new Boolean(needUpdate);
        }

        /**
         * Runs on the main thread. A task cancelled after its background work finished does not
         * redraw.
         */
        @Override
        protected final void onPostExecute(Object o) {
            Boolean needUpdate = (Boolean) o;
            if (!isCancelled() && needUpdate) {
                RecyclerView rv = activity.recyclerView;
                if (rv != null) {
                    RecyclerView.Adapter ady = activity.recyclerView.getAdapter();
                    if (ady != null) {
                        ady.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }
    /**
     * Registered in onStart for the SetRingtoneService result and error actions, and unregistered
     * in onStop.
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
     * Installs playlists delivered by the manager. A missing saved file triggers an expansion, and
     * an expansion error ends the progress display.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean serviceMatches;
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app204275.Radio234281.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before playlist is replaced: true when the service has no list or its
                // list matches the one this screen showed until now.
                serviceMatches = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The manager's list is given repeat OFF and the stored shuffle mode before anyone
                // sees it.
                Playlist newList = Radio234281_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    newList.repeatMode = repeatMode;
                    newList.shuffleMode = shuffleMode;
                    // Called before playlist is reassigned, because setPlaylistAndMatch compares
                    // the service's list with the old playlist.
                    setPlaylistAndMatch(newList);
                    playlist = newList;
                    refreshPlaylistAdapter();
                    // The loaded list is handed back to the manager for saving.
                    savePlaylist();
                    if (serviceMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // Only after the list is in place can the controls reflect a service that is
                    // playing it.
                    updatePlaybackUi();
                    if (audioService != null && isPlaybackActive()) {
                        if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                            if (blinkTimer != null) blinkTimer.stop();
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app204275.Radio234281.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved list, for example one older than the maximum age, so the list is
                // rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app204275.Radio234281.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as a load, but no save here, because the expand request asked the
                // manager to save afterwards. The refresh progress ends at the end.
                serviceMatches = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newList = Radio234281_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    newList.repeatMode = repeatMode;
                    newList.shuffleMode = shuffleMode;
                    setPlaylistAndMatch(newList);
                    playlist = newList;
                    refreshPlaylistAdapter();
                    if (serviceMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            } else if ("com.mivorio.dev130378.app204275.Radio234281.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            } else if ("com.mivorio.dev130378.app204275.Radio234281.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status must name a PlaylistStatus constant, since Enum.valueOf throws for an
                // unknown name. Only an expansion error changes the screen, by ending the refresh
                // progress.
                String status = intent.getStringExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus pls = PlaylistStatus.valueOf(status);
                    switch (pls) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }
    /**
     * Applies AudioService state, position, title and error broadcasts to the controls. Every
     * broadcast is ignored unless the service is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaybackActive()) return;
            if ("com.mivorio.dev130378.app204275.broadcast.STATE_CHANGED".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev130378.app204275.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app204275.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlayerState constant, since Enum.valueOf throws for
                // a missing or unknown name.
                AudioService.PlayerState status = AudioService.PlayerState.valueOf(statusString);
                switch (status) {
                    // Stopped resets the seek bar and time to zero, shows the play button, blinks
                    // the time, and clears a title other than no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing refreshes the controls from the service, shows pause and starts the
                    // blink.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Preparing shows the incoming title and resets the time to "0:00" while the
                    // track loads.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Paused shows play and stops the blink. Whatever visibility the last tick
                    // left stays.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) blinkTimer.stop();
                        break;
                }
                // Rows are redrawn after any state change so the playing marker follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev130378.app204275.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0. Without a seek bar, only the time text
                // changes.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app204275.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app204275.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev130378.app204275.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty title shows the no_track text. A non-empty title arriving while the
                // service is stopped and the line shows something other than no_track is blanked
                // instead.
                String title = intent.getStringExtra("com.mivorio.dev130378.app204275.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlayerState state = audioService.getPlayerState();
                        if (state == AudioService.PlayerState.Stopped &&
                                statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);
            } else if ("com.mivorio.dev130378.app204275.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev130378.app204275.broadcast.ERROR".equals(action)) {
                // Errors replace the title line. A broadcast without a message changes nothing.
                String error = intent.getStringExtra("com.mivorio.dev130378.app204275.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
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
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any earlier sync is cancelled first, so only the newest task can redraw the rows.
            if ("com.mivorio.dev130378.app204275.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                if (cacheTask != null) cacheTask.cancel(true);
                cacheTask = new CacheSyncTask();
                cacheTask.activity = Radio234281.this;
                cacheTask.execute();
            } else if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Handles the control buttons. Play, pause and stop go to the service. Previous and next go to
     * the service while it plays this list, and otherwise only move the local selection. The
     * indicators cycle the shuffle and repeat modes.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;
        int id = view.getId();
        Intent intent;
        // The service is given this playlist before the play intent, and the intent carries the
        // list's current index. A null playlist sends index 0.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                int pos = playlist != null ? playlist.currentIndex() : 0;
                intent.putExtra("com.mivorio.dev130378.app204275.extra.TRACK_INDEX", pos);
                intent.putExtra("com.mivorio.dev130378.app204275.extra.PLAYER_TYPE", 3);
                startService(intent);
                buildEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service is not playing this list, the selection moves locally and the rows
            // are redrawn, but no audio starts.
            if (isPlaybackActive()) {
                intent = new Intent(audioService.getPrevAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlaybackActive()) {
                intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
            } else {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. Without a playlist the current mode
            // counts as OFF, so the first tap gives ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Rows report negative positions when nothing valid was clicked, and those are ignored.
     */
    @Override
    public void onTrackClick(int position) {
        if (position < 0) return;
        playTrack(position);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu, using the row position as every item's id so
     * onContextItemSelected can recover it. Invalid positions get no items.
     */
    @Override
    public void onTrackMenu(ContextMenu menu, int pos) {
        if (playlist != null && playlist.isValidIndex(pos)) {
            AudioItem item = playlist.getItem(pos);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_CTX_MENU_TRACK_INFO_GROUP, pos, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A ringtone also needs telephony, as judged by isPhoneAvailable.
            if (ringtoneAllowed && isPhoneAvailable()) {
                menu.add(TRACK_CTX_MENU_SET_RINGTONE_GROUP, pos, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(TRACK_CTX_MENU_SET_NOTIFICATION_GROUP, pos, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(TRACK_CTX_MENU_SET_ALARM_GROUP, pos, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(TRACK_CTX_MENU_SHARE_GROUP, pos, 0,
                        R.string.audio_context_menu_share);
            }
            // Cache actions come from the cache service, only for cacheable non-live items while
            // it is bound. The last argument is true when this row is the track the service is
            // playing from this list.
            if (item != null && item.isCacheable() && !item.type.isLive() && audioCacheService != null) {
                audioCacheService.addMenuItems(menu, pos, item, audioService, isPlaybackActive() && playlist.currentIndex() == pos);
            }
        }
    }

    /**
     * Dispatches on the group id. An item id of -1 or an unknown group goes to the base class. A
     * case that breaks out, for example when its permission flag is off, still returns true at the
     * end.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int pos = item.getItemId();
        if (pos == -1) return super.onContextItemSelected(item);
        int group = item.getGroupId();
        Intent intent;
        boolean handled;
        switch (group) {
            // Both play groups start the same track. The cache service picks the source.
            case TRACK_CTX_MENU_PLAY_GROUP:
            case TRACK_CTX_MENU_CACHE_PLAY_GROUP:
                playTrack(pos);
                buildEventName();
                getActivityTitleForAnalytics();
                break;

            case TRACK_CTX_MENU_SHARE_GROUP:
                if (shareAllowed) {
                    String text = null;
                    if (playlist != null) {
                        AudioItem current = playlist.getItem(pos);
                        if (current != null) {
                            String nowPlaying = buildNowPlaying(current);
                            // Falls back to listening_to with the app name when the item yields no
                            // text.
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to,
                                        AppTheme.getAppName(this, defaultAccentColor));
                            }
                            text = nowPlaying;
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (text != null) {
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        startActivity(sendIntent);
                    }
                    return true;
                }
                break;

            // The tone chain first needs write-settings access and then storage permission.
            // Without write access, the user is sent to the system screen, and onActivityResult
            // resumes the chain.
            case TRACK_CTX_MENU_SET_RINGTONE_GROUP:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetTone(REQUEST_CODE_SET_RINGTONE, pos);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE, pos);
                    }
                    return true;
                }
                break;

            case TRACK_CTX_MENU_SET_NOTIFICATION_GROUP:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetTone(REQUEST_CODE_SET_NOTIFICATION, pos);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION, pos);
                    }
                    return true;
                }
                break;

            case TRACK_CTX_MENU_SET_ALARM_GROUP:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetTone(REQUEST_CODE_SET_ALARM, pos);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM, pos);
                    }
                    return true;
                }
                break;

            // Only records the item and shows the spinner. onPrepareDialog starts the actual
            // fetch.
            case TRACK_CTX_MENU_TRACK_INFO_GROUP:
                if (playlist != null) {
                    AudioItem current = playlist.getItem(pos);
                    if (current != null) {
                        current.type.isLive();
                        pendingTrackInfoItem = current;
                        showDialog(PROGRESS_DIALOG_ID);
                    }
                }
                return true;

            // Pause and stop are sent only when the service is playing this list and the position
            // is playable.
            case TRACK_CTX_MENU_PAUSE_GROUP:
                boolean canControl = audioService != null;
                if (canControl && playlist != null) {
                    canControl = playlist.matches(audioService.getPlaylist()) &&
                            playlist.isPlayable(pos);
                    if (canControl) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;

            case TRACK_CTX_MENU_STOP_GROUP:
                canControl = audioService != null;
                if (canControl && playlist != null) {
                    canControl = playlist.matches(audioService.getPlaylist()) &&
                            playlist.isPlayable(pos);
                    if (canControl) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;

            // If the service plays this list, its playback is reset and the cached progress is set
            // to 0. If it does not, only the cached progress is zeroed, provided the cache is
            // bound. Rows are redrawn only when something was reset.
            case TRACK_CTX_MENU_RESET_PROGRESS_GROUP:
                if (audioService != null && playlist != null) {
                    handled = false;
                    canControl = playlist.matches(audioService.getPlaylist()) &&
                            playlist.isPlayable(pos);
                    if (canControl) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(pos), 0);
                        }
                        handled = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(pos), 0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // Download then play. A PLAY intent for AudioService carries the position, playlist
            // id, manager prefix, title and a pending reload of the playlist file. It is wrapped
            // in a PendingIntent and handed to the cache service as the action to run after the
            // download.
            case TRACK_CTX_MENU_DOWNLOAD_GROUP:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(pos);
                    if (item2 != null) {
                        if (item2.isCacheable() && !item2.type.isLive()) {
                            // Fresh request codes from RequestCodes.next keep each pending intent
                            // distinct. Otherwise the system would reuse an earlier one with equal
                            // content.
                            int requestCode = RequestCodes.next();
                            Playlist list = playlist;
                            String curTitle = item2.title;
                            Intent playIntent = new Intent("com.mivorio.dev130378.app204275.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev130378.app204275.extra.TRACK_INDEX", pos);
                            playIntent.putExtra("com.mivorio.dev130378.app204275.extra.PLAYER_TYPE", 3);
                            if (list != null) {
                                playIntent.putExtra("com.mivorio.dev130378.app204275.extra.PLAYLIST_ID", list.id);
                            }
                            playIntent.putExtra("com.mivorio.dev130378.app204275.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio234281_PlaylistManager.getActionPrefix());
                            if (curTitle != null && !curTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev130378.app204275.extra.TITLE", curTitle);
                            }
                            Intent loadIntent = Radio234281_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME);
                            PendingIntent loadAction = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                            playIntent.putExtra("com.mivorio.dev130378.app204275.extra.PLAYLIST_LOAD_INTENT", loadAction);
                            PendingIntent playAction = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playAction != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(item2.uri, false, true, playAction);
                                } else {
                                    // When the cache service is not bound, the same request is
                                    // started through a DOWNLOAD intent with auto play on.
                                    intent = new Intent("com.mivorio.dev130378.app204275.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev130378.app204275.extra.FROM_URI", item2.uri);
                                    intent.putExtra("com.mivorio.dev130378.app204275.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev130378.app204275.extra.AUTOPLAY_INTENT", playAction);
                                    startService(intent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                }
                break;

            // Queues a download without playing. The unbound path sends DOWNLOAD with auto play
            // off.
            case TRACK_CTX_MENU_QUEUE_DOWNLOAD_GROUP:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(pos);
                    if (item2 != null) {
                        if (item2.isCacheable() && !item2.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(item2.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev130378.app204275.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev130378.app204275.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.mivorio.dev130378.app204275.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                }
                break;

            case TRACK_CTX_MENU_CANCEL_DOWNLOAD_GROUP:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item2 = playlist.getItem(pos);
                    if (item2 != null) {
                        audioCacheService.cancelDownload(item2.uri);
                        return true;
                    }
                }
                break;

            // Deletes the cached copy, directly if the cache service is bound and through a DELETE
            // intent otherwise.
            case TRACK_CTX_MENU_CACHE_DELETE_GROUP:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(pos);
                    if (item2 != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(item2.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev130378.app204275.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app204275.extra.FROM_URI", item2.uri);
                            startService(intent);
                        }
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
     * Selects the position in the playlist before handing the list to the service, so the service
     * receives the list with the right current track. Nothing is sent unless the adapter has an
     * item at that position and the service is bound.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        AudioService as = audioService;
        if (item != null && as != null) {
            as.setPlaylist(playlist);
            as.playerType = 3;
            as.setAutoStart(false);
            Intent intent = new Intent(as.getPlayAction(), null, this, as.getClass());
            intent.putExtra("com.mivorio.dev130378.app204275.extra.TRACK_INDEX", position);
            startService(intent);
            // A null title view makes updatePlaybackUi take the new track's title from the
            // service.
            trackTitleView = null;
            // If the connection dropped, binding again with the play intent restores control. The
            // connection callback then updates the controls.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The request code selects the tone type, and pendingToneType supplies the track position. The
     * pending pair is cleared whatever the answer.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_SET_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingToneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_CODE_SET_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingToneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_CODE_SET_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingToneType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingToneType = -1;
    }

    /**
     * Stores the request, then sets the tone at once if storage permission is granted. Otherwise
     * it asks for permission, after an explanation if the system advises one, and
     * onRequestPermissionsResult finishes the job. The dialog path reads pendingRequestCode when
     * OK is pressed.
     */
    private void checkPermissionAndSetTone(final int requestCode, final int toneType) {
        pendingRequestCode = requestCode;
        pendingToneType = toneType;
        int permissionState = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Radio234281.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingToneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingToneType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(
                        this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already held, so the request code maps straight to the tone type, and the
            // pending pair is cleared because no callback will follow.
            switch (requestCode) {
                case REQUEST_CODE_SET_RINGTONE:
                    setRingtone(toneType, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_CODE_SET_NOTIFICATION:
                    setRingtone(toneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_CODE_SET_ALARM:
                    setRingtone(toneType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingToneType = -1;
        }
    }

    /**
     * Checks that external storage is mounted, that the position exists, that the item is not a
     * live stream, and that a ringtone has telephony. It then hands the item, the playlist folder
     * and the tone type to SetRingtoneService. Each failed check shows a toast naming the tone
     * type.
     */
    private void setRingtone(int index, int ringtoneType) {
        String storageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
            String toneName = getToneTypeName(ringtoneType);
            String text = getString(R.string.unable_to_set_no_external_storage, new Object[] { toneName });
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            // An invalid position is treated like a missing item.
            AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (item != null) {
                if (item.type.isLive()) {
                    String toneName = getToneTypeName(ringtoneType);
                    String text = getString(R.string.unable_to_set_live_stream, new Object[] { toneName });
                    Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    return;
                } else if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev130378.app204275.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev130378.app204275.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev130378.app204275.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the time view lazily, because onStop does not keep it and the controls come from an
     * inflated stub.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Records the text in statusText as well, so it is saved across restarts and used in the
     * stopped-state checks.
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
     * Maps the three tone types to display names and throws for any other value.
     */
    private String getToneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Returns "radio_event" by lowercasing the type name.
     */
    private static String buildEventName() {
        String event = "Radio";
        return event.toLowerCase() + "_event";
    }

    /**
     * Formats title (artist, album, year), skipping empty parts. Examples: "Song (A, Alb, 1999)",
     * "Song (1999)", "Song (Alb, 1999)". A remote track appends " " and its uri; with no title the
     * uri alone is used; a non-empty result is wrapped in the listening_to text, otherwise "" is
     * returned.
     */
    private String buildNowPlaying(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                text = item.isCacheable() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Installs a fresh playlist, with the stored shuffle mode and repeat OFF, as the manager's
     * current list, then asks the manager to expand it from the four resource arrays and save it
     * under PLAYLIST_FILE_NAME. The result arrives as PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app204275.Radio234281.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio234281_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.playlistKey = PLAYLIST_KEY;
        builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClass = getClass().getName();
        Radio234281_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio234281_track_files);
        intent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio234281_track_titles);
        intent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio234281_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio234281_track_types);
        intent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the refresh progress now, or marks it for onCreateOptionsMenu if the menu is not
        // built yet.
        updateRefreshItem();
    }

    /**
     * Creates the adapter on the first call and swaps in the current playlist afterwards. It then
     * restores the saved scroll row and may start a pending auto play.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            int itemLayout;
            itemLayout = R.layout.audio_list_row_radio234281;
            recyclerView.setAdapter(new AudioListAdapter(this, this,
                    this, playlist, itemLayout));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls to the row saved by savePlaybackState, or to row 0 if none was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int lastVisible = prefs.getInt(EXTRA_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastVisible);
            }
        }
        if (playlist == null) return;
        AudioService as = audioService;
        if (as == null) return;
        // Auto play starts only if the service is preparing, or is paused on some other list. The
        // index is consumed either way, so it is tried at most once.
        if (autoPlayTrack >= 0) {
            boolean matches = playlist.matches(as.getPlaylist());
            if (as.isPreparing() ||
                    (as.isPaused() && !matches)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (playFirstPending) {
            boolean matches = playlist.matches(as.getPlaylist());
            if (as.isPreparing() || (as.isPaused() && !matches)) {
                playTrack(0);
            }
        } else {
            return;
        }
        playFirstPending = false;
    }

    /**
     * Preference file for the shuffle and repeat modes. This is separate from getPreferences,
     * which holds the scroll row and player state.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.mivorio.dev130378.app204275.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A stored PLAYLIST_MODE name wins. Otherwise the mode comes from this playlist, then from the
     * service, and SEQUENTIAL is used when neither exists. A stored name that is not a constant
     * makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = getAppPreferences().contains("PLAYLIST_MODE") ? Playlist.ShuffleMode.valueOf(getAppPreferences().getString("PLAYLIST_MODE", null)) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to this list and the service's list, then stores its name for
     * getPlaylistMode. commit writes synchronously, so the next read sees it.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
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
        SharedPreferences prefs = getAppPreferences();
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
     * Sets the mode on the service and on this list, stores its name under REPEAT_MODE, and shows
     * the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAppPreferences();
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
     * Saves the first fully visible row, with -1 (no such row) becoming 0, plus the playlist's
     * player state and current index.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int lastVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (lastVisible == -1) {
                lastVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(EXTRA_LIST_INDEX, lastVisible);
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
     * True only when the service and the playlist both exist and the service's list matches this
     * one. Most playback UI updates depend on it.
     */
    private boolean isPlaybackActive() {
        if (audioService == null || playlist == null) return false;
        Playlist arsList = audioService.getPlaylist();
        return playlist.matches(arsList);
    }

    /**
     * Settings.System.canWrite exists from API 23. Below that, the permission is granted at
     * install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Only a known PHONE_TYPE_NONE counts as no phone. A missing TelephonyManager is treated as
     * available.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise progressWhenReady
     * defers this to onCreateOptionsMenu.
     */
    private void updateRefreshItem() {
        boolean waiting = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            waiting = true;
        }
        progressWhenReady = waiting;
    }

    /**
     * Collapses the refresh item's action view and cancels any deferred show.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Refreshes the title, time, buttons and position loop from the service, only while it plays
     * this list. The title is copied only when the title view is not yet cached, so a newer
     * broadcast title is not overwritten.
     */
    private void updatePlaybackUi() {
        if (audioService == null || !isPlaybackActive()) return;
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (audioService.hasTrack()) {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getCurrentTitle());
            }
            int position = audioService.getPosition();
            if (position != -1) {
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                setCurrentTimeText("0:00");
            }
            // Starts the once-a-second position loop when the service is playing.
            if (audioService.isPlaying() && currentTimeView != null) {
                currentTimeView.postDelayed(positionUpdater, 1000L);
            }
        } else {
            setCurrentTimeText("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * The pause button shows only while playing this list, and the play button shows in every
     * other case.
     */
    private void updatePlayPauseButtons(boolean playing) {
        final boolean active = playing && isPlaybackActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (active) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (active) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The manager saves whatever is its current list, so ours is set there before the SAVE request
     * starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app204275.Radio234281.PlaylistManager.action.SAVE",
                null, this, Radio234281_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        Radio234281_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * True for a non-null uri other than the last failed one. For example, with "a" on record, "b"
     * gives true and "a" gives false.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Clears the fetch state at once, then on the main thread replaces the spinner with the info
     * dialog. Stats fill the title and stats text, while the artist, album and year fields are
     * cleared.
     */
    private void showTrackInfoDialog(final AudioItem item, final ListenerStats result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(PROGRESS_DIALOG_ID);
                    String shoutcastInfo;
                    // A result other than the object returned by ListenerStats.empty() adds the
                    // stream title below the station title, after two line separators. For
                    // example, "Station" and "Song" give "Station", a blank line, then "Song".
                    // Online status, listener counts and bitrate follow, one per line.
                    if (result != null && result != ListenerStats.empty()) {
                        String nl = System.getProperty("line.separator");
                        trackInfoTitle = result.getStreamTitle().length() > 0 ?
                                item.title + nl + nl + result.getStreamTitle() : item.title;
                        shoutcastInfo = getString((result.online != 0) ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                                getString(R.string.metadata_current_listeners,
                                        result.currentListeners,
                                        result.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners,
                                        result.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners,
                                        result.maxListeners) + nl +
                                getString(R.string.metadata_bitrate,
                                        result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Both buttons share one click listener, so callers tell them apart by the which value.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClick,
                                   DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * Records the tone request and explains it. OK opens the system write-settings screen for this
     * package with code 50, and Cancel or back clears the request.
     */
    private void requestWriteSettingsPermission(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingToneType = trackIndex;
        String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent moduleIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                moduleIntent.setData(Uri.parse("package:com.mivorio.dev130378.app204275"));
                                startActivityForResult(moduleIntent, REQUEST_CODE_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingToneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingToneType = -1;
                    }
                });
    }

    /**
     * Repeat mode given to every list the manager delivers.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * When returning to an expandable playlist, the manager's last status decides what happens.
     * EXPANDED expands again, and SAVED loads with a one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.onRestart();
            PlaylistStatus status = Radio234281_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY_MILLISECS);
            }
        }
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED when the file is
     * missing or older than the given age. The receiver responds to that by expanding.
     */
    private void loadPlaylist(long maxAgeInMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev130378.app204275.Radio234281.PlaylistManager.action.LOAD",
                null, this, Radio234281_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeInMilliseconds);
        startService(intent);
    }

    /**
     * Retries the ad in the same content layout when the base class signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // Hands the new playlist to the service, keeping the service's current track selected
    private void setPlaylistAndMatch(Playlist newPlaylist) {
        // Without a service or a new list, nothing is handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // When the service plays some other list, the service's current track is carried
                // over only if that list matches the new one. A service list matching neither the
                // old nor the new list is left untouched and the method returns early.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept if its item is the track actually playing.
                    // Otherwise the playing item is looked up in the new list, first by item and
                    // then by uri. For example, a track at index 4 in the new list becomes the
                    // current index 4.
                    int index = servicePlaylist.currentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's player state, so the rows show the right state
                // straight away.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Empty messages are skipped. Others replace the text of the single reused toast.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0) return;
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * A toolbar color of -1 leaves the controls' background alone. The body color then sets the
     * icon colors, with -1 meaning the toolbar theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int bodyColor) {
        if (toolbarColor != -1) {
            swatchColor = toolbarColor;
            LinearLayout mlc = (LinearLayout) findViewById(R.id.music_controls);
            if (mlc != null) {
                mlc.setBackgroundColor(swatchColor);
            }
        }
        applyColorTheme(bodyColor);
    }
}
