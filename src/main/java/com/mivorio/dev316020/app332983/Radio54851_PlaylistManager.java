/*
 * Runs playlist jobs on the IntentService worker thread, one intent at a time: LOAD reads a saved
 * playlist from a file and rejects it if too old, EXPAND builds a full playlist from four
 * string-array resources and can then save it, and SAVE writes a playlist to a file. Each job
 * reports its outcome through a broadcast. Every stage change goes through setStatus, which sets
 * the volatile field and also writes the status to private SharedPreferences, so the static
 * helpers can read it from any ContextWrapper. CANCEL is handled in onStartCommand on the calling
 * thread; it flags the serializer or builder that the worker thread holds, and the worker checks
 * those flags after each long step.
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

public class Radio54851_PlaylistManager extends IntentService {


  /**
   * Set to true only by a CANCEL in onStartCommand and never cleared, so any LOAD or EXPAND that
   * this instance handles afterwards reports a cancelled status. It is volatile because one thread
   * writes it and another reads it.
   */
  private volatile boolean    cancelled;
  /**
   * Replaced by each load and each save, so onStartCommand and onDestroy can reach the one in
   * progress and set its state to CANCELLED.
   */
  private volatile PlaylistSerializer   serializer;
  /**
   * Created by each expand and kept afterwards, which means a later LOAD's cancel check also looks
   * at this builder.
   */
  private volatile PlaylistBuilder builder;
  /**
   * Mirrors the last value written by setStatus and is the source of the STATUS extra in the
   * broadcasts.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


  /**
   * The name passed to super names the IntentService worker thread.
   */
  public Radio54851_PlaylistManager() {
    super("Radio54851_PlaylistManager");
  }


  @Override
  public void onCreate() {
    super.onCreate();
  } // onCreate()



  @Override
  protected void onHandleIntent(Intent aIntent) {

    if (aIntent != null) {

      String aAction = aIntent.getAction();

      String dbgMsg = "onHandleIntent() - action: " + aAction;

      // loading a serialized playlist
      if ("com.mivorio.dev316020.app332983.Radio54851.PlaylistManager.action.LOAD".equals(aAction)) {

        setStatus(PlaylistStatus.LOADING);
        String aFilename = aIntent.getStringExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.FILENAME");
        // The default is 86,400,000 ms (24 hours). A value of 0 or below turns off the age check
        // in loadSavedPlaylist.
        long aMaxAge = aIntent.getLongExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24 /* 24 hours */);

        // A null name is left out of the error broadcast, and an empty one is sent as it is.
        if ((aFilename == null) || ("".equals(aFilename))) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(aFilename, null);
        } else {
          dbgMsg = "handleLoading: \"" + aFilename + "\", " + aMaxAge + ", mCancelled: " + cancelled;

          Playlist aPlaylist = loadSavedPlaylist(aFilename, aMaxAge);

          // Cancellation is checked after the read, because a CANCEL can arrive while the read is
          // running. A cancel takes precedence over a loaded playlist.
          if (cancelled || (serializer != null && serializer.isCancelled()) || (builder != null && builder.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(aFilename, null);
          } else if (aPlaylist != null) { // found and loaded a saved & fresh playlist
            dbgMsg = "broadcastLoaded(), status: " + status;

            if (aPlaylist != null) {
              Intent aBroadcastIntent = new Intent();
              aBroadcastIntent.setAction("com.mivorio.dev316020.app332983.Radio54851.PlaylistManager.broadcast.PLAYLIST_LOADED");
              aBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              aBroadcastIntent.putExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.PLAYLIST", aPlaylist);
              aBroadcastIntent.putExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.FILENAME", aFilename);

              sendBroadcast(aBroadcastIntent);
            }
          } else { // didn't find saved playlist, or found one too old
            // If the serializer reports failed without throwing, loadSavedPlaylist sets
            // ERROR_LOADING, so the broadcast carries that.
            dbgMsg = "broadcastNotLoaded(), status: " + status;

            // The STATUS extra here is usually STALE, NOT_FOUND or ERROR_LOADING, as set inside
            // loadSavedPlaylist.
            Intent aBroadcastIntent = new Intent();
            aBroadcastIntent.setAction("com.mivorio.dev316020.app332983.Radio54851.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            aBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            aBroadcastIntent.putExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.STATUS", status.name());
            aBroadcastIntent.putExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.FILENAME", aFilename);

            sendBroadcast(aBroadcastIntent);
          }
        } // file name not empty

      // expanding a playlist
      } else if ("com.mivorio.dev316020.app332983.Radio54851.PlaylistManager.action.EXPAND".equals(aAction)) {

        setStatus(PlaylistStatus.EXPANDING);
        Playlist aPlaylist = aIntent.getParcelableExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.PLAYLIST");

        if (aPlaylist != null) {
        String aPlaylistID = aPlaylist.getId();
        // All four IDs are needed, because each one is passed to getStringArray. With the default
        // 0, no resource is found and Resources.NotFoundException is thrown.
        int aFilesResID = aIntent.getIntExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.FILES_RES_ID", 0);
        int aTitlesResID = aIntent.getIntExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.TITLES_RES_ID", 0);
        int aDescriptionsResID = aIntent.getIntExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int aTrackTypesResID = aIntent.getIntExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        boolean bSaveAfterExpanding = false;
        String aFilename = aIntent.getStringExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.FILENAME");
        // Saving is only considered when a filename is given. A null filename passes this test,
        // and savePlaylist then reports ERROR_SAVING.
        if (!"".equals(aFilename)) bSaveAfterExpanding = aIntent.getBooleanExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

        dbgMsg = "handleExpanding: \"" + aFilename + "\", mCancelled: " + cancelled;

        Playlist aExpandedPlaylist = null;
        // An early cancel returns before any builder is created, and the broadcast carries the
        // incoming playlist's ID.
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, aPlaylist.getId());
          return;
        } else if (aPlaylist != null) {
          Resources aResources = getResources();
          if (aResources != null) {
            // The builder is stored in the field before building, so that a CANCEL arriving during
            // build() can call builder.cancel() on it.
            builder = new PlaylistBuilder(aPlaylist.getId(),
                                          aPlaylist.getActivityClassName());

            if (builder != null) {
              String[] aFiles = aResources.getStringArray(aFilesResID);
              String[] aTitles = aResources.getStringArray(aTitlesResID);
              String[] aDescriptions = aResources.getStringArray(aDescriptionsResID);
              String[] aTrackTypes = aResources.getStringArray(aTrackTypesResID);

              // Title and description come from the incoming playlist, and the tracks come from
              // the four resource arrays.
              aExpandedPlaylist = builder.setTitle(aPlaylist.getTitle())
                                      .setDescription(aPlaylist.getDescription())
                                      .addTracks(aFiles, aTitles, aDescriptions, aTrackTypes)
                                      .build();
              String playlistIdMsg = "playlist ID = " + aPlaylist.getId() + ", activityClassName = " + aPlaylist.getActivityClassName();
              String builderIdMsg = "mPlaylistBuilder ID = " + builder.getId();
              String expandedIdMsg = "expandedPlaylist ID = " + (aExpandedPlaylist == null ? null : aExpandedPlaylist.getId()) + ", activityClassName = " + aPlaylist.getActivityClassName();
            }
          }
        }

        // This is checked after build() because a cancel can arrive mid-build. It wins over any
        // result that was built.
        if (builder != null && builder.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, aPlaylistID);
        } else if (aExpandedPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);

          dbgMsg = "broadcastExpanded(), status: " + status;

          if (aExpandedPlaylist != null) {
            Intent aBroadcastIntent = new Intent();
            aBroadcastIntent.setAction("com.mivorio.dev316020.app332983.Radio54851.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            aBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            aBroadcastIntent.putExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.PLAYLIST", aExpandedPlaylist);
            aBroadcastIntent.putExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.PLAYLIST_ID", aExpandedPlaylist.getId());

            sendBroadcast(aBroadcastIntent);
          }

          // Saving happens after the EXPANDED broadcast is sent, so the persisted status then
          // moves on to SAVED or ERROR_SAVING.
          if (bSaveAfterExpanding) savePlaylist(aExpandedPlaylist, aFilename);

        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, aPlaylistID);
        }
        } else {
          // Without a playlist extra, there is no ID to report.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        } // playlist not null

      // saving a playlist
      } else if ("com.mivorio.dev316020.app332983.Radio54851.PlaylistManager.action.SAVE".equals(aAction)) {

        // savePlaylist sets SAVING again and does its own checks on the playlist and filename.
        setStatus(PlaylistStatus.SAVING);
        Playlist aPlaylist = aIntent.getParcelableExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.PLAYLIST");
        String aFilename = aIntent.getStringExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.FILENAME");
        savePlaylist(aPlaylist, aFilename);

      // cancelling
      } else if ("com.mivorio.dev316020.app332983.Radio54851.PlaylistManager.action.CANCEL".equals(aAction)) {
        // cancelling is handled in onStartCommand()
      }
    } // aIntent != null
  } // onHandleIntent()

  @Override
  public int onStartCommand(Intent aIntent, int aFlags, int aStartId) {

    if (aIntent != null) {

      String aAction = aIntent.getAction();
      String dbgMsg = "onStartCommand() - action: " + aAction;

      // This runs on the thread that started the service, before super queues the intent. That is
      // how a cancel reaches a job that is already running on the worker thread. The queued CANCEL
      // later does nothing in onHandleIntent.
      if ("com.mivorio.dev316020.app332983.Radio54851.PlaylistManager.action.CANCEL".equals(aAction)) {

        cancelled = true;

        if (serializer != null) {
          // The serializer is cancelled by writing its state directly, while the builder has its
          // own cancel() method.
          serializer.state = TaskState.CANCELLED;
        }

        if (builder != null) {
          builder.cancel();
        }

        // Stopping the service leads to onDestroy, which also cancels pending or running work.
        stopSelf();
      }
    }

    // super queues the intent for onHandleIntent and returns the start mode.
    return super.onStartCommand(aIntent, aFlags, aStartId);

  } // onStartCommand()


  // try loading a saved playlist
  //
  private Playlist loadSavedPlaylist(String aFilename, long aMaxAge) {

    // Returns null for every outcome except a fresh playlist. The status that was set tells
    // callers which case occurred.
    Playlist aPlaylist = null;

    String dbgMsg = "loadSavedPlaylist: \"" + aFilename + "\", " + aMaxAge;

    // check to see if there is a saved playlist matching filename
    // if so, and if it isn't too old, then return it
    dbgMsg = "Checking for playlist: " + aFilename;

    serializer = new PlaylistSerializer();

    if (serializer != null) {

      // load playlist
      try {
        // The time is taken before the read, so the read's own duration is not counted in the age.
        long aNowMS = System.currentTimeMillis();
        serializer.read(this, aFilename);
        if (!serializer.isCancelled() && !serializer.isFailed()) {

          dbgMsg = "mPlaylistSerializer ID = " + serializer.id;

          // check that playlist age is OK
          // aMaxAge = 0 implies no max age
          long aAge = aNowMS - serializer.timestamp;
          // For example, with maxAge 86,400,000 and a timestamp 90,000,000 ms old, the age is over
          // the limit, giving STALE. A timestamp in the future gives a negative age and is also
          // rejected.
          if (aMaxAge > 0 && (aAge < 0 || aAge > aMaxAge)) {
            // too old or something bad
            dbgMsg = "Playlist deemed stale, age: " + aAge + "ms, rejected: " + aFilename;

            setStatus(PlaylistStatus.STALE);

          } else {
            // deserialize and get the playlist
            aPlaylist = serializer.getPlaylist(this);

            dbgMsg = "playlist ID = " + aPlaylist.getId();

            dbgMsg = "Playlist deemed fresh, age: " + aAge + "ms, loaded: " + aFilename;

            setStatus(PlaylistStatus.FRESH);
          }
        } else if (serializer.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException aFNFEx) {
        Log.w("PlaylistManager", "File not found, VAVAVOOM: " + aFilename);
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException aIOEx) {
        aIOEx.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return aPlaylist;

  } // loadSavedPlaylist()


  /**
   * Reads the same file and key that setStatus writes, and returns UNKNOWN if nothing was ever
   * stored. valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
   * constant.
   */
  static PlaylistStatus getStatus(ContextWrapper aContextWrapper) {
    PlaylistStatus aStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences aPreferences = aContextWrapper.getSharedPreferences("com.mivorio.dev316020.app332983.Radio54851.PlaylistManager", Context.MODE_PRIVATE);
    if (aPreferences != null && aPreferences.contains("STATUS")) {
      aStatus = PlaylistStatus.valueOf(aPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      String dbgMsg = "got Status from prefs: " + aStatus;
    }
    return aStatus;
  } // getStatus()

  /**
   * Other components can poll the stored status through these static checks without binding to the
   * service.
   */
  static boolean isLoadingOrExpanding(ContextWrapper aContextWrapper) {
    PlaylistStatus aStatus = getStatus( aContextWrapper);
    return aStatus == PlaylistStatus.LOADING || aStatus == PlaylistStatus.EXPANDING;
  } // isLoadingOrExpanding()

  static boolean isExpanding(ContextWrapper aContextWrapper) {
    return getStatus( aContextWrapper) == PlaylistStatus.EXPANDING;
  } // isExpanding()

  static boolean isSavingOrExpanding(ContextWrapper aContextWrapper) {
    PlaylistStatus aStatus = getStatus( aContextWrapper);
    return aStatus == PlaylistStatus.SAVING || aStatus == PlaylistStatus.EXPANDING;
  } // isSavingOrExpanding()

  /**
   * Requires a non-null playlist and a non-empty filename. Otherwise it falls straight through to
   * ERROR_SAVING and an error broadcast.
   */
  private void savePlaylist(Playlist aPlaylist, String aFilename) {
    String dbgMsg = "savePlaylist(), filename: " + aFilename;

    dbgMsg = "playlist: " + aPlaylist;

    if ((aPlaylist != null) &&
        (aFilename != null) &&
        (!("".equals(aFilename)))) {

      setStatus(PlaylistStatus.SAVING);

      dbgMsg = "Saving playlist to: \"" + aFilename + "\"";

      serializer = new PlaylistSerializer(aPlaylist);

      dbgMsg = "playlist ID = " + aPlaylist.getId();

      dbgMsg = "mPlaylistSerializer ID = " + serializer.id;

      if (serializer == null) {
        return;
      }
      try {
        serializer.write(this, aFilename);
        setStatus(PlaylistStatus.SAVED);

        dbgMsg = "broadcastSaved(), status: " + status;

        Intent aBroadcastIntent = new Intent();
        aBroadcastIntent.setAction("com.mivorio.dev316020.app332983.Radio54851.PlaylistManager.broadcast.PLAYLIST_SAVED");
        aBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        aBroadcastIntent.putExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.FILENAME", aFilename);

        sendBroadcast(aBroadcastIntent);
        // Returning here means the error tail below runs only for invalid input or an IOException
        // from write.
        return;
      } catch (IOException aIOEx) {
        aIOEx.printStackTrace();
      }
    }

    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(aFilename, null);
  } // savePlaylist()

  /**
   * Uses the status field as it is when called, so callers set the specific error or cancel status
   * first. A null filename or ID is left out of the extras.
   */
  private void broadcastError(String aFilename, String aPlaylistID) {
    String dbgMsg = "broadcastError(), status: " + status;

    Intent aBroadcastIntent = new Intent();
    aBroadcastIntent.setAction("com.mivorio.dev316020.app332983.Radio54851.PlaylistManager.broadcast.ERROR");
    aBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    aBroadcastIntent.putExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.STATUS", status.name());
    if (aFilename != null) aBroadcastIntent.putExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.FILENAME", aFilename);
    if (aPlaylistID != null) aBroadcastIntent.putExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.PLAYLIST_ID", aPlaylistID);

    sendBroadcast(aBroadcastIntent);
  } // broadcastError()

  private void setStatus(PlaylistStatus aStatus) {
    // The field is set first so that broadcasts sent right after this call carry the new value.
    status = aStatus;
    SharedPreferences aPreferences = getSharedPreferences("com.mivorio.dev316020.app332983.Radio54851.PlaylistManager", Context.MODE_PRIVATE);
    if (aPreferences != null) {
      SharedPreferences.Editor aEditor = aPreferences.edit();
      if (aEditor != null) {
        aEditor.putString("STATUS", aStatus.name());
        // commit() writes synchronously, so a getStatus call from another component sees the new
        // value as soon as this returns.
        aEditor.commit();
      }
    }
  } // setStatus()

  @Override
  public void onDestroy() {

    // The serializer is not cancelled while status is SAVING, so a write in progress is allowed to
    // finish.
    if ((status != PlaylistStatus.SAVING) &&
        (serializer != null) &&
        (serializer.isPending() || serializer.isRunning())) {

      serializer.state = TaskState.CANCELLED; /* cancel loading unless saving */
    }

    if (builder != null &&
        (builder.isRunning() || builder.isPending())) {

      builder.cancel();
    }

    super.onDestroy();

  } // onDestroy()

} // class
