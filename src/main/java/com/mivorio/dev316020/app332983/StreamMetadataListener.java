/*
 * Callback that receives a stream's title and station name once a lookup ends.
 */
package com.mivorio.dev316020.app332983;

public interface StreamMetadataListener {
    /**
     * Called on completion; either value may be empty when it was not found.
     */
    void onMetadata(String title, String stationName);
}
