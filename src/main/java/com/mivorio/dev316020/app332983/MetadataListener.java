package com.mivorio.dev316020.app332983;

final class MetadataListener implements LiveMetadataCallback {
    final AudioService service;
     
    MetadataListener(AudioService service) {
       this.service = service;
    }

    /**
     * Called when new radio metadata has arrived
     */
    @Override
    public final void onMetadataResult(LiveMetadata metadata) {
		// The pending check is cancelled first, even when the result below turns out empty.
		service.cancelMetadataCheck();

		String songTitle = null;
		if (metadata != null && metadata != LiveMetadata.empty()) {
			songTitle = metadata.getSongTitle();
		}

        // An empty title counts as no title. Without a fallback item, nothing more is looked up or
        // scheduled.
        if (songTitle == null || "".equals(songTitle)) {
            // No metadata is available or there is an error
			if (service.fallbackItem != null) {
				// Fall back to a lookup
				service.lookupMetadata(service.fallbackItem.getLookupKey());
			}
            return;
        }
		
		// Only update the play item if the title changed
		if (service.playItem == null ||
			!songTitle.equals(service.playItem.getSearchKey())) {
			PlayItemBuilder builder = new PlayItemBuilder(service.playItem);
			builder.searchKey = songTitle;
			service.playItem = builder.build();

			service.setNowPlaying(service.getNowPlayingText());
			service.updateNotification();
		}
		
		// Any connection that is not reported as fast gets the slow timeout.
		long stableMetadataTimeout = AudioService.METADATA_TIMEOUT_FAST;
		// Use a timeout based on network connectivity
		boolean isNetworkFast = NetworkUtils.isFastConnection(service);
		if (!isNetworkFast) {
			stableMetadataTimeout = AudioService.METADATA_TIMEOUT_SLOW;
		}
		// playItem is non-null here: it either was already or was just rebuilt above.
		service.scheduleMetadataCheck(service.playItem.getUrl(), stableMetadataTimeout);		
    }
}
