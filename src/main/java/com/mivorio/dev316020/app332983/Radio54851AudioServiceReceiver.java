/*
 * Turns audio service broadcasts into Radio54851 UI changes. State changes drive the play/pause
 * buttons, the blinking time label, the seek bar and the title. Position changes move the seek bar
 * and the elapsed time. Now-playing text and error messages go to the title.
 */
package com.mivorio.dev316020.app332983;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * Applies audio service broadcasts to the activity. Every broadcast is ignored unless the service
 * is playing this activity's playlist.
 */
public class Radio54851AudioServiceReceiver extends BroadcastReceiver {
	
	final Radio54851 radio;
	
	public Radio54851AudioServiceReceiver(Radio54851 activity) {
		this.radio = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if (radio.isPlayingThisPlaylist()) {
			// The action constants come first in equals, so a broadcast with a null action matches
			// no branch and changes nothing.
			if ("com.mivorio.dev316020.app332983.broadcast.STATE_CHANGED".equals(action)) {
				final String stateExtra = intent.getStringExtra("com.mivorio.dev316020.app332983.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev316020.app332983.extra.PLAYER_TYPE", 0);
				final PlaybackState state = parseState(stateExtra);
				// A missing or unknown state name parses to null, and the broadcast is dropped.
				if (state == null)
					return;
				switch (state) {
				case Preparing:
					if (radio.audioService != null) {
						// The title comes from the service, not the intent. If audioService is
						// still null, the previous title stays.
						radio.setTrackTitle(radio.audioService.getNowPlayingText());
					}
					// Preparing counts as active, so the buttons switch to the playing state
					// before any audio is heard.
					radio.updatePlayPauseButtons(true);
					// Stop blinking
					if (radio.blinkTask != null) {
						if (radio.currentTimeView != null) {
							// setVisibility follows stop, so the label ends visible whatever state
							// the last blink step left it in.
							radio.blinkTask.stop();
							radio.currentTimeView.setVisibility(View.VISIBLE);
						}
					}
					if (radio.seekBar != null)
						radio.seekBar.setProgress(0);
					// A preparing track starts from zero, so the bar and the label are reset
					// before any position broadcast arrives.
					radio.setElapsedTime("0:00");
					break;
				// The seek bar is looked up again because onStop clears it. The title is blanked
				// unless it already shows the no_track text.
				case Stopped:
					// Reset the seek bar and elapsed time
					if (radio.seekBar == null)
						radio.seekBar = (SeekBar)radio.findViewById(R.id.seekbar);
					if (radio.seekBar != null)
						radio.seekBar.setProgress(0);
					radio.setElapsedTime("0:00");
					radio.updatePlayPauseButtons(false);
					// Stop any active blinking
					if (radio.blinkTask != null) {
						if (radio.currentTimeView != null) {
							radio.blinkTask.stop();
							radio.currentTimeView.setVisibility(View.VISIBLE);
						}
					}
					if ((radio.statusText != null) && !radio.statusText.equals(radio.getString(R.string.no_track))) {
						radio.setTrackTitle("");
					}
					break;
				case Playing:
					// refreshPlayerUi redraws from the service, and then the buttons are set to
					// the playing state explicitly.
					radio.refreshPlayerUi();
					radio.updatePlayPauseButtons(true);
					// Stop blinking
					if (radio.blinkTask != null) {
						if (radio.currentTimeView != null) {
							radio.blinkTask.stop();
							radio.currentTimeView.setVisibility(View.VISIBLE);
						}
					}
					break;
				// Paused makes the elapsed time blink. Every other state stops the blinking and
				// leaves the time visible.
				case Paused:
					// Unlike the other states, Paused leaves the seek bar and elapsed time alone,
					// so the last position stays on screen while it blinks.
					radio.updatePlayPauseButtons(false);
					// Blink the elapsed time while paused
					if (radio.blinkTask != null)
						radio.blinkTask.start();
					break;
				default:
					break;
				}
				// Redraws after every state change so the row indicators follow.
				BaseAdapter adapter = (BaseAdapter)radio.getListAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev316020.app332983.broadcast.POSITION_CHANGED".equals(action)) {
				// Move the seek bar
				if (radio.seekBar != null) {
					// A missing extra defaults to 0, which moves the bar and the label back to the
					// start. Any value, say 65000, goes unchanged to both setProgress and
					// TimeFormat.format.
					final int seekPosition = intent.getIntExtra(
							"com.mivorio.dev316020.app332983.extra.SEEK_POSITION", 0);
					radio.seekBar.setProgress(seekPosition);
					// Update time counter
					radio.setElapsedTime(TimeFormat.format(seekPosition));
				} else {
					// Without a seek bar, only the label follows the position.
					final int seekPosition = intent.getIntExtra(
							"com.mivorio.dev316020.app332983.extra.SEEK_POSITION", 0);
					radio.setElapsedTime(TimeFormat.format(seekPosition));
				}
			} else if ("com.mivorio.dev316020.app332983.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				// Show the new now playing text
				String statusText = intent
						.getStringExtra("com.mivorio.dev316020.app332983.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. While stopped, new text is blanked unless the title
				// already reads no_track.
				if ((statusText == null) || (statusText.length() == 0)) {
					statusText = radio.getString(R.string.no_track);
				} else if ((radio.audioService != null)
						&& (radio.audioService.getState() == PlaybackState.Stopped)) {
					if ((radio.statusText != null)
							&& !radio.statusText.equals(radio.getString(R.string.no_track))) {
						// For example, while stopped with the title reading "Song A", the new text
						// "Song B" gives an empty title. If the title is null or already reads
						// no_track, "Song B" is shown.
						statusText = "";
					}
				}
				radio.setTrackTitle(statusText);
			} else if ("com.mivorio.dev316020.app332983.broadcast.TRACK_CHANGED".equals(action)) {
				// Track changes need no handling here
			} else if ("com.mivorio.dev316020.app332983.broadcast.ERROR".equals(action)) {
				final String errorText = intent
						.getStringExtra("com.mivorio.dev316020.app332983.extra.ERROR_MESSAGE");
				// A missing message leaves the current title in place.
				if (errorText != null) {
					radio.setTrackTitle(errorText);
				}
			}
		}
	}
	
	/**
	 * Maps a state name to PlaybackState, returning null for null or unknown names instead of
	 * throwing.
	 */
	private static PlaybackState parseState(String name) {
		// valueOf needs the exact constant name, so a name that differs only in case also ends up
		// as null.
		if (name == null)
			return null;
		try {
			return PlaybackState.valueOf(name);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
	
}
