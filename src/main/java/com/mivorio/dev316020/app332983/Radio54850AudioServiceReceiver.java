/*
 * Translates playback service broadcasts into UI updates on Radio54850, but only while the
 * activity reports that its playlist is the one playing. State changes drive the play/pause
 * buttons, the paused blink, the seek bar and the time label. Position broadcasts move the seek
 * bar and the time, and text and error broadcasts set the track title. The state arrives as a
 * PlaybackState name, and after each successfully parsed state the list adapter is told to redraw.
 */
package com.mivorio.dev316020.app332983;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
* Audio service broadcast receiver.
*/
public class Radio54850AudioServiceReceiver extends BroadcastReceiver
{
	/**
	 * Registered in the activity's onStart and unregistered in onStop, so it only runs while the
	 * activity is started.
	 */
	final Radio54850 activity;
	
	public Radio54850AudioServiceReceiver(Radio54850 activity)
	{
		this.activity = activity;
	}
	
	/**
	 * Returns null for a missing or unknown state name, so such broadcasts are ignored instead of
	 * throwing.
	 */
	private static PlaybackState parseState(String stateString)
	{
		if (stateString == null)
			return null;
		try
		{
			return PlaybackState.valueOf(stateString);
		}
		catch (IllegalArgumentException e)
		{
			return null;
		}
	}
	/**
	 * Handle audio service events:
	 * <ul>
	 * <li>Update the play/pause buttons and time display on state changes</li>
	 * <li>Update the seek bar and current time label on position changes</li>
	 * <li>Update the track title on now playing text changes and errors</li>
	 * </ul>
	 */
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		// A null action matches no literal's equals, so it falls through every branch.
		String action = intent.getAction();
		
		// Only process intents if we're playing this playlist

		if (activity.isPlayingPlaylist())
		{			
			// STATE
			if ("com.mivorio.dev316020.app332983.broadcast.STATE_CHANGED".equals(action))
			{
				// The state is sent as the enum constant's name string, which is why parseState is
				// applied below.
				String stateString = intent.getStringExtra("com.mivorio.dev316020.app332983.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev316020.app332983.extra.PLAYER_TYPE", 0);
				
				PlaybackState state = parseState(stateString);
				// An unknown or missing state returns before the adapter refresh, so the list is
				// not redrawn.
				if (state == null)
					return;
				
				switch (state)
				{
					// Preparing already shows the pause button, stops the paused blink, and resets
					// the time to zero.
					case Preparing:
					{
						// The title is taken from the service when one is bound; without a service
						// the old title stays.
						if (activity.audioService !=null )
							activity.setTrackTitle(activity.audioService.getNowPlayingText());
						// updatePlayButtons gets true for Preparing and Playing, and false for
						// Stopped and Paused.
						activity.updatePlayButtons(true);
						// Stop blinking and show the time display
						if (activity.blinkTask != null)
						{
							// Stopping the blink and forcing VISIBLE together keep the label from
							// being left in the hidden phase of a blink.
							if (activity.currentTimeView != null)
							{
								activity.blinkTask.stop();
								activity.currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						
						// Reset time to zero
						if (activity.seekBar != null)
							activity.seekBar.setProgress(0);
						activity.setCurrentTime("0:00");
						
						break;
					}
					// The seek bar is looked up lazily here. The title is cleared unless it shows
					// the no_track placeholder.
					case Stopped:
					{
						// Reset progress to zero
						if (activity.seekBar == null)
							activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
						if (activity.seekBar != null)
							activity.seekBar.setProgress(0);
							
						// Update current time field
						activity.setCurrentTime("0:00");
											
						// Switch icon to play
						activity.updatePlayButtons(false);
						
						// Stop blinking and show the time display
						if (activity.blinkTask != null)
						{
							if (activity.currentTimeView != null)
							{
								activity.blinkTask.stop();
								activity.currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						
						// Remove loading text
						if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
							activity.setTrackTitle("");
						
						break;
					}
					case Playing:
					{
						// Playing does not reset the seek bar or the time, leaving them to
						// position broadcasts.
						activity.refreshPlaybackUi();
						
						activity.updatePlayButtons(true);

						if (activity.blinkTask != null)
						{
							if (activity.currentTimeView != null)
							{
								activity.blinkTask.stop();
								activity.currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						
						break;
					}
					// Paused leaves the seek bar and the time where they are.
					case Paused:
					{
						// Switch icon to play
						activity.updatePlayButtons(false);
						
						// The time display blinks while paused; every other state stops the blink.
						if (activity.blinkTask != null)
							activity.blinkTask.start();
						
						break;
					}
					default:
						break;
				}
				
				// Redraws the rows after every state change so per-row indicators follow playback.
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				// The adapter is cast to BaseAdapter, so the list adapter must extend it.
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev316020.app332983.broadcast.POSITION_CHANGED".equals(action))
			{
				// Updates the time text even when there is no seek bar.
				if (activity.seekBar != null)
				{
					// A missing position extra defaults to 0.
					int position = intent.getIntExtra("com.mivorio.dev316020.app332983.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(position);
					activity.setCurrentTime(TimeFormat.format(position));
				}
				else
				{
					int position = intent.getIntExtra("com.mivorio.dev316020.app332983.extra.SEEK_POSITION", 0);
					activity.setCurrentTime(TimeFormat.format(position));
				}
			}
			else if ("com.mivorio.dev316020.app332983.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev316020.app332983.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. While stopped, any other pending text is blanked.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = activity.getString(R.string.no_track);
				else if (activity.audioService != null 
					&& activity.audioService.getState() == PlaybackState.Stopped)
				{
					// Checking statusText against no_track keeps that placeholder on screen
					// instead of blanking it.
					if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
						nowPlayingText = "";
				}
				activity.setTrackTitle(nowPlayingText);
			}
			else if ("com.mivorio.dev316020.app332983.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev316020.app332983.broadcast.ERROR".equals(action))
			{
				// A null message leaves the current title unchanged.
				String error = intent.getStringExtra("com.mivorio.dev316020.app332983.extra.ERROR_MESSAGE");
				if (error != null)
					activity.setTrackTitle(error);
			}	
		}
	}

}
