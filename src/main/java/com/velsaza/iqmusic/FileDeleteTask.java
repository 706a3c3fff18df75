/*
 * Deletes the given paths on the AsyncTask background thread and reports one combined result to
 * the listener on the main thread. AudioCacheMap uses it to remove the files of evicted items.
 */
package com.velsaza.iqmusic;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and answers on it whether all of them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteListener {
        void onDeleted(boolean success);
    }

    private final FileDeleteListener listener;

    public FileDeleteTask(FileDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A file that delete cannot remove but that no longer exists still counts as removed,
            // so a path that is already missing counts as success.
            if (!file.delete() && file.exists()) {
                success = false;
            }
        }

        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // A null listener is allowed, and the result is then dropped.
        if (listener != null) {
            listener.onDeleted(success);
        }
    }
}
