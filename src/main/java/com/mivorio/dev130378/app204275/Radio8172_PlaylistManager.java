/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. LOAD reads a playlist file, rejects
 * it if it is older than the requested age, and keeps the result in the static loadedPlaylist.
 * EXPAND builds a fuller playlist from that stored playlist plus four string-array resources, and
 * can then save it; SAVE writes the stored playlist to a file. Every step records its
 * PlaylistStatus both in the status field and in SharedPreferences, so other components can poll
 * it through readStatus. CANCEL is acted on in onStartCommand, on the main thread, so it can flag
 * and stop a loader or expander that is still running.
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

public class Radio8172_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
     * onHandleIntent creates and uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Shared across the process: EXPAND reads it as its source and SAVE writes it, and it is
     * replaced after a successful load or expand or through setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public static String getActionPrefix() {
        return "com.mivorio.dev130378.app204275.Radio8172.PlaylistManager.";
    }

    /**
     * Set only by onStartCommand when a CANCEL intent arrives; LOAD checks it after loading and
     * EXPAND checks it before expanding.
     */
    private volatile boolean cancelled;

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Intent buildLoadIntent(Context callerContext, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, callerContext,
                Radio8172_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 turns off the staleness check in loadPlaylist, which applies only to
        // limits above zero; a LOAD intent without this extra falls back to one day (86400000 ms).
        intent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus stat = readStatus(context);
        return (stat == PlaylistStatus.LOADING) || (stat == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus stat = readStatus(context);
        return (stat == PlaylistStatus.SAVING) || (stat == PlaylistStatus.EXPANDING);
    }

    /**
     * Reads the persisted value rather than the field, so callers need only a context and not the
     * service instance; returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // This preference file name and the "STATUS" key must match the ones used in setStatus.
        SharedPreferences sp = context.getSharedPreferences("com.mivorio.dev130378.app204275.Radio8172.PlaylistManager", MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS"))
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        String action = intent.getAction();

        if ((getActionPrefix() + "action.LOAD").equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.FILENAME");
            long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

            // A null or empty filename fails at once with ERROR_LOADING and never creates a
            // loader.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

            // Cancellation is checked only after the load returns, so a cancelled run reports
            // CANCELLED_LOADING even if a playlist was produced; the expander checked here may be
            // left over from an earlier EXPAND.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist != null) {
                if (playlist != null) {
                    Intent bintent = new Intent();
                    bintent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    bintent.addCategory(Intent.CATEGORY_DEFAULT);

                    loadedPlaylist = playlist;

                    bintent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.FILENAME", filename);
                    bintent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                    broadcastManager.sendBroadcast(bintent);
                }
            } else {
                // There is some error...
                Intent bintent = new Intent();
                // Reached when loadPlaylist returned null without cancellation; the status it set
                // (NOT_FOUND, STALE or ERROR_LOADING) is sent so receivers can tell the causes
                // apart.
                bintent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                bintent.addCategory(Intent.CATEGORY_DEFAULT);

                bintent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.STATUS", status.name());
                bintent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.FILENAME", filename);

                broadcastManager.sendBroadcast(bintent);
            }
        } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = null;

            // A local copy, so that every later check in this branch uses the same playlist even
            // if the static field changes.
            Playlist presetList = loadedPlaylist;

            if (presetList == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String playlistId = presetList.id;

            // A missing extra yields 0, which is not a valid resource id for getStringArray, so
            // senders must supply all four array ids.
            int filesResId = intent.getIntExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

            String filename = intent.getStringExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.FILENAME");
            // Saving needs SAVE_AFTER_EXPANDING set and a non-empty filename; a null filename
            // still passes this test, but savePlaylist then rejects it with ERROR_SAVING.
            boolean saveAfter = !("".equals(filename)) &&
                    intent.getBooleanExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            // Checked before any resources are read, so a cancel that arrived earlier skips the
            // expansion entirely.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, presetList.id);
                return;
            } else if (presetList != null) {
                Resources resources = getResources();

                if (resources != null) {
                    // Kept in the field so that onStartCommand and onDestroy can cancel the
                    // expansion while it runs.
                    expander = new Playlist.PlaylistExpander(presetList.id, presetList.title);

                    if (expander != null) {
                        String[] streamUrls = resources.getStringArray(filesResId);
                        String[] trackTitles = resources.getStringArray(titlesResId);
                        String[] trackDescriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        Playlist.PlaylistExpander builder = expander;
                        // Metadata is copied from the loaded playlist, while the tracks come only
                        // from the four resource arrays.
                        builder.author = presetList.author;
                        builder.imageUrl = presetList.imageUrl;
                        builder.description = presetList.description;
                        builder.link = presetList.link;
                        playlist = builder.addTracks(streamUrls, trackTitles, trackDescriptions, trackTypes).toPlaylist();
                    }
                }
            }

            // Only the expander's own cancel state is checked here; a flag set after the check on
            // the cancelled field does not stop a completed expansion.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService is told about the new playlist before the broadcast goes out.
                AudioService.onPlaylistExpanded(playlist);

                if (playlist != null) {
                    Intent bintent = new Intent();
                    bintent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    bintent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Replacing the stored playlist means a later SAVE writes the expanded
                    // version.
                    loadedPlaylist = playlist;

                    bintent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                    broadcastManager.sendBroadcast(bintent);
                }

                if (saveAfter) {
                    // Runs after EXPANDED is recorded and broadcast, so the status then moves on
                    // to SAVING and then to SAVED or ERROR_SAVING.
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Writes whatever loadedPlaylist holds when this intent is handled; a null playlist or
            // a missing filename ends in ERROR_SAVING.
            savePlaylist(loadedPlaylist, intent.getStringExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.FILENAME"));
        } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
            // Nothing...
        }
    }

    /**
     * Called on the main thread before the intent is queued, which lets CANCEL act on work in
     * progress; the CANCEL intent is still passed on and later reaches onHandleIntent, where it
     * does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                // The loader is cancelled by setting its state directly, unlike the expander,
                // which is cancelled through its cancel method.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader created for saving is left alone while the status is SAVING, so destroying the
        // service does not cancel a save; only an active load or parse is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isParsing())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isLoading() || expander.isExpanding())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Returns null on cancellation, failure, staleness, a missing file or an I/O error, and sets a
     * status for each case except cancellation, which leaves it at LOADING for the caller to
     * replace.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader == null)
            return null;

        try {
            // The age is measured from the start of the load. Example: a timestamp 1000 ms before
            // startTime gives an age of 1000, which passes a limit of 86400000; a timestamp after
            // startTime gives a negative age and is treated as STALE.
            long startTime = System.currentTimeMillis();

            loader.load(this, filename);

            if (loader.isCancelled()) {
                return null;
            } else if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }

            long loadedAgeMilliSec = startTime - loader.timestamp;

            if (maxAgeMilliSecs > 0 && (loadedAgeMilliSec < 0 || loadedAgeMilliSec > maxAgeMilliSecs)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            playlist = loader.getPlaylist(this);

            // FRESH is recorded before AudioService is told about the playlist.
            setStatus(PlaylistStatus.FRESH);

            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();

            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Replaces the loader field with one that wraps the playlist, so onDestroy sees it and can
     * skip cancelling while the status is SAVING; it broadcasts PLAYLIST_SAVED on success and an
     * error otherwise.
     */
    private void savePlaylist(Playlist currentPlaylist, String filename) {
        if (currentPlaylist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(currentPlaylist);

        if (loader == null)
            return;

        try {
            loader.save(this, filename);

            setStatus(PlaylistStatus.SAVED);

            Intent bintent = new Intent();
            bintent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            bintent.addCategory(Intent.CATEGORY_DEFAULT);

            bintent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.FILENAME", filename);

            broadcastManager.sendBroadcast(bintent);
        } catch (IOException ioe) {
            ioe.printStackTrace();

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously, so a readStatus call elsewhere sees the new value once this
     * returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences sp = getSharedPreferences("com.mivorio.dev130378.app204275.Radio8172.PlaylistManager", MODE_PRIVATE);

        if (sp != null) {
            SharedPreferences.Editor e = sp.edit();

            if (e != null) {
                e.putString("STATUS", newStatus.name());
                e.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers know which step failed; filename and playlist
     * id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent bintent = new Intent();
        bintent.setAction(getActionPrefix() + "broadcast.ERROR");
        bintent.addCategory(Intent.CATEGORY_DEFAULT);

        bintent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.STATUS", status.name());

        if (filename != null)
            bintent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.FILENAME", filename);

        if (playlistId != null)
            bintent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        broadcastManager.sendBroadcast(bintent);
    }

    /**
     * The name given to super names the IntentService worker thread.
     */
    public Radio8172_PlaylistManager() {
        super("Radio8172_PlaylistManager");
    }
}
