/*
 * Loads a playlist from a file, expands the current playlist from string-array resources, or saves
 * it, choosing the task from the action of each intent, which IntentService handles one at a time
 * on its worker thread. Results go out as local broadcasts. The status is kept in a volatile field
 * and is also written to shared preferences under "STATUS", so the static query helpers can read
 * it without an instance of the service. A loaded or expanded playlist is stored in the static
 * currentPlaylist, which EXPAND and SAVE read, so a load or setCurrentPlaylist must come before
 * them. CANCEL is handled in onStartCommand on the main thread, which sets flags that the worker
 * checks after a load or expand returns.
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

// An IntentService subclass for handling asynchronous task requests in
// a service on a separate handler thread.
public class Radio8175_PlaylistManager extends IntentService {
    // Actions used to indicate which task to perform based on received intent
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // Constants used to pass data to-and-from activity using an Intent.
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app204275.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app204275.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app204275.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app204275.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app204275.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = "com.mivorio.dev130378.app204275.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app204275.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app204275.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev130378.app204275.PlaylistManager.extra.STATUS";

    // Action for broadcast receipt of events relating to the playlist loading & saving process
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    // Local broadcast manager
    private LocalBroadcastManager broadcastManager;

    // Volatile status variable holding the state of the current operation;
    // it is also persisted to the shared preferences by setStatus().
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Volatile loader object which is instantiated when loading or saving the
    // playlist file.
    private volatile Playlist.PlaylistLoader loader;

    // Volatile expander object which is instantiated when generating a
    // playlist from the string array resources.
    private volatile Playlist.PlaylistExpander expander;

    // Volatile boolean variable used to indicate whether load / expand
    // operation is cancelled.
    private volatile boolean cancelled;

    // Static variable - stores the most recently loaded playlist.
    private static Playlist currentPlaylist;

    /**
     * Passes a max age of 0, which turns off the staleness check in loadPlaylist because that
     * check runs only when maxAgeMillisecs > 0; an intent without the extra gets the one-day
     * default used in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Radio8175_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null after a cancel, a failed load, a stale file, a missing file or an I/O error,
     * and sets a matching status for each case except the cancel; on success it sets FRESH and
     * notifies AudioService. The loader is stored in a field so that onStartCommand and onDestroy
     * can cancel it from another thread.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Start fetching the playlist
        loader = new Playlist.PlaylistLoader();
        if (loader == null) return null;
        Playlist playlist;
        try {
            // The current time is taken before the load, so the age is measured from the start of
            // the request rather than from its end.
            long timestamp = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled()) return null;
            if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
            // For example, with maxAge 86400000 an age of 90000000 gives STALE, and so does a
            // negative age, where loader.timestamp lies after the request time.
            long age = timestamp - loader.timestamp;
            if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                // The stored playlist is too old to be used.
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            // Build the playlist
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    /**
     * Returns UNKNOWN when no status has been stored. Because the value is persisted, it is the
     * last one committed by setStatus, even if no service instance exists now. valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This preferences name and the "STATUS" key must match those in setStatus; mode 0 is
        // MODE_PRIVATE.
        SharedPreferences settings = context.getSharedPreferences("com.mivorio.dev130378.app204275.Radio8175.PlaylistManager", 0);
        if (settings != null && settings.contains("STATUS")) {
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Being static and stateless, it can be called from the static field initializers above.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev130378.app204275.Radio8175.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Like the other is* helpers, this reads the persisted status on each call, so no service
     * instance is needed.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The field is updated first because broadcastError and the NOT_LOADED broadcast read it.
     * commit() writes synchronously on the calling worker thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev130378.app204275.Radio8175.PlaylistManager", 0);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Radio8175_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null filename or an empty filename skips the try block, so saved stays
     * false and the method reports ERROR_SAVING. The loader field is replaced here, and onDestroy
     * leaves the loader alone while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;

        if (playlist != null && filename != null && !"".equals(filename)) try {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            loader.save(this, filename);
            // The flag is set only once save returns without throwing, so an IOException falls
            // through to the ERROR_SAVING branch below.
            saved = true;
            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Carries the current status name so receivers can tell which error occurred; the filename and
     * playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    public Radio8175_PlaylistManager() {
        // The name passed to IntentService names its worker thread.
        super("Radio8175_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast in this class uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An active load or parse is marked cancelled unless a save is in progress, and a running
        // expander is cancelled, before the service goes away.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isParsing()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isExpanding() || expander.isLoading()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the default is one day (86400000 ms); createLoadIntent
                // always passes 0 instead.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // If the operation was cancelled then set the status to CANCELLED and return.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // The status attached here is whatever loadPlaylist set (for example
                        // STALE, NOT_FOUND or ERROR_LOADING), which tells receivers why nothing
                        // was loaded.
                        Intent result = new Intent();
                        result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        result.putExtra(EXTRA_STATUS, status.name());
                        result.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(result);
                    } else if (playlist != null) {
                        Intent result = new Intent();
                        result.setAction(BROADCAST_PLAYLIST_LOADED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);

                        // Stored before the broadcast, so receivers that call getCurrentPlaylist
                        // get the new playlist.
                        currentPlaylist = playlist;
                        result.putExtra(EXTRA_FILENAME, filename);
                        result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(result);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion needs a playlist from an earlier load or from setCurrentPlaylist;
                // without one, the else branch at the end reports ERROR_EXPANDING with no filename
                // or id.
                final Playlist partialPlaylist = currentPlaylist;
                if (partialPlaylist != null) {
                    String playlistId = partialPlaylist.id;
                    // A missing resource extra yields 0, and getStringArray(0) throws
                    // Resources.NotFoundException, which is not caught here.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, but savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Launch expander
                    Playlist playlist = null;
                    if (cancelled) {
                        // If the operation was cancelled then set the status to CANCELLED.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, partialPlaylist.id);
                        return;
                    } else if (partialPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander copies the id, title, description, author and image URL
                            // from the partial playlist, then builds tracks from the four parallel
                            // arrays; toPlaylist produces the result.
                            expander = new Playlist.PlaylistExpander(partialPlaylist.id, partialPlaylist.title);
                            if (expander != null) {
                                String[] filenames = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                expander.description = partialPlaylist.description;
                                expander.author = partialPlaylist.author;
                                expander.imageUrl = partialPlaylist.imageUrl;

                                playlist = expander.addTracks(filenames, titles, descriptions, trackTypes).toPlaylist();
                            }
                        }
                    }

                    // If the operation was cancelled then set the status to CANCELLED and return.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    // Process results of this request
                    if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // AudioService is notified and currentPlaylist is replaced before the
                        // EXPANDED broadcast. An optional save follows, which moves the status on
                        // to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        Intent result = new Intent();
                        result.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = playlist;
                        result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(result);
                        if (saveAfterExpanding) savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // For valid input, savePlaylist sets SAVING again; if currentPlaylist is null or
                // the filename is missing, the status becomes ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null) expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
