/*
 * Callback for cache-entry status changes, keyed by the entry's URI string.
 */
package com.mivorio.dev316020.app332983;

/**
 * Told of every status change of a cache entry; may be called off the main thread.
 */
public interface CacheListener {
    void onStatusChanged(String uri, DownloadStatus newStatus);
}
