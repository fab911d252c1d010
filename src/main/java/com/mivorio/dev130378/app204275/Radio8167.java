/*
 * Shows a playlist of radio tracks in a RecyclerView and controls playback through a bound
 * AudioService: play, pause, stop, previous, next, shuffle and repeat. It also sets tracks as
 * ringtones, shares them, and manages cached downloads through a bound AudioCacheService. onStart
 * binds both services and registers four local broadcast receivers, and onStop unbinds and
 * unregisters all of them. The playlist comes from Radio8167_PlaylistManager through LOAD, EXPAND
 * and SAVE intents, and the results come back as broadcasts that replace the playlist field and
 * pass it to the service when the two match. Player broadcasts update the title, time, seek bar
 * and play/pause buttons only while the service holds a playlist matching this one. Track details
 * are fetched by background tasks behind a progress dialog, and the info dialog's contents are
 * saved in the instance state so they survive recreation.
 */
package com.mivorio.dev130378.app204275;

import android.Manifest;
import android.annotation.TargetApi;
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio8167 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener,
		AudioListAdapter.TrackMenuListener {
	private static boolean enabled = true;
	/**
	 * Static, so one checker serves every instance of this screen; only isParentReachable consults
	 * it.
	 */
	private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
	/**
	 * Set from the binder in audioConnection and cleared in onDestroy. Binding is asynchronous, so
	 * almost every method checks this for null before using it.
	 */
	private AudioService audioService;
	/**
	 * Set when cacheConnection connects. Methods that need the cache either check it for null or
	 * fall back to sending an intent to AudioCacheService.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * The playlist this screen shows. It is replaced on each PLAYLIST_LOADED or PLAYLIST_EXPANDED
	 * broadcast, and on connect it may be swapped for the service's own instance when the two
	 * match.
	 */
	private Playlist playlist;
	private ServiceSession cacheTask;
	/**
	 * Minus one means no accent chosen yet; onCreate then fills it from AppTheme, and the share
	 * texts pass it to AppTheme.getAppName.
	 */
	int accentColor = -1;
	/**
	 * Request code and track index of a ringtone action that is waiting for a permission answer.
	 * Both return to -1 once the action runs or is refused, and onActivityResult resumes only when
	 * neither is -1.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Read from PodcastPreferences on every onStart, so a change made on another screen is picked
	 * up when this one comes back.
	 */
	private PlaybackMode playerMode = PlaybackMode.STREAM;
	/**
	 * Reused by showToast, so a new message replaces the text of one Toast instead of stacking up
	 * separate ones.
	 */
	private Toast toast = null;
	private int toolbarColor;
	private int toolbarTextColor = 0xdfffffff;
	private int toolbarIconColor = 0xdfffffff;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * serviceBinding is set when bindService is called and cleared only in onStop. Together with
	 * serviceBound it keeps onStart from binding twice, and it lets onStop unbind a connection
	 * whose callback has not yet arrived.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Holds the return value of bindService, so a failed bind stays false and the next onStart
	 * tries again.
	 */
	private boolean cacheBound;
	/**
	 * Feature switches for the track context menu. Each one gates both adding its item in
	 * onTrackMenu and acting on it in onContextItemSelected; the ringtone item also needs
	 * telephony.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * Decides only whether the options menu shows the share action; the per-track share item is
	 * gated by shareAllowed.
	 */
	private boolean showShareAction = true;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * True while the track info dialog should be on screen. It is cleared by the dialog's OK
	 * button or by cancelling it, and it is saved so onCreate can tell the dialog was open.
	 */
	boolean showingTrackInfo;
	/**
	 * At most one CacheSyncTask runs at a time: a new LOADED broadcast cancels the previous task,
	 * and onStop cancels and drops it.
	 */
	private Radio8167.CacheSyncTask metadataTask;
	private View trackInfoView;
	private boolean blinkVisible = false;
	/**
	 * Each tick flips the time text between visible and invisible, which is how a paused track is
	 * shown. stopBlinking forces the text visible again, so it never stays hidden.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(Radio8167.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
				Radio8167.this.blinkVisible = !Radio8167.this.blinkVisible;
			}
		}
	});

	/**
	 * Created on the thread that builds the activity, the main thread. Task callbacks post their
	 * dialog and field changes through it.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;

	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1. It is used once, by
	 * either onServiceConnected or refreshList, and then reset to -1, so the track does not replay
	 * on a later refresh.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Contents of the track info dialog. They are kept as fields and in the saved state so
	 * onPrepareDialog can refill a recreated dialog, and a null or empty field hides its heading,
	 * divider and text.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched; it is non-null while the progress dialog is up. It is
	 * saved as a Parcelable, and a restored value makes onCreate treat the info as still pending.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * Running fetch task. It is cancelled when the progress dialog is cancelled or the activity is
	 * destroyed, and cleared once results arrive.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Address of the last live stream that gave no listener stats; isNewHtml compares against it
	 * so that stream is not queried again. It is declared volatile so a write from a task callback
	 * is seen by other threads.
	 */
	volatile String lastBadHtml;
	/**
	 * When true, the playlist goes through the playlist manager to be loaded, expanded and saved.
	 * When false, onCreate builds it directly from the resource arrays.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for the first track to be played once both the service and the playlist are ready; it
	 * is cleared after it has been acted on.
	 */
	private boolean pendingAutoPlay;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Null until onCreateOptionsMenu keeps the refresh item, so refresh animation requests made
	 * earlier are held in progressWhenReady.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that a refresh animation was requested before the menu item existed;
	 * onCreateOptionsMenu starts it then. It is saved across recreation.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; it is set for expandable playlists and
	 * saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Last text passed to setTrackTitle. It is saved and restored, and the Stopped and
	 * NOW_PLAYING_TEXT_CHANGED handlers compare it with the no_track string.
	 */
	private String statusText;

	private ServiceConnection audioConnection = new ServiceConnection() {
		// Runs each time the audio service binds. It refreshes the controls, resumes blinking for
		// a paused track of this playlist, reconciles the two playlists, and then starts any
		// requested auto-play.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The service comes from the binder's serviceReference. Every later step checks
			// audioService for null before using it.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getPlayerState() == AudioService.PlayerState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// If the service already holds a non-empty playlist matching ours, its instance is
				// adopted so both sides share one object. If it holds none or an empty one, ours
				// is handed over. A non-matching playlist in the service is left untouched, so
				// other playback goes on.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				// An explicit track from the intent takes precedence: it plays and returns early,
				// after clearing both auto-play requests so the pendingAutoPlay branch cannot also
				// start track 0.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
					return;
				}
				if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Runs each time the cache service binds. It selects the cache file and then passes this
		// screen's own cache file name to mergeAndDelete, in that order.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio8167_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Dropping cacheTask here means nothing keeps a task from a connection that is gone.
			cacheBound = false;
			cacheTask = null;
		}
	};

	/**
	 * Picks the text and icon tints for the playback bar and applies them to the play, pause and
	 * stop icons and the title and time text. An accent of -1 means the text color comes from the
	 * toolbar_theme attribute; if that attribute is 0, the text keeps its current value. Icons use
	 * the themed tint for that text color, or the text color itself when there is no toolbar
	 * theme.
	 */
	@TargetApi(23)
	private void applyThemeColor(int accentColor) {
		if (accentColor == -1) {
			int toolbarThemeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeRes != 0) {
				toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeRes));
			}
		} else {
			toolbarTextColor = accentColor;
		}
		toolbarIconColor = toolbarTextColor;
		int toolbarThemeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeRes != 0) {
			toolbarIconColor = ThemeUtils.getTintColor(ThemeUtils.createThemedContext(this, toolbarThemeRes), toolbarTextColor);
		}

		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null)
			playIcon.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null)
			pauseIcon.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);

		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setTextColor(toolbarTextColor);

		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null)
			timeView.setTextColor(toolbarTextColor);

		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null)
			stopView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Shows exactly one of Play and Pause. playing is forced to false unless the service holds
	 * this playlist, so playback started from another screen still shows Play here. Both buttons
	 * are looked up lazily and cached.
	 */
	private void updatePlaybackControls(boolean playing) {
		playing = playing && isPlayingThisPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Looks up and caches the time view on first use. If the layout has no such view the text is
	 * dropped silently.
	 */
	private void setTimeText(String text) {
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}

	/**
	 * A null or empty text is ignored. The single Toast is created with empty text and then given
	 * the real message, so repeated calls reuse it.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Sets the mode on our playlist and on the service's playlist, which may be the same object,
	 * then stores the enum name under PLAYLIST_MODE. getPlaylistMode reads that value back before
	 * any other source. commit writes synchronously.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist otherPlaylist;
		if (audioService != null)
			otherPlaylist = audioService.getPlaylist();
		else
			otherPlaylist = null;
		if (otherPlaylist != null)
			otherPlaylist.shuffleMode = mode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor!=null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Updates the service first and then our playlist, and stores the name under REPEAT_MODE in
	 * the same named preferences file. The load and expand broadcasts set the playlist's repeat
	 * mode to OFF on their own.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor!=null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Checks in order that external storage is mounted, that a playlist exists, that the index is
	 * valid, that the track is not live, and, for the ringtone type only, that the device has
	 * telephony. Each failure shows its own long toast. Otherwise SetRingtoneService does the work
	 * with the item, the playlist folder and the type. Example: on a device whose phone type is
	 * NONE, TYPE_NOTIFICATION still goes ahead, but TYPE_RINGTONE shows the wifi message.
	 */
	private void setAsRingtone(int index, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(state)) {
			Playlist currentPlaylist = playlist;
			if (currentPlaylist != null) {
				AudioItem item;
				if (currentPlaylist.isValidIndex(index))
					item = currentPlaylist.getItem(index);
				else
					item = null;
				if (item != null) {
					if (!item.type.isLive()) {
						if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent serviceIntent = new Intent(this, SetRingtoneService.class);
							serviceIntent.putExtra("com.mivorio.dev130378.app204275.SetRingtoneService.AUDIO_ITEM", item);
							serviceIntent.putExtra("com.mivorio.dev130378.app204275.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
							serviceIntent.putExtra("com.mivorio.dev130378.app204275.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(serviceIntent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						String sRingtoneType = getRingtoneTypeName(ringtoneType);
						String text = getString(R.string.unable_to_set_live_stream, sRingtoneType);
						Toast.makeText(this, text, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String sRingtoneType = getRingtoneTypeName(ringtoneType);
			String text = getString(R.string.unable_to_set_no_external_storage, sRingtoneType);
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Stores the pending action, then asks the user to grant system-settings write access. OK
	 * opens the system screen for this package, and the answer comes back in onActivityResult
	 * under WRITE_SETTINGS_REQUEST_CODE. Negative or cancel clears the pending action.
	 */
	private void requestWriteSettingsPermission(final int type, final int index) {
		pendingPermissionType = type;
		pendingTrackIndex = index;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int id) {
						switch (id) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev130378.app204275"));
								startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Runs a ringtone action once storage write permission is held. Without the permission, it
	 * either shows a rationale first or asks right away, using the action type as the request code
	 * so onRequestPermissionsResult can tell the three actions apart; the index stays in
	 * pendingTrackIndex until then. With the permission, the action runs at once and the pending
	 * values are cleared.
	 */
	private void performWithPermission(int type, int index) {
		pendingPermissionType = type;
		pendingTrackIndex = index;
		int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permission != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int id) {
								switch (id) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(
												Radio8167.this,
												new String[]{
														Manifest.permission.WRITE_EXTERNAL_STORAGE
												},
												pendingPermissionType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(
						this,
						new String[]{
								Manifest.permission.WRITE_EXTERNAL_STORAGE
						},
						type);
			}
			return;
		}
		// Request codes 1, 2 and 3 map to the ringtone, notification and alarm sound types; any
		// other code does nothing.
		switch (type) {
			case SET_RINGTONE_REQUEST_CODE:
				setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case SET_NOTIFICATION_SOUND_REQUEST_CODE:
				setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case SET_ALARM_SOUND_REQUEST_CODE:
				setAsRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Below API 23 there is no runtime check for this, so it reports true; from 23 on,
	 * Settings.System.canWrite decides.
	 */
	@TargetApi(23)
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= 23) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Gives the localized name used in the failure toasts. Any other type throws
	 * IllegalArgumentException; the callers here pass only the three RingtoneManager types.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int stringRes;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				stringRes = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringRes = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringRes = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: "+ringtoneType);
		}
		return getString(stringRes);
	}

	/**
	 * Reports true when no TelephonyManager is available, and false only when the phone type is
	 * PHONE_TYPE_NONE.
	 */
	private boolean hasTelephony() {
		boolean result = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return result;
	}

	/**
	 * Asks the playlist manager to load the saved JSON file, passing the maximum age. The answer
	 * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second one triggers
	 * expandPlaylist. onCreate passes 0 when track info is showing or pending, and one day
	 * otherwise.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent(
				"com.mivorio.dev130378.app204275.Radio8167.PlaylistManager.action.LOAD",
				null,
				this,
				Radio8167_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.FILENAME", "Radio8167_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Builds a template playlist with this screen's key, automatic expansion, the stored shuffle
	 * mode and repeat OFF. It places the template in the manager's static slot before starting the
	 * service, which then expands it from the four resource arrays and saves the result. The
	 * refresh animation runs until PLAYLIST_EXPANDED or ERROR_EXPANDING stops it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev130378.app204275.Radio8167.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Radio8167_PlaylistManager.class);
		Playlist.Builder expander = new Playlist.Builder(this);
		expander.playlistKey = "Radio8167/radio_playlist_204275_130378_8167";
		expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClass = getClass().getName();
		Radio8167_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio8167_track_files);
		intent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio8167_track_titles);
		intent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio8167_track_descriptions);
		intent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio8167_track_types);
		intent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.FILENAME", "Radio8167_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on the first call and swaps its playlist afterwards, then scrolls back
	 * to the listIndex stored by savePreferences. The track is played only when the service is
	 * stopped, or paused on a playlist that does not match. Example: with the service paused on
	 * this same playlist, nothing plays, yet autoPlayTrack is still cleared.
	 */
	private void refreshList() {
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio8167));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean matched = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !matched)
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			} else {
				// With no explicit track and no pending auto-play, it returns before
				// pendingAutoPlay is touched.
				if (!pendingAutoPlay)
					return;
				boolean matched = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !matched)
					playTrack(0);
			}
			pendingAutoPlay = false;
		}
	}

	/**
	 * Stores the first completely visible row, or 0 when no row is fully visible (-1), along with
	 * the playlist's player state and current index. It uses the activity-private getPreferences
	 * file, not the named file from getPrefs.
	 */
	private void savePreferences() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1)
				firstVisible = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.currentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Marks the index current in our playlist, then acts only if the adapter has a row there and
	 * the service is bound: it hands the playlist to the service and sends PLAY with the index.
	 * Clearing trackTitleView makes updatePlaybackUi write the new title. If the binding has not
	 * completed, it binds with the same intent and leaves the UI refresh to onServiceConnected.
	 */
	private void playTrack(int index) {
		if (playlist != null)
			playlist.setCurrentIndex(index);
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev130378.app204275.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	// Applies the service's current track to the reloaded playlist and hands it to the service.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.reset();
				// If the two are the same object, the index is already shared and only the player
				// state is copied. A non-matching playlist returns before setPlaylist, so the
				// service keeps the one it has.
				if (servicePlaylist != newPlaylist) {
					if (!servicePlaylist.matches(newPlaylist))
						return;
					// The service playlist's index is trusted only while it still points at the
					// service's current item. Otherwise the item is looked up in the new playlist,
					// first as an item and then by URI. Example: if the current item sat at index
					// 4 and is at index 2 after the reload, indexOf gives 2.
					int index = servicePlaylist.currentIndex();
					if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Clears the fetch state at once, then posts the UI work to the main thread. There it closes
	 * the progress dialog, fills the fields, resets the scroll to the top and opens the info
	 * dialog.
	 */
	private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
		trackInfoTask = null;
		gettingTrackInfo = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfo(item, stats);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Fills the info fields for a live stream. Real stats, meaning non-null and not the shared
	 * empty instance, which is compared by identity, add the stream title under the item title
	 * after a blank line. They also produce a five-line block with the online status, current and
	 * unique listeners, peak, maximum and bitrate. Artist, album and year are always blanked, so
	 * onPrepareDialog hides those sections.
	 */
	private void setTrackInfo(AudioItem item, ListenerStats stats) {
		String shoutcastText;
		if (stats != null && stats != ListenerStats.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = stats.getStreamTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + stats.getStreamTitle()
					: item.title;
			shoutcastText = new StringBuilder()
					.append(getString(stats.online != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(stats.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(stats.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(stats.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * False when the cache service is not bound or the name is null or empty. Otherwise the file
	 * at the path the service gives for that name must exist.
	 */
	private boolean cacheFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * A null URL counts as not new. Any other URL is new unless it equals the stream remembered in
	 * lastBadHtml.
	 */
	private boolean isNewHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	private void startBlinking() {
		if (blinkTimer != null)
			blinkTimer.start();
	}

	/**
	 * Acts only once timeCurrentView has been looked up, and then leaves it visible whatever phase
	 * the blink was in.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && timeCurrentView != null) {
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Looks up the seek bar lazily and rewinds both the bar and the time text to the start.
	 */
	private void resetProgress() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setTimeText("0:00");
	}

	/**
	 * Turns player broadcasts into UI updates. Every action is ignored unless the service holds a
	 * playlist matching this one, so playback from another screen does not change this bar.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingThisPlaylist()) {
				if ("com.mivorio.dev130378.app204275.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.mivorio.dev130378.app204275.extra.STATE");
					intent.getIntExtra("com.mivorio.dev130378.app204275.extra.PLAYER_TYPE", 0);
					// Enum.valueOf throws when the STATE extra is missing or names no PlayerState.
					// The player type extra is read and its value discarded.
					switch (AudioService.PlayerState.valueOf(stateName)) {
						case Preparing : {
							if (audioService != null) {
								setTrackTitle(audioService.getCurrentTitle());
							}
							updatePlaybackControls(true);
							stopBlinking();
							if (seekBar != null)
								seekBar.setProgress(0);
							setTimeText("0:00");
							break;
						}
						// The title is blanked on stop only when the current status is something
						// other than the no_track text.
						case Stopped : {
							resetProgress();
							updatePlaybackControls(false);
							stopBlinking();
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
								setTrackTitle("");
							break;
						}
						case Playing: {
							updatePlaybackUi();
							updatePlaybackControls(true);
							stopBlinking();
							break;
						}
						case Paused: {
							updatePlaybackControls(false);
							startBlinking();
							break;
						}
						default:
							break;
					}
					// Each state change redraws every row, so the per-row playing indicators
					// follow the service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else if ("com.mivorio.dev130378.app204275.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The position goes both to the seek bar and, formatted by TimeFormatter,
						// to the time text.
						int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app204275.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app204275.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(seekPosition));
					}
				} else if ("com.mivorio.dev130378.app204275.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.mivorio.dev130378.app204275.extra.NOW_PLAYING_TEXT");
					// An empty text becomes the no_track message. A real text is blanked while the
					// service is stopped, unless the status already reads no_track.
					if (text == null || text.length() == 0)
						text = getString(R.string.no_track);
					else {
						if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
								&& statusText != null && !statusText.equals(getString(R.string.no_track)))
							text = "";
					}
					setTrackTitle(text);
				} else if ("com.mivorio.dev130378.app204275.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app204275.extra.ERROR_MESSAGE");
					if (errorMessage != null)
						setTrackTitle(errorMessage);
				}
			}
		}
	}

	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * A loaded cache is first reconciled with the files by the CacheSyncTask, which redraws the
	 * rows itself. Any other cache change just redraws them.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.mivorio.dev130378.app204275.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
				// Cancelling the older task keeps two syncs from writing the cache state at the
				// same time.
				if (metadataTask != null) metadataTask.cancel(true);
				metadataTask = new CacheSyncTask();
				// The activity is set before execute because doInBackground reads the playlist and
				// both services through it.
				metadataTask.activity = Radio8167.this;
				metadataTask.execute();
			}
			else if (recyclerView != null && recyclerView.getAdapter() != null) {
				recyclerView.getAdapter().notifyDataSetChanged();
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev130378.app204275.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev130378.app204275.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Applies the playlist manager's results. Loaded and expanded playlists replace ours and are
	 * handed to the service, a missing saved playlist starts an expansion, and an expansion error
	 * stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev130378.app204275.Radio8167.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Match is computed before the playlist field is replaced, so it compares the old
				// playlist with the service's; a service with no playlist counts as a match.
				boolean playListMatched = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio8167_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// The shared new playlist always gets repeat OFF and the stored shuffle mode
					// before it is synced with the service and shown.
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist may already hand the playlist to the service. The later
					// setPlaylist in the matched case covers a service whose playlist no longer
					// matches the new one.
					syncServicePlaylist(playlist);
					refreshList();
					savePlaylist();
					if (playListMatched) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getPlayerState() == AudioService.PlayerState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.mivorio.dev130378.app204275.Radio8167.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev130378.app204275.Radio8167.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as PLAYLIST_LOADED except that nothing is saved here, since the
				// expand intent asked the manager to save after expanding. The animation stops
				// even when no playlist came back.
				boolean playListMatched = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio8167_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					if (playListMatched) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			} else if ("com.mivorio.dev130378.app204275.Radio8167.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.mivorio.dev130378.app204275.Radio8167.PlaylistManager.broadcast.ERROR".equals(action)) {
				// This local value shadows the statusText field; it names a PlaylistStatus, and
				// valueOf throws if it names none.
				String statusText = intent.getStringExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
						case ERROR_LOADING: {
							break;
						}
						// Only an expansion error stops the refresh animation; load and save
						// errors change nothing here.
						case ERROR_EXPANDING: {
							stopRefreshAnimation();
							break;
						}
						case ERROR_SAVING: {
							break;
						}
						default: {
						}
					}
				}
			}
		}
	}

	/**
	 * Expands the refresh item's action view if the menu exists. Otherwise it sets
	 * progressWhenReady so onCreateOptionsMenu starts the animation later.
	 */
	private void startRefreshAnimation() {
		boolean pending = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		}
		progressWhenReady = pending;
	}

	/**
	 * Also clears progressWhenReady, so a menu built later does not restart an animation that has
	 * already ended.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * A negative index is ignored; any other index goes to playTrack.
	 */
	@Override // AudioListAdapter.TrackClickListener
	public final void onTrackClick(int index) {
		if (index < 0)
			return;
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the per-track context menu. The group id names the action and the item id carries the
	 * track index, and onContextItemSelected decodes both: 6 info, 1 ringtone, 2 notification
	 * sound, 3 alarm sound, 4 share. For a cacheable, non-live track the cache service adds its
	 * own items and is told whether this row is the one playing.
	 */
	@Override // AudioListAdapter.TrackMenuListener
	public final void onTrackMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasTelephony())
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			if (notificationAllowed)
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			if (alarmAllowed)
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			if (shareAllowed)
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			if (item != null && item.isCacheable() && !item.type.isLive() && audioCacheService != null) {
				audioCacheService.addMenuItems(menu, index, item, audioService, isPlayingThisPlaylist() && playlist.currentIndex() == index);
			}
		}
	}

	@Override // MivorioActivity
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override // MivorioActivity
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Asks the shared static ParentChecker with the key "material".
	 */
	@Override // MivorioActivity
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override // MivorioActivity
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override // MivorioActivity
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override // MivorioActivity
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio8167_activity_title);
	}

	@Override // MivorioActivity
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * Lower-cases "Radio" and appends "_event", which always gives "radio_event".
	 */
	private static String getEventName() {
		String name = "Radio";
		return name.toLowerCase() + "_event";
	}

	@Override // MivorioActivity
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * A swatch color of -1 leaves the controls background alone; the accent is always passed on,
	 * and there -1 falls back to the theme color.
	 */
	@Override // MivorioActivity
	protected void onToolbarSwatchReady(int color, int accentColor) {
		if (color != -1) {
			this.toolbarColor = color;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(accentColor);
	}

	/**
	 * True only when the service is bound and our non-null playlist matches the service's
	 * playlist.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private boolean isPlayingThisPlaylist() {
		return audioService != null && (playlist != null && playlist.matches(audioService.getPlaylist()));
	}

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio8167_activity_title);

		// The stub becomes the radio_controls layout. With NO_ID as the inflated id, the inflated
		// root keeps the id its own layout gives it instead of taking the stub's id.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Only play, pause and stop are wired here; onClick routes by view id.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		// The layout must contain the recycler, since it is used without a null check.
		// setHasFixedSize tells it that adapter changes do not change its size.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1)
			accentColor = AppTheme.getAccentColor(this);

		boolean trackInfoPending;
		// Track info counts as pending when the dialog was showing or a fetch was still running.
		// That makes loadPlaylist below ask for a maximum age of 0.
		if (savedInstance != null) {
			trackInfoPending = savedInstance.getBoolean(SHOWING_TRACK_INFO);
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstance.getString(LAST_BAD7_HTML);
			gettingTrackInfo = (AudioItem) savedInstance.getParcelable(GETTING_TRACK_INFO);
			if (gettingTrackInfo != null)
				trackInfoPending = true;
			trackInfoTitle = savedInstance.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstance.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstance.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstance.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstance.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstance.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstance.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstance.getString(STATUS_TEXT);
			// The restored status text is shown at once, before any service broadcast arrives.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstance.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstance.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstance.getBoolean(PLAYLIST_IS_EXPANDABLE);
		} else {
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// The fromNotification extra is read and its value discarded.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;
		// When the manager is not already loading, an expandable playlist is loaded through it,
		// and a fixed playlist is built right here from the four resource arrays and shown at
		// once. When a load is already running, this instance waits for its broadcast;
		// expandability is recomputed only on a fresh start, because restored state already
		// carries it.
		if (!Radio8167_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio8167_track_types,
					R.array.Radio8167_track_files
			);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				Playlist.Builder expander = new Playlist.Builder(this);
				expander.playlistKey = "Radio8167/radio_playlist_204275_130378_8167";
				Playlist.Builder resourceExpander = expander.setExpansionFromResources(this,
						R.array.Radio8167_track_files,
						R.array.Radio8167_track_titles,
						R.array.Radio8167_track_descriptions,
						R.array.Radio8167_track_types);
				resourceExpander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaylistMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.ownerClass = getClass().getName();
				playlist = resourceExpander.build();
				refreshList();
			}
		} else {
			if (savedInstance == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio8167_track_types,
						R.array.Radio8167_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio8167_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Makes the volume keys change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// Applies the theme-derived colors now; onToolbarSwatchReady may apply an accent later.
		applyThemeColor(-1);
	} // onCreate

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Binds the player with START and player type 3, the same type this class writes into
		// audioService.playerType.
		playerMode = PodcastPreferences.getPlaybackMode(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev130378.app204275.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev130378.app204275.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// Started as well as bound, so downloads still finish into the cache after this screen unbinds.
			Intent ci = new Intent("com.mivorio.dev130378.app204275.AudioCache.action.START", null, this, AudioCacheService.class);
			startService(ci);
			// A failed bind returns false, which leaves cacheBound unset so the next onStart tries
			// again.
			cacheBound = bindService(ci, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null, and onStop unregisters it and
		// nulls the field, so registrations always come in pairs.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app204275.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev130378.app204275.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev130378.app204275.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev130378.app204275.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev130378.app204275.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				localBroadcastManager.registerReceiver(audioReceiver, filter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app204275.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev130378.app204275.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app204275.Radio8167.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev130378.app204275.Radio8167.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev130378.app204275.Radio8167.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev130378.app204275.Radio8167.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev130378.app204275.Radio8167.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Every cache action just redraws the rows, except LOADED, which first runs a
		// CacheSyncTask.
		if (audioCacheServiceReceiver == null) {
			IntentFilter acf = new IntentFilter("com.mivorio.dev130378.app204275.AudioCache.broadcast.STATUS_CHANGE");
			acf.addAction("com.mivorio.dev130378.app204275.AudioCache.broadcast.DOWNLOADED");
			acf.addAction("com.mivorio.dev130378.app204275.AudioCache.broadcast.DELETED");
			acf.addAction("com.mivorio.dev130378.app204275.AudioCache.broadcast.LOADED");
			acf.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, acf);
		}
		// The service may not be bound yet, in which case this does nothing and onServiceConnected
		// repeats the refresh.
		updatePlaybackUi();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving on each pause keeps the scroll position and player state current even if the
		// process is then killed.
		savePreferences();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved unless a save is already in progress.
		if (playlistExpandable && !Radio8167_PlaylistManager.isSaving(this))
			savePlaylist();

		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}

		// Unbinds when the connection was made or only requested, then clears both flags so
		// onStart binds again.
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The progress updater may be posted on either the time view or the seek bar, so it is
		// removed from both. The time view is made visible again in case a blink left it hidden.
		if (blinkTimer != null)
			blinkTimer.stop();
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
			timeCurrentView.setVisibility(View.VISIBLE);
		}
		if (seekBar != null)
			seekBar.removeCallbacks(progressUpdater);

		// Dropping these cached views makes the next updatePlaybackUi or progress update look them
		// up again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only an expandable playlist is refreshed. An EXPANDED status expands again and a SAVED
		// status reloads with a one-day maximum age; any other status does nothing.
		if (playlistExpandable) {
			AdHelper.onRestart();

			PlaylistStatus playlistStatus = Radio8167_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (playlistStatus == PlaylistStatus.SAVED)
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstance) {
		super.onRestoreInstanceState(savedInstance);
	}

	/**
	 * Saves the fetch and dialog state that onCreate reads back. The scroll offset is taken from
	 * the live dialog only while it is showing; otherwise onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (gettingTrackInfo != null)
			bundle.putParcelable(GETTING_TRACK_INFO, gettingTrackInfo);
		bundle.putString(LAST_BAD7_HTML, lastBadHtml);
		bundle.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		bundle.putString(TRACK_INFO_TITLE, trackInfoTitle);
		bundle.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		bundle.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		bundle.putString(TRACK_INFO_YEAR, trackInfoYear);
		bundle.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		bundle.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		bundle.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
		bundle.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		bundle.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		bundle.putString(STATUS_TEXT, statusText);
	}

	/**
	 * The info dialog's view is kept in trackInfoView, where onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll. Both of its exits clear showingTrackInfo. Cancelling
	 * the progress dialog cancels and drops the fetch only when a task exists.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog result = null;
		switch (dialogId) {
			case DIALOG_TRACK_INFO: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				result = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public final void onClick(DialogInterface dialog,
									                          int which) {
										showingTrackInfo = false;
									}
								}
						)
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}

			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								if (Radio8167.this.trackInfoTask != null) {
									Radio8167.this.trackInfoTask.cancel(true);
									Radio8167.this.trackInfoTask = null;
									gettingTrackInfo = null;
									removeDialog(DIALOG_GETTING_TRACK_INFO);
								}
							}
						}
				);
				result = progressDialog;
				break;
			}

			default: {
				result = super.onCreateDialog(dialogId);
				break;
			}
		}
		return result;
	}

	/**
	 * Runs before each display of a managed dialog. For track info it fills five sections from the
	 * fields. For the progress dialog it starts the fetch, so each showDialog of that dialog
	 * begins a new request.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		switch (dialogId) {
			case DIALOG_TRACK_INFO: {
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						String title = trackInfoTitle;
						// A null or empty title shows the track_has_no_title text instead.
						if (title == null || title.length() == 0)
							title = getString(R.string.track_has_no_title);
						titleView.setText(title);
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					// Artist, album, year, stream stats and description follow one rule: with
					// text, the heading, divider and text are shown; without it, all three are
					// hidden.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) artistHeading.setVisibility(View.GONE);
						if (artistLine != null) artistLine.setVisibility(View.GONE);
						if (artistTextView != null) artistTextView.setVisibility(View.GONE);
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) albumHeading.setVisibility(View.GONE);
						if (albumLine != null) albumLine.setVisibility(View.GONE);
						if (albumTextView != null) albumTextView.setVisibility(View.GONE);
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) yearHeading.setVisibility(View.GONE);
						if (yearLine != null) yearLine.setVisibility(View.GONE);
						if (yearTextView != null) yearTextView.setVisibility(View.GONE);
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
						if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							// The scroll is restored in a posted runnable so it runs after the
							// dialog has laid out its text. It only happens when the description
							// section is shown.
							final View scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										int x = 0;
										int y = Radio8167.this.trackInfoScrollY;
										scrollView.scrollTo(x, y);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
						if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
					}
				}
				break;
			}

			case DIALOG_GETTING_TRACK_INFO: {
				// A null item only closes the progress dialog.
				final AudioItem item = gettingTrackInfo;
				if (item != null) {
					if (item.type.isLive()) {
						final String url = item.uri;
						// A stream already remembered as giving no stats, or a null URL, is shown
						// right away with empty stats and is not queried.
						if (!isNewHtml(url)) {
							showTrackInfo(item, ListenerStats.empty());
						} else {
							this.gettingTrackInfo = item;
							StreamInfoTask.Callback listener = new StreamInfoTask.Callback() {
								@Override
								public final void onPreExecute() {
								}

								@Override
								public final void onError(String html, int code) {
									// An error is handled as a stream with no stats, which also
									// remembers its URL in lastBadHtml.
									onStatsParsed(ListenerStats.empty());
								}

								@Override
								public final void onStatsParsed(ListenerStats stats) {
									// Remember a stream that gave no stats so it is not queried again.
									if (stats == null || stats == ListenerStats.empty())
										lastBadHtml = url;
									showTrackInfo(item, stats);
								}
							};
							StreamInfoTask task = new StreamInfoTask(listener);
							trackInfoTask = task;
							task.execute(new String[] {url});
						}
					} else {
						this.gettingTrackInfo = item;
						TrackInfoTask.Callback listener = new TrackInfoTask.Callback() {
							@Override
							public final void onPreExecute() {
							}

							@Override
							public final void onInfoParsed(final String title, final String album,
							                             final String artist, final String year, final String description) {
								// Results are stored on the main thread. An empty title falls back
								// to the item's title, the stream stats are blanked, and the
								// description always comes from the item.
								trackInfoTask = null;
								gettingTrackInfo = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO);
											trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
											trackInfoAlbum = album;
											trackInfoArtist = artist;
											trackInfoYear = year;
											trackInfoShoutcast = "";
											trackInfoDescription = item.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(DIALOG_TRACK_INFO);
										}
									});
								}
							}
						};
						// Asset tracks are read through a file descriptor opened from the playlist
						// folder joined with the URI. Example: folder "tracks" and URI "a.mp3"
						// open "tracks/a.mp3", while an empty or null folder opens "a.mp3".
						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							trackInfoTask = assetTask;
							try {
								String fileName = item.uri;
								String folder = playlist.folder;
								String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
								AssetFileDescriptor assetFileDescriptor = getAssets().openFd(path);
								assetTask.execute(new AssetFileDescriptor[] {assetFileDescriptor});
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								gettingTrackInfo = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO);
										}
									});
								}
							}
						} else {
							// Every other non-live track is fetched by HtmlFetchTask from its URI.
							HtmlFetchTask task = new HtmlFetchTask(listener);
							trackInfoTask = task;
							task.execute(new String[]{item.uri});
						}
					}
				} else {
					if (handler != null) {
						handler.post(
								new Runnable() {
									@Override
									public final void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
									}
								}
						);
					}
				}
				break;
			}
		}
	}

	@Override
	protected void onDestroy() {
		// The pending fetch is cancelled so its callback cannot post dialog work to a destroyed
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Reconciles the cache service's entries with the files on disk and with the player's state,
	 * on a background thread, reading the activity's fields through activity. It returns whether
	 * anything was changed so the rows are redrawn only then.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Radio8167 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Boolean doInBackground(Void... params) {
			boolean syncedAnything = false;
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;
			if (playlist != null && activity.audioCacheService != null) {
				// The first flag comes from isOfflineCacheEnabled and the second from
				// isAutoDownloadEnabled; these decide whether a file may stay flagged and whether
				// queued items start downloading.
				boolean autoCache = CacheSettings.isOfflineCacheEnabled();
				boolean allowCache = CacheSettings.isAutoDownloadEnabled();
				String key;
				AudioItem currentItem;
				boolean playlistIsPlaying;
				int endIndex;
				// With a bound player, every downloaded entry is checked and the current track's
				// state is set from the player. Without one, only the flags and the DOWNLOADED
				// state are reconciled.
				if (audioService != null) {
					playlistIsPlaying = playlist.matches(audioService.getPlaylist());
					if (playlistIsPlaying)
						currentItem = audioService.getCurrentItem();
					else
						currentItem = AudioItem.empty();
					endIndex = playlist.size();
					// Cancellation is checked before each track, so onStop or a newer LOADED
					// broadcast ends the loop early.
					for (int i = 0; i < endIndex; i++) {
						if (isCancelled())
							break;
						AudioItem playlistItem = playlist.getItem(i);
						if (playlistItem != null) {
							key = playlistItem.uri;
							boolean isSameTrack = playlistItem.isSameTrackAs(currentItem);
							if (activity.audioCacheService.isDownloaded(key)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(key);
								// A flagged entry keeps its flag only while the offline cache is
								// enabled and its file exists. An unflagged DOWNLOADED entry gets
								// the flag back under the same test, or else drops to NONE.
								if (cacheItem.downloadFlag) {
									if (!(autoCache && activity.cacheFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setDownloadFlag(key, false);
										syncedAnything = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										if (autoCache && activity.cacheFileExists(cacheItem.fileName))
											activity.audioCacheService.setDownloadFlag(key, true);
										else
											activity.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
										syncedAnything = true;
									}
								}

								CacheItem.CacheState cacheState = cacheItem.state;

								// A QUEUED, cacheable, non-live entry is enqueued only when
								// auto-download is enabled. Otherwise an entry marked PLAYING or
								// STREAMING becomes STOPPED unless it is the current track of this
								// playlist's playback.
								if (!allowCache || cacheState != CacheItem.CacheState.QUEUED) {
									if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
										if (!playlistIsPlaying || !isSameTrack) {
											activity.audioCacheService.setItemState(key, CacheItem.CacheState.STOPPED);
											syncedAnything = true;
										}
									}
								} else {
									if (playlistItem.isCacheable() && !playlistItem.type.isLive()) {
										activity.audioCacheService.enqueueDownload(playlistItem.uri);
									}
								}
							}
							// For the current track of this playlist, whether downloaded or not,
							// the state is set to STREAMING or PLAYING while the player plays and
							// to PAUSED while it is paused.
							if (playlistIsPlaying && isSameTrack) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										activity.audioCacheService.setItemState(key, CacheItem.CacheState.STREAMING);
										syncedAnything = true;
									} else {
										activity.audioCacheService.setItemState(key, CacheItem.CacheState.PLAYING);
										syncedAnything = true;
									}
								} else if (audioService.isPaused()) {
									activity.audioCacheService.setItemState(key, CacheItem.CacheState.PAUSED);
									syncedAnything = true;
								}
							}
						}
					}
				} else {
					endIndex = playlist.size();
					for (int i = 0; i < endIndex; i++) {
						if (isCancelled())
							break;
						AudioItem playlistItem = playlist.getItem(i);
						if (playlistItem != null) {
							key = playlistItem.uri;
							if (activity.audioCacheService.isDownloaded(key)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(key);
								if (cacheItem.downloadFlag) {
									if (!(autoCache && activity.cacheFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setDownloadFlag(key, false);
										syncedAnything = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										if (autoCache && activity.cacheFileExists(cacheItem.fileName))
											activity.audioCacheService.setDownloadFlag(key, true);
										else
											activity.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
										syncedAnything = true;
									}
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}
			return new Boolean(syncedAnything);
		}

		@Override
		protected final void onPostExecute(Boolean syncedAnything) {
			// A cancelled task or one that changed nothing leaves the rows alone.
			if (!isCancelled() && syncedAnything && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Refreshes the bar only while the service holds this playlist. The title is rewritten only
	 * when trackTitleView is null, which happens after onStop or playTrack. A position of -1 shows
	 * 0:00, and while playing the progress updater starts one second later.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getCurrentTitle());
				}
				int progress = audioService.getPosition();
				String text;
				if (progress != -1) {
					text = TimeFormatter.format(progress);
				} else {
					text = "0:00";
				}
				setTimeText(text);
				if (audioService.isPlaying()) {
					if (timeCurrentView != null)
						timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlaybackControls(audioService.isPlaying());
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Hands the playlist over through the manager's static current-playlist slot and then starts
	 * SAVE for the same JSON file that loading reads. Completion comes back as PLAYLIST_SAVED.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev130378.app204275.Radio8167.PlaylistManager.action.SAVE",
				null,
				this,
				Radio8167_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.FILENAME", "Radio8167_playlist.json");
		Radio8167_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The text is recorded in statusText even when the view is missing, so it can still be saved
	 * and restored.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * Reschedules itself every second while the player is playing, posting on the seek bar when
	 * one has been looked up and on the time view otherwise. It stops rescheduling once playback
	 * stops, and a position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int progress = audioService.getPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						setTimeText(TimeFormatter.format(progress));
					} else {
						seekBar.setProgress(progress);
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				} else {
					int progress = audioService.getPosition();
					if (progress != -1) {
						setTimeText(TimeFormatter.format(progress));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
						timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	@Override
	public void onClick(final View v) {
		if (v != null) {
			int id = v.getId();
			Intent serviceIntent;
			// Hands our playlist to the service and plays its current index, or 0 when there is no
			// playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					serviceIntent.putExtra("com.mivorio.dev130378.app204275.extra.TRACK_INDEX",
							playlist != null ? playlist.currentIndex() : 0);
					serviceIntent.putExtra("com.mivorio.dev130378.app204275.extra.PLAYER_TYPE", 3);
					startService(serviceIntent);
					String eventName = getEventName();
					String eventParam = getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (id == R.id.prev) {
				// When the service holds this playlist, previous and next go to the player.
				// Otherwise only our playlist's current index moves and the rows are redrawn, with
				// a toast when there is no playlist.
				if (isPlayingThisPlaylist()) {
					serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode newMode;
				String toastText;
				// Toggles from the stored mode as read by getPlaylistMode, not from the playlist
				// field.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					newMode = Playlist.ShuffleMode.SHUFFLE;
					toastText = getString(R.string.audio_shuffle_is_on);
				} else {
					newMode = Playlist.ShuffleMode.SEQUENTIAL;
					toastText = getString(R.string.audio_shuffle_is_off);
				}
				setShuffleMode(newMode, toastText);
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode newMode = null;
				String toastText = null;
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, and a missing
				// playlist counts as OFF. Example: with ONE_TRACK set, a tap stores ALL_TRACKS and
				// shows repeating_all_songs.
				switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
					case OFF: {
						newMode = Playlist.RepeatMode.ONE_TRACK;
						toastText = getString(R.string.repeating_current_song);
						break;
					}
					case ONE_TRACK: {
						newMode = Playlist.RepeatMode.ALL_TRACKS;
						toastText = getString(R.string.repeating_all_songs);
						break;
					}
					case ALL_TRACKS: {
						newMode = Playlist.RepeatMode.OFF;
						toastText = getString(R.string.repeat_is_off);
						break;
					}
					default:
				}
				if (newMode != null)
					setRepeatMode(newMode, toastText);
			}
		}
	}

	/**
	 * Decodes the items built by onTrackMenu and by the cache service: the group id picks the
	 * action and the item id is the track index. Items with id -1 and unknown groups go to the
	 * superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == -1)
			return super.onContextItemSelected(item);
		int groupId = item.getGroupId();
		// The info fetch itself starts in onPrepareDialog, which reads gettingTrackInfo.
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					audioItem.type.isLive();
					gettingTrackInfo = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}
		switch (groupId) {
			case 1: {
				if (ringtoneAllowed) {
					// Without settings write access the user is asked for that first, and
					// onActivityResult then continues with the storage permission step.
					if (canWriteSettings())
						performWithPermission(SET_RINGTONE_REQUEST_CODE, itemId);
					else
						requestWriteSettingsPermission(SET_RINGTONE_REQUEST_CODE, itemId);
				}
				break;
			}
			case 2: {
				if (notificationAllowed) {
					if (canWriteSettings())
						performWithPermission(SET_NOTIFICATION_SOUND_REQUEST_CODE, itemId);
					else
						requestWriteSettingsPermission(SET_NOTIFICATION_SOUND_REQUEST_CODE, itemId);
				}
				break;
			}
			case 3: {
				if (alarmAllowed) {
					if (canWriteSettings())
						performWithPermission(SET_ALARM_SOUND_REQUEST_CODE, itemId);
					else
						requestWriteSettingsPermission(SET_ALARM_SOUND_REQUEST_CODE, itemId);
				}
				break;
			}
			// Shares the track's now-playing text, or, when that is empty, a listening_to line
			// with the app name.
			case 4: {
				if (shareAllowed) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							String text = buildNowPlayingText(audioItem);
							if (text.length() == 0)
								text = getString(R.string.listening_to, AppTheme.getAppName(this, accentColor));
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null)
						startActivity(intent);
				}
				break;
			}
			// Groups 11 to 19 act on the cache or player for one track: 11 downloads then plays,
			// 12 queues a download, 13 cancels it, 14 and 15 play, 16 pauses, 17 stops, 18 resets
			// the progress, 19 deletes the cached file. Without a bound cache service, the same
			// request is sent as an intent to AudioCacheService.
			case 11: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
						// Each PendingIntent gets its own request code from RequestCodes.next(),
						// so the play intent and the nested load intent are kept apart. The play
						// intent names the track, the player type, this playlist's id and manager
						// prefix, and carries a way to reload the playlist JSON; it is handed to
						// the cache service as the autoplay action.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.mivorio.dev130378.app204275.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev130378.app204275.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.mivorio.dev130378.app204275.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null)
							playIntent.putExtra("com.mivorio.dev130378.app204275.extra.PLAYLIST_ID", currentPlaylist.id);
						playIntent.putExtra("com.mivorio.dev130378.app204275.extra.PLAYLIST_MANAGER_PREFIX",
								Radio8167_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
							playIntent.putExtra("com.mivorio.dev130378.app204275.extra.TITLE", title);
						Intent loadIntent = Radio8167_PlaylistManager.createLoadIntent(this, "Radio8167_playlist.json");
						playIntent.putExtra("com.mivorio.dev130378.app204275.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingPlay != null) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, pendingPlay);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev130378.app204275.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev130378.app204275.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev130378.app204275.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev130378.app204275.extra.AUTOPLAY_INTENT", pendingPlay);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							return true;
						}
						// Reached only when the play PendingIntent could not be created; the case
						// still ends as handled.
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
			case 12: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
						if (audioCacheService != null) {
							audioCacheService.enqueueDownload(audioItem.uri);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev130378.app204275.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev130378.app204275.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev130378.app204275.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			}
			case 13: {
				// Cancelling a download needs the bound service; there is no intent fallback for
				// it.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null)
						audioCacheService.cancelDownload(audioItem.uri);
				}
				break;
			}
			case 14:
			case 15: {
				playTrack(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case 16: {
				// Pause and stop act only on the current track of a playlist the service is
				// playing, so the item for another row does nothing.
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist()) && (playlist.currentIndex() == itemId)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case 17: {
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist()) && (playlist.currentIndex() == itemId)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case 18: {
				if (audioService != null && playlist != null) {
					boolean changed = false;
					// For the current track the playback is reset as well before its progress is cleared.
					if (playlist.matches(audioService.getPlaylist()) && (playlist.currentIndex() == itemId)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.resetPlayback();
						if (audioCacheService != null)
							audioCacheService.setProgress2(playlist.getUri(itemId), 0);
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress2(playlist.getUri(itemId), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			case 19: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(audioItem.uri);
						} else {
							Intent deleteIntent = new Intent("com.mivorio.dev130378.app204275.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev130378.app204275.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * A named preferences file, unlike the activity-private getPreferences file that holds the
	 * scroll position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev130378.app204275.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The stored PLAYLIST_MODE name comes first, and valueOf throws if it names no ShuffleMode.
	 * Without it, the mode falls back to our playlist, then the service, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode result = getPrefs().contains("PLAYLIST_MODE") ? Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE", null)) : null;
		if (result == null) {
			if (playlist != null)
				result = playlist.shuffleMode;
			else if (audioService != null)
				result = audioService.getShuffleMode();
			else
				result = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share item is shown as an action with its icon when showShareAction is set, and
		// removed otherwise.
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when needRefreshAction is set; an animation requested
		// before the menu existed starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
				startRefreshAnimation();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();
		switch (id)
		{
			case R.id.refresh: {
				// The scroll position is saved first so the refreshed list can return to it.
				savePreferences();
				expandPlaylist();
				String eventName = getEventName();
				String eventParam = getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}

			case R.id.share: {
				String text = "";
				// The service's current track comes first: its title, unless empty or the no_track
				// text, followed by its URI. Otherwise the playlist's current item is used, and
				// the fallback is a listening_to line with the app name.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getCurrentTitle();
					if (title != null && title.length() > 0
							&& !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null && item1.hasUri()) {
						if (text.length() > 0)
							text += " ";
						text += item1.uri;
					}
				} else if (playlist != null && playlist.currentIndex() != -1) {
					text = buildNowPlayingText(playlist.getCurrent());
				}
				if (text.length() == 0)
					text = getString(R.string.listening_to, AppTheme.getAppName(this, accentColor));
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
				break;
			}

			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				// handled stays false here, so the superclass also receives the shuffle items
				// after the mode is set.
				handled = false;
				break;
			}

			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}
			case R.id.repeat_mode_off: {
				// The repeat items count as handled only when a playlist exists; without one they
				// go to the superclass.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}

			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

		}
		// Items not handled here are passed to the superclass, and its result is returned.
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Formats the title with optional details and the URI, wrapped in the listening_to string.
	 * Example: title "Song", artist "A", no album, year "1999" and URI "u" give "Song (A, 1999)
	 * u". An item without a title uses its URI alone, and a null or blank item gives an empty
	 * string so callers can fall back.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			text = item.title;
			if (text == null || text.length() == 0) {
				text = "";
				String fileName = item.uri;
				if (fileName != null && fileName.length() > 0)
					text = item.uri;

			} else {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					text += " (";
					if (hasArtist) {
						text += artist;
						if (hasAlbum) {
							text += ", " + album;
						}
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasAlbum) {
						text += album;
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasYear) {
						text += year;
					}
					text += ")";
				}
				if (item.hasUri()) {
					if (text.length() > 0)
						text += " ";
					text += item.uri;
				}
			}
		}
		return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the action type passed by performWithPermission. A grant runs that
		// action on the stored track index, a refusal does nothing, and both pending values are
		// then cleared whatever the outcome.
		switch (requestCode) {
			case SET_RINGTONE_REQUEST_CODE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case SET_NOTIFICATION_SOUND_REQUEST_CODE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case SET_ALARM_SOUND_REQUEST_CODE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Both buttons share one listener, which tells them apart by the button id. Dismissing the
	 * dialog in any other way goes to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				;
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		// Settings write access is checked again with canWriteSettings rather than from
		// resultCode. When granted, the stored action continues into the storage permission step.
		if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingTrackIndex != -1)
					performWithPermission(pendingPermissionType, pendingTrackIndex);
			}
			else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dialog ids passed to showDialog, and request codes. The ringtone codes 1 to 3 serve both as
	 * permission request codes and as the switch values in performWithPermission; 50 marks the
	 * return from the system write-settings screen.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	private static final int SET_RINGTONE_REQUEST_CODE = 1;
	private static final int SET_NOTIFICATION_SOUND_REQUEST_CODE = 2;
	private static final int SET_ALARM_SOUND_REQUEST_CODE = 3;
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	/**
	 * Keys for the saved instance state that onSaveInstanceState writes and onCreate reads back.
	 */
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String LAST_BAD7_HTML = "LastBad7Html";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATUS_TEXT = "StatusText";

}
