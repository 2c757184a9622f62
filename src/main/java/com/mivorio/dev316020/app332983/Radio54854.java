/*
 * Shows a radio playlist as a list screen, keeps it in step with a bound AudioService, and offers
 * per-track actions such as play, share, track info, caching and setting a track as a ringtone.
 * The playlist arrives in one of two ways. It is built directly from resource arrays, or, when it
 * is expandable, it is loaded, expanded and saved by Radio54854_PlaylistManager through intents,
 * with the results returned as broadcasts to a receiver. onStart binds the audio service and
 * registers three broadcast receivers, and onStop undoes both, so every service-dependent step
 * checks audioService for null first. Shuffle and repeat choices are pushed to both the local
 * playlist and the service playlist, then persisted in shared preferences. List scroll position,
 * track-info dialog contents and refresh-spinner state are saved on pause or instance save and
 * restored on recreation.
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

/**
 * Acts as the click listener for the play, pause and stop buttons wired in onCreate, and onClick
 * also dispatches the prev, next, shuffle and repeat control IDs.
 */
public class Radio54854 extends SherlockListActivity implements View.OnClickListener {

	/**
	 * Dialog IDs passed to showDialog. onCreateDialog builds the dialog once per ID, and
	 * onPrepareDialog fills it on each show; ID 0 is handed to DialogHelper.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GET_TRACK_INFO = 3;
	/**
	 * A value of -1 means the theme index has not been resolved yet; onCreate replaces it with
	 * ActivityHelper.getActivityIndex, and the result selects the navigation item and the share
	 * fallback title.
	 */
	int themeId = -1;

	/**
	 * Added to a list row to get a playlist index, and subtracted when scrolling to the current
	 * track. It stays 0 in this class, so row 4 maps to playlist index 4.
	 */
	private int positionOffset = 0;
	
	/**
	 * Holds the last text given to setTrackTitle, even when the view is missing, so onCreate can
	 * reapply it from the saved "StatusText" key.
	 */
	String statusText;
	
	/**
	 * Holds the running fetch started by onPrepareDialog for DIALOG_GET_TRACK_INFO; onDestroy
	 * cancels it and clears the reference.
	 */
	Cancellable trackInfoTask;
	/**
	 * Set while the track-info dialog is up. With trackInfoItem it makes onCreate load the
	 * playlist with a max age of 0, and onPrepareDialog fills the dialog only when it is true.
	 */
	boolean showingTrackInfo;
	/**
	 * Holds the item whose info is being fetched. Case 6 of the context menu sets it before
	 * showDialog, because onPrepareDialog reads it to choose the fetcher.
	 */
	AudioItem trackInfoItem;
	/**
	 * The trackInfo strings are what the DIALOG_TRACK_INFO view shows. They round-trip through the
	 * instance-state bundle, so a recreated dialog shows the same values without fetching again.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the description area, captured in onSaveInstanceState only while the
	 * dialog is showing; when the key is absent, onCreate falls back to 0.
	 */
	int trackInfoScrollY;
	/**
	 * Inflated in onCreateDialog and kept so that onPrepareDialog and onSaveInstanceState can
	 * reach its child views.
	 */
	private View trackInfoView;
	/**
	 * Set true in onRetainNonConfigurationInstance and reset to false in onPause.
	 */
	private boolean configChanging;
	/**
	 * ListView state handed from onRestoreInstanceState to onResume, where it is applied once and
	 * cleared.
	 */
	private Parcelable listState;
	/**
	 * True when the resource arrays describe an expandable playlist. It decides whether loading,
	 * expanding and saving go through the playlist manager, and whether onRestart and onStop do
	 * any work.
	 */
	private boolean playlistExpandable;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is restored from the bundle,
	 * so the menu survives recreation unchanged.
	 */
	private boolean needRefreshAction;
	/**
	 * Stays null until onCreateOptionsMenu runs, so showRefreshProgress defers the spinner through
	 * startProgressWhenReady until it is set.
	 */
	private MenuItem refreshMenuItem;

	private SourceType streamType = SourceType.STREAM;
	
	private Toast statusToast = null;

	/**
	 * The screen's own playlist. isPlayingPlaylist compares it with the service's playlist to
	 * decide whether controls act on the service or only move the local cursor.
	 */
	Playlist playlist;
	/**
	 * Set when a spinner was requested before the refresh menu item existed. onCreateOptionsMenu
	 * acts on it, and it is kept across recreation.
	 */
	private boolean startProgressWhenReady;
	AudioCache audioCache;
	private Radio54854CacheStateTask cacheStateTask;
	
	AudioService audioService;
	AudioCacheService audioCacheService;
	boolean cacheReady;
	
	/**
	 * With serviceBinding, this guards against binding twice. onStart and playTrackAt set
	 * serviceBinding before bindService, and onStop clears both after unbinding.
	 */
	boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * The sound flags start false. onCreateContextMenu adds menu groups 1 to 3 only when the
	 * matching flag is set, and onContextItemSelected checks it again before acting.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationSoundAllowed = false;
	private boolean alarmSoundAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * Unless this is true, onCreateOptionsMenu removes the share action item, and sharing is then
	 * available only through the context menu.
	 */
	private boolean shareAvailable = false;
	boolean blinkShowsTime = false;
	
