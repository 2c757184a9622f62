/*
 * Immutable holder of one title. empty() always returns the same shared EMPTY instance instead of
 * building a new object.
 */
package com.mivorio.dev316020.app332983;

/**
 * A song title that a song-info lookup found for the stream being played.
 */
final class SongInfo {
    /** The one "nothing found" result; callers compare with it by identity. */
    private static final SongInfo EMPTY = new SongInfo("");

    private final String title;

    SongInfo(String title) {
        this.title = title;
    }

    static SongInfo empty() {
        return EMPTY;
    }

    String getTitle() {
        return title;
    }
}
