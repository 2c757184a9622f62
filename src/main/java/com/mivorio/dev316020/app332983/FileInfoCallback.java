/*
 * Runs when track metadata is ready. It removes the DIALOG_GET_TRACK_INFO dialog and clears the
 * pending task, then copies the item's title and description and the metadata into the activity's
 * fields. Finally it marks the info as showing, opens the track-info dialog and logs an analytics
 * event.
 */
package com.mivorio.dev316020.app332983;

/**
 * Fills the track-info fields from track metadata and then opens dialog 2.
 */
final class FileInfoCallback implements MetadataCallback {

    final Radio54847 radio;
    final AudioItem item;

    FileInfoCallback(Radio54847 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTagInfoReady(TrackMetadata trackMetadata) {
        // removeDialog also discards the dialog's saved state, so the next request builds it anew.
        radio.removeDialog(Radio54847.DIALOG_GET_TRACK_INFO);
        radio.trackInfoTask = null;
        radio.trackInfoTitle = this.item.getTitle();
        // Null metadata blanks artist, album and year instead of keeping a previous track's
        // values.
        if (trackMetadata != null) {
            radio.trackInfoArtist = trackMetadata.getArtist();
            radio.trackInfoAlbum = trackMetadata.getAlbum();
            radio.trackInfoYear = trackMetadata.getYear();
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Stream statistics do not apply on this path, so they are cleared.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.getDescription();
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        // Every field is set before showDialog, and trackInfoItem is left null on this metadata
        // path.
        radio.trackInfoItem = null;
        radio.showDialog(Radio54847.DIALOG_TRACK_INFO);
        AnalyticsHelper.trackEventTracker("Radio", "Show Track Info", "MediaMetadata");
    }

}
