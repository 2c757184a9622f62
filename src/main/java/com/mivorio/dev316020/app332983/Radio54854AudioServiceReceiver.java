/*
 * Mirrors audio service broadcasts onto a Radio54854 screen. Playback state drives the play/pause
 * buttons, the progress blink, the seek bar and the time text. Position, now-playing text and
 * error broadcasts update the seek bar, the time label and the title. Every action is ignored
 * unless the activity reports that it is playing its own playlist. The activity's audioService,
 * seekBar and statusText fields may each be null, so each is checked before use.
 */
package com.mivorio.dev316020.app332983;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Radio54854AudioServiceReceiver extends BroadcastReceiver
{
    final Radio54854 activity;

    public Radio54854AudioServiceReceiver(Radio54854 radio)
    {
        super();
        this.activity = radio;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        // All handling is gated here, so broadcasts that arrive while another playlist plays leave
        // the screen untouched.
        if (this.activity.isPlayingPlaylist())
        {
            if ("com.mivorio.dev316020.app332983.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev316020.app332983.extra.STATE");
                intent.getIntExtra("com.mivorio.dev316020.app332983.extra.PLAYER_TYPE", 0);
                // The STATE extra must carry the name of a PlaybackState constant, because
                // Enum.valueOf throws on a missing or unknown name.
                switch (PlaybackState.valueOf(state))
                {
                case Preparing:
                    // Preparing starts a track from zero. The title comes from the service when it
                    // is bound, the buttons show the playing state, and the seek bar and time
                    // label are reset.
                    if (this.activity.audioService != null)
                    {
                        this.activity.setTrackTitle(this.activity.audioService.getNowPlayingText());
                    }
                    this.activity.updatePlayPauseButtons(true);
                    this.activity.stopProgressBlink();
                    if (this.activity.seekBar != null)
                    {
                        this.activity.seekBar.setProgress(0);
                    }
                    this.activity.setCurrentTimeText("0:00");
                    break;
                case Stopped:
                    this.activity.resetProgress();
                    this.activity.updatePlayPauseButtons(false);
                    this.activity.stopProgressBlink();
                    // The title is cleared only when statusText is set and differs from the
                    // no_track string, so that placeholder stays visible after a stop.
                    if (this.activity.statusText != null
                            && !this.activity.statusText.equals(this.activity.getString(R.string.no_track)))
                    {
                        this.activity.setTrackTitle("");
                    }
                    break;
                case Playing:
                    this.activity.refreshPlaybackState();
                    this.activity.updatePlayPauseButtons(true);
                    this.activity.stopProgressBlink();
                    break;
                case Paused:
                    // Paused is the only state that starts the blink; Preparing, Stopped and
                    // Playing all stop it.
                    this.activity.updatePlayPauseButtons(false);
                    this.activity.startProgressBlink();
                    break;
                default:
                    break;
                }
                // Runs for every state, unknown ones included, so the list rows redraw to match
                // the new state.
                BaseAdapter adapter = (BaseAdapter) this.activity.getListAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev316020.app332983.broadcast.POSITION_CHANGED".equals(action))
            {
                // The time label follows the position even without a seek bar, and a missing extra
                // reads as 0.
                if (this.activity.seekBar != null)
                {
                    int position = intent.getIntExtra("com.mivorio.dev316020.app332983.extra.SEEK_POSITION", 0);
                    this.activity.seekBar.setProgress(position);
                    this.activity.setCurrentTimeText(TimeFormat.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("com.mivorio.dev316020.app332983.extra.SEEK_POSITION", 0);
                    this.activity.setCurrentTimeText(TimeFormat.format(position));
                }
            }
            else if ("com.mivorio.dev316020.app332983.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.mivorio.dev316020.app332983.extra.NOW_PLAYING_TEXT");
                // Example: the text "Song A" arrives while the service is stopped and statusText
                // is not no_track, so the title becomes empty; null or empty text shows no_track
                // instead.
                if (text != null && text.length() != 0)
                {
                    if (this.activity.audioService != null
                            && this.activity.audioService.getState() == PlaybackState.Stopped
                            && this.activity.statusText != null
                            && !this.activity.statusText.equals(this.activity.getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
                else
                {
                    text = this.activity.getString(R.string.no_track);
                }
                this.activity.setTrackTitle(text);
            }
            else if (!"com.mivorio.dev316020.app332983.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev316020.app332983.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.mivorio.dev316020.app332983.extra.ERROR_MESSAGE");
                // A null message leaves the current title as it is.
                if (errorMessage != null)
                {
                    this.activity.setTrackTitle(errorMessage);
                }
            }
        }
    }
}
