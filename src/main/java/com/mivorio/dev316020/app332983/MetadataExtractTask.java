/*
 * Runs as an AsyncTask. doInBackground reads only the first descriptor with a
 * MediaMetadataRetriever and builds TrackMetadata from it. onPostExecute passes the result, which
 * may be null, to the callback on the UI thread. The task closes the descriptor itself, so a
 * caller must not use it afterwards.
 */
package com.mivorio.dev316020.app332983;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the tags of an asset (an audio file inside the app) and reports them as TrackMetadata;
 * null when the file cannot be read.
 */
final class MetadataExtractTask extends AsyncTask<AssetFileDescriptor, Void, TrackMetadata> implements TrackInfoTask {
    private final MetadataCallback callback;

    MetadataExtractTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit reading to this asset's bytes inside the file the
            // descriptor points into. A RuntimeException thrown here, for example on an unreadable
            // format, produces a null result.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return new TrackMetadata(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // The retriever is released on every path, whether the read succeeded or failed,
                // and only then is the descriptor closed.
                retriever.release();
            } catch (IOException e) {
                // nothing left to read
            }
            try {
                afd.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        callback.onTagInfoReady(metadata);
    }
}
