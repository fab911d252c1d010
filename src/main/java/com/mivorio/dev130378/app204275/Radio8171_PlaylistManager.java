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
 * Runs load, expand and save requests one at a time on the IntentService worker thread, in arrival
 * order. Status is kept in a field and also persisted to shared preferences, so the static is...()
 * queries work from any component even when no instance is running.
 */
public class Radio8171_PlaylistManager extends IntentService  {
    private static final String ACTION_LOAD = "com.mivorio.dev130378.app204275.Radio8171.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev130378.app204275.Radio8171.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev130378.app204275.Radio8171.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev130378.app204275.Radio8171.PlaylistManager.action.CANCEL";

    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev130378.app204275.Radio8171.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app204275.Radio8171.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev130378.app204275.Radio8171.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app204275.Radio8171.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev130378.app204275.Radio8171.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev130378.app204275.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app204275.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev130378.app204275.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app204275.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app204275.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app204275.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app204275.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app204275.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app204275.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PREFS_NAME = "com.mivorio.dev130378.app204275.Radio8171.PlaylistManager";
    private static final String STATUS_PREF_KEY = "STATUS";

    /**
     * 86,400,000 ms. Used only when a load intent has no max age extra; createLoadIntent always
     * sends 0, which turns the age check off.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = (1000L * 60 * 60 * 24); // 1 day
    /**
     * These fields are written on the worker thread and read by onStartCommand and onDestroy on
     * the main thread, hence volatile.
     */
    private volatile PlaylistStatus status;
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static so the playlist outlives each service instance; it is replaced only after a
     * successful load or expand.
     */
    private static Playlist currentPlaylist;

