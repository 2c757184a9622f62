/*
 * Metadata callback for a Radio54851 track info request. When the tags arrive it removes dialog 3
 * and clears infoTask and trackInfoItem. It copies the item's title and description, plus artist,
 * album and year from the metadata, resets the scroll offset, and shows dialog 2.
 */
package com.mivorio.dev316020.app332983;

final class Radio54851TagInfoCallback implements MetadataCallback {

	final Radio54851 radio;
	final AudioItem item;

	Radio54851TagInfoCallback(final Radio54851 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTagInfoReady(final TrackMetadata metadata) {
		radio.removeDialog(3);

		radio.infoTask = null;

		radio.trackTitle = item.getTitle();

		// A null metadata result still shows the dialog, with artist, album and year left blank.
		if (metadata != null) {
			radio.trackArtist = metadata.getArtist();
			radio.trackAlbum = metadata.getAlbum();
			radio.trackYear = metadata.getYear();
		} else {
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}

		radio.trackShoutcast = "";

		radio.trackDescription = item.getDescription();

		radio.trackInfoScrollY = 0;

		radio.showingTrackInfo = true;

		radio.trackInfoItem = null;

		radio.showDialog(2);

		AnalyticsHelper.trackEventTracker("Radio", "Show Track Info", "MediaMetadata");
	}

}
