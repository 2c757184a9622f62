package com.mivorio.dev316020.app332983;

final class LiveTrackInfoListener implements LiveMetadataCallback {

	final Radio54851 radio;
	final AudioItem item;

	LiveTrackInfoListener(final Radio54851 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onLiveMetadata(final LiveMetadata metadata) {
		radio.removeDialog(3);

		Radio54851.hideRefreshProgress(radio);

		// LiveMetadata.none() is compared by identity and handled like null.
		if ((metadata != null) && (metadata != LiveMetadata.none())) {
			final String newline = System.getProperty("line.separator");

			// A song title follows the station title after a blank line, for example "Station",
			// blank, "Song".
			if (metadata.getSongTitle().length() > 0) {
				radio.trackTitle = item.getTitle() + newline + newline + metadata.getSongTitle();
			} else {
				radio.trackTitle = item.getTitle();
			}

			// Any nonzero status counts as online.
			final String status = (metadata.getStatus() != 0)
				? radio.getString(R.string.metadata_status_online)
				: radio.getString(R.string.metadata_status_offline);
			// Five lines: status, current and unique listeners, peak, max, then bitrate.
			radio.trackShoutcast = status + newline
				+ radio.getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners()) + newline
				+ radio.getString(R.string.metadata_peak_listeners, metadata.getPeakListeners()) + newline
				+ radio.getString(R.string.metadata_max_listeners, metadata.getMaxListeners()) + newline
				+ radio.getString(R.string.metadata_bitrate, metadata.getBitrate());

		} else {
			radio.trackTitle = item.getTitle();
			radio.trackShoutcast = "";
		}

		// Live metadata never fills artist, album or year.
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackDescription = item.getDescription();

		Radio54851.refreshPlayerUi(radio);

		radio.showingTrackInfo = true;

		Radio54851.resetTrackInfo(radio);

		radio.showDialog(2);

		AnalyticsHelper.trackEventTracker("Radio", "Show Track Info", "7.html");
	}

}
