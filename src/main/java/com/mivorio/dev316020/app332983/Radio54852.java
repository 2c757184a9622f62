/*
 * Shows this screen's radio playlist in a list and drives playback through AudioService, which it
 * binds in onStart and releases in onStop. When the playlist is expandable, the playlist is not
 * built here: load, expand and save requests go as intents to Radio54852_PlaylistManager, and the
 * receivers registered in onStart take its broadcasts and those of the audio and ringtone
 * services. A fixed playlist is built directly from resource arrays in onCreate. Taps, the context
 * menu and the options menu turn into service intents or direct calls on audioService and
 * audioCacheService. Scroll position, shuffle and repeat choices go to SharedPreferences, and the
 * open track-info dialog's fields are saved to the instance-state Bundle so a recreated activity
 * can show it again.
 */
package com.mivorio.dev316020.app332983;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

public class Radio54852 extends SherlockListActivity implements View.OnClickListener {

	/**
	 * The playlist this screen shows and hands to the service. onCreate builds it only when the
	 * track list is not expandable; otherwise this class only asks the playlist manager to load
	 * it, so every use here checks for null.
	 */
	Playlist playlist;
	/**
	 * Both connection objects hold this activity so they can fill in audioService,
	 * audioCacheService and the bound flags when the services connect.
	 */
	private ServiceConnection audioConnection = new Radio54852AudioServiceConnection(this);
	private ServiceConnection cacheConnection = new Radio54852CacheServiceConnection(this);
	/**
	 * Null until the audio connection sets it; onDestroy clears it, and every service call here
	 * checks it first.
	 */
	AudioService audioService;
	AudioCacheService audioCacheService;
	boolean cacheServiceBound;
	
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private SourceType streamMode = SourceType.STREAM;
	
    /**
     * One toast reused by showToast, so each new status message replaces the text of the same
     * toast instead of making another one.
     */
    private Toast statusToast = null;

    /**
     * Set just before bindService is called and cleared only in onStop's unbind branch, so onStart
     * does not bind a second time while a bind is pending.
     */
    private boolean bindingInProgress = false;
    
    /**
     * While these three flags are false, onCreateContextMenu adds no ringtone, notification or
     * alarm entries, and onContextItemSelected ignores groups 1 to 3.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * While false, onCreateOptionsMenu removes the share action item. Sharing is still possible
     * from the context menu (shareAllowed) and the R.id.share option case.
     */
    private boolean shareVisible = false;
    boolean blinkShowsTime = false;

    /**
     * Non-null only after onCreateOptionsMenu ran with refreshNeeded set; showRefreshProgress
     * falls back to progressPending when it is still null.
     */
    private MenuItem refreshMenuItem;
    
    /**
     * ListView scroll state carried from onRestoreInstanceState to onResume, applied once there
     * and then dropped.
     */
    private Parcelable listState;
    
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
     * expandable and saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * True while the track-info dialog is on screen. Together with the trackInfo fields below it
     * is written to the Bundle in onSaveInstanceState and read back in onCreate, so the dialog
     * contents survive a rotation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY; 
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. Non-null from the context-menu choice until the fetch
     * ends or fails, and saved as GettingTrackInfo so a recreated activity knows a fetch was
     * pending.
     */
    AudioItem trackInfoItem; 
    /**
     * onStop cancels this task if it is set.
     */
    private TrackInfoTask trackInfoTask;
    /**
     * The running fetch started in onPrepareDialog for dialog 3; onDestroy cancels it.
     */
    Cancellable trackInfoLoader;
    
    /**
     * The last text given to setTrackTitle, kept even when no title view exists so onCreate can
     * restore it from the Bundle.
     */
    String statusText;
    
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    SeekBar seekBar;
    
    boolean serviceBound = false;
    
    /**
     * Whether the playlist comes from the playlist manager rather than the resource arrays. It
     * decides the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    
    /**
     * Remembers a progress request made before the refresh menu item existed; onCreateOptionsMenu
     * replays it once the item is found.
     */
    private boolean progressPending;
    
    /**
     * Added to a list position to get a playlist index (and subtracted for the reverse in
     * goto_current_track), so rows and playlist indexes stay in step.
     */
    private int playlistOffset;
    
    /**
     * Set in onRetainNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;
    
    /**
     * -1 until onCreate asks ActivityHelper for it; used for the navigation list and for the
     * fallback share text.
     */
    int activityIndex = -1;
    
    TextView currentTimeView;
    
    private TextView trackTitleView;
    
    private ImageView albumArtView;
    
    /**
     * Created with the activity on the main thread, so error runnables posted from onPrepareDialog
     * run after the current dialog callback returns.
     */
    private final Handler uiHandler = new Handler();
    
    private Radio54852AudioServiceReceiver audioServiceReceiver;
    
    private Radio54852SetRingtoneReceiver ringtoneReceiver;
    
    private Radio54852PlaylistManagerReceiver playlistManagerReceiver;
    
	RepeatingTask blinkTask = new RepeatingTask(new Radio54852BlinkRunnable(this));
    
    /**
     * Posted one second ahead by updatePlaybackUi while the service is playing.
     */
    Runnable positionUpdater = new PositionUpdater(this); 
        
    /**
     * Builds the share text for a track as "title (artist, album, year)", leaving out empty parts
     * and the parentheses when all three are empty, then appends the URI for remote items. For
     * example, title "Song", artist "A", no album and year "1999" give "Song (A, 1999)". Without a
     * title, the URI alone is used. A null item still goes through the listening_to format, with
     * an empty argument.
     */
    private String buildNowPlayingText(AudioItem item) {
		String result = "";
		if (item != null) {
			String title = item.getTitle(); 
			if (title != null  &&  title.length() > 0) {
				result = title;
				String artist = item.getArtist();
				boolean haveArtist = artist != null  &&  artist.length() > 0;
				String album = item.getAlbum();
				boolean haveAlbum = album != null  &&  album.length() > 0;
				String year = item.getYear();
				boolean haveYear = year != null  &&  year.length() > 0;
				if (haveArtist  ||  haveAlbum  ||  haveYear) {
					result += " (";
					if (haveArtist) {
						result += artist;
						if (haveAlbum) {
							result += ", " + album;
						}
						if (haveYear) {
							result += ", " + year;
						}
					} else if (haveAlbum) {
						result += album;
						if (haveYear) {
							result += ", " + year;
						}
					} else if (haveYear) {
						result += year;
					}
					result += ")";
				}
				if (item.isRemote()) {
					if (result.length() > 0) {
						result += " ";
					}
					result += item.getUri();
				}
			} else {
				title = item.getUri();
				if (title != null  &&  title.length() > 0) {
					result = item.getUri();
				}
			}
		}
		return getString(R.string.listening_to, result);
    }
    
