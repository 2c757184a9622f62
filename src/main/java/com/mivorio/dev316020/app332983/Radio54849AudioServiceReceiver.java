/*
 * Turns four kinds of AudioService broadcast, told apart by their action strings, into updates of
 * the Radio54849 screen: state changes, position ticks, now-playing text and errors. A state
 * change sets the play and pause buttons, the progress blink and the progress display, then
 * redraws the list rows. Position ticks fill the seek bar and the time text, while text and error
 * broadcasts set the title line.
 */
package com.mivorio.dev316020.app332983;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Updates the radio screen from AudioService broadcasts. Registered in onStart and unregistered in
 * onStop.
 */
public class Radio54849AudioServiceReceiver extends BroadcastReceiver
{
    /**
     * The screen whose views and audioService field every broadcast updates.
     */
    final Radio54849 radio;

    public Radio54849AudioServiceReceiver(final Radio54849 radio)
    {
        this.radio = radio;
    }

    /**
     * Returns null for a missing or unknown name instead of throwing, and the broadcast is then
     * dropped.
     */
    private static PlaybackState parseState(final String state)
    {
        if (state == null)
        {
            return null;
        }
        try
        {
            // valueOf needs the exact constant name: "Playing" matches, while "PLAYING" or
            // "playing" gives null.
            return PlaybackState.valueOf(state);
        }
        catch (IllegalArgumentException e)
        {
            return null;
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        final String action = intent.getAction();

        // Broadcasts are ignored unless the service is playing this screen's playlist.
        if (radio.isCurrentPlaylistPlaying())
        {
            if ("com.mivorio.dev316020.app332983.broadcast.STATE_CHANGED".equals(action))
            {
                final String state =
                        intent.getStringExtra("com.mivorio.dev316020.app332983.extra.STATE");
                intent.getIntExtra("com.mivorio.dev316020.app332983.extra.PLAYER_TYPE", 0);

                final PlaybackState playbackState = parseState(state);
                if (playbackState == null)
                {
                    // An unreadable state changes nothing, not even the list rows.
                    return;
                }

                switch (playbackState)
                {
                case Preparing:
                    // audioService may still be null, so the title is refreshed only when the
                    // service is present.
                    if (radio.audioService != null)
                    {
                        radio.setTrackTitle(radio.audioService.getNowPlayingText());
                    }
                    radio.updatePlayPauseButtons(true);
                    radio.stopProgressBlink();
                    if (radio.seekBar != null)
                    {
                        // Preparing a new track resets the bar and the label to zero; the next
                        // position broadcast moves them on.
                        radio.seekBar.setProgress(0);
                    }
                    radio.setTimeText("0:00");
                    break;
                case Stopped:
                    radio.resetProgress();
                    radio.updatePlayPauseButtons(false);
                    radio.stopProgressBlink();
                    // The title is cleared on stop unless it already shows the no_track
                    // placeholder.
                    if (radio.statusText != null &&
                        !radio.statusText.equals(radio.getString(R.string.no_track)))
                    {
                        // Clear the track name
                        radio.setTrackTitle("");
                    }
                    break;
                case Playing:
                    radio.updatePlaybackUi();
                    radio.updatePlayPauseButtons(true);
                    radio.stopProgressBlink();
                    break;
                case Paused:
                    radio.updatePlayPauseButtons(false);
                    // Paused is the only state here that starts the blink; the other three handled
                    // states stop it, so leaving a pause in any of them ends the blink.
                    radio.startProgressBlink();
                    break;
                default:
                    break;
                }

                // Refresh the list rows
                final BaseAdapter adapter = (BaseAdapter) radio.getListAdapter();
                if (adapter != null)
                {
                    // Runs after every state broadcast that parsed, including one that reaches the
                    // default case.
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev316020.app332983.broadcast.POSITION_CHANGED".equals(action))
            {
                // The time text is updated even when the seek bar view is missing. The position
                // defaults to 0.
                if (radio.seekBar != null)
                {
                    // A missing extra gives 0, so the bar and the label show the start.
                    final int position =
                            intent.getIntExtra("com.mivorio.dev316020.app332983.extra.SEEK_POSITION", 0);
                    radio.seekBar.setProgress(position);
                    radio.setTimeText(TimeFormat.format(position));
                }
                else
                {
                    final int position =
                            intent.getIntExtra("com.mivorio.dev316020.app332983.extra.SEEK_POSITION", 0);
                    radio.setTimeText(TimeFormat.format(position));
                }
            }
            else if ("com.mivorio.dev316020.app332983.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.mivorio.dev316020.app332983.extra.NOW_PLAYING_TEXT");
                // Empty now-playing text shows the placeholder. Non-empty text that arrives after
                // a stop clears the title instead.
                if (text == null || text.length() == 0)
                {
                    // Example: an empty string, or no extra at all, shows the no_track text
                    // instead of a blank title.
                    text = radio.getString(R.string.no_track);
                }
                else
                {
                    if (radio.audioService != null
                            && radio.audioService.getState() == PlaybackState.Stopped
                            && radio.statusText != null
                            && !radio.statusText.equals(radio.getString(R.string.no_track)))
                    {
                        // Clear the track name
                        text = "";
                    }
                }
                radio.setTrackTitle(text);
            }
            else if (!"com.mivorio.dev316020.app332983.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev316020.app332983.broadcast.ERROR".equals(action))
            {
                // A null message leaves the title as it was.
                final String msg = intent.getStringExtra("com.mivorio.dev316020.app332983.extra.ERROR_MESSAGE");
                if (msg != null)
                {
                    radio.setTrackTitle(msg);
                }
            }
        }
    }
}
