/*
 * Runs playlist work on an IntentService worker thread: it loads a saved playlist from a file when
 * it is fresh enough, builds a full playlist from string-array resources (optionally saving it
 * afterwards), and writes a playlist to a file. Each request arrives as an Intent whose action
 * picks the job and whose extras carry its inputs, and each outcome goes out as a broadcast.
 * Progress is kept both in a volatile field and in private SharedPreferences through setStatus, so
 * the static helpers can read it from any ContextWrapper. Cancel requests skip the work queue in
 * onStartCommand and flag the active serializer or builder, which the worker checks after each
 * long step.
 */
package com.mivorio.dev316020.app332983;

import static com.mivorio.dev316020.app332983.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio54853_PlaylistManager extends IntentService {
    private static final String TAG = "PlaylistManager";
    // debug logging switch
    private static final boolean D = false;
    
    /**
     * Preferences file holding the last status; the static status helpers and setStatus must use
     * the same name to share it.
     */
    public static final String PREFS_NAME = "com.mivorio.dev316020.app332983.Radio54853.PlaylistManager";
    private static final String PREF_STATUS = "STATUS"; 
        
    private static final String ACTION_EXPAND = "com.mivorio.dev316020.app332983.Radio54853.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.mivorio.dev316020.app332983.Radio54853.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev316020.app332983.Radio54853.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev316020.app332983.Radio54853.PlaylistManager.action.CANCEL";
    
    private static final String EXTRA_PLAYLIST = "com.mivorio.dev316020.app332983.PlaylistManager.extra.PLAYLIST";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev316020.app332983.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev316020.app332983.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev316020.app332983.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev316020.app332983.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev316020.app332983.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    private static final String EXTRA_FILENAME = "com.mivorio.dev316020.app332983.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev316020.app332983.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev316020.app332983.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev316020.app332983.PlaylistManager.extra.STATUS";
        
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev316020.app332983.Radio54853.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev316020.app332983.Radio54853.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev316020.app332983.Radio54853.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev316020.app332983.Radio54853.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev316020.app332983.Radio54853.PlaylistManager.broadcast.ERROR";
    
    /**
     * Written on the worker thread by setStatus and read on the main thread by onDestroy, hence
     * volatile.
     */
    private volatile PlaylistStatus status = UNKNOWN;
    /**
     * Set on the main thread by a cancel request and read by the worker between steps of a load or
     * expand.
     */
    private volatile boolean cancelled;
    private volatile PlaylistBuilder playlistBuilder;
    private volatile PlaylistSerializer playlistSerializer;

	/**
	 * One day: 1000 * 60 * 60 * 24 = 86,400,000 ms, the age limit used when a load request carries
	 * no limit of its own.
	 */
	public static final long PLAYLIST_MAX_AGE_MILLISECS = 1000l * 60 * 60 * 24;

	public Radio54853_PlaylistManager() {
		super("Radio54853_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	
	static boolean isExpanding(ContextWrapper wrapper) {
    	return getStatus(wrapper) == EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
    	final PlaylistStatus status = getStatus(wrapper);
    	return (status == LOADING || status == EXPANDING);
    }

    /**
     * EXPANDING counts too, because the expand path can go on to call savePlaylist.
     */
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
    	final PlaylistStatus status = getStatus(wrapper);
    	return (status == SAVING || status == EXPANDING);
    }

    /**
     * Falls back to UNKNOWN when the preferences hold no status yet. A stored name that is not a
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
    	PlaylistStatus status = UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, 
					UNKNOWN.name()));
			if(D) Log.i(TAG, "got Status from prefs: " + status);
		}
        return status;
    }

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if(D) Log.i(TAG, "onStartCommand() - action: " + action);
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	if(playlistSerializer != null) {
            		// The serializer is marked cancelled by setting its state directly, while the
            		// builder is told through its cancel method.
            		playlistSerializer.state = TaskState.CANCELLED;
            	}
            	if(playlistBuilder != null) {
            		playlistBuilder.cancel();
            	}
                stopSelf();
            }
            // method actions are handled in onHandleIntent().
		}
		// The superclass still queues the cancel intent, and onHandleIntent lets it fall through
		// without doing anything.
		return super.onStartCommand(intent, flags, startId);
	}

	
    /**
     * @see IntentService#onHandleIntent(Intent intent)
     */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if(D) Log.i(TAG, "onHandleIntent() - action: " + action);
			
			// Load path: a missing or empty filename ends in ERROR_LOADING. Otherwise the result
			// is a cancel error, a loaded broadcast, or a not-loaded broadcast whose status extra
			// tells why (NOT_FOUND, STALE or ERROR_LOADING).
			if (ACTION_LOAD.equals(action)) {
				setStatus(LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					if(D) Log.i(TAG, "handleLoading: \"" + filename + "\", " + maxAgeInMillis + ", mCancelled: " + cancelled);
					final Playlist playlist = loadSavedPlaylist(filename, maxAgeInMillis);
					//check cancelled
					if(cancelled || (playlistSerializer != null && playlistSerializer.isCancelled())|| 
							(playlistBuilder != null && playlistBuilder.isCancelled())) {
						setStatus(CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if(playlist != null) {
							broadcastLoaded(playlist, filename);
						} else {
							broadcastNotLoaded(filename);
						}
					}
				} else {
					setStatus(ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(EXPANDING);
				final Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
				if(playlist != null) {
					String playListId = playlist.getId();
					// Missing resource extras default to 0, which is not a valid resource id, so
					// getStringArray below throws Resources.NotFoundException for it.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename also passes this test; savePlaylist then rejects it and
					// reports ERROR_SAVING after the expand itself has succeeded.
					if(!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					if(D) Log.i(TAG, "handleExpanding: \"" + filename + "\", mCancelled: " + cancelled);
					
					Playlist expandedPlaylist = null;
					if(cancelled) {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, playlist.getId());
						// Returning here skips the result checks below, so this path sends only
						// the cancel error.
						return;
					} else {
						final Resources res = getResources();
						if(res != null) {
							playlistBuilder = new PlaylistBuilder(playlist.getId(), playlist.getActivityClassName());
							if(playlistBuilder != null) {
								final String[] audioFileIds = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypeNames = res.getStringArray(trackTypesResId);
								// The arrays are passed in parallel to addTracks; how their
								// entries are matched into tracks is decided by PlaylistBuilder.
								expandedPlaylist = 
										playlistBuilder
											.setTitle(playlist.getTitle())
											.setDescription(playlist.getDescription())
											.addTracks(audioFileIds, titles, descriptions, trackTypeNames).build();
								if(D) Log.i(TAG, "playlist ID = " +   playlist.getId() + ", activityClassName = " + playlist.getActivityClassName());
				    			if(D) Log.i(TAG, "mPlaylistBuilder ID = " +   playlistBuilder.getId());
				    			if(D) Log.i(TAG, "expandedPlaylist ID = " +   expandedPlaylist.getId() + ", activityClassName = " + 
				    						playlist.getActivityClassName());
							}
						}
					}
					//check cancelled
					if(playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, playListId);
					} else if(expandedPlaylist != null) {
						setStatus(EXPANDED);
						broadcastExpanded(expandedPlaylist);
						// The expanded broadcast goes out before saving, so receivers get the
						// playlist even if the save then fails; the save sends its own saved or
						// error broadcast.
						if(saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(ERROR_EXPANDING);
						broadcastError(null, playListId);
					}
				} else {
					setStatus(ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(SAVING);
				final Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancel actions are handled in onStartCommand().
            }
        }
    }

	
	/**
     * save the playlist data to file and broadcast the result
     */
    @SuppressWarnings({ "deprecation" })
    private void savePlaylist(final Playlist playlist, final String fileName) {
    	if(D) Log.i(TAG, "savePlaylist(), filename: " + fileName);
		if(D) Log.i(TAG, "playlist: " + playlist);
		// A null playlist, a null filename or an empty filename all fall through to ERROR_SAVING
		// with an error broadcast carrying the filename.
		if(playlist != null && fileName != null && !"".equals(fileName)) {
			// Set again here because the expand path reaches this method with the status still at
			// EXPANDED.
			setStatus(SAVING);
			if(D) Log.i(TAG, "Saving playlist to: \"" + fileName + "\"");
			// Kept in the field so a cancel request or onDestroy can reach the serializer while it
			// writes.
			playlistSerializer = new PlaylistSerializer(playlist);

			if(D) Log.i(TAG, "playlist ID = " +   playlist.getId());
			if(D) Log.i(TAG, "mPlaylistSerializer ID = " +   playlistSerializer.id);

	    	if(playlistSerializer == null) {
	    		return;
	    	}
    		try {
				playlistSerializer.write(this, fileName);
				// Only a write that returns without an IOException counts as saved; the return
				// keeps the error steps below from running.
				setStatus(SAVED);
				broadcastSaved(fileName);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(ERROR_SAVING);
		broadcastError(fileName, null);
    }

    
    /**
     * check if a saved playlist exists - if it exists, and is less than maxAgeInMillis old, load it.
     * @param filename: the name of the saved playlist
     * @param maxAgeInMillis: the maximum age of the playlist, in millisecs
     * @return playlist object, null if failed
     */
    @SuppressWarnings("deprecation")
	private Playlist loadSavedPlaylist(final String filename, final long maxAgeInMillis) {
        if(D) Log.i(TAG, "loadSavedPlaylist: \"" + filename + "\", " + maxAgeInMillis);
        if(D) Log.i(TAG, "Checking for playlist: " + filename);
		Playlist playlist = null;
        
        // A new serializer per load, stored in the field so cancellation and onDestroy act on the
        // current read.
        playlistSerializer = new PlaylistSerializer();
		
		//test whether we're more or less up to date and return result
		if (playlistSerializer != null) {
			try {
				// The time is taken before the read, so the age measures against when loading
				// began rather than when it ended.
				final long currentTimeMillis = System.currentTimeMillis();
				playlistSerializer.read(this, filename);
	
				// When the read was cancelled or failed, playlist stays null. A cancelled read
				// leaves the status unchanged; a failed one sets ERROR_LOADING.
				if (!playlistSerializer.isCancelled() && !playlistSerializer.isFailed()) {
					if(D) Log.i(TAG, "mPlaylistSerializer ID = " +   playlistSerializer.id);
					final long playlistAgeInMillisecs = currentTimeMillis - playlistSerializer.timestamp;
					// A limit of zero or less accepts any age. Otherwise the age must lie between
					// 0 and the limit: with the one-day default, a playlist saved 3,600,000 ms
					// earlier is FRESH, while one 90,000,000 ms old, or one with a timestamp in
					// the future (negative age), is STALE and the method returns null.
					if(maxAgeInMillis <= 0 || (playlistAgeInMillisecs >= 0 && playlistAgeInMillisecs <= maxAgeInMillis)) {
						playlist = playlistSerializer.getPlaylist(this);
						if(D) Log.i(TAG, "playlist ID = " +   playlist.getId());
						if(D) Log.i(TAG, "Playlist deemed fresh, age: " + playlistAgeInMillisecs + "ms, loaded: " + filename);
						setStatus(FRESH);
					} else {
						if(D) Log.i(TAG, "Playlist deemed stale, age: " + playlistAgeInMillisecs + "ms, rejected: " + filename);
						setStatus(STALE);
					}
				} else if(playlistSerializer.isFailed()) {
					setStatus(ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				Log.w(TAG, "File not found, VAVAVOOM: " + filename);
				setStatus(NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(ERROR_LOADING);
			}
		}
    	return playlist;
    }

    private void setStatus(final PlaylistStatus status) {
    	// The field is updated first so the broadcasts that follow report this status.
    	this.status  = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null  ) {
				editor.putString(PREF_STATUS, status.name());
				// commit writes synchronously, so a getStatus call made right after this method
				// returns already sees the new value.
				editor.commit();
			}
		}
    }

    private void broadcastNotLoaded(final String filename) {
    	if(D) Log.i(TAG, "broadcastNotLoaded(), status: " + status);
    	final Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra lets receivers tell a missing file, a stale file and a read error
		// apart.
		i.putExtra(EXTRA_STATUS, status.name());
		i.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(i);
	}

	/**
	 * Either argument may be null. A load error passes only the filename and an expand error only
	 * the playlist id, and null values are left out of the intent.
	 */
	private void broadcastError(final String filename, final String playlistId) {
    	if(D) Log.i(TAG, "broadcastError(), status: " + status);
    	final Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());		
		if(filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);		
		}
		if(playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);		
		}
		sendBroadcast(i);
	}

	private void broadcastSaved(final String filename) {
    	if(D) Log.i(TAG, "broadcastSaved(), status: " + status);
    	final Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Unlike the other broadcasts this one carries no status extra, only the filename written.
		i.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(i);
	}

	private void broadcastLoaded(final Playlist playlist, final String filename) {
    	if(D) Log.i(TAG, "broadcastLoaded(), status: " + status);
    	// A null playlist sends nothing; the loading path only calls this with a non-null
    	// playlist.
    	if(playlist != null) {
	    	final Intent i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_LOADED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra(EXTRA_PLAYLIST, playlist);
			i.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(i);
	    }
	}

	private void broadcastExpanded(final Playlist playlist) {
    	if(D) Log.i(TAG, "broadcastExpanded(), status: " + status);
    	if(playlist != null) {
	    	final Intent i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_EXPANDED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra(EXTRA_PLAYLIST, playlist);
			// The id is sent beside the parcelled playlist so receivers can match the result to
			// their request without unparcelling it.
			i.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
			sendBroadcast(i);
	    }
	}
	
	@Override
	public void onDestroy() {
		// A pending or running serializer is marked cancelled unless the status is SAVING, so a
		// write still counted as saving is left alone here.
		if(status != SAVING && playlistSerializer != null && 
				(playlistSerializer.isPending() || playlistSerializer.isRunning())) {
			playlistSerializer.state = TaskState.CANCELLED;
		}
		if(playlistBuilder != null && 
				(playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}
	
}