	/**
	 * onPrepareDialog uses this to post its error runnables, so they run after dialog preparation
	 * has returned.
	 */
	private final Handler handler = new Handler();

	TextView currentTimeView;
	SeekBar seekBar;
	
	private ServiceConnection audioServiceConnection = new Radio54854AudioServiceConnection(this);
	private ServiceConnection cacheServiceConnection = new Radio54854CacheServiceConnection(this);
	 
	private Radio54854AudioServiceReceiver audioServiceReceiver;
	private Radio54854SetRingtoneReceiver ringtoneReceiver;
	private Radio54854PlaylistManagerReceiver playlistManagerReceiver;
	 
	private TextView trackTitleView;
	
	/**
	 * Driven by startProgressBlink and stopProgressBlink. stopProgressBlink also forces the time
	 * view visible.
	 */
	RepeatingTask blinkTask = new RepeatingTask(
			new Radio54854BlinkRunnable(this));
	/**
	 * Posted on currentTimeView with a 1000 ms delay by refreshPlaybackState, and removed from it
	 * in onStop.
	 */
	Runnable progressUpdater = new Radio54854ProgressRunnable(this);

	private ImageView albumArtView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	
	/**
	 * Builds the "listening to" text used when sharing. The title comes first, followed by any of
	 * album, artist and year in parentheses. For example, title "Song", no album, artist "Band"
	 * and year "1999" give "Song (Band, 1999)". Remote items also get " " plus their URI appended.
	 * An item with no title falls back to its URI, or to an empty message. The message always
	 * passes through R.string.listening_to, even when it is empty.
	 */
	private String buildTrackText(AudioItem audioItem) {
		String message = "";
		if (audioItem != null) {
			String title = audioItem.getTitle();
			if (title != null && title.length() > 0) {
				String album = audioItem.getAlbum();
				String artist = audioItem.getArtist();
				String year = audioItem.getYear();
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				
				// Put the other stuff in parens.
				if (hasAlbum || hasArtist || hasYear) {
					// Build a comma-separated list of extra info.
					message = title + " (";
					// Starts empty so the first field written gets no separator; each later field
					// is preceded by ", ".
					String comma = "";
					if (hasAlbum) {
						message += album;
						comma = ", ";
						if (hasArtist) {
							message += comma + artist;
							hasArtist = false;
						}
						if (hasYear) {
							message += comma + year;
							hasYear = false;
						}
					} else if (hasArtist) {
						message += artist;
						comma = ", ";
						if (hasYear) {
							message += comma + year;
							hasYear = false;
						}
					} else if (hasYear) {
						message += year;
						hasYear = false;
					}
					message += ")";
				} else {
					// No other info. Just show the title.
					message = title;
				}
				
				// Remote items get their URI after the title text, so the shared message includes
				// the stream address.
				if (audioItem.isRemote()) {
					if (message.length() > 0) {
						message += " ";
					}
					message += audioItem.getUri();
				}

			} else {
				// No title. Show the URL/filename.
				String url = audioItem.getUri();
				if (url != null && url.length() > 0) {
					message = audioItem.getUri();
				} else {
					message = "";
				}
			}
		}
		return getString(R.string.listening_to, message);
	}

