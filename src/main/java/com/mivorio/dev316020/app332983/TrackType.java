/*
 * Track kinds, with a parser for the lower-case array names and two checks that pick out live
 * streams and playlists.
 */
package com.mivorio.dev316020.app332983;

import java.util.Locale;

/**
 * What a track is, named in the screens' track_types arrays (lower case there): a bundled asset,
 * a remote file that may be cached, a live stream, or a .pls/.m3u playlist of streams.
 */
enum TrackType {
    ASSET,
    DOWNLOAD,
    STREAM,
    PLAYLIST;

    /** Parses an array entry such as "stream". */
    static TrackType parse(String name) {
        // Trims and upper-cases in Locale.US, so " Stream " gives STREAM; an unknown name throws
        // IllegalArgumentException and null throws NullPointerException.
        return valueOf(name.trim().toUpperCase(Locale.US));
    }

    /** A live stream: no download, no ringtone, track info from the station's status page. */
    boolean isLiveStream() {
        return this == STREAM;
    }

    /** Only a playlist entry is expanded (fetched by the manager's builder) into stream items. */
    boolean isExpandable() {
        return this == PLAYLIST;
    }
}