    public Radio8171_PlaylistManager () {
        super("Radio8171_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Create an intent to load a playlist
     *
     * @param context
     * @param filename
     *            The name of the playlist file to load
     * @return An asynchronous task intent for the PlaylistManager.
     * @see android.content.Intent
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Radio8171_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // No maximum age
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }
    /**
     * Has a playlist expansion request been sent to the playlist manager.
     *
     * @param context
     * @return True if the playlist is expanding or if an expand request is
     *         pending, else false.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }
    /**
     * Has a playlist load request been sent to the playlist manager.
     *
     * @param context
     * @return True if the playlist is loading or if a load request is pending,
     *         else false.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    /**
     * Has a playlist save request been sent to the playlist manager.
     *
     * @param context
     * @return True if the playlist is being saved or if a save request is
     *         pending, else false.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    /**
     * Get the latest playlist status.
     *
     * @param context
     * @return Status value
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREF_KEY)) {
            // The stored string must be a PlaylistStatus name; valueOf throws
            // IllegalArgumentException for any other.
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    /**
     * Get the action prefix to use for playlist manager intents.
     *
     * @return The action prefix.
     * @see android.content.Intent
     */
    public static String getActionPrefix() {
        // Matches the start of the ACTION_ and ACTION_BROADCAST_ constants; the EXTRA_ constants
        // use a different prefix.
        return "com.mivorio.dev130378.app204275.Radio8171.PlaylistManager.";
    }
    /**
     * Set the current playlist.
     *
     * @param playlist
     *            The playlist to set as the current playlist.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }
    /**
     * Save an XML playlist file.
     *
     * @param playlist
     *            The playlist to save to an XML file.
     * @param outputFilename
     *            The name of the XML playlist file to save to.
     */
    private void savePlaylist(final Playlist playlist, final String outputFilename) {
        boolean errorSaving = false;
        // A null playlist or a null or empty filename skips SAVING and goes straight to
        // ERROR_SAVING.
        if (playlist == null || outputFilename == null || "".equals(outputFilename)) {
            errorSaving = true;
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the shared loader field, so onDestroy sees status SAVING and leaves it
            // running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, outputFilename);
                    // Status is stored before the broadcast so receivers that call getStatus
                    // already see SAVED.
                    setStatus(PlaylistStatus.SAVED);
                    final Intent outputIntent = new Intent();
                    outputIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                    outputIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    outputIntent.putExtra(EXTRA_FILENAME, outputFilename);
                    broadcastManager.sendBroadcast(outputIntent);
                } catch (IOException e) {
                    errorSaving = true;
                    e.printStackTrace();
                }
            }
        }
        // If an error occurred saving, broadcast error status.
        if (errorSaving) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // outputFilename may be null here; broadcastError then leaves out the filename extra.
            broadcastError(outputFilename, null);
        }
    }
    /**
     * Set the current status of the playlist manager and save it to the shared
     * preferences file.
     *
     * @param status
     *            Current status value
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(STATUS_PREF_KEY, status.name());
                // commit() writes synchronously, so the new status is readable through getStatus
                // before any broadcast that follows.
                prefsEditor.commit();
            }
        }
    }
    /**
     * Broadcast to indicate an error occurred.
     *
     * @param filename
     *            Name of file being processed [optional]
     * @param playlistId
     *            Id of the applicable playlist [optional]
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent outputIntent = new Intent();
        outputIntent.setAction(ACTION_BROADCAST_ERROR);
        outputIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Current status value
        outputIntent.putExtra(EXTRA_STATUS, status.name());
        // Add filename if applicable
        if (filename != null) {
            outputIntent.putExtra(EXTRA_FILENAME, filename);
        }
        // Add playlist id if applicable
        if (playlistId != null) {
            outputIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(outputIntent);
    }
    /**
     * The current instance of the playlist, should not be referenced directly
     * because it will be replaced.
     *
     * @return An instance of the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast goes through broadcastManager, so it must be set here before any intent
        // is handled.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // Only stop the loader if not saving the playlist
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isParsing())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isLoading() || expander.isExpanding())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null // Will be null if service restarted by system
                && ACTION_CANCEL.equals(intent.getAction())) // Check whether cancel request
        {
            // Runs on the main thread as soon as the intent arrives, ahead of queued work. Nothing
            // here resets cancelled, so later load and expand requests handled by this instance
            // report cancellation.
            cancelled = true;
            // Cancel any load or expander operations
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // The super call below still queues the cancel intent; onHandleIntent ignores it.
            stopSelf();
        }

        // Process other commands by default
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads the playlist with the specified name.
     *
     * @param filename
     *            Name of file to load playlist from
     * @param maxAgeMillis
     *            Maximum age that playlist can be before it is considered stale
     *            and will not be loaded.
     * @return The loaded playlist, or null if it was not loaded
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so load time does not add to the file age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // Check if loader was cancelled or failed
                if (loader.isCancelled() || loader.hasFailed()) {
                    playlist = null;
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // Check if playlist is stale
                else {
                    final long fileAge = now - loader.timestamp;
                    // A negative age, with the timestamp ahead of the clock, also counts as stale.
                    // Example: maxAgeMillis 86,400,000 and a file 90,000,000 ms old gives STALE
                    // and null.
                    if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told before onHandleIntent stores the playlist as
                        // current and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (final FileNotFoundException ioe) {
                setStatus(PlaylistStatus.NOT_FOUND);
                playlist = null;
            }
            catch (final IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                playlist = null;
            }
        }
        return playlist;
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Load a playlist
            if (ACTION_LOAD.equals(action)) {
                // Persisted first so isLoadingOrExpanding is true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents without this extra get a one-day limit.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                } else {
                    // No file name provided
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // If playlist was cancelled, broadcast cancellation and return
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Send notification that a new playlist has loaded
                if (playlist != null) {
                    // Only set the current playlist for loaded playlists
                    if (playlist != null) {
                        final Intent outputIntent = new Intent();
                        outputIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                        outputIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        // Specify the current filename so that the playlist
                        // can
                        // be re-requested later
                        outputIntent.putExtra(EXTRA_FILENAME, filename);
                        outputIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(outputIntent);
                    }
                }
                // Playlist could not be loaded
                else {
                    // EXTRA_STATUS here is NOT_FOUND, STALE or ERROR_LOADING, including when the
                    // loader failed without an exception.
                    final Intent outputIntent = new Intent();
                    outputIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                    outputIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Include status of the playlist load request
                    outputIntent.putExtra(EXTRA_STATUS, status.name());
                    outputIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(outputIntent);
                }
            } // Expand the current playlist
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Taken from currentPlaylist when the request is handled, not when it was sent;
                // the local copy keeps it fixed while expanding.
                final Playlist playlist = currentPlaylist;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // Each ID must name a string array; a missing extra gives 0, for which
                    // getStringArray throws Resources.NotFoundException.
                    final int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int resIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables the save; a null one passes this test, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename) && intent
                            .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist expandedPlaylist = null;
                    // If playlist was cancelled, broadcast cancellation
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                    // Otherwise expand the requested playlist
                    else if (playlist != null) {
                        // Load the files listed in the resources into the
                        // playlist
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before work starts so onStartCommand and
                            // onDestroy can cancel it mid-expansion.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(resIdFiles);
                                final String[] titles = resources.getStringArray(resIdTitles);
                                final String[] descriptions = resources.getStringArray(resIdDescriptions);
                                final String[] trackTypes = resources.getStringArray(resIdTrackTypes);
                                // Copy the playlist settings
                                expander.shuffle = playlist.shuffle;
                                expander.autoPlay = playlist.autoPlay;
                                expander.repeat = playlist.repeat;
                                expander.continuous = playlist.continuous;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions,
                                        trackTypes).toPlaylist();
                            }
                        }
                    }
                    // If playlist was cancelled, broadcast cancellation and
                    // return
                    if (status != PlaylistStatus.CANCELLED_EXPANDING && expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    // Send notification that playlist has been expanded
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Update the audio player with the expanded playlist
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        // Only set the current playlist for non-null playlists
                        if (expandedPlaylist != null) {
                            final Intent outputIntent = new Intent();
                            outputIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            outputIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            // Specify the playlist id so that the playlist can
                            // be
                            // re-requested later
                            outputIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(outputIntent);
                        }
                        // If instructed to save the playlist to an XML file
                        // after
                        // expansion, execute the save
                        if (saveAfterExpanding) {
                            // Runs after the expanded broadcast, so the persisted status moves on
                            // to SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    // Playlist could not be expanded
                    else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                // Invalid playlist provided
                else {
                    // Reached when no playlist has been loaded or set yet; the error carries no
                    // id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } // Save to an XML playlist file
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist does not set SAVING on invalid input, so setting it here means the
                // status still goes from SAVING to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final String outputFilename = intent.getStringExtra(EXTRA_FILENAME);
                // A null currentPlaylist results in ERROR_SAVING.
                savePlaylist(currentPlaylist, outputFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Ignore a cancel request as it has already been processed
                // when onStartCommand() was called
            }
        }
    }
}
