/*
 * Handles playlist manager results for the Radio54852 screen. A loaded or expanded playlist taken
 * from the PLAYLIST extra gets repeat off and the activity's order, and it becomes the activity's
 * playlist. It is then reconciled with the playlist the audio service holds and handed to the
 * service. Loaded playlists are also saved and may restart the pause blink. A failed load triggers
 * expansion, and expansion results or expand errors hide the refresh spinner.
 */
package com.mivorio.dev316020.app332983;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio54852PlaylistManagerReceiver extends BroadcastReceiver {
	
	final Radio54852 radioActivity;
	
	public Radio54852PlaylistManagerReceiver(Radio54852 radioActivity) {
		super();
		
		this.radioActivity = radioActivity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.mivorio.dev316020.app332983.Radio54852.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // This is evaluated before the activity's playlist is replaced, so it compares the
            // service's playlist with the old one. A service with no playlist counts as matching.
            boolean matching = radioActivity.audioService != null  &&  
            		(radioActivity.audioService.getPlaylist() == null  ||  
            		radioActivity.audioService.getPlaylist().isSamePlaylist(radioActivity.playlist));
            Radio54852 activity = radioActivity;

    		// Repeat is off; the order comes from the activity.
    		RepeatMode repeatMode = RepeatMode.OFF;
    		PlaybackOrder playbackOrder = radioActivity.getPlaylistOrder();

        	// A missing extra skips everything else in this branch.
        	Playlist playlist = intent.getParcelableExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.PLAYLIST");
            if (playlist != null) {
	    		playlist.setRepeatMode(repeatMode);
	    		playlist.setPlaybackOrder(playbackOrder);
        		radioActivity.playlist = playlist;
        		
        		playlist = radioActivity.playlist;
        		// The label lets the block exit early when the service holds an unrelated
        		// playlist, which skips both the index sync and setPlaylist.
        		syncPlaylist:
        		if (radioActivity.audioService != null  &&  playlist != null) {
        			Playlist servicePlaylist = radioActivity.audioService.getPlaylist();
        			// With no service playlist, the new one is handed over without any index or
        			// state sync.
        			if (servicePlaylist != null) {
                        // For an identical playlist the index is left alone, and only the player
                        // state is copied.
                        if (!servicePlaylist.isIdentical(radioActivity.playlist)) {
		        			if (!servicePlaylist.isSamePlaylist(playlist)) {
		        				// The service holds another playlist; leave it untouched.
		        				break syncPlaylist;
		        			}
	        				// The service's index is kept if the item there is still the service's
	        				// current item. Otherwise the new playlist is searched, first by item
	        				// and then by URI. For example, index 4 pointing at a track other than
	        				// the one playing gives sameTrack false and a fresh lookup.
	        				int index = servicePlaylist.getCurrentIndex();
	        				boolean sameTrack = false;
	        				if (index != -1) {
	        					AudioItem oldItem = servicePlaylist.getItem(index);
	        					AudioItem newItem = radioActivity.audioService.getCurrentItem();
	        					if (AudioItem.isSameItem(oldItem, newItem)) {
	        						sameTrack = true;
	        					}
	        				}
	        				if (!sameTrack) {	        					
		        				index = -1;
	            				AudioItem item = radioActivity.audioService.getCurrentItem();
	            				if (item != null) {
	            					index = playlist.indexOf(item);
	            					if (index == -1) {
	            						index = playlist.indexOfUri(item.getUri());
	            					}
	            				}
	        				}
            				// Only a valid index is applied, so a -1 from a failed lookup leaves
            				// the new playlist's own current index.
            				if (playlist.isValidIndex(index)) {
	                			playlist.setCurrentIndex(index);
	        				}
                        }
            			// Copies the service's current playback state into the new playlist.
            			playlist.setPlayerState(radioActivity.audioService.getState());
        			}
                	radioActivity.audioService.setPlaylist(playlist);
            		radioActivity.audioService.setPlayerType(3);
        		}
            	// The list is rebuilt from the new playlist before it is saved.
            	radioActivity.setupListAdapter(radioActivity.getListView());
            	activity.savePlaylist();
                // When the service was on the old playlist or had none, it is given the new
                // instance and player type 3.
                if (matching) {
                	radioActivity.audioService.setPlaylist(playlist);
	            	radioActivity.audioService.setPlayerType(3);
                }
                radioActivity.updatePlaybackUi();
                // A paused service restarts the time blink, as a Paused state broadcast would.
                if (activity.audioService != null  &&  activity.isPlayingPlaylist()) {
                	if (activity.audioService.getState() == PlaybackState.Paused) {
                		if (activity.blinkTask != null) {
                			activity.blinkTask.start();
                		}
                	}
                }
            }
		} else if ("com.mivorio.dev316020.app332983.Radio54852.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// When loading fails, the playlist is expanded instead.
			radioActivity.expandPlaylist();
		} else if ("com.mivorio.dev316020.app332983.Radio54852.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Expansion takes the same steps as a load, but it does not save and does not restart
            // the blink.
            boolean matching = radioActivity.audioService != null  &&  
            		(radioActivity.audioService.getPlaylist() == null  ||  
            		radioActivity.audioService.getPlaylist().isSamePlaylist(radioActivity.playlist));

    		// Repeat is off; the order comes from the activity.
    		RepeatMode repeatMode = RepeatMode.OFF;
    		PlaybackOrder playbackOrder = radioActivity.getPlaylistOrder();

        	Playlist playlist = intent.getParcelableExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.PLAYLIST");
            if (playlist != null) {
	    		playlist.setRepeatMode(repeatMode);
	    		playlist.setPlaybackOrder(playbackOrder);
        		radioActivity.playlist = playlist;
        		
        		playlist = radioActivity.playlist;
        		syncPlaylist:
        		if (radioActivity.audioService != null  &&  playlist != null) {
        			Playlist servicePlaylist = radioActivity.audioService.getPlaylist();
        			if (servicePlaylist != null) {
                        if (!servicePlaylist.isIdentical(radioActivity.playlist)) {
		        			if (!servicePlaylist.isSamePlaylist(playlist)) {
		        				// The service holds another playlist; leave it untouched.
		        				break syncPlaylist;
		        			}
	        				int index = servicePlaylist.getCurrentIndex();
	        				boolean sameTrack = false;
	        				if (index != -1) {
	        					AudioItem oldItem = servicePlaylist.getItem(index);
	        					AudioItem newItem = radioActivity.audioService.getCurrentItem();
	        					if (AudioItem.isSameItem(oldItem, newItem)) {
	        						sameTrack = true;
	        					}
	        				}
	        				if (!sameTrack) {	        					
		        				index = -1;
	            				AudioItem item = radioActivity.audioService.getCurrentItem();
	            				if (item != null) {
	            					index = playlist.indexOf(item);
	            					if (index == -1) {
	            						index = playlist.indexOfUri(item.getUri());
	            					}
	            				}
	        				}
            				if (playlist.isValidIndex(index)) {
	                			playlist.setCurrentIndex(index);
	        				}
                        }
            			playlist.setPlayerState(radioActivity.audioService.getState());
        			}
                	radioActivity.audioService.setPlaylist(playlist);
            		radioActivity.audioService.setPlayerType(3);
        		}
            	radioActivity.setupListAdapter(radioActivity.getListView());
                if (matching) {
                	radioActivity.audioService.setPlaylist(playlist);
	            	radioActivity.audioService.setPlayerType(3);
                }
            }
            // This runs whether or not a playlist arrived, so the refresh spinner is hidden after
            // every expand result.
            radioActivity.hideRefreshProgress();
		} else if ("com.mivorio.dev316020.app332983.Radio54852.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		} else if ("com.mivorio.dev316020.app332983.Radio54852.PlaylistManager.broadcast.ERROR".equals(action)) {
        	String text = intent.getStringExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.STATUS");
        	if (text != null) {
        		// valueOf throws on a STATUS that is not a PlaylistStatus name. Only
        		// ERROR_EXPANDING has any effect.
        		PlaylistStatus status = PlaylistStatus.valueOf(text);
        		switch (status) {
		        	case ERROR_EXPANDING:
		        		radioActivity.hideRefreshProgress();
		        		break;
		        	default:
		        		break;
        		}
        	}
		}
	}
}
