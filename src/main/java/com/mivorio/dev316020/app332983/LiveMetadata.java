/*
 * An immutable holder of one status reading. Every field is final and set once in the constructor,
 * so the single shared EMPTY instance can stand for every failed read.
 */
package com.mivorio.dev316020.app332983;

/**
 * A live station's status as its SHOUTcast v1 status page (7.html) tells it: listeners, peak,
 * maximum, bitrate, online status and the song title.
 */
final class LiveMetadata {
    /** The one "no data" result; callers compare with it by identity. */
    private static final LiveMetadata EMPTY = new LiveMetadata(0, 0, 0, 0, 0, 0, "");

    private final int currentListeners, onlineStatus, peakListeners, maxListeners, uniqueListeners, bitrate;
    private final String songTitle;

    /**
     * The argument order is current listeners, online status, peak, maximum, unique listeners,
     * bitrate and title. This differs from the order the class comment lists them in, so callers
     * must follow this order.
     */
    LiveMetadata(int currentListeners, int onlineStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.onlineStatus = onlineStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * EMPTY's online status is 0, so a caller that only checks getOnlineStatus treats a failed
     * read as an offline station.
     */
    static LiveMetadata empty() {
        return EMPTY;
    }

    int getCurrentListeners() {
        return currentListeners;
    }

    /** 0 when the station is offline; any other value means online. */
    int getOnlineStatus() {
        return onlineStatus;
    }

    int getPeakListeners() {
        return peakListeners;
    }

    int getMaxListeners() {
        return maxListeners;
    }

    int getUniqueListeners() {
        return uniqueListeners;
    }

    int getBitrate() {
        return bitrate;
    }

    /** Never null; "" when the station names no song. */
    String getSongTitle() {
        return songTitle;
    }
}
