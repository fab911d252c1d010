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
 * An {@link IntentService} subclass for managing loading, expanding and saving playlists.
 */
public class Radio52967_PlaylistManager extends IntentService
{
	// Extra information for broadcast and commands.
	private static final String ACTION_PREFIX = "com.mivorio.dev130378.app204275.Radio52967.PlaylistManager";
	private static final String EXTRA_FILENAME = "com.mivorio.dev130378.app204275.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app204275.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app204275.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app204275.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app204275.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app204275.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app204275.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app204275.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev130378.app204275.PlaylistManager.extra.STATUS";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
	
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + ".broadcast";
	private static final String PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
	private static final String ERROR = BROADCAST_PREFIX + ".ERROR";
	
	// Preferences.
	private static final String PREFS_NAME = ACTION_PREFIX;
	private static final String PREF_STATUS = "STATUS";
	
	// Service state.
	private static Playlist currentPlaylist = null;
	/**
	 * These fields are written on the main thread by onStartCommand and onDestroy, and read on the
	 * worker thread by onHandleIntent. Marking them volatile makes a cancel visible to the running
	 * job.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
  
    /**
     * Creates a loading intent for the given filename, with no maximum age.
     *
     * @param context the context.
     * @param filename the name of the file to load.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
    	// A zero maximum age means no age limit, because loadPlaylist treats any value of 0 or
    	// less as "accept whatever age".
    	Intent intent = new Intent(ACTION_LOAD, null, context, Radio52967_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return(intent);
    }

    /**
     *Returns whether the service is currently expanding.
     *
     * @param context the context.
     * @return true if currently expanding, false otherwise.
     */
    static boolean isExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = readStatus(context);
    	return(status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Returns whether the service is currently loading or expanding.
     *
     * @param context the context.
     * @return true if currently loading or expanding, false otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = readStatus(context);
    	return((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    
    /**
     * Returns whether the service is currently saving or expanding.
     *
     * @param context the context.
     * @return true if currently saving or expanding, false otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = readStatus(context);
    	return((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
    
    /**
     * Reads the current status from application preferences.
     * @param contextWrapper the context.
     * @return the current status.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// Get last status from shared preferences.
		SharedPreferences settings;
		settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(settings != null)
			if(settings.contains(PREF_STATUS))
				status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));

		return(status);
    }
    
    /**
     * Returns the current playlist.
     * @return The current playlist, or null if there is none.
     */
    static Playlist getCurrentPlaylist()
    {
    	return(currentPlaylist);
    }

    /**
     * Sets the current playlist.
     * @param playlist The newly current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
    	currentPlaylist = playlist;
    }

    /**
     * Returns the action prefix.
     * @return The action prefix.
     */
    static public String getActionPrefix()
    {
    	// The trailing dot lets callers build names from this prefix. For example,
    	// getActionPrefix() + "broadcast.ERROR" equals ERROR.
    	return(ACTION_PREFIX + ".");
    }

    /**
     * Creates an instance of the class.
     */
    public Radio52967_PlaylistManager()
    {
        super("Radio52967_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

    	// Create the broadcast manager.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
		// If the playlist is loading, tell it to stop.
    	if(status != PlaylistStatus.SAVING)		// If it's saving we let it complete.
	    	if(playlistLoader != null)
	    		if(playlistLoader.isLoading() || playlistLoader.isParsing())
	    			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    	
		// If expanding then cancel it.
		if(playlistExpander != null)
			if(playlistExpander.isLoading() || playlistExpander.isExpanding())
		    	playlistExpander.cancel();
	    	
    	super.onDestroy();
    }

    private void setStatus(PlaylistStatus status)
    {
    	// Save the new status.
    	this.status = status;
    	
		// Save in preferences so other code can read.
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null)
			{
				editor.putString(PREF_STATUS, status.name());
		    	// commit writes synchronously, so readStatus in other components sees the new
		    	// value as soon as this returns.
		    	editor.commit();
			}
		}
    }
    
    private void savePlaylist(Playlist playlist, String filename)
    {
    	boolean okay = false;
    	if(playlist != null)
    	{
    		if((filename != null) && (!"".equals(filename)))
    		{
    	    	// SAVING is stored before the save starts, so isSavingOrExpanding reports true for
    	    	// the whole write.
    	    	setStatus(PlaylistStatus.SAVING);
    			playlistLoader = new Playlist.PlaylistLoader(playlist);
    			if(playlistLoader != null)
    				try 
    				{
    					playlistLoader.save(this, filename);
    					setStatus(PlaylistStatus.SAVED);
    					okay = true;

    			    	// Broadcast a message saying we saved it.
    			        Intent intentToBroadcast = new Intent();
    			        intentToBroadcast.setAction(PLAYLIST_SAVED);
    			        intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
    			        intentToBroadcast.putExtra(EXTRA_FILENAME, filename);
    			        broadcastManager.sendBroadcast(intentToBroadcast);
    				} 
    				catch (IOException e) 
    				{
    					e.printStackTrace();
    				}
    		}
    	}
    	// A null playlist, a null or empty filename and an IOException all end here with
    	// ERROR_SAVING.
    	if(!okay)
    	{
	    	setStatus(PlaylistStatus.ERROR_SAVING);
	    	broadcastError(filename, null);
    	}
    }

    private void broadcastError(String filename, String playlistId)
    {
    	// Broadcast a message that an error occurred.
        Intent intentToBroadcast = new Intent();
        intentToBroadcast.setAction(ERROR);
        intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // This reads the status field, so every caller must call setStatus before broadcastError
        // or the broadcast carries the previous status.
        intentToBroadcast.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
	        intentToBroadcast.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null)
	        intentToBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intentToBroadcast);
    }

