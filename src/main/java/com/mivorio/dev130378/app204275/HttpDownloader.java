package com.mivorio.dev130378.app204275;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads one URL to a file with java.net.HttpURLConnection, reporting progress to a
 * ProgressListener that may cancel it.
 */
public class HttpDownloader {
    public interface ProgressListener {
        /**
         * Bytes between two progress reports.
         */
        int getChunkSize();

        /**
         * Called with the bytes read so far. Returning true cancels the download.
         */
        boolean reportProgress(long bytesRead);

        /**
         * Called once before reading, with the length the server gives, or -1 when it gives none.
         */
        void setTotalBytes(long totalBytes);
    }

    private HttpDownloader() {
    }

    /**
     * Opens and connects a GET request. acceptHeader and userAgent are sent when not null.
     */
    public static HttpURLConnection openConnection(String fromUri, String acceptHeader, String userAgent, int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        connection.setInstanceFollowRedirects(true);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        connection.connect();
        return connection;
    }

    /**
     * True when the response's content type (without parameters such as charset) is one of the
     * given types.
     */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> unacceptableMimeTypes) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        int p = contentType.indexOf(';');
        if (p >= 0) {
            contentType = contentType.substring(0, p);
        }
        contentType = contentType.trim();
        for (String type : unacceptableMimeTypes) {
            if (contentType.equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the response into toFile. The bytes go to toFile + ".part" first, which is renamed to
     * toFile only when the whole body has arrived; a cancelled download leaves no file. Throws
     * IOException for a status other than 2xx, a body shorter than the length the server gave,
     * or a write failure.
     */
    public static void download(HttpURLConnection connection, File toFile, ProgressListener listener) throws IOException {
        try {
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            long totalBytes = -1;
            String length = connection.getHeaderField("Content-Length");
            if (length != null) {
                try {
                    totalBytes = Long.parseLong(length.trim());
                } catch (NumberFormatException e) {
                    totalBytes = -1;
                }
            }
            if (listener != null) {
                listener.setTotalBytes(totalBytes);
            }
            File partFile = new File(toFile.getPath() + ".part");
            try {
                if (!readTo(connection, partFile, totalBytes, listener)) {
                    partFile.delete();
                    return;
                }
                if (toFile.exists() && !toFile.delete() || !partFile.renameTo(toFile)) {
                    throw new IOException("Unable to write " + toFile.getPath());
                }
            } catch (IOException e) {
                partFile.delete();
                throw e;
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Copies the body to partFile. Returns false when the listener cancelled.
     */
    private static boolean readTo(HttpURLConnection connection, File partFile, long totalBytes, ProgressListener listener) throws IOException {
        long bytesRead = 0;
        InputStream in = connection.getInputStream();
        try {
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[8192];
                long nextReport = listener != null ? listener.getChunkSize() : Long.MAX_VALUE;
                int n;
                while ((n = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, n);
                    bytesRead += n;
                    if (bytesRead >= nextReport) {
                        nextReport = bytesRead + listener.getChunkSize();
                        if (listener.reportProgress(bytesRead)) {
                            return false;
                        }
                    }
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        if (totalBytes >= 0 && bytesRead < totalBytes) {
            throw new IOException("Download ended after " + bytesRead + " of " + totalBytes + " bytes");
        }
        // The last report gives the whole length, and is the last chance to cancel.
        return listener == null || !listener.reportProgress(bytesRead);
    }
}
