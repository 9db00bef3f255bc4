/*
 * Runs the deletions on AsyncTask's background thread and hands one pass or fail result for the
 * whole batch to the callback on the main thread.
 */
package com.valtavio.BibleNIVStudyFree;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files named by its parameters off the main thread and reports on the main thread
 * whether they are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteCallback {
        void onDeleteResult(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A failed delete still counts as success if the file is gone, so missing paths do not
            // fail the batch; the loop goes on after a failure.
            if (!file.delete() && file.exists())
                success = false;
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Runs on the main thread; the callback must not be null.
        callback.onDeleteResult(success);
    }
}
