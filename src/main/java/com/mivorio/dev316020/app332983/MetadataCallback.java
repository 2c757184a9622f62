package com.mivorio.dev316020.app332983;

/**
 * Receives a file's tags on the UI thread.
 */
interface MetadataCallback {
    /**
     * @param metadata the tags, or null when the file could not be read
     */
    void onTagInfoReady(TrackMetadata metadata);
}
