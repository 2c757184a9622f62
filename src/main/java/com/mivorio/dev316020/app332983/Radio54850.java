/*
 * Runs a list screen for a radio playlist: it shows the tracks, sends play, pause, stop, seek and
 * step commands to AudioService, and asks AudioCacheService to download, cancel or delete cached
 * copies. The playlist comes from one of two places. If the track arrays cannot be expanded,
 * onCreate builds it straight from resources. Otherwise Radio54850_PlaylistManager is started with
 * LOAD, SAVE or EXPAND intents, and its results come back as broadcasts to a receiver registered
 * in onStart. onStart binds the audio service and registers three receivers; onStop reverses each
 * step and saves the playlist. Track details go through dialog 3, whose prepare step starts a
 * fetch task, and dialog 2, which shows the trackInfo fields.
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
import android.widget.ListAdapter;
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
 * Owns the playlist shown in the list and keeps the bound AudioService in step with it. Every
 * command sent to the service sets player type 3 first, or passes it as an extra.
 */
public class Radio54850 extends SherlockListActivity implements View.OnClickListener
{
	// STATE
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are saved in the bundle and read back by onCreate. onPrepareDialog
	 * shows each one in dialog 2 and hides its row when the value is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * Last text passed to setTrackTitle. It is saved so that the title line can be restored after
	 * the activity is recreated.
	 */
	String statusText;
	/**
	 * True while the track info dialog is meant to be visible. It controls whether onPrepareDialog
	 * fills the fields and whether the scroll offset is saved.
	 */
	boolean showingTrackInfo;
	/**
	 * Item whose details are being fetched. If a saved bundle holds it, onCreate treats the fetch
	 * as still in progress and loads the playlist with a max age of 0.
	 */
	AudioItem trackInfoItem;
	/**
	 * Fetch task started by onPrepareDialog for dialog 3. It is cancelled in onDestroy.
	 */
	Cancellable infoTask;
	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private SourceType sourceType = SourceType.STREAM;
	
	// listview state
	private Parcelable listState = null;
	
	// TOAST
	private Toast toast = null;
	
	// AUDIO SERVICE
	AudioService audioService;	
	boolean cacheServiceBound;
	/**
	 * onStop unbinds the audio connection only when this is true.
	 */
	boolean serviceBound = false;
	private ServiceConnection audioConnection = new Radio54850AudioServiceConnection(this);
	/**
	 * Stops onStart from calling bindService again while a bind is already pending. onStop clears
	 * it, but only when serviceBound was set.
	 */
	private boolean bindingInProgress = false;
	
	// CACHE SERVICE
	AudioCacheService audioCacheService;	
	private ServiceConnection cacheConnection = new Radio54850CacheServiceConnection(this);
	
	// BROADCAST RECEIVERS
	private Radio54850AudioServiceReceiver audioServiceReceiver;
	private Radio54850SetRingtoneReceiver ringtoneReceiver;
	private Radio54850PlaylistManagerReceiver playlistReceiver;
	
	// PLAYLIST
	Playlist playlist;
	AudioCache audioCache;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private Radio54850CacheStateTask cacheStateTask;
	/**
	 * Added to a list position to get a playlist index, and subtracted when scrolling to the
	 * current track. When it is 0 the two numberings are the same.
	 */
	private int trackOffset;
	
	// UI
	private View trackInfoView;
	SeekBar seekBar;
	TextView currentTimeView;
	private TextView trackTitleView;
	private ImageView backgroundView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	
	// THEME
	int activityIndex = -1;
	
	// ACTIONBAR STATE
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the menu existed. onCreateOptionsMenu shows the
	 * spinner as soon as refreshMenuItem is found.
	 */
	private boolean refreshPending;	
	
	// DATA STATE
	private boolean needRefreshAction;
	/**
	 * True when the track arrays can be expanded by the playlist manager. It decides whether
	 * onRestart reloads and whether onStop saves the playlist.
	 */
	private boolean playlistExpandable;

	// OPTIONS
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * When false, onCreateOptionsMenu removes the share item instead of attaching a
	 * ShareActionProvider.
	 */
	private boolean shareProviderEnabled = false;
	
	boolean blinkShowsTime = false;
	/**
	 * Set in onRetainNonConfigurationInstance and reset in the next onPause.
	 */
	private boolean configChanging;
	
	// handler for async UI updates
	private final Handler handler = new Handler();
	
	// Blinks the time display while paused
	RepeatingTask blinkTask = new RepeatingTask(new Radio54850BlinkTask(this));
	
	// Updates the current time display
	Runnable timeUpdater = new Radio54850ProgressUpdater(this);
	
