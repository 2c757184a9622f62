/*
 * Sends each cache status change out twice: first as the service's broadcast, then to whatever
 * listener the service holds at that moment.
 */
package com.mivorio.dev316020.app332983;

/**
 * Broadcasts the cache map's status changes for the service and hands them to the service's own
 * listener, if one is set.
 */
final class CacheEventListener implements CacheListener {
    final AudioCacheService service;

    CacheEventListener(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public final void onStatusChanged(String uri, DownloadStatus newStatus) {
        service.broadcastStatusChange(uri, newStatus);
        // The listener is read once into a local, so clearing it between the null check and the
        // call cannot cause a NullPointerException.
        CacheListener listener = service.listener;
        if (listener != null) {
            listener.onStatusChanged(uri, newStatus);
        }
    }
}
