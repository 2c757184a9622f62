/*
 * Applies playlist manager broadcasts to Radio54851. A loaded or expanded playlist replaces
 * radio.playlist and gets repeat OFF and the activity's playback order. It is then synced with the
 * service and rebound to the list view. Only loaded lists are saved and can restart blinking. A
 * failed load triggers expandPlaylist, and expansion results and expansion errors hide the refresh
 * spinner.
 */
package com.mivorio.dev316020.app332983;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio54851PlaylistManagerReceiver extends BroadcastReceiver {
	
	final Radio54851 radio;
	
	public Radio54851PlaylistManagerReceiver(Radio54851 radio) {
		this.radio = radio;
	}
	
	/**
	 * Handles broadcast intents from the playlist manager.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.mivorio.dev316020.app332983.Radio54851.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Worked out before radio.playlist is replaced, so it compares the service's playlist
			// with the old local playlist.
			boolean updatePlayer = radio.audioService != null
					&& (radio.audioService.getPlaylist() == null || 
							radio.audioService.getPlaylist().isSamePlaylist(radio.playlist));
			// Repeat is always OFF for a newly loaded list, whatever mode the previous list had.
			RepeatMode repeat = RepeatMode.OFF;
			PlaybackOrder mode = radio.getPlaylistMode();
			// A new playlist was just loaded, replace current one with it
			Playlist newList = intent.getParcelableExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.PLAYLIST");
			// A broadcast without the playlist extra leaves the current playlist and UI unchanged.
			if (newList != null) {
				// Apply repeat and shuffle modes
				radio.playlist = newList;
				radio.playlist.setRepeatMode(repeat);
				// The order comes from getPlaylistMode, read before the new list was assigned, so
				// the previous setting carries over.
				radio.playlist.setPlaybackOrder(mode);
				
				// Synchronize with the audio service and its playlist
				radio.syncServicePlaylist(radio.playlist);
				
				// Rebind the list to the adapter
				radio.bindPlaylistAdapter(radio.getListView());
				
				// Save playlist so we don't have to reload
				radio.savePlaylist();
				
				// Update the service to reflect the new list
				if (updatePlayer) {
					// For example, if the service playlist was null, updatePlayer is true and the
					// service gets the new list. If the service held a different playlist, it is
					// false and the service keeps its own.
					radio.audioService.setPlaylist(radio.playlist);
					radio.audioService.setPlayerType(3);
				}
				
				radio.refreshPlayerUi();
				
				// Blink the elapsed time if playback is paused
				if (radio.audioService != null) {
					// Blinking restarts only when the service is paused on this playlist, the same
					// rule the service connection applies on bind.
					AudioService service = radio.audioService;
					if ((service != null) && radio.isPlayingThisPlaylist()
							&& (service.getState() == PlaybackState.Paused)) {
						if (radio.blinkTask != null)
							radio.blinkTask.start();
					}
				}
			}
		} else if ("com.mivorio.dev316020.app332983.Radio54851.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// A failed load falls back to a full expansion.
			radio.expandPlaylist();
		} else if ("com.mivorio.dev316020.app332983.Radio54851.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			// This is computed before the swap, as in the loaded branch, so it compares against
			// the old local playlist.
			boolean updatePlayer = radio.audioService != null
					&& (radio.audioService.getPlaylist() == null || 
							radio.audioService.getPlaylist().isSamePlaylist(radio.playlist));
			RepeatMode repeat = RepeatMode.OFF;
			PlaybackOrder mode = radio.getPlaylistMode();
			// An expanded playlist is ready, replace current one with it
			Playlist newList = intent.getParcelableExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.PLAYLIST");
			// Unlike the loaded branch, an expanded list is not saved and blinking is not
			// restarted.
			if (newList != null) {
				// Apply repeat and shuffle modes
				radio.playlist = newList;
				radio.playlist.setRepeatMode(repeat);
				radio.playlist.setPlaybackOrder(mode);
				
				// Synchronize with the audio service and its playlist
				radio.syncServicePlaylist(radio.playlist);
				
				// Rebind the list to the adapter
				radio.bindPlaylistAdapter(radio.getListView());
				
				// Update the service to reflect the new list
				if (updatePlayer) {
					radio.audioService.setPlaylist(radio.playlist);
					radio.audioService.setPlayerType(3);
				}
			}
			// The spinner is hidden even when the broadcast carried no playlist.
			radio.hideRefreshProgress();
		} else if ("com.mivorio.dev316020.app332983.Radio54851.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			// Do nothing
		} else if ("com.mivorio.dev316020.app332983.Radio54851.PlaylistManager.broadcast.ERROR".equals(action)) {
			String statusExtra = intent
					.getStringExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.STATUS");
			// A missing status extra is ignored.
			if (statusExtra != null) {
				final PlaylistStatus error;
				try {
					error = PlaylistStatus.valueOf(statusExtra);
				} catch (IllegalArgumentException e) {
					// Unknown status names are ignored. Only ERROR_EXPANDING hides the spinner.
					return;
				}
				// Any other known status reaches default and changes nothing.
				switch (error) {
				case ERROR_EXPANDING:
					radio.hideRefreshProgress();
					break;
				default:
					break;
				}
			}
		}
	}
	
}
