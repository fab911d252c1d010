/*
 * Shows a radio playlist in a RecyclerView and drives playback by sending action intents to a
 * bound AudioService. onStart binds the player and cache services and registers four local
 * broadcast receivers, and onStop unbinds and unregisters each of them. Loading, expanding and
 * saving the playlist run in Radio8171_PlaylistManager, which hands its result back through a
 * static current-playlist slot plus a broadcast; PlaylistManagerReceiver then installs that
 * playlist in the adapter and syncs it with the service. Context-menu groups send a row to
 * ringtone setting behind permission prompts, to sharing, to a track-info dialog, or to cache
 * download, playback, reset and deletion.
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

public class Radio8171 extends MivorioActivity
    implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {
  /**
   * Returned as the analytics activity type, and lowercased by getEventKey into "radio_event".
   */
  private static final String KEY_PREFIX = "Radio";

  /**
   * Launch-intent extra naming a row index to play once the playlist and service are both ready;
   * onCreate reads it with a default of -1, meaning no track.
   */
  private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
  private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
  /**
   * Sent with every cache DOWNLOAD intent: true when context group 11 wants playback after the
   * download, false for the plain queueing of group 12.
   */
  private static final String EXTRA_AUTOPLAY = "com.mivorio.dev130378.app204275.extra.AUTOPLAY";

  /**
   * Bundle keys written in onSaveInstanceState and read back in onCreate, so the track-info
   * dialog, refresh state and status text survive activity recreation.
   */
  private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
  /**
   * Holds the AudioItem whose info was still being fetched; if it is present after recreation,
   * onCreate treats the screen as busy and loads the playlist with maxAge 0.
   */
  private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
  private static final String STATE_LAST_BAD7_HTML = "LastBad7Html";
  private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String STATE_TRACK_INFO_DESC = "TrackInfoDescription";
  private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
  private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
  private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
  private static final String STATE_STATUS_TEXT = "StatusText";

  /**
   * Playlist file that the manager loads from and saves to; it also goes into the reload intent
   * carried by group 11's pending play intent.
   */
  private static final String PLAYLIST_FILENAME = "Radio8171_playlist.json";
  /**
   * Key set on every Playlist.Builder here, so playlists built in onCreate and in expandPlaylist
   * share one identity.
   */
  private static final String PLAYLIST_KEY = "Radio8171/radio_playlist_204275_130378_8171";
  private static final String EXTRA_PLAYLIST_FILENAME = "com.mivorio.dev130378.app204275.PlaylistManager.extra.FILENAME";

  /**
   * Selected on the cache service each time the cache connection comes up.
   */
  private static final String CACHE_FILE = "audio_cache.dat";  // The name of the file used by the service.

  private static boolean debugToasts = true;
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

  /**
   * Only local broadcasts are used; every receiver registered in onStart through this manager is
   * unregistered in onStop.
   */
  private LocalBroadcastManager broadcastManager;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;

  /**
   * serviceStarting is set as soon as bindService is requested and serviceBound only when
   * onServiceConnected runs; onStop unbinds if either one is set, so a bind still pending is
   * released too.
   */
  private boolean serviceBound = false;
  private boolean serviceStarting = false;
  /**
   * Row index from the launch intent; reset to -1 once refreshPlaylistView or onServiceConnected
   * has acted on it, so it fires at most once.
   */
  private int autoPlayTrack = -1;

  /**
   * Last text put in the track title, kept even when the view is missing; saved across recreation
   * and compared with the no_track string when the player stops.
   */
  private String statusText;

  /**
   * The list the adapter shows; onServiceConnected swaps in the service's own instance when the
   * two match, and PlaylistManagerReceiver replaces it after a load or expand.
   */
  private Playlist playlist;
  private ServiceSession cacheStore;
  /**
   * Keeps the refresh menu item; true only for an expandable playlist.
   */
  private boolean refreshNeeded;
  private boolean playlistExpandable;
  private PlaybackMode playerMode = PlaybackMode.STREAM;
  /**
   * Uri of the last live stream whose status page came back but could not be read; asking again
   * for that same uri shows the dialog with empty stats instead of fetching.
   */
  volatile String lastBadHtml;

  /**
   * True while dialog 2 is open; both its OK button and its cancel clear it, so a closed dialog is
   * not reopened after recreation.
   */
  boolean showingTrackInfo;
  int trackInfoScrollY;
  /**
   * The trackInfo strings are the content of dialog 2; setTrackInfo or onInfoParsed fill them and
   * onPrepareDialog hides any section whose string is null or empty.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Non-null while an info fetch is in flight; cleared when the fetch ends, fails, is cancelled or
   * the activity is destroyed.
   */
  AudioItem trackInfoItem;
  /**
   * Running info fetch, kept so that cancelling dialog 3 or onDestroy can cancel it.
   */
  TrackInfoTask infoTask;
  /**
   * Inflated body of dialog 2, kept so onPrepareDialog can refill it and onSaveInstanceState can
   * read its scroll position.
   */
  private View trackInfoView;

  /**
   * Set when refresh progress is asked for before the options menu exists; onCreateOptionsMenu
   * replays the request once the refresh item is available.
   */
  private boolean progressWhenReady;

  /**
   * The ringtone, notification and alarm flags gate context groups 1 to 3 in both onTrackMenu and
   * onContextItemSelected; the two share flags gate the share row entry and the share toolbar
   * item.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;
  /**
   * Flipped on every blinkTimer tick to alternate the time label between visible and invisible.
   */
  private boolean blinkVisible = false;
  /**
   * Created on the thread that builds the activity, so runnables posted from info-task callbacks
   * run there and can safely touch dialogs.
   */
  private final Handler handler = new Handler();
  private int rotation = -1;
  private boolean pendingAutoPlay;
  private boolean retainingInstance;
  /**
   * One Toast reused by showToast, so a new mode message replaces the one on screen instead of
   * queueing behind it.
   */
  private Toast toast = null;
  /**
   * -1 means not yet read; onCreate then fills it from the app theme, and sharing uses it to look
   * up the app name.
   */
  int accentColor = -1;
  /**
   * Tint used on the control icons and labels until applyToolbarColor replaces it.
   */
  private int primaryColor = 0xdfffffff;
  private int secondaryColor = 0xdfffffff;
  private int toolbarColor;
  /**
   * Pending ringtone-type request: the code is the context group (1 ringtone, 2 notification, 3
   * alarm) and the type field holds the playlist position; -1 in both means nothing is pending.
   */
  private int permissionRequestCode = -1;
  private int permissionRequestType = -1;

  private TextView trackTitleView;
  private TextView currentTimeView;
  private SeekBar seekBar;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;

  /**
   * Runs while the player is paused so the time label flashes; every Preparing, Playing or Stopped
   * state stops it and forces the label visible again.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Reads the service position each run, updates the seek bar and time label, and reschedules
   * itself one second later only while playing, so it stops on its own after a pause or stop.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      // No bound service reference yet means there is no position to show.
      if (audioService == null) return;
      if (seekBar != null) {
        int position = audioService.getPosition();
        // A position of -1 means the player has none, so the label shows "0:00" instead of a
        // formatted time.
        if (position != -1) {
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
        else {
          seekBar.setProgress(position);
          setCurrentTime("0:00");
        }
        if (audioService.isPlaying()) {
          // Posted on the seek bar when there is one and on the time label otherwise; onStop
          // removes the callback from both views.
          seekBar.postDelayed(progressUpdater, 1000L);
        }
      }
      else {
        int position = audioService.getPosition();
        if (position != -1) {
          setCurrentTime(TimeFormatter.format(position));
        }
        else {
          setCurrentTime("0:00");
        }
        if (audioService.isPlaying()) {
          currentTimeView.postDelayed(progressUpdater, 1000L);
        }
      }
    }
  };

  /**
   * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored; any other row is
   * played at once through playTrack.
   */
  @Override
  public void onTrackClick(final int position) {
    if (position >= 0) {
      playTrack(position);
      getEventKey();
      getActivityTitleForAnalytics();
    }
  }

  /**
   * Every entry uses the row position as its item id and an action number as its group id, which
   * onContextItemSelected switches on. The info entry, group 6, is offered only when the row has
   * an item, and cache actions only for cacheable, non-live items while the cache service is
   * bound. The last argument tells the cache service whether this row is the one the player is
   * currently on.
   */
  @Override
  public void onTrackMenu(ContextMenu menu, final int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneEnabled && isPhone()) {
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
        audioCacheService.addMenuItems(menu, position, item, audioService, isPlaylistActive() && playlist.currentIndex() == position);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio8171_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return KEY_PREFIX;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * The checker is static and shared by every instance of this activity.
   */
  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Request code 50 comes back from the system write-settings screen opened by
   * requestWriteSettingsPermission. Since the result code carries no grant, canWrite is checked
   * again; if it is now granted, the pending ringtone request moves on to the storage-permission
   * step, otherwise it is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
    switch (requestCode) {
      case 50: // write settings permission
        boolean canWrite = canWriteSettings();
        if (canWrite) {
          if (permissionRequestCode != -1 && permissionRequestType != -1) {
            setRingtoneWithPermission(permissionRequestCode, permissionRequestType);
          }
        }
        else {
          permissionRequestCode = -1;
          permissionRequestType = -1;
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
   * Play gives the service this playlist before the play intent, so the track index, the current
   * index or 0 without a playlist, refers to it. Pause and stop are forwarded only while a service
   * reference exists.
   */
  @Override
  public void onClick(View v) {
    if (v != null) {
      int id = v.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          int trackIndex = playlist != null ? playlist.currentIndex() : 0;
          i.putExtra("com.mivorio.dev130378.app204275.extra.TRACK_INDEX", trackIndex);
          i.putExtra("com.mivorio.dev130378.app204275.extra.PLAYER_TYPE", 3);
          startService(i);
          getEventKey();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause) {
        if (audioService != null) {
          Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(i);
        }
      }
      else if (id == R.id.stop) {
        if (audioService != null) {
          Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(i);
        }
      }
      else if (id == R.id.prev) {
        // When the service is already on this playlist, prev and next go to the service; otherwise
        // only the local current index moves and the rows are redrawn so the highlight follows.
        if (isPlaylistActive()) {
          Intent i = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
          startService(i);
        }
        else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.next) {
        if (isPlaylistActive()) {
          Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(i);
        }
        else if (playlist != null) {
          playlist.advance(Playlist.AdvanceMode.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.indicator_shuffle) {
        // Toggles shuffle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
        Playlist.ShuffleMode mode = getPlaylistMode();
        if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
          setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else {
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat) {
        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the mode counts
        // as OFF, so the first tap selects ONE_TRACK.
        Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (repeat) {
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
  }

  /**
   * The item id carries the row position and the group id the action. Every group that reaches the
   * break at the bottom still returns true, even when nothing was done; only unknown groups and an
   * id of -1 go to super.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int position = item.getItemId();
    if (position != -1) {
      switch (item.getGroupId()) {
        // Groups 1 to 3 need two grants: when write-settings is already allowed they go straight
        // to the storage-permission step, otherwise the system settings screen is opened first and
        // onActivityResult continues from there.
        case 1:
          if (ringtoneEnabled) {
            if (canWriteSettings()) {
              setRingtoneWithPermission(1, position);
              return true;
            }
            requestWriteSettingsPermission(1, position);
            return true;
          }
          break;
        case 2:
          if (notificationEnabled) {
            if (canWriteSettings()) {
              setRingtoneWithPermission(2, position);
              return true;
            }
            requestWriteSettingsPermission(2, position);
            return true;
          }
          break;
        case 3:
          if (alarmEnabled) {
            if (canWriteSettings()) {
              setRingtoneWithPermission(3, position);
              return true;
            }
            requestWriteSettingsPermission(3, position);
            return true;
          }
          break;
        case 4:
          if (shareEnabled) {
            // The shared text comes from buildNowPlayingText and falls back to listening_to with
            // the app name when that is empty.
            Intent i = null;
            if (playlist != null) {
              AudioItem selected = playlist.getItem(position);
              if (selected != null) {
                String text = buildNowPlayingText(selected);
                if (text.length() == 0) {
                  text = getString(R.string.listening_to, AppTheme.getAppName(this, accentColor));
                }
                i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, text);
              }
              else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            }
            else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (i != null) {
              startActivity(i);
              return true;
            }
          }
          break;
        // Only records the item and opens progress dialog 3; the fetch itself starts in
        // onPrepareDialog for that dialog.
        case 6:
          if (playlist != null) {
            AudioItem item1 = playlist.getItem(position);
            if (item1 != null) {
              item1.type.isLive();
              trackInfoItem = item1;
              showDialog(3); // progress dialog
            }
          }
          break;
        // Download then play: a pending play intent for this row and playlist travels with the
        // download, so the audio service can start the track once the file is cached. It also
        // carries a pending reload intent for PLAYLIST_FILENAME. When the cache service is not
        // bound, it is started with a DOWNLOAD intent that carries the same pending intent.
        case 11:
          if (playlist != null) {
            AudioItem playItem = playlist.getItem(position);
            if (playItem != null && playItem.isCacheable() && !playItem.type.isLive()) {
              // Every PendingIntent gets its own request code from RequestCodes.next().
              // PendingIntents differing only in extras would otherwise resolve to the same one
              // and carry the first extras.
              int pendingIntentId = RequestCodes.next();
              Playlist targetPlaylist = playlist;
              String title = playItem.title;
              Intent play = new Intent("com.mivorio.dev130378.app204275.audio.action.PLAY", null, this, AudioService.class);
              play.putExtra("com.mivorio.dev130378.app204275.extra.TRACK_INDEX", position);
              play.putExtra("com.mivorio.dev130378.app204275.extra.PLAYER_TYPE", 3);
              if (targetPlaylist != null) {
                play.putExtra("com.mivorio.dev130378.app204275.extra.PLAYLIST_ID", targetPlaylist.id);
              }
              play.putExtra("com.mivorio.dev130378.app204275.extra.PLAYLIST_MANAGER_PREFIX", Radio8171_PlaylistManager.getActionPrefix());
              if (title != null && !title.isEmpty()) {
                play.putExtra("com.mivorio.dev130378.app204275.extra.TITLE", title);
              }
              Intent loadIntent = Radio8171_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
              play.putExtra("com.mivorio.dev130378.app204275.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
              PendingIntent pendingPlay = PendingIntent.getService(this, pendingIntentId, play, 0);
              if (pendingPlay != null) {
                if (audioCacheService != null) {
                  audioCacheService.download(playItem.uri, false, true, pendingPlay);
                }
                else {
                  Intent intent = new Intent("com.mivorio.dev130378.app204275.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.mivorio.dev130378.app204275.extra.FROM_URI", playItem.uri);
                  intent.putExtra(EXTRA_AUTOPLAY, true);
                  intent.putExtra("com.mivorio.dev130378.app204275.extra.AUTOPLAY_INTENT", pendingPlay);
                  startService(intent);
                }
              }
              else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                return true;
              }
              getEventKey();
              getActivityTitleForAnalytics();
            }
          }
          break;
        // Queues a download with no playback afterwards, either through the bound cache service or
        // through a DOWNLOAD intent with EXTRA_AUTOPLAY false.
        case 12:
          if (playlist != null) {
            AudioItem item1 = playlist.getItem(position);
            if (item1 != null && item1.isCacheable() && !item1.type.isLive()) {
              if (audioCacheService != null) {
                audioCacheService.enqueueDownload(item1.uri);
              }
              else {
                Intent intent = new Intent("com.mivorio.dev130378.app204275.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev130378.app204275.extra.FROM_URI", item1.uri);
                intent.putExtra(EXTRA_AUTOPLAY, false);
                startService(intent);
              }
            }
          }
          break;
        // Cancelling is possible only through a bound cache service; without one the item is
        // consumed with no effect.
        case 13:
          if (playlist != null && audioCacheService != null) {
            AudioItem dlItem = playlist.getItem(position);
            if (dlItem != null) {
              audioCacheService.cancelDownload(dlItem.uri);
            }
          }
          break;
        // Groups 14 and 15 both play the row, just like a tap on it.
        case 14:
        case 15:
          playTrack(position);
          getEventKey();
          getActivityTitleForAnalytics();
          break;
        // Pause and stop act only when this playlist is the service's and the row is playable;
        // otherwise nothing is sent but true is still returned.
        case 16:
          if (audioService != null) {
            boolean isCurrent = playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(position);
            if (isCurrent) {
              audioService.playerType = 3;
              audioService.setAutoStart(false);

              Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              startService(i);
              return true;
            }
          }
          break;
        case 17:
          if (audioService != null) {
            boolean isCurrent = playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(position);
            if (isCurrent) {
              audioService.playerType = 3;
              audioService.setAutoStart(false);

              Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(i);
              return true;
            }
          }
          break;
        // Resets saved progress to 0 for the row; if it is the service's current track, playback
        // is reset as well. The rows are redrawn only when something changed.
        case 18:
          if (audioService != null && playlist != null) {
            boolean isCurrent = playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(position);
            boolean needRefresh = false;
            if (isCurrent) {
              audioService.playerType = 3;
              audioService.setAutoStart(false);
              audioService.resetPlayback();
              if (audioCacheService != null) {
                audioCacheService.setProgress2(playlist.getUri(position), 0);
              }
              needRefresh = true;
            }
            else if (audioCacheService != null) {
              audioCacheService.setProgress2(playlist.getUri(position), 0);
              needRefresh = true;
            }
            if (needRefresh) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        // Removes the row's cached copy, through the bound service or through a DELETE intent when
        // the service is not bound.
        case 19:
          if (playlist != null) {
            AudioItem deleteItem = playlist.getItem(position);
            if (deleteItem != null) {
              if (audioCacheService != null) {
                audioCacheService.deleteItem(deleteItem.uri);
              }
              else {
                Intent intent = new Intent("com.mivorio.dev130378.app204275.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev130378.app204275.extra.FROM_URI", deleteItem.uri);
                startService(intent);
              }
            }
          }
          break;
        default:
          return super.onContextItemSelected(item);
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }

  /**
   * Inflates the controls, wires the buttons and list, restores saved state, then either asks the
   * playlist manager to load an expandable playlist or builds a fixed one straight from the
   * resource arrays.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio8171_activity_title);

    // The controls layout is inflated into the stub; an inflated id of -1 (View.NO_ID) lets the
    // inflated root keep its own id, and a failed inflate hides the stub.
    ViewStub v = (ViewStub) findViewById(R.id.music_controls);
    if (v != null) {
      v.setLayoutResource(R.layout.radio_controls);
      v.setInflatedId(-1);
      if (v.inflate() == null) v.setVisibility(View.GONE);
    }

    if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) playButton.setOnClickListener(this);

    if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) pauseButton.setOnClickListener(this);

    if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
    if (stopButton != null) stopButton.setOnClickListener(this);

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (accentColor == -1) {
      accentColor = AppTheme.getAccentColor(this);
    }

    // needStart is true when dialog 2 was open or an info fetch was in flight before recreation;
    // either one makes the playlist load use maxAge 0 instead of one day.
    boolean needStart;
    if (savedInstanceState != null) {
      needStart = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
      showingTrackInfo = needStart;
      lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD7_HTML);
      trackInfoItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
      if (trackInfoItem != null) {
        needStart = true;
      }
      trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
      trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
      trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
      trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
      trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
      trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESC);
      trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
      statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      progressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
      refreshNeeded = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
      playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
    }
    else {
      needStart = false;
    }
    Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
      intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
    }
    pendingAutoPlay = false;
    // While the manager is not already loading or expanding, which it may be after a rotation
    // during a load, the playlist kind is decided afresh. Otherwise the saved flags are kept,
    // recomputed only on a first start, and the spinner is shown again if an expand is still
    // running.
    if (!Radio8171_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio8171_track_types, R.array.Radio8171_track_files);
      if (playlistExpandable) {
        refreshNeeded = true;
        // 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, which still fits in an int before being
        // widened to long.
        long maxAge = 1000 * 60 * 60 * 24;
        if (showingTrackInfo || needStart) {
          maxAge = 0;
        }
        loadPlaylist(maxAge);
      }
      else {
        // Builds the fixed playlist directly from four parallel resource arrays (files, titles,
        // descriptions, types), so no manager round trip or broadcast is needed.
        Playlist.Builder b = new Playlist.Builder(this);
        b.playlistKey = PLAYLIST_KEY;
        Playlist.Builder expansion = b.setExpansionFromResources(this, R.array.Radio8171_track_files, R.array.Radio8171_track_titles, R.array.Radio8171_track_descriptions, R.array.Radio8171_track_types);
        expansion.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        expansion.shuffleMode = getPlaylistMode();
        expansion.repeatMode = Playlist.RepeatMode.OFF;
        expansion.ownerClass = getClass().getName();
        playlist = expansion.build();
        refreshPlaylistView();
      }
    }
    else {
      if (savedInstanceState == null) {
        // Both flags get the same value; an expandable playlist is the only kind with a refresh
        // action.
        refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio8171_track_types, R.array.Radio8171_track_files);
      }
      if (Radio8171_PlaylistManager.isExpanding(this)) {
        updateRefreshProgress();
      }
    }
    // Makes the hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }
    // -1 selects the toolbar theme's text color as the control tint.
    applyToolbarColor(-1);
  }

  /**
   * Dialog 2 is created once with its view kept in trackInfoView, and onPrepareDialog fills it on
   * each showing. Cancelling dialog 3 cancels the fetch and removes the dialog so a later
   * showDialog(3) builds a new one; this cleanup runs only while infoTask is set.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case 2: // track info dialog
        LayoutInflater factory = LayoutInflater.from(this);
        trackInfoView = factory.inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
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
      case 3: // progress dialog
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            if (infoTask != null) {
              infoTask.cancel(true);
              infoTask = null;
              trackInfoItem = null;
              removeDialog(3);
            }
          }
        });
        return progressDialog;
      default:
        return super.onCreateDialog(id);
    }
  }

  /**
   * The refresh item is kept only when refreshNeeded is set, and its reference is stored for the
   * progress calls. A progress request that arrived before the menu existed is replayed here.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    if (shareMenuEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }
    if (refreshNeeded) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressWhenReady) {
        updateRefreshProgress();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Stops any info fetch and forgets the pending item before the activity goes away; the blink
   * timer is stopped as well.
   */
  @Override
  protected void onDestroy() {
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    trackInfoItem = null;
    if (blinkTimer != null) blinkTimer.stop();
    audioService = null;
    super.onDestroy();
  }

  /**
   * Refresh stores the list position and player state, then re-expands the playlist through the
   * manager. The repeat items count as handled only when a playlist exists; otherwise they fall
   * through to super.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.refresh:
        savePlaybackState();
        expandPlaylist();
        getEventKey();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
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
          Playlist.RepeatMode repeatMode1 = Playlist.RepeatMode.OFF;
          setRepeatMode(repeatMode1, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          Playlist.RepeatMode repeatMode1 = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode1, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          Playlist.RepeatMode repeatMode1 = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode1, null);
          handled = true;
        }
        break;
      case R.id.share:
        // Sharing prefers the service's current title and uri, leaving out a title equal to the
        // no_track text; without a service track it uses this playlist's current item; and with
        // neither it falls back to the app name.
        String text = "";
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getCurrentTitle();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            text = getString(R.string.listening_to, title);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.hasUri()) {
            if (text.length() > 0) text = text + " ";
            text = text + currentItem.uri;
          }
        }
        else if (playlist != null && playlist.currentIndex() != -1) {
          AudioItem current = playlist.getCurrent();
          text = buildNowPlayingText(current);
        }
        if (text.length() == 0) {
          text = getString(R.string.listening_to, AppTheme.getAppName(this, accentColor));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(intent);
        handled = true;
        break;
      // Stop always counts as handled, even with no service to send the action to.
      case R.id.stop:
        if (audioService != null) {
          Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(i);
        }
        handled = true;
        break;
    }
    if (!handled) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      }
      return false;
    }
    return true;
  }

  /**
   * Writes the list scroll position and playback state each time the screen leaves the foreground.
   */
  @Override
  protected void onPause() {
    super.onPause();
    savePlaybackState();
    retainingInstance = false;
  }

  /**
   * Dialog 2 is refilled from the trackInfo fields each time it is shown; dialog 3 is where the
   * info fetch actually starts.
   */
  @Override
  protected void onPrepareDialog(final int id, final Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case 2: // track info dialog
        // Each of the artist, album, year, trackInfoShoutcast and description sections is shown
        // only when its string is non-empty; otherwise its heading, line and text are all set to
        // GONE.
        if (showingTrackInfo && trackInfoView != null) {
          final TextView titleTextText = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (titleTextText != null) {
            titleTextText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
          }
          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
            if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
            if (artistText != null) {
              artistText.setText(trackInfoArtist);
              artistText.setVisibility(View.VISIBLE);
            }
          }
          else {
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
          }
          else {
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
          }
          else {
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
          }
          else {
            if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
            if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
            if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
          }
          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionTextText = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
            if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
            if (descriptionTextText != null) {
              descriptionTextText.setText(trackInfoDescription);
              descriptionTextText.setVisibility(View.VISIBLE);
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // Posted so the scroll runs after the dialog has been laid out, restoring the
                // offset saved across recreation; freshly fetched info sets it to 0.
                scrollView.post(new Runnable() {
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
          else {
            if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
            if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
            if (descriptionTextText != null) descriptionTextText.setVisibility(View.GONE);
          }
        }
        break;
      case 3: // progress dialog
        // Live streams fetch status stats unless the uri equals lastBadHtml, in which case the
        // dialog opens at once with empty stats. For other items the info comes from the asset
        // file or from the uri through a fetch task, and both paths share one callback.
        final AudioItem item = trackInfoItem;
        if (item != null) {
          if (item.type.isLive()) {
            if (isDifferentFromLastBad(item.uri)) {
              trackInfoItem = item;
              StreamInfoTask.Callback streamCallback = new StreamInfoTask.Callback() {
                @Override
                public void onPreExecute() {
                }

                @Override
                public void onError(final String html, final int code) {
                  // The uri of a page that came but could not be read is kept in lastBadHtml, and the dialog
                  // opens with empty stats. No page at all (server stopped) is a toast.
                  if (code == StreamInfoTask.ERROR_NOT_STATUS_PAGE || code == StreamInfoTask.ERROR_BAD_STATUS) {
                    lastBadHtml = item.uri;
                    showTrackInfo(item, ListenerStats.empty());
                  }
                  else {
                    infoTask = null;
                    trackInfoItem = null;
                    removeDialog(3);
                    Toast.makeText(Radio8171.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                  }
                }

                @Override
                public void onStatsParsed(final ListenerStats stats) {
                  showTrackInfo(item, stats);
                }
              };
              StreamInfoTask streamTask = new StreamInfoTask(streamCallback);
              infoTask = streamTask;
              streamTask.execute(new String[]{item.uri});
            }
            else {
              showTrackInfo(item, ListenerStats.empty());
            }
          }
          else {
            trackInfoItem = item;
            TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
              @Override
              public void onPreExecute() {
              }

              @Override
              public void onInfoParsed(final String title, final String album, final String artist, final String year, final String description) {
                // The task state is cleared at once, while the dialog swap is posted to the
                // handler's thread; the empty trackInfoShoutcast hides that section.
                infoTask = null;
                trackInfoItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(3);
                      trackInfoTitle = title;
                      trackInfoAlbum = album;
                      trackInfoArtist = artist;
                      trackInfoYear = year;
                      trackInfoShoutcast = "";
                      trackInfoDescription = description;
                      trackInfoScrollY = 0;
                      showingTrackInfo = true;
                      showDialog(2);
                      isDifferentFromLastBad(item.uri);
                    }
                  });
                }
              }
            };
            // Asset paths are prefixed with the playlist folder when it has one, so folder "music"
            // and uri "a.mp3" open "music/a.mp3".
            if (item.isAsset()) {
              AssetInfoTask assetTask = new AssetInfoTask(callback);
              infoTask = assetTask;
              try {
                String assetPath = item.uri;
                String folder = playlist.folder;
                if (folder != null && !"".equals(folder)) {
                  assetPath = folder + "/" + assetPath;
                }
                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
              }
              catch (IOException e) {
                e.printStackTrace();
                infoTask = null;
                trackInfoItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(3);
                      setTrackInfo(item, ListenerStats.empty());
                      trackInfoScrollY = 0;
                      showingTrackInfo = true;
                      showDialog(2);
                    }
                  });
                }
              }
            }
            else {
              HtmlFetchTask htmlTask = new HtmlFetchTask(callback);
              infoTask = htmlTask;
              htmlTask.execute(new String[]{item.uri});
            }
          }
        }
        else {
          // With no item, for example a dialog 3 restored without its saved item, the progress
          // dialog is simply removed.
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(3);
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
   * The request codes are the context groups 1 to 3 passed on by setRingtoneWithPermission, and
   * permissionRequestType holds the playlist position. The pending request is cleared afterwards
   * for every code, granted or not.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(permissionRequestType, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(permissionRequestType, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(permissionRequestType, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    permissionRequestCode = -1;
    permissionRequestType = -1;
  }

  /**
   * When returning to an expandable playlist, the manager's status decides: EXPANDED triggers a
   * fresh expand, SAVED a reload with a one-day maxAge, and any other status does nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdHelper.onRestart();
      PlaylistStatus status = Radio8171_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        long maxAge = 1000 * 60 * 60 * 24;
        loadPlaylist(maxAge);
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
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * The scroll position is read from the live dialog only while dialog 2 is showing; otherwise it
   * is not stored and onCreate falls back to 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (trackInfoItem != null) {
      outState.putParcelable(STATE_GETTING_TRACK_INFO, trackInfoItem);
    }
    outState.putString(STATE_LAST_BAD7_HTML, lastBadHtml);
    outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
      }
    }
    outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
    outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
    outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
    outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
    outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    outState.putString(STATE_TRACK_INFO_DESC, trackInfoDescription);
    outState.putBoolean(STATE_START_PROGRESS_WHEN_READY, progressWhenReady);
    outState.putBoolean(STATE_NEED_REFRESH_ACTION, refreshNeeded);
    outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
    outState.putString(STATE_STATUS_TEXT, statusText);
  }

  /**
   * The player is bound only when no bind is held or pending. Each receiver is registered only
   * when its field is null, and onStop nulls them again, so registrations never stack. The closing
   * syncPlayerState refreshes the controls if a service reference is already held; otherwise
   * onServiceConnected does it.
   */
  @Override
  protected void onStart() {
    super.onStart();

    playerMode = PodcastPreferences.getPlaybackMode(this);

    if (!serviceBound && !serviceStarting) {
      serviceStarting = true;
      Intent i = new Intent("com.mivorio.dev130378.app204275.audio.action.START", null, this, AudioService.class);
      i.putExtra("com.mivorio.dev130378.app204275.extra.PLAYER_TYPE", 3);
      bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      // Started as well as bound, so downloads still finish into the cache after this screen unbinds.
      Intent ci = new Intent("com.mivorio.dev130378.app204275.AudioCache.action.START", null, this, AudioCacheService.class);
      startService(ci);
      // cacheBound takes the result of bindService, so a bind that fails to start is not unbound
      // later.
      cacheBound = bindService(ci, cacheConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app204275.broadcast.STATE_CHANGED");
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
    if (setRingtoneReceiver == null) {
      IntentFilter srf = new IntentFilter("com.mivorio.dev130378.app204275.SetRingtoneService.RINGTONE_SET");
      srf.addAction("com.mivorio.dev130378.app204275.SetRingtoneService.ERROR");
      srf.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        broadcastManager.registerReceiver(setRingtoneReceiver, srf);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter plf = new IntentFilter("com.mivorio.dev130378.app204275.Radio8171.PlaylistManager.broadcast.PLAYLIST_LOADED");
      plf.addAction("com.mivorio.dev130378.app204275.Radio8171.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      plf.addAction("com.mivorio.dev130378.app204275.Radio8171.PlaylistManager.broadcast.PLAYLIST_SAVED");
      plf.addAction("com.mivorio.dev130378.app204275.Radio8171.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      plf.addAction("com.mivorio.dev130378.app204275.Radio8171.PlaylistManager.broadcast.ERROR");
      plf.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        broadcastManager.registerReceiver(playlistManagerReceiver, plf);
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
    syncPlayerState();
  }

  /**
   * An expandable playlist is saved unless the manager is already saving or expanding. Cache
   * syncing is cancelled, both services are unbound, every receiver is unregistered, and the
   * progress updater is removed from both views it may be posted on.
   */
  @Override
  protected void onStop() {
    super.onStop();
    if (playlistExpandable) {
      if (!Radio8171_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }
    if (syncTask != null) {
      syncTask.cancel(true);
      syncTask = null;
    }
    if (serviceBound || serviceStarting) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceStarting = false;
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
    if (setRingtoneReceiver != null) {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    if (currentTimeView != null) {
      currentTimeView.removeCallbacks(progressUpdater);
    }
    if (seekBar != null) {
      seekBar.removeCallbacks(progressUpdater);
    }
    // Clearing these references makes the views be looked up again; a null trackTitleView also
    // makes syncPlayerState reset the title from the service.
    trackTitleView = null;
    seekBar = null;
    hideRefreshProgress();
  }

  /**
   * An accent of -1 means there is no swatch color, so the control background is left as it is;
   * the secondary value becomes the new tint, with -1 meaning the theme color.
   */
  @Override
  protected void onToolbarSwatchReady(int accent, int secondary) {
    if (accent != -1) {
      toolbarColor = accent;
      LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControlsLayout != null) musicControlsLayout.setBackgroundColor(toolbarColor);
    }
    applyToolbarColor(secondary);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Second permission step for setting a ringtone: storage-write permission. If it is missing, the
   * user is asked, after a rationale dialog when the platform wants one, and the answer arrives in
   * onRequestPermissionsResult with the group as request code. If it is already granted, the group
   * is mapped to a RingtoneManager type and the pending request is cleared.
   */
  private void setRingtoneWithPermission(int requestCode, int position) {
    permissionRequestCode = requestCode;
    permissionRequestType = position;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(
            getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int choice) {
                switch (choice) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Radio8171.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    permissionRequestCode = -1;
                    permissionRequestType = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionRequestType = -1;
              }
            }
        );
      }
      else {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      }
    }
    else {
      switch (requestCode) {
        case 1:
          setRingtone(permissionRequestType, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setRingtone(permissionRequestType, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setRingtone(permissionRequestType, RingtoneManager.TYPE_ALARM);
          break;
      }
      permissionRequestCode = -1;
      permissionRequestType = -1;
    }
  }

  /**
   * Asks the manager to load PLAYLIST_FILENAME if it is no older than maxAge; the answer arrives
   * as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers an expand from resources.
   */
  private void loadPlaylist(long maxAge) {
    Intent i = new Intent("com.mivorio.dev130378.app204275.Radio8171.PlaylistManager.action.LOAD", null, this, Radio8171_PlaylistManager.class);
    i.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
    i.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(i);
  }

  /**
   * Clears the fetch state immediately and posts the switch from progress dialog 3 to info dialog
   * 2 onto the handler's thread, so it can be called from a task callback.
   */
  private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
    infoTask = null;
    trackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);
          setTrackInfo(item, stats);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isDifferentFromLastBad(item.uri);
        }
      });
    }
  }

  /**
   * Real stats, meaning anything other than the shared ListenerStats.empty() instance, compared by
   * identity, append the stream title after a blank line, so title "Radio" with stream title
   * "Song" becomes "Radio", two newlines, "Song". Five status lines go into trackInfoShoutcast.
   * Artist, album and year are cleared so those sections stay hidden.
   */
  private void setTrackInfo(AudioItem item, ListenerStats stats) {
    String description;
    if (stats != null && stats != ListenerStats.empty()) {
      String newline = System.getProperty("line.separator");
      if (stats.getStreamTitle().length() > 0)
        trackInfoTitle = item.title + newline + newline + stats.getStreamTitle();
      else trackInfoTitle = item.title;
      description = getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
          getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + newline +
          getString(R.string.metadata_peak_listeners, stats.peakListeners) + newline +
          getString(R.string.metadata_max_listeners, stats.maxListeners) + newline +
          getString(R.string.metadata_bitrate, stats.bitrate);
    }
    else {
      trackInfoTitle = item.title;
      description = "";
    }
    trackInfoShoutcast = description;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Both buttons share one listener, which tells them apart by the button constant it receives.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create().show();
  }

  /**
   * The pause button replaces play only when playing was requested and this playlist is the
   * service's; in every other case play is shown. The stop button is never touched.
   */
  private void updateControls(boolean startPlay) {
    boolean playPause = startPlay && isPlaylistActive();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playPause) playButton.setVisibility(View.GONE);
      else playButton.setVisibility(View.VISIBLE);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (playPause) pauseButton.setVisibility(View.VISIBLE);
      else pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * False when the cache service is unbound or the name is empty; otherwise it checks whether the
   * file exists at the path the service gives for that name.
   */
  private boolean cachedFileExists(String fileName) {
    return audioCacheService != null && fileName != null && fileName.length() > 0
        && new File(audioCacheService.getFilePath(fileName)).exists();
  }

  /**
   * A null uri counts as not different; with no bad uri recorded, any non-null uri counts as
   * different.
   */
  private boolean isDifferentFromLastBad(String currentHtml) {
    return currentHtml != null && !currentHtml.equals(lastBadHtml);
  }

  /**
   * First permission step for groups 1 to 3: a confirm dialog opens the system write-settings page
   * for this package with request code 50, and onActivityResult picks up from there. Declining or
   * cancelling clears the pending request.
   */
  private void requestWriteSettingsPermission(int requestCode, int position) {
    permissionRequestCode = requestCode;
    permissionRequestType = position;
    showConfirmDialog(
        getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int choice) {
            switch (choice) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.mivorio.dev130378.app204275"));
                startActivityForResult(intent, 50);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                permissionRequestCode = -1;
                permissionRequestType = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            permissionRequestCode = -1;
            permissionRequestType = -1;
          }
        });
  }

  /**
   * Hands a new playlist to the service while keeping its current track. A service playlist that
   * does not match the new one is left alone, and the method returns without replacing it. When
   * the old current index still names the service's item, it is reused unchanged; otherwise the
   * item is searched for in the new list, first as an item and then by uri, so a track that moved
   * from index 2 to 5 is found at 5. Only a valid index is applied.
   */
  private void syncPlaylistWithService(Playlist newPlaylist) {
    if (audioService != null) {
      if (newPlaylist != null) {
        Playlist old = audioService.getPlaylist();
        if (old != null) {
          Playlist.reset();
          if (old != newPlaylist) {
            if (!old.matches(newPlaylist)) {
              // Previous content has been changed to something else not related.
              return;
            }
            int trackIndex = old.currentIndex();
            if (trackIndex == -1 || !AudioItem.isSameTrack(old.getItem(trackIndex), audioService.getCurrentItem())) {
              AudioItem item = audioService.getCurrentItem();
              if (item != null) {
                trackIndex = newPlaylist.indexOf(item);
                if (trackIndex == -1) trackIndex = newPlaylist.indexOfUri(item.uri);
              }
              else {
                trackIndex = -1;
              }
            }
            if (newPlaylist.isValidIndex(trackIndex)) {
              newPlaylist.setCurrentIndex(trackIndex);
            }
          }
          newPlaylist.playerState = audioService.getPlayerState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 3;
      }
    }
  }

  /**
   * The mode goes to both the local and the service playlist and is saved under PLAYLIST_MODE,
   * which getPlaylistMode reads first whenever a playlist is built.
   */
  private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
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
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor ed = prefs.edit();
      if (ed != null) {
        ed.putString("PLAYLIST_MODE", mode.name());
        ed.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * The service takes the repeat mode through its setter, the local playlist through its field,
   * and the name is saved under REPEAT_MODE.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor ed = prefs.edit();
      if (ed != null) {
        ed.putString("REPEAT_MODE", mode.name());
        ed.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * The one Toast is created lazily with empty text; after that, each message replaces the text of
   * the Toast already showing.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(Radio8171.this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * With -1, the toolbar theme's text color is used when the theme attribute resolves; if it does
   * not, primaryColor keeps its previous value. SRC_IN paints each icon's shape in that solid
   * color.
   */
  private void applyToolbarColor(int color) {
    if (color == -1) {
      int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
      if (theme != 0) {
        color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, theme));
        primaryColor = color;
      }
    }
    else {
      primaryColor = color;
    }
    secondaryColor = primaryColor;
    int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
    if (theme != 0) {
      secondaryColor = ThemeUtils.getTintColor(ThemeUtils.createThemedContext(this, theme), primaryColor);
    }

    ImageView imageView;
    imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }
    imageView = (ImageView) findViewById(R.id.stop);
    if (imageView != null) {
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * The position is a playlist index. The storage must be mounted, and live streams are refused
   * with a message naming the sound type. A ringtone is refused on devices with no phone radio,
   * while notification and alarm sounds are not. SetRingtoneService receives the item, the
   * playlist folder and the type, and reports back by broadcast.
   */
  private void setRingtone(int position, int mode) {
    String state = Environment.getExternalStorageState();
    boolean externalStorage = Environment.MEDIA_MOUNTED.equals(state);
    if (externalStorage) {
      AudioItem selectedItem = null;
      if (playlist != null) {
        if (playlist.isValidIndex(position)) {
          selectedItem = playlist.getItem(position);
        }
        if (selectedItem != null) {
          if (!selectedItem.type.isLive()) {
            if (!isPhone() && mode == RingtoneManager.TYPE_RINGTONE) {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
            else {
              Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
              ringtoneIntent.putExtra("com.mivorio.dev130378.app204275.SetRingtoneService.AUDIO_ITEM", selectedItem);
              ringtoneIntent.putExtra("com.mivorio.dev130378.app204275.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              ringtoneIntent.putExtra("com.mivorio.dev130378.app204275.SetRingtoneService.RINGTONE_TYPE", mode);
              startService(ringtoneIntent);
            }
          }
          else {
            int messageId = R.string.unable_to_set_live_stream;
            String message = getRingtoneTypeName(mode);
            message = getString(messageId, message);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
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
      String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(mode));
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * The label is looked up lazily and the text is dropped while the view is missing.
   */
  private void setCurrentTime(String timeText) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(timeText);
    }
  }

  /**
   * The adapter lookup checks that the row exists and returns early for an unknown position. If
   * the service reference is held but not bound, the same play intent is used to bind, and
   * onServiceConnected syncs later; otherwise the UI syncs now. trackTitleView is nulled so that
   * sync also resets the title.
   */
  private void playTrack(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    AudioItem selectedItem = null;
    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
    if (adapter != null) {
      selectedItem = (AudioItem) adapter.getItem(position);
    }
    if (selectedItem == null) return;
    if (audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoStart(false);
      Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      i.putExtra("com.mivorio.dev130378.app204275.extra.TRACK_INDEX", position);
      startService(i);
      trackTitleView = null;
      if (!serviceBound) {
        serviceStarting = true;
        bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      syncPlayerState();
    }
  }

  /**
   * statusText is recorded even when the view is missing, so the saved state still holds the
   * latest title.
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
   * Builds "title (artist, album, year) uri", leaving out any empty part. For example, title
   * "Song", artist "A", year "1999" and a uri give "Song (A, 1999) uri". Without a title, only the
   * uri is used. A non-empty result is wrapped in the listening_to string, and an empty one is
   * returned as "".
   */
  private String buildNowPlayingText(AudioItem selected) {
    String text = "";
    if (selected != null) {
      String recording = selected.title;
      if (recording != null && recording.length() > 0) {
        String artist = selected.artist;
        String album = selected.album;
        String year = selected.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasArtist || hasAlbum || hasYear) {
          recording += " (";
          if (hasArtist) {
            recording += artist;
            if (hasAlbum) {
              recording += ", " + album;
            }
            if (hasYear) {
              recording += ", " + year;
            }
          }
          else if (hasAlbum) {
            recording += album;
            if (hasYear) {
              recording += ", " + year;
            }
          }
          else { // hasYear
            recording += year;
          }
          recording += ")";
        }
        if (selected.hasUri()) {
          if (recording.length() > 0) recording += " ";
          recording += selected.uri;
        }
        text = recording;
      }
      else {
        String uri = selected.uri;
        if (uri != null && uri.length() > 0) {
          text = selected.uri;
        }
      }
    }
    return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
  }

  /**
   * Only the three RingtoneManager types used by the context groups are accepted; any other value
   * throws IllegalArgumentException.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    int messageId;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        messageId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        messageId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        messageId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return getString(messageId);
  }

  /**
   * Saves the first fully visible row, or 0 when none is, together with the player state and
   * current track, in this activity's own preferences, a separate store from getPrefs.
   * refreshPlaylistView scrolls back to that listIndex.
   */
  private void savePlaybackState() {
    if (layoutManager == null) return;
    int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (firstVisible == RecyclerView.NO_POSITION) firstVisible = 0;

    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs == null) return;
    SharedPreferences.Editor ed = prefs.edit();
    if (ed == null) return;
    ed.putInt("listIndex", firstVisible);
    if (playlist != null) {
      ed.putString("playerState", playlist.playerState.name());
      ed.putInt("currentTrack", playlist.currentIndex());
    }
    ed.commit();
  }

  /**
   * True only when a service reference is held and its playlist matches this one; it gates the
   * control updates and every AudioServiceReceiver action.
   */
  private boolean isPlaylistActive() {
    return audioService != null && playlist != null &&
        playlist.matches(audioService.getPlaylist());
  }

  /**
   * Below API 23 there is no runtime write-settings grant, so it counts as allowed.
   */
  private boolean canWriteSettings() {
    boolean canWrite = true;
    if (Build.VERSION.SDK_INT >= 23) {
      canWrite = Settings.System.canWrite(this);
    }
    return canWrite;
  }

  /**
   * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE makes this false.
   */
  private boolean isPhone() {
    TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Expands the refresh item's action view when the menu exists; otherwise progressWhenReady
   * records the request so onCreateOptionsMenu can replay it.
   */
  private void updateRefreshProgress() {
    boolean startProgressWhenReady = true;
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    }
    progressWhenReady = startProgressWhenReady;
  }

  private void hideRefreshProgress() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressWhenReady = false;
  }

  private static String getEventKey() {
    return KEY_PREFIX.toLowerCase() + "_event";
  }

  /**
   * Publishes an empty playlist shell with key, policy, shuffle mode and owner as the manager's
   * current playlist, then asks the manager to fill it from the four resource arrays and save it
   * afterwards. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
   */
  private void expandPlaylist() {
    Intent i = new Intent("com.mivorio.dev130378.app204275.Radio8171.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio8171_PlaylistManager.class);
    Playlist.Builder b = new Playlist.Builder(this);
    b.playlistKey = PLAYLIST_KEY;
    b.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
    b.shuffleMode = getPlaylistMode();
    b.repeatMode = Playlist.RepeatMode.OFF;
    b.ownerClass = getClass().getName();
    Radio8171_PlaylistManager.setCurrentPlaylist(b.build());
    i.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.FILES_RES_ID", R.array.Radio8171_track_files);
    i.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio8171_track_titles);
    i.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio8171_track_descriptions);
    i.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio8171_track_types);
    i.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
    i.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(i);
    updateRefreshProgress();
  }

  /**
   * The adapter is created once and then only given the new playlist, and the list scrolls back to
   * the saved listIndex. Auto-play happens only if the service is preparing, or paused on a
   * different playlist; autoPlayTrack is cleared in either case, so it fires at most once.
   */
  private void refreshPlaylistView() {
    if (recyclerView == null) return;
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio8171));
    }
    else {
      AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    if (playlist == null || audioService == null) return;

    if (autoPlayTrack >= 0) {
      boolean same = playlist.matches(audioService.getPlaylist());
      if (audioService.isPreparing() || (audioService.isPaused() && !same)) {
        playTrack(autoPlayTrack);
      }
      autoPlayTrack = -1;
    }
    else {
      if (!pendingAutoPlay) return;
      boolean same = playlist.matches(audioService.getPlaylist());
      if (audioService.isPreparing() || (audioService.isPaused() && !same)) {
        playTrack(0);
      }
    }
    pendingAutoPlay = false;
  }

  /**
   * The saved name wins, since setPlaylistMode writes mode.name() and valueOf reads it back;
   * without one, the local playlist's mode is used, then the service's, then SEQUENTIAL.
   */
  private Playlist.ShuffleMode getPlaylistMode() {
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
   * Named preference file that holds the shuffle and repeat choices.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.mivorio.dev130378.app204275.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Acts only when this playlist is the service's. The title is taken from the service only while
   * trackTitleView is unset, and the progress updater is started one second ahead only while
   * playing.
   */
  private void syncPlayerState() {
    if (audioService != null && isPlaylistActive()) {
      if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (audioService.hasTrack()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getCurrentTitle());
        }
        int position = audioService.getPosition();
        if (position != -1) {
          setCurrentTime(TimeFormatter.format(position));
        }
        else {
          setCurrentTime("0:00");
        }
        if (audioService.isPlaying()) {
          if (currentTimeView != null) {
            currentTimeView.postDelayed(progressUpdater, 1000L);
          }
        }
      }
      else {
        setCurrentTime("0:00");
      }
      updateControls(audioService.isPlaying());
    }
  }

  /**
   * At most one reconcile runs at a time: each LOADED broadcast replaces it, and onStop cancels
   * it.
   */
  private SyncTask syncTask;

  /**
   * Reconciles the cache records with the files on disk and with the player state off the main
   * thread, then redraws the rows if any record changed. Its activity field must be set before
   * execute.
   */
  final class SyncTask extends AsyncTask {
    Radio8171 activity;

    @Override
    protected Object doInBackground(Object[] objects) {
      boolean changed = false;
      Playlist list = activity.playlist;
      AudioService audioService = activity.audioService;
      if (list != null && activity.audioCacheService != null) {
        // The cache settings are read once per run, so a change during the run takes effect on the
        // next LOADED broadcast.
        boolean fSaveStorage = CacheSettings.isOfflineCacheEnabled();
        boolean fAutoDownload = CacheSettings.isAutoDownloadEnabled();
        if (audioService != null) {
          boolean playlistMatches = list.matches(audioService.getPlaylist());
          // When the service is on another playlist, the empty item is compared instead, so no row
          // counts as the current track.
          AudioItem item = playlistMatches ? audioService.getCurrentItem() : AudioItem.empty();
          int size = list.size();
          for (int i = 0; i < size && !isCancelled(); ++i) {
            AudioItem track = list.getItem(i);
            if (track != null) {
              String uri = track.uri;
              boolean playlistItemEqualsItem = track.isSameTrackAs(item);
              // A flagged download whose file is gone, or whose offline cache is off, loses its
              // flag; a DOWNLOADED record without the flag gains it if the file exists, and
              // otherwise drops back to NONE.
              if (activity.audioCacheService.isDownloaded(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                if (cacheItem.downloadFlag) {
                  boolean fileExists = fSaveStorage && activity.cachedFileExists(cacheItem.fileName);
                  if (!fileExists) {
                    activity.audioCacheService.setDownloadFlag(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean fileExists = fSaveStorage && activity.cachedFileExists(cacheItem.fileName);
                  if (fileExists) {
                    activity.audioCacheService.setDownloadFlag(uri, true);
                  }
                  else {
                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // Queued items are queued again when auto-download is on, and PLAYING or STREAMING
                // records that are not the current track become STOPPED.
                if (fAutoDownload && state == CacheItem.CacheState.QUEUED) {
                  if (track.isCacheable() && !track.type.isLive()) {
                    activity.audioCacheService.enqueueDownload(track.uri);
                  }
                }
                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                  if (!playlistMatches || !playlistItemEqualsItem) {
                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                    changed = true;
                  }
                }
              }
              // The current track's record mirrors the service: STREAMING or PLAYING while
              // playing, PAUSED while paused; in any other player state it is skipped without
              // counting as a change.
              if (playlistMatches && playlistItemEqualsItem) {
                if (audioService.isPlaying()) {
                  if (audioService.isStreaming()) {
                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                  }
                  else {
                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                  }
                }
                else if (audioService.isPaused()) {
                  activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                }
                else {
                  continue;
                }
                changed = true;
              }
            }
          }
        }
        else {
          // Without a service only the file checks run; rows that need no fix skip the change
          // mark.
          int size = list.size();
          for (int i = 0; i < size && !isCancelled(); ++i) {
            AudioItem track = list.getItem(i);
            if (track != null) {
              String uri = track.uri;
              if (activity.audioCacheService.isDownloaded(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                if (cacheItem.downloadFlag) {
                  boolean fileExists = fSaveStorage && activity.cachedFileExists(cacheItem.fileName);
                  if (!fileExists) {
                    activity.audioCacheService.setDownloadFlag(uri, false);
                  }
                  else {
                    continue;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean fileExists = fSaveStorage && activity.cachedFileExists(cacheItem.fileName);
                  if (fileExists) {
                    activity.audioCacheService.setDownloadFlag(uri, true);
                  }
                  else {
                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                  }
                }
                else {
                  continue;
                }
                changed = true;
              }
            }
          }
        }
      }
      return new Boolean(changed);
    }

    /**
     * The rows are redrawn only when the run was not cancelled and at least one record changed.
     */
    @Override
    protected void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      if (!isCancelled() && changed) {
        if (activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }

    @Override
    protected void onCancelled() {
    }
  }

  private AudioService audioService;
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  /**
   * The service reference comes from the binder. An empty service playlist receives this one,
   * while a matching one is adopted, so the activity, adapter and service share one instance, its
   * index and its state. Any auto-play request is then served and cleared.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    public void onServiceConnected(ComponentName className, IBinder service) {
      audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
      serviceBound = true;
      syncPlayerState();
      if (audioService != null) {
        if (isPlaylistActive()) {
          if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
            if (blinkTimer != null) blinkTimer.start();
          }
        }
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
          AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }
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

    // Only the bound flag is cleared; the service reference is kept until onDestroy.
    public void onServiceDisconnected(ComponentName className) {
      serviceBound = false;
    }
  };
  private ServiceConnection cacheConnection = new ServiceConnection() {
    // Points the bound cache service at CACHE_FILE, then passes this screen's own cache file name
    // to mergeAndDelete.
    public void onServiceConnected(ComponentName className, IBinder service) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
      cacheBound = true;
      audioCacheService.selectFile(CACHE_FILE);
      audioCacheService.mergeAndDelete("Radio8171_cache.dat");
    }

    public void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      cacheStore = null;
    }
  };
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;

  private AudioServiceReceiver audioServiceReceiver;

  /**
   * Ignores everything unless this playlist is the service's. The STATE extra must be a
   * PlayerState name for valueOf. After any state change the rows are redrawn so the playing row's
   * look follows.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlaylistActive()) return;
      if ("com.mivorio.dev130378.app204275.broadcast.STATE_CHANGED".equals(action)) {
        String playerStateString = intent.getStringExtra("com.mivorio.dev130378.app204275.extra.STATE");
        intent.getIntExtra("com.mivorio.dev130378.app204275.extra.PLAYER_TYPE", 0);
        switch (AudioService.PlayerState.valueOf(playerStateString)) {
          case Preparing: {
            if (audioService != null) {
              setTrackTitle(audioService.getCurrentTitle());
            }
            updateControls(true);
            if (blinkTimer != null && currentTimeView != null) {
              blinkTimer.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) seekBar.setProgress(0);
            setCurrentTime("0:00");
            break;
          }
          case Stopped: {
            if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            updateControls(false);
            if (blinkTimer != null && currentTimeView != null) {
              blinkTimer.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            // When the player stops, a real title is cleared, while the no_track placeholder
            // stays.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          }
          case Playing: {
            syncPlayerState();
            updateControls(true);
            if (blinkTimer != null && currentTimeView != null) {
              blinkTimer.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            break;
          }
          case Paused: {
            updateControls(false);
            if (blinkTimer != null) blinkTimer.start();
            break;
          }
          default:
            break;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.mivorio.dev130378.app204275.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // A missing position extra counts as 0 and shows "0:00".
          int position = intent.getIntExtra("com.mivorio.dev130378.app204275.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
        else {
          int position = intent.getIntExtra("com.mivorio.dev130378.app204275.extra.SEEK_POSITION", 0);
          setCurrentTime(TimeFormatter.format(position));
        }
      }
      else if ("com.mivorio.dev130378.app204275.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // Empty text becomes the no_track string; after a stop, non-empty text is blanked while a
        // real title is still shown, so a stopped player does not bring back a stale title.
        String text = intent.getStringExtra("com.mivorio.dev130378.app204275.extra.NOW_PLAYING_TEXT");
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        }
        else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
          if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
            text = "";
          }
        }
        setTrackTitle(text);
      }
      else if ("com.mivorio.dev130378.app204275.broadcast.TRACK_CHANGED".equals(action)) {
      }
      else if ("com.mivorio.dev130378.app204275.broadcast.ERROR".equals(action)) {
        // Errors are shown in the title slot, replacing the track name.
        String message = intent.getStringExtra("com.mivorio.dev130378.app204275.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }

  private AudioCacheServiceReceiver audioCacheServiceReceiver;

  /**
   * A loaded cache is first reconciled with the files by the SyncTask, which redraws the rows
   * itself. Any other cache change just redraws them.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      if ("com.mivorio.dev130378.app204275.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
        // The previous run is cancelled so only the newest cache state triggers a redraw.
        if (syncTask != null) syncTask.cancel(true);
        syncTask = new SyncTask();
        syncTask.activity = Radio8171.this;
        syncTask.execute();
      }
      else if (recyclerView != null && recyclerView.getAdapter() != null) {
        recyclerView.getAdapter().notifyDataSetChanged();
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
   * For a loaded or expanded playlist, autoStart is decided against the old local playlist before
   * the swap. The new playlist gets repeat OFF and the saved shuffle mode, is synced with the
   * service and shown; a loaded one is also saved back. Only ERROR_EXPANDING stops the spinner,
   * and the status extra must be a PlaylistStatus name.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev130378.app204275.Radio8171.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        boolean autoStart = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist newPlaylist = Radio8171_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylistWithService(playlist);
          refreshPlaylistView();
          savePlaylist();
          if (autoStart) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          syncPlayerState();
          if (audioService != null && isPlaylistActive()) {
            if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
              if (blinkTimer != null) blinkTimer.start();
            }
          }
        }
      }
      else if ("com.mivorio.dev130378.app204275.Radio8171.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      }
      else if ("com.mivorio.dev130378.app204275.Radio8171.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // No save follows an expand, because expandPlaylist asked the manager to save afterwards;
        // the spinner is hidden even when no playlist came back.
        boolean autoStart = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist newPlaylist = Radio8171_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylistWithService(playlist);
          refreshPlaylistView();
          if (autoStart) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        hideRefreshProgress();
      }
      else if ("com.mivorio.dev130378.app204275.Radio8171.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("com.mivorio.dev130378.app204275.Radio8171.PlaylistManager.broadcast.ERROR".equals(action)) {
        String s = intent.getStringExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.STATUS");
        if (s != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(s);
          switch (status) {
            case ERROR_LOADING:
            case ERROR_SAVING:
              break;
            case ERROR_EXPANDING:
              hideRefreshProgress();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Publishes the local playlist through the manager's static slot before asking it to write
   * PLAYLIST_FILENAME, so the save picks up this instance.
   */
  private void savePlaylist() {
    Intent i = new Intent("com.mivorio.dev130378.app204275.Radio8171.PlaylistManager.action.SAVE", null, this, Radio8171_PlaylistManager.class);
    i.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
    Radio8171_PlaylistManager.setCurrentPlaylist(playlist);
    startService(i);
  }
}
