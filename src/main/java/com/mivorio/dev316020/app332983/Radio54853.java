/*
 * Lists the radio tracks and drives their playback through a bound AudioService. It also asks the
 * Radio54853_PlaylistManager service to load, expand and save the playlist when the track list can
 * grow. onCreate either builds a fixed playlist from four resource arrays or starts a playlist
 * load. onStart binds the audio service and registers three broadcast receivers, and onStop undoes
 * both and saves an expandable playlist. Track info works in two steps: dialog 3 starts a
 * background loader for trackInfoItem, and dialog 2 shows the trackInfo strings. Shuffle and
 * repeat choices go to a shared preferences file, and the list scroll position goes to the
 * activity's own preferences.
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
import android.content.SharedPreferences.Editor;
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
 * List activity whose package-visible fields and methods are reached by the helper classes built
 * with this activity, such as the service connections, receivers and runnables. Row positions
 * become playlist indices by adding listOffset.
 */
public class Radio54853 extends SherlockListActivity implements View.OnClickListener {

	/**
	 * Text for the sections of track info dialog 2; onPrepareDialog hides any section whose string
	 * is null or empty. These strings round-trip through the instance state under the TrackInfo*
	 * keys.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is set before showDialog(3), saved under
	 * GettingTrackInfo, and cleared in onDestroy or when an asset file cannot be opened.
	 */
	AudioItem trackInfoItem;
	/**
	 * Task started by onPrepareDialog for dialog 3; onDestroy cancels it with interruption
	 * allowed.
	 */
	Cancellable trackInfoLoader;

	/**
	 * Vertical scroll of the description area, captured in onSaveInstanceState only while dialog 2
	 * is showing, and restored from the bundle with a default of 0.
	 */
	int trackInfoScrollY;

	/**
	 * Gates the filling of dialog 2. When restored as true, onCreate loads the playlist with a
	 * maximum age of 0 instead of 24 hours.
	 */
	boolean showingTrackInfo;
	/**
	 * -1 means not yet resolved; onCreate looks it up once through ActivityHelper. It selects the
	 * navigation item and supplies the fallback title for shared text.
	 */
	int activityIndex = -1;

	/**
	 * One Toast reused by showToast, so a new message updates the existing toast instead of
	 * creating another each time.
	 */
	private Toast toast = null;
	/**
	 * Held only when the inflated menu keeps the refresh item, which happens when
	 * needRefreshAction is true; otherwise null.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers that showRefreshProgress ran before refreshMenuItem existed, so
	 * onCreateOptionsMenu can attach the spinner once the menu is built.
	 */
	private boolean refreshProgressPending;
	/**
	 * Whether the options menu keeps its refresh item. It becomes true when the playlist is
	 * expandable, and it is saved across recreation.
	 */
	private boolean needRefreshAction;

	/**
	 * Null until the audio connection supplies the service; code paths check it directly or
	 * through isPlayingPlaylist before use.
	 */
	AudioService audioService;
	boolean serviceBound = false;
	/**
	 * Stops onStart from calling bindService again while a bind is already requested. onStop
	 * resets it only if the bind completed.
	 */
	private boolean bindRequested = false;
	boolean cacheBound;
	/**
	 * The three ringtone flags start false and gate the context menu entries of groups 1 to 3.
	 * canShare gates group 4.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotificationSound = false;
	private boolean canSetAlarmSound = false;
	private boolean canShare = true;
	/**
	 * When false, onCreateOptionsMenu removes the share item instead of attaching a
	 * ShareActionProvider.
	 */
	private boolean shareEnabled = false;
	TextView timeCurrentView;
	/**
	 * True when Playlist.isExpandable reports that the track arrays can be expanded. It decides
	 * whether onRestart and onStop talk to the playlist manager.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onRetainNonConfigurationInstance and cleared in onPause.
	 */
	private boolean configChanging;
	/**
	 * List scroll state from the restored bundle, applied once in onResume and then dropped.
	 */
	private Parcelable listState;
	boolean blinkShowsTime = false;
	Playlist playlist;
	AudioCache audioCache;
	/**
	 * Offset between adapter rows and playlist indices: playlist index = listOffset + row
	 * position.
	 */
	private int listOffset;
	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private SourceType sourceType = SourceType.STREAM;

	private TextView trackTitleView;
	private ImageView albumArtView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Last title passed to setTrackTitle, saved under StatusText so onCreate can show it again
	 * before the service is bound.
	 */
	String statusText;

	/**
	 * Main-thread handler used by onPrepareDialog to post the fallback info and error runnables.
	 */
	private final Handler handler = new Handler();

