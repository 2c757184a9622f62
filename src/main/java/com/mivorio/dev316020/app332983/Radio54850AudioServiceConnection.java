/*
 * Connects Radio54850 to the playback service. On connect it unwraps the service, marks it bound,
 * refreshes the controls and restarts the pause blink if this playlist is paused. It then
 * reconciles playlists so that the service and the activity share one instance. On disconnect,
 * only the bound flag is cleared.
 */
package com.mivorio.dev316020.app332983;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio54850AudioServiceConnection implements ServiceConnection {

    final Radio54850 radio;

    Radio54850AudioServiceConnection(Radio54850 radio) {
        this.radio = radio;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // The binder must be a WeakBinder whose target is an AudioService, or these casts
        // throw.
        radio.audioService = (AudioService) ((WeakBinder) service).getTarget();
        radio.serviceBound = true;

        // refreshPlaybackUi runs after audioService is assigned, so it sees the new service.
        radio.refreshPlaybackUi();

        // Restores the paused UI after rebinding to a service that was left paused.
        if (radio.audioService != null && radio.isPlayingPlaylist() && radio.audioService.getState() == PlaybackState.Paused) {
            radio.blinkTask.start();
        }
        // Nothing is reconciled before the activity has a playlist.
        if (radio.playlist != null && radio.audioService != null) {
            Playlist audioPlaylist = radio.audioService.getPlaylist();
            // If the service has no tracks, it takes the activity's playlist. If it has this same
            // playlist, the activity adopts the service's instance and the adapter is pointed at
            // it, so the list shows what is playing.
            if (audioPlaylist == null || audioPlaylist.size() == 0) {
                radio.audioService.setPlaylist(radio.playlist);
                // Player type 3 is the same value the playlist manager receiver passes when it
                // hands over a playlist.
                radio.audioService.setPlayerType(3);
                radio.audioService.setRepeatMode(radio.getRepeatMode());
            } else if (radio.playlist.isSamePlaylist(audioPlaylist)) {
                // After this assignment, the activity and the service hold one Playlist object, so
                // changes made through either reference affect both.
                radio.playlist = audioPlaylist;
                radio.audioService.setPlayerType(3);
                radio.audioService.setRepeatMode(radio.getRepeatMode());
                PlaylistAdapter currentAdapter = (PlaylistAdapter) radio.getListAdapter();
                if (currentAdapter != null) {
                    currentAdapter.setPlaylist(audioPlaylist);
                }
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Only the flag is cleared; audioService keeps its last reference.
        radio.serviceBound = false;
    }

}
