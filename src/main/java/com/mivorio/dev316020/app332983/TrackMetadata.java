/*
 * Reads a file's artist, album and year tags once, in the constructor, and keeps them as strings
 * that are never null. The retriever's data source must be set before construction, since the tags
 * are read only then.
 */
package com.mivorio.dev316020.app332983;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file: artist, album and year; "" for a tag the file does not carry.
 */
final class TrackMetadata {
    private final String artist, album, year;

    /** Reads the tags of the retriever's data source. */
    TrackMetadata(MediaMetadataRetriever retriever) {
        artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    /**
     * extractMetadata gives null for a missing tag; that becomes the empty string, so the getters
     * never return null.
     */
    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }

    String getArtist() {
        return artist;
    }

    String getAlbum() {
        return album;
    }

    String getYear() {
        return year;
    }
}
