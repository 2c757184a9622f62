/*
 * Shows track info without tags. It removes dialog 3, drops the pending task and item, and fills
 * only the item's title and description. It then marks the info as showing, opens dialog 2 and
 * logs an analytics event under an error label.
 */
package com.mivorio.dev316020.app332983;

final class TrackInfoErrorRunnable implements Runnable {

	final Radio54850 radio;
	final AudioItem item;

	TrackInfoErrorRunnable(final Radio54850 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);

		radio.infoTask = null;

		radio.trackInfoItem = null;

		radio.trackInfoTitle = item.getTitle();
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";

		radio.trackInfoDescription = item.getDescription();

		radio.trackInfoScrollY = 0;

		radio.showingTrackInfo = true;

		radio.showDialog(2);

		AnalyticsHelper.trackEventTracker("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}
