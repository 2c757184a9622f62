/*
 * Shows a radio playlist in a list and controls playback by sending play, pause, stop, previous
 * and next intents to a bound AudioService. onStart binds that service and registers receivers for
 * playback, ringtone and playlist-manager broadcasts, and onStop undoes both. When the playlist is
 * expandable, it is loaded, expanded and saved through intents to Radio54851_PlaylistManager.
 * Otherwise it is built directly from resource arrays. Context and options menus play, download,
 * share or set tracks as ringtones, and toggle shuffle and repeat, which are stored in shared
 * preferences. A track-info dialog fetches metadata in the background, and its fields and scroll
 * offset survive recreation through the saved instance state.
 */
package com.mivorio.dev316020.app332983;

import android.app.Activity;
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
 * Implements View.OnClickListener so the play, pause and stop buttons found in onCreate send their
 * taps to onClick.
 */
public class Radio54851 extends SherlockListActivity implements View.OnClickListener {
/**
 * Each button is looked up lazily and cached. updatePlayPauseButtons shows either play or pause,
 * not both.
 */
private ImageButton playButton, pauseButton, stopButton;
/**
 * Set only in onCreateOptionsMenu when needRefreshAction is true. While it is null,
 * showRefreshProgress can only record the request in refreshPending.
 */
private MenuItem refreshItem;
private ImageView albumArtView;
/**
 * Cleared in onStop and playTrack so the next setTrackTitle looks it up again. refreshPlayerUi
 * fetches the now-playing text only while this is null.
 */
private TextView trackTitleView;
/**
 * Cached by setElapsedTime. refreshPlayerUi also uses it to post progressUpdater one second later
 * while the service is playing.
 */
TextView currentTimeView;
/**
 * -1 means not resolved yet. onCreate replaces it with the activity index only
 * while it is still -1.
 */
int trackInfoScrollY, activityIndex = -1;
/**
 * One Toast is reused by showToast, so repeated shuffle or repeat taps replace the text instead of
 * queueing new toasts.
 */
private Toast toast = null;
/**
 * Added to list positions to get playlist indices, and subtracted when scrolling the list to the
 * service's current index.
 */
private int playlistOffset;
/**
 * Callers check it for null before use, because it is unset until the service connection is made
 * and is cleared in onDestroy.
 */
AudioService audioService;
private View trackInfoView;
/**
 * List scroll state read in onRestoreInstanceState and applied once in onResume, then set back to
 * null so it is not applied again.
 */
private Parcelable listState;
/**
 * Created with the constructing thread's looper. onPrepareDialog posts the fallback and error
 * runnables through it instead of running them inline.
 */
private final Handler handler = new Handler();
/**
 * The activity's own playlist. isSamePlaylist against the service's playlist decides whether
 * controls act on the service or only move the local selection.
 */
Playlist playlist;
private Radio54851SetRingtoneReceiver ringtoneReceiver;
/**
 * When this is null, download and delete fall back to starting AudioCacheService with an intent.
 * Cancel and progress resets are skipped instead.
 */
AudioCacheService audioCacheService;
private Radio54851AudioServiceReceiver audioServiceReceiver;
private Radio54851PlaylistManagerReceiver playlistReceiver;
private ServiceConnection audioConnection;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private Radio54851CacheStateTask cacheStateTask;
	
	boolean cacheServiceBound;
	SeekBar seekBar;
	/**
	 * The item whose details progress dialog 3 is fetching. onSaveInstanceState saves it under
	 * "GettingTrackInfo" so a recreated activity can resume the fetch.
	 */
	AudioItem trackInfoItem;
	/**
	 * Filled in for track-info dialog 2. A null or empty value hides that field's heading, divider
	 * and text. All six are saved and restored with the instance state.
	 */
	String trackTitle, trackAlbum, trackDescription, trackArtist, trackYear, trackShoutcast;
	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private SourceType sourceType = SourceType.STREAM;
	AudioCache audioCache;
	/**
	 * serviceBinding stays true from bindService until onStop, so onStart does not bind twice.
	 * refreshPending asks onCreateOptionsMenu to show progress once the refresh item exists. The
	 * ringtone, notification, alarm and share flags gate both the context-menu entries and their
	 * actions. Only shareEnabled starts true. configChanging is set in
	 * onRetainNonConfigurationInstance and cleared in onPause.
	 */
	private boolean serviceBinding, refreshPending, ringtoneEnabled, notificationEnabled,
	alarmEnabled, shareEnabled = true, shareMenuEnabled, configChanging;
	/**
	 * Whether the options menu keeps the refresh item. It is set true for expandable playlists and
	 * saved with the instance state.
	 */
	private boolean needRefreshAction;
	/**
	 * showingTrackInfo must be true for onPrepareDialog to fill dialog 2, and onSaveInstanceState
	 * saves the dialog's scroll offset only while it is true.
	 */
	boolean showingTrackInfo, blinkShowsTime = false;
	
	/**
	 * Reset together with serviceBinding in onStop after unbinding, so the next onStart binds
	 * again.
	 */
	boolean serviceBound = false;
	
	private ServiceConnection cacheConnection;
	RepeatingTask blinkTask;
	/**
	 * Posted by refreshPlayerUi one second later while playback runs.
	 */
	Runnable progressUpdater;
	/**
	 * The running metadata fetch started by onPrepareDialog. Kept so onDestroy can cancel it.
	 */
	Cancellable infoTask;
	/**
	 * Chooses between the PlaylistManager path and the resource-array path. It also decides
	 * whether onStop saves and onRestart reloads the playlist.
	 */
	private boolean playlistExpandable;
	
	/**
	 * The last text passed to setTrackTitle. It is saved as "StatusText" so onCreate can show the
	 * title again after recreation.
	 */
	String statusText;
	
