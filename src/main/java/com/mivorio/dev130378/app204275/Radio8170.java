/*
 * An Android screen that lists a radio playlist in a RecyclerView, sends play, pause, stop,
 * previous and next requests to a bound AudioService, and lets each row be shared, downloaded
 * through AudioCacheService, set as a system sound or shown in a track-info dialog. onCreate
 * either builds the playlist in place from resource arrays or asks Radio8170_PlaylistManager to
 * load a saved copy. onStart binds both services and registers local broadcast receivers, whose
 * callbacks update the title, elapsed time, buttons and rows; onStop saves, unbinds and
 * unregisters them again. The playlist, audioService and cacheService fields are shared by the
 * receivers, menus, dialogs and the background PlaylistCacheTask. isPlayingThisPlaylist decides
 * whether service events may touch these controls.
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
import android.content.res.Resources;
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

public class Radio8170 extends MivorioActivity implements
		View.OnClickListener,
		AudioListAdapter.TrackClickListener,
		AudioListAdapter.TrackMenuListener {

	private static boolean enabled = true;

	/**
	 * Static, so one checker serves every instance; isParentReachable asks it about the "material"
	 * parent.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	private int toolbarColor;
	/**
	 * A value of -1 means no accent colour has been resolved yet. onCreate fills it from AppTheme
	 * only while it is still -1, and applyThemeColors reads -1 as "take the colour from the
	 * toolbar theme".
	 */
	int accentColor = -1;
	private String statusText;

	/**
	 * serviceBinding is set before bindService returns and serviceBound only once
	 * onServiceConnected runs. onStart checks both so it never binds twice while a connection is
	 * pending, and onStop unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioService audioService;

	private AudioCacheService cacheService;

	private boolean cacheBound;
	private ServiceConnection cacheConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className,
				IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;

			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Radio8170_cache.dat");
		}

		// Only the flags are cleared here; cacheService keeps its last reference, so code that
		// tests cacheService for null still sees the old object until the next connection replaces
		// it.
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			trackInfoLoader = null;
		}
	};

	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * A loaded cache is first reconciled with the files by the PlaylistCacheTask, which redraws the
	 * rows itself. Any other cache change just redraws them.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			if ("com.mivorio.dev130378.app204275.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
				// Only one reconciliation runs at a time: a running task is cancelled with
				// interruption before a fresh one is made. The new task reads the activity's
				// playlist and services, so its activity field must be set before execute.
				if (cacheTask != null) cacheTask.cancel(true);
				cacheTask = new PlaylistCacheTask();
				cacheTask.activity = Radio8170.this;
				cacheTask.execute();
			} else if (recyclerView != null && recyclerView.getAdapter() != null) {
				recyclerView.getAdapter().notifyDataSetChanged();
			}
		}
	}

	/**
	 * Holds the PlaylistCacheTask started for the most recent LOADED broadcast; onStop cancels it
	 * and sets it to null.
	 */
	private PlaylistCacheTask
			cacheTask;
	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * The trackInfo fields are filled by showTrackInfoDialog, read by onPrepareDialog and written
	 * to the saved state, so an open info dialog can be redrawn with the same text and scroll
	 * offset after the activity is recreated.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	static final int TRACK_INFO_DIALOG = 2;
	static final int WAIT_FOR_TRACK_INFO_DIALOG = 3;
	/**
	 * The item whose info is being fetched. It must be set before
	 * showDialog(WAIT_FOR_TRACK_INFO_DIALOG), because onPrepareDialog reads it to choose the task;
	 * a non-null value in saved state makes onCreate load the playlist with a maximum age of 0.
	 */
	AudioItem pendingItem;
	TrackInfoTask infoTask;
	/**
	 * The uri of the last stream whose stats fetch failed; isNewBadHtml compares against it. It is
	 * declared volatile so that a write made on one thread is visible on the others.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	private boolean autoPlayFirst;

	/**
	 * Bundle keys shared by onSaveInstanceState and onCreate. Both sides use the same constants,
	 * so a value may change but no two keys may be equal.
	 */
	private static final String PENDING_ITEM = "GettingTrackInfo";
	private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION =
			"TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String START_PROGRESS_WHEN_READY =
			"StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION =
			"NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE =
			"PlaylistIsExpandable";
	private static final String STATUS_TEXT = "StatusText";

	/**
	 * The launching intent may carry a row index under this key; the default of -1 means no row is
	 * to start playing.
	 */
	private static final String AUTO_PLAY_INTENT_EXTRA = "AutoPlayTrack";

	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and kept null when that item is
	 * removed; showRefreshAction and hideRefreshAction skip the action view while it is null.
	 */
	private MenuItem refreshItem;
	/**
	 * Records that a refresh began before the options menu existed, so onCreateOptionsMenu can
	 * expand the refresh action once the item is available. It is kept in the saved state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh item stays in the options menu. It is set only for expandable playlists,
	 * either in onCreate or from the saved state.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;

	private ServiceSession trackInfoLoader;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * The values 1 to 3 are both permission request codes and the values stored in
	 * pendingRequestCode; 50 identifies the return from the system write-settings screen in
	 * onActivityResult. They live in separate spaces from the context-menu group ids that reuse 1
	 * to 3.
	 */
	private static final int WRITE_EXTERNAL_STORAGE_REQUEST_RINGTONE =
			1, WRITE_EXTERNAL_STORAGE_REQUEST_NOTIFICATION = 2,
			WRITE_EXTERNAL_STORAGE_REQUEST_ALARM = 3;
	private static final int WRITE_SETTINGS_REQUEST = 50;
	/**
	 * pendingRequestCode holds which sound is being set and pendingRequestType holds the playlist
	 * row passed in as the index. Both are -1 when nothing is pending, and every result or cancel
	 * path resets them to -1.
	 */
	private int pendingRequestCode = -1, pendingRequestType = -1;

	private PlaybackMode sourceType = PlaybackMode.STREAM;

	/**
	 * One Toast is created and reused by showToast, so a new message replaces the text of the
	 * visible toast instead of queueing behind it.
	 */
	private Toast toast = null;

	/**
	 * Starting values only; applyThemeColors replaces both before the controls are tinted.
	 */
	private int controlColor = -536870913;
	private int highlightColor = -536870913;

	/**
	 * These flags decide which entries onTrackMenu adds and whether onContextItemSelected acts on
	 * the ringtone, notification, alarm and share groups. shareMenuEnabled controls the toolbar
	 * share action instead.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled =
			false;
	private boolean alarmSoundEnabled =
			false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Flipped on each blink tick so that successive ticks alternate the time text between shown
	 * and hidden.
	 */
	private boolean blinkVisible = false;
	private final Handler uiHandler = new Handler();
	private int displayRotation = -1;
	/**
	 * Row to play once the service connects or the playlist view is filled; -1 means none, and
	 * each consumer resets it to -1 so the row plays only once.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Once bound, the UI is synced and the blinker is stopped for a paused player. The playlists
	 * are then reconciled: an empty service playlist receives ours, and a matching one replaces
	 * ours, so both sides share one object. A non-matching service playlist is left alone, so
	 * playback started elsewhere continues. Any pending auto-play runs last.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			syncPlaybackState();
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getPlayerState() ==
						AudioService.PlayerState.Paused) {
					if (blinker != null)
						blinker.stop();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist =
						audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				} else if (playlist.matches(servicePlaylist)) {
					// After this assignment the service's current index and player state are what
					// the list shows, and the adapter is pointed at the same object.
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoStart(false);

					final AudioListAdapter adapter =
							(AudioListAdapter) recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(playlist);
				}

				// A specific row from the launching intent wins over autoPlayFirst. Both are
				// cleared, so a later reconnect does not restart playback.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
		}

		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * statusText is stored even when no view exists, so onSaveInstanceState keeps the text. The
	 * view is looked up lazily because onStop and playTrack set trackTitleView to null.
	 */
	private void setTrackTitle(final String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)
					findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * With accent -1 the control colour becomes the text colour of the toolbar theme, or stays
	 * unchanged when that attribute is missing; any other value is used as given. highlightColor
	 * starts as the control colour and is tinted by the same theme when it exists. Play, pause,
	 * stop, the title and the time text are recoloured; the prev and next buttons are not touched
	 * here.
	 */
	private void applyThemeColors(int accent) {
		if (accent == -1) {
			int attr = ThemeUtils.getAttributeResourceId(this,
					R.attr.toolbar_theme);
			if (attr != 0) {
				Context theme = ThemeUtils.createThemedContext(this, attr);
				controlColor = ThemeUtils.getTextColor(theme);
			}
		} else
			controlColor = accent;

		highlightColor = controlColor;
		int attr = ThemeUtils.getAttributeResourceId(this,
				R.attr.toolbar_theme);
		if (attr != 0) {
			Context theme = ThemeUtils.createThemedContext(this, attr);
			highlightColor = ThemeUtils.getTintColor(theme,
					controlColor);
		}

		final ImageView playIcon = (ImageView) findViewById(
				R.id.play);
		if (playIcon != null)
			playIcon.setColorFilter(controlColor,
					PorterDuff.Mode.SRC_IN);

		final ImageView pauseIcon = (ImageView) findViewById(
				R.id.pause);
		if (pauseIcon != null)
			pauseIcon.setColorFilter(controlColor,
					PorterDuff.Mode.SRC_IN);

		final TextView trackTitle = (TextView) findViewById(
				R.id.track_title);
		if (trackTitle != null)
			trackTitle.setTextColor(controlColor);

		final TextView currentTime = (TextView) findViewById(
				R.id.time_current);
		if (currentTime != null)
			currentTime.setTextColor(controlColor);

		final ImageView stopIcon = (ImageView) findViewById(
				R.id.stop);
		if (stopIcon != null)
			stopIcon.setColorFilter(controlColor,
					PorterDuff.Mode.SRC_IN);
	}

	/**
	 * The playlist's current index is moved first, even if the adapter later yields no item and
	 * the method returns. The playlist is then handed to the service and a play intent carrying
	 * the index is sent through startService, so playback can outlive the binding.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (item == null)
			return;

		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);

			Intent i = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			i.putExtra("com.mivorio.dev130378.app204275.extra.TRACK_INDEX",
					 position);
			startService(i);

			// syncPlaybackState writes the service title only while trackTitleView is null, so
			// clearing it here makes the next sync show the new track's title.
			trackTitleView = null;
			// audioService can still be set after a disconnect, so the flag is checked: without a
			// live binding the play intent is also used to bind, and with one the UI is synced at
			// once.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(i, audioConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				syncPlaybackState();
			}
		}
	}

	/**
	 * Play sends the current index, or 0 with no playlist; pause and stop send bare actions. Prev
	 * and next go to the service only when it is playing this playlist; otherwise they move this
	 * playlist's cursor and redraw. Shuffle toggles between SHUFFLE and SEQUENTIAL. Repeat cycles
	 * OFF to ONE_TRACK to ALL_TRACKS and back to OFF, and a missing playlist counts as OFF, so the
	 * first tap selects ONE_TRACK.
	 */
	public void onClick(View v) {
		if (v == null)
			return;
		switch (v.getId()) {
		case R.id.play:
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent i = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				i.putExtra(
						"com.mivorio.dev130378.app204275.extra.TRACK_INDEX",
						playlist == null ? 0 : playlist.currentIndex());
				i.putExtra(
						"com.mivorio.dev130378.app204275.extra.PLAYER_TYPE",
						3);
				startService(i);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
			break;
		case R.id.pause:
			if (audioService != null) {
				Intent i = new Intent(
						audioService.getPauseAction(), null, this,
						audioService.getClass());
				startService(i);
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent i = new Intent(
						audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(i);
			}
			break;
		case R.id.prev:
			if (isPlayingThisPlaylist()) {
				Intent i = new Intent(
						audioService.getPrevAction(), null, this,
						audioService.getClass());
				startService(i);
			} else if (playlist != null) {
				playlist.previous();
				final RecyclerView.Adapter adapter =
						recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.next:
			if (isPlayingThisPlaylist()) {
				Intent i = new Intent(
						audioService.getNextAction(), null, this,
						audioService.getClass());
				startService(i);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceMode.MANUAL);
				final RecyclerView.Adapter adapter =
						recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.indicator_shuffle:
			final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
			break;
		case R.id.indicator_repeat:
			final Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;
			}
			break;
		}

	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
	 * ignored.
	 */
	@Override
	public void onTrackClick(int position) {
		if (position < 0)
			return;

		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry is added with its group id naming the action and its item id carrying the row
	 * position; onContextItemSelected decodes that pair. The cache service adds its own entries
	 * only for cacheable, non-live items, and is told whether this row is the track now playing.
	 */
	@Override
	public void onTrackMenu(ContextMenu menu, final int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		final AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(TRACK_INFO_MENU_GROUP, position, 0,
					R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(
					R.string.audio_context_menu_title);
		}

		if (ringtoneEnabled && hasTelephony()) {
			menu.add(RINGTONE_MENU_GROUP, position, 0,
					R.string.audio_context_menu_ringtone);
		}
		if (notificationSoundEnabled) {
			menu.add(NOTIFICATION_SOUND_MENU_GROUP, position, 0,
					R.string.audio_context_menu_notification_sound);
		}
		if (alarmSoundEnabled) {
			menu.add(ALARM_SOUND_MENU_GROUP, position, 0,
					R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(SHARE_MENU_GROUP, position, 0,
					R.string.audio_context_menu_share);
		}
		if (item != null && item.isCacheable() && !item.type.isLive() && cacheService != null) {
			cacheService.addMenuItems(menu, position, item, audioService, isPlayingThisPlaylist() && playlist.currentIndex() == position);
		}
	}

	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio8170_activity_title);
	}

	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * Returns "radio_event", which is "Radio" lower-cased followed by "_event".
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	public String[] getParentClassNamesArray() {
		final Resources res = getResources();
		return res.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * When the user comes back from the write-settings screen with the permission now granted, a
	 * pending request continues with the storage-permission step using the saved code and row;
	 * otherwise the pending request is dropped. super is called for every request code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		switch (requestCode) {
		case WRITE_SETTINGS_REQUEST:
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRequestType != -1) {
					requestStoragePermissionThenSet(pendingRequestCode,
							pendingRequestType);
				}
			} else {
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The item id is the row position stored by onTrackMenu, and -1 marks entries from elsewhere,
	 * which go to super. A group case that breaks still reaches the final return true, so only the
	 * default group hands the item to super.
	 */
	public boolean onContextItemSelected(final MenuItem item) {
		final int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		Intent i = null;
		switch (item.getGroupId()) {
		case TRACK_INFO_MENU_GROUP:
			if (playlist != null) {
				final AudioItem playItem = playlist.getItem(position);
				if (playItem != null) {
					if (playItem.type.isLive()) {
					}

					// pendingItem is set before showDialog because onPrepareDialog reads it to
					// pick the fetch task.
					pendingItem = playItem;
					showDialog(WAIT_FOR_TRACK_INFO_DIALOG);
				}
			}
			return true;
		// Setting a sound may take three asynchronous steps. Without write-settings permission,
		// requestWriteSettingsThen opens the settings screen and onActivityResult resumes.
		// requestStoragePermissionThenSet then asks for storage access, and
		// onRequestPermissionsResult finally calls setAsSound for the saved row.
		case RINGTONE_MENU_GROUP:
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					requestStoragePermissionThenSet(
							WRITE_EXTERNAL_STORAGE_REQUEST_RINGTONE,
							(int) position);
				} else {
					requestWriteSettingsThen(
							WRITE_EXTERNAL_STORAGE_REQUEST_RINGTONE,
							(int) position);
				}
				return true;
			}
			break;
		case NOTIFICATION_SOUND_MENU_GROUP:
			if (notificationSoundEnabled) {
				if (canWriteSettings()) {
					requestStoragePermissionThenSet(
							WRITE_EXTERNAL_STORAGE_REQUEST_NOTIFICATION,
							(int) position);
				} else {
					requestWriteSettingsThen(
							WRITE_EXTERNAL_STORAGE_REQUEST_NOTIFICATION,
							(int) position);
				}
				return true;
			}
			break;
		case ALARM_SOUND_MENU_GROUP:
			if (alarmSoundEnabled) {
				if (canWriteSettings()) {
					requestStoragePermissionThenSet(
							WRITE_EXTERNAL_STORAGE_REQUEST_ALARM,
							(int) position);
				} else {
					requestWriteSettingsThen(
							WRITE_EXTERNAL_STORAGE_REQUEST_ALARM,
							(int) position);
				}
				return true;
			}
			break;
		case SHARE_MENU_GROUP:
			// The text comes from describeItem; when it is empty, the "listening to" string with
			// the app name is used. A missing playlist or item shows an error toast instead of the
			// share sheet.
			if (shareEnabled) {
				String shareText = "";
				int errorResource = 0;
				if (playlist != null) {
					AudioItem playItem = playlist.getItem(position);
					if (playItem != null) {
						shareText = describeItem(playItem);
						if (shareText.length() == 0) {
							shareText = getString(R.string.listening_to,
									AppTheme.getAppName(this, accentColor));
						}

						i = new Intent(android.content.Intent.ACTION_SEND);

						i.setType("text/plain");
						i.putExtra(Intent.EXTRA_TEXT, shareText);
					} else {
						errorResource = R.string.error_could_not_get_selected_item;
					}
				} else {
					errorResource = R.string.error_no_playlist;
				}
				if (i != null) {
					startActivity(i);
				}
				if (errorResource != 0) {
					Toast.makeText(this, errorResource,
							Toast.LENGTH_LONG).show();
				}
				return true;
			}
			break;
		// Builds a play intent that runs once the download finishes. It carries the row index,
		// player type, playlist id, manager prefix, title, and a PendingIntent to load the saved
		// playlist file. With flags 0 an earlier matching PendingIntent would be handed back with
		// its old extras, so each PendingIntent takes its own request code from
		// RequestCodes.next().
		case PLAY_FULL_DOWNLOAD_MENU_GROUP:
			if (playlist != null) {
				final AudioItem item2 = playlist.getItem(position);
				if (item2 != null && item2.isCacheable() &&
						!item2.type.isLive()) {
					final int requestCode = RequestCodes.next();

					final Playlist p = playlist;

					final String title = item2.title;

					final Intent playItem = new Intent(
							"com.mivorio.dev130378.app204275.audio.action.PLAY",
							null, this, AudioService.class);
					playItem.putExtra(
							"com.mivorio.dev130378.app204275.extra.TRACK_INDEX",
							 position);
					playItem.putExtra(
							"com.mivorio.dev130378.app204275.extra.PLAYER_TYPE",
							3);

					if (p != null)  {
						playItem.putExtra(
								"com.mivorio.dev130378.app204275.extra.PLAYLIST_ID",
								p.id);
					}

					playItem.putExtra(
							"com.mivorio.dev130378.app204275.extra.PLAYLIST_MANAGER_PREFIX",
							Radio8170_PlaylistManager.prefix());

					if (title != null && !title.isEmpty()) {
						playItem.putExtra(
								"com.mivorio.dev130378.app204275.extra.TITLE",
								 title);
					}

					final Intent
							loader =
							Radio8170_PlaylistManager.createLoadIntent(this,
									"Radio8170_playlist.json");
					playItem.putExtra(
							"com.mivorio.dev130378.app204275.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this,
									RequestCodes.next(), loader,
									0));

					final PendingIntent autoPlayIntent =
							PendingIntent.getService(this,
									requestCode, playItem, 0);

					if (autoPlayIntent != null)  {
						// With the cache service bound, the download is requested directly;
						// otherwise a DOWNLOAD intent with the same uri and autoplay intent starts
						// the service.
						if (cacheService != null) {
							i = null;
							cacheService.download(item2.uri, false, true,
									autoPlayIntent);
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
							return true;
						}

						i = new Intent(
								"com.mivorio.dev130378.app204275.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);
						i.putExtra(
								"com.mivorio.dev130378.app204275.extra.FROM_URI",
								item2.uri);
						i.putExtra(
								"com.mivorio.dev130378.app204275.extra.AUTOPLAY",
								 true);
						i.putExtra(
								"com.mivorio.dev130378.app204275.extra.AUTOPLAY_INTENT",
								autoPlayIntent);
						startService(i);
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						return true;
					} else {
						Toast.makeText(
								this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						return true;
					}
				}
			}
			break;
		// A plain download without autoplay: queued through the bound service, or sent as a
		// DOWNLOAD intent with AUTOPLAY false when it is not bound.
		case DOWNLOAD_HQ_MENU_GROUP:
			if (playlist != null) {
				AudioItem item1 = playlist.getItem(position);
				if (item1 != null && item1.isCacheable() &&
						!item1.type.isLive()) {
					if (cacheService != null) {
						cacheService.enqueueDownload(item1.uri);
						return true;
					}

					i = new Intent(
							"com.mivorio.dev130378.app204275.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(),
							AudioCacheService.class);
					i.putExtra(
							"com.mivorio.dev130378.app204275.extra.FROM_URI",
							item1.uri);
					i.putExtra(
							"com.mivorio.dev130378.app204275.extra.AUTOPLAY",
							 false);
					startService(i);
					return true;
				}
			}
			break;
		case CANCEL_DOWNLOAD_MENU_GROUP:
			if (playlist != null && cacheService != null) {
				final AudioItem item0 = playlist.getItem(position);
				if (item0 != null) {
					cacheService.cancelDownload(item0.uri);
					return true;
				}
			}
			break;
		// Play and resume are handled the same way: playback restarts through playTrack at the
		// chosen row.
		case PLAY_MENU_GROUP:
		case RESUME_MENU_GROUP:
			playTrack(position);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			return true;
		case PAUSE_MENU_GROUP:
			// Pause and stop act only when the service holds this playlist and the row is
			// playable; otherwise the case breaks without sending anything.
			if (audioService != null && playlist != null) {
				final boolean canSelect =
						playlist.matches(audioService.getPlaylist()) &&
								playlist.isPlayable(position);

				if (canSelect) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);

					i = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(i);

					return true;
				}
			}
			break;
		case STOP_MENU_GROUP:
			if (audioService != null && playlist != null) {
				final boolean canSelect =
						playlist.matches(audioService.getPlaylist()) &&
								playlist.isPlayable(position);

				if (canSelect) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);

					i = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(i);

					return true;
				}
			}
			break;
		case MARK_AS_READ_MENU_GROUP:
			// When the service plays this playlist, playback is reset and the row's saved progress
			// is set to 0. Otherwise only the progress is zeroed, and only if the cache service is
			// bound. The list redraws when either path ran.
			if (audioService != null && playlist != null) {
				boolean changed = false;
				final boolean canSelect =
						playlist.matches(audioService.getPlaylist()) &&
								playlist.isPlayable(position);

				if (canSelect) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					audioService.resetPlayback();

					if (cacheService != null) {
						final String key = playlist.getUri(position);
						cacheService.setProgress2(key, 0);
					}

					changed = true;
				} else if (cacheService != null) {
					final String key = playlist.getUri(position);
					cacheService.setProgress2(key, 0);
					changed = true;
				}

				if (changed) {
					final RecyclerView.Adapter adapter =
							recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			break;
		case DELETE_DOWNLOAD_MENU_GROUP:
			if (playlist != null) {
				final AudioItem deleteItem = playlist.getItem(position);
				if (deleteItem != null) {
					if (cacheService != null) {
						cacheService.deleteItem(deleteItem.uri);
						return true;
					}

					i = new Intent(
							"com.mivorio.dev130378.app204275.AudioCache.action.DELETE",
							null, getApplicationContext(),
							AudioCacheService.class);
					i.putExtra(
							"com.mivorio.dev130378.app204275.extra.FROM_URI",
							deleteItem.uri);

					startService(i);
					return true;
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio8170_activity_title);

		final ViewStub controlsStub = (ViewStub)
				findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(
					R.layout.radio_controls);
			controlsStub.setInflatedId(-1);
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(
					R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(
					R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		boolean showingDialog = false;
		recyclerView = (RecyclerView) findViewById(
				R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1)
			accentColor = AppTheme.getAccentColor(this);

		String loadedStatusText = null;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(
					SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState
					.getString(LAST_BAD_HTML_KEY);
			pendingItem = savedInstanceState.getParcelable(
					PENDING_ITEM);
			// A restored pending item means the wait dialog was open, which later forces a fresh
			// playlist load with a maximum age of 0.
			if (pendingItem != null)
				showingDialog = true;

			trackInfoTitle = savedInstanceState.getString(
					TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(
					TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(
					TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(
					TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(
					TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(
					TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(
					TRACK_INFO_SCROLL_Y, 0);

			loadedStatusText = savedInstanceState.getString(
					STATUS_TEXT);
			statusText = loadedStatusText;
			if (loadedStatusText != null)
				setTrackTitle(loadedStatusText);
			startProgressWhenReady =
					savedInstanceState.getBoolean(
							START_PROGRESS_WHEN_READY);
			needRefreshAction =
					savedInstanceState.getBoolean(
							NEED_REFRESH_ACTION);
			playlistExpandable =
					savedInstanceState.getBoolean(
							PLAYLIST_IS_EXPANDABLE);
		}

		final Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra(AUTO_PLAY_INTENT_EXTRA,
					-1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		// While the manager is not loading or expanding, an expandable playlist is requested from
		// disk and any other is built here from resource arrays. While it is busy, no second
		// request is made; a fresh start only recomputes the refresh flags, and an expansion in
		// progress shows the refresh action.
		if (!Radio8170_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio8170_track_types,
					R.array.Radio8170_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// The age is 0 while an info dialog or fetch is being restored, and otherwise
				// 86400000 ms, which is 24 hours.
				final long maxAge = showingTrackInfo || showingDialog ?
						0 : 86400000L;
				loadPlaylist(maxAge);
			} else {
				Playlist.Builder expander =
						new Playlist.Builder(
								Radio8170.this);
				expander.playlistKey = "Radio8170/radio_playlist_204275_130378_8170";
				expander = expander.setExpansionFromResources(
						this,
						R.array.Radio8170_track_files,
						R.array.Radio8170_track_titles,
						R.array.Radio8170_track_descriptions,
						R.array.Radio8170_track_types);

				final Playlist.ExpandPolicy policy =
						Playlist.ExpandPolicy.AUTOMATIC;

				expander.expandPolicy = policy;

				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClass = getClass().getName();

				playlist = expander.build();
				updatePlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio8170_track_types,
						R.array.Radio8170_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Radio8170_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this,
				(LinearLayout)
						findViewById(R.id.contentAdLayout));
		final WindowManager wm =
				(WindowManager) getSystemService(
						Context.WINDOW_SERVICE);
		final Display disp = wm.getDefaultDisplay();
		if (disp != null) {
			displayRotation = disp.getRotation();
		}

		// Passing -1 tints the controls with the toolbar theme's text colour until
		// onToolbarSwatchReady supplies an accent.
		applyThemeColors(-1);
	}

	/**
	 * The info dialog keeps its inflated view in trackInfoView, which onPrepareDialog fills on
	 * each show. Both OK and cancel clear showingTrackInfo, so the saved state does not reopen it.
	 * Cancelling the wait dialog stops the running fetch and discards the dialog, but only while
	 * infoTask is set.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case TRACK_INFO_DIALOG:
			final LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(
					R.layout.audio_track_info,
					null);

			return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
													int whichButton) {
									showingTrackInfo = false;
								}
							})
					.setOnCancelListener(
							new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									showingTrackInfo = false;
								}
							}).create();
		case WAIT_FOR_TRACK_INFO_DIALOG:
			final ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(
					R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							if (infoTask != null) {
								infoTask.cancel(true);
								infoTask = null;
								pendingItem = null;
								removeDialog(
										WAIT_FOR_TRACK_INFO_DIALOG);
							}
						}
					});
			return dialog;
		}

		return super.onCreateDialog(id);
	}

	/**
	 * The share action is pinned to the toolbar or removed. The refresh item is kept only when
	 * needRefreshAction is set; if a refresh started before the menu existed, its action view is
	 * expanded now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem shareMenu = menu.findItem(R.id.share);
			if (shareMenu != null) {
				shareMenu.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenu != null) {
					shareMenu.setShowAsAction(
							MenuItem.SHOW_AS_ACTION_ALWAYS);

					shareMenu.setIcon(
							R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdHelper.loadAd(this,
				(LinearLayout)
						findViewById(R.id.contentAdLayout));
	}

	/**
	 * The blinker is stopped before destruction so it no longer toggles the time view, and the
	 * info task is cancelled so its callbacks do not show a dialog on this finished activity.
	 */
	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		if (blinker != null)
			blinker.stop();
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Refresh saves the scroll position before expanding. The shuffle cases leave handled false,
	 * so those items are also offered to super.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			savePlaybackPosition();

			refreshPlaylist();

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.shuffle_mode_on: {
			final Playlist.ShuffleMode shuffleMode =
					Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(shuffleMode, null);
			break;
		}
		case R.id.shuffle_mode_off: {
			final Playlist.ShuffleMode shuffleMode =
					Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(shuffleMode, null);
			break;
		}
		case R.id.repeat_mode_off:
			if (playlist != null) {
				final Playlist.RepeatMode repeatMode =
						Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				final Playlist.RepeatMode repeatMode =
						Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				final Playlist.RepeatMode repeatMode =
						Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		// Prefers the service's current title, followed by a space and the current uri. For
		// example, a title of "Morning Show" with uri "live.mp3" gives the listening_to text for
		// "Morning Show", then " live.mp3". Without a service track, this playlist's current item
		// is described, and the app name is the last fallback.
		case R.id.share:
			String shareText = "";
			if (audioService != null && audioService.hasTrack()) {
				String trackTitle = audioService.getCurrentTitle();
				if (trackTitle != null && trackTitle.length() > 0 &&
						!trackTitle.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to,
							trackTitle);
				}
				final AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasUri()) {
					if (shareText.length() > 0)
						shareText += " ";

					shareText += currentItem.uri;
				}
			} else if (playlist != null &&
					playlist.currentIndex() != -1) {
				final AudioItem current = playlist.getCurrent();
				shareText = describeItem(current);
			}

			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to,
						AppTheme.getAppName(this, accentColor));
			}

			final Intent i = new Intent(android.content.Intent.ACTION_SEND);

			i.setType("text/plain");
			i.putExtra(Intent.EXTRA_TEXT, shareText);

			startActivity(i);

			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				final Intent intent = new Intent(
						audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		default:
			break;
		}

		if (handled) {
			return true;
		}

		if (super.onOptionsItemSelected(item)) {
			return true;
		}
		return false;

	}

	/**
	 * The list position is saved on every pause, so a later updatePlaylistView can scroll back to
	 * it.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackPosition();
		retainingInstance = false;
	}

	/**
	 * Each optional section of the info dialog (artist, album, year, stream stats, description) is
	 * hidden when its text is null or empty, and a missing title is replaced by a placeholder
	 * string. The wait dialog starts the fetch that suits the pending item.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case TRACK_INFO_DIALOG:
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}

			TextView titleText = (TextView)
					trackInfoView.findViewById(R.id.title_text);
			if (titleText != null) {
				titleText.setText(trackInfoTitle != null &&
						trackInfoTitle.length() > 0 ? trackInfoTitle :
						getString(R.string.track_has_no_title));
			}

			final View artistHeading =
					trackInfoView.findViewById(R.id.artist_heading);
			final View artistLine =
					trackInfoView.findViewById(R.id.artist_line);
			final TextView artistText = (TextView)
					trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (artistText != null) {
					artistText.setVisibility(View.GONE);
				}
			} else {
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

			final View albumHeading =
					trackInfoView.findViewById(R.id.album_heading);
			final View albumLine =
					trackInfoView.findViewById(R.id.album_line);
			final TextView albumText = (TextView)
					trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}
				if (albumText != null) {
					albumText.setVisibility(View.GONE);
				}
			} else {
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

			final View yearHeading =
					trackInfoView.findViewById(R.id.year_heading);
			final View yearLine =
					trackInfoView.findViewById(R.id.year_line);
			final TextView yearText = (TextView)
					trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear == null || trackInfoYear.length() == 0) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}
				if (yearText != null) {
					yearText.setVisibility(View.GONE);
				}
			} else {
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

			final View shoutcastHeading =
					trackInfoView.findViewById(R.id.shoutcast_heading);
			final View shoutcastLine =
					trackInfoView.findViewById(R.id.shoutcast_line);
			final TextView shoutcastText = (TextView)
					trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast == null ||
					trackInfoShoutcast.length() == 0) {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcastText != null) {
					shoutcastText.setVisibility(View.GONE);
				}
			} else {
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

			final View descriptionHeading =
					trackInfoView.findViewById(R.id.description_heading);
			final View descriptionLine =
					trackInfoView.findViewById(R.id.description_line);
			final TextView descriptionText = (TextView)
					trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription == null ||
					trackInfoDescription.length() == 0) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.GONE);
				}
				if (descriptionText != null) {
					descriptionText.setVisibility(View.GONE);
				}
			} else {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionText != null) {
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
					final ScrollView scrollView =
							(ScrollView) trackInfoView.findViewById(
									R.id.scrollview);
					if (scrollView != null) {
						// The scroll is posted because the dialog has not been laid out yet during
						// prepare, and a scrollTo before layout would not take effect.
						scrollView.post(new Runnable() {
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			break;
		case WAIT_FOR_TRACK_INFO_DIALOG:
			if (pendingItem != null) {
				final AudioItem item = pendingItem;
				// A live item whose uri differs from lastBadHtml starts a stream-stats fetch. One
				// equal to lastBadHtml shows the dialog at once without stats. Non-live assets are
				// read through an asset file descriptor, and other items are fetched by uri.
				if (item.type.isLive()) {
					if (isNewBadHtml(item.uri)) {
						pendingItem = item;
						final StreamInfoTaskListener listener =
								new StreamInfoTaskListener(item);
						final StreamInfoTask streamTask =
								new StreamInfoTask(listener);
						infoTask = streamTask;
						streamTask.execute(new String[] { item.uri });
					} else {
						showTrackInfoDialog(item, ListenerStats.empty());
					}
				} else {
					pendingItem = item;
					final TrackInfoTaskListener listener =
							new TrackInfoTaskListener(item);
					if (item.isAsset()) {
						final AssetInfoTask assetTask =
								new AssetInfoTask(listener);
						infoTask = assetTask;
						try {
							String folder = playlist.folder;
							String filename = item.uri;
							if (folder != null && !"".equals(folder)) {
								// A folder of "radio" and a uri of "intro.mp3" open the asset
								// "radio/intro.mp3"; a null or empty folder leaves the uri as it
								// is.
								filename = folder + "/" + filename;
							}
							assetTask.execute(new AssetFileDescriptor[] {
									getAssets().openFd(filename) });
						} catch (IOException e1) {
							e1.printStackTrace();
							infoTask =
									null;
							pendingItem = null;
							// When the asset cannot be opened, the info dialog is shown with no
							// tags; the wait dialog is removed first, inside the posted runnable.
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									public void run() {
										removeDialog(
												WAIT_FOR_TRACK_INFO_DIALOG);
										showTrackInfoDialog(item,
												ListenerStats.empty());
									}
								});
							}
						}
					} else {
						final HtmlFetchTask htmlTask =
								new HtmlFetchTask(listener);
						infoTask = htmlTask;
						htmlTask.execute(new String[] { item.uri });
					}
				}
			} else if (uiHandler != null) {
				// No item is pending, for example after a cancel, so the wait dialog is removed.
				// The removal is posted so it runs after the current showDialog call has finished.
				uiHandler.post(
						new Runnable() {
							public void run() {
								removeDialog(WAIT_FOR_TRACK_INFO_DIALOG);
							}
						});
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The row was saved in pendingRequestType before the request. An empty grantResults array,
	 * such as for an interrupted request, or a denial sets nothing. The pending pair is cleared
	 * for every request code, including those passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case WRITE_EXTERNAL_STORAGE_REQUEST_RINGTONE:
			if (grantResults.length > 0 &&
					grantResults[0] ==
							PackageManager.PERMISSION_GRANTED) {

				setAsSound(pendingRequestType,
						RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case WRITE_EXTERNAL_STORAGE_REQUEST_NOTIFICATION:
			if (grantResults.length > 0 &&
					grantResults[0] ==
							PackageManager.PERMISSION_GRANTED) {

				setAsSound(pendingRequestType,
						RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case WRITE_EXTERNAL_STORAGE_REQUEST_ALARM:
			if (grantResults.length > 0 &&
					grantResults[0] ==
							PackageManager.PERMISSION_GRANTED) {

				setAsSound(pendingRequestType,
						RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingRequestType = -1;
	}

	/**
	 * Only expandable playlists react: an EXPANDED status triggers a new expansion, and a SAVED
	 * status reloads the file with a 24-hour maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.onRestart();

			final PlaylistStatus status =
					Radio8170_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the live view only while the info dialog is showing;
	 * otherwise no offset is written and onCreate restores 0. The text fields are written even
	 * when null.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable(PENDING_ITEM, pendingItem);
		}

		outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(START_PROGRESS_WHEN_READY,
				startProgressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}

	/**
	 * Each step is guarded so that repeated starts do not bind or register twice. The audio
	 * service is bound with a START intent, and the cache service is both started and bound. The
	 * four local receivers are created only when null, and onStop sets them back to null, which
	 * re-arms these checks. The UI is synced last from whatever service is already connected.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		sourceType = PodcastPreferences.getPlaybackMode(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			final Intent intent = new Intent(
					"com.mivorio.dev130378.app204275.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra(
					"com.mivorio.dev130378.app204275.extra.PLAYER_TYPE",
					3);
			bindService(intent, audioConnection,
					Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// Started as well as bound, so downloads still finish into the cache after this screen unbinds.
			Intent ci = new Intent("com.mivorio.dev130378.app204275.AudioCache.action.START", null, this, AudioCacheService.class);
			startService(ci);
			// bindService's return value fills cacheBound straight away, so onStop unbinds even if
			// onServiceConnected has not run yet.
			cacheBound = bindService(ci, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev130378.app204275.broadcast.STATE_CHANGED");
			filter.addAction(
					"com.mivorio.dev130378.app204275.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction(
					"com.mivorio.dev130378.app204275.broadcast.POSITION_CHANGED");
			filter.addAction(
					"com.mivorio.dev130378.app204275.broadcast.TRACK_CHANGED");
			filter.addAction(
					"com.mivorio.dev130378.app204275.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev130378.app204275.SetRingtoneService.RINGTONE_SET");
			filter.addAction(
					"com.mivorio.dev130378.app204275.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev130378.app204275.Radio8170.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction(
					"com.mivorio.dev130378.app204275.Radio8170.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(
					"com.mivorio.dev130378.app204275.Radio8170.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction(
					"com.mivorio.dev130378.app204275.Radio8170.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction(
					"com.mivorio.dev130378.app204275.Radio8170.PlaylistManager.broadcast.ERROR");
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

		syncPlaybackState();
	}

	/**
	 * An expandable playlist is saved unless the manager is already saving or expanding. The
	 * progress runnable is removed from both views because it may have been posted on either. The
	 * views are dropped so they are looked up again after the next start.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable &&
				!Radio8170_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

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

		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}

		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * A toolbar colour of -1 leaves the controls' background unchanged; the accent is passed on as
	 * given, where -1 again means the theme colour.
	 */
	protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout playerControls = (LinearLayout)
					findViewById(R.id.music_controls);
			if (playerControls != null)
				playerControls.setBackgroundColor(this.toolbarColor);
		}

		applyThemeColors(accentColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Every event is ignored while the service plays another playlist, so playback elsewhere does
	 * not change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.mivorio.dev130378.app204275.broadcast.STATE_CHANGED".equals(
					action)) {
				String stateText = intent.getStringExtra(
						"com.mivorio.dev130378.app204275.extra.STATE");
				final int playerType = intent.getIntExtra(
						"com.mivorio.dev130378.app204275.extra.PLAYER_TYPE",
						0);
				// The STATE extra must be the name of a PlayerState; valueOf throws on a null or
				// unknown string.
				final AudioService.PlayerState state =
						AudioService.PlayerState.valueOf(stateText);

				switch (state) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getCurrentTitle());
					}
					// Preparing resets the seek bar and time to zero. Preparing, Playing and
					// Stopped start the blinker, and Paused stops it. Stopped blanks the title
					// unless it is already the "no track" text. Every state change ends by
					// redrawing the rows.
					updatePlayPauseButtons(true);
					if (blinker != null && currentTimeView != null) {
						blinker.start();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;
				case Playing:
					syncPlaybackState();
					updatePlayPauseButtons(true);
					if (blinker != null && currentTimeView != null) {
						blinker.start();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null)
						blinker.stop();
					break;
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");

					updatePlayPauseButtons(false);
					if (blinker != null && currentTimeView != null) {
						blinker.start();
						currentTimeView.setVisibility(View.VISIBLE);
					}

					if (statusText ==
							null ||
							statusText.equals(getString(R.string.no_track)) == true) {
						// Keep the "no track" text as it is
					} else
						setTrackTitle("");
					break;
				}

				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev130378.app204275.broadcast.POSITION_CHANGED".equals(
					action))  {
				int seekPosition = 0;
				if (seekBar != null) {
					seekPosition = intent.getIntExtra(
							"com.mivorio.dev130378.app204275.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				} else {
					seekPosition = intent.getIntExtra(
							"com.mivorio.dev130378.app204275.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.mivorio.dev130378.app204275.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
					action)) {
				String nowPlayingText = intent.getStringExtra(
						"com.mivorio.dev130378.app204275.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the "no track" string. A non-empty text is blanked while
				// the service is stopped and the title is something other than "no track". For
				// example, "Song A" arriving after a stop, while "Song B" is still shown, clears
				// the title.
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					if (audioService != null &&
							audioService.getPlayerState() ==
									AudioService.PlayerState.Stopped &&
							statusText != null &&
							statusText.equals(
									getString(R.string.no_track)) != true) {
						nowPlayingText = "";
					}
				} else
					nowPlayingText = getString(R.string.no_track);

				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev130378.app204275.broadcast.TRACK_CHANGED".equals(
					action)) {
			} else if ("com.mivorio.dev130378.app204275.broadcast.ERROR".equals(
					action)) {
				final String errorText = intent.getStringExtra(
						"com.mivorio.dev130378.app204275.extra.ERROR_MESSAGE");
				if (errorText != null) {
					setTrackTitle(errorText);
				}
			}
		}
	}

	/**
	 * LOADED and EXPANDED adopt the manager's current playlist, reset repeat to OFF, take the
	 * shuffle mode from preferences, pass the playlist to the service and redraw. LOADED also
	 * saves it back and resyncs the controls, while EXPANDED collapses the refresh action.
	 * NOT_LOADED starts an expansion from resources. An ERROR with ERROR_EXPANDING collapses the
	 * refresh action.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean serviceUsesPlaylist = false;
			if ("com.mivorio.dev130378.app204275.Radio8170.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(
					action)) {
				// The service comparison must run before the playlist is replaced below, because
				// it checks against the playlist this screen held before the load.
				if (audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().matches(playlist))) {
					serviceUsesPlaylist = true;
				}
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				final Playlist loaded = Radio8170_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updatePlaylistView();
					savePlaylist();
					if (serviceUsesPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					syncPlaybackState();
					if (audioService != null && isPlayingThisPlaylist() &&
							audioService.getPlayerState() ==
									AudioService.PlayerState.Paused) {
						if (blinker != null)
							blinker.stop();
					}
				}
				return;
			}
			if ("com.mivorio.dev130378.app204275.Radio8170.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
					action)) {
				refreshPlaylist();
				return;
			}
			if ("com.mivorio.dev130378.app204275.Radio8170.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
					action)) {
				if (audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().matches(playlist))) {
					serviceUsesPlaylist = true;
				}
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				final Playlist loaded = Radio8170_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updatePlaylistView();
					if (serviceUsesPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshAction();
				return;
			}
			if (!"com.mivorio.dev130378.app204275.Radio8170.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(
					action) &&
					"com.mivorio.dev130378.app204275.Radio8170.PlaylistManager.broadcast.ERROR".equals(
							action)) {
				final String statusName = intent.getStringExtra(
						"com.mivorio.dev130378.app204275.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						hideRefreshAction();
						return;
					default:
						return;
					}
				}
			}
		}
	}

	/**
	 * Maps one of the three RingtoneManager types to its display name and throws for any other
	 * value.
	 */
	private String getSoundTypeName(int whichSound) {
		int resource = 0;
		switch (whichSound) {
		case RingtoneManager.TYPE_RINGTONE:
			resource = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resource = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resource = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + whichSound);
		}

		return getString(resource);
	}

	/**
	 * Checks run in order: external storage mounted, a valid row, a non-live item, and telephony
	 * present when a ringtone is requested. Each failure shows its own toast. Otherwise
	 * SetRingtoneService receives the item, folder and type, and its result comes back as a
	 * broadcast to SetRingtoneReceiver.
	 */
	private void setAsSound(int position, int whichSound) {
		boolean isExternalStorageRW =
				Environment.MEDIA_MOUNTED.equals(
						Environment.getExternalStorageState());

		if (isExternalStorageRW) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position) ?
						playlist.getItem(position) : null;
				if (item != null) {
					if (item.type.isLive()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(whichSound)),
								Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() &&
							whichSound == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {

						Intent i = new Intent(this,
								SetRingtoneService.class);
						i.putExtra(
								"com.mivorio.dev130378.app204275.SetRingtoneService.AUDIO_ITEM",
								item);
						i.putExtra(
								"com.mivorio.dev130378.app204275.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						i.putExtra(
								"com.mivorio.dev130378.app204275.SetRingtoneService.RINGTONE_TYPE",
								whichSound);
						startService(i);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(whichSound)),
					Toast.LENGTH_LONG).show();
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev130378.app204275.SetRingtoneService.RINGTONE_SET".equals(
					action)) {
			} else if ("com.mivorio.dev130378.app204275.SetRingtoneService.ERROR".equals(
					action)) {
			}
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(
					R.id.time_current);
		}
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null &&
				playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Returns early unless the service plays this playlist. A position of -1 shows "0:00". The
	 * progress loop is scheduled 1000 ms ahead only while playing, and the buttons are updated
	 * last.
	 */
	private void syncPlaybackState() {
		if (audioService == null || !isPlayingThisPlaylist())
			return;

		if (audioService.hasTrack()) {
			if (trackTitleView == null) {
				setTrackTitle(audioService.getCurrentTitle());
			}
			int position = audioService.getPosition();
			setCurrentTimeText(position != -1 ?
					TimeFormatter.format(position) : "0:00");

			if (audioService.isPlaying()) {
				if (currentTimeView != null) {
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
		} else
			setCurrentTimeText("0:00");

		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when asked for and the service is
	 * playing this playlist.
	 */
	private void updatePlayPauseButtons(boolean showPause) {
		final boolean isPlaying = showPause && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(
					R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Re-posts itself every 1000 ms while the service is playing. It uses the seek bar when one
	 * was found, otherwise the time view, and a position of -1 is shown as "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService == null)
				return;

			if (seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else  {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			} else {
				int position = audioService.getPosition();
				if (position != -1) {
					setCurrentTimeText(TimeFormatter.format(position));
				} else  {
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying())
					currentTimeView.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE, as on a device
	 * without a phone radio, returns false.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(
						Context.TELEPHONY_SERVICE);
		return telephonyManager == null ||
				telephonyManager.getPhoneType() !=
						TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Before Android M the write-settings permission was granted at install time, so true is
	 * returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * A null uri is never new. Otherwise any uri not equal to lastBadHtml is new; for example,
	 * after "a.pls" failed, "a.pls" returns false and "b.pls" returns true.
	 */
	private boolean isNewBadHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * False without a bound cache service or for a null or empty path; otherwise the path is
	 * mapped through getFilePath and checked on disk.
	 */
	private boolean cachedFileExists(String path) {
		return cacheService != null && path != null && path.length() > 0 &&
				new File(cacheService.getFilePath(path)).exists();
	}

	/**
	 * The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled by
	 * PlaylistManagerReceiver. It reads the same file name that savePlaylist writes.
	 */
	private void loadPlaylist(long maxAge) {
		Intent i = new Intent(
				"com.mivorio.dev130378.app204275.Radio8170.PlaylistManager.action.LOAD",
				 null, this, Radio8170_PlaylistManager.class);
		i.putExtra(
				"com.mivorio.dev130378.app204275.PlaylistManager.extra.FILENAME",
				"Radio8170_playlist.json");
		i.putExtra(
				"com.mivorio.dev130378.app204275.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);

		startService(i);
	}

	/**
	 * The pending pair is stored first because the permission result arrives later in
	 * onRequestPermissionsResult, which reads the row from pendingRequestType. When the user has
	 * refused before, a rationale dialog comes first and its OK button sends the request. With
	 * access already granted, the sound is set at once and the pair cleared.
	 */
	private void requestStoragePermissionThenSet(int sourceRequest, int index) {
		pendingRequestCode = sourceRequest;
		pendingRequestType = index;

		int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				final DialogInterface.OnClickListener listener =
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Radio8170.this,
									new String[] {
								Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingRequestType = -1;
							break;
						default:
							pendingRequestCode = -1;
							pendingRequestType = -1;
							break;
						}
					}
				};
				String message = getString(R.string.file_save_permission_request);
				final DialogInterface.OnCancelListener cancelListener =
						new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingRequestType = -1;
							}
						};
				showPermissionRationale(message, listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						sourceRequest);
			}
		} else {
			switch (sourceRequest) {
			case WRITE_EXTERNAL_STORAGE_REQUEST_RINGTONE:
				setAsSound(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case WRITE_EXTERNAL_STORAGE_REQUEST_NOTIFICATION:
				setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case WRITE_EXTERNAL_STORAGE_REQUEST_ALARM:
				setAsSound(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestCode = -1;
			pendingRequestType = -1;
		}
	}

	/**
	 * The rationale's OK button opens the system write-settings screen for this package; the
	 * return lands in onActivityResult under WRITE_SETTINGS_REQUEST. Cancel, dismissal or any
	 * other button clears the pending pair.
	 */
	private void requestWriteSettingsThen(int sourceRequest, int index) {
		pendingRequestCode = sourceRequest;
		pendingRequestType = index;

		final DialogInterface.OnClickListener listener =
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent1 = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent1.setData(Uri.parse("package:com.mivorio.dev130378.app204275"));
							startActivityForResult(intent1, WRITE_SETTINGS_REQUEST);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingRequestType = -1;
							break;
						default:
							pendingRequestCode = -1;
							pendingRequestType = -1;
							break;
						}
					}
				};
		String message = getString(R.string.write_settings_permission_request);
		final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		};
		showPermissionRationale(message, listener, cancelListener);
	}

	/**
	 * Context-menu group ids. They must stay distinct from one another because
	 * onContextItemSelected switches on them; onTrackMenu itself adds groups 1 to 4 and 6.
	 */
	private static final int TRACK_INFO_MENU_GROUP = 6;
	private static final int PLAY_FULL_DOWNLOAD_MENU_GROUP = 11;
	private static final int DOWNLOAD_HQ_MENU_GROUP = 12;
	private static final int CANCEL_DOWNLOAD_MENU_GROUP = 13;
	private static final int PLAY_MENU_GROUP = 14;
	private static final int RESUME_MENU_GROUP = 15;
	private static final int PAUSE_MENU_GROUP = 16;
	private static final int STOP_MENU_GROUP = 17;

	private static final int MARK_AS_READ_MENU_GROUP = 18;

	private static final int DELETE_DOWNLOAD_MENU_GROUP = 19;

	private static final int RINGTONE_MENU_GROUP = 1;

	private static final int NOTIFICATION_SOUND_MENU_GROUP = 2;

	private static final int ALARM_SOUND_MENU_GROUP = 3;

	private static final int SHARE_MENU_GROUP = 4;

	private class StreamInfoTaskListener implements StreamInfoTask.Callback {
		AudioItem item;

		public StreamInfoTaskListener(AudioItem i) {
			item = i;
		}

		public void onPreExecute() {
		}

		public void onStatsParsed(final ListenerStats stats) {
			if (uiHandler != null) {
				showTrackInfoDialog(item, stats);
			}
		}

		/**
		 * Errors record the item's uri as lastBadHtml, then show the dialog without stats. The
		 * next request for a matching uri then skips the network fetch.
		 */
		public void onError(final String html, final int code) {
			if (isNewBadHtml(html)) {
				lastBadHtml = item.uri;
			}

			if (uiHandler != null) {
				showTrackInfoDialog(item, ListenerStats.empty());
			}
		}
	}

	/**
	 * Non-live items report their tags straight to the dialog; nothing is recorded.
	 */
	private class TrackInfoTaskListener
			implements TrackInfoTask.Callback {
		AudioItem item;

		public TrackInfoTaskListener(AudioItem i) {
			item = i;
		}

		public void onPreExecute() {
		}

		/**
		 * A new AudioItem is built rather than changing the playlist's own item, so the parsed
		 * artist, album and year appear only in the dialog. Uri, title, description and type come
		 * from the original item.
		 */
		public void onInfoParsed(final String title, final String album, final String artist, final String year, final String description) {
			final AudioItem tagged = new AudioItem(item.uri, item.title, item.description, item.type);
			tagged.artist = artist;
			tagged.album = album;
			tagged.year = year;
			showTrackInfoDialog(tagged, ListenerStats.empty());
		}
	}

	/**
	 * The task state is cleared at once. The rest is posted to the UI thread because the task
	 * callbacks call this method. With stats, the title is the item title, a blank line and the
	 * stream title. The stats text has five lines: online status, current and unique listeners,
	 * peak, maximum and bitrate. Stats are compared by identity with ListenerStats.empty().
	 */
	private void showTrackInfoDialog(final AudioItem item,
			final ListenerStats stats) {
		infoTask = null;
		pendingItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				public void run() {
					removeDialog(WAIT_FOR_TRACK_INFO_DIALOG);

					String shoutcastInfoText;
					if (stats != null && stats != ListenerStats.empty()) {
						final String lineSeparator =
								System.getProperty("line.separator");

						trackInfoTitle = stats.getStreamTitle().length() > 0 ?
								item.title + lineSeparator +
										lineSeparator +
										stats.getStreamTitle() :
								item.title;

						shoutcastInfoText = new StringBuilder()
								.append(getString(stats.online != 0 ?
										R.string.metadata_status_online :
										R.string.metadata_status_offline))
								.append(lineSeparator)
								.append(getString(R.string.metadata_current_listeners,
										Integer.valueOf(stats.currentListeners),
										Integer.valueOf(stats.uniqueListeners)))
								.append(lineSeparator)
								.append(getString(R.string.metadata_peak_listeners,
										Integer.valueOf(stats.peakListeners)))
								.append(lineSeparator)
								.append(getString(R.string.metadata_max_listeners,
										Integer.valueOf(stats.maxListeners)))
								.append(lineSeparator)
								.append(getString(R.string.metadata_bitrate,
										Integer.valueOf(stats.bitrate)))
								.toString();
					} else {
						trackInfoTitle = item.title;
						shoutcastInfoText = "";
					}

					trackInfoShoutcast = shoutcastInfoText;

					// Artist, album and year are the item's tags (none for a stream); empty ones have their rows
					// hidden when the dialog is prepared.
					trackInfoArtist = item.artist;
					trackInfoAlbum = item.album;
					trackInfoYear = item.year;

					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * With a title of "Jazz", artist "A", no album, year "1999" and uri "live.mp3", the
	 * description is "Jazz (A, 1999) live.mp3", wrapped in the listening_to string. With no title,
	 * the uri alone is used, and with neither the result is empty and is not wrapped.
	 */
	private String describeItem(AudioItem item) {
		String description = "";

		if (item != null && item.title != null && item.title.length() > 0) {
			final String artist = item.artist;
			final String album = item.album;
			final String year = item.year;

			final boolean hasArtist = artist != null && artist.length() > 0;
			final boolean hasAlbum = album != null && album.length() > 0;
			final boolean hasYear = year != null && year.length() > 0;

			description = item.title;
			if (hasArtist || hasAlbum || hasYear) {
				description += " (";

				if (hasArtist) {
					description += artist;

					if (hasAlbum) {
						description += ", " + album;
					}

					if (hasYear) {
						description += ", " + year;
					}
				} else if (hasAlbum) {
					description += album;

					if (hasYear) {
						description += ", " + year;
					}
				} else if (hasYear) {
					description += year;
				}

				description += ")";
			}

			if (item.hasUri()) {
				if (description.length() > 0) {
					description += " ";
				}
				description += item.uri;
			}
		} else if (item != null &&
				item.uri != null && item.uri.length() > 0) {
			description = item.uri;
		}

		return description.length() > 0 ?
				getString(R.string.listening_to, description) : "";
	}

	/**
	 * The first fully visible row is saved, or 0 when none is, in this activity's own preferences.
	 * The commit is synchronous, so the value is on disk before onPause returns;
	 * updatePlaylistView reads "listIndex" back.
	 */
	private void savePlaybackPosition() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1)
				position = 0;

			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt("listIndex", position);

					if (playlist != null) {
						edit.putString("playerState",
								playlist.playerState.name());
						edit.putInt("currentTrack", playlist.currentIndex());
					}

					edit.commit();
				}
			}
		}
	}

	/**
	 * The manager's current playlist is seeded with an empty builder result carrying the key,
	 * policy and modes before the EXPAND intent is sent, so it is already in place when that
	 * intent is handled. The resource ids and file name let the manager build and save the
	 * expanded playlist.
	 */
	private void refreshPlaylist() {
		Intent i = new Intent(
				"com.mivorio.dev130378.app204275.Radio8170.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio8170_PlaylistManager.class);
		Playlist.Builder expander =
				new Playlist.Builder(this);
		expander.playlistKey = "Radio8170/radio_playlist_204275_130378_8170";
		expander.expandPolicy =
				Playlist.ExpandPolicy.AUTOMATIC;

		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClass = getClass().getName();
		Radio8170_PlaylistManager.setCurrentPlaylist(expander.build());

		i.putExtra(
				"com.mivorio.dev130378.app204275.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio8170_track_files);
		i.putExtra(
				"com.mivorio.dev130378.app204275.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio8170_track_titles);
		i.putExtra(
				"com.mivorio.dev130378.app204275.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio8170_track_descriptions);

		i.putExtra(
				"com.mivorio.dev130378.app204275.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio8170_track_types);

		i.putExtra(
				"com.mivorio.dev130378.app204275.PlaylistManager.extra.FILENAME",
				"Radio8170_playlist.json");
		i.putExtra(
				"com.mivorio.dev130378.app204275.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				 true);
		startService(i);

		showRefreshAction();
	}

	/**
	 * The first call creates the adapter; later calls only swap its playlist. Since && binds
	 * tighter than ||, auto-play runs when the service is preparing, or when it is paused on a
	 * different playlist. autoPlayTrack is cleared either way, and with no auto-play request the
	 * method returns.
	 */
	private void updatePlaylistView() {
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this,
					this, this, playlist,
					R.layout.audio_list_row_radio8170));
		} else {
			final AudioListAdapter adapter =
					(AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}

		if (playlist != null && audioService != null) {
			final boolean servicePlaying;
			if (autoPlayTrack >= 0) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				servicePlaying =
						audioService.isPreparing() ||
								audioService.isPaused() &&
										!playlist.matches(servicePlaylist);
				if (servicePlaying) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayFirst) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				servicePlaying =
						audioService.isPreparing() ||
								audioService.isPaused() &&
										!playlist.matches(servicePlaylist);
				if (servicePlaying) {
					playTrack(0);
				}
			} else {
				return;
			}

			autoPlayFirst = false;
		}
	}

	// Carries the service's current track and player state over to a newly loaded playlist.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Playlist.reset() runs whenever the service already holds a playlist. The service's index
		// is kept if it still points at the service's current item; otherwise the current item is
		// searched in the new playlist, first as an item and then by uri. A service playlist that
		// does not match makes the method return before the service is given the new one.
		if (audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.reset();
				if (servicePlaylist != newPlaylist) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.currentIndex();
					if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
						final AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * The manager's current playlist is set before the SAVE intent is sent, so the service saves
	 * the object this screen holds.
	 */
	private void savePlaylist() {
		Intent i = new Intent(
				"com.mivorio.dev130378.app204275.Radio8170.PlaylistManager.action.SAVE",
				null, this, Radio8170_PlaylistManager.class);
		i.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.FILENAME",
				"Radio8170_playlist.json");

		Radio8170_PlaylistManager.setCurrentPlaylist(playlist);
		startService(i);
	}

	/**
	 * A named preferences file, unlike the per-activity getPreferences used for the list position,
	 * holds the shuffle and repeat modes.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev130378.app204275.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * The mode goes to this playlist and to the service's playlist, which may be the same object,
	 * and is persisted as "PLAYLIST_MODE". A null or empty message shows no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		final Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", mode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The service is updated through setRepeatMode rather than through its playlist's field, and
	 * the mode is persisted as "REPEAT_MODE".
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * A saved "PLAYLIST_MODE" wins, and an unknown saved name makes valueOf throw. Without one,
	 * the mode comes from this playlist, then from the service, then defaults to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = getPrefs().contains("PLAYLIST_MODE") ? Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE", null)) : null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	// Toggles the elapsed-time text while playback is paused.
	private BlinkTimer blinker =
			new BlinkTimer(
					new Runnable() {
						public void run() {
							if (currentTimeView != null) {
								// blinkVisible starts false, so the first tick hides the time text
								// and the second shows it again.
								currentTimeView.setVisibility(blinkVisible ?
										View.VISIBLE : View.INVISIBLE);
								blinkVisible = !blinkVisible;
							}
						}
					});

	private AudioServiceReceiver audioReceiver;

	/**
	 * With no refresh item yet, startProgressWhenReady is set so onCreateOptionsMenu can expand
	 * the action later; with one, the action view expands now and the flag is cleared.
	 */
	private void showRefreshAction() {
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		startProgressWhenReady = refreshItem == null;
	}

	private void hideRefreshAction() {
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		startProgressWhenReady = false;
	}

	/**
	 * The same listener serves both buttons; its switch on the button id tells OK from cancel.
	 */
	private void showPermissionRationale(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	// Brings the cache state of every playlist item in line with the files on disk and the player.
	final class PlaylistCacheTask extends AsyncTask {
		Radio8170 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			AudioService audioService = activity.audioService;
			boolean changed = false;
			if (currentPlaylist != null && activity.cacheService != null) {
				boolean storageReady = CacheSettings.isOfflineCacheEnabled();
				boolean canDownload = CacheSettings.isAutoDownloadEnabled();
				if (audioService != null) {
					boolean playingThis = currentPlaylist.matches(
							audioService.getPlaylist());
					AudioItem current = playingThis ?
							audioService.getCurrentItem() : AudioItem.empty();
					int count = currentPlaylist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = currentPlaylist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameTrackAs(current);
							if (activity.cacheService.isDownloaded(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// A flagged item whose storage is off or whose file is missing
								// loses its flag. An unflagged DOWNLOADED item gains the flag when
								// its file exists, and otherwise returns to NONE.
								if (cacheItem.downloadFlag) {
									if (!(storageReady && activity.cachedFileExists(cacheItem.filePath))) {
										activity.cacheService.setDownloadFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageReady && activity.cachedFileExists(cacheItem.filePath)) {
										activity.cacheService.setDownloadFlag(uri, true);
									} else {
										activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								if (canDownload && status == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLive()) {
										activity.cacheService.enqueueDownload(item.uri);
									}
								} else if ((status == CacheItem.CacheState.PLAYING ||
										status == CacheItem.CacheState.STREAMING) &&
										(!playingThis || !isCurrent)) {
									activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The row being played becomes STREAMING or PLAYING while playing and
							// PAUSED while paused. In any other player state it is skipped with
							// continue.
							if (playingThis && isCurrent) {
								AudioCacheService service;
								CacheItem.CacheState newStatus;
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										service = activity.cacheService;
										newStatus = CacheItem.CacheState.STREAMING;
									} else {
										service = activity.cacheService;
										newStatus = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!audioService.isPaused()) {
										continue;
									}
									service = activity.cacheService;
									newStatus = CacheItem.CacheState.PAUSED;
								}
								service.setItemState(uri, newStatus);
								changed = true;
							}
						}
					}
				} else {
					int count = currentPlaylist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = currentPlaylist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.isDownloaded(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.downloadFlag) {
									if (storageReady && activity.cachedFileExists(cacheItem.filePath)) {
										continue;
									}
									activity.cacheService.setDownloadFlag(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageReady && activity.cachedFileExists(cacheItem.filePath)) {
										activity.cacheService.setDownloadFlag(uri, true);
									} else {
										activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Nothing is redrawn for a cancelled task or a run that changed no item.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
