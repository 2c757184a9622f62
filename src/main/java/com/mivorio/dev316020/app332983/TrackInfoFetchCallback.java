/*
 * Writes a live-metadata lookup's result into the Radio54852 screen, taking the same steps as
 * StreamInfoCallback does for Radio54847. Dialog 3 is removed and trackInfoLoader cleared first.
 * Then every trackInfo field is overwritten, so nothing from an earlier track survives.
 * showingTrackInfo is set and trackInfoItem cleared before dialog 2 is shown.
 */
package com.mivorio.dev316020.app332983;

final class TrackInfoFetchCallback implements LiveMetadataCallback {

	/**
	 * Screen whose fields and dialogs receive the result.
	 */
	final Radio54852 radio;
	/**
	 * Item the lookup was for; only its title and description are used.
	 */
	final AudioItem item;

	TrackInfoFetchCallback(final Radio54852 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadataResult(final LiveMetadata metadata) {
		// Dialog 3 is removed before any field changes, on both paths.
		radio.removeDialog(3);

		// The loader has delivered its result, so the screen's reference to it is dropped.
		radio.trackInfoLoader = null;

		// LiveMetadata.empty() is compared by identity and handled like null.
		if ((metadata != null) && (metadata != LiveMetadata.empty())) {
			final String newline = System.getProperty("line.separator");

			// A song title follows the station title after a blank line, for example "Station",
			// blank, "Song".
			if (metadata.getSongTitle().length() > 0) {
				radio.trackInfoTitle = item.getTitle() + newline + newline + metadata.getSongTitle();
			} else {
				radio.trackInfoTitle = item.getTitle();
			}

			// Any nonzero status counts as online.
			final String status = (metadata.getOnlineStatus() != 0)
				? radio.getString(R.string.metadata_status_online)
				: radio.getString(R.string.metadata_status_offline);
			// Five lines: status, current and unique listeners, peak, max, then bitrate.
			radio.trackInfoShoutcast = status + newline
				+ radio.getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners()) + newline
				+ radio.getString(R.string.metadata_peak_listeners, metadata.getPeakListeners()) + newline
				+ radio.getString(R.string.metadata_max_listeners, metadata.getMaxListeners()) + newline
				+ radio.getString(R.string.metadata_bitrate, metadata.getBitrate());

		} else {
			// Null or empty metadata leaves only the item's title and a blank status.
			radio.trackInfoTitle = item.getTitle();
			radio.trackInfoShoutcast = "";
		}

		// Live metadata never fills artist, album or year.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		// The description always comes from the item, never from the metadata.
		radio.trackInfoDescription = item.getDescription();

		// The scroll resets so the new text starts at the top.
		radio.trackInfoScrollY = 0;

		radio.showingTrackInfo = true;

		radio.trackInfoItem = null;

		// Dialog 2 is shown only after every field is written.
		radio.showDialog(2);

		AnalyticsHelper.trackEventTracker("Radio", "Show Track Info", "7.html");
	}

}