    // Load the given playlist.
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
    {
		Playlist playlist = null;
		
    	PlaylistStatus status;
    	playlistLoader = new Playlist.PlaylistLoader();
		if(playlistLoader != null)
		{
			try
			{
				// The time is taken before loading, so a slow load does not count against the age
				// limit.
				long timeNow = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// On cancel or stop the status is not changed here and stays LOADING.
				// onHandleIntent then detects the cancel and sets CANCELLED_LOADING.
				if((playlistLoader.isCancelled()) || (playlistLoader.hasFailed()))
		    	{
					// Was cancelled or stopped; the status is left as it is. A failure sets ERROR_LOADING.
					if(!playlistLoader.isCancelled())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return(playlist);
		    	}
	    		else
	    		{
	    			// Example: with the default maximum age of 86,400,000 ms (24 hours), a file
	    			// modified 2 hours ago gives 7,200,000, which is FRESH. A file modified 25
	    			// hours ago gives 90,000,000, which is STALE. A negative difference
	    			// (lastModified later than now) is also STALE, unless the age limit is 0 or
	    			// less.
	    			long timeDifference = timeNow - playlistLoader.timestamp;
	    			if((maxAgeMilliseconds <= 0) || ((timeDifference >= 0) && (timeDifference <= maxAgeMilliseconds)))
	    			{
	    				playlist = playlistLoader.getPlaylist(this);
	    				setStatus(PlaylistStatus.FRESH);
	    				AudioService.onPlaylistLoaded(playlist);
	    				return(playlist);
	    			}
	    			else
					{
		    			setStatus(PlaylistStatus.STALE);
			    		return(null);
					}
	    		}
	    	}
			catch(FileNotFoundException e)
			{
	    		status = PlaylistStatus.NOT_FOUND;
	    		playlist = null;
			}
			catch(IOException e)
			{
				e.printStackTrace();
	    		status = PlaylistStatus.ERROR_LOADING;
			}
	    	// Only the two catch blocks reach this line, and both assign the local status.
	    	setStatus(status);
		}
		
		return(playlist);
    }
    
