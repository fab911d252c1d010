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
 * Runs load, expand and save requests one at a time on IntentService's worker thread. Cancel is
 * also acted on in onStartCommand on the main thread, so it can reach work already running. The
 * status is kept in shared preferences so the static query methods can read it without an
 * instance.
 */
public class Radio76558_PlaylistManager extends IntentService {
	private static final String PREFIX = "com.mivorio.dev130378.app204275.Radio76558.PlaylistManager.";

	/** Prefix of the names of all intent extras. */
	private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app204275.PlaylistManager.";

	/**
	 * An action that can be broadcast indicating that loading, expanding or
	 * saving a playlist failed or was cancelled.
	 * 
	 * Parameters: <br> PlaylistManager.extra.STATUS <br>
	 * PlaylistManager.extra.FILENAME (if present) <br>
	 * PlaylistManager.extra.PLAYLIST_ID (if present)
	 */
	public static final String ACTION_ERROR_BROADCAST = PREFIX
			+ "broadcast.ERROR";

	/**
	 * An action that can be broadcast indicating a playlist was saved.
	 * 
	 * Parameters: PlaylistManager.extra.FILENAME
	 */
	public static final String ACTION_PLAYLIST_SAVED_BROADCAST = PREFIX
			+ "broadcast.PLAYLIST_SAVED";

	/**
	 * An action that can be broadcast indicating a playlist was loaded.
	 * 
	 * Parameters: <br> PlaylistManager.extra.FILENAME <br>
	 * PlaylistManager.extra.PLAYLIST_ID
	 */
	public static final String ACTION_PLAYLIST_LOADED_BROADCAST = PREFIX
			+ "broadcast.PLAYLIST_LOADED";

	/**
	 * An action that can be broadcast indicating a playlist WAS NOT loaded,
	 * e.g. because it was not found, is stale or an error occurred.
	 * 
	 * Parameters: <br> PlaylistManager.extra.STATUS <br>
	 * PlaylistManager.extra.FILENAME
	 */
	public static final String ACTION_PLAYLIST_NOT_LOADED_BROADCAST = PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * An action that can be broadcast indicating a playlist was expanded.
	 * 
	 * Parameters: PlaylistManager.extra.PLAYLIST_ID
	 */
	public static final String ACTION_PLAYLIST_EXPANDED_BROADCAST = PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";

	/**
	 * An intent action to save a playlist.
	 * 
	 * Parameters: PlaylistManager.extra.FILENAME
	 */
	public static final String ACTION_SAVE = PREFIX
			+ "action.SAVE";

	/**
	 * An intent action to load a playlist.
	 * 
	 * Parameters: <br> PlaylistManager.extra.FILENAME <br>
	 * PlaylistManager.extra.MAX_AGE_MILLISECS (optional)
	 */
	static final String ACTION_LOAD = PREFIX
			+ "action.LOAD";

	/**
	 * An intent action to expand a playlist of urls/titles.
	 * 
	 * Parameters: <br> PlaylistManager.extra.FILES_RES_ID <br>
	 * PlaylistManager.extra.TITLES_RES_ID <br>
	 * PlaylistManager.extra.DESCRIPTIONS_RES_ID <br>
	 * PlaylistManager.extra.TRACK_TYPES_RES_ID <br>
	 * PlaylistManager.extra.FILENAME <br>
	 * PlaylistManager.extra.SAVE_AFTER_EXPANDING
	 */
	public static final String ACTION_EXPAND = PREFIX
			+ "action.EXPAND";

	/**
	 * An intent action to cancel loading or expanding.
	 *<p>
	 * <b>Handled in onStartCommand.</b>
	 */
	static final String ACTION_CANCEL = PREFIX
			+ "action.CANCEL";

	/**
	 * A parameter for an Intent with action ACTION_PLAYLIST_LOADED_BROADCAST or
	 * ACTION_LOAD. Indicates the filename (excluding path) of a playlist file.
	 * 
	 * @see ACTION_PLAYLIST_LOADED_BROADCAST
	 * @see ACTION_LOAD
	 * @see ACTION_ERROR_BROADCAST
	 */
	public static final String EXTRA_FILENAME = EXTRA_PREFIX
			+ "extra.FILENAME";

	/**
	 * A parameter for an Intent with action ACTION_PLAYLIST_LOADED_BROADCAST,
	 * ACTION_PLAYLIST_EXPANDED_BROADCAST or ACTION_ERROR_BROADCAST. Indicates
	 * the id of a playlist.
	 * 
	 * @see ACTION_PLAYLIST_LOADED_BROADCAST
	 * @see ACTION_PLAYLIST_EXPANDED_BROADCAST
	 * @see ACTION_ERROR_BROADCAST
	 */
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "extra.PLAYLIST_ID";

