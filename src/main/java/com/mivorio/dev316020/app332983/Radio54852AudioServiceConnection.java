/*
 * Binds Radio54852 to the audio service. On connect it unwraps the WeakBinder target into
 * audioService, sets serviceBound and refreshes the playback UI. It starts blinking if the service
 * is paused on this playlist, then reconciles playlists with the service. Disconnect only resets
 * serviceBound.
 */
package com.mivorio.dev316020.app332983;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio54852AudioServiceConnection implements ServiceConnection {

	final Radio54852 radio;

	Radio54852AudioServiceConnection(final Radio54852 radio) {
		this.radio = radio;
	}

	@Override
	public final void onServiceConnected(final ComponentName name, final IBinder service) {
		// The binder must be a WeakBinder, otherwise the cast throws.
		final WeakBinder binder = (WeakBinder)service;
		radio.audioService = (AudioService)binder.getTarget();

		radio.serviceBound = true;

		// This runs before reconciliation, so the first refresh reflects the state the service
		// already holds.
		radio.updatePlaybackUi();

		// Blinks the time only when the service is paused on this activity's playlist.
		if ((radio.audioService != null) && radio.isPlayingPlaylist() && (radio.audioService.getState() == PlaybackState.Paused)) {
			// This path checks blinkTask for null before starting it.
			if (radio.blinkTask != null) {
				radio.blinkTask.start();
			}
		}

		if ((radio.playlist != null) && (radio.audioService != null)) {
			final Playlist playlist = radio.audioService.getPlaylist();
			// If the service already holds a non-empty equivalent playlist, its instance is
			// adopted so the adapter and service share it. A null or empty service playlist is
			// replaced with this one, and a different non-empty one is left alone.
			if ((playlist != null) && (playlist.size() != 0)) {
				if (radio.playlist.isSamePlaylist(playlist)) {
					radio.playlist = playlist;
					// The activity's repeat mode is pushed even when the service's own playlist
					// instance is adopted.
					radio.audioService.setPlayerType(3);
					radio.audioService.setRepeatMode(radio.getRepeatMode());

					final PlaylistAdapter adapter = (PlaylistAdapter)radio.getListAdapter();
					if (adapter != null) {
						adapter.setPlaylist(playlist);
					}
				}

			} else {
				// For example, when the service playlist is null or has size 0, the activity's
				// playlist is installed and configured. A different non-empty list falls through
				// untouched.
				radio.audioService.setPlaylist(radio.playlist);
				radio.audioService.setPlayerType(3);
				radio.audioService.setRepeatMode(radio.getRepeatMode());
			}
		}
	}

	@Override
	public final void onServiceDisconnected(final ComponentName name) {
		radio.serviceBound = false;
	}

}
