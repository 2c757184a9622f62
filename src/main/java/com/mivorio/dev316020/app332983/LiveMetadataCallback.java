package com.mivorio.dev316020.app332983;

/**
 * Receives a live station's status on the UI thread.
 */
interface LiveMetadataCallback {
    /**
     * @param metadata the station's status, or LiveMetadata.empty() when it could not be read
     */
    void onMetadataResult(LiveMetadata metadata);
}
