/*
 * Runs playlist load, expand and save requests one after another on the IntentService worker
 * thread, each arriving as an intent whose action and extras select the work. Each step records
 * progress through setStatus, which writes both a volatile field and a private preferences file;
 * getStatus and the isXxx helpers read that file back. Outcomes go out as local broadcasts:
 * loaded, not loaded, expanded, saved, or a generic error carrying the status name. Cancel intents
 * are caught in onStartCommand before queuing, so they can flag the running loader or expander
 * while a request is still in progress. The loaded or expanded playlist lives in a static field
 * that every request reads or replaces.
 */
package com.mivorio.dev130378.app204275;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio32503_PlaylistManager extends IntentService {
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel the load
	 * that onHandleIntent runs on the worker thread; savePlaylist also stores its writer here.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the playlist outlives the service instance between requests; expand and save read
	 * it, while load and expand replace it on success.
	 */
	private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last status set; the not-loaded and error broadcasts send its name,
     * while the persisted copy serves getStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and never reset, so every later load or expand handled by this
     * instance reports cancellation.
     */
    private volatile boolean cancelled;

    public Radio32503_PlaylistManager() {
		super("Radio32503_PlaylistManager");
	}

	/**
	 * The actions this Service can handle.
	 * 
	 */

	private static final String ACTION_LOAD = "com.mivorio.dev130378.app204275.Radio32503.PlaylistManager.action.LOAD";
	private static final String ACTION_CANCEL = "com.mivorio.dev130378.app204275.Radio32503.PlaylistManager.action.CANCEL";
	private static final String ACTION_SAVE = "com.mivorio.dev130378.app204275.Radio32503.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.mivorio.dev130378.app204275.Radio32503.PlaylistManager.action.EXPAND";

	/**
	 * The broadcast actions this Service will send.
	 */

	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev130378.app204275.Radio32503.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app204275.Radio32503.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev130378.app204275.Radio32503.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app204275.Radio32503.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev130378.app204275.Radio32503.PlaylistManager.broadcast.ERROR";

    /**
	 * Helper methods for service actions/function calls.
	 * 
	 */

	static Intent createLoadIntent(Context context, String filename) {
		// Passes a max age of 0, which loadPlaylist treats as no age limit, so a file of any age
		// is accepted; only intents lacking this extra get the one-day default.
		Intent intent = new Intent(Radio32503_PlaylistManager.ACTION_LOAD, null, context, Radio32503_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

    /**
     * Matches the prefix of the action and broadcast names, but not the EXTRA_ keys, which use a
     * shorter prefix without "Radio32503.".
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev130378.app204275.Radio32503.PlaylistManager.";
    }

    /**
     * Reads the status setStatus persisted in the same preferences file and falls back to UNKNOWN
     * if nothing has been stored; valueOf throws IllegalArgumentException for a stored string that
     * is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.mivorio.dev130378.app204275.Radio32503.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            ret = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return ret;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Uses the persisted status, so it reflects the last value written by any instance, even after
     * the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = getStatus(context);
        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = getStatus(context);
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }

    /**
     * Extra keys/values for intent extras
     *
     */

    private static final String EXTRA_FILENAME = "com.mivorio.dev130378.app204275.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app204275.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app204275.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app204275.PlaylistManager"
            + ".extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app204275.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app204275.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app204275.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app204275.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev130378.app204275.PlaylistManager.extra.STATUS";

    /**
     * Preferences stuff
     *
     */

    private static final String PREF_STATUS = "STATUS";

    @Override
	public void onCreate() {
		super.onCreate();
        // Obtained here because the service's Context is usable only once onCreate runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save keeps its writer in playlistLoader, so the loader is left alone while saving and
        // only a load in progress is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isParsing())) {
                // Cancellation is signalled by setting the loader's state directly; loadPlaylist
                // and onHandleIntent check isCancelled after the load returns.
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isLoading() || playlistExpander.isExpanding())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default (24 * 60 * 60 * 1000 = 86,400,000 ms) applies only when the
                // extra is absent.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60
                        * 1000L);
                // A null or empty filename skips loading entirely and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    // loadPlaylist sets the status itself (FRESH, STALE, NOT_FOUND or
                    // ERROR_LOADING) and returns a playlist only in the FRESH case.
                    final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs); // blocks hence not started on UI Thread
                    // A cancel can arrive through onStartCommand while the load runs, so all three
                    // cancel markers are rechecked before any result is reported.
                    if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled())
                            && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Published as the shared playlist before the broadcast goes out,
                                // so receivers can fetch it via getCurrentPlaylist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status loadPlaylist left behind, for example STALE or
                            // NOT_FOUND, so receivers can tell why no playlist came back.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist already held; with none loaded it reports
                // ERROR_EXPANDING without filename or id.
                final Playlist playlistIn = currentPlaylist;
                if (playlistIn != null) {
                    String playlistInId = playlistIn.id;
                    // Each id names a string array resource; the four arrays are read and passed
                    // together to addTracks.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, but savePlaylist rejects null and then
                    // reports ERROR_SAVING.
                    boolean saveAfter = !"".equals(filename) // can be null
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlistOut = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistIn.id);
                        return;
                    } else if (playlistIn != null) {
                        // load and expand playlistIn's tracks
                        Resources res = getResources();
                        if (res != null) {
                            // keep a reference in playlistExpander in case need to cancel
                            playlistExpander = new Playlist.PlaylistExpander(
                                    playlistIn.id, playlistIn.title);
                            if (playlistExpander != null) {
                                String[] filesIn = res.getStringArray(filesResId);
                                String[] titlesIn = res.getStringArray(titlesResId);
                                String[] descriptionsIn = res.getStringArray(descriptionsResId);
                                String[] trackTypesIn = res.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander expander = playlistExpander;
                                expander.author = playlistIn.author;
                                expander.imageUrl = playlistIn.imageUrl;
                                expander.description = playlistIn.description;
                                expander.link = playlistIn.link;
                                playlistOut = expander
                                        .addTracks(filesIn, titlesIn, descriptionsIn, trackTypesIn)
                                        .toPlaylist();
                            }
                        }
                    }

                    // Cancellation takes precedence: even if toPlaylist produced a result, a
                    // cancelled expander yields CANCELLED_EXPANDING and the result is dropped.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistInId);
                    } else if (playlistOut != null) {
                        // Status becomes EXPANDED before AudioService is notified and the
                        // broadcast sent; when saveAfter holds, savePlaylist then moves it on to
                        // SAVING and SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlistOut);
                        if (playlistOut != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlistOut;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistOut.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfter) {
                            savePlaylist(playlistOut, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistInId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever the shared playlist holds; a null playlist or missing filename
                // ends in ERROR_SAVING inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // do nothing...
            }
        }
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here on the main thread because onHandleIntent takes queued intents one at a
        // time and would see this cancel only after the current request finished.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Stopping the service also runs onDestroy, which repeats the cancellation checks.
            stopSelf();
        }
        // The cancel intent is still queued as usual; onHandleIntent ignores it when it comes up.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads with a new loader kept in playlistLoader, then judges freshness from the time taken
     * before loading minus the loader's timestamp; only a fresh playlist is returned, everything
     * else gives null.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMilliSecs) {
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistLoader != null) {
            try {
                long time = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A cancelled load leaves the status at LOADING and returns null; the caller
                // detects the cancellation itself.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long fileAge = time - playlistLoader.timestamp;
                    // Example: with a max age of 86,400,000, a file stamped 90,000,000 ms before
                    // the load is STALE, one stamped in the future (negative age) is also STALE,
                    // and a max age of 0 accepts any age.
                    if (maxAgeMilliSecs <= 0 || (fileAge >= 0 && fileAge <= maxAgeMilliSecs)) {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!playlistLoader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                // FileNotFoundException must be caught before IOException, its superclass, so a
                // missing file gets its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist through a loader built around it; only a successful write returns early
     * after the SAVED broadcast, while a null playlist, a null or empty filename, or an
     * IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlistIn, String filename) {
        if (playlistIn != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(
                    playlistIn);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this,
                        filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates both copies of the status; commit writes synchronously on the calling thread, so the
     * stored value is current before the next step runs.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev130378.app204275.Radio32503.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PREF_STATUS, status.name());
                ed.commit();
            }
        }
    }

    /**
     * Every error carries the current status name, but filename and playlist id are added only
     * when non-null, so receivers must treat them as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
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
