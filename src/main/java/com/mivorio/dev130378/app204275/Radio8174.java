/*
 * Runs a radio track list screen: it shows a Playlist in a RecyclerView, binds to AudioService for
 * playback and to AudioCacheService for downloads, and follows both through local broadcasts. The
 * playlist is either built at once from resource arrays or loaded and expanded by the
 * Radio8174_PlaylistManager service, whose broadcasts replace the playlist field and hand it to
 * the audio service. Buttons, row taps, context menu and options menu become intents or calls to
 * the bound services. Ringtone actions first check write-settings access and then storage
 * permission, carrying the request across screens in pendingRequestCode and pendingTrackIndex.
 * Track info is fetched by background tasks behind a progress dialog and then shown in a second
 * dialog, with its fields kept in the instance state so both survive recreation. onStart binds the
 * services and registers the receivers, and onStop undoes all of it.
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
import android.content.SharedPreferences.Editor;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Radio8174 extends MivorioActivity
		implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {
	/**
	 * Ids for the managed dialog API. Id 2 shows the gathered track info, and id 3 is the progress
	 * dialog whose onPrepareDialog starts the fetch that later fills the fields for id 2.
	 */
	private static final int DIALOG_TRACK_INFO_ID = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	private static boolean enabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be
	 * reached.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * A value of -1 means not resolved yet; onCreate replaces it with the accent color from
	 * AppTheme, and the share actions pass it when building the app name fallback text.
	 */
	int themeColor = -1;
	private int toolbarColor;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Holds the ringtone request code (1 ringtone, 2 notification, 3 alarm) while the user visits
	 * the settings screen or answers a permission prompt; -1 means nothing is pending. Each
	 * cancel, denial or completed request sets it back to -1.
	 */
	private int pendingRequestCode = -1;
	/**
	 * The playlist index the pending ringtone request applies to, read back by
	 * onRequestPermissionsResult and onActivityResult; -1 when nothing is pending.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlaybackMode playerType = PlaybackMode.STREAM;
	private AudioService audioService;
	private ServiceSession connectionState;
	private AudioServiceReceiver audioServiceReceiver;

	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private Playlist playlist;

	/**
	 * True from the moment bindService succeeds, not only after the connection arrives, so onStart
	 * never binds twice and onStop knows to unbind.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private CacheSyncTask cacheSyncTask;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * True when the resource arrays describe a playlist that the manager service has to expand;
	 * only then does onStop save the playlist and onRestart reload or expand it. Saved in the
	 * instance state.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first track is played once the service and playlist are both ready; the flag
	 * is cleared after that one attempt.
	 */
	private boolean autoPlayFirstTrack;

    private Toast toast = null;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Replaced by applyThemeColor with the toolbar text color; used as the tint for the control
	 * icons and the color of the title and time text.
	 */
	private int textColor = -536870913;

    /**
     * Starts equal to the text color in applyThemeColor and is replaced by the theme tint when the
     * toolbar theme attribute resolves.
     */
    private int accentColor = -536870913;

	/**
	 * Last text given to setTrackTitle. It is saved in the instance state and put back in
	 * onCreate, and the Stopped and now-playing handlers compare it with the "no track" string.
	 */
	private String statusText;

	/**
	 * The inflated body of the track info dialog, kept so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * True while the track info dialog is meant to be visible; the OK button and cancel clear it.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
    /**
     * The item whose info is being fetched; non-null only while the progress dialog is pending. It
     * is saved as a parcel so a recreated screen restarts the fetch.
     */
    AudioItem trackInfoItem;
	/**
	 * The running fetch, cancelled by the progress dialog's cancel and by onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URI of the last live stream whose stats request failed, so isNewHtml can skip asking again;
	 * volatile because task callbacks write it.
	 */
	volatile String lastBadHtml;

	/**
	 * Gates for the context menu entries; with these values only share is offered, and the
	 * ringtone branches of onContextItemSelected do nothing unless their flag is true.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Flipped on each tick so that alternate ticks hide and show the time; blinkTimer is started
	 * on pause and stopped on play, prepare and stop.
	 */
	private boolean blinkState = false;

	// Toggles the time display on and off while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkState) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkState = !blinkState;
			}
		}
	});

	/**
	 * Remembers a request to show the refresh spinner made before the options menu exists;
	 * onCreateOptionsMenu starts the spinner when it finds this set. Saved in the instance state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * The refresh action from the options menu, or null when the menu has not been built or has no
	 * refresh item.
	 */
	private MenuItem refreshItem;
	/**
	 * Whether the refresh action stays in the menu; set when the playlist is expandable.
	 */
	private boolean needRefreshAction;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;

	/**
	 * serviceBound follows the live connection, while serviceBinding is set as soon as bindService
	 * is called, so onStart does not bind twice and onStop unbinds even before the connection
	 * arrives.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Connection to the player service. On connect it syncs the controls, restarts the blink if
	 * this playlist is paused, reconciles playlists and then runs any pending auto play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder holds the service through a reference whose get may return null; the code
			// below checks audioService before using it.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			syncPlaybackUi();

			// A paused player of this playlist resumes the blinking time display that onStop
			// stopped.
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// If the service already holds a non-empty playlist matching this one, the
				// service's instance is adopted so both sides share one current index and state;
				// if the service has none or an empty one it receives this playlist. A
				// non-matching service playlist is left alone.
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

				// An explicit track from the launching intent wins over autoPlayFirstTrack; both
				// are cleared so the auto play runs once. This step needs both a playlist and a
				// connected service.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirstTrack = false;
				} else {
					if (autoPlayFirstTrack) {
						playTrack(0);
						autoPlayFirstTrack = false;
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Connection to the cache service. On connect it selects the "audio_cache.dat" file and then
	 * calls mergeAndDelete with this screen's own cache file name, in that order.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio8174_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Clearing cacheBound here lets the next onStart bind again.
			cacheBound = false;
			connectionState = null;
		}
	};

	/**
	 * Polls the service position once a second while playing and shows it on the seek bar and time
	 * text. A position of -1 shows "0:00". It reposts itself only while the service reports
	 * playing, on whichever view it updated; onStop removes it from both views.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						String timeText = TimeFormatter.format(position);
						setTimeText(timeText);
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						String timeText = TimeFormatter.format(position);
						setTimeText(timeText);
					} else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						// setTimeText has just looked up currentTimeView, so the next poll is
						// posted on the time view when there is no seek bar.
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Created with the activity, on its thread; task callbacks post through it so dialog changes
	 * run there.
	 */
	private final Handler handler = new Handler();

	/**
	 * Screen rotation read in onCreate; -1 until then.
	 */
	private int displayRotation = -1;

	/**
	 * Track index from the "AutoPlayTrack" intent extra, -1 for none; consumed once by the service
	 * connection or refreshPlaylistView.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Builds the share text for one item. For title "Song", artist "A" and year "1999", it
	 * produces "Song (A, 1999)", plus " " and the URI when the URI is shareable. With no title,
	 * only the URI is used. A non-empty result is formatted through R.string.listening_to.
	 */
	private String buildNowPlayingText(AudioItem trackItem) {
		String nowPlayingWith = "";
		if (trackItem != null) {
			String title = trackItem.title;
			boolean hasTitle = title != null && title.length() > 0;
			if (hasTitle) {
				String artist = trackItem.artist;
				String album = trackItem.album;
				String year = trackItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Example: title "Song" with only album "B" yields "Song (B)"; with none of
				// artist, album or year the title stays bare.
				if (hasArtist || hasAlbum || hasYear) {
					String songInfo = title + " (";
					if (hasArtist) {
						songInfo += artist;
						if (hasAlbum) {
							songInfo += (", " + album);
						}
						if (hasYear) {
							songInfo += (", " + year);
						}
					} else if (hasAlbum) {
						songInfo += album;
						if (hasYear) {
							songInfo += (", " + year);
						}
					} else if (hasYear) {
						songInfo += year;
					}
					if (songInfo.length() > 0) {
						songInfo += ")";
						title = songInfo;
					}
				}
				nowPlayingWith = title;
				// Only cacheable items get their URI appended, so "Song (A, 1999) " plus the URI
				// for a cacheable item and just "Song (A, 1999)" otherwise.
				if (trackItem.isCacheable()) {
					if (nowPlayingWith.length() > 0) {
						nowPlayingWith += " ";
					}
					nowPlayingWith += trackItem.uri;
				}
			} else {
				String from = trackItem.uri;
				if (from != null && from.length() > 0) {
					nowPlayingWith = trackItem.uri;
				}
			}
		}
		// An empty result stays empty, which lets callers substitute their own fallback text.
		String nowPlaying = (nowPlayingWith.length() > 0) ? getString(R.string.listening_to, nowPlayingWith) : "";
		return nowPlaying;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio8174_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	private static String getAnalyticsEventName() {
		// Yields "radio_event".
		String result = "Radio".toLowerCase() + "_event";
		return result;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		Resources resources = getResources();
		// Parent screen classes come from a resource array rather than code.
		return resources.getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Stores the pending request, explains the need, and on OK opens the system write-settings
	 * screen for this package with request code 50. onActivityResult picks up from there; Cancel,
	 * back or any other button drops the pending request.
	 */
	private void ensureSettingsPermission(int requestCode, int itemId) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = itemId;
		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:" + "com.mivorio.dev130378.app204275"));
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * When storage permission is already granted, the ringtone is set at once. Otherwise the
	 * system prompt is shown, preceded by an explanation when the platform says one is due, and
	 * the answer arrives in onRequestPermissionsResult under the same request code.
	 */
	private void ensureStoragePermission(int requestCode, int itemId) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = itemId;
		boolean granted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED;
		if (!granted) {
			boolean shouldExplain = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			// shouldShowRequestPermissionRationale is false on a first request, so that case goes
			// straight to the system prompt.
			if (!shouldExplain) {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			} else {
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the stored pendingRequestCode, which holds the requestCode
								// given to this method.
								ActivityCompat.requestPermissions(Radio8174.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			}
		} else {
			// Request codes map to RingtoneManager types: 1 to TYPE_RINGTONE (1), 2 to
			// TYPE_NOTIFICATION (2), 3 to TYPE_ALARM (4). For example an alarm request, code 3,
			// starts the service with type 4.
			switch (requestCode) {
				case 1:
					startRingtoneService(itemId, 1);
					break;
				case 2:
					startRingtoneService(itemId, 2);
					break;
				case 3:
					startRingtoneService(itemId, 4);
					break;
				default:
					break;
			}
			// The request is finished, so nothing stays pending for a later permission callback.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Passes "material" to the shared checker.
		boolean result = parentChecker.isReachable(this, "material");
		return result;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Fills the track info fields for a live stream from the listener stats and shows the info
	 * dialog. The task and item are cleared first so the fetch is not restarted from saved state;
	 * the dialog work is posted to the handler because the callers are task callbacks.
	 */
	private void showTrackInfo(final AudioItem item, final ListenerStats info) {
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// Null or the object returned by ListenerStats.empty(), compared by reference,
					// means no stats: only the item title is shown and the stats section stays
					// empty.
					if (info == null || info == ListenerStats.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String newLine = System.getProperty("line.separator");
						// A non-empty stream title follows the item title after a blank line, for
						// example "Station" then an empty line then "Current song".
						if (info.getStreamTitle().length() > 0) {
							trackInfoTitle = item.title
									+ newLine + newLine + info.getStreamTitle();
						} else {
							trackInfoTitle = item.title;
						}

						int statusResId;
						// An online value of 0 means offline; any other value shows the online
						// text.
						if (info.online == 0) {
							statusResId = R.string.metadata_status_offline;
						} else {
							statusResId = R.string.metadata_status_online;
						}

						String statusText = getString(statusResId);
						// Builds five lines joined by the platform line separator: status, current
						// and unique listeners, peak, maximum and bitrate.
						trackInfoShoutcast = statusText
								+ newLine
								+ getString(R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners)
								+ newLine
								+ getString(R.string.metadata_peak_listeners,
								info.peakListeners)
								+ newLine
								+ getString(R.string.metadata_max_listeners,
								info.maxListeners)
								+ newLine
								+ getString(R.string.metadata_bitrate, info.bitrate);
					}
					// Stream stats carry no artist, album or year, so those sections are emptied
					// and hidden by onPrepareDialog; the scroll resets to the top.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO_ID);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Before API 23 the settings permission is granted at install, so writing counts as allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			boolean result = Settings.System.canWrite(this);
			return result;
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the return from the write-settings screen. If writing is now allowed
        // and a request is pending, it continues to the storage permission step with the same code
        // and track; otherwise the request is dropped.
        if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					ensureStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {

			int viewId = view.getId();
			// Play hands this playlist to the service and starts playback at the playlist's
			// current index, or 0 without a playlist, with player type 3.
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent playIntent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());

					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.currentIndex();
					}

					playIntent.putExtra("com.mivorio.dev130378.app204275.extra.TRACK_INDEX",
							trackIndex);
					playIntent.putExtra("com.mivorio.dev130378.app204275.extra.PLAYER_TYPE",
							3);

					startService(playIntent);

					String eventName = getAnalyticsEventName();
					String activityTitle = getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (viewId == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent prevIntent = new Intent(
							audioService.getPrevAction(), null, this,
							audioService.getClass());
					startService(prevIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						String message = getString(R.string.error_no_playlist);
						int duration = Toast.LENGTH_LONG;
						Toast toast = Toast.makeText(this, message, duration);
						toast.show();
					}
				}
			} else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent nextIntent = new Intent(
							audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(nextIntent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						String message = getString(R.string.error_no_playlist);
						int duration = Toast.LENGTH_LONG;
						Toast toast = Toast.makeText(this, message, duration);
						toast.show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist the
				// mode counts as OFF, so the first tap chooses ONE_TRACK.
				Playlist.RepeatMode newRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (newRepeatMode) {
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
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio8174_activity_title);

		// Replaces the stub with the radio controls layout; if inflation returns nothing the stub
		// is hidden.
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.radio_controls);
			musicControlsStub.setInflatedId(-1);
			View inflated = musicControlsStub.inflate();
			if (inflated == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		// The buttons may already be cached, so each is looked up only when missing and then wired
		// to onClick.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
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

		// The layout must contain the recycler; later code calls recyclerView without a null
		// check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = AppTheme.getAccentColor(this);
		}

        boolean restoringTrackInfo = false;

		// Restores the track info state. restoringTrackInfo is true when the info dialog was
		// showing or a fetch was still in progress, and it changes the playlist load age below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			restoringTrackInfo = showingTrackInfo;
			// Keys here must match the ones written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
                restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts the last shown title back on the controls.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the launching intent has no track to play.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirstTrack = false;

		// Unless the manager is already loading, a playlist that needs no expansion is built from
		// the resource arrays and shown at once, while an expandable one is requested from the
		// manager and arrives later through PlaylistManagerReceiver.
		if (!Radio8174_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio8174_track_types,
					R.array.Radio8174_track_files);
			if (!playlistExpandable) {
				Playlist.Builder expander = new Playlist.Builder(this);
				expander.playlistKey = "Radio8174/radio_playlist_204275_130378_8174";
				expander = expander.setExpansionFromResources(this, R.array.Radio8174_track_files,
						R.array.Radio8174_track_titles, R.array.Radio8174_track_descriptions, R.array.Radio8174_track_types);
				expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClass = getClass().getName();
				playlist = expander.build();

				refreshPlaylistView();
			} else {
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, as the maximum age passed to the
                // load; when track info is being restored, 0 is passed instead.
                long maxAge = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio8174_track_types,
						R.array.Radio8174_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Radio8174_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adContent = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adContent);

		WindowManager window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display window2 = window.getDefaultDisplay();
        if (window2 != null) {
            displayRotation = window2.getRotation();
        }

		// -1 makes applyThemeColor derive the text color from the toolbar theme.
		applyThemeColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_TRACK_INFO_ID:
			LayoutInflater inflater = LayoutInflater.from(this);
			// The view is kept in a field so onPrepareDialog can fill it each time the dialog is
			// shown.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(
							android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Clearing the flag keeps onSaveInstanceState from restoring
									// the dialog.
									showingTrackInfo = false;
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					}).create();

		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog also cancels the fetch and forgets the item,
					// so a recreation does not restart it.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			return progress;
		}

		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Share is pinned to the toolbar as an action; when sharing is off it is removed.
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists; a spinner requested before the
		// menu existed is started now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public final void onTrackClick(int trackIndex) {
		// Negative positions are ignored.
		if (trackIndex < 0) {
			return;
		}
		playTrack(trackIndex);
		String eventName = getAnalyticsEventName();
		String activityTitle = getActivityTitleForAnalytics();
	}

	@Override
	public final void onTrackMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);

					menu.add(6, position, 0,
							R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// The ringtone entry needs a telephony-capable device as well as the flag.
				if (ringtoneEnabled && hasPhoneService()) {
				    menu.add(1, position, 0,
						    R.string.audio_context_menu_ringtone);
                }

				if (notificationSoundEnabled) {
					menu.add(2, position, 0,
							R.string.audio_context_menu_notification_sound);
				}

				if (alarmSoundEnabled) {
					menu.add(3, position, 0,
							R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					menu.add(4, position, 0,
							R.string.audio_context_menu_share);
				}
				// Cache entries are offered only for cacheable, non-live items while the cache
				// service is bound; the last argument is true only when this row is the current
				// track of the playlist the player holds.
				if (item != null && item.isCacheable() && !item.type.isLive() && audioCacheService != null) {
					audioCacheService.addMenuItems(menu, position, item, audioService, isPlayingThisPlaylist() && playlist.currentIndex() == position);
				}
            }
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id is the track index and the group id selects the action, as added in
		// onTrackMenu. An id of -1 is not a track and goes to the superclass.
		int itemIndex = menuItem.getItemId();
		int groupId;
		if (itemIndex != -1) {
			groupId = menuItem.getGroupId();
		} else {
			return super.onContextItemSelected(menuItem);
		}

        AudioItem item;

		switch (groupId) {
        // Stores the item and shows the progress dialog; onPrepareDialog then starts the actual
        // fetch for trackInfoItem.
        case 6: // track info
            if (playlist != null) {
                item = playlist.getItem(itemIndex);
                if (item != null) {
                    item.type.isLive();
                    trackInfoItem = item;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            break;

		// Settings access is checked before storage permission; when it is missing, the settings
		// screen is shown first and onActivityResult resumes the flow.
		case 1: // ringtone
		    if (ringtoneEnabled) {
		        if (canWriteSettings()) {
			        ensureStoragePermission(1, itemIndex);
		        } else {
		        	ensureSettingsPermission(1, itemIndex);
		        }
		        return true;
            }
		    break;

        case 2: // notification sound
		    if (notificationSoundEnabled) {
		        if (canWriteSettings()) {
			        ensureStoragePermission(2, itemIndex);
                } else {
					ensureSettingsPermission(2, itemIndex);
                }
                return true;
            }
		    break;

        case 3: // alarm sound
		    if (alarmSoundEnabled) {
		        if (canWriteSettings()) {
			        ensureStoragePermission(3, itemIndex);
                } else {
					ensureSettingsPermission(3, itemIndex);
                }
                return true;
            }
		    break;

		// Shares the row's text, or "listening to" plus the app name when the item gives no text;
		// missing playlist or item only shows an error toast.
		case 4: // share
            if (shareEnabled) {
                String shareText = "";
                if (playlist != null) {
                    item = playlist.getItem(itemIndex);
                    if (item != null) {
                        shareText = buildNowPlayingText(item);
                        if (shareText.length() == 0) {
                            shareText = getString(R.string.listening_to, AppTheme.getAppName(this, themeColor));
                        }

                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                        startActivity(shareIntent);
                    } else {
                        String message = getString(R.string.error_could_not_get_selected_item);
                        int duration = Toast.LENGTH_LONG;
                        Toast toast = Toast.makeText(this, message, duration);
                        toast.show();
                    }
                } else {
                    String message = getString(R.string.error_no_playlist);
                    int duration = Toast.LENGTH_LONG;
                    Toast toast = Toast.makeText(this, message, duration);
                    toast.show();
                }
				return true;
            }
		    break;

        // Builds a pending play intent for this track, with its playlist id, the manager's action
        // prefix, the title and a pending intent that reloads "Radio8174_playlist.json", and gives
        // it to the cache download. The bound service takes it directly; otherwise a DOWNLOAD
        // intent carries it with AUTOPLAY set.
        case 11: // download and play
			if (playlist != null) {
                item = playlist.getItem(itemIndex);
                if (item != null && item.isCacheable() && !item.type.isLive()) {
                    // A fresh request code from RequestCodes.next() per PendingIntent keeps
                    // different tracks from matching one existing PendingIntent, since
                    // PendingIntent matching ignores extras.
                    int requestCode = RequestCodes.next();

                    Playlist playlistCopy = playlist;

                    String title = item.title;

                    Intent serviceIntent = new Intent(
                            "com.mivorio.dev130378.app204275.audio.action.PLAY", null, this,
                            AudioService.class);
                    serviceIntent.putExtra("com.mivorio.dev130378.app204275.extra.TRACK_INDEX",
                            itemIndex);
                    serviceIntent.putExtra(
                            "com.mivorio.dev130378.app204275.extra.PLAYER_TYPE",
                            3);
                    if (playlistCopy != null) {
                        serviceIntent.putExtra(
                                "com.mivorio.dev130378.app204275.extra.PLAYLIST_ID",
                                playlistCopy.id);
                    }

                    serviceIntent
                            .putExtra(
                                    "com.mivorio.dev130378.app204275.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio8174_PlaylistManager
                                            .getActionPrefix());

                    if (title != null && !title.isEmpty()) {
                        serviceIntent.putExtra(
                                "com.mivorio.dev130378.app204275.extra.TITLE",
                                title);
                    }

                    Intent loadIntent = Radio8174_PlaylistManager
                            .createLoadIntent(this,
                                    "Radio8174_playlist.json");
                    serviceIntent
                            .putExtra(
                                    "com.mivorio.dev130378.app204275.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent
                                            .getService(
                                                    this,
                                                    RequestCodes.next(),
                                                    loadIntent, 0));

                    PendingIntent pending = PendingIntent.getService(
                            this, requestCode,
                            serviceIntent, 0);

                    if (pending != null) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri,
                                    false, true, pending);
                        } else {
                            Intent cacheIntent = new Intent(
                                    "com.mivorio.dev130378.app204275.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra(
                                    "com.mivorio.dev130378.app204275.extra.FROM_URI",
                                    item.uri);
                            cacheIntent
                                    .putExtra(
                                            "com.mivorio.dev130378.app204275.extra.AUTOPLAY",
                                            true);
                            cacheIntent
                                    .putExtra(
                                            "com.mivorio.dev130378.app204275.extra.AUTOPLAY_INTENT",
                                            pending);
                            startService(cacheIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        String message = getString(R.string.error_unable_to_start_audio_service);
                        int duration = Toast.LENGTH_LONG;
                        Toast toast = Toast.makeText(this,
                                message, duration);
                        toast.show();
                    }
                    return true;
                }
            }
		    break;

        // Queues the download without auto play, through the bound service or a DOWNLOAD intent
        // with AUTOPLAY false.
        case 12: // download
            if (playlist != null) {
                item = playlist.getItem(itemIndex);
                if (item != null && item.isCacheable() && !item.type.isLive()) {
                    if (audioCacheService != null) {
                        audioCacheService.enqueueDownload(item.uri);
                    } else {
                        Intent intent = new Intent(
                                "com.mivorio.dev130378.app204275.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra(
                                "com.mivorio.dev130378.app204275.extra.FROM_URI",
                                item.uri);
                        intent.putExtra(
                                "com.mivorio.dev130378.app204275.extra.AUTOPLAY",
                                false);
                        startService(intent);
                    }
                    return true;
                }
            }
            break;

        // Cancelling needs the bound service; without it nothing is sent.
        case 13: // cancel download
            if (playlist != null) {
                if (audioCacheService != null) {
                    item = playlist.getItem(itemIndex);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
            }
            break;

        // Groups 14 and 15 both play the row, the same as tapping it.
        case 14: // play
        case 15:
            playTrack(itemIndex);
            String eventName = getAnalyticsEventName();
            String activityTitle = getActivityTitleForAnalytics();
            return true;

        // Acts only when the player holds this playlist and this row is its current track; it
        // sends the same pause action the pause button uses.
        case 16: // resume
            if (audioService != null) {
                if (playlist != null) {
                    boolean isPlayingThis = playlist
                            .matches(audioService.getPlaylist());
                    boolean isThisResumable = playlist.currentIndex() == itemIndex;
                    if (isPlayingThis && isThisResumable) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent resumeIntent = new Intent(audioService
                                .getPauseAction(), null, this, audioService.getClass());
                        startService(resumeIntent);
                        return true;
                    }
                }
            }
			break;

        case 17: // stop
            if (audioService != null) {
                if (playlist != null) {
                    boolean isPlayingThis = playlist
                            .matches(audioService.getPlaylist());
                    boolean isThisResumable = playlist.currentIndex() == itemIndex;
                    if (isPlayingThis && isThisResumable) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(audioService
                                .getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                }
            }
			break;

        // For the current track of this playlist the player is reset and the cached progress set
        // to 0; for any other row only the cached progress is zeroed, which needs the cache
        // service. The rows are redrawn afterwards.
        case 18: // reset position
            if (audioService != null) {
                if (playlist != null) {
                    boolean isPlayingThis = playlist
                            .matches(audioService.getPlaylist());
                    boolean isThisResumable = playlist.currentIndex() == itemIndex;
                    boolean handled = false;
                    if (isPlayingThis && isThisResumable) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            String fromUri = playlist.getUri(itemIndex);
                            audioCacheService.setProgress2(
                                    fromUri, 0);
                        }
                        handled = true;
                    } else if (audioCacheService != null) {
                        String fromUri = playlist.getUri(itemIndex);
                        audioCacheService.setProgress2(fromUri, 0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
            }
			break;

        // Deletes through the bound cache service, or with a DELETE intent when it is not bound.
        case 19: // delete download
            if (playlist != null) {
                item = playlist.getItem(itemIndex);
                if (item != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteItem(item.uri);
                        return true;
                    }
                    Intent intent = new Intent(
                            "com.mivorio.dev130378.app204275.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra(
                            "com.mivorio.dev130378.app204275.extra.FROM_URI",
                            item.uri);
                    startService(intent);
                    return true;
                }
            }
            break;

        // Groups not listed here belong to the superclass.
        default:
            return super.onContextItemSelected(menuItem);
		}

		// Every listed group whose conditions failed also ends here, so the item is reported as
		// handled.
		return true;
	}

	@Override
	protected void onDestroy() {
		// Cancelling the fetch stops its callbacks from showing dialogs on a destroyed screen.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		int menuId = menuItem.getItemId();
		boolean handled = false;
		switch (menuId) {
		// The shuffle items leave handled false, so after switching the mode the superclass also
		// sees them and its answer is returned.
		case R.id.shuffle_mode_on:
		    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		// Repeat items count as handled only when a playlist exists.
		case R.id.repeat_mode_off:
			if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
			}
			break;

		case R.id.goto_current_track:
            String message = getString(R.string.no_current_track);
            int duration = Toast.LENGTH_LONG;
            Toast toast = Toast.makeText(this, message, duration);
            toast.show();

            handled = true;
			break;

        // Prefers the player's current title, unless it is the "no track" string, plus its URI
        // when cacheable; this may be a track of another screen's playlist. Without a player track
        // it uses this playlist's current item, and an empty result falls back to the app name.
        case R.id.share:
            String shareText = "";
            if (audioService != null && audioService.hasTrack()) {
                String trackTitle = audioService.getCurrentTitle();
                if (trackTitle != null && trackTitle.length() > 0) {
                    String noTrack = getString(R.string.no_track);
                    if (!trackTitle.equals(noTrack)) {
                        shareText = getString(R.string.listening_to,
                                trackTitle);
                    }
                }
                AudioItem trackItem = audioService.getCurrentItem();
                if (trackItem != null) {
                    if (trackItem.isCacheable()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += trackItem.uri;
                    }
                }
            } else if (playlist != null) {
                int trackIndex = playlist.currentIndex();
                if (trackIndex != -1) {
                    AudioItem trackItem = playlist.getCurrent();
                    shareText = buildNowPlayingText(trackItem);
                }
            }
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppTheme.getAppName(this, themeColor));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

            startActivity(shareIntent);

            handled = true;
            break;

		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;

		// Saves the list position before asking the manager to expand the playlist again.
		case R.id.refresh:
			savePlaybackPosition();
			expandPlaylist();
			getAnalyticsEventName();
			String activityTitle = getActivityTitleForAnalytics();
			handled = true;
			break;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(menuItem)) {
				return true;
			}
			return false;
		}

		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Persists the scroll position and player state each time the screen leaves the front.
		savePlaybackPosition();
		// Cleared here; onRetainCustomNonConfigurationInstance sets it during a configuration
		// change.
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Each time the info dialog is shown, every section is filled; an empty or null value
		// hides its heading, divider and text together.
		if (id == DIALOG_TRACK_INFO_ID) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					String titleValue = trackInfoTitle;
					// A missing title shows a placeholder instead of a blank line.
					if (titleValue == null || titleValue.length() == 0) {
						titleValue = getString(R.string.track_has_no_title);
					}
					titleText.setText(titleValue);
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
				} else {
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

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
				} else {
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

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
				} else {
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

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
				} else {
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

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the description is laid out;
						// trackInfoScrollY comes from saved state or is 0 for new info.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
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
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Runs every time the progress dialog is shown, including after recreation, so a saved
			// trackInfoItem restarts its fetch here.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.type.isLive()) {
					// A live stream is queried for listener stats unless its URI was the last to
					// fail, in which case only the title is shown without a network request.
					if (isNewHtml(item.uri)) {
						trackInfoItem = item;
						StreamInfoTask.Callback listener = new StreamInfoTask.Callback() {
							@Override
							public void onPreExecute() {
							}

							@Override
							public void onStatsParsed(ListenerStats stats) {
								showTrackInfo(item, stats);
							}

							@Override
							public void onError(String html, int code) {
								// Recording the URI makes the next info request for this stream
								// skip the stats query.
								lastBadHtml = item.uri;
								showTrackInfo(item, ListenerStats.empty());
							}
						};

						StreamInfoTask task = new StreamInfoTask(listener);
						trackInfoTask = task;
						task.execute(item.uri);
					} else {
						showTrackInfo(item, ListenerStats.empty());
					}
				} else {
					final AudioItem trackItem = item;
					trackInfoItem = trackItem;

					TrackInfoTask.Callback listener = new TrackInfoTask.Callback() {
						@Override
						public void onPreExecute() {
						}

						@Override
						public void onInfoParsed(String title, String album, String artist, String year, String comment) {
							// Clears the fetch state and removes the progress dialog before
							// showing the info, so a recreation does not fetch again.
							trackInfoTask = null;
							trackInfoItem = null;

							removeDialog(DIALOG_GETTING_TRACK_INFO);

							String description = comment;
							// An empty or null parsed comment falls back to the playlist's own
							// description.
							if (description == null || description.length() == 0) {
								description = trackItem.description;
							}

							trackInfoTitle = trackItem.title;
							trackInfoAlbum = album;
							trackInfoArtist = artist;
							trackInfoYear = year;
							trackInfoShoutcast = "";
							trackInfoDescription = description;
							trackInfoScrollY = 0;

							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO_ID);
						}
					};

					// Non-asset items are read through HtmlFetchTask with their URI; bundled
					// assets are opened as file descriptors for AssetInfoTask.
					if (!trackItem.isAsset()) {
						HtmlFetchTask task = new HtmlFetchTask(listener);
						trackInfoTask = task;
						task.execute(trackItem.uri);
					} else {
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try {
							String trackUrl = trackItem.uri;
							String playlistFolder = playlist.folder;
							if (playlistFolder != null
									&& !"".equals(playlistFolder)) {
								// A non-empty playlist folder prefixes the asset path, for example
								// folder "music" and URI "a.mp3" open "music/a.mp3".
								trackUrl = playlistFolder + "/" + trackUrl;
							}

							AssetFileDescriptor afd = getAssets().openFd(
									trackUrl);
							task.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();

							trackInfoTask = null;
							trackInfoItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(trackItem, ListenerStats.empty());
									}
								});
							}
						}
					}
				}
			} else {
				// Without an item there is nothing to fetch; removal is posted so it runs after
				// the current show call has finished.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Codes 1, 2 and 3 are the ringtone requests from ensureStoragePermission and map to the
        // RingtoneManager types, using the track index stored when the request began. A denied or
        // empty answer sets nothing.
        switch (requestCode) {

            case 1: // RINGTONE
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2: // NOTIFICATION
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3: // ALARM
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Every answer, including ones passed to the superclass, clears the pending request.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed: an EXPANDED status expands again, and a SAVED
		// status reloads with the one-day maximum age. Other statuses leave the playlist as it is.
		if (playlistExpandable) {
			AdHelper.onRestart();
			PlaylistStatus status = Radio8174_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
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

	private boolean retainingInstance;

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change in progress; onPause clears it again.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);

		// A pending fetch is saved so onCreate and onPrepareDialog can restart it.
		if (trackInfoItem != null) {
			bundle.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		bundle.putString("LastBad7Html", lastBadHtml);

		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// key is not written and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);

		bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

		bundle.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The playback mode preference is read again on every start.
		playerType = PodcastPreferences.getPlaybackMode(this);

		// Binds to the player with the START action and player type 3; serviceBinding blocks a
		// second bind until onStop unbinds.
		if (!serviceBound && !serviceBinding) {
        	serviceBinding = true;
			Intent playbackIntent = new Intent("com.mivorio.dev130378.app204275.audio.action.START", null,
					this, AudioService.class);

			playbackIntent.putExtra(
					"com.mivorio.dev130378.app204275.extra.PLAYER_TYPE", 3);
			bindService(playbackIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound) {
			// Started as well as bound, so downloads still finish into the cache after this screen unbinds.
			Intent ci = new Intent("com.mivorio.dev130378.app204275.AudioCache.action.START", null, this, AudioCacheService.class);
			startService(ci);
			// Stores bindService's return so a failed bind leaves cacheBound false and is retried
			// on the next onStart.
			cacheBound = bindService(ci, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when its field is null; onStop unregisters
		// it and sets the field back to null so the next start registers a fresh one.
		if (audioServiceReceiver == null) {
			IntentFilter receiverFilter = new IntentFilter(
					"com.mivorio.dev130378.app204275.broadcast.STATE_CHANGED");
			receiverFilter.addAction("com.mivorio.dev130378.app204275.broadcast.NOW_PLAYING_TEXT_CHANGED");
			receiverFilter.addAction("com.mivorio.dev130378.app204275.broadcast.POSITION_CHANGED");
			receiverFilter.addAction("com.mivorio.dev130378.app204275.broadcast.TRACK_CHANGED");
			receiverFilter.addAction("com.mivorio.dev130378.app204275.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, receiverFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter receiverFilter = new IntentFilter(
					"com.mivorio.dev130378.app204275.SetRingtoneService.RINGTONE_SET");
			receiverFilter.addAction("com.mivorio.dev130378.app204275.SetRingtoneService.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, receiverFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter receiverFilter = new IntentFilter(
					"com.mivorio.dev130378.app204275.Radio8174.PlaylistManager.broadcast.PLAYLIST_LOADED");
			receiverFilter.addAction("com.mivorio.dev130378.app204275.Radio8174.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			receiverFilter.addAction("com.mivorio.dev130378.app204275.Radio8174.PlaylistManager.broadcast.PLAYLIST_SAVED");
			receiverFilter.addAction("com.mivorio.dev130378.app204275.Radio8174.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			receiverFilter.addAction("com.mivorio.dev130378.app204275.Radio8174.PlaylistManager.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, receiverFilter);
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

		// Acts only if audioService is already set; a new connection calls syncPlaybackUi again
		// itself.
		syncPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved unless the manager is already saving.
		if (playlistExpandable) {
			if (!Radio8174_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		// The cache sync task is cancelled so it does not redraw rows after the screen stops.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (blinkTimer != null) {
			blinkTimer.stop();
		}

		// Unbinds even if the connection has not arrived yet, since serviceBinding alone was set
		// by bindService.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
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

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Removing the poll from both views stops the once-a-second updates while the screen is
		// hidden.
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}

		// Clearing the cached views makes setTrackTitle and the Stopped handler look them up
		// again, and lets syncPlaybackUi set the title anew.
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		// A color of -1 means no swatch, so the controls keep their background; the text color is
		// applied in both cases.
		if (color != -1) {
			toolbarColor = color;

			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}

        applyThemeColor(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private void applyThemeColor(int textColor) {
		// With -1, the text color comes from the toolbar theme when that attribute resolves; if it
		// does not, the previous text color stays. Any other value is used as given.
		if (textColor == -1) {
			int toolbarThemeid = ThemeUtils.getAttributeResourceId(this,
					R.attr.toolbar_theme);
			if (toolbarThemeid != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this,
						toolbarThemeid));
				this.textColor = textColor;
			}
		} else {
			this.textColor = textColor;
		}

		// The accent defaults to the text color and is replaced by the theme tint of that color
		// when the toolbar theme exists.
		this.accentColor = this.textColor;
		int toolbarThemeId = ThemeUtils.getAttributeResourceId(this,
				R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			this.accentColor = ThemeUtils.getTintColor(ThemeUtils.createThemedContext(this, toolbarThemeId), this.textColor);
		}

		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(this.textColor,
					PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(this.textColor,
					PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(this.textColor);
		}
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(this.textColor);
		}
		ImageView stopIcon = (ImageView) findViewById(R.id.stop);
		if (stopIcon != null) {
			stopIcon.setColorFilter(this.textColor,
					PorterDuff.Mode.SRC_IN);
		}
	}

	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		// The adapter is created once and later only given the new playlist.
		if (recyclerView.getAdapter() == null) {
			AudioListAdapter adapter = new AudioListAdapter(this, this, this,
					playlist, R.layout.audio_list_row_radio8174);
			recyclerView.setAdapter(adapter);
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences savedState = getPreferences(Context.MODE_PRIVATE);
		if (savedState != null) {
			// Scrolls back to the row saved by savePlaybackPosition, or the first row if none was
			// saved.
			int listIndex = savedState.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// A pending auto play starts only when the player is stopped or paused on another
		// playlist, so it never interrupts playback; the request is cleared either way.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isPlayingThis = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThis)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayFirstTrack = false;
			} else {
				if (autoPlayFirstTrack) {
					boolean isPlayingThis = playlist.matches(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThis)) {
						playTrack(0);
					}
					autoPlayFirstTrack = false;
				}
			}
		}
	}

	private SharedPreferences getAudioPrefs() {
		// A preference file separate from getPreferences, which holds the list position; it stores
		// the shuffle and repeat choices.
		String prefrencesName = "com.mivorio.dev130378.app204275.AudioActivity";
		return getSharedPreferences(prefrencesName, MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getPlaylistMode() {
		// A stored name is parsed with valueOf, which throws on a name that is not a ShuffleMode.
		// Without one the mode comes from the playlist, then the service, then SEQUENTIAL.
		Playlist.ShuffleMode playlistMode = getAudioPrefs().contains("PLAYLIST_MODE") ? Playlist.ShuffleMode.valueOf(getAudioPrefs().getString("PLAYLIST_MODE", null)) : null;

		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.shuffleMode;
			} else if (audioService != null) {
				playlistMode = audioService.getShuffleMode();
			} else {
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}

	private String getRingtoneTypeName(int ringtoneType) {
		int stringResId;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			stringResId = R.string.ringtone;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			stringResId = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_ALARM:
			stringResId = R.string.alarm_sound;
			break;

		default:
			// Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM have names; any other type
			// throws.
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		String result = getString(stringResId);
		return result;
	}

	private boolean hasPhoneService() {
		// Counts as having a phone when no TelephonyManager is returned; otherwise PHONE_TYPE_NONE
		// means no phone.
		TelephonyManager tmgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		boolean result = true;
		if (tmgr != null) {
			boolean hasPhone = tmgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
			result = hasPhone;
		}
		return result;
	}

	/**
	 * Hands the manager an empty playlist with this screen's key and settings, then sends EXPAND
	 * with the resource array ids and file name and asks for a save afterwards. The result arrives
	 * as PLAYLIST_EXPANDED or an ERROR broadcast.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev130378.app204275.Radio8174.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio8174_PlaylistManager.class);

		Playlist.Builder expander = new Playlist.Builder(this);
		expander.playlistKey = "Radio8174/radio_playlist_204275_130378_8174";
		expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClass = getClass().getName();
		Playlist expandPlaylist = expander.build();
		Radio8174_PlaylistManager.setCurrentPlaylist(expandPlaylist);

		int filesResId = R.array.Radio8174_track_files;
		intent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.FILES_RES_ID", filesResId);

		int titlesResId = R.array.Radio8174_track_titles;
		intent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.TITLES_RES_ID", titlesResId);

		int descriptionsResId = R.array.Radio8174_track_descriptions;
		intent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				descriptionsResId);

		int trackTypesResId = R.array.Radio8174_track_types;
		intent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				trackTypesResId);

		String playlistFile = "Radio8174_playlist.json";
		intent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.FILENAME", playlistFile);

		intent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		showRefreshProgress();
	}

	private void savePlaylist() {
		Intent serviceIntent = new Intent("com.mivorio.dev130378.app204275.Radio8174.PlaylistManager.action.SAVE", null, this,
				Radio8174_PlaylistManager.class);
		String filename = "Radio8174_playlist.json";
		serviceIntent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.FILENAME", filename);

		// The playlist goes to the manager through a static setter before the service is started,
		// so the SAVE action finds it.
		Radio8174_PlaylistManager.setCurrentPlaylist(playlist);

		startService(serviceIntent);
	}

	/**
	 * Asks the manager to load the saved file no older than maxAge milliseconds; the receiver gets
	 * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts an expansion.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev130378.app204275.Radio8174.PlaylistManager.action.LOAD", null, this,
				Radio8174_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.FILENAME",
				"Radio8174_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(intent);
	}

	private void showRefreshProgress() {
		// Without the menu item yet, the request is remembered and onCreateOptionsMenu starts the
		// spinner later.
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	private void savePlaybackPosition() {
		if (layoutManager != null) {
			// The first fully visible row is stored; RecyclerView.NO_POSITION, as with an empty
			// list, is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

			SharedPreferences savedState = getPreferences(Context.MODE_PRIVATE);
			if (savedState != null) {
				Editor saved = savedState.edit();
				if (saved != null) {
					saved.putInt("listIndex", listIndex);
					if (playlist != null) {
						// The playlist's player state name and current index are saved with the
						// scroll position; commit writes synchronously.
						saved.putString("playerState", playlist.playerState.name());
						saved.putInt("currentTrack", playlist.currentIndex());
					}
					saved.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		if (audioService != null && playlist != null) {
			// True only when the player holds a playlist matching this one, whichever instance it
			// is.
			boolean isPlayingThis = playlist.matches(audioService.getPlaylist());
			return isPlayingThis;
		} else {
			return false;
		}
	}

	private void playTrack(int trackIndex) {
		if (playlist != null) {
			// The local index moves even if playback cannot start, so the row highlight follows
			// the tap.
			playlist.setCurrentIndex(trackIndex);
		}

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(trackIndex);
		}

		// Playback needs both a real row and a connected service; the play intent carries only the
		// track index since the playlist is handed over directly.
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;

            audioService.setAutoStart(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			playIntent.putExtra("com.mivorio.dev130378.app204275.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);

			// Clearing the cached title view makes syncPlaybackUi set the new track's title.
			trackTitleView = null;

			// If the connection was lost, the play intent is also used to bind again, and the
			// connection callback then syncs the controls.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				syncPlaybackUi();
			}
		}
	}

	private void syncPlaybackUi() {
		// Updates the controls only for this playlist; position -1 shows "0:00", and while playing
		// the poller is started one second later.
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getCurrentTitle());
				}

				int position = audioService.getPosition();
				String timeText = "0:00";
				if (position != -1) {
					timeText = TimeFormatter.format(position);
				}
				setTimeText(timeText);

				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayButtons(audioService.isPlaying());
		}
	}

	private void updatePlayButtons(boolean playing) {
		// The pause button is shown, and play hidden, only while this playlist is the one playing.
		boolean showPause = playing && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTrackTitle(String text) {
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Sets the mode on both the local and the service playlist, which may be the same object, and
	 * stores the name; a null or empty message skips the toast, as the options menu does.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = playlistMode;
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = playlistMode;
		}

		SharedPreferences audioPrefs = getAudioPrefs();
		if (audioPrefs != null) {
			Editor editor = audioPrefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Sets the mode on the service and the local playlist and stores its name under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences audioPrefs = getAudioPrefs();
		if (audioPrefs != null) {
			Editor editor = audioPrefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void startRingtoneService(int itemIndex, int ringtoneType) {
		// Each failure shows a toast and returns: no mounted external storage, no playlist, an
		// invalid index or missing item, a live stream, or a ringtone request on a device without
		// a phone.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;
		boolean isValidAudioIndex = playlist.isValidIndex(itemIndex);
		if (isValidAudioIndex) {
			item = playlist.getItem(itemIndex);
		}
		if (item == null) {
			Toast.makeText(this,
					R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			return;
		}

		if (item.type.isLive()) {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (!hasPhoneService() &&
				ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
					Toast.LENGTH_LONG).show();
			return;
		}

		// The service gets the item itself, the playlist folder and the ringtone type; its answer
		// comes back as a local broadcast.
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev130378.app204275.SetRingtoneService.AUDIO_ITEM", item);
		String playlistFolder = playlist.folder;
		intent.putExtra("com.mivorio.dev130378.app204275.SetRingtoneService.AUDIO_FOLDER", playlistFolder);
		intent.putExtra("com.mivorio.dev130378.app204275.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

		startService(intent);
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
		// The same listener serves OK and Cancel and tells them apart by the button id.
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, buttonListener)
				.setNegativeButton(android.R.string.cancel, buttonListener)
				.setOnCancelListener(cancelListener)
				.create();
		dialog.show();
	}

	private void showToast(String text) {
	    if (text != null && text.length() > 0) {
			// One Toast is reused, so a new message replaces the shown text instead of queueing
			// another toast.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
        }
	}

	private boolean isNewHtml(String html) {
		// False for null and for the URI that last failed, true for any other.
		boolean result = html != null && !html.equals(lastBadHtml);
		return result;
	}

	// Hands the loaded playlist to the service, keeping the current track when the service already plays it
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Playlist.reset is called before the service playlist is compared with the new
				// one.
				Playlist.reset();
				if (servicePlaylist != newPlaylist) {
					// A service playlist that does not match is left untouched and the new
					// playlist is not handed over.
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.currentIndex();
					// The service's index is kept when it still points at the playing item;
					// otherwise the playing item is searched in the new list, first as an item and
					// then by URI. For example, a playing track that moved from index 3 to index 5
					// is found at 5.
					if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes the player state from the service, and the service then
				// takes the new playlist.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

    /**
     * Reflects player broadcasts in the controls, ignoring them unless the player holds this
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.mivorio.dev130378.app204275.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev130378.app204275.extra.STATE");

				intent.getIntExtra("com.mivorio.dev130378.app204275.extra.PLAYER_TYPE", 0);

				// valueOf throws when the state extra is missing or names no PlayerState.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
				switch (state) {
				// Playing refreshes the controls and stops the blinking, leaving the time visible.
				case Playing:
					syncPlaybackUi();

					updatePlayButtons(true);

					if (blinkTimer != null) {
						if (currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}

					break;

				case Paused:
					updatePlayButtons(false);

					if (blinkTimer != null) {
						blinkTimer.start();
					}
					break;

				// Preparing shows the new title and resets the time and seek bar to the start.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getCurrentTitle());
					}

					updatePlayButtons(true);

					if (blinkTimer != null) {
						if (currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}

					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;

				// Stopped resets the time, shows play, stops blinking and blanks the title unless
				// it already shows the "no track" string.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");

					updatePlayButtons(false);

					if (blinkTimer != null) {
						if (currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}

					if (statusText != null
							&& !statusText
									.equals(getString(R.string.no_track))) {
						String trackTitle = "";
						setTrackTitle(trackTitle);
					}
					break;

				default:
					break;
				}

				// Any state change redraws the rows so their playing markers follow.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev130378.app204275.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra counts as 0.
					int pos = intent.getIntExtra("com.mivorio.dev130378.app204275.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setTimeText(TimeFormatter.format(pos));
				} else {
					int pos = intent.getIntExtra("com.mivorio.dev130378.app204275.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(pos));
				}
			} else if ("com.mivorio.dev130378.app204275.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev130378.app204275.extra.NOW_PLAYING_TEXT");

				String trackTitle = nowPlayingText;

				// Empty text shows the "no track" string. While stopped, other text blanks the
				// title unless the title is null or already shows "no track".
				if (trackTitle == null || trackTitle.length() == 0) {
					trackTitle = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
					if (statusText != null
							&& !statusText
							.equals(getString(R.string.no_track))) {
						trackTitle = "";
					}
				}

				setTrackTitle(trackTitle);
			} else if ("com.mivorio.dev130378.app204275.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev130378.app204275.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app204275.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Applies playlist manager results: a loaded or expanded playlist replaces the field, and
	 * expansion errors hide the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev130378.app204275.Radio8174.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the playlist is replaced: true when the player has no playlist or
                // one matching the old one, in which case it is handed the new one below.
                boolean isPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist playlistCopy = Radio8174_PlaylistManager.getCurrentPlaylist();
                if (playlistCopy != null) {
                    // The loaded playlist starts with repeat OFF and the stored shuffle mode.
                    playlist = playlistCopy;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // The adopted playlist is saved again through the manager.
                    savePlaylist();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncPlaybackUi();

                    // A paused player of this playlist starts the blinking time display again.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app204275.Radio8174.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist could be loaded, so it is built by expanding.
				expandPlaylist();
			} else if ("com.mivorio.dev130378.app204275.Radio8174.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist playlistCopy = Radio8174_PlaylistManager.getCurrentPlaylist();

                if (playlistCopy != null) {

                    // Same adoption as a load, but without saving here, since the expand request
                    // already asked for a save after expanding.
                    playlist = playlistCopy;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshProgress();
			} else if ("com.mivorio.dev130378.app204275.Radio8174.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            } else if ("com.mivorio.dev130378.app204275.Radio8174.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.mivorio.dev130378.app204275.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // valueOf throws if the status names no PlaylistStatus; only expanding errors
                    // act, by stopping the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
		}
	}

	/**
	 * Registered in onStart for the ringtone service's success and error broadcasts; both are
	 * received without further action.
	 */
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
	 * Set in onStart and cleared in onStop.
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
				// Any earlier sync task is cancelled so only the latest load is reconciled.
				if (cacheSyncTask != null) cacheSyncTask.cancel(true);
				cacheSyncTask = new CacheSyncTask();
				cacheSyncTask.activity = Radio8174.this;
				cacheSyncTask.execute();
			} else if (recyclerView != null && recyclerView.getAdapter() != null) {
				recyclerView.getAdapter().notifyDataSetChanged();
			}
        }
	}

	/**
	 * Reconciles cache entries with the files on disk and the player's state for each track, off
	 * the main thread. activity must be set before execute; the result says whether any entry
	 * changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio8174 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] args) {
			boolean changed = false;
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;
			if (playlist != null && activity.audioCacheService != null) {
                boolean isPrefCaching = CacheSettings.isOfflineCacheEnabled();
                boolean isPrefQueueing = CacheSettings.isAutoDownloadEnabled();

				if (audioService != null) {
					boolean isPlaylist = playlist.matches(
							audioService.getPlaylist());
					// When the player holds another playlist, AudioItem.empty() stands in for the
					// playing item so no row is treated as playing.
					AudioItem playingItem = isPlaylist ? audioService.getCurrentItem()
							: AudioItem.empty();

					int trackCount = playlist.size();

					for (int trackIndex = 0; trackIndex
							< trackCount && !isCancelled(); trackIndex++) {
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null) {
							String fromUri = item.uri;
							boolean isPlayingCachedItem = item.isSameTrackAs(playingItem);

                            boolean isUpdate = false;
                            CacheItem cacheItem = null;

							boolean inCache = activity.audioCacheService.isDownloaded(fromUri);
							if (inCache) {
                                cacheItem = activity.audioCacheService.getItem(fromUri);
                                // An entry marked downloaded loses the mark when offline caching
                                // is off, its file name is empty or its file is missing.
                                if (cacheItem.downloadFlag) {
                                    boolean cachingEnabled = isPrefCaching
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0;
                                    if (cachingEnabled) {
                                        cachingEnabled = new File(activity.audioCacheService
                                                .getFilePath(cacheItem.fileName))
                                                .exists();
                                    }
                                    if (!cachingEnabled) {
                                        activity.audioCacheService.setDownloadFlag(fromUri, false);
                                        isUpdate = true;
                                    }
                                } else {
									// A DOWNLOADED entry without the mark gets it when its file
									// exists, and otherwise is reset to NONE.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean cachingEnabled = isPrefCaching
												&& activity.audioCacheService != null
												&& cacheItem.fileName != null
												&& cacheItem.fileName.length() > 0;
                                        if (cachingEnabled) {
                                            cachingEnabled = new File(activity.audioCacheService
                                                    .getFilePath(cacheItem.fileName))
                                                    .exists();
                                        }
                                        if (cachingEnabled) {
											activity.audioCacheService.setDownloadFlag(fromUri, true);
										} else {
											activity.audioCacheService.setItemState(fromUri,
													CacheItem.CacheState.NONE);
										}
										isUpdate = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto download on, queued cacheable non-live items are
                                // queued again; entries still marked PLAYING or STREAMING for a
                                // track that is not playing become STOPPED.
                                if (isPrefQueueing && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        activity.audioCacheService.enqueueDownload(fromUri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isPlaylist || !isPlayingCachedItem) {
                                        activity.audioCacheService.setItemState(fromUri,
                                                CacheItem.CacheState.STOPPED);
                                        isUpdate = true;
                                    }
								}
                            }
                            // The playing track takes STREAMING or PLAYING from the player, or
                            // PAUSED; this counts as a change even when the state was already set,
                            // so rows are redrawn.
                            if (isPlaylist) {
                                if (isPlayingCachedItem) {
                                    if (audioService.isPlaying()) {
                                        if (audioService.isStreaming()) {
                                            activity.audioCacheService.setItemState(fromUri,
                                                    CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.audioCacheService.setItemState(fromUri,
                                                    CacheItem.CacheState.PLAYING);
                                        }
                                        isUpdate = true;
                                    } else if (audioService.isPaused()) {
                                        activity.audioCacheService.setItemState(fromUri,
                                                CacheItem.CacheState.PAUSED);
                                        isUpdate = true;
                                    }
                                }
                            }
                            if (isUpdate) {
                                changed = true;
                            }
						}
					}
				} else {
					// Without a player only the download mark and DOWNLOADED state are reconciled.
					int trackCount = playlist.size();

					for (int trackIndex = 0; trackIndex
							< trackCount && !isCancelled(); trackIndex++) {
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null) {
							String fromUri = item.uri;
                            boolean isUpdate = false;
                            CacheItem cacheItem = null;

							boolean inCache = activity.audioCacheService.isDownloaded(fromUri);
							if (inCache) {
                                cacheItem = activity.audioCacheService.getItem(fromUri);
                                if (cacheItem.downloadFlag) {
                                    boolean cachingEnabled = isPrefCaching
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0;
                                    if (cachingEnabled) {
                                        cachingEnabled = new File(activity.audioCacheService
                                                .getFilePath(cacheItem.fileName))
                                                .exists();
                                    }
                                    if (!cachingEnabled) {
                                        activity.audioCacheService.setDownloadFlag(fromUri, false);
                                        isUpdate = true;
                                    }
                                } else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean cachingEnabled = isPrefCaching
												&& activity.audioCacheService != null
												&& cacheItem.fileName != null
												&& cacheItem.fileName.length() > 0;
                                        if (cachingEnabled) {
                                            cachingEnabled = new File(activity.audioCacheService
                                                    .getFilePath(cacheItem.fileName))
                                                    .exists();
                                        }
                                        if (cachingEnabled) {
											activity.audioCacheService.setDownloadFlag(fromUri, true);
										} else {
											activity.audioCacheService.setItemState(fromUri,
													CacheItem.CacheState.NONE);
										}
										isUpdate = true;
                                    }
                                }
                            }
                            if (isUpdate) {
                                changed = true;
                            }
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}

			// Boxed because the untyped AsyncTask returns an Object.
			Boolean result = new Boolean(changed);
			return result;
		}

		@Override
		protected final void onPostExecute(Object result) {
			boolean changed = (Boolean) result;
			// Rows are redrawn only when something changed and the task was not cancelled.
			if (!isCancelled() && changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
