/*
 * Runs playlist work on the IntentService worker thread: ACTION_LOAD reads a saved playlist from a
 * file, ACTION_EXPAND builds a larger playlist from the current one plus string-array resources,
 * and ACTION_SAVE writes the current playlist to a file. Results go out as local broadcasts that
 * carry the filename, the playlist id or the status name, and AudioService is told of each
 * playlist that is loaded or expanded. The static currentPlaylist is the state shared between
 * steps, so expand and save need an earlier load or setCurrentPlaylist. Each setStatus call also
 * commits the status to private SharedPreferences, which lets static helpers such as
 * isLoadingOrExpanding answer without a service instance. ACTION_CANCEL is acted on in
 * onStartCommand on the main thread, so it can reach work that is already running.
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

public class Radio234281_PlaylistManager extends IntentService {

    /**
     * Private SharedPreferences file in which setStatus stores the last status name under the key
     * "STATUS" and from which readStatus reads it.
     */
    private static final String PREFERENCE_FILENAME = "com.mivorio.dev130378.app204275.Radio234281.PlaylistManager";
    private static final int PREFERENCE_MODE = MODE_PRIVATE;
    private static final String PLAYLIST_LOADED = "com.mivorio.dev130378.app204275.Radio234281.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app204275.Radio234281.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED = "com.mivorio.dev130378.app204275.Radio234281.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED = "com.mivorio.dev130378.app204275.Radio234281.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_LOAD = "com.mivorio.dev130378.app204275.Radio234281.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev130378.app204275.Radio234281.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev130378.app204275.Radio234281.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev130378.app204275.Radio234281.PlaylistManager.action.CANCEL";
    private static final String ERROR = "com.mivorio.dev130378.app204275.Radio234281.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_STATUS = "com.mivorio.dev130378.app204275.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.mivorio.dev130378.app204275.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app204275.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app204275.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app204275.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app204275.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app204275.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app204275.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app204275.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Volatile, as the main thread (onStartCommand, onDestroy) and the worker thread
     * (onHandleIntent) both touch this field and the ones below it.
     */
    private volatile PlaylistStatus status;
    /**
     * The loader and expander in use are kept in fields so that a cancel or onDestroy on the main
     * thread can mark them cancelled while the worker is still inside them.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by ACTION_CANCEL in onStartCommand, and nothing here clears it, so once it is set, later
     * loads on this service instance report CANCELLED_LOADING and later expands report
     * CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it outlives this service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist; it is set after a successful load or expand and
     * read by ACTION_EXPAND and ACTION_SAVE.
     */
    private static Playlist currentPlaylist;

    public Radio234281_PlaylistManager() {
        super("Radio234281_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds a load request with a max age of 0, which turns the staleness check in loadPlaylist
     * off; the 24-hour default in onHandleIntent applies only to intents that omit this extra.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio234281_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the read is cancelled, has failed, is stale, or throws. On cancel the
     * status stays as the caller set it; on failure it becomes ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long intervalMillis) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
            return null;
        }

        try {
            long timeStamp = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                if (!playlistLoader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }

            // A positive interval marks the saved playlist stale once it is older than that
            long elapsedMillis = timeStamp - playlistLoader.timestamp;
            // Example: with a limit of 86400000 ms and a file stamped 90000000 ms before the read,
            // elapsed is 90000000, which is above the limit, so the result is STALE; a stamp later
            // than the clock gives a negative elapsed and is also STALE.
            if (intervalMillis > 0L && (elapsedMillis < 0L || elapsedMillis > intervalMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            // AudioService hears of the playlist here, before onHandleIntent checks for
            // cancellation, whereas currentPlaylist is set only after that check passes.
            playlist = playlistLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Lets callers without the service instance see the last committed status; it is UNKNOWN when
     * nothing has been stored, and a stored name that matches no constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_FILENAME, PREFERENCE_MODE);
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns the common start of every ACTION_*, PLAYLIST_* and ERROR name above; the EXTRA_*
     * keys lack the "Radio234281." part and so do not share it.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev130378.app204275.Radio234281.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename ends in ERROR_SAVING with an ERROR broadcast and
     * no write; otherwise the status goes to SAVING, then to SAVED with a PLAYLIST_SAVED
     * broadcast, or to ERROR_SAVING on IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Held in the shared field; onDestroy leaves it alone while the status is SAVING, but
        // ACTION_CANCEL still marks it cancelled.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }

        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent localIntent = new Intent();
            localIntent.setAction(PLAYLIST_SAVED);
            localIntent.addCategory("android.intent.category.DEFAULT");
            localIntent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(localIntent);
            // Returning here skips the error path below, which is reached only when save throws.
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and commits the name synchronously, so a readStatus call made right after
     * in this process sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences(PREFERENCE_FILENAME, PREFERENCE_MODE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends ERROR with the current status name, which callers set just before; the filename and
     * playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(ERROR);
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(localIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Like the helpers around it, this reads the persisted status rather than a live instance, so
     * the answer is whatever setStatus last committed.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancels a load or parse in progress when the service goes away, but not while the status
        // is SAVING, so onDestroy does not cut short a write that is already under way.
        if (status != PlaylistStatus.SAVING
                && playlistLoader != null
                && (playlistLoader.isLoading() || playlistLoader.isParsing())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null
                && (playlistExpander.isLoading() || playlistExpander.isExpanding())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect at once
        // even while onHandleIntent is busy with an earlier request; the cancel intent still goes
        // to super and later reaches onHandleIntent, which does nothing with it.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing max-age extra means 86400000 ms (24 hours); a value of 0 or less
                // disables the age check.
                long intervalMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist loadedPlaylist = loadPlaylist(filename, intervalMillis);
                // Checked after the read because a cancel can arrive while it runs; any of the
                // three flags wins over the load result.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Only at this point does the loaded playlist become currentPlaylist, and the
                // broadcast carries its id.
                if (loadedPlaylist != null) {
                    Intent localIntent = new Intent();
                    localIntent.setAction(PLAYLIST_LOADED);
                    localIntent.addCategory("android.intent.category.DEFAULT");
                    currentPlaylist = loadedPlaylist;
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    localIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                    broadcaster.sendBroadcast(localIntent);
                } else {
                    // A null result without a cancel: the status name, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, tells receivers why nothing loaded.
                    Intent localIntent = new Intent();
                    localIntent.setAction(PLAYLIST_NOT_LOADED);
                    localIntent.addCategory("android.intent.category.DEFAULT");
                    localIntent.putExtra(EXTRA_STATUS, status.name());
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(localIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on the static current playlist; if none was loaded or set, the outer else
                // below reports ERROR_EXPANDING with no filename or id.
                Playlist expandablePlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                boolean saveAfterExpanding = false;
                if (expandablePlaylist != null) {
                    String playlistId = expandablePlaylist.id;
                    // Each resource id defaults to 0 when it is absent; getStringArray with an id
                    // that names no array throws Resources.NotFoundException, and nothing here
                    // catches it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename also passes this test, so a save can still be requested and
                    // savePlaylist then reports ERROR_SAVING; only an empty string turns saving
                    // off.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    Resources resources;
                    // A cancel that came before expansion started skips the work and is reported
                    // at once; the checks below then see CANCELLED_EXPANDING and send nothing
                    // more.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandablePlaylist.id);
                    } else if (expandablePlaylist != null && (resources = getResources()) != null) {
                        playlistExpander = new Playlist.PlaylistExpander(expandablePlaylist.id, expandablePlaylist.title);
                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            playlistExpander.description = expandablePlaylist.description;
                            playlistExpander.imageUrl = expandablePlaylist.imageUrl;
                            playlistExpander.author = expandablePlaylist.author;
                            playlistExpander.link = expandablePlaylist.link;
                            expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).toPlaylist();
                        }
                    }

                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Already reported in the cancelled branch above.
                    } else if ((playlistExpander == null) || (!playlistExpander.isCancelled())) {
                        if (expandedPlaylist != null) {
                            // On success AudioService is told, the expanded playlist replaces
                            // currentPlaylist and PLAYLIST_EXPANDED carries its id; the optional
                            // save then runs within the same worker call, after that broadcast.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent localIntent = new Intent();
                                localIntent.setAction(PLAYLIST_EXPANDED);
                                localIntent.addCategory("android.intent.category.DEFAULT");
                                currentPlaylist = expandedPlaylist;
                                localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcaster.sendBroadcast(localIntent);
                            }

                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            // A null result without a cancel counts as an expansion error and is
                            // reported with the id of the playlist that was being expanded.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        // The expander itself was cancelled, by ACTION_CANCEL or onDestroy, while
                        // it was loading or expanding.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds at this moment to the filename extra; a
                // null playlist or filename becomes ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }

    }
}
