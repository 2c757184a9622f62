/*
 * Takes the live-metadata result for one item and writes it into the Radio54847 screen's
 * track-info fields, then shows DIALOG_TRACK_INFO. The screen is the shared state. The callback
 * clears trackInfoTask and trackInfoItem, overwrites every trackInfo field and sets
 * showingTrackInfo, so nothing from an earlier track survives. Null or the shared empty metadata
 * gives the item's title alone and a blank status. Real metadata adds the song title and five
 * status lines built from the metadata's numbers.
 */
package com.mivorio.dev316020.app332983;

/**
 * Fills the track-info fields from live stream metadata and then opens dialog 2.
 */
final class StreamInfoCallback implements LiveMetadataCallback {

    /**
     * Screen whose dialogs and fields are written; the callback keeps no state of its own beyond
     * these two references.
     */
    final Radio54847 radio;
    /**
     * Item the lookup was started for; its title heads the dialog and its description is shown on
     * both paths.
     */
    final AudioItem item;

    StreamInfoCallback(Radio54847 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadataResult(LiveMetadata metadata) {
        // Dialog 3 and the progress indicator are cleared first, whatever the metadata holds.
        radio.removeDialog(Radio54847.DIALOG_GET_TRACK_INFO);
        // The lookup is over, so the screen's reference to it is dropped before any field is
        // written.
        radio.trackInfoTask = null;
        // Only the shared empty instance counts as no data, because the comparison is by
        // reference.
        if (metadata == null || metadata == LiveMetadata.empty()) {
            radio.trackInfoTitle = this.item.getTitle();
            radio.trackInfoShoutcast = "";
        } else {
            String lineSep = System.getProperty("line.separator");
            String status;
            if (metadata.getSongTitle().length() > 0) {
                // For example, item title "Morning Show" and stream title "Song A" give "Morning
                // Show", then a blank line, then "Song A".
                radio.trackInfoTitle = this.item.getTitle() + lineSep + lineSep + metadata.getSongTitle();
            } else {
                radio.trackInfoTitle = this.item.getTitle();
            }
            // Any nonzero status counts as online; only 0 selects the offline string.
            if (metadata.getOnlineStatus() != 0) {
                status = radio.getString(R.string.metadata_status_online);
            } else {
                status = radio.getString(R.string.metadata_status_offline);
            }
            int currentListeners = metadata.getCurrentListeners();
            int uniqueListeners = metadata.getUniqueListeners();
            int peakListeners = metadata.getPeakListeners();
            int maxListeners = metadata.getMaxListeners();
            int bitrate = metadata.getBitrate();
            // The current-listeners string takes two arguments, current and then unique. Each of
            // the other strings takes one.
            radio.trackInfoShoutcast = status + lineSep +
                    radio.getString(R.string.metadata_current_listeners, new Object[]{currentListeners, uniqueListeners}) + lineSep +
                    radio.getString(R.string.metadata_peak_listeners, new Object[]{peakListeners}) + lineSep +
                    radio.getString(R.string.metadata_max_listeners, new Object[]{maxListeners}) + lineSep +
                    radio.getString(R.string.metadata_bitrate, new Object[]{bitrate});
        }
        // Live metadata has no artist, album or year, so these fields are blanked to drop values
        // left from a previous track.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoDescription = this.item.getDescription();
        // The dialog opens scrolled to the top, whatever position the previous one kept.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.trackInfoItem = null;
        // showDialog comes after every field is set, so whatever the dialog reads from the screen
        // belongs to this item.
        radio.showDialog(Radio54847.DIALOG_TRACK_INFO);
        AnalyticsHelper.trackEventTracker("Radio", "Show Track Info", "7.html");
    }
}