	/**
	 * Displays a Toast with text.
	 *
	 * @param text The text to display.
	 */
	private void showToast(String text) 
	{
		// Null or empty text is ignored, so callers may pass an empty message without showing a
		// blank toast.
		if (text != null && text.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	/**
	 * Show a progress spinner (if one is configured) in the actionbar to
	 * indicate refreshing.
	 */
	private void showRefreshing()
	{
		// If the menu does not exist yet, the request is recorded in refreshPending and
		// onCreateOptionsMenu shows the spinner later.
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshPending = false;
		}
		else
			refreshPending = true;
	}

	/**
	 * Hide the progress spinner in the actionbar.
	 */
	final void hideRefreshing()
	{
		if (refreshMenuItem != null)
			refreshMenuItem.setActionView(null);
		// Also cleared when there is no menu item, so a menu created afterwards does not show a
		// stale spinner.
		refreshPending = false;
	}

	/// PLAYBACK INFO
	final boolean isPlayingPlaylist()
	{
		// True only when the service is bound, a playlist exists, and the service is playing that
		// same playlist. Each playback UI update depends on this test.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	final void refreshPlaybackUi()
	{
		// Does nothing unless the service is playing this screen's playlist, so the controls never
		// show the state of another screen's playback.
		if (audioService != null && isPlayingPlaylist())
		{
			// Time
			if (audioService.hasTrack())
			{
				// The title is reloaded only when trackTitleView was dropped, which onStop and
				// playTrack do so that the next refresh resets it.
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				int position = audioService.getPosition();
				// A position of -1 from the service is shown as 0:00.
				if (position != -1)
					setCurrentTime(TimeFormat.format(position));
				else
					setCurrentTime("0:00");
				// The time display ticks only while playing. A paused track keeps its last time
				// shown.
				if (audioService.isPlaying())
				{
					if (currentTimeView != null)
						currentTimeView.postDelayed(timeUpdater, 1000);
				}
			}
			else
			{
				setCurrentTime("0:00");
			}
			
			updatePlayButtons(audioService.isPlaying());
		}
	}
	
	// Track state
	@Override
	public void onBackPressed()	
	{	
		ActivityTracker.onBackPressed(this);
		
		super.onBackPressed();
	}
	
	/// Seek Bar / Time
	void setCurrentTime(String text)
	{
		// current time
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}
	
	// Option dialogs
	private String getSoundTypeName(int type)	
	{
		// Maps the three RingtoneManager types to their display names. Any other value throws, so
		// setAsSound must only be given these three.
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: "+type);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
		Intent data)	
	{
		super.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		// The item id is the list position stored by onCreateContextMenu, and the group id picks
		// the action. An id of -1 and any group not listed fall through to the superclass.
		int itemId = item.getItemId();
		boolean handled;
		if (itemId != -1)
		{
			// Example: with trackOffset 0, a long press on row 5 acts on playlist index 5.
			int pos = trackOffset + itemId;
			switch (item.getGroupId())
			{
				case 1:
				{
					// Groups 1 to 3 act only when their option flag allows it, matching the
					// entries onCreateContextMenu adds.
					if (ringtoneAllowed)
						setAsSound(pos, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2:
				{
					if (notificationAllowed)
						setAsSound(pos, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3:
				{
					if (alarmAllowed)
						setAsSound(pos, RingtoneManager.TYPE_ALARM);
					break;
				}
				case 4:
				{
					if (shareAllowed)
					{
						Intent share;
						if (playlist != null)
						{
							AudioItem shareItem = playlist.getItem(pos);
							if (shareItem != null)
							{
								// Builds a plain-text ACTION_SEND from the item's title, album,
								// artist, year and remote URI. A missing playlist or item shows an
								// error toast instead.
								String text = describeItem(shareItem);
								if (text.length() == 0)
									text = getString(R.string.listening_to, ActivityHelper.getActivityTitle(this, activityIndex));
								share = new Intent(Intent.ACTION_SEND);
								share.setType("text/plain");
								share.putExtra(Intent.EXTRA_TEXT, text);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								share = null;
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							share = null;
						}
						if (share != null)
							startActivity(share);
					}
					break;
				}
				case 6:
				{
					// Track info
					if (playlist != null)
					{
						AudioItem infoItem = playlist.getItem(pos);
						if (infoItem != null)
						{
							infoItem.getTrackType().isLiveStream();
							trackInfoItem = infoItem;
							// Shows the progress dialog. onPrepareDialog for id 3 then starts the
							// fetch for trackInfoItem.
							showDialog(3);
						}
					}
					break;
				}
				case 11:
				{
					// Download and play
					if (playlist != null)
					{
						AudioItem cacheItem = playlist.getItem(pos);
						// Only items that are cacheable and not live streams can be downloaded.
						// Other items are ignored without a message.
						if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.getTrackType().isLiveStream())
						{
							// If the cache service is bound it is called directly. Otherwise an
							// intent starts it with the DOWNLOAD action, and the extras carry the
							// same URI and the autoplay flag.
							if (audioCacheService != null)
								audioCacheService.download(cacheItem.getUri(), false, true);
							else
							{
								Intent intent = new Intent("com.mivorio.dev316020.app332983.AudioCache.action.DOWNLOAD",
									null, this, AudioCacheService.class);
								intent.putExtra("com.mivorio.dev316020.app332983.extra.FROM_URI", cacheItem.getUri());
								intent.putExtra("com.mivorio.dev316020.app332983.extra.AUTOPLAY", true);
								startService(intent);
							}
							AnalyticsHelper.trackEventWithLabel("Radio", "Play", "Radio54850");
						}
					}
					break;
				}
				case 12:
				{
					// Download only
					if (playlist != null)
					{
						AudioItem cacheItem = playlist.getItem(pos);
						if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.getTrackType().isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(cacheItem.getUri(), false, false);
								// This break leaves the switch and skips the intent fallback
								// below, so a bound service gets exactly one download request.
								break;
							}
							Intent intent = new Intent("com.mivorio.dev316020.app332983.AudioCache.action.DOWNLOAD",
								null, this, AudioCacheService.class);
							intent.putExtra("com.mivorio.dev316020.app332983.extra.FROM_URI", cacheItem.getUri());
							intent.putExtra("com.mivorio.dev316020.app332983.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
					break;
				}
				case 13:
				{
					// Cancelling needs the bound cache service. There is no intent fallback here,
					// so while it is unbound this choice does nothing.
					if (playlist != null && audioCacheService != null)
					{
						AudioItem cacheItem = playlist.getItem(pos);
						if (cacheItem != null)
							audioCacheService.cancelDownload(cacheItem.getUri());
					}
					break;
				}
				case 14:
				case 15:
				{
					playTrack(pos);
					AnalyticsHelper.trackEventWithLabel("Radio", "Play", "Radio54850");
					break;
				}
				case 16:
				{
					// Pause
					if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))
					{
						audioService.setPlayerType(3);
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				}
				case 17:
				{
					// Stop
					if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))
					{
						audioService.setPlayerType(3);
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				}
				case 18:
				{
					// Rewind to the start
					if (audioService != null && playlist != null)
					{
						boolean changed;
						// If the row is the playing track, playback seeks to 0 and its cached
						// progress is reset. For any other row only the cached progress is reset,
						// which needs the cache service. The adapter is told about the change so
						// rows redraw.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))
						{
							audioService.setPlayerType(3);
							audioService.setAutoResume(false);
							audioService.setPosition(0);
							if (audioCacheService != null)
								audioCacheService.setProgress(playlist.getItemUri(pos), 0);
							changed = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getItemUri(pos), 0);
							changed = true;
						}
						else
							changed = false;
						
						if (changed)
						{
							BaseAdapter adapter = (BaseAdapter) getListAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				}
				case 19:
				{
					// Delete from cache
					if (playlist != null)
					{
						AudioItem cacheItem = playlist.getItem(pos);
						if (cacheItem != null)
						{
							// A bound cache service deletes the file directly. Otherwise a DELETE
							// intent with the item URI starts the service.
							if (audioCacheService != null)
							{
								audioCacheService.deleteCachedFile(cacheItem.getUri());
								break;
							}
							Intent intent = new Intent("com.mivorio.dev316020.app332983.AudioCache.action.DELETE", null,
								this, AudioCacheService.class);
							intent.putExtra("com.mivorio.dev316020.app332983.extra.FROM_URI", cacheItem.getUri());
							startService(intent);
						}
					}
					break;
				}
				default:
					// Unknown groups return the superclass result directly, so handled=true below
					// is not reached.
					return super.onContextItemSelected(item);
			}
			handled = true;
		}
		else
			handled = super.onContextItemSelected(item);
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)	
	{
		super.onCreate(savedInstanceState);
		
		// The layout holds a stub that is replaced by the radio controls before the buttons are
		// looked up.
		setContentView(R.layout.audio_list);
		
		// inflate the radio controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			// Replace the stub with the radio controls
			stub.setLayoutResource(R.layout.radio_controls);
			// With View.NO_ID the inflated controls keep the ids from radio_controls.
			stub.setInflatedId(View.NO_ID);

			// If inflation returns nothing, the stub is hidden so no empty space is left.
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}
		
		// assign listeners to the controls
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		
		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);
		
		// Analytics
		AnalyticsHelper.initTracking(this);
		
		// ACTION BAR START
		if (activityIndex == -1)
			activityIndex = ActivityHelper.getActivityIndex(this);
				
		// Set up actionbar nav list
		ActionBar actionBar = getSupportActionBar();
		// activityIndex stays -1 until resolved from the activity index. It also selects the nav item
		// in onStart and the title used for the share text.
		if (actionBar != null)
		{
			ActivityHelper.configureHomeButton(actionBar, false);
			ActivityHelper.setupNavigationList(actionBar,
					activityIndex);
		}
		// ACTION BAR END
		
		ListView lv = getListView();
		registerForContextMenu(lv);
		
		View frostingView = findViewById(R.id.background_frosting);
		if (frostingView != null)
			frostingView.setBackgroundColor(0x7f333333);
		
		// True when the saved state shows a track info fetch was in progress. Together with
		// showingTrackInfo it keeps the playlist load from using the one-day max age.
		boolean loadingTrackInfo = false;
		
		// STATE
		if (savedInstanceState != null)
		{
			// Restores the dialog and status fields that onSaveInstanceState wrote under the same
			// keys.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
						
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				loadingTrackInfo = true;
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// DATA
		if (!Radio54850_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio54850_track_types, R.array.Radio54850_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				long maxAge = 0L;
				if (!showingTrackInfo && !loadingTrackInfo)
					maxAge = 86400000L;
				loadPlaylist(maxAge);
			}
			else
			{
				// A fixed playlist is built straight from the four resource arrays and bound to
				// the list at once, with no manager round trip.
				playlist = new PlaylistBuilder(this)
				.setName("Radio54850/radio_playlist_332983_316020_54850")
				.addTracks(this, R.array.Radio54850_track_files, R.array.Radio54850_track_titles,
					R.array.Radio54850_track_descriptions, R.array.Radio54850_track_types)
				.setExpandMode(ExpandMode.AUTOMATIC)
				.setPlaybackOrder(getPlaybackOrder())
				.setRepeatMode(RepeatMode.OFF)
				.setOwner(getClass().getName())
				.build();
				updateListView(lv);
			}
		}
		else
		{
			// With a manager request already running, only a fresh start recomputes whether the
			// playlist is expandable. After a rotation the saved values are kept. The spinner
			// comes back if an expansion is running.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio54850_track_types, R.array.Radio54850_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio54850_PlaylistManager.isExpanding(this))
				showRefreshing();
		}

		// UI set up
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		ActivityTracker.onActivityCreated(this);
		
		AppSetup.initialize(this);
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v,
		final ContextMenu.ContextMenuInfo menuInfo)	
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		// The menu item ids below use the raw list position, because onContextItemSelected adds
		// trackOffset itself.
		int pos = info.position + trackOffset;
		if (playlist != null && playlist.isValidIndex(pos))
		{
			AudioItem item = playlist.getItem(pos);
			if (item != null)
			{
				menu.setHeaderTitle(item.getTitle());
				// Track info is offered only when the row resolves to an item. Otherwise the
				// header falls back to a generic title, and only the sound and share entries can
				// appear.
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			
			if (ringtoneAllowed)
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			
			if (notificationAllowed)
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			
			if (alarmAllowed)
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			
			if (shareAllowed)
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected Dialog onCreateDialog(final int id)	
	{
		switch (id)
		{
			case 3:
			{
				// Dialog 3 is an indeterminate progress dialog shown while track details are
				// fetched. TrackLoadCancelListener handles the user cancelling it.
				ProgressDialog prog = new ProgressDialog(this);
				prog.setMessage(getString(R.string.getting_track_info));
				prog.setIndeterminate(true);
				
				prog.setOnCancelListener(new TrackLoadCancelListener(this));
				
				return prog;
			}
			case 2:
			{

				LayoutInflater factory = LayoutInflater.from(this);
				// The inflated view is kept so that onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll offset.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				
				return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new TrackInfoClickListener(this))
					.setOnCancelListener(new Radio54850TrackInfoCancelListener(this))
					.create();
			}
			case 0:
			{
				// Dialog 0 is built and prepared entirely by DialogHelper.
				return DialogHelper.createDialog(this);
			}
			default:
				return super.onCreateDialog(id);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)	
	{
		
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		if (shareProviderEnabled)
		{
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				// The share history is stored in share_history.xml, and the intent is built from
				// what is playing when the menu is created.
				ShareActionProvider shareProvider = (ShareActionProvider) shareItem.getActionProvider();
				// History
				shareProvider.setShareHistoryFileName("share_history.xml");
			    shareProvider.setShareIntent(buildShareIntent());
			}
		}
		else
			menu.removeItem(R.id.share);
		
		ActivityHelper.inflateOptionsMenu(inflater, menu);
		
		// refreshMenuItem must be assigned before showRefreshing runs, or a spinner requested
		// before the menu existed would stay pending.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending)
				showRefreshing();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy()	
	{
		ActivityTracker.onActivityDestroyed(this);
		
		super.onDestroy();
		// Drops the service reference and cancels any running info fetch so that it does not
		// report back after the screen is gone.
		audioService = null;
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;

		
		if (backgroundView != null)
		{
			// Clearing both drawables lets the background images be released along with the
			// activity.
			backgroundView.setImageDrawable(null);
			backgroundView.setBackgroundDrawable(null);
			backgroundView = null;
		}

	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)	
	{
		// Negative indices are skipped. The position is otherwise passed through unchecked.
		int pos = position + trackOffset;
		if (pos >= 0)
		{
			playTrack(pos);
			AnalyticsHelper.trackEventWithLabel("Radio", "Play", "Radio54850");
		}
		super.onListItemClick(l, v, position, id);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)	
	{
		boolean handled = false;
		
		switch (item.getItemId())
		{
			// Stop sends the service's stop action straight away. It does not check whether the
			// service is playing this playlist.
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
			case R.id.share:
			{
				
				startActivity(buildShareIntent());
				
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
			{
				// Shuffle choices change the order but leave handled false, so the item is also
				// passed to ActivityHelper and the superclass.
				setPlaybackOrder(PlaybackOrder.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setPlaybackOrder(PlaybackOrder.SHUFFLE, null);
				break;
			}
			case R.id.repeat_mode_off:
			{
				// Repeat choices count as handled only when a playlist exists. Without one they
				// fall through to ActivityHelper.
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.goto_current_track:
			{
				if (isPlayingPlaylist() && audioService.hasTrack())
				{
					// Converts the service index back to a list row. Example: index 7 with offset
					// 0 selects row 7.
					getListView().setSelection(audioService.getPlaylist().getCurrentIndex() - trackOffset);
					handled = true;
					break;
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.refresh:
			{
				// The scroll position is saved before expanding, so updateListView can return to
				// it when the new list arrives.
				savePlaybackState();
				
				expandPlaylist();
				
				AnalyticsHelper.trackEventWithLabel("Radio", "Refresh", "Radio54850");
				AnalyticsHelper.trackEventTracker("Radio","Refresh", null);
				handled = true;
				break;
			}
		}
		if (!handled)
			handled = ActivityHelper.handleOptionsItem(this, item);
		if (!handled)
			handled = super.onOptionsItemSelected(item);
		return handled;
	}
	
	@Override
	protected void onPause()	
	{
		ActivityTracker.pauseSession();
		
		ActivityTracker.onActivityPaused(this);
		
		super.onPause();
		
		// Scroll position, player state and current track go to this activity's private
		// preferences every time it pauses.
		savePlaybackState();
		
		configChanging = false;
	}
	
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog)	
	{
		super.onPrepareDialog(id, dialog);
		// Runs each time a dialog is shown. For dialog 3 this starts a new fetch on every showing.
		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				// Title
				TextView view = (TextView) trackInfoView
					.findViewById(R.id.title_text);
				if (view != null)
				{
					// The title row is always shown. An empty title shows a placeholder instead of
					// hiding the row.
					String title = trackInfoTitle;
					if (title != null && title.length() > 0)
						view.setText(title);
					else
						view.setText(getString(R.string.track_has_no_title));
				}
				
				// Artist
				View viewHeading = trackInfoView.findViewById(R.id.artist_heading);
				View viewLine = trackInfoView.findViewById(R.id.artist_line);
				view = (TextView) trackInfoView
					.findViewById(R.id.artist_text);
				// Artist, album, year, shoutcast and description follow one pattern. A non-empty
				// value shows its heading, divider line and text, and an empty value hides all
				// three.
				String artist = trackInfoArtist;
				if (artist != null && artist.length() > 0)
				{
					// Show field
					if (viewHeading != null)
						viewHeading.setVisibility(View.VISIBLE);
					if (viewLine != null)
						viewLine.setVisibility(View.VISIBLE);
					if (view != null)
					{
						view.setText(artist);
						view.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					// Hide field
					if (viewHeading != null)
						viewHeading.setVisibility(View.GONE);
					if (viewLine != null)
						viewLine.setVisibility(View.GONE);
					if (view != null)
						view.setVisibility(View.GONE);
				}
				
				// Album
				viewHeading = trackInfoView.findViewById(R.id.album_heading);
				viewLine = trackInfoView.findViewById(R.id.album_line);
				view = (TextView) trackInfoView.findViewById(R.id.album_text);
				String album = trackInfoAlbum;
				if (album != null && album.length() > 0)
				{
					// Show field
					if (viewHeading != null)
						viewHeading.setVisibility(View.VISIBLE);
					if (viewLine != null)
						viewLine.setVisibility(View.VISIBLE);
					if (view != null)
					{
						view.setText(album);
						view.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					// Hide field
					if (viewHeading != null)
						viewHeading.setVisibility(View.GONE);
					if (viewLine != null)
						viewLine.setVisibility(View.GONE);
					if (view != null)
						view.setVisibility(View.GONE);
				}
				
				// Year
				viewHeading = trackInfoView.findViewById(R.id.year_heading);
				viewLine = trackInfoView.findViewById(R.id.year_line);
				view = (TextView) trackInfoView.findViewById(R.id.year_text);
				String year = trackInfoYear;
				if (year != null && year.length() > 0)
				{
					// Show field
					if (viewHeading != null)
						viewHeading.setVisibility(View.VISIBLE);
					if (viewLine != null)
						viewLine.setVisibility(View.VISIBLE);
					if (view != null)
					{
						view.setText(year);
						view.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					// Hide field
					if (viewHeading != null)
						viewHeading.setVisibility(View.GONE);
					if (viewLine != null)
						viewLine.setVisibility(View.GONE);
					if (view != null)
						view.setVisibility(View.GONE);
				}
				
				// Shoutcast
				viewHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				viewLine = trackInfoView.findViewById(R.id.shoutcast_line);
				view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				String shoutcast = trackInfoShoutcast;
				if (shoutcast != null && shoutcast.length() > 0)
				{
					// Show field
					if (viewHeading != null)
						viewHeading.setVisibility(View.VISIBLE);
					if (viewLine != null)
						viewLine.setVisibility(View.VISIBLE);
					if (view != null)
					{
						view.setText(shoutcast);
						view.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					// Hide field
					if (viewHeading != null)
						viewHeading.setVisibility(View.GONE);
					if (viewLine != null)
						viewLine.setVisibility(View.GONE);
					if (view != null)
						view.setVisibility(View.GONE);
				}
				
				// Description
				viewHeading = trackInfoView.findViewById(R.id.description_heading);
				viewLine = trackInfoView.findViewById(R.id.description_line);
				view = (TextView) trackInfoView.findViewById(R.id.description_text);
				String description = trackInfoDescription;
				if (description != null && description.length() > 0)
				{
					// Show field
					if (viewHeading != null)
						viewHeading.setVisibility(View.VISIBLE);
					if (viewLine != null)
						viewLine.setVisibility(View.VISIBLE);
					if (view != null)
					{
						view.setText(description);
						view.setVisibility(View.VISIBLE);
						// The scroll restore is posted so it runs after the dialog has laid out
						// the description text.
						final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (sv != null)
							sv.post(new Radio54850TrackInfoScrollRunnable(this, sv));
					}
				}
				else
				{
					// Hide field
					if (viewHeading != null)
						viewHeading.setVisibility(View.GONE);
					if (viewLine != null)
						viewLine.setVisibility(View.GONE);
					if (view != null)
						view.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3)
		{
			AudioItem item = trackInfoItem;
			if (item != null)
			{
				// The fetch is chosen by type. Live streams use FetchTrackInfoTask on the URI,
				// asset items read metadata from an AssetFileDescriptor, and anything else uses
				// RemoteInfoTask on the URI.
				if (item.getTrackType().isLiveStream())
				{
					trackInfoItem = item;
					Radio54850LiveInfoCallback callback = new Radio54850LiveInfoCallback(this, item);
					
					FetchTrackInfoTask task = new FetchTrackInfoTask(callback);
					infoTask = task;
					
					task.execute(item.getUri());
				}
				else
				{
					trackInfoItem = item;
					
					TrackInfoMetadataListener listener = new TrackInfoMetadataListener(this, item);
					if (item.isAsset())
					{
						MetadataExtractTask task = new MetadataExtractTask(listener);
						infoTask = task;
						
						try
						{
							String assetLoc = item.getUri();
							// After a turn the list may still be loading; its assets lie in this screen's folder.
							String path = playlist != null ? playlist.getFolder() : "Radio54850";
							// Example: folder Radio54850 and uri track.mp3 open
							// Radio54850/track.mp3. A null or empty folder uses the uri alone.
							if (path != null && !"".equals(path))
								assetLoc = path + "/" + assetLoc;
							AssetFileDescriptor afd = getAssets().openFd(assetLoc);
							task.execute(afd);
						}
						catch (IOException e)
						{
							e.printStackTrace();
							infoTask = null;
							trackInfoItem = null;
							if (handler != null)
							{
								handler.post(new TrackInfoErrorRunnable(this, item));
							}
						}
					}
					else
					{
						RemoteInfoTask task = new RemoteInfoTask(listener);
						infoTask = task;
						task.execute(item.getUri());
					}
				}
			}
			else
			{
					// With no item to look up, a toast runnable is posted and the failure is
					// logged to analytics.
					if (handler != null)
						handler.post(new TrackInfoToastRunnable(this));
					AnalyticsHelper.trackEventTracker("Radio","Show Track Info", "Error (AudioItem null)");
			}
		}
		else if (id == 0)
		{
			DialogHelper.prepareDialog(dialog);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)	
	{
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onRestart()	
	{
		super.onRestart();
		
		// Only expandable playlists are refreshed on restart. EXPANDED expands again, SAVED
		// reloads with a one-day max age, and other states leave the list as it is.
		if (playlistExpandable)
		{
			ActivityTracker.onActivityRestarted();
			PlaylistStatus status = Radio54850_PlaylistManager.readStatus(this);
			
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}
	
	/**
	 * Restore UI state from the savedInstanceState.  This bundle has also been passed to
	 * onCreate.
	 * @param state
	 */
	@Override
	protected void onRestoreInstanceState(Bundle state)	
	{
		super.onRestoreInstanceState(state);
		
		// Restore listview state
		listState = state.getParcelable("listState");		
	}
	
	@Override
	protected void onResume()	
	{	
		super.onResume();

		// Restore listview state
		if (listState != null)
		{
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		ActivityTracker.onActivityResumed(this);
	}
	
	/**
	 * Retain the current instance.  Called when the activity must be temporarily destroyed
	 * due to configuration changes (e.g. rotation).
	 */
	@Override
	public Object onRetainNonConfigurationInstance()	
	{
		// Marks a configuration change. onPause clears the flag again.
		configChanging = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle state)	
	{
		super.onSaveInstanceState(state);
		
		// Save listview state
		listState = getListView().onSaveInstanceState();
		state.putParcelable("listState", listState);
		
		// Save dialog state
		if (trackInfoItem != null)
			state.putParcelable("GettingTrackInfo", trackInfoItem);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View v = trackInfoView.findViewById(R.id.scrollview);
				if (v != null)
				{
					// The scroll offset is read only while the dialog is showing. Otherwise no
					// TrackInfoScrollY key is written and onCreate falls back to 0.
					trackInfoScrollY = v.getScrollY();
					state.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
		
		// Save action bar state
		state.putBoolean("StartProgressWhenActionReady", refreshPending);
		
		// Data State
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart()	
	{	
		super.onStart();
		
		ActivityTracker.onActivityStarted(this);
		
		// Update our actionbar nav list selection
		ActivityHelper.selectNavigationItem(getSupportActionBar(), activityIndex);
		
		// The source type is read again on each start, so changes made on other screens take
		// effect when the user returns.
		sourceType = PodcastPreferences.getSourceType(this);

		// bind to the audio service
		if (!serviceBound && !bindingInProgress)
		{
			// The start intent carries player type 3. BIND_AUTO_CREATE creates the service if it
			// is not running.
			bindingInProgress = true;
			Intent intent = new Intent("com.mivorio.dev316020.app332983.audio.action.START", null,
				this, AudioService.class);
			intent.putExtra("com.mivorio.dev316020.app332983.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Receiver
		if (audioServiceReceiver == null)
		{
			// These actions cover state, now-playing text, position and track changes, and errors
			// from the audio service.
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev316020.app332983.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev316020.app332983.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev316020.app332983.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev316020.app332983.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev316020.app332983.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Radio54850AudioServiceReceiver(this);
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, intentFilter);
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev316020.app332983.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev316020.app332983.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Radio54850SetRingtoneReceiver(this);
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, intentFilter);
		}
		if (playlistReceiver == null)
		{
			// These are the playlist manager's results for load, not-loaded, save, expand and
			// error, for this screen only.
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev316020.app332983.Radio54850.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev316020.app332983.Radio54850.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev316020.app332983.Radio54850.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev316020.app332983.Radio54850.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev316020.app332983.Radio54850.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Radio54850PlaylistManagerReceiver(this);
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, intentFilter);
		}
		
		// Brings the controls up to date with whatever the service is doing while the screen was
		// away.
		refreshPlaybackUi();		
	
		AnalyticsHelper.trackScreen(this, "Radio");			
	}

	@Override
	protected void onStop()	
	{
		super.onStop();
		
		// The playlist is not saved while the manager is already saving or expanding, so a second
		// SAVE cannot overlap one already queued.
		if (playlistExpandable && !Radio54850_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		
		if (cacheStateTask != null)
		{
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}
		
		if (serviceBound)
		{
			unbindService(audioConnection);
			serviceBound = false;
			bindingInProgress = false;
		}

		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Dropping the title view makes the next refreshPlaybackUi reload the now-playing text.
		trackTitleView = null;
		seekBar = null;
		
		// Clears the spinner and any pending request, because onStart does not restore them.
		hideRefreshing();
		
		ActivityTracker.onActivityStopped();
	
		AnalyticsHelper.reportActivityStop(this);
	}

	@Override
	protected void onUserLeaveHint()	
	{
	}
	
	///// AUDIO EVENTS
		
	void setTrackTitle(String title)
	{
		// The text is stored even when the view is missing, so onSaveInstanceState can still keep
		// it.
		statusText = title;
		
		// listening text
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	private void playTrack(int pos)	
	{
		// The playlist index is set first, even when the service is not bound. A later play button
		// press then starts from this track.
		if (playlist != null)
			playlist.setCurrentIndex(pos);	
		
		// The row item is read from the adapter at pos, and playback goes ahead only when that
		// item exists and the service is bound.
		AudioItem item = (AudioItem) getListAdapter().getItem(pos);
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.setPlayerType(3);
			audioService.setAutoResume(false);
			
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
				audioService.getClass());
			intent.putExtra("com.mivorio.dev316020.app332983.extra.TRACK_INDEX", pos);
			
			startService(intent);
			
			// Force update in case we come back
			trackTitleView = null;
			
			// If the service is not bound yet, the same play intent is used to bind it. Otherwise
			// the controls are refreshed straight away.
			if (!serviceBound)
			{
				bindingInProgress = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlaybackUi();
			}
		}
	}

	@Override
	public void onClick(View v)	
	{
		if (v != null)
		{
			final int id = v.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.setPlayerType(3);
					Intent intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
					// Play resumes from the playlist's current index, or index 0 when there is no
					// playlist.
					intent.putExtra("com.mivorio.dev316020.app332983.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev316020.app332983.extra.PLAYER_TYPE", 3);
					startService(intent);
					
					AnalyticsHelper.trackEventWithLabel("Radio", "Play", "Radio54850");
		
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null) 
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// While the service plays this playlist, prev and next go to the service.
				// Otherwise only the local selection moves and the rows redraw.
				if (isPlayingPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this,
						audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.moveToPrevious();
						
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this,
						audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.moveToNext(AdvanceMode.MANUAL);
						
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle_box)
			{
				// Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
				if (getPlaybackOrder() == PlaybackOrder.SEQUENTIAL)
					setPlaybackOrder(PlaybackOrder.SHUFFLE, "Shuffle is on.");
				else
					setPlaybackOrder(PlaybackOrder.SEQUENTIAL, "Shuffle is off.");
			}
			else if (id == R.id.indicator_repeat_box)
			{
				RepeatMode repeatMode = getRepeatMode();
				
				// Cycles the repeat mode OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a
				// toast for each step.
				switch (repeatMode)
				{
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
	
	void updatePlayButtons(boolean playing)
	{
		// Playing counts only for this screen's playlist. Example: another playlist playing in the
		// service still shows play and hides pause.
		playing = playing && isPlayingPlaylist();
		
		// Play/Pause buttons
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			// Exactly one of play and pause is visible at a time, whenever both buttons are
			// present.
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}		
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Asks the manager to load Radio54850_playlist.json. The max age in milliseconds is passed
	 * through to the manager, and the result comes back as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAge)
	{		
		Intent intent = new Intent("com.mivorio.dev316020.app332983.Radio54850.PlaylistManager.action.LOAD", null, this,
			Radio54850_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.FILENAME", "Radio54850_playlist.json");
		intent.putExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		
		startService(intent);
	}

	final void savePlaylist()	
	{
		// Sends the current playlist to be written to the same file that loadPlaylist reads.
		Intent intent = new Intent("com.mivorio.dev316020.app332983.Radio54850.PlaylistManager.action.SAVE", null, this,
			Radio54850_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.FILENAME", "Radio54850_playlist.json");
		intent.putExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.PLAYLIST", playlist);
		startService(intent);
	}
	
	final void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev316020.app332983.Radio54850.PlaylistManager.action.EXPAND", null, this,
			Radio54850_PlaylistManager.class);
		
		// The playlist sent has no tracks. The manager gets the resource array ids so it can fill
		// it, and SAVE_AFTER_EXPANDING asks it to write the result to the playlist file.
		Playlist playlistIn = new PlaylistBuilder(this)
		.setName("Radio54850/radio_playlist_332983_316020_54850")
		.setExpandMode(ExpandMode.AUTOMATIC)
		.setPlaybackOrder(getPlaybackOrder())
		.setRepeatMode(RepeatMode.OFF)
		.setOwner(getClass().getName())
		.build();
		
		if (playlistIn != null)
		{		
			intent.putExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.PLAYLIST", playlistIn);
			intent.putExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.FILES_RES_ID", R.array.Radio54850_track_files);
			intent.putExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio54850_track_titles);
			intent.putExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio54850_track_descriptions);
			intent.putExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio54850_track_types);
			intent.putExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.FILENAME", "Radio54850_playlist.json");
			intent.putExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			// The spinner is shown only after the EXPAND request has been sent.
			showRefreshing();
		}
		else
		{
			// If no playlist could be built, a toast reports it and the list is rebound to the
			// existing playlist.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updateListView(getListView());
		}
	}
	
	void updateListView(ListView lv)
	{
		if (lv != null)
		{
			ListAdapter adapter = getListAdapter();
			// The adapter is created once. Later calls only swap in the new playlist, so the
			// ListView keeps its adapter.
			if (adapter == null)
			{
				adapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio54850);
				setListAdapter(adapter);
			}
			else
			{
				PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
				if (playlistAdapter != null)
					playlistAdapter.setPlaylist(playlist);
			}			
			
			// Restore list view location
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null)
			{
				// Reads the row index and pixel offset that savePlaybackState stored. Both default
				// to 0, which is the top of the list.
				int index = settings.getInt("listIndex", 0);
				int top = settings.getInt("listTop", 0);
				
				getListView().setSelectionFromTop(index, top);
			}
		}
	}

	private void savePlaybackState()
	{
		// Scrolling position
		int index = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		// top is the first visible row's offset from the list top. An empty list gives 0.
		int top = (v == null) ? 0 : v.getTop();
		
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				
				if (playlist != null)
				{
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				
				// commit writes to disk synchronously, so the values are stored before the
				// activity moves on.
				editor.commit();
			}
		}
	}
	
	final PlaybackOrder getPlaybackOrder()
	{
		PlaybackOrder defaultValue = null;
		if (defaultValue == null)
		{
			// The order comes from this screen's playlist, then from the service, and is
			// SEQUENTIAL when neither exists.
			if (playlist != null)
				return playlist.getPlaybackOrder();
			else if (audioService != null)
				return audioService.getPlaybackOrder();
			else
				return PlaybackOrder.SEQUENTIAL;
		}
		else
			return defaultValue;
	}
	
	/**
	 * The repeat mode last chosen, as setRepeatMode saved it under REPEAT_MODE; OFF before any
	 * choice.
	 */
	final RepeatMode getRepeatMode()
	{
		return RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev316020.app332983.AudioActivity", MODE_PRIVATE)
			.getString("REPEAT_MODE", RepeatMode.OFF.name()));
	}
	
	private void setPlaybackOrder(PlaybackOrder playbackOrder, String text)
	{
		// Both playlists are updated, so a service playing another copy of the playlist follows
		// the change. The choice is also stored under PLAYLIST_MODE.
		if (playlist != null)
			playlist.setPlaybackOrder(playbackOrder);
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
			servicePlaylist.setPlaybackOrder(playbackOrder);
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev316020.app332983.AudioActivity",
			MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", playbackOrder.name());
				editor.commit();
			}
		}
		
		if (text != null && text.length() > 0)
			showToast(text);
	}
	
	private void setRepeatMode(RepeatMode repeatMode, String text)
	{
		// Same pattern as setPlaybackOrder. The mode goes to the service, the local playlist and
		// the REPEAT_MODE preference that getRepeatMode reads.
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.setRepeatMode(repeatMode);
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev316020.app332983.AudioActivity",
			MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if (text != null && text.length() > 0)
			showToast(text);
	}
	
	/**
	 * Checks whether the audio cache holds a file for the given URI.
	 */
	boolean isCached(String uri)
	{
		// False whenever the cache service is unbound or the uri is null or empty. Otherwise the
		// check is whether the file exists at the path the service gives.
		return audioCacheService != null && uri != null && uri.length() > 0
			&& new File(audioCacheService.getPath(uri)).exists();
	}
	
	void syncServicePlaylist(Playlist playlistIn)
	{
		// Hands playlistIn to the service. Where the service already plays the same playlist, the
		// current index and player state are carried over first.
		if (audioService != null && playlistIn != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				// If the service's playlist is identical to this screen's playlist, index mapping
				// is skipped. If it is a different playlist from playlistIn, the method returns
				// and the service keeps its own.
				if (!servicePlaylist.isIdentical(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(playlistIn))
						return;
					
					// Find the service playlist's index
					int servicePos = servicePlaylist.getCurrentIndex();
					
					// If the service isn't on its playlist's current item, look up the item it's playing instead
					if (servicePos == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(servicePos), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							servicePos = playlistIn.indexOf(currentItem);
							if (servicePos == -1)
							{								
								servicePos = playlistIn.indexOfUri(currentItem.getUri());
							}
						}
						else
							servicePos = -1;
					}
					
					// Transfer the index to our new current item.
					if (playlistIn.isValidIndex(servicePos))
						playlistIn.setCurrentIndex(servicePos);
				}
				
				// Transfer play state
				playlistIn.setPlayerState(audioService.getState());
			}
			
			audioService.setPlaylist(playlistIn);
			audioService.setPlayerType(3);
		}
	}
	
	private void setAsSound(int position, int type)
	{
		// Build the dialog if we can
		if (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				
				if (playlist.isValidIndex(position))
					item = playlist.getItem(position);
				if (item != null)
				{
					// Live streams cannot be used as a sound, and the toast names the requested
					// type.
					if (item.getTrackType().isLiveStream())
					{
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
							getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else
					{
						TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
						// A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE
						// blocks ringtones, while notification and alarm sounds are still allowed.
						boolean isPhone = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
						if (!isPhone && type == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							// SetRingtoneService gets the item, its folder and the type. Its
							// RINGTONE_SET or ERROR broadcast is what ringtoneReceiver listens
							// for.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev316020.app332983.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev316020.app332983.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							intent.putExtra("com.mivorio.dev316020.app332983.SetRingtoneService.RINGTONE_TYPE", type);
							
							startService(intent);
						}
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
		{
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,
				getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	private Intent buildShareIntent()
	{
		String text = "";
				
		// First choice is the service's now-playing text, unless it is the no-track string,
		// followed by the URI of a remote item. Otherwise it is the playlist's current item, and
		// the fallback is the activity title.
		if (audioService != null && audioService.hasTrack())
		{
			String trackName = audioService.getNowPlayingText();
			if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track)))
				text = getString(R.string.listening_to, trackName);
			AudioItem audioItem = audioService.getCurrentItem();
			if (audioItem != null && audioItem.isRemote())
			{
				if (text.length() > 0)
					text += " ";
				text += audioItem.getUri();
			}
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1)
		{
			text = describeItem(playlist.getCurrentItem());
		}
		if (text.length() == 0)
			text = getString(R.string.listening_to, ActivityHelper.getActivityTitle(this, activityIndex));
		
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        
        return shareIntent;
	}
	private String describeItem(AudioItem item)
	{
		String trackName = "";
		if (item != null)
		{
			String title = item.getTitle();
			// Example: title Song, album A, artist B and no year give Song (A, B). A remote item
			// then has a space and its URI added.
			if (title != null && title.length() > 0)
			{
				trackName = title;
				
				String album = item.getAlbum();
				String artist = item.getArtist();
				String year = item.getYear();
				
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear)
				{
					trackName += " (";
					if (hasAlbum)
					{
						trackName += album;
						if (hasArtist)
							trackName += ", "+artist;
						if (hasYear)
							trackName += ", "+year;
					}
					else if (hasArtist)
					{
						trackName += artist;
						if (hasYear)
							trackName += ", "+year;
					}
					else if (hasYear)
					{						
						trackName += year;
					}
					trackName += ")";
				}
				
				if (item.isRemote())
				{
					if (trackName.length() > 0)
						trackName += " ";
					trackName += item.getUri();
				}
			}
			else
			{
				// With no title, a non-empty URI stands in for the name. Either way the result is
				// wrapped in the listening_to string.
				String uri = item.getUri();
				if (uri != null && uri.length() > 0)
					trackName = item.getUri();
			}
		}
		return getString(R.string.listening_to, trackName);
	}
	
}
