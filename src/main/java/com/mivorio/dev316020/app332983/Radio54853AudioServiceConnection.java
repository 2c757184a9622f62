/*
 * Connects the Radio54853 screen to the audio service. On connect it unwraps the WeakBinder, marks
 * the service bound, refreshes the playback UI and resumes the pause blink, and then reconciles
 * playlists. The activity, its adapter and the service end up sharing one Playlist object whenever
 * the playlists match or the service had none. Disconnect changes only the bound flag.
 */
package com.mivorio.dev316020.app332983;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Stores the bound audio service, refreshes track and playback views, then either gives the
 * service this playlist or adopts the service's own.
 */
final class Radio54853AudioServiceConnection implements ServiceConnection {
    final Radio54853 radio;

    Radio54853AudioServiceConnection(Radio54853 radio) {
        this.radio = radio;
    }

    @Override // android.content.ServiceConnection
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // The binder must be a WeakBinder whose target is an AudioService, or a cast throws before
        // serviceBound is set.
        this.radio.audioService = (AudioService) ((WeakBinder) iBinder).getTarget();
        this.radio.serviceBound = true;
        this.radio.updatePlaybackUi();
        if (this.radio.audioService != null && this.radio.isPlayingPlaylist() && this.radio.audioService.getState() == PlaybackState.Paused) {
            // blinkTask is used without a null check here, so it must exist before the service
            // connects while paused.
            this.radio.blinkTask.start();
        }
        if (this.radio.playlist != null && this.radio.audioService != null) {
            Playlist servicePlaylist = this.radio.audioService.getPlaylist();
            // A null or empty service playlist is replaced by ours; a non-empty one is adopted
            // only if it matches, otherwise left as is.
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
                // Take over the service's playlist when it matches ours
                if (this.radio.playlist.isSamePlaylist(servicePlaylist)) {
                    // Adopting the service's instance keeps this screen, the adapter and playback
                    // on the same playlist object.
                    this.radio.playlist = servicePlaylist;
                    // Both branches set player type 3 and the activity's repeat mode on the
                    // service, whichever playlist is kept.
                    this.radio.audioService.setPlayerType(3);
                    this.radio.audioService.setRepeatMode(this.radio.getRepeatMode());
                    // The adapter is switched too, so its rows read the same instance that
                    // playback advances.
                    PlaylistAdapter audioItemAdapter = (PlaylistAdapter) this.radio.getListAdapter();
                    if (audioItemAdapter != null) {
                        audioItemAdapter.setPlaylist(servicePlaylist);
                    }
                }
            } else {
                this.radio.audioService.setPlaylist(this.radio.playlist);
                this.radio.audioService.setPlayerType(3);
                this.radio.audioService.setRepeatMode(this.radio.getRepeatMode());
            }
        }
    }

    @Override // android.content.ServiceConnection
    public final void onServiceDisconnected(ComponentName componentName) {
        // Only the bound flag is cleared; audioService keeps its last reference.
        this.radio.serviceBound = false;
    }
}
