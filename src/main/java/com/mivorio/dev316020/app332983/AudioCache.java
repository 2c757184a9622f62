/*
 * Per-track cache state, all keyed by the track URI string: saved progress, download status, file
 * path and availability, plus the folder and file name a download uses.
 */
package com.mivorio.dev316020.app332983;

/**
 * The cache map's operations, keyed by the track URI.
 */
public interface AudioCache {
    CacheItem getItem(String uri);

    /** The folder downloads go into. */
    String getCacheDirPath();

    void setListener(CacheListener toCall);

    /** Stores the saved playback position of the track. */
    void setProgress(String uri, int progress);

    void setProgressAndStatus(String uri, int progress, DownloadStatus status);

    void setStatus(String uri, DownloadStatus newStatus);

    void setPath(String uri, String path);

    void setAvailable(String uri, boolean available);

    boolean contains(String uri);

    boolean hasFile(String uri);

    DownloadStatus getStatus(String uri);

    String getPath(String uri);

    String getFileName(String uri);

    /**
     * Gives the full target path for a URI; in AudioCacheMap this does not store anything in the
     * entry.
     */
    String createPath(String uri);
}
