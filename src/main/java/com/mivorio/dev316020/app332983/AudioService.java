/*
 * Playback runs as a chain of calls on the main thread. play picks an index, and playCurrent
 * releases the old player and resets the per-track state. A live stream first starts the station
 * check and a FetchTrackInfoTask with a PlaybackErrorListener. Any other item goes straight to
 * preparePlayer, which opens the source and calls prepareAsync; onPrepared then takes audio focus,
 * starts playback and, for live streams, begins the title lookups. release tears down the player,
 * tasks, pending posts and Wi-Fi lock, and stop, stopWithError and playCurrent each call it first.
 * Every state change is stored, copied to the playlist and broadcast only within this package.
 */
package com.mivorio.dev316020.app332983;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the current item of the playlist a screen handed it, with MediaPlayer: an asset of the
 * playlist's folder, a copy in the audio cache, or a URL. A live stream is first checked on its
 * station's status page; while it plays, its ICY StreamTitle and the status page's title become
 * the now-playing text. Commands arrive as started intents, news leaves as broadcasts; screens
 * bind it (through WeakBinder) to read its state.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {
    /**
     * onStartCommand matches commands by these action strings; the get...Action methods return the
     * same values.
     */
    private static final String ACTION_PLAY = "com.mivorio.dev316020.app332983.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.mivorio.dev316020.app332983.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.mivorio.dev316020.app332983.audio.action.STOP";
    private static final String ACTION_NEXT = "com.mivorio.dev316020.app332983.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.mivorio.dev316020.app332983.audio.action.PREVIOUS";
    /**
     * EXTRA and BROADCAST are prefixes: extra keys and broadcast actions are built by appending a
     * name, as in BROADCAST + "ERROR".
     */
    private static final String EXTRA = "com.mivorio.dev316020.app332983.extra.";
    private static final String BROADCAST = "com.mivorio.dev316020.app332983.broadcast.";
    private static final String CHANNEL_ID = "playback";
    /**
     * Because the id is fixed, each updateNotification call replaces the one foreground
     * notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 1;
    /** How often the station check looks at the device's connection. */
    private static final int STATUS_CHECK_MILLIS = 500;
    /**
     * Volume for both channels while focus is lost with ducking allowed; AUDIOFOCUS_GAIN sets it
     * back to 1.
     */
    private static final float DUCK_VOLUME = 0.1f;

    // Delays of the title lookups on a fast and a slow connection (ms), and the retries of the
    // stream's own title before it is given up.
    static final long METADATA_TIMEOUT_FAST = 15000;
    static final long METADATA_TIMEOUT_SLOW = 30000;
    static final long STREAM_TITLE_TIMEOUT_FAST = 5000;
    static final long STREAM_TITLE_TIMEOUT_SLOW = 15000;
    static final long STREAM_TITLE_RETRY_TIMEOUT_FAST = 30000;
    static final long STREAM_TITLE_RETRY_TIMEOUT_SLOW = 90000;
    static final int MAX_STREAM_TITLE_RETRY_COUNT = 10;
    static final int MAX_STREAM_TITLE_RETRY_COUNT_SLOW_CONNECTION = 5;

    // Read from the cache tasks' worker threads too.
    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    private volatile boolean streaming;
    /**
     * setState is the only writer in this class, and it also updates the playlist and the screens.
     */
    volatile PlaybackState state = PlaybackState.Stopped;

    /**
     * Sent in every STATE_CHANGED broadcast. A PLAYER_TYPE extra on any command replaces it;
     * without that extra the last value is kept.
     */
    private int playerType;
    private RepeatMode repeatMode = RepeatMode.OFF;
    /** Whether regaining audio focus may restart playback that a transient loss paused. */
    private boolean autoResume;
    /**
     * The last text sent by setNowPlaying, never null.
     */
    private String nowPlayingText = "";
    private MediaPlayer player;
    private AudioManager audioManager;
    /**
     * Starts without focus. requestFocus asks the system only when the state is not Focused, and
     * abandonFocus resets it.
     */
    private AudioFocusState focusState = AudioFocusState.NoFocusNoDuck;
    private WifiManager.WifiLock wifiLock;

    /**
     * Rebuilt for each track by playCurrent from the item's URI; getNowPlayingText reads its
     * search key.
     */
    PlayItem playItem;
    PlayItem fallbackItem;
    /**
     * Per-track values that playCurrent resets; checkConnection sets accessFailed when the device
     * has no connection.
     */
    int streamTitleRetries;
    boolean accessFailed;
    Handler handler;
    /**
     * release removes any pending post of it, so a delayed prepare cannot start once the track is
     * gone.
     */
    Runnable prepareRunnable;
    RepeatingTask statusChecker;
    /**
     * Null until the binding connects; playCurrent treats a null service as having no cached copy.
     */
    AudioCacheService cacheService;
    /**
     * onDestroy unbinds only while this is true, then clears it.
     */
    boolean cacheBound;
    private AudioCacheConnection cacheConnection;

    FetchTrackInfoTask statusTask;
    private FetchTrackInfoTask metadataTask;
    StreamMetadataTask streamTitleTask;
    AsyncTask<?, ?, ?> songInfoTask;
    private Runnable metadataRunnable;
    private Runnable streamTitleRunnable;

    @Override
    public void onCreate() {
        super.onCreate();
        // Created on the thread that runs onCreate, which is the main thread, so every posted
        // runnable runs there too.
        handler = new Handler();
        prepareRunnable = new ServiceActionRunnable(this);
        // checkConnection is the tick of this task; release always stops it, so it never outlives
        // a track.
        statusChecker = new RepeatingTask(this::checkConnection);
        statusChecker.delayMillis = STATUS_CHECK_MILLIS;
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The lock is taken only for network streams in preparePlayer and is dropped in release.
        wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "AudioService");
        cacheConnection = new AudioCacheConnection(this);
        // Bound for the whole life of this service; BIND_AUTO_CREATE creates the cache service
        // when needed, and onDestroy unbinds it.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new WeakBinder(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is handled as no command at all.
        String action = intent == null ? null : intent.getAction();
        if (intent != null && intent.hasExtra(EXTRA + "PLAYER_TYPE")) {
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        }
        if (ACTION_PLAY.equals(action)) {
            // -1 when the intent gives no index; play then falls back to the current item or the
            // first one.
            play(intent.getIntExtra(EXTRA + "TRACK_INDEX", -1));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            // stop releases everything first; stopSelf then ends the started state, though the
            // service stays alive while screens are still bound.
            stop();
            stopSelf();
        } else if (ACTION_NEXT.equals(action)) {
            // moveToNext decides with MANUAL; a false result leaves the current track playing.
            if (playlist != null && playlist.moveToNext(AdvanceMode.MANUAL)) {
                playCurrent();
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                // No result is checked here: playCurrent plays whatever index moveToPrevious
                // leaves.
                playlist.moveToPrevious();
                playCurrent();
            }
        }
        // NOT_STICKY: if the process is killed, the service is not recreated until a new command
        // arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stop();
        // After stop, removeCallbacksAndMessages(null) clears every pending title and prepare post
        // in one call.
        handler.removeCallbacksAndMessages(null);
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Keeps the screen's own instance; playback goes on until a command changes it. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The service's own repeat mode overrides whatever the new playlist had.
            playlist.setRepeatMode(repeatMode);
        }
    }

    public void setPlayerType(int playerType) {
        this.playerType = playerType;
    }

    public void setRepeatMode(RepeatMode mode) {
        // Also kept here, so a later setPlaylist applies it to the next playlist.
        repeatMode = mode;
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /** True while a track is loaded: preparing, playing or paused. */
    public boolean hasTrack() {
        return state != PlaybackState.Stopped;
    }

    /** The source is read from the network, not from an asset or the cache. */
    public boolean isStreaming() {
        return streaming;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackOrder getPlaybackOrder() {
        // Falls back to SEQUENTIAL when there is no playlist.
        return playlist == null ? PlaybackOrder.SEQUENTIAL : playlist.getPlaybackOrder();
    }

    /** Milliseconds into the track, -1 when no track is loaded. */
    public int getPosition() {
        // Only Playing and Paused ask the player. While Preparing the result is -1, as it is when
        // Stopped.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)
                ? player.getCurrentPosition() : -1;
    }

    public void setPosition(int millis) {
        // Ignored while Preparing or Stopped. The new position is broadcast at once, without
        // waiting for the seek to finish.
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            player.seekTo(millis);
            sendPosition(millis);
        }
    }

    /** The song the stream names, else the item's title; "" with no track. */
    public String getNowPlayingText() {
        AudioItem item = currentItem;
        if (item == null) {
            return "";
        }
        String song = playItem == null ? null : playItem.getSearchKey();
        return TextUtils.isEmpty(song) ? item.getTitle() : song;
    }

    void setNowPlaying(String text) {
        // Null becomes "", so neither the field nor the broadcast extra is ever null.
        nowPlayingText = text == null ? "" : text;
        send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText));
    }

    private void play(int index) {
        // A local copy of the volatile field, so all the checks below see the same playlist.
        Playlist list = playlist;
        if (list == null || list.size() == 0) {
            return;
        }
        if (!list.isValidIndex(index)) {
            // Example: index -1 with a valid current index 3 plays item 3; if the current index is
            // invalid too, item 0 plays.
            index = list.isValidIndex(list.getCurrentIndex()) ? list.getCurrentIndex() : 0;
        }
        // Asking for the item already loaded does not restart it: Paused resumes, while Playing or
        // Preparing is left alone. isSameItem compares only URI and type.
        if (currentItem != null && AudioItem.isSameItem(list.getItem(index), currentItem) && state != PlaybackState.Stopped) {
            if (state == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        list.setCurrentIndex(index);
        playCurrent();
    }

    /** Starts the playlist's current item from its beginning. */
    private void playCurrent() {
        // Release comes first, so the old player, tasks, posts and Wi-Fi lock are gone before any
        // per-track field changes.
        release();
        AudioItem item = playlist.getCurrentItem();
        currentItem = item;
        // A playlist with no current item ends as Stopped, with currentItem already null.
        if (item == null) {
            setState(PlaybackState.Stopped);
            return;
        }
        PlayItemBuilder builder = new PlayItemBuilder(null);
        builder.url = item.getUri();
        playItem = builder.build();
        fallbackItem = null;
        streamTitleRetries = 0;
        accessFailed = false;
        // Example: a DOWNLOAD item whose cache entry is available plays from disk, so streaming is
        // false. If the cache service is not bound yet, the item is treated as not cached and is
        // streamed.
        streaming = !item.isAsset() && !(cacheService != null && cacheService.getItem(item.getUri()).isAvailable());
        // TRACK_CHANGED goes out before any state change, and the item's title is shown until the
        // stream names a song.
        send(new Intent(BROADCAST + "TRACK_CHANGED"));
        setNowPlaying(getNowPlayingText());
        if (item.getTrackType().isLiveStream()) {
            // The station's status page tells first whether it is on air (PlaybackErrorListener).
            setState(PlaybackState.Preparing);
            statusChecker.start();
            statusTask = new FetchTrackInfoTask(new PlaybackErrorListener(this));
            // THREAD_POOL_EXECUTOR lets this lookup run alongside other AsyncTasks instead of
            // waiting behind them on the default serial executor.
            statusTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item.getUri());
        } else {
            preparePlayer();
        }
    }

    /** The station check's tick: a device without a connection cannot open the stream. */
    private void checkConnection() {
        NetworkInfo info = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no network. Either that or a network
        // that is not connected sets the flag; only playCurrent clears it.
        if (info == null || !info.isConnected()) {
            accessFailed = true;
        }
    }

    /** Opens the current item in a new MediaPlayer and prepares it; onPrepared starts it. */
    void preparePlayer() {
        AudioItem item = currentItem;
        // Nothing is opened when playCurrent found no item.
        if (item == null) {
            return;
        }
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Keeps the CPU awake during playback with the screen off; this requires the WAKE_LOCK
        // permission.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Asset URIs are relative: folder "jazz" with uri "a.mp3" opens "jazz/a.mp3".
                // openFd works only for files stored uncompressed in the package.
                AssetFileDescriptor file = getAssets().openFd(playlist.getFolder() + "/" + item.getUri());
                player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                file.close();
            } else if (!streaming) {
                // Neither an asset nor streaming means playCurrent found an available cached copy,
                // so the path comes from the cache service.
                player.setDataSource(cacheService.getPath(item.getUri()));
            } else {
                player.setDataSource(item.getUri());
                // Only network streams take the Wi-Fi lock; release drops it.
                wifiLock.acquire();
            }
        } catch (IOException | RuntimeException e) {
            // Any failure to open the source, including a missing asset, ends as Stopped with the
            // access error broadcast.
            stopWithError(getString(R.string.error_accessing_audio_file));
            return;
        }
        setState(PlaybackState.Preparing);
        // Asynchronous, so a slow stream does not block the main thread; onPrepared or onError
        // follows.
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Ignores a callback from a player that is no longer the current one.
        if (mp != player) {
            return;
        }
        // Another app holds the audio (a call): nothing plays.
        if (!requestFocus()) {
            stop();
            return;
        }
        player.start();
        setState(PlaybackState.Playing);
        // Position 0 tells the screens that the track starts from the beginning.
        sendPosition(0);
        setNowPlaying(getNowPlayingText());
        updateNotification();
        if (currentItem.getTrackType().isLiveStream()) {
            // Only live streams start the two title lookups: the status page at once, and the
            // stream's own title with no delay.
            lookupMetadata(playItem.getUrl());
            scheduleStreamTitleCheck(playItem.getUrl(), 0);
        }
    }

    /** At the end of a track: the next one by repeat mode and order, or stop after the last. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.moveToNext(AdvanceMode.AUTOMATIC)) {
            playCurrent();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        stopWithError(getString(R.string.error_accessing_audio_file));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void pause() {
        // Only acts from Playing; while Preparing or Stopped the player may be null or not
        // started.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
            updateNotification();
        }
    }

    private void resume() {
        // Without audio focus the track stays paused.
        if (requestFocus()) {
            player.start();
            setState(PlaybackState.Playing);
            updateNotification();
        }
    }

    private void stop() {
        release();
        abandonFocus();
        setState(PlaybackState.Stopped);
        // true also removes the notification.
        stopForeground(true);
    }

    /** Ends playback and tells the screens why. */
    void stopWithError(String message) {
        release();
        abandonFocus();
        setState(PlaybackState.Stopped);
        send(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
        stopForeground(true);
    }

    /** Ends the player, the station check and the title lookups. */
    private void release() {
        statusChecker.stop();
        handler.removeCallbacks(prepareRunnable);
        if (statusTask != null) {
            statusTask.cancel(true);
            statusTask = null;
        }
        cancelMetadataCheck();
        cancelStreamTitleCheck();
        if (streamTitleTask != null) {
            streamTitleTask.clearListener();
            streamTitleTask.cancel(true);
            streamTitleTask = null;
        }
        if (songInfoTask != null) {
            songInfoTask.cancel(true);
            songInfoTask = null;
        }
        if (player != null) {
            player.release();
            player = null;
        }
        // Checked first, because releasing a lock that is not held throws.
        if (wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.setPlayerState(newState);
        }
        // The state is sent as its enum name, together with the current player type.
        send(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType));
    }

    private void sendPosition(int millis) {
        send(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", millis));
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sent only to this package, so other apps do not receive the playback broadcasts.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private boolean requestFocus() {
        // When already Focused, the system call is skipped. A refused request leaves focusState
        // unchanged and the result is false.
        if (focusState != AudioFocusState.Focused && audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            focusState = AudioFocusState.Focused;
        }
        return focusState == AudioFocusState.Focused;
    }

    private void abandonFocus() {
        if (focusState == AudioFocusState.Focused) {
            audioManager.abandonAudioFocus(this);
        }
        // Reset even when focus was not held, for example after a duck, so the next requestFocus
        // asks again.
        focusState = AudioFocusState.NoFocusNoDuck;
    }

    @Override
    public void onAudioFocusChange(int change) {
        switch (change) {
        case AudioManager.AUDIOFOCUS_GAIN:
            focusState = AudioFocusState.Focused;
            if (player != null) {
                player.setVolume(1f, 1f);
            }
            if (autoResume && state == PlaybackState.Paused) {
                // Cleared before resume, so this resume happens only once per transient loss.
                autoResume = false;
                resume();
            }
            break;
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            focusState = AudioFocusState.NoFocusCanDuck;
            if (player != null) {
                // While ducking, playback continues at DUCK_VOLUME on both channels.
                player.setVolume(DUCK_VOLUME, DUCK_VOLUME);
            }
            break;
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            focusState = AudioFocusState.NoFocusNoDuck;
            if (state == PlaybackState.Playing) {
                pause();
                // Set only when this loss paused a playing track, so a track that was already
                // paused does not restart when focus returns.
                autoResume = true;
            }
            break;
        case AudioManager.AUDIOFOCUS_LOSS:
            focusState = AudioFocusState.NoFocusNoDuck;
            // A permanent loss pauses without setting autoResume, so regaining focus does not
            // restart playback.
            pause();
            break;
        default:
            break;
        }
    }

    /** Shows the now-playing text in the foreground notification while a track is loaded. */
    void updateNotification() {
        AudioItem item = currentItem;
        // No notification while Stopped; startForeground is reached only with a loaded track and a
        // playlist.
        if (state == PlaybackState.Stopped || item == null || playlist == null) {
            return;
        }
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel that already exists has no effect, so doing it on every update is
            // allowed.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.playback_channel), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        // Opens the playlist's screen by class name; SINGLE_TOP reuses that screen when it is
        // already on top.
        Intent open = new Intent().setClassName(this, playlist.getActivityClassName())
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        builder.setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(item.getTitle())
                .setContentText(getNowPlayingText())
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT
                        | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0)));
        // The same id each time, so the shown notification is updated in place and the service
        // stays in the foreground.
        startForeground(NOTIFICATION_ID, builder.build());
    }

    /** Reads the station's status page once; MetadataListener takes its title. */
    void lookupMetadata(String url) {
        // Runs on the thread pool; cancelMetadataCheck cancels the task stored here.
        metadataTask = new FetchTrackInfoTask(new MetadataListener(this));
        metadataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    void scheduleMetadataCheck(String url, long delayMillis) {
        // Keeps at most one check pending: the earlier post and task are cancelled before the new
        // post.
        cancelMetadataCheck();
        metadataRunnable = new ServiceStringRunnable(this, url);
        handler.postDelayed(metadataRunnable, delayMillis);
    }

    /** Drops the pending status-page lookup and forgets the finished one. */
    void cancelMetadataCheck() {
        if (metadataRunnable != null) {
            handler.removeCallbacks(metadataRunnable);
            metadataRunnable = null;
        }
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
    }

    /** After the delay, reads the stream's own title; StreamTitleListener takes it. */
    void scheduleStreamTitleCheck(final String url, long delayMillis) {
        cancelStreamTitleCheck();
        streamTitleRunnable = () -> {
            // Cleared when it runs, so cancelStreamTitleCheck then has nothing left to remove;
            // release cancels the started task.
            streamTitleRunnable = null;
            streamTitleTask = new StreamMetadataTask(new StreamTitleListener(this),
                    NetworkUtils.isFastConnection(this) ? STREAM_TITLE_TIMEOUT_FAST : STREAM_TITLE_TIMEOUT_SLOW);
            // A raw AsyncTask: the parameters must arrive as a String[].
            streamTitleTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { url });
        };
        handler.postDelayed(streamTitleRunnable, delayMillis);
    }

    /**
     * Removes only the pending post; a task that has already started is cancelled by release.
     */
    void cancelStreamTitleCheck() {
        if (streamTitleRunnable != null) {
            handler.removeCallbacks(streamTitleRunnable);
            streamTitleRunnable = null;
        }
    }
}
