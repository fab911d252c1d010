package com.mivorio.dev130378.app204275;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the AudioCacheMap registered under FILENAME to that file in the app's files folder, and
 * answers AudioCacheService with SAVED, CANCELLED (nothing registered under the name) or ERROR.
 * It is started as a foreground service, so it shows a notification while it runs.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.mivorio.dev130378.app204275.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of the cache's foreground workers, on AudioCacheService's "audio_cache"
     * channel.
     */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService: it must go to the foreground at once.
        startForeground(R.id.audio_cache_saver_notification, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String audioCacheFilename = intent != null ? intent.getStringExtra(EXTRA_FILENAME) : null;
        AudioCacheMap cache = AudioCacheService.findCache(audioCacheFilename);
        String action;
        if (cache == null) {
            action = "com.mivorio.dev130378.app204275.AudioCacheSaver.broadcast.CANCELLED";
        }
        else {
            try {
                cache.save(getFileStreamPath(audioCacheFilename));
                action = "com.mivorio.dev130378.app204275.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                action = "com.mivorio.dev130378.app204275.AudioCacheSaver.broadcast.ERROR";
            }
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, audioCacheFilename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
