/*
 * Deletes the file at the first path given to execute on AsyncTask's background thread, then
 * passes File.delete's result to the callback from onPostExecute on the main thread.
 */
package com.mivorio.dev442089.app485343;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one cached file off the main thread and reports the result on the main thread.
 */
public class CacheFileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    public CacheFileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only paths[0] is used; delete gives false when nothing was removed, such as for a
        // missing file.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onResult(success);
    }
}
