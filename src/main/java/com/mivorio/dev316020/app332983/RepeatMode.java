/*
 * Set on playlists through setRepeatMode; the playlist manager receiver always applies OFF.
 */
package com.mivorio.dev316020.app332983;

/** What follows the end of a track: the next one, the same one again, or the first after the last. */
enum RepeatMode {
    OFF,
    ONE_TRACK,
    ALL_TRACKS
}
