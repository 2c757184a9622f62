/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome through broadcasts. Every step records a PlaylistStatus in a private SharedPreferences
 * file, and the static helpers read it back for other components. A CANCEL intent is caught in
 * onStartCommand on the main thread. It sets the cancelled flag and cancels whichever
 * PlaylistSerializer or PlaylistBuilder is held in the volatile fields, while the worker is still
 * inside onHandleIntent. LOAD reads a saved playlist and checks its age. EXPAND builds a larger
 * playlist from string-array resources and can then save it. SAVE writes a playlist to a file.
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

/**
 * IntentService hands the intents it queues to onHandleIntent one at a time, in arrival order, so
 * a LOAD, an EXPAND and a SAVE never overlap within one instance.
 */
public class Radio54847_PlaylistManager extends IntentService {

	/**
	 * Callers set these as the intent action. onHandleIntent handles LOAD, EXPAND and SAVE, and
	 * only onStartCommand acts on CANCEL.
	 */
	private static final String ACTION_LOAD =
			"com.mivorio.dev316020.app332983.Radio54847.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
			"com.mivorio.dev316020.app332983.Radio54847.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
			"com.mivorio.dev316020.app332983.Radio54847.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
			"com.mivorio.dev316020.app332983.Radio54847.PlaylistManager.action.CANCEL";

	/**
	 * These keys serve both for incoming intents and for outgoing broadcasts. FILENAME, PLAYLIST,
	 * PLAYLIST_ID and STATUS appear in both.
	 */
	private static final String EXTRA_FILENAME =
			"com.mivorio.dev316020.app332983.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST =
			"com.mivorio.dev316020.app332983.PlaylistManager.extra.PLAYLIST";
	private static final String EXTRA_PLAYLIST_ID =
			"com.mivorio.dev316020.app332983.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID =
			"com.mivorio.dev316020.app332983.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.mivorio.dev316020.app332983.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev316020.app332983.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev316020.app332983.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.mivorio.dev316020.app332983.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS =
			"com.mivorio.dev316020.app332983.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev316020.app332983.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Each broadcast is sent with CATEGORY_DEFAULT. The error and not-loaded broadcasts also carry
	 * the status name under EXTRA_STATUS.
	 */
	private static final String BROADCAST_ERROR =
			"com.mivorio.dev316020.app332983.Radio54847.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_LOADED =
			"com.mivorio.dev316020.app332983.Radio54847.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_EXPANDED =
			"com.mivorio.dev316020.app332983.Radio54847.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_SAVED =
			"com.mivorio.dev316020.app332983.Radio54847.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_NOT_LOADED =
			"com.mivorio.dev316020.app332983.Radio54847.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * The file holds a single key, STATUS, whose value is the name() of a PlaylistStatus constant
	 * written by setStatus.
	 */
	private static final String PREFS_FILE =
			"com.mivorio.dev316020.app332983.Radio54847.PlaylistManager";
	private static final String PREFS_KEY_STATUS    = "STATUS";

	/**
	 * These fields are volatile because the worker thread assigns them and the main thread reads
	 * them in onStartCommand and onDestroy. Each LOAD or SAVE replaces the serializer, and each
	 * EXPAND that gets past its checks replaces the builder.
	 */
	private volatile PlaylistSerializer playlistSerializer;
	private volatile PlaylistBuilder    playlistBuilder;

