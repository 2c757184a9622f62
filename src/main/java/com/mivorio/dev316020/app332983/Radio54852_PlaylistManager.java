/*
 * Runs as an IntentService: each LOAD, EXPAND or SAVE intent is handled one at a time on a worker
 * thread and reported back as a broadcast intent. Loading reads a saved playlist through a
 * PlaylistSerializer and accepts it only if it is recent enough. Expanding passes the playlist and
 * four string-array resources to a PlaylistBuilder, and saving writes through a new
 * PlaylistSerializer. Each step records a PlaylistStatus in both the volatile mStatus and private
 * shared preferences, so the static status helpers can be queried from other components. Cancel
 * requests are handled on the main thread in onStartCommand, which reaches the running job through
 * the shared flag and the serializer and builder fields.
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
 * Background service that loads, expands and saves a Playlist.
 * <p/>
 * ACTION_LOAD loads a previously saved Playlist from the file named by EXTRA_FILENAME. It is
 * accepted only if it is not older than EXTRA_MAX_AGE_MILLISECS (default one day). The result is
 * broadcast with BROADCAST_PLAYLIST_LOADED, carrying the Playlist in EXTRA_PLAYLIST, or with
 * BROADCAST_PLAYLIST_NOT_LOADED.
 *
 * ACTION_EXPAND expands the Parcelable Playlist in EXTRA_PLAYLIST with the string array resources
 * given by the resource id extras and broadcasts it with BROADCAST_PLAYLIST_EXPANDED. If
 * EXTRA_SAVE_AFTER_EXPANDING is set, the expanded Playlist is then saved to EXTRA_FILENAME.
 *
 * ACTION_SAVE saves the Playlist in EXTRA_PLAYLIST to the file named by EXTRA_FILENAME and
 * broadcasts BROADCAST_PLAYLIST_SAVED.
 *
 * ACTION_CANCEL cancels the loading, expanding or saving in progress and stops the service.
 *
 * Failures are broadcast with BROADCAST_ERROR. The current status is kept in shared preferences.
 */
public class Radio54852_PlaylistManager extends IntentService {

    /**
     * Name of the private SharedPreferences file whose "STATUS" key holds the name of the last
     * PlaylistStatus; setStatus writes it and getStatus reads it.
     */
    private static final String PREFS_NAME = "com.mivorio.dev316020.app332983.Radio54852.PlaylistManager";

    /**
     * LOAD, EXPAND and SAVE are handled in onHandleIntent, while CANCEL takes effect in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev316020.app332983.Radio54852.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev316020.app332983.Radio54852.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev316020.app332983.Radio54852.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev316020.app332983.Radio54852.PlaylistManager.action.CANCEL";

    /**
     * Request extras; the four resource-id extras default to 0 when absent, and the max-age extra
     * defaults to DEFAULT_MAX_AGE_MILLISECS.
     */
    private static final String EXTRA_PLAYLIST = "com.mivorio.dev316020.app332983.PlaylistManager.extra.PLAYLIST";
    private static final String EXTRA_FILENAME = "com.mivorio.dev316020.app332983.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev316020.app332983.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev316020.app332983.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * EXTRA_STATUS carries mStatus.name() in not-loaded and error broadcasts; EXTRA_PLAYLIST_ID
     * carries the playlist id in expanded and error broadcasts.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev316020.app332983.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev316020.app332983.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev316020.app332983.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev316020.app332983.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev316020.app332983.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev316020.app332983.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Each result broadcast is sent with CATEGORY_DEFAULT, and receivers match on these actions.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev316020.app332983.Radio54852.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev316020.app332983.Radio54852.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev316020.app332983.Radio54852.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev316020.app332983.Radio54852.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev316020.app332983.Radio54852.PlaylistManager.broadcast.ERROR";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, used when a load intent has no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60 * 60 * 1000;

    /**
     * Set to true by a cancel on the main thread and read on the worker thread. It is volatile so
     * the worker sees the write. It is checked after a load and before an expansion.
     */
    private volatile boolean mCancelled;
    /**
     * Mirror of the last status written; broadcasts copy its name into EXTRA_STATUS, and onDestroy
     * reads it to leave a running save alone.
     */
    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;

    /**
     * Hold the serializer and builder of the latest job. They are replaced whenever a load, save
     * or expansion starts, so cancel and onDestroy can reach the task in progress. Both are null
     * until the first such job.
     */
    private volatile PlaylistSerializer mPlaylistSerializer;
    private volatile PlaylistBuilder mPlaylistBuilder;

