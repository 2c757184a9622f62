/*
 * Handles each stream-metadata result for AudioService. When the title, or failing that the
 * station name, differs from the playing item's search key, it rebuilds playItem with the new key
 * and refreshes the now-playing text and the notification. streamTitleRetries counts missing
 * titles in a row and a found title resets it. The next check is scheduled only while the count is
 * below the limit for the connection speed, which also picks the delay.
 */
package com.mivorio.dev316020.app332983;

final class StreamTitleListener implements StreamMetadataListener {
    final AudioService service;

    StreamTitleListener(AudioService service) {
       this.service = service;
    }

    /**
     * Called when new stream metadata has arrived
     */
    @Override
    public final void onMetadata(String title, String stationName) {
		// Connection speed is read once and chooses the normal delay, the retry delay and the
		// retry limit below.
		boolean isNetworkFast = NetworkUtils.isFastConnection(service);
		long stableMetadataTimeout = (isNetworkFast ? AudioService.STREAM_TITLE_TIMEOUT_FAST : AudioService.STREAM_TITLE_TIMEOUT_SLOW );
		// Floor for the normal delay. For example, a 5000 ms setting becomes 10000 ms.
		if (stableMetadataTimeout < 10000) {
			// Fall back to a safe timeout
			stableMetadataTimeout = 10000;
		}
		
        // A null, empty or "unspecified" (any case) title is treated as missing.
        if (title == null || 
			"".equals(title) ||
			"unspecified".equalsIgnoreCase(title)) {
			// Use the station name as the search key if it changed
			if (stationName != null && 
				!"".equals(stationName) &&
				!"unspecified".equalsIgnoreCase(stationName) &&
				(service.playItem == null ||
				 !stationName.equals(service.playItem.getSearchKey()))) {
				// A new PlayItem is built from the old one with only the search key changed;
				// playItem is replaced, not edited in place.
				PlayItemBuilder builder = new PlayItemBuilder(service.playItem);
				builder.searchKey = stationName;
				service.playItem = builder.build();

				service.setNowPlaying(service.getNowPlayingText());
				service.updateNotification();
			}

			// Only a missing title counts as a retry. The other branch leaves the count
			// unchanged.
			service.streamTitleRetries++;
				
			// The retry delay replaces the floored delay. It is capped at 60000 ms and not
			// floored.
			stableMetadataTimeout = ( isNetworkFast ? AudioService.STREAM_TITLE_RETRY_TIMEOUT_FAST : AudioService.STREAM_TITLE_RETRY_TIMEOUT_SLOW );
			if (stableMetadataTimeout > 60000) {
				stableMetadataTimeout = 60000;
			}
        } else {
			// Compare against previous title and update if it changed
			if (service.playItem == null ||
				!title.equals(service.playItem.getSearchKey())) {
				PlayItemBuilder builder = new PlayItemBuilder(service.playItem);
				builder.searchKey = title;
				service.playItem = builder.build();

				service.setNowPlaying(service.getNowPlayingText());
				service.updateNotification();
			}
			// A found title resets the count, so only missing titles in a row reach the limit. For
			// example, with a limit of 3, two misses, a hit and two more misses leave the count at
			// 2 and checks go on; a third miss in a row makes it 3 and none is scheduled.
			service.streamTitleRetries = 0;
		}
		
		// The pending check is cancelled on every path, so the only one that can follow is the one
		// scheduled below.
		service.cancelStreamTitleCheck();
		
		int retryLimit = (isNetworkFast ? 
			AudioService.MAX_STREAM_TITLE_RETRY_COUNT : 
			AudioService.MAX_STREAM_TITLE_RETRY_COUNT_SLOW_CONNECTION);
		
		// Once retries reach the limit for the current connection speed, no further check is
		// scheduled.
		if (service.streamTitleRetries < retryLimit) {
            service.scheduleStreamTitleCheck(service.playItem.getUrl(), stableMetadataTimeout);
		}
		
		service.streamTitleTask = null;
    }
}
