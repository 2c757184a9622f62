/*
 * Builds the track-info dialog from live-stream metadata. It removes DIALOG_GET_TRACK_INFO, drops
 * the task and the pending item, blanks the artist, album and year, and takes the description from
 * the item. It then resets the scroll, shows DIALOG_TRACK_INFO and logs an analytics event.
 */
package com.mivorio.dev316020.app332983;

final class Radio54854StreamInfoCallback implements LiveMetadataCallback {
    final Radio54854 radio;
    final AudioItem item;

    Radio54854StreamInfoCallback(Radio54854 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override // com.mivorio.dev316020.app332983.LiveMetadataCallback
    public final void onMetadataResult(LiveMetadata info) {
        this.radio.removeDialog(Radio54854.DIALOG_GET_TRACK_INFO);
        this.radio.trackInfoTask = null;
        // No metadata, or the very object returned by LiveMetadata.empty(), gives just the item
        // title and no stream status.
        if (info == null || info == LiveMetadata.empty()) {
            this.radio.trackInfoTitle = this.item.getTitle();
            this.radio.trackInfoShoutcast = "";
        } else {
            String lineSep = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                // A non-empty song title follows a blank line; for example, the item "Jazz FM" and
                // the song "Blue" give "Jazz FM", an empty line, then "Blue".
                this.radio.trackInfoTitle = this.item.getTitle() + lineSep + lineSep + info.getSongTitle();
            } else {
                this.radio.trackInfoTitle = this.item.getTitle();
            }
            // Five lines joined by the line separator: online when the status is non-zero,
            // otherwise offline, then current and unique listeners, peak, maximum and bitrate,
            // each formatted through a string resource.
            this.radio.trackInfoShoutcast = (info.getOnlineStatus() != 0 ? this.radio.getString(R.string.metadata_status_online) : this.radio.getString(R.string.metadata_status_offline)) + lineSep + this.radio.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.getCurrentListeners()), Integer.valueOf(info.getUniqueListeners())}) + lineSep + this.radio.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.getPeakListeners())}) + lineSep + this.radio.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.getMaxListeners())}) + lineSep + this.radio.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.getBitrate())});
        }
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoDescription = this.item.getDescription();
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.trackInfoItem = null;
        this.radio.showDialog(Radio54854.DIALOG_TRACK_INFO);
        AnalyticsHelper.trackEventTracker("Radio", "Show Track Info", "7.html");
    }
}
