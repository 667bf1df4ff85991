/*
 * AsyncTask that deletes in doInBackground and hands one combined Boolean to the listener in
 * onPostExecute.
 */
package com.ixlerel.dev7295.app665274;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread; the listener hears whether every file is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteListener {
        void onResult(boolean success);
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
            // A file that is already gone counts as deleted; &= always evaluates the delete and
            // keeps any false, so one failure makes the whole result false while the remaining
            // paths are still tried.
            success &= !file.exists() || file.delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        listener.onResult(success);
    }
}
