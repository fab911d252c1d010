/*
 * Shows one radio playlist, drives a bound playback service and a bound cache service, and mirrors
 * their state in a title line, a time readout, play/pause buttons and the playlist rows. The
 * playlist is either built at once from resource arrays or, when it is expandable, loaded or
 * expanded by a separate playlist manager service whose result comes back as a local broadcast and
 * replaces the playlist field. onStart binds both services and registers four local broadcast
 * receivers, and onStop saves, unbinds and unregisters them, so updates arrive only while the
 * screen is started. The playlist instance is shared with the playback service through
 * setPlaylist, and isPlaylistPlaying, which compares the two, gates most UI updates. A per-track
 * context menu starts downloads, clears progress, shares, shows track info through background
 * tasks and two managed dialogs, or sets a track as a sound after a chain of settings and storage
 * permission checks.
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
 * Acts as the click listener for the play, pause and stop buttons and, through the two adapter
 * interfaces, receives row clicks and row context-menu requests; row clicks end in playTrack, and
 * the row menu built in onTrackMenu is handled in onContextItemSelected.
 */
public class Radio52967 extends MivorioActivity
  implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener
{
  /**
   * -1 means no theme has been chosen; onCreate replaces it with AppTheme.getAccentColor, and the
   * value is later passed to AppTheme.getAppName to build the fallback share text.
   */
  int themeIndex = -1;
  // broadcast event handling
  private AudioServiceReceiver audioServiceReceiver = null;
  /**
   * Each receiver field is non-null while its receiver is registered: onStart creates and
   * registers one only when the field is null, and onStop unregisters it and sets the field back
   * to null, so repeated starts never register a receiver twice.
   */
  private SetRingtoneReceiver ringtoneReceiver = null;
  private PlaylistManagerReceiver playlistReceiver = null;
  private LocalBroadcastManager broadcastManager = null;
  /**
   * The two pending fields carry the chosen action and row across the asynchronous permission and
   * settings steps, because the dialogs and result callbacks run later; the refusal, cancel and
   * permission-result paths each put both back to -1.
   */
  private int pendingRequestType = -1; // on request result: 1=ringtone, 2=notification_sound, 3=alarm_sound
  private int pendingTrackIndex = -1;
  private PlaybackMode playbackMode = PlaybackMode.STREAM;
  private Playlist playlist;
  private int primaryColor = 0 - 0x20000001;
  private int secondaryColor = 0 - 0x20000001;
  private int toolbarColor;
  /**
   * serviceBound becomes true only in onServiceConnected, while bindingRequested is set as soon as
   * bindService is called; onStart checks both so it does not bind again before the first
   * connection arrives, and onStop unbinds when either is set.
   */
  private boolean serviceBound = false;
  private boolean bindingRequested = false;
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean shareActionShown = true;
  /**
   * Flipped by the blink runnable on each run, so the time view alternates between visible and
   * invisible while playback is paused.
   */
  private boolean blinkVisible = false;
  /**
   * Item whose track info is being fetched; onSaveInstanceState stores it as a parcelable, and a
   * non-null value after restore makes onCreate treat the fetch as still under way.
   */
  AudioItem pendingItem = null;
  /**
   * The running info task; it is cancelled when the progress dialog is cancelled or the activity
   * is destroyed, and set back to null when a result, an error or an asset failure ends the fetch.
   */
  TrackInfoTask infoTask = null;
  /**
   * URL of the last live stream whose status page gave no usable status; isNewBadHtml compares
   * against it so the progress dialog skips a repeat fetch for that URL and shows empty statistics
   * at once.
   */
  volatile String lastBadHtml = null;
  /**
   * True when the resource arrays describe a playlist that the manager service must expand; it
   * decides whether onCreate loads, onRestart reloads and onStop saves the playlist, and it is
   * kept in the saved instance state.
   */
  private boolean playlistExpandable = false;
  private boolean startPlayback = false;
  private boolean retainingConfig = false;
  protected RecyclerView playlistView = null;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshItem = null;
  /**
   * Set when a refresh animation is asked for before the options menu exists; onCreateOptionsMenu
   * calls startRefreshAnimation again once it has found the refresh item.
   */
  private boolean startProgressWhenReady = false;
  /**
   * Whether the options menu keeps its refresh item; it is saved with the instance state and
   * restored in onCreate.
   */
  private boolean needRefreshAction = false;
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  // cleared when the cache service disconnects
  private ServiceSession cacheClient = null;
  /**
   * Last text passed to setTrackTitle; it is saved so the title line can be restored after
   * recreation, and it is compared with the no_track string before the title is cleared.
   */
  private String statusText = null;
  /**
   * True while the track info dialog is open; its OK button and its cancel both clear it, and
   * onPrepareDialog fills the dialog only when it is set.
   */
  boolean showingTrackInfo = false;
  // target instance
  private int autoPlayTrackIndex = -1;
  // cache service and sync task
  private AudioCacheService cacheService = null;
  /**
   * Holds the return value of bindService from onStart, so it is true only when that bind was
   * accepted, and onStop unbinds the cache connection only in that case.
   */
  private boolean cacheBound = false;
  private CacheSyncTask cacheTask = null; // sync activity playlist with cache service
  // playback service
  private AudioService audioService = null;
  /**
   * Each time the BlinkTimer runs this runnable, the time view is shown or hidden by blinkVisible
   * and the flag is flipped; stopBlinking stops the timer and forces the view visible so the time
   * is never left hidden.
   */
  private BlinkTimer blinkController = new BlinkTimer(new Runnable()
  {
    public void run()
    {
      if (timeView != null) {
        timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = ! blinkVisible;
      }
    }
  });
  /**
   * These fields are the snapshot the track info dialog shows: showTrackInfo or the info task
   * callback fills them before showDialog(2), onPrepareDialog reads them, and onSaveInstanceState
   * keeps them so a dialog reopened after recreation shows the same text and scroll offset.
   */
  String trackTitle;
  String trackArtist;
  String trackAlbum;
  String trackYear;
  String trackDescription;
  String trackShoutcast;
  int trackInfoScrollY;
  private static boolean defaultEnabled = true;
  private static MivorioActivity.ParentChecker parentLookup = new MivorioActivity.ParentChecker();

  /**
   * Inflated each time dialog 2 is created; onPrepareDialog fills its rows and onSaveInstanceState
   * reads its scroll position from it.
   */
  private View trackInfoView;

