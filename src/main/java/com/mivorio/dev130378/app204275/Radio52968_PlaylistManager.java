/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: LOAD reads a
 * playlist file, EXPAND builds a new playlist from string-array resources, and SAVE writes a
 * playlist to a file. Each step records its progress through setStatus, which keeps the value in a
 * field and in shared preferences, so the static readStatus, isLoading, isSaving and isExpanding
 * helpers can query it from outside the service. Results go out as local broadcasts, and the
 * playlist produced is stored in a static field. EXPAND and SAVE work on whatever that field
 * holds, so a LOAD or earlier EXPAND must come first. CANCEL is handled on the main thread in
 * onStartCommand, which flags the cancel and stops any running loader or expander.
 */
package com.mivorio.dev130378.app204275;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio52968_PlaylistManager extends IntentService {
	// Intent actions
    private static final String ACTION_LOAD =
            "com.mivorio.dev130378.app204275.Radio52968.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.mivorio.dev130378.app204275.Radio52968.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.mivorio.dev130378.app204275.Radio52968.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.mivorio.dev130378.app204275.Radio52968.PlaylistManager.action.CANCEL";
    
    // Intent extras
    private static final String EXTRA_FILENAME =
            "com.mivorio.dev130378.app204275.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
    		"com.mivorio.dev130378.app204275.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
    		"com.mivorio.dev130378.app204275.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
    		"com.mivorio.dev130378.app204275.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
    		"com.mivorio.dev130378.app204275.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
    		"com.mivorio.dev130378.app204275.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
    		"com.mivorio.dev130378.app204275.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Intent extras
    private static final String EXTRA_STATUS =
            "com.mivorio.dev130378.app204275.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev130378.app204275.PlaylistManager.extra.PLAYLIST_ID";
    
	// Broadcast actions
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev130378.app204275.Radio52968.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev130378.app204275.Radio52968.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev130378.app204275.Radio52968.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev130378.app204275.Radio52968.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.mivorio.dev130378.app204275.Radio52968.PlaylistManager.broadcast.ERROR";

    // Shared preferences holding the current status
    private static final String PREFERENCES_NAME =
            "com.mivorio.dev130378.app204275.Radio52968.PlaylistManager";
    
	/**
	 * The prefix is shared by every action and broadcast string here, but not by the extra keys,
	 * which lack the Radio52968 segment.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev130378.app204275.Radio52968.PlaylistManager.";
	}

    /**
     * The name given to super is used for the worker thread that runs onHandleIntent.
     */
    public Radio52968_PlaylistManager() {
        super("Radio52968_PlaylistManager");
    }
    
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 * Nothing resets it, so once set it stays true for the rest of this instance's life.
	 */
	private volatile boolean cancelled = false;
	/**
	 * broadcastError reads this field, so callers set the status before they broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The loader and expander in progress are kept here so onStartCommand and onDestroy can cancel
	 * them from another thread.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set in onCreate because it needs this service as a Context, so all broadcasts stay inside
     * the app process.
     */
    private LocalBroadcastManager broadcastManager = null;
    /**
     * Static so the playlist outlives the service instance, which stops after its queue empties,
     * and so the static accessors can reach it.
     */
    private static Playlist currentPlaylist = null;
    
    /**
     * Creates an intent that makes this service load the playlist from the
     * given file, regardless of its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio52968_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the staleness check in loadPlaylist. A LOAD intent without
        // this extra defaults to one day instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return intent;
    }

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

    	if (preferences != null && preferences.contains("STATUS")) {
    		// Returns UNKNOWN when nothing has been written yet. Enum.valueOf throws if the stored
    		// name is not a PlaylistStatus constant.
    		status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
		
		return status;
	}

    @Override
    public void onCreate() {
    	super.onCreate();
    	
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With the one-day default, a file whose timestamp is 25 hours old is reported as
                // STALE.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist loadedPlaylist = null;
            	
            	// A null or empty filename fails at once with ERROR_LOADING, and the error
            	// broadcast then has no filename extra.
            	if (filename != null && !"".equals(filename)) {
            		loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
            	}
            	else {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            		return;
            	}
            	
            	// Checked after loading, so a cancel that arrives mid-load throws the result away.
            	// Setting CANCELLED_LOADING first makes the error broadcast carry that status.
            	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(filename, null);
            		return;
            	}
            	
            	// The broadcast carries whatever status loadPlaylist left, such as STALE,
            	// NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing loaded.
            	if (loadedPlaylist == null) {
            		Intent broadcast = new Intent();
            		broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            		broadcast.putExtra(EXTRA_STATUS, status.name());
            		broadcast.putExtra(EXTRA_FILENAME, filename);
                	
                	broadcastManager.sendBroadcast(broadcast);
            	}
            	else if (loadedPlaylist != null) {
            		Intent broadcast = new Intent();
            		broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                	
                	// Stored before the broadcast so receivers calling getCurrentPlaylist already
                	// get the new playlist.
                	setCurrentPlaylist(loadedPlaylist);
            		broadcast.putExtra(EXTRA_FILENAME, filename);
            		broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                	
                	broadcastManager.sendBroadcast(broadcast);
            	}
            }
            else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist loadedPlaylist = getCurrentPlaylist();
            	String playlistId = null;
            	String filename = null;
            	boolean saveAfterExpanding = false;
            	Playlist expandedPlaylist = null;
            	
            	if (loadedPlaylist != null) {
                	playlistId = loadedPlaylist.id;
                	
                	// Each id defaults to 0 and is passed to getStringArray, so all four extras
                	// must be supplied.
                	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            		filename = intent.getStringExtra(EXTRA_FILENAME);
                	// A null filename passes this test, so the flag alone decides. savePlaylist
                	// then rejects the null name and reports ERROR_SAVING.
                	saveAfterExpanding = !"".equals(filename) 
                			&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                	
                	// This check runs before the expansion starts. A cancel that arrives during
                	// the expansion is caught further down through expander.isCancelled().
                	if (cancelled) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, loadedPlaylist.id);
                		return;
                	}
                	else if (loadedPlaylist != null) {
                    	Resources resources = getResources();
                    	
                    	if (resources != null) {
                        	// Assigned to the field so onStartCommand and onDestroy can cancel
                        	// this expansion while addTracks is running.
                        	expander = new Playlist.PlaylistExpander(
                        			loadedPlaylist.id, loadedPlaylist.title);
                        	
                        	if (expander != null) {
                        		// The expanded playlist keeps the loaded playlist's shuffle,
                        		// autoPlay, repeat and continuous settings.
                        		expander.shuffle = loadedPlaylist.shuffle;
                        		expander.autoPlay = loadedPlaylist.autoPlay;
                        		expander.repeat = loadedPlaylist.repeat;
                        		expander.continuous = loadedPlaylist.continuous;
                        		expandedPlaylist = expander.
                        				addTracks(
                        						resources.getStringArray(filesResId), 
                        						resources.getStringArray(titlesResId),
                        						resources.getStringArray(descriptionsResId),
                        						resources.getStringArray(trackTypesResId))
                        						.toPlaylist();
                        	}
                    	}
                	}
            	}
            	else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}
            	
            	// A cancel during addTracks or toPlaylist throws away the expanded playlist, even
            	// if one was built.
            	if (expander != null && expander.isCancelled()) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, playlistId);
            		return;
            	}
            	
            	if (expandedPlaylist != null) {
            		setStatus(PlaylistStatus.EXPANDED);
            		
            		// AudioService is told about the expansion before the broadcast goes out and
            		// before the current playlist is replaced.
            		AudioService.onPlaylistExpanded(expandedPlaylist);
            		
            		if (expandedPlaylist != null) {
                		Intent broadcast = new Intent();
                		broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    	
                    	setCurrentPlaylist(expandedPlaylist);
                		broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    	
                    	broadcastManager.sendBroadcast(broadcast);
                	}
                	
                	// savePlaylist sets its own statuses, so after a save the final status is
                	// SAVED or ERROR_SAVING rather than EXPANDED.
                	if (saveAfterExpanding) {
                		savePlaylist(expandedPlaylist, filename);
                	}
            	}
            	else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, playlistId);
            	}
            }
            else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	Playlist loadedPlaylist = getCurrentPlaylist();
            	
        		// A null current playlist or a missing filename ends in ERROR_SAVING inside
        		// savePlaylist.
        		savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
            	// Cancellation is handled in onStartCommand
        	}
    	}
    }

	/**
	 * Wraps the playlist in a new loader to write it. Because that loader replaces the loader
	 * field, onDestroy checks for SAVING so it does not cancel a save.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = false;
		boolean saved = false;
    	
    	if (playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
        	loader = new Playlist.PlaylistLoader(playlist);
        	
        	if (loader != null) {
        		try {
    				loader.save(this, filename);
                	saved = true;
					setStatus(PlaylistStatus.SAVED);
			    	Intent broadcast = new Intent();
			    	broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			    	broadcast.putExtra(EXTRA_FILENAME, filename);
			    	
				    broadcastManager.sendBroadcast(broadcast);
				} 
    			catch (IOException e) {
    				e.printStackTrace();
    				error = true;
				}
        	}
    	}
    	else {
    		error = true;
    	}
    	
    	// Set before broadcastError, because the error broadcast reads the status field.
    	if (error && !saved) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	}
	}

    private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
    	SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    	
    	if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", playlistStatus.name());
				// commit writes synchronously, so readStatus in another component sees the value
				// as soon as this returns. This method runs on the worker thread.
				editor.commit();
			}
		}
	}

	/**
	 * Null arguments are left out of the extras rather than put in as null values.
	 */
	private void broadcastError(String filename, String playlistId) {
    	Intent broadcast = new Intent();
    	broadcast.setAction(BROADCAST_ERROR);
    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcast.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) {
        	broadcast.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null) {
        	broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
    	
    	broadcastManager.sendBroadcast(broadcast);
    }

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio52968_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	
            	if (loader != null) {
            		// The loader is cancelled by setting its state directly, and the expander
            		// through its cancel method.
            		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	if (expander != null) {
            		expander.cancel();
            	}
            	
            	// Kill service
        		stopSelf();
            }
    	}
    	
    	// The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
    	return super.onStartCommand(intent, flags, startId);
    }

	/**
	 * Returns null when the file is stale, missing or unreadable, or when the loader ends up
	 * cancelled or failed. A cancel leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		PlaylistStatus stat;
		Playlist loadedPlaylist = null;
    	loader = new Playlist.PlaylistLoader();

    	if (loader != null) {
    		try {
				// The current time is read before loading, so the file's age is measured from the
				// start of the load.
				long now = System.currentTimeMillis();
	        	loader.load(this, filename);
	        	
	        	if (!(loader.isCancelled() || loader.hasFailed())) {
	            	long age = now - loader.timestamp;
	            	
	            	// A negative age means the timestamp is in the future. For example, with
	            	// maxAgeMillis 86400000 and a timestamp 90000000 ms before now, the age is
	            	// over the limit, so the result is STALE and null is returned.
	            	if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
	            		setStatus(PlaylistStatus.STALE);
	            		return null;
	            	}
		        	loadedPlaylist = loader.getPlaylist(this);
		            setStatus(PlaylistStatus.FRESH);
		            // AudioService is told here, before onHandleIntent sends the loaded broadcast.
		            AudioService.onPlaylistLoaded(loadedPlaylist);
	        	}
	        	else if (loader.hasFailed()) {
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        	}
	        	return loadedPlaylist;
			} 
    		catch (FileNotFoundException e) {
        		stat = PlaylistStatus.NOT_FOUND;
			}
    		catch (IOException e) {
        		e.printStackTrace();
				stat = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(stat);
		}
		
		return loadedPlaylist;
	}

	/**
	 * Counts EXPANDING as loading. The value comes from preferences, so it is the last status
	 * written, even by an earlier service instance.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus stat = readStatus(context);
		return stat == PlaylistStatus.LOADING
				|| stat == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus stat = readStatus(context);
		// EXPANDING counts here as well as in isLoading, because an expansion may end in a save.
		return stat == PlaylistStatus.SAVING
				|| stat == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onDestroy() {
    	// While the status is SAVING the loader is left alone, so only a load or parse in progress
    	// is cancelled.
    	if (status != PlaylistStatus.SAVING && loader != null 
    			&& (loader.isLoading() || loader.isParsing())) {
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if (expander != null && (expander.isExpanding() || expander.isLoading())) {
    		expander.cancel();
    	}
    	
		super.onDestroy();
	}
}
