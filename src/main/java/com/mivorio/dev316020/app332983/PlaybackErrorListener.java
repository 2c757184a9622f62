package com.mivorio.dev316020.app332983;

final class PlaybackErrorListener implements LiveMetadataCallback {
    final AudioService service;
     
    PlaybackErrorListener(AudioService service) {
       this.service = service;
    }

    /**
     * Checks the stream status reported by the metadata and either reports
     * an error or continues with playback.
     */
    @Override
    public final void onMetadataResult(LiveMetadata metadata) {
        // Checks run in order: missing metadata, offline stream, then accessFailed. The first
        // match reports and returns.
        if (metadata == null || metadata == LiveMetadata.empty()) {
            // No metadata is available or there is an error
			service.stopWithError(service.getString(R.string.error_accessing_audio_file));
            return;
        }
		
		if (metadata.getOnlineStatus() == 0) {
			service.stopWithError(service.getString(R.string.shoutcast_stream_offline));
			return;
		}

		if (service.accessFailed) {
			service.stopWithError(service.getString(R.string.error_accessing_audio_file));
			return;
		}
		
		// Preparation is delayed 100 ms, so on the same thread the stop and Stopped state below
		// come first.
		service.handler.postDelayed(service.prepareRunnable, 100);
		
		service.statusChecker.stop();
		
		service.state = PlaybackState.Stopped;
					
		service.statusTask = null;
    }
}