	/**
	 * Connection objects are created with the activity and reused across each bind and unbind pair
	 * in onStart and onStop.
	 */
	private ServiceConnection audioConnection = new Radio54853AudioServiceConnection(this);
	private Radio54853AudioServiceReceiver audioServiceReceiver;
	AudioCacheService audioCacheService;
	private ServiceConnection cacheConnection = new Radio54853CacheServiceConnection(this);
	private Radio54853SetRingtoneReceiver ringtoneReceiver;
	private Radio54853PlaylistManagerReceiver playlistReceiver;
	private Radio54853CacheStateTask cacheStateTask;
	private View trackInfoView;
	SeekBar seekBar;

	/**
	 * blinkTask is started by the receiver on Paused and stopped on the other states.
	 * positionUpdater is posted one second ahead by updatePlaybackUi while the service is playing.
	 */
	RepeatingTask blinkTask = new RepeatingTask(new Radio54853BlinkRunnable(this));
	/**
	 * Posted on timeCurrentView by updatePlaybackUi and removed in onStop.
	 */
	Runnable positionUpdater = new Radio54853ProgressRunnable(this);

	/**
	 * Converts the clicked row into a playlist index; a negative result is ignored but still
	 * passed to the superclass.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int trackNumber = listOffset + position;
		if (trackNumber >= 0) {
			playTrack(trackNumber);
			AnalyticsHelper.trackEventWithLabel("Radio", "Play", "Radio54853");
		}
		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Builds the long-press menu. Each entry's item id is the raw row position and its group id
	 * names the action, so onContextItemSelected adds listOffset again. For example, row 3 with
	 * offset 0 gives the entry "track info" as group 6, item 3.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
	                                ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		// The cast holds because the menu is registered only for the list view in onCreate.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int listPosition = info.position + listOffset;

		// Nothing is added for a row outside the playlist, so the menu then has no entries.
		if (playlist != null && playlist.isValidIndex(listPosition)) {
			AudioItem item = playlist.getItem(listPosition);

			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			} else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (canSetRingtone)
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			if (canSetNotificationSound)
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			if (canSetAlarmSound)
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			if (canShare)
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Dispatches on the group id chosen in onCreateContextMenu; the item id carries the row
	 * position, which becomes the playlist index here. Handled groups return true, and unknown
	 * groups or an item id of -1 go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		int menuItemIndex = item.getItemId();
		if (menuItemIndex != -1) {
			int listPosition = listOffset + menuItemIndex;

			switch (item.getGroupId()) {

			// Track info: remembers the item and shows progress dialog 3. Its onPrepareDialog step
			// starts the loader that matches the track type.
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(listPosition);
					if (audioItem != null) {
						boolean isLive = audioItem.getTrackType().isLiveStream();
						this.trackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;
			case 1:
				if (canSetRingtone)
					setAsRingtone(listPosition, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if (canSetNotificationSound)
					setAsRingtone(listPosition, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if (canSetAlarmSound)
					setAsRingtone(listPosition, RingtoneManager.TYPE_ALARM);
				break;
			case 4:
				// Shares a text line about the chosen row. If the description comes back empty, it
				// falls back to "listening to" plus the activity title.
				if (canShare) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(listPosition);
						if (audioItem != null) {
							String trackInfo = describeTrack(audioItem);
							if (trackInfo.length() == 0)
								trackInfo = getString(
										R.string.listening_to,
										ActivityHelper.getActivityTitle(this, activityIndex));
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
						} else
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();

					} else
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					if (intent != null)
						startActivity(intent);
				}
				break;
			// Download with autoplay. It calls the bound cache service directly, or starts
			// AudioCacheService with a DOWNLOAD intent carrying the URI and the same autoplay
			// flag. Live streams and non-cacheable items are skipped.
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(listPosition);
					if ((audioItem != null) && audioItem.isCacheable()) {
						boolean isLive = audioItem.getTrackType().isLiveStream();
						if (!isLive) {
							if (audioCacheService != null)
								audioCacheService.download(audioItem.getUri(), false,
										true);
							else {
								Intent intent = new Intent(
										"com.mivorio.dev316020.app332983.AudioCache.action.DOWNLOAD", null,
										this, AudioCacheService.class);
								intent.putExtra("com.mivorio.dev316020.app332983.extra.FROM_URI",
										audioItem.getUri());
								intent.putExtra("com.mivorio.dev316020.app332983.extra.AUTOPLAY",
										true);
								startService(intent);
							}
							AnalyticsHelper.trackEventWithLabel("Radio", "Play", "Radio54853");
						}
					}
				}
				break;
			// Same as group 11 but with autoplay false, and no analytics event is sent.
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(listPosition);
					if ((audioItem != null) && audioItem.isCacheable()) {
						boolean isLive = audioItem.getTrackType().isLiveStream();
						if (!isLive) {
							if (audioCacheService != null)
								audioCacheService.download(audioItem.getUri(), false,
										false);
							else {
								Intent intent = new Intent(
										"com.mivorio.dev316020.app332983.AudioCache.action.DOWNLOAD", null,
										this, AudioCacheService.class);
								intent.putExtra("com.mivorio.dev316020.app332983.extra.FROM_URI",
										audioItem.getUri());
								intent.putExtra("com.mivorio.dev316020.app332983.extra.AUTOPLAY",
										false);
								startService(intent);
							}
						}
					}
				}
				break;
			// Cancelling needs the bound cache service; without it nothing happens.
			case 13:
				if ((playlist != null) && (audioCacheService != null)) {
					AudioItem audioItem = playlist.getItem(listPosition);
					if (audioItem != null)
						audioCacheService.cancelDownload(audioItem.getUri());
				}
				break;
			// Resets saved progress to 0. If the row is the service's current track in this same
			// playlist, the player is also rewound to position 0 and auto-resume is turned off.
			// Without a bound cache service, only that current-track case changes anything. The
			// adapter is refreshed so rows redraw their progress.
			case 18: {
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(listPosition)) {
						audioService.setPlayerType(3);
						audioService.setAutoResume(false);
						audioService.setPosition(0);
						if (audioCacheService != null)
							audioCacheService.setProgress(
									playlist.getItemUri(listPosition), 0);
						changed = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setProgress(
									playlist.getItemUri(listPosition), 0);
							changed = true;
						}
					}
					if (changed) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
			}
				break;
			// Pause (16) and stop (17) act only when the row is the track the service is on in
			// this same playlist; any other row is ignored.
			case 16:
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(listPosition)) {
						audioService.setPlayerType(3);
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(listPosition)) {
						audioService.setPlayerType(3);
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			// Groups 14 and 15 both start the chosen track, like a row click.
			case 14:
			case 15: {
				playTrack(listPosition);
				AnalyticsHelper.trackEventWithLabel("Radio", "Play", "Radio54853");
			}
				break;
			// Deletes the cached copy directly when the cache service is bound, and otherwise by a
			// DELETE intent to AudioCacheService.
			case 19: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(listPosition);
					if (audioItem != null) {
						if (audioCacheService != null)
							audioCacheService.deleteCachedFile(audioItem.getUri());
						else {
							Intent intent = new Intent(
									"com.mivorio.dev316020.app332983.AudioCache.action.DELETE", null, this,
									AudioCacheService.class);
							intent.putExtra("com.mivorio.dev316020.app332983.extra.FROM_URI",
									audioItem.getUri());
							startService(intent);
						}
					}
				}
			}
				break;
			default: {
				return super.onContextItemSelected(item);
			}
			}
			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Creates managed dialogs: 0 comes from DialogHelper, 2 is the track info view and 3 is an
	 * indeterminate progress dialog. With showDialog, each id is created once and then prepared by
	 * onPrepareDialog every time it is shown.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		ProgressDialog progressDialog;
		switch (id) {
		case 0:
			dialog = DialogHelper.createDialog(this);
			break;
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			// Kept in a field so onPrepareDialog and onSaveInstanceState can find its child views
			// later.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new Radio54853DialogClickListener(this))
					.setOnCancelListener(new Radio54853CancelListener(this))
					.create();
			break;
		case 3:
			// Cancelling this dialog is handed to a listener that also receives the activity, so
			// it can reach trackInfoLoader.
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog
					.setOnCancelListener(new Radio54853CancelTaskListener(this));
			dialog = progressDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	public void onBackPressed() {
		ActivityTracker.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Wires the controls, navigation and context menu, restores the saved state, and then chooses
	 * how the playlist is obtained. If the manager is already loading or expanding, it only
	 * updates flags and the spinner. If the playlist is expandable, it starts a load. Otherwise it
	 * builds the playlist synchronously and fills the list.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		ViewStub stub;
		// The stub is replaced by the radio controls layout; with NO_ID the inflated view keeps
		// the ids from its layout, so the play, pause and stop lookups below can find their
		// buttons.
		stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View controlsView = stub.inflate();
			if (controlsView == null)
				stub.setVisibility(View.GONE);
		}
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

		AnalyticsHelper.initTracking(this);

		if (activityIndex == -1)
			activityIndex = ActivityHelper.getActivityIndex(this);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActivityHelper.configureHomeButton(actionBar, false);
			ActivityHelper.setupNavigationList(actionBar, activityIndex);
		}

		ListView list = getListView();
		registerForContextMenu(list);
		View frostingView = findViewById(R.id.background_frosting);
		if (frostingView != null)
			frostingView.setBackgroundColor(0x7F333333);

		// True when the saved state carries a pending or shown track info dialog; this chooses the
		// maximum age passed to loadPlaylist.
		boolean restoringTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoItem = savedInstanceState
					.getParcelable("GettingTrackInfo");
			// a pending track info request counts like a shown dialog
			restoringTrackInfo = trackInfoItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			refreshProgressPending = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// A load or expansion still running from before must not be started twice, so only the
		// flags are set here and the results arrive through playlistReceiver.
		boolean isLoadingOrExpanding = Radio54853_PlaylistManager.isLoadingOrExpanding(this);
		if (isLoadingOrExpanding) {
			// On recreation the saved flags are kept; only a fresh start derives them from the
			// resource arrays.
			if (savedInstanceState == null) {
				needRefreshAction = Playlist.isExpandable(this,
						R.array.Radio54853_track_types, R.array.Radio54853_track_files);
				playlistExpandable = needRefreshAction;
			}
			if (Radio54853_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		} else {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio54853_track_types, R.array.Radio54853_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				boolean saved = showingTrackInfo || restoringTrackInfo;
				// 86,400,000 ms is 24 hours; 0 is passed instead when track info state was
				// restored.
				long maxAge = saved ? 0L : 86400000L;
				loadPlaylist(maxAge);
			} else {
				// A fixed playlist is built right away from the files, titles, descriptions and
				// types arrays. Its order comes from getPlaylistMode and repeat starts OFF.
				playlist = new PlaylistBuilder(this)
						.setName("Radio54853/radio_playlist_332983_316020_54853")
						.addTracks(
								this,
								R.array.Radio54853_track_files,
								R.array.Radio54853_track_titles,
								R.array.Radio54853_track_descriptions,
								R.array.Radio54853_track_types)
						.setExpandMode(ExpandMode.AUTOMATIC)
						.setPlaybackOrder(getPlaylistMode())
						.setRepeatMode(RepeatMode.OFF).setOwner(getClass().getName())
						.build();
				populateList(list);
			}
		}
		// The hardware volume keys then adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityTracker.onActivityCreated(this);
		AppSetup.initialize(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Case 2 fills the info dialog from the trackInfo strings; every section follows the same
	 * rule, where null or empty hides its heading, divider and text together. Case 3 starts the
	 * loader that matches the item's type. Case 0 is handed to DialogHelper.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:
			// Filling is skipped until showingTrackInfo is set, so a dialog shown without loaded
			// info keeps its previous content.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (titleText != null)
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
						titleText.setText(trackInfoTitle);
					else
						titleText.setText(getString(R.string.track_has_no_title));
				View artistHeading;
				View artistLine;
				TextView artistText;
				artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				artistLine = trackInfoView.findViewById(R.id.artist_line);
				artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}
				View albumHeading;
				View albumLine;
				TextView albumText;
				albumHeading = trackInfoView.findViewById(R.id.album_heading);
				albumLine = trackInfoView.findViewById(R.id.album_line);
				albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}
				View yearHeading;
				View yearLine;
				TextView yearText;
				yearHeading = trackInfoView.findViewById(R.id.year_heading);
				yearLine = trackInfoView.findViewById(R.id.year_line);
				yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}
				View shoutcastHeading = null;
				View shoutcastLine = null;
				TextView shoutcastText = null;

				shoutcastHeading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				shoutcastText = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);

				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}
				View descriptionHeading;
				View descriptionLine;
				TextView descriptionText;
				descriptionHeading = trackInfoView
						.findViewById(R.id.description_heading);
				descriptionLine = trackInfoView.findViewById(R.id.description_line);
				descriptionText = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if ((trackInfoDescription != null)
						&& (trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is posted rather than applied at once, so it runs after this
						// preparation step instead of during it.
						ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null)
							scrollView.post(new Radio54853ScrollRunnable(this,
									scrollView));
					}
				} else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
			break;
		case 3:
			// Runs on each showDialog(3), so every request starts a new task and overwrites
			// trackInfoLoader.
			if (trackInfoItem != null) {
				AudioItem audioItem = trackInfoItem;
				boolean isLive = audioItem.getTrackType().isLiveStream();
				// Live streams have their info fetched from the stream URI; other tracks have
				// their tags read, from the asset file or from the remote URI.
				if (isLive) {
					trackInfoItem = audioItem;
					Radio54853LiveInfoCallback liveCallback = new Radio54853LiveInfoCallback(
							this, audioItem);
					FetchTrackInfoTask fetchTask = new FetchTrackInfoTask(liveCallback);
					trackInfoLoader = fetchTask;
					fetchTask.execute(audioItem.getUri());
				} else {
					trackInfoItem = audioItem;
					Radio54853TagInfoCallback tagCallback = new Radio54853TagInfoCallback(
							this, audioItem);
					if (audioItem.isAsset()) {
						MetadataExtractTask extractTask = new MetadataExtractTask(tagCallback);
						trackInfoLoader = extractTask;
						try {
							AssetFileDescriptor afd = null;
							// An asset path gets the playlist folder as a prefix when the folder
							// is set, for example folder "a" and uri "b.mp3" give "a/b.mp3".
							String trackName = audioItem.getUri();
							String folder = playlist.getFolder();
							if (folder != null && !"".equals(folder))
								trackName = folder + "/" + trackName;
							afd = getAssets().openFd(trackName);
							extractTask.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoLoader = null;
							trackInfoItem = null;
							if (handler != null)
								handler.post(new Radio54853FallbackInfoRunnable(this,
										audioItem));
						}
					} else {
						RemoteInfoTask remoteTask = new RemoteInfoTask(tagCallback);
						trackInfoLoader = remoteTask;
						remoteTask.execute(audioItem.getUri());
					}
				}
			} else {
				// Without an item there is nothing to load: an error toast is posted and the
				// failure is reported to analytics.
				if (handler != null)
					handler.post(new Radio54853InfoErrorToast(this));
				AnalyticsHelper.trackEventTracker("Radio", "Show Track Info",
						"Error (AudioItem null)");
			}
			break;
		case 0:
			DialogHelper.prepareDialog(dialog);
			break;
		}
	}

	/**
	 * Inflates the options menu. The share item gets a provider with a prepared intent, or is
	 * removed when sharing is off. The refresh item is kept only when needRefreshAction is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider actionProvider = (ShareActionProvider) shareItem
						.getActionProvider();
				actionProvider.setShareHistoryFileName("share_history.xml");
				Intent shareIntent = buildShareIntent();
				actionProvider.setShareIntent(shareIntent);
			}
		} else
			menu.removeItem(R.id.share);
		ActivityHelper.inflateOptionsMenu(inflater, menu);
		if (needRefreshAction) {
			// Assigned before showRefreshProgress, so a spinner requested before the menu existed
			// can now attach to this item.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressPending)
				showRefreshProgress();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Cancels the pending info loader and releases the album art drawables, so the view no longer
	 * holds images after the activity is gone.
	 */
	@Override
	protected void onDestroy() {
		ActivityTracker.onActivityDestroyed(this);
		super.onDestroy();
		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		trackInfoItem = null;
		audioService = null;
		if (albumArtView != null) {
			albumArtView.setImageDrawable(null);
			albumArtView.setBackgroundDrawable(null);
			albumArtView = null;
		}
	}

