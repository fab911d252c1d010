package com.mivorio.dev130378.app204275;

import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The records of one cache file (audio_cache.dat), keyed by the track's remote URI. The service
 * uses it on the main thread while the loader, saver, updater and the screens' sync tasks use it
 * on worker threads, so every access to the records is synchronized on the map.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String fromUri, String path, boolean ok);
    }

    /**
     * Stands for "no map yet"; it is never registered or saved.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public DeleteListener deleteListener;
    public ServiceSession.StatusListener statusListener;
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Returns the record, or an empty one when the URI has none.
     */
    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = fromUri != null ? items.get(fromUri) : null;
        return item != null ? item : CacheItem.empty();
    }

    /**
     * True when the URI has a record, whatever its state.
     */
    public synchronized boolean isDownloaded(String fromUri) {
        return fromUri != null && items.containsKey(fromUri);
    }

    /**
     * True when the URI's record is flagged as a complete local file.
     */
    public synchronized boolean isInCache(String fromUri) {
        CacheItem item = fromUri != null ? items.get(fromUri) : null;
        return item != null && item.downloadFlag;
    }

    public synchronized CacheItem.CacheState getState(String fromUri) {
        CacheItem item = fromUri != null ? items.get(fromUri) : null;
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * Creates the record when needed. The status listener hears only real changes, and is called
     * outside the lock.
     */
    public void setState(String fromUri, CacheItem.CacheState state) {
        if (fromUri == null || fromUri.length() <= 0 || state == null) {
            return;
        }
        synchronized (this) {
            CacheItem item = obtain(fromUri);
            if (item.state == state) {
                return;
            }
            item.state = state;
        }
        ServiceSession.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(fromUri, state);
        }
    }

    public synchronized void setDownloaded(String fromUri, boolean downloaded) {
        if (fromUri != null && fromUri.length() > 0) {
            obtain(fromUri).downloadFlag = downloaded;
        }
    }

    public synchronized void setProgress(String fromUri, int progress) {
        if (fromUri != null && fromUri.length() > 0) {
            obtain(fromUri).progress = progress;
        }
    }

    public synchronized void setPath(String fromUri, String filePath) {
        if (fromUri != null && fromUri.length() > 0 && filePath != null) {
            CacheItem item = obtain(fromUri);
            item.filePath = filePath;
            item.fileName = new File(filePath).getName();
        }
    }

    /**
     * For a URI with a record, the path of its file. Otherwise the key is taken as a path: an
     * absolute one is returned as it is, a bare file name is placed in the cache folder.
     */
    public synchronized String getFilePath(String key) {
        if (key == null) {
            return "";
        }
        CacheItem item = items.get(key);
        if (item != null && item.filePath.length() > 0) {
            return item.filePath;
        }
        if (new File(key).isAbsolute()) {
            return key;
        }
        return new File(getDirectory(), key).getPath();
    }

    public String getDirectory() {
        File dir = CacheSettings.getCacheFolder();
        return dir != null ? dir.getPath() : "";
    }

    /**
     * A path in the cache folder for the URI: the URL's file name, prefixed with the URI's hash so
     * that two stations' "track.mp3" do not share a file.
     */
    public String createFilePath(String fromUri) {
        String name = URLUtil.guessFileName(fromUri, null, null);
        return new File(getDirectory(), Integer.toHexString(fromUri.hashCode()) + "_" + name).getPath();
    }

    /**
     * Copies the other map's records into this one, replacing records under the same URI.
     */
    public void copyFrom(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        List<CacheItem> copied;
        synchronized (other) {
            copied = new ArrayList<>(other.items.values());
        }
        synchronized (this) {
            for (CacheItem item : copied) {
                items.put(item.uri, item);
            }
        }
    }

    private CacheItem obtain(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem(fromUri);
            items.put(fromUri, item);
        }
        return item;
    }

    /**
     * Writes the records as JSON to a temporary file, then renames it over the file, so a failed
     * write leaves the last saved file in place.
     */
    public void save(File file) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        synchronized (this) {
            for (CacheItem item : items.values()) {
                JSONObject o = new JSONObject();
                o.put("uri", item.uri);
                o.put("state", item.state.name());
                o.put("fileName", item.fileName);
                o.put("filePath", item.filePath);
                o.put("downloadFlag", item.downloadFlag);
                o.put("progress", item.progress);
                array.put(o);
            }
        }
        File tmp = new File(file.getPath() + ".tmp");
        OutputStream out = new FileOutputStream(tmp);
        try {
            out.write(array.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
        if (!tmp.renameTo(file)) {
            tmp.delete();
            throw new IOException("Unable to write " + file.getPath());
        }
    }

    /**
     * Reads a file written by save. An unknown state name throws IllegalArgumentException.
     */
    public static AudioCacheMap load(File file) throws IOException, JSONException {
        byte[] bytes = new byte[(int) file.length()];
        InputStream in = new FileInputStream(file);
        try {
            int off = 0;
            while (off < bytes.length) {
                int n = in.read(bytes, off, bytes.length - off);
                if (n < 0) {
                    break;
                }
                off += n;
            }
        } finally {
            in.close();
        }
        JSONArray array = new JSONArray(new String(bytes, "UTF-8"));
        AudioCacheMap map = new AudioCacheMap(null);
        for (int i = 0; i < array.length(); ++i) {
            JSONObject o = array.getJSONObject(i);
            CacheItem item = new CacheItem(o.getString("uri"));
            item.state = CacheItem.CacheState.valueOf(o.getString("state"));
            item.fileName = o.optString("fileName", "");
            item.filePath = o.optString("filePath", "");
            item.downloadFlag = o.optBoolean("downloadFlag", false);
            item.progress = o.optInt("progress", 0);
            map.items.put(item.uri, item);
        }
        return map;
    }
}
