/*
 * Lists the two playback sources that preference can hold: played over the network or from a
 * download.
 */
package com.mivorio.dev316020.app332983;

/**
 * Where the user prefers tracks to play from (the preference "playback_source").
 */
enum SourceType {
    STREAM,
    DOWNLOAD
}
