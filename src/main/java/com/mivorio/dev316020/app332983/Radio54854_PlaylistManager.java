/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast. onStartCommand sees each intent on the main thread
 * before it is queued, so ACTION_CANCEL takes effect at once: it raises the cancelled flag,
 * cancels the current serializer or builder and stops the service. The other actions reach
 * onHandleIntent, which dispatches to handleLoading, handleExpanding or handleSaving. Every step
 * records its progress through setStatus, which keeps the status both in a field and in shared
 * preferences so the static helpers can query it from any context. Broadcast extras carry the
 * status name, file name or playlist ID so receivers can tell outcomes apart.
 */
package com.mivorio.dev316020.app332983;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio54854_PlaylistManager extends IntentService {

	private static final String TAG = "PlaylistManager";

	public static final String ACTION_PREFIX = "com.mivorio.dev316020.app332983.Radio54854.PlaylistManager";
	/**
	 * Same string as ACTION_PREFIX, used here as the shared preferences file that holds the
	 * persisted status.
	 */
	public static final String PREFS_NAME = "com.mivorio.dev316020.app332983.Radio54854.PlaylistManager";

	// Actions
	public static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

	// Broadcasts
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED"; // Contains EXTRA_PLAYLIST & EXTRA_FILENAME
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED"; // Contains EXTRA_STATUS & EXTRA_FILENAME
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED"; // Contains EXTRA_PLAYLIST & EXTRA_PLAYLIST_ID
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED"; // Contains EXTRA_FILENAME
	public static final String BROADCAST_ERROR = ACTION_PREFIX + ".broadcast.ERROR"; // Contains EXTRA_STATUS plus EXTRA_FILENAME and/or EXTRA_PLAYLIST_ID when known

	// Extras
	public static final String EXTRA_PLAYLIST = "com.mivorio.dev316020.app332983.PlaylistManager.extra.PLAYLIST";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev316020.app332983.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev316020.app332983.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev316020.app332983.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev316020.app332983.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = "com.mivorio.dev316020.app332983.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev316020.app332983.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.mivorio.dev316020.app332983.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev316020.app332983.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev316020.app332983.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Key under which setStatus stores the PlaylistStatus name and getSavedStatus reads it back.
	 */
	public static final String PREF_STATUS = "STATUS";

	/**
	 * These four fields are volatile because the worker thread writes them while onStartCommand
	 * and onDestroy read or change them on the main thread.
	 */
	private volatile PlaylistSerializer serializer;
	private volatile PlaylistBuilder builder;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by ACTION_CANCEL; handleLoading and handleExpanding check it to report a cancelled
	 * outcome instead of a result.
	 */
	private volatile boolean cancelled;

	public Radio54854_PlaylistManager() {
		super(Radio54854_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			String debugText = "onStartCommand() - action: " + action;
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// Marks the serializer cancelled directly instead of calling a method on it, so a
				// running read can observe the change.
				if (serializer != null) serializer.state = TaskState.CANCELLED;
				if (builder != null) builder.cancel();
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A write in progress is left alone when status is SAVING, so destroying the service does
		// not cut a save short; load reads and any pending or running build are cancelled.
		if (status != PlaylistStatus.SAVING) if (serializer != null) if (serializer.isPending() || serializer.isRunning()) serializer.state = TaskState.CANCELLED;
		if (builder != null) if (builder.isPending() || builder.isRunning()) builder.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			String debugText = "onHandleIntent() - action: " + action;
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				handleLoading(filename, maxAgeMilliseconds);
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
				// Each resource ID defaults to 0 when its extra is absent, and handleExpanding
				// passes it straight to getStringArray.
				int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				// An empty filename turns saving off regardless of EXTRA_SAVE_AFTER_EXPANDING.
				if (!"".equals(filename)) saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				handleExpanding(playlist, filesResID, titlesResID, descriptionsResID, trackTypesResID, filename, saveAfterExpanding);
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				handleSaving(intent.getParcelableExtra(EXTRA_PLAYLIST), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	/**
	 * Returns null for a cancelled, failed, stale, missing or unreadable file, setting a status
	 * that says which, except that a plain cancellation leaves the status for handleLoading to
	 * set. A fresh playlist sets FRESH and is returned.
	 */
	private Playlist loadSavedPlaylist(String pathAndFilename, long maxAgeMillis) {
		Playlist newPlaylist = null;
		// A new serializer replaces any earlier one so cancellation from onStartCommand reaches
		// the read now in progress.
		serializer = new PlaylistSerializer();
		if (serializer != null) {
			try {
				// The start time is taken before reading, so the time spent reading does not add
				// to the playlist's age.
				long startTimeInMillisecs = System.currentTimeMillis();
				serializer.read(this, pathAndFilename);
				if (serializer.isCancelled() || serializer.isFailed()) {
					newPlaylist = null;
					if (serializer.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// For example, with a maxAgeMillis of 86,400,000 and a saved timestamp
					// 90,000,000 ms before the start, the age is 90,000,000 and the playlist is
					// STALE; a timestamp later than the start gives a negative age, which is also
					// rejected.
					long playlistAgeInMillisecs = startTimeInMillisecs - serializer.timestamp;
					// A non-positive maximum age accepts a playlist of any age
					if ((maxAgeMillis > 0) && ((playlistAgeInMillisecs < 0) || (playlistAgeInMillisecs > maxAgeMillis))) {
						String debugText = "Playlist deemed stale, age: " + playlistAgeInMillisecs + "ms, rejected: " + pathAndFilename;
						setStatus(PlaylistStatus.STALE);
					} else {
						newPlaylist = serializer.getPlaylist(this);
						String debugText = "playlist ID = " + newPlaylist.getId();
						debugText = "Playlist deemed fresh, age: " + playlistAgeInMillisecs + "ms, loaded: " + pathAndFilename;
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				Log.w(TAG, "File not found, VAVAVOOM: " + pathAndFilename);
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return newPlaylist;
	}

	/**
	 * Reports UNKNOWN when no status has been stored yet; a stored name that matches no
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getSavedStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) if (prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Updates the field for this instance and persists the name for the static helpers; commit()
	 * writes before returning, so the stored value is current when the following broadcast is
	 * sent.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Exactly one broadcast is sent for each call: error for a blank path or cancellation, loaded
	 * for a playlist, otherwise not loaded with the reason in the status.
	 */
	private void handleLoading(String pathAndFilename, long maxAgeMillis) {
		if ((pathAndFilename != null) && !"".equals(pathAndFilename)) {
			Playlist playlist = loadSavedPlaylist(pathAndFilename, maxAgeMillis);
			// Cancellation is checked first, so a cancel that arrives after the read still wins
			// over a loaded playlist.
			if (cancelled || ((serializer != null) && serializer.isCancelled()) || ((builder != null) && builder.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(pathAndFilename, null);
			} else if (playlist != null) {
				broadcastLoaded(playlist, pathAndFilename);
			} else {
				broadcastNotLoaded(pathAndFilename);
			}
		} else { // If pathAndFilename blank
			setStatus(PlaylistStatus.ERROR_LOADING);
			broadcastError(pathAndFilename, null);
		}
	}

	private void broadcastLoaded(Playlist playlist, String pathAndFilename) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_PLAYLIST, playlist);
			broadcastIntent.putExtra(EXTRA_FILENAME, pathAndFilename);
			sendBroadcast(broadcastIntent);
		}
	}

	/**
	 * EXTRA_STATUS carries the status set by loadSavedPlaylist, for example STALE, NOT_FOUND or
	 * ERROR_LOADING.
	 */
	private void broadcastNotLoaded(String pathAndFilename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, pathAndFilename);
		sendBroadcast(broadcastIntent);
	}

	/**
	 * Builds a full playlist from four parallel string-array resources, keeping the ID, activity
	 * class name, title and description of the given playlist, then optionally saves it to
	 * pathAndFilename.
	 */
	private void handleExpanding(Playlist playlist, int filesResID, int titlesResID, int descriptionsResID, int trackTypesResID, String pathAndFilename, boolean saveAfterExpanding) {
		// With no playlist there is no ID to report, so the error broadcast carries neither extra.
		if (playlist == null) {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
			return;
		}

		Playlist expandedPlaylist = null;
		// A cancel received before this request was handled skips the build entirely.
		if (cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlist.getId());
			return;
		} else if (playlist != null) {
			Resources resources = getResources();
			if (resources != null) {
				// Stored in the field so that ACTION_CANCEL and onDestroy can cancel this build
				// while it runs.
				builder = new PlaylistBuilder(playlist.getId(), playlist.getActivityClassName());
				if (builder != null) {
					// A resource ID of 0 or one naming no string array makes getStringArray throw
					// Resources.NotFoundException.
					String[] files = resources.getStringArray(filesResID);
					String[] titles = resources.getStringArray(titlesResID);
					String[] descriptions = resources.getStringArray(descriptionsResID);
					String[] trackTypes = resources.getStringArray(trackTypesResID);
					expandedPlaylist = builder.setTitle(playlist.getTitle()).setDescription(playlist.getDescription()).addTracks(files, titles, descriptions, trackTypes).build();
					String debugText = "playlist ID = " + playlist.getId() + ", activityClassName = " + playlist.getActivityClassName();
					debugText = "mPlaylistBuilder ID = " + builder.getId();
					debugText = "expandedPlaylist ID = " + (expandedPlaylist == null ? null : expandedPlaylist.getId()) + ", activityClassName = " + playlist.getActivityClassName();
				}
			}
		}
		// Builder cancellation is checked before the result, so a build cancelled part way reports
		// CANCELLED_EXPANDING even if it returned a playlist.
		if ((builder != null) && builder.isCancelled()) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlist.getId());
		} else if (expandedPlaylist != null) {
			setStatus(PlaylistStatus.EXPANDED);
			broadcastExpanded(expandedPlaylist);
			if (saveAfterExpanding) {
				// Saving runs on the same worker thread right after the expanded broadcast, so
				// receivers see PLAYLIST_EXPANDED before PLAYLIST_SAVED or an error, and the
				// status moves from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
				handleSaving(expandedPlaylist, pathAndFilename);
			}
		} else {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, playlist.getId());
		}
	}

	private void broadcastExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_PLAYLIST, playlist);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
			sendBroadcast(broadcastIntent);
		}
	}

	private void handleSaving(Playlist playlist, String pathAndFilename) {
		// A null playlist or a null or empty path is rejected before any serializer is created.
		if ((playlist == null) || (pathAndFilename == null) || "".equals(pathAndFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(pathAndFilename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field so that onDestroy sees a SAVING status together with the
			// serializer doing the write.
			serializer = new PlaylistSerializer(playlist);
			if (serializer != null) {
				try {
					serializer.write(this, pathAndFilename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(pathAndFilename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(pathAndFilename, null);
				}
			}
		}
	}

	private void broadcastSaved(String pathAndFilename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, pathAndFilename);
		sendBroadcast(broadcastIntent);
	}

	/**
	 * Receivers read the cause from EXTRA_STATUS; the file name and playlist ID extras are added
	 * only when the caller knows them.
	 */
	private void broadcastError(String pathAndFilename, String playlistID) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (pathAndFilename != null) broadcastIntent.putExtra(EXTRA_FILENAME, pathAndFilename);
		if (playlistID != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		sendBroadcast(broadcastIntent);
	}

	/**
	 * These static checks read the persisted status, so callers can query progress from any
	 * ContextWrapper without an instance of the service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getSavedStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getSavedStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getSavedStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
}