	/**
	 * A parameter for an Intent with action ACTION_EXPAND. Indicates whether
	 * the expanded playlist should be saved.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "extra.SAVE_AFTER_EXPANDING";

	/**
	 * A parameter for an Intent with action ACTION_EXPAND. Indicates the id of
	 * a resource containing a string array of file urls.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "extra.FILES_RES_ID";

	/**
	 * A parameter for an Intent with action ACTION_EXPAND. Indicates the id of
	 * a resource containing a string array of file descriptions.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "extra.DESCRIPTIONS_RES_ID";

	/**
	 * A parameter for an Intent with action ACTION_EXPAND. Indicates the id of
	 * a resource containing a string array of file titles.
	 */
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "extra.TITLES_RES_ID";

	/**
	 * A parameter for an Intent with action ACTION_EXPAND. Indicates the id of
	 * a resource containing a string array of track types.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "extra.TRACK_TYPES_RES_ID";

	/**
	 * A parameter of the broadcasts ACTION_ERROR_BROADCAST and
	 * ACTION_PLAYLIST_NOT_LOADED_BROADCAST. Indicates the current playlist
	 * status.
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX
			+ "extra.STATUS";

	/**
	 * A parameter for an Intent with action ACTION_LOAD. Indicates the maximum
	 * age of the loaded playlist.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "extra.MAX_AGE_MILLISECS";

	/*
	 * cancelled is set from ACTION_CANCEL and checked in the worker thread, so
	 * volatile is required to ensure its value isn't cached.
	 */
	private volatile boolean cancelled;
	/**
	 * Volatile because the worker thread assigns these and the main thread reads and cancels them
	 * in onStartCommand and onDestroy.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static, so the playlist outlives this service instance, which stops once its queue is empty.
	 * Expand and save read it later.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Mirrors the value last written to shared preferences by setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Creates an intent to load a playlist.
	 * 
	 * @param filename
	 *            The name of the playlist file (excluding path).
	 * @return The required intent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio76558_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 accepts a cached playlist of any age, overriding the one-day default used
		// when the extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the current status of the playlist.
	 * 
	 * @param context The caller's context.
	 * @return The playlist status.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This preferences name must match the one used in setStatus.
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev130378.app204275.Radio76558.PlaylistManager", 
				Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// valueOf throws IllegalArgumentException if the stored name matches no constant,
				// so PlaylistStatus names must stay stable across updates.
				status = PlaylistStatus.valueOf(
						prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Loads a playlist.
	 * 
	 * @param filename     The name of the playlist file excluding path.
	 * @param maxAgeMillisecs The maximum age of the cached playlist.  Set to
	 *                        0 to allow playlist of any age to be used.
	 * @return The playlist, or null if the playlist could not be loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load, so age is measured from the start of the request.
				long now = System.currentTimeMillis();
				loader.load(Radio76558_PlaylistManager.this, filename);
				// Check it didn't fail due to a previous cancel.
				if (!loader.isCancelled()) {
					if (!loader.hasFailed()) {
						long age = now - loader.timestamp;
						// A maxAge of 0 or less disables the check. A negative age (timestamp in
						// the future) counts as stale. Example: maxAge 86400000 and a file stamped
						// 25 hours ago gives age 90000000, so STALE.
						if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
							setStatus(PlaylistStatus.STALE);
							return null;
						}
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before the loaded broadcast is sent
						// and before currentPlaylist is replaced.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Saves a playlist to a file.
	 * 
	 * @param playlist The playlist to save.
	 * @param filename The name of the file (excluding path) to save.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// If error saving then inform the user (will be an internal app error).
		if (playlist == null || filename == null || "".equals(filename)) {
			// Reached for an empty filename too. The error broadcast then carries a null or empty
			// filename.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// This replaces any load handler. onDestroy leaves it running while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent i = new Intent();
				i.setAction(ACTION_PLAYLIST_SAVED_BROADCAST);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(i);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Sets the playlist status and stores it in the shared preferences.
	 *
	 * @param playlistStatus the required playlist status.
	 *
	 * @see #EXTRA_STATUS
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
		SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev130378.app204275.Radio76558.PlaylistManager", 
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, which is acceptable here because setStatus runs on
				// the worker thread except where onStartCommand work is involved.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(ACTION_ERROR_BROADCAST);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status at call time, so setStatus must run before broadcastError.
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(i);
	}

	/**
	 * Gets the most recently loaded or expanded playlist.
	 * 
	 * @return The most recently loaded or expanded playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return PlaylistStatus.EXPANDING == Radio76558_PlaylistManager.getStatus(context);
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = Radio76558_PlaylistManager.getStatus(context);
		// EXPANDING also counts as loading.
		return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Radio76558_PlaylistManager.getStatus(context);
		return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
	}

	public Radio76558_PlaylistManager() {
		// The name is used for the worker thread.
		super(Radio76558_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Local broadcasts only reach receivers in this process.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels loading or expanding of a playlist.
	 */
	@Override
	public void onDestroy() {
		// Unless currently saving, cancel any playlist being loaded.
		if (status != PlaylistStatus.SAVING) {
			// Marks the handler cancelled; the running load notices the state itself.
			if (loader != null && (loader.isLoading() || loader.isParsing())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// Cancel any expander.
		if (expander != null && (expander.isLoading() || expander.isExpanding())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Handles an intent for this service. Sends broadcasts when operations are
	 * finished.
	 * 
	 * @see ACTION_ERROR_BROADCAST
	 * @see ACTION_PLAYLIST_SAVED_BROADCAST
	 * @see ACTION_PLAYLIST_LOADED_BROADCAST
	 * @see ACTION_PLAYLIST_NOT_LOADED_BROADCAST
	 * @see ACTION_PLAYLIST_EXPANDED_BROADCAST
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				// Get the parameters that are passed via the Intent.
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default is one day.  Set to 0 to use a cached playlist of any age.
				final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist playlist = null;
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					playlist = loadPlaylist(filename, maxAgeMs);
					// Abort if it has been requested to cancel.
					if (cancelled 
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					// The status sent is STALE, NOT_FOUND or ERROR_LOADING, or LOADING if the load
					// was cancelled without an exception.
					if (playlist == null) {
						Intent i = new Intent();
						i.setAction(ACTION_PLAYLIST_NOT_LOADED_BROADCAST);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(i);
						return;
					}
					if (playlist != null) {
						Intent i = new Intent();
						i.setAction(ACTION_PLAYLIST_LOADED_BROADCAST);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast so receivers calling getCurrentPlaylist see the
						// new playlist.
						currentPlaylist = playlist;
						i.putExtra(EXTRA_FILENAME, filename);
						i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(i);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				boolean saveAfterExpanding = false;

				Playlist currentPlaylist = getCurrentPlaylist();
				Playlist playlist = null;
				String playlistId = null;

				// Expanding needs an earlier load or setCurrentPlaylist.
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				playlistId = currentPlaylist.id;

				// Get the parameters that are passed via the Intent.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, so a save can be requested with no name;
				// savePlaylist then reports ERROR_SAVING.
				if (!"".equals(filename)) {
					saveAfterExpanding = 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}

				// Abort if it has been requested to cancel.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				}
				else if (currentPlaylist != null) {
					Resources resources = this.getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// Read the volatile field once and work on the local reference.
							Playlist.PlaylistExpander localExpander = expander;
							localExpander.shuffle = currentPlaylist.shuffle;
							localExpander.autoPlay = currentPlaylist.autoPlay;
							localExpander.repeat = currentPlaylist.repeat;
							localExpander.continuous = currentPlaylist.continuous;
							playlist = localExpander
									.addTracks(files, titles, descriptions, trackTypes)
									.toPlaylist();
						}
					}
				}

				// Abort if it has been requested to cancel.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					Intent i = new Intent();
					i.setAction(ACTION_PLAYLIST_EXPANDED_BROADCAST);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before the broadcast so receivers reading getCurrentPlaylist get
					// the expanded playlist.
					setCurrentPlaylist(playlist);
					i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					localBroadcastManager.sendBroadcast(i);
				}
				if (saveAfterExpanding) {
					// Runs after the expanded broadcast on the same worker thread. The status
					// moves EXPANDED, SAVING, then SAVED or ERROR_SAVING.
					savePlaylist(playlist, filename);
				}
			}

			else if (ACTION_SAVE.equals(action)) {
				// Set before savePlaylist validates its inputs, so the status briefly reads SAVING
				// even for a missing playlist or filename.
				setStatus(PlaylistStatus.SAVING);

				// Get the parameters that are passed via the Intent.
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(getCurrentPlaylist(), filename);
			}
			// When a cancelled intent is received simply do nothing extra.
			else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

	/**
	 * Starts this service to execute an operation using an intent. A cancel
	 * intent cancels any running load or expand and stops the service.
	 * 
	 * @param intent
	 *            The intent specifying the operation to be executed.
	 * @param flags
	 *            Additional data about this request.
	 * @param startId
	 *            A unique integer representing this specific request to start.
	 * @return The result of IntentService.onStartCommand.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Runs on the main thread before the intent is queued, so cancellation does not wait
			// behind the request in progress.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// Calling stopSelf as if the service is destroyed would be if
				// not explicitly stopped.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service also runs onDestroy, which cancels again.
				stopSelf();
			}
		}

		// The cancel intent is still queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/** Returns a prefix string for all available intent actions. */
	public static String getActionPrefix() {
		return PREFIX;
	}
}