	/**
	 * These helpers take this activity as a constructor argument and are built once per instance,
	 * so they already exist when onStart binds with audioConnection.
	 */
	public Radio54851() {
		// Set up the service connections and the UI update helpers
		audioConnection = new Radio54851AudioServiceConnection(this);
		cacheConnection = new Radio54851CacheServiceConnection(this);
		blinkTask = new RepeatingTask(new BlinkIndicatorRunnable(this));
		progressUpdater = new ProgressUpdateRunnable(this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * The tracker is notified before the default handling, which finishes the activity.
	 */
	@Override
	public void onBackPressed() {
		ActivityTracker.onBackPressed(this);
		super.onBackPressed();
	}
	
	/**
	 * Called when the user taps a player control button
	 */
	@Override
	public void onClick(View v) {
		// A null view is ignored rather than dereferenced for its id.
		if (v == null)
			return;
		final int id = v.getId();
		// Play hands the activity's playlist to the service first, so the TRACK_INDEX extra refers
		// to this list. The extra is the playlist's current index, or 0 without a playlist.
		// Nothing happens until the service is bound.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.setPlayerType(3);
				// Each control intent uses the service's own action string and class, so
				// startService delivers it to the bound service.
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				playIntent.putExtra("com.mivorio.dev316020.app332983.extra.TRACK_INDEX", playlist != null ? playlist
						.getCurrentIndex() : 0);
				playIntent.putExtra("com.mivorio.dev316020.app332983.extra.PLAYER_TYPE", 3);
				startService(playIntent);
				AnalyticsHelper.trackEventWithLabel(
						"Radio", "Play", "Radio54851");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(pauseIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(stopIntent);
			}
		} else if (id == R.id.prev) {
			// If the service holds this playlist, the service moves to the previous track.
			// Otherwise only the local current index moves, and the adapter redraws to show the
			// new selection.
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this,
						audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.moveToPrevious();
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(this.audioService.getNextAction(), null, this,
						this.audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					// Same split as previous, using AdvanceMode.MANUAL for the local move.
					playlist.moveToNext(AdvanceMode.MANUAL);
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle_box) {
			// Only SEQUENTIAL turns shuffle on; any other order, SHUFFLE included, turns it back
			// to SEQUENTIAL.
			PlaybackOrder order = getPlaylistMode();
			if (order == PlaybackOrder.SEQUENTIAL) {
				setShuffleMode(PlaybackOrder.SHUFFLE, "Shuffle is on.");
			} else {
				setShuffleMode(PlaybackOrder.SEQUENTIAL, "Shuffle is off.");
			}
		} else if (id == R.id.indicator_repeat_box) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the mode stored
			// in preferences rather than the playlist's. For example, a stored ONE_TRACK becomes
			// ALL_TRACKS.
			RepeatMode mode = getRepeatMode();
			switch (mode) {
			case ONE_TRACK:
				setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case OFF:
				setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ALL_TRACKS:
				setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			}
		}
	}
	
	/**
	 * Handles user selection of a track from the context menu.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem menuItem) {
		// An item id of -1 carries no list position and goes straight to the default handling.
		if (menuItem.getItemId() != -1) {
			// onCreateContextMenu uses the adapter position as the item id, so adding
			// playlistOffset gives the playlist index.
			final int position = playlistOffset + menuItem.getItemId();
			
			// The group id selects the action. Any group not listed falls to super, and every
			// listed group returns true.
			switch (menuItem.getGroupId()) {
			case 14: // Play now
			{
				playTrack(position);
				// Log event
				AnalyticsHelper.trackEventWithLabel(
						"Radio", "Play", "Radio54851");
				break;
			}
			case 15: {
				playTrack(position);
				// Log event
				AnalyticsHelper.trackEventWithLabel(
						"Radio", "Play", "Radio54851");
				break;
			}
			case 16: // Pause
				// Pause acts only when the service holds this playlist and the chosen row is its
				// current track. Auto-resume is cleared before the pause intent is sent.
				if ((audioService != null)
						&& ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
					audioService.setPlayerType(3);
					audioService.setAutoResume(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
			case 17: // Stop
				if ((audioService != null) && (playlist != null)
						&& (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
					audioService.setPlayerType(3);
					audioService.setAutoResume(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(stopIntent);
				}
				break;
			// For the service's current track, the position goes back to 0 in the service and,
			// when the cache service is bound, in its stored progress. For any other track, only
			// the cache progress can be reset, so nothing changes without the cache service.
			case 18: { // Reset bookmark
				boolean changed = false;
				if ((audioService != null) && (playlist != null)) {
					// Is this track the current track?
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						// Yes it is
						audioService.setPlayerType(3);
						audioService.setAutoResume(false); 
						audioService.setPosition(0);
						// Update cache service bookmark, if available
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist
									.getItemUri(position), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						// Update cache service bookmark
						audioCacheService.setProgress(playlist
								.getItemUri(position), 0);
						changed = true;
					}
					
					// The list redraws only when a bookmark was actually reset.
					if (changed) {
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			// Only cacheable items that are not live streams are downloaded. The third argument,
			// false here, pairs with the AUTOPLAY extra in the fallback intent.
			case 12: { // Download without playing
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isCacheable() && !item.getTrackType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(item.getUri(), false, false);
						} else {
							// Start the cache service to download it
							Intent intent = new Intent("com.mivorio.dev316020.app332983.AudioCache.action.DOWNLOAD",
									null, this, AudioCacheService.class);
							intent.putExtra("com.mivorio.dev316020.app332983.extra.FROM_URI", item.getUri());
							intent.putExtra("com.mivorio.dev316020.app332983.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}
			// Cancelling needs the bound cache service; no fallback intent is sent.
			case 13: { // Cancel download
				if (playlist != null && audioCacheService != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						audioCacheService.cancelDownload(item.getUri());
					}
				}
				break;
			}
			case 19: { // Delete cached file
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						// Delete the file from cache
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(item.getUri());
						} else {
							// Start the cache service to delete it
							Intent intent = new Intent("com.mivorio.dev316020.app332983.AudioCache.action.DELETE",
									null, this, AudioCacheService.class);
							intent.putExtra("com.mivorio.dev316020.app332983.extra.FROM_URI", item.getUri());
							startService(intent);
						}
					}
				}
				break;
			}
			// Same checks as the plain download, but with autoplay true. The analytics event is
			// logged only when a download was requested.
			case 11: { // Download and play
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						if (item.isCacheable() && !item.getTrackType().isLiveStream()) {
							// Cache it and play immediately
							if (audioCacheService != null) {
								audioCacheService.download(item.getUri(), false, true);
							} else {
								// Start the cache service and play when ready
								Intent intent = new Intent("com.mivorio.dev316020.app332983.AudioCache.action.DOWNLOAD",
										null, this, AudioCacheService.class);
								intent.putExtra("com.mivorio.dev316020.app332983.extra.FROM_URI", item.getUri());
								// Pass the autoplay flag along
								intent.putExtra("com.mivorio.dev316020.app332983.extra.AUTOPLAY", true);
								startService(intent);
							}
							// Log event
							AnalyticsHelper.trackEventWithLabel(
									"Radio", "Play", "Radio54851");
						}
					}
				}
				break;
			}
			// Stores the item and shows progress dialog 3. Its onPrepareDialog reads trackInfoItem
			// to start the metadata fetch.
			case 6: { // Show track info
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						item.getTrackType().isLiveStream();
						trackInfoItem = item;
						showDialog(3);
					}
				}
				break;
			}
			// Each ringtone group maps to a RingtoneManager type and repeats the flag check that
			// onCreateContextMenu used when adding it.
			case 1:
				if (ringtoneEnabled) {
					setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (notificationEnabled) {
					setAsRingtone(position,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (alarmEnabled) {
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);
				}
				break;
			// Shares "listening to" text built by describeItem. If that text is empty, the
			// activity title is used instead. A missing playlist or item shows a toast, and no
			// chooser is started.
			case 4:
				if (shareEnabled) {
					Intent intent = null;
					// Share track with other apps
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							String description = describeItem(item);
							if (description.length() == 0) {
								description = getString(
										R.string.listening_to,
										ActivityHelper.getActivityTitle(this, activityIndex));
							}
							
							// Start share activity
							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", description);
						} else {
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
			}
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}
	
	/**
	 * Called when the activity is created.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// The layout must be set before the stub and buttons can be found.
		setContentView(R.layout.audio_list);
		
		// The stub is swapped for the radio_controls layout. Because the inflated id is NO_ID, the
		// inflated root keeps the id from its own layout.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(View.NO_ID);
			View viewStubView = viewStub.inflate();
			if (viewStubView == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		
		// The buttons are looked up after the stub is inflated so findViewById can reach the
		// controls it added.
		if(playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		if(stopButton == null)
		{
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if(stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}
		// Initialize analytics tracking
		AnalyticsHelper.initTracking(this);
		
		if (activityIndex == -1)
			activityIndex = ActivityHelper.getActivityIndex(this);
		
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActivityHelper.configureHomeButton(actionBar, false);
			ActivityHelper.setupNavigationList(actionBar, activityIndex);
		}
		
		final ListView listView = getListView();
		
		// Long-pressing a row opens the menu built in onCreateContextMenu.
		registerForContextMenu(listView);
		
		View fading = findViewById(R.id.background_frosting);
		// 0x7F333333 is ARGB: dark grey at alpha 0x7F, roughly half opaque.
		if (fading != null)
			fading.setBackgroundColor(0x7F333333);
		
		// Set when a track-info fetch was pending at save time. It then joins showingTrackInfo in
		// choosing a playlist max age of 0.
		boolean needTrackInfo = false;
		// Restore from state
		if (icicle != null) {
			// Restores dialog state and flags written by onSaveInstanceState. Missing string keys
			// come back as null, which hides those dialog fields.
			showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
			// Restoring track info dialog
			trackInfoItem = icicle.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				needTrackInfo = true;
			
			trackTitle = icicle.getString("TrackInfoTitle");
			trackAlbum = icicle.getString("TrackInfoAlbum");
			trackArtist = icicle.getString("TrackInfoArtist");
			trackYear = icicle.getString("TrackInfoYear");
			trackShoutcast = icicle.getString("TrackInfoShoutcast");
			trackDescription = icicle.getString("TrackInfoDescription");
			
			trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
			
			statusText = icicle.getString("StatusText");
			// setTrackTitle also writes statusText back, so the restored title is kept for the
			// next save.
			if (statusText != null)
				setTrackTitle(statusText);
			
			refreshPending = icicle
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = icicle
					.getBoolean("NeedRefreshAction");
			playlistExpandable = icicle
					.getBoolean("PlaylistIsExpandable");
		}
		
		// When the manager is idle, an expandable playlist is requested from the saved file with a
		// max age of 86400000 ms (one day), or 0 while track info is shown or pending. The list is
		// bound later when the manager reports back. A non-expandable playlist is built here and
		// bound immediately.
		if (!Radio54851_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio54851_track_types, R.array.Radio54851_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAge = 86400000;
				if (showingTrackInfo || needTrackInfo)
					maxAge = 0;
				loadPlaylist(maxAge);
			} else {
				// playlist is still null at this point, so getPlaylistMode returns the service's
				// order if a service is set, else SEQUENTIAL. Repeat always starts OFF here,
				// whatever mode is stored.
				playlist = new PlaylistBuilder(this)
					.setName("Radio54851/radio_playlist_332983_316020_54851").addTracks(this, 
							R.array.Radio54851_track_files,
							R.array.Radio54851_track_titles,
							R.array.Radio54851_track_descriptions,
							R.array.Radio54851_track_types)
					.setExpandMode(ExpandMode.AUTOMATIC)
					.setPlaybackOrder(getPlaylistMode())
					.setRepeatMode(RepeatMode.OFF)
					.setOwner(getClass().getName()).build();
				bindPlaylistAdapter(listView);
			}
		} else {
			// While the manager is busy, a fresh start computes the expandable flag. A restored
			// start keeps the values read from the bundle.
			if (icicle == null) {
				playlistExpandable = Playlist.isExpandable(this, 
						R.array.Radio54851_track_types, R.array.Radio54851_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio54851_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}
		
		// Control this activity's volume keys
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		ActivityTracker.onActivityCreated(this);
		AppSetup.initialize(this);
	}
	
	/**
	 * Called when the user long-clicks the track list to pop up context menu.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		// The cast holds because the context menu is registered only on the list view.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		int position = info.position + playlistOffset;
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				// The item id is the adapter position, not the playlist index.
				// onContextItemSelected adds playlistOffset back.
				menu.add(6, info.position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				// Without an item, the generic header is used and the track-info entry is left
				// out. The flag-gated entries are still added.
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled) {
				menu.add(1, info.position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, info.position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, info.position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, info.position, 0,
						R.string.audio_context_menu_share);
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
		case 2: {
			LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new Radio54851TrackInfoOkListener(this))
					.setOnCancelListener(new Radio54851TrackInfoCancelListener(this))
					.create();
			break;
		}
		case 3: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new Radio54851TrackInfoProgressCancelListener(this));
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}
	
	/**
	 * Called when the Menu button from the device is pressed first time to
	 * create the options menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(
				R.menu.radio_list_options_menu, menu);
		// The share provider gets an intent built when the menu is created, so it reflects the
		// track playing at that moment. Without shareMenuEnabled the share item is removed.
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				ShareActionProvider provider = (ShareActionProvider)item.getActionProvider();
				provider.setShareHistoryFileName("share_history.xml");
				provider.setShareIntent(buildShareIntent());
			}
		} else {
			menu.removeItem(R.id.share);
		}
		ActivityHelper.inflateOptionsMenu(inflater, menu);
		// Keeps the refresh item only when needRefreshAction is set. A progress request made
		// before the menu existed (refreshPending) is shown now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Called when finished.
	 */
	@Override
	protected void onDestroy() {
		ActivityTracker.onActivityDestroyed(this);
		super.onDestroy();
		
		// The fetch is cancelled and its item dropped once the activity is gone.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		
		// Clear the pending track info item
		trackInfoItem = null;
		
		audioService = null;
		
		// Release the album art view
		if (albumArtView != null) {
			// Drops the drawables before releasing the view reference.
			albumArtView.setImageDrawable(null);
			albumArtView.setBackgroundDrawable(null);
			albumArtView = null;
		}
	}
	
	/**
	 * Called when user clicks a list item.
	 */
	@Override
	protected void onListItemClick(ListView listView, View v, int position,
			long id) {
		int trackPosition = position + playlistOffset;
		
		// A negative playlist index is ignored. Analytics is logged only when a track was started.
		if (trackPosition >= 0) {
			this.playTrack(trackPosition);
			
			// Log event
			AnalyticsHelper.trackEventWithLabel(
					"Radio", "Play", "Radio54851");
		}
		super.onListItemClick(listView, v, position, id);
	}
	
	/**
	 * Handles user selection of an item from the options menu.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		switch (item.getItemId()) {
		// Shuffle choices leave handled false, so ActivityHelper and super still receive the item
		// afterwards.
		case R.id.shuffle_mode_on:
			// Turn on track shuffling
			setShuffleMode(PlaybackOrder.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			// Turn off track shuffling
			setShuffleMode(PlaybackOrder.SEQUENTIAL, null);
			break;
		// Repeat choices count as handled only when a playlist exists.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				// Turn off repeating
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				// Turn on repeating single track
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				// Turn on repeating all tracks
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		// Scrolls to the service's current index minus playlistOffset. Otherwise it shows a toast.
		// Either way the item is marked handled.
		case R.id.goto_current_track:
			if (playlist != null) {
				AudioService service = audioService;
				if (isPlayingThisPlaylist() && service.hasTrack()) {
					getListView().setSelection(service.getPlaylist().getCurrentIndex() - playlistOffset);
					handled = true;
				}
			}
			if (!handled) {
				// No current track
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
			}
			handled = true;
			break;
		case R.id.share: {
			startActivity(buildShareIntent());
			handled = true;
			break;
		}
		// The list position is saved first because bindPlaylistAdapter reads listIndex and listTop
		// when the expanded playlist is bound.
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			// Log event
			AnalyticsHelper.trackEventWithLabel(
					"Radio", "Refresh", "Radio54851");
			AnalyticsHelper.trackEventTracker(
					"Radio", "Refresh", null);
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				
				startService(stopIntent);
			}
			
			handled = true;
			break;
		}
		
		// Unhandled items go to ActivityHelper, then to super.
		if (!handled) {
			handled = ActivityHelper.handleOptionsItem(this, item);
		}
		
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}
	
	/**
	 * Called upon return to previous activity.
	 */
	@Override
	protected void onPause() {
		ActivityTracker.pauseSession();
		ActivityTracker.onActivityPaused(this);
		super.onPause();
		
		// The scroll position and playlist state are saved on every pause, so bindPlaylistAdapter
		// can restore them later.
		saveListPosition();
		
		configChanging = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch (id) {
		// Dialog 2 is filled only while showingTrackInfo is set and its view exists. The title
		// falls back to a fixed string. Artist, album, year, shoutcast and description each show
		// their heading, divider and text only when non-empty, and hide all three otherwise.
		case 2:
			// Populate the track info dialog
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView textView = (TextView)trackInfoView
						.findViewById(R.id.title_text);
				if (textView != null) {
					if ((trackTitle != null) && (trackTitle.length() > 0))
						textView.setText(trackTitle);
					else
						textView
								.setText(getString(R.string.track_has_no_title));
				}
				
				View view;
				TextView text;
				view = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ((trackArtist != null) && (trackArtist.length() > 0)) {
					if (view != null)
						view.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null)
						view.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
				view = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
					if (view != null)
						view.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null)
						view.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
				view = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackYear != null) && (trackYear.length() > 0)) {
					if (view != null)
						view.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null)
						view.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
				view = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView)trackInfoView
						.findViewById(R.id.shoutcast_text);
				if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
					if (view != null)
						view.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null)
						view.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
				view = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView)trackInfoView
						.findViewById(R.id.description_text);
				if ((trackDescription != null) && (trackDescription.length() > 0)) {
					if (view != null)
						view.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackDescription);
						text.setVisibility(View.VISIBLE);
						// Restore the scroll position after layout
						ScrollView scrollView = (ScrollView)trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the dialog has laid out its text.
							scrollView.post(new Radio54851TrackInfoScrollRunnable(this,
									scrollView));
						}
					}
				} else {
					if (view != null)
						view.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
			}
			break;
		// The fetch depends on the item. Live streams use FetchTrackInfoTask on the URI, bundled
		// assets use MetadataExtractTask on an opened AssetFileDescriptor, and others use
		// RemoteInfoTask on the URI. Each task is stored in infoTask so it can be cancelled.
		case 3:
			if (trackInfoItem != null) {
				AudioItem item = trackInfoItem;
				
				if (item.getTrackType().isLiveStream()) {
					// This is a live stream
					trackInfoItem = item;
					LiveTrackInfoListener callback = new LiveTrackInfoListener(
							this, item);
					FetchTrackInfoTask task = new FetchTrackInfoTask(callback);
					infoTask = task;
					task.execute(item.getUri());
				} else {
					// Set up metadata callback
					trackInfoItem = item;
					Radio54851TagInfoCallback callback = new Radio54851TagInfoCallback(
							this, item);
					if (item.isAsset()) {
						// Extract metadata
						MetadataExtractTask task = new MetadataExtractTask(callback);
						infoTask = task;
						try {
							String audioPath = item.getUri();
							// The playlist folder is prepended when non-empty. For example, folder
							// "radio" and URI "a.mp3" open "radio/a.mp3", and an empty folder
							// opens "a.mp3".
							String basePath = playlist.getFolder();
							if ((basePath != null)
									&& !"".equals(basePath)) {
								audioPath = basePath + "/"
										+ audioPath;
							}
							AssetFileDescriptor afd = getAssets()
									.openFd(audioPath);
							task.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Radio54851FallbackInfoRunnable(this,
										item));
							}
						}
					} else {
						// Read metadata from the track's URI
						RemoteInfoTask task = new RemoteInfoTask(callback);
						infoTask = task;
						task.execute(item.getUri());
					}
				}
				
			} else {
				// Not enough info to query
				if (handler != null) {
					handler.post(new Radio54851InfoErrorToast(this));
				}
				
				AnalyticsHelper.trackEventTracker(
						"Radio", "Show Track Info", "Error (AudioItem null)");
			}
			break;
		case 0:
			DialogHelper.prepareDialog(dialog);
			break;
		}
	}
	
	/**
	 * Handles preparing of options menu items just before display.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Called when user returns to activity after it was stopped.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Only expandable playlists are refreshed. EXPANDED triggers a new expansion, SAVED
		// reloads with a one-day max age, and other statuses do nothing.
		if (playlistExpandable) {
			ActivityTracker.onActivityRestarted();
			PlaylistStatus status = Radio54851_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000);
			}
		}
	}
	
	/**
	 * Called during state restore after onCreate().
	 */
	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		// Kept until onResume, which runs after this and applies the state to the list.
		listState = state.getParcelable("listState");
	}
	
	/**
	 * Called when user returns to activity after it was paused.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		
		ActivityTracker.onActivityResumed(this);
	}
	
	/**
	 * The user is most likely changing their phone's configuration.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Flag that a configuration change is in progress
		configChanging = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	/**
	 * Called upon onPause() to preserve activity state before closing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// The same list state is kept in the field and written to the bundle.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		
		// The item is stored only when non-null, so a restore without it reads null and starts no
		// fetch.
		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// Save track info dialog's scroll offset if visible
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView
					.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY",
						trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		
		// Pending progress and refresh flags are saved so the next onCreateOptionsMenu can rebuild
		// the refresh item the same way.
		outState.putBoolean("StartProgressWhenActionReady",
				refreshPending);
		outState.putBoolean("NeedRefreshAction",
				needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable",
				playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	/**
	 * Called when the activity is about to move to the foreground.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		ActivityTracker.onActivityStarted(this);
		
		ActivityHelper.selectNavigationItem(getSupportActionBar(), activityIndex);
		
		sourceType = PodcastPreferences.getSourceType(this);
		
		// Binds only when neither bound nor already binding. The intent carries player type 3, and
		// BIND_AUTO_CREATE creates the service if it is not running.
		if ((!serviceBound && !serviceBinding)) {
			// Bind to the playback service if not already bound
			serviceBinding = true;
			Intent audioStartIntent = new Intent(
					"com.mivorio.dev316020.app332983.audio.action.START", null, this, AudioService.class);
			audioStartIntent.putExtra("com.mivorio.dev316020.app332983.extra.PLAYER_TYPE", 3);
			bindService(audioStartIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Register broadcast receivers for services
		if (audioServiceReceiver == null) {
			IntentFilter audioIntentFilter = new IntentFilter();
			audioIntentFilter
					.addAction("com.mivorio.dev316020.app332983.broadcast.STATE_CHANGED");
			audioIntentFilter
					.addAction("com.mivorio.dev316020.app332983.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioIntentFilter
					.addAction("com.mivorio.dev316020.app332983.broadcast.POSITION_CHANGED");
			audioIntentFilter
					.addAction("com.mivorio.dev316020.app332983.broadcast.TRACK_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev316020.app332983.broadcast.ERROR");
			audioIntentFilter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new Radio54851AudioServiceReceiver(this);
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, audioIntentFilter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneIntentFilter = new IntentFilter();
			ringtoneIntentFilter
					.addAction("com.mivorio.dev316020.app332983.SetRingtoneService.RINGTONE_SET");
			ringtoneIntentFilter.addAction("com.mivorio.dev316020.app332983.SetRingtoneService.ERROR");
			ringtoneIntentFilter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new Radio54851SetRingtoneReceiver(this);
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
		}
		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter();
			playlistFilter.addAction("com.mivorio.dev316020.app332983.Radio54851.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev316020.app332983.Radio54851.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev316020.app332983.Radio54851.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev316020.app332983.Radio54851.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev316020.app332983.Radio54851.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new Radio54851PlaylistManagerReceiver(this);
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, playlistFilter);
		}
		
		// Brings the controls up to date with whatever the service is already doing.
		refreshPlayerUi();
		
		AnalyticsHelper.trackScreen(this, "Radio");
	}
	
	/**
	 * Called just before the activity stops interacting with the user, closing
	 * any external resources and declaring it no longer visible.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		// Saves only expandable playlists, and not while the manager is already saving or
		// expanding.
		if (playlistExpandable && !Radio54851_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		
		if (cacheStateTask != null) {
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}
		
		// Unbind from services
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		
		// Unregister broadcast receivers for services
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Clear some references that might cause leaks
		trackTitleView = null;
		seekBar = null;
		
		// Hides any spinner and clears refreshPending, so a later menu does not show stale
		// progress.
		hideRefreshProgress();
		
		ActivityTracker.onActivityStopped();
		AnalyticsHelper.reportActivityStop(this);
	}
	
	/**
	 * Called if the user moves the task to the background via Home or Recent
	 * buttons.
	 */
	@Override
	protected void onUserLeaveHint() {
	}
	
	/**
	 * Creates the adapter the first time and afterwards swaps in the new playlist. It then
	 * restores the scroll saved by saveListPosition, with 0 and 0 (the top) when nothing was
	 * saved.
	 */
	void bindPlaylistAdapter(ListView listView) {
		// Displays the playlist in the list view
		if (listView != null) {
			if (getListAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio54851);
				setListAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			
			// Restore previous scroll position
			SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				int listTop = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}
		}
	}
	
	/**
	 * Returns whether the given URI has a file in the audio cache.
	 */
	boolean isTrackCached(String uri) {
		// Returns false while the cache service is not bound, even if the file exists, because the
		// path comes from that service.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();
	}
	
	/**
	 * Hands the new playlist to the audio service, carrying over the current
	 * track and playback state from the service's playlist.
	 */
	void syncServicePlaylist(Playlist newList) {
		if (audioService != null && newList != null) {
			Playlist otherPlaylist = audioService.getPlaylist();
			// If the service has no playlist, the new one is handed over without copying state.
			if (otherPlaylist != null) {
				// If the service still holds this activity's current playlist, the index search is
				// skipped and only the player state is copied. A different playlist with another
				// identity makes the method return without handing anything over.
				if (!otherPlaylist.isIdentical(playlist)) {
					if (!otherPlaylist.isSamePlaylist(newList)) {
						return;
					}
					// Does the old playlist have a current track?
					int otherTrackIndex = otherPlaylist.getCurrentIndex();
					// The service list's index is trusted only when its item matches the service's
					// current item. Otherwise the item is searched for in the new list, first as
					// an object and then by URI. For example, a current item moved to row 6 gives
					// index 6.
					if ((otherTrackIndex == -1) ||
							!AudioItem.isSameItem(otherPlaylist.getItem(otherTrackIndex),
									audioService.getCurrentItem())) {
						// No, find the track the service reports as current
						AudioItem otherItem = audioService.getCurrentItem();
						if (otherItem != null) {
							otherTrackIndex = newList.indexOf(otherItem);
							if (otherTrackIndex == -1)
								otherTrackIndex = newList.indexOfUri(otherItem.getUri());
						} else {
							otherTrackIndex = -1;
						}
					}
					// Did we find a current track?
					if (newList.isValidIndex(otherTrackIndex)) {
						newList.setCurrentIndex(otherTrackIndex);
					}
				}
				// Copy playback state
				newList.setPlayerState(audioService.getState());
			}
			audioService.setPlaylist(newList);
			audioService.setPlayerType(3);
		}
	}
	
	/**
	 * Builds "Title (Album, Artist, Year)", with each part only when non-empty. Title "Song" with
	 * artist "P" and year "G" gives "Song (P, G)". The URI is appended when the item includes it.
	 * With no title the URI is used, or "". The result is wrapped in the listening_to string.
	 */
	private String describeItem(AudioItem item) {
		String track = "";
		if (item != null) {
			track = item.getTitle();
			if ((track != null) && (track.length() > 0)) {
				String album = item.getAlbum();
				String artist = item.getArtist();
				String year = item.getYear();
				boolean needAlbum, needArtist, needYear;
				
				needAlbum = (album != null) && (album.length() > 0);
				needArtist = (artist != null) && (artist.length() > 0);
				needYear = (year != null) && (year.length() > 0);
				
				// With album "A", artist "P" and no year, "Song" becomes "Song (A, P)". With no
				// parts at all, the title stays bare.
				if (needAlbum || needArtist || needYear) {
					track += " (";
					
					if (needAlbum) {
						track += album;
						
						if (needArtist) {
							track += ", " + artist;
						}
						if (needYear) {
							track += ", " + year;
						}
					} else if (needArtist) {
						track += artist;
						
						if (needYear) {
							track += ", " + year;
						}
					} else if (needYear) {
						track += year;
					}
					
					track += ")";
				}
				
				// Remote items get their URI after the title, separated by a space.
				if (item.isRemote())
					track += " " + item.getUri();
			} else {
				// Without a title, the URI is used, and a null or empty URI gives "".
				track = item.getUri();
				track = (track != null) && (track.length() > 0) ? item.getUri() : "";
			}
		}
		return getString(R.string.listening_to, track);
	}
	
	/**
	 * Sends an empty playlist with this activity's name, order and owner, together with the four
	 * resource array ids and the JSON filename, and asks the manager to save after expanding. The
	 * spinner stays until hideRefreshProgress runs.
	 */
	final void expandPlaylist() {
		// Make playlist
		Intent intent = new Intent("com.mivorio.dev316020.app332983.Radio54851.PlaylistManager.action.EXPAND", null, this, 
				Radio54851_PlaylistManager.class);
		Playlist newPlaylist = new PlaylistBuilder(this)
				.setName("Radio54851/radio_playlist_332983_316020_54851").setExpandMode(ExpandMode.AUTOMATIC)
				.setPlaybackOrder(getPlaylistMode()).setRepeatMode(RepeatMode.OFF).setOwner(getClass().getName()).build();
		if (newPlaylist != null) {
			intent.putExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.PLAYLIST", newPlaylist);
			intent.putExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.FILES_RES_ID", R.array.Radio54851_track_files);
			intent.putExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio54851_track_titles);
			intent.putExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio54851_track_descriptions);
			intent.putExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio54851_track_types);
			intent.putExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.FILENAME", "Radio54851_playlist.json");
			intent.putExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			// Rebind the list with the current playlist
			bindPlaylistAdapter(getListView());
		}
	}
	
	/**
	 * Takes the order from the activity's playlist, else from the service, else SEQUENTIAL. It
	 * does not read the PLAYLIST_MODE value that setShuffleMode stores.
	 */
	final PlaybackOrder getPlaylistMode() {
		PlaybackOrder shuffle = null;
		if (shuffle == null) {
			if (playlist != null) {
				shuffle = playlist.getPlaybackOrder();
			} else {
				if (audioService != null)
					shuffle = audioService.getPlaybackOrder();
				else
					shuffle = PlaybackOrder.SEQUENTIAL;
			}
		}
		return shuffle;
	}

	/**
	 * The repeat mode last chosen, as setRepeatMode saved it under REPEAT_MODE; OFF before any
	 * choice.
	 */
	final RepeatMode getRepeatMode() {
		// valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
		// constant name.
		return RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev316020.app332983.AudioActivity", MODE_PRIVATE)
				.getString("REPEAT_MODE", RepeatMode.OFF.name()));
	}
	
	/**
	 * Loads or refreshes the playlist.
	 * @param maxAgeInMilliseconds maximum age of the saved playlist in milliseconds
	 */
	private void loadPlaylist(long maxAgeInMilliseconds) {
		// The manager's answer comes back through the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED
		// actions that onStart's receiver listens for.
		Intent intent = new Intent("com.mivorio.dev316020.app332983.Radio54851.PlaylistManager.action.LOAD", null, this, Radio54851_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.FILENAME", "Radio54851_playlist.json");
		intent.putExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
		startService(intent);
	}
	
	private void playTrack(int position) {
		if (playlist != null) {
			// Set starting position
			playlist.setCurrentIndex(position);
		}
		
		// Nothing is sent when the adapter returns no item or the service is not bound.
		AudioItem item  = (AudioItem)getListAdapter().getItem(position);
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.setPlayerType(3);
				audioService.setAutoResume(false);
				
				// Start playback from this track
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				playIntent.putExtra("com.mivorio.dev316020.app332983.extra.TRACK_INDEX", position);
				startService(playIntent);
				
				// Clearing the view makes refreshPlayerUi fetch the new now-playing title.
				trackTitleView = null;
				
				// Rebind to service and get track title
				if (!serviceBound) {
					serviceBinding = true;
					bindService(playIntent, audioConnection,
							Context.BIND_AUTO_CREATE);
				} else {
					refreshPlayerUi();
				}
			}
		}
	}
	
	private void setAsRingtone(int position, int type) {
		// Checks in order: external storage mounted, a playlist, a valid index, and not a live
		// stream. Each failure shows its own toast. Item, folder and type then go to
		// SetRingtoneService, whose RINGTONE_SET or ERROR broadcast reports back.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position))
					item = playlist.getItem(position);
				
				if (item != null) {
					if (item.getTrackType().isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, 
								ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
						// A missing TelephonyManager counts as phone capable. Only the ringtone
						// type is refused without a phone; notification and alarm sounds still go
						// through.
						boolean phoneCapable = manager == null || 
								manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
						if (!phoneCapable && (type == RingtoneManager.TYPE_RINGTONE)) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 
									Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev316020.app332983.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev316020.app332983.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							intent.putExtra("com.mivorio.dev316020.app332983.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, 
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, 
					ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * The view is looked up lazily and cached. Calls before the controls exist do nothing.
	 */
	void setElapsedTime(String elapsedTime) {
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setText(elapsedTime);
		}
	}
	
	/**
	 * Applies the mode to both the service and the playlist, then stores REPEAT_MODE for
	 * getRepeatMode. commit writes synchronously. The options menu passes null, so no toast
	 * appears there.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev316020.app332983.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if ((toastMessage != null) && (toastMessage.length() > 0))
			showToast(toastMessage);
	}
	
	/**
	 * Throws for any type other than the three RingtoneManager constants. The shown callers pass
	 * only those three.
	 */
	private String ringtoneTypeName(int ringtoneType) {
		// Map ringtone type to string
		String typeName;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return typeName;
	}
	
	/**
	 * The manager writes the activity's current playlist to the same JSON file that loadPlaylist
	 * reads.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev316020.app332983.Radio54851.PlaylistManager.action.SAVE", null, this, 
				Radio54851_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.FILENAME", "Radio54851_playlist.json");
		intent.putExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.PLAYLIST", playlist);
		startService(intent);
	}
	
	/**
	 * For example, if row 12 is first and scrolled 30 px above the top, it stores listIndex 12 and
	 * listTop -30, which setSelectionFromTop restores. An empty list stores 0 for listTop.
	 */
	private void saveListPosition() {
		int listIndex = getListView().getFirstVisiblePosition();
		View listItem = getListView().getChildAt(0);
		int listTop = (listItem == null) ? 0 : listItem.getTop();
		
		SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putInt("listIndex", listIndex);
				prefsEditor.putInt("listTop", listTop);
				if (playlist != null) {
					// Player state and current index are stored only when a playlist exists.
					prefsEditor.putString("playerState", playlist.getPlayerState().name());
					prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Updates the activity's playlist and the service's playlist separately, then stores the order
	 * under PLAYLIST_MODE.
	 */
	private void setShuffleMode(PlaybackOrder order, String toastMessage) {
		if (playlist != null) {
			playlist.setPlaybackOrder(order);
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.setPlaybackOrder(order);
		}
		// Save to settings
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev316020.app332983.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", order.name());
				editor.commit();
			}
		}
		
		if ((toastMessage != null) && (toastMessage.length() > 0))
			showToast(toastMessage);
	}
	
	/**
	 * statusText is updated even when the view is missing, so the title can still be saved and
	 * restored.
	 */
	void setTrackTitle(String title) {
		statusText = title;
		
		// Update the activity UI
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	private void showToast(String message) {
		// Empty or null messages show nothing.
		if ((message != null) && (message.length() > 0)) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * Acts only while the service holds this playlist. Otherwise the controls keep their current
	 * state.
	 */
	final void refreshPlayerUi() {		
		// Update the activity UI
		if ((audioService != null) && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				
				final int elapsedTime = audioService.getPosition();
				// A position of -1 shows "0:00" instead of a formatted time.
				if (elapsedTime != -1) {
					String timeDescription = TimeFormat.format(elapsedTime);
					setElapsedTime(timeDescription);
				} else {
					setElapsedTime("0:00");
				}
								
				// progressUpdater is scheduled one second later, and only while playing and after
				// the time view exists.
				if (audioService.isPlaying()) {
					if (currentTimeView != null)
						currentTimeView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setElapsedTime("0:00");
			}
			
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	
	void updatePlayPauseButtons(boolean isPlaying) {
		// Pause is shown only when playing and the service holds this playlist. In every other
		// case, such as playing a different playlist, play is shown.
		boolean enabled = isPlaying && isPlayingThisPlaylist();
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (enabled)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (enabled)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * True whenever the service holds the same playlist, whether or not it is actually playing.
	 */
	final boolean isPlayingThisPlaylist() {
		boolean isThisPlaylist = false;
		if ((audioService != null) && (playlist != null)) {
			Playlist liveList = audioService.getPlaylist();
			isThisPlaylist = playlist.isSamePlaylist(liveList);
		}
		return isThisPlaylist;
	}
	
	/**
	 * Text comes from the service's now-playing string, skipped when empty or equal to the
	 * no_track string, plus the URI of a remote current item. Without a service track it describes
	 * the playlist's current item, and if still empty it uses the activity title. For example,
	 * nowPlaying "X" with a remote item gives the listening_to text for "X", a space, then the
	 * URI.
	 */
	private Intent buildShareIntent() {
		// Get now playing string
		String description = "";
		if ((audioService != null) && audioService.hasTrack()) {
			String nowPlaying = audioService.getNowPlayingText();
			if ((nowPlaying != null) &&
					(nowPlaying.length() > 0) &&
					!nowPlaying.equals(getString(R.string.no_track))) {
				description = getString(R.string.listening_to, nowPlaying);
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.isRemote()) {
				if (description.length() > 0) {
					description += " ";
				}
				description += item.getUri();
			}
		} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
			description = describeItem(playlist.getCurrentItem());
		}
		if (description.length() == 0) {
			description = getString(R.string.listening_to,
					ActivityHelper.getActivityTitle(this, activityIndex));
		}
		
		// Start share activity
		Intent intent = new Intent("android.intent.action.SEND");
		intent.setType("text/plain");
		intent.putExtra("android.intent.extra.TEXT", description);
		return intent;
	}
	
	private void showRefreshProgress() {
		// Without the menu item, the request is recorded in refreshPending for onCreateOptionsMenu
		// to apply.
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}
	
	/**
	 * Clears refreshPending even when no menu item exists, so a hidden request is not shown later.
	 */
	final void hideRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		refreshPending = false;
	}
}
