package com.mivorio.dev316020.app332983;

/**
 * Receives the result of a song-info lookup on the UI thread.
 */
interface SongInfoCallback {
    /**
     * @param info the song found, or SongInfo.empty() when none was
     */
    void onSongInfo(SongInfo info);
}
