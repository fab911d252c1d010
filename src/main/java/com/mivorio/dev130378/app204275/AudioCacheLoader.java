/*
 * Handles each load request on the IntentService's worker thread, one at a time. It resolves
 * FILENAME in the app's files folder, parses it with AudioCacheMap.load and registers the map
 * before it broadcasts. Because of that order, a receiver of LOADED can call findCache at once.
 * The reply echoes the name and the MERGE_AND_DELETE flag, so the receiver can match it to its
 * request.
 */
package com.mivorio.dev130378.app204275;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files folder, registers the map under that name
 * (AudioCacheService.putCache) and answers LOADED, FILE_NOT_FOUND or ERROR. MERGE_AND_DELETE is
 * passed back so the service knows a mergeAndDelete load from its own.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * The same key names the file in both the request and the reply.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev130378.app204275.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev130378.app204275.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String audioCacheFilename = intent.getStringExtra(EXTRA_FILENAME);
        String action;
        // A null or empty name answers ERROR without touching the disk, and the reply then carries
        // that null or empty name.
        if (audioCacheFilename == null || audioCacheFilename.length() <= 0) {
            action = "com.mivorio.dev130378.app204275.AudioCacheLoader.broadcast.ERROR";
        }
        else {
            File file = getFileStreamPath(audioCacheFilename);
            if (!file.exists()) {
                action = "com.mivorio.dev130378.app204275.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
            }
            else {
                try {
                    // putCache runs only after load returns. A parse failure therefore leaves any
                    // map already registered under the name in place. IllegalArgumentException
                    // covers an unknown state name.
                    AudioCacheService.putCache(audioCacheFilename, AudioCacheMap.load(file));
                    action = "com.mivorio.dev130378.app204275.AudioCacheLoader.broadcast.LOADED";
                } catch (IOException | JSONException | IllegalArgumentException e) {
                    e.printStackTrace();
                    action = "com.mivorio.dev130378.app204275.AudioCacheLoader.broadcast.ERROR";
                }
            }
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, audioCacheFilename);
        // A request without the flag is answered with false.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