  /**
   * Binding to the service that provides playback.
   */
  private ServiceConnection playbackConnection = new ServiceConnection()
  {
    public void onServiceConnected(ComponentName name, IBinder service)
    {
      // set the service reference
      audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
      // serviceBound is set before updatePlaybackUi runs, and blinking starts only when the
      // service is paused on this same playlist.
      serviceBound = true;
      updatePlaybackUi();
      if (audioService != null) {
        if (isPlaylistPlaying()) {
          if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
            startBlinking();
          }
        }
      }
      // share the playlist with the service
      if (playlist != null && audioService != null) {
        // A missing or empty service playlist is replaced by this one without autostart; a
        // matching one replaces the local copy and is given to the adapter, so the rows and the
        // service share one index and state; a different playlist is left with the service.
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
          AudioListAdapter adapter = (AudioListAdapter)playlistView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }
        // A pending auto-play index from the launching intent takes priority over startPlayback,
        // and both are cleared after one use so a later reconnect does not restart playback;
        // playTrack needs audioService, which is why the intent's index waits for this callback.
        if (autoPlayTrackIndex >= 0) {
          playTrack(autoPlayTrackIndex);
          autoPlayTrackIndex = -1;
          startPlayback = false;
        }
        else if (startPlayback) {
          playTrack(0);
          startPlayback = false;
        }
      }
    }
    public void onServiceDisconnected(ComponentName name)
    {
      // Only the flag is cleared; audioService keeps its last reference until onDestroy sets it to
      // null.
      serviceBound = false;
    }

  };
 
  /**
   * Binding to the service that provides caching.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    public void onServiceConnected(ComponentName name, IBinder service)
    {
      // set the background service reference
      cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
      cacheBound = true;

      cacheService.selectFile("audio_cache.dat");

      cacheService.mergeAndDelete("Radio52967_cache.dat");
    }
    public void onServiceDisconnected(ComponentName name)
    {
      cacheBound = false;
      cacheClient = null;
    }
  };

  private Runnable progressUpdater = new Runnable() {
    public void run() {
      // Reads the service position once per run, and -1, meaning no position, is shown as "0:00"
      // while the seek bar is set to -1. The runnable reschedules itself 1000 ms later only while
      // the service reports playing, so the loop ends on pause or stop, and onStop removes it from
      // both views.
      if (audioService != null) {
        int updatedPosition = audioService.getPosition();

        // With a seek bar the bar moves and the next run is posted on it; without one only the
        // time text changes and the next run is posted on the time view instead.
        if (seekBar != null) {
          if (updatedPosition != -1) {
            seekBar.setProgress(updatedPosition);
            setTimeText(TimeFormatter.format(updatedPosition));
          }
          else {
            seekBar.setProgress(updatedPosition);
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
        else {
          if (updatedPosition != -1) {
            setTimeText(TimeFormatter.format(updatedPosition));
          }
          else {
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            timeView.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * Example: title "Song", artist "A", year "1999" gives "Song (A, 1999)". With album "B" alone,
   * it gives "Song (B)". A playable item also has its URL appended after a space. With no title,
   * the text is the URL alone. A non-empty result is wrapped in the listening_to string; an empty
   * one is returned as "".
   */
  private String nowPlayingText(AudioItem item)
  {
    String result = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean validArtist = artist != null && artist.length() > 0;
        boolean validAlbum = album != null && album.length() > 0;
        boolean validYear = year != null && year.length() > 0;
        if (validArtist || validAlbum || validYear) {
          result = title + " (";
          if (validArtist) {
            result += artist;
            if (validAlbum) {
              result += ", " + album;
            }
            if (validYear) {
              result += ", " + year;
            }
          }
          else if (validAlbum) {
            result += album;
            if (validYear) {
              result += ", " + year;
            }
          }
          else if (validYear) {
            result += year;
          }
          result += ")";
        }
        else {
          result = title;
        }
        // The URL is appended only on this titled path; a result that is still empty gets no
        // leading space.
        if (item.hasUri()) {
          if (result.length() > 0) {
            result += " ";
          }
          result += item.uri;
        }
      }
      else {
        // On the untitled path hasUri is not consulted, so any non-empty uri becomes the whole
        // text.
        String url = item.uri;
        if (url != null && url.length() > 0) {
          result = item.uri;
        }
      }
    }
    return (result.length() > 0) ? getString(R.string.listening_to, result) : "";
  }

  /**
   * Stores the request in the pending fields first, since both the rationale dialog and the
   * permission result callback read them later. Without storage write permission it either shows
   * the rationale dialog, whose OK requests the permission, or requests it at once; the request
   * code is the request type, 1 to 3, which onRequestPermissionsResult maps back. With the
   * permission already held it sets the track now and clears the pending fields.
   */
  private void checkPermissionThenSetAs(int requestType, int trackIndex)
  {
    pendingRequestType = requestType;
    pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      // first, explain that we need the permission
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // showConfirmDialog passes this listener to both OK and Cancel, so which tells them apart;
        // any button other than OK abandons the request.
        DialogInterface.OnClickListener confirmCallback = new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which)
          {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // The request code is taken from pendingRequestType at click time, which was set
                // from requestType when this method started.
                ActivityCompat.requestPermissions(Radio52967.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                break;
              default:
                pendingRequestType = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        };
        DialogInterface.OnCancelListener cancelCallback = new DialogInterface.OnCancelListener()
        {
          public void onCancel(DialogInterface dialog)
          {
            pendingRequestType = -1;
            pendingTrackIndex = -1;
          }
        };
        showConfirmDialog(getString(R.string.file_save_permission_request), confirmCallback, cancelCallback);
      }
      else {
        // no explanation needed; request the permission
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
        // requestType will be returned in onRequestPermissionsResult
      }
    }
    else {
      // set as specified ringtone type
      switch (requestType) {
        // Request types 1, 2 and 3 map to ringtone types 1, 2 and 4, the values typeLabel accepts;
        // for example the alarm is request type 3 but ringtone type 4, and an unlisted request
        // type sets nothing.
        case 1:
          setTrackAsType(trackIndex, 1); // ringtone
          break;
        case 2:
          setTrackAsType(trackIndex, 2); // notification
          break;
        case 3:
          setTrackAsType(trackIndex, 4); // alarm
          break;
      }
      pendingRequestType = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Asks the user first and, on OK, opens the system screen where this app may be allowed to
   * modify system settings, under request code 50; onActivityResult then rechecks canWriteSettings
   * and continues with checkPermissionThenSetAs from the stored pending fields.
   */
  private void requestWriteSettingsThenSet(int requestType, int trackIndex)
  {
    pendingRequestType = requestType;
    pendingTrackIndex = trackIndex;
    DialogInterface.OnClickListener confirmCallback = new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which)
      {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            // The package URI names this app's package, so the settings screen opens on this app's
            // entry.
            settingsIntent.setData(Uri.parse("package:com.mivorio.dev130378.app204275"));
            startActivityForResult(settingsIntent, 50);
            break;
          default:
            pendingRequestType = -1;
            pendingTrackIndex = -1;
            break;
        }
      }
    };
    DialogInterface.OnCancelListener cancelCallback = new DialogInterface.OnCancelListener()
    {
      public void onCancel(DialogInterface dialog)
      {
        pendingRequestType = -1;
        pendingTrackIndex = -1;
      }
    };
    showConfirmDialog(getString(R.string.write_settings_permission_request), confirmCallback, cancelCallback);
  }

  private void loadPlaylist(long maxAgeMilliseconds)
  {
    // The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
    // PlaylistManagerReceiver, and the second one triggers expandPlaylist. The age limit goes in
    // the max-age extra: onCreate passes 86400000 ms (24 hours) or 0 while track info is being
    // restored, and onRestart passes 24 hours.
    Intent serviceIntent = new Intent("com.mivorio.dev130378.app204275.Radio52967.PlaylistManager.action.LOAD", null,
        this, Radio52967_PlaylistManager.class);
    // set playlist filename
    serviceIntent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.FILENAME", "Radio52967_playlist.json");
    serviceIntent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
    startService(serviceIntent);
  }

  private void showTrackInfo(final AudioItem item, final ListenerStats result)
  {
    // Called from task callbacks; the work is posted to handler, which was created without a
    // Looper argument while the activity was constructed, so the dialog changes run on that
    // thread's queue.
    infoTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable()
      {
        public void run()
        {
          // The progress dialog 3 is removed before the info dialog 2 is shown, so the two never
          // stay on screen together.
          removeDialog(3);
          String eolSign = System.getProperty("line.separator");

          // track title and listener stats
          if (result != null && result != ListenerStats.empty()) {
            // Example: item title "Radio X" with stream title "Song" gives "Radio X", two line
            // breaks, then "Song"; an empty stream title leaves the item title alone. The
            // statistics text has status, current and unique listeners, peak, maximum and bitrate,
            // each on its own line.
            trackTitle = result.getStreamTitle().length() > 0
                ? item.title + eolSign + eolSign + result.getStreamTitle()
                : item.title;

            // status/description
            trackShoutcast = getString(result.online != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)
                + eolSign + getString(R.string.metadata_current_listeners,
                result.currentListeners, result.uniqueListeners)
                + eolSign + getString(R.string.metadata_peak_listeners,
                result.peakListeners)
                + eolSign + getString(R.string.metadata_max_listeners,
                result.maxListeners)
                + eolSign + getString(R.string.metadata_bitrate,
                result.bitrate);
          }
          else {
            trackTitle = item.title;
            trackShoutcast = "";
          }

          // track metadata
          trackArtist = "";
          // Artist, album and year are cleared because listener statistics carry none, which makes
          // onPrepareDialog hide those rows; without this a value from an earlier non-live track
          // would still show.
          trackAlbum = "";
          trackYear = "";

          // get the item's description text that was in the playlist file
          trackDescription = item.description;

          // start with scroll pos 0
          trackInfoScrollY = 0;

          // The flag must be set before showDialog(2), since onPrepareDialog fills the rows only
          // while it is true.
          showingTrackInfo = true;
          showDialog(2);

          isNewBadHtml(item.uri);
        }
      });
    }
  }

  private void setShuffleMode(Playlist.ShuffleMode mode, String message)
  {
    // Sets the mode on the local playlist and on the service's playlist, which may be another
    // instance, then stores the mode name under PLAYLIST_MODE, where getPlaylistMode looks first.
    // The options menu passes a null message, so only the shuffle indicator click shows a toast.
    if (playlist != null) {
      playlist.shuffleMode = mode;
    }
    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    else {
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

  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    // The mode goes to the service through setRepeatMode, to the local playlist, and by name into
    // the audio preferences under REPEAT_MODE; a null or empty message shows no toast.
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

  private void showToast(String message)
  {
    if (message != null && message.length() > 0) {
      // One Toast is created on first use and then reused, so a new message replaces the text on
      // screen instead of queuing a second toast behind it.
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  private void savePlaylist()
  {
    // The intent carries only the file name; the playlist itself is handed to the manager through
    // its static setter before the service is started, so the setter call has to come first.
    Intent serviceIntent = new Intent("com.mivorio.dev130378.app204275.Radio52967.PlaylistManager.action.SAVE", null,
        this, Radio52967_PlaylistManager.class);
    // set playlist filename
    serviceIntent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.FILENAME", "Radio52967_playlist.json");
    // make the playlist available to the service before invoking
    Radio52967_PlaylistManager.setCurrentPlaylist(playlist);
    startService(serviceIntent);
  }

  private void expandPlaylist()
  {
    // The manager receives an empty playlist description built here under the same key onCreate
    // uses, plus the four resource array ids to expand from, and is told to save the result to the
    // playlist file. A PLAYLIST_EXPANDED broadcast or an ERROR broadcast with ERROR_EXPANDING
    // status later stops the refresh animation started at the end.
    Intent serviceIntent = new Intent("com.mivorio.dev130378.app204275.Radio52967.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Radio52967_PlaylistManager.class);
    Playlist.Builder expander = new Playlist.Builder(this);
    // The key joins folder and file name with "/", the same value onCreate builds from
    // playlistFolder and playlistFilename.
    expander.playlistKey = "Radio52967/radio_playlist_204275_130378_52967";
    expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
    expander.shuffleMode = getPlaylistMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.ownerClass = getClass().getName();
    Radio52967_PlaylistManager.setCurrentPlaylist(expander.build());
    serviceIntent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio52967_track_files);
    serviceIntent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio52967_track_titles);
    serviceIntent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio52967_track_descriptions);
    serviceIntent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio52967_track_types);
    serviceIntent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.FILENAME", "Radio52967_playlist.json");
    serviceIntent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(serviceIntent);
    startRefreshAnimation();
  }

  /**
   * If the menu item exists its action view is expanded now; otherwise startProgressWhenReady is
   * set so onCreateOptionsMenu starts the animation when it finds the refresh item. Example:
   * called from onCreate before the menu is built, it only sets the flag.
   */
  private void startRefreshAnimation()
  {
    boolean waitForMenu;
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      waitForMenu = false;
    }
    else {
      waitForMenu = true;
    }
    startProgressWhenReady = waitForMenu;
  }

  /**
   * Also clears the deferred flag, so a menu built later does not start the animation again.
   */
  private void stopRefreshAnimation()
  {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
    startProgressWhenReady = false;
  }

  private void syncServicePlaylist(Playlist newPlaylist)
  {
    // Hands a newly loaded or expanded playlist to the service while keeping the service's place
    // in it. With no service playlist the new one is set directly, and with the same instance only
    // the player state is copied. A different instance is set only if it matches the service's
    // playlist; otherwise the method returns and the service keeps its own.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.reset();
        if (servicePlaylist != newPlaylist) {
          if (! servicePlaylist.matches(newPlaylist)) {
            return;
          }
          // The service playlist's index is used only if the item there is the track the service
          // is on; otherwise the current item is looked up in the new playlist, first as an item
          // and then by URI. Example: index 2 while the service plays an item found at index 5 of
          // the new list gives 5; an item found nowhere gives -1, which fails isValidIndex and
          // leaves the new playlist's own index.
          int index = servicePlaylist.currentIndex();
          if (index == -1 || ! AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            }
            else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The player state is copied before setPlaylist, so the new playlist reports the service's
        // state to the rows.
        newPlaylist.playerState = audioService.getPlayerState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  private boolean cacheFileExists(String path)
  {
    // False with no cache service or with a null or empty path; otherwise the path is resolved
    // through the cache service before the file is checked.
    return cacheService != null && path != null && path.length() > 0
        && new File(cacheService.getFilePath(path)).exists();
  }

  /**
   * Always OFF; the playlist receiver applies it to every loaded or expanded playlist.
   */
  private static Playlist.RepeatMode getRepeatMode()
  {
    return Playlist.RepeatMode.OFF;
  }

  private void startBlinking()
  {
    if (blinkController != null) {
      blinkController.start();
    }
  }

  private void stopBlinking()
  {
    if (blinkController != null && timeView != null) {
      blinkController.stop();
      // Forcing the view visible after stopping keeps the time from staying hidden when the last
      // blink hid it.
      timeView.setVisibility(View.VISIBLE);
    }
  }

  private void resetProgress()
  {
    // onStop sets seekBar to null, so it is looked up again here.
    if (seekBar == null) {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setTimeText("0:00");
  }

  @Override
  protected void onActivityResult(int request, int result, Intent data)
  {
    // Matches the request code used in requestWriteSettingsThenSet. When the user granted the
    // settings permission and a request is pending, the chain continues with the storage
    // permission step; otherwise the pending fields are cleared. Other request codes reach only
    // super.
    final int REQUEST_APP_SETTINGS_PERMISSION = 50;

    switch (request) {
      case REQUEST_APP_SETTINGS_PERMISSION:
        if (canWriteSettings()) {
          if (pendingRequestType != -1 && pendingTrackIndex != -1) {
            checkPermissionThenSetAs(pendingRequestType, pendingTrackIndex);
          }
        }
        else {
          pendingRequestType = -1;
          pendingTrackIndex = -1;
        }
        break;
    }
    super.onActivityResult(request, result, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmCallback,
                                 DialogInterface.OnCancelListener cancelCallback)
  {
    // Both buttons use confirmCallback, so the caller's listener must check which button fired;
    // cancelling the dialog goes to cancelCallback instead.
    AlertDialog confirmationDialog = new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, confirmCallback)
        .setNegativeButton(android.R.string.cancel, confirmCallback)
        .setOnCancelListener(cancelCallback)
        .create();
    confirmationDialog.show();
  }

  private boolean isNewBadHtml(String url)
  {
    // True for any non-null URL other than the last unparsable one; a null URL gives false.
    boolean result = url != null && !url.equals(lastBadHtml);

    return result;
  }

  private void updatePlayPauseButtons(boolean fromPlaying)
  {
    // Shows exactly one of the two buttons: pause only when the caller reports playing and the
    // service's playlist matches this one, play otherwise. Each button is looked up once and then
    // cached.
    boolean usePause = fromPlaying && isPlaylistPlaying();

    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setVisibility(usePause ? View.GONE : View.VISIBLE);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setVisibility(usePause ? View.VISIBLE : View.GONE);
    }
  }

  private void setTrackAsType(int trackIndex, int type)
  {
    // The checks run in order: external storage mounted, playlist present, valid index, not a live
    // stream, and for ringtone type 1 a device with a phone; each failure shows a toast. On
    // success SetRingtoneService receives the item, the playlist folder to save into and the type,
    // which must be 1, 2 or 4 because typeLabel throws for any other value.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      // fetch the track description for toast
      if (playlist != null) {
        AudioItem selectedItem = playlist.isValidIndex(trackIndex)
            ? playlist.getItem(trackIndex) : null;
        if (selectedItem != null) {
          if (selectedItem.type.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                typeLabel(type)), Toast.LENGTH_LONG).show();
          }
          else {
            // a ringtone needs telephony
            boolean telephonyRequired = !hasTelephony() && type == 1; // ringtone
            // True when a ringtone is requested on a device whose telephony manager reports no
            // phone type.
            if (telephonyRequired) {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
            else {
              Intent serviceIntent = new Intent(this, SetRingtoneService.class);
              serviceIntent.putExtra("com.mivorio.dev130378.app204275.SetRingtoneService.AUDIO_ITEM", selectedItem);
              // need the folder to save the file
              serviceIntent.putExtra("com.mivorio.dev130378.app204275.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              serviceIntent.putExtra("com.mivorio.dev130378.app204275.SetRingtoneService.RINGTONE_TYPE", type);
              startService(serviceIntent);
            }
          }
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
          typeLabel(type)), Toast.LENGTH_LONG).show();
    }
  }

  private void setTimeText(String time)
  {
    if (timeView == null) {
      timeView = (TextView)findViewById(R.id.time_current);
    }
    if (timeView != null) {
      timeView.setText(time);
    }
  }

  private void playTrack(int trackIndex)
  {
    // The current index is set first, then the item is read through the adapter, so playlistView
    // must already have an adapter; nothing is played while audioService is null, which is why
    // onServiceConnected retries a pending auto-play.
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    AudioListAdapter adapter = (AudioListAdapter)playlistView.getAdapter();
    AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
    if (item != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoStart(false);
        Intent playIntent = new Intent(audioService.getPlayAction(), null,
            this, audioService.getClass());
        // The play intent names the track index; the service receives this playlist through
        // setPlaylist just before it.
        playIntent.putExtra("com.mivorio.dev130378.app204275.extra.TRACK_INDEX", trackIndex);

        startService(playIntent);

        // Clearing titleView makes updatePlaybackUi, which sets the title only when titleView is
        // null, show the new track's title; setTrackTitle then looks the view up again.
        titleView = null;

        // Without a binding the play intent is reused for bindService, so onServiceConnected
        // updates the UI when the connection arrives.
        if (! serviceBound) {
          bindingRequested = true;
          bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        else {
          // reuse binding
          updatePlaybackUi();
        }
      }
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    // Request codes 1 to 3 are the request types passed to requestPermissions; an empty or denied
    // result does nothing, and the pending fields are cleared after every code, including those
    // handed to super.
    switch (requestCode) {
      case 1: // ringtone
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAsType(pendingTrackIndex, 1);
        }
        break;

      case 2: // notification
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAsType(pendingTrackIndex, 2);
        }
        break;

      case 3: // alarm
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAsType(pendingTrackIndex, 4);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;

    }
    pendingRequestType = -1;
    pendingTrackIndex = -1;
  }

  private void setTrackTitle(String title)
  {
    // statusText keeps the text even when the title view is missing, so onSaveInstanceState can
    // store it.
    statusText = title;
    if (titleView == null) {
      titleView = (TextView)findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(title);
    }
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    // Only an expandable playlist is refreshed on restart: the manager's stored status decides
    // whether to expand again or reload the saved file with a 24-hour limit, and any other status
    // changes nothing.
    if (playlistExpandable) {
      AdHelper.onRestart();
      PlaylistStatus status = Radio52967_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  /**
   * Maps ringtone types 1, 2 and 4 to their label strings and throws IllegalArgumentException for
   * any other value, such as an unmapped request type 3.
   */
  private String typeLabel(int ringtoneType)
  {
    int resId;
    switch (ringtoneType) {
      case 1:
        resId = R.string.ringtone;
        break;
      case 2:
        resId = R.string.notification_sound;
        break;
      case 4:
        resId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);

    }
    String result = getString(resId);

    return result;
  }

  /**
   * Lower-cases "Radio", so the result is "radio_event".
   */
  private static String eventName() {
    String result = "Radio".toLowerCase() + "_event";

    return result;
  }

  @Override
  public void onTrackClick(int trackIndex)
  {
    // A negative index is dropped before it reaches playTrack.
    if (trackIndex < 0) {
      return;
    }
    playTrack(trackIndex);
    eventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public void onTrackMenu(ContextMenu menu, int trackIndex)
  {
    // Each entry stores the action in its group id and the track index in its item id, which
    // onContextItemSelected reads back; an index outside the playlist gets no entries.
    if (playlist != null && playlist.isValidIndex(trackIndex)) {
      AudioItem item = playlist.getItem(trackIndex);
      // header with item title
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also needs telephony, matching the check in setTrackAsType; the
      // notification, alarm and share entries depend only on their flags.
      if (ringtoneAllowed && hasTelephony()) {
        menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed) {
        menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
        menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
      }
      // Cache entries are added by the cache service only for cacheable, non-live items while it
      // is bound; the last argument tells it whether this row is the track the service is playing
      // from this playlist.
      if (item != null && item.isCacheable() && !item.type.isLive() && cacheService != null) {
        cacheService.addMenuItems(menu, trackIndex, item, audioService, isPlaylistPlaying() && playlist.currentIndex() == trackIndex);
      }
    }
  }

  @Override
  public void onClick(View v)
  {
    if (v != null) {
      int id = v.getId();
      // Play hands this playlist to the service and asks for the current index, or 0 with no
      // playlist; play, pause and stop do nothing before the service connects.
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent playIntent = new Intent(audioService.getPlayAction(), null,
              this, audioService.getClass());
          playIntent.putExtra("com.mivorio.dev130378.app204275.extra.TRACK_INDEX",
              playlist != null ? playlist.currentIndex() : 0);
          playIntent.putExtra("com.mivorio.dev130378.app204275.extra.PLAYER_TYPE", 3);

          startService(playIntent);
          eventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause) {
        if (audioService != null) {
          Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
              this, audioService.getClass());
          startService(pauseIntent);
        }
      }
      else if (id == R.id.stop) {
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null,
              this, audioService.getClass());
          startService(stopIntent);
        }
      }
      else if (id == R.id.prev) {
        // isPlaylistPlaying is true only with a non-null service, so the service's previous action
        // can be used here; when another playlist is playing, only the local cursor moves and the
        // rows are redrawn.
        if (isPlaylistPlaying()) {
          Intent previousIntent = new Intent(audioService.getPrevAction(), null,
              this, audioService.getClass());
          startService(previousIntent);
        }
        else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (id == R.id.next) {
        if (isPlaylistPlaying()) {
          Intent nextIntent = new Intent(audioService.getNextAction(), null,
              this, audioService.getClass());
          startService(nextIntent);
        }
        else {
          if (playlist != null) {
            playlist.advance(Playlist.AdvanceMode.MANUAL);
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (id == R.id.indicator_shuffle) {
        // SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
        if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
              getString(R.string.audio_shuffle_is_on));
        }
        else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
              getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat) {
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the cycle
        // starts from OFF.
        Playlist.RepeatMode playlistMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (playlistMode) {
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
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    // The item id is the track index set in onTrackMenu, and -1 means the entry belongs to no row
    // and goes to super. Each action group below returns true, even when its checks fail and
    // nothing happens.
    int trackIndex = item.getItemId();
    if (trackIndex == -1) {
      return super.onContextItemSelected(item);
    }
    switch (item.getGroupId()) {

      case 11:
        // cache or autoplay cache
        if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(trackIndex);
          if (selectedItem != null && (selectedItem.isCacheable()) && ! selectedItem.type.isLive()) {
            // Group 11 downloads the track and plays it afterwards. Two request codes are taken
            // from RequestCodes.next, one per PendingIntent, so neither matches an earlier
            // PendingIntent and reuses its extras from another track.
            int autoplayIntentRequest = RequestCodes.next();
            Playlist scopePlaylist = playlist;

            AudioItem autoplayItem = selectedItem;
            String itemTitle = autoplayItem.title;
            // The play intent targets AudioService by class with an explicit action, since
            // audioService may still be null here; the playlist id, manager prefix and title let
            // the receiving side identify what to play.
            Intent playIntent = new Intent(
                "com.mivorio.dev130378.app204275.audio.action.PLAY",
                null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev130378.app204275.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("com.mivorio.dev130378.app204275.extra.PLAYER_TYPE", 3);
            if (scopePlaylist != null) {
              playIntent.putExtra("com.mivorio.dev130378.app204275.extra.PLAYLIST_ID", scopePlaylist.id);
            }
            playIntent.putExtra("com.mivorio.dev130378.app204275.extra.PLAYLIST_MANAGER_PREFIX",
              Radio52967_PlaylistManager.getActionPrefix());
            if (itemTitle != null && !itemTitle.isEmpty()) {
              playIntent.putExtra("com.mivorio.dev130378.app204275.extra.TITLE", itemTitle);
            }

            // The nested PendingIntent wraps a load intent for this activity's playlist file and
            // travels inside the play intent.
            Intent loadIntent = Radio52967_PlaylistManager.createLoadIntent(this, "Radio52967_playlist.json");
            playIntent.putExtra("com.mivorio.dev130378.app204275.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0) );

            PendingIntent actionEvent = PendingIntent.getService(this, autoplayIntentRequest, playIntent, 0);
            if (actionEvent != null) {
              // With the cache service bound the download is requested directly; otherwise a
              // DOWNLOAD intent carrying the autoplay extras is sent to the started, unbound
              // service.
              if (cacheService != null) {
                cacheService.download(autoplayItem.uri, false, true, actionEvent);
              }
              else {
                Intent downloadIntent = new Intent("com.mivorio.dev130378.app204275.AudioCache.action.DOWNLOAD", null,
                getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev130378.app204275.extra.FROM_URI", autoplayItem.uri);
                downloadIntent.putExtra("com.mivorio.dev130378.app204275.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.mivorio.dev130378.app204275.extra.AUTOPLAY_INTENT", actionEvent);
                startService(downloadIntent); // use local service
              }
            }
            else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }

            eventName();
            getActivityTitleForAnalytics();
          }
        }
        return true;

      case 12:
        // cache = download or mark item as cached if it is
        if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(trackIndex);
          if (selectedItem != null && (selectedItem.isCacheable()) && ! selectedItem.type.isLive()) {
            // Group 12 queues a plain download with autoplay off, using the same bound-or-intent
            // choice as group 11.
            if (cacheService != null) {
              cacheService.enqueueDownload(selectedItem.uri);
            }
            else {
              Intent downloadIntent = new Intent("com.mivorio.dev130378.app204275.AudioCache.action.DOWNLOAD", null,
                getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.mivorio.dev130378.app204275.extra.FROM_URI", selectedItem.uri);
              downloadIntent.putExtra("com.mivorio.dev130378.app204275.extra.AUTOPLAY", false);
              startService(downloadIntent); // use local service
            }
          }
        }
        return true;

      case 13:
        // stop/pause caching this item
        if (playlist != null && cacheService != null) {
          // Group 13 has no intent fallback, so cancelling a download needs the bound cache
          // service.
          AudioItem selectedItem = playlist.getItem(trackIndex);
          if (selectedItem != null) {
            cacheService.cancelDownload(selectedItem.uri);
          }
        }
        return true;

      case 19:
        // delete cached files (force refresh)
        if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(trackIndex);
          if (selectedItem != null) {
            if (cacheService != null) {
              cacheService.deleteItem(selectedItem.uri);
            }
            else {
              Intent deleteIntent = new Intent("com.mivorio.dev130378.app204275.AudioCache.action.DELETE", null,
                getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.mivorio.dev130378.app204275.extra.FROM_URI", selectedItem.uri);
              startService(deleteIntent); // use local service
            }
          }
        }
        return true;

      case 6:
        // show track info
        if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(trackIndex);
          if (selectedItem != null) {
            selectedItem.type.isLive();

            // show progress dialog
            pendingItem = selectedItem;
            // Only pendingItem is set here; showing dialog 3 makes onPrepareDialog start the fetch
            // for it.
            showDialog(3);
          }
        }
        return true;

      // Groups 14 and 15 do the same thing: play the track.
      case 14:
        // play
        playTrack(trackIndex);
        eventName();
        getActivityTitleForAnalytics();
        return true;

      case 15:
        // start audio service
        playTrack(trackIndex);
        eventName();
        getActivityTitleForAnalytics();
        return true;

      case 16:
        // pause
        if (audioService != null && playlist != null
            && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(trackIndex)) {
          // Pause and stop act only when the service plays this playlist and the row is playable,
          // so a row menu never pauses or stops another playlist.
          audioService.playerType = 3;
          audioService.setAutoStart(false);
          Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
              this, audioService.getClass());
          startService(pauseIntent);
        }
        return true;

      case 17:
        // stop
        if (audioService != null && playlist != null
            && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(trackIndex)) {
          audioService.playerType = 3;
          audioService.setAutoStart(false);
          Intent stopIntent = new Intent(audioService.getStopAction(), null,
              this, audioService.getClass());
          startService(stopIntent);
        }
        return true;

      case 18:
        // clear progress
        if (audioService != null && playlist != null) {
          boolean didClear = false;
          // If the service is on this playlist, playback is reset as well as the saved position;
          // otherwise only the saved position is set to 0, and only with the cache service bound.
          // The rows are redrawn only when something was cleared.
          if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(trackIndex)) {
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            audioService.resetPlayback(); // remove all queue items at same time as stopping

            if (cacheService != null) {
              cacheService.setProgress2(playlist.getUri(trackIndex), 0); // zero seconds
            }

            didClear = true;
          }
          else if (cacheService != null) {
            // not the current item => just delete the start position resume value
            cacheService.setProgress2(playlist.getUri(trackIndex), 0); // zero seconds
            didClear = true;
          }
          if (didClear) {
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        return true;

      case 1:
        // set as ringtone
        if (ringtoneAllowed) {
          // Setting a sound needs two grants in order, writing system settings and then writing
          // external storage; with the first missing, the settings screen is shown before the
          // storage check.
          if (canWriteSettings()) {
            checkPermissionThenSetAs(1, trackIndex);
          }
          else {
            requestWriteSettingsThenSet(1, trackIndex);
          }
        }
        return true;
      case 2:
        // set as notification
        if (notificationAllowed) {
          if (canWriteSettings()) {
            checkPermissionThenSetAs(2, trackIndex);
          }
          else {
            requestWriteSettingsThenSet(2, trackIndex);
          }
        }
        return true;
      case 3:
        // set as alarm
        if (alarmAllowed) {
          if (canWriteSettings()) {
            checkPermissionThenSetAs(3, trackIndex);
          }
          else {
            requestWriteSettingsThenSet(3, trackIndex);
          }
        }
        return true;
      case 4:
        // share
        if (shareAllowed) {
          Intent shareIntent = null;
          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(trackIndex);
            if (selectedItem != null) {
              String shareText = nowPlayingText(selectedItem);
              // An empty now-playing text falls back to the listening_to string with the app name.
              if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppTheme.getAppName(this, themeIndex));
              }
              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            }
            else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        return true;

      default:
        return super.onContextItemSelected(item);
    }
  }

  private void applyThemeColors(int backgroundColor)
  {
    // -1 means take the text color of the toolbar theme, and with no toolbar theme primaryColor
    // keeps its earlier value. The secondary color is the theme's tint derived from the primary,
    // or the primary itself; only the primary is applied to views below.
    if (backgroundColor == -1) {
      // theme with color defined?
      int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        Context themeId = ThemeUtils.createThemedContext(this, toolbarTheme);
        primaryColor = ThemeUtils.getTextColor(themeId);
      }
    }
    else {
      primaryColor = backgroundColor;
    }
    secondaryColor = primaryColor;
    // theme with secondary color defined?
    int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      Context themeId = ThemeUtils.createThemedContext(this, toolbarTheme);
      secondaryColor = ThemeUtils.getTintColor(themeId, primaryColor);
    }

    // The play, pause and stop icons are tinted with SRC_IN so only their shapes take the color,
    // and the title and time texts get the same color.
    ImageView toolbarLeftIcon = (ImageView)findViewById(R.id.play);
    if (toolbarLeftIcon != null) {
      toolbarLeftIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView toolbarMiddleIcon = (ImageView)findViewById(R.id.pause);
    if (toolbarMiddleIcon != null) {
      toolbarMiddleIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView toolbarTitleText = (TextView)findViewById(R.id.track_title);
    if (toolbarTitleText != null) {
      toolbarTitleText.setTextColor(primaryColor);
    }
    TextView showTimeText = (TextView)findViewById(R.id.time_current);
    if (showTimeText != null) {
      showTimeText.setTextColor(primaryColor);
    }
    ImageView toolbarRightIcon = (ImageView)findViewById(R.id.stop);
    if (toolbarRightIcon != null) {
      toolbarRightIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
  }

  private boolean canWriteSettings()
  {
    boolean result = true;

    // Before Android 6.0 (API 23) there is no separate settings grant, so writing counts as
    // allowed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      result = Settings.System.canWrite(this);
    }

    return result;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    // Created before onStart, which registers every receiver through it.
    broadcastManager = LocalBroadcastManager.getInstance(this);

    // keep track of passed or retained state
    boolean retaining = savedInstanceState != null;

    setToolbarTitle(R.string.Radio52967_activity_title);

    ViewStub playerStub = (ViewStub)findViewById(R.id.music_controls);
    if (playerStub != null) {
      playerStub.setLayoutResource(R.layout.radio_controls);
      // -1 is View.NO_ID, so the inflated layout keeps its own root id; if inflation returns
      // nothing, the stub is hidden.
      playerStub.setInflatedId(-1);
      View playerControls = playerStub.inflate();
      if (playerControls == null) {
        playerStub.setVisibility(View.GONE);
      }
    }
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    if (stopButton == null) {
      stopButton = (ImageButton)findViewById(R.id.stop);
    }
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }
    // playlistView is set here without a null check, and later methods call getAdapter on it
    // directly, so the layout must contain the recycler.
    playlistView = (RecyclerView)findViewById(R.id.recycler);
    playlistView.setHasFixedSize(true);
    // use a linear layout manager
    layoutManager = new LinearLayoutManager(this);
    playlistView.setLayoutManager(layoutManager);

    if (themeIndex == -1) {
      // no theme; use default
      themeIndex = AppTheme.getAccentColor(this);
    }
    // True when the info dialog was open or a fetch was pending before recreation; it keeps the
    // playlist load below from reusing the cached file.
    boolean gettingTrackInfo;
    if (retaining) {
      gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = gettingTrackInfo;
      // These keys must match the ones written in onSaveInstanceState, including "LastBad7Html".
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        gettingTrackInfo = true;
      }
      // metadata changes
      trackTitle = savedInstanceState.getString("TrackInfoTitle");
      trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackArtist = savedInstanceState.getString("TrackInfoArtist");
      trackYear = savedInstanceState.getString("TrackInfoYear");
      trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      // A restored status text is shown again at once through setTrackTitle.
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else {
      gettingTrackInfo = false;
    }
    // read auto-play track from intent
    Intent startingIntent = getIntent();
    if (startingIntent != null) {
      // -1 when the extra is absent; onServiceConnected or refreshPlaylistView consumes a valid
      // index once.
      autoPlayTrackIndex = startingIntent.getIntExtra("AutoPlayTrack", -1);
      startingIntent.getBooleanExtra("fromNotification", false);
    }
    startPlayback = false;
    String playlistFolder = "Radio52967";
    String playlistFilename = "radio_playlist_204275_130378_52967";
    // check if we are currently loading or expanding the playlist
    if (Radio52967_PlaylistManager.isLoadingOrExpanding(this)) {
      // use current instance attributes
      if (savedInstanceState == null) {
        // While the manager is already loading or expanding, no new request is sent: a fresh start
        // only computes the flags, a restored one keeps its saved flags, and the running request's
        // broadcast later delivers the playlist.
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
            R.array.Radio52967_track_types, R.array.Radio52967_track_files);
      }
      if (Radio52967_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    else {
      // determine playlist expandable state
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Radio52967_track_types, R.array.Radio52967_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // reuse a playlist up to 24 hours old unless track info is being restored
        boolean useCache = !showingTrackInfo && !gettingTrackInfo;
        // 86400000 ms is 24 hours; 0 is passed while track info is being restored.
        long interval = useCache ? 86400000L : 0L;
        loadPlaylist(interval);
      }
      else {
        // build the playlist from resources
        Playlist.Builder expander = new Playlist.Builder(this);
        // A playlist that needs no expansion is built now from the four resource arrays and shown
        // at once, without the manager service.
        expander.playlistKey = playlistFolder + "/" + playlistFilename;
        expander = expander.setExpansionFromResources(this, R.array.Radio52967_track_files,
            R.array.Radio52967_track_titles, R.array.Radio52967_track_descriptions,
            R.array.Radio52967_track_types);
        expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClass = getClass().getName();
        playlist = expander.build();
        refreshPlaylistView();
      }
    }

    // Makes the volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    // screen rotation
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // -1 makes applyThemeColors take colors from the toolbar theme until onToolbarSwatchReady
    // supplies a text color.
    applyThemeColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog result = null;

    // Id 2 is the track info dialog and id 3 the progress dialog shown while info is fetched;
    // other ids go to super.
    switch (id) {

      case 2:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        AlertDialog.Builder builder2 = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView);
        // OK and cancel both clear showingTrackInfo, so the dialog is not reopened after
        // recreation.
        builder2.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton)
          {
            showingTrackInfo = false;
          }
        });
        builder2.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          public void onCancel(DialogInterface dialog)
          {
            showingTrackInfo = false;
          }
        });

        result = builder2.create();
        break;

      case 3:
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            // Cancelling stops the running task and removes dialog 3, so the next showDialog(3)
            // builds it afresh; with no task the cancel only closes the dialog.
            if (infoTask != null) {
              infoTask.cancel(true);
              infoTask = null;
              pendingItem = null;
              removeDialog(3);
            }
          }
        });
        result = dialog;
        break;
      default:
        result = super.onCreateDialog(id);
    }
    return result;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    // share option
    if (shareActionShown) {
      // The share item is pinned to the action bar with its icon when sharing is shown, and
      // removed otherwise.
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
      // refreshItem is kept so the animation can expand its action view, and a start deferred from
      // before the menu existed runs now.
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshAnimation();
      }
    }
    else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();

    AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

  }
  
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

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

  @Override
  protected boolean isParentReachable()
  {
    boolean result = parentLookup.isReachable(this, "material");

    return result;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Radio";
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Radio52967_activity_title);
  }

  @Override
  protected void onDestroy()
  {
    // The fetch is cancelled, blinking stops and the service reference is dropped; unbinding has
    // already happened in onStop.
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingItem = null;

    if (blinkController != null) {
      blinkController.stop();
    }
    audioService = null;

    super.onDestroy();

  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;

    int itemId = item.getItemId();
    // Repeat items count as handled only with a playlist; the shuffle items change the mode but
    // leave handled false, so they also reach super.onOptionsItemSelected.
    if (itemId == R.id.repeat_mode_off) {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
      }
    }
    else if (itemId == R.id.repeat_mode_single) {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
      }
    }
    else if (itemId == R.id.repeat_mode_all) {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
      }
    }
    else if (itemId == R.id.shuffle_mode_on) {
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
    }
    else if (itemId == R.id.shuffle_mode_off) {
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
    }
    else if (itemId == R.id.refresh) {
      // save the playlist position before expand
      savePlaybackState();

      // The list position is saved first, so refreshPlaylistView can scroll back to the same row
      // after the expansion.
      expandPlaylist();

      eventName();
      getActivityTitleForAnalytics();
      handled = true;
    }
    else if (itemId == R.id.goto_current_track) {
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
    }
    else if (itemId == R.id.stop) {
      if (audioService != null) {
        Intent stopIntent = new Intent(audioService.getStopAction(), null,
            this, audioService.getClass());
        startService(stopIntent);
      }
      handled = true;
    }
    else if (itemId == R.id.share) {
      // share button clicked
      String nowPlayingText = "";
      if (audioService != null && audioService.hasTrack()) {
        // get the track title and append the URL of a playable item
        String currentTitle = audioService.getCurrentTitle();
        // The no_track placeholder is not shared as a title; the URL of a playable current item
        // follows after a space. Example: title "Song" and URI "u" give the listening_to text for
        // "Song", a space, then "u".
        if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
          nowPlayingText = getString(R.string.listening_to, currentTitle);
        }
        AudioItem currentItem = audioService.getCurrentItem();
        if (currentItem != null && currentItem.hasUri()) {
          if (nowPlayingText.length() > 0) {
            nowPlayingText += " ";
          }
          nowPlayingText += currentItem.uri;
        }
      }
      else if (playlist != null && playlist.currentIndex() != -1) {
        // With no service track, the playlist's current item goes through nowPlayingText; an empty
        // result falls back to the app name below.
        nowPlayingText = nowPlayingText(playlist.getCurrent());
      }
      if (nowPlayingText.length() == 0) {
        nowPlayingText = getString(R.string.listening_to, AppTheme.getAppName(this, themeIndex));
      }
      Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
      shareIntent.setType("text/plain");
      shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
      startActivity(shareIntent);
      handled = true;
    }
    if (! handled) {
      // call Activity.onOptionsItemSelected
      if (!super.onOptionsItemSelected(item)) {
        // item not handled; return to caller
      }
      else {
        // item was handled; return true
        return true;
      }
    }
    else {
      // handled
      return true;
    }
    return false;
  }

  @Override
  protected void onPause()
  {
    super.onPause();

    // The list position and playlist state are saved each time the screen loses the foreground.
    savePlaybackState();

    // Cleared here and set true in onRetainCustomNonConfigurationInstance.
    retainingConfig = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);

    switch (id) {
      case 2:
        // Dialog 2 is filled only while showingTrackInfo is set; otherwise it keeps whatever it
        // showed before.
        if (showingTrackInfo) {
          if (trackInfoView != null) {
            // title
            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
            // An empty or null title shows the track_has_no_title string instead.
            if (titleText != null) {
              titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle
                  : getString(R.string.track_has_no_title));
            }

            // artist
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            // Each optional field shows its heading, divider and text only when non-empty;
            // otherwise all three are gone, so an empty field leaves no blank row. The album,
            // year, stream and description blocks below follow the same pattern.
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView textText = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackArtist != null && trackArtist.length() > 0) {
              if (heading != null) {
                heading.setVisibility(View.VISIBLE);
              }
              if (line != null) {
                line.setVisibility(View.VISIBLE);
              }
              if (textText != null) {
                textText.setText(trackArtist);
                textText.setVisibility(View.VISIBLE);
              }
            }
            else {
              if (heading != null) {
                heading.setVisibility(View.GONE);
              }
              if (line != null) {
                line.setVisibility(View.GONE);
              }
              if (textText != null) {
                textText.setVisibility(View.GONE);
              }
            }

            // album
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textText = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackAlbum != null && trackAlbum.length() > 0) {
              if (heading != null) {
                heading.setVisibility(View.VISIBLE);
              }
              if (line != null) {
                line.setVisibility(View.VISIBLE);
              }
              if (textText != null) {
                textText.setText(trackAlbum);
                textText.setVisibility(View.VISIBLE);
              }
            }
            else {
              if (heading != null) {
                heading.setVisibility(View.GONE);
              }
              if (line != null) {
                line.setVisibility(View.GONE);
              }
              if (textText != null) {
                textText.setVisibility(View.GONE);
              }
            }

            // year
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textText = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackYear != null && trackYear.length() > 0) {
              if (heading != null) {
                heading.setVisibility(View.VISIBLE);
              }
              if (line != null) {
                line.setVisibility(View.VISIBLE);
              }
              if (textText != null) {
                textText.setText(trackYear);
                textText.setVisibility(View.VISIBLE);
              }
            }
            else {
              if (heading != null) {
                heading.setVisibility(View.GONE);
              }
              if (line != null) {
                line.setVisibility(View.GONE);
              }
              if (textText != null) {
                textText.setVisibility(View.GONE);
              }
            }

            // metadata
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackShoutcast != null && trackShoutcast.length() > 0) {
              if (heading != null) {
                heading.setVisibility(View.VISIBLE);
              }
              if (line != null) {
                line.setVisibility(View.VISIBLE);
              }
              if (textText != null) {
                textText.setText(trackShoutcast);
                textText.setVisibility(View.VISIBLE);
              }
            }
            else {
              if (heading != null) {
                heading.setVisibility(View.GONE);
              }
              if (line != null) {
                line.setVisibility(View.GONE);
              }
              if (textText != null) {
                textText.setVisibility(View.GONE);
              }
            }

            // description (derived from playlist item)
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textText = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackDescription != null && trackDescription.length() > 0) {
              if (heading != null) {
                heading.setVisibility(View.VISIBLE);
              }
              if (line != null) {
                line.setVisibility(View.VISIBLE);
              }
              if (textText != null) {
                textText.setText(trackDescription);
                textText.setVisibility(View.VISIBLE);
                ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                  final ScrollView scrollview2 = scrollView;
                  // The scroll is posted because the new description text has not been laid out
                  // when onPrepareDialog runs; the offset comes from onSaveInstanceState or is 0
                  // for a fresh dialog.
                  scrollView.post(new Runnable() {
                    public void run() {
                      scrollview2.scrollTo(0, trackInfoScrollY);
                    }
                  });
                }
              }
            }
            else {
              if (heading != null) {
                heading.setVisibility(View.GONE);
              }
              if (line != null) {
                line.setVisibility(View.GONE);
              }
              if (textText != null) {
                textText.setVisibility(View.GONE);
              }
            }
          }
        }
        break;
        
      case 3:// getting track info
        // The fetch depends on the item: live streams query stream status, assets read the file,
        // and other items fetch HTML; with no pending item the progress dialog is removed through
        // a post.
        if (pendingItem != null) {
          if (pendingItem.type.isLive()) {
            // A URL that failed to parse before skips the fetch and shows empty statistics at
            // once.
            if (isNewBadHtml(pendingItem.uri)) {
              // A final copy keeps the item for the callbacks even after pendingItem is cleared.
              final AudioItem itemToFetch = pendingItem;
              StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.Callback() {
                public void onPreExecute() {
                }
                public void onStatsParsed(ListenerStats result) {
                  showTrackInfo(itemToFetch, result);
                }
                public void onError(String html, int code) {
                  // Only statuses -3 and -1 (a page without a usable status line) record the URL
                  // in lastBadHtml; with no page at all, track info is not available.
                  if (code == -3 || code == -1) {
                    lastBadHtml = itemToFetch.uri;
                    showTrackInfo(itemToFetch, ListenerStats.empty());
                  }
                  else {
                    infoTask = null;
                    pendingItem = null;
                    removeDialog(3);
                    Toast.makeText(Radio52967.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                  }
                }
              });
              // infoTask is set before execute, so cancelling the dialog or destroying the
              // activity can reach the task.
              infoTask = streamTask;
              streamTask.execute(new String[] { itemToFetch.uri });
            }
            else {
              showTrackInfo(pendingItem, ListenerStats.empty());
            }
          }
          else {
            final AudioItem itemToFetch = pendingItem;
            // task listener to call when task is complete
            final TrackInfoTask.Callback taskListener = new TrackInfoTask.Callback() {
              public void onPreExecute() {
              }
              // The parsed title is not used: the dialog shows the item's own title and playlist
              // description, with the parsed artist, album and year.
              public void onInfoParsed(String title, String album, String artist, String year, String description) {
                infoTask = null;
                pendingItem = null;
                removeDialog(3);
                trackTitle = itemToFetch.title;
                trackArtist = artist;
                trackAlbum = album;
                trackYear = year;
                trackShoutcast = "";
                trackDescription = itemToFetch.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
              }
            };
            if (itemToFetch.isAsset()) {
              AssetInfoTask assetTask = new AssetInfoTask(taskListener);
              infoTask = assetTask;
              try {
                String assetUrl = itemToFetch.uri;
                // use activity assets, full path with folder
                String assetFolder = playlist.folder;
                // Example: folder "f" and uri "t.mp3" give "f/t.mp3", while a null or empty folder
                // uses the uri alone. openFd can throw IOException, which clears the fetch state
                // and removes the progress dialog through a post.
                String fullAssetPath = assetFolder != null && !"".equals(assetFolder)
                    ? assetFolder + "/" + assetUrl : assetUrl;
                assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(fullAssetPath) });
              } catch (IOException e) {
                e.printStackTrace();
                infoTask = null;
                pendingItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    public void run() {
                      removeDialog(3);
                    }
                  });
                }
              }
            }
            else {
              // start fetching HTML
              HtmlFetchTask htmlTask = new HtmlFetchTask(taskListener);
              // infoTask is set before execute, as for the other two task kinds.
              infoTask = htmlTask;
              htmlTask.execute(new String[]{itemToFetch.uri});
            }
          }
        }
        else {
          if (handler != null) {
            handler.post(new Runnable() {
              public void run() {
                removeDialog(3);
              }
            });
          }
        }

        break;
      default:
        break;
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return super.onPrepareOptionsMenu(menu);
  }

  private Playlist.ShuffleMode getPlaylistMode()
  {
    // A stored preference name wins, and a name not in the enum makes valueOf throw
    // IllegalArgumentException; without one the local playlist, then the service, then SEQUENTIAL
    // decide.
    Playlist.ShuffleMode result = getAudioPreferences().contains("PLAYLIST_MODE") ? Playlist.ShuffleMode.valueOf(getAudioPreferences().getString("PLAYLIST_MODE", null)) : null;
    if (result == null) {
      if (playlist != null) {
        result = playlist.shuffleMode;
      }
      else if (audioService != null) {
        result = audioService.getShuffleMode();
      }
      else {
        result = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return result;
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the instance is being retained for a configuration change; onPause clears it
    // again.
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  private void savePlaybackState()
  {
    // save the playlist position
    if (layoutManager != null) {
      // The first fully visible row is stored as listIndex, with NO_POSITION stored as 0, and
      // refreshPlaylistView scrolls back to it; these activity-private preferences are separate
      // from getAudioPreferences.
      int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (pos == RecyclerView.NO_POSITION) {
        pos = 0;
      }

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", pos);

          if (playlist != null) {
            // The player state name and the current index are also stored when a playlist exists.
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.currentIndex());
          }

          editor.commit();
        }
      }

    }
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState)
  {
    super.onSaveInstanceState(savedInstanceState);

    // pendingItem is written only when non-null, so onCreate reads null and starts no fetch
    // otherwise.
    if (pendingItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
    }
    savedInstanceState.putString("LastBad7Html", lastBadHtml);

    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live dialog only while it shows; otherwise no
    // TrackInfoScrollY key is written and onCreate restores 0.
    if (showingTrackInfo) {
      if (trackInfoView != null) {
        View scrollView = trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null) {
          trackInfoScrollY = scrollView.getScrollY();
          savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackTitle);

    savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackArtist);
    savedInstanceState.putString("TrackInfoYear", trackYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackDescription);

    savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart()
  {
    super.onStart();

    // The playback mode is read again from the preferences on every start.
    playbackMode = PodcastPreferences.getPlaybackMode(this);
    
    // The playback service is bound, not started, on this path; bindingRequested is set first so a
    // second onStart before the connection does not bind again.
    if (!serviceBound && !bindingRequested) {
      bindingRequested = true;
      Intent startIntent = new Intent("com.mivorio.dev130378.app204275.audio.action.START", null,
                  this, AudioService.class);

      startIntent.putExtra("com.mivorio.dev130378.app204275.extra.PLAYER_TYPE", 3);

      bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
    }

    if (!cacheBound) {
      // Started as well as bound, so downloads still finish into the cache after this screen unbinds.
      Intent ci = new Intent("com.mivorio.dev130378.app204275.AudioCache.action.START", null, this, AudioCacheService.class);
      startService(ci);
      // The result of bindService is kept, so a refused bind leaves cacheBound false and onStop
      // does not unbind it.
      cacheBound = bindService(ci, cacheConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter();
      filter.addAction("com.mivorio.dev130378.app204275.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev130378.app204275.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev130378.app204275.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev130378.app204275.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev130378.app204275.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter();
      filter.addAction("com.mivorio.dev130378.app204275.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev130378.app204275.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter();
      filter.addAction("com.mivorio.dev130378.app204275.Radio52967.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev130378.app204275.Radio52967.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev130378.app204275.Radio52967.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev130378.app204275.Radio52967.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev130378.app204275.Radio52967.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    // Unlike the other three, this receiver is created and registered without a further null check
    // on the new instance.
    if (audioCacheServiceReceiver == null) {
      IntentFilter acf = new IntentFilter("com.mivorio.dev130378.app204275.AudioCache.broadcast.STATUS_CHANGE");
      acf.addAction("com.mivorio.dev130378.app204275.AudioCache.broadcast.DOWNLOADED");
      acf.addAction("com.mivorio.dev130378.app204275.AudioCache.broadcast.DELETED");
      acf.addAction("com.mivorio.dev130378.app204275.AudioCache.broadcast.LOADED");
      acf.addCategory(Intent.CATEGORY_DEFAULT);
      audioCacheServiceReceiver = new AudioCacheServiceReceiver();
      broadcastManager.registerReceiver(audioCacheServiceReceiver, acf);
    }

    // Brings the title, time and buttons up to date with anything the service did while the
    // receivers were unregistered.
    updatePlaybackUi();
  }

  @Override
  protected void onStop()
  {
    super.onStop();

    // An expandable playlist is saved when the screen stops, unless the manager is already saving
    // or expanding.
    if (playlistExpandable && ! Radio52967_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    // The sync task works through the cache service, so it is cancelled before the services are
    // unbound.
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // Unbinds when either flag is set, since a bind may have been requested without the connection
    // having arrived yet.
    if (serviceBound || bindingRequested) {
      unbindService(playbackConnection);
      serviceBound = false;
      bindingRequested = false;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }
    if (audioCacheServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
      audioCacheServiceReceiver = null;
    }

    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // progressUpdater can be posted on either view, so it is removed from both.
    if (seekBar != null) {
      seekBar.removeCallbacks(progressUpdater);
    }
    if (timeView != null) {
      timeView.removeCallbacks(progressUpdater);
    }

    // The view references are cleared so they are looked up again, and a null titleView lets
    // updatePlaybackUi set the title on the next start.
    titleView = null;
    seekBar = null;

    stopRefreshAnimation();
  }

  @Override
  protected void onToolbarSwatchReady(int swatchColor, int textColor)
  {
    // -1 keeps the control bar background unchanged; the text color goes to applyThemeColors,
    // where -1 again means the toolbar theme's color.
    if (swatchColor != -1) {
      toolbarColor = swatchColor;
      LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(textColor);
  }

  /**
   * Cached view references, looked up on first use by the methods that set them and partly cleared
   * in onStop.
   */
  private TextView titleView = null;
  private TextView timeView = null;
  private SeekBar seekBar = null;
  private Toast toast = null;
  private ImageButton playButton = null;
  private ImageButton pauseButton = null;
  private ImageButton stopButton = null;
  
  private void updatePlaybackUi()
  {
    // Does nothing unless the service is on this playlist. The title is set only when titleView is
    // null, and while the service plays, progressUpdater is posted for one second later on the
    // time view.
    if (audioService != null && isPlaylistPlaying()) {
      if (audioService.hasTrack()) {
        if (titleView == null) {
          setTrackTitle(audioService.getCurrentTitle());
        }
        
        int updatedPosition = audioService.getPosition();
        setTimeText(updatedPosition != -1 ? TimeFormatter.format(updatedPosition) : "0:00");
        if (audioService.isPlaying() && timeView != null) {
          timeView.postDelayed(progressUpdater, 1000L);
        }
      }
      else {
        setTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  private SharedPreferences getAudioPreferences()
  {
    // A named preferences file, separate from the activity-private one used for the list position,
    // holds the shuffle and repeat mode names.
    SharedPreferences result = getSharedPreferences("com.mivorio.dev130378.app204275.AudioActivity", MODE_PRIVATE);

    return result;
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean result = "com.mivorio.dev130378.app204275.SetRingtoneService.RINGTONE_SET".equals(action);
      if (!result) {
        result = "com.mivorio.dev130378.app204275.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // PLAYLIST_LOADED and PLAYLIST_EXPANDED replace the playlist field with the manager's
      // current playlist; serviceUsesPlaylist is decided first, against the old field, because
      // afterwards the comparison would be with the new playlist.
      String action = intent.getAction();
      boolean serviceUsesPlaylist = false;
      if ("com.mivorio.dev130378.app204275.Radio52967.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        if (audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
          serviceUsesPlaylist = true;
        }
        // Repeat is always OFF for a loaded playlist, and shuffle comes from the stored
        // preference.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist loadedPlaylist = Radio52967_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // The service's place is carried over before the rows are rebuilt, so the adapter shows
          // the right current index.
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          // The loaded playlist is written back through savePlaylist; the expanded branch does not
          // call it, since expansion was already told to save.
          savePlaylist();
          // A service that had no playlist or the old matching one is handed the new instance
          // again.
          if (serviceUsesPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          updatePlaybackUi();
          if (audioService != null && isPlaylistPlaying()
              && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
            startBlinking();
          }
        }
        return;
      }
      // When no saved playlist can be loaded, the playlist is expanded from resources instead.
      if ("com.mivorio.dev130378.app204275.Radio52967.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
        return;
      }
      if ("com.mivorio.dev130378.app204275.Radio52967.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        if (audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
          serviceUsesPlaylist = true;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist expandedPlaylist = Radio52967_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          if (serviceUsesPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        stopRefreshAnimation();
        return;
      }
      // Only ERROR broadcasts with a STATUS extra are examined; ERROR_EXPANDING stops the refresh
      // animation, and the other statuses change nothing.
      if (!"com.mivorio.dev130378.app204275.Radio52967.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.mivorio.dev130378.app204275.Radio52967.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusExtra = intent.getStringExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.STATUS");
        if (statusExtra != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
          switch (status) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              return;
            default:
              return;
          }
        }
      }
    }
  }

  private void refreshPlaylistView()
  {
    // The first call creates the adapter and later calls give it the new playlist; then the list
    // scrolls to the saved listIndex, or 0.
    if (playlistView == null) {
      return;
    }
    if (playlistView.getAdapter() == null) {
      playlistView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio52967));
    }
    else {
      AudioListAdapter adapter = (AudioListAdapter)playlistView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int index = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }

    }

    // auto-play
    if (playlist != null && audioService != null) {
      // A pending auto-play index is played only when the service is preparing, or paused on
      // another playlist, and it is consumed either way; with neither auto-play nor startPlayback
      // pending, the method returns here.
      if (autoPlayTrackIndex >= 0) {
        boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
        if (audioService.isPreparing() || (audioService.isPaused() && ! isSamePlaylist)) {
          playTrack(autoPlayTrackIndex);
        }
        autoPlayTrackIndex = -1;
      }
      else if (startPlayback) {
        boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
        if (audioService.isPreparing() || (audioService.isPaused() && ! isSamePlaylist)) {
          playTrack(0);
        }
      }
      else {
        return;
      }
      startPlayback = false;
    }
  }

  private boolean isPlaylistPlaying()
  {
    boolean result = false;

    if (audioService != null && playlist != null) {
      // True whenever the service's playlist matches this one, whatever the player state is.
      result = playlist.matches(audioService.getPlaylist());
    }
    return result;
  }

  @Override
  protected void onUserLeaveHint()
  {
  }
  
  private boolean hasTelephony()
  {
      TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      // A missing telephony manager counts as having telephony; only a reported PHONE_TYPE_NONE
      // means none.
      return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // only change UI if the player's current playlist is shown
      if (!isPlaylistPlaying()) {
        // Broadcasts are ignored while the service works on another playlist, so this screen never
        // shows another playlist's state.
        return;
      }

      if ("com.mivorio.dev130378.app204275.broadcast.STATE_CHANGED".equals(action)) {
        String stateExtra = intent.getStringExtra("com.mivorio.dev130378.app204275.extra.STATE");
        intent.getIntExtra("com.mivorio.dev130378.app204275.extra.PLAYER_TYPE", 0);
        switch (AudioService.PlayerState.valueOf(stateExtra)) {
          // Preparing shows the service's title, the pause button and a zeroed position; Stopped
          // resets progress and clears the title unless it is the no_track placeholder; Playing
          // restarts the progress loop through updatePlaybackUi; Paused shows play and starts
          // blinking.
          case Preparing:
            // started playing
            if (audioService != null) {
              setTrackTitle(audioService.getCurrentTitle());
            }
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;
          
          case Stopped:
            // stopped playing (or at beginning)
            resetProgress();
            updatePlayPauseButtons(false);
            stopBlinking();
            if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          
          case Playing:
            updatePlaybackUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          
          case Paused:
            updatePlayPauseButtons(false);
            startBlinking();
            break;

          default:
            break;
        }
        // notify all list items that data changed
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        // The rows are redrawn after every state change, whatever the state was.
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.mivorio.dev130378.app204275.broadcast.POSITION_CHANGED".equals(action)) {
        // A missing SEEK_POSITION extra counts as position 0.
        if (seekBar != null) {
          int position = intent.getIntExtra("com.mivorio.dev130378.app204275.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setTimeText(TimeFormatter.format(position));
        }
        else {
          int position = intent.getIntExtra("com.mivorio.dev130378.app204275.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(position));
        }
      }
      else if ("com.mivorio.dev130378.app204275.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String extraText = intent.getStringExtra("com.mivorio.dev130378.app204275.extra.NOW_PLAYING_TEXT");
        // An empty or missing text shows no_track; a non-empty text arriving after the service
        // stopped blanks the title instead, unless the title is already the placeholder.
        if (extraText != null && extraText.length() != 0) {
          // clear the text once playback has stopped
          if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
            if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
              extraText = "";
            }
          }
        }
        else {
          extraText = getString(R.string.no_track);
        }
        setTrackTitle(extraText); // store and display string to UI
      }
      else if ("com.mivorio.dev130378.app204275.broadcast.TRACK_CHANGED".equals(action)) {
        // nothing to update on track change
      }
      else if ("com.mivorio.dev130378.app204275.broadcast.ERROR".equals(action)) {
        // An error message replaces the title line; a missing one leaves the title as it is.
        String extraError = intent.getStringExtra("com.mivorio.dev130378.app204275.extra.ERROR_MESSAGE");
        if (extraError != null) {
          setTrackTitle(extraError);
        }
      }
    }
  }

  private AudioCacheServiceReceiver audioCacheServiceReceiver;

  /**
   * A loaded cache is first reconciled with the files by the CacheSyncTask, which redraws the rows
   * itself. Any other cache change just redraws them.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      if ("com.mivorio.dev130378.app204275.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
        // Any earlier sync is cancelled, so only the latest one can redraw the rows.
        if (cacheTask != null) cacheTask.cancel(true);
        cacheTask = new CacheSyncTask();
        // owner must be set before execute, since doInBackground reads the playlist and both
        // services through it.
        cacheTask.owner = Radio52967.this;
        cacheTask.execute();
      }
      else if (playlistView != null && playlistView.getAdapter() != null) {
        playlistView.getAdapter().notifyDataSetChanged();
      }
    }
  }

  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
  {
    Radio52967 owner;

    @Override
    protected final Boolean doInBackground(Void... params)
    {
      // Takes the owner's playlist and playback service once at the start and walks every item
      // while the task is not cancelled, reconciling the cache service's download flag and state
      // with the files; it returns true when any flag or state changed.
      Playlist playlist = owner.playlist;
      AudioService audioService = owner.audioService;
      boolean result = false;
      if (playlist != null && owner.cacheService != null) {
        boolean cacheEnabled = CacheSettings.isOfflineCacheEnabled();
        boolean persistent = CacheSettings.isAutoDownloadEnabled();
        if (audioService != null) {
          boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
          // AudioItem.empty() stands for no playing item when the service is on another playlist,
          // so no row counts as playing.
          AudioItem playingItem = isSamePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
          int itemCount = playlist.size();
          for (int i = 0; i < itemCount && ! isCancelled(); i ++) {
            AudioItem currentItem = playlist.getItem(i);
            if (currentItem == null) {
              continue;
            }
            String url = currentItem.uri;
            boolean isPlayingItem = currentItem.isSameTrackAs(playingItem);
            if (owner.cacheService.isDownloaded(url)) {
              CacheItem cacheItem = owner.cacheService.getItem(url);
              // A flagged item whose file is missing, or with the cache disabled, loses its flag;
              // an unflagged DOWNLOADED item is flagged when its file exists and reset to NONE
              // otherwise.
              if (cacheItem.downloadFlag) {
                if (! (cacheEnabled && owner.cacheFileExists(cacheItem.filePath))) {
                  owner.cacheService.setDownloadFlag(url, false);
                  result = true;
                }
              }
              else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                if (cacheEnabled && owner.cacheFileExists(cacheItem.filePath)) {
                  owner.cacheService.setDownloadFlag(url, true);
                }
                else {
                  owner.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                }
                result = true; // update the list later
              }
              CacheItem.CacheState cacheState = cacheItem.state;
              // With auto-download on, queued cacheable non-live items are queued again.
              if (persistent && cacheState == CacheItem.CacheState.QUEUED) {
                if (currentItem.isCacheable() && ! currentItem.type.isLive()) {
                  // may not have started during previous app run
                  owner.cacheService.enqueueDownload(currentItem.uri);
                }
              }
              else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                  && (! isSamePlaylist || ! isPlayingItem)) {
                // set to stopped if not playing
                owner.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                // A row marked PLAYING or STREAMING that is not the service's current track
                // becomes STOPPED.
                result = true; // update the list later
              }
            }
            // The service's current track gets STREAMING or PLAYING while playing and PAUSED while
            // paused; in any other player state its cache state is left unchanged.
            if (isSamePlaylist && isPlayingItem) {
              CacheItem.CacheState playState;
              if (audioService.isPlaying()) {
                playState = audioService.isStreaming()
                    ? CacheItem.CacheState.STREAMING
                    : CacheItem.CacheState.PLAYING;
              }
              else {
                if (! audioService.isPaused()) {
                  continue;
                }
                playState = CacheItem.CacheState.PAUSED;
              }
              owner.cacheService.setItemState(url, playState);
              result = true; // update the list later
            }
          }
        }
        else {
          // Without a playback service only the download flags are reconciled, with the same file
          // and cache checks as above; no play state changes except DOWNLOADED becoming NONE when
          // the file is gone.
          int itemCount = playlist.size();
          for (int j = 0; j < itemCount && ! isCancelled(); j ++) {
            AudioItem currentItem = playlist.getItem(j);
            if (currentItem == null) {
              continue;
            }
            String url = currentItem.uri;
            if (owner.cacheService.isDownloaded(url)) {
              CacheItem cacheItem = owner.cacheService.getItem(url);
              if (cacheItem.downloadFlag) {
                if (cacheEnabled && owner.cacheFileExists(cacheItem.filePath)) {
                  continue;
                }
                owner.cacheService.setDownloadFlag(url, false);
              }
              else {
                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                  continue;
                }
                if (cacheEnabled && owner.cacheFileExists(cacheItem.filePath)) {
                  owner.cacheService.setDownloadFlag(url, true);
                }
                else {
                  owner.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                }
              }
              result = true; // update the list later
            }
          }
        }
      }
      else if (owner.playlist != null) {
        AudioCacheService currentService = owner.cacheService;
      }

      // true when any flag or state changed, which tells onPostExecute to redraw.
      return new Boolean(result);
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Boolean updateAdapter) {
      // update adapter if list view state may need to change
      if (! isCancelled() && updateAdapter && owner.playlistView != null) {
        // Rows are redrawn only when the task finished uncancelled, reported a change and the list
        // view still exists.
        RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

  }

}