    /**
     * Hands a playlist track to SetRingtoneService as a ringtone, notification or alarm sound. It
     * refuses with a toast when external storage is not mounted, the index is invalid, the
     * playlist is null or the item is a live stream. The outcome comes back as the RINGTONE_SET or
     * ERROR broadcast that ringtoneReceiver listens for.
     */
    private void setAsSound(int position, int soundType) {
    	if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem item = null;
	    	if (playlist != null) {
	    		if (playlist.isValidIndex(position)) {
	    			item = playlist.getItem(position);
	    		}
	    		if (item != null) {
			        if (item.getTrackType().isLiveStream()) {
			        	String typeName = ringtoneTypeName(soundType);
			        	Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
			        } else {
			            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			            // A missing TelephonyManager counts as able; only a device that reports
			            // PHONE_TYPE_NONE is kept from setting a ringtone, while notification and
			            // alarm sounds are still allowed there.
			            boolean canSetRingtone = tm == null  ||  tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
			            
			            if (!canSetRingtone  &&  soundType == RingtoneManager.TYPE_RINGTONE) {
			            	Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			            } else {
			            	Intent intent = new Intent(this, SetRingtoneService.class);
			            	intent.putExtra("com.mivorio.dev316020.app332983.SetRingtoneService.AUDIO_ITEM", item); 
			            	// The playlist folder is sent along with the item, presumably so the
			            	// service can find asset tracks that live under that folder.
			            	intent.putExtra("com.mivorio.dev316020.app332983.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder()); 
			                intent.putExtra("com.mivorio.dev316020.app332983.SetRingtoneService.RINGTONE_TYPE", soundType);
			            	startService(intent);
			            }
			        }
	    		} else {
	    			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	    		}
	    	} else {
	    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    	}
    	} else {
        	String typeName = ringtoneTypeName(soundType);
        	Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
    	}
    }
    
