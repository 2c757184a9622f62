/*
 * Removes dialog 3, drops the info task and trackInfoItem, then fills Radio54851's track fields
 * from the item alone before showing dialog 2, so the dialog reads fresh values.
 */
package com.mivorio.dev316020.app332983;

/**
 * Failure path. It opens the info dialog with only the item's title and description, and logs an
 * error event.
 */
final class Radio54851FallbackInfoRunnable implements Runnable {

	final Radio54851 radio;

	final AudioItem item;

	Radio54851FallbackInfoRunnable(final Radio54851 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);

		radio.infoTask = null;

		radio.trackInfoItem = null;

		radio.trackTitle = item.getTitle();
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";

		radio.trackDescription = item.getDescription();

		// The offset is reset to 0 so that Radio54851TrackInfoScrollRunnable opens the dialog at
		// the top rather than at an earlier offset.
		radio.trackInfoScrollY = 0;

		radio.showingTrackInfo = true;

		radio.showDialog(2);

		AnalyticsHelper.trackEventTracker("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}
