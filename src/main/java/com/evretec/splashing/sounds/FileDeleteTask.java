/*
 * Deletes the file at the first path off the main thread and hands the outcome to an optional
 * callback on the main thread.
 */
package com.evretec.splashing.sounds;

import android.os.AsyncTask;

import java.io.File;

/** Deletes one file in the background and reports whether it is gone. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        // Success also when the file was already absent; false only when it still exists, such as
        // a directory that is not empty.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            callback.onResult(success);
        }
    }
}