	/**
	 * Shuffle items leave result false, so after changing the mode the item is still offered to
	 * ActivityHelper and the superclass. Repeat items return true only when a playlist exists, and
	 * refresh, goto, share and stop always return true.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		Intent intent = null;
		switch (item.getItemId()) {
		case R.id.shuffle_mode_on:
			setPlaylistMode(PlaybackOrder.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(PlaybackOrder.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off: {
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				result = true;
			}
		}
			break;
		case R.id.repeat_mode_single: {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				result = true;
			}
		}
			break;
		case R.id.repeat_mode_all: {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				result = true;
			}
		}
			break;
		case R.id.refresh:
			// The scroll position is saved before expanding, so populateList can restore it when
			// the expanded playlist arrives.
			saveListPosition();
			expandPlaylist();
			AnalyticsHelper.trackEventWithLabel("Radio", "Refresh", "Radio54853");
			AnalyticsHelper.trackEventTracker("Radio", "Refresh", null);
			return true;
		case R.id.goto_current_track: {
			if (playlist != null) {
				AudioService service = audioService;
				// isPlayingPlaylist already checks that service is non-null. The service's index
				// is turned back into a row by subtracting listOffset.
				if (isPlayingPlaylist() && service.hasTrack()) {
					getListView().setSelection(service.getPlaylist().getCurrentIndex() - listOffset);
					return true;
				}
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
					.show();
		}
			return true;
		case R.id.share:
			intent = buildShareIntent();
			startActivity(intent);
			return true;
		case R.id.stop: {
			// Stop is reported as handled even when no service is bound.
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
		}
			result = true;
			break;
		}
		if (result)
			return true;
		return ActivityHelper.handleOptionsItem(this, item)
				|| super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the scroll position each time the activity leaves the foreground. configChanging is
	 * reset here because onRetainNonConfigurationInstance runs after onPause.
	 */
	@Override
	protected void onPause() {
		ActivityTracker.pauseSession();
		ActivityTracker.onActivityPaused(this);
		super.onPause();
		saveListPosition();
		configChanging = false;
	}

