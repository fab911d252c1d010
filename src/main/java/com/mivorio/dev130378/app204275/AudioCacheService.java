/*
 * Runs a background service that keeps one in-memory map of cached audio items for the currently
 * selected cache file, and drives separate services that load, save, update and download into it.
 * Requests arrive through the ServiceSession methods, a binder or start intents in onStartCommand.
 * Results come back as local broadcasts to four inner receivers, which update the map and
 * rebroadcast AudioCache events to the app. A static registry holds maps by cache file name, so a
 * loader or saver is handed only a name. Each started download is counted in activeDownloads.
 * While any is counted the service stays in the foreground with a progress notification, and the
 * last one to end saves the map if it changed.
 */
package com.mivorio.dev130378.app204275;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.view.ContextMenu;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements ServiceSession {
    /**
     * Maps by cache file name, shared across the process. It is created on the first valid
     * putCache, so findCache returns null for every name until then.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * Registers a map under a name, or, given a null map, drops that name; a null or empty name is
     * ignored. The separate remove is needed because ConcurrentHashMap accepts no null values.
     */
    public static void putCache(String audioCacheFilename, AudioCacheMap cache) {
        if (audioCacheFilename == null || audioCacheFilename.length() <= 0) {
            return;
        }
        if (cacheRegistry == null) {
            cacheRegistry = new ConcurrentHashMap<>();
        }
        if (cacheRegistry != null) {
            if (cache != null) {
                cacheRegistry.put(audioCacheFilename, cache);
            }
            else {
                cacheRegistry.remove(audioCacheFilename);
            }
        }
    }
    /**
     * Returns null for a null or empty name, for an unknown name, and before anything has been
     * registered.
     */
    public static AudioCacheMap findCache(String audioCacheFilename) {
        if (audioCacheFilename != null && audioCacheFilename.length() > 0 && cacheRegistry != null) {
            return cacheRegistry.get(audioCacheFilename);
        }
        return null;
    }
    LocalBroadcastManager broadcastManager;
    /**
     * Turns deletions reported by the map into broadcasts: success becomes DELETED, failure
     * becomes ERROR with a message that names the path.
     */
    private final AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String fromUri, String path, boolean ok) {
            if (ok) {
                broadcastDeleted(fromUri, path);
            }
            else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * The map of the current cache file. selectCache and adoptAndDelete replace it and onDestroy
     * sets it to null, which is why the public accessors check it before use.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private ServiceSession.StatusListener listener;
    /**
     * Name of the cache file the map belongs to; "" until a file is first selected. Downloads and
     * cancels are tagged with it so the downloader's replies can be matched back through
     * isCurrent.
     */
    private String currentName = "";
    /**
     * A name whose load waits for the save in flight; when that save ends by success, cancel or
     * error, the name is loaded and cleared.
     */
    private String queuedName = "";
    /**
     * loadingName and pendingSaveName hold the file being loaded or saved, or "" when none. They
     * stop a second start for the same name and make the receivers act only on replies for the
     * awaited file.
     */
    private String loadingName;
    private String pendingSaveName;
    /**
     * Millisecond times: the last change to the map, the start time of the last save that
     * finished, and the start time of the save in flight.
     */
    private long lastChangeTime, lastSaveTime, saveStartTime;
    /**
     * Downloads still holding the service in the foreground; raised in download, lowered by
     * releaseDownload, and kept at zero or above.
     */
    private int activeDownloads;
    /**
     * URIs whose download started here and has not yet finished. The set is null when empty, so
     * isPending checks for null first.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Starts a save of the current file only when a change is newer than the last finished save.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            long now = System.currentTimeMillis();
            startSaver(currentName, cache);
        }
    }
    /**
     * Records in private preferences, under "notfound_" plus the name, that a cache file was not
     * found or has been merged away, so mergeAndDelete will not ask for it again. apply writes the
     * change in the background.
     */
    private static void markNotFound(Context context, String audioCacheFilename) {
        if (audioCacheFilename == null || audioCacheFilename.length() <= 0) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String key = "notfound_" + audioCacheFilename;
                editor.putBoolean(key, true);
                editor.apply();
            }
        }
    }
    /**
     * Hands the map to the saver service. The intent carries only the name, so the map is
     * registered under that name first. A second request for the file already being saved is
     * dropped. saveStartTime is taken before the start, so changes made while the save runs stay
     * newer than it.
     */
    private void startSaver(String audioCacheFilename, AudioCacheMap cache) {
        if (audioCacheFilename == null || audioCacheFilename.length() <= 0 || cache == null || audioCacheFilename.equals(pendingSaveName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        putCache(audioCacheFilename, cache);
        intent.putExtra("com.mivorio.dev130378.app204275.extra.FILENAME", audioCacheFilename);
        pendingSaveName = audioCacheFilename;
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }
    /**
     * If nothing is registered under the name, a fresh map (with merge, the current map) is
     * registered and the file is loaded.
     * When LOADED arrives, this runs again with merge, and entries recorded in the meantime are
     * copied into the registered map. A registered map is reused, and its listeners are re-pointed
     * to this service so status changes bump lastChangeTime.
     */
    private void selectCache(String audioCacheFilename, boolean merge) {
        AudioCacheMap toCache = findCache(audioCacheFilename);
        if (toCache == null) {
            if (!merge || cache == null) {
                cache = new AudioCacheMap(deleteListener);
            }
            cache.statusListener = statusListener;
            putCache(audioCacheFilename, cache);
            startLoader(audioCacheFilename);
        }
        else {
            toCache.deleteListener = deleteListener;
            toCache.statusListener = statusListener;
            if (merge && cache != null && toCache != cache) {
                toCache.copyFrom(cache);
            }
            cache = toCache;
        }
        // currentName is set on both branches before any LOADED reply can arrive, so the loader
        // receiver's currentName check accepts the reply for this file.
        currentName = audioCacheFilename;
    }
    /**
     * True when the map changed after the start of the last save that finished. Example: a save
     * starts at 1000, an item changes at 1500, and SAVED arrives at 2000. lastSaveTime becomes
     * 1000, and 1500 > 1000, so the map still counts as changed and the next saveIfChanged writes
     * it again.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }
    /**
     * Merges another cache file into the current one after the loader has read it under its own
     * name. It returns false for the current name or a name with no registered map. Otherwise the
     * other map takes in the current entries, becomes the current map and is registered under
     * currentName. The other file is then deleted in the background, marked not found and dropped
     * from the registry. A true result tells the caller to mark a change so the merged map gets
     * saved.
     */
    private boolean adoptAndDelete(String audioCacheFilename) {
        if (audioCacheFilename == null || audioCacheFilename.length() <= 0 || audioCacheFilename.equals(currentName)) {
            return false;
        }
        AudioCacheMap toCache = findCache(audioCacheFilename);
        if (toCache == null) {
            return false;
        }
        if (toCache != null) {
            toCache.deleteListener = deleteListener;
            toCache.statusListener = statusListener;
            if (toCache != cache && cache != null) {
                toCache.copyFrom(cache);
            }
            cache = toCache;
            putCache(currentName, cache);
        }
        // getFileStreamPath resolves the name inside the app's private files directory. If the
        // file is missing, no delete runs, but the name is still marked not found and
        // unregistered.
        File cacheFile = this.getFileStreamPath(audioCacheFilename);
        final String filePath = cacheFile.getAbsolutePath();
        if (cacheFile.exists()) {
            // The delete result is not used: the steps after it run whether or not the delete
            // succeeds.
            FileDeleteTask.DeleteResultListener resultHandler = new FileDeleteTask.DeleteResultListener() {
                @Override
                public void onResult(boolean ok) {
                }
            };
            FileDeleteTask task = new FileDeleteTask(resultHandler);
            task.execute(filePath);
        }
        markNotFound(this, audioCacheFilename);
        if (audioCacheFilename != null && audioCacheFilename.length() > 0 && cacheRegistry != null) {
            cacheRegistry.remove(audioCacheFilename);
        }
        return true;
    }
    /**
     * Builds the download notification once and reuses it, so progress updates change only its
     * text and bar. "audio_cache" is the channel created in onCreate, and setOnlyAlertOnce keeps
     * repeated updates silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }
    /**
     * Returns the last path segment. It splits on '/' and falls back to a backslash only when the
     * path has no '/'. Examples: "/data/x/a.mp3" gives "a.mp3", "dir/" gives "", and null gives
     * "".
     */
    private static String fileNameOf(String path) {
        String name;
        if (path == null) {
            name = "";
            return name;
        }
        name = path;
        int p = name.lastIndexOf('/');
        if (p < 0) {
            p = name.lastIndexOf('\\');
        }
        if (p >= 0) {
            name = name.substring(p + 1);
        }
        return name;
    }
    private void saveCache(String audioCacheFilename) {
        startSaver(audioCacheFilename, cache);
    }
    /**
     * The pending set is an ArraySet created on first use; adding a URI that is already there
     * keeps one entry.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }
    /**
     * Each item state change in the map stamps lastChangeTime, which hasChanged compares. The
     * change is rebroadcast as STATUS_CHANGE with the state's enum name and the URI, and is also
     * passed to listener when one is set.
     */
    private ServiceSession.StatusListener statusListener = new ServiceSession.StatusListener() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev130378.app204275.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.mivorio.dev130378.app204275.extra.STATUS", state.name());
            broadcast.putExtra("com.mivorio.dev130378.app204275.extra.FILE", fromUri);
            broadcastManager.sendBroadcast(broadcast);
            if (listener != null) {
                listener.onStatusChanged(fromUri, state);
            }
        }
    };
    /**
     * Handles saver replies, but only for the file in pendingSaveName; replies for any other name
     * are ignored. Each outcome clears pendingSaveName so later saves of that name can start, then
     * starts the queued load if one is waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app204275.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String audioCacheFilename = intent.getStringExtra("com.mivorio.dev130378.app204275.extra.FILENAME");
                if (audioCacheFilename != null && audioCacheFilename.equals(pendingSaveName)) {
                    // The save's start time is used, not the current time, so changes made during
                    // the save still count as unsaved.
                    lastSaveTime = saveStartTime;
                    Intent i = new Intent();
                    i.setAction("com.mivorio.dev130378.app204275.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.mivorio.dev130378.app204275.extra.FILENAME", audioCacheFilename);
                    broadcastManager.sendBroadcast(i);
                    pendingSaveName = "";
                    if (queuedName != null && queuedName.length() > 0) {
                        startLoader(queuedName);
                        queuedName = "";
                    }
                }
            }
            else if ("com.mivorio.dev130378.app204275.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // A cancelled save leaves lastSaveTime unchanged, so hasChanged still reports any
                // change that was not written.
                String audioCacheFilename = intent.getStringExtra("com.mivorio.dev130378.app204275.extra.FILENAME");
                if (audioCacheFilename != null && audioCacheFilename.equals(pendingSaveName)) {
                    broadcastCancelled(audioCacheFilename);
                    pendingSaveName = "";
                    if (queuedName != null && queuedName.length() > 0) {
                        startLoader(queuedName);
                        queuedName = "";
                    }
                }
            }
            else if ("com.mivorio.dev130378.app204275.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String audioCacheFilename = intent.getStringExtra("com.mivorio.dev130378.app204275.extra.FILENAME");
                if (audioCacheFilename != null && audioCacheFilename.equals(pendingSaveName)) {
                    // An error also leaves lastSaveTime as it was, so the next saveIfChanged tries
                    // the save again.
                    broadcastError();
                    pendingSaveName = "";
                    if (queuedName != null && queuedName.length() > 0) {
                        startLoader(queuedName);
                        queuedName = "";
                    }
                }
            }
        }
    }
    /**
     * Handles loader replies. With MERGE_AND_DELETE set, a reply is about another file being
     * merged in. Otherwise it concerns the file being loaded for selection.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app204275.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String audioCacheFilename = intent.getStringExtra("com.mivorio.dev130378.app204275.extra.FILENAME");
                if (audioCacheFilename != null && audioCacheFilename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev130378.app204275.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // When adoptAndDelete refuses the file, no change is marked and nothing is
                        // broadcast.
                        if (adoptAndDelete(audioCacheFilename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(audioCacheFilename);
                        }
                    }
                    else if (audioCacheFilename.equals(currentName)) {
                        // A plain LOADED is acted on only while its file is still current; a reply
                        // for a file selected earlier is dropped.
                        selectCache(audioCacheFilename, true);
                        if (audioCacheFilename.equals(queuedName)) {
                            queuedName = "";
                        }
                        // Stamping a change makes the next saveIfChanged write the merged result.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(audioCacheFilename);
                        // loadingName is cleared here so the same file can be loaded again later.
                        loadingName = "";
                    }
                }
            }
            else if ("com.mivorio.dev130378.app204275.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String audioCacheFilename = intent.getStringExtra("com.mivorio.dev130378.app204275.extra.FILENAME");
                if (audioCacheFilename != null && audioCacheFilename.equals(loadingName)) {
                    broadcastCancelled(audioCacheFilename);
                    loadingName = "";
                }
            }
            else if ("com.mivorio.dev130378.app204275.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String audioCacheFilename = intent.getStringExtra("com.mivorio.dev130378.app204275.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev130378.app204275.extra.MERGE_AND_DELETE", false);
                // A missing merge source is remembered so mergeAndDelete skips it from now on; no
                // error is broadcast for it.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, audioCacheFilename);
                }
                else {
                    if (audioCacheFilename != null && audioCacheFilename.equals(loadingName)) {
                        broadcastError();
                        loadingName = "";
                    }
                }
            }
            else if ("com.mivorio.dev130378.app204275.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String audioCacheFilename = intent.getStringExtra("com.mivorio.dev130378.app204275.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev130378.app204275.extra.MERGE_AND_DELETE", false);
                // Loader errors during a merge produce no broadcast; only an error for the file in
                // loadingName is reported.
                if (!mergeAndDelete) {
                    if (audioCacheFilename != null && audioCacheFilename.equals(loadingName)) {
                        broadcastError();
                        loadingName = "";
                    }
                }
            }
        }
    }
    /**
     * Handles downloader replies. An event is acted on when it is tagged with the current cache
     * file, or when its URI is already marked downloaded in the current map; cancellations and
     * errors also release a URI still pending here.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.mivorio.dev130378.app204275.extra.AUDIO_CACHE_FILENAME");
            // isCurrent compares the cache file the download was started for with the file
            // selected now.
            boolean isCurrent = audioCacheFilename != null && audioCacheFilename.equals(currentName);
            if ("com.mivorio.dev130378.app204275.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev130378.app204275.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.isDownloaded(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev130378.app204275.extra.TO_PATH");
                        cache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // Adding the URI to the pending set lets the later DOWNLOADED, CANCELLED
                        // or ERROR reply release its counted download.
                        addPendingDownload(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            if ("com.mivorio.dev130378.app204275.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev130378.app204275.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.isDownloaded(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev130378.app204275.extra.TO_PATH");
                        // The flag and the state are set separately; the state change goes through
                        // statusListener, which stamps lastChangeTime.
                        cache.setDownloaded(fromUri, true);
                        cache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev130378.app204275.extra.AUTOPLAY", false);
                        if (autoplay) {
                            // The PendingIntent is sent as given; if it has been cancelled, the
                            // exception is swallowed and nothing else happens.
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev130378.app204275.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignored
                                }
                            }
                        }
                        // wasPending must be read before the URI is removed below, because
                        // isPending returns false afterwards and the count would not drop.
                        boolean wasPending = isCurrent || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (wasPending) {
                            releaseDownload();
                        }
                    }
                    // For another cache file, the result is forwarded to AudioCacheUpdater with
                    // all original extras, including autoplay. This does not run when the block
                    // above already handled the URI because it was marked downloaded.
                    else {
                        String toPath = intent.getStringExtra("com.mivorio.dev130378.app204275.extra.TO_PATH");
                        // The download belongs to another cache file: let the updater record it there
                        if (audioCacheFilename != null && audioCacheFilename.length() > 0 &&
                                fromUri != null && fromUri.length() > 0 &&
                                toPath != null && toPath.length() > 0) {
                            Intent updaterIntent = new Intent(
                                    "com.mivorio.dev130378.app204275.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class
                            );
                            if (intent != null) {
                                // The original extras are copied first, and the cache name, KEY
                                // and PATH are set after them, so these three override any extras
                                // with the same names.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.mivorio.dev130378.app204275.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            updaterIntent.putExtra("com.mivorio.dev130378.app204275.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.mivorio.dev130378.app204275.extra.PATH", toPath);
                            // Started as a foreground service so the start is allowed from the
                            // background on Android O and later; the updater's reply comes back to
                            // AudioCacheUpdaterReceiver.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev130378.app204275.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev130378.app204275.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.isDownloaded(fromUri)) {
                        // Missing byte counts default to 0. The counts are cast to int for
                        // setProgress, and notify with the id passed to startForeground replaces
                        // the foreground notification.
                        long progressBytes = intent.getLongExtra("com.mivorio.dev130378.app204275.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev130378.app204275.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.mivorio.dev130378.app204275.extra.TO_PATH");
                        String name = toPath != null ? fileNameOf(toPath) : "";
                        Notification notification = getNotificationBuilder()
                                .setContentText(name)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.mivorio.dev130378.app204275.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev130378.app204275.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // State and release are checked separately. The map's state changes only when
                    // the event is matched to it. The counted download is released when the event
                    // is for the current file or the URI is still pending here.
                    if (isCurrent || cache.isDownloaded(fromUri)) {
                        cache.setState(fromUri, CacheItem.CacheState.CANCELLED);
                    }
                    if (isCurrent || isPending(fromUri)) {
                        finishDownload(fromUri);
                    }
                }
            }
            else if ("com.mivorio.dev130378.app204275.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev130378.app204275.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.isDownloaded(fromUri)) {
                        cache.setState(fromUri, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app204275.extra.ERROR_MESSAGE");
                        // A message from the downloader is rebroadcast with the URI. Without one,
                        // the generic error with an empty FILE extra is sent instead.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev130378.app204275.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.mivorio.dev130378.app204275.extra.ERROR_MESSAGE", errorMessage);
                            broadcast.putExtra("com.mivorio.dev130378.app204275.extra.FILE", fromUri);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        else {
                            broadcastError();
                        }
                    }
                    if (isCurrent || isPending(fromUri)) {
                        finishDownload(fromUri);
                    }
                }
            }
        }
    }
    /**
     * Handles replies from the updater started for downloads that belong to other cache files. The
     * map is not touched here; this only sends autoplay, rebroadcasts DOWNLOADED and releases a
     * URI that is still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app204275.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev130378.app204275.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                String toPath = intent.getStringExtra("com.mivorio.dev130378.app204275.extra.PATH");
                boolean autoplay = intent.getBooleanExtra("com.mivorio.dev130378.app204275.extra.AUTOPLAY", false);
                if (autoplay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev130378.app204275.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // ignored
                        }
                    }
                }
                if (isPending(fromUri)) {
                    // isPending has already confirmed that the set is non-null and holds the URI.
                    pendingDownloads.remove(fromUri);
                    if (pendingDownloads != null && pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                    broadcastDownloaded(fromUri, toPath);
                    releaseDownload();
                }
                else {
                    // A URI not pending here is still reported as downloaded, but no counted
                    // download is released for it.
                    broadcastDownloaded(fromUri, toPath);
                }
            }
            else if ("com.mivorio.dev130378.app204275.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev130378.app204275.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        finishDownload(fromUri);
                    }
                }
            }
            else if ("com.mivorio.dev130378.app204275.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev130378.app204275.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        finishDownload(fromUri);
                    }
                }
            }
        }
    }
    /**
     * Generic error: FILE is "" and no message is attached.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev130378.app204275.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev130378.app204275.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcast);
    }
    final void broadcastLoaded(String audioCacheFilename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev130378.app204275.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev130378.app204275.extra.FILENAME", audioCacheFilename);
        broadcastManager.sendBroadcast(broadcast);
    }
    final void broadcastCancelled(String audioCacheFilename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev130378.app204275.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev130378.app204275.extra.FILENAME", audioCacheFilename);
        broadcastManager.sendBroadcast(broadcast);
    }
    private void broadcastDownloading(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev130378.app204275.AudioCache.broadcast.DOWNLOADING");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev130378.app204275.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev130378.app204275.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev130378.app204275.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev130378.app204275.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev130378.app204275.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev130378.app204275.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev130378.app204275.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev130378.app204275.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }
    /**
     * Uses the same ERROR action as broadcastError but adds a message and a name or URI, so
     * receivers can tell the two apart only by the extras.
     */
    final void broadcastErrorMessage(String nameOrKey, String message) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev130378.app204275.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev130378.app204275.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("com.mivorio.dev130378.app204275.extra.FILE", nameOrKey);
        broadcastManager.sendBroadcast(broadcast);
    }
    /**
     * Switches the service to another cache file; the name must be non-null. Passing the current
     * name does nothing. With no current name yet, the existing map is carried over through merge.
     * Otherwise the old map is registered under its name and saved, and the new file is selected
     * with a fresh map.
     */
    public final void selectFile(String audioCacheFilename) {
        if (audioCacheFilename.length() <= 0) {
            return;
        }
        if (cache != null) {
            if (audioCacheFilename.equals(currentName)) {
                return;
            }
            if (currentName == null || currentName.length() <= 0) {
                selectCache(audioCacheFilename, true);
                return;
            }
            // Registering before the save keeps the old map findable under its name, so selecting
            // that file again reuses the map instead of reloading it.
            putCache(currentName, cache);
            saveCache(currentName);
        }
        // When cache is null, as after onDestroy, the switch happens directly without saving.
        selectCache(audioCacheFilename, false);
    }
    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }
    /**
     * Starts loading the named cache.
     * @param audioCacheFilename cache file name
     */
    final void startLoader(String audioCacheFilename) {
        if (audioCacheFilename == null || audioCacheFilename.length() <= 0) {
            return;
        }
        // A load already running for the same name is not started twice. loadingName stays set
        // until a reply for that name clears it.
        if (audioCacheFilename.equals(loadingName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev130378.app204275.extra.FILENAME", audioCacheFilename);
        loadingName = audioCacheFilename;
        startService(intent);
        if (audioCacheFilename.equals(queuedName)) {
            queuedName = "";
        }
    }
    @Override
    public final boolean enqueueDownload(String fromUri) {
        return download(fromUri, false,false, null);
    }
    @Override
    public final void cancelDownload(String fromUri) {
        if (cache == null || fromUri == null || fromUri.length() <= 0) {
            return;
        }
        // Only queued or downloading items are cancelled. The state is left unchanged here and is
        // updated when the downloader's CANCELLED reply arrives; currentName is sent so that reply
        // matches isCurrent.
        CacheItem.CacheState state = cache.getState(fromUri);
        if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
            Intent intent = new Intent(
                    "com.mivorio.dev130378.app204275.FileDownloader.action.CANCEL",
                    null,
                    this.getApplicationContext(),
                    FileDownloader.class);
            intent.putExtra("com.mivorio.dev130378.app204275.extra.FROM_URI", fromUri);
            intent.putExtra("com.mivorio.dev130378.app204275.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.mivorio.dev130378.app204275.extra.AUDIO_CACHE_FILENAME", currentName);
            startService(intent);
        }
    }
    @Override
    public final boolean deleteItem(String fromUri) {
        // Deletion is refused while caching is disabled. The method returns true for any URI the
        // map holds in cache, even when no path is stored, and false otherwise.
        if (cache == null || fromUri == null || fromUri.length() <= 0 || !CacheSettings.isEnabled()) {
            return false;
        }
        if (cache.isInCache(fromUri)) {
            final String filePath = cache.getFilePath(fromUri);
            if (filePath != null && filePath.length() > 0) {
                File cacheFile = new File(filePath);
                if (cacheFile.exists()) {
                    // The delete runs in the background. Only its result resets the flag and
                    // state, and success is reported with a DELETED broadcast.
                    FileDeleteTask.DeleteResultListener resultHandler = new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public void onResult(boolean ok) {
                            if (ok) {
                                cache.setDownloaded(fromUri, false);
                                cache.setState(fromUri, CacheItem.CacheState.READY);
                                broadcastDeleted(fromUri, filePath);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    };
                    FileDeleteTask task = new FileDeleteTask(resultHandler);
                    task.execute(filePath);
                    return true;
                }
                else {
                    // If the file is already gone, the flag and state are reset at once and no
                    // DELETED broadcast is sent.
                    cache.setDownloaded(fromUri, false);
                    cache.setState(fromUri, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }
    @Override
    public final CacheItem getItem(String fromUri) {
        // With no map, an empty item is returned rather than null, so addMenuItems can read its
        // state field directly.
        return cache != null ? cache.getItem(fromUri) : CacheItem.empty();
    }
    @Override
    public final boolean isDownloaded(String fromUri) {
        return cache != null ? cache.isDownloaded(fromUri) : false;
    }
    @Override
    public final boolean isInCache(String fromUri) {
        return cache != null ? cache.isInCache(fromUri) : false;
    }
    @Override
    public final boolean download(final String fromUri, boolean overwrite, boolean andPlay, PendingIntent autoplayIntent) {
        // A URI already pending returns true without being counted again.
        if (isPending(fromUri)) {
            return true;
        }
        // Show the download notification and run in the foreground
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // Every call past the pending check counts itself and enters the foreground first, so
        // every later exit either stays pending or calls releaseDownload. Example: three downloads
        // queued give a count of 3; as each reply ends one, the count goes 2, 1, 0, and at 0 the
        // map is saved and the notification removed.
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // overwrite only decides whether this already-cached shortcut is skipped.
            if (!overwrite && cache.isInCache(fromUri)) {
                String filePath = cache.getFilePath(fromUri);
                if (new File(filePath).exists()) {
                    cache.setState(fromUri, CacheItem.CacheState.READY);
                    // Notify if already in cache
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev130378.app204275.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev130378.app204275.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.mivorio.dev130378.app204275.extra.TO_PATH", filePath);
                    broadcastManager.sendBroadcast(broadcast);
                    releaseDownload();
                    return true;
                }
            }
            if (CacheSettings.isEnabled()) {
                cache.setState(fromUri, CacheItem.CacheState.QUEUED);
                // Creates the cache directory when needed; an existing directory is left as it is.
                new File(cache.getDirectory()).mkdirs();
                String filePath = cache.createFilePath(fromUri);
                cache.setPath(fromUri, filePath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev130378.app204275.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev130378.app204275.extra.TO_PATH", cache.getFilePath(fromUri));
                intent.putExtra("com.mivorio.dev130378.app204275.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev130378.app204275.extra.AUTOPLAY", andPlay);
                intent.putExtra("com.mivorio.dev130378.app204275.extra.AUDIO_CACHE_FILENAME", currentName);
                intent.putExtra("com.mivorio.dev130378.app204275.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.mivorio.dev130378.app204275.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader always receives OVERWRITE false, whatever was passed as
                // overwrite.
                intent.putExtra("com.mivorio.dev130378.app204275.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev130378.app204275.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
                // The URI stays counted until a downloader reply ends it through releaseDownload
                // or finishDownload.
                addPendingDownload(fromUri);
                return true;
            }
        }
        // No map, a null or empty URI, or disabled caching releases the count just taken and
        // returns false.
        releaseDownload();
        return false;
    }
    /** Drops the URI from pendingDownloads and releases its download. */
    private void finishDownload(String fromUri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
        releaseDownload();
    }
    /** One counted download ended: the last one saves the map and leaves the foreground. */
    private void releaseDownload() {
        --activeDownloads;
        if (activeDownloads <= 0) {
            // The count is clamped at 0, so a release with nothing counted leaves it at 0 and the
            // next download starts again from 1.
            activeDownloads = 0;
            saveIfChanged();
            // Passing true also removes the progress notification.
            stopForeground(true);
        }
    }
    @Override
    public final void mergeAndDelete(String fromPath) {
        if (fromPath.length() <= 0) {
            return;
        }
        boolean notFound = false;
        if (fromPath.length() > 0) {
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                String name = "notfound_" + fromPath;
                notFound = prefs.getBoolean(name, false);
            }
        }
        if (notFound || fromPath.equals(currentName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev130378.app204275.extra.FILENAME", fromPath);
        intent.putExtra("com.mivorio.dev130378.app204275.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }
    @Override
    public final void setDownloadFlag(String fromUri, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(fromUri, downloaded);
        }
    }
    public final void setProgress2(String fromUri, int progress) {
        if (cache != null) {
            cache.setProgress(fromUri, progress);
        }
    }
    @Override
    public final void setItemState(String fromUri, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setState(fromUri, state);
        }
    }
    public final String getFilePath(String fromUri) {
        return cache != null ? cache.getFilePath(fromUri) : "";
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Sets up the broadcast manager, the notification channel on Android O and later, a map
        // with the status listener, and the four receivers. Each receiver is registered only while
        // its field is null. pendingSaveName and loadingName are reset at registration so no old
        // save or load blocks new ones.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.audio_manager_notification_channel);
            // The channel id matches the one in getNotificationBuilder. It is low importance, with
            // no badge, lights or vibration, and is hidden on the lock screen.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", channelName, importance);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // AudioCacheMap.EMPTY is replaced as well, so the service starts with a map of its own.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(deleteListener);
        }
        cache.statusListener = statusListener;
        if (downloaderReceiver == null) {
            // Each filter lists exactly the actions its receiver's onReceive tests, all in
            // CATEGORY_DEFAULT like the broadcasts sent here.
            IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev130378.app204275.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.mivorio.dev130378.app204275.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.mivorio.dev130378.app204275.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.mivorio.dev130378.app204275.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.mivorio.dev130378.app204275.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.mivorio.dev130378.app204275.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.mivorio.dev130378.app204275.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.mivorio.dev130378.app204275.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                pendingSaveName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev130378.app204275.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.mivorio.dev130378.app204275.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.mivorio.dev130378.app204275.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.mivorio.dev130378.app204275.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.mivorio.dev130378.app204275.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.mivorio.dev130378.app204275.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.mivorio.dev130378.app204275.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters the receivers first so no reply is handled during teardown, then saves a
        // changed map, detaches the listeners and drops the map. A map placed in the static
        // registry stays there.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The start intent and its action must be non-null. START_NOT_STICKY means the system does
        // not recreate the service after killing it unless new start intents are pending.
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev130378.app204275.AudioCache.action.START")) {
            // nothing to do
        }
        else if (action.equals("com.mivorio.dev130378.app204275.AudioCache.action.SAVE_CACHE")) {
            String audioCacheFilename = intent.getStringExtra("com.mivorio.dev130378.app204275.extra.FILENAME");
            // An empty or missing FILENAME falls back to the current file name.
            if (audioCacheFilename == null || audioCacheFilename.length() == 0) {
                if (currentName != null && currentName.length() > 0) {
                    audioCacheFilename = currentName;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev130378.app204275.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save runs only when hasChanged is true; without it,
            // the save always runs.
            if (!onlyIfChanged || hasChanged()) {
                saveCache(audioCacheFilename);
            }
        }
        else if (action.equals("com.mivorio.dev130378.app204275.AudioCache.action.LOAD_CACHE")) {
            String audioCacheFilename = intent.getStringExtra("com.mivorio.dev130378.app204275.extra.FILENAME");
            if (audioCacheFilename == null || audioCacheFilename.length() == 0) {
                if (currentName != null && currentName.length() > 0) {
                    audioCacheFilename = currentName;
                }
            }
            startLoader(audioCacheFilename);
        }
        else if (action.equals("com.mivorio.dev130378.app204275.AudioCache.action.SET_ITEM")) {
            // nothing to do
        }
        else if (action.equals("com.mivorio.dev130378.app204275.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev130378.app204275.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev130378.app204275.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev130378.app204275.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev130378.app204275.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.mivorio.dev130378.app204275.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev130378.app204275.extra.FROM_URI");
            deleteItem(fromUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Return true to call onRebind() when client rebinds
        return true;
    }

    /**
     * Adds a track's cache entries to a station's context menu, in the groups the stations handle: 11 download and
     * play, 12 download, 13 cancel, 14 play the cached file, 18 reset progress, 19 delete; and for the track playing
     * now (current), 15 resume or 16 pause, and 17 stop.
     */
    public void addMenuItems(ContextMenu menu, int position, AudioItem item, AudioService player, boolean current) {
        CacheItem.CacheState cacheState = getItem(item.uri).state;
        // The download state is checked before isInCache, so a queued or downloading item offers
        // only cancel, even if it is also recorded in the cache.
        if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        } else if (!isInCache(item.uri)) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        } else {
            menu.add(14, position, 0, R.string.audio_context_menu_play_cached);
            menu.add(18, position, 0, R.string.audio_context_menu_reset_progress);
            menu.add(19, position, 0, R.string.audio_context_menu_delete_cached);
        }
        // isPaused picks both the group and the label, so a paused track gets resume in group 15
        // and a playing one gets pause in group 16.
        if (current && (player.isPlaying() || player.isPaused())) {
            menu.add(player.isPaused() ? 15 : 16, position, 0, player.isPaused() ? R.string.audio_context_menu_resume : R.string.audio_context_menu_pause);
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
    }
}
