/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file, EXPAND builds
 * a full playlist from resource string arrays, and SAVE writes the current playlist to a file.
 * Each step writes its status to SharedPreferences through setStatus, so the static helpers can
 * read progress from any component, and reports its outcome as a local broadcast. The static
 * currentPlaylist is shared state: a successful LOAD or EXPAND sets it, and EXPAND and SAVE read
 * it, so EXPAND and SAVE need an earlier load or expand. CANCEL acts in onStartCommand on the main
 * thread by flagging the loader and expander held in volatile fields.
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

/**
 * IntentService for loading, expanding and saving playlists.
 * <p/>
 * Provides status information by writing to SharedPreferences to store String values.
 */
public class Radio8170_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives any one service instance. A LOAD or EXPAND that succeeds replaces it,
     * and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Set on the main thread by a CANCEL intent and read on the worker thread, so it is volatile.
     * Nothing in this class resets it after it is set.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader made most recently by loadPlaylist or savePlaylist, so that onStartCommand
     * and onDestroy can cancel it from another thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last value passed to setStatus. Both broadcastError and the not-loaded broadcast
     * copy its name into their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Assigned in onCreate, which runs before any onHandleIntent, so every broadcast in this class
     * can use it.
     */
    private LocalBroadcastManager broadcastManager;

    public Radio8170_PlaylistManager() {
        super("Radio8170_PlaylistManager");
    }

    /**
     * Reads the value persisted by setStatus from the same preferences file and key, and returns
     * UNKNOWN when no status was ever written. Enum.valueOf throws IllegalArgumentException if the
     * stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev130378.app204275.Radio8170.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            returnValue = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return returnValue;
    }
    
    /**
     * Like the two helpers below, this checks the persisted status, which keeps its last value
     * after the service stops. A run that finished with FRESH therefore reads false here.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, because maxAgeMillis <= 0
     * accepts any timestamp. A LOAD intent without this extra falls back to 86400000 ms (24 h).
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent("com.mivorio.dev130378.app204275.Radio8170.PlaylistManager.action.LOAD", null, context, Radio8170_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
        return intent;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Runs on the main thread for each delivered intent, before IntentService queues it. A CANCEL
     * therefore takes effect while an earlier intent is still running on the worker thread. The
     * CANCEL intent is still passed to super, so it also reaches onHandleIntent later, where it
     * does nothing.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev130378.app204275.Radio8170.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * While the status is SAVING, the loader is not cancelled, because during a save it is the
     * loader that writes the file. An expander that is loading or expanding is cancelled whatever
     * the status.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isLoading() || loader.isParsing()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isLoading() || expander.isExpanding()) {
                expander.cancel();
            }
        }
        
        super.onDestroy();
    }
    
    /**
     * IntentService calls this on its single worker thread, one queued intent at a time, so LOAD,
     * EXPAND and SAVE never overlap within one instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev130378.app204275.Radio8170.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is written before any work starts, so isLoadingOrExpanding reports true
                // for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.FILENAME");
                final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation takes priority over the result, so a playlist that finished
                    // loading is discarded if cancel arrived meanwhile. The expander field can
                    // survive from an earlier EXPAND in the same instance, so a cancelled expander
                    // also turns this load into CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev130378.app204275.Radio8170.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is set before the broadcast goes out, so a
                            // receiver that calls getCurrentPlaylist already sees the new one.
                            setCurrentPlaylist(loadedPlaylist);
                            broadcastIntent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev130378.app204275.Radio8170.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here carries the reason set by loadPlaylist: NOT_FOUND, STALE
                        // or ERROR_LOADING, including when the loader failed without throwing.
                        broadcastIntent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null or empty filename ends here. broadcastError leaves out the FILENAME
                    // extra when the filename is null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev130378.app204275.Radio8170.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Despite its name, this variable holds the current playlist. EXPAND works on that
                // in-memory playlist, not on a file.
                final Playlist filename = getCurrentPlaylist();
                String id = null;
                Playlist expandedPlaylist = null;
                if (filename != null) {
                    id = filename.id;
                    final int filesResId = intent.getIntExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typesResId = intent.getIntExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String destinationFilename = intent.getStringExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.FILENAME");
                    // Saving needs the boolean extra to be true and the filename not to be empty.
                    // A null filename passes this test: with the flag true it reaches
                    // savePlaylist, which rejects it and broadcasts ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(destinationFilename)
                            && intent.getBooleanExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A CANCEL received before expansion starts skips resource loading altogether.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, filename.id);
                        return;
                    } else {
                        expandedPlaylist = expandPlaylist(filename, filesResId, titlesResId, descriptionsResId, typesResId);
                    }
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        // EXPANDED is recorded before the save, so when saving follows, the status
                        // moves on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, which is also made
                        // current just below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev130378.app204275.Radio8170.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, destinationFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            } else if ("com.mivorio.dev130378.app204275.Radio8170.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // If no playlist has been loaded or expanded, this is null, and savePlaylist
                // reports ERROR_SAVING.
                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("com.mivorio.dev130378.app204275.Radio8170.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }
    /**
     * Returns a playlist only when the load was neither cancelled nor failed and the data is
     * within maxAgeMillis. It sets FRESH, STALE, ERROR_LOADING or NOT_FOUND. After a cancel it
     * leaves the status at LOADING, and the caller detects that case. The time is captured before
     * load, so age is measured from when the load began. Example: with maxAge 86400000 and a
     * timestamp 90000000 ms older, age exceeds the limit, so the result is STALE and null. A
     * timestamp in the future gives a negative age, which is also STALE unless maxAge <= 0.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            Playlist playlist = null;
            try {
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = now - loader.timestamp;
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before onHandleIntent makes this the
                        // current playlist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            
            return playlist;
        } else {
            return null;
        }
    }
    /**
     * The expander is stored in the field before addTracks() so it can be cancelled. The playlist's
     * settings are copied first, then addTracks supplies the resource arrays.
     */
    private Playlist expandPlaylist(final Playlist uncompacted, final int filesResId, final int titlesResId, final int descriptionsResId, int typesResId) {
        Resources resources = getResources();
        if (resources != null) {
            // Replaces any earlier expander in the field, so a later cancel reaches only this
            // expansion.
            expander = new Playlist.PlaylistExpander(uncompacted.id, uncompacted.title);
            if (expander != null) {
                final String files[] = resources.getStringArray(filesResId);
                final String titles[] = resources.getStringArray(titlesResId);
                final String descriptions[] = resources.getStringArray(descriptionsResId);
                final String types[] = resources.getStringArray(typesResId);
                expander.shuffle = uncompacted.shuffle;
                expander.autoPlay = uncompacted.autoPlay;
                expander.repeat = uncompacted.repeat;
                expander.continuous = uncompacted.continuous;

                return expander.addTracks(files, titles, descriptions, types).toPlaylist();
            }
        }
        
        return null;
    }
    /**
     * Rejects a null playlist and a null or empty filename. A successful save returns early. Both
     * a rejected call and an IOException fall through to ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The new loader replaces the field, and the SAVING status keeps onDestroy from
            // cancelling it during the write.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev130378.app204275.Radio8170.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is updated first, so broadcasts sent later on this thread carry the new name.
     * commit() writes synchronously, so readStatus in other components sees the value once this
     * returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev130378.app204275.Radio8170.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Always carries the current status name. FILENAME and PLAYLIST_ID are added only when
     * non-null: LOAD and SAVE errors pass only the filename, EXPAND errors only the id.
     */
    private void broadcastError(final String filename, final String id) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev130378.app204275.Radio8170.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.FILENAME", filename);
        }
        if (id != null) {
            broadcastIntent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns the preferences name with a trailing dot appended.
     */
    public static String prefix() {
        return "com.mivorio.dev130378.app204275.Radio8170.PlaylistManager" + ".";
    }

}
