/*
 * Runs a screen that lists a playlist of radio tracks and controls their playback through a bound
 * AudioService. The list comes from one of two places: a Playlist built straight from resource
 * arrays, or one loaded or expanded by Radio234279_PlaylistManager and returned through its local
 * broadcasts. onStart binds the audio and cache services and registers four local receivers, and
 * onStop undoes all of them, so service and receiver fields are live only between those two calls.
 * Each loaded list is reconciled with the service's own list, gets the shuffle and repeat modes
 * kept in shared preferences, and is redrawn through AudioListAdapter. Context-menu actions set
 * sounds through a permission chain, share text, drive the download cache, and open a track-info
 * dialog that background tasks fill.
 */
package com.mivorio.dev130378.app204275;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click, track-click and track-menu listener; refreshPlaylistView passes
 * this three times when it creates the AudioListAdapter.
 */
public class Radio234279 extends MivorioActivity implements
		View.OnClickListener,
		AudioListAdapter.TrackClickListener,
		AudioListAdapter.TrackMenuListener {

	private static boolean sEnabled = true;
	/**
	 * One checker is shared by all instances; isParentReachable asks it with the key "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * -1 means not yet resolved. onCreate fills it from AppTheme.getAccentColor only while it is
	 * still -1, and the share fallbacks use it to look up the app name.
	 */
	int accentColor = -1;
	private int toolbarColor;
	/**
	 * applyToolbarColors overwrites this on its first call from onCreate. The initial value stays
	 * only when no foreground color is given and the toolbar_theme attribute resolves to 0.
	 */
	private int themeTextColor = -536870913;
	/**
	 * Recomputed from themeTextColor on every applyToolbarColors call.
	 */
	private int themeTintColor = -536870913;

	// UI
	protected RecyclerView recyclerView;
	/**
	 * savePlaybackState stores its first completely visible position as listIndex, and
	 * refreshPlaylistView scrolls back to that position.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * Request code 1, 2 or 3 (ringtone, notification, alarm) carried across the write-settings and
	 * storage permission prompts, with -1 meaning none. This field and pendingTrackIndex are set
	 * and cleared together whenever a prompt starts or ends.
	 */
	private int pendingRequest = -1;
	/**
	 * The playlist position the pending request applies to; setAsSound receives it once permission
	 * is granted.
	 */
	private int pendingTrackIndex = -1;

	// Playlist
	private Playlist playlist;

	// Services, player, and track management
	private AudioService audioService;
	/**
	 * Created in onCreate. All four receivers are registered on this local manager, so only
	 * broadcasts sent inside the app reach them.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * serviceBound is set in onServiceConnected and cleared in onServiceDisconnected and onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * Marks a bindService call that was issued. onStart skips binding while either flag is set,
	 * and onStop unbinds when either is set and then clears both.
	 */
	private boolean serviceBinding = false;

	/**
	 * Taken from the binder on connect. cacheBound is set earlier, from bindService's return value
	 * in onStart, so it can be true before cacheService is assigned.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Each flag gates one context-menu entry in onTrackMenu and its action in
	 * onContextItemSelected: ringtone is group 1, notification 2, alarm 3 and share 4.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = false;
	/**
	 * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar with its icon
	 * or removed from the menu.
	 */
	private boolean shareVisible = false;

	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlaybackMode playerSource = PlaybackMode.STREAM;

	// Broadcast Receivers
	private AudioServiceReceiver audioReceiver;
	/**
	 * Each receiver field is non-null exactly while it is registered: onStart creates and
	 * registers it only when null, and onStop unregisters it and sets it back to null.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	// Playback controls, service indicators, and progress
	private boolean timeBlinkOn = false;
	/**
	 * Built while the activity is constructed, so it is bound to that thread's Looper, the main
	 * thread. Runnables posted from the info-task callbacks therefore touch dialogs and fields on
	 * the UI thread.
	 */
	private final Handler handler = new Handler();

	// Toggles the time display while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick flips timeText between visible and invisible. The receivers and connection
			// callbacks start the timer on Paused, and every stop call is followed by forcing the
			// text visible again.
			if (timeText != null) {
				if (timeBlinkOn) {
					timeText.setVisibility(View.VISIBLE);
				}
				else {
					timeText.setVisibility(View.INVISIBLE);
				}
				timeBlinkOn = !timeBlinkOn;
			}
		}
	});

	/**
	 * Updates the position once and then reposts itself after 1000 ms only while the service
	 * reports playing, so a pause or stop ends the loop after one last update. It is posted on
	 * seekBar when that exists and on timeText otherwise, which is why onStop removes it from both
	 * views.
	 */
	private Runnable progressTicker = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					// getPosition gives seconds, or -1 when there is no position. In that case -1
					// still goes to the seek bar, but the text falls back to 0:00.
					int currentSecs = audioService.getPosition();
					if (currentSecs != -1) {
						seekBar.setProgress(currentSecs);
						setTimeText(TimeFormatter.format(currentSecs));
					}
					else {
						seekBar.setProgress(currentSecs);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
				else {
					// Without a seek bar only the text changes. setTimeText looks timeText up if
					// needed before the repost below uses it.
					int currentSecs = audioService.getPosition();
					if (currentSecs != -1) {
						setTimeText(TimeFormatter.format(currentSecs));
					}
					else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeText.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	// Playlist management
	private boolean playlistExpandable;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, with -1 for none. It is reset
	 * to -1 by whichever of onServiceConnected or refreshPlaylistView first has both a playlist
	 * and a service.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Asks for a start from track 0 once a playlist and a service both exist; it is cleared once
	 * that has been acted on. onCreate starts it as false.
	 */
	private boolean autoPlayPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingConfig;
	/**
	 * The refresh menu item, kept only when needsRefresh leaves it in the menu. While it is null,
	 * showRefreshAnimation records the request in refreshProgress instead.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a requested refresh animation until the menu exists. It survives recreation as
	 * StartProgressWhenActionReady.
	 */
	private boolean refreshProgress;
	/**
	 * True for expandable playlists; it keeps the refresh item in the options menu. It is saved as
	 * NeedRefreshAction.
	 */
	private boolean needsRefresh;

	/**
	 * The stored name is parsed with valueOf, which throws if the string is not a ShuffleMode
	 * constant. setShuffleMode writes name(), so the two stay in step.
	 */
	private Playlist.ShuffleMode getPlaylistShuffleMode() {
		// The mode stored under "PLAYLIST_MODE" by setShuffleMode; without one, the fallbacks below.
		Playlist.ShuffleMode sm = getPrefs().contains("PLAYLIST_MODE") ? Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE", null)) : null;
		// With no stored mode, the in-memory playlist wins over the service's list, and SEQUENTIAL
		// applies only when neither exists.
		if (sm == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			sm = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return sm;
	}

	/**
	 * Inflated in onCreateDialog(TRACK_INFO) and reused by onPrepareDialog and onSaveInstanceState
	 * to reach the dialog's views.
	 */
	private View trackInfoView;
	/**
	 * True while the track-info dialog should be open; the OK button or a cancel clears it.
	 * onCreate reads the saved value to choose a quick playlist load.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll of the info dialog's scrollview. It is saved on recreation and reapplied
	 * after the description text is set.
	 */
	int trackInfoScrollY;
	/**
	 * The item whose info is being fetched. onPrepareDialog(WAIT_INFO) reads it to choose the
	 * fetch task, and a non-null saved value tells onCreate that a fetch was under way.
	 */
	AudioItem pendingItem;

	/**
	 * Dialog ids for the showDialog and onCreateDialog mechanism: TRACK_INFO is the result dialog,
	 * and WAIT_INFO is the indeterminate progress dialog shown while fetching.
	 */
	private static final int TRACK_INFO = 2;
	private static final int WAIT_INFO = 3;

	/**
	 * Text for the info dialog, filled by the fetch callbacks and saved in the instance state. A
	 * null or empty field hides its heading, divider and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The running fetch. It is cancelled in onDestroy or when the progress dialog is cancelled,
	 * and cleared when a result arrives.
	 */
	TrackInfoTask infoTask;
	/**
	 * Uri of the last live stream whose stats came back empty, saved across recreation as
	 * LastBad7Html. Declaring it volatile makes writes from one thread visible to reads on
	 * another.
	 */
	volatile String lastHtmlSource;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private ServiceSession trackInfoLoader;

	// Controls

	private TextView titleText;

	/**
	 * Looked up only in the Stopped branch of AudioServiceReceiver and set back to null in onStop.
	 * While it is null, position updates change only the time text.
	 */
	private SeekBar seekBar;
	/**
	 * The last text passed to setTrackTitle. It is saved as StatusText and compared with
	 * R.string.no_track to decide whether a stop or a new now-playing text clears the title.
	 */
	private String statusText;
	private TextView timeText;

	/**
	 * These buttons are found by id on first use. When both exist, updatePlayControls keeps
	 * exactly one of play and pause visible.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * showToast reuses this single toast, so quick mode changes replace its text instead of
	 * creating new toasts.
	 */
	private Toast toast = null;

	/**
	 * Registered in onStart for the cache's status, downloaded, deleted and loaded broadcasts, and
	 * unregistered in onStop.
	 */
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * A loaded cache is first reconciled with the files by the CacheSyncTask, which redraws the
	 * rows itself. Any other cache change just redraws them.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.mivorio.dev130378.app204275.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
				// A sync that is still running is cancelled so its result is dropped in favour of
				// the new task, which reads the freshly loaded cache.
				if (cacheTask != null) cacheTask.cancel(true);
				cacheTask = new CacheSyncTask();
				// The task reaches the playlist, the services and the helper methods through this
				// reference.
				cacheTask.activity = Radio234279.this;
				cacheTask.execute();
			}
			else if (recyclerView != null && recyclerView.getAdapter() != null) {
				recyclerView.getAdapter().notifyDataSetChanged();
			}
		}
	}

	/**
	 * True only when a service exists and its list matches this screen's playlist. UI updates and
	 * receivers check this, so playback of a different list does not change these controls.
	 */
	private boolean isPlayingPlaylist() {
		return ( (audioService != null) && ( (playlist != null) && playlist.matches(audioService.getPlaylist()) ) );
	}


	/**
	 * statusText is recorded even when the view is missing, so the title is still saved and can be
	 * shown again after recreation.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleText == null) {
			titleText = (android.widget.TextView)findViewById(R.id.track_title);
		}
		if (titleText != null) {
			titleText.setText(title);
		}
	}
	
	/**
	 * Asks the playlist manager service to rebuild the list from the four resource arrays and save
	 * it as Radio234279_playlist.json; the result arrives as a PLAYLIST_EXPANDED broadcast. The
	 * built playlist is placed in the manager's static slot before startService, so it is already
	 * there when the intent is delivered.
	 */
	private void expandPlaylist() {
		Intent i = new Intent("com.mivorio.dev130378.app204275.Radio234279.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio234279_PlaylistManager.class);
		Playlist.Builder ex = new Playlist.Builder(this);
		ex.playlistKey = "Radio234279/radio_playlist_204275_130378_234279";
		ex.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
		ex.shuffleMode = getPlaylistShuffleMode();
		// Repeat is set to OFF here; the PLAYLIST_EXPANDED handler later applies the stored repeat
		// and shuffle modes to the returned list.
		ex.repeatMode = Playlist.RepeatMode.OFF;
		ex.ownerClass = getClass().getName();

		Radio234279_PlaylistManager.setCurrentPlaylist(ex.build());

		i.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.FILES_RES_ID", R.array.Radio234279_track_files);
		i.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio234279_track_titles);
		i.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio234279_track_descriptions);
		i.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio234279_track_types);
		i.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.FILENAME", "Radio234279_playlist.json");
		i.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(i);

		// The indicator stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
		showRefreshAnimation();
	}

	/**
	 * Binds the current playlist to the list, restores the saved scroll position, and then carries
	 * out any pending autoplay.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		// The adapter is created only once; after that it just receives the new playlist, so the
		// row layout and listeners stay attached.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio234279));
		}
		else {
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// listIndex is written by savePlaybackState and read with a default of 0. These are the
		// activity's own preferences, not the file getPrefs opens.
		SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
		if (sp != null) {
			int index = sp.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		if ( (playlist != null) && (audioService != null) ) {
			// An explicit track from the launching intent takes priority. It plays only if the
			// service is stopped, or paused on a different list; for example, a track paused on
			// this same list stays paused. The request is dropped in either case.
			if (autoPlayTrack >= 0) {
				boolean playingSame = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingSame)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				// With no pending request the method returns here and leaves autoPlayPending
				// untouched.
				if (!autoPlayPending) {
					return;
				}
				boolean playingSame = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingSame)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * The preferences file that holds the PLAYLIST_MODE and REPEAT_MODE names.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev130378.app204275.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Writes the scroll position, player state and current track to the activity's preferences.
	 * commit is synchronous, so the values are stored before the caller continues, and nothing is
	 * written without a layout manager.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
			// example while a single tall row fills the view; that case is stored as 0.
			if (index == -1) {
				index = 0;
			}
			SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
			if (sp != null) {
				SharedPreferences.Editor editor = sp.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						int track = playlist.currentIndex();
						editor.putInt("currentTrack", track);
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * After the base class's delayed-load step, the ad is loaded again into contentAdLayout.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Codes 1, 2 and 3 come from ensureStoragePermission and map to ringtone, notification and
	 * alarm. A grant sets the stored pendingTrackIndex as that sound; other codes go to the base
	 * class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 1:
			// If the request is canceled, the result array is empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// Pending state is cleared for every code, including denials and codes the base class
		// handled.
		pendingRequest = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Returns "radio_event": "Radio" becomes "radio" and then gets "_event" appended.
	 */
	private static String getAnalyticsCategory() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio234279_activity_title);
	}

	/**
	 * The parent class names that the base class uses come from R.array.activity_000_classes.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	// Listeners
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binOrSvc) {
			// The binder exposes the service object itself through serviceReference.get(), so the
			// calls below go straight to it.
			cacheService = (AudioCacheService)((ServiceBinder)(binOrSvc)).serviceReference.get();
			cacheBound = true;

			// selectFile runs before mergeAndDelete, so Radio234279_cache.dat is merged while
			// audio_cache.dat is already selected.
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Radio234279_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			trackInfoLoader = null;
		}
	};

	private ServiceConnection playbackConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binOrSvc) {
			audioService = (AudioService)((ServiceBinder)(binOrSvc)).serviceReference.get();
			serviceBound = true;
			// updateUI runs before the playlists are reconciled, so the controls first show
			// whatever the service is already playing.
			updateUI();
			if (audioService != null) {
				if (isPlayingPlaylist()) {
					if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}

			// The service gets this screen's playlist only when its own list is absent or empty. A
			// non-matching, non-empty list is left in place.
			if ( (playlist != null) && (audioService != null) ) {
				Playlist ap = audioService.getPlaylist();
				if ( (ap != null) && (ap.size() != 0) ) {
					// The service already holds a playlist; adopt it if it is the same one.
					if (playlist.matches(ap)) {
						// Adopting the service's instance means index and state changes made by
						// the service are visible here and in the adapter.
						playlist = ap;
						// Player type 3 is also set by the other paths here that give the service
						// a playlist.
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(ap);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				// An explicit autoplay track wins over autoPlayPending, and both are cleared after
				// playing. Unlike refreshPlaylistView, this path does not check the service state
				// first.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		public void onServiceDisconnected(ComponentName classname) {
			serviceBound = false;
		}
	};

	/**
	 * Before API 23, WRITE_SETTINGS is granted at install, so true is assumed. From API 23 on,
	 * Settings.System.canWrite reports the special runtime grant.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= 23) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * False only when the phone type is PHONE_TYPE_NONE. A missing TelephonyManager counts as
	 * telephony being present.
	 */
	private boolean hasTelephony() {
		boolean canSupportRingtones = true;
		TelephonyManager tm = (TelephonyManager)(getSystemService(Context.TELEPHONY_SERVICE));
		if ( (tm != null) && (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) ) {
			canSupportRingtones = false;
		}
		return canSupportRingtones;
	}

	/**
	 * Stores the request and asks the user to open the system write-settings screen for this
	 * package; the outcome comes back in onActivityResult with code 50. Declining or cancelling
	 * clears the pending request.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
		pendingRequest = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// showConfirmDialog gives OK and Cancel the same listener, so which tells
						// them apart; any button other than positive abandons the request.
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev130378.app204275"));
							startActivityForResult(intent, 50);
							break;
						default:
							pendingRequest = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequest = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only code 50 is handled here. If the grant was given and a request is still pending, the
		// chain moves on to the storage permission; otherwise the pending request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ( (pendingRequest != -1) && (pendingTrackIndex != -1) ) {
					ensureStoragePermission(pendingRequest, pendingTrackIndex);
				}
			}
			else {
				pendingRequest = -1;
				pendingTrackIndex = -1;
			}
		}
		// The base class still receives every result, code 50 included.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The second step of setting a sound. Without WRITE_EXTERNAL_STORAGE it either shows a
	 * rationale dialog first or shows the system prompt directly, and onRequestPermissionsResult
	 * finishes the job. With the permission already held, the sound is set at once.
	 */
	private void ensureStoragePermission(final int requestCode, final int trackIndex) {
		pendingRequest = requestCode;
		pendingTrackIndex = trackIndex;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// pendingRequest is read when the button is pressed. It holds
									// requestCode because it was stored at the start of this
									// method.
									ActivityCompat.requestPermissions(Radio234279.this,
											new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingRequest);
									break;
								default:
									pendingRequest = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequest = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		}
		else {
			// Codes outside 1 to 3 set nothing but still clear the pending state.
			switch (requestCode) {
			case 1:
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * OK and Cancel share one click listener, which receives BUTTON_POSITIVE or BUTTON_NEGATIVE.
	 * Back or a touch outside the dialog goes to cancelHandler instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelHandler) {
		new android.support.v7.app.AlertDialog.Builder(this).
				setMessage(message).
				setPositiveButton(android.R.string.ok, handler).
				setNegativeButton(android.R.string.cancel, handler).
				setOnCancelListener(cancelHandler).
				create().
				show();
	}

	/**
	 * Pause shows only when the player is playing this screen's list. Example: the service is
	 * playing another list, so playerPlaying is true but isPlaying is false, and the play button
	 * shows.
	 */
	private void updatePlayControls(boolean playerPlaying) {
		boolean isPlaying = (playerPlaying && isPlayingPlaylist());
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Looks the view up lazily and does nothing when the layout has no time_current view.
	 */
	private void setTimeText(String text) {
		if (timeText == null) {
			timeText = (TextView)findViewById(R.id.time_current);
		}
		if (timeText != null) {
			timeText.setText(text);
		}
	}

	/**
	 * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)", followed by
	 * a space and the uri when it is shareable. An item without a title uses its uri alone. A
	 * non-empty result is formatted through R.string.listening_to; otherwise "" is returned.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			String title = item.title;
			if ( (title != null) && (title.length() > 0) ) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = ( (artist != null) && (artist.length() > 0) );
				boolean hasAlbum = ( (album != null) && (album.length() > 0) );
				boolean hasYear = ( (year != null) && (year.length() > 0) );
				// Separators appear only between parts that are present. Example: album "B" and
				// year "2001" with no artist give "Song (B, 2001)".
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", ";
							title += album;
						}
						if (hasYear) {
							title += ", ";
							title += year;
						}
					}
					else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", ";
							title += year;
						}
					}
					else {
						if (hasYear) {
							title += year;
						}
					}
					title += ")";
				}
				// The uri is appended even when no metadata was added. Example: "Song", then a
				// space, then the uri.
				if (item.hasUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				nowPlayingText = title;
			}
			else {
				String urlTitle = item.uri;
				if ( (urlTitle != null) && (urlTitle.length() > 0) ) {
					nowPlayingText = item.uri;
				}
			}
		}
		return (nowPlayingText.length() > 0) ? getString(R.string.listening_to, nowPlayingText) : "";
	}

	@Override
	protected void onDestroy() {
		// Cancels any running info fetch and stops the blinking. audioService is set to null, so
		// the ticker and other callbacks that check it stop acting.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list scroll and playback state are saved each time the screen leaves the foreground.
		savePlaybackState();
		retainingConfig = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// This only records that state is being retained; the returned object is whatever the base
		// class provides.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Binds both services and registers the four receivers. onStop undoes each of these steps, so
	 * the two methods must stay balanced.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerSource = PodcastPreferences.getPlaybackMode(this);

		// A service that is already bound, or whose bind is pending, is left alone, so restarts do
		// not stack connections.
		if (serviceBound == false) {
			if (serviceBinding == false) {
				serviceBinding = true;
				Intent startIntent = new Intent("com.mivorio.dev130378.app204275.audio.action.START", null, this, AudioService.class);
				startIntent.putExtra("com.mivorio.dev130378.app204275.extra.PLAYER_TYPE", 3);
				// BIND_AUTO_CREATE creates the service if needed. The START action and the
				// PLAYER_TYPE extra travel with the bind intent.
				bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
		}
		if (!cacheBound) {
			// Started as well as bound, so downloads still finish into the cache after this screen unbinds.
			Intent ci = new Intent("com.mivorio.dev130378.app204275.AudioCache.action.START", null, this, AudioCacheService.class);
			startService(ci);
			// cacheBound takes bindService's return value, so a failed bind leaves it false and
			// onStop skips the unbind.
			cacheBound = bindService(ci, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app204275.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev130378.app204275.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev130378.app204275.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev130378.app204275.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev130378.app204275.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev130378.app204275.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev130378.app204275.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app204275.Radio234279.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev130378.app204275.Radio234279.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev130378.app204275.Radio234279.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev130378.app204275.Radio234279.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev130378.app204275.Radio234279.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		if (audioCacheServiceReceiver == null) {
			IntentFilter acf = new IntentFilter("com.mivorio.dev130378.app204275.AudioCache.broadcast.STATUS_CHANGE");
			acf.addAction("com.mivorio.dev130378.app204275.AudioCache.broadcast.DOWNLOADED");
			acf.addAction("com.mivorio.dev130378.app204275.AudioCache.broadcast.DELETED");
			acf.addAction("com.mivorio.dev130378.app204275.AudioCache.broadcast.LOADED");
			acf.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(audioCacheServiceReceiver, acf);
		}

		// onStop does not clear audioService, so this call can use the reference from an earlier
		// connection. The new connection calls updateUI again once it arrives.
		updateUI();
	}

	/**
	 * Besides undoing onStart, saves an expandable playlist, but skips the save while the manager
	 * reports itself busy.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (Radio234279_PlaylistManager.isBusy(this) == false) {
				savePlaylist();
			}
		}
		// The sync loop checks isCancelled for each row, so cancelling here stops it early, and
		// its redraw is skipped.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioCacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The progress ticker may be posted on either view, so it is removed from both.
		if (seekBar != null) {
			seekBar.removeCallbacks(progressTicker);
		}
		if (timeText != null) {
			timeText.removeCallbacks(progressTicker);
		}
		// The dropped view references are looked up again by id the next time they are needed.
		titleText = null;
		seekBar = null;
		hideRefreshAnimation();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share and refresh items come from the menu resource and are removed unless they are
		// enabled.
		if (shareVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (needsRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			// A refresh requested before the menu existed starts now that refreshItem is known.
			if (refreshProgress) {
				showRefreshAnimation();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Items that leave handled false also go to the base class. This includes both shuffle items,
	 * which have already changed the mode by then.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		// Repeat items change the mode only when a playlist exists; otherwise they fall through to
		// the base class.
		case R.id.repeat_mode_off:
			handled = false;
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			handled = false;
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			handled = false;
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.shuffle_mode_off:
			handled = false;
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			handled = false;
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(i);
			}
			handled = true;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		// The share text prefers the service's current title, unless it equals the no-track
		// string, plus the current item's uri. Next comes the playlist's current item through
		// buildNowPlayingText, and the app name is the last fallback.
		case R.id.share:
			String shareText = "";
			if ( (audioService != null) && audioService.hasTrack() ) {
				String title = audioService.getCurrentTitle();
				if ( (title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)) ) {
					shareText = getString(R.string.listening_to, title);
				}
				AudioItem nowPlayingItem = audioService.getCurrentItem();
				if ( (nowPlayingItem != null) && nowPlayingItem.hasUri() ) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += nowPlayingItem.uri;
				}
			}
			else if ( (playlist != null) && (playlist.currentIndex() != -1) ) {
				AudioItem currentItem = playlist.getCurrent();
				shareText = buildNowPlayingText(currentItem);
			}
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, AppTheme.getAppName(this, accentColor));
			}
			Intent androidShare = new Intent(android.content.Intent.ACTION_SEND);
			androidShare.setType("text/plain");
			androidShare.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(androidShare);
			handled = true;
			break;
		// The scroll position is saved before the expansion replaces the list; expandPlaylist also
		// starts the refresh animation.
		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();
			getAnalyticsCategory();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		default:
			break;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	private void showRefreshAnimation() {
		if (refreshItem != null) {
			// Expanding the item's action view is the visible animation. refreshProgress is
			// cleared because the request has now been carried out.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshProgress = false;
		}
		else {
			// Deferred until the options menu provides the refresh item
			refreshProgress = true;
		}
	}

	private void hideRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshProgress = false;
	}

	/**
	 * Asks the manager to load the saved JSON, passing maxAgeMillis as MAX_AGE_MILLISECS; callers
	 * pass 86400000 (24 hours) or 0. The receiver handles PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED
	 * by expanding.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent i = new Intent("com.mivorio.dev130378.app204275.Radio234279.PlaylistManager.action.LOAD", null, this, Radio234279_PlaylistManager.class);
		i.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.FILENAME", "Radio234279_playlist.json");
		i.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(i);
	}

	/**
	 * The playlist goes through the manager's static slot before the SAVE intent, which carries
	 * only the file name.
	 */
	private void savePlaylist() {
		Intent i = new Intent("com.mivorio.dev130378.app204275.Radio234279.PlaylistManager.action.SAVE", null, this, Radio234279_PlaylistManager.class);
		i.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.FILENAME", "Radio234279_playlist.json");
		Radio234279_PlaylistManager.setCurrentPlaylist(playlist);
		startService(i);
	}

	// Service methods

	private void updateUI()
	{
		// Does nothing unless the service is playing this screen's playlist.
		if ( (audioService != null) && isPlayingPlaylist() ) {
			if (audioService.hasTrack()) {
				// The service's title is used only while titleText is null: never looked up yet,
				// or cleared by onStop or playTrack. Otherwise the broadcasts keep the title
				// current.
				if (titleText == null) {
					setTrackTitle(audioService.getCurrentTitle());
				}

				int currentSecs = audioService.getPosition();
				String text = (currentSecs != -1) ? TimeFormatter.format(currentSecs) : "0:00";
				setTimeText(text);

				// Starts the one-second progress loop, which stops by itself once playback stops.
				if (audioService.isPlaying() && (timeText != null)) {
					timeText.postDelayed(progressTicker, 1000);
				}
			}
			else {
				setTimeText("0:00");
			}

			updatePlayControls(audioService.isPlaying());
		}
	}

	/**
	 * Selects the index in the playlist. If the adapter has an item at that index and a service
	 * exists, the service gets this playlist and its play action with TRACK_INDEX.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem appItem = (adapter != null) ? (AudioItem)adapter.getItem(trackIndex) : null;
		if (appItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				i.putExtra("com.mivorio.dev130378.app204275.extra.TRACK_INDEX", trackIndex);
				startService(i);
				// Cleared so the next updateUI fetches the new track's title.
				titleText = null;
				// When not bound, binding with the play intent lets onServiceConnected refresh the
				// UI; otherwise the UI is refreshed right away.
				if (serviceBound == false) {
					serviceBinding = true;
					bindService(i, playbackConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updateUI();
				}
			}
		}
	}

	/**
	 * Applies the mode to the screen's playlist and to the service's playlist (which may be the
	 * same object), then stores it under PLAYLIST_MODE. getPlaylistShuffleMode reads that stored
	 * value first from then on.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = newMode;
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = newMode;
		}
		SharedPreferences sp = getPrefs();
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}
		// A toast appears only for a non-empty message; the menu items pass null.
		if ( (message != null) && (message.length() > 0) ) {
			showToast(message);
		}
	}

	/**
	 * The mode stored under "REPEAT_MODE" by setRepeatMode, OFF without one. Loaded and expanded
	 * playlists receive this mode.
	 */
	private Playlist.RepeatMode getPlaylistRepeatMode() {
		return getPrefs().contains("REPEAT_MODE") ? Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", null)) : Playlist.RepeatMode.OFF;
	}

	/**
	 * Unlike shuffle, repeat reaches the service through its setRepeatMode rather than its
	 * playlist, and it is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeat);
		}
		if (playlist != null) {
			playlist.repeatMode = repeat;
		}
		SharedPreferences sp = getPrefs();
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeat.name());
				editor.commit();
			}
		}
		if ( (message != null) && (message.length() > 0) ) {
			showToast(message);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display string. Any other value throws
	 * IllegalArgumentException, so only the ringtone, notification and alarm types may be passed.
	 */
	private String getSoundTypeName(int whichSound) {
		int resId;
		switch (whichSound) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + whichSound);
		}
		return getString(resId);
	}

	/**
	 * Checks before starting SetRingtoneService: external storage must be mounted, the index
	 * valid, the item not a live stream, and a ringtone needs telephony. Each refusal shows a long
	 * toast.
	 */
	private void setAsSound(int trackIndex, int whichSound) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) == false) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(whichSound)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			final Playlist list = playlist;
			final AudioItem appItem = (list.isValidIndex(trackIndex)) ? list.getItem(trackIndex) : null;
			if (appItem != null) {
				if (appItem.type.isLive()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(whichSound)), Toast.LENGTH_LONG).show();
					return;
				}
				else if ( (hasTelephony() == false) && (whichSound == RingtoneManager.TYPE_RINGTONE) ) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				// The item, the playlist folder and the sound type travel as extras; AudioItem is
				// a Parcelable, as the instance-state code also relies on.
				Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
				ringtoneIntent.putExtra("com.mivorio.dev130378.app204275.SetRingtoneService.AUDIO_ITEM", appItem);
				ringtoneIntent.putExtra("com.mivorio.dev130378.app204275.SetRingtoneService.AUDIO_FOLDER", list.folder);
				ringtoneIntent.putExtra("com.mivorio.dev130378.app204275.SetRingtoneService.RINGTONE_TYPE", whichSound);
				startService(ringtoneIntent);
			}
			else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Sets up the controls and the list, and restores the dialog and refresh state. It then either
	 * asks the manager for a saved playlist or builds one directly from resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio234279_activity_title);

		// The controls layout is inflated into the music_controls stub. With setInflatedId(NO_ID),
		// the inflated root keeps its own id.
		ViewStub vs = (ViewStub)findViewById(R.id.music_controls);
		if (vs != null) {
			vs.setLayoutResource(R.layout.radio_controls);
			vs.setInflatedId(View.NO_ID);
			if (vs.inflate() == null) {
				vs.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// setHasFixedSize tells RecyclerView that changes to the adapter's content do not change
		// the view's own size.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = AppTheme.getAccentColor(this);
		}

		boolean gettingTrackInfo = false;
		// Restores the info-dialog state and the refresh flags that onSaveInstanceState wrote,
		// under the same keys.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastHtmlSource = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pendingItem means a fetch was under way. It counts like an open dialog when
			// the playlist load is chosen below.
			gettingTrackInfo = pendingItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent caller = getIntent();
		if (caller != null) {
			// AutoPlayTrack defaults to -1, meaning no autoplay.
			autoPlayTrack = caller.getIntExtra("AutoPlayTrack", -1);
			boolean autoPlayNow = caller.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// When the manager is not already loading, an expandable list is loaded from its saved
		// file, while a fixed list is built straight from the four resource arrays and shown at
		// once.
		if (Radio234279_PlaylistManager.isLoading(this) == false) {
			if (Playlist.isExpandable(this, R.array.Radio234279_track_types, R.array.Radio234279_track_files)) {
				playlistExpandable = true;
				needsRefresh = true;
				// An open or pending info dialog passes 0 instead of 86400000 (24 hours) as the
				// maximum age.
				boolean quickFetch = (showingTrackInfo || gettingTrackInfo) ? true : false;
				loadPlaylist(quickFetch ? 0L : 86400000L);
			}
			else {
				playlistExpandable = false;
				Playlist.Builder ex = new Playlist.Builder(this);
				ex.playlistKey = "Radio234279/radio_playlist_204275_130378_234279";
				ex = ex.setExpansionFromResources(this, R.array.Radio234279_track_files, R.array.Radio234279_track_titles, R.array.Radio234279_track_descriptions, R.array.Radio234279_track_types);
				ex.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
				ex.shuffleMode = getPlaylistShuffleMode();
				ex.repeatMode = Playlist.RepeatMode.OFF;
				ex.ownerClass = getClass().getName();
				Playlist builtPlaylist = ex.build();
				playlist = builtPlaylist;
				refreshPlaylistView();
			}
		}
		else {
			// While the manager is loading, only flags are set. A fresh start derives
			// expandability, a recreation keeps the restored flags, and an expansion in progress
			// shows the refresh animation.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio234279_track_types, R.array.Radio234279_track_files);
				needsRefresh = playlistExpandable;
			}
			boolean manager = Radio234279_PlaylistManager.isExpanding(this);
			if (manager) {
				showRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display d = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (d != null) {
			rotation = d.getRotation();
		}

		// -1 means no toolbar swatch is known yet, so the colors come from the toolbar theme.
		applyToolbarColors(-1);
	}

	/**
	 * For expandable lists, checks the manager's status on return. EXPANDED starts a new
	 * expansion, and SAVED reloads with a 24-hour maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.onRestart();
			PlaylistStatus ps = Radio234279_PlaylistManager.readStatus(this);
			if (ps == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (ps == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Display rotation at creation; it stays -1 when there is no default display.
	 */
	private int rotation = -1;

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		// A background of -1 means there is no swatch color. The controls keep their background
		// but still take the foreground color.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(foregroundColor);
	}

	/**
	 * With -1, the text color comes from the toolbar theme's context; otherwise the given color is
	 * used. The tint color is derived from it, but the icons and texts below are colored with
	 * themeTextColor.
	 */
	private void applyToolbarColors(int foregroundColor) {
		if (foregroundColor == -1) {
			int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				themeTextColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
			}
		}
		else {
			themeTextColor = foregroundColor;
		}
		themeTintColor = themeTextColor;
		int id = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (id != 0) {
			themeTintColor = ThemeUtils.getTintColor(ThemeUtils.createThemedContext(this, id), themeTextColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			// SRC_IN keeps the icon's shape and fills its opaque pixels with the text color.
			imageView.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(themeTextColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(themeTextColor);
		}

		imageView = (ImageView)findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Writes everything onCreate restores, under matching keys.
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastHtmlSource);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll is read from the live dialog only while it is showing. Otherwise
		// TrackInfoScrollY is not written, and onCreate reads 0.
		if (showingTrackInfo && (trackInfoView != null)) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshProgress);
		outState.putBoolean("NeedRefreshAction", needsRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			// Play resends the service's play action for the playlist's current index, or index 0
			// without a playlist. Prev and next go to the service only while it plays this
			// playlist; otherwise they just move the local selection and redraw.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = (playlist != null) ? playlist.currentIndex() : 0;
					i.putExtra("com.mivorio.dev130378.app204275.extra.TRACK_INDEX", trackIndex);
					i.putExtra("com.mivorio.dev130378.app204275.extra.PLAYER_TYPE", 3);
					startService(i);
					getAnalyticsCategory();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(i);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
			}
			else if (id == R.id.prev) {
				if (isPlayingPlaylist()) {
					Intent i = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(i);
				}
				else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(i);
				}
				else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Toggles between the two modes based on the stored or fallback mode, and confirms
				// with a toast.
				if (getPlaylistShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Cycles off, one track, all tracks, then off again, starting from the stored mode
				// rather than the playlist's.
				switch (getPlaylistRepeatMode()) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public void onTrackClick(int position) {
		// Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);
		getAnalyticsCategory();
		getActivityTitleForAnalytics();
	}

	/**
	 * The menu group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share)
	 * and the item id carries the row position, which onContextItemSelected decodes.
	 */
	@Override
	public void onTrackMenu(ContextMenu menu, int position) {
		if ( (playlist != null) && playlist.isValidIndex(position) ) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			// Cache entries come from the cache service for cacheable, non-live items. The last
			// argument is true when this row is the track now playing from this list.
			if (item != null && item.isCacheable() && !item.type.isLive() && cacheService != null) {
				cacheService.addMenuItems(menu, position, item, audioService, isPlayingPlaylist() && playlist.currentIndex() == position);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id is the row position set in onTrackMenu or by the cache service's items. An
		// id of -1 has no position and goes to the base class.
		final int position = menuItem.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(menuItem);
		}
		switch (menuItem.getGroupId()) {
		// The sound groups start the permission chain: the write-settings grant first if needed,
		// then storage. A disabled group falls out of the switch and returns true.
		case 1:
			if (ringtoneAllowed) {
				if (canWriteSettings()) {
					ensureStoragePermission(1, position);
				}
				else {
					requestWriteSettingsPermission(1, position);
				}
				return true;
			}
			break;
		case 2:
			if (notificationAllowed) {
				if (canWriteSettings()) {
					ensureStoragePermission(2, position);
				}
				else {
					requestWriteSettingsPermission(2, position);
				}
				return true;
			}
			break;
		case 3:
			if (alarmAllowed) {
				if (canWriteSettings()) {
					ensureStoragePermission(3, position);
				}
				else {
					requestWriteSettingsPermission(3, position);
				}
				return true;
			}
			break;
		case 4:
			if (shareAllowed) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem appItem = playlist.getItem(position);
					if (appItem != null) {
						String text = buildNowPlayingText(appItem);
						if (text.length() == 0) {
							text = getString(R.string.listening_to, AppTheme.getAppName(this, accentColor));
						}
						intent = new Intent(android.content.Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
					return true;
				}
			}
			break;
		// Info remembers the item and shows the progress dialog; onPrepareDialog(WAIT_INFO) then
		// starts the actual fetch.
		case 6: {
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(position);
				if (selectedItem != null) {
					boolean isLiveStream = selectedItem.type.isLive();
					pendingItem = selectedItem;
					showDialog(WAIT_INFO);
				}
			}
			return true;
		}
		case 11: {
			// Download the track and start playing it once cached
			if (playlist != null) {
				AudioItem appItem = playlist.getItem(position);
				if ( (appItem != null) && appItem.isCacheable() && !appItem.type.isLive() ) {
					// Each PendingIntent gets its own request code from RequestCodes.next.
					int cacheId = RequestCodes.next();
					Playlist parcelList = playlist;
					String name = appItem.title;
					Intent autoplayIntent = new Intent("com.mivorio.dev130378.app204275.audio.action.PLAY", null, this, AudioService.class);
					autoplayIntent.putExtra("com.mivorio.dev130378.app204275.extra.TRACK_INDEX", position);
					autoplayIntent.putExtra("com.mivorio.dev130378.app204275.extra.PLAYER_TYPE", 3);
					if (parcelList != null) {
						// The autoplay intent carries the playlist id, the manager's action prefix
						// and a PendingIntent that loads Radio234279_playlist.json, so it can be
						// fired later without this screen.
						autoplayIntent.putExtra("com.mivorio.dev130378.app204275.extra.PLAYLIST_ID", parcelList.id);
					}
					autoplayIntent.putExtra("com.mivorio.dev130378.app204275.extra.PLAYLIST_MANAGER_PREFIX", Radio234279_PlaylistManager.getActionPrefix());
					if ( (name != null) && !name.isEmpty() ) {
						autoplayIntent.putExtra("com.mivorio.dev130378.app204275.extra.TITLE", name);
					}

					Intent loadPlaylistIntent = Radio234279_PlaylistManager.createLoadIntent(this, "Radio234279_playlist.json");
					autoplayIntent.putExtra("com.mivorio.dev130378.app204275.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
					PendingIntent pending = PendingIntent.getService(this, cacheId, autoplayIntent, 0);
					if (pending != null) {
						// With a bound cache service the download starts directly; otherwise the
						// same request goes out as a DOWNLOAD intent with AUTOPLAY set to true.
						if (cacheService != null) {
							cacheService.download(appItem.uri, false, true, pending);
						}
						else {
							Intent serviceIntent = new Intent("com.mivorio.dev130378.app204275.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev130378.app204275.extra.FROM_URI", appItem.uri);
							serviceIntent.putExtra("com.mivorio.dev130378.app204275.extra.AUTOPLAY", true);
							serviceIntent.putExtra("com.mivorio.dev130378.app204275.extra.AUTOPLAY_INTENT", pending);
							startService(serviceIntent);
						}
						getAnalyticsCategory();
						getActivityTitleForAnalytics();
						return true;
					}
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					return true;
				}
			}
			return true;
		}
		// This queues the download only: no autoplay intent is built, and AUTOPLAY is false.
		case 12: {
			// Queue for download
			if (playlist != null) {
				AudioItem appItem = playlist.getItem(position);
				if ( (appItem != null) && appItem.isCacheable() && !appItem.type.isLive() ) {
					if (cacheService != null) {
						cacheService.enqueueDownload(appItem.uri);
						return true;
					}
					Intent serviceIntent = new Intent("com.mivorio.dev130378.app204275.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("com.mivorio.dev130378.app204275.extra.FROM_URI", appItem.uri);
					serviceIntent.putExtra("com.mivorio.dev130378.app204275.extra.AUTOPLAY", false);
					startService(serviceIntent);
					return true;
				}
			}
			return true;
		}
		case 13: {
			if ( (playlist != null) && (cacheService != null) ) {
				final AudioItem appItem = playlist.getItem(position);
				if (appItem != null) {
					cacheService.cancelDownload(appItem.uri);
					return true;
				}
			}
			return true;
		}
		// Groups 14 and 15 both play the row.
		case 14:
		case 15:
			playTrack(position);
			getAnalyticsCategory();
			getActivityTitleForAnalytics();
			return true;
		// Pause (16) and stop (17) act only when the row is the current track of this playlist in
		// the service.
		case 16: {
			if ( (audioService != null) && (playlist != null)
					&& playlist.matches(audioService.getPlaylist()) && (playlist.currentIndex() == position) ) {
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(i);
				return true;
			}
			return true;
		}
		case 17: {
			if ( (audioService != null) && (playlist != null)
					&& playlist.matches(audioService.getPlaylist()) && (playlist.currentIndex() == position) ) {
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(i);
				return true;
			}
			return true;
		}
		// Resets the progress to 0. For the current track the player's playback is reset too; for
		// other rows only the cache progress changes, and only with a bound cache service.
		case 18: {
			if ( (audioService != null) && (playlist != null) ) {
				boolean changed = false;
				if (playlist.matches(audioService.getPlaylist()) && (playlist.currentIndex() == position)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					audioService.resetPlayback();
					if (cacheService != null) {
						cacheService.setProgress2(playlist.getUri(position), 0);
					}
					changed = true;
				}
				else if (cacheService != null) {
					cacheService.setProgress2(playlist.getUri(position), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			return true;
		}
		// Removes the item from the cache, directly or through a DELETE intent when the service is
		// not bound.
		case 19: {
			if (playlist != null) {
				AudioItem appItem = playlist.getItem(position);
				if (appItem != null) {
					if (cacheService != null) {
						cacheService.deleteItem(appItem.uri);
						return true;
					}
					Intent serviceIntent = new Intent("com.mivorio.dev130378.app204275.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("com.mivorio.dev130378.app204275.extra.FROM_URI", appItem.uri);
					startService(serviceIntent);
					return true;
				}
			}
			return true;
		}
		default:
			return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	// Streams whose status page failed before are not queried again
	private boolean isNewHtml(String html) {
		// Example: after stream U returned empty stats, isNewHtml(U) is false and its info opens
		// without a new query, while any other uri gives true. null is never new.
		return ( (html != null) && !html.equals(lastHtmlSource) );
	}

	private void showToast(String text) {
		if ( (text != null) && (text.length() > 0) ) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private boolean cachedFileExists(String fileName) {
		// False without a bound cache service or a non-empty name; otherwise checks whether the
		// file exists at the service's path for that name.
		return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Hands the new playlist to the service while keeping playback where it is. If the service
	 * holds a list that is neither the new list itself nor the same logical list as
	 * the new one, the method returns and the service keeps its own list. If the service holds no
	 * playlist, it simply takes the new one.
	 */
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		if ( (audioService != null) && (newPlaylist != null) ) {
			Playlist adoptedPlaylist = audioService.getPlaylist();
			if (adoptedPlaylist != null) {
				Playlist.reset();
				if (adoptedPlaylist != newPlaylist) {
					if (!adoptedPlaylist.matches(newPlaylist)) {
						return;
					}
					// Keep the track the player is on
					int trackIndex = adoptedPlaylist.currentIndex();
					// If the adopted list's current index no longer points at the player's item,
					// the item is looked up in the new list with indexOf and then by uri, giving
					// -1 when it is not found.
					if ( (trackIndex == -1) || !AudioItem.isSameTrack(adoptedPlaylist.getItem(trackIndex), audioService.getCurrentItem()) ) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							trackIndex = newPlaylist.indexOf(item);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(item.uri);
							}
						}
						else {
							trackIndex = -1;
						}
					}
					// An index that was not found leaves the new list's own current index in
					// place.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The player state is copied whenever the service had a list, whether or not an
				// index was carried over.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Builds the dialog text for a live stream from its listener stats and shows TRACK_INFO
	 * through the main-thread handler. Stats that are null, or the ListenerStats.empty() instance
	 * (compared by reference), leave the stats section blank.
	 */
	private void showTrackInfo(final AudioItem item, final ListenerStats currentStats) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(WAIT_INFO);

					if ( (currentStats != null) && (currentStats != ListenerStats.empty()) ) {
						String CRLF = System.getProperty("line.separator");

						trackInfoTitle = item.title;
						if (currentStats.getStreamTitle().length() > 0) {
							// The stream title follows after a blank line: the item title, two
							// line separators, then the stream title.
							trackInfoTitle += CRLF + CRLF + currentStats.getStreamTitle();
						}

						boolean online = (currentStats.online != 0);
						trackInfoShoutcast = getString(online ? R.string.metadata_status_online : R.string.metadata_status_offline) + CRLF;
						trackInfoShoutcast += getString(R.string.metadata_current_listeners, currentStats.currentListeners, currentStats.uniqueListeners) + CRLF;
						trackInfoShoutcast += getString(R.string.metadata_peak_listeners, currentStats.peakListeners) + CRLF;
						trackInfoShoutcast += getString(R.string.metadata_max_listeners, currentStats.maxListeners) + CRLF;
						trackInfoShoutcast += getString(R.string.metadata_bitrate, currentStats.bitrate);
					}
					else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO);

					isNewHtml(item.uri);
				}
			});
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// With the showDialog mechanism a dialog is created once per id and prepared on each show.
		// removeDialog throws WAIT_INFO away, so the next show rebuilds it and its preparation
		// starts a new fetch.
		final Dialog dialog;
		switch(id) {
		case WAIT_INFO:
			ProgressDialog progressBar = new ProgressDialog(this);
			progressBar.setMessage(getString(R.string.getting_track_info));
			progressBar.setIndeterminate(true);
			progressBar.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					// Cancelling tidies up only while a fetch is running.
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingItem = null;
						removeDialog(WAIT_INFO);
					}
				}
			});
			dialog = progressBar;
			break;
		case TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			// Kept in trackInfoView because onPrepareDialog fills this view on each show.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder( this )
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
				}
			}).
			setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			})
			.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each TRACK_INFO section (artist, album, year, stats, description) shows its heading and
		// divider only when its text is non-empty. For WAIT_INFO, this method is where the fetch
		// actually starts.
		if (id == TRACK_INFO) {
			if (showingTrackInfo && (trackInfoView != null)) {
				final TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is restored in a posted runnable so it applies after the new
						// text has been laid out; it is restored only when there is a description.
						final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null) {
							scroll.post(new Runnable() { public void run() { scroll.scrollTo(0, trackInfoScrollY); } });
						}
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == WAIT_INFO) {
			final AudioItem selectedItem = pendingItem;
			if (selectedItem != null) {
				// For live streams, listener stats are queried unless this uri already failed; an
				// error is handled as empty stats.
				if (selectedItem.type.isLive()) {
					if (isNewHtml(selectedItem.uri)) {
						pendingItem = selectedItem;
						StreamInfoTask infoTask2 = new StreamInfoTask(new StreamInfoTask.Callback() {
							@Override
							public void onPreExecute() {
							}

							@Override
							public void onError(String html, int code) {
								onStatsParsed(ListenerStats.empty());
							}

							@Override
							public void onStatsParsed(ListenerStats stats) {
								// A null or empty result marks the uri, so later requests for it
								// skip the query.
								if ( (stats == null) || (stats == ListenerStats.empty()) ) {
									lastHtmlSource = selectedItem.uri;
								}
								showTrackInfo(selectedItem, stats);
							}
						});
						infoTask = infoTask2;
						infoTask2.execute(new String[]{ selectedItem.uri });
						return;
					}
					showTrackInfo(selectedItem, ListenerStats.empty());
					return;
				}
				// For non-live items, an asset is read from the app's assets and anything else is
				// fetched by uri with HtmlFetchTask; both report through this callback.
				pendingItem = selectedItem;
				TrackInfoTask.Callback taskListener = new TrackInfoTask.Callback() {
					@Override
					public void onPreExecute() {
					}

					@Override
					public void onInfoParsed(final String title, final String album, final String artist, final String year, final String description) {
						infoTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(WAIT_INFO);
									trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : selectedItem.title;
									trackInfoArtist = artist;
									trackInfoAlbum = album;
									trackInfoYear = year;
									trackInfoShoutcast = "";
									trackInfoDescription = selectedItem.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(TRACK_INFO);
								}
							});
						}
					}
				};
				if (selectedItem.isAsset()) {
					AssetInfoTask fileTask = new AssetInfoTask(taskListener);
					infoTask = fileTask;
					try {
						String location = selectedItem.uri;
						String folder = playlist.folder;
						// Example: folder "music" and uri "a.mp3" give the asset path
						// "music/a.mp3".
						if (folder != null && !"".equals(folder)) {
							location = folder + "/" + location;
						}
						fileTask.execute(new AssetFileDescriptor[] { getAssets().openFd(location) });
						return;
					}
					catch (IOException e) {
						e.printStackTrace();
						infoTask = null;
						pendingItem = null;
						if (handler != null) {
							// Show what the playlist itself knows about the track
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(WAIT_INFO);
									trackInfoTitle = selectedItem.title;
									trackInfoArtist = "";
									trackInfoAlbum = "";
									trackInfoYear = "";
									trackInfoShoutcast = "";
									trackInfoDescription = selectedItem.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(TRACK_INFO);
								}
							});
						}
						return;
					}
				}
				HtmlFetchTask fileTask = new HtmlFetchTask(taskListener);
				infoTask = fileTask;
				fileTask.execute(new String[]{ selectedItem.uri });
				return;
			}
			// Without a pending item there is nothing to fetch, so the progress dialog is removed.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(WAIT_INFO);
					}
				});
			}
		}
	}

	private CacheSyncTask cacheTask;

	/**
	 * Reconciles each row's cache record with the files on disk and with the player's state, away
	 * from the main thread, and redraws the list when any record changed.
	 */
	final class CacheSyncTask extends AsyncTask {

		Radio234279 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] args) {
			// The activity's playlist and service are read once at the start through the activity
			// field set before execute.
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;
			boolean needRefresh = false;
			if ( (playlist != null) && (activity.cacheService != null) ) {
				boolean allowCache = CacheSettings.isOfflineCacheEnabled();
				boolean allowAuto = CacheSettings.isAutoDownloadEnabled();

				if (audioService != null) {
					boolean currentPlaylistSame = playlist.matches(audioService.getPlaylist());
					// When the service plays another list, currentPlaylistSame is false, which
					// alone keeps every row out of the current-item branch below.
					AudioItem currentItem = currentPlaylistSame ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					for (int ii = 0; (ii < count) && !isCancelled(); ii++) {
						AudioItem item = playlist.getItem(ii);
						if (item != null) {
							String from = item.uri;
							boolean sameItem = item.isSameTrackAs(currentItem);

							if (activity.cacheService.isDownloaded(from)) {
								CacheItem priorState = activity.cacheService.getItem(from);
								if (priorState.downloadFlag) {
									// Saved flag without a cached file on disk
									if (!(allowCache && activity.cachedFileExists(priorState.fileName))) {
										activity.cacheService.setDownloadFlag(from, false);
										needRefresh = true;
									}
								}
								else if (priorState.state == CacheItem.CacheState.DOWNLOADED) {
									if (allowCache && activity.cachedFileExists(priorState.fileName)) {
										activity.cacheService.setDownloadFlag(from, true);
									}
									else {
										activity.cacheService.setItemState(from, CacheItem.CacheState.NONE);
									}
									needRefresh = true;
								}

								// The state is taken from priorState as read for this row. Queued
								// rows are enqueued again when auto-download is on, and a playing
								// or streaming row that is not the player's current item becomes
								// STOPPED.
								CacheItem.CacheState confirmedState = priorState.state;
								if (allowAuto && (confirmedState == CacheItem.CacheState.QUEUED) ) {
									if (item.isCacheable() && !item.type.isLive()) {
										activity.cacheService.enqueueDownload(item.uri);
									}
								}
								else if ( ( (confirmedState == CacheItem.CacheState.PLAYING) || (confirmedState == CacheItem.CacheState.STREAMING) )
										&& ( (currentPlaylistSame == false) || (sameItem == false) ) ) {
									activity.cacheService.setItemState(from, CacheItem.CacheState.STOPPED);
									needRefresh = true;
								}
							}
							// The player's current row then takes STREAMING, PLAYING or PAUSED
							// from the live player. A player that is neither playing nor paused
							// leaves the row unchanged.
							if (currentPlaylistSame && sameItem) {
								CacheItem.CacheState currentState;
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										currentState = CacheItem.CacheState.STREAMING;
									}
									else {
										currentState = CacheItem.CacheState.PLAYING;
									}
								}
								else {
									if (!audioService.isPaused()) {
										continue;
									}
									currentState = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setItemState(from, currentState);
								needRefresh = true;
							}
						}
					}
				}
				else {
					// Without a player, only download flags and DOWNLOADED records are reconciled.
					int count = playlist.size();
					for (int ii = 0; (ii < count) && !isCancelled(); ii++) {
						AudioItem item = playlist.getItem(ii);
						if (item != null) {
							String from = item.uri;
							if (activity.cacheService.isDownloaded(from)) {
								CacheItem priorState = activity.cacheService.getItem(from);
								if (priorState.downloadFlag) {
									if (allowCache && activity.cachedFileExists(priorState.fileName)) {
										continue;
									}
									activity.cacheService.setDownloadFlag(from, false);
								}
								else {
									if (priorState.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (allowCache && activity.cachedFileExists(priorState.fileName)) {
										activity.cacheService.setDownloadFlag(from, true);
									}
									else {
										activity.cacheService.setItemState(from, CacheItem.CacheState.NONE);
									}
								}
								needRefresh = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			// Boxed so onPostExecute can unbox it from the raw Object result.
			return new Boolean(needRefresh);
		}

		@Override
		protected final void onPostExecute(Object result) {
			boolean needRefresh = ((Boolean) result).booleanValue();
			if (isCancelled() == false) {
				if (needRefresh && (activity.recyclerView != null)) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

	}

	// Broadcast receivers

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Mirrors player broadcasts into the controls, but only while the service plays this
		 * screen's playlist; broadcasts about other lists are ignored.
		 */
		@Override
		public void onReceive(Context context, Intent broadcastIntent) {
			String action = broadcastIntent.getAction();

			if (isPlayingPlaylist() == false) {
				return;
			}

			if ("com.mivorio.dev130378.app204275.broadcast.STATE_CHANGED".equals(action)) {
				String newState = broadcastIntent.getStringExtra("com.mivorio.dev130378.app204275.extra.STATE");
				int playerType = broadcastIntent.getIntExtra("com.mivorio.dev130378.app204275.extra.PLAYER_TYPE", 0);
				// valueOf throws NullPointerException when the STATE extra is missing and
				// IllegalArgumentException for an unknown name.
				AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(newState);
				switch (playerState) {
				// Preparing shows the new title, the pause button and a reset time before any
				// audio plays.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getCurrentTitle());
					}
					updatePlayControls(true);
					if ( (blinkTimer != null) && (timeText != null) ) {
						blinkTimer.stop();
						timeText.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					updatePlayControls(false);
					if ( (blinkTimer != null) && (timeText != null) ) {
						blinkTimer.stop();
						timeText.setVisibility(View.VISIBLE);
					}
					// On stop the title is cleared unless it already shows the no-track text.
					if ( (statusText != null) && !statusText.equals(getString(R.string.no_track)) ) {
						setTrackTitle("");
					}
					break;
				case Playing:
					updateUI();
					updatePlayControls(true);
					if ( (blinkTimer != null) && (timeText != null) ) {
						blinkTimer.stop();
						timeText.setVisibility(View.VISIBLE);
					}
					break;
				// Paused starts the blinking time, while Playing, Preparing and Stopped stop it
				// and force the text visible.
				case Paused:
					updatePlayControls(false);
					if (blinkTimer != null) {
						blinkTimer.start();
					}
					break;
				default:
					break;
				}
				// Every state change redraws all rows.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev130378.app204275.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// SEEK_POSITION defaults to 0 when it is absent.
					int seekPosition = broadcastIntent.getIntExtra("com.mivorio.dev130378.app204275.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				}
				else {
					int seekPosition = broadcastIntent.getIntExtra("com.mivorio.dev130378.app204275.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.mivorio.dev130378.app204275.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = broadcastIntent.getStringExtra("com.mivorio.dev130378.app204275.extra.NOW_PLAYING_TEXT");
				// While the player is stopped, a new text becomes "" unless the title currently
				// shows no_track. An empty or missing text shows no_track.
				if ( (text != null) && (text.length() != 0) ) {
					if ( (audioService != null) && (audioService.getPlayerState() == AudioService.PlayerState.Stopped) ) {
						if (statusText != null) {
							if (statusText.equals(getString(R.string.no_track)) == false) {
								text = "";
							}
						}
					}
				}
				else {
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
			}
			else if ("com.mivorio.dev130378.app204275.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev130378.app204275.broadcast.ERROR".equals(action)) {
				// An error message replaces the title text.
				String error = broadcastIntent.getStringExtra("com.mivorio.dev130378.app204275.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent broadcastIntent) {
			String action = broadcastIntent.getAction();
			if ("com.mivorio.dev130378.app204275.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev130378.app204275.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * A loaded or expanded list replaces the playlist and gets the stored modes. A missing
		 * saved list starts an expansion, and an expansion error hides the refresh indicator.
		 */
		@Override
		public void onReceive(Context context, Intent broadcastIntent) {
			String action = broadcastIntent.getAction();
			if ("com.mivorio.dev130378.app204275.Radio234279.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean playlistWasPlaying = false;
				if (audioService != null) {
					// The old list counts as playing when the service has no list or its list
					// matches the old playlist. This is checked before playlist is replaced.
					playlistWasPlaying = ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
				}
				Playlist.RepeatMode repeatMode = getPlaylistRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
				// The manager hands the list back through its static slot, not through the intent.
				Playlist newlyLoadedList = Radio234279_PlaylistManager.getCurrentPlaylist();
				if (newlyLoadedList != null) {
					playlist = newlyLoadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Syncing first lets the new list take the player's position; the redraw that
					// follows may autoplay.
					syncWithServicePlaylist(playlist);
					refreshPlaylistView();
					// A freshly loaded list is written back through the manager, along with the
					// stored repeat and shuffle modes just applied.
					savePlaylist();

					// audioService is non-null here, since playlistWasPlaying can be true only
					// when it was set.
					if (playlistWasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateUI();
					if ( (audioService != null) && isPlayingPlaylist() ) {
						if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev130378.app204275.Radio234279.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.mivorio.dev130378.app204275.Radio234279.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistWasPlaying = false;
				if (audioService != null) {
					playlistWasPlaying = ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
				}
				Playlist.RepeatMode repeatMode = getPlaylistRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
				Playlist newlyLoadedList = Radio234279_PlaylistManager.getCurrentPlaylist();
				if (newlyLoadedList != null) {
					playlist = newlyLoadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshPlaylistView();

					if (playlistWasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshAnimation();
			}
			else if ("com.mivorio.dev130378.app204275.Radio234279.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev130378.app204275.Radio234279.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = broadcastIntent.getStringExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// STATUS holds a PlaylistStatus name; only ERROR_EXPANDING changes the UI.
					PlaylistStatus errorStatus = PlaylistStatus.valueOf(statusText);
					switch (errorStatus) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						hideRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Empty body without a super call, so MivorioActivity's version never runs.
	 */
	@Override
	protected void onUserLeaveHint() {
	}
}
