package com.mivorio.dev130378.app204275;

import android.Manifest;
import android.annotation.TargetApi;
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
import android.text.format.DateUtils;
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

public class Radio8175 extends MivorioActivity
    implements View.OnClickListener , AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener{

    private static boolean ACTIVITY_CAN_USE_PARENT = true;

    // Saved instance state keys
    private static final String KEY_STATUS_TEXT = "StatusText";
    /**
     * Keys for the values onSaveInstanceState writes and onCreate reads back. The pending track
     * info item uses the literal key "GettingTrackInfo" instead. The scroll key is written only
     * while the info dialog is showing, so onCreate reads it with a default of 0.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_START_PROGRESS_ACTION_WHEN_READY = "StartProgressWhenActionReady";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM =  "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR =  "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * File name passed to the playlist manager in every load, save and expand request, and to the
     * load intent built by the cache-and-play action, so all of them use the same stored playlist.
     */
    private static final String PLAYLIST_EXTERNAL_FILE = "Radio8175_playlist.json";

    /**
     * -1 means not chosen yet; onCreate replaces it with the theme accent colour. The share
     * actions pass it to AppTheme.getAppName when no track text is available.
     */
    int themeColor = -1;

    // Used as permission request ID
    private static final int REQUEST_SET_RINGTONE = 1;
    /**
     * Request codes 1 to 3 serve both as runtime permission request codes and as the
     * permissionType value remembered across dialogs; startSetAudio and onRequestPermissionsResult
     * map each one to a RingtoneManager type. REQUEST_WRITE_SETTINGS is the result code for the
     * system settings screen instead.
     */
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Dialog IDs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the deprecated managed dialogs. Showing DIALOG_TRACK_INFO_GETTING is what starts a
     * track info fetch, because its onPrepareDialog launches the task; DIALOG_TRACK_INFO then
     * shows whatever the trackInfo fields hold.
     */
    private static final int DIALOG_TRACK_INFO_GETTING = 3;

    // Context menu groups
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * Each context menu entry carries the row index as its item id and one of these values as its
     * group id, and onContextItemSelected switches on the group. onTrackMenu itself adds only the
     * track info, sound and share groups; the other groups are still handled whenever a selected
     * item carries them.
     */
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_CACHE_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD_ONLY = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY_TRACK = 14;
    private static final int MENU_GROUP_RESUME_TRACK = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_DOWNLOAD = 18;
    private static final int MENU_GROUP_DELETE = 19;

    /**
     * Remembers which sound request and which row were pending while a permission prompt or the
     * write settings screen is open, since the callbacks receive only a request code. -1 means
     * nothing is pending, and each completed or abandoned request sets both back to -1.
     */
    private int permissionType = -1;
    private int permissionPosition = -1;

    // Audio - local broadcast
    private AudioServiceReceiver audioReceiver;
    /**
     * Each receiver field stays null while unregistered. onStart creates and registers a receiver
     * only when its field is null, and onStop unregisters it and sets it back to null, so a
     * receiver is registered at most once per start.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager localBroadcast;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Read again from PodcastPreferences at every onStart.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;

    // Interface elements
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item while the options menu shows it; null before the menu exists or when
     * needRefreshAction caused its removal. pauseRefresh and resumeRefresh expand and collapse its
     * action view through this reference.
     */
    private MenuItem refreshItem;

    /**
     * The list the adapter shows. It is replaced when the playlist manager reports a loaded or
     * expanded list, and by the service's own instance when the service already holds a matching
     * list at connect time.
     */
    private Playlist playlist;
    private AudioService audioService;
    private SeekBar seekBar;
    private TextView trackTitleView, timeCurrentView;

    private ImageButton playButton, pauseButton, stopButton;

    private int rotation = -1;
    /**
     * Row to play, taken from the "AutoPlayTrack" intent extra, -1 for none. It is used once, by
     * whichever of onServiceConnected or updatePlaylistView first runs with both a playlist and a
     * service, and then set back to -1.
     */
    private int autoPlayTrack = -1;
    private String currentTitle;
    private ServiceSession serviceSession;
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    /**
     * True when the refresh progress should show but the menu item does not exist yet, so
     * onCreateOptionsMenu calls pauseRefresh once the item exists. It is saved in the Bundle so a
     * rotation during an expansion keeps the progress visible.
     */
    private boolean refreshPending;
    /**
     * Whether the options menu keeps the refresh item. It is set only for expandable playlists, in
     * onCreate or from the saved Bundle.
     */
    private boolean needRefreshAction;
    private boolean retainingInstance;
    /**
     * serviceBinding is set when bindService is requested and serviceBound once onServiceConnected
     * runs. onStart binds only when both are false, and onStop unbinds when either is set, so a
     * bind still in progress is released as well.
     */
    private boolean serviceBinding;
    private boolean serviceBound;

    /**
     * Colours for the control bar icons and text; applyToolbarColor overwrites them from the
     * toolbar theme or from the swatch text colour.
     */
    private int controlColor = (int)0xDFFFFFFF;
    private int controlTint = (int)0xDFFFFFFF;
    private int toolbarColor;

    /**
     * A single Toast is reused so a new message replaces the text of the one on screen rather than
     * queuing behind it.
     */
    private Toast toast = null;

    /**
     * Null until cacheConnection connects, so its uses check for null first, and several actions
     * fall back to starting AudioCacheService with an intent. cacheBound holds the bindService
     * result and is cleared on unbind or disconnect.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * The cache reconciliation task in flight, if any. A new LOADED broadcast cancels it before
     * starting another, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Shows msg in the shared Toast, creating the Toast on first use; null or empty messages are
     * ignored.
     */
    private void showToast(String msg)
    {
        if (msg != null && msg.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Picks the control colour and applies it to the play, pause and stop icons and to the title
     * and time text. A color of -1 means take the text colour of the toolbar theme; when that
     * theme attribute is missing, controlColor keeps its previous value. controlTint starts equal
     * to controlColor and is replaced by ThemeUtils.getTintColor when the theme exists.
     */
    private void applyToolbarColor(int color)
    {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                controlColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        } else {
            controlColor = color;
        }

        controlTint = controlColor;
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            controlTint = ThemeUtils.getTintColor(ThemeUtils.createThemedContext(this, toolbarTheme),
                    controlColor);
        }

        // Views are looked up on each call and null-checked because the control bar comes from a
        // ViewStub that may not have inflated; these locals hide the fields of the same names.
        ImageView playButton = (ImageView)findViewById(R.id.play);

        if (playButton != null) playButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);

        if (pauseButton != null) pauseButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

        TextView titleView = (TextView)findViewById(R.id.track_title);

        if (titleView != null) titleView.setTextColor(controlColor);

        TextView timeView = (TextView)findViewById(R.id.time_current);

        if (timeView != null) timeView.setTextColor(controlColor);

        ImageView stopButton = (ImageView)findViewById(R.id.stop);

        if (stopButton != null) stopButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Receives colours picked for the toolbar. A background of -1 leaves the control bar
     * background unchanged; the text colour goes to applyToolbarColor, where -1 again means fall
     * back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgcolor, int textcolor)
    {
        if (bgcolor != -1) {
            toolbarColor = bgcolor;
            LinearLayout musicControls =
                (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(textcolor);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    /**
     * Returns "radio_event": the analytics type in lower case with a suffix.
     */
    private static String eventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio8175_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Vertical scroll of the info dialog's ScrollView. It is saved in onSaveInstanceState and
     * applied in onPrepareDialog after layout; newly loaded info resets it to 0 so a fresh dialog
     * starts at the top.
     */
    int trackInfoScrollY;

    /**
     * True from the moment the info dialog is shown until OK or cancel clears it; after recreation
     * it also forces a playlist load with maxAge 0. lastBadHtml holds the uri of the last live
     * stream whose status page gave no usable stats, and is volatile so a write made on another
     * thread is seen by the main thread.
     */
    boolean showingTrackInfo;
    volatile String lastBadHtml;

    /**
     * True only for a non-null uri that differs from lastBadHtml. With lastBadHtml "s" and html
     * "s" the result is false, so onPrepareDialog skips the network fetch and shows the dialog
     * without stats.
     */
    private boolean isNewBadHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * The item whose info is being fetched. It is non-null while a fetch and its progress dialog
     * are pending, and is saved as a Parcelable so onCreate treats a pending fetch like a showing
     * dialog. The trackInfo strings below are what onPrepareDialog displays, and each section is
     * hidden when its string is null or empty.
     */
    AudioItem trackInfoItem;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist,
        trackInfoYear, trackInfoShoutcast, trackInfoDescription;

    // Used to post track info results to the UI thread
    private final Handler handler = new Handler();

    // Runnable to update the seekbar
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run()
        {
            // Pushes the service position into the seek bar, when there is one, and into the time
            // label; a position of -1 shows "0:00". The runnable reposts itself every 1000 ms only
            // while the service reports playing, on the seek bar if present and otherwise on the
            // time label, so the loop ends by itself when playback stops. onStop removes pending
            // posts from both views.
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Before API 23 writing system settings needs no grant, so the result is true there.
     */
    private boolean canWriteSettings()
    {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
            Settings.System.canWrite(this) :
            true;
    }

    /**
     * Shared by all instances; isParentReachable asks it about the "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A missing TelephonyManager counts as having a phone; only a manager that reports
     * PHONE_TYPE_NONE gives false. setRingtone and onTrackMenu use this to keep the ringtone
     * option off devices without telephony.
     */
    private boolean hasPhone()
    {
        TelephonyManager telephony = (TelephonyManager)
            getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null ||
            telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Context menu options
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * The ringtone, notification and alarm flags gate both the context menu entries and their
     * actions. shareAllowed gates the share entry and its action, while shareVisible decides
     * whether the toolbar share item is pinned to the bar or removed.
     */
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    /**
     * Sets a sound only once WRITE_EXTERNAL_STORAGE is granted. Without the grant, the request
     * stays in permissionType and permissionPosition, either a rationale dialog or the system
     * prompt is shown, and the work continues in onRequestPermissionsResult. With the grant, the
     * request code maps to a RingtoneManager type and setRingtone runs at once; an unknown code
     * sets nothing. On this granted path the pending request is cleared afterwards.
     */
    private void startSetAudio(int requestCode, final int position)
    {
        permissionType = requestCode;
        permissionPosition = position;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);

                // The positive button requests the permission using the remembered permissionType;
                // the negative button, any other button and cancelling the dialog all drop the
                // pending request.
                showPermissionDialog(msg,
                     new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int button) {
                            switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio8175.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionType = -1;
                                permissionPosition = -1;
                                break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialogInterface) {
                            permissionType = -1;
                            permissionPosition = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
            return;
        }

        // WRITE_EXTERNAL_STORAGE permission has been granted, proceed with setting the sound
        switch (requestCode) {
        case REQUEST_SET_RINGTONE:
            setRingtone(position, RingtoneManager.TYPE_RINGTONE);
            break;
        case REQUEST_SET_NOTIFICATION_SOUND:
            setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case REQUEST_SET_ALARM_SOUND:
            setRingtone(position, RingtoneManager.TYPE_ALARM);
            break;
        }

        permissionType = -1;
        permissionPosition = -1;
    }

    /**
     * Shows pause and hides play only when playing is true and this screen's list is the service's
     * list; while the service plays another list, play stays visible. The buttons are looked up
     * lazily because the control bar may be missing.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean mine = playing && isPlaylistActive();

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null) {
            if (mine) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null) {
            if (mine) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the share text for an item: the title, then the non-empty album, artist and year in
     * parentheses separated by commas, and for a cacheable item a space and its uri. With title
     * "T", no album, artist "A" and year "Y" the name is "T (A, Y)", which is then placed into the
     * listening_to string. Without a title the uri alone is used.
     */
    private String nowPlayingText(AudioItem item)
    {
        String trackName = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                trackName = title;

                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    trackName += " (";

                    if (hasAlbum) {
                        trackName += album;

                        if (hasArtist) {
                            trackName += ", " + artist;
                        }

                        if (hasYear) {
                            trackName += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackName += artist;

                        if (hasYear) {
                            trackName += ", " + year;
                        }
                    } else if (hasYear) {
                        trackName += year;
                    }

                    trackName += ")";
                }

                if (item.isCacheable()) {
                    if (trackName.length() > 0) trackName += " ";
                    trackName += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                // With no title, the uri alone names the track. With neither, the name is empty
                // and an empty string is returned.
                trackName = item.uri;
            }
        }

        return (trackName.length() > 0) ? getString(R.string.listening_to, trackName) : "";
    }

    /**
     * The share item is pinned to the toolbar with a share icon when shareVisible is set,
     * otherwise removed. The refresh item stays only when needRefreshAction is set, and a
     * refreshPending flag raised before the menu existed is acted on here, now that pauseRefresh
     * has an item to expand.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                pauseRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items handled here return true without calling super. The two shuffle cases do not set
     * handled, so after changing the mode the item is also passed to super. The repeat cases count
     * as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId()) {
        case R.id.stop:
            if (audioService != null) {
                Intent stopService = new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass());
                startService(stopService);
            }
            handled = true;
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track,
                Toast.LENGTH_LONG).show();
            handled = true;
            break;
        // The share text comes from the service's track when it has one: its title, unless empty
        // or the no_track text, plus the uri of a cacheable item. Otherwise it comes from this
        // playlist's current item through nowPlayingText, and when all of that is empty, from the
        // app name.
        case R.id.share:
            {
                String trackName = "";

                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getCurrentTitle();
                    if (nowPlaying != null &&
                        nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        trackName = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isCacheable()) {
                        if (trackName.length() > 0) {
                            trackName = trackName + " ";
                        }
                        trackName = trackName + item2.uri;
                    }
                } else if (playlist != null && playlist.currentIndex() != -1) {
                    trackName = nowPlayingText(playlist.getCurrent());
                }

                if (trackName.length() == 0) {
                    trackName = getString(R.string.listening_to, AppTheme.getAppName(this, themeColor));
                }

                Intent si = new Intent(Intent.ACTION_SEND);
                si.setType("text/plain");
                si.putExtra(Intent.EXTRA_TEXT, trackName);
                startActivity(si);
                handled = true;
            }
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            } else {
                handled = false;
            }
            break;
        // Saves the scroll position before re-expanding from resources; startPlaylistExpand shows
        // the refresh progress until the manager answers.
        case R.id.refresh:
            {
                savePosition();
                startPlaylistExpand();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
            }
            break;
        }

        if (handled) {
            return true;
        }

        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        return false;
    }

    /**
     * Applies the repeat mode to the service, to this playlist and to the REPEAT_MODE preference,
     * committed synchronously, and toasts msg when it is non-empty. Playlists loaded or expanded
     * later start with OFF, as their builders and the manager receiver set it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String msg)
    {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }

        if (playlist != null) playlist.repeatMode = repeat;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString("REPEAT_MODE", repeat.name());
                prefsEdit.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Applies the shuffle mode to this playlist, to the service's playlist when there is one, and
     * to the PLAYLIST_MODE preference. currentShuffleMode reads that preference first, so the
     * stored choice also shapes playlists built later.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String msg)
    {
        if (playlist != null) playlist.shuffleMode = shuffle;

        Playlist curPlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (curPlaylist != null) curPlaylist.shuffleMode = shuffle;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString("PLAYLIST_MODE", shuffle.name());
                prefsEdit.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * True only when the service is bound, a playlist exists and the two lists match. The audio
     * receiver drops every broadcast while this is false, so playback of another list leaves these
     * controls alone.
     */
    private boolean isPlaylistActive()
    {
        return audioService != null && playlist != null &&
            playlist.matches(audioService.getPlaylist());
    }

    /**
     * Named preferences that hold the repeat and shuffle modes; the scroll position and player
     * state go to the per-activity getPreferences file instead.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(
            "com.mivorio.dev130378.app204275.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Sets up the controls and the list, restores saved state, reads the autoplay extra and
     * decides how the playlist arrives. The ViewStub must be inflated before the buttons are
     * looked up, since they live in the inflated layout.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio8175_activity_title);

        // The inflated id is set to View.NO_ID, so the inflated root keeps the id it has in its
        // layout; if inflation yields nothing, the stub is hidden.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);

        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppTheme.getAccentColor(this);
        }

        boolean savedShowingTrack = false;

        // A restored Bundle brings back the info dialog fields, the title text and the refresh
        // flags. A saved track info item means a fetch was pending, which counts as showing info
        // for the playlist load below.
        if (savedInstanceState != null) {
            savedShowingTrack = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = savedShowingTrack;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                savedShowingTrack = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            currentTitle = savedInstanceState.getString(KEY_STATUS_TEXT);
            // The restored title is shown right away, before any service broadcast arrives.
            if (currentTitle != null) setTrackTitle(currentTitle);
            refreshPending = savedInstanceState.getBoolean(KEY_START_PROGRESS_ACTION_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        Intent data = getIntent();
        if (data != null) {
            // Allow links to auto-play tracks
            autoPlayTrack = data.getIntExtra("AutoPlayTrack", -1);
            data.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        //
        // Start loading the playlist
        //

        if (!Radio8175_PlaylistManager.isLoadingOrExpanding(this)) {
            // With the manager idle, an expandable playlist is requested from the stored file,
            // which may be at most a day old: 24 × 60 × 60 × 1000 = 86,400,000 ms. A
            // non-expandable playlist is instead built here from the resource arrays and shown at
            // once.
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio8175_track_types, R.array.Radio8175_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Start loading the playlist
                long maxAge = 24 * 60 * 60 * 1000;
                // maxAge 0 is used when the info dialog was showing or a fetch was pending before
                // recreation.
                if (showingTrackInfo || savedShowingTrack)
                    maxAge = 0;
                startPlaylistLoad(maxAge);
            } else {
                Playlist.Builder expander =
                    new Playlist.Builder(this);
                expander.playlistKey = "Radio8175/radio_playlist_204275_130378_8175";
                expander = expander.setExpansionFromResources(this, R.array.Radio8175_track_files,
                        R.array.Radio8175_track_titles,
                        R.array.Radio8175_track_descriptions,
                        R.array.Radio8175_track_types);
                expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                expander.shuffleMode = currentShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClass = getClass().getName();

                playlist = expander.build();

                updatePlaylistView();
            }
        } else {
            // The manager is already busy, so its result will arrive by broadcast. Only a fresh
            // start recomputes the flags, since a restored Bundle has already set them, and an
            // expansion in progress shows the refresh progress.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio8175_track_types, R.array.Radio8175_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio8175_PlaylistManager.isExpanding(this)) {
                pauseRefresh();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        Display display = windowManager.getDefaultDisplay();

        if (display != null) {
            rotation = display.getRotation();
        }

        // Applies the theme-derived control colour until a toolbar swatch supplies one.
        applyToolbarColor(-1);
    }

    /**
     * On return from the stopped state, an expandable playlist is refreshed according to the
     * manager's status: EXPANDED starts a new expansion and SAVED a load of a file up to a day
     * old. Other statuses start nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.onRestart();
            PlaylistStatus status = Radio8175_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        // Stores the scroll position and player state each time the screen leaves the foreground.
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    /**
     * Looks up the time label lazily and does nothing when the layout has none.
     */
    private void setTimeText(String s)
    {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(s);
        }

    }

    /**
     * Refreshes the control bar from the service, but only when this screen's list is the
     * service's list. The title is read from the service only while trackTitleView is null, which
     * playTrack arranges by clearing it. The progress loop starts only while playing, and without
     * a track the time shows "0:00".
     */
    private void updatePlaybackUi()
    {
        if (audioService != null && isPlaylistActive()) {
            // Playing: show play time
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getCurrentTitle());
                }
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Mirrors the audio service's local broadcasts in the control bar and the rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent data) {
            String action = data.getAction();

            // Don't do anything if our list isn't the active one
            //
            if (!isPlaylistActive()) return;

            // The state extra must name an AudioService.PlayerState constant; valueOf throws on a
            // null or unknown name.
            if ("com.mivorio.dev130378.app204275.broadcast.STATE_CHANGED".equals(action)) {
                String state = data.getStringExtra(
                    "com.mivorio.dev130378.app204275.extra.STATE");

                data.getIntExtra("com.mivorio.dev130378.app204275.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlayerState.valueOf(state)) {
                // Preparing shows the new title, the pause button and a zero position, and stops a
                // running blink.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getCurrentTitle());
                    }

                    updatePlayPauseButtons(true);

                    if (blinkTimer != null && timeCurrentView != null) {
                        blinkTimer.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }

                    if (seekBar != null) seekBar.setProgress(0);
                    setTimeText("0:00");

                    break;
                // Stopped resets the position and buttons and clears the title unless it already
                // shows the no_track text.
                case Stopped:
                    if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                    if (seekBar != null) seekBar.setProgress(0);
                    setTimeText("0:00");
                    updatePlayPauseButtons(false);

                    if (blinkTimer != null && timeCurrentView != null) {
                        blinkTimer.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }

                    if (currentTitle != null && !currentTitle.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }

                    break;

                case Playing:
                    updatePlaybackUi();

                    updatePlayPauseButtons(true);

                    if (blinkTimer != null && timeCurrentView != null) {
                        blinkTimer.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    break;

                // Paused starts blinking the time label; the Preparing, Stopped and Playing
                // branches stop the blink and make the label visible again.
                case Paused:
                    updatePlayPauseButtons(false);

                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                    break;

                default:
                    break;
                }

                // Rows are redrawn after every state change so each row can show the current
                // track's state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev130378.app204275.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = data.getIntExtra("com.mivorio.dev130378.app204275.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = data.getIntExtra("com.mivorio.dev130378.app204275.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev130378.app204275.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = data.getStringExtra("com.mivorio.dev130378.app204275.extra.NOW_PLAYING_TEXT");

                // An empty text becomes the no_track message. While the player is stopped and the
                // title shows something other than no_track, a non-empty text blanks the title
                // instead, as the Stopped branch does.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                        currentTitle != null && !currentTitle.equals(getString(R.string.no_track))) {
                    text = "";
                }

                setTrackTitle(text);
            } else if ("com.mivorio.dev130378.app204275.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev130378.app204275.broadcast.ERROR".equals(action)) {
                // Error broadcasts show their message in place of the title; a null message
                // changes nothing.
                String message = data.getStringExtra("com.mivorio.dev130378.app204275.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }

        }
    }

    /**
     * Keeps currentTitle in step with the label so it can be saved and compared with no_track; the
     * label is looked up lazily.
     */
    private void setTrackTitle(String title)
    {
        currentTitle = title;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(title);
    }

    @SuppressWarnings("unused")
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
     * Takes the playlist manager's results. A loaded list replaces the playlist, is synced to the
     * service, shown, saved back and reflected in the controls; an unloadable list starts an
     * expansion; an expanded list is adopted the same way without the save and ends the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Replace our playlist and switch the service over to it,
            // advancing to the current track.

            if ("com.mivorio.dev130378.app204275.Radio8175.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // sameList is computed against the old playlist before it is replaced, and a
                // service with no playlist counts as the same list.
                boolean sameList = audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().matches(playlist));

                // A newly loaded list starts with repeat OFF and the current shuffle mode.
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = currentShuffleMode();

                Playlist newPlaylist = Radio8175_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // syncServicePlaylist returns without a hand-over when the service's list does
                    // not match the new one; the sameList check below still hands the new list
                    // over when the old one matched.
                    syncServicePlaylist(playlist);

                    updatePlaylistView();

                    savePlaylist();

                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // A paused player on this list makes the time label blink again after the
                    // reload.
                    if (audioService != null && isPlaylistActive() &&
                            audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }

            } else if ("com.mivorio.dev130378.app204275.Radio8175.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If we couldn't load the list, expand it.
                //
                startPlaylistExpand();
            } else if ("com.mivorio.dev130378.app204275.Radio8175.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same adoption as for a loaded list, without the save and the control refresh.
                // The refresh progress ends even when the manager returned no list.
                boolean sameList = audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = currentShuffleMode();

                Playlist newPlaylist = Radio8175_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    updatePlaylistView();

                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                resumeRefresh();

            } else if ("com.mivorio.dev130378.app204275.Radio8175.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev130378.app204275.Radio8175.PlaylistManager.broadcast.ERROR".equals(action)) {
                // When present, the status extra must name a PlaylistStatus constant. Only
                // ERROR_EXPANDING needs action, ending the refresh progress that
                // startPlaylistExpand began.
                String statusAsString = intent.getStringExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.STATUS");

                if (statusAsString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusAsString);

                    switch (status) {
                    default:
                        break;
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        resumeRefresh();
                        break;
                    }
                }
            }
        }
    }

    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * A loaded cache is first reconciled with the files by the CacheSyncTask, which redraws the
     * rows itself. Any other cache change just redraws them.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if ("com.mivorio.dev130378.app204275.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                // A newer LOADED broadcast cancels the older pass before the new one starts with
                // this activity attached.
                if (cacheSyncTask != null) cacheSyncTask.cancel(true);
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Radio8175.this;
                cacheSyncTask.execute();
            } else if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands newPlaylist to the service. If the service has no list yet, it takes the new one as
     * is. If the service list is not newPlaylist itself, it must be the same list as
     * newPlaylist, or nothing is handed over. In that case the new list is first moved to the
     * track the service is on.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Worked case: the service list is on index 4 and its item 4 is the track the service
        // holds, so the new list moves to 4. Otherwise the service's current item is looked up in
        // the new list, first with indexOf and then by its uri. An index that stays -1 or is
        // invalid leaves the new list's index as it was. Whenever the service had a list, its
        // player state is copied before the hand-over.
        if (audioService != null && newPlaylist != null) {
            Playlist svcList = audioService.getPlaylist();

            if (svcList != null) {
                Playlist.reset();

                if (svcList != newPlaylist) {
                    if (!svcList.matches(newPlaylist)) {
                        return;
                    }

                    // Move the new playlist to the service's current track
                    //
                    int newIndex = svcList.currentIndex();

                    // The service list's own index is trusted only when its item there is the same
                    // track the service currently holds.
                    if (newIndex == -1 || !AudioItem.isSameTrack(svcList.getItem(newIndex),
                            audioService.getCurrentItem())) {

                        AudioItem svcItem = audioService.getCurrentItem();
                        if (svcItem != null) {
                            // Try to find the current track in the new list
                            //
                            newIndex = newPlaylist.indexOf(svcItem);
                            if (newIndex == -1) {
                                // Otherwise find the track in the new list
                                // by looking for the same uri
                                newIndex = newPlaylist.indexOfUri(svcItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }

                newPlaylist.playerState = audioService.getPlayerState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The playlist is published through the static setCurrentPlaylist before the service starts,
     * because the SAVE intent carries only the file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev130378.app204275.Radio8175.PlaylistManager.action.SAVE", null, this,
            Radio8175_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.FILENAME",
            PLAYLIST_EXTERNAL_FILE);
        Radio8175_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * With no fully visible row the position -1 is stored as 0. Player state and current index are
     * stored only when a playlist exists, and commit writes them synchronously.
     */
    private void savePosition()
    {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (pos == -1) pos = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEdit = prefs.edit();
                if (prefsEdit != null) {
                    prefsEdit.putInt("listIndex", pos);
                    if (playlist != null) {
                        prefsEdit.putString("playerState", playlist.playerState.name());
                        prefsEdit.putInt("currentTrack", playlist.currentIndex());
                    }
                    prefsEdit.commit();
                }
            }
        }
    }

    private void startPlaylistLoad(long maxAge)
    {
        // Start loading the playlist
        Intent intent = new Intent("com.mivorio.dev130378.app204275.Radio8175.PlaylistManager.action.LOAD", null,
            Radio8175.this, Radio8175_PlaylistManager.class);
        // The file name and the maximum age in milliseconds travel as extras; the playlist itself
        // is not passed.
        intent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.FILENAME",
                PLAYLIST_EXTERNAL_FILE);
        intent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    private void startPlaylistExpand()
    {
        // Expand the playlist
        Intent intent = new Intent("com.mivorio.dev130378.app204275.Radio8175.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio8175_PlaylistManager.class);

        // Seeds the manager with a builder list carrying the key, the modes and the owner, then
        // asks it to expand from the four resource arrays and save to the stored file. The refresh
        // progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status ends it.
        Playlist.Builder expander =
            new Playlist.Builder(this);
        expander.playlistKey = "Radio8175/radio_playlist_204275_130378_8175";
        expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClass = getClass().getName();

        Playlist newPlaylist = expander.build();
        Radio8175_PlaylistManager.setCurrentPlaylist(newPlaylist);

        intent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio8175_track_files);
        intent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio8175_track_titles);
        intent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio8175_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio8175_track_types);
        intent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.FILENAME",
            PLAYLIST_EXTERNAL_FILE);
        intent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);

        startService(intent);
        pauseRefresh();
    }

    /**
     * Moves the playlist to idx even when the adapter has no item there; playback starts only with
     * an adapter item and a bound service. The track index goes with the play intent,
     * trackTitleView is cleared so the next updatePlaybackUi reads the new title, and the service
     * is bound here when it is not bound yet.
     */
    private void playTrack(int idx)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(idx);
        }

        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();

        AudioItem item = adapter != null ?
            (AudioItem) adapter.getItem(idx) : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent startPlayingIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
                startPlayingIntent.putExtra("com.mivorio.dev130378.app204275.extra.TRACK_INDEX", idx);
                startService(startPlayingIntent);
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(startPlayingIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Posts to handler so removeDialog and showDialog run on the main thread, where the Handler
     * was created with the activity. Stats are compared by reference with ListenerStats.empty().
     * With a stream title "S" the info title becomes the item title, two line separators and "S",
     * and the online flag, listener counts and bitrate fill the stats text.
     */
    private void onTrackInfoLoaded(final AudioItem trackItem, final ListenerStats stats)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        Handler handler1 = handler;
        if (handler1 != null) {
            handler1.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_GETTING);
                    String stasStr = "";
                    if (stats != null && stats != ListenerStats.empty()) {
                        // line separator
                        String ls = System.getProperty("line.separator");
                        trackInfoTitle = stats.getStreamTitle().length() > 0 ?
                            trackItem.title + ls + ls + stats.getStreamTitle() : trackItem.title;
                        stasStr = getString(stats.online != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) + ls +
                            getString(R.string.metadata_current_listeners,
                                stats.currentListeners, stats.uniqueListeners) + ls +
                            getString(R.string.metadata_peak_listeners,
                                stats.peakListeners) + ls +
                            getString(R.string.metadata_max_listeners,
                                stats.maxListeners) + ls +
                            getString(R.string.metadata_bitrate,
                                stats.bitrate);
                    } else {
                        trackInfoTitle = trackItem.title;
                    }
                    trackInfoShoutcast = stasStr;
                    // Album, artist and year stay empty for stream info, so onPrepareDialog hides
                    // those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(trackItem.uri);
                }
            });
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the row is valid, the
     * item is not a live stream and, for a ringtone, the device has a phone; each failure shows a
     * toast and stops. Otherwise SetRingtoneService receives the item, the playlist folder and the
     * sound type.
     */
    private void setRingtone(int position, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ?
                    playlist.getItem(position) : null;
                if (item != null) {
                    // Live streams can't be set as a sound
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev130378.app204275.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev130378.app204275.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                            intent.putExtra("com.mivorio.dev130378.app204275.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Names the sound type for messages; any type other than alarm, notification or ringtone
     * throws IllegalArgumentException.
     */
    private String getTypeName(int ringtoneType)
    {
        String typeName;

        switch (ringtoneType) {
        case RingtoneManager.TYPE_ALARM:
            typeName = getString(R.string.alarm_sound);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            typeName = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_RINGTONE:
            typeName = getString(R.string.ringtone);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return typeName;
    }

    /**
     * Shows the refresh progress by expanding the item's action view. refreshPending ends up true
     * exactly when there is no item yet, so onCreateOptionsMenu repeats this once the item exists.
     */
    private void pauseRefresh()
    {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }

        refreshPending = refreshItem == null;
    }

    /**
     * Collapses the refresh action view and drops any pending request to show it.
     */
    private void resumeRefresh()
    {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshPending = false;
    }

    /**
     * The adapter is created once and afterwards only given the new playlist; the saved scroll
     * position is restored on every call. Autoplay runs only when both playlist and service exist:
     * the requested track plays when the service is stopped or paused on another list, and the
     * request is dropped afterwards even when it did not play.
     */
    private void updatePlaylistView()
    {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this,
                playlist, R.layout.audio_list_row_radio8175));
        } else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }

        if (playlist != null && audioService != null) {
            // if a specific track is configured to autoplay, use that track
            // instead of the first track.

            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameList)) {
                    // Either we want to play regardless of what track + list
                    // user is on, or we're on the wrong track or list
                    //
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending){
                boolean sameList = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameList)) {
                    // Either we want to play regardless of what track + list
                    // user is on, or we're on the wrong track or list
                    //
                    playTrack(0);
                }
            } else {
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * The stored preference wins, then this playlist's mode, then the service's, then SEQUENTIAL.
     * valueOf throws when the stored name is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode currentShuffleMode()
    {
        Playlist.ShuffleMode mode = getPrefs().contains("PLAYLIST_MODE") ? Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE", null)) : null;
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
     * True only when the cache service is bound, the path is non-empty and a file exists at the
     * location the service gives for that path.
     */
    private boolean cacheFileExists(String path)
    {
        return cacheService != null && path != null && path.length() > 0 &&
            new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Refreshes the playback mode, binds the audio service with a START intent unless bound or
     * binding, starts and binds the cache service, and registers the four receivers. The final
     * updatePlaybackUi covers a service that is already bound.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playbackMode = PodcastPreferences.getPlaybackMode(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev130378.app204275.audio.action.START", null, this,
                AudioService.class);
            startIntent.putExtra("com.mivorio.dev130378.app204275.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // Started as well as bound, so downloads still finish into the cache after this screen unbinds.
            Intent ci = new Intent("com.mivorio.dev130378.app204275.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(ci);
            cacheBound = bindService(ci, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app204275.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app204275.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app204275.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app204275.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app204275.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                localBroadcast.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app204275.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app204275.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.mivorio.dev130378.app204275.Radio8175.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app204275.Radio8175.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app204275.Radio8175.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app204275.Radio8175.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app204275.Radio8175.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, filter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter acf = new IntentFilter("com.mivorio.dev130378.app204275.AudioCache.broadcast.STATUS_CHANGE");
            acf.addAction("com.mivorio.dev130378.app204275.AudioCache.broadcast.DOWNLOADED");
            acf.addAction("com.mivorio.dev130378.app204275.AudioCache.broadcast.DELETED");
            acf.addAction("com.mivorio.dev130378.app204275.AudioCache.broadcast.LOADED");
            acf.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcast.registerReceiver(audioCacheServiceReceiver, acf);
        }

        updatePlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on leaving unless the manager is already saving or
        // expanding, which would write the same file.
        if (playlistExpandable && !Radio8175_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            // unbindService is called only when a bind was requested, and both flags are cleared
            // so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
           localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // The title view and seek bar references are dropped so the next start looks them up
        // again; resumeRefresh then collapses any refresh progress.
        trackTitleView = null;
        seekBar = null;

        resumeRefresh();
    }

    /**
     * Control bar clicks. Play hands this playlist to the service and sends its current index, or
     * 0 without a playlist. Previous and next go to the service only while this list is active;
     * otherwise they just move this playlist's index and redraw the rows.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null) {
            switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                    startIntent.putExtra("com.mivorio.dev130378.app204275.extra.TRACK_INDEX",
                        playlist != null ? playlist.currentIndex() : 0);
                    startIntent.putExtra("com.mivorio.dev130378.app204275.extra.PLAYER_TYPE", 3);

                    startService(startIntent);

                    eventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case R.id.prev:
                if (isPlaylistActive()) {
                    Intent previousIntent = new Intent(audioService.getPrevAction(), null,
                        this, audioService.getClass());
                    startService(previousIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter1 = recyclerView.getAdapter();
                    if (adapter1 != null) {
                        adapter1.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                if (isPlaylistActive()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter1 = recyclerView.getAdapter();
                    if (adapter1 != null) {
                        adapter1.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.indicator_shuffle:
                // The toggle depends on currentShuffleMode, which reads the stored mode.
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
               // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, starting from OFF when there is
               // no playlist, and toasts the new mode.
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
                break;
            }
        }
    }

    /**
     * Asks the user to allow writing system settings. OK opens the system screen for this package
     * and the answer arrives in onActivityResult with REQUEST_WRITE_SETTINGS, which retries the
     * remembered request; any other choice drops it.
     */
    private void startWriteSettingsRequest(int requestCode, final int position)
    {
        permissionType = requestCode;
        permissionPosition = position;

        String msg = getString(R.string.write_settings_permission_request);

        showPermissionDialog(msg,
            new DialogInterface.OnClickListener() {
                @TargetApi(Build.VERSION_CODES.M)
                public void onClick(DialogInterface dialogInterface, int button) {
                    switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev130378.app204275"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionType = -1;
                        permissionPosition = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialogInterface) {
                    permissionType = -1;
                    permissionPosition = -1;
                }
            });
    }

    /**
     * Both buttons use okListener, which tells them apart by its button argument; dismissing with
     * back or a touch outside goes to cancelListener.
     */
    private void showPermissionDialog(String msg,
            DialogInterface.OnClickListener okListener,
            DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog builder =
            new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create();

        builder.show();
    }

    /**
     * An empty result array counts as denied. The row comes from permissionPosition because the
     * callback carries only the request code. Unknown codes go to super, and the pending request
     * is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults)
    {
        boolean granted = grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED;

        switch (requestCode) {
        case REQUEST_SET_RINGTONE:
            if (granted)
                setRingtone(permissionPosition, RingtoneManager.TYPE_RINGTONE);
            break;

        case REQUEST_SET_NOTIFICATION_SOUND:
            if (granted)
                setRingtone(permissionPosition, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case REQUEST_SET_ALARM_SOUND:
            if (granted)
                setRingtone(permissionPosition, RingtoneManager.TYPE_ALARM);
            break;

        default:
            // Let super handle it
            super.onRequestPermissionsResult(
                    requestCode, permissions, grantResults);
        }

        permissionType = -1;
        permissionPosition = -1;
    }

    /**
     * After the settings screen, granted write access re-enters startSetAudio with the remembered
     * request, which then checks the storage permission; a refusal drops the request.
     */
    @Override
    protected void onActivityResult(int request, int result, Intent data)
    {
        switch (request) {
        case REQUEST_WRITE_SETTINGS:
            if (canWriteSettings()) {
                if (permissionType != -1 && permissionPosition != -1) {
                    startSetAudio(permissionType, permissionPosition);
                }
            } else {
                permissionType = -1;
                permissionPosition = -1;
            }
            break;
        }

        super.onActivityResult(request, result, data);
    }

    /**
     * Each entry's item id is the row index so onContextItemSelected knows the row. Cache entries
     * are added by the cache service only for cacheable, non-live items while it is bound, and its
     * last argument says whether this row is the current track of the active list.
     */
    @Override
    public void onTrackMenu(ContextMenu menu, int idx)
    {
        if (playlist != null && playlist.isValidIndex(idx)) {
            AudioItem item = playlist.getItem(idx);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, idx, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasPhone())
                menu.add(MENU_GROUP_RINGTONE, idx, 0, R.string.audio_context_menu_ringtone);

            if (notificationAllowed)
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, idx, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(MENU_GROUP_ALARM_SOUND, idx, 0, R.string.audio_context_menu_alarm_sound);

            if (shareAllowed) {
                menu.add(MENU_GROUP_SHARE, idx, 0, R.string.audio_context_menu_share);
            }

            if (item != null && item.isCacheable() && !item.type.isLive() && cacheService != null) {
                cacheService.addMenuItems(menu, idx, item, audioService, isPlaylistActive() && playlist.currentIndex() == idx);
            }
        }
    }

    /**
     * Negative indices are ignored; others start playback and the analytics calls.
     */
    @Override
    public void onTrackClick(int idx)
    {
        if (idx < 0) {
            return;
        }

        playTrack(idx);

        eventName();
        getActivityTitleForAnalytics();
    }

    private boolean labelVisible = false;

    // Blinks the time label while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick flips the time label between visible and invisible; labelVisible holds the
        // state the next tick applies.
        @Override
        public void run()
        {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(labelVisible ? View.VISIBLE : View.INVISIBLE);
                labelVisible = !labelVisible;
            }
        }
    });

    /**
     * The item id carries the row index and the group selects the action; an id of -1 and unknown
     * groups go to super. Handled groups return true even when their conditions failed, and
     * usesPlaylist triggers the analytics calls for the playing actions.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean usesPlaylist = false;
        Intent audioIntent = null;

        int index = item.getItemId();

        if (index !=  -1) {
            switch (item.getGroupId()) {
            case MENU_GROUP_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        startSetAudio(REQUEST_SET_RINGTONE, index);
                    } else {
                        startWriteSettingsRequest(REQUEST_SET_RINGTONE, index);
                    }
                }
                break;

            case MENU_GROUP_NOTIFICATION_SOUND:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        startSetAudio(REQUEST_SET_NOTIFICATION_SOUND, index);
                    } else {
                        startWriteSettingsRequest(REQUEST_SET_NOTIFICATION_SOUND, index);
                    }
                }
                break;

            case MENU_GROUP_ALARM_SOUND:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        startSetAudio(REQUEST_SET_ALARM_SOUND, index);
                    } else {
                        startWriteSettingsRequest(REQUEST_SET_ALARM_SOUND, index);
                    }
                }
                break;

            // The share text is nowPlayingText of the row, or the app name when that is empty; a
            // missing row or playlist shows an error toast instead.
            case MENU_GROUP_SHARE:
                if (shareAllowed) {
                    String msg = "";

                    String string;

                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            msg = nowPlayingText(trackItem);
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, AppTheme.getAppName(this, themeColor));
                            }

                            audioIntent = new Intent(android.content.Intent.ACTION_SEND);
                            audioIntent.setType("text/plain");
                            audioIntent.putExtra(Intent.EXTRA_TEXT, msg);

                        } else {
                            string = getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(this, string, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        string = getString(R.string.error_no_playlist);
                        Toast.makeText(this, string, Toast.LENGTH_LONG).show();
                    }

                    if (audioIntent != null) {
                        startActivity(audioIntent);
                    }
                }
                break;

            // The item is stored before showDialog because onPrepareDialog reads it to start the
            // fetch.
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        trackItem.type.isLive();
                        trackInfoItem = trackItem;
                        showDialog(DIALOG_TRACK_INFO_GETTING);
                    }
                }
                break;

            case MENU_GROUP_PLAY_TRACK:
            case MENU_GROUP_RESUME_TRACK:
                playTrack(index);
                usesPlaylist = true;
                break;

            // Downloads a cacheable, non-live row and plays it when done. The play request and a
            // playlist load request go into PendingIntents with fresh request codes from
            // RequestCodes.next(), since PendingIntents whose intents differ only in extras would
            // otherwise be shared. The bound cache service takes the download directly; without it
            // a DOWNLOAD intent with AUTOPLAY carries the same PendingIntent.
            case MENU_GROUP_CACHE_AND_PLAY:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);

                    if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLive()) {
                        int autoPlayRequestCode = RequestCodes.next();

                        Playlist list = playlist;

                        String title = trackItem.title;

                        Intent playTrackIntent = new Intent("com.mivorio.dev130378.app204275.audio.action.PLAY",
                            null, this, AudioService.class);
                        playTrackIntent.putExtra("com.mivorio.dev130378.app204275.extra.TRACK_INDEX", index);
                        playTrackIntent.putExtra("com.mivorio.dev130378.app204275.extra.PLAYER_TYPE", 3);

                        if (list != null) {
                            playTrackIntent.putExtra("com.mivorio.dev130378.app204275.extra.PLAYLIST_ID", list.id);
                        }

                        playTrackIntent.putExtra("com.mivorio.dev130378.app204275.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio8175_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playTrackIntent.putExtra("com.mivorio.dev130378.app204275.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio8175_PlaylistManager.createLoadIntent(this,
                            PLAYLIST_EXTERNAL_FILE);
                        playTrackIntent.putExtra("com.mivorio.dev130378.app204275.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent playTrackPendingIntent =
                            PendingIntent.getService(this, autoPlayRequestCode,
                            playTrackIntent, 0);

                        if (playTrackPendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(
                                    trackItem.uri, false, true, playTrackPendingIntent);
                            } else {
                                // Fallback: use Intent
                                Intent serviceIntent = new Intent(
                                    "com.mivorio.dev130378.app204275.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);

                                serviceIntent.putExtra("com.mivorio.dev130378.app204275.extra.FROM_URI",
                                    trackItem.uri);

                                serviceIntent.putExtra("com.mivorio.dev130378.app204275.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.mivorio.dev130378.app204275.extra.AUTOPLAY_INTENT",
                                    playTrackPendingIntent);
                                startService(serviceIntent);
                            }
                            usesPlaylist = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;

            // Queues a download without playback, through the bound service or, when unbound,
            // through a DOWNLOAD intent with AUTOPLAY false.
            case MENU_GROUP_DOWNLOAD_ONLY:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);

                    if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLive()) {
                        if (cacheService != null) {
                            cacheService.enqueueDownload(trackItem.uri);
                            return true;
                        }

                        Intent serviceIntent = new Intent(
                            "com.mivorio.dev130378.app204275.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);

                        serviceIntent.putExtra("com.mivorio.dev130378.app204275.extra.FROM_URI",
                            trackItem.uri);
                        serviceIntent.putExtra("com.mivorio.dev130378.app204275.extra.AUTOPLAY", false);
                        startService(serviceIntent);
                        return true;
                    }
                }
                break;

            // Cancelling goes only through the bound cache service; without it nothing happens.
            case MENU_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem trackItem = playlist.getItem(index);

                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.uri);
                        return true;
                    }
                }
                break;

            // Pause and stop apply only when this row is the current track of the list the service
            // plays; any other row is ignored, yet the item still counts as handled.
            case MENU_GROUP_PAUSE:
                {
                    Playlist pl = playlist;

                    boolean myList = (audioService != null &&
                            pl != null &&
                            pl.matches(audioService.getPlaylist()) &&
                            pl.currentIndex() == index);
                    if (myList) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                        startService(audioIntent);
                        return true;
                    }
                }
                break;

            case MENU_GROUP_STOP:
                {
                    Playlist pl = playlist;

                    boolean myList = (audioService != null &&
                            pl != null &&
                            pl.matches(audioService.getPlaylist()) &&
                            pl.currentIndex() == index);
                    if (myList) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                        startService(audioIntent);
                        return true;
                    }
                }
                break;

            case MENU_GROUP_DOWNLOAD:
                {
                    Playlist pl = playlist;

                    if (audioService != null && pl != null) {
                        boolean queued = false;
                        boolean myList = pl.matches(audioService.getPlaylist()) &&
                            pl.currentIndex() == index;
                        // Resetting the current track first sets the player back to its start, and
                        // the track's stored progress goes back to 0 as well.
                        if (myList) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.resetPlayback();
                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUri(index), 0);
                            }
                            queued = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUri(index), 0);
                                queued = true;
                            }
                        }
                        // The list is redrawn only after a reset call, so rows show their new
                        // cache state.
                        if (queued) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                }
                break;

            // Deletes the row's cached file through the bound service or, when unbound, through a
            // DELETE intent.
            case MENU_GROUP_DELETE:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);

                    if (trackItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(trackItem.uri);
                            return true;
                        }

                        Intent serviceIntent = new Intent(
                            "com.mivorio.dev130378.app204275.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.mivorio.dev130378.app204275.extra.FROM_URI",
                            trackItem.uri);
                        startService(serviceIntent);
                        return true;
                    }
                }
                break;

            default:
                // Let super handle it.
                return super.onContextItemSelected(item);
            }

            if (usesPlaylist) {
                eventName();
                getActivityTitleForAnalytics();
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * The info dialog's scroll is read from its live view only while the dialog shows; otherwise
     * the scroll key is not written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);

        if (trackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        state.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        state.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            // Save the ScrollView position
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                int scrollPos = view.getScrollY();
                trackInfoScrollY = scrollPos;
                state.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        state.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        state.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        state.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        state.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        state.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        state.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        state.putBoolean(KEY_START_PROGRESS_ACTION_WHEN_READY,
            refreshPending);
        state.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        state.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        state.putString(KEY_STATUS_TEXT, currentTitle);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a configuration change in progress; onPause clears the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels a running info task, stops the blink timer and drops the service reference before
     * the base class tears down.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;

        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        audioService = null;

        super.onDestroy();
    }

    private View trackInfoView;
    TrackInfoTask trackInfoTask;

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // The info view is kept in trackInfoView so onPrepareDialog can fill it and
        // onSaveInstanceState can read its scroll. OK and cancel both clear showingTrackInfo.
        switch (id) {
        case DIALOG_TRACK_INFO: {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int button) {
                            showingTrackInfo = false;
                       }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                       }
                    }).create();
        }

        case DIALOG_TRACK_INFO_GETTING: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(
                getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog stops the running task and forgets the item; with no
            // task it does nothing.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialogInterface) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(DIALOG_TRACK_INFO_GETTING);
                   }
               }
            });
            return progressDialog;
        }

        default:
            return super.onCreateDialog(id);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs each time a managed dialog is shown, so the info dialog is refilled from the
        // current fields every time rather than only when created.
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case DIALOG_TRACK_INFO:
            if (showingTrackInfo && trackInfoView != null) {
                TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    text.setText(trackInfoTitle != null &&
                        trackInfoTitle.length() > 0 ?
                        trackInfoTitle :
                        getString(R.string.track_has_no_title));
                }

                // The artist, album, year, stats and description sections all follow one pattern:
                // heading, divider and text are shown together with the text when it is non-empty,
                // and all hidden otherwise.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                final TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (artist != null) artist.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                final TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (album != null) album.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                final TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (year != null) year.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcast =
                    (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (shoutcast != null) shoutcast.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                final TextView description =
                    (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the text has been laid out, when
                        // the ScrollView knows its content height.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (description != null) description.setVisibility(View.GONE);
                }
            }

            break;

        // Picks a fetch for the item: a live stream whose uri equals lastBadHtml gets empty stats
        // at once, other live streams a StreamInfoTask, asset tracks an AssetInfoTask on the
        // asset's file descriptor, and other tracks an HtmlFetchTask. Without an item the progress
        // dialog is removed through the handler.
        case DIALOG_TRACK_INFO_GETTING:
            AudioItem trackItem = this.trackInfoItem;
            if (trackItem != null) {
                String path = trackItem.uri;
                if (trackItem.type.isLive()) {
                    if (!isNewBadHtml(path)) {
                        // Don't tie up connections when we already know all will fail
                        onTrackInfoLoaded(trackItem, ListenerStats.empty());
                    } else {
                        this.trackInfoItem = trackItem;

                        StreamResultListener listener =
                            new StreamResultListener(this, trackItem);

                        StreamInfoTask task = new StreamInfoTask(listener);

                        StreamInfoTask wrapperTask = task;

                        this.trackInfoTask = wrapperTask;

                        task.execute(path);
                    }
                } else {
                    this.trackInfoItem = trackItem;

                    AssetResultListener listener =
                        new AssetResultListener(this, trackItem);
                    if (trackItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);

                        this.trackInfoTask = task;

                        try {
                            String fileName = trackItem.uri;
                            String folder = playlist.folder;
                            // With folder "music" and uri "a.mp3" the asset path is "music/a.mp3";
                            // a null or empty folder leaves "a.mp3".
                            String assetPath = folder != null && !"".equals(folder) ?
                                folder + "/" + fileName : fileName;
                            AssetFileDescriptor afd = getAssets().openFd(assetPath);

                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;

                            Handler handler1 = handler;
                            if (handler1 != null) {
                                handler1.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_TRACK_INFO_GETTING);
                                    }
                                });
                            }
                        }
                    } else {
                        HtmlFetchTask task = new HtmlFetchTask(listener);
                        this.trackInfoTask = task;
                        task.execute(trackItem.uri);
                    }
                }
            } else {
                Handler handler1 = handler;
                if (handler1 != null) {
                    handler1.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_TRACK_INFO_GETTING);
                        }
                    });
                }
            }
            break;
        }
    }

    /**
     * Listener stats of a live stream for the track info dialog. A page without a usable status
     * line (-1, -3) keeps the stream uri in lastBadHtml and the dialog opens without stats; with no
     * page at all the progress dialog is removed and a toast tells of it.
     */
    static final class StreamResultListener implements StreamInfoTask.Callback
    {
        /**
         * Holds the activity and item so the task's callbacks can fill the dialog fields for that
         * item.
         */
        final Radio8175 activity;
        final AudioItem item;

        StreamResultListener(Radio8175 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        public void onPreExecute()
        {
        }

        public void onStatsParsed(ListenerStats stats)
        {
            activity.onTrackInfoLoaded(item, stats);
        }

        public void onError(String html, int code)
        {
            // The uri is remembered for codes -1 and -3 so the next info request for it skips the
            // network; any other code ends the fetch with a toast.
            if (code == -1 || code == -3) {
                activity.lastBadHtml = item.uri;
                activity.onTrackInfoLoaded(item, ListenerStats.empty());
            } else {
                activity.trackInfoTask = null;
                activity.trackInfoItem = null;
                activity.removeDialog(DIALOG_TRACK_INFO_GETTING);
                Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Tags of a file or asset track for the track info dialog, with the item's own title and
     * description.
     */
    static final class AssetResultListener implements TrackInfoTask.Callback
    {
        final Radio8175 activity;
        final AudioItem item;

        AssetResultListener(Radio8175 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        public void onPreExecute()
        {
        }

        public void onInfoParsed(String title, String album, String artist, String year, String description)
        {
            // Clears the pending fetch and removes the progress dialog before showing the info
            // dialog, so a later saved Bundle carries no pending item. The stats text is set empty
            // so its section stays hidden.
            activity.trackInfoTask = null;
            activity.trackInfoItem = null;
            activity.removeDialog(DIALOG_TRACK_INFO_GETTING);
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = artist;
            activity.trackInfoAlbum = album;
            activity.trackInfoYear = year;
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(DIALOG_TRACK_INFO);
        }
    }

    private ServiceConnection playerConnection =
        new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder's serviceReference may yield null, which the later checks allow for. A
            // missing or empty service playlist receives this one; a matching one replaces this
            // playlist so the rows show the service's own instance. Any pending autoplay then
            // runs.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null && isPlaylistActive() &&
                    audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist pl = audioService.getPlaylist();
                if (pl == null || pl.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else {
                    // The service already has a playlist
                    if (playlist.matches(pl)) {
                        playlist = pl;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        AudioListAdapter adapter = (AudioListAdapter)
                            recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(pl);
                        }
                    }
                }

                // Here autoPlayTrack plays without checking the player state, unlike
                // updatePlaylistView, which plays only a stopped player or one paused on another
                // list.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only serviceBound is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection =
        new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // selectFile is called with the shared cache file name before mergeAndDelete runs with
            // this screen's own file name.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            cacheService.selectFile("audio_cache.dat");

            cacheService.mergeAndDelete("Radio8175_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            serviceSession = null;
        }
    };

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    // Brings the cache states of the playlist's tracks in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by AudioCacheServiceReceiver before execute; the task reads the playlist and
         * services and calls into the cache service through it.
         */
        Radio8175 activity;

        /**
         * Runs on a background thread. For each track in the playlist, a download flag whose file
         * is missing, or whose storage is disabled, is cleared; a DOWNLOADED state gets its flag
         * set or goes back to NONE; a QUEUED track is enqueued again when automatic download is
         * on; and a PLAYING or STREAMING track that is not the current one becomes STOPPED. The
         * current track of the active list then takes STREAMING, PLAYING or PAUSED from the
         * player. Each step checks isCancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist list = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean changed = false;
            if (list != null && activity.cacheService != null) {
                boolean storageAvailable = CacheSettings.isOfflineCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean sameList = list.matches(audioService.getPlaylist());
                    // When the service plays another list, current is AudioItem.empty(); isCurrent
                    // is only used together with sameList, so no track of this list is treated as
                    // current.
                    AudioItem current = sameList ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = list.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = list.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameTrackAs(current);
                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloadFlag) {
                                    if (!(storageAvailable && activity.cacheFileExists(cacheItem.filePath))) {
                                        activity.cacheService.setDownloadFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.filePath)) {
                                        activity.cacheService.setDownloadFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLive()) {
                                        activity.cacheService.enqueueDownload(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!sameList || !isCurrent)) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (sameList && isCurrent) {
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
                                    // A player that is neither playing nor paused leaves the
                                    // current track's state as the earlier steps set it.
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
                    // Without a bound audio service only the download flags are reconciled with
                    // the files; playing states are left alone.
                    int count = list.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = list.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloadFlag) {
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloadFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.filePath)) {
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
            // The changed flag goes to onPostExecute as a Boolean.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Rows are redrawn only when some state changed and the task was not cancelled.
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