	/**
	 * For expandable playlists, matches the manager's last state. EXPANDED asks for another
	 * expansion and SAVED reloads with the 24-hour limit; any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			ActivityTracker.onActivityRestarted();
			PlaylistStatus status = Radio54853_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle instanceState) {
		super.onRestoreInstanceState(instanceState);
		// Held until onResume, which applies it to the list once.
		listState = instanceState.getParcelable("listState");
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

	/**
	 * Writes the keys that onCreate and onRestoreInstanceState read back. The dialog scroll offset
	 * is saved only while dialog 2 is showing and its scroll view exists.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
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
		outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds to AudioService with the START action and player type 3, unless already bound or a
	 * bind is pending. It registers the audio, ringtone and playlist manager receivers only when
	 * each is null, so repeated starts do not register twice. updatePlaybackUi then refreshes
	 * controls if the service is already connected.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		ActivityTracker.onActivityStarted(this);
		ActionBar actionBar = getSupportActionBar();
		ActivityHelper.selectNavigationItem(actionBar, activityIndex);
		sourceType = PodcastPreferences.getSourceType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent startIntent = new Intent("com.mivorio.dev316020.app332983.audio.action.START", null,
					this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev316020.app332983.extra.PLAYER_TYPE", 3);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev316020.app332983.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev316020.app332983.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev316020.app332983.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev316020.app332983.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev316020.app332983.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Radio54853AudioServiceReceiver(this);
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, intentFilter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev316020.app332983.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev316020.app332983.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Radio54853SetRingtoneReceiver(this);
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, intentFilter);
		}
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev316020.app332983.Radio54853.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev316020.app332983.Radio54853.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev316020.app332983.Radio54853.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev316020.app332983.Radio54853.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev316020.app332983.Radio54853.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Radio54853PlaylistManagerReceiver(this);
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, intentFilter);
		}
		updatePlaybackUi();
		AnalyticsHelper.trackScreen(this, "Radio");
	}

	@Override
	protected void onStop() {
		// Saves an expandable playlist unless the manager is already saving or expanding. It then
		// releases everything onStart acquired.
		super.onStop();
		if (playlistExpandable
				&& !Radio54853_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		if (cacheStateTask != null) {
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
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
		// Stops the one-second position updates and the pause blink, and leaves the time visible
		// in case blinking had hidden it.
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(positionUpdater);
			blinkTask.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
		// Cleared so the next setTrackTitle or updatePlaybackUi looks the views up again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
		ActivityTracker.onActivityStopped();
		AnalyticsHelper.reportActivityStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Handles the control buttons. Play, pause and stop need a bound service. Previous and next go
	 * to the service only when it is playing this playlist; otherwise they just move the local
	 * playlist cursor and redraw the list.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.setPlayerType(3);
					Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					// Without a playlist, index 0 is sent.
					int trackNumber = (playlist != null) ? playlist.getCurrentIndex()
							: 0;
					intent.putExtra("com.mivorio.dev316020.app332983.extra.TRACK_INDEX", trackNumber);
					intent.putExtra("com.mivorio.dev316020.app332983.extra.PLAYER_TYPE", 3);
					startService(intent);
					AnalyticsHelper.trackEventWithLabel("Radio", "Play", "Radio54853");
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.moveToPrevious();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
			} else if (viewId == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.moveToNext(AdvanceMode.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
			} else if (viewId == R.id.indicator_shuffle_box) {
				if (getPlaylistMode() == PlaybackOrder.SEQUENTIAL)
					setPlaylistMode(PlaybackOrder.SHUFFLE, "Shuffle is on.");
				else
					setPlaylistMode(PlaybackOrder.SEQUENTIAL, "Shuffle is off.");
			} else if (viewId == R.id.indicator_repeat_box) {
				// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, using
				// the mode stored in preferences.
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	/**
	 * Records the text for instance state and finds the title view lazily, because onStop drops
	 * the cached reference.
	 */
	void setTrackTitle(String title) {
		this.statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	void setCurrentTime(String text) {
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}

	/**
	 * The pause button replaces play only while the service is playing and is on this activity's
	 * playlist. In every other case play is shown.
	 */
	void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPause = isPlaying && isPlayingPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Sets the playlist cursor first, then asks the bound service to play that index with
	 * auto-resume off. trackTitleView is cleared so updatePlaybackUi writes the new title, since
	 * it only sets the title when that view is null. When not yet bound, the same intent is used
	 * to bind.
	 */
	private void playTrack(int index) {
		if (playlist != null)
			playlist.setCurrentIndex(index);
		AudioItem item = (AudioItem) getListAdapter().getItem(index);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.setPlayerType(3);
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.mivorio.dev316020.app332983.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else
				updatePlaybackUi();
		}
	}

