/*
 * Applies playlist manager results to a Radio54854 screen. A loaded or expanded playlist replaces
 * the activity's playlist, gets repeat OFF and the activity's playback order, and is synced with
 * the service and shown in the list. A load failure starts expansion, and an expansion result or
 * expansion error hides the refresh progress. The service is handed the new playlist only when it
 * held no playlist or held the one being replaced.
 */
package com.mivorio.dev316020.app332983;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio54854PlaylistManagerReceiver extends BroadcastReceiver
{
    final Radio54854 activity;

    public Radio54854PlaylistManagerReceiver(Radio54854 radio)
    {
        super();
        this.activity = radio;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        boolean attachToService = false;
        String action = intent.getAction();
        if ("com.mivorio.dev316020.app332983.Radio54854.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
        {
            // Checked before the activity's playlist is replaced, so the comparison uses the old
            // playlist; a service holding some other playlist keeps it.
            if (this.activity.audioService != null && (this.activity.audioService.getPlaylist() == null
                    || this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist)))
            {
                attachToService = true;
            }
            // Repeat is always reset to OFF for a loaded playlist, while the order comes from the
            // activity.
            RepeatMode repeatMode = RepeatMode.OFF;
            PlaybackOrder playbackOrder = this.activity.getPlaylistMode();
            Playlist loadedPlaylist = intent.getParcelableExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.PLAYLIST");
            // A missing PLAYLIST extra leaves the current playlist and the service as they were.
            if (loadedPlaylist != null)
            {
                this.activity.playlist = loadedPlaylist;
                this.activity.playlist.setRepeatMode(repeatMode);
                this.activity.playlist.setPlaybackOrder(playbackOrder);
                // Sync and the list update see the new playlist before it is saved and handed to
                // the service.
                this.activity.syncWithService(this.activity.playlist);
                this.activity.updateListAdapter(this.activity.getListView());
                this.activity.savePlaylist();
                if (attachToService)
                {
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.setPlayerType(3);
                }
                // Only the loaded path refreshes the playback state, restarts the pause blink and
                // saves; the expanded path does none of these.
                this.activity.refreshPlaybackState();
                if (this.activity.audioService != null && this.activity.isPlayingPlaylist()
                        && this.activity.audioService.getState() == PlaybackState.Paused)
                {
                    this.activity.startProgressBlink();
                }
            }
        }
        else if ("com.mivorio.dev316020.app332983.Radio54854.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        {
            this.activity.expandPlaylist();
        }
        else if ("com.mivorio.dev316020.app332983.Radio54854.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
        {
            if (this.activity.audioService != null && (this.activity.audioService.getPlaylist() == null
                    || this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist)))
            {
                attachToService = true;
            }
            RepeatMode repeatMode = RepeatMode.OFF;
            PlaybackOrder playbackOrder = this.activity.getPlaylistMode();
            Playlist expandedPlaylist = intent.getParcelableExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.PLAYLIST");
            if (expandedPlaylist != null)
            {
                this.activity.playlist = expandedPlaylist;
                this.activity.playlist.setRepeatMode(repeatMode);
                this.activity.playlist.setPlaybackOrder(playbackOrder);
                this.activity.syncWithService(this.activity.playlist);
                this.activity.updateListAdapter(this.activity.getListView());
                if (attachToService)
                {
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.setPlayerType(3);
                }
            }
            // Runs even when the extra is missing, so the refresh indicator is hidden after every
            // expansion broadcast.
            this.activity.hideRefreshProgress();
        }
        else if (!"com.mivorio.dev316020.app332983.Radio54854.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.mivorio.dev316020.app332983.Radio54854.PlaylistManager.broadcast.ERROR".equals(action))
        {
            // PLAYLIST_SAVED gets no handling. For ERROR, the STATUS extra must name a
            // PlaylistStatus constant, because valueOf throws on an unknown name.
            String status = intent.getStringExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.STATUS");
            if (status != null)
            {
                PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                switch (playlistStatus)
                {
                // Only ERROR_EXPANDING hides the refresh progress; other statuses change nothing.
                case ERROR_EXPANDING:
                    this.activity.hideRefreshProgress();
                    break;
                default:
                    break;
                }
            }
        }
    }
}