    /**
     * This runs on the main thread before the intent is queued. Handling CANCEL here stops the
     * current load or expansion at once, instead of waiting behind it in the IntentService queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	String action;
		if(intent != null)
		{
	        action = intent.getAction();
	        if(ACTION_CANCEL.equals(action))
	        {
	        	// Mark as cancelled.
	        	cancelled = true;
	        	
	        	// Tell playlist loader to finish.
	        	if(playlistLoader != null)
	        		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

	        	// Tell playlist expander to finish.
	        	if(playlistExpander != null)
	        		playlistExpander.cancel();

	        	// Shut down service.
	        	stopSelf();
	        }
		}
    	
    	// Continue as normal.
    	return(super.onStartCommand(intent, flags, startId));
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
    	String action;
		if(intent != null)
		{
	        action = intent.getAction();
	        if(ACTION_LOAD.equals(action))
	        {
            	// Set the new status in preferences.
	        	setStatus(PlaylistStatus.LOADING);
	        	
	        	// Get the filename.
        		String filename = intent.getStringExtra(EXTRA_FILENAME);
        		
    			// Load the playlist.
	        	long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
    			Playlist playlist = null;
	        	if((filename != null) && (!"".equals(filename)))
	        		playlist = loadPlaylist(filename, maxAgeMilliseconds);
	        	else
	        	{
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        		broadcastError(filename, null);
	        		return;
	        	}

	        	// Check for cancellation.
	        	if((cancelled) || ((playlistLoader != null) && (playlistLoader.isCancelled())) || ((playlistExpander != null) && (playlistExpander.isCancelled())))
	        	{
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
	        		broadcastError(filename, null);
	        		return;
	        	}
    			
	        	// Check for success.
        		if(playlist != null)						// Successfully loaded.
        		{
	        		// playlist has been loaded.
	    			// Broadcast the name of the loaded playlist.
					if(playlist != null)
					{
				        Intent intentToBroadcast = new Intent();
				        intentToBroadcast.setAction(PLAYLIST_LOADED);
				        intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
				        // currentPlaylist is set before sending, so receivers calling
				        // getCurrentPlaylist already see the new playlist.
				        currentPlaylist = playlist;
				        intentToBroadcast.putExtra(EXTRA_FILENAME, filename);
				        intentToBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				        broadcastManager.sendBroadcast(intentToBroadcast);
					}
        		}
        		else										// Stale, not found or error loading.
        		{
                    Intent intentToBroadcast = new Intent();
                    intentToBroadcast.setAction(PLAYLIST_NOT_LOADED);
                    intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // This is the status field set by loadPlaylist: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    intentToBroadcast.putExtra(EXTRA_STATUS, status.name());
                    intentToBroadcast.putExtra(EXTRA_FILENAME, filename);
	            	broadcastManager.sendBroadcast(intentToBroadcast);
        		}
	        }
	        else if(ACTION_EXPAND.equals(action))
	        {
            	// Set the new status in preferences.
	        	setStatus(PlaylistStatus.EXPANDING);
	        	
	        	// Get whether or not to save the playlist after expanding.
	        	boolean saveAfterExpanding = false;
	        	Playlist playlist = null;
	    		Resources resources;
	        	
	        	// Expand the current playlist.
	        	Playlist currentPlaylist = Radio52967_PlaylistManager.currentPlaylist;
	        	String playlistId = null;
	        	if(currentPlaylist != null)
	        	{
	        		playlistId = currentPlaylist.id;
		        	// All four resource ids must be supplied. A missing id defaults to 0, and
		        	// getStringArray(0) throws Resources.NotFoundException.
		        	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		        	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		        	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		        	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		        	String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
		        	// The playlist is saved only when the flag is true and the filename is not an
		        	// empty string.
		        	saveAfterExpanding = (("".equals(savePlaylistFilename)) || (!intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))) ? false : true;
		        	
		        	// Check for cancellation.
		        	if(cancelled)
		        	{
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, currentPlaylist.id);
		        		return;
		        	}
		        	// Beginning expanding.
		        	else if(currentPlaylist != null)
		    		{
		    			resources = getResources();
		    			if(resources != null) 
		    			{
							playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if(playlistExpander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.shuffle = currentPlaylist.shuffle;
								playlistExpander.autoPlay = currentPlaylist.autoPlay;
								playlistExpander.repeat = currentPlaylist.repeat;
								playlistExpander.continuous = currentPlaylist.continuous;
								// expand blocks this worker thread. A cancel from onStartCommand
								// is seen by the check that follows.
								playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).toPlaylist();
							}
		    			}
		    		}
		    			        		
    				// Check it worked or it was cancelled.
	        		if((playlistExpander != null) && (playlistExpander.isCancelled()))
	        		{
	            		// Set the new status in preferences.
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);

	            		// Broadcast an error.
	            		broadcastError(null, playlistId);
	            		return;
	        		}
	    			
		        	// Check for success.
	        		if(playlist != null)
	        		{
	            		// Set the new status in preferences.
	            		setStatus(PlaylistStatus.EXPANDED);
	
	    	        	// Notify audio service.
	    				AudioService.onPlaylistExpanded(playlist);
	
	    	        	// Broadcast the name of the expanded playlist.
						if(playlist != null)
						{
					        Intent intentToBroadcast = new Intent();
					        intentToBroadcast.setAction(PLAYLIST_EXPANDED);
					        intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					        // The expanded playlist becomes current before the broadcast, so
					        // receivers read the expanded version.
					        Radio52967_PlaylistManager.currentPlaylist = playlist;
					        intentToBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					        broadcastManager.sendBroadcast(intentToBroadcast);
						}
	        		}
	        		else
	        		{
		        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        			broadcastError(null, playlistId);
	        			return;
	        		}
	        		
		        	// If we are to save the playlist, then do so.
	        		if(saveAfterExpanding)
	        			savePlaylist(playlist, savePlaylistFilename);
	        	}
	        	else
	        	{
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
	        		return;
        		}
	        }
	        else if(ACTION_SAVE.equals(action))
	        {
            	// Set the new status in preferences.
	        	setStatus(PlaylistStatus.SAVING);
	        	
	        	Playlist playlist = Radio52967_PlaylistManager.currentPlaylist;
	        	String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	savePlaylist(playlist, filename);
	        }
	        else if(ACTION_CANCEL.equals(action))
	        {
        		// Do nothing because we have already been cancelled in onStartCommand().
	        }
		}
    }
}
