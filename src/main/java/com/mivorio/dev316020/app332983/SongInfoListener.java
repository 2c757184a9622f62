/*
 * Applies a song-info result to AudioService. A non-empty result replaces the play item's search
 * key with the title, then refreshes the now-playing text and the notification.
 */
package com.mivorio.dev316020.app332983;

final class SongInfoListener implements SongInfoCallback {
    final AudioService service;

    SongInfoListener(AudioService service) {
       this.service = service;
    }
     
    @Override
    public final void onSongInfo(SongInfo info) {
        if (info != null && info != SongInfo.empty()) {
			// Update the play item with the new song info data
			PlayItemBuilder builder = new PlayItemBuilder(service.playItem);
			builder.searchKey = info.getTitle();
			service.playItem = builder.build();

			service.setNowPlaying(service.getNowPlayingText());
			service.updateNotification();
        }
		// Cleared in every case, so a null or empty result also ends the pending song-info task.
		service.songInfoTask = null;
    }
}
