/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome as a local broadcast. Each request is chosen by the action string of its incoming
 * intent. Progress is kept as a PlaylistStatus in a volatile field and also committed to private
 * shared preferences, so the static readStatus, isLoading and isBusy can query it from any
 * Context. The playlist most recently loaded or expanded is held in a static field; expand and
 * save act on it, so a load or setCurrentPlaylist must come first. Cancel intents are handled in
 * onStartCommand on the main thread, which flags and cancels the active loader or expander.
 */
package com.mivorio.dev130378.app204275;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio234279_PlaylistManager extends IntentService {

	/**
	 * Must stay above the action and broadcast names, because static fields initialise in textual
	 * order and those names are built from this value.
	 */
	private static final String ACTION_PREFIX = getActionPrefix();

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app204275.PlaylistManager.";

	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	private static final String SHARED_PREFERENCES_NAME = "com.mivorio.dev130378.app204275.Radio234279.PlaylistManager";
	private static final String SHARED_PREFERENCES_KEY = "STATUS";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	private LocalBroadcastManager broadcaster;

	/**
	 * These fields are volatile because onStartCommand reads and cancels them on the main thread
	 * while onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Holds the last value passed to storeStatus, and broadcastError sends it as the reason.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * This field is static, so it outlives each service instance and is shared with the static
	 * accessors in the same process.
	 */
	private static Playlist currentPlaylist;

	public static String getActionPrefix() {
		return "com.mivorio.dev130378.app204275.Radio234279.PlaylistManager.";
	}

	public Radio234279_PlaylistManager() {
		super("Radio234279_PlaylistManager");
	}

	/**
	 * Static helper method to create a suitable Intent to call
	 * startService() with to load a playlist
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio234279_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 turns off the staleness check in loadPlaylist, which only applies when
		// maxAgeMillisecs > 0. An intent without this extra falls back to one day instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Loads the playlist stored in the specified file, unless it's older
	 * than the max age.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		// The loader is kept in the field so that onStartCommand and onDestroy can cancel it while
		// load() runs.
		loader = new Playlist.PlaylistLoader();
		Playlist newPlaylist = null;

		if (loader != null) {
			PlaylistStatus newStatus;

			try {
				// Time at which loading started
				long currUTC = System.currentTimeMillis();

				// A cancelled load skips the block below and returns null without storing a
				// status; onHandleIntent decides what to report.
				loader.load(this, fileName);

				// If the loader wasn't cancelled and didn't fail, build the
				// playlist
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Age in millisecs of the stored playlist
					long playlistAgeMillisecs = (currUTC - loader.timestamp);

					// If we have a max age to compare against and the file is
					// older than allowed...
					if (maxAgeMillisecs > 0 && (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAgeMillisecs)) {
						// Don't return this playlist because it's considered
						// out of date
						storeStatus(PlaylistStatus.STALE);

						// Example: with a max age of 86,400,000 and a file stamped 90,000,000 ms
						// before loading began, the age exceeds the limit and the load is STALE. A
						// timestamp later than currUTC gives a negative age and is rejected too.
						return null;
					}

					// The playlist is built only after the age check passes, so a stale file never
					// reaches AudioService.
					newPlaylist = loader.getPlaylist(this);

					storeStatus(PlaylistStatus.FRESH);

					AudioService.onPlaylistLoaded(newPlaylist);
				} else if (!loader.isCancelled() && loader.hasFailed()) {
					// A cancelled loader matches neither branch, so no status is stored here.
					storeStatus(PlaylistStatus.ERROR_LOADING);
				}

				return newPlaylist;
			} catch (FileNotFoundException e) {
				// A missing file gets its own NOT_FOUND status, which onHandleIntent forwards in
				// its not-loaded broadcast.
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();

				newStatus = PlaylistStatus.ERROR_LOADING;
			}

			// This line is only reached from the catch blocks, because the try returns on every
			// other path.
			storeStatus(newStatus);
		}

		return newPlaylist;
	}

	/**
	 * Get the saved status of the PlaylistManager
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// UNKNOWN is returned when nothing has been stored yet. Because the value comes from the
		// preferences file and not from the instance field, it works without the service running.
		PlaylistStatus requestedStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);

		// If there are prefs...
		if (prefs != null) {
			// And there's a status...
			if (prefs.contains(SHARED_PREFERENCES_KEY)) {
				// Create a PlaylistStatus for it
				requestedStatus = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFERENCES_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return requestedStatus;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Save the specified playlist using the specified filename
	 */
	private void savePlaylist(Playlist playlistToSave, String saveFilename) {
		// A missing playlist or an empty name is reported as ERROR_SAVING with no playlist id.
		if (playlistToSave == null || saveFilename == null || "".equals(saveFilename)) {
			storeStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(saveFilename, null);

			return;
		}

		// SAVING is stored before the write so that onDestroy leaves this loader alone.
		storeStatus(PlaylistStatus.SAVING);

		// The writer replaces the loader field, so a cancel request arriving during the save also
		// marks this loader cancelled.
		loader = new Playlist.PlaylistLoader(playlistToSave);

		if (loader == null) {
			return;
		}

		try {
			loader.save(this, saveFilename);

			// SAVED is committed before the broadcast, so receivers that call readStatus already
			// see it.
			storeStatus(PlaylistStatus.SAVED);

			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			intent.putExtra(EXTRA_FILENAME, saveFilename);

			broadcaster.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();

			storeStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(saveFilename, null);
		}
	}

	/**
	 * Store the specified PlaylistStatus in the shared prefs
	 */
	private void storeStatus(PlaylistStatus newStatus) {
		// The field is updated first because broadcastError reads it, so every caller stores the
		// new status before broadcasting an error.
		status = newStatus;

		SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);

		// If there are prefs...
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();

			// If there's an editor...
			if (prefsEditor != null) {
				prefsEditor.putString(SHARED_PREFERENCES_KEY, newStatus.name());

				// commit() writes synchronously on the worker thread, so the status is persisted
				// before any broadcast that follows.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Broadcast an error message
	 */
	private void broadcastError(String saveFilename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, status.name());

		// The file name and playlist id are optional extras, added only when they are non-null.
		if (saveFilename != null) {
			intent.putExtra(EXTRA_FILENAME, saveFilename);
		}

		if (playlistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}

		broadcaster.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as both loading and busy. LOADING is not busy, and SAVING is not loading.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isBusy(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// No cancel happens while SAVING, because the loader field then holds the writer and not a
		// load.
		if (status != PlaylistStatus.SAVING && loader != null) {
			// If we're loading...
			if (loader.isLoading() || loader.isParsing()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null) {
			if (expander.isLoading() || expander.isExpanding()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before validation, so isLoading reports true for the whole
				// request.
				storeStatus(PlaylistStatus.LOADING);

				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// 1000 × 60 × 60 × 24 = 86,400,000 ms, one day. It applies only when the intent
				// has no max-age extra.
				long defaultMaxAge = 1000L * 60 * 60 * 24;
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, defaultMaxAge);

				if (fileName == null || "".equals(fileName)) {
					storeStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(fileName, null);

					return;
				}

				final Playlist playlist = loadPlaylist(fileName, maxAge);

				// If loading was cancelled, report it
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					// A cancel flag, a cancelled loader or a cancelled expander each override
					// whatever status loadPlaylist stored.
					storeStatus(PlaylistStatus.CANCELLED_LOADING);

					broadcastError(fileName, null);
				}
				// Otherwise broadcast whether the playlist was loaded
				else {
					if (playlist != null) {
						if (playlist != null) {
							final Intent broadcastResult = new Intent();

							broadcastResult.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastResult.addCategory(Intent.CATEGORY_DEFAULT);

							// The shared playlist is replaced only by a successful load.
							currentPlaylist = playlist;

							broadcastResult.putExtra(EXTRA_FILENAME, fileName);
							broadcastResult.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcaster.sendBroadcast(broadcastResult);
						}
					}
					else {
						final Intent broadcastResult = new Intent();

						broadcastResult.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastResult.addCategory(Intent.CATEGORY_DEFAULT);

						// This carries the reason loadPlaylist stored, such as STALE or NOT_FOUND.
						broadcastResult.putExtra(EXTRA_STATUS, status.name());
						broadcastResult.putExtra(EXTRA_FILENAME, fileName);

						broadcaster.sendBroadcast(broadcastResult);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				storeStatus(PlaylistStatus.EXPANDING);

				// The shared playlist is read once, so a later setCurrentPlaylist does not change
				// which playlist this request expands.
				Playlist sourcePlaylist = currentPlaylist;
				String playlistId = null;
				Playlist expandedPlaylist = null;

				String filename = null;
				
				if(sourcePlaylist != null) {
					playlistId = sourcePlaylist.id;
					int files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int types = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expansion needs both the extra and a file name that is not the
					// empty string.
					boolean saveAfter = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

					if (cancelled) {
						storeStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlistId);
					} else if (sourcePlaylist != null && getResources() != null) {
						// The expander is stored in the field before addTracks runs so that
						// onStartCommand can cancel it mid-expansion.
						expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);

						if (expander != null) {
							String[] filenames = getResources().getStringArray(files);
							String[] names = getResources().getStringArray(titles);
							String[] descriptionStrings = getResources().getStringArray(descriptions);
							String[] typeStrings = getResources().getStringArray(types);

							// The playback flags are copied so that the expanded playlist keeps
							// the source's shuffle, repeat and play settings.
							expander.shuffle = sourcePlaylist.shuffle;
							expander.autoPlay = sourcePlaylist.autoPlay;
							expander.repeat = sourcePlaylist.repeat;
							expander.continuous = sourcePlaylist.continuous;

							expandedPlaylist = expander.addTracks(filenames, names, descriptionStrings, typeStrings).toPlaylist();
						}
					}

					// This avoids reporting a second error when cancellation was already broadcast
					// above.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Already reported above
					} else if (expander != null && expander.isCancelled()) {
						storeStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							storeStatus(PlaylistStatus.EXPANDED);

							// AudioService gets the expanded playlist before listeners receive the
							// broadcast.
							AudioService.onPlaylistExpanded(expandedPlaylist);

							if (expandedPlaylist != null) {
								Intent broadcastResult = new Intent();

								broadcastResult.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastResult.addCategory(Intent.CATEGORY_DEFAULT);


								currentPlaylist = expandedPlaylist;

								broadcastResult.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

								broadcaster.sendBroadcast(broadcastResult);
							}

							// The save runs after the expanded broadcast, so listeners see
							// EXPANDED before SAVED or an error.
							if (saveAfter) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							storeStatus(PlaylistStatus.ERROR_EXPANDING);

							broadcastError(null, playlistId);
						}
					}
				} else {
					// With no current playlist, the error broadcast carries no playlist id.
					storeStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				storeStatus(PlaylistStatus.SAVING);

				// This saves the shared playlist, and savePlaylist reports ERROR_SAVING if it is
				// null.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
				;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// The flag is set here, on the main thread, before the intent is queued, so it
				// reaches a request already running on the worker thread.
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

		// The cancel intent is still queued, but onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}
}
