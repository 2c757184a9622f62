/*
 * Turns audio service broadcasts into updates on the Radio54853 screen. State changes drive the
 * play/pause buttons, the seek bar reset, the title and the time blink. Position changes move the
 * seek bar and time text, and now-playing text and error messages set the title. The receiver
 * writes the activity's fields directly and may look up the seek bar itself. TRACK_CHANGED and
 * unknown actions change nothing.
 */
package com.mivorio.dev316020.app332983;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * Updates the controls from AudioService broadcasts. Every event is ignored unless the service is
 * playing this activity's playlist.
 */
public class Radio54853AudioServiceReceiver extends BroadcastReceiver {

	final Radio54853 activity;

	public Radio54853AudioServiceReceiver(Radio54853 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String intentAction = intent.getAction();
		if (activity.isPlayingPlaylist()) {
			if ("com.mivorio.dev316020.app332983.broadcast.STATE_CHANGED".equals(intentAction)) {
				String stateString = intent.getStringExtra("com.mivorio.dev316020.app332983.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev316020.app332983.extra.PLAYER_TYPE",
						0);
				// A missing state extra makes valueOf throw, and so does a name that is not a
				// PlaybackState constant.
				PlaybackState state = PlaybackState.valueOf(stateString);
				switch (state) {

				case Preparing: {
					if (activity.audioService != null) {
						// The title comes from the service, not from this intent.
						activity.setTrackTitle(activity.audioService
								.getNowPlayingText());
					}

					activity.updatePlayPauseButtons(true);

					if (activity.timeCurrentView != null && activity.blinkTask != null) {
						activity.blinkTask.stop();
						activity.timeCurrentView.setVisibility(View.VISIBLE);
					}
					// A track being prepared starts at the beginning: progress 0 and the text
					// "0:00".
					if (activity.seekBar != null)
						activity.seekBar.setProgress(0);
					activity.setCurrentTime("0:00");
				}
					break;
				case Playing: {
					// Playing refreshes the whole playback UI before it sets the buttons.
					activity.updatePlaybackUi();

					activity.updatePlayPauseButtons(true);

					if (activity.timeCurrentView != null && activity.blinkTask != null) {
						activity.blinkTask.stop();
						activity.timeCurrentView.setVisibility(View.VISIBLE);
					}
				}
					break;
				case Paused:

					activity.updatePlayPauseButtons(false);
					// Paused starts blinkTask. Preparing, Playing and Stopped stop it and leave
					// the time view visible.
					if (activity.blinkTask != null)
						activity.blinkTask.start();
					break;
				case Stopped:
					// The seek bar may not have been looked up yet. It is fetched by id and kept
					// on the activity, and it stays null if the view is absent.
					if (activity.seekBar == null)
						activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
					if (activity.seekBar != null)
						activity.seekBar.setProgress(0);
					activity.setCurrentTime("0:00");

					activity.updatePlayPauseButtons(false);

					if (activity.timeCurrentView != null && activity.blinkTask != null) {
						activity.blinkTask.stop();
						activity.timeCurrentView.setVisibility(View.VISIBLE);
					}
					// The title is blanked only when it shows something other than the no_track
					// placeholder.
					if (activity.statusText == null
							|| activity.statusText.equals(activity
									.getString(R.string.no_track)))
						break;
					activity.setTrackTitle("");
					break;
				}
				// The list is redrawn after each state change so the rows show the new state.
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				// A null adapter, as before the list is set up, skips the redraw.
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev316020.app332983.broadcast.POSITION_CHANGED"
					.equals(intentAction)) {
				// SEEK_POSITION defaults to 0. The same value feeds the bar and the text; for
				// example, 0 gives progress 0 and TimeFormat.format(0). Without a seek bar only
				// the text moves.
				if (activity.seekBar != null) {
					int seekPosition = intent.getIntExtra(
							"com.mivorio.dev316020.app332983.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(seekPosition);
					activity.setCurrentTime(TimeFormat.format(seekPosition));
				} else {
					activity.setCurrentTime(TimeFormat
							.format(intent.getIntExtra(
									"com.mivorio.dev316020.app332983.extra.SEEK_POSITION", 0)));
				}
			} else if ("com.mivorio.dev316020.app332983.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(intentAction)) {
				String text = intent
						.getStringExtra("com.mivorio.dev316020.app332983.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track placeholder. While stopped with a real title
				// shown, new text blanks the title instead.
				if (text == null || text.length() == 0)
					text = activity.getString(R.string.no_track);
				else if (activity.audioService != null
						&& activity.audioService.getState() == PlaybackState.Stopped
						&& activity.statusText != null
						&& !activity.statusText.equals(activity
								.getString(R.string.no_track)))
					text = "";
				activity.setTrackTitle(text);
			} else if (!"com.mivorio.dev316020.app332983.broadcast.TRACK_CHANGED".equals(intentAction)
					&& "com.mivorio.dev316020.app332983.broadcast.ERROR".equals(intentAction)) {
				// Only ERROR reaches this branch. A missing ERROR_MESSAGE keeps the current title.
				String statusText = intent
						.getStringExtra("com.mivorio.dev316020.app332983.extra.ERROR_MESSAGE");

				if (statusText != null)
					activity.setTrackTitle(statusText);
			}
		}
	}
}
