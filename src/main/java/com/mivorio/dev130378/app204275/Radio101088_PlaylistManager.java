/*
 * Runs playlist load, expand and save commands one at a time on an IntentService worker thread,
 * and reports each outcome through LocalBroadcastManager broadcasts. Each step writes a
 * PlaylistStatus both to a volatile field and to SharedPreferences, so other components can poll
 * it through readStatus and the is... helpers. A loaded or expanded playlist is kept in the static
 * currentPlaylist, which ACTION_EXPAND and ACTION_SAVE then work on, so a load or
 * setCurrentPlaylist must come first. ACTION_CANCEL is acted on in onStartCommand on the main
 * thread, because onHandleIntent would only reach it after the running command ended.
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

public class Radio101088_PlaylistManager extends IntentService
{

    /**
     * The status of the playlist loader.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The playlist loader.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * The playlist expander.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * The local broadcaster.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Set from the main thread and read on the worker thread; nothing here resets it, so once set,
     * every later load or expand on this service instance reports a cancellation.
     */
    private volatile boolean cancelled;

    /**
     * The playlist loaded previously.
     */
    private static Playlist currentPlaylist;

    /**
     * "Action" Intent identifier constant.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev130378.app204275.Radio101088.PlaylistManager." ;

    /* Action (command) identifiers */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD" ;
    /**
     * ACTION_EXPAND and ACTION_SAVE act on currentPlaylist, so they need an earlier load or
     * setCurrentPlaylist.
     */
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND" ;
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE" ;
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL" ;

    /**
     * Broadcast Intent identifier prefix.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast." ;

    /* Broadcast identifiers */
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED" ;
    /**
     * Keeps an ordinary miss apart from BROADCAST_ERROR, which a load uses only for a cancellation
     * or a null or empty filename.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED" ;
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED" ;
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED" ;
    /**
     * Carries EXTRA_STATUS naming the failed or cancelled step, plus EXTRA_FILENAME and
     * EXTRA_PLAYLIST_ID only when they are known.
     */
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR" ;

    /**
     * Intent extra key constants.
     */
    private static final String EXTRA_KEY_PREFIX = "com.mivorio.dev130378.app204275.PlaylistManager." ;

    /* Intent extra keys we read */
    public static final String EXTRA_FILES_RES_ID = EXTRA_KEY_PREFIX + "extra.FILES_RES_ID" ;
    public static final String EXTRA_TITLES_RES_ID = EXTRA_KEY_PREFIX + "extra.TITLES_RES_ID" ;
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_KEY_PREFIX + "extra.DESCRIPTIONS_RES_ID" ;
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_KEY_PREFIX + "extra.TRACK_TYPES_RES_ID" ;
    public static final String EXTRA_FILENAME = EXTRA_KEY_PREFIX + "extra.FILENAME" ;
    /**
     * Used only after a successful expand: an empty EXTRA_FILENAME skips the save, while a missing
     * one makes savePlaylist report ERROR_SAVING.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_KEY_PREFIX + "extra.SAVE_AFTER_EXPANDING" ;
    /**
     * Read as a long; zero or below turns off the age check in loadPlaylist.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_KEY_PREFIX + "extra.MAX_AGE_MILLISECS" ;

    /* Intent extra keys we write */
    public static final String EXTRA_STATUS = EXTRA_KEY_PREFIX + "extra.STATUS" ;
    public static final String EXTRA_PLAYLIST_ID = EXTRA_KEY_PREFIX + "extra.PLAYLIST_ID" ;

    // Pertaining to Shared Preferences
    public static final String SHARED_PREFS_PREFIX = "com.mivorio.dev130378.app204275.Radio101088.PlaylistManager" ;
    /**
     * SHARED_PREFS_PREFIX is used whole as the preferences file name, and this key holds the
     * name() of the latest PlaylistStatus, written by setStatus and parsed back by readStatus.
     */
    public static final String STATUS_KEY = "STATUS" ;

    public Radio101088_PlaylistManager() {
        // The name passed to super names the IntentService worker thread.
        super("Radio101088_PlaylistManager");
    }

    /**
     * Builds an explicit ACTION_LOAD intent for this service; a max age of 0 turns off the
     * staleness check, so a saved playlist is accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context packageContext, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, packageContext, Radio101088_PlaylistManager.class) ;
        intent.putExtra(EXTRA_FILENAME, filename) ;
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L) ;
        return intent ;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any intent is handled, since every broadcast path sends through it.
        broadcaster = LocalBroadcastManager.getInstance(this) ;
    }

    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {
        // Runs on the main thread for each start request, so a cancel takes effect while
        // onHandleIntent is still busy with an earlier command. The cancel intent is still passed
        // to super and queued, and onHandleIntent ignores it later.
        if (startIntent != null) {
            final String action = startIntent.getAction() ;
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED ;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(startIntent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is not marked cancelled; only a load or parse in progress is.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading () || loader.isParsing ())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED ;
            }
        }
        // An expander is cancelled whatever the status, but only while it is expanding or loading.
        if (expander != null && (expander.isExpanding () || expander.isLoading ())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles the "action" in the provided intent.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename check, so a null or empty filename still
                // moves the stored status through LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The fallback of 24 * 60 * 60 * 1000 = 86,400,000 ms applies only when the extra
                // is absent; createLoadIntent always sends 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after the load finishes, so a cancel that arrives
                    // during the load turns even a loaded playlist into a CANCELLED_LOADING error,
                    // and currentPlaylist is not updated.
                    if (cancelled || (loader != null && loader.isCancelled ()) || (this.expander != null && this.expander.isCancelled ())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            // currentPlaylist is set after a load only on this path, inside
                            // broadcastLoadResult.
                            broadcastLoadResult(filename, playlist);
                        } else {
                            // EXTRA_STATUS tells receivers the reason: STALE, NOT_FOUND or
                            // ERROR_LOADING as set by loadPlaylist.
                            Intent statusIntent = new Intent();
                            statusIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            statusIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            statusIntent.putExtra(EXTRA_STATUS, status.name());
                            statusIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(statusIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever playlist the last load, expand or setCurrentPlaylist
                // left in the static field; with none, it fails at once with ERROR_EXPANDING and
                // sends no filename or id.
                Playlist playlistToExpand = getCurrentPlaylist();
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistId = playlistToExpand.id ;
                    // All four extras must name string-array resources; an absent one reads as 0,
                    // and getStringArray then throws Resources.NotFoundException, which this
                    // method does not catch.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    final boolean saveAfterLoading = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && (!"".equals(filename));

                    // Create the playlist.
                    final Playlist playlist;
                    // A cancel received before expansion starts skips building and reports
                    // CANCELLED_EXPANDING at once, leaving playlist null.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        playlist = null ;
                    } else {
                        if (playlistToExpand == null)
                            playlist = null ;
                        else {
                            Resources resources = getResources();
                            if (resources == null)
                                playlist = null ;
                            else {
                                // The new expander goes into the field before work starts, so
                                // onStartCommand and onDestroy can cancel it during the expand.
                                this.expander = new Playlist.PlaylistExpander (playlistToExpand.id, playlistToExpand.title) ;
                                if (this.expander == null)
                                    playlist = null ;
                                else {
                                    // Track data comes from the resource ids in the intent; only
                                    // the source playlist's id, title and four flags carry over.
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // Carry the source playlist's settings over to the expanded one.
                                    Playlist.PlaylistExpander expander = this.expander;
                                    expander.shuffle = playlistToExpand.shuffle;
                                    expander.autoPlay = playlistToExpand.autoPlay;
                                    expander.repeat = playlistToExpand.repeat;
                                    expander.continuous = playlistToExpand.continuous;
                                    playlist = expander.addTracks (files, titles, descriptions, trackTypes)
                                            .toPlaylist () ;
                                }
                            }
                        }
                    }
                    // A cancel during expansion is seen through the expander and takes priority
                    // over a returned playlist; it is reported with the source playlist id
                    // captured before expanding.
                    if (this.expander != null && this.expander.isCancelled ()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, which becomes this
                        // manager's current one in broadcastExpandResult.
                        AudioService.onPlaylistExpanded (playlist) ;
                        broadcastExpandResult(playlist);
                        // The save runs after the expand broadcast, so receivers hear of the new
                        // playlist before any SAVED or ERROR_SAVING follows.
                        if (saveAfterLoading) {
                            savePlaylist(playlist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves currentPlaylist, not a playlist from the intent; savePlaylist reports
                // ERROR_SAVING when it is null or the filename is null or empty.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do, since this is handled at onStartCommand()
            }
        }
    }

    /**
     * Loads the named playlist with a new loader kept in the field so it can be cancelled. It
     * returns the playlist only if the load neither failed nor was cancelled and its timestamp is
     * within maxAge. The status ends as FRESH, STALE, NOT_FOUND or ERROR_LOADING; a cancelled load
     * leaves it at LOADING for the caller to replace.
     */
    private Playlist loadPlaylist(String playlist, long maxAge) {
        Playlist result = null;
        this.loader = new Playlist.PlaylistLoader ();
        if (this.loader != null) {
            try {
                // now is taken before the load, so time spent loading does not count toward the
                // age.
                long now = System.currentTimeMillis();
                loader.load (this, playlist);
                if (loader.isCancelled () || loader.hasFailed ()) {
                    result = null;
                    if (loader.hasFailed ())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    long age = now - loader.timestamp;
                    // Example: maxAge 86,400,000 and a timestamp 90,000,000 ms before now gives
                    // STALE; a timestamp in the future, with a negative age, is also STALE, and
                    // maxAge 0 skips both tests.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.getPlaylist (this) ;
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told of the playlist here, before the caller checks for
                        // cancellation.
                        AudioService.onPlaylistLoaded (result) ;
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Makes playlist the current one and announces it with its filename and id; does nothing if
     * either argument is null.
     */
    private void broadcastLoadResult(String filename, Playlist playlist) {
        if (filename != null) {
            if (playlist != null) {
                Intent statusIntent = new Intent();
                statusIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                statusIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                currentPlaylist = playlist;
                statusIntent.putExtra(EXTRA_FILENAME, filename);
                statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(statusIntent);
            }
        }
    }

    /**
     * Replaces currentPlaylist with the expanded playlist, so a following ACTION_SAVE or
     * ACTION_EXPAND uses it.
     */
    private void broadcastExpandResult(Playlist playlist) {
        if (playlist != null) {
            Intent statusIntent = new Intent();
            statusIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            statusIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(statusIntent);
        }
    }

    /**
     * EXTRA_STATUS is read from the field, so setStatus must be called before this for the right
     * step to be reported.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent statusIntent = new Intent();
        statusIntent.setAction(BROADCAST_ERROR);
        statusIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            statusIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(statusIntent);
    }

    /**
     * Updates the in-memory status and stores its name with commit, which writes synchronously, so
     * readStatus elsewhere sees this step once the method returns.
     */
    private void setStatus(PlaylistStatus newValue) {
        this.status = newValue;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_PREFIX,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, newValue.name());
                editor.commit();
            }
        }
    }

    /**
     * Writes playlist to filename through a loader that wraps it, and reports either SAVED with
     * BROADCAST_PLAYLIST_SAVED or ERROR_SAVING with BROADCAST_ERROR.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null  || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The save loader replaces the field while status is already SAVING, so onDestroy
            // leaves it alone while it writes.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent statusIntent = new Intent();
                statusIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                statusIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                statusIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(statusIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * EXTRA_KEY_PREFIX is not built from this prefix, so extra keys do not start with it.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns UNKNOWN until setStatus has written once; the stored name goes to
     * PlaylistStatus.valueOf, which throws IllegalArgumentException for a name that is not a
     * constant.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(SHARED_PREFS_PREFIX,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_KEY)) {
                status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * The field is static, so it outlives each service instance and is shared with callers in the
     * same process.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets callers supply the playlist that ACTION_EXPAND and ACTION_SAVE will use without loading
     * one.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns true if the current known status is EXPANDING.
     *
     * @param wrapper context object, used to read preferences.
     * @return true if the current known status is EXPANDING.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the current known status is LOADING or EXPANDING.
     *
     * @param wrapper context object, used to read preferences.
     * @return true if the current known status is LOADING or EXPANDING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the current known status is SAVING or EXPANDING.
     *
     * @param wrapper context object, used to read preferences.
     * @return true if the current known status is SAVING or EXPANDING.
     */
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

}
