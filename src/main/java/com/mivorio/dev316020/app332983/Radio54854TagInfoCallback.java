/*
 * Fills the track-info fields when tag metadata arrives, removes DIALOG_GET_TRACK_INFO, drops the
 * task and the pending item, shows DIALOG_TRACK_INFO and logs an analytics event. The title and
 * description come from the item. The artist, album and year come from the metadata, or are blank
 * when it is null, and the stream field is always blank.
 */
package com.mivorio.dev316020.app332983;

final class Radio54854TagInfoCallback implements MetadataCallback {
    final Radio54854 radio;
    final AudioItem item;

    Radio54854TagInfoCallback(Radio54854 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override // com.mivorio.dev316020.app332983.MetadataCallback
    public final void onTagInfoReady(TrackMetadata info) {
        this.radio.removeDialog(Radio54854.DIALOG_GET_TRACK_INFO);
        this.radio.trackInfoTask = null;
        this.radio.trackInfoTitle = this.item.getTitle();
        if (info != null) {
            this.radio.trackInfoArtist = info.getArtist();
            this.radio.trackInfoAlbum = info.getAlbum();
            this.radio.trackInfoYear = info.getYear();
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.getDescription();
        // Reset so the new info opens scrolled to the top.
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.trackInfoItem = null;
        this.radio.showDialog(Radio54854.DIALOG_TRACK_INFO);
        AnalyticsHelper.trackEventTracker("Radio", "Show Track Info", "MediaMetadata");
    }
}
