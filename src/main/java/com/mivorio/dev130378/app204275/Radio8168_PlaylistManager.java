/*
 * Runs playlist work one intent at a time on the IntentService worker thread: LOAD reads a saved
 * playlist file, EXPAND builds a fuller playlist from string-array resources, and SAVE writes the
 * current playlist to a file. A loaded or expanded playlist is kept in the static loadedPlaylist,
 * which later EXPAND and SAVE intents read, so a LOAD or setLoadedPlaylist has to come first. Each
 * stage records its PlaylistStatus both in a field and in shared preferences, so other components
 * can poll it through getStatus and the is... helpers. Outcomes go out as local broadcasts. A
 * CANCEL intent is acted on at once in onStartCommand on the main thread, not when its turn comes
 * in the queue.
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

public class Radio8168_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX = "com.mivorio.dev130378.app204275.Radio8168.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Extra keys use a prefix of their own, not ACTION_PREFIX, so receivers must use these
	 * constants rather than build keys from getActionPrefix.
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev130378.app204275.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app204275.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app204275.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app204275.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app204275.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app204275.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app204275.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.mivorio.dev130378.app204275.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app204275.PlaylistManager.extra.PLAYLIST_ID";

	public static final String PREFS_PLAYLIST_STATUS = "STATUS";
	public static final String PREFS_NAME = "com.mivorio.dev130378.app204275.Radio8168.PlaylistManager";
	
	/**
	 * A maximum age of zero turns off the staleness check, because loadPlaylist only compares ages
	 * when maxAgeMillisecs is above zero.
	 */
	public static final long MAX_AGE_NOT_STALE = 0;
	
	/**
	 * The loader and expander are volatile because onStartCommand and onDestroy, on the main
	 * thread, cancel them while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Static so the playlist outlives this service instance, which IntentService stops once its
	 * queue is empty; EXPAND and SAVE work on it and getLoadedPlaylist exposes it.
	 */
	private static Playlist loadedPlaylist = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL in onStartCommand and not reset anywhere in this class.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	public Radio8168_PlaylistManager()
	{
		super("Radio8168_PlaylistManager");
	}

	/**
	 * Sets the max age to MAX_AGE_NOT_STALE so the file is accepted however old it is; without
	 * that extra onHandleIntent would apply a one-day limit.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = 
			new Intent(ACTION_LOAD, null, context, Radio8168_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_NOT_STALE);
		return intent;
	}

	
	/**
	 * Returns the playlist only when the load succeeded and the file is fresh enough; other paths
	 * return null, with the reason left in status, except a cancelled load, which leaves status
	 * unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				// The clock is read before load, so the time spent loading is not added to the
				// computed age.
				long currentTime = System.currentTimeMillis();

				playlistLoader.load(this, filename);
				
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
				{
					if (playlistLoader.hasFailed())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else
				{
					// A negative age means the saved timestamp lies in the future and also counts
					// as stale. Example: maxAge 86400000 (one day) and a file saved 90000000 ms
					// ago gives STALE, while maxAge 0 skips both tests.
					long ageMillisecs = currentTime - playlistLoader.timestamp;
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					
					playlist = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

                    // AudioService hears about the playlist here, before onHandleIntent stores it
                    // in loadedPlaylist and broadcasts.
                    AudioService.onPlaylistLoaded(playlist);
					
				}
			}
			catch (FileNotFoundException e1)
			{
				// FileNotFoundException is a subclass of IOException, so this handler has to stay
				// above the general one to report NOT_FOUND on its own.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e1)
			{
                e1.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;			
	}
	
	/**
	 * Reads the status last written by setStatus from any context and returns UNKNOWN when none
	 * was ever saved; a stored name matching no constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PREFS_PLAYLIST_STATUS))
		{
			status = PlaylistStatus.valueOf(settings.getString(PREFS_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/**
	 * These helpers read the persisted status, so they reflect the last setStatus call even when
	 * asked from another component.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		boolean isTrue = false;
		PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
		{
			isTrue = true;
		}
		return isTrue;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		boolean isTrue = false;
		PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
		{
			isTrue = true;
		}
		return isTrue;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		boolean isTrue = false;
		PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.EXPANDING)
		{
			isTrue = true;
		}
		return isTrue;
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
		
	/**
	 * Replaces the playlist that later EXPAND and SAVE intents work on.
	 */
	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}


	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();
		// Every broadcast in onHandleIntent needs this manager, so it is set up before any intent
		// is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While saving, the loader is left alone so a write in progress is not cut off; otherwise
		// an unfinished load or parse is marked cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isParsing()))
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (playlistExpander != null && (playlistExpander.isLoading() || playlistExpander.isExpanding()))
		{
			playlistExpander.cancel();
		}

		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		// Runs on the worker thread one intent at a time, so only one action runs at once; the
		// intent can be null, hence the check.
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is persisted first so isLoadingOrExpanding reports true while the file
				// is read.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without this extra a one-day limit applies; createLoadIntent passes zero to turn
				// the check off.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						DateUtils.DAY_IN_MILLIS);

				Playlist playlist = null;

				if (filename != null && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAgeMillisecs);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Checked after loading, so a CANCEL that came in meanwhile drops even a loaded
				// playlist; an expander left cancelled by an earlier EXPAND in this instance also
				// counts.
				if (cancelled || 
						(playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null)
				{
					if (playlist != null)
					{
						// On success the playlist becomes the shared loadedPlaylist before
						// listeners get its filename and id.
						Radio8168_PlaylistManager.loadedPlaylist = playlist;
					    Intent broadcast = new Intent();
					    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					    broadcast.putExtra(EXTRA_FILENAME, filename);
					    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					    broadcastManager.sendBroadcast(broadcast);
					}
				}
				else
				{
					// Broadcast an unsuccessful attempt to load the playlist.
					Intent broadcast = new Intent();
				    // Status here is STALE, NOT_FOUND or ERROR_LOADING, since cancelled loads
				    // returned above; it is sent so receivers can tell which.
				    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				    broadcast.putExtra(EXTRA_STATUS, status.name());
				    broadcast.putExtra(EXTRA_FILENAME, filename);
				    broadcastManager.sendBroadcast(broadcast);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// A local copy of the static field keeps the whole expansion on one instance even
				// if setLoadedPlaylist replaces it meanwhile.
				final Playlist workingPlaylist = loadedPlaylist;

				String playlistId = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int tracktypesResId = 0;
				boolean saveAfterExpanding = false;
				String saveFilename = null;
				Playlist expandedPlaylist = null;

				if (workingPlaylist != null)
				{
					playlistId = workingPlaylist.id;
					// The intent has to supply all four string-array ids; a missing one reads as
					// 0.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					tracktypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null one is still passed to
					// savePlaylist, which then reports ERROR_SAVING.
					if ("".equals(saveFilename))
					{
						saveAfterExpanding = false;
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// Checked before any resources are read, so a CANCEL that already arrived costs no
				// expansion work.
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, workingPlaylist.id);
					return;
				}

				Resources resources = null;

				if (workingPlaylist != null)
				{
					resources = getResources();
					if (resources != null)
					{
						// The expander starts from the working playlist's id and title, and the
						// following lines copy its other metadata so the expanded playlist keeps
						// them.
						playlistExpander = new Playlist.PlaylistExpander(workingPlaylist.id, workingPlaylist.title);

						if (playlistExpander != null)
						{
							String[] filePaths = 
								resources.getStringArray(filesResId);
							String[] titles = 
								resources.getStringArray(titlesResId);
							String[] descriptions = 
								resources.getStringArray(descriptionsResId);
							String[] trackTypes = 
								resources.getStringArray(tracktypesResId);
							playlistExpander.description = workingPlaylist.description;
							playlistExpander.imageUrl = workingPlaylist.imageUrl;
							playlistExpander.author = workingPlaylist.author;
							playlistExpander.link = workingPlaylist.link;
								
							// Expand the playlist from the lists of files, titles, descriptions etc. 
							expandedPlaylist =
								playlistExpander.addTracks(
										filePaths, 
										titles, 
										descriptions, 
										trackTypes).toPlaylist();
						}
					}
				}

				// A cancel that hit the expander while tracks were added, from onStartCommand or
				// onDestroy, is reported as CANCELLED_EXPANDING even if a playlist was built.
				if (playlistExpander != null && playlistExpander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (expandedPlaylist != null)
				{
					// Expanded the playlist but not saved it yet.
					setStatus(PlaylistStatus.EXPANDED);

                    // AudioService gets the expanded playlist.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null)
					{
						// The expanded playlist replaces loadedPlaylist, so a later SAVE writes
						// this version; the EXPANDED broadcast goes out before the optional save,
						// which then sends SAVED or an error.
						Radio8168_PlaylistManager.loadedPlaylist = expandedPlaylist;
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					if (saveAfterExpanding)
					{
						savePlaylist(expandedPlaylist, saveFilename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Saves whatever loadedPlaylist holds; a null playlist or a missing or empty
				// filename ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, saveFilename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Writes through a PlaylistLoader wrapping the playlist; success broadcasts SAVED and returns
	 * early, while bad arguments or an IOException fall through to the ERROR_SAVING report at the
	 * end.
	 */
	private void savePlaylist(Playlist playlist, String saveFilename) 
	{
		if (playlist != null && saveFilename != null && !"".equals(saveFilename))
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Save the playlist to a file.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null)
			{
				try 
				{
					playlistLoader.save(this, saveFilename);

					setStatus(PlaylistStatus.SAVED);
				    Intent broadcast = new Intent();
				    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				    broadcast.putExtra(EXTRA_FILENAME, saveFilename);
				    broadcastManager.sendBroadcast(broadcast);
					return;
				}
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
		}

		// Saving unsuccessful if we reached here so notify.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(saveFilename, null);
	}

	/**
	 * commit writes synchronously, so the new status is stored before the next step runs and
	 * getStatus in another component sees it.
	 */
	private void setStatus(PlaylistStatus newStatus) 
	{
		status = newStatus;

		// Persist the status so it can be read with getStatus.
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor prefsEditor = settings.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(PREFS_PLAYLIST_STATUS, status.name());
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * The current status is always sent, while filename and playlist id are added only when
	 * non-null, so receivers must treat both as optional.
	 */
	private void broadcastError(String filename, String playlistId) 
	{
	    Intent broadcast = new Intent();
	    broadcast.setAction(BROADCAST_ERROR);
	    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcast.putExtra(EXTRA_STATUS, status.name());
	    if (filename != null)
	    {
	    	broadcast.putExtra(EXTRA_FILENAME, filename);
	    }
	    if (playlistId != null)
	    {
	    	broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    }
	     broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Runs on the main thread even while onHandleIntent is busy, so a CANCEL sets the flag and
	 * cancels the loader and expander right away; the intent still goes to super and later reaches
	 * onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (playlistLoader != null)
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null)
			{
				playlistExpander.cancel();
			}
			// stopSelf asks the system to stop the service, ending in onDestroy, which cancels any
			// unfinished loader or expander work again.
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
