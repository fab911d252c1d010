package com.mivorio.dev130378.app204275;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Collection;

/**
 * IntentService to download a single file.
 * 
 * Currently this is just a wrapper around the HttpDownloader class to send the appropriate
 * broadcast Intents.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.mivorio.dev130378.app204275.FileDownloader.action.CANCEL";
    private static final String ACTION_DOWNLOADING = "com.mivorio.dev130378.app204275.FileDownloader.broadcast.DOWNLOADING";
    private static final String ACTION_DOWNLOADED = "com.mivorio.dev130378.app204275.FileDownloader.broadcast.DOWNLOADED";
    private static final String ACTION_CANCELLED = "com.mivorio.dev130378.app204275.FileDownloader.broadcast.CANCELLED";
    private static final String ACTION_ERROR = "com.mivorio.dev130378.app204275.FileDownloader.broadcast.ERROR";
    private static final String ACTION_PROGRESS = "com.mivorio.dev130378.app204275.FileDownloader.broadcast.PROGRESS";
    private static final String EXTRA_FROM_URI = "com.mivorio.dev130378.app204275.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.mivorio.dev130378.app204275.extra.TO_PATH";
    private static final String EXTRA_TIMESTAMP = "com.mivorio.dev130378.app204275.extra.TIMESTAMP";
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev130378.app204275.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev130378.app204275.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.mivorio.dev130378.app204275.extra.OVERWRITE";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev130378.app204275.extra.ERROR_MESSAGE";
    private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev130378.app204275.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev130378.app204275.extra.TOTAL_BYTES";

    /**
     * Instance of LocalBroadcastManager.
     */
    LocalBroadcastManager broadcastManager;
    
    /**
     * Cancellation status set to true when the download is cancelled or this IntentService is destroyed.
     */
    private volatile boolean cancelled;
    
    /**
     * The foreign url being downloaded.
     */
    private volatile String fromUri;
    
    /**
     * The timestamp of the currently running instance. Used to ignore stale cancel intents.
     */
    private volatile long timestamp;
    
    /**
     * Keep a reference to an instance of ProgressReporter so we can cancel it from the
     * onDestroy() method. 
     */
    volatile ProgressReporter progressReporter;
    
    /**
     * Creates an FileDownloader.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Raising both flags before super.onDestroy makes the next progress callback return true,
        // so a running download is told to stop.
        this.cancelled = true;
        if (progressReporter != null) {
            progressReporter.cancelled = true;
        }
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                // Validate cancel Intent.
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A zero timestamp on either side skips the check. Otherwise a cancel only counts
                // if it was sent at or after the running download started, so with a running start
                // of 1000 a cancel stamped 900 is ignored as stale.
                final boolean validTimestamp = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                // A cancel with no URI stops whatever is running. An empty URI never matches
                // anything. Otherwise the URI must equal the one being downloaded.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && validTimestamp)) {
                    this.cancelled = true;
                    if (progressReporter != null) {
                        progressReporter.cancelled = true;
                    }
                    // The cancel broadcast is sent from onHandleIntent once the download loop
                    // notices the flag.
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        this.cancelled = false;
        // These are set before downloading starts so onStartCommand, which runs on another thread,
        // can match cancel intents against them. That is why the fields are volatile.
        this.fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        this.timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final Collection<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        } else {
            final File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // The cancel flag is checked first, so a cancelled run broadcasts only CANCELLED, even
            // when a file was returned.
            if (this.cancelled) {
                broadcastCancelled(fromUri, intent);
            } else if (file != null) {
                broadcastDownloaded(fromUri, file.getAbsolutePath(), intent);
            }
        }
    }

    /**
     * This method does the actual downloading of the file.
     * 
     * @param fromUri The remote url to read.
     * @param toPath The path of the local file to write.
     * @param acceptHeader Accept header or null
     * @param unacceptableMimeTypes Mime types not allowed to download.
     * @param overwrite Whether to overwritten an existing file.
     * @param original The original intent.
     * @return Downloaded file or null if failed.
     */
    private File downloadFile(
            final String fromUri,
            final String toPath,
            final String acceptHeader,
            final Collection<String> unacceptableMimeTypes,
            final boolean overwrite,
            final Intent original
    ) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        // Check if downloaded file already exists
        File toFile = new File(toPath);
        // When the target is a directory, the file name is guessed from the URL. That
        // IllegalArgumentException is not caught below and leaves this method.
        if (toFile.isDirectory()) {
            final String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            toFile = new File(toFile, filename);
        }
        // An existing file is returned untouched and is then broadcast as downloaded.
        if (!overwrite && toFile.exists()) {
            return toFile;
        }
        
        // Create wifi lock to potentially keep wifi powered on during downloading.
        final Context appContext = getApplicationContext();

        final WifiManager wm = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        final WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

        try {
            if (wifiLock != null) {
                // As we're using a WifiLock, make sure it's not reference counted.
                wifiLock.setReferenceCounted(false);
                try {
                    // Ask it to lock the wifi and keep us properly connected.
                    wifiLock.acquire();
                } catch (final UnsupportedOperationException ex) {
                    ex.printStackTrace();
                }
            }
            
            // Broadcast that downloading has started.
            String toPathStr = toFile.getAbsolutePath();
            Intent intent = new Intent();
            intent.setAction(ACTION_DOWNLOADING);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (original != null) {
                // The original extras are copied first, so the FROM_URI and TO_PATH put afterwards
                // replace any values under the same keys.
                intent.putExtras(original.getExtras());
            }
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra(EXTRA_TO_PATH, toPathStr);
            broadcastManager.sendBroadcast(intent);

            // Start downloading file.
            progressReporter = new ProgressReporter(fromUri, new Intent(original));
            if (this.cancelled) {
                progressReporter.cancelled = true;
            }
            if (fromUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            final HttpURLConnection connection = HttpDownloader.openConnection(fromUri, acceptHeader, null, 30000, 60000);
            if (connection != null) {
                if (unacceptableMimeTypes != null
                        && HttpDownloader.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                    // FileNotFoundException is an IOException, so this is caught below and
                    // broadcast as an error.
                    connection.disconnect();
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                HttpDownloader.download(connection, toFile, progressReporter);
            }
            
        } catch (final IOException ex) {
            ex.printStackTrace();
            broadcastError(fromUri, ex.getMessage(), original);
            return null;
        } finally {
            // The lock may not be held if acquire threw, so it is only released when isHeld
            // reports it.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return toFile;
    }

    /**
     * Broadcast cancelled.
     */
    private void broadcastCancelled(final String fromUri, final Intent original) {
        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (original != null) {
            intent.putExtras(original.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast downloaded.
     */
    private void broadcastDownloaded(final String fromUri, final String toPath, final Intent original) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (original != null) {
            intent.putExtras(original.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast error.
     */
    private void broadcastError(final String fromUri, final String message, final Intent original) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (original != null) {
            intent.putExtras(original.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Class to receive callbacks from HttpDownloader and broadcast progress.
     */
    private final class ProgressReporter implements HttpDownloader.ProgressListener {
        
        /**
         * fromUri being downloaded.
         */
        private String fromUri;

        /**
         * Total number of bytes downloading, set from setTotalBytes().
         */
        private long totalBytes = 0;
        
        /**
         * Set to true to cancel the progress reporting.
         */
        volatile boolean cancelled;
        
        /**
         * The original intent that started the FileDownloader running.
         */
        private Intent originalIntent;
        
        /**
         * Creates a ProgressReporter with the given params.
         * @param fromUri The fromUri being downloaded.
         * @param originalIntent Original intent so who/where/when extras can be forwarded.
         */
        ProgressReporter(final String fromUri, final Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public int getChunkSize() {
            // Use 5% of total bytes or a minimum of 2MB
            return Math.max((int) (totalBytes * .05), 2097152);
        }

        @Override
        public boolean reportProgress(final long bytesRead) {
            if (!cancelled) {
                broadcastProgress(this.fromUri, bytesRead, this.totalBytes, this.originalIntent);
            }
            // The cancel flag is handed back to HttpDownloader on every call. No progress is
            // broadcast once it is set.
            return cancelled;
        }

        @Override
        public void setTotalBytes(final long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    /**
     * Broadcast download progress.
     */
    private void broadcastProgress(final String fromUri, final long progressBytes, final long totalBytes, final Intent original) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (original != null) {
            intent.putExtras(original.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(intent);
    }
}
