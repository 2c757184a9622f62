/*
 * Closes the fetch dialog on Radio54854 and clears its pending task, fills the track info fields
 * from the AudioItem alone, opens the track info dialog, and reports the event.
 */
package com.mivorio.dev316020.app332983;

/**
 * Shows the track info dialog with only the item's title and description; artist, album, year and
 * stream text stay empty.
 */
final class AssetErrorRunnable implements Runnable {
    final Radio54854 radio;
    final AudioItem item;

    AssetErrorRunnable(Radio54854 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // removeDialog makes the activity forget the managed dialog instead of only dismissing it,
        // so it is built again the next time it is shown.
        this.radio.removeDialog(Radio54854.DIALOG_GET_TRACK_INFO);
        this.radio.trackInfoTask = null;
        // Here the state refresh runs before the fields are filled and before showingTrackInfo is
        // set.
        this.radio.trackInfoItem = null;
        this.radio.trackInfoTitle = this.item.getTitle();
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.getDescription();
        // The new dialog opens scrolled to the top.
        this.radio.trackInfoScrollY = 0;
        // Set before showDialog, so the flag is already true when the dialog is created.
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(Radio54854.DIALOG_TRACK_INFO);
        AnalyticsHelper.trackEventTracker("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
