/*
 * Runs playlist loading, saving and expansion as queued background requests, and reports each
 * outcome to the rest of the app through broadcasts. onHandleIntent picks the action from each
 * intent on the worker thread. It then calls loadSavedPlaylist or savePlaylist, or builds a full
 * playlist from string-array resources, and finishes with one of the broadcast helpers. Every step
 * records a PlaylistStatus through setStatus, both in a field and in private SharedPreferences, so
 * the static readStatus helpers let other components query progress without binding to the
 * service. Cancel requests are handled in onStartCommand instead of the queue, so they can
 * interrupt the work already running.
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

public class Radio54850_PlaylistManager extends IntentService 
{
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    private static final String TAG = "PlaylistManager";
    /**
     * Shared by setStatus and readStatus, so both the service and outside callers address the same
     * preferences file.
     */
    private static final String PLAYLIST_MANAGER_STATUS_PREFS_FILE = "com.mivorio.dev316020.app332983.Radio54850.PlaylistManager";
    private static final String STATUS_PREFS_KEY = "STATUS";
    static final String ACTION_LOAD = "com.mivorio.dev316020.app332983.Radio54850.PlaylistManager.action.LOAD";
    static final String ACTION_SAVE = "com.mivorio.dev316020.app332983.Radio54850.PlaylistManager.action.SAVE";
    static final String ACTION_EXPAND = "com.mivorio.dev316020.app332983.Radio54850.PlaylistManager.action.EXPAND";
    static final String ACTION_CANCEL = "com.mivorio.dev316020.app332983.Radio54850.PlaylistManager.action.CANCEL";
    static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev316020.app332983.Radio54850.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev316020.app332983.Radio54850.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev316020.app332983.Radio54850.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev316020.app332983.Radio54850.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_ERROR = "com.mivorio.dev316020.app332983.Radio54850.PlaylistManager.broadcast.ERROR";
    static final String EXTRA_PLAYLIST = "com.mivorio.dev316020.app332983.PlaylistManager.extra.PLAYLIST";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev316020.app332983.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILENAME = "com.mivorio.dev316020.app332983.PlaylistManager.extra.FILENAME";
    static final String EXTRA_STATUS = "com.mivorio.dev316020.app332983.PlaylistManager.extra.STATUS";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev316020.app332983.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev316020.app332983.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev316020.app332983.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev316020.app332983.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev316020.app332983.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev316020.app332983.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Added to every broadcast; a receiver's intent filter must list this category for the
     * broadcast to match it.
     */
    static final String CATEGORY = Intent.CATEGORY_DEFAULT;
    /**
     * The fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the service's worker thread.
     */
    private volatile boolean cancelled;
    /**
     * Starts as UNKNOWN; readStatus also returns UNKNOWN when nothing has been stored yet.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistSerializer playlistSerializer;
    private volatile PlaylistBuilder playlistBuilder;

    public Radio54850_PlaylistManager() 
    {
        super("Radio54850_PlaylistManager");
    }

    /**
     * Returns the stored playlist only when it is fresh, otherwise null, and records the reason in
     * the status for broadcastNotLoaded to pass on.
     */
    private Playlist loadSavedPlaylist(String pFilename, long pMaxAgeInMillisecs)
    {
        String loadMessage = "loadSavedPlaylist: \"" + pFilename + "\", " + pMaxAgeInMillisecs;
        Playlist playlist = null;
        long functionStartTime;
        long age;
        String filename;

        filename = pFilename;
        String checkMessage = "Checking for playlist: " + filename;
        // Kept in a field so that onStartCommand and onDestroy can mark this read as cancelled
        // from the main thread.
        playlistSerializer = new PlaylistSerializer();

        try
        {
            if (playlistSerializer != null)
            {
                // Load any existing playlist data from the file
                functionStartTime = System.currentTimeMillis();
                playlistSerializer.read(Radio54850_PlaylistManager.this, filename);
                // If the serializer was cancelled, no status is set and null is returned. The
                // caller's LOADING status is left in place. A failed read sets ERROR_LOADING.
                if (!playlistSerializer.isCancelled())
                {
                    if (!playlistSerializer.isFailed())
                    {
                        // Age is measured from the moment before the read. For example, with the
                        // 86,400,000 ms default and a file written 10 hours earlier, age is
                        // 36,000,000 and the playlist is FRESH. A timestamp later than now gives a
                        // negative age and counts as STALE. A max age of zero or less turns the
                        // age check off.
                        age = functionStartTime - playlistSerializer.timestamp;
                        if (pMaxAgeInMillisecs > 0 && (age < 0 || age > pMaxAgeInMillisecs))
                        {
                            setStatus(PlaylistStatus.STALE);
                        }
                        else
                        {
                            playlist = playlistSerializer.getPlaylist(Radio54850_PlaylistManager.this);
                            setStatus(PlaylistStatus.FRESH);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            }
        }
        catch (FileNotFoundException e)
        {
            Log.w(TAG, "File not found, VAVAVOOM: " + filename);
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reports the outcome itself with either a saved or an error broadcast, so callers must not
     * broadcast again.
     */
    private void savePlaylist(Playlist pPlaylist, String pFilename)
    {
        String saveMessage = "savePlaylist(), filename: " + pFilename;
        boolean saved = false;

        // A null playlist, or a null or empty filename, skips the write and falls through to
        // ERROR_SAVING with an error broadcast.
        if (pPlaylist != null && pFilename != null && !"".equals(pFilename))
        {
            setStatus(PlaylistStatus.SAVING);

            playlistSerializer = new PlaylistSerializer(pPlaylist);

            try
            {
                if (playlistSerializer != null)
                {
                    // Save our current playlist to a file            
                    playlistSerializer.write(this, pFilename);
                    setStatus(PlaylistStatus.SAVED);
                    saved = true;
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        if (saved)
        {
            broadcastSaved(pFilename);
        }
        else
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(pFilename, null);
        }
    }

    /**
     * Each status change is written through, so any readStatus caller sees the latest value.
     */
    private void setStatus(PlaylistStatus pStatus)
    {
        status = pStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(PLAYLIST_MANAGER_STATUS_PREFS_FILE, Context.MODE_PRIVATE);

        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString(STATUS_PREFS_KEY, pStatus.name());
                // commit writes synchronously, rather than apply, so the stored status is already
                // current when the broadcast that follows is received.
                editor.commit();
            }
        }
    }

    private void broadcastSaved(String pFilename)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(CATEGORY);
        intent.putExtra(EXTRA_FILENAME, pFilename);
        sendBroadcast(intent);
    }

    /**
     * Sends nothing for a null playlist. The load path only calls it with a non-null one and uses
     * broadcastNotLoaded otherwise.
     */
    private void broadcastLoaded(Playlist pPlaylist, String pFilename)
    {
        if (pPlaylist != null)
        {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_LOADED);
            intent.addCategory(CATEGORY);
            intent.putExtra(EXTRA_PLAYLIST, pPlaylist);
            intent.putExtra(EXTRA_FILENAME, pFilename);
            sendBroadcast(intent);
        }
    }

    private void broadcastNotLoaded(String pFilename)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(CATEGORY);
        // Receivers can use the status to tell STALE from NOT_FOUND or ERROR_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, pFilename);
        sendBroadcast(intent);
    }

    private void broadcastExpanded(Playlist pPlaylist)
    {
        if (pPlaylist != null)
        {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(CATEGORY);
            intent.putExtra(EXTRA_PLAYLIST, pPlaylist);
            intent.putExtra(EXTRA_PLAYLIST_ID, pPlaylist.getId());
            sendBroadcast(intent);
        }
    }

    /**
     * Carries the current status, so setStatus must be called before this method for receivers to
     * see why the request failed. Filename and playlist id are added only when not null.
     */
    private void broadcastError(String pFilename, String pPlaylistId)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(CATEGORY);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (pFilename != null)
        {
            intent.putExtra(EXTRA_FILENAME, pFilename);
        }
        if (pPlaylistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, pPlaylistId);
        }
        sendBroadcast(intent);
    }

    /**
     * Reads the persisted status rather than the field, so it works from any component and
     * reflects whichever service instance last wrote it.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the key is absent. The stored string must be a PlaylistStatus name, as
     * setStatus writes it, or valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = context.getSharedPreferences(PLAYLIST_MANAGER_STATUS_PREFS_FILE,
                Context.MODE_PRIVATE);

        if (sharedPreferences != null)
        {
            if (sharedPreferences.contains(STATUS_PREFS_KEY))
            {
                status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_PREFS_KEY,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // A serializer that is saving is left alone, so a write in progress can finish. Only a
        // load-time read is flagged as cancelled.
        if (status != PlaylistStatus.SAVING)
        {
            if (playlistSerializer != null && (playlistSerializer.isRunning() || playlistSerializer.isPending()))
            {
                playlistSerializer.state = TaskState.CANCELLED;
            }
        }

        if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending()))
        {
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String debugText = "onHandleIntent()";
        Playlist playlist = null;
        String filename = null;
        boolean saveAfterExpanding = false;
        boolean failed = false;

        if (intent != null)
        {
            // IntentService delivers one intent at a time, so these branches never overlap within
            // one service instance.
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // Set before validating the filename, so outside callers see LOADING for the whole
                // request, even one that fails at once.
                setStatus(PlaylistStatus.LOADING);

                String loadFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to DEFAULT_MAX_AGE_MILLISECS (24 h) when the extra is absent.
                long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                String loadingText = "handleLoading: \"" + loadFilename + "\", "
                        + maxAgeInMillisecs + ", mCancelled: " + cancelled;

                // A missing or empty filename skips loading and is reported as ERROR_LOADING
                // below.
                if (loadFilename == null || "".equals(loadFilename))
                {
                    failed = true;
                }
                else
                {
                    playlist = loadSavedPlaylist(loadFilename, maxAgeInMillisecs);
                    // Cancellation is checked after the load returns. A cancel that arrives during
                    // the read turns the result into CANCELLED_LOADING, and any playlist that was
                    // read is not broadcast.
                    if (!cancelled
                            && (playlistSerializer == null || !playlistSerializer.isCancelled())
                            && (playlistBuilder == null || !playlistBuilder.isCancelled()))
                    {
                        if (playlist != null)
                        {
                            broadcastLoaded(playlist, loadFilename);
                        }
                        else
                        {
                            // A null playlist here means STALE, NOT_FOUND or ERROR_LOADING, and
                            // that status travels in the broadcast.
                            broadcastNotLoaded(loadFilename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(loadFilename, null);
                    }
                }

                if (failed)
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(loadFilename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // The incoming playlist carries only its header fields. The tracks come from four
                // string-array resources whose ids arrive as extras.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist skeletalPlaylist = intent.getParcelableExtra(EXTRA_PLAYLIST);
                if (skeletalPlaylist != null)
                {
                    String playlistId = skeletalPlaylist.getId();
                    // Each resource id defaults to 0 when its extra is absent, and
                    // Resources.getStringArray throws NotFoundException for an id that does not
                    // exist. The caller must therefore send all four ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename also passes this test, so the save flag is read and
                    // savePlaylist then rejects the null name with ERROR_SAVING.
                    if (!"".equals(filename))
                    {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    debugText = "handleExpanding: \"" + filename + "\", mCancelled: " + cancelled;
                    Playlist expandedPlaylist = null;
                    // Checks a cancel that arrived before building started and returns early, so
                    // no builder is created.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, skeletalPlaylist.getId());
                        return;
                    }
                    else if (skeletalPlaylist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // Stored in the field before building, so a cancel from onStartCommand
                            // can reach it while build runs.
                            playlistBuilder = new PlaylistBuilder(skeletalPlaylist.getId(), skeletalPlaylist.getActivityClassName());
                            if (playlistBuilder != null)
                            {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expandedPlaylist = playlistBuilder.setTitle(skeletalPlaylist.getTitle())
                                        .setDescription(skeletalPlaylist.getDescription())
                                        .setCurrentIndex(skeletalPlaylist.getCurrentIndex())
                                        .setPlaybackOrder(skeletalPlaylist.getPlaybackOrder())
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // A cancelled build takes priority over any result it returned, so a partly
                    // built playlist is never broadcast.
                    if (playlistBuilder != null && playlistBuilder.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        broadcastExpanded(expandedPlaylist);

                        // Saving happens only after the expanded broadcast, so receivers get the
                        // playlist even if the later save fails and sends its own error.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Set here and again inside savePlaylist. The request-level status covers the
                // moments before savePlaylist validates its arguments.
                setStatus(PlaylistStatus.SAVING);

                playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // Handled here on the main thread because queued intents wait behind the current
            // onHandleIntent. The flag and the serializer and builder cancellations reach the work
            // that is already running.
            if (ACTION_CANCEL.equals(action))
            {
                // Set the cancelled flag, interrupt any loading or building in progress and stop the service
                cancelled = true;
                if (playlistSerializer != null)
                {
                    playlistSerializer.state = TaskState.CANCELLED;
                }
                if (playlistBuilder != null)
                {
                    playlistBuilder.cancel();
                }
                stopSelf();
            }
        }

        // The cancel intent is still passed on and queued, which is why the matching branch in
        // onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
