/*
 * Deletes the given paths on a background thread and hands one combined result to its callback on
 * the main thread.
 */
package com.fennorex.christophermartin.music;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread, then tells its DeleteCallback whether they are gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleted(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleter(final DeleteCallback callback) {
        super();
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        boolean deleted = true;
        for (final String path : paths) {
            final File file = new File(path);
            // A path that was already missing counts as deleted. A single failure makes the whole
            // result false, and an empty list of paths gives true.
            deleted &= file.delete() || !file.exists();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(final Boolean deleted) {
        callback.onDeleted(deleted);
    }
}
