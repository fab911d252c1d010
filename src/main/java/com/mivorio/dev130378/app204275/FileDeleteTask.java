/*
 * Deletes the given paths on a background thread, then hands the listener, when there is one, a
 * single flag on the main thread.
 */
package com.mivorio.dev130378.app204275;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether all were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteResultListener {
        void onResult(boolean ok);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean ok = true;
        for (String path : paths) {
            // Null paths are skipped and count as deleted; a path whose delete returns false,
            // including one already gone, makes the whole result false.
            if (path != null && !new File(path).delete()) {
                ok = false;
            }
        }
        return ok;
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        if (listener != null) {
            listener.onResult(ok);
        }
    }
}
