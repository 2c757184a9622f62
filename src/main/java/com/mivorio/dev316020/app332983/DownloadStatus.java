/*
 * Status constants shared by cache entries; CacheItem parcels them by name, so renaming a constant
 * breaks reading entries saved under the old name.
 */
package com.mivorio.dev316020.app332983;

/**
 * The state of a cache entry. NONE: no entry; READY: idle; QUEUED .. ERROR: the download;
 * PLAYING .. STOPPED: the playback state the sync tasks copy from AudioService.
 */
public enum DownloadStatus {
    NONE,
    READY,
    QUEUED,
    DOWNLOADING,
    DOWNLOADED,
    CANCELLED,
    ERROR,
    PLAYING,
    STREAMING,
    PAUSED,
    STOPPED
}