	/**
	 * This is an in-memory copy of the persisted status, and setStatus keeps the two in step.
	 * onDestroy reads it to avoid cancelling a save.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Only onStartCommand sets this flag, and nothing shown clears it. Once CANCEL arrives, any
	 * LOAD or EXPAND this instance still handles ends as cancelled.
	 */
	private volatile boolean cancelled;

	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		// The result stays UNKNOWN when the preferences are unavailable or no status has been
		// stored yet.
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_KEY_STATUS)) {
				// valueOf throws IllegalArgumentException for a string that is not a constant
				// name. setStatus only ever stores name(), so the stored value always round-trips.
				ret = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
				final String statusMessage = "got Status from prefs: " + ret;
			}
		}
		return ret;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Each of these predicates does a fresh preferences read through getStatus, so it reflects the
	 * last committed status, even one written by another instance.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_KEY_STATUS, status.name());
				// commit writes synchronously, and the blocking happens on the worker thread for
				// every status change except those made in onStartCommand and onDestroy.
				editor.commit();
			}
		}
	}

	/************************************************************************************************/
	/* LOADING */
	/************************************************************************************************/

	private Playlist loadSavedPlaylist(final String filename, final long maxAge) {
		final String loadMessage = "loadSavedPlaylist: \"" + filename + "\", " + maxAge;
		// The playlist stays null on every path except the fresh one. When the method returns
		// null, the status tells the reason: STALE, NOT_FOUND, ERROR_LOADING, or the caller's
		// LOADING if the read was cancelled.
		Playlist playlist = null;
		final String checkMessage = "Checking for playlist: " + filename;
		// The new serializer goes in the field before read starts, so a CANCEL handled in
		// onStartCommand can mark this exact instance cancelled.
		playlistSerializer = new PlaylistSerializer();
		if (playlistSerializer != null) {
			try {
				// reject the saved playlist if it is older than maxAge (when maxAge is positive)
				long now = System.currentTimeMillis();
				playlistSerializer.read(this, filename);
				// If the serializer was cancelled, the status stays as the caller left it (LOADING);
				// if it failed, the status becomes ERROR_LOADING. Either way null is returned.
				if (!playlistSerializer.isCancelled() && !playlistSerializer.isFailed()) {
					final String serializerIdMessage = "mPlaylistSerializer ID = " + playlistSerializer.id;
					long age = now - playlistSerializer.timestamp;
					// Example with the default maxAge of 86400000: a timestamp 90000000 ms old
					// gives age 90000000, which is above maxAge, so the playlist is STALE. A
					// timestamp in the future gives a negative age and is also rejected. A maxAge
					// of 0 or less skips the check entirely.
					if ((maxAge > 0) && ((age < 0L) || (age > maxAge))) {
						final String staleMessage = "Playlist deemed stale, age: " + age + "ms, rejected: " + filename;
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = playlistSerializer.getPlaylist(this);
						final String playlistIdMessage = "playlist ID = " + playlist.getId();
						final String freshMessage = "Playlist deemed fresh, age: " + age + "ms, loaded: " + filename;
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (playlistSerializer.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				Log.w("PlaylistManager", "File not found, VAVAVOOM: " + filename);
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/************************************************************************************************/
	/* SAVING */
	/************************************************************************************************/

	private void savePlaylist(final Playlist playlist, final String filename)
	{
		final String saveMessage = "savePlaylist(), filename: " + filename;
		final String playlistMessage = "playlist: " + playlist;
		// A null playlist, or a null or empty filename, fails at once with ERROR_SAVING. The error
		// broadcast omits the filename extra when it is null.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		final String savingMessage = "Saving playlist to: \"" + filename + "\"";
		// The serializer is stored in the field so CANCEL can reach it. onDestroy leaves it alone
		// while status is SAVING.
		playlistSerializer = new PlaylistSerializer(playlist);
		final String playlistIdMessage = "playlist ID = " + playlist.getId();
		final String serializerIdMessage = "mPlaylistSerializer ID = " + playlistSerializer.id;
		if (playlistSerializer == null) {
			return;
		}
		try {
			playlistSerializer.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			{
				final String broadcastMessage = "broadcastSaved(), status: " + status;
				// The saved broadcast carries only the filename, not the playlist or its ID.
				final Intent intent = new Intent();
				intent.setAction(BROADCAST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(intent);
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
			// A failed write leaves ERROR_SAVING as the status and reports it through the error
			// broadcast.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/************************************************************************************************/
	/* BROADCASTING */
	/************************************************************************************************/

	private void broadcastError(final String filename, final String playlistId)
	{
		final String broadcastMessage = "broadcastError(), status: " + status;
		// The broadcast carries whatever status is current, so each caller sets the specific error
		// status before calling this method.
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}

	public Radio54847_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Radio54847_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// never interrupt the serializer while saving
		boolean doCancel = (status != PlaylistStatus.SAVING);
		if (doCancel) {
			if ((playlistSerializer != null) &&
					(playlistSerializer.isPending() || playlistSerializer.isRunning()))
			{
				playlistSerializer.state = TaskState.CANCELLED;
			}
		}
		// The builder is cancelled whatever the status, unlike the serializer above.
		if ((playlistBuilder != null) &&
				(playlistBuilder.isPending() || playlistBuilder.isRunning()))
		{
			playlistBuilder.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			final String actionMessage = "onHandleIntent() - action: " + action;
			// super.onStartCommand still queues CANCEL intents after they have been acted on, so
			// they arrive here and are ignored.
			if (ACTION_CANCEL.equals(action)) {
				// NB: handled in onStartCommand()
			}
			else if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, the maximum age is 86400000 ms, which is 24 hours.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					final String handleMessage = "handleLoading: \"" + filename + "\", " + maxAge + ", mCancelled: " + cancelled;
					Playlist playlist = loadSavedPlaylist(filename, maxAge);
					// Cancellation overrides whatever loadSavedPlaylist decided, so a playlist
					// found FRESH is still reported as CANCELLED_LOADING. The builder check can
					// trip because of an earlier EXPAND on this same instance.
					if (cancelled ||
							((playlistSerializer != null) && playlistSerializer.isCancelled()) ||
							((playlistBuilder  != null) && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							final String broadcastMessage = "broadcastLoaded(), status: " + status;
							if (playlist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								broadcastIntent.putExtra(EXTRA_PLAYLIST, playlist);
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcastIntent);
							}
						}
						else {
							// Receivers learn why nothing loaded from EXTRA_STATUS, which holds
							// STALE, NOT_FOUND or ERROR_LOADING, or LOADING after a cancelled
							// read.
							final String broadcastMessage = "broadcastNotLoaded(), status: " + status;
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				final Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					final String playlistId = playlist.getId();
					// All four resource IDs are required. A missing one defaults to 0, which is no
					// valid resource ID, so getStringArray throws Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving. A null filename does not, and it makes
					// savePlaylist report ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					final String handleMessage = "handleExpanding: \"" + filename + "\", mCancelled: " + cancelled;
					// Checking the flag before building avoids reading resources for an expand
					// that is already cancelled.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.getId());
						return;
					}
					else if (playlist == null) {
						// NB: broadcast happens at the end
					}
					else {
						Resources resources = getResources();
						if (resources == null) {
							// NB: broadcast happens at the end
						}
						else {
							// The builder is assigned to the field before building, so CANCEL can
							// call cancel() on it while addTracks or build runs.
							playlistBuilder = new PlaylistBuilder(playlist.getId(), playlist.getActivityClassName());
							if (playlistBuilder == null) {
								// NB: broadcast happens at the end
							}
							else {
								final String[] locations = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypeNames = resources.getStringArray(trackTypesResId);
								// The expanded playlist keeps the original title, description and
								// tracks, then appends tracks made from the four resource arrays.
								expandedPlaylist = playlistBuilder
										.setTitle(playlist.getTitle())
										.setDescription(playlist.getDescription())
										.setTracks(playlist.getTracks())
										.addTracks(locations, titles, descriptions, trackTypeNames).build();
								final String playlistIdMessage = "playlist ID = " + playlist.getId() + ", activityClassName = " + playlist.getActivityClassName();
								final String builderIdMessage = "mPlaylistBuilder ID = " + playlistBuilder.getId();
								final String expandedIdMessage = "expandedPlaylist ID = " + (expandedPlaylist == null ? null : expandedPlaylist.getId()) + ", activityClassName = " + playlist.getActivityClassName();
							}
						}
					}
					// Cancellation is checked first, so a cancelled builder is reported as
					// CANCELLED_EXPANDING even if build returned a playlist.
					if ((playlistBuilder != null) && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						// EXPANDED is broadcast before the optional save. That save then moves the
						// status on to SAVING, then to SAVED or ERROR_SAVING, with its own
						// broadcast.
						setStatus(PlaylistStatus.EXPANDED);
						final String broadcastMessage = "broadcastExpanded(), status: " + status;
						if (expandedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_PLAYLIST, expandedPlaylist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
							sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Marks SAVING before the intent extras are read; savePlaylist replaces this
				// status with ERROR_SAVING if they are missing.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(intent.getParcelableExtra(EXTRA_PLAYLIST), intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so CANCEL takes effect while
		// the worker is still busy with an earlier LOAD or EXPAND.
		if (intent != null) {
			final String action = intent.getAction();
			final String actionMessage = "onStartCommand() - action: " + action;
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// stop the serializer or playlist builder (whichever is running)
				if (playlistSerializer != null) {
					// Here the serializer is cancelled even during SAVING, unlike in onDestroy.
					playlistSerializer.state = TaskState.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				// stopSelf leads to onDestroy, which tries to cancel the serializer and builder
				// again.
				stopSelf();
			}
		}
		// The super call queues every intent, CANCEL included, for onHandleIntent and returns
		// IntentService's start mode.
		return super.onStartCommand(intent, flags, startId);
	}
}
