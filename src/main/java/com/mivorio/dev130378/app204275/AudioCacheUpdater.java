package com.mivorio.dev130378.app204275;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download (KEY = the URI, PATH = the file) in a cache file
 * other than the service's current one, and saves that file. The map registered under the name is
 * used, else the file is read (or a new map begun). The answer, SAVED, CANCELLED (missing extras)
 * or ERROR, carries all the request's extras, so autoplay reaches the service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev130378.app204275.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.mivorio.dev130378.app204275.extra.KEY";
    private static final String EXTRA_PATH = "com.mivorio.dev130378.app204275.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService: it must go to the foreground at once.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.mivorio.dev130378.app204275.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String audioCacheFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String fromUri = intent.getStringExtra(EXTRA_KEY);
        String toPath = intent.getStringExtra(EXTRA_PATH);
        String action;
        if (audioCacheFilename == null || audioCacheFilename.length() <= 0 || fromUri == null || fromUri.length() <= 0 || toPath == null || toPath.length() <= 0) {
            action = "com.mivorio.dev130378.app204275.AudioCacheUpdater.broadcast.CANCELLED";
        }
        else {
            try {
                File file = getFileStreamPath(audioCacheFilename);
                AudioCacheMap cache = AudioCacheService.findCache(audioCacheFilename);
                if (cache == null) {
                    cache = file.exists() ? AudioCacheMap.load(file) : new AudioCacheMap(null);
                    AudioCacheService.putCache(audioCacheFilename, cache);
                }
                cache.setPath(fromUri, toPath);
                cache.setDownloaded(fromUri, true);
                cache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                cache.save(file);
                action = "com.mivorio.dev130378.app204275.AudioCacheUpdater.broadcast.SAVED";
            } catch (IOException | JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                action = "com.mivorio.dev130378.app204275.AudioCacheUpdater.broadcast.ERROR";
            }
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent.getExtras() != null) {
            broadcast.putExtras(intent.getExtras());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
