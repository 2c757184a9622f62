/*
 * Collects settings through chained setters and raw entries through addTracks, then build() turns
 * them into a Playlist in one pass: preset tracks first, then each entry either as one item or as
 * the streams that expand() fetches. The state field moves from PENDING to RUNNING to FINISHED, or
 * to FAILED on a fetch error. Whenever build() sees CANCELLED it returns null instead of a
 * playlist. Entries are only stored when added, so nothing is fetched until build() runs.
 */
package com.mivorio.dev316020.app332983;

import android.content.Context;
import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a Playlist from the four parallel track arrays (files, titles, descriptions, types).
 * build() expands each playlist entry (a .pls or .m3u URL) into one stream item per entry it
 * lists; that is network work, done on the playlist manager's worker thread. cancel() may come
 * from another thread: build() then stops between entries and returns null, as it does when an
 * entry cannot be fetched.
 */
class PlaylistBuilder {
    /**
     * Used for both connecting and reading in expand(), so a silent server ends the build with an
     * IOException after at most 15 seconds per wait.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    private String id;
    private String owner;
    private String title;
    private String description;
    private ExpandMode expandMode;
    private PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * -1 means no start index was asked for; build() applies the value only if the built playlist
     * accepts it as a valid index.
     */
    private int currentIndex = -1;
    private final List<AudioItem> tracks = new ArrayList<AudioItem>();
    /**
     * Each element holds file, title, description and type, in that order, because build() reads
     * them by index 0 to 3.
     */
    private final List<String[]> entries = new ArrayList<String[]>();

    /**
     * Volatile, so a cancel() on one thread is seen by build() and expand() looping on another.
     */
    volatile TaskState state = TaskState.PENDING;

    /** For a screen: the owner defaults to the screen's class. */
    PlaylistBuilder(Context context) {
        // The id stays null until setName supplies one.
        this(null, context.getClass().getName());
    }

    PlaylistBuilder(String id, String activityClassName) {
        this.id = id;
        this.owner = activityClassName;
    }

    String getId() {
        return id;
    }

    PlaylistBuilder setName(String id) {
        this.id = id;
        return this;
    }

    PlaylistBuilder setOwner(String activityClassName) {
        this.owner = activityClassName;
        return this;
    }

    PlaylistBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    PlaylistBuilder setDescription(String description) {
        this.description = description;
        return this;
    }

    PlaylistBuilder setExpandMode(ExpandMode mode) {
        this.expandMode = mode;
        return this;
    }

    PlaylistBuilder setPlaybackOrder(PlaybackOrder order) {
        this.playbackOrder = order;
        return this;
    }

    PlaylistBuilder setRepeatMode(RepeatMode mode) {
        this.repeatMode = mode;
        return this;
    }

    /** The index to start at, if the built playlist has it; else its first track. */
    PlaylistBuilder setCurrentIndex(int index) {
        this.currentIndex = index;
        return this;
    }

    /** Tracks that come before the array entries. */
    PlaylistBuilder setTracks(List<AudioItem> items) {
        // Adds to any tracks set before instead of replacing them; the elements are copied, so the
        // caller's list itself is not kept.
        tracks.addAll(items);
        return this;
    }

