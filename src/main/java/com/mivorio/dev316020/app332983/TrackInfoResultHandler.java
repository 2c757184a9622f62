/*
 * Writes a file's tag lookup into the Radio54852 screen and then swaps dialog 3 for dialog 2.
 * Artist, album and year come from the TrackMetadata. Title and description come from the item,
 * and the status text is blanked.
 */
package com.mivorio.dev316020.app332983;

final class TrackInfoResultHandler implements MetadataCallback {

	final Radio54852 radio;
	final AudioItem item;

	TrackInfoResultHandler(final Radio54852 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTagInfoReady(final TrackMetadata metadata) {
		radio.removeDialog(3);

		radio.trackInfoLoader = null;

		radio.trackInfoTitle = item.getTitle();

		// Null metadata blanks the three tags, so it shows the same as a file that carries none of
		// them.
		if (metadata != null) {
			radio.trackInfoArtist = metadata.getArtist();
			radio.trackInfoAlbum = metadata.getAlbum();
			radio.trackInfoYear = metadata.getYear();
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}

		radio.trackInfoShoutcast = "";

		radio.trackInfoDescription = item.getDescription();

		radio.trackInfoScrollY = 0;

		radio.showingTrackInfo = true;

		radio.trackInfoItem = null;

		radio.showDialog(2);

		AnalyticsHelper.trackEventTracker("Radio", "Show Track Info", "MediaMetadata");
	}

}
