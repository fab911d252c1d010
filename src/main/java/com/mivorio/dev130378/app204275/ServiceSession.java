package com.mivorio.dev130378.app204275;

import android.app.PendingIntent;

/**
 * What a bound screen asks of the audio cache (AudioCacheService): the records of its tracks, and
 * downloading, cancelling and deleting their files.
 */
public interface ServiceSession {
    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.CacheState state);
    }

    CacheItem getItem(String fromUri);

    boolean isDownloaded(String fromUri);

    boolean isInCache(String fromUri);

    boolean download(String fromUri, boolean overwrite, boolean andPlay, PendingIntent autoplayIntent);

    boolean enqueueDownload(String fromUri);

    void cancelDownload(String fromUri);

    boolean deleteItem(String fromUri);

    void mergeAndDelete(String fromPath);

    void setDownloadFlag(String fromUri, boolean downloaded);

    void setItemState(String fromUri, CacheItem.CacheState state);
}
