/*
 * Fills Radio54852's track info fields from the item itself and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev316020.app332983;

/**
 * Failure path. It opens the info dialog with only the item's title and description, and logs an
 * error event.
 */
final class ShowItemErrorRunnable implements Runnable {

	final Radio54852 radio;

	final AudioItem item;

	ShowItemErrorRunnable(final Radio54852 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);

		// Loader and item are cleared so nothing refers to the finished lookup. The other tag
		// fields are blanked so no values from an earlier track remain.
		radio.trackInfoLoader = null;

		radio.trackInfoItem = null;

		radio.trackInfoTitle = item.getTitle();
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";

		radio.trackInfoDescription = item.getDescription();

		// Offset 0 opens the info dialog at the top.
		radio.trackInfoScrollY = 0;

		radio.showingTrackInfo = true;

		radio.showDialog(2);

		AnalyticsHelper.trackEventTracker("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}
