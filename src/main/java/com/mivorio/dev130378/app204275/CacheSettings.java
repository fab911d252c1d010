package com.mivorio.dev130378.app204275;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/**
 * When the audio cache may keep and fetch files. Static, so the screens' sync tasks and the cache
 * service can ask without a context; the application context is used.
 */
public final class CacheSettings {
    private CacheSettings() {
    }

    /**
     * The folder downloads are kept in: "audio" in the app's files folder. Null before the
     * application has started.
     */
    static File getCacheFolder() {
        Context context = MivorioApplication.getAppContext();
        return context != null ? new File(context.getFilesDir(), "audio") : null;
    }

    /**
     * Downloading and deleting are possible while there is a folder to keep the files in.
     */
    public static boolean isEnabled() {
        return isOfflineCacheEnabled();
    }

    /**
     * Downloaded files count as kept while their folder exists or can be made.
     */
    public static boolean isOfflineCacheEnabled() {
        File dir = getCacheFolder();
        return dir != null && (dir.isDirectory() || dir.mkdirs());
    }

    /**
     * Queued downloads are started again only while the device is online.
     */
    public static boolean isAutoDownloadEnabled() {
        Context context = MivorioApplication.getAppContext();
        ConnectivityManager cm = context != null ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
