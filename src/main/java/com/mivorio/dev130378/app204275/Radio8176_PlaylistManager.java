/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one intent at a
 * time, choosing the work by the intent's action. Each step records its progress both in the
 * status field and in SharedPreferences, so other components can read it through getStatus without
 * binding to the service. Results go out as local broadcasts whose actions start with
 * getActionPrefix(). The loaded or expanded playlist is kept in a static field that expand and
 * save read, so an expand or save needs an earlier load or setCurrentPlaylist. Cancel intents are
 * handled in onStartCommand on the main thread, which sets flags that the worker thread checks
 * after its work returns.
 */
package com.mivorio.dev130378.app204275;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev130378.app204275.Playlist.PlaylistExpander;
import com.mivorio.dev130378.app204275.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio8176_PlaylistManager extends IntentService {
  /**
   * Private preferences file that holds the last status name under the STATUS key, shared by
   * setStatus and getStatus.
   */
  private static final String SHARED_PREFS_NAME = "com.mivorio.dev130378.app204275.Radio8176.PlaylistManager";
  private static final String SHARED_PREF_STATUS = "STATUS";

  private static final String ACTION_PREFIX = "com.mivorio.dev130378.app204275.Radio8176.PlaylistManager";
  private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
  private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
  private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
  private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

  private static final String EXTRA_FILENAME = "com.mivorio.dev130378.app204275.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app204275.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS = "com.mivorio.dev130378.app204275.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app204275.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app204275.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app204275.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app204275.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app204275.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app204275.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Used only when a load intent has no max-age extra.
   */
  private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

  /**
   * Kept as well as the stored preference so notLoaded and broadcastError can put the latest
   * status into their broadcasts.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Static, so it outlives the service instance; it is written by loaded, expanded and
   * setCurrentPlaylist and read by expand and save.
   */
  private static Playlist currentPlaylist;
  private volatile boolean cancelled;
  /**
   * Volatile so the main thread in onStartCommand and onDestroy sees the object the worker thread
   * is using and can cancel it.
   */
  private volatile PlaylistLoader loader;
  private volatile PlaylistExpander expander;
  private LocalBroadcastManager broadcastManager;
  
  public Radio8176_PlaylistManager() {
    super("Radio8176_PlaylistManager");
  }

  // A max age of 0 loads the playlist regardless of its age
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Radio8176_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Reads the stored status, giving UNKNOWN when nothing has been stored; a stored string that is
   * not a PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus getStatus(ContextWrapper cw) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = cw.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(SHARED_PREF_STATUS)) {
      String statusName = prefs.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name());
      result = PlaylistStatus.valueOf(statusName);
    }
    return result;
  }

  /**
   * The trailing dot lets callers build broadcast actions, e.g. getActionPrefix() +
   * "broadcast.ERROR" equals the action sent by broadcastError.
   */
  public static String getActionPrefix() {
    return ACTION_PREFIX + ".";
  } 

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    Radio8176_PlaylistManager.currentPlaylist = playlist;
  }

  /**
   * These helpers read the stored status, so they still report the last setStatus after the
   * service has been destroyed.
   */
  static boolean isExpanding(ContextWrapper cw) {
    return getStatus(cw) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper cw) {
    PlaylistStatus s = getStatus(cw);
    return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper cw) {
    PlaylistStatus s = getStatus(cw);
    return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Created here because every broadcast helper sends through it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Unless saving, cancel a loader that's still at work; a running expander is always cancelled
    if (status != PlaylistStatus.SAVING) {
      if (loader != null && (loader.isLoading() || loader.isParsing())) {
        loader.state = PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (expander != null && (expander.isLoading() || expander.isExpanding())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // A null intent returns without changing the status or broadcasting.
    if (intent == null) {
      return;
    }
    final String action = intent.getAction();
    if (ACTION_LOAD.equals(action)) {
      // LOADING is stored before the filename is checked, so readers see the request as started.
      setStatus(PlaylistStatus.LOADING);
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
      Playlist loadedPlaylist = null;
      // A missing or empty filename fails at once; a null filename leaves the error broadcast
      // without a filename extra.
      if (filename == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
      } else {
        loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
        // Unless cancelled, report whether the playlist was loaded
        if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
          // An expander left from an earlier expand on this instance also counts if it was
          // cancelled.
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        } else {
          if (loadedPlaylist != null) {
            loaded(loadedPlaylist, filename);
          } else {
            // The broadcast carries whatever status loadPlaylist left: STALE, NOT_FOUND or
            // ERROR_LOADING.
            notLoaded(filename);
          }
        }
      }
    } else if (ACTION_EXPAND.equals(action)) {
      // EXPANDING is stored before the checks below, so each early return replaces it with an
      // error or cancelled status.
      setStatus(PlaylistStatus.EXPANDING);
      // Expansion works on the playlist left by an earlier load, expand or setCurrentPlaylist.
      Playlist playlist = Radio8176_PlaylistManager.currentPlaylist;
      if (playlist == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      final String playlistId = playlist.id;
      Resources res = null;
      Playlist expandedPlaylist = null;
      // A missing extra leaves 0, which is not a valid resource id, so the matching getStringArray
      // call throws.
      final int fileListResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      final int titleListResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      final int descListResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      final int trackTypesListResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      // Saving needs a non-empty filename and the flag; a null filename passes this test, but
      // savePlaylist then reports ERROR_SAVING.
      final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
      // Covers a cancel that arrived before expansion began.
      if (cancelled) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlist.id);
        return;
      } else if ((res = getResources()) != null) {
        // The expander copies the playback flags from the source playlist, so the expanded
        // playlist keeps them.
        expander = new PlaylistExpander(playlist.id, playlist.title);
        if (expander != null) {
          String[] fileList = res.getStringArray(fileListResId);
          String[] titlesList = res.getStringArray(titleListResId);
          String[] descList = res.getStringArray(descListResId);
          String[] trackTypesList = res.getStringArray(trackTypesListResId);
          expander.shuffle = playlist.shuffle;
          expander.autoPlay = playlist.autoPlay;
          expander.repeat = playlist.repeat;
          expander.continuous = playlist.continuous;
          // The four arrays come from the resource ids in the intent and are handed to addTracks
          // together.
          expandedPlaylist = expander.addTracks(fileList, titlesList, descList, trackTypesList).toPlaylist();
        }
      }
      // Regardless of the outcome (success only if non-null), say that we've expanded
      // unless we've been cancelled
      if (expander != null && expander.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
      } else if (expandedPlaylist != null) {
        // AudioService is told before the broadcast, and expanded() replaces currentPlaylist, so
        // receivers read the new playlist.
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(expandedPlaylist);
        expanded(expandedPlaylist);
        if (save) {
          // savePlaylist will change the status
          savePlaylist(expandedPlaylist, filename);
        }
      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
    } else if (ACTION_SAVE.equals(action)) {
      // Saves whatever playlist is current when this intent is handled.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(Radio8176_PlaylistManager.currentPlaylist,
          intent.getStringExtra(EXTRA_FILENAME));
    } else if (ACTION_CANCEL.equals(action)) {
      // Cancelling is handled in onStartCommand
      ;
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // Stopping the service also runs onDestroy, which cancels any loader or expander still at
        // work.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Returns null on cancel, read failure, stale data, a missing file or an IOException, leaving
   * STALE, NOT_FOUND or ERROR_LOADING for the caller's broadcast; a cancel leaves LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist result = null;
    loader = new PlaylistLoader();
    PlaylistStatus loaderStatus = null;
    if (loader != null) {
      try {
        // Taken before loading, so the time spent reading the file is not counted in the age.
        long startMillis = System.currentTimeMillis();
        loader.load(this, filename);
        if (loader.isCancelled() || loader.hasFailed()) {
          // Nothing to build if loading was cancelled or nothing was read
          if (loader.hasFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
          return result;
        }
        // Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before startMillis, age
        // 90000000 exceeds the maximum and the result is STALE. A timestamp after startMillis
        // gives a negative age and is also STALE.
        boolean checkedAge = (maxAgeMillis > 0);
        if (checkedAge) {
          long age = startMillis - loader.timestamp;
          // A max age of 0 means ignore the age
          if (age < 0 || age > maxAgeMillis) {
            setStatus(PlaylistStatus.STALE);
            return result;
          }
        }
        // FRESH is stored and AudioService told before the caller broadcasts PLAYLIST_LOADED.
        result = loader.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(result);
      } catch (FileNotFoundException e) {
        loaderStatus = PlaylistStatus.NOT_FOUND;
      } catch (IOException e) {
        e.printStackTrace();
        loaderStatus = PlaylistStatus.ERROR_LOADING;
      }
      if (loaderStatus != null) {
        setStatus(loaderStatus);
      }
    }
    return result;
  }
  
  /**
   * Sets currentPlaylist before sending, so a receiver calling getCurrentPlaylist gets the loaded
   * playlist.
   */
  private void loaded(Playlist loaded, String filename) {
    Intent intent = new Intent();
    intent.setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    Radio8176_PlaylistManager.currentPlaylist = loaded;
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
    broadcastManager.sendBroadcast(intent);
  }
  
  private void expanded(Playlist expanded) {
    Intent intent = new Intent();
    intent.setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    Radio8176_PlaylistManager.currentPlaylist = expanded;
    intent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Reports ERROR_SAVING when the playlist or filename is missing or the save throws. It reuses
   * the loader field, so a cancel during the save targets the saving loader, while onDestroy
   * leaves it alone because the status is SAVING.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    boolean saved = false;
    if (playlist == null || filename == null || "".equals(filename)) {
      saved = false;
    } else {
      setStatus(PlaylistStatus.SAVING);
      loader = new PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, filename);
        saved = true;
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    if (!saved) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * The status extra tells receivers why nothing was loaded: STALE, NOT_FOUND or ERROR_LOADING.
   */
  private void notLoaded(String filename) {
    Intent intent = new Intent();
    intent.setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Uses commit, which writes synchronously, so the stored status is already updated when the
   * broadcast that follows is sent.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(SHARED_PREF_STATUS, status.name());
        editor.commit();
      }
    }
  }

  /**
   * The filename and playlist id extras are added only when non-null, so receivers must treat both
   * as optional.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(ACTION_PREFIX + ".broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }
}
