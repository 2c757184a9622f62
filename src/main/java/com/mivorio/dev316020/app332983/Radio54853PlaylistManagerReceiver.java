/*
 * A loaded or expanded playlist from the PLAYLIST extra gets repeat off and the activity's
 * playlist mode, replaces the activity's playlist, is passed through syncPlaylist and is
 * redisplayed. The service receives the new instance only if it was using the old one or had none.
 * Loads are also saved and may restart the pause blink. An expand error status only hides the
 * spinner.
 */
package com.mivorio.dev316020.app332983;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies playlist manager results: installs loaded or expanded playlists, saves and expands as
 * needed, and hides the refresh spinner.
 */
public class Radio54853PlaylistManagerReceiver extends BroadcastReceiver {

	final Radio54853 activity;

	public Radio54853PlaylistManagerReceiver(Radio54853 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// This stays false for every action except load and expand.
		boolean audioServiceUsesCurrentPlaylist = false;
		String intentAction = intent.getAction();
		if ("com.mivorio.dev316020.app332983.Radio54853.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
			// Computed before the playlist field is replaced, so it compares the service's
			// playlist with the old one.
			audioServiceUsesCurrentPlaylist = (activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService
					.getPlaylist().isSamePlaylist(activity.playlist)));
			RepeatMode repeatMode = RepeatMode.OFF;
			PlaybackOrder playbackOrder = activity.getPlaylistMode();
			Playlist playlist = intent.getParcelableExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.PLAYLIST");
			if (playlist != null) {
				// Repeat mode and order are set right after assignment, so syncPlaylist and the
				// list both see the configured playlist.
				activity.playlist = playlist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaybackOrder(playbackOrder);
				activity.syncPlaylist(activity.playlist);
				activity.populateList(activity.getListView());
				// The loaded playlist is written back to the file straight away.
				activity.savePlaylist();
				// For example, a service that held the old playlist or none now plays the new
				// instance with player type 3, while a service on another playlist keeps it.
				if (audioServiceUsesCurrentPlaylist) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.setPlayerType(3);
				}
				activity.updatePlaybackUi();
				// A paused service on this playlist restarts the time blink, matching the Paused
				// state broadcast.
				if (activity.audioService != null && activity.isPlayingPlaylist()
						&& activity.audioService.getState() == PlaybackState.Paused
						&& activity.blinkTask != null)
					activity.blinkTask.start();
			}
		} else if ("com.mivorio.dev316020.app332983.Radio54853.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(intentAction)) {
			// When no saved playlist could be loaded, it is rebuilt by expanding.
			activity.expandPlaylist();
		} else if ("com.mivorio.dev316020.app332983.Radio54853.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(intentAction)) {
			// Expansion takes the same steps as a load, but it does not save and does not touch
			// the blink.
			audioServiceUsesCurrentPlaylist = (activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService
					.getPlaylist().isSamePlaylist(activity.playlist)));
			RepeatMode repeatMode = RepeatMode.OFF;
			PlaybackOrder playbackOrder = activity.getPlaylistMode();
			Playlist playlist = intent.getParcelableExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.PLAYLIST");
			if (playlist != null) {
				activity.playlist = playlist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaybackOrder(playbackOrder);
				activity.syncPlaylist(activity.playlist);
				activity.populateList(activity.getListView());
				if (audioServiceUsesCurrentPlaylist) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.setPlayerType(3);
				}
			}
			// The spinner is hidden even when the extra holds no playlist.
			activity.hideRefreshProgress();
		} else if (!"com.mivorio.dev316020.app332983.Radio54853.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)
				&& "com.mivorio.dev316020.app332983.Radio54853.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
			// A null STATUS extra does nothing, and a name that is not a PlaylistStatus makes
			// valueOf throw.
			String statusExtra = intent.getStringExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.STATUS");
			if (statusExtra != null) {
				PlaylistStatus status = PlaylistStatus
						.valueOf(statusExtra);
				switch (status) {
				// Only an expand error clears the spinner. Other statuses change nothing.
				case ERROR_EXPANDING:
					activity.hideRefreshProgress();
					break;
				default:
					break;
				}
			}
		}
	}

}