	/**
	 * The adapter is created once, and later calls only swap its playlist. The scroll position
	 * comes from saveListPosition, with 0 and 0 before anything was saved.
	 */
	void populateList(ListView list) {
		// The row scroll position is read back from the keys saveListPosition writes.
		if (list != null) {
			if (getListAdapter() == null)
				setListAdapter(new PlaylistAdapter(this, playlist,
						R.layout.audio_list_row_radio54853));
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}
		}
	}

	/**
	 * True only when the cache service is bound, the URI is non-empty and a file exists at the
	 * cache path for that URI.
	 */
	boolean isTrackCached(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();
	}

	// Hands the new playlist to the service, keeping the track it is currently on.
	void syncPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// When the service still holds the activity's current playlist object, no index
				// search is needed and only the player state is copied over.
				if (!servicePlaylist.isIdentical(playlist)) {
					// A different playlist is not replaced: the method returns without handing
					// anything to the service.
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if it still points at the item being
					// played. Otherwise the item is looked up in the new list, first as an item
					// and then by URI. For example, if the service is on index 4 but that track
					// sits at index 2 in the new list, the cursor becomes 2.
					if (index == -1
							|| !AudioItem.isSameItem(servicePlaylist.getItem(index),
									audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.getUri());
						} else
							index = -1;
					}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				newPlaylist.setPlayerState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.setPlayerType(3);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for messages; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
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
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream, and, for TYPE_RINGTONE only, that the device has a phone type.
	 * Each failed check shows its own toast. A passing request goes to SetRingtoneService, whose
	 * results come back through ringtoneReceiver.
	 */
	private void setAsRingtone(int trackNumber, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(trackNumber))
					audioItem = playlist.getItem(trackNumber);
				if (audioItem != null) {
					boolean isLive = audioItem.getTrackType().isLiveStream();
					if (isLive)
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(type)), Toast.LENGTH_LONG)
								.show();
					else {
						TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						// A missing TelephonyManager counts as a phone, so only a device that
						// reports PHONE_TYPE_NONE is refused.
						boolean isPhone = telephonyManager == null
								|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
						if (isPhone || type != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev316020.app332983.SetRingtoneService.AUDIO_ITEM",
									audioItem);
							intent.putExtra("com.mivorio.dev316020.app332983.SetRingtoneService.AUDIO_FOLDER",
									playlist.getFolder());
							intent.putExtra("com.mivorio.dev316020.app332983.SetRingtoneService.RINGTONE_TYPE",
									type);
							startService(intent);
						} else
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
					}
				} else
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
			} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
		} else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Applies the order to both the local and the service playlist and stores its name under
	 * PLAYLIST_MODE. getPlaylistMode reads the live playlist rather than this stored value.
	 */
	private void setPlaylistMode(PlaybackOrder mode, String message) {
		if (playlist != null)
			playlist.setPlaybackOrder(mode);
		Playlist servicePlaylist = (audioService != null) ? audioService
				.getPlaylist() : null;
		if (servicePlaylist != null)
			servicePlaylist.setPlaybackOrder(mode);
		SharedPreferences sharedPrefs = getSharedPreferences(
				"com.mivorio.dev316020.app332983.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Stores the name under REPEAT_MODE, which getRepeatMode parses back with valueOf, and updates
	 * the service and the local playlist.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.setRepeatMode(mode);
		SharedPreferences sharedPrefs = getSharedPreferences(
				"com.mivorio.dev316020.app332983.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Skips null or empty text; otherwise it reuses the single toast.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Builds the share line for an item. With no title, only the URI is used. With a title,
	 * artist, album and year follow in parentheses, separated by commas, and a remote item also
	 * adds its URI. For example, title "Song", artist "A", no album and year "1999" give "Song (A,
	 * 1999)". The result is always wrapped in the listening_to string.
	 */
	private String describeTrack(AudioItem audioItem) {
		String description = "";
		if (audioItem != null) {
			String title = audioItem.getTitle();
			if ((title == null) || (title.length() <= 0)) {
				String uri = audioItem.getUri();
				if ((uri != null) && (uri.length() > 0))
					description = audioItem.getUri();
			} else {
				description = title;
				String artist = audioItem.getArtist();
				String album = audioItem.getAlbum();
				String year = audioItem.getYear();
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					description += " (";
					if (hasArtist) {
						description += artist;
						if (hasAlbum)
							description += ", " + album;
						if (hasYear)
							description += ", " + year;
					} else if (hasAlbum) {
						description += album;
						if (hasYear)
							description += ", " + year;
					} else if (hasYear)
						description += year;
					description += ")";
				}
				if (audioItem.isRemote()) {
					if (description.length() > 0)
						description += " ";
					description += audioItem.getUri();
				}
			}
		}
		return getString(R.string.listening_to, description);
	}

	/**
	 * Prefers the service's now-playing text, unless it equals the no_track string, and appends
	 * the URI of a remote current item. Without a service track, it describes the playlist's
	 * current item. When all of that is empty, it uses the activity title.
	 */
	private Intent buildShareIntent() {
		Intent shareIntent = null;
		String trackInfo = "";
		if (audioService != null && audioService.hasTrack()) {
			String title = audioService.getNowPlayingText();
			if (title != null && title.length() > 0
					&& !title.equals(getString(R.string.no_track)))
				trackInfo = getString(R.string.listening_to, title);

			AudioItem currentItem = audioService.getCurrentItem();
			if (currentItem != null && currentItem.isRemote()) {
				if (trackInfo.length() > 0)
					trackInfo += " ";
				trackInfo += currentItem.getUri();
			}
		} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
			AudioItem audioItem = playlist.getCurrentItem();
			trackInfo = describeTrack(audioItem);
		}
		if (trackInfo.length() == 0)
			trackInfo = getString(R.string.listening_to,
					ActivityHelper.getActivityTitle(this, activityIndex));
		shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
		return shareIntent;
	}

	/**
	 * Attaches the spinner if the refresh item exists, otherwise remembers the request for
	 * onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshProgressPending = false;
		} else
			refreshProgressPending = true;
	}

	final void hideRefreshProgress() {
		if (refreshMenuItem != null)
			refreshMenuItem.setActionView(null);
		refreshProgressPending = false;
	}

	/**
	 * Refreshes the controls only while the service is on this playlist. The position is shown, or
	 * "0:00" when it is -1 or there is no track. While playing, any pending update is removed
	 * before one is posted 1000 ms ahead, so only one updater is ever queued.
	 */
	final void updatePlaybackUi() {
		if (audioService != null && isPlayingPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				int position = audioService.getPosition();
				if (position != -1)
					setCurrentTime(TimeFormat.format(position));
				else
					setCurrentTime("0:00");
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.removeCallbacks(positionUpdater);
					timeCurrentView.postDelayed(positionUpdater, 1000L);
				}
			} else
				setCurrentTime("0:00");
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Sends the manager an empty playlist that carries the name, order, repeat mode and owner,
	 * together with the four resource array ids. The manager expands it and saves it under the
	 * same file name that loadPlaylist and savePlaylist use. Results arrive through
	 * playlistReceiver, and the spinner runs until then.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev316020.app332983.Radio54853.PlaylistManager.action.EXPAND", null, this,
				Radio54853_PlaylistManager.class);
		Playlist newPlaylist = new PlaylistBuilder(this)
				.setName("Radio54853/radio_playlist_332983_316020_54853")
				.setExpandMode(ExpandMode.AUTOMATIC)
				.setPlaybackOrder(getPlaylistMode()).setRepeatMode(RepeatMode.OFF)
				.setOwner(getClass().getName()).build();
		if (newPlaylist != null) {
			intent.putExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.PLAYLIST", newPlaylist);
			intent.putExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.FILES_RES_ID",
					R.array.Radio54853_track_files);
			intent.putExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Radio54853_track_titles);
			intent.putExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Radio54853_track_descriptions);
			intent.putExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Radio54853_track_types);
			intent.putExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.FILENAME",
					"Radio54853_playlist.json");
			intent.putExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);

			showRefreshProgress();
		} else {
			Toast.makeText(this,
					R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			populateList(getListView());
		}
	}

	/**
	 * The order is taken from the local playlist, then the service, then SEQUENTIAL.
	 */
	final PlaybackOrder getPlaylistMode() {
		PlaybackOrder mode = null;
		if (mode == null) {
			if (playlist != null)
				mode = playlist.getPlaybackOrder();
			else if (audioService != null)
				mode = audioService.getPlaybackOrder();
			else
				mode = PlaybackOrder.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * The repeat mode last chosen, as setRepeatMode saved it under REPEAT_MODE; OFF before any
	 * choice.
	 */
	final RepeatMode getRepeatMode() {
		return RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev316020.app332983.AudioActivity", MODE_PRIVATE)
				.getString("REPEAT_MODE", RepeatMode.OFF.name()));
	}

	/**
	 * Asks the manager to write the current playlist to the shared JSON file name.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev316020.app332983.Radio54853.PlaylistManager.action.SAVE", null,
				this, Radio54853_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.FILENAME",
				"Radio54853_playlist.json");
		intent.putExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.PLAYLIST", playlist);
		startService(intent);
	}

	/**
	 * maxAge is passed through as MAX_AGE_MILLISECS; onCreate uses 86,400,000 (24 hours) or 0, and
	 * onRestart uses 86,400,000.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev316020.app332983.Radio54853.PlaylistManager.action.LOAD", null,
				this, Radio54853_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.FILENAME",
				"Radio54853_playlist.json");
		intent.putExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Saves the first visible row and its pixel offset, so populateList can restore the exact
	 * scroll: row 5 with top -20 is restored with setSelectionFromTop(5, -20). An empty list
	 * stores offset 0. The player state and current index are saved too when a playlist exists.
	 */
	private void saveListPosition() {
		int listIndex = getListView().getFirstVisiblePosition();
		View child = getListView().getChildAt(0);
		int top = (child == null) ? 0 : child.getTop();
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			Editor ed = prefs.edit();
			if (ed != null) {
				ed.putInt("listIndex", listIndex);
				ed.putInt("listTop", top);
				if (playlist != null) {
					ed.putString("playerState", playlist.getPlayerState().name());
					ed.putInt("currentTrack", playlist.getCurrentIndex());
				}
				ed.commit();
			}
		}

	}

	/**
	 * True only when the bound service's playlist is the same playlist as this activity's; many
	 * controls use it to decide between driving the service and moving the local cursor.
	 */
	final boolean isPlayingPlaylist() {
		return (audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist()));
	}

}
