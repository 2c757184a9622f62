/*
 * Loads tag metadata for one remote URL off the main thread. It then hands the result to a
 * MetadataCallback on the main thread, and that result is null on failure.
 */
package com.mivorio.dev316020.app332983;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file (by its URL) and reports them as TrackMetadata; null when
 * the file cannot be read.
 */
final class RemoteInfoTask extends AsyncTask<String, Void, TrackMetadata> implements TrackInfoTask {
    private final MetadataCallback callback;

    RemoteInfoTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only params[0] is read, and the empty header map adds no request headers.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return new TrackMetadata(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Runs on both paths, so the retriever is freed whether the read succeeded or
                // threw.
                retriever.release();
            } catch (IOException e) {
                // nothing left to read
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        callback.onTagInfoReady(metadata);
    }
}
