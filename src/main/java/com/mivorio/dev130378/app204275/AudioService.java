package com.mivorio.dev130378.app204275;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist at a time with a MediaPlayer: live streams, files at a URL and
 * asset files alike. The station screens bind it (ServiceBinder) to read its state and hand it
 * their playlist, and drive it with the START, PLAY, PAUSE, STOP, NEXT and PREV intents. Each
 * change goes out as a local broadcast (STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED,
 * TRACK_CHANGED, ERROR) to the screens' AudioServiceReceiver, and is shown in a notification.
 * Positions are in seconds.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.mivorio.dev130378.app204275.";
    static final String ACTION_START = PREFIX + "audio.action.START";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String ACTION_PREV = PREFIX + "audio.action.PREV";

    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    private static final String NOTIFICATION_CHANNEL_ID = "audio_manager_notification_channel";
    private static final int NOTIFICATION_ID = 0x4a75;
    /** The audio cache's list of downloads, shared by all screens. */
    private static final String CACHE_FILE = "audio_cache.dat";

    /** The running service, for the PlaylistManagers' static calls; null when none runs. */
    private static volatile AudioService instance;

    /** The kind of screen driving the player, sent back with each state broadcast. */
    public int playerType;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private AudioManager audioManager;

    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    /** Resume by itself when audio focus comes back after a short loss. */
    private boolean autoStart;
    /** A play request waiting for its playlist to be loaded. */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private String pendingTitle;

    /**
     * A PlaylistManager loaded a playlist (on its worker thread). A play request waiting for it
     * plays now; a copy of the playlist being played takes over its current track and state.
     */
    public static void onPlaylistLoaded(Playlist loaded) {
        deliverPlaylist(loaded);
    }

    /** A PlaylistManager expanded a playlist; handled as a loaded one. */
    public static void onPlaylistExpanded(Playlist expanded) {
        deliverPlaylist(expanded);
    }

    private static void deliverPlaylist(final Playlist newPlaylist) {
        final AudioService service = instance;
        if (service == null || newPlaylist == null) return;
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                service.takePlaylist(newPlaylist);
            }
        });
    }

    private void takePlaylist(Playlist newPlaylist) {
        if (pendingPlaylistId != null && pendingPlaylistId.equals(newPlaylist.id)) {
            int index = pendingTrackIndex;
            pendingPlaylistId = null;
            pendingTrackIndex = -1;
            pendingTitle = null;
            setPlaylist(newPlaylist);
            play(index);
        }
        else if (newPlaylist != playlist && newPlaylist.matches(playlist)) {
            carryCurrentTrack(newPlaylist);
        }
    }

    /** Points the new copy of the playlist at the playing track and gives it the player state. */
    private void carryCurrentTrack(Playlist newPlaylist) {
        if (currentItem != null) {
            int index = newPlaylist.indexOf(currentItem);
            if (index != -1) newPlaylist.setCurrentIndex(index);
        }
        newPlaylist.playerState = state;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Hands the service the playlist to play from. A copy of the playlist being played takes over
     * its current track; the track playing keeps playing until the next play request.
     */
    public void setPlaylist(Playlist newPlaylist) {
        if (newPlaylist == playlist) return;
        if (newPlaylist != null && newPlaylist.matches(playlist)) {
            carryCurrentTrack(newPlaylist);
        }
        else if (playlist != null) {
            playlist.playerState = PlayerState.Stopped;
        }
        playlist = newPlaylist;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public PlayerState getPlayerState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isPreparing() {
        return state == PlayerState.Preparing;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** True while a track is preparing, playing or paused. */
    public boolean hasTrack() {
        return currentItem != null && state != PlayerState.Stopped;
    }

    /** The last track played, or null before the first. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The current track's title (or its uri when untitled), else the no_track text. */
    public String getCurrentTitle() {
        if (currentItem != null) {
            if (currentItem.title != null && currentItem.title.length() > 0) return currentItem.title;
            if (currentItem.hasUri()) return currentItem.uri;
        }
        if (pendingTitle != null && pendingTitle.length() > 0) return pendingTitle;
        return getString(R.string.no_track);
    }

    /** True when the current track comes over the network. */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    /** The playback position in seconds, -1 when no track is playing or paused. */
    public int getPosition() {
        if (player != null && (state == PlayerState.Playing || state == PlayerState.Paused)) {
            try {
                return player.getCurrentPosition() / 1000;
            }
            catch (IllegalStateException e) {
                return -1;
            }
        }
        return -1;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /** Takes the current track back to its start. */
    public void resetPlayback() {
        if (player != null && (state == PlayerState.Playing || state == PlayerState.Paused)) {
            try {
                player.seekTo(0);
            }
            catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        broadcastPosition(0);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        if (instance == this) instance = null;
        releasePlayer();
        state = PlayerState.Stopped;
        if (playlist != null) playlist.playerState = PlayerState.Stopped;
        notificationManager.cancel(NOTIFICATION_ID);
        audioManager.abandonAudioFocus(this);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (intent.hasExtra(EXTRA_PLAYER_TYPE)) {
                playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            }
            if (ACTION_PLAY.equals(action)) {
                int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
                String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (playlistId != null && loadIntent != null
                        && (playlist == null || !playlistId.equals(playlist.id))) {
                    // The playlist asked for is not here: have its manager load it, and play when
                    // onPlaylistLoaded brings it.
                    pendingPlaylistId = playlistId;
                    pendingTrackIndex = index;
                    pendingTitle = intent.getStringExtra(EXTRA_TITLE);
                    try {
                        loadIntent.send();
                    }
                    catch (PendingIntent.CanceledException e) {
                        pendingPlaylistId = null;
                        broadcastError(getString(R.string.error_no_playlist));
                    }
                }
                else {
                    play(index);
                }
            }
            else if (ACTION_PAUSE.equals(action)) {
                autoStart = false;
                pause();
            }
            else if (ACTION_STOP.equals(action)) {
                autoStart = false;
                stopPlayback();
            }
            else if (ACTION_NEXT.equals(action)) {
                skip(true);
            }
            else if (ACTION_PREV.equals(action)) {
                skip(false);
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays the track at index (the playlist's current track for an invalid index, the first
     * when there is none). A paused current track resumes; a preparing or playing one goes on.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
        }
        else if (!playlist.isValidIndex(playlist.currentIndex())) {
            playlist.setCurrentIndex(0);
        }
        AudioItem item = playlist.getCurrent();
        if (player != null && AudioItem.isSameTrack(item, currentItem)) {
            if (state == PlayerState.Paused) {
                resume();
                return;
            }
            if (state == PlayerState.Playing || state == PlayerState.Preparing) {
                setState(state);
                return;
            }
        }
        startTrack(item);
    }

    private void startTrack(AudioItem item) {
        releasePlayer();
        currentItem = item;
        pendingTitle = null;
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        if (item == null || !item.hasUri()) {
            fail(getString(R.string.audio_error_playing, getCurrentTitle()));
            return;
        }
        if (audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            fail(getString(R.string.audio_error_no_focus));
            return;
        }
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String path = item.uri;
                if (playlist != null && playlist.folder != null && playlist.folder.length() > 0) {
                    path = playlist.folder + "/" + path;
                }
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
                finally {
                    afd.close();
                }
            }
            else {
                player.setDataSource(getCachedPath(item));
            }
            setState(PlayerState.Preparing);
            broadcastNowPlayingText(getCurrentTitle());
            broadcastPosition(0);
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e) {
            e.printStackTrace();
            fail(getString(R.string.audio_error_playing, getCurrentTitle()));
        }
    }

    /** The downloaded copy of a track in the audio cache when it holds one, else the track's uri. */
    private String getCachedPath(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.findCache(CACHE_FILE);
        String path = cache != null && cache.isInCache(item.uri) ? cache.getFilePath(item.uri) : "";
        return path != null && path.length() > 0 && new File(path).exists() ? path : item.uri;
    }

    private void resume() {
        if (audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            broadcastError(getString(R.string.audio_error_no_focus));
            return;
        }
        try {
            player.start();
            setState(PlayerState.Playing);
        }
        catch (IllegalStateException e) {
            startTrack(currentItem);
        }
    }

    private void pause() {
        if (state == PlayerState.Playing) {
            try {
                player.pause();
                setState(PlayerState.Paused);
            }
            catch (IllegalStateException e) {
                stopPlayback();
            }
        }
        else if (state == PlayerState.Preparing) {
            stopPlayback();
        }
    }

    private void stopPlayback() {
        releasePlayer();
        audioManager.abandonAudioFocus(this);
        setState(PlayerState.Stopped);
        broadcastPosition(0);
        broadcastNowPlayingText("");
    }

    /**
     * Next (forward) or previous track. The new track plays when a track was playing or the
     * playlist is autoPlay; otherwise only the current index moves.
     */
    private void skip(boolean forward) {
        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        boolean active = state == PlayerState.Playing || state == PlayerState.Preparing;
        boolean moved = forward ? playlist.advance(Playlist.AdvanceMode.MANUAL) : playlist.previous();
        if (!moved) return;
        if (active || playlist.autoPlay) {
            startTrack(playlist.getCurrent());
        }
        else {
            releasePlayer();
            currentItem = playlist.getCurrent();
            setState(PlayerState.Stopped);
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != player || state != PlayerState.Preparing) return;
        mp.start();
        setState(PlayerState.Playing);
    }

    /**
     * A finished track: the same one again with repeat ONE_TRACK, else the next one when the
     * playlist is continuous and has one (see Playlist.advance), else stop. A live stream that
     * ends stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) return;
        if (playlist != null && currentItem != null && !currentItem.type.isLive()
                && (playlist.continuous || playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK)
                && playlist.advance(Playlist.AdvanceMode.AUTOMATIC)) {
            startTrack(playlist.getCurrent());
        }
        else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail(getString(R.string.audio_error_playing, getCurrentTitle()));
        }
        return true;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (state == PlayerState.Playing) {
                    pause();
                    autoStart = true;
                }
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                if (autoStart && state == PlayerState.Paused) {
                    autoStart = false;
                    resume();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                autoStart = false;
                pause();
                break;
            default:
                break;
        }
    }

    private void fail(String message) {
        releasePlayer();
        audioManager.abandonAudioFocus(this);
        setState(PlayerState.Stopped);
        broadcastError(message);
    }

    private void releasePlayer() {
        if (player != null) {
            MediaPlayer old = player;
            player = null;
            try {
                old.reset();
            }
            catch (IllegalStateException e) {
                e.printStackTrace();
            }
            old.release();
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
        updateNotification();
    }

    private void broadcastNowPlayingText(String text) {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcast(intent);
    }

    private void broadcastPosition(int seconds) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, seconds);
        broadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shows the current track and state while a track is preparing, playing or paused; tapping it
     * opens the screen that owns the playlist. The service runs in the foreground with it while
     * preparing or playing, so Android keeps playback going when the app leaves the screen.
     */
    private void updateNotification() {
        if (state == PlayerState.Stopped) {
            stopForeground(true);
            notificationManager.cancel(NOTIFICATION_ID);
            return;
        }
        int stateText;
        switch (state) {
            case Preparing:
                stateText = R.string.audio_state_preparing;
                break;
            case Paused:
                stateText = R.string.audio_state_paused;
                break;
            default:
                stateText = R.string.audio_state_playing;
                break;
        }
        Intent open = null;
        if (playlist != null && playlist.ownerClass != null) {
            open = new Intent().setClassName(this, playlist.ownerClass);
        }
        if (open == null) {
            open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(state == PlayerState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(getCurrentTitle())
                .setContentText(getString(stateText))
                .setOngoing(state != PlayerState.Paused)
                .setOnlyAlertOnce(true);
        if (open != null) {
            open.putExtra(EXTRA_FROM_NOTIFICATION, true);
            open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags |= PendingIntent.FLAG_IMMUTABLE;
            builder.setContentIntent(PendingIntent.getActivity(this, NOTIFICATION_ID, open, flags));
        }
        Notification notification = builder.build();
        if (state == PlayerState.Paused) {
            notificationManager.notify(NOTIFICATION_ID, notification);
            stopForeground(false);
        }
        else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }
}
