/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a saved playlist through
 * PlaylistSerializer and rejects it when it is too old. EXPAND fills a skeletal Playlist with
 * tracks from four string-array resources through PlaylistBuilder and can then save it, and SAVE
 * writes a Playlist to a named file. Each outcome goes out as a broadcast in the default category
 * carrying the filename, playlist or playlist ID, and failure broadcasts also carry the status
 * name. Each status change is kept in a volatile field and in private SharedPreferences, so other
 * components can poll it through the static helpers. CANCEL is acted on in onStartCommand on the
 * main thread; the worker checks the cancel flags after each step.
 */
package com.mivorio.dev316020.app332983;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio54849_PlaylistManager extends IntentService {

    // Actions this IntentService can perform
    private static final String ACTION_SAVE = "com.mivorio.dev316020.app332983.Radio54849.PlaylistManager.action.SAVE";
    private static final String ACTION_LOAD = "com.mivorio.dev316020.app332983.Radio54849.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev316020.app332983.Radio54849.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev316020.app332983.Radio54849.PlaylistManager.action.CANCEL";

    /**
     * Sent with both EXTRA_PLAYLIST and EXTRA_PLAYLIST_ID once a skeletal playlist has been filled
     * with tracks.
     */
    private static final String BROADCAST_EXPANDED = "com.mivorio.dev316020.app332983.Radio54849.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_LOADED = "com.mivorio.dev316020.app332983.Radio54849.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a named file yields no playlist; EXTRA_STATUS tells why, such as NOT_FOUND, STALE
     * or ERROR_LOADING.
     */
    private static final String BROADCAST_NOT_LOADED = "com.mivorio.dev316020.app332983.Radio54849.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_SAVED = "com.mivorio.dev316020.app332983.Radio54849.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Carries EXTRA_STATUS plus the filename or playlist ID when known; used for failed and
     * cancelled loads, expansions and saves.
     */
    private static final String BROADCAST_ERROR = "com.mivorio.dev316020.app332983.Radio54849.PlaylistManager.broadcast.ERROR";

    /**
     * Name of the private preferences file holding the status, read by getStatus through any
     * caller's context.
     */
    private static final String PLAYLIST_SHARED_PREF_NAME = "com.mivorio.dev316020.app332983.Radio54849.PlaylistManager";


    /**
     * Key inside that file; its value is a PlaylistStatus constant name.
     */
    private static final String STATUS_SHARED_PREF_NAME = "STATUS";

    // XXX: filename is sent and returned in extras
    private static final String EXTRA_FILENAME = "com.mivorio.dev316020.app332983.PlaylistManager.extra.FILENAME";
    /**
     * Milliseconds; zero or a negative value turns the staleness check in loadPlaylist off.
     */
    private static final String EXTRA_MAX_AGE = "com.mivorio.dev316020.app332983.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev316020.app332983.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_PLAYLIST = "com.mivorio.dev316020.app332983.PlaylistManager.extra.PLAYLIST";

    /**
     * Resource ids of four string arrays that are passed together to addTracks.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev316020.app332983.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev316020.app332983.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev316020.app332983.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev316020.app332983.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev316020.app332983.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev316020.app332983.PlaylistManager.extra.PLAYLIST_ID";

    // one day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Set on the main thread by a CANCEL request and read on the worker thread; once true it stays
     * true for this service instance, so later LOAD and EXPAND requests end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status written by setStatus; onDestroy and the broadcasts read
     * it, while other components read the stored copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The builder and serializer of the current task are kept in fields so that onStartCommand and
     * onDestroy on the main thread can cancel them; each new task replaces them.
     */
    private volatile PlaylistBuilder builder;
    private volatile PlaylistSerializer serializer;

    /**
     * Passes the name IntentService gives its worker thread.
     */
    public Radio54849_PlaylistManager() {
        super("Radio54849_PlaylistManager");
    }

    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The serializer is marked cancelled unless a save is under way, so stopping the service
        // does not mark a write as cancelled; the builder is cancelled in any status.
        if (status != PlaylistStatus.SAVING) {
            if (serializer != null) {
                if (serializer.isRunning() || serializer.isPending()) {
                    serializer.state = TaskState.CANCELLED;
                }
            }
        }
        if (builder != null) {
            if (builder.isRunning() || builder.isPending()) {
                builder.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Playlist playlist;
            String action = intent.getAction();
            String actionMessage = "onHandleIntent() - action: " + action;

            // LOAD needs a non-empty filename; a null or empty one ends in ERROR_LOADING without
            // any read.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the extra is absent.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    String msg = "handleLoading: \"" + filename + "\", " + maxAgeMilliSecs + ", mCancelled: " + cancelled;
                    playlist = loadPlaylist(filename, maxAgeMilliSecs);

                    // A cancellation seen after the read takes precedence, so a playlist read just
                    // before it is not broadcast.
                    if (cancelled || (serializer != null && serializer.isCancelled()) || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            broadcastLoaded(playlist, filename);
                        } else {
                            // Covers missing, stale and unreadable files; whatever status
                            // loadPlaylist left goes out with the broadcast.
                            broadcastNotLoaded(filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // The skeletal playlist supplies ID, activity class name, title, playback order
                // and current index; only its tracks come from resources.
                Playlist skeletalPlaylist = intent.getParcelableExtra(EXTRA_PLAYLIST);
                String playlistId = null;
                int filesResId;
                int titlesResId;
                int descriptionsResId;
                int trackTypesResId;
                String filename;
                boolean saveAfterExpanding;

                if (skeletalPlaylist != null) {
                    playlistId = skeletalPlaylist.getId();

                    // A missing id reads as 0, which getStringArray cannot resolve, so callers
                    // must pass all four.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off, but a null one does not. In that case
                    // savePlaylist() rejects the null name and reports ERROR_SAVING.
                    saveAfterExpanding =
                            (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) ? true : false;

                    String handleMessage = "handleExpanding: \"" + filename + "\", mCancelled: " + cancelled;
                    // A pending CANCEL skips building entirely, and the early return means no save
                    // follows.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, skeletalPlaylist.getId());
                        playlist = null;
                        return;
                    } else if (skeletalPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before build() runs so a CANCEL arriving
                            // mid-build can reach it.
                            builder = new PlaylistBuilder(skeletalPlaylist.getId(), skeletalPlaylist.getActivityClassName());

                            if (builder != null) {
                                String[] file_names = resources.getStringArray(filesResId);
                                String[] file_titles = resources.getStringArray(titlesResId);
                                String[] file_descriptions = resources.getStringArray(descriptionsResId);
                                String[] file_track_types = resources.getStringArray(trackTypesResId);
                                playlist = builder.setTitle(skeletalPlaylist.getTitle())
                                        .setPlaybackOrder(skeletalPlaylist.getPlaybackOrder())
                                        .setCurrentIndex(skeletalPlaylist.getCurrentIndex())
                                        .addTracks(
                                                file_names,
                                                file_titles,
                                                file_descriptions,
                                                file_track_types
                                        )
                                        .build();
                                String playlistIdMessage = "playlist ID = " + skeletalPlaylist.getId() + ", activityClassName = " + skeletalPlaylist.getActivityClassName();
                                String builderIdMessage = "mPlaylistBuilder ID = " + builder.getId();
                                String expandedIdMessage = "expandedPlaylist ID = " + (playlist == null ? null : playlist.getId()) + ", activityClassName = " + skeletalPlaylist.getActivityClassName();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                    // Checked after build() because a CANCEL can reach the builder while it runs;
                    // a cancelled build is neither broadcast nor saved.
                    if ((builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            broadcastExpanded(playlist);

                            // The EXPANDED broadcast goes first; the save then moves the status
                            // through SAVING to SAVED or ERROR_SAVING and sends its own broadcast.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Status is SAVING before savePlaylist checks its arguments, so from here
                // onDestroy leaves the serializer alone.
                setStatus(PlaylistStatus.SAVING);

                playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Returns the stored playlist only when the read neither fails nor is cancelled and passes the
     * age test; other paths return null, most leaving the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        String loadMessage = "loadSavedPlaylist: \"" + filename + "\", " + maxAgeMilliSecs;

        Playlist playlist = null;

        String msg = "Checking for playlist: " + filename;

        serializer = new PlaylistSerializer();
        if (serializer != null) {
            try {
                // Taken before the read so the time spent reading is not counted in the age.
                long now = System.currentTimeMillis();
                serializer.read(this, filename);
                if (!serializer.isCancelled() && !serializer.isFailed()) {
                    // XXX: log file's ID for debugging
                    String serializerIdMessage = "mPlaylistSerializer ID = " + serializer.id;

                    // Example: with the default limit of 86,400,000 ms, a file stamped 90,000,000
                    // ms ago has age 90,000,000 and is STALE; one stamped 1,000 ms ahead has age
                    // -1,000 and is STALE too.
                    long ageMilliSecs = now - serializer.timestamp;

                    // stale when older than the maximum age or saved in the future
                    if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
                        String staleMessage = "Playlist deemed stale, age: " + ageMilliSecs + "ms, rejected: " + filename;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = serializer.getPlaylist(this);
                        String playlistIdMessage = "playlist ID = " + playlist.getId();
                        String freshMessage = "Playlist deemed fresh, age: " + ageMilliSecs + "ms, loaded: " + filename;
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (serializer.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                // the playlist has not been saved under this filename yet
                Log.w("PlaylistManager", "File not found, VAVAVOOM: " + filename);
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                // Any other I/O failure; FileNotFoundException is caught first because it is a
                // subclass of IOException.
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes only when the playlist is present and the filename is non-null and non-empty, then
     * stores the status and sends either a SAVED or an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        String saveMessage = "savePlaylist(), filename: " + filename;
        String playlistMessage = "playlist: " + playlist;

        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            String msg = "Saving playlist to: \"" + filename + "\"";

            // Replaces the field so a CANCEL arriving during the write marks this serializer.
            serializer = new PlaylistSerializer(playlist);
            // XXX: log file's ID for debugging
            String playlistIdMessage = "playlist ID = " + playlist.getId();
            String serializerIdMessage = "mPlaylistSerializer ID = " + serializer.id;

            if (serializer != null) {
                try {
                    // Only an IOException counts as failure here; saved then stays false and
                    // ERROR_SAVING follows.
                    serializer.write(this, filename);
                    saved = true;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        if (saved) {
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastSaved(String filename) {
        String msg = "broadcastSaved(), status: " + status;

        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the filename is sent back; the playlist itself is not included.
        broadcast.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(broadcast);
    }

    private void broadcastLoaded(Playlist playlist, String filename) {
        String msg = "broadcastLoaded(), status: " + status;

        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The Playlist travels as a Parcelable extra, the same way EXPAND and SAVE receive it.
            broadcast.putExtra(EXTRA_PLAYLIST, playlist);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(broadcast);
        }
    }

    private void broadcastExpanded(Playlist playlist) {
        String msg = "broadcastExpanded(), status: " + status;

        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_PLAYLIST, playlist);
            // The ID is also sent under the same key that ERROR broadcasts use, so a receiver can
            // match either outcome to one expansion.
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
            sendBroadcast(broadcast);
        }
    }

    private void broadcastNotLoaded(String filename) {
        String msg = "broadcastNotLoaded(), status: " + status;

        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(broadcast);
    }


    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while a task is
     * still running on the worker.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            String msg = "onStartCommand() - action: " + action;

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (serializer != null) {
                    serializer.state = TaskState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // stopSelf() without a start ID stops the service regardless of other start
                // requests, which leads to onDestroy.
                this.stopSelf();
            }
        }
        // Lets IntentService queue every intent for onHandleIntent, CANCEL included, where CANCEL
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * commit() writes synchronously, so the stored status is in place before the broadcast that
     * usually follows; every caller runs on the worker thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences sharedPrefs = getSharedPreferences(PLAYLIST_SHARED_PREF_NAME, MODE_PRIVATE);

        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();

            if (editor != null) {
                editor.putString(STATUS_SHARED_PREF_NAME, status.name());
                editor.commit();
            }
        }
    }

    /**
     * These helpers read the stored status, so any component holding a context can use them
     * without a reference to this service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts as loading here, just as isSavingOrExpanding() counts it as saving.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when the key was never written; setStatus stores status.name(), which
     * valueOf maps back to the same constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(PLAYLIST_SHARED_PREF_NAME, MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains(STATUS_SHARED_PREF_NAME)) {
                status = PlaylistStatus.valueOf(sharedPrefs.getString(STATUS_SHARED_PREF_NAME, PlaylistStatus.UNKNOWN.name()));
                String msg = "got Status from prefs: " + status;
            }
        }
        return status;
    }

    /**
     * Filename and playlist ID are added only when non-null, so receivers must allow for their
     * absence; LOAD and SAVE failures pass a filename, EXPAND failures a playlist ID or nothing.
     */
    private void broadcastError(String filename, String playlistId) {
        String msg = "broadcastError(), status: " + status;

        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcast);
    }
}
