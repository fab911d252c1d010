/*
 * Runs playlist work one intent at a time on the IntentService worker thread. A LOAD intent reads
 * a stored playlist file, an EXPAND intent builds a new playlist from the current one plus tracks
 * taken from string-array resources, and a SAVE intent writes the current playlist to a file. Each
 * step records its progress through setStatus, which keeps the status both in a field and in
 * private SharedPreferences, so the static getStatus, isLoading and related checks can read it
 * from any context. Results go out as local broadcasts carrying the file name, playlist id or
 * status. A loaded or expanded playlist becomes the static current playlist used by later EXPAND
 * and SAVE intents.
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

public class Radio8167_PlaylistManager extends IntentService {

	/**
	 * loader, expander and cancelled are written on the worker thread in onHandleIntent and read
	 * by onStartCommand and onDestroy on the main thread, which is why they and status are
	 * volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	/**
	 * Static so the playlist outlives each service instance: the IntentService stops itself once
	 * its queue is empty, and a later EXPAND or SAVE reads the playlist left here by LOAD or an
	 * earlier EXPAND.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * In-memory copy of the last status set by setStatus; broadcastError and the not-loaded
	 * broadcast report this field, while the static callers read the persisted copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;
	
	public Radio8167_PlaylistManager() {
		super("Radio8167_PlaylistManager");
		
	}
	
	/**
	 * Sets a max age of 0, which loadPlaylist treats as no limit, so a stored playlist of any age
	 * is accepted; intents without this extra get the one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String bamFilename) {
        Intent intent = new Intent(LOAD_ACTION, null, context, Radio8167_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, bamFilename);
        intent.putExtra(EXTRA_MAX_AGE_MS, (long)0);
        return intent;
    }

    // Returns null when the stored playlist is older than maxAgeMillis (if positive) or could not be read
    private Playlist loadPlaylist(String bamFilename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
        	try {
        		// now is taken before the read, so the age is measured from when loading started;
        		// a file timestamp later than now gives a negative age, which counts as stale
        		// whenever a limit applies.
        		long now = System.currentTimeMillis();
                loader.load(this, bamFilename);
	    		// A cancelled read returns null without setting a status, so the status stays
	    		// LOADING as set by the caller. A failed read sets ERROR_LOADING.
	    		if (loader.isCancelled() || loader.hasFailed()) {
	    			if (loader.hasFailed()) {
	    				setStatus(PlaylistStatus.ERROR_LOADING);
	    			}
                    return playlist;
	    		}
	    		else {
		    		long age = now - loader.timestamp;
	    			// Example: with maxAgeMillis 86400000 and a file saved 90000000 ms ago, age
	    			// exceeds the limit and STALE is set; with maxAgeMillis 0 the whole check is
	    			// skipped.
	    			if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
	    			}
	    			else {
                    	playlist = loader.getPlaylist(this);
	    			}
	    		}
        	}
        	catch (FileNotFoundException e) {
        		setStatus(PlaylistStatus.NOT_FOUND);
                return playlist;
        	}
        	catch (IOException e) {
        		e.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
        	}

            // FRESH is reached only after a successful read; AudioService is told of the playlist
            // before onHandleIntent stores it as current and broadcasts it.
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        }
        return playlist;
	}
	
	/**
	 * Reads the status persisted by setStatus, so it reflects whichever service instance last
	 * wrote it, and UNKNOWN when nothing has been written; valueOf throws IllegalArgumentException
	 * if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sh = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sh != null && sh.contains(PREFS_STATUS)) {
			status = PlaylistStatus.valueOf(sh.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getActionPrefix() {
	    return "com.mivorio.dev130378.app204275.Radio8167.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
	    loadedPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
	    return loadedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so during an expansion both
	 * checks return true.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus st = getStatus(context);
		return st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus st = getStatus(context);
		return st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING;
	}

	public final static String EXTRA_FILENAME = "com.mivorio.dev130378.app204275.PlaylistManager.extra.FILENAME";
	public final static String EXTRA_MAX_AGE_MS = "com.mivorio.dev130378.app204275.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app204275.PlaylistManager.extra.PLAYLIST_ID";
	public final static String EXTRA_STATUS = "com.mivorio.dev130378.app204275.PlaylistManager.extra.STATUS";

	/**
	 * Preferences file holding the status under the key PREFS_STATUS, shared by setStatus and
	 * getStatus.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev130378.app204275.Radio8167.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	
	/**
	 * Extras of an EXPAND intent: resource ids of the four string arrays whose entries become the
	 * new tracks, and a flag asking for a save to EXTRA_FILENAME afterwards.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app204275.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app204275.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app204275.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app204275.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app204275.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String LOAD_ACTION = "com.mivorio.dev130378.app204275.Radio8167.PlaylistManager.action.LOAD";
	private static final String EXPAND_ACTION = "com.mivorio.dev130378.app204275.Radio8167.PlaylistManager.action.EXPAND";
	private static final String SAVE_ACTION = "com.mivorio.dev130378.app204275.Radio8167.PlaylistManager.action.SAVE";
	private static final String CANCEL_ACTION = "com.mivorio.dev130378.app204275.Radio8167.PlaylistManager.action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev130378.app204275.Radio8167.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app204275.Radio8167.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app204275.Radio8167.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev130378.app204275.Radio8167.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev130378.app204275.Radio8167.PlaylistManager.broadcast.ERROR";

	/**
	 * Status ends at SAVED with BROADCAST_PLAYLIST_SAVED, or at ERROR_SAVING with an error
	 * broadcast when the playlist or file name is missing or the write throws.
	 */
	private void savePlaylist(Playlist playlist, String bamFilename) {
		if (playlist == null || bamFilename == null || "".equals(bamFilename)) {
	        setStatus(PlaylistStatus.ERROR_SAVING);
	        broadcastError(bamFilename, null);
			return;
		}
	    setStatus(PlaylistStatus.SAVING);
		// Replaces the shared loader so onStartCommand and onDestroy see the saving loader;
		// onDestroy leaves it alone while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, bamFilename);
				setStatus(PlaylistStatus.SAVED);
			    Intent broadcastIntent = new Intent();
			    broadcastIntent.setAction(this.BROADCAST_PLAYLIST_SAVED);
			    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    broadcastIntent.putExtra(this.EXTRA_FILENAME, bamFilename);
			    this.broadcastManager.sendBroadcast(broadcastIntent);
			} 
			catch (IOException e) {
				e.printStackTrace();
		        setStatus(PlaylistStatus.ERROR_SAVING);
		        broadcastError(bamFilename, null);
				return;
			}
		}
	}
	
	
	/**
	 * The field is set first because broadcastError reads it; commit writes synchronously, so a
	 * getStatus call made right afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sh = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sh != null) {
			SharedPreferences.Editor edit = sh.edit();
			if (edit != null) {
				edit.putString(PREFS_STATUS, status.name());
				edit.commit();
			}
		}

	}

	/**
	 * Reports the status field, so setStatus must be called before this; the file name and
	 * playlist id extras are added only when non-null.
	 */
	private void broadcastError(String bamFilename, String playlistId) {
	    Intent broadcastIntent = new Intent();
	    broadcastIntent.setAction(this.BROADCAST_PLAYLIST_ERROR);
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	    if (bamFilename != null) {
		    broadcastIntent.putExtra(EXTRA_FILENAME, bamFilename);
	    }
	    if (playlistId != null) {
	    	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    }
	    this.broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();

	    // Every broadcast path uses this manager, and onCreate runs before any intent is
	    // delivered.
	    this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// When the service is destroyed mid-load, an active loader is marked CANCELLED, but one in
		// use for a save is left to finish; an active expander is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isLoading() || loader.isParsing()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;	
			}
		}
		if (expander != null && (expander.isLoading() || expander.isExpanding())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread; each branch first sets an in-progress status, then reports its
	 * outcome by broadcast and a final status.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
	    Playlist playlist = null;
	    Playlist originalPlaylist = null;

	    if (intent != null) {
	    	String action = intent.getAction();
	    	if (LOAD_ACTION.equals(action)) {
	    	    // LOADING is set before the file name is checked, so even an empty-name request
	    	    // passes through LOADING before ERROR_LOADING.
	    	    setStatus(PlaylistStatus.LOADING);
	    	    final String bamFileName = intent.getStringExtra(EXTRA_FILENAME);
	    	    // defaults to one day
	    		long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MS, 86400000L);
	    	    if (bamFileName == null || "".equals(bamFileName)) {
	    	        setStatus(PlaylistStatus.ERROR_LOADING);
	    	        broadcastError(bamFileName, null);
	    	        return;
	    	    }
	    	    
	    	    playlist = loadPlaylist(bamFileName, maxAgeMillis);
	    	    // A cancel through onStartCommand only marks flags and state, so it is checked
	    	    // after the read; a cancelled read left the status at LOADING, and that becomes
	    	    // CANCELLED_LOADING here.
	    	    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
	    	        setStatus(PlaylistStatus.CANCELLED_LOADING);
		    		broadcastError(bamFileName, null);
	    	        return;
	    	    }
	    		if (playlist != null) {
	    	        if (playlist != null) {
			    	    Intent broadcastIntent = new Intent();
			    	    broadcastIntent.setAction(this.BROADCAST_PLAYLIST_LOADED);
			    	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	
			    	    // Made current so later EXPAND and SAVE intents work on this playlist.
			    	    loadedPlaylist = playlist;
			    	    
			    	    broadcastIntent.putExtra(EXTRA_FILENAME, bamFileName);
			    	    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			    	    broadcastManager.sendBroadcast(broadcastIntent);
	    	        }
			    	return;
	    		}
				// The status here is STALE, NOT_FOUND or ERROR_LOADING.
				Intent broadcastIntent = new Intent();
	    	    broadcastIntent.setAction(this.BROADCAST_PLAYLIST_NOT_LOADED);
	    	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    	    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	    	    broadcastIntent.putExtra(EXTRA_FILENAME, bamFileName);
	    	    this.broadcastManager.sendBroadcast(broadcastIntent);
	    		return;
	    	}
	    	else if (EXPAND_ACTION.equals(action)) {
	    	    setStatus(PlaylistStatus.EXPANDING);

	    	    // Expansion needs a playlist already made current by LOAD or an earlier EXPAND;
	    	    // without one the status becomes ERROR_EXPANDING.
	    	    originalPlaylist = loadedPlaylist;
	    		if (originalPlaylist == null) {
	    	        setStatus(PlaylistStatus.ERROR_EXPANDING);
	    	        broadcastError(null, null);
	    			return;
	    		}
	    		String playlistId = originalPlaylist.id;
	    	    // Each extra should hold a string-array resource id; an absent extra reads as 0.
	    	    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        	    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        	    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        	    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        	    final String saveToBamFilePath = intent.getStringExtra(EXTRA_FILENAME);
        	    // A save follows only when the flag is true and the path is not the empty string;
        	    // a null path passes this test and is then rejected in savePlaylist with
        	    // ERROR_SAVING.
        	    boolean shouldSaveAfter = !"".equals(saveToBamFilePath) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        	    final Playlist originalPlaylistCopy = originalPlaylist;
        	    
        	    // A cancel that arrived before expansion starts ends the intent here with
        	    // CANCELLED_EXPANDING.
        	    if (cancelled) {
        	        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    	        broadcastError(null, originalPlaylist.id);
	    	        return;
	    	    }
	    		else if (originalPlaylistCopy != null) {
	    			Resources resources = getResources();
	    			if (resources != null) {
	    				// The expander starts from the original playlist's id and title and copies
	    				// its author, description, link and image, so the new playlist keeps the
	    				// original's identity while adding the tracks built from the four arrays.
	    				expander = new Playlist.PlaylistExpander(originalPlaylistCopy.id, originalPlaylistCopy.title);
	        			if (expander != null) {
	        				String [] files = resources.getStringArray(filesResId);
	        				String [] titles = resources.getStringArray(titlesResId);
	        				String [] descriptions = resources.getStringArray(descriptionsResId);
	        				String [] trackTypesStr = resources.getStringArray(trackTypesResId);
	                	    expander.author = originalPlaylistCopy.author;
	                	    expander.description = originalPlaylistCopy.description;
	                	    expander.link = originalPlaylistCopy.link;
	                	    expander.imageUrl = originalPlaylistCopy.imageUrl;

	                	    playlist = expander.addTracks(files, titles, descriptions, trackTypesStr).toPlaylist();
	        			}
	    			}
	    		}
	    		
			    // Checked before the result, so a cancelled expansion reports CANCELLED_EXPANDING
			    // rather than ERROR_EXPANDING.
			    if (expander != null && expander.isCancelled()) {
	    	        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    		broadcastError(null, playlistId);
	    	        return;
		    	}
			    
	    		if (playlist != null) {
	    	        setStatus(PlaylistStatus.EXPANDED);

	    			// AudioService gets the expanded playlist, before it is made current here.
	    			AudioService.onPlaylistExpanded(playlist);
	    	        if (playlist != null) {
			    	    Intent broadcastIntent = new Intent();
			    	    broadcastIntent.setAction(this.BROADCAST_PLAYLIST_EXPANDED);
			    	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    	    
	    	        	// The expanded playlist replaces the original as current, so a further
	    	        	// EXPAND builds on it.
	    	        	loadedPlaylist = playlist;
	    	        	
			    	    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			    	    broadcastManager.sendBroadcast(broadcastIntent);
	    	        }
	                // The save runs on the same worker thread before this intent ends, moving the
	                // status from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
	                if (shouldSaveAfter) {
	                	savePlaylist(playlist, saveToBamFilePath);
	                }
	                return;
	    		}
    	        setStatus(PlaylistStatus.ERROR_EXPANDING);
    	        broadcastError(null, playlistId);
	    	    return;
	    	}
	    	else if (SAVE_ACTION.equals(action)) {
			    final String bamFileName = intent.getStringExtra(EXTRA_FILENAME);
			    setStatus(PlaylistStatus.SAVING);
			    
			    // Saves whatever playlist is current; if none has been loaded, savePlaylist sets
			    // ERROR_SAVING.
			    playlist = loadedPlaylist;
			    savePlaylist(playlist, bamFileName);
	    		return;
	    	}
	    	else if (CANCEL_ACTION.equals(action)) {
	    		// cancelling is handled in onStartCommand
	    	}
	    }
	}

	/**
	 * Runs on the main thread when an intent is delivered, before it is queued for onHandleIntent,
	 * so a CANCEL reaches a load or expansion already running on the worker thread; stopSelf then
	 * ends the service, and onDestroy cancels whatever is still active.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;	
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
