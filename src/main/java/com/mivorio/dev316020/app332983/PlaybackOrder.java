/*
 * Playlist starts in SEQUENTIAL; SHUFFLE makes moveToNext pick a random other track.
 */
package com.mivorio.dev316020.app332983;

/** The order in which a playlist's tracks follow each other. */
enum PlaybackOrder {
    SEQUENTIAL,
    SHUFFLE
}
