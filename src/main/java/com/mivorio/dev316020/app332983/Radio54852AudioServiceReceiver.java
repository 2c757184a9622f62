/*
 * Mirrors audio service playback broadcasts onto the Radio54852 screen: the play/pause buttons,
 * seek bar, elapsed time, track title and the blink of the time view while paused. One receiver
 * holds the activity and reads and writes its fields directly, and it may look up the seek bar
 * itself. Every action is dropped unless the activity reports that it is playing its own playlist.
 * State changes also refresh the list adapter.
 */
package com.mivorio.dev316020.app332983;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.SeekBar;

public class Radio54852AudioServiceReceiver extends BroadcastReceiver {
	
    final Radio54852 radioActivity;
    
    public Radio54852AudioServiceReceiver(Radio54852 radioActivity) {
		super();

		this.radioActivity = radioActivity;
	}
    
    @Override
	public void onReceive(Context context, final Intent intent) {
        String action = intent.getAction();
        // When isPlayingPlaylist is false, the intent is ignored entirely, errors included.
        if (radioActivity.isPlayingPlaylist()) {
	        if ("com.mivorio.dev316020.app332983.broadcast.STATE_CHANGED".equals(action)) {
	        	String stateName = intent.getStringExtra("com.mivorio.dev316020.app332983.extra.STATE");
	        	intent.getIntExtra("com.mivorio.dev316020.app332983.extra.PLAYER_TYPE", 0);
	        	// valueOf throws if the STATE extra is missing or is not a PlaybackState name.
	        	// States without a case fall to default, so only the adapter refresh runs.
	        	switch (PlaybackState.valueOf(stateName)) {
	                case Playing:
	                    radioActivity.updatePlaybackUi();
	                	radioActivity.updatePlayPauseButtons(true);
	                    // Leaving pause stops the blink and forces the time view visible, since
	                    // the last blink may have left it INVISIBLE.
	                    if (radioActivity.blinkTask != null  &&  radioActivity.currentTimeView != null) { 
	                    	radioActivity.blinkTask.stop();
	                    	radioActivity.currentTimeView.setVisibility(View.VISIBLE);
	                    }
	                	break;
	                case Paused:
	                	radioActivity.updatePlayPauseButtons(false);
	                    // blinkTask may still be null, so Paused only updates the buttons in that
	                    // case.
	                    if (radioActivity.blinkTask != null) { 
	                    	radioActivity.blinkTask.start();
	                    }
	                	break;
	                case Preparing:
	                	if (radioActivity.audioService != null) {
	            			// While preparing, the title comes from the service's now-playing text
	            			// rather than from this intent.
	            			radioActivity.setTrackTitle(radioActivity.audioService.getNowPlayingText());
	                	}
                		radioActivity.updatePlayPauseButtons(true);	                	
	                    if (radioActivity.blinkTask != null  &&  radioActivity.currentTimeView != null) { 
	                    	radioActivity.blinkTask.stop();
	                    	radioActivity.currentTimeView.setVisibility(View.VISIBLE);
	                    }
	                    // Preparing resets the position to the start: progress 0 and the text
	                    // "0:00".
	                    if (radioActivity.seekBar != null) {
	                        radioActivity.seekBar.setProgress(0);
	                    }
	        	        radioActivity.setCurrentTimeText("0:00");
	                	break;
	                case Stopped:
	                    // Stopped can arrive before the seek bar was looked up, so it is found by
	                    // id and kept on the activity. It stays null if the layout has no such
	                    // view.
	                    if (radioActivity.seekBar == null) {
	                        radioActivity.seekBar = (SeekBar) radioActivity.findViewById(R.id.seekbar);
	                    }
	                    if (radioActivity.seekBar != null) {
	                        radioActivity.seekBar.setProgress(0);
	                    }
	                    radioActivity.setCurrentTimeText("0:00");
	                    radioActivity.updatePlayPauseButtons(false);
	                    if (radioActivity.blinkTask != null  &&  radioActivity.currentTimeView != null) { 
	                    	radioActivity.blinkTask.stop();
	                    	radioActivity.currentTimeView.setVisibility(View.VISIBLE);
	                    }
	                    // The title is cleared only when statusText is non-null and differs from
	                    // the no_track string, so the placeholder stays.
	                    if (radioActivity.statusText != null  &&  !radioActivity.statusText.equals(radioActivity.getString(R.string.no_track))) {
			        		radioActivity.setTrackTitle("");
	                    }
	                	break;
	                default:
	                	break;
	            }
				// This runs after every state, including default. A non-null adapter must be a
				// BaseAdapter, or the cast throws.
				ListAdapter adapter = radioActivity.getListAdapter();
            	if (adapter != null) {
                    ((BaseAdapter) adapter).notifyDataSetChanged();
            	}
	        } else if ("com.mivorio.dev316020.app332983.broadcast.POSITION_CHANGED".equals(action)) {
	            // SEEK_POSITION defaults to 0. Without a seek bar only the time text moves; for
	            // example, a missing extra shows TimeFormat.format(0).
	            if (radioActivity.seekBar != null) {
	                int position = intent.getIntExtra("com.mivorio.dev316020.app332983.extra.SEEK_POSITION", 0);
	                radioActivity.seekBar.setProgress(position);
	                radioActivity.setCurrentTimeText(TimeFormat.format(position));
	            } else {
	                int position = intent.getIntExtra("com.mivorio.dev316020.app332983.extra.SEEK_POSITION", 0);
	                radioActivity.setCurrentTimeText(TimeFormat.format(position));
	            }
	    	} else if ("com.mivorio.dev316020.app332983.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	        	String text = intent.getStringExtra("com.mivorio.dev316020.app332983.extra.NOW_PLAYING_TEXT");
	        	// Null or empty text shows the no_track placeholder. Non-empty text becomes an
	        	// empty title when the service is Stopped and a real title is on screen.
	        	if (text == null  ||  text.length() == 0) {
	        		text = radioActivity.getString(R.string.no_track);
	        	} else {
	        		if (radioActivity.audioService != null  &&  radioActivity.audioService.getState() == PlaybackState.Stopped) {
	        			if (radioActivity.statusText != null  &&  !radioActivity.statusText.equals(radioActivity.getString(R.string.no_track))) {
	    	        		text = "";
	        			}
	        		}
	        	}
	        	radioActivity.setTrackTitle(text);
	        } else if ("com.mivorio.dev316020.app332983.broadcast.TRACK_CHANGED".equals(action)) {
	        	// Nothing to update for a track change.
	        } else if ("com.mivorio.dev316020.app332983.broadcast.ERROR".equals(action)) {
	            // A missing ERROR_MESSAGE extra leaves the current title unchanged.
	            String text = intent.getStringExtra("com.mivorio.dev316020.app332983.extra.ERROR_MESSAGE");
	            if (text != null) {
	            	radioActivity.setTrackTitle(text);
	            }
	        }
        }
    }
}