	/**
	 * Checks run in order: external storage is mounted, a playlist exists, the position is a valid
	 * index, the item is not a live stream, and, for ringtones only, the device has a phone. The
	 * first check that fails shows a long toast and stops. When all pass, SetRingtoneService is
	 * started with the item, the playlist folder and the RingtoneManager type, and its outcome
	 * returns as a RINGTONE_SET or ERROR broadcast to ringtoneReceiver.
	 */
	private void setTrackAsSound(int position, int type) {
		// The sound can only be set when external storage is available.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// Now that we know external storage is available, check the
			// playlist.
			if (playlist != null) {
				// Get the item from the playlist.
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				
				if (item != null) {
					// Is this a URL for an internet stream? If so, we can't
					// set it because it's not a file.
					if (item.getTrackType().isLiveStream()) {
						Toast.makeText(this, 
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG)
								.show();
					} else {
						// A ringtone can't be set on a device without a phone.
						TelephonyManager tm = (TelephonyManager) 
								getSystemService(Context.TELEPHONY_SERVICE);
						// A null TelephonyManager counts as having a phone, so only
						// PHONE_TYPE_NONE blocks ringtones; notification and alarm sounds are
						// never blocked here.
						boolean noPhone = tm != null 
								&& tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;
						if (noPhone && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
									.show();
						} else {
							// Start the service which will handle setting
							// the sound.
							Intent intent = new Intent(this, 
									SetRingtoneService.class);
							// These extra keys are the contract with SetRingtoneService and must
							// match what that service reads.
							intent.putExtra("com.mivorio.dev316020.app332983.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev316020.app332983.SetRingtoneService.AUDIO_FOLDER",
									playlist.getFolder());
							intent.putExtra("com.mivorio.dev316020.app332983.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
							.show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, 
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), 
					Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, subject to maxAgeMillis.
	 * The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
	 * playlistManagerReceiver, not as a return value.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev316020.app332983.Radio54854.PlaylistManager.action.LOAD", null, this,
				Radio54854_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.FILENAME", "Radio54854_playlist.json");
		intent.putExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * On the first call this creates the adapter; after that it only swaps the playlist into the
	 * existing one, so scroll and adapter state survive. It then restores the first visible row
	 * and its pixel offset that savePlaylistState stored, with both defaulting to 0 on a fresh
	 * install. The restore calls getListView() rather than the listView parameter.
	 */
	void updateListAdapter(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				PlaylistAdapter newAdapter = new PlaylistAdapter(this,
						playlist, R.layout.audio_list_row_radio54854);
				setListAdapter(newAdapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Restore our position.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				int listTop = prefs.getInt("listTop", 0);

				getListView().setSelectionFromTop(listIndex, listTop);
			}
		}
	}

	/**
	 * Applies the order to both the local playlist and the service's playlist, so the change takes
	 * effect at once whether or not the service is playing this list. It then persists the mode
	 * under PLAYLIST_MODE. Options-menu callers pass null, which skips the toast.
	 */
	private void setPlaylistMode(PlaybackOrder mode, String message) {
		if (playlist != null) {
			playlist.setPlaybackOrder(mode);
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.setPlaybackOrder(mode);
		}

		// Save the mode as a preference, so we'll restore to it 
		// the next time the user comes to this screen.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev316020.app332983.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showStatus(message);
		}
	}

	/**
	 * Mirrors setPlaylistMode for repeat. The REPEAT_MODE value saved here is the one
	 * getRepeatMode reads back, which drives the OFF, ONE_TRACK, ALL_TRACKS cycle in onClick.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}

		// Save the mode as a preference, so we'll restore to it 
		// the next time the user comes to this screen.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev316020.app332983.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showStatus(message);
		}
	}

	/**
	 * Reuses a single Toast, so rapid taps on shuffle or repeat replace the text on screen instead
	 * of queueing several toasts.
	 */
	private void showStatus(String message) {
		if (message != null && message.length() > 0) {
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "",
						Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}

	/**
	 * Pause is shown only when the service is playing and its playlist is this screen's; otherwise
	 * play is shown. Button views are looked up lazily and cached.
	 */
	void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPause = isPlaying && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Makes position the current index, hands the playlist to the service, and starts playback
	 * with TRACK_INDEX. The item is read from the adapter, so this relies on rows matching
	 * playlist indexes.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioItem item = null;
		item = (AudioItem) getListAdapter().getItem(position);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.setPlayerType(3);
			audioService.setAutoResume(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, 
					this, audioService.getClass());
			intent.putExtra("com.mivorio.dev316020.app332983.extra.TRACK_INDEX", position);
			startService(intent);

			// Clearing the cached title view makes the next refreshPlaybackState call
			// setTrackTitle with the service's new now-playing text, because that call is made
			// only when the view is null.
			trackTitleView = null;
			// If the service is not yet bound, the bind callback has to bring the screen up to
			// date; if it is bound, refreshing now is enough.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackState();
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
	 * Maps a RingtoneManager type to its display name for toasts. Any other type throws
	 * IllegalArgumentException, and setTrackAsSound only passes the three handled types.
	 */
	private String getSoundTypeName(int type) {
		String soundType;
		switch(type) {
		case RingtoneManager.TYPE_ALARM:
			soundType = getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			soundType = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_RINGTONE:
			soundType = getString(R.string.ringtone);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return soundType;
	}

	void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Sends the manager an EXPAND request carrying an empty playlist that supplies name, expand
	 * mode, order and owner, plus the resource array IDs to build from. The manager is told to
	 * save to the same JSON file after expanding. The refresh spinner stays up until
	 * hideRefreshProgress is called. If the builder returns null, a toast is shown and the adapter
	 * is initialized from whatever playlist is current.
	 */
	final void expandPlaylist() {
		// Kick off the expansion process...
		Intent intent = new Intent("com.mivorio.dev316020.app332983.Radio54854.PlaylistManager.action.EXPAND", null,
				this, Radio54854_PlaylistManager.class);
		
		Playlist tempPlaylist = new PlaylistBuilder(this)
				.setName("Radio54854/radio_playlist_332983_316020_54854")
				.setExpandMode(ExpandMode.AUTOMATIC).setPlaybackOrder(getPlaylistMode())
				.setRepeatMode(RepeatMode.OFF).setOwner(getClass().getName()).build();
		if (tempPlaylist != null) {
			intent.putExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.PLAYLIST", tempPlaylist);
			intent.putExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.FILES_RES_ID",
					R.array.Radio54854_track_files);
			intent.putExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Radio54854_track_titles);
			intent.putExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Radio54854_track_descriptions);
			intent.putExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Radio54854_track_types);
			intent.putExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.FILENAME",
					"Radio54854_playlist.json");
			intent.putExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			// Make sure the list adapter is initialized.
			updateListAdapter(getListView());
		}
	}

	/**
	 * Prefers the local playlist's order, then the service's, then SEQUENTIAL; it does not read
	 * the saved PLAYLIST_MODE preference.
	 */
	final PlaybackOrder getPlaylistMode() {
		PlaybackOrder mode = null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getPlaybackOrder();
			} else if (audioService != null) {
				mode = audioService.getPlaybackOrder();
			} else {
				mode = PlaybackOrder.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * The repeat mode last chosen, as setRepeatMode saved it under REPEAT_MODE; OFF before any
	 * choice.
	 */
	final RepeatMode getRepeatMode() {
		// valueOf throws IllegalArgumentException for a stored string that is not a constant name;
		// setRepeatMode only writes mode.name().
		return RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev316020.app332983.AudioActivity", MODE_PRIVATE)
				.getString("REPEAT_MODE", RepeatMode.OFF.name()));
	}

