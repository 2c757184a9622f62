package com.mivorio.dev316020.app332983;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AltPlaybackServiceConnection implements ServiceConnection {

    final Radio54850 radio;

    AltPlaybackServiceConnection(Radio54850 radio) {
        this.radio = radio;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // The binder must be a WeakBinder whose target is an AudioService, or these casts
        // throw.
        radio.audioService = (AudioService) ((WeakBinder) service).getTarget();
        radio.serviceBound = true;

        Radio54850.prepareUi();
        radio.refreshPlaybackUi();

        // Restores the paused UI after rebinding to a service that was left paused.
        if (radio.audioService != null && radio.isPlayingPlaylist() && radio.audioService.getState() == PlaybackState.Paused) {
            Radio54850.resumePlaybackUi(radio);
        }
        if (radio.playlist != null && radio.audioService != null) {
            Playlist audioPlaylist = radio.audioService.getPlaylist();
            // If the service has no tracks, it takes the activity's playlist. If it has a
            // different one, the activity adopts it and the adapter is pointed at it, so the list
            // shows what is playing.
            if (audioPlaylist == null || audioPlaylist.size() == 0) {
                radio.audioService.setPlaylist(radio.playlist);
                radio.audioService.setPlayerType(3);
                radio.audioService.setRepeatMode(Radio54850.currentPlaybackMode());
            } else if (radio.playlist.isDifferent(audioPlaylist)) {
                radio.playlist = audioPlaylist;
                radio.audioService.setPlayerType(3);
                radio.audioService.setRepeatMode(Radio54850.currentPlaybackMode());
                Radio54850.currentPlaybackMode();
                PlaylistAdapter currentAdapter = (PlaylistAdapter) radio.getListAdapter();
                if (currentAdapter != null) {
                    currentAdapter.setPlaylist(audioPlaylist);
                }
            }
            Radio54850.currentPlaybackMode();
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Only the flag is cleared; audioService keeps its last reference.
        radio.serviceBound = false;
    }

}
