/*
 * Holds the URI and path of one delete request. On success it updates the entry and announces the
 * deletion; on failure it broadcasts an error message formatted with the path.
 */
package com.mivorio.dev316020.app332983;

/**
 * Ends AudioCacheService.deleteCachedFile on the main thread: a deleted file leaves its entry
 * unavailable and READY, as a file already gone does; a file left in place is an error.
 */
final class ExistingFileCallback implements DeleteCallback {
    private final AudioCacheService service;
    private final String uri;
    private final String path;

    ExistingFileCallback(AudioCacheService service, String uri, String path) {
        this.service = service;
        this.uri = uri;
        this.path = path;
    }

    @Override
    public final void onDeleted(boolean isDeleted) {
        if (isDeleted) {
            // On success the entry is set unavailable and READY before the deletion broadcast goes
            // out.
            service.setAvailable(uri, false);
            service.setStatus(uri, DownloadStatus.READY);
            service.broadcastDeleted(uri, path);
        } else {
            service.broadcastErrorMessage(uri, service.getString(R.string.cache_delete_failed, path));
        }
    }
}
