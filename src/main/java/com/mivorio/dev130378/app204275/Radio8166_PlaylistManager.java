/*
 * Loads, expands and saves one playlist in the background, keeping the result in a static field
 * and announcing each outcome with a local broadcast. It also writes its current status to private
 * shared preferences, where readStatus and the isX helpers read it. A LOAD reads a file through a
 * PlaylistLoader and checks how old the file is. An EXPAND builds a longer playlist from four
 * string-array resources through a PlaylistExpander and can save it afterwards, and a SAVE writes
 * the static playlist to a file. Intents run one at a time on a worker thread, but a CANCEL is
 * acted on in onStartCommand on the main thread, so the fields both threads touch are volatile.
 */
package com.mivorio.dev130378.app204275;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio8166_PlaylistManager extends IntentService {
	
	// Instance variables
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and never cleared, so for the rest of this service instance
	 * every LOAD or EXPAND reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by each load and each save, so a CANCEL or onDestroy acts on whichever file
	 * operation started most recently.
	 */
	private volatile Playlist.PlaylistLoader fileHandler;
	private volatile Playlist.PlaylistExpander expander;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	// Class variables
	private static Playlist loadedPlaylist;

	public Radio8166_PlaylistManager() {
		super("Radio8166_PlaylistManager");
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev130378.app204275.Radio8166.PlaylistManager.";
	}

	/*
	 * Intent creation methods
	 */
	static Intent createLoadIntent(Context _context, String _filename) {
		Intent intent = new Intent("com.mivorio.dev130378.app204275.Radio8166.PlaylistManager.action.LOAD", null, _context, Radio8166_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.FILENAME", _filename);
		// A max age of 0 turns off the age check in loadPlaylist, so a playlist loaded this way is
		// never reported STALE.
		intent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/*
	 * Static functions
	 */
	static Playlist getPlaylist() {
		return loadedPlaylist;
	}

	static void setPlaylist(Playlist _playlist) {
		loadedPlaylist = _playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper _context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = _context.getSharedPreferences("com.mivorio.dev130378.app204275.Radio8166.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// The stored string is always a constant name written by setStatus, so valueOf maps it
			// back to the same constant.
			playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}

	
	static boolean isSaving(ContextWrapper _context) {
		PlaylistStatus playlistStatus = readStatus(_context);
		// EXPANDING counts as saving here and also as loading in isLoading, so during an expansion
		// both helpers return true.
		return (playlistStatus == PlaylistStatus.SAVING
			|| playlistStatus == PlaylistStatus.EXPANDING);
	}
	static boolean isExpanding(ContextWrapper _context) {
		return (readStatus(_context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper _context) {
		PlaylistStatus playlistStatus = readStatus(_context);
		return (playlistStatus == PlaylistStatus.LOADING
			|| playlistStatus == PlaylistStatus.EXPANDING);
	}


	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A CANCEL is handled here because onHandleIntent runs queued intents in order and would
		// reach a CANCEL only after the running job finished; setting the flags here lets the
		// running job see them. The intent is still passed to super and reaches onHandleIntent,
		// which ignores it.
		if (intent != null && "com.mivorio.dev130378.app204275.Radio8166.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (fileHandler != null) {
				fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the file handler is left alone, so only a load or parse in
		// progress is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (fileHandler != null && (fileHandler.isLoading() || fileHandler.isParsing())) {
				fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
			if ("com.mivorio.dev130378.app204275.Radio8166.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.FILENAME");
				// Without this extra the limit is one day (86400000 ms); createLoadIntent always
				// passes 0.
				long maxAge = intent.getLongExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				Playlist playlist = null;
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after the load returns, from any of three sources,
					// and it overrides whatever status loadPlaylist recorded.
					if (cancelled
						|| (fileHandler != null && fileHandler.isCancelled())
						|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							// Send broadcast
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.mivorio.dev130378.app204275.Radio8166.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast is sent, so a receiver that calls
								// getPlaylist gets the new playlist.
								loadedPlaylist = playlist;
								broadcastIntent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.FILENAME", filename);
								broadcastIntent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev130378.app204275.Radio8166.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status extra holds the outcome recorded during the load, such as
							// STALE or NOT_FOUND.
							broadcastIntent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if ("com.mivorio.dev130378.app204275.Radio8166.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
	            Playlist playlist = loadedPlaylist;
	            if (playlist != null) {
	            	String playlistId = playlist.id;
					// The four resource ids name parallel string arrays with the files, titles,
					// descriptions and types of the tracks to add.
					int filesResId = intent.getIntExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.FILENAME");
					// A save after expansion needs the flag and a filename that is not empty.
					final boolean saveAfterExpanding = ("".equals(filename) == false)
										&& intent.getBooleanExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, playlist.id);
						playlist = null;
					} else {
						if (playlist != null) {
							// Get expanded arrays from resources
				            final Resources resources = getResources();
				            if (resources != null) {
			            		// The expander starts from the loaded playlist's id and title and
			            		// copies its other metadata. toPlaylist then builds a new playlist
			            		// holding the added tracks. It is kept in a field so that
			            		// onStartCommand and onDestroy can cancel it while addTracks runs.
			            		expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if (expander != null) {
									final String[] filesExpanded = resources.getStringArray(filesResId);
									final String[] titlesExpanded = resources.getStringArray(titlesResId);
									final String[] descriptionsExpanded = resources.getStringArray(descriptionsResId);
									final String[] trackTypesExpanded = resources.getStringArray(trackTypesResId);
									expander.description = playlist.description;
									expander.imageUrl = playlist.imageUrl;
									expander.author = playlist.author;
									expander.link = playlist.link;
									playlist = 
										expander.addTracks(
							            		filesExpanded,
							            		titlesExpanded,
							            		descriptionsExpanded,
							            		trackTypesExpanded).toPlaylist();
								} else {
									playlist = null;
								}
				            } else {
				            	playlist = null;
				            }
						}
					}
					// Only the early cancel branch sets this status, so this test keeps that case
					// from sending a second error broadcast.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Already reported when the cancel was seen before expansion started
					} else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, playlistId);
					} else {
						if (playlist != null) {
							// The audio service is told first, then the static playlist is
							// replaced and the broadcast sent. If a save follows, it changes the
							// final status to SAVED or ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);
							// Notify the audio service of the expansion
			            	AudioService.onPlaylistExpanded(playlist);
			            	if (playlist != null) {
								// Send broadcast
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.mivorio.dev130378.app204275.Radio8166.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								loadedPlaylist = playlist;
								broadcastIntent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
				            if (saveAfterExpanding) {
				            	savePlaylist(playlist, filename);
				            }
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError((String) null, playlistId);
						}
					}
	            } else {
					// With no loaded playlist, the error broadcast carries neither a filename nor
					// a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, (String) null);
	            }
			} else if ("com.mivorio.dev130378.app204275.Radio8166.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist itself reports ERROR_SAVING when the static playlist is null or the
				// filename is null or empty.
				savePlaylist(loadedPlaylist, intent.getStringExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev130378.app204275.Radio8166.PlaylistManager.action.CANCEL".equals(action)) {
				// Handled in onStartCommand()
			}
		}
	}

	/**
	 * Returns a playlist only if the load was neither cancelled nor failed and the file's age is
	 * within the limit; otherwise it returns null and the reason is in the status. Example: with a
	 * limit of 86400000, a start time of 100000000 and a timestamp of 10000000, the age is
	 * 90000000, which is over the limit, so the status is STALE and the result is null.
	 */
	private Playlist loadPlaylist(String _filename, long _maxAgeMillisecs) {
		Playlist playlist = null;

		fileHandler = new Playlist.PlaylistLoader();
		if (fileHandler != null) {
			try {
				long startTime = System.currentTimeMillis();
				fileHandler.load(this, _filename);
				// After a cancel the status stays LOADING; onHandleIntent detects the cancellation
				// and sets the status.
				if (fileHandler.isCancelled() || fileHandler.hasFailed()) {
					// It was cancelled, or failed without an exception
					if (fileHandler.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long dateModified = fileHandler.timestamp;
					long age = startTime - dateModified;
					// A negative age means the file's timestamp is later than the start time, and
					// that also counts as STALE.
					if (_maxAgeMillisecs > 0 && (age < 0 || age > _maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = fileHandler.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
				    	// The audio service hears about the playlist before onHandleIntent stores
				    	// it statically and sends the broadcast.
				    	AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * The save counts as done only when save returns without an IOException. A null playlist, a
	 * null or empty filename, or an IOException all end in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean done = false;
		if (playlist != null) {
			if (filename != null && ("".equals(filename) == false)) {
				setStatus(PlaylistStatus.SAVING);
				fileHandler = new Playlist.PlaylistLoader(playlist);
				if (fileHandler != null) {
					try {
						fileHandler.save(this, filename);
						setStatus(PlaylistStatus.SAVED);
						done = true;
						
						// Send broadcast
						Intent intent = new Intent();
						intent.setAction("com.mivorio.dev130378.app204275.Radio8166.PlaylistManager.broadcast.PLAYLIST_SAVED");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(intent);
						
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		if (done == false) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus _status) {
		status = _status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev130378.app204275.Radio8166.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", _status.name());
				// commit writes synchronously, so once this returns, readStatus in any component
				// sees the new value.
				prefsEditor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev130378.app204275.Radio8166.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra comes from the current field, so each caller sets the status before
		// calling this method.
		intent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

}
