/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one queued intent
 * at a time, and reports each outcome as a local broadcast. Each job records its progress through
 * setStatus, which keeps the value in a field for broadcast extras and also writes it to
 * SharedPreferences, so the static readStatus helpers can answer from any component that has a
 * context. A loaded or expanded playlist is stored in a static field shared by all service
 * instances, and AudioService is told about it. CANCEL is handled in onStartCommand on the main
 * thread by flagging the service and the active loader or expander, and the worker checks those
 * flags once a load or expansion returns.
 */
package com.mivorio.dev130378.app204275;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling playlist operations. 
 * Other components (e.g. Activities) can send commands to this service by starting 
 * it via startService.
 * <p>
 * <dt>The recognised intent actions for this service are as follows:</dt>
 * <dd>{@link #ACTION_LOAD}</dd>
 * <dd>{@link #ACTION_SAVE}</dd>
 * <dd>{@link #ACTION_EXPAND}</dd>
 * <dd>{@link #ACTION_CANCEL}</dd>
 * <p>
 * <dt>Broadcast receivers can be registered for the following events:</dt>
 * <dd>{@link #BROADCAST_PLAYLIST_LOADED}</dd>
 * <dd>{@link #BROADCAST_PLAYLIST_NOT_LOADED}</dd>
 * <dd>{@link #BROADCAST_PLAYLIST_SAVED}</dd>
 * <dd>{@link #BROADCAST_PLAYLIST_EXPANDED}</dd>
 * <dd>{@link #BROADCAST_ERROR}</dd>
 * </p> 
 */
public class Radio8177_PlaylistManager extends IntentService {

    /**
     * Also the base of the broadcast names, and, without its final dot, the name of the
     * preferences file that holds STATUS.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev130378.app204275.Radio8177.PlaylistManager.";

    /**
     * Intent Actions
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Intent Extras
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev130378.app204275.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.mivorio.dev130378.app204275.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app204275.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app204275.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app204275.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app204275.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app204275.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app204275.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app204275.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


    /** Playlist getter interface */
    static Playlist getCurrentPlaylist() {
        // The playlist lives in a static field, so it outlives any one service instance and is
        // shared by every instance in the process.
        return currentPlaylist;
    }

    /** Playlist setter interface */
    static void setCurrentPlaylist(Playlist newPlaylist) {
        Radio8177_PlaylistManager.currentPlaylist = newPlaylist;
    }

    /** Creates an intent that loads the given playlist file */
    static Intent loadIntent(Context context, String filename) {
        // A max age of 0 turns off the staleness check in loadPlaylist, so the file is accepted
        // whatever its timestamp; an intent without this extra would get the one-day default
        // instead.
        Intent loadIntent = new Intent(Radio8177_PlaylistManager.ACTION_LOAD, null, context, Radio8177_PlaylistManager.class);
        loadIntent.putExtra(Radio8177_PlaylistManager.EXTRA_FILENAME, filename);
        loadIntent.putExtra(Radio8177_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        // Read STATUS
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        // The file name must be built the same way as in setStatus, or this would read a different
        // preferences file than the one the service writes.
        SharedPreferences prefs = context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1), Context.MODE_PRIVATE);
        // When STATUS has never been written, the result stays UNKNOWN.
        if (prefs != null && prefs.contains("STATUS")) {
            String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            playlistStatus = PlaylistStatus.valueOf(statusString);
        }
        return playlistStatus;
    }

    /**
     * Reads the persisted status rather than the instance field, so a caller needs only a context
     * and not a handle to the running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Broadcasts
     */
    public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Set in onCreate, so it is null before then; every broadcast goes through it and stays inside
     * the app process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * These fields are written on the worker thread and read on the main thread by onStartCommand
     * and onDestroy, which is why they are volatile.
     */
    private volatile Playlist.PlaylistLoader fileStore;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Mirrors the last setStatus call; broadcastError and the not-loaded broadcast copy its name
     * into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * Static, so each new service instance starts with whatever playlist the previous one left.
     */
    private static Playlist currentPlaylist;

    public Radio8177_PlaylistManager() {
        super("Radio8177_PlaylistManager");
    }

    @Override
    public void onCreate(){
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread; intents are handled one after another in arrival order, so a
        // CANCEL queued behind a running job does nothing here.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written first, so isLoadingOrExpanding is true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxMillisecondsSinceLoaded = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null or empty filename goes straight to ERROR_LOADING; with null, the error
                // broadcast carries no filename extra.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxMillisecondsSinceLoaded);

                    // Any one of the three cancel signals wins over the result, even if
                    // loadPlaylist returned a playlist, and the outcome is CANCELLED_LOADING with
                    // an error broadcast.
                    if (cancelled || (fileStore != null && fileStore.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent playlistLoadedIntent = new Intent();
                                playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is set before the broadcast is sent, so a
                                // receiver that calls getCurrentPlaylist sees the new one.
                                setCurrentPlaylist(playlist);
                                playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                                playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(playlistLoadedIntent);
                            }
                            return;
                        } else {
                            // EXTRA_STATUS is whatever loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING, including when the loader reported failure after
                            // open.
                            Intent playlistNotLoadedIntent = new Intent();
                            playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                            return;
                        }
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion always starts from the current static playlist; if there is none, it
                // ends at once with ERROR_EXPANDING and an error broadcast with no extras beyond
                // the status.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist unexpandedPlaylist = getCurrentPlaylist();
                if (unexpandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String unexpandedPlaylistId = unexpandedPlaylist.id;

                // 1. Extract parameters
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                // Each resource id extra defaults to 0 when absent; all four are needed, because
                // getStringArray below throws Resources.NotFoundException for an id it cannot
                // resolve, and nothing here catches it.
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs both the boolean extra and a filename that is not empty; a null
                // filename still passes this test, for example, but savePlaylist then rejects it
                // with ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist playlist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedPlaylist.id);
                    return;
                } else if (unexpandedPlaylist != null) {
                    // 2. Build the expanded playlist from the resource arrays
                    Resources r = getResources();
                    if (r != null) {
                        // Kept in a field so that onStartCommand or onDestroy can cancel it while
                        // addTracks runs.
                        expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);

                        if (expander != null) {
                            String[] files = r.getStringArray(filesResId);
                            String[] titles = r.getStringArray(titlesResId);
                            String[] descriptions = r.getStringArray(descriptionsResId);
                            String[] trackTypes = r.getStringArray(typesResId);

                            Playlist.PlaylistExpander currentExpander = expander;
                            currentExpander.description = unexpandedPlaylist.description;
                            currentExpander.imageUrl = unexpandedPlaylist.imageUrl;
                            currentExpander.author = unexpandedPlaylist.author;

                            playlist = currentExpander.addTracks(files, titles, descriptions, trackTypes).toPlaylist();
                        }
                    }
                }

                // A cancel that lands during addTracks is caught here, before the status becomes
                // EXPANDED, so a cancelled build is never published.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedPlaylistId);
                    return;
                }

                if (playlist != null) {
                    // Expansion succeeded
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist, and does so before the current
                    // playlist is replaced.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        Intent playlistExpandedIntent = new Intent();
                        playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(playlistExpandedIntent);
                    }

                    // savePlaylist moves the status on to SAVING and then SAVED or ERROR_SAVING,
                    // so EXPANDED does not stay the persisted status when saving follows.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }

                } else {
                    // No expanded playlist was produced
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, unexpandedPlaylistId);
                }

                return;

            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself, so this only matters for the short time
                // before that call.
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever the static playlist is now; when it is null, the result is
                // ERROR_SAVING and an error broadcast.
                Playlist playlistToSave = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlistToSave, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Does nothing here; cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL reaches the
     * running job at once instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // The loader state is written directly, and the worker reads it back through
                // isCancelled after load returns.
                if (fileStore != null) fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        // The CANCEL intent is still handed to the superclass and queued; when onHandleIntent
        // later gets it, it ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so the save can finish; otherwise a loader still
        // loading or parsing is marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (fileStore!= null && (fileStore.isLoading() || fileStore.isParsing())) {
                fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isLoading() || expander.isExpanding())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Loads a playlist from the given file.
     *
     * @param filename The name of the playlist file.
     * @param maxMillisecondsSinceLoaded The maximum age of the file; 0 or less disables the check.
     * @return a new Playlist, or null if it could not be loaded or the file is stale
     */
    private Playlist loadPlaylist(final String filename, final long maxMillisecondsSinceLoaded) {
        // Each call creates a new loader and stores it in fileStore, so a CANCEL can reach the
        // loader of the load in progress.
        Playlist playlist = null;
        fileStore = new Playlist.PlaylistLoader();

        if (fileStore != null) {
            try {
                // The time is taken before loading, so the time spent reading the file does not
                // count toward its age.
                long startLoadTimestamp = System.currentTimeMillis();
                fileStore.load(this, filename);
                playlist = null;

                // A cancel without failure leaves the status at LOADING and returns null; the
                // caller then sees fileStore.isCancelled and sets CANCELLED_LOADING.
                if (fileStore.isCancelled() || fileStore.hasFailed()) {
                    if (fileStore.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                    // Nothing to read
                    return playlist;
                }

                // Check if the file is older than the max age. If so, then return null
                long millisecondsSinceLastModified = startLoadTimestamp - fileStore.timestamp;
                // With a max age of 86400000 and a loader timestamp 90000000 ms before the start,
                // the age 90000000 is larger, so the result is STALE; a timestamp after the start
                // gives a negative age and is STALE too.
                if (maxMillisecondsSinceLoaded > 0 && (millisecondsSinceLastModified < 0 || millisecondsSinceLastModified > maxMillisecondsSinceLoaded)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = fileStore.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before the method returns, so it hears about the playlist
                // before the LOADED broadcast goes out.
                AudioService.onPlaylistLoaded(playlist);

            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so its catch must come first
                // for NOT_FOUND to be reported.
                setStatus(PlaylistStatus.NOT_FOUND);
                playlist = null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                playlist = null;
            }
        }
        return playlist;
    }

    /**
     * Reads the status field, so callers must call setStatus before this; filename and playlist id
     * are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent savePlaylistErrorIntent = new Intent();
        savePlaylistErrorIntent.setAction(BROADCAST_ERROR);
        savePlaylistErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savePlaylistErrorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) savePlaylistErrorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) savePlaylistErrorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(savePlaylistErrorIntent);
    }

    private void setStatus(PlaylistStatus newStatus) {
        // Update  current status
        status = newStatus;

        // Write STATUS to global prefs
        SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1), Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit writes the value synchronously, so readStatus called from another
                // component after this returns sees the new status.
                editor.commit();
            }
        }
    }

    /**
     * Empty and null filenames are treated alike: both give ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces fileStore with a loader that wraps the playlist; because the status is
            // SAVING, onDestroy will not cancel it.
            fileStore = new Playlist.PlaylistLoader(playlist);

            if (fileStore == null) {
                return;
            }
            try {
                fileStore.save(this, filename);
            } catch (IOException e) {
                e.printStackTrace();
                // Broadcast error saving
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
                return;
            }

            setStatus(PlaylistStatus.SAVED);

            // Broadcast saved playlist
            Intent savePlaylistSavedIntent = new Intent();
            savePlaylistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            savePlaylistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            savePlaylistSavedIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(savePlaylistSavedIntent);

        } else {
            // Broadcast error saving if there is no playlist or filename
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
    }
}
