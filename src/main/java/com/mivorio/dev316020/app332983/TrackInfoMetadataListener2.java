package com.mivorio.dev316020.app332983;

final class TrackInfoMetadataListener2 implements MetadataCallback {

	final Radio54851 radio;
	final AudioItem item;

	TrackInfoMetadataListener2(final Radio54851 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadata(final TrackMetadata metadata) {
		radio.removeDialog(3);

		Radio54851.hideRefreshProgress(radio);

		radio.trackTitle = item.getTitle();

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

		Radio54851.refreshPlayerUi(radio);

		radio.showingTrackInfo = true;

		Radio54851.resetTrackInfo(radio);

		radio.showDialog(2);

		AnalyticsHelper.trackEventTracker("Radio", "Show Track Info", "MediaMetadata");
	}

}
