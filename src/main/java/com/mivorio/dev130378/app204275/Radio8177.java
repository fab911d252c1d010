/*
 * Runs a radio playlist screen: it lists the tracks of a playlist in a RecyclerView, drives
 * playback through a bound AudioService and tracks downloads through a bound AudioCacheService.
 * The playlist is built straight from string-array resources, or, when those resources call for
 * expansion, comes from Radio8177_PlaylistManager. That manager is driven by started-service
 * intents and answers with local broadcasts, which swap in the new playlist and hand it to the
 * audio service. onStart binds both services and registers four local receivers; onStop saves an
 * expandable playlist, cancels the cache sync task, unbinds and unregisters, so the service fields
 * are null-checked before use. Row taps play a track, and row context menus set ringtones, share,
 * show track info dialogs or manage cached downloads, all sharing the playlist, audioService and
 * audioCacheService fields.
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
 * Acts as the click listener for the play, pause and stop controls, and as the adapter's listener
 * for row taps and row context menus, so all user input reaches this activity.
 */
public class Radio8177 extends MivorioActivity implements
    View.OnClickListener, AudioListAdapter.TrackClickListener,
    AudioListAdapter.TrackMenuListener
{
  /**
   * Playlist file name sent with every load, save and expand request to the playlist manager, and
   * used to build the reload intent handed to the audio service for download-and-play.
   */
  private static final String FILENAME = "Radio8177_playlist.json";
  /**
   * Last fallback of getPlaylistMode when no preference, playlist or service can supply a shuffle
   * mode.
   */
  private static final Playlist.ShuffleMode DEFAULT_SHUFFLE_MODE =
    Playlist.ShuffleMode.SEQUENTIAL;
  private static final Playlist.RepeatMode DEFAULT_REPEAT_MODE =
    Playlist.RepeatMode.OFF;

  /**
   * 86400000 ms is 24 hours; sent as the maximum age when loading the saved playlist, except on a
   * resumed start where 0 is sent instead.
   */
  private static final int PLAYLIST_EXPIRATION_MILLISECS = 86400000;

  /**
   * The cache connection first selects CACHE_FILENAME, then merges CACHE_MERGE_FILENAME into it
   * and deletes that file.
   */
  private static final String CACHE_FILENAME = "audio_cache.dat";
  private static final String CACHE_MERGE_FILENAME = "Radio8177_cache.dat";

  /**
   * Request code for the system write-settings screen opened with startActivityForResult; it is 50
   * so it stays apart from the runtime permission codes 1 to 3 below.
   */
  private static final int REQUEST_GRANT_WRITE_SETTINGS = 50;

  /**
   * These three codes also equal the context-menu group ids 1, 2 and 3 that onTrackMenu adds, so
   * onContextItemSelected passes the group number straight through as the request code.
   */
  private static final int RC_SET_RINGTONE = 1;
  private static final int RC_SET_NOTIFICATION_SOUND = 2;
  private static final int RC_SET_ALARM_SOUND = 3;

  /**
   * Lowercased by buildEventName, giving "radio_event".
   */
  private static final String CONTENT_TITLE = "Radio";

  /**
   * Builds the share text for one track. A title is followed by a bracket of the non-empty album,
   * artist and year, joined with commas; for example title "Song", album "A", no artist and year
   * "1999" give "Song (A, 1999)". A cacheable item also gets its uri after a space. With no title,
   * only the uri is used.
   */
  private String buildNowPlayingText(AudioItem item)
  {
    String nowPlaying = "";
    if (item != null && item.title != null && item.title.length() > 0)
    {
      nowPlaying = item.title;

      final String album = item.album;
      final String artist = item.artist;
      final String info = item.year;

      boolean hasAlbum = (album != null && album.length() > 0);
      boolean hasArtist = (artist != null && artist.length() > 0);
      boolean hasInfo =
        (info != null && info.length() > 0);
      // The bracket is only opened when at least one of the three parts is non-empty, so a bare
      // title never ends in "()".
      if (hasAlbum || hasArtist || hasInfo)
      {
        nowPlaying += " (";
        if (hasAlbum)
        {
          nowPlaying += album;
          if (hasArtist)
          {
            nowPlaying += ", ";
            nowPlaying += artist;
          }
          if (hasInfo)
          {
            nowPlaying += ", ";
            nowPlaying += info;
          }
        }
        else
        {
          if (hasArtist)
          {
            nowPlaying += artist;
            if (hasInfo)
            {
              nowPlaying += ", ";
              nowPlaying += info;
            }
          }
          else if (hasInfo)
          {
            nowPlaying += info;
          }
        }
        nowPlaying += ")";
      }

      // Cacheable tracks carry their uri in the text, giving "Song (A, 1999) uri" for the example
      // above.
      if (item.isCacheable())
      {
        if (nowPlaying.length() > 0)
        {
          nowPlaying += " ";
        }
        nowPlaying += item.uri;
      }
    }
    else if (item != null)
    {
      // Without a title, the uri alone becomes the text, with no bracket and no appended uri.
      if (item.uri != null && item.uri.length() > 0)
      {
        nowPlaying = item.uri;
      }
    }

    // An empty result stays "" rather than a formatted string, so callers can test its length and
    // fall back to the app name.
    return (nowPlaying.length() > 0) ? getString(R.string.listening_to, nowPlaying) : "";
  }

  /**
   * Created in onCreate; refreshAdapter, onClick and the receivers read the adapter through it and
   * need it to be non-null.
   */
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * The playlist shown in the list. When the service already holds a matching playlist, this field
   * is switched to the service's instance so both share the current index and state.
   */
  private Playlist playlist;
  /**
   * Autoplay requests: autoPlayTrack is the "AutoPlayTrack" intent extra, -1 meaning none, and
   * autoPlayFirst asks for track 0. Both are cleared once acted on, in the service connection or
   * in refreshAdapter.
   */
  private boolean autoPlayFirst;
  private int autoPlayTrack = -1;
  /**
   * Display rotation at creation time, -1 until onCreate reads it.
   */
  private int initialRotation = -1;

  /**
   * serviceBound is set on connection; bindRequested is set as soon as bindService is called.
   * onStop unbinds when either is true, so a bind still in flight is released too.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  private AudioService audioService;
  /**
   * Holds the result of bindService in onStart and is set again on connection; onStop unbinds only
   * while it is true.
   */
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  /**
   * Last text passed to setTrackTitle; kept in the instance state so the title survives
   * recreation.
   */
  private String statusText;
  private TextView trackTitleView;
  private TextView currentTimeView;
  private SeekBar seekBar;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private AudioServiceReceiver audioReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * The single running cache reconciliation task; a new LOADED broadcast cancels and replaces it,
   * and onStop cancels it.
   */
  private CacheSyncTask metadataTask;

  /**
   * Created with the activity, so Runnables posted to it from task callbacks run on the thread
   * that created the activity.
   */
  private final Handler handler = new Handler();

  /**
   * -1 means not yet read; onCreate fills it from the theme, and it is later used to build the
   * fallback share text.
   */
  int accentColor = -1;
  /**
   * A ringtone request waiting on permissions: the request code 1 to 3 and the playlist index
   * passed in as itemIndex. Both go back to -1 once the request is done, refused or cancelled.
   */
  private int pendingRequestCode = -1;
  private int pendingRingtoneType = -1;
  /**
   * Read from PodcastPreferences on every onStart.
   */
  private PlaybackMode playerMode = PlaybackMode.STREAM;
  private Toast toast = null;
  /**
   * Starting colours, both translucent white; applyToolbarTheme overwrites them from the theme or
   * from the swatch callback.
   */
  private int toolbarColor = 0xDFFFFFFF;
  private int toolbarTextColor = 0xDFFFFFFF;

  /**
   * Content view of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog.
   */
  private View trackInfoView;
  /**
   * True while the track info dialog is shown; OK or cancel clears it, and it is saved so a
   * recreated activity knows the dialog was up.
   */
  boolean showingTrackInfo;

  /**
   * Track info shown by dialog 2. These fields are filled before showDialog(2), read in
   * onPrepareDialog and written to the instance state, so the dialog can be rebuilt after
   * recreation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * Track whose info is being fetched. It is set before showDialog(3), saved as a parcelable, and
   * cleared when the fetch finishes, fails or is cancelled.
   */
  AudioItem pendingTrackItem;
  /**
   * Uri of the last live stream whose statistics fetch failed; the next request for that same uri
   * skips the fetch. Marked volatile so a write from the task callback is visible to later reads
   * on any thread.
   */
  volatile String lastBadHtml;
  /**
   * Running info task, cancelled when the progress dialog is cancelled and in onDestroy.
   */
  TrackInfoTask pendingTask;

  /**
   * True when the resources say the playlist must be expanded by the manager; this decides saving
   * in onStop and reloading in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * Set when the activity hands over a non-configuration instance and cleared again in onPause.
   */
  private boolean retainingConfig;

  /**
   * showRefreshProgress records a refresh progress request that arrived before the menu existed.
   * needRefresh decides whether the refresh item stays in the menu at all.
   */
  private boolean showRefreshProgress;
  private boolean needRefresh;

  private MenuItem refreshItem;

  /**
   * With the first three false, onTrackMenu adds no ringtone, notification or alarm entries; only
   * sharing is offered.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean shareMenuVisible = true;

  /**
   * Last swatch colour applied to the controls background; -1 swatches are ignored.
   */
  private int swatchColor;

  /**
   * Flipped on each blinker tick. The first tick after start hides the time view, because it
   * starts false, and the next tick shows it again.
   */
  private boolean blinkVisible = false;

  /**
   * Makes the current time blink while playback is paused; it is started on Paused and stopped on
   * Preparing, Playing, Stopped and in onDestroy.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable()
  {
    @Override
    public void run()
    {
      if (currentTimeView != null)
      {
        currentTimeView.setVisibility
          (blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Cleared when the cache service disconnects.
   */
  private ServiceSession cacheCallback;

  /**
   * Connection to the audio service. Besides storing the service, it reconciles playlists and
   * carries out autoplay requests made before the service was available.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      // The binder carries a reference to the service object, so its methods are called directly
      // instead of through intents.
      ServiceBinder binder = (ServiceBinder) service;
      audioService = (AudioService) binder.serviceReference.get();
      serviceBound = true;

      // Refreshes the controls at once, so they show the service's current state as soon as it is
      // reachable.
      refreshPlaybackUi();

      // Resumes the blinking time display when the service is already paused on this screen's
      // playlist.
      if (audioService != null && isPlaybackActive())
      {
        AudioService.PlayerState state = audioService.getPlayerState();
        if (state == AudioService.PlayerState.Paused)
        {
          if (blinker != null)
          {
            blinker.start();
          }
        }
      }

      if (playlist != null && audioService != null)
      {
        Playlist activePlaylist = audioService.getPlaylist();
        // A service with no playlist, or an empty one, takes ours without auto-starting, so
        // binding alone never starts sound.
        if (activePlaylist == null || activePlaylist.size() == 0)
        {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoStart(false);
        }
        else
        {
          // When the service already holds an equivalent playlist, this activity adopts that
          // instance and gives it to the adapter, so the rows show the service's current index and
          // state.
          if (playlist.matches(activePlaylist))
          {
            playlist = activePlaylist;
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            AudioListAdapter adapter =
              (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.setPlaylist(activePlaylist);
            }
          }
        }

        // A specific requested track wins over autoPlayFirst, and both flags are cleared so the
        // play happens only once per request.
        if (autoPlayTrack >= 0)
        {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayFirst = false;
        }
        else if (autoPlayFirst)
        {
          playTrack(0);
          autoPlayFirst = false;
        }
      }
    }

    // Only the flag is cleared; audioService keeps its last value until onDestroy sets it to null.
    @Override
    public void onServiceDisconnected(ComponentName arg0)
    {
      serviceBound = false;
    }
  };

  /**
   * Connection to the cache service; on connect it selects the shared cache file, then merges and
   * deletes this screen's cache file.
   */
  private ServiceConnection cacheServiceConnection =
    new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      ServiceBinder binder = (ServiceBinder) service;
      audioCacheService = (AudioCacheService) binder.serviceReference.get();
      cacheBound = true;

      audioCacheService.selectFile(CACHE_FILENAME);
      audioCacheService.mergeAndDelete(CACHE_MERGE_FILENAME);
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0)
    {
      cacheBound = false;
      cacheCallback = null;
    }
  };

  /**
   * Reconciles cache entries with the playlist, the files on disk and the live player state, off
   * the main thread. The activity field must be set before execute. The result is a Boolean
   * telling onPostExecute whether the rows need redrawing.
   */
  final class CacheSyncTask extends AsyncTask
  {
    Radio8177 activity;

    @Override
    protected Object doInBackground(Object[] params)
    {
      boolean changed = false;

      final Playlist playlist = activity.playlist;
      if ((playlist != null) && (activity.audioCacheService != null))
      {
        // keep is the offline cache setting and resume is the auto-download setting; both are read
        // once for the whole pass.
        final boolean keep = CacheSettings.isOfflineCacheEnabled();
        final boolean resume = CacheSettings.isAutoDownloadEnabled();

        final AudioService service = activity.audioService;
        if (service != null)
        {
          // currentItem is a placeholder from AudioItem.empty() when the service is busy with
          // another playlist, so no row is treated as the current track.
          final boolean isPlaylistCurrent =
            playlist.matches(service.getPlaylist());
          final AudioItem currentItem = isPlaylistCurrent ?
              service.getCurrentItem() : AudioItem.empty();

          int size = playlist.size();
          // The loop checks isCancelled on each item, so a replaced or stopped task ends early.
          for (int i = 0; ((i < size) && (! isCancelled())); i++)
          {
            final AudioItem item = playlist.getItem(i);
            if (item == null)
            {
              continue;
            }

            final String uri = item.uri;
            final boolean isItemCurrent = item.isSameTrackAs(currentItem);

            // Only entries the cache service reports as downloaded get their flags and states
            // reconciled.
            if (activity.audioCacheService.isDownloaded(uri))
            {
              CacheItem cacheItem =
                activity.audioCacheService.getItem(uri);
              // A download flag survives only while keep is on and the cached file is still there;
              // otherwise it is cleared and counted as a change.
              if (cacheItem.downloadFlag)
              {
                final boolean delete = (keep && fileExists(cacheItem));
                if (! delete)
                {
                  activity.audioCacheService.setDownloadFlag(uri, false);
                  changed = true;
                }
              }
              else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
              {
                // A downloaded entry without the flag gets the flag when kept with an existing
                // file, and goes back to NONE otherwise; for example, with keep off it becomes
                // NONE. Either way it counts as a change.
                final boolean delete = (keep && fileExists(cacheItem));
                if (delete)
                {
                  activity.audioCacheService.setDownloadFlag(uri, true);
                }
                else
                {
                  activity.audioCacheService.setItemState
                    (uri, CacheItem.CacheState.NONE);
                }
                changed = true;
              }

              // Downloads still queued are re-enqueued only when auto-download is on, and only for
              // cacheable tracks that are not live.
              CacheItem.CacheState itemState = cacheItem.state;
              if (resume && (itemState == CacheItem.CacheState.QUEUED))
              {
                if (item.isCacheable() && (! item.type.isLive()))
                {
                  activity.audioCacheService.enqueueDownload(item.uri);
                }
              }
              else if ((itemState == CacheItem.CacheState.PLAYING) ||
                       (itemState == CacheItem.CacheState.STREAMING))
              {
                // A PLAYING or STREAMING state left on any track the service is not currently
                // handling is reset to STOPPED.
                if (! isPlaylistCurrent || ! isItemCurrent)
                {
                  activity.audioCacheService.setItemState
                    (uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
            }

            // The service's current track then gets the live state: STREAMING or PLAYING while
            // playing, PAUSED while paused. This step runs even for tracks that are not
            // downloaded.
            if (isPlaylistCurrent && isItemCurrent)
            {
              if (service.isPlaying())
              {
                if (service.isStreaming())
                {
                  activity.audioCacheService.setItemState
                    (uri, CacheItem.CacheState.STREAMING);
                }
                else
                {
                  activity.audioCacheService.setItemState
                    (uri, CacheItem.CacheState.PLAYING);
                }
                changed = true;
              }
              else if (service.isPaused())
              {
                activity.audioCacheService.setItemState
                  (uri, CacheItem.CacheState.PAUSED);
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without an audio service, only the download flag and DOWNLOADED reconciliation runs;
          // playing states are left as they are.
          int size = playlist.size();
          for (int i = 0; ((i < size) && (! isCancelled())); i++)
          {
            final AudioItem item = playlist.getItem(i);
            if (item == null)
            {
              continue;
            }

            final String uri = item.uri;
            if (activity.audioCacheService.isDownloaded(uri))
            {
              CacheItem cacheItem =
                activity.audioCacheService.getItem(uri);
              if (cacheItem.downloadFlag)
              {
                final boolean delete = (keep && fileExists(cacheItem));
                if (! delete)
                {
                  activity.audioCacheService.setDownloadFlag(uri, false);
                  changed = true;
                }
              }
              else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
              {
                final boolean delete = (keep && fileExists(cacheItem));
                if (delete)
                {
                  activity.audioCacheService.setDownloadFlag(uri, true);
                }
                else
                {
                  activity.audioCacheService.setItemState
                    (uri, CacheItem.CacheState.NONE);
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
     * False when the cache service, the entry or its file name is missing or empty; otherwise the
     * path comes from the cache service and the file's existence is checked.
     */
    private boolean fileExists(CacheItem cacheItem)
    {
      boolean exists = false;
      if (activity.audioCacheService != null)
      {
        if (cacheItem != null)
        {
          if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
          {
            String filePath =
              activity.audioCacheService.getFilePath(cacheItem.fileName);
            File file = new File(filePath);
            exists = file.exists();
          }
        }
      }
      return exists;
    }

    @Override
    protected void onCancelled()
    {
    }

    @Override
    protected void onPostExecute(Object result)
    {
      Boolean changed = (Boolean) result;
      // A cancelled task never touches the adapter; a finished one redraws every row, and only
      // when something changed.
      if (! isCancelled())
      {
        if (changed && (activity.recyclerView != null))
        {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }

  /**
   * Starts playback of one row. It marks the index current in the playlist, then, only when both
   * the adapter row and the service exist, gives the playlist to the service and sends the play
   * action with TRACK_INDEX. Without a service only the index changes.
   */
  private void playTrack(int itemIndex)
  {
    if (playlist != null)
    {
      playlist.setCurrentIndex(itemIndex);
    }

    // The adapter's position and the playlist's index are treated as the same number here.
    AudioListAdapter audioAdapter =
      (AudioListAdapter) recyclerView.getAdapter();
    final AudioItem selectedItem = (audioAdapter != null) ?
      (AudioItem) audioAdapter.getItem(itemIndex) : null;
    if (selectedItem != null && audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoStart(false);

      Intent intent = new Intent
        (audioService.getPlayAction(), null, this,
         audioService.getClass());
      intent.putExtra("com.mivorio.dev130378.app204275.extra.TRACK_INDEX", itemIndex);
      startService(intent);

      // Clearing the view reference makes the next refreshPlaybackUi look the view up again and
      // write the new track's title, since the title is only written while this reference is null.
      trackTitleView = null;
      // When not bound yet, binding uses the same play intent, and onServiceConnected performs the
      // UI refresh instead.
      if (! serviceBound)
      {
        bindRequested = true;
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }
      else
      {
        refreshPlaybackUi();
      }
    }
  }

  /**
   * Asks the playlist manager to rebuild the playlist from the resource arrays. The builder
   * holding key, policy, modes and owner is stored as the manager's current playlist, and the
   * intent carries the four array ids and the file name. The result returns as a PLAYLIST_EXPANDED
   * broadcast.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev130378.app204275.Radio8177.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Radio8177_PlaylistManager.class);
    int fileRes = R.array.Radio8177_track_files;
    int titleRes = R.array.Radio8177_track_titles;
    int descriptionRes = R.array.Radio8177_track_descriptions;
    int typeRes = R.array.Radio8177_track_types;
    // Takes the shuffle mode from getPlaylistMode and the repeat mode from getPlaylistRepeat, so
    // an expanded playlist starts with the preferred shuffle and repeat OFF.
    Playlist.Builder baseExpander = new Playlist.Builder(this);
    baseExpander.playlistKey = "Radio8177/radio_playlist_204275_130378_8177";
    baseExpander.expandPolicy = (Playlist.ExpandPolicy.AUTOMATIC);
    baseExpander.shuffleMode = (getPlaylistMode());
    baseExpander.repeatMode = (getPlaylistRepeat());
    baseExpander.ownerClass = (getClass().getName());
    // Must happen before startService, because the intent carries only resource ids and the file
    // name, not the playlist itself.
    Radio8177_PlaylistManager.setCurrentPlaylist
      (baseExpander.build());
    intent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.FILES_RES_ID", fileRes);
    intent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.TITLES_RES_ID", titleRes);
    intent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionRes);
    intent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.TRACK_TYPES_RES_ID", typeRes);
    intent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.FILENAME", FILENAME);
    // Asks the manager to save once expansion is done, which is why the EXPANDED handler does not
    // call savePlaylist itself.
    intent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    // Starts the refresh spinner, or defers it until the menu exists.
    updateRefreshItem();
  }

  /**
   * Shows the current playlist and carries out pending autoplay. The adapter is created on first
   * use, otherwise only its playlist is swapped. The list then scrolls back to the saved position.
   */
  private void refreshAdapter()
  {
    if (recyclerView == null)
    {
      return;
    }

    // Row layout used when the adapter is created.
    int layoutId = R.layout.audio_list_row_radio8177;
    if (recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter
        (new AudioListAdapter(this, this, this, playlist, layoutId));
    }
    else
    {
      AudioListAdapter adapter =
        (AudioListAdapter) recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.setPlaylist(playlist);
      }
    }

    // Restores the first visible row saved by savePlaybackState under "listIndex", defaulting to
    // the top.
    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    if (preferences != null)
    {
      int listIndex = preferences.getInt("listIndex", 0);
      if (layoutManager != null)
      {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    // Autoplay happens only when the service is stopped, or paused on a different playlist. For
    // example, if it is paused on this same playlist, nothing plays but the flags are still
    // cleared, so the request is not retried.
    if ((playlist != null) && (audioService != null))
    {
      if (autoPlayTrack >= 0)
      {
        boolean current = playlist.matches(audioService.getPlaylist());
        if (audioService.isStopped() ||
            (audioService.isPaused() && (! current)))
        {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
        autoPlayFirst = false;
      }
      else if (autoPlayFirst)
      {
        boolean current = playlist.matches(audioService.getPlaylist());
        if (audioService.isStopped() ||
            (audioService.isPaused() && !current))
        {
          playTrack(0);
        }
        autoPlayFirst = false;
      }
    }
  }

  /**
   * Preferences file shared under a fixed name; it holds PLAYLIST_MODE and REPEAT_MODE.
   */
  private SharedPreferences getAppPreferences()
  {
    return getSharedPreferences
      ("com.mivorio.dev130378.app204275.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Picks the shuffle mode in order: stored preference, this playlist's mode, the service's mode,
   * then SEQUENTIAL.
   */
  private Playlist.ShuffleMode getPlaylistMode()
  {
    // The stored text is written by setPlaylistMode as mode.name(), so it maps back through
    // valueOf.
    Playlist.ShuffleMode mode = getAppPreferences().contains("PLAYLIST_MODE") ? Playlist.ShuffleMode.valueOf(getAppPreferences().getString("PLAYLIST_MODE", null)) : null;
    if (mode == null)
    {
      if (playlist != null)
      {
        mode = playlist.shuffleMode;
      }
      else if (audioService != null)
      {
        mode = audioService.getShuffleMode();
      }
      else
      {
        mode = DEFAULT_SHUFFLE_MODE;
      }
    }
    return mode;
  }

  /**
   * Always returns OFF without reading the stored REPEAT_MODE, so every load and expand resets the
   * playlist's repeat mode to OFF.
   */
  private Playlist.RepeatMode getPlaylistRepeat()
  {
    return DEFAULT_REPEAT_MODE;
  }

  /**
   * Saves, in the activity-private preferences, the first fully visible row, plus the player state
   * name and current index when there is a playlist; nothing is saved before the layout manager
   * exists.
   */
  private void savePlaybackState()
  {
    if (layoutManager != null)
    {
      int firstPosition = 0;
      // NO_POSITION, for example for an empty list, is stored as 0.
      firstPosition =
        layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstPosition == RecyclerView.NO_POSITION)
      {
        firstPosition = 0;
      }

      SharedPreferences preferences =
        getPreferences(Context.MODE_PRIVATE);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", firstPosition);
          if (playlist != null)
          {
            editor.putString
              ("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.currentIndex());
          }
          // commit writes synchronously, so the values are on disk before the activity continues
          // pausing.
          editor.commit();
        }
      }
    }
  }

  /**
   * True only when the service exists and holds a playlist equivalent to this screen's. Controls,
   * broadcast handling and autoplay checks use it so that another screen's playback is not
   * reflected here.
   */
  private boolean isPlaybackActive()
  {
    return (audioService != null) && (playlist != null) &&
      playlist.matches(audioService.getPlaylist());
  }

  /**
   * Reports whether the device can take calls: no phone type means false, and a missing
   * TelephonyManager counts as true.
   */
  private boolean hasTelephony()
  {
    TelephonyManager manager = (TelephonyManager)
      getSystemService(Context.TELEPHONY_SERVICE);
    boolean has = true;
    if (manager != null)
    {
      has = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    return has;
  }

  /**
   * When the menu item does not exist yet, the flag stays true so onCreateOptionsMenu can expand
   * it later; when it exists, the action view is expanded now and the flag cleared.
   */
  private void updateRefreshItem()
  {
    showRefreshProgress = true;
    if (refreshItem != null)
    {
      showRefreshProgress = false;
      MenuItemCompat.expandActionView(refreshItem);
    }
  }

  /**
   * Collapses the spinner if it is showing and drops any deferred request.
   */
  private void hideRefreshProgress()
  {
    if (refreshItem != null)
    {
      MenuItemCompat.collapseActionView(refreshItem);
    }
    showRefreshProgress = false;
  }

  /**
   * Syncs title, time and buttons with the service, but only for this screen's playlist.
   */
  private void refreshPlaybackUi()
  {
    if (audioService != null && isPlaybackActive())
    {
      if (audioService.hasTrack())
      {
        // The title is written only when the view reference is null, meaning on the first refresh
        // or after playTrack or onStop cleared it.
        if (trackTitleView == null)
        {
          setTrackTitle(audioService.getCurrentTitle());
        }

        // A position of -1 shows as "0:00".
        int position = audioService.getPosition();
        setCurrentTime((position != -1) ?
          TimeFormatter.format(position) : "0:00");
        // While playing, the progress updater is posted one second ahead and keeps rescheduling
        // itself.
        if (audioService.isPlaying() && (currentTimeView != null))
        {
          currentTimeView.postDelayed(progressUpdater, 1000);
        }
      }
      else
      {
        setCurrentTime("0:00");
      }

      updatePlaybackControls(audioService.isPlaying());
    }
  }

  // Shows the pause button while this playlist is playing, the play button otherwise
  private void updatePlaybackControls(boolean playing)
  {
    // Even while playing, the pause button is shown only if the service is playing this screen's
    // playlist.
    boolean showPause = playing && isPlaybackActive();
    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null)
    {
      playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
    }
    if (pauseButton == null)
    {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Stores the playlist as the manager's current one, then asks the manager to save it under
   * FILENAME; a PLAYLIST_SAVED broadcast follows.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev130378.app204275.Radio8177.PlaylistManager.action.SAVE", null,
        this, Radio8177_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.FILENAME", FILENAME);
    Radio8177_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Returns "radio_event".
   */
  private static String buildEventName()
  {
    return CONTENT_TITLE.toLowerCase() + "_event";
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Radio";
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Radio8177_activity_title);
  }

  /**
   * Parent screen class names come from a string-array resource.
   */
  @Override
  public String[] getParentClassNamesArray()
  {
    String[] strArray = getResources().getStringArray(R.array.activity_000_classes);
    return strArray;
  }

  private static boolean shouldRefresh = true;

  /**
   * One checker shared by every instance of this screen.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  /**
   * Wires the controls, list and playlist source. When the manager is already loading or
   * expanding, only flags are set and the result comes later by broadcast. Otherwise an expandable
   * playlist is loaded from file and a plain one is built at once from the resource arrays.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio8177_activity_title);

    // Inflates radio_controls into the controls stub; if inflation yields no view, the stub is
    // hidden.
    ViewStub controlStub =
      (ViewStub) findViewById(R.id.music_controls);
    if (controlStub != null)
    {
      controlStub.setLayoutResource(R.layout.radio_controls);
      // -1 is View.NO_ID, so the inflated view keeps the id set in its own layout.
      controlStub.setInflatedId(-1);
      View controlHolder = controlStub.inflate();
      if (controlHolder == null)
      {
        controlStub.setVisibility(View.GONE);
      }
    }
    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null)
    {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null)
    {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      pauseButton.setOnClickListener(this);
    }
    if (stopButton == null)
    {
      stopButton = (ImageButton) findViewById(R.id.stop);
    }
    if (stopButton != null)
    {
      stopButton.setOnClickListener(this);
    }

    // recyclerView is used without a null check, so the audio_main layout must contain
    // R.id.recycler.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // The accent colour is read from the theme only once, while still -1.
    if (accentColor == -1)
    {
      accentColor = AppTheme.getAccentColor(this);
    }

    // resuming becomes true when the track info dialog was open or an info fetch was pending; it
    // then makes the playlist load with a 0 maximum age instead of 24 hours.
    boolean resuming = false;
    if (savedInstanceState != null)
    {
      resuming = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = resuming;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem =
        (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      // A saved pending item means dialog 3 will be prepared again and restart the fetch for it.
      if (pendingTrackItem != null)
      {
        resuming = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      // Restoring the status text puts the last title back on screen before any broadcast arrives.
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
      {
        setTrackTitle(statusText);
      }
      // Refresh flags and the expandable flag survive recreation, so the menu and onStop behave as
      // before.
      showRefreshProgress =
        savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh =
        savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable =
        savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // A positive "AutoPlayTrack" extra makes that row play once the service and playlist are both
    // ready.
    Intent intent = getIntent();
    if (intent != null)
    {
      autoPlayTrack =
        intent.getIntExtra("AutoPlayTrack", -1);
      boolean fromNotification =
        intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayFirst = false;
    // While the manager is busy, this screen waits for its broadcast; otherwise it starts a load
    // or builds the playlist itself.
    if (! Radio8177_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistExpandable = Playlist.isExpandable(this,
        R.array.Radio8177_track_types,
        R.array.Radio8177_track_files);
      if (playlistExpandable)
      {
        needRefresh = true;

        // For example, a fresh start sends 86400000 and a resumed start sends 0.
        final long maxAge =
          resuming ? 0 : PLAYLIST_EXPIRATION_MILLISECS;
        loadPlaylist(maxAge);
      }
      else
      {
        // A non-expandable playlist is built synchronously from the four resource arrays and shown
        // at once, with no manager round trip.
        Playlist.Builder baseExpander =
          new Playlist.Builder(this);
        baseExpander.playlistKey = "Radio8177/radio_playlist_204275_130378_8177";
        Playlist.Builder expander =
          baseExpander.setExpansionFromResources(this,
                         R.array.Radio8177_track_files,
                         R.array.Radio8177_track_titles,
                         R.array.Radio8177_track_descriptions,
                         R.array.Radio8177_track_types);
        expander.expandPolicy = (Playlist.ExpandPolicy.AUTOMATIC);
        expander.shuffleMode = (getPlaylistMode());
        expander.repeatMode = (getPlaylistRepeat());
        expander.ownerClass = (getClass().getName());
        playlist = expander.build();
        refreshAdapter();
      }
    }
    else
    {
      // On a fresh start the expandable flag is recomputed; after recreation the restored values
      // are kept.
      if (savedInstanceState == null)
      {
        playlistExpandable = Playlist.isExpandable(this,
          R.array.Radio8177_track_types,
          R.array.Radio8177_track_files);
        needRefresh = playlistExpandable;
      }

      // A running expansion shows the refresh spinner straight away.
      if (Radio8177_PlaylistManager.isExpanding(this))
      {
        updateRefreshItem();
      }
    }

    // Volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout layout =
          (LinearLayout) findViewById(R.id.contentAdLayout);
    AdHelper.loadAd(this, layout);

    // Records the starting rotation of the default display.
    WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = manager.getDefaultDisplay();
    if (display != null)
    {
      initialRotation = display.getRotation();
    }

    // -1 makes applyToolbarTheme take its colours from the toolbar theme attribute.
    applyToolbarTheme(-1);
  }

  /**
   * Colours the playback controls. -1 means read the colour from the toolbar theme, keeping the
   * old colour when the attribute is missing; any other value is used as given. Because -1 is the
   * same int as opaque white 0xFFFFFFFF, passing white also takes the theme branch.
   */
  private void applyToolbarTheme(int toolbarColor)
  {
    if (toolbarColor == -1)
    {
      final int attrId = R.attr.toolbar_theme;
      int toolbarTheme = ThemeUtils.getAttributeResourceId(this, attrId);
      if (toolbarTheme != 0)
      {
        toolbarColor = ThemeUtils.getTextColor
          (ThemeUtils.createThemedContext(this, toolbarTheme));
        this.toolbarColor = toolbarColor;
      }
    }
    else
    {
      this.toolbarColor = toolbarColor;
    }

    // toolbarTextColor is derived as a tint from the theme; the icons and texts below are all
    // coloured with toolbarColor.
    toolbarTextColor = this.toolbarColor;
    final int attrId = R.attr.toolbar_theme;
    int toolbarTheme = ThemeUtils.getAttributeResourceId(this, attrId);
    if (toolbarTheme != 0)
    {
      toolbarTextColor = ThemeUtils.getTintColor
        (ThemeUtils.createThemedContext(this, toolbarTheme), this.toolbarColor);
    }

    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null)
    {
      imageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null)
    {
      imageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null)
    {
      textView.setTextColor(this.toolbarColor);
    }

    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null)
    {
      textView.setTextColor(this.toolbarColor);
    }

    imageView = (ImageView) findViewById(R.id.stop);
    if (imageView != null)
    {
      imageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Paints the controls background with a valid swatch, then recolours the buttons with the
   * supplied button colour, where -1 falls back to the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int buttonColor)
  {
    if (swatchColor != -1)
    {
      this.swatchColor = swatchColor;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null)
      {
        layout.setBackgroundColor(this.swatchColor);
      }
    }

    applyToolbarTheme(buttonColor);
  }

  /**
   * A late ad load fills the same ad container used in onCreate.
   */
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    LinearLayout layout =
      (LinearLayout) findViewById(R.id.contentAdLayout);
    AdHelper.loadAd(this, layout);
  }

  /**
   * Cancels any info fetch and stops the blinker before destruction, so no callback touches
   * dialogs after this; the service reference is dropped too.
   */
  @Override
  protected void onDestroy()
  {
    if (pendingTask != null)
    {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingTrackItem = null;
    if (blinker != null)
    {
      blinker.stop();
    }
    audioService = null;
    super.onDestroy();
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedState)
  {
    super.onRestoreInstanceState(savedState);
  }

  /**
   * Saves the dialog and fetch state, the refresh flags and the title, so onCreate can rebuild the
   * same screen.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    // A pending fetch is saved so the restored activity can resume it.
    if (pendingTrackItem != null)
    {
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live dialog only while it is showing; otherwise none is
    // saved and the restore reads the default 0.
    if (showingTrackInfo && (trackInfoView != null))
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    // Track info text is saved even when no dialog is showing, so a later restore still has the
    // last values.
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady",
                        showRefreshProgress);
    outState.putBoolean("NeedRefreshAction",
                        needRefresh);
    outState.putBoolean("PlaylistIsExpandable",
                        playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Marks that a configuration change is underway.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onPause()
  {
    super.onPause();

    // The scroll position and player state are saved on every pause, so the list can reopen at the
    // same row.
    savePlaybackState();
    retainingConfig = false;
  }

  /**
   * Binds the services and registers the receivers on each start, then refreshes the controls.
   */
  @Override
  protected void onStart()
  {
    super.onStart();

    // Reads the playback mode again on each start, so a settings change takes effect after
    // returning.
    playerMode = PodcastPreferences.getPlaybackMode(this);

    // Both flags are checked, so a bind still in flight is not requested twice.
    if (! serviceBound && ! bindRequested)
    {
      bindRequested = true;

      Intent intent = new Intent
        ("com.mivorio.dev130378.app204275.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev130378.app204275.extra.PLAYER_TYPE", 3);

      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    if (! cacheBound)
    {
      // Started as well as bound, so downloads still finish into the cache after this screen unbinds.
      Intent ci = new Intent("com.mivorio.dev130378.app204275.AudioCache.action.START", null, this, AudioCacheService.class);
      startService(ci);
      // cacheBound takes bindService's return value, so if binding fails, the next onStart tries
      // again.
      cacheBound = bindService(ci, cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }

    // Receivers are created only when null; onStop unregisters them and sets them back to null, so
    // each start registers exactly one of each.
    if (audioReceiver == null)
    {
      // Create and register receiver for changes in playback state
      IntentFilter filter =
        new IntentFilter("com.mivorio.dev130378.app204275.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev130378.app204275.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev130378.app204275.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev130378.app204275.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev130378.app204275.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null)
      {
        broadcastManager.registerReceiver(audioReceiver, filter);
      }
    }

    // Listens for the ringtone service's success and error broadcasts.
    if (ringtoneReceiver == null)
    {
      IntentFilter ringtoneFilter =
        new IntentFilter("com.mivorio.dev130378.app204275.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.mivorio.dev130378.app204275.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
      {
        broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
      }
    }

    // Listens for every playlist manager outcome: loaded, not loaded, saved, expanded and error.
    if (playlistReceiver == null)
    {
      IntentFilter playlistFilter = new IntentFilter
        ("com.mivorio.dev130378.app204275.Radio8177.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.mivorio.dev130378.app204275.Radio8177.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.mivorio.dev130378.app204275.Radio8177.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.mivorio.dev130378.app204275.Radio8177.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.mivorio.dev130378.app204275.Radio8177.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
      {
        broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
      }
    }
    // Listens for cache status changes, downloads, deletions and cache loads.
    if (audioCacheServiceReceiver == null)
    {
      IntentFilter acf = new IntentFilter("com.mivorio.dev130378.app204275.AudioCache.broadcast.STATUS_CHANGE");
      acf.addAction("com.mivorio.dev130378.app204275.AudioCache.broadcast.DOWNLOADED");
      acf.addAction("com.mivorio.dev130378.app204275.AudioCache.broadcast.DELETED");
      acf.addAction("com.mivorio.dev130378.app204275.AudioCache.broadcast.LOADED");
      acf.addCategory(Intent.CATEGORY_DEFAULT);
      audioCacheServiceReceiver = new AudioCacheServiceReceiver();
      broadcastManager.registerReceiver(audioCacheServiceReceiver, acf);
    }

    // Brings the controls up to date in case the service was already bound from an earlier start.
    refreshPlaybackUi();
  }

  /**
   * Undoes onStart in the same order of concerns, saving first, then cancelling background work,
   * unbinding and unregistering. View references are cleared so they are looked up again next
   * time.
   */
  @Override
  protected void onStop()
  {
    super.onStop();

    // An expandable playlist is saved unless the manager is already saving or expanding.
    if (playlistExpandable && ! Radio8177_PlaylistManager.isSavingOrExpanding(this))
    {
      savePlaylist();
    }
    if (metadataTask != null)
    {
      metadataTask.cancel(true);
      metadataTask = null;
    }
    // unbindService is also called when the bind was only requested and never connected.
    if (serviceBound || bindRequested)
    {
      unbindService(audioServiceConnection);
      serviceBound = false;
      bindRequested = false;
    }
    // The cache service stays running because onStart also started it; only the binding ends here.
    if (cacheBound)
    {
      unbindService(cacheServiceConnection);
      cacheBound = false;
    }
    if (audioCacheServiceReceiver != null)
    {
      broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
      audioCacheServiceReceiver = null;
    }
    if (audioReceiver != null)
    {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null)
    {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null)
    {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // The progress updater may be posted on either view, so callbacks are removed from both.
    if (currentTimeView != null)
    {
      currentTimeView.removeCallbacks(progressUpdater);
    }
    if (seekBar != null)
    {
      seekBar.removeCallbacks(progressUpdater);
    }

    // Clearing the title view makes the next refresh write the current title again.
    trackTitleView = null;
    seekBar = null;
    hideRefreshProgress();
  }

  /**
   * Shapes the menu: the share item becomes an always-shown icon, and the refresh item is kept
   * only when needRefresh is set.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    // The same show-as-action flag is set twice before the icon is applied.
    if (shareMenuVisible)
    {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null)
      {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setIcon(R.drawable.ic_share_black_24dp);
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    // A spinner requested before the menu existed is started now that refreshItem is available.
    if (needRefresh)
    {
      refreshItem = menu.findItem(R.id.refresh);
      if (showRefreshProgress)
      {
        updateRefreshItem();
      }
    }
    else
    {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    // The base class receives the inflater as well as the menu.
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Creates two dialogs: id 2 is the track info dialog and id 3 is the indeterminate progress
   * shown while info is fetched.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id)
    {
      // OK and cancel both clear showingTrackInfo, so a dismissed dialog is not reopened after
      // recreation.
      case 2:
      {
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener()
          {
            @Override
            public void onCancel(DialogInterface dialog)
            {
              showingTrackInfo = false;
            }
          })
          .create();
        break;
      }
      // Dialog 3 only shows progress; the fetch itself starts in onPrepareDialog.
      case 3:
      {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling stops the running task and removes the dialog, so the next showDialog(3)
        // builds it again and onPrepareDialog starts a new fetch.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            if (pendingTask != null)
            {
              pendingTask.cancel(true);
              pendingTask = null;
              pendingTrackItem = null;
              removeDialog(3);
            }
          }
        });
        dialog = progressDialog;
        break;
      }
      default:
      {
        dialog = super.onCreateDialog(id);
        break;
      }
    }
    return dialog;
  }

  /**
   * Fills dialog 2 from the trackInfo fields and, for dialog 3, starts fetching info for
   * pendingTrackItem.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    // The info dialog is refreshed only while showingTrackInfo is true and its view exists.
    if (id == 2)
    {
      if (showingTrackInfo)
      {
        if (trackInfoView != null)
        {
          TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (titleView != null)
          {
            // A null or empty title shows the track_has_no_title string.
            String titleText = trackInfoTitle;
            if ((titleText == null) || (titleText.length() <= 0))
            {
              titleText = getString(R.string.track_has_no_title);
            }
            titleView.setText(titleText);
          }
          {
            // Each of the five sections (artist, album, year, server statistics, description)
            // shows its heading, line and text only when its value is non-empty, and hides all
            // three otherwise.
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView metadataView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
            {
              if (heading != null)
              {
                heading.setVisibility(View.VISIBLE);
              }
              if (line != null)
              {
                line.setVisibility(View.VISIBLE);
              }
              if (metadataView != null)
              {
                metadataView.setText(trackInfoArtist);
                metadataView.setVisibility(View.VISIBLE);
              }
            }
            else
            {
              if (heading != null)
              {
                heading.setVisibility(View.GONE);
              }
              if (line != null)
              {
                line.setVisibility(View.GONE);
              }
              if (metadataView != null)
              {
                metadataView.setVisibility(View.GONE);
              }
            }
          }
          {
            View heading = trackInfoView.findViewById(R.id.album_heading);
            View line = trackInfoView.findViewById(R.id.album_line);
            TextView metadataView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
            {
              if (heading != null)
              {
                heading.setVisibility(View.VISIBLE);
              }
              if (line != null)
              {
                line.setVisibility(View.VISIBLE);
              }
              if (metadataView != null)
              {
                metadataView.setText(trackInfoAlbum);
                metadataView.setVisibility(View.VISIBLE);
              }
            }
            else
            {
              if (heading != null)
              {
                heading.setVisibility(View.GONE);
              }
              if (line != null)
              {
                line.setVisibility(View.GONE);
              }
              if (metadataView != null)
              {
                metadataView.setVisibility(View.GONE);
              }
            }
          }
          {
            View heading = trackInfoView.findViewById(R.id.year_heading);
            View line = trackInfoView.findViewById(R.id.year_line);
            TextView metadataView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
            {
              if (heading != null)
              {
                heading.setVisibility(View.VISIBLE);
              }
              if (line != null)
              {
                line.setVisibility(View.VISIBLE);
              }
              if (metadataView != null)
              {
                metadataView.setText(trackInfoYear);
                metadataView.setVisibility(View.VISIBLE);
              }
            }
            else
            {
              if (heading != null)
              {
                heading.setVisibility(View.GONE);
              }
              if (line != null)
              {
                line.setVisibility(View.GONE);
              }
              if (metadataView != null)
              {
                metadataView.setVisibility(View.GONE);
              }
            }
          }
          {
            View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View line = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView metadataView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
            {
              if (heading != null)
              {
                heading.setVisibility(View.VISIBLE);
              }
              if (line != null)
              {
                line.setVisibility(View.VISIBLE);
              }
              if (metadataView != null)
              {
                metadataView.setText(trackInfoShoutcast);
                metadataView.setVisibility(View.VISIBLE);
              }
            }
            else
            {
              if (heading != null)
              {
                heading.setVisibility(View.GONE);
              }
              if (line != null)
              {
                line.setVisibility(View.GONE);
              }
              if (metadataView != null)
              {
                metadataView.setVisibility(View.GONE);
              }
            }
          }
          {
            View heading = trackInfoView.findViewById(R.id.description_heading);
            View line = trackInfoView.findViewById(R.id.description_line);
            TextView metadataView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
            {
              if (heading != null)
              {
                heading.setVisibility(View.VISIBLE);
              }
              if (line != null)
              {
                line.setVisibility(View.VISIBLE);
              }
              if (metadataView != null)
              {
                metadataView.setText(trackInfoDescription);
                metadataView.setVisibility(View.VISIBLE);
                // The saved scroll offset is restored only when a description is present.
                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                  // Posted so the scroll happens after the view is laid out; scrolling before
                  // layout would have no content to scroll.
                  scrollView.post(new Runnable()
                  {
                    @Override
                    public void run()
                    {
                      scrollView.scrollTo(0, trackInfoScrollY);
                    }
                  });
                }
              }
            }
            else
            {
              if (heading != null)
              {
                heading.setVisibility(View.GONE);
              }
              if (line != null)
              {
                line.setVisibility(View.GONE);
              }
              if (metadataView != null)
              {
                metadataView.setVisibility(View.GONE);
              }
            }
          }
        }
      }
    }
    else if (id == 3)
    {
      // Reads the pending item once into a final local, so the callbacks below keep that item even
      // after the field is cleared.
      final AudioItem item = pendingTrackItem;
      if (item != null)
      {
        // Live streams fetch listener statistics; other tracks read their tag data.
        if (item.type.isLive())
        {
          // The same uri that failed last time skips the fetch and shows the item's own info right
          // away.
          if (hasNewHtml(item.uri))
          {
            pendingTrackItem = item;

            StreamInfoTask.Callback listener = new StreamInfoTask.Callback()
            {
              @Override
              public void onPreExecute()
              {
              }

              @Override
              public void onStatsParsed(ListenerStats stats)
              {
                showTrackInfo(item, stats);
              }

              // A failed fetch remembers the uri so the next request skips it, then shows the
              // dialog with empty statistics.
              @Override
              public void onError(String html, int code)
              {
                lastBadHtml = item.uri;
                showTrackInfo(item, ListenerStats.empty());
              }
            };
            StreamInfoTask task = new StreamInfoTask(listener);
            pendingTask = task;

            task.execute(new String[]{item.uri});
          }
          else
          {
            showTrackInfo(item, ListenerStats.empty());
          }
        }
        else
        {
          // Non-live tracks read title, album, artist, year and comment; the server statistics
          // section is set to "".
          pendingTrackItem = item;

          TrackInfoTask.Callback listener = new TrackInfoTask.Callback()
          {
            @Override
            public void onPreExecute()
            {
            }

            @Override
            public void onInfoParsed(final String title, final String album,
                                    final String artist, final String year,
                                    final String comment)
            {
              // Pending state is cleared before posting, so an instance state saved in the
              // meantime does not restart the fetch.
              pendingTask = null;
              pendingTrackItem = null;
              if (handler != null)
              {
                // The dialogs are swapped inside a Runnable posted to the activity's handler, not
                // inside the callback itself.
                handler.post(new Runnable()
                {
                  @Override
                  public void run()
                  {
                    removeDialog(3);
                    trackInfoTitle = title;
                    trackInfoAlbum = album;
                    trackInfoArtist = artist;
                    trackInfoYear = year;
                    trackInfoShoutcast = "";
                    trackInfoDescription = comment;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                  }
                });
              }
            }
          };
          // Assets are opened through the asset manager; any other location is fetched by
          // HtmlFetchTask using its uri.
          if (item.isAsset())
          {
            AssetInfoTask task = new AssetInfoTask(listener);
            pendingTask = task;
            try
            {
              String location = item.uri;
              String assetFolder = playlist.folder;
              // The asset path is the playlist folder joined to the uri; for example, folder
              // "music" and uri "a.mp3" give "music/a.mp3", and a null or empty folder gives
              // "a.mp3".
              String assetFile = ((assetFolder != null) && ! "".equals(assetFolder)) ?
                assetFolder + "/" + location : location;

              task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFile)});
            }
            catch (IOException e)
            {
              // If the asset cannot be opened, the dialog still appears, showing the item's own
              // title and description.
              e.printStackTrace();
              pendingTask = null;
              pendingTrackItem = null;
              if (handler != null)
              {
                handler.post(new Runnable()
                {
                  @Override
                  public void run()
                  {
                    removeDialog(3);
                    setTrackInfo(item, null);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                  }
                });
              }
            }
          }
          else
          {
            HtmlFetchTask task = new HtmlFetchTask(listener);
            pendingTask = task;
            task.execute(new String[]{item.uri});
          }
        }
      }
      else
      {
        // With no pending item, for example after a cancel, the progress dialog is just removed.
        if (handler != null)
        {
          handler.post(new Runnable()
          {
            @Override
            public void run()
            {
              removeDialog(3);
            }
          });
        }
      }
    }
  }

  /**
   * True for a non-null uri other than the last one that failed.
   */
  private boolean hasNewHtml(String htmlUrl)
  {
    return (htmlUrl != null) &&
      ! htmlUrl.equals(lastBadHtml);
  }

  /**
   * Ends a live-stream fetch: clears the pending state, then on the handler swaps the progress
   * dialog for the info dialog, filled from the item and the statistics.
   */
  private void showTrackInfo
    (final AudioItem item, final ListenerStats stats)
  {
    pendingTask = null;
    pendingTrackItem = null;
    if (handler != null)
    {
      handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          removeDialog(3);
          setTrackInfo(item, stats);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);

          hasNewHtml(item.uri);
        }
      });
    }
  }

  // Fills the track info fields from the item and, for live streams, the server statistics
  private void setTrackInfo(AudioItem item, ListenerStats stats)
  {
    String metadata;
    // ListenerStats.empty() is compared by identity, so only that exact placeholder object means
    // there are no statistics.
    if ((stats != null) && (stats != ListenerStats.empty()))
    {
      String lineSeparator = System.getProperty("line.separator");
      // When the server reports a stream title, it follows the item title after a blank line, for
      // example "Station", empty line, "Current Song".
      if (stats.getStreamTitle().length() > 0)
      {
        trackInfoTitle = (item.title + lineSeparator +
                          lineSeparator + stats.getStreamTitle());
      }
      else
      {
        trackInfoTitle = item.title;
      }
      // Statistics become one line each: status, current and unique listeners, peak, maximum and
      // bitrate. Every line but the last ends with the platform line separator.
      metadata =
        getString((stats.online != 0) ?
          R.string.metadata_status_online :
          R.string.metadata_status_offline) +
        lineSeparator;
      metadata +=
        getString(R.string.metadata_current_listeners,
                  Integer.valueOf(stats.currentListeners),
                  Integer.valueOf(stats.uniqueListeners)) +
        lineSeparator;
      metadata +=
        getString(R.string.metadata_peak_listeners,
                  Integer.valueOf(stats.peakListeners)) +
        lineSeparator;
      metadata +=
        getString(R.string.metadata_max_listeners,
                  Integer.valueOf(stats.maxListeners)) +
        lineSeparator;
      metadata +=
        getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate));
    }
    else
    {
      trackInfoTitle = item.title;
      metadata = "";
    }
    trackInfoShoutcast = metadata;

    // Live and fallback info has no album, artist or year, so those sections are hidden; the
    // description comes from the item.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * The same listener handles both OK and Cancel and tells them apart by the button code it
   * receives; the cancel listener covers back and outside taps.
   */
  private void showConfirmDialog
    (String message,
     DialogInterface.OnClickListener listener,
     DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, listener)
      .setNegativeButton(android.R.string.cancel, listener)
      .setOnCancelListener(cancelListener)
      .create()
      .show();
  }

  /**
   * The menu item id carries the playlist position and the group id selects the action; an id of
   * -1 goes to the base class.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    final int itemIndex = item.getItemId();
    if (itemIndex == -1)
    {
      return super.onContextItemSelected(item);
    }

    switch (item.getGroupId())
    {
      case 1:
      {
        // Ringtone, notification and alarm go through the write-settings check first, then the
        // storage permission step in setRingtoneWithPermission.
        if (ringtoneAllowed)
        {
          if (canWriteSettings())
          {
            setRingtoneWithPermission(1, itemIndex);
          }
          else
          {
            requestWriteSettingsPermission(1, itemIndex);
          }
        }
        break;
      }
      case 2:
      {
        if (notificationAllowed)
        {
          if (canWriteSettings())
          {
            setRingtoneWithPermission(2, itemIndex);
          }
          else
          {
            requestWriteSettingsPermission(2, itemIndex);
          }
        }
        break;
      }
      case 3:
      {
        if (alarmAllowed)
        {
          if (canWriteSettings())
          {
            setRingtoneWithPermission(3, itemIndex);
          }
          else
          {
            requestWriteSettingsPermission(3, itemIndex);
          }
        }
        break;
      }
      // Shares this row's text as plain text; it falls back to a "listening to" line with the app
      // name when the row has nothing to show.
      case 4:
      {
        if (shareAllowed)
        {
          Intent intent = null;
          if (playlist != null)
          {
            AudioItem track = playlist.getItem(itemIndex);
            if (track != null)
            {
              String nowPlaying = buildNowPlayingText(track);
              String title = nowPlaying;
              if (nowPlaying.length() == 0)
              {
                title = getString(R.string.listening_to,
                  AppTheme.getAppName(this, accentColor));
              }

              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, title);
            }
            else
            {
              String message =
                getString(R.string.error_could_not_get_selected_item);
              Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
          }
          else
          {
            String message = getString(R.string.error_no_playlist);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
          }
          if (intent != null)
          {
            startActivity(intent);
          }
        }
        break;
      }
      // Starts the info flow: the item is stored as pending, and preparing dialog 3 starts the
      // fetch.
      case 6:
      {
        if (playlist != null)
        {
          AudioItem track = playlist.getItem(itemIndex);
          if (track != null)
          {
            track.type.isLive();
            pendingTrackItem = track;
            showDialog(3);
          }
        }
        break;
      }
      // Downloads a non-live cacheable track and plays it afterwards. The play request is wrapped
      // in a PendingIntent, along with a second one that reloads the playlist from FILENAME.
      case 11:
      {
        if (playlist != null)
        {
          AudioItem track = playlist.getItem(itemIndex);
          if ((track != null) && track.isCacheable() &&
              ! track.type.isLive())
          {
            // Each PendingIntent gets a fresh request code from RequestCodes.next, so the system
            // does not treat them as one reused intent.
            int requestCode = RequestCodes.next();
            Playlist itemPlaylist = playlist;
            String title = track.title;

            Intent intent = new Intent
              ("com.mivorio.dev130378.app204275.audio.action.PLAY", null,
               this, AudioService.class);

            intent.putExtra
              ("com.mivorio.dev130378.app204275.extra.TRACK_INDEX", itemIndex);
            intent.putExtra
              ("com.mivorio.dev130378.app204275.extra.PLAYER_TYPE", 3);

            if (itemPlaylist != null)
            {
              intent.putExtra
                ("com.mivorio.dev130378.app204275.extra.PLAYLIST_ID", itemPlaylist.id);
            }

            intent.putExtra("com.mivorio.dev130378.app204275.extra.PLAYLIST_MANAGER_PREFIX",
              Radio8177_PlaylistManager.getActionPrefix());
            if ((title != null) && ! title.isEmpty())
            {
              intent.putExtra("com.mivorio.dev130378.app204275.extra.TITLE", title);
            }

            Intent loadIntent =
              Radio8177_PlaylistManager.loadIntent
                (this, FILENAME);
            // The reload intent lets the audio service rebuild this playlist from its file even
            // when this screen is gone.
            PendingIntent loadPendingIntent =
              PendingIntent.getService
                (this, RequestCodes.next(),
                 loadIntent, 0);
            intent.putExtra
              ("com.mivorio.dev130378.app204275.extra.PLAYLIST_LOAD_INTENT",
               loadPendingIntent);

            PendingIntent pendingIntent =
              PendingIntent.getService
                (this, requestCode, intent, 0);
            if (pendingIntent != null)
            {
              // When the cache service is bound, it is called directly; otherwise an AUTOPLAY
              // download intent is sent to start it.
              if (audioCacheService != null)
              {
                audioCacheService.download
                  (track.uri, false, true, pendingIntent);
              }
              else
              {
                Intent cacheIntent = new Intent
                  ("com.mivorio.dev130378.app204275.AudioCache.action.DOWNLOAD",
                   null, getApplicationContext(),
                   AudioCacheService.class);
                cacheIntent.putExtra
                  ("com.mivorio.dev130378.app204275.extra.FROM_URI", track.uri);
                cacheIntent.putExtra
                  ("com.mivorio.dev130378.app204275.extra.AUTOPLAY", true);
                cacheIntent.putExtra
                  ("com.mivorio.dev130378.app204275.extra.AUTOPLAY_INTENT",
                   pendingIntent);
                startService(cacheIntent);
              }

              buildEventName();
              getActivityTitleForAnalytics();
            }
            else
            {
              String message = getString
                (R.string.error_unable_to_start_audio_service);
              Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      }
      // Queues a download without playback, directly or through a DOWNLOAD intent with AUTOPLAY
      // false.
      case 12:
      {
        if (playlist != null)
        {
          AudioItem track = playlist.getItem(itemIndex);
          if ((track != null) && track.isCacheable() &&
              ! track.type.isLive())
          {
            if (audioCacheService != null)
            {
              audioCacheService.enqueueDownload(track.uri);
            }
            else
            {
              Intent cacheIntent = new Intent
                ("com.mivorio.dev130378.app204275.AudioCache.action.DOWNLOAD",
                 null, getApplicationContext(),
                 AudioCacheService.class);
              cacheIntent.putExtra
                ("com.mivorio.dev130378.app204275.extra.FROM_URI", track.uri);
              cacheIntent.putExtra
                ("com.mivorio.dev130378.app204275.extra.AUTOPLAY", false);
              startService(cacheIntent);
            }
          }
        }
        break;
      }
      // Cancelling a download needs the bound cache service; without it nothing happens.
      case 13:
      {
        if ((playlist != null) && (audioCacheService != null))
        {
          AudioItem track = playlist.getItem(itemIndex);
          if (track != null)
          {
            audioCacheService.cancelDownload(track.uri);
          }
        }
        break;
      }
      // Both groups play the row the same way a tap does.
      case 14:
      case 15:
      {
        playTrack(itemIndex);

        buildEventName();
        getActivityTitleForAnalytics();
        break;
      }
      // Pause and stop apply only when the row is the current track of this screen's playlist
      // inside the service.
      case 16:
      {
        if ((audioService != null) && (playlist != null) &&
            playlist.matches(audioService.getPlaylist()) &&
            (playlist.currentIndex() == itemIndex))
        {
          audioService.playerType = 3;
          audioService.setAutoStart(false);

          Intent intent =
            new Intent(audioService.getPauseAction(), null,
                this, audioService.getClass());
          startService(intent);
        }
        break;
      }
      case 17:
      {
        if ((audioService != null) && (playlist != null) &&
            playlist.matches(audioService.getPlaylist()) &&
            (playlist.currentIndex() == itemIndex))
        {
          audioService.playerType = 3;
          audioService.setAutoStart(false);

          Intent intent =
            new Intent(audioService.getStopAction(), null,
                this, audioService.getClass());
          startService(intent);
        }
        break;
      }
      // Resets the saved listening progress of a row to 0. For the current track, playback in the
      // service is reset too.
      case 18:
      {
        if ((audioService != null) && (playlist != null))
        {
          boolean cleared = false;
          // For a row that is not current, only the cache progress is cleared, and only when the
          // cache service is bound; the rows are redrawn only if something was cleared.
          if (playlist.matches(audioService.getPlaylist()) &&
              (playlist.currentIndex() == itemIndex))
          {
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            audioService.resetPlayback();
            if (audioCacheService != null)
            {
              audioCacheService.setProgress2
                (playlist.getUri(itemIndex), 0);
            }
            cleared = true;
          }
          else if (audioCacheService != null)
          {
            audioCacheService.setProgress2
              (playlist.getUri(itemIndex), 0);
            cleared = true;
          }
          if (cleared)
          {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      }
      // Deletes the cached copy, directly or through a DELETE intent.
      case 19:
      {
        if (playlist != null)
        {
          AudioItem track = playlist.getItem(itemIndex);
          if (track != null)
          {
            if (audioCacheService != null)
            {
              audioCacheService.deleteItem(track.uri);
            }
            else
            {
              Intent cacheIntent = new Intent
                ("com.mivorio.dev130378.app204275.AudioCache.action.DELETE",
                 null, getApplicationContext(),
                 AudioCacheService.class);
              cacheIntent.putExtra
                ("com.mivorio.dev130378.app204275.extra.FROM_URI", track.uri);
              startService(cacheIntent);
            }
          }
        }
        break;
      }
      default:
      {
        return super.onContextItemSelected(item);
      }
    }

    return true;
  }

  /**
   * Negative positions, such as a row without an adapter position, are ignored.
   */
  @Override
  public void onTrackClick(int position)
  {
    if (position < 0)
    {
      return;
    }
    playTrack(position);
    buildEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Builds the row menu only for a valid index. Every entry's item id is the row position, which
   * onContextItemSelected reads back.
   */
  @Override
  public void onTrackMenu(ContextMenu menu, int position)
  {
    if ((playlist != null) && playlist.isValidIndex(position))
    {
      AudioItem item = playlist.getItem(position);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        // Track info is offered only when the row has an item.
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also needs telephony, matching the check in setRingtone.
      if (ringtoneAllowed && hasTelephony())
      {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed)
      {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed)
      {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed)
      {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
      // Download entries come from the cache service for non-live cacheable tracks; the last
      // argument says whether this row is the track now playing.
      if (item != null && item.isCacheable() && !item.type.isLive() && audioCacheService != null)
      {
        audioCacheService.addMenuItems(menu, position, item, audioService, isPlaybackActive() && playlist.currentIndex() == position);
      }
    }
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  /**
   * When an expandable playlist screen returns, it picks up work the manager did meanwhile: an
   * EXPANDED status expands again and a SAVED status reloads within 24 hours.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (playlistExpandable)
    {
      AdHelper.onRestart();
      PlaylistStatus currentStatus = Radio8177_PlaylistManager.readStatus(this);
      if (currentStatus == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else if (currentStatus == PlaylistStatus.SAVED)
      {
        loadPlaylist(PLAYLIST_EXPIRATION_MILLISECS);
      }
    }
  }

  /**
   * Menu commands; anything left unprocessed goes to the base class.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean processed = false;
    int itemId = item.getItemId();

    switch (itemId)
    {
        // The shuffle cases leave processed false, so the base class also sees these items after
        // the mode is set.
        case R.id.shuffle_mode_on:
        {
          Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
          setPlaylistMode(mode, null);
          break;
        }
        case R.id.shuffle_mode_off:
        {
          Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
          setPlaylistMode(mode, null);
          break;
        }
        // The repeat cases act only when there is a playlist.
        case R.id.repeat_mode_off:
        {
          if (playlist != null)
          {
            Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
            setRepeatMode(mode, null);
            processed = true;
          }
          break;
        }
        case R.id.repeat_mode_single:
        {
          if (playlist != null)
          {
            Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
            setRepeatMode(mode, null);
            processed = true;
          }
          break;
        }
        case R.id.repeat_mode_all:
        {
          if (playlist != null)
          {
            Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
            setRepeatMode(mode, null);
            processed = true;
          }
          break;
        }
        // Builds the share text from the service's current track when there is one; otherwise from
        // the playlist's current track; otherwise from the app name.
        case R.id.share:
        {
          String nowPlaying = "";

          if ((audioService != null) && audioService.hasTrack())
          {

            String title = audioService.getCurrentTitle();
            // The no_track placeholder does not count as a title.
            final boolean hasTitle = (title != null) &&
              title.length() > 0 &&
              ! title.equals(getString(R.string.no_track));
            if (hasTitle)
            {
              nowPlaying = getString(R.string.listening_to, title);
            }

            // A cacheable current item adds its uri after a space, as buildNowPlayingText does.
            AudioItem currentItem = audioService.getCurrentItem();
            if ((currentItem != null) && currentItem.isCacheable())
            {
              if (nowPlaying.length() > 0)
              {
                nowPlaying += " ";
              }
              nowPlaying += currentItem.uri;
            }
          }
          else if ((playlist != null) && (playlist.currentIndex() != -1))
          {
            // Used when nothing is loaded in the service but the playlist has a current index.
            nowPlaying = buildNowPlayingText(playlist.getCurrent());
          }
          String titleText = nowPlaying;
          if (nowPlaying.length() == 0)
          {
            titleText = getString(R.string.listening_to,
              AppTheme.getAppName(this, accentColor));
          }

          Intent intent = new Intent(Intent.ACTION_SEND);
          intent.setType("text/plain");
          intent.putExtra(Intent.EXTRA_TEXT, titleText);
          startActivity(intent);

          processed = true;
          break;
        }
        // Always shows the no_current_track message.
        case R.id.goto_current_track:
        {
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
          processed = true;
          break;
        }
        // Saves the scroll position before asking for a fresh expansion.
        case R.id.refresh:
        {
          savePlaybackState();
          expandPlaylist();

          buildEventName();
          getActivityTitleForAnalytics();
          processed = true;
          break;
        }
        // Sends the stop action when a service is bound; the item counts as handled either way.
        case R.id.stop:
        {
          if (audioService != null)
          {
            Intent intent = new Intent
              (audioService.getStopAction(), null,
                this, audioService.getClass());
            startService(intent);
          }
          processed = true;
          break;
        }
    }
    if (!processed)
    {
      processed = super.onOptionsItemSelected(item);
    }
    return processed;
  }

  /**
   * Finishes a storage permission request. pendingRingtoneType carries the playlist index stored
   * by setRingtoneWithPermission, and each request code picks the RingtoneManager type.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[],
                                         int[] grantResults)
  {
    switch (requestCode)
    {
      case RC_SET_RINGTONE:
      {
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          // A denied or empty result does nothing for that code.
          setRingtone
            (pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case RC_SET_NOTIFICATION_SOUND:
      {
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setRingtone
            (pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case RC_SET_ALARM_SOUND:
      {
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setRingtone
            (pendingRingtoneType, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default:
      {
        super.onRequestPermissionsResult
          (requestCode, permissions, grantResults);
        break;
      }
    }

    // The pending request is cleared whatever the outcome.
    pendingRequestCode = -1;
    pendingRingtoneType = -1;
  }

  /**
   * Applies a repeat mode to the service and the playlist and stores it under REPEAT_MODE; a toast
   * appears only for a non-empty message.
   */
  private void setRepeatMode
    (Playlist.RepeatMode mode, String message)
  {
    if (audioService != null)
    {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null)
    {
      playlist.repeatMode = mode;
    }
    SharedPreferences preferences = getAppPreferences();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0)
    {
      showToast(message);
    }
  }

  /**
   * Applies a shuffle mode to this playlist and to the service's playlist, which may be the same
   * object, then stores it under PLAYLIST_MODE for getPlaylistMode.
   */
  private void setPlaylistMode
    (Playlist.ShuffleMode mode, String message)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = mode;
    }

    Playlist activePlaylist = null;
    if (audioService != null)
    {
      activePlaylist = audioService.getPlaylist();
    }
    if (activePlaylist != null)
    {
      activePlaylist.shuffleMode = mode;
    }

    SharedPreferences preferences = getAppPreferences();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0)
    {
      showToast(message);
    }
  }

  /**
   * Reuses one Toast, so rapid messages replace each other instead of queuing.
   */
  private void showToast(String message)
  {
    if (message != null && message.length() > 0)
    {
      if (toast == null)
      {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Second permission step for ringtones: records the pending request, asks for external storage
   * write access if needed, and sets the sound at once when it is already granted.
   */
  private void setRingtoneWithPermission
    (int requestCode, int itemIndex)
  {
    pendingRequestCode = requestCode;
    pendingRingtoneType = itemIndex;

    int permissionResult =
      ContextCompat.checkSelfPermission
        (this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    boolean isAllowed =
      (permissionResult == PackageManager.PERMISSION_GRANTED);
    if (! isAllowed)
    {
      // When the system says a rationale should be shown, OK asks for the permission with the
      // stored code, and Cancel or back drops the pending request.
      boolean shouldShowRationale =
        ActivityCompat.shouldShowRequestPermissionRationale
          (this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
      if (shouldShowRationale)
      {
        showConfirmDialog
          (getString(R.string.file_save_permission_request),
           new DialogInterface.OnClickListener()
           {
             @Override
             public void onClick(DialogInterface dialog, int which)
             {
               switch (which)
               {
                 case DialogInterface.BUTTON_POSITIVE:
                 {
                   ActivityCompat.requestPermissions
                     (Radio8177.this,
                      new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                      pendingRequestCode);
                   break;
                 }
                 default:
                 {
                   pendingRequestCode = -1;
                   pendingRingtoneType = -1;
                   break;
                 }
               }
             }

           },
           new DialogInterface.OnCancelListener()
           {
             @Override
             public void onCancel(DialogInterface dialog)
             {
               pendingRequestCode = -1;
               pendingRingtoneType = -1;
             }
           }
          );
      }
      else
      {
        // Without a rationale, the request goes out directly; onRequestPermissionsResult continues
        // it.
        ActivityCompat.requestPermissions
      (this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      }
    }
    else
    {
      // Request codes 1, 2 and 3 map to ringtone, notification and alarm; other codes set nothing.
      int type = RingtoneManager.TYPE_RINGTONE;
      switch (requestCode)
      {
        case RC_SET_RINGTONE:
          type = RingtoneManager.TYPE_RINGTONE;
          setRingtone(itemIndex, type);
          break;
        case RC_SET_NOTIFICATION_SOUND:
          type = RingtoneManager.TYPE_NOTIFICATION;
          setRingtone(itemIndex, type);
          break;
        case RC_SET_ALARM_SOUND:
          type = RingtoneManager.TYPE_ALARM;
          setRingtone(itemIndex, type);
          break;
      }

      // The pending request is cleared only here, or in the permission callbacks, because asking
      // for a permission leaves it in place.
      pendingRequestCode = -1;
      pendingRingtoneType = -1;
    }
  }

  /**
   * Validates and forwards a request to SetRingtoneService with the item, the playlist folder and
   * the RingtoneManager type. Failures are reported as toasts.
   */
  private void setRingtone(int itemIndex, int type)
  {
    String externalStorageState = Environment.getExternalStorageState();
    boolean mounted =
      Environment.MEDIA_MOUNTED.equals(externalStorageState);
    // Requires mounted external storage; otherwise the toast names the sound type.
    if (mounted)
    {
      if (playlist != null)
      {
        AudioItem selectedItem = null;
        // An out-of-range index leaves the item null and shows the could-not-get-item message.
        boolean getItem = playlist.isValidIndex(itemIndex);
        if (getItem)
        {
          selectedItem = playlist.getItem(itemIndex);
        }
        if (selectedItem != null)
        {
          // Live streams cannot become sounds; the message names the requested type.
          if (selectedItem.type.isLive())
          {
            String typeName = getRingtoneTypeName(type);
            String message =
              getString(R.string.unable_to_set_live_stream, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
          }
          else
          {
            // A ringtone needs a device with telephony; notification and alarm sounds do not.
            if (! hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
            {
              Toast.makeText
                (Radio8177.this, R.string.unable_to_set_ringtone_on_wifi,
                 Toast.LENGTH_LONG).show();
            }
            else
            {
              // The result comes back as a RINGTONE_SET or ERROR broadcast to SetRingtoneReceiver.
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.mivorio.dev130378.app204275.SetRingtoneService.AUDIO_ITEM", selectedItem);
              intent.putExtra("com.mivorio.dev130378.app204275.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.mivorio.dev130378.app204275.SetRingtoneService.RINGTONE_TYPE", type);
              startService(intent);
            }
          }
        }
        else
        {
          Toast.makeText
            (this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      String typeName = getRingtoneTypeName(type);
      String message = getString
        (R.string.unable_to_set_no_external_storage, typeName);
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Below Android M, writing system settings needs no runtime grant, so the check passes.
   */
  private boolean canWriteSettings()
  {
    boolean check = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      check = Settings.System.canWrite(this);
    }
    return check;
  }

  /**
   * Stores the pending request, then asks for confirmation before opening the system
   * write-settings page for this package; the result returns through onActivityResult.
   */
  private void requestWriteSettingsPermission
    (int requestCode, int itemIndex)
  {
    this.pendingRequestCode = requestCode;
    this.pendingRingtoneType = itemIndex;
    showConfirmDialog
      (getString(R.string.write_settings_permission_request),
       new DialogInterface.OnClickListener()
         {
           @Override
           public void onClick(DialogInterface dialog, int which)
           {
             switch (which)
             {
               case DialogInterface.BUTTON_POSITIVE:
               {
                 // The package uri sends the user straight to this app's entry in the settings
                 // page.
                 Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                 Uri uri = Uri.parse("package:com.mivorio.dev130378.app204275");
                 intent.setData(uri);
                 startActivityForResult(intent, REQUEST_GRANT_WRITE_SETTINGS);
                 break;
               }
               default:
               {
                 pendingRequestCode = -1;
                 pendingRingtoneType = -1;
                 break;
               }
             }
           }

         },
         new DialogInterface.OnCancelListener()
         {
           @Override
           public void onCancel(DialogInterface dialog)
           {
             pendingRequestCode = -1;
             pendingRingtoneType = -1;
           }
         }
      );
  }

  /**
   * On return from the write-settings page, a granted permission continues the pending request
   * with the storage permission step; a refusal drops it.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent)
  {
    switch (requestCode)
    {
    case REQUEST_GRANT_WRITE_SETTINGS:
        if (canWriteSettings())
        {
          // Both values must still be set, since a cancelled dialog may have cleared them.
          if ((pendingRequestCode != -1) &&
              (pendingRingtoneType != -1))
          {
            setRingtoneWithPermission
              (pendingRequestCode, pendingRingtoneType);
          }
        }
        else
        {
          pendingRequestCode = -1;
          pendingRingtoneType = -1;
        }
        break;
    }

    super.onActivityResult(requestCode, resultCode, intent);
  }

  /**
   * Maps a RingtoneManager type to its display string for error messages.
   */
  private String getRingtoneTypeName(int type)
  {
    int resId;
    switch (type)
    {
      case RingtoneManager.TYPE_RINGTONE:
      {
        resId = R.string.ringtone;
        break;
      }
      case RingtoneManager.TYPE_NOTIFICATION:
      {
        resId = R.string.notification_sound;
        break;
      }
      case RingtoneManager.TYPE_ALARM:
      {
        resId = R.string.alarm_sound;
        break;
      }
      // Any type other than the three handled here throws IllegalArgumentException.
      default:
      {
        String message = "Invalid type: " + type;
        throw new IllegalArgumentException(message);
      }
    }
    return getString(resId);
  }

  /**
   * Handles the control bar buttons: play, pause, stop, previous, next, shuffle and repeat.
   */
  @Override
  public void onClick(View v)
  {
    if (v != null)
    {
      final int viewId = v.getId();
      // Play hands this playlist to the service and plays from the playlist's current index, or 0
      // when there is no playlist.
      if (viewId == R.id.play)
      {
        if (audioService != null)
        {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;

            Intent intent = new Intent
              (audioService.getPlayAction(), null, this, audioService.getClass());

            int trackIndex = 0;
            if (playlist != null)
            {
              trackIndex = playlist.currentIndex();
            }

          intent.putExtra("com.mivorio.dev130378.app204275.extra.TRACK_INDEX", trackIndex);
          intent.putExtra("com.mivorio.dev130378.app204275.extra.PLAYER_TYPE", 3);

          startService(intent);

          buildEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (viewId == R.id.pause)
      {
        if (audioService != null)
        {
          Intent intent = new Intent
            (audioService.getPauseAction(), null,
                this, audioService.getClass());
          startService(intent);
        }
      }
      else if (viewId == R.id.stop)
      {
        if (audioService != null)
        {
          Intent intent = new Intent
            (audioService.getStopAction(), null,
                this, audioService.getClass());
          startService(intent);
        }
      }
      else if (viewId == R.id.prev)
      {
        // With this playlist in the service, previous and next go to the service; otherwise only
        // the local current index moves and the rows are redrawn.
        if (isPlaybackActive())
        {
          Intent intent = new Intent
            (audioService.getPrevAction(), null,
                this, audioService.getClass());
          startService(intent);
        }
        else
        {
          if (playlist != null)
          {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (viewId == R.id.next)
      {
        if (isPlaybackActive())
        {
          Intent intent = new Intent
            (audioService.getNextAction(), null,
                this, audioService.getClass());
          startService(intent);
        }
        else
        {
          if (playlist != null)
          {
            playlist.advance(Playlist.AdvanceMode.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (viewId == R.id.indicator_shuffle)
      {
        // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast for the
        // new state.
        Playlist.ShuffleMode mode = getPlaylistMode();
        if (mode == Playlist.ShuffleMode.SEQUENTIAL)
        {
          mode = Playlist.ShuffleMode.SHUFFLE;
          setPlaylistMode
            (mode, getString(R.string.audio_shuffle_is_on));
        }
        else
        {
          mode = Playlist.ShuffleMode.SEQUENTIAL;
          setPlaylistMode
            (mode, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (viewId == R.id.indicator_repeat)
      {
        // For example, OFF becomes ONE_TRACK, ONE_TRACK becomes ALL_TRACKS, and ALL_TRACKS becomes
        // OFF again.
        Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : getPlaylistRepeat();
        // The next repeat mode is picked from the playlist's stored mode (getPlaylistRepeat() when
        // there is no playlist).
        switch (mode)
        {
          case OFF:
            mode = Playlist.RepeatMode.ONE_TRACK;
            setRepeatMode
              (mode, getString(R.string.repeating_current_song));
            break;

          case ONE_TRACK:
            mode = Playlist.RepeatMode.ALL_TRACKS;
            setRepeatMode
              (mode, getString(R.string.repeating_all_songs));
            break;

          case ALL_TRACKS:
            mode = Playlist.RepeatMode.OFF;
            setRepeatMode
              (mode, getString(R.string.repeat_is_off));
            break;
        }
      }
    }
  }

  /**
   * Looks the time view up on first use, and does nothing if the layout has none.
   */
  private void setCurrentTime(String currentTime)
  {
    if (currentTimeView == null)
    {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null)
    {
      currentTimeView.setText(currentTime);
    }
  }

  /**
   * Zeroes the seek bar, if the layout has one, and the time text.
   */
  private void resetProgress()
  {
    if (seekBar == null)
    {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null)
    {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  /**
   * Updates position once a second while playing. It reschedules itself on the seek bar if there
   * is one, otherwise on the time view, and stops once the service stops playing.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public void run()
    {
      if (audioService != null)
      {
        // A position of -1 also goes to the seek bar, while the text shows "0:00".
        if (seekBar != null)
        {
          int seekPos = audioService.getPosition();
          if (seekPos != -1)
          {
            seekBar.setProgress(seekPos);
            setCurrentTime(TimeFormatter.format(seekPos));
          }
          else
          {
            seekBar.setProgress(seekPos);
            setCurrentTime("0:00");
          }

          if (audioService.isPlaying())
          {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
        else
        {
          // Without a seek bar only the time text changes; the next tick is posted on
          // currentTimeView.
          int seekPos = audioService.getPosition();
          if (seekPos != -1)
          {
            setCurrentTime(TimeFormatter.format(seekPos));
          }
          else
          {
            setCurrentTime("0:00");
          }

          if (audioService.isPlaying())
          {
            currentTimeView.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * Asks the manager to load FILENAME if it is no older than the given age; the answer is
   * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long expirationTimeMillisecs)
  {
    Intent intent = new Intent("com.mivorio.dev130378.app204275.Radio8177.PlaylistManager.action.LOAD", null,
        this, Radio8177_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.FILENAME", FILENAME);
    // 0 is sent on a resumed start and 86400000 otherwise.
    intent.putExtra
      ("com.mivorio.dev130378.app204275.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationTimeMillisecs);
    startService(intent);
  }

  /**
   * Remembers the title in statusText even when the view is missing, so it can be saved and
   * restored later.
   */
  private void setTrackTitle(String title)
  {
    statusText = title;
    if (trackTitleView == null)
    {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null)
    {
      trackTitleView.setText(title);
    }
  }

  // Hands a freshly loaded playlist to the audio service, keeping the service's current track
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    // Nothing is handed over until both the service and the new playlist exist.
    if ((audioService != null) && (newPlaylist != null))
    {
      Playlist activePlaylist = audioService.getPlaylist();
      if (activePlaylist != null)
      {
        Playlist.reset();
        // When the service already holds this screen's own playlist object, no index matching is
        // done and only the player state is copied.
        if (activePlaylist != playlist)
        {
          // A service playing a different, unrelated playlist is left untouched.
          if (! activePlaylist.matches(newPlaylist))
          {
            return;
          }
          // The old current index is kept if it still points at the service's track; otherwise the
          // track is looked up in the new playlist, first as an item and then by uri, and -1 means
          // it was not found.
          int moved = activePlaylist.currentIndex();
          if ((moved == -1) ||
              ! AudioItem.isSameTrack
                  (activePlaylist.getItem(moved),
                      audioService.getCurrentItem()))
          {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null)
            {
              moved = newPlaylist.indexOf(currentItem);
              if (moved == -1)
              {
                moved = newPlaylist.indexOfUri(currentItem.uri);
              }
            }
            else
            {
              moved = -1;
            }
          }
          // Only an index valid in the new playlist becomes current; -1 leaves the new playlist's
          // own index.
          if (newPlaylist.isValidIndex(moved))
          {
            newPlaylist.setCurrentIndex(moved);
          }
        }
        // The new playlist takes the service's player state, so the rows show playing or paused
        // correctly.
        newPlaylist.playerState = audioService.getPlayerState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev130378.app204275.SetRingtoneService.RINGTONE_SET".equals(action))
      {
        // Handle set ringtone succeeded
      }
      else if ("com.mivorio.dev130378.app204275.SetRingtoneService.ERROR".equals(action))
      {
        // Handle set ringtone failed
      }
    }
  }

  /**
   * Applies the playlist manager's outcomes: adopts loaded or expanded playlists, expands when
   * nothing could be loaded, and stops the spinner after expansion or expansion errors.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      // Set when the service has no playlist or holds one equivalent to the current one; only then
      // is the service switched to the new playlist.
      boolean synchPlaylists = false;
      String action = intent.getAction();
      if ("com.mivorio.dev130378.app204275.Radio8177.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        if (audioService != null)
        {
          Playlist activePlaylist = audioService.getPlaylist();
          // The comparison runs against the playlist shown before the switch below.
          if ((activePlaylist == null) ||
              activePlaylist.matches(playlist))
          {
            synchPlaylists = true;
          }
        }

        // The loaded playlist gets the current repeat and shuffle modes before being shown or
        // handed to the service.
        Playlist.RepeatMode repeatMode = getPlaylistRepeat();
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist loadedPlaylist = Radio8177_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          // A null manager playlist leaves the screen as it was.
          playlist = loadedPlaylist;
          playlist.repeatMode = (repeatMode);
          playlist.shuffleMode = (shuffleMode);

          // syncServicePlaylist may already hand the playlist to the service; the later
          // setPlaylist applies it when the earlier check found the playlists equivalent.
          syncServicePlaylist(playlist);
          refreshAdapter();
          // Writes the loaded playlist back to FILENAME.
          savePlaylist();
          if (synchPlaylists)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          refreshPlaybackUi();
          if (audioService != null && isPlaybackActive())
          {
            AudioService.PlayerState state = audioService.getPlayerState();
            if (state == AudioService.PlayerState.Paused)
            {
              if (blinker != null)
              {
                blinker.start();
              }
            }
          }
        }
      }
      else if ("com.mivorio.dev130378.app204275.Radio8177.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // Nothing fresh enough could be loaded, so the playlist is rebuilt from the resources.
        expandPlaylist();
      }
      else if ("com.mivorio.dev130378.app204275.Radio8177.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if (audioService != null)
        {
          Playlist activePlaylist = audioService.getPlaylist();
          if ((activePlaylist == null) ||
              activePlaylist.matches(playlist))
          {
            synchPlaylists = true;
          }
        }

        Playlist.RepeatMode repeatMode = getPlaylistRepeat();
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist expandedPlaylist = Radio8177_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null)
        {
          // Same adoption as for a loaded playlist, but without saving, since the expand request
          // already asked the manager to save.
          playlist = expandedPlaylist;
          playlist.repeatMode = (repeatMode);
          playlist.shuffleMode = (shuffleMode);

          syncServicePlaylist(playlist);
          refreshAdapter();
          if (synchPlaylists)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        // The spinner stops even when the manager returned no playlist.
        hideRefreshProgress();
      }
      else if ("com.mivorio.dev130378.app204275.Radio8177.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      }
      else if ("com.mivorio.dev130378.app204275.Radio8177.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String message = intent.getStringExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.STATUS");
        if (message != null)
        {
          // The status text is the name of a PlaylistStatus constant; only expansion errors change
          // the screen, by stopping the spinner.
          PlaylistStatus error = PlaylistStatus.valueOf(message);
          switch (error)
          {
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
   * Created and registered in onStart, unregistered and set back to null in onStop.
   */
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
      if ("com.mivorio.dev130378.app204275.AudioCache.broadcast.LOADED".equals(intent.getAction()))
      {
        // Only one sync task runs at a time; the previous one is cancelled before its replacement
        // starts.
        if (metadataTask != null) metadataTask.cancel(true);
        metadataTask = new CacheSyncTask();
        metadataTask.activity = Radio8177.this;
        metadataTask.execute();
      }
      else if (recyclerView != null && recyclerView.getAdapter() != null)
      {
        // Status, download and delete broadcasts only need the rows redrawn.
        recyclerView.getAdapter().notifyDataSetChanged();
      }
    }
  }

  /**
   * Mirrors the service's broadcasts on screen: state changes, position, now-playing text and
   * errors.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      // Every broadcast is ignored unless the service is working on this screen's playlist.
      final boolean isPlaybackActive = isPlaybackActive();
      if (! isPlaybackActive)
      {
        return;
      }

      if ("com.mivorio.dev130378.app204275.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra
          ("com.mivorio.dev130378.app204275.extra.STATE");
        int currentPlayerType = intent.getIntExtra
          ("com.mivorio.dev130378.app204275.extra.PLAYER_TYPE", 0);

        // The STATE extra is the name of an AudioService.PlayerState constant.
        switch (AudioService.PlayerState.valueOf(state))
        {
          case Preparing:
            // Playlist was just cued to play
            if (audioService != null)
            {
              setTrackTitle(audioService.getCurrentTitle());
            }
            // Preparing already shows the pause button, stops any blinking and resets the time.
            updatePlaybackControls(true);
            if (blinker != null)
            {
              if (currentTimeView != null)
              {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
            }

            if (seekBar != null)
            {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;

          case Stopped:
            // Playback is ended
            resetProgress();
            updatePlaybackControls(false);
            if (blinker != null)
            {
              if (currentTimeView != null)
              {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
            }
            // Stopping clears the title unless it already shows the no_track placeholder.
            if ((statusText != null) && ! statusText.equals(getString(R.string.no_track)))
            {
              setTrackTitle("");
            }
            break;

          case Playing:
            // Something is playing
            refreshPlaybackUi();
            // After refreshPlaybackUi the pause button is forced on and the blinking stops,
            // leaving the time visible.
            updatePlaybackControls(true);
            if (blinker != null)
            {
              if (currentTimeView != null)
              {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
            }
            break;

          // Paused shows the play button and starts the time blinking.
          case Paused:
            updatePlaybackControls(false);
            if (blinker != null)
            {
              blinker.start();
            }
            break;
        }

        // Every state change redraws the rows so they show the new state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.mivorio.dev130378.app204275.broadcast.POSITION_CHANGED".equals(action))
      {
        // Moves the seek bar when there is one; the time text is updated either way.
        if (seekBar != null)
        {
          int seekPos = intent.getIntExtra
            ("com.mivorio.dev130378.app204275.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPos);
          setCurrentTime(TimeFormatter.format(seekPos));
        }
        else
        {
          int seekPos = intent.getIntExtra
            ("com.mivorio.dev130378.app204275.extra.SEEK_POSITION", 0);
          setCurrentTime(TimeFormatter.format(seekPos));
        }
      }
      else if ("com.mivorio.dev130378.app204275.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        // Missing or empty text shows the no_track string.
        String nowPlaying = intent.getStringExtra("com.mivorio.dev130378.app204275.extra.NOW_PLAYING_TEXT");
        boolean emptyText = (nowPlaying == null) || (nowPlaying.length() == 0);
        if (emptyText)
        {
          nowPlaying = getString(R.string.no_track);
        }

        // While stopped, new non-empty text is replaced by "" if the title already shows something
        // other than no_track. For example, a stopped screen showing "Song" gets blanked rather
        // than updated.
        if (! emptyText && (audioService != null) &&
            (audioService.getPlayerState() == AudioService.PlayerState.Stopped) &&
            (statusText != null) && ! statusText.equals(getString(R.string.no_track)))
        {
          nowPlaying = "";
        }
        setTrackTitle(nowPlaying);
      }
      else if ("com.mivorio.dev130378.app204275.broadcast.TRACK_CHANGED".equals(action))
      {
      }
      else if ("com.mivorio.dev130378.app204275.broadcast.ERROR".equals(action))
      {
        // A service error message replaces the title; with no message, the title is left alone.
        String message = intent.getStringExtra("com.mivorio.dev130378.app204275.extra.ERROR_MESSAGE");
        if (message != null)
        {
          setTrackTitle(message);
        }
      }
    }
  }
}