	/**
	 * Stores the first visible row and that row's top in pixels, which is what setSelectionFromTop
	 * needs. For example, row 5 scrolled 20 px up stores listIndex 5 and listTop -20. With no
	 * visible child the top is 0. Player state and current track are stored too when a playlist
	 * exists.
	 */
	private void savePlaylistState() {
		// Save our position.
		int listIndex = getListView().getFirstVisiblePosition();
		View trackView = getListView().getChildAt(0);
		int top = trackView == null ? 0 : trackView.getTop();
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", top);
				if (playlist != null) {
					editor.putString("playerState",
							playlist.getPlayerState().name());
					editor.putInt("currentTrack",
							playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * True only when the service holds a playlist that isSamePlaylist matches with this screen's,
	 * which is why prev, next and pause may talk to the service.
	 */
	final boolean isPlayingPlaylist() {
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// The tracker is told before super, because super may finish the activity.
		ActivityTracker.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			// Play starts the service at the playlist's current index, or at 0 with no playlist,
			// after handing over this playlist and player type 3.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.setPlayerType(3);

					Intent intent = new Intent(audioService.getPlayAction(), 
							null, this, audioService.getClass());
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
	
					intent.putExtra("com.mivorio.dev316020.app332983.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev316020.app332983.extra.PLAYER_TYPE", 3);
					startService(intent);
					
					AnalyticsHelper
							.trackEventWithLabel("Radio", "Play", "Radio54854");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					// Tell audio service to pause
					startService(new Intent(audioService.getPauseAction(), 
							null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					// Tell audio service to stop
					startService(new Intent(audioService.getStopAction(), 
							null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service plays this playlist, prev and next go through it. Otherwise
				// only the local cursor moves, and the adapter is redrawn to show it.
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), 
							null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.moveToPrevious();
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), 
							null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.moveToNext(AdvanceMode.MANUAL);
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// Any order other than SEQUENTIAL turns shuffle off.
				if (getPlaylistMode() == PlaybackOrder.SEQUENTIAL) {
					setPlaylistMode(PlaybackOrder.SHUFFLE, 
							"Shuffle is on.");
				} else {
					setPlaylistMode(PlaybackOrder.SEQUENTIAL, 
							"Shuffle is off.");
				}
			} else if (id == R.id.indicator_repeat_box) {
				// Reads the saved preference, not the playlist, so the cycle always continues from
				// the last saved choice: OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				RepeatMode repeat = getRepeatMode();
				switch(repeat) {
				case OFF: 
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK: 
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * onCreateContextMenu stores the list row as the item ID and the action as the group ID.
	 * Adding positionOffset turns the row back into a playlist index. Unknown groups go to super,
	 * and so does an ID of -1.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		AudioItem tempItem;
		boolean handled = false;
		int id = item.getItemId();
		if (id != -1) {
			int position = positionOffset + item.getItemId();
			int groupId = item.getGroupId();
			switch (groupId) {
			case 1:
				if (ringtoneAllowed) {
					setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
				}
				handled = true;
				break;
			case 2:
				if (notificationSoundAllowed) {
					setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				}
				handled = true;
				break;
			case 3:
				if (alarmSoundAllowed) {
					setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
				}
				handled = true;
				break;
			case 4:
				if (shareAllowed) {
					// Send the current track to intents which can handle
					// text messages...
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// buildTrackText always returns formatted resource text, so the
							// fallback to the activity title applies only when that resource text
							// itself is empty.
							String message = buildTrackText(audioItem);
							if (message.length() == 0) {
								String activityTitle = ActivityHelper
										.getActivityTitle(this, themeId);
								message = getString(R.string.listening_to,
										activityTitle);
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG)
									.show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				handled = true;
				break;
			case 6:
				// Show track info for whatever they selected.
				if (playlist != null) {
					tempItem = playlist.getItem(position);
					if (tempItem != null) {
						tempItem.getTrackType().isLiveStream();
						
						// trackInfoItem must be set before showDialog, because onPrepareDialog
						// picks the fetcher from it.
						trackInfoItem = tempItem;
						showDialog(DIALOG_GET_TRACK_INFO);
					}
				}
				handled = true;
				break;
			case 11:
				// Queue for autoplay.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					// Only cacheable, non-live items are queued. A bound cache service is called
					// directly; otherwise a DOWNLOAD intent starts the service with AUTOPLAY true,
					// matching the third argument given to download.
					if (audioItem != null && audioItem.isCacheable()) {
						if (!audioItem.getTrackType().isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.getUri(), 
										false, true);
							} else {
								Intent intent = new Intent(
										"com.mivorio.dev316020.app332983.AudioCache.action.DOWNLOAD", 
										null, this, AudioCacheService.class);
								intent.putExtra(
										"com.mivorio.dev316020.app332983.extra.FROM_URI", audioItem.getUri());
								intent.putExtra(
										"com.mivorio.dev316020.app332983.extra.AUTOPLAY", true);
								startService(intent);
							}
							AnalyticsHelper
									.trackEventWithLabel("Radio", "Play", "Radio54854");
						}
					}
				}
				handled = true;
				break;
			// Same as group 11, but the download is not set to autoplay, and no analytics event is
			// sent.
			case 12:
				// Queue for download, but not autoplay
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable()) {
						if (!audioItem.getTrackType().isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.getUri(), 
										false, false);
							} else {
								Intent intent = new Intent(
										"com.mivorio.dev316020.app332983.AudioCache.action.DOWNLOAD", 
										null, this, AudioCacheService.class);
								intent.putExtra(
										"com.mivorio.dev316020.app332983.extra.FROM_URI", audioItem.getUri());
								intent.putExtra(
										"com.mivorio.dev316020.app332983.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				handled = true;
				break;
			case 13:
				// Cancelling needs the bound cache service; this group has no intent fallback.
				if (playlist != null && audioCacheService != null) {
					tempItem = playlist.getItem(position);
					if (tempItem != null) {
						audioCacheService
								.cancelDownload(tempItem.getUri());
					}
				}
				handled = true;
				break;
			case 14:
				playTrackAt(position);
				AnalyticsHelper
						.trackEventWithLabel("Radio", "Play", "Radio54854");
				handled = true;
				break;
			// Groups 14 and 15 behave the same: both play the row and log a play event.
			case 15:
				playTrackAt(position);
				AnalyticsHelper
						.trackEventWithLabel("Radio", "Play", "Radio54854");
				handled = true;
				break;
			case 16:
				// Pause, if it's the one that is playing.
				if (audioService != null 
						&& playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					// Pause and stop act only when the row is the service's current track in this
					// playlist, so acting on another row does nothing.
					audioService.setPlayerType(3);
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(), 
							null, this, audioService.getClass()));
				}
				handled = true;
				break;
			case 17:
				// Stop, if it's the one that is playing.
				if (audioService != null 
						&& playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.setPlayerType(3);
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(), 
							null, this, audioService.getClass()));
				}
				handled = true;
				break;
			// For the service's current track, playback is rewound to 0 and the cached progress is
			// reset. For any other row, only the cached progress is reset, which needs the cache
			// service. The list is redrawn only when something was cleared.
			case 18:
				// Clear current position
				boolean cleared = false;
				if (audioService != null 
						&& playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position)) {
						audioService.setPlayerType(3);
						audioService.setAutoResume(false);
						audioService.setPosition(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(
									playlist.getItemUri(position), 0);
						}
						cleared = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(
								playlist.getItemUri(position), 0);
						cleared = true;
					}
					if (cleared) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				handled = true;
				break;
			// Deletes the cached file for the item's URI, either through the bound cache service
			// or through a DELETE intent. The playlist itself is left unchanged.
			case 19:
				// Remove song.
				if (playlist != null) {
					tempItem = playlist.getItem(position);
					if (tempItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(tempItem.getUri());
						} else {
							Intent intent = new Intent(
									"com.mivorio.dev316020.app332983.AudioCache.action.DELETE",
									null, this, AudioCacheService.class);
							intent.putExtra("com.mivorio.dev316020.app332983.extra.FROM_URI", tempItem.getUri());
							startService(intent);
						}
					}
				}
				handled = true;
				break;
			default:
				return super.onContextItemSelected(item);
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Builds the screen and decides where the playlist comes from. An expandable playlist is
	 * loaded asynchronously through the manager, unless the manager is already busy, as after a
	 * rotation during expansion. A plain playlist is built from the resource arrays and shown
	 * immediately.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.audio_list);

		ViewStub placeholder = (ViewStub) findViewById(R.id.music_controls);
		if (placeholder != null) {
			placeholder.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps the inflated control layout's own root ID instead of replacing it.
			placeholder.setInflatedId(View.NO_ID);
			if (placeholder.inflate() == null) {
				placeholder.setVisibility(View.GONE);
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
		if (themeId == -1) {
			themeId = ActivityHelper.getActivityIndex(this);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			boolean displayTitle = false;
			ActivityHelper.configureHomeButton(actionBar, displayTitle);
			ActivityHelper.setupNavigationList(actionBar, themeId);
		}

		ListView listView = getListView();
		registerForContextMenu(listView);

		View background = findViewById(R.id.background_frosting);
		if (background != null) {
			background.setBackgroundColor(0x7f333333);
		}

		boolean updatePlaylist = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			
			// A showing dialog or a pending fetch means the user is returning from track info, so
			// the playlist is reloaded whatever its age.
			updatePlaylist = showingTrackInfo;
			if (trackInfoItem != null) {
				updatePlaylist = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");			
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		if (!Radio54854_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio54854_track_types, 
					R.array.Radio54854_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// See if the cached playlist is recent enough to use.
				// Coming back from track info, the cached version is
				// used whatever its age.
				long maxAgeMillis = 86400000L;
				if (showingTrackInfo || updatePlaylist) {
					maxAgeMillis = 0;
				}
				loadPlaylist(maxAgeMillis);
				// The list adapter will be initialized when the playlist
				// finishes loading.			
			} else {
				Playlist tempPlaylist = new PlaylistBuilder(this)
						.setName("Radio54854/radio_playlist_332983_316020_54854")
						.addTracks(this, R.array.Radio54854_track_files,
								R.array.Radio54854_track_titles, 
								R.array.Radio54854_track_descriptions,
								R.array.Radio54854_track_types)
						.setExpandMode(ExpandMode.AUTOMATIC).setPlaybackOrder(getPlaylistMode())
						.setRepeatMode(RepeatMode.OFF)
						.setOwner(getClass().getName()).build();
				playlist = tempPlaylist;

				updateListAdapter(listView);
			}
		} else {
			// On recreation these flags were already restored from the bundle, so they are
			// recomputed only on a fresh start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio54854_track_types, 
						R.array.Radio54854_track_files);	
				needRefreshAction = playlistExpandable;
			}
			// We must be expanding.
			if (Radio54854_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Makes the volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		ActivityTracker.onActivityCreated(this);
		
		// Make sure we are initialized.
		AppSetup.initialize(this);
	}

	/**
	 * The item ID is the list row, info.position, not the playlist index, so onContextItemSelected
	 * adds positionOffset again. Rows that are not valid playlist indexes get no items.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// The cast holds because the only view registered for a context menu is the ListView, in
		// onCreate.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int position = info.position + positionOffset;
		
		// Make sure the visible list item really corresponds to an audio
		// track in the playlist.
		if (playlist != null && playlist.isValidIndex(position)) {
			// Get the AudioItem for the track the user selected.
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				String title = item.getTitle();
				menu.setHeaderTitle(title);
				// Track info is offered only when the item exists; otherwise the generic header is
				// used and only the sound and share entries may appear.
				menu.add(6, info.position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (ringtoneAllowed) {
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundAllowed) {
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundAllowed) {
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
		case 0:
			dialog = DialogHelper.createDialog(this);
			break;
		case DIALOG_TRACK_INFO:
			LayoutInflater layoutInflater = LayoutInflater.from(this);
			// Kept in trackInfoView so that later onPrepareDialog calls and onSaveInstanceState
			// fill in and read the same view.
			trackInfoView = layoutInflater.inflate(R.layout.audio_track_info,
					null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new Radio54854TrackInfoOkListener(this))
					.setOnCancelListener(new Radio54854TrackInfoCancelListener(this))
					.create();
			break;
		case DIALOG_GET_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog goes to a dedicated listener, separate from the
			// track-info dialog's OK and cancel listeners.
			progressDialog.setOnCancelListener(new Radio54854TrackInfoProgressCancelListener(this));
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	/**
	 * refreshMenuItem must be assigned before showRefreshProgress is called, otherwise the spinner
	 * would be deferred again. The refresh item is removed entirely when needRefreshAction is
	 * false.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareAvailable) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem
						.getActionProvider();
				shareActionProvider.setShareHistoryFileName("share_history.xml");

				// Set the intent we want to share.
				Intent intent = createShareIntent();
				shareActionProvider.setShareIntent(intent);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		ActivityHelper.inflateOptionsMenu(inflater, menu);
		
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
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
		
		// Cancels any pending fetch and drops the references, after super, when the activity is
		// finished.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		this.audioService = null;
		
		if (albumArtView != null) {
			albumArtView.setImageDrawable(null);
			albumArtView.setBackgroundDrawable(null);
			albumArtView = null;
		}
	}

	@Override 
	protected void onListItemClick (ListView l, View v, int position, long id) {
		// Adds positionOffset to map the row to a playlist index; negative indexes are ignored.
		int trackPosition = position + positionOffset;
		if (trackPosition >= 0) {
			playTrackAt(trackPosition);

			AnalyticsHelper.trackEventWithLabel("Radio", "Play", "Radio54854");
		}

		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.refresh:
			// The scroll position is saved first, so updateListAdapter can restore it when the
			// expanded playlist comes back.
			savePlaylistState();
			expandPlaylist();
			AnalyticsHelper.trackEventWithLabel("Radio", "Refresh", "Radio54854");
			AnalyticsHelper.trackEventTracker("Radio", "Refresh", null);
			handled = true;
			break;
		case R.id.share:
			startActivity(createShareIntent());
			handled = true;
			break;
		// The shuffle cases leave handled false, so ActivityHelper and super still receive these
		// items.
		case R.id.shuffle_mode_on:
			setPlaylistMode(PlaybackOrder.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(PlaybackOrder.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), 
						null, this, audioService.getClass()));
			}
			handled = true;
			break;
		// Scrolls to the service's current index minus the offset, only when the service plays
		// this playlist and has a track; otherwise a toast reports that there is no current track.
		case R.id.goto_current_track:
			if (playlist != null) {
				AudioService tempAudioService = audioService;
				if (isPlayingPlaylist() && tempAudioService.hasTrack()) {
					getListView().setSelection(tempAudioService.getPlaylist().getCurrentIndex() - positionOffset);
					handled = true;
					break;
				}
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;			
		}
		if (!handled) {
			handled = ActivityHelper.handleOptionsItem(this, item);
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	protected void onPause() {
		ActivityTracker.pauseSession();
		ActivityTracker.onActivityPaused(this);
		
		super.onPause();

		// Runs on every pause, so the scroll position and current track are saved even if the
		// process is killed later.
		savePlaylistState();
		
		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Fills each of the five sections from the trackInfo fields. A section's heading, divider
		// and text are shown only when its value is non-empty, and a missing title shows
		// track_has_no_title instead.
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					String title = trackInfoTitle;
					if (title != null && title.length() > 0) {
						textView.setText(title);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				
				View artistHead = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHead != null) {
						artistHead.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHead != null) {
						artistHead.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View albumHead = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHead != null) {
						albumHead.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHead != null) {
						albumHead.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View yearHead = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHead != null) {
						yearHead.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHead != null) {
						yearHead.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
					
				View shoutcastHead = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHead != null) {
						shoutcastHead.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHead != null) {
						shoutcastHead.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View descriptionHead = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHead != null) {
						descriptionHead.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// Restore the scroll position after the scroll
						// view has been laid out.
						final ScrollView scrollView = (ScrollView)
								trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The runnable is posted to the ScrollView, so it runs after layout,
							// when a scroll offset can take effect.
							scrollView.post(new Radio54854TrackInfoScrollRunnable(this, scrollView));
						}

					}
				} else {
					if (descriptionHead != null) {
						descriptionHead.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GET_TRACK_INFO) {
			AudioItem audioItem = trackInfoItem;
			if (audioItem != null) {
				// Picks the fetcher by source. A live stream uses FetchTrackInfoTask on the URI. A
				// bundled asset uses MetadataExtractTask on an opened AssetFileDescriptor.
				// Anything else uses RemoteInfoTask on the URI.
				if (audioItem.getTrackType().isLiveStream()) {
					trackInfoItem = audioItem;
					Radio54854StreamInfoCallback callback = new Radio54854StreamInfoCallback(this,
							audioItem);
					trackInfoTask = new FetchTrackInfoTask(callback);
					((FetchTrackInfoTask) trackInfoTask).execute(audioItem
							.getUri());
				} else {
					trackInfoItem = audioItem;
					Radio54854TagInfoCallback callback = new Radio54854TagInfoCallback(this, audioItem);
					if (audioItem.isAsset()) {
						// Extract the metadata from the asset.
						trackInfoTask = new MetadataExtractTask(callback);
						try {
							String url = audioItem.getUri();
							// After a turn the list may still be loading; its assets lie in this screen's folder.
							String audioPath = playlist != null ? playlist.getFolder() : "Radio54854";
							if (audioPath != null && !"".equals(audioPath)) {
								// Add the path prefix if there is one.
								url = audioPath + "/" + url;
							}
							AssetFileDescriptor assetDescriptor = getAssets().openFd(url);
							((MetadataExtractTask) trackInfoTask)
									.execute(assetDescriptor);
						} catch (IOException e) {
							// If the asset cannot be opened, the fetch state is cleared so no
							// stale item is kept, and the error runnable is posted to run after
							// this method returns.
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new AssetErrorRunnable(this, audioItem));
							}
						}
					} else {
						trackInfoTask = new RemoteInfoTask(callback);
						((RemoteInfoTask) trackInfoTask)
								.execute(audioItem.getUri());
					}
				}
			} else {
				// With no item to describe, an error runnable is posted and the failure is logged
				// to analytics.
				if (handler != null) {
					handler.post(new MissingTrackInfoRunnable(this));
				}
				AnalyticsHelper.trackEventTracker("Radio",
						"Show Track Info",
						"Error (AudioItem null)");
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
		super.onRestart();
		// Only expandable playlists are refreshed. Status EXPANDED re-expands, SAVED reloads a
		// copy no older than 24 hours, and any other status does nothing.
		if (!playlistExpandable) {
			return;
		}
		
		ActivityTracker.onActivityRestarted();
		PlaylistStatus status = Radio54854_PlaylistManager.getSavedStatus(this);
		if (status == PlaylistStatus.EXPANDED) {
			expandPlaylist();
		} else if (status == PlaylistStatus.SAVED) {
			// Don't accept one any older than 24 hours.
			loadPlaylist(24 * 60 * 60 * 1000);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		// The state is stored here and applied to the ListView once in onResume.
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}

		ActivityTracker.onActivityResumed(this);		
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// The list state is also kept in the field; the bundle keys below are the ones onCreate
		// and onRestoreInstanceState read back.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll is captured only while the dialog is showing; otherwise no TrackInfoScrollY
		// key is written, and onCreate uses 0.
		if (showingTrackInfo && trackInfoView != null) {
			// Take a snapshot of the current location. We'll display this
			// later, after the dialog is re-created in onPrepareDialog.
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);	
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		ActivityTracker.onActivityStarted(this);
		
		ActionBar actionBar = getSupportActionBar();
		ActivityHelper.selectNavigationItem(actionBar, themeId);
		
		streamType = PodcastPreferences.getSourceType(this);

		// Binding is skipped while a bind is already in progress or the service is already bound.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev316020.app332983.audio.action.START", 
					null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev316020.app332983.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is registered only when null. onStop unregisters and nulls all three, so
		// they are registered again on every start.
		if (audioServiceReceiver == null) {
			// Broadcasts from the audio service about state, now-playing text, position, track
			// changes and errors.
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev316020.app332983.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev316020.app332983.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev316020.app332983.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev316020.app332983.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev316020.app332983.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Radio54854AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev316020.app332983.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev316020.app332983.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Radio54854SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			// Results from the playlist manager for load, save and expand requests; these complete
			// the asynchronous paths started by loadPlaylist, expandPlaylist and savePlaylist.
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev316020.app332983.Radio54854.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev316020.app332983.Radio54854.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev316020.app332983.Radio54854.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev316020.app332983.Radio54854.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev316020.app332983.Radio54854.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Radio54854PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		
		// Update the buttons and the progress display once the receivers
		// are registered.
		refreshPlaybackState();

		AnalyticsHelper.trackScreen(this, "Radio");

	}

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved on stop only when the manager is not already saving or expanding,
		// so this save does not overlap those operations.
		if (playlistExpandable &&
				!Radio54854_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (cacheStateTask != null) {
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}

		// Unbinding happens only when serviceBound is set; a bind still in progress is not unbound
		// here.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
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
		
		// The progress updater and blink are stopped and the cached views are dropped, so nothing
		// updates the UI while the activity is stopped and the views are looked up again next
		// time.
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
		stopProgressBlink();
		this.trackTitleView = null;
		this.seekBar = null;

		hideRefreshProgress();

		ActivityTracker.onActivityStopped();
		
		AnalyticsHelper.reportActivityStop(this);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	/**
	 * Puts the indeterminate spinner on the refresh action. Without the menu item, it only records
	 * the request for onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			// If the options menu hasn't finished initializing, we can't set
			// the action view because we don't have a menu item yet. Set
			// a flag saying to set the action view when it's ready.
			startProgressWhenReady = true;
		}
	}
	/**
	 * Also clears any deferred request, so a later menu build does not start the spinner again.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		startProgressWhenReady = false;
	}
	/**
	 * Acts only when the service plays this playlist. A position of -1 shows "0:00". While
	 * playing, the updater is removed and then reposted with a 1000 ms delay, so two update chains
	 * never run at once.
	 */
	final void refreshPlaybackState() {
		if (audioService != null && isPlayingPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int currentPos = audioService.getPosition();
				if (currentPos != -1) {
					String timeText = TimeFormat.format(currentPos);
					setCurrentTimeText(timeText);
				} else {
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	/**
	 * Sends the current playlist to the manager for saving to the same JSON file used by load and
	 * expand; the manager replies with a PLAYLIST_SAVED broadcast.
	 */
	final void savePlaylist() {
		// Save the playlist, so we'll have an up-to-date playlist
		// saved in any case.
		Intent intent = new Intent("com.mivorio.dev316020.app332983.Radio54854.PlaylistManager.action.SAVE", null, this,
				Radio54854_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.FILENAME", "Radio54854_playlist.json");
		intent.putExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.PLAYLIST", playlist);
		startService(intent);
	}

	/**
	 * Text comes from the first source that applies. A service with a track gives its now-playing
	 * text, unless it equals the no_track string, plus the URI for remote items. Otherwise the
	 * local current item goes through buildTrackText. If the text is still empty, "listening to"
	 * is used with the activity title.
	 */
	private Intent createShareIntent() {
		// Send the current track to intents which can handle
		// text messages...
		String textToShare = "";
		if (audioService != null && audioService.hasTrack()) {
			String nowPlayingTitle = audioService.getNowPlayingText();
			if (nowPlayingTitle != null && nowPlayingTitle.length() > 0 &&
					!nowPlayingTitle.equals(getString(R.string.no_track))) {
				textToShare = getString(R.string.listening_to, nowPlayingTitle);
			}
			AudioItem audioItem = audioService.getCurrentItem();
			if (audioItem != null) {
				if (audioItem.isRemote()) {
					if (textToShare.length() > 0) {
						textToShare += " ";
					}
					textToShare += audioItem.getUri();
				}
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			textToShare = buildTrackText(playlist.getCurrentItem());
		}
		if (textToShare.length() == 0) {
			String activityTitle = ActivityHelper
					.getActivityTitle(this, themeId);
			textToShare = getString(R.string.listening_to,
					activityTitle);
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, textToShare);		
		return intent;
	}

	/**
	 * Returns false when the cache service is unbound or the URI is null or empty; otherwise it
	 * checks whether a file exists at the cache path for that URI.
	 */
	boolean isTrackCached(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();
	}

	/**
	 * Hands a newly loaded playlist to the service while keeping its current track. If the service
	 * playlist equals the local one, no index is searched. If it is a different playlist from the
	 * new one, the method returns and the service is not touched. Otherwise the service's index is
	 * kept when it still points at the current item. If not, the current item is searched in the
	 * new list, first by item and then by URI. Player state is copied, and the service gets the
	 * new playlist.
	 */
	void syncWithService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.isIdentical(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Carry the service's current track over to the new playlist.
					int index = servicePlaylist.getCurrentIndex();
					// For example, if the service is at index 3 and that slot still holds its
					// current item, the new playlist is set to 3 without searching. If the item is
					// found at 5 instead, the new playlist is set to 5.
					if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.getUri());
							}
						} else {
							index = -1;
						}
					}
					// An index of -1, or one past the new list's end, leaves the new playlist's
					// current index untouched.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.setPlayerState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.setPlayerType(3);
		}
	}

	/**
	 * The blink is stopped only when the time view exists, and the method ends with that view
	 * visible whatever state the blink left.
	 */
	void stopProgressBlink() {
		if (blinkTask != null && currentTimeView != null) {
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	void startProgressBlink() {
		if (blinkTask != null) {
			blinkTask.start();
		}
	}

	/**
	 * Sets the seek bar to 0 and the time text to "0:00", looking up and caching the seek bar if
	 * it is not held yet.
	 */
	void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}
	
}