    public Radio54852_PlaylistManager() {
        // The name passed to IntentService names its worker thread.
        super("Radio54852_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            String action_info = "onHandleIntent() - action: ";
            action_info = action_info + action;
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A max age of zero or less disables the freshness check in loadSavedPlaylist.
                long maxAgeMilliSecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    String loading_info = "handleLoading: ";
                    loading_info = loading_info + '\"';
                    loading_info = loading_info + filename;
                    loading_info = loading_info + '\"';
                    loading_info = loading_info + ", ";
                    loading_info = loading_info + maxAgeMilliSecs;
                    loading_info = loading_info + ", mCancelled: ";
                    loading_info = loading_info + mCancelled;
                    Playlist loadedPlaylist = loadSavedPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation is checked after the read returns, so a load cancelled mid-read
                    // is reported as CANCELLED_LOADING through an error broadcast, even when a
                    // playlist was read. Any of the three cancel signals is enough.
                    if (mCancelled
                            || (mPlaylistSerializer != null && mPlaylistSerializer.isCancelled())
                            || (mPlaylistBuilder != null && mPlaylistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null result covers a missing, stale, failed or unreadable file. The
                        // not-loaded broadcast carries the status loadSavedPlaylist set, such as
                        // NOT_FOUND or STALE, so receivers can tell these cases apart.
                        if (loadedPlaylist != null) {
                            broadcastLoaded(loadedPlaylist, filename);
                        } else {
                            broadcastNotLoaded(filename);
                        }
                    }
                } else {
                    // A null or empty filename never reaches the serializer; a null filename is
                    // simply left out of the error broadcast.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
                if (playlist != null) {
                    // The id is captured before expansion so that error broadcasts can still name
                    // the playlist when expandPlaylist returns null.
                    final String playlistId = playlist.getId();
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename with the flag set still
                    // gives true, because "".equals(null) is false, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean savePlaylistAfterExpanding =
                            !"".equals(filename) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    String handleExpanding_info = "handleExpanding: ";
                    handleExpanding_info = handleExpanding_info + '\"';
                    handleExpanding_info = handleExpanding_info + filename;
                    handleExpanding_info = handleExpanding_info + '\"';
                    handleExpanding_info = handleExpanding_info + ", mCancelled: ";
                    handleExpanding_info = handleExpanding_info + mCancelled;
                    Playlist expandedPlaylist;
                    // A cancel that arrived before this job began stops it before any resource is
                    // read. The return skips the remaining steps.
                    if (mCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                        expandedPlaylist = null;
                        return;
                    } else {
                        expandedPlaylist = expandPlaylist(playlist, getResources(),
                                filesResId, titlesResId, descriptionsResId, trackTypesResId);
                    }
                    // A cancel that reached the builder during the build discards its result and
                    // reports CANCELLED_EXPANDING with the captured id.
                    if (mPlaylistBuilder != null && mPlaylistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            broadcastExpanded(expandedPlaylist);
                            // The expanded broadcast goes out before the write, so receivers get
                            // the playlist without waiting for disk. savePlaylist then sends its
                            // own saved or error broadcast and moves the status on from EXPANDED.
                            if (savePlaylistAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // Without a parcelable playlist there is neither an id nor a filename to
                    // report, so both are left out of the error broadcast.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // savePlaylist checks the playlist and filename and sets the status and broadcast
                // for every outcome.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for each startService call, before the intent is queued for the
        // worker. This lets a cancel reach a load, save or expansion that is still running in
        // onHandleIntent.
        if (intent != null) {
            final String action = intent.getAction();
            String action_info = "onStartCommand() - action: ";
            action_info = action_info + action;
            if (ACTION_CANCEL.equals(action)) {
                mCancelled = true;
                if (mPlaylistSerializer != null) {
                    // The serializer is cancelled by setting its state field directly, and the
                    // builder through cancel(); each job polls these through isCancelled().
                    mPlaylistSerializer.state = TaskState.CANCELLED;
                }
                if (mPlaylistBuilder != null) {
                    mPlaylistBuilder.cancel();
                }
                // stopSelf() asks for the service to stop; onDestroy then cancels whatever task is
                // still pending or running.
                stopSelf();
            }
        }
        // super still queues the intent, including CANCEL, which onHandleIntent then passes over.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish.
        if (mStatus != PlaylistStatus.SAVING) {
            // Unless a save is in progress, a pending or running serializer is cancelled. The
            // builder is cancelled whatever the status.
            if (mPlaylistSerializer != null &&
                    (mPlaylistSerializer.isPending() || mPlaylistSerializer.isRunning())) {
                mPlaylistSerializer.state = TaskState.CANCELLED;
            }
        }
        if (mPlaylistBuilder != null &&
                (mPlaylistBuilder.isPending() || mPlaylistBuilder.isRunning())) {
            mPlaylistBuilder.cancel();
        }
        super.onDestroy();
    }

    /**
     * Reads the status persisted by setStatus, so any component with a context can check it
     * without binding. It returns UNKNOWN when no status has ever been stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS"))) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            String status_info = "got Status from prefs: ";
            status_info = status_info + status;
        }
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // Because the stored status persists after a job ends, this is true only while the last
        // recorded step is exactly LOADING or EXPANDING; a finished job leaves values such as
        // FRESH or EXPANDED.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // True only when the stored status is exactly SAVING or EXPANDING. An expansion followed
        // by a save passes through both values.
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or failed. A failed
     * header read sets ERROR_LOADING, as an unreadable file does; a cancelled one leaves LOADING.
     */
    private Playlist loadSavedPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist loadedPlaylist = null;
        String loading_info = "loadSavedPlaylist: ";
        loading_info = loading_info + '\"';
        loading_info = loading_info + filename;
        loading_info = loading_info + '\"';
        loading_info = loading_info + ", ";
        loading_info = loading_info + maxAgeMilliSecs;
        String check_info = "Checking for playlist: ";
        check_info = check_info + filename;
        // The new serializer replaces any earlier one in the shared field, so a cancel or
        // onDestroy acts on this read.
        mPlaylistSerializer = new PlaylistSerializer();
        if (mPlaylistSerializer != null) {
            try {
                // The time is taken before the read, so the time spent reading does not add to the
                // computed age.
                final long timeNow = System.currentTimeMillis();
                mPlaylistSerializer.read(this, filename);
                // A cancelled read sets no status here; onHandleIntent sees the cancel and records
                // CANCELLED_LOADING.
                if (!mPlaylistSerializer.isCancelled()) {
                    if (!mPlaylistSerializer.isFailed()) {
                        String playlistSavedSerializerId_info = "mPlaylistSerializer ID = ";
                        playlistSavedSerializerId_info =
                                playlistSavedSerializerId_info + mPlaylistSerializer.id;
                        final long timePlaylistSaved = mPlaylistSerializer.timestamp;
                        // Age is the current time minus the saved timestamp. With a save at 1,000
                        // ms and a current time of 86,401,000 ms, the age of 86,400,000 equals the
                        // default maximum and is accepted; one millisecond more makes the playlist
                        // STALE. A negative age, from a timestamp later than now, is rejected
                        // unless the max age is 0 or less.
                        long age = timeNow;
                        age -= timePlaylistSaved;
                        // A max age of zero or less accepts any saved playlist.
                        if ((maxAgeMilliSecs <= 0) ||
                                ((age >= 0) && (age <= maxAgeMilliSecs))) {
                            loadedPlaylist = mPlaylistSerializer.getPlaylist(this);
                            String playlistId_info = "playlist ID = ";
                            playlistId_info = playlistId_info + loadedPlaylist.getId();
                            String loadedAge_info = "Playlist deemed fresh, age: ";
                            loadedAge_info = loadedAge_info + age;
                            loadedAge_info = loadedAge_info + "ms, loaded: ";
                            loadedAge_info = loadedAge_info + filename;
                            setStatus(PlaylistStatus.FRESH);
                        } else {
                            String staleAge_info = "Playlist deemed stale, age: ";
                            staleAge_info = staleAge_info + age;
                            staleAge_info = staleAge_info + "ms, rejected: ";
                            staleAge_info = staleAge_info + filename;
                            setStatus(PlaylistStatus.STALE);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException e) {
                String error_info = "File not found, VAVAVOOM: ";
                error_info = error_info + filename;
                Log.w("PlaylistManager", error_info);
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    private Playlist expandPlaylist(Playlist playlist, Resources res,
                                   final int filesResId, final int titlesResId,
                                   final int descriptionsResId,
                                   final int trackTypesResId) {
        Playlist expandedPlaylist = null;
        // A null playlist or null resources gives null, which onHandleIntent reports as
        // ERROR_EXPANDING.
        if (playlist != null && res != null) {
            // The builder takes the input's id and activity class name, so the result keeps the
            // same identity. It is stored in the field before building so that a cancel can reach
            // it mid-build.
            mPlaylistBuilder =
                    new PlaylistBuilder(playlist.getId(), playlist.getActivityClassName());
            if (mPlaylistBuilder != null) {
                String[] files = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] trackTypes = res.getStringArray(trackTypesResId);
                // The builder receives the original title, description and tracks, then the four
                // resource arrays; build() produces the playlist that is broadcast.
                expandedPlaylist =
                        mPlaylistBuilder
                                .setTitle(playlist.getTitle())
                                .setDescription(playlist.getDescription())
                                .setTracks(playlist.getTracks())
                                .addTracks(files, titles, descriptions, trackTypes)
                                .build();
                String playlistId_info = "playlist ID = ";
                playlistId_info = playlistId_info + playlist.getId();
                playlistId_info = playlistId_info + ", activityClassName = ";
                playlistId_info = playlistId_info + playlist.getActivityClassName();
                String builderId_info = "mPlaylistBuilder ID = ";
                builderId_info = builderId_info + mPlaylistBuilder.getId();
                String expandedId_info = "expandedPlaylist ID = ";
                expandedId_info = expandedId_info + (expandedPlaylist == null ? null : expandedPlaylist.getId());
                expandedId_info = expandedId_info + ", activityClassName = ";
                expandedId_info = expandedId_info + playlist.getActivityClassName();
            }
        }
        return expandedPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean savedOkay = false;
        String save_info = "savePlaylist(), filename: ";
        save_info = save_info + filename;
        String playlistToSave_info = "playlist: ";
        playlistToSave_info = playlistToSave_info + playlist;
        // A null playlist or a null or empty filename skips the write and reports ERROR_SAVING,
        // without the status ever passing through SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING is set here as well, because the expand path calls this method directly. This
            // status also makes onDestroy leave the write running.
            setStatus(PlaylistStatus.SAVING);
            save_info = "Saving playlist to: ";
            save_info = save_info + '\"';
            save_info = save_info + filename;
            save_info = save_info + '\"';
            // The serializer built from the playlist replaces the one left by any earlier load, so
            // the shared field always refers to the latest task.
            mPlaylistSerializer = new PlaylistSerializer(playlist);
            String playlistId_info = "playlist ID = ";
            playlistId_info = playlistId_info + playlist.getId();
            String serializerId_info = "mPlaylistSerializer ID = ";
            serializerId_info = serializerId_info + mPlaylistSerializer.id;

            if (mPlaylistSerializer == null) {
                return;
            }
            try {
                mPlaylistSerializer.write(this, filename);
                // Success is recorded only when write returns normally; any IOException leaves
                // savedOkay false and leads to ERROR_SAVING.
                savedOkay = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (savedOkay) {
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } else {
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        // mStatus is updated first so that broadcasts sent afterwards carry the new value.
        mStatus = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit() writes synchronously on the worker thread, so a getStatus call from
                // another component right after sees the new status.
                editor.commit();
            }
        }
    }

    private void broadcastLoaded(Playlist playlist, String filename) {
        String loaded_info = "broadcastLoaded(), status: ";
        loaded_info = loaded_info + mStatus;
        Intent intent;
        // Nothing is sent for a null playlist; onHandleIntent only calls this with a non-null one.
        if (playlist != null) {
            intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(Radio54852_PlaylistManager.EXTRA_PLAYLIST, playlist);
            intent.putExtra(Radio54852_PlaylistManager.EXTRA_FILENAME, filename);
            sendBroadcast(intent);
        }
    }

    private void broadcastNotLoaded(String filename) {
        String notLoaded_info = "broadcastNotLoaded(), status: ";
        notLoaded_info = notLoaded_info + mStatus;
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers why nothing was loaded.
        intent.putExtra(EXTRA_STATUS, mStatus.name());
        intent.putExtra(Radio54852_PlaylistManager.EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }

    private void broadcastExpanded(Playlist playlist) {
        String expanded_info = "broadcastExpanded(), status: ";
        expanded_info = expanded_info + mStatus;
        Intent intent;
        if (playlist != null) {
            intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(Radio54852_PlaylistManager.EXTRA_PLAYLIST, playlist);
            // The id is sent separately from the parcelable playlist, matching the extra used by
            // error broadcasts.
            intent.putExtra(Radio54852_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.getId());
            sendBroadcast(intent);
        }
    }

    private void broadcastSaved(String filename) {
        String saved_info = "broadcastSaved(), status: ";
        saved_info = saved_info + mStatus;

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The saved broadcast carries only the filename, not the playlist.
        intent.putExtra(Radio54852_PlaylistManager.EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        String error_info = "broadcastError(), status: ";
        error_info = error_info + mStatus;
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, mStatus.name());
        // Null values are left out, so receivers see missing extras rather than null strings; for
        // example, expansion errors send only the status and the playlist id.
        if (filename != null) {
            intent.putExtra(Radio54852_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Radio54852_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }
}
