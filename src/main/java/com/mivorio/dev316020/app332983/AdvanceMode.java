/*
 * AudioService passes MANUAL to Playlist.moveToNext for the next command and AUTOMATIC when a
 * track completes.
 */
package com.mivorio.dev316020.app332983;

/** Who moves to the next track: the user (MANUAL) or the end of the track (AUTOMATIC). */
enum AdvanceMode {
    MANUAL,
    AUTOMATIC
}
