/*
 * Runs when a track-info lookup for the Radio54847 screen fails. It first removes
 * DIALOG_GET_TRACK_INFO and drops trackInfoTask and trackInfoItem. It then writes every track-info
 * field, resets the scroll and sets showingTrackInfo, and only then shows DIALOG_TRACK_INFO and
 * logs an analytics event. As a Runnable it does its work on whatever thread runs it, so the
 * caller picks the thread.
 */
package com.mivorio.dev316020.app332983;

/**
 * Shows the dialog with only the item's own title and description, and blanks every other field.
 */
final class TrackInfoErrorNotifier implements Runnable {

    final Radio54847 radio;
    final AudioItem item;

    TrackInfoErrorNotifier(Radio54847 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(Radio54847.DIALOG_GET_TRACK_INFO);
        radio.trackInfoTask = null;
        radio.trackInfoItem = null;
        radio.trackInfoTitle = this.item.getTitle();
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.getDescription();
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(Radio54847.DIALOG_TRACK_INFO);
        AnalyticsHelper.trackEventTracker("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

}
