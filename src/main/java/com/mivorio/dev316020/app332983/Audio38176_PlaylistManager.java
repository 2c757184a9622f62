/*
 * Runs playlist load, expand and save requests on an IntentService worker thread. Each outcome is
 * broadcast, and the current PlaylistStatus is stored in SharedPreferences so other components can
 * poll it through the static helpers. onHandleIntent dispatches on the action: LOAD reads a saved
 * file through PlaylistSerializer and keeps it only if fresh enough, EXPAND builds a full playlist
 * from four string-array resources through PlaylistBuilder and can save it afterwards, and SAVE
 * writes a playlist. CANCEL is acted on in onStartCommand on the main thread. It sets a flag and
 * cancels the serializer or builder that the worker stored in shared volatile fields.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio38176_PlaylistManager extends IntentService {

    /**
     * The name passed to IntentService labels its worker thread.
     */
    public Audio38176_PlaylistManager() {
        super("Audio38176_PlaylistManager");
    }

    /**
     * Replaced on each expand and stored before building, so onStartCommand and onDestroy on the
     * main thread can cancel it. It is not cleared after use here.
     */
    private volatile PlaylistBuilder builder;

    /**
     * Replaced on each load or save for the same reason. onStartCommand marks it cancelled
     * directly through its state field.
     */
    private volatile PlaylistSerializer serializer;

    /**
     * Set by CANCEL and not reset in this code, so for the rest of this service instance each load
     * with a filename reports CANCELLED_LOADING and each expand with a playlist stops at its first
     * check.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status. setStatus also persists it, and the broadcasts read it
     * for their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Returns null unless the file was read and its age fits. maxAgeMillis of zero or less means
     * no age limit. A timestamp in the future gives a negative age, which counts as stale. A
     * failed read sets ERROR_LOADING; a cancelled one sets no status, so LOADING remains.
     */
    private Playlist loadSavedPlaylist(String filename, long maxAgeMillis) {
        if (BuildConfig.DEBUG) Log.d("PlaylistManager",
                "loadSavedPlaylist: \"" + filename + "\", " + maxAgeMillis);


        Playlist playlist = null;

        if (BuildConfig.DEBUG) Log.i("PlaylistManager", "Checking for playlist: " + filename);

        // The new serializer is stored in the field before reading, so a CANCEL that arrives
        // mid-read can mark it.
        serializer = new PlaylistSerializer();
        if (serializer != null) {
            try {
                // The time is taken before the read, so time spent reading does not count toward
                // the age.
                final long now = System.currentTimeMillis();
                serializer.read(this, filename);
                if (!serializer.isCancelled() && !serializer.isFailed()) {
                    if (BuildConfig.DEBUG) Log.d("PlaylistManager", "mPlaylistSerializer ID = " + serializer.id);
                    // With the default limit of 86400000 ms, a file stamped one hour ago has age
                    // 3600000 and is fresh. One stamped 25 hours ago has age 90000000 and is
                    // stale.
                    final long age = now - serializer.timestamp;

                    if ((maxAgeMillis <= 0L) || (age >= 0L && age <= maxAgeMillis)) {
                        playlist = serializer.getPlaylist(this);
                        if (BuildConfig.DEBUG) Log.d("PlaylistManager", "playlist ID = " + playlist.getId());

                        if (BuildConfig.DEBUG) Log.i("PlaylistManager", "Playlist deemed fresh, age: " + age + "ms, loaded: " + filename);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        if (BuildConfig.DEBUG) Log.i("PlaylistManager", "Playlist deemed stale, age: " + age + "ms, rejected: " + filename);
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (serializer.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before its superclass IOException, so a missing
                // file gets NOT_FOUND rather than ERROR_LOADING.
                Log.w("PlaylistManager", "File not found, VAVAVOOM: " + filename);
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, so any component can check it without a reference
     * to the service. Returns UNKNOWN when nothing is stored. A stored string that is not a
     * PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // The preferences file name must match the one used in setStatus.
        final SharedPreferences sp = context.getSharedPreferences("com.mivorio.dev316020.app332983.Audio38176.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            if (BuildConfig.DEBUG) Log.v("PlaylistManager", "got Status from prefs: " + status);
        }
        return status;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (BuildConfig.DEBUG) Log.d("PlaylistManager", "savePlaylist(), filename: " + filename);
        if (BuildConfig.DEBUG) Log.v("PlaylistManager", "playlist: " + playlist);
        // A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an
        // error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            if (BuildConfig.DEBUG) Log.i("PlaylistManager", "Saving playlist to: \"" + filename + "\"");

            serializer = new PlaylistSerializer(playlist);
            if (BuildConfig.DEBUG) Log.d("PlaylistManager", "playlist ID = " + playlist.getId());
            if (BuildConfig.DEBUG) Log.d("PlaylistManager", "mPlaylistSerializer ID = " + serializer.id);

            if (serializer == null) return;

            try {
                // On success the status becomes SAVED, PLAYLIST_SAVED is broadcast with the
                // filename, and the return skips the error path below. A write IOException falls
                // through to that path.
                serializer.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                if (BuildConfig.DEBUG) Log.d("PlaylistManager", "broadcastSaved(), status: " + status);
                final Intent intent = new Intent();
                intent.setAction("com.mivorio.dev316020.app332983.Audio38176.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously on the calling thread, so a readStatus right after this call
     * sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;

        // Persist the status so it can be read back through readStatus()
        final SharedPreferences sp = getSharedPreferences("com.mivorio.dev316020.app332983.Audio38176.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString("STATUS", newStatus.name());
                spe.commit();
            }
        }
    }

    /**
     * Receivers tell failure kinds apart by the STATUS extra, which holds the current status, so
     * setStatus has to run before this. The filename and playlist ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        if (BuildConfig.DEBUG) Log.d("PlaylistManager", "broadcastError(), status: " + status);
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev316020.app332983.Audio38176.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) intent.putExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) intent.putExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(intent);
    }


    /**
     * These helpers read the persisted status, not the field, so they reflect the last value
     * stored. EXPANDING counts as busy for both the loading and the saving check.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While saving, the serializer is left running so the write is not cancelled. The builder
        // is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (serializer != null) {
                if (serializer.isPending() || serializer.isRunning()) {
                    serializer.state = TaskState.CANCELLED;
                }
            }
        }
        if (builder != null) {
            if (builder.isPending() || builder.isRunning()) {
                builder.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (BuildConfig.DEBUG) Log.d("PlaylistManager", "onHandleIntent() - action: " + action);
            // LOADING is stored first, so isLoadingOrExpanding reports true for the whole load.
            if ("com.mivorio.dev316020.app332983.Audio38176.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.FILENAME");
                // defaults to one day
                long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && !"".equals(filename)) {
                    if (BuildConfig.DEBUG) Log.v("PlaylistManager", "handleLoading: \"" + filename + "\", " + maxAgeMilliSecs + ", mCancelled: " + cancelled);
                    final Playlist playlist = loadSavedPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation is checked after the load returns and wins over a loaded
                    // playlist. The builder test also sees a builder cancelled during an earlier
                    // expand, since that field stays set.
                    if (cancelled || (serializer != null && serializer.isCancelled()) || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (BuildConfig.DEBUG) Log.d("PlaylistManager", "broadcastLoaded(), status: " + status);
                        // On success the status stays FRESH, as set by loadSavedPlaylist.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev316020.app332983.Audio38176.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.PLAYLIST", playlist);
                        broadcastIntent.putExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    } else {
                        // STATUS here is STALE, NOT_FOUND or ERROR_LOADING.
                        if (BuildConfig.DEBUG) Log.d("PlaylistManager", "broadcastNotLoaded(), status: " + status);
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev316020.app332983.Audio38176.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null or empty filename is an error, and no load is attempted.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev316020.app332983.Audio38176.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = intent.getParcelableExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.PLAYLIST");
                if (playlist != null) {
                    String playlistId = playlist.getId();
                    // Each ID must name a string-array resource. 0 is used when the extra is
                    // missing.
                    int filesResId = intent.getIntExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty check. savePlaylist then ends in
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (BuildConfig.DEBUG) Log.v("PlaylistManager", "handleExpanding: \"" + filename + "\", mCancelled: " + cancelled);
                    Playlist expandedPlaylist = null;
                    do { // dummy loop so we have a "break" construct
                        // Cancelled before any work: the method returns at once, so none of the
                        // result handling below runs.
                        if (cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlist.getId());
                            return; // cancelled
                        }
                        // Each break leaves expandedPlaylist null, which leads to ERROR_EXPANDING
                        // below.
                        if (playlist == null) break; // null playlist - error
                        Resources resources = getResources();
                        if (resources == null) break; // no resources - error
                        // The builder is stored in the field before building, so CANCEL or
                        // onDestroy can cancel it while addTracks and build run.
                        builder = new PlaylistBuilder(playlist.getId(), playlist.getActivityClassName());
                        if (builder == null) break; // no builder - error
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        expandedPlaylist = builder.setTitle(playlist.getTitle())
                                .addTracks(files, titles, descriptions, trackTypes)
                                .build();

                        if (BuildConfig.DEBUG) Log.d("PlaylistManager", "playlist ID = " + playlist.getId() + ", activityClassName = " + playlist.getActivityClassName());
                        if (BuildConfig.DEBUG) Log.d("PlaylistManager", "mPlaylistBuilder ID = " + builder.getId());

                        if (BuildConfig.DEBUG) Log.d("PlaylistManager", "expandedPlaylist ID = " + expandedPlaylist.getId() + ", activityClassName = " + playlist.getActivityClassName());
                    } while (false);
                    // A cancel during the build wins over any result the builder returned.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (BuildConfig.DEBUG) Log.d("PlaylistManager", "broadcastExpanded(), status: " + status);
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev316020.app332983.Audio38176.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.PLAYLIST", expandedPlaylist);
                        broadcastIntent.putExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
                        sendBroadcast(broadcastIntent);
                        // Saving happens only after the EXPANDED broadcast, and it moves the
                        // status on to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Without a playlist extra there is no ID to report, so both extras are left
                    // out of the error broadcast.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev316020.app332983.Audio38176.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again only when its arguments are valid. Otherwise the
                // status goes straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(intent.getParcelableExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.PLAYLIST"), intent.getStringExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev316020.app332983.Audio38176.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (BuildConfig.DEBUG) Log.d("PlaylistManager", "onStartCommand() - action: " + action);
            // CANCEL is handled here because onHandleIntent runs queued intents one at a time. A
            // CANCEL handled there would only run after the current request had finished.
            if ("com.mivorio.dev316020.app332983.Audio38176.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (serializer != null) {
                    serializer.state = TaskState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
        }
        // The superclass still queues the CANCEL intent, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
