/*
 * Reacts to the playlist manager's broadcasts for the radio screen. A loaded or expanded playlist
 * replaces radio.playlist and gets repeat OFF and the screen's playback order. It is then pushed
 * to the list, and it is handed to the playback service if that service was on the old playlist or
 * had none. A missing saved playlist triggers an expand, and either a finished expand or an
 * expansion error hides the refresh spinner. Error statuses arrive as enum names and are parsed so
 * that bad values are ignored.
 */
package com.mivorio.dev316020.app332983;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies results from Radio54849_PlaylistManager to the radio screen. It is registered and
 * unregistered together with the screen's other receivers.
 */
public class Radio54849PlaylistManagerReceiver extends BroadcastReceiver
{
    final Radio54849 radio;

    public Radio54849PlaylistManagerReceiver(final Radio54849 radio)
    {
        this.radio = radio;
    }

    /**
     * Turns an enum name into a PlaylistStatus, giving null for null or an unknown name, so a
     * malformed broadcast is ignored rather than throwing from onReceive.
     */
    private static PlaylistStatus parseStatus(final String status)
    {
        if (status == null)
        {
            return null;
        }
        try
        {
            return PlaylistStatus.valueOf(status);
        }
        catch (IllegalArgumentException e)
        {
            return null;
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        // The action literals are the receivers of equals, so a null action matches no branch and
        // the method does nothing.
        final String action = intent.getAction();

        // A playlist has been loaded from a file.
        if ("com.mivorio.dev316020.app332983.Radio54849.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
        {
            // This is decided before radio.playlist is replaced, since it compares against the old
            // playlist. A service with no playlist also counts as using it.
            boolean audioServiceUsesCurrentPlaylist = false;
            // There are three outcomes: no service gives false; a service with no playlist gives
            // true; otherwise the result is true only when the service's playlist is the same as
            // the one about to be replaced.
            if (radio.audioService != null)
            {
                if (radio.audioService.getPlaylist() != null)
                {
                    if (radio.audioService.getPlaylist().isSamePlaylist(radio.playlist))
                    {
                        audioServiceUsesCurrentPlaylist = true;
                    }
                }
                else
                {
                    audioServiceUsesCurrentPlaylist = true;
                }
            }

            // A loaded playlist always gets repeat OFF and the screen's current playback order.
            final RepeatMode playbackRepeat = RepeatMode.OFF;
            // The playback order is taken from the screen rather than from the loaded file.
            final PlaybackOrder playbackOrder = radio.getPlaybackOrder();
            final Playlist loadedPlaylist =
                    intent.getParcelableExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.PLAYLIST");
            // A broadcast without a playlist extra leaves the screen, the file and the service
            // untouched.
            if (loadedPlaylist != null)
            {
                radio.playlist = loadedPlaylist;
                radio.playlist.setRepeatMode(playbackRepeat);
                radio.playlist.setPlaybackOrder(playbackOrder);

                // Repeat mode and order are set before the playlist is passed on, so every later
                // consumer sees the same settings.
                radio.updatePlaylist(radio.playlist);
                radio.refreshListAdapter(radio.getListView());
                // The loaded playlist is written back to the file straight away.
                radio.savePlaylistToFile();
                if (audioServiceUsesCurrentPlaylist)
                {
                    // audioService is non-null here, because the flag can only be true when the
                    // service existed at the check above.
                    radio.audioService.setPlaylist(radio.playlist);
                    radio.audioService.setPlayerType(Radio54849.PLAYER_TYPE);
                }
                // The playback UI is refreshed after the service has switched playlists, so it
                // reflects the new one.
                radio.updatePlaybackUi();
                // A paused service restarts the progress blink for the newly shown list.
                if (radio.audioService != null && radio.isCurrentPlaylistPlaying() &&
                    radio.audioService.getState() == PlaybackState.Paused)
                {
                    radio.startProgressBlink();
                }
            }
        }
        else if ("com.mivorio.dev316020.app332983.Radio54849.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        {
            // If no usable saved playlist exists, one is expanded from the resource arrays
            // instead.
            radio.expandPlaylist();
        }

        // A playlist has been expanded.
        else if ("com.mivorio.dev316020.app332983.Radio54849.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
        {
            // Same handling as PLAYLIST_LOADED. The expand request itself asked the manager to
            // save, so no save is queued here.
            boolean audioServiceUsesCurrentPlaylist = false;
            if (radio.audioService != null)
            {
                if (radio.audioService.getPlaylist() != null)
                {
                    if (radio.audioService.getPlaylist().isSamePlaylist(radio.playlist))
                    {
                        audioServiceUsesCurrentPlaylist = true;
                    }
                }
                else
                {
                    audioServiceUsesCurrentPlaylist = true;
                }
            }

            final RepeatMode playbackRepeat = RepeatMode.OFF;
            final PlaybackOrder playbackOrder = radio.getPlaybackOrder();
            final Playlist expandedPlaylist =
                    intent.getParcelableExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.PLAYLIST");
            if (expandedPlaylist != null)
            {
                // Unlike the loaded branch, this branch is not followed by a playback UI refresh
                // or a blink restart.
                radio.playlist = expandedPlaylist;
                radio.playlist.setRepeatMode(playbackRepeat);
                radio.playlist.setPlaybackOrder(playbackOrder);

                radio.updatePlaylist(radio.playlist);
                radio.refreshListAdapter(radio.getListView());
                // The same non-null guarantee for audioService holds here as in the loaded branch.
                if (audioServiceUsesCurrentPlaylist)
                {
                    radio.audioService.setPlaylist(radio.playlist);
                    radio.audioService.setPlayerType(Radio54849.PLAYER_TYPE);
                }
            }

            // The spinner is hidden even when the broadcast carried no playlist.
            radio.hideRefreshProgress();
        }

        // Errors
        else if (!"com.mivorio.dev316020.app332983.Radio54849.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.mivorio.dev316020.app332983.Radio54849.PlaylistManager.broadcast.ERROR".equals(action))
        {
            final String status = intent.getStringExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.STATUS");
            // Only ERROR_EXPANDING stops the spinner. Missing or unknown statuses are ignored.
            final PlaylistStatus playlistStatus = parseStatus(status);
            if (playlistStatus != null)
            {

                // Handle status
                switch (playlistStatus)
                {
                    case ERROR_EXPANDING:
                        radio.hideRefreshProgress();
                        break;
                    // New PlaylistStatus cases land here and are ignored.
                    default:
                        break;
                }
            }
        }
    }
}