    /**
     * Asks the playlist manager to read the saved JSON playlist, passing the largest age the
     * caller accepts. onCreate passes 0 or one day, and onRestart passes one day (24 * 60 * 60 *
     * 1000 = 86,400,000 ms). The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void loadPlaylist(long maxPlaylistAgeMillisecs) {
		Intent playlistIntent = new Intent("com.mivorio.dev316020.app332983.Radio54852.PlaylistManager.action.LOAD", null, this, Radio54852_PlaylistManager.class);
    	playlistIntent.putExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.FILENAME", "Radio54852_playlist.json");
    	playlistIntent.putExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAgeMillisecs);
		startService(playlistIntent);
    }
    
    /**
     * Creates the PlaylistAdapter the first time and later only swaps in the current playlist, so
     * the ListView keeps its adapter. It then scrolls back to the row and pixel offset that
     * saveListPosition stored, or to row 0 at offset 0 when nothing was saved.
     */
    void setupListAdapter(ListView listView) {
    	if (listView != null) {
        	if (getListAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio54852);
                setListAdapter(adapter);
        	} else {
        		PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
        		if (adapter != null) {
	        		adapter.setPlaylist(playlist);
        		}
        	}
    		
    		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    		if (prefs != null) {
    			int listIndex = prefs.getInt("listIndex", 0);
    			int listTop = prefs.getInt("listTop", 0);
    			getListView().setSelectionFromTop(listIndex, listTop);
    		}
    	}
    }
     
    /**
     * Applies the order to this screen's playlist and to the service's playlist, which may be a
     * different object. It then stores the order name under PLAYLIST_MODE with a synchronous
     * commit. getPlaylistOrder reads the order back from the playlist, not from this preference.
     */
    private void setPlaylistOrder(PlaybackOrder order, String message) {
		if (playlist != null) {
			playlist.setPlaybackOrder(order);
		}
    	Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
    	if (audioPlaylist != null) {
    		audioPlaylist.setPlaybackOrder(order);
    	}
    	SharedPreferences storedState = getSharedPreferences("com.mivorio.dev316020.app332983.AudioActivity", Context.MODE_PRIVATE);
		if (storedState != null) {
    		SharedPreferences.Editor editor = storedState.edit();
        	if (editor != null) {
        		editor.putString("PLAYLIST_MODE", order.name());
        		editor.commit();
        	}
		}
    	if (message != null  &&  message.length() > 0) {
    		showToast(message);
    	}
    }
    
    /**
     * Same pattern as setPlaylistOrder for the repeat mode. The stored REPEAT_MODE value is what
     * getRepeatMode returns, so the repeat button cycles from the saved choice even when no
     * playlist exists yet.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
    	if (audioService != null) {
    		audioService.setRepeatMode(mode);
    	}
    	if (playlist != null) {
    		playlist.setRepeatMode(mode);
    	}
    	SharedPreferences storedState = getSharedPreferences("com.mivorio.dev316020.app332983.AudioActivity", Context.MODE_PRIVATE);
		if (storedState != null) {
	    		SharedPreferences.Editor editor = storedState.edit();
	        	if (editor != null) {
	        		editor.putString("REPEAT_MODE", mode.name());
	        		editor.commit();
	        	}
		}
    	if (message != null  &&  message.length() > 0) {
    		showToast(message);
    	}
    }
    
    /**
     * Ignores null or empty messages, which lets menu callers pass null to change a mode silently.
     */
    private void showToast(String message) {
    	if (message != null  &&  message.length() > 0) {
    		if (statusToast == null) {
    			statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    		}
    		if (statusToast != null) {
    			statusToast.setText(message);
    			statusToast.show();
    		}
    	}
    }
    
    /**
     * Shows exactly one of play and pause. Pause is shown only when playing is true and the
     * service is playing this screen's playlist, so another screen's playback always shows play
     * here. The button views are looked up lazily because onStop may leave them unset.
     */
    void updatePlayPauseButtons(boolean playing) {
    	if (playing  &&  isPlayingPlaylist()) {
            playing = true;
    	} else {
            playing = false;
    	}
    	if (playButton == null) {
    		playButton = (ImageButton) findViewById(R.id.play);
    	}
    	if (playButton != null) {
        	if (playing) {
    			playButton.setVisibility(View.GONE);
        	} else {
    			playButton.setVisibility(View.VISIBLE);
        	}
    	}
    	if (pauseButton == null) {
    		pauseButton = (ImageButton) findViewById(R.id.pause);
    	}
    	if (pauseButton != null) {
        	if (playing) {
            	pauseButton.setVisibility(View.VISIBLE);
        	} else {
            	pauseButton.setVisibility(View.GONE);
        	}
    	}
    }
    
    // True if the audio cache holds a file for the given source.
    boolean isCached(String uri) {
    	return audioCacheService != null  &&  uri != null  &&  uri.length() > 0
    			&&  new File(audioCacheService.getPath(uri)).exists();
    }
    
    /**
     * Plays the given playlist index. It makes it current, gives the playlist to the service and
     * sends the play intent with TRACK_INDEX, then binds if the service is not yet bound. The item
     * is read through the adapter, so the index must also be valid for the adapter. Nulling
     * trackTitleView forces updatePlaybackUi to fetch the new title, because it only calls
     * setTrackTitle while that view is null.
     */
    private void playTrack(int index) {
    	if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem item = (AudioItem) getListAdapter().getItem(index);
    	if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.setPlayerType(3);
                audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev316020.app332983.extra.TRACK_INDEX", index);
				startService(intent);
				trackTitleView = null;
                if (!serviceBound) {
                	bindingInProgress = true;
                	bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
    	}
    }
    
    void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
        	currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
        	currentTimeView.setText(text);
        }	
    }
    
    /**
     * Only the three RingtoneManager types reach this; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
    	String result;
    	switch (type) {
	    	case RingtoneManager.TYPE_RINGTONE:
	    		result = getString(R.string.ringtone);
	    		break;
	    	case RingtoneManager.TYPE_NOTIFICATION:
	    		result = getString(R.string.notification_sound);
	    		break;
	    	case RingtoneManager.TYPE_ALARM:
	    		result = getString(R.string.alarm_sound);
	    		break;
	    	default:
	    		throw new IllegalArgumentException("Invalid type: " + type);
    	}
    	return result;
    }
    	
    /**
     * Stores the text before touching the view, so the text is saved in onSaveInstanceState even
     * when the layout has no title view.
     */
    void setTrackTitle(String text) {
        statusText = text;
    	if (trackTitleView == null) {
        	trackTitleView = (TextView) findViewById(R.id.track_title);
    	}
    	if (trackTitleView != null) {
        	trackTitleView.setText(text);
    	}    	
    }
    
    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
     * to the JSON file afterwards. The built playlist carries only the name, order, repeat OFF and
     * owner; the manager fills in the tracks and answers with PLAYLIST_EXPANDED or ERROR. If the
     * builder returns null, the current playlist is put back into the list with a toast instead.
     */
    final void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev316020.app332983.Radio54852.PlaylistManager.action.EXPAND", null, this, Radio54852_PlaylistManager.class);
    	PlaylistBuilder builder = new PlaylistBuilder(this);
    	Playlist newPlaylist = builder
    			.setName("Radio54852/radio_playlist_332983_316020_54852")
	    		.setExpandMode(ExpandMode.AUTOMATIC)
	    		.setPlaybackOrder(getPlaylistOrder())
	    		.setRepeatMode(RepeatMode.OFF)
	    		.setOwner(getClass().getName())
	    		.build();
    	if (newPlaylist != null) {
	    	intent.putExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.PLAYLIST", newPlaylist);
	    	intent.putExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.FILES_RES_ID", R.array.Radio54852_track_files);
	    	intent.putExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio54852_track_titles);
	    	intent.putExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio54852_track_descriptions);
	    	intent.putExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio54852_track_types);
	    	intent.putExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.FILENAME", "Radio54852_playlist.json");
    		intent.putExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	    	startService(intent);
	        // The spinner stays until hideRefreshProgress is called, at the latest in onStop.
	        showRefreshProgress();
    	} else {
    		Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
    		setupListAdapter(getListView());
    	}
    }
    
    /**
     * Takes the order from this screen's playlist first, then from the service, and falls back to
     * SEQUENTIAL when neither exists.
     */
    final PlaybackOrder getPlaylistOrder() {
		PlaybackOrder order = null;
    	if (order == null) {
    		if (playlist != null) {
    			order = playlist.getPlaybackOrder();
    		} else if (audioService != null) {
    			order = audioService.getPlaybackOrder();
    		} else {
    			order = PlaybackOrder.SEQUENTIAL;
    		}
    	}
    	return order;
    }

    /**
     * The repeat mode last chosen, as setRepeatMode saved it under REPEAT_MODE; OFF before any
     * choice.
     */
    final RepeatMode getRepeatMode() {
    	// valueOf throws for any string that is not a RepeatMode name; the only writer,
    	// setRepeatMode, stores mode.name().
    	return RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev316020.app332983.AudioActivity", Context.MODE_PRIVATE)
    			.getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }
     
	/**
	 * Records the first visible row and its pixel top in this activity's own preferences, which
	 * are separate from the AudioActivity preferences file. When a playlist exists, it also
	 * records the player state and the current index. setupListAdapter reads listIndex and listTop
	 * back.
	 */
	private void saveListPosition() {
		int index = getListView().getFirstVisiblePosition();
		
		// Offset of the first visible row, so the exact scroll position can be restored.
		int top = 0;
		View firstRow = getListView().getChildAt(0);
		if (firstRow != null) {
			top = firstRow.getTop();
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}
    
    /**
     * True only when the service is bound, this screen has a playlist, and the service's playlist
     * is the same one by isSamePlaylist. Every UI update and control delegation hinges on this.
     */
    final boolean isPlayingPlaylist() {
    	return audioService != null  &&  playlist != null  &&  playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    /**
     * Builds a text share intent. While the service has a track, it uses the service's now-playing
     * text (unless that is the no_track placeholder) plus the URI of a remote item. Otherwise it
     * uses this playlist's current item. If the result is still empty, it falls back to the screen
     * title.
     */
    private Intent createShareIntent() {
    	String text = "";
    	if (audioService != null  &&  audioService.hasTrack()) {
			String title = audioService.getNowPlayingText();
			if (title != null  &&  title.length() > 0  &&  !title.equals(getString(R.string.no_track))) {
				text = getString(R.string.listening_to, title);
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null) {
				if (item.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.getUri();
				}
			}
    	} else if (playlist != null  &&  playlist.getCurrentIndex() != -1) {
    		AudioItem item = playlist.getCurrentItem();
    		text = buildNowPlayingText(item);
    	}
    	if (text.length() == 0) {
    		text = getString(R.string.listening_to, ActivityHelper.getActivityTitle(this, activityIndex));
    	}
    	Intent shareIntent = new Intent(Intent.ACTION_SEND);
    	shareIntent.setType("text/plain");
    	shareIntent.putExtra(Intent.EXTRA_TEXT, text);
    	
    	return shareIntent;
    }
    
    /**
     * If the menu has not been built yet, it only sets progressPending, and onCreateOptionsMenu
     * calls back here once refreshMenuItem exists.
     */
    private void showRefreshProgress() {
        // Start progress indicator.
    	if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Clears progressPending even when there is no menu item, so a later menu build does not start
     * a spinner for finished work.
     */
    final void hideRefreshProgress() {
        // Stop progress indicator.
    	if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
    	}
    	progressPending = false;
    }
    
    final void updatePlaybackUi() {
        // Only update visuals if the service is playing this activity's playlist.
        if (audioService != null  &&  isPlayingPlaylist()) {
            // The title is refreshed only while trackTitleView is null, which playTrack and onStop
            // arrange.
            if (audioService.hasTrack()) {
        		if (trackTitleView == null) {
	        		setTrackTitle(audioService.getNowPlayingText());
        		}
            	int position = audioService.getPosition();
                // A position of -1 shows as 0:00.
                if (position != -1) {
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                	// Resume position updates.
                	if (currentTimeView != null) {
                		// Posted on the time view only when the view was found; positionUpdater
                		// then keeps the time moving while playback runs.
                		currentTimeView.postDelayed(positionUpdater, 1000);
                	}
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Sends the current playlist to the manager to be written to the JSON file; onStop calls this
     * only for expandable playlists.
     */
    final void savePlaylist() {
    	Intent intent = new Intent("com.mivorio.dev316020.app332983.Radio54852.PlaylistManager.action.SAVE", null, this, Radio54852_PlaylistManager.class);
    	intent.putExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.FILENAME", "Radio54852_playlist.json");
    	intent.putExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.PLAYLIST", playlist);
    	startService(intent);
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
    public void onBackPressed() {
		// The tracker is told before super, because super.onBackPressed may finish the activity.
		ActivityTracker.onBackPressed(this);
		super.onBackPressed();
    }

    /**
     * Routes the control buttons. Play hands this playlist to the service and starts at its
     * current index, or at 0 without a playlist. Prev and next go to the service only while it
     * plays this playlist; otherwise they move the local current index and redraw the list so the
     * highlight follows. Shuffle toggles from the current order. Repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
    		int id = v.getId();
    		if (id == R.id.play) {
    			// Without a bound service, play does nothing.
    			if (audioService != null) {
	    			audioService.setPlaylist(playlist);
	    			audioService.setPlayerType(3);
	    			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev316020.app332983.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev316020.app332983.extra.PLAYER_TYPE", 3);
	    			startService(intent);
	    			AnalyticsHelper.trackEventWithLabel("Radio", "Play", "Radio54852");
    			}
    		} else if (id == R.id.pause) {
    			if (audioService != null) {
    				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
    				startService(intent);
    			}
    		} else if (id == R.id.stop) {
    			if (audioService != null) {
    				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
    				startService(intent);
    			}
    		} else if (id == R.id.prev) {
    			if (isPlayingPlaylist()) {
    				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
    				startService(intent);
    			} else if (playlist != null) {
    				playlist.moveToPrevious();
            		BaseAdapter adapter = (BaseAdapter) getListAdapter();
                	if (adapter != null) {
                		adapter.notifyDataSetChanged();
                	}
    			} else
    				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		} else if (id == R.id.next) {
    			if (isPlayingPlaylist()) {
    				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
    				startService(intent);
    			} else if (playlist != null) {
					playlist.moveToNext(AdvanceMode.MANUAL);
            		BaseAdapter adapter = (BaseAdapter) getListAdapter();
                	if (adapter != null) {
                		adapter.notifyDataSetChanged();
                	}
    			} else
    				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		} else if (id == R.id.indicator_shuffle_box) {
    			if (getPlaylistOrder() == PlaybackOrder.SEQUENTIAL) {
					setPlaylistOrder(PlaybackOrder.SHUFFLE, "Shuffle is on.");
				} else {
					setPlaylistOrder(PlaybackOrder.SEQUENTIAL, "Shuffle is off.");
				}
    		} else if (id == R.id.indicator_repeat_box) {
				RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
    		}
        }
    }

    /**
     * Handles context menu choices. The item id is the list row that onCreateContextMenu stored,
     * and playlistOffset is added to get the playlist index. The group id selects the action.
     * Handled groups return true even when their guard skipped the work, while unknown groups
     * leave the labeled block with super's result.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean result = true;
selection: {
	    	int position = item.getItemId();
	        if (position != -1) {
	            position += playlistOffset;
	            switch (item.getGroupId()) {
		            case 1: // Ringtone
		            	if (ringtoneAllowed) {
		                	setAsSound(position, RingtoneManager.TYPE_RINGTONE);
		            	}
		            	break;
		            case 2: // Notification Sound
		            	if (notificationAllowed) {
		                	setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
		            	}
		            	break;
		            case 3: // Alarm Sound
		            	if (alarmAllowed) {
		                	setAsSound(position, RingtoneManager.TYPE_ALARM);
		            	}
		            	break;
		            case 4: // Share
		            	if (shareAllowed) {
		    				Intent shareIntent = null;
		    				if (playlist != null) {
					            AudioItem track = playlist.getItem(position);
			    				if (track != null) {
			    					String text = buildNowPlayingText(track);
			    					if (text.length() == 0) {
			    		        		text = getString(R.string.listening_to, ActivityHelper.getActivityTitle(this, activityIndex));
			    					}
			    		        	shareIntent = new Intent(Intent.ACTION_SEND);
			    		        	shareIntent.setType("text/plain");
			    		        	shareIntent.putExtra(Intent.EXTRA_TEXT, text);
			    				} else {
			    		    		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();			    					
			    				}
		    				} else {
			    	    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    				}
		    				if (shareIntent != null) {
		    					startActivity(shareIntent);
		    				}
		            	} 
			            break;
	            	case 6: // Track Info
	            		if (playlist != null) {
		            		AudioItem track = playlist.getItem(position);
		            		if (track != null) {
		            			// Remembers the track and shows dialog 3; its onPrepareDialog
		            			// starts the actual fetch using trackInfoItem.
		            			track.getTrackType().isLiveStream();
		            			trackInfoItem = track;
		        				showDialog(3);
		            		}
	            		}
	            		break;
	            	case 11: // Cache and Play Track
	            		if (playlist != null) {
		                    AudioItem track = playlist.getItem(position);
		                    // Only cacheable, non-live tracks are downloaded. With the cache
		                    // service bound, the download call is made directly; otherwise the
		                    // same request goes as an intent with the AUTOPLAY extra.
		                    if (track != null  &&  track.isCacheable()  &&  !track.getTrackType().isLiveStream()) {
		                        if (audioCacheService != null) {
		                        	// The third argument mirrors the AUTOPLAY extra below: true
		                        	// here, false in the Cache Track case.
		                        	audioCacheService.download(track.getUri(), false, true);
		                        } else {
                                    Intent intent = new Intent("com.mivorio.dev316020.app332983.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
		                        	intent.putExtra("com.mivorio.dev316020.app332983.extra.FROM_URI", track.getUri());
                                    intent.putExtra("com.mivorio.dev316020.app332983.extra.AUTOPLAY", true);
		                        	startService(intent);
		                        }
		                        AnalyticsHelper.trackEventWithLabel("Radio", "Play", "Radio54852");	                    	
		                    }
	            		}
	                    break;
	            	case 12: // Cache Track
	            		if (playlist != null) {
		                    AudioItem track = playlist.getItem(position);
		                    if (track != null  &&  track.isCacheable()  &&  !track.getTrackType().isLiveStream()) {
		                        if (audioCacheService != null) {
		                        	audioCacheService.download(track.getUri(), false, false);
		                        } else {
                                    Intent intent = new Intent("com.mivorio.dev316020.app332983.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
		                        	intent.putExtra("com.mivorio.dev316020.app332983.extra.FROM_URI", track.getUri());
                                    intent.putExtra("com.mivorio.dev316020.app332983.extra.AUTOPLAY", false);
		                        	startService(intent);
		                        }
		                    }
	            		}
	                    break;
	            	case 13: // Cancel Caching
	                    // Cancelling needs the bound cache service; there is no intent fallback
	                    // for it.
	                    if (playlist != null  &&  audioCacheService != null) {
		                    AudioItem track = playlist.getItem(position);
		                    if (track != null) {
		                    	audioCacheService.cancelDownload(track.getUri());
		                    }
	                    }
	                    break;
       	            case 14: // Play Track
	            		// Same path as tapping the row.
	            		playTrack(position);
	                    AnalyticsHelper.trackEventWithLabel("Radio", "Play", "Radio54852");	                    	
	                    break;
       	            case 15: // Play Podcast
	            		playTrack(position);
	                    AnalyticsHelper.trackEventWithLabel("Radio", "Play", "Radio54852");	                    	
	                    break;
	            	case 16: // Pause Track or Podcast
	                    if (audioService != null  &&  playlist != null) {
	                    	// Acts only when the service is playing this playlist and the chosen
	                    	// row is its current track; otherwise the choice is ignored.
	                    	if (playlist.isSamePlaylist(audioService.getPlaylist())  &&  playlist.isCurrentIndex(position)) {
	                            audioService.setPlayerType(3);
	                    		audioService.setAutoResume(false);
	                    		startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
	                    	}
	                    }
	                	break;
	            	case 17: // Stop Track or Podcast 
	                    if (audioService != null  &&  playlist != null) {
	                    	if (playlist.isSamePlaylist(audioService.getPlaylist())  &&  playlist.isCurrentIndex(position)) {
	                            audioService.setPlayerType(3);
	                    		audioService.setAutoResume(false);
	                    		startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
	                    	}
	                    }
	                    break;
	            	case 18: // Reset Track or Podcast Position
	                    boolean changed = false;
	                    // For the track now loaded in the service, it rewinds the player and
	                    // clears the cached progress. For any other track, only the cached
	                    // progress is cleared, which needs the cache service. The list is redrawn
	                    // only when something changed.
	                    if (audioService != null  &&  playlist != null) {
	                    	if (playlist.isSamePlaylist(audioService.getPlaylist())  &&  playlist.isCurrentIndex(position)) {
	                            audioService.setPlayerType(3);
	                    		audioService.setAutoResume(false);
	                    		audioService.setPosition(0);
	                            if (audioCacheService != null) {
	                                audioCacheService.setProgress(playlist.getItemUri(position), 0);
	                            }
	                            changed = true;
	                    	} else if (audioCacheService != null) {
	                            audioCacheService.setProgress(playlist.getItemUri(position), 0);
	                            changed = true;
	                        }
	                    }
	                    if (changed) {
		            		BaseAdapter adapter = (BaseAdapter) getListAdapter();
		                	if (adapter != null) {
		                		adapter.notifyDataSetChanged();
		                	}
		                }
	                    break;
	            	case 19: // Delete Track or Podcast from Cache
	            		if (playlist != null) {
		                    AudioItem track = playlist.getItem(position);
				            if (track != null) {
			                    // Like the download cases, it calls the bound cache service
			                    // directly or else sends a DELETE intent to AudioCacheService.
			                    if (audioCacheService != null) {
			                    	audioCacheService.deleteCachedFile(track.getUri());
			                    } else {
                                    Intent intent = new Intent("com.mivorio.dev316020.app332983.AudioCache.action.DELETE", null, this, AudioCacheService.class);
		                        	intent.putExtra("com.mivorio.dev316020.app332983.extra.FROM_URI", track.getUri());
		                        	startService(intent);
			                    }
				            }
	            		}
	                    break;
	            	default:
		                result = super.onContextItemSelected(item);
		                break selection;
	            }
        	} else {
        		result = super.onContextItemSelected(item);
        	}
        }
        return result;
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the list screen: it inflates the radio controls into their stub and wires the
        // buttons, configures the action bar, and restores track-info and status state from the
        // Bundle. It then gets a playlist, unless the playlist manager is already busy, in which
        // case it waits for the manager's broadcast.
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.audio_list);
        
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
        	stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the id that the inflated layout declares, so the findViewById calls
            // below still find the buttons.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
        		stub.setVisibility(View.GONE);
        	}
        }
        	
    	if (playButton == null) {
    		playButton = (ImageButton) findViewById(R.id.play);
    	}
    	if (playButton != null) {
    		playButton.setOnClickListener(this);
    	}
    	if (pauseButton == null) {
    		pauseButton = (ImageButton) findViewById(R.id.pause);
    	}
    	if (pauseButton != null) {
    		pauseButton.setOnClickListener(this);
    	}
    	if (stopButton == null) {
    		stopButton = (ImageButton) findViewById(R.id.stop);
    	}
    	if (stopButton != null) {
    		stopButton.setOnClickListener(this);
    	}

    	AnalyticsHelper.initTracking(this);

		if (activityIndex == -1) {
			activityIndex = ActivityHelper.getActivityIndex(this);
		}
    	ActionBar actionBar = getSupportActionBar();
    	if (actionBar != null) {
    		ActivityHelper.configureHomeButton(actionBar, false);
    		ActivityHelper.setupNavigationList(actionBar, activityIndex);
    	}
        ListView listView = getListView();
        registerForContextMenu(listView);
        
		{
        	View bgView = findViewById(R.id.background_frosting);
        	if (bgView != null) {
        		bgView.setBackgroundColor(0x7f333333);
        	}
		}

        // Set when a track-info fetch was pending at save time, so the reload below asks for a
        // playlist of age 0 rather than one day.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = trackInfoItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Only a non-null saved title is written back to the view, so the layout's default
			// text survives a fresh start.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        // When the manager is not busy, an expandable list is loaded from its saved file, and a
        // fixed list is built here from the four resource arrays and shown at once. When the
        // manager is busy, a new instance only works out the flags and, during an expansion, shows
        // the spinner until the manager's broadcast arrives.
        if (!Radio54852_PlaylistManager.isLoadingOrExpanding(this)) {
        	playlistExpandable = Playlist.isExpandable(this, R.array.Radio54852_track_types, R.array.Radio54852_track_files);
            if (playlistExpandable) {
        		refreshNeeded = true;
            	loadPlaylist(showingTrackInfo  ||  gettingTrackInfo ? 0 : 24 * 60 * 60 * 1000);
            } else {
		        playlist = new PlaylistBuilder(this)
		            .setName("Radio54852/radio_playlist_332983_316020_54852")
		            .addTracks(this, R.array.Radio54852_track_files, R.array.Radio54852_track_titles, R.array.Radio54852_track_descriptions, R.array.Radio54852_track_types)
		            .setExpandMode(ExpandMode.AUTOMATIC)
		            .setPlaybackOrder(getPlaylistOrder())
		    		.setRepeatMode(RepeatMode.OFF)
		    		.setOwner(getClass().getName())
		    		.build();
		        setupListAdapter(listView);
            }
        } else {
        	if (savedInstanceState == null) {
        		refreshNeeded = 
        				playlistExpandable = Playlist.isExpandable(this, R.array.Radio54852_track_types, R.array.Radio54852_track_files);
        	}
        	if (Radio54852_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
        	}
        }

		// Hardware volume keys then adjust music volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityTracker.onActivityCreated(this);		
		AppSetup.initialize(this);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        
        int index = info.position + playlistOffset;
        AudioItem selected = null;

        if (playlist != null  &&  playlist.isValidIndex(index)) {
            selected = playlist.getItem(index);
        	if (selected != null) {
        		menu.setHeaderTitle(selected.getTitle());
            	menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
        	} else {
            	menu.setHeaderTitle(R.string.audio_context_menu_title);
        	}
        	if (ringtoneAllowed) {
            	menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
        	}
        	if (notificationAllowed) {
            	menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
        	}
        	if (alarmAllowed) {
            	menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
        	}
        	if (shareAllowed) {
            	menu.add(4, info.position, 0, R.string.audio_context_menu_share);
        	}
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog;
    	switch (id) {	
    		case 0: // About
    			dialog = DialogHelper.createDialog(this);
    			break;
    		case 2: // Track info
    			LayoutInflater layoutInflater = LayoutInflater.from(this);
    			// Kept in a field, because onPrepareDialog fills this view and onSaveInstanceState
    			// reads its scroll offset.
    			trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
    			dialog = new AlertDialog.Builder(this)
    			            .setTitle(R.string.track_info_dialog_title)
    			            .setView(trackInfoView)
    			            .setPositiveButton(android.R.string.ok, new Radio54852TrackInfoOkListener(this))
    			            .setOnCancelListener(new Radio54852TrackInfoCancelListener(this))
    			            .create();
    			break;
    		case 3: // Getting track info
    			ProgressDialog progressDialog = new ProgressDialog(this);
    			progressDialog.setMessage(getString(R.string.getting_track_info));
    			progressDialog.setIndeterminate(true);
    			progressDialog.setOnCancelListener(new Radio54852TrackInfoProgressCancelListener(this));
    			dialog = progressDialog;
    			break;
    		default:
    	        dialog = super.onCreateDialog(id);
    	        break;
    	}
        return dialog;
    }

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getSupportMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareVisible) {
        	MenuItem shareItem = menu.findItem(R.id.share);
        	if (shareItem != null) {
            	ShareActionProvider shareProvider = (ShareActionProvider) shareItem.getActionProvider();
            	shareProvider.setShareHistoryFileName("share_history.xml");
            	shareProvider.setShareIntent(createShareIntent());
        	}
        } else {
            menu.removeItem(R.id.share);
        }
        ActivityHelper.inflateOptionsMenu(menuInflater, menu);
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
            	showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu); 
    }

    @Override
    protected void onDestroy() {
        ActivityTracker.onActivityDestroyed(this);
        super.onDestroy();
        // Cancels an unfinished fetch so its callback does not work on a destroyed activity, then
        // drops the service and view references.
        if (trackInfoLoader != null) {
        	trackInfoLoader.cancel(true);
        	trackInfoLoader = null;
        }
    	trackInfoItem = null;
    	audioService = null;
    	if (albumArtView != null) {
    		// Both drawables are cleared before the reference is dropped, so the image view no
    		// longer holds the artwork bitmaps.
    		albumArtView.setImageDrawable(null);
    		albumArtView.setBackgroundDrawable(null);
    		albumArtView = null;
    	}
    }
    
    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
    	// Adds the offset to turn the tapped row into a playlist index; a negative result is
    	// ignored, though the tap still goes to super.
    	int index = position + playlistOffset;
    	if (index >= 0) { 
    		playTrack(index);
			AnalyticsHelper.trackEventWithLabel("Radio", "Play", "Radio54852");
    	}
    	super.onListItemClick(list, view, position, id);
    }
    
    /**
     * Handles the options menu. Items that return result false (the shuffle choices, repeat
     * choices without a playlist, and unknown ids) are also offered to ActivityHelper and then to
     * super. Repeat choices need a playlist, but shuffle choices apply even without one.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result = true;
        switch (menuItem.getItemId()) {
            case R.id.stop:
        		if (audioService != null) {
    				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        		}
                break;
            case R.id.refresh:
            	// The scroll position is saved before the refresh, so the rebuilt list can return
            	// to the same row.
            	saveListPosition();
                expandPlaylist();
                AnalyticsHelper.trackEventWithLabel("Radio", "Refresh", "Radio54852");
                AnalyticsHelper.trackEventTracker("Radio", "Refresh", null);
                break;
            case R.id.share: {
            	startActivity(createShareIntent());
            } break;
            case R.id.shuffle_mode_on:
            	setPlaylistOrder(PlaybackOrder.SHUFFLE, null);
            	result = false;
            	break;
            case R.id.shuffle_mode_off:
            	setPlaylistOrder(PlaybackOrder.SEQUENTIAL, null);
            	result = false;
            	break;
            case R.id.repeat_mode_off:
            	if (playlist != null) {
            		setRepeatMode(RepeatMode.OFF, null);
            	} else {
            		result = false;
            	}
            	break;
            case R.id.repeat_mode_single:
            	if (playlist != null) {
                	setRepeatMode(RepeatMode.ONE_TRACK, null);
            	} else {
            		result = false;
            	}
            	break;
            case R.id.repeat_mode_all:
            	if (playlist != null) {
                	setRepeatMode(RepeatMode.ALL_TRACKS, null);
            	} else {
            		result = false;
            	}
        		break;
            case R.id.goto_current_track:
            	if (playlist != null) {
            		AudioService service = audioService;
            		if (isPlayingPlaylist()  &&  service.hasTrack()) {
            			// Converts the service's current index back to a row by subtracting the
            			// offset; the break skips the toast below.
            			getListView().setSelection(service.getPlaylist().getCurrentIndex() - playlistOffset);
            			break;
            		}
            	}
	            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            	break;
            default:
                result = false;
                break;
        }
        return result  ||  ActivityHelper.handleOptionsItem(this, menuItem)  ||  super.onOptionsItemSelected(menuItem);
    }
    
   @Override
    protected void onPause() {
        ActivityTracker.pauseSession();
        ActivityTracker.onActivityPaused(this);
        super.onPause();
        // Saves the scroll row every time the screen leaves the foreground, so setupListAdapter
        // can return to it later.
        saveListPosition();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills the track-info view from the trackInfo fields on each show. Artist, album, year,
        // shoutcast and description are shown with their heading and divider only when non-empty
        // and hidden as a group otherwise, while an empty title is replaced by track_has_no_title.
        if (id == 2) {
        	if (showingTrackInfo  &&  trackInfoView != null) {
            	TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            	if (titleText != null) {
            		if (trackInfoTitle != null  &&  trackInfoTitle.length() > 0) {
		                titleText.setText(trackInfoTitle);
            		} else {
            			titleText.setText(getString(R.string.track_has_no_title));
            		}
            	}
            	View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            	View artistLine = trackInfoView.findViewById(R.id.artist_line);
            	TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
    			if (trackInfoArtist != null  &&  trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
            		if (artistText != null) {
            			artistText.setText(trackInfoArtist);
            			artistText.setVisibility(View.VISIBLE);
            		}
            	} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
            		if (artistText != null) {
                		artistText.setVisibility(View.GONE);
            		}
            	}
            	View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            	View albumLine = trackInfoView.findViewById(R.id.album_line);
            	TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
    			if (trackInfoAlbum != null  &&  trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
            		if (albumText != null) {
            			albumText.setText(trackInfoAlbum);
            			albumText.setVisibility(View.VISIBLE);
            		}
            	} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
            		if (albumText != null) {
                		albumText.setVisibility(View.GONE);
            		}
            	}
            	View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            	View yearLine = trackInfoView.findViewById(R.id.year_line);
            	TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
    			if (trackInfoYear != null  &&  trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
            		if (yearText != null) {
            			yearText.setText(trackInfoYear);
            			yearText.setVisibility(View.VISIBLE);
            		}
            	} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
            		if (yearText != null) {
                		yearText.setVisibility(View.GONE);
            		}
            	}
            	View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            	View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            	TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
    			if (trackInfoShoutcast != null  &&  trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
            		if (shoutcastText != null) {
            			shoutcastText.setText(trackInfoShoutcast);
            			shoutcastText.setVisibility(View.VISIBLE);
            		}
            	} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
            		if (shoutcastText != null) {
                		shoutcastText.setVisibility(View.GONE);
            		}
            	}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            	TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
    			if (trackInfoDescription != null  &&  trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
            		if (descriptionText != null) {
            			descriptionText.setText(trackInfoDescription);
            			descriptionText.setVisibility(View.VISIBLE);
            			
            			ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            			if (scrollView != null) {
            				// Posted so it runs after the dialog has been laid out.
            				scrollView.post(new Radio54852TrackInfoScrollRunnable(this, scrollView));
            			}
            		}
            	} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
            		if (descriptionText != null) {
                		descriptionText.setVisibility(View.GONE);
            		}
            	}
        	}
        } else if (id == 3) {
    		// Starts the fetch for trackInfoItem and keeps it in trackInfoLoader. Live streams use
    		// FetchTrackInfoTask on the URI, assets are opened from the APK and read by
    		// MetadataExtractTask, and every other item uses RemoteInfoTask. Each result goes back
    		// to this activity through a callback or handler that holds the item.
    		AudioItem item = trackInfoItem;
    		if (item != null) {
        		if (item.getTrackType().isLiveStream()) {
        			// Live stream.
        	        trackInfoItem = item;                	
        			TrackInfoFetchCallback callback = new TrackInfoFetchCallback(this, item);
                	FetchTrackInfoTask task = new FetchTrackInfoTask(callback);
                	trackInfoLoader = task;
                	
            		task.execute(new String[] { item.getUri() });
        		} else {
    				// Stored track.
                    trackInfoItem = item;                	
                    final TrackInfoResultHandler resultHandler = new TrackInfoResultHandler(this, item);
                    String uri;
                    AssetFileDescriptor descriptor;
                    if (item.isAsset()) {
    					MetadataExtractTask task = new MetadataExtractTask(resultHandler);
    					trackInfoLoader = task;
    					try {
    						String filename = item.getUri();
    						// After a turn the list may still be loading; its assets lie in this screen's folder.
    						String folder = playlist != null ? playlist.getFolder() : "Radio54852";
    						if (folder != null  &&  !"".equals(folder)) {
    							uri = folder + "/" + filename;
    						} else {
    							uri = filename;
    						}
    						descriptor = getAssets().openFd(uri);
    						task.execute(new AssetFileDescriptor[] { descriptor });
    					} catch (IOException e) {
    						// A missing asset clears the pending fetch so it is not saved as
    						// pending, and the error is shown by a posted runnable instead of
    						// inside this callback.
    						e.printStackTrace();
    		            	trackInfoLoader = null;
    		            	trackInfoItem = null;
    						if (uiHandler != null) {
    							uiHandler.post(new ShowItemErrorRunnable(this, item));
    						}	            					
    					}
    				} else {
    					RemoteInfoTask task = new RemoteInfoTask(resultHandler);
    					trackInfoLoader = task;
    					
    					task.execute(new String[] { item.getUri() });
    				}
        		}
    		} else {
				// Without an item, the error is posted and recorded with analytics, and no fetch
				// starts.
				if (uiHandler != null) {
					uiHandler.post(new ShowNullItemErrorRunnable(this));
				}
        		AnalyticsHelper.trackEventTracker("Radio", "Show Track Info", "Error (AudioItem null)");
    		}
    	} else if (id == 0) {
    		DialogHelper.prepareDialog(dialog);
    	}
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
	protected void onRestart() {
		// Only expandable playlists are refreshed on return. EXPANDED status runs the expansion
		// again, SAVED status reloads a file up to one day (86,400,000 ms) old, and any other
		// status changes nothing.
		super.onRestart();
		if (playlistExpandable) {
			ActivityTracker.onActivityRestarted();
			PlaylistStatus result = Radio54852_PlaylistManager.getStatus(this);
			if (result == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (result == PlaylistStatus.SAVED) {
		    	loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Applied to the ListView in onResume, after the adapter may have been set again.
        listState = savedInstanceState.getParcelable("listState");
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        if (listState != null) {
            // Applied once and cleared, so later resumes keep the user's own scroll position.
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        ActivityTracker.onActivityResumed(this);
    }
    
    @Override
    public Object onRetainNonConfigurationInstance() {
        // Called during a configuration change, so the flag is true only between here and the next
        // onPause.
        configChanging = true;
        return super.onRetainNonConfigurationInstance();
    }	

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Besides the ListView state, it saves the track-info dialog fields, the pending-fetch
        // item, the spinner and refresh flags, and the status text, which onCreate reads back
        // under the same keys.
        super.onSaveInstanceState(outState);
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        if (trackInfoItem != null) {
        	// Track info is still being fetched.
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo  &&  trackInfoView != null) {
        	View scrollView = trackInfoView.findViewById(R.id.scrollview);
        	if (scrollView != null) {
                // The dialog's current scroll offset is written only when the dialog is open;
                // otherwise onCreate reads the default 0.
                trackInfoScrollY = scrollView.getScrollY();
		        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        	}
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
   
    @Override
    protected void onStart() {
        // Binds to AudioService unless a bind is active or pending, and registers the three
        // receivers, each only if its field is null. onStop nulls the fields, so each start and
        // stop pair registers and unregisters once. updatePlaybackUi then brings the controls up
        // to date with the service.
        super.onStart();
		ActivityTracker.onActivityStarted(this);
    	ActivityHelper.selectNavigationItem(getSupportActionBar(), activityIndex);
        streamMode = PodcastPreferences.getSourceType(this);
    	if (!serviceBound  &&  !bindingInProgress) {
    		bindingInProgress = true;
    		Intent intent = new Intent("com.mivorio.dev316020.app332983.audio.action.START", null, this, AudioService.class);
    		intent.putExtra("com.mivorio.dev316020.app332983.extra.PLAYER_TYPE", 3);
    		bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    	}
   		if (audioServiceReceiver == null) {
	   		IntentFilter filter = new IntentFilter("com.mivorio.dev316020.app332983.broadcast.STATE_CHANGED");
   	        filter.addAction("com.mivorio.dev316020.app332983.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        filter.addAction("com.mivorio.dev316020.app332983.broadcast.POSITION_CHANGED");
   	        filter.addAction("com.mivorio.dev316020.app332983.broadcast.TRACK_CHANGED");
	        filter.addAction("com.mivorio.dev316020.app332983.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioServiceReceiver = new Radio54852AudioServiceReceiver(this);
	        if (audioServiceReceiver != null) {
	        	registerReceiver(audioServiceReceiver, filter);
	        }
   		}
   		if (ringtoneReceiver == null) {
   	        IntentFilter filter = new IntentFilter("com.mivorio.dev316020.app332983.SetRingtoneService.RINGTONE_SET");
   	        filter.addAction("com.mivorio.dev316020.app332983.SetRingtoneService.ERROR");
   	        filter.addCategory(Intent.CATEGORY_DEFAULT);
   	        ringtoneReceiver = new Radio54852SetRingtoneReceiver(this);
   	        if (ringtoneReceiver != null) {
   	        	registerReceiver(ringtoneReceiver, filter);
   	        }
   		}
   		if (playlistManagerReceiver == null) {
   	        IntentFilter filter = new IntentFilter("com.mivorio.dev316020.app332983.Radio54852.PlaylistManager.broadcast.PLAYLIST_LOADED");
   	        filter.addAction("com.mivorio.dev316020.app332983.Radio54852.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
   	        filter.addAction("com.mivorio.dev316020.app332983.Radio54852.PlaylistManager.broadcast.PLAYLIST_SAVED");
   	        filter.addAction("com.mivorio.dev316020.app332983.Radio54852.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
   	        filter.addAction("com.mivorio.dev316020.app332983.Radio54852.PlaylistManager.broadcast.ERROR");
   	        filter.addCategory(Intent.CATEGORY_DEFAULT);
   	        playlistManagerReceiver = new Radio54852PlaylistManagerReceiver(this);
   	        if (playlistManagerReceiver != null) {
   	        	registerReceiver(playlistManagerReceiver, filter);
   	        }
   		}
        updatePlaybackUi();
        AnalyticsHelper.trackScreen(this, "Radio");
    }
    
   @Override
    protected void onStop() {
        // Releases what onStart acquired. It saves an expandable playlist unless the manager is
        // already saving or expanding, unbinds when serviceBound is set, unregisters the receivers
        // and stops the spinner.
        super.onStop();
    	if (playlistExpandable  &&  !Radio54852_PlaylistManager.isSavingOrExpanding(this)) {
    		savePlaylist();
    	}
        if (trackInfoTask != null) {
        	trackInfoTask.cancel(true);
        	trackInfoTask = null;
        }

    	if (serviceBound) {
        	unbindService(audioConnection);
        	serviceBound = false;
        	bindingInProgress = false;
    	}
        if (audioServiceReceiver != null) {
        	unregisterReceiver(audioServiceReceiver);
        	audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
        	unregisterReceiver(ringtoneReceiver);
        	ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
        	unregisterReceiver(playlistManagerReceiver);
        	playlistManagerReceiver = null;
        }
        // The cached views are dropped so the next start looks them up again and updatePlaybackUi
        // refreshes the title.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
		ActivityTracker.onActivityStopped();
		AnalyticsHelper.reportActivityStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
