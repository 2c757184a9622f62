/*
 * Holds a stream's title and station name, both empty until filled.
 */
package com.mivorio.dev316020.app332983;

final class StreamInfo {
    String streamTitle;
    String stationName;

    StreamInfo() {
        streamTitle = "";
        stationName = "";
    }
}
