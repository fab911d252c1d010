package com.mivorio.dev130378.app204275;

/**
 * One record of the audio cache: the remote URI, the state shown in the track list, the local file
 * it was downloaded to, whether that file is complete, and the playback progress kept for it.
 */
public class CacheItem {
    public enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        STREAMING,
        PLAYING,
        PAUSED,
        STOPPED,
        CANCELLED,
        ERROR
    }

    public final String uri;
    public CacheState state = CacheState.NONE;
    /**
     * Name of the local file inside the cache folder, and its full path.
     */
    public String fileName = "";
    public String filePath = "";
    /**
     * True once the file at filePath holds the whole download.
     */
    public boolean downloadFlag;
    public int progress;

    public CacheItem(String uri) {
        this.uri = uri != null ? uri : "";
    }

    /**
     * A new record with no URI, for lookups that find nothing.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