    /** Adds the entries of the four string arrays named by their resource ids. */
    PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
        Resources resources = context.getResources();
        return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
    }

    /** Adds entry i of the four parallel arrays as one track (or, for a playlist entry, its streams). */
    PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
        // The loop runs over files only, so titles, descriptions and types need at least as many
        // elements, or an ArrayIndexOutOfBoundsException is thrown.
        for (int i = 0; i < files.length; i++)
            entries.add(new String[] { files[i], titles[i], descriptions[i], types[i] });
        return this;
    }

    void cancel() {
        state = TaskState.CANCELLED;
    }

    boolean isCancelled() {
        return state == TaskState.CANCELLED;
    }

    boolean isPending() {
        return state == TaskState.PENDING;
    }

    boolean isRunning() {
        return state == TaskState.RUNNING;
    }

    Playlist build() {
        // Only PENDING moves to RUNNING; a builder that is already CANCELLED stays so and is
        // caught by the checks below.
        if (state == TaskState.PENDING)
            state = TaskState.RUNNING;

        // Starts from a copy of the preset tracks, so tracks itself is left unchanged by the
        // build.
        List<AudioItem> items = new ArrayList<AudioItem>(tracks);
        try {
            for (String[] entry : entries) {
                if (isCancelled())
                    return null;

                TrackType type = TrackType.parse(entry[3]);
                // An expandable entry may add zero, one or many stream items; for example, a .pls
                // listing File1 and File2 adds two items at this point.
                if (type.isExpandable())
                    items.addAll(expand(entry[0], entry[1], entry[2]));
                else
                    items.add(new AudioItem(entry[0], entry[1], entry[2], type));
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A cancel during the fetch takes precedence over the failure, so callers can tell a
            // cancelled build from a failed one.
            if (!isCancelled())
                state = TaskState.FAILED;
            return null;
        }
        // Checked again because expand() stops reading once cancelled and returns the streams it
        // had so far, which must not end up in a playlist.
        if (isCancelled())
            return null;

        Playlist playlist = new Playlist(id, owner, items);
        playlist.title = title;
        playlist.description = description;
        playlist.expandMode = expandMode;
        playlist.setPlaybackOrder(playbackOrder);
        playlist.setRepeatMode(repeatMode);
        // Example: a currentIndex of 5 on a three-track playlist is ignored, and the playlist
        // keeps its default start.
        if (playlist.isValidIndex(currentIndex))
            playlist.setCurrentIndex(currentIndex);
        state = TaskState.FINISHED;
        return playlist;
    }

    /**
     * Fetches a .pls ("[playlist]", FileN=/TitleN= lines) or an .m3u (URL lines, each maybe after
     * an "#EXTINF:seconds,title" line) and makes one stream item per URL it lists, titled as
     * listed there or else with the entry's own title.
     */
    private List<AudioItem> expand(String url, String title, String description) throws IOException {
        List<AudioItem> streams = new ArrayList<AudioItem>();
        List<String> entryNumbers = new ArrayList<String>();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        try {
            // Any non-200 status, for example 404, becomes an IOException, and build() then fails.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);

            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String extinfTitle = null;
            String line;
            // Cancellation is checked once per line, but a read that blocks still waits up to the
            // read timeout.
            while ((line = reader.readLine()) != null && !isCancelled()) {
                line = line.trim();
                // Taken once before the branches: File and Title lines need an '=' after at least
                // one character, and an m3u URL line with '=' in it is still accepted through its
                // "://".
                int equals = line.indexOf('=');
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    // Example: "#EXTINF:123,Morning Show" gives "Morning Show"; a line without a
                    // comma gives no title.
                    extinfTitle = comma < 0 ? null : line.substring(comma + 1).trim();
                } else if (line.length() == 0 || line.startsWith("#") || line.startsWith("[")) {
                    // blank lines, other comments and the .pls section header
                } else if (equals > 0 && line.regionMatches(true, 0, "File", 0, 4)) {
                    // Example: a line "File2=" followed by a URL adds a stream at that URL under
                    // the entry's title and records "2" as its number.
                    streams.add(new AudioItem(line.substring(equals + 1).trim(), title, description, TrackType.STREAM));
                    // entryNumbers has one element per stream at the same index, so a TitleN line
                    // can find the stream that FileN added.
                    entryNumbers.add(line.substring(4, equals));
                } else if (equals > 0 && line.regionMatches(true, 0, "Title", 0, 5)) {
                    // Example: "Title2=Jazz" looks up number "2"; a Title line with no matching
                    // File line before it matches nothing and is dropped.
                    int n = entryNumbers.indexOf(line.substring(5, equals));
                    if (n >= 0)
                        streams.set(n, new AudioItem(streams.get(n).getUri(), line.substring(equals + 1).trim(), description, TrackType.STREAM));
                } else if (equals < 0 || line.contains("://")) {
                    // A line with no '=' or with "://" is taken as an m3u URL; it uses the pending
                    // #EXTINF title, which is then cleared so it applies to this one URL only.
                    streams.add(new AudioItem(line, extinfTitle == null ? title : extinfTitle, description, TrackType.STREAM));
                    // null keeps the two lists aligned and is never equal to the number string
                    // that a Title line looks up.
                    entryNumbers.add(null);
                    extinfTitle = null;
                }
            }
            reader.close();
        } finally {
            // Runs on success and on failure, including the non-200 case.
            connection.disconnect();
        }
        return streams;
    }
}
