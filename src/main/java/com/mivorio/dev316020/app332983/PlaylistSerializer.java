/*
 * write() turns a Playlist into one JSON object (id, save time, owner class, title, description,
 * expand mode, current index and a tracks array) and stores it under the given file name; read()
 * and getPlaylist() reverse this. All three set RUNNING and then end in FINISHED or FAILED through
 * finish(), which leaves a CANCELLED state in place. The no-argument constructor serves reading
 * and the Playlist one serves writing, because write() needs playlist and getPlaylist() needs the
 * json that read() left.
 */
package com.mivorio.dev316020.app332983;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes a playlist as a JSON file in the app's private files. Reading has two phases:
 * read() gives the id and the save time, so the manager can reject a stale file, and getPlaylist()
 * then builds the playlist. Repeat mode and playback order are not stored. state may be set to
 * CANCELLED from another thread; getPlaylist() then stops between tracks.
 */
class PlaylistSerializer {
    private Playlist playlist;
    /**
     * Set by read() and used by getPlaylist(); it stays null until read() has parsed a file, so
     * getPlaylist() must follow a read() that did not fail.
     */
    private JSONObject json;

    /**
     * Known from the constructor when writing, and from the file after read().
     */
    String id;
    /** When the file was written, in milliseconds since the epoch. */
    long timestamp;
    volatile TaskState state = TaskState.PENDING;

    PlaylistSerializer() {
    }

    PlaylistSerializer(Playlist playlist) {
        this.playlist = playlist;
        this.id = playlist.getId();
    }

    boolean isCancelled() {
        return state == TaskState.CANCELLED;
    }

    boolean isFailed() {
        return state == TaskState.FAILED;
    }

    boolean isPending() {
        return state == TaskState.PENDING;
    }

    boolean isRunning() {
        return state == TaskState.RUNNING;
    }

    private void finish(TaskState end) {
        // A cancel that arrives while work runs is kept rather than overwritten by FINISHED or
        // FAILED.
        if (state != TaskState.CANCELLED)
            state = end;
    }

    /** Phase 1. A missing file throws FileNotFoundException; a file that is no playlist sets FAILED. */
    void read(Context context, String filename) throws IOException {
        // Set directly rather than through finish(), so a reader used again after a cancel starts
        // as RUNNING once more.
        state = TaskState.RUNNING;
        InputStream in = context.openFileInput(filename);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // Reads the whole file into memory in 8 KB chunks before parsing; read() returns -1 at
            // the end, which ends the loop.
            while ((n = in.read(buffer)) > 0)
                bytes.write(buffer, 0, n);

            json = new JSONObject(bytes.toString("UTF-8"));
            id = json.getString("id");
            timestamp = json.getLong("timestamp");
        } catch (JSONException e) {
            e.printStackTrace();
            // Unlike in getPlaylist(), a parse error is not rethrown here; after read() returns,
            // the caller must check isFailed().
            finish(TaskState.FAILED);
        } finally {
            in.close();
        }
    }

    /** Phase 2: the playlist that read() found. */
    Playlist getPlaylist(Context context) throws IOException {
        try {
            JSONArray tracks = json.getJSONArray("tracks");
            List<AudioItem> items = new ArrayList<AudioItem>();
            // A cancel stops the loop early, yet the partial list still becomes a playlist below;
            // finish() then keeps CANCELLED so the caller can tell.
            for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                // A missing uri, title or description gives null, while a missing type throws a
                // JSONException and an unknown type name makes valueOf throw an
                // IllegalArgumentException.
                items.add(new AudioItem(track.optString("uri", null), track.optString("title", null),
                        track.optString("description", null), TrackType.valueOf(track.getString("type"))));
            }

            Playlist result = new Playlist(id, json.optString("activityClassName", null), items);
            result.title = json.optString("title", null);
            result.description = json.optString("description", null);
            // write() passes null when there is no mode, and org.json's put() with null leaves the
            // key out, so has() is false here and the mode reads back as null.
            result.expandMode = json.has("expandMode") ? ExpandMode.valueOf(json.getString("expandMode")) : null;
            // currentIndex is required; a file without it fails with an IOException.
            result.setCurrentIndex(json.getInt("currentIndex"));
            finish(TaskState.FINISHED);
            return result;
        } catch (JSONException e) {
            finish(TaskState.FAILED);
            throw new IOException(e);
        }
    }

    void write(Context context, String filename) throws IOException {
        state = TaskState.RUNNING;
        try {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.getTracks()) {
                tracks.put(new JSONObject()
                        .put("uri", item.getUri())
                        .put("title", item.getTitle())
                        .put("description", item.getDescription())
                        .put("type", item.getTrackType().name()));
            }
            // Stored in the file and also kept in timestamp, so the caller knows the save time of
            // the file just written.
            timestamp = System.currentTimeMillis();
            JSONObject json = new JSONObject()
                    .put("id", playlist.getId())
                    .put("timestamp", timestamp)
                    .put("activityClassName", playlist.getActivityClassName())
                    .put("title", playlist.getTitle())
                    .put("description", playlist.getDescription())
                    .put("expandMode", playlist.expandMode == null ? null : playlist.expandMode.name())
                    .put("currentIndex", playlist.getCurrentIndex())
                    .put("tracks", tracks);

            // The file goes to the app's private files directory; without MODE_APPEND its old
            // bytes are replaced, not added to.
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(json.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            finish(TaskState.FINISHED);
        } catch (JSONException e) {
            finish(TaskState.FAILED);
            throw new IOException(e);
        }
    }
}
