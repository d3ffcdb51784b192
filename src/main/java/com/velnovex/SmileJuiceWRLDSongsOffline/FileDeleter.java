/*
 * A single-use AsyncTask. doInBackground deletes only paths[0] off the main thread. onPostExecute
 * passes File.delete's result, false when the file was not removed, to the listener on the main
 * thread.
 */
package com.velnovex.SmileJuiceWRLDSongsOffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports the result on it.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface Listener {
        void onDeleted(boolean deleted);
    }

    private final Listener listener;

    public FileDeleter(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        listener.onDeleted(deleted);
    }
}
