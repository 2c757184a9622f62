/*
 * Drives a list screen for a playlist of radio tracks. It builds or loads the playlist, shows it
 * in a list, and relays play, pause, stop, skip and context-menu commands to a bound AudioService
 * by starting it with action intents. Loading, expanding and saving the playlist run in
 * Radio54847_PlaylistManager, which answers through broadcasts; PlaylistManagerReceiver turns
 * those into a new playlist for both the service and the list. State, position and now-playing
 * text come back as service broadcasts, and AudioServiceReceiver applies them to the title, time
 * text, seek bar and buttons only while isPlayingPlaylist holds. Receivers are registered and the
 * service bound in onStart and undone in onStop, so these updates arrive only between the two
 * calls.
 */
package com.mivorio.dev316020.app332983;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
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
 * List activity for one radio playlist; it is also the click listener for the play, pause and stop
 * buttons wired up in onCreate, and for any other control whose id onClick checks.
 */
public class Radio54847 extends SherlockListActivity implements View.OnClickListener {
    /**
     * Group ids for context-menu items. onCreateContextMenu uses one of these as the group and the
     * list position as the item id, and onContextItemSelected dispatches on the group, so the
     * values must stay distinct.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SEND = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_PLAY_TRACK = 11;
    private static final int CONTEXT_MENU_DOWNLOAD_TRACK = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY_NEXT = 14;
    private static final int CONTEXT_MENU_QUEUE_TRACK = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESET_POSITION = 18;
    private static final int CONTEXT_MENU_DELETE_TRACK_FILE = 19;

    /**
     * Dialog ids passed to showDialog; onCreateDialog builds the matching dialog once, and
     * onPrepareDialog fills or starts it each time it is shown.
     */
    private static final int DIALOG_ERROR = 0;
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Row layout handed to PlaylistAdapter when the adapter is first created in populateList.
     */
    private static final int LAYOUT_ID = R.layout.audio_list_row_radio54847;

    /**
     * Name set on every playlist built here, both the fixed one in onCreate and the empty one sent
     * for expansion in expandPlaylist.
     */
    private static final String PLAYLIST_NAME = "Radio54847/radio_playlist_332983_316020_54847";
    /**
     * File the playlist manager is told to load from, expand into and save to; loadPlaylist,
     * expandPlaylist and savePlaylist all pass this same name.
     */
    private static final String PLAYLIST_FILE = "Radio54847_playlist.json";

    /**
     * Track-info state is written to the saved-instance bundle and read back in onCreate, so the
     * info dialog can be filled again after the activity is recreated.
     */
    boolean showingTrackInfo;
    AudioItem trackInfoItem;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog, captured from its scroll view in onSaveInstanceState and
     * read back in onCreate.
     */
    int trackInfoScrollY;
    /**
     * Background fetch started in onPrepareDialog for the track being inspected; onDestroy cancels
     * it.
     */
    Cancellable trackInfoTask;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Non-null only while registered: onStart creates and registers it when null, and onStop
     * unregisters it and sets it back to null. The other two receiver fields follow the same rule.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Inflated in onCreateDialog; null until the info dialog has been created once, which is why
     * onPrepareDialog and onSaveInstanceState check it.
     */
    private View trackInfoView;
    /**
     * True when the track arrays must be expanded by the playlist manager; then onRestart reloads
     * or re-expands and onStop saves the playlist.
     */
    private boolean playlistExpandable;
    /**
     * Set to true in onRetainNonConfigurationInstance and back to false in onPause.
     */
    private boolean configChanging;
    /**
     * List scroll state carried from onRestoreInstanceState to onResume, which applies it once and
     * clears it.
     */
    private Parcelable listState;
    /**
     * Refresh action item; null before the options menu is created or when onCreateOptionsMenu
     * removed the item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was asked for before refreshMenuItem existed;
     * onCreateOptionsMenu shows it once the item is found.
     */
    private boolean refreshProgressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
     * expandable.
     */
    private boolean refreshNeeded;
    /**
     * Added to list positions to get playlist indices, and subtracted again when selecting a row
     * for a playlist index.
     */
    private int listOffset;
    /**
     * Playlist shown in the list; PlaylistManagerReceiver replaces it when a loaded or expanded
     * playlist arrives.
     */
    Playlist playlist;
    AudioCache audioCache;
    /**
     * Seek bar and time view are looked up lazily on first use; onStop clears seekBar so it is
     * found again after the view is shown anew.
     */
    SeekBar seekBar;
    TextView currentTimeView;
    boolean blinkShowsTime;
    private TextView trackTitleView;
    private ImageView frostingView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved and restored as StatusText.
     */
    String statusText;
    /**
     * Bound audio service; null before the connection is made and after onDestroy, so each use
     * checks it directly or through isPlayingPlaylist.
     */
    AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    boolean cacheServiceBound;
    AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * -1 means the index has not yet been looked up; onCreate fills it in.
     */
    int activityIndex = -1;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private SourceType sourceType = SourceType.STREAM;
    /**
     * One Toast reused by showMessage, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;
    /**
     * bindRequested keeps onStart from binding a second time while a bind is pending; onStop
     * resets both flags after unbinding.
     */
    boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags decide which context-menu items onCreateContextMenu adds and whether
     * onContextItemSelected acts on them; shareVisible decides whether the share action stays in
     * the options menu.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = false;
    boolean cacheBindRequested = false;
    /**
     * Handler on the thread that created the activity, used to post error notices out of
     * onPrepareDialog so they run after it returns.
     */
    private final Handler handler = new Handler();

    /**
     * Connection passed to bindService in onStart and playTrack and to unbindService in onStop.
     */
    private ServiceConnection audioServiceConnection = new Radio54847AudioServiceConnection(this);

    private ServiceConnection unusedConnection = new Radio54847CacheServiceConnection(this);

    /**
     * Repeats TimeBlinker while a track of this playlist is paused; started on Paused and stopped
     * on the other states and in onStop.
     */
    RepeatingTask blinkTask = new RepeatingTask(new TimeBlinker(this));

    /**
     * Posted on the time view one second ahead by refreshNowPlaying while the service is playing.
     */
    Runnable progressUpdater = new Radio54847ProgressUpdater(this);

    /**
     * Applies audio-service broadcasts to the activity's views; it holds the activity explicitly
     * because the class is static.
     */
    public static class AudioServiceReceiver extends BroadcastReceiver {
        final Radio54847 activity;

        public AudioServiceReceiver(Radio54847 activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service is playing this activity's playlist,
            // so another screen's playback never changes these views.
            if (activity.isPlayingPlaylist()) {
                if ("com.mivorio.dev316020.app332983.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev316020.app332983.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev316020.app332983.extra.PLAYER_TYPE", 0);

                    // The STATE extra must hold the exact name of a PlaybackState; valueOf throws
                    // for any other name and for a missing extra.
                    switch (PlaybackState.valueOf(stateName)) {
                    // A new track is starting: show its title, switch to the pause button, stop
                    // any blinking and make sure the time is visible, then reset the seek bar and
                    // time to zero.
                    case Preparing:
                        if (activity.audioService != null)
                            activity.setTrackTitle(activity.audioService.getNowPlayingText());

                        activity.updateButtons(true);

                        if (activity.blinkTask != null) {
                            if (activity.currentTimeView != null) {
                                // Blinking may have left the time hidden, so it is made visible
                                // again after the task stops.
                                activity.blinkTask.stop();
                                activity.currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (activity.seekBar != null)
                            activity.seekBar.setProgress(0);

                        activity.setTimeText("0:00");
                        break;

                    // onStop clears seekBar, so it is looked up again before being reset.
                    case Stopped:
                        if (activity.seekBar == null)
                            activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);

                        if (activity.seekBar != null)
                            activity.seekBar.setProgress(0);

                        activity.setTimeText("0:00");
                        activity.updateButtons(false);

                        if (activity.blinkTask != null) {
                            if (activity.currentTimeView != null) {
                                activity.blinkTask.stop();
                                activity.currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        // The title is cleared only when it is not the "no track" text, which
                        // keeps that placeholder on screen after a stop.
                        if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                            activity.setTrackTitle("");
                        }
                        break;

                    // refreshNowPlaying reads position and buttons from the service itself, so the
                    // broadcast carries nothing else that is needed here.
                    case Playing:
                        activity.refreshNowPlaying();
                        activity.updateButtons(true);

                        if (activity.blinkTask != null) {
                            if (activity.currentTimeView != null) {
                                activity.blinkTask.stop();
                                activity.currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        break;

                    // Pausing shows the play button and starts blinking the time; the other states
                    // stop the blink.
                    case Paused:
                        activity.updateButtons(false);

                        if (activity.blinkTask != null)
                            activity.blinkTask.start();

                        break;
                    }

                    // Each state change redraws the rows, since the row of the current track shows
                    // its state.
                    BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }

                else if ("com.mivorio.dev316020.app332983.broadcast.POSITION_CHANGED".equals(action)) {
                    // The same SEEK_POSITION value drives both the seek bar progress and the
                    // formatted time, so they stay in the same units; with no seek bar only the
                    // time is updated.
                    if (activity.seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev316020.app332983.extra.SEEK_POSITION", 0);

                        activity.seekBar.setProgress(position);
                        activity.setTimeText(TimeFormat.format(position));
                    } else {
                        int position = intent.getIntExtra("com.mivorio.dev316020.app332983.extra.SEEK_POSITION", 0);

                        activity.setTimeText(TimeFormat.format(position));
                    }
                }

                // Show a different title
                else if ("com.mivorio.dev316020.app332983.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title = intent.getStringExtra("com.mivorio.dev316020.app332983.extra.NOW_PLAYING_TEXT");

                    // A missing or empty title falls back to the "no track" text. When the service
                    // is stopped and the screen still shows a real title, the title is cleared
                    // instead of replaced.
                    if (title == null || title.length() == 0) {
                        title = activity.getString(R.string.no_track);
                    } else if (activity.audioService != null && activity.audioService.getState() == PlaybackState.Stopped
                            && activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                        // Once stopped, clear the text of the previous track
                        title = "";
                    }

                    activity.setTrackTitle(title);
                }

                else if ("com.mivorio.dev316020.app332983.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do for a track change
                }

                // Show an error message
                else if ("com.mivorio.dev316020.app332983.broadcast.ERROR".equals(action)) {
                    // A broadcast without a message leaves the title unchanged.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev316020.app332983.extra.ERROR_MESSAGE");

                    if (errorMessage != null)
                        activity.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart so ringtone results reach the activity while it is started; both
     * results are received but leave the screen unchanged.
     */
    public static class SetRingtoneReceiver extends BroadcastReceiver {
        final Radio54847 activity;

        public SetRingtoneReceiver(Radio54847 activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Neither result is acted upon
            if ("com.mivorio.dev316020.app332983.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev316020.app332983.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Turns playlist-manager broadcasts into a new playlist for the activity, its list and the
     * audio service, and controls the refresh spinner.
     */
    public static class PlaylistManagerReceiver extends BroadcastReceiver {
        final Radio54847 activity;

        public PlaylistManagerReceiver(Radio54847 activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean startPlaying = false;
            String action = intent.getAction();

            if ("com.mivorio.dev316020.app332983.Radio54847.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // playlist with the previous one: playback moves over when the service has no
                // playlist or already plays this one.
                startPlaying = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));

                // Repeat is forced off, and the order comes from getPlaybackMode before the swap,
                // so the previous playlist's order carries over to the loaded one.
                RepeatMode repeat = RepeatMode.OFF;
                PlaybackOrder shuffle = activity.getPlaybackMode();

                Playlist playlist = intent.getParcelableExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.PLAYLIST");

                if (playlist != null) {
                    activity.playlist = playlist;

                    activity.playlist.setRepeatMode(repeat);
                    activity.playlist.setPlaybackOrder(shuffle);

                    // The service must get the new playlist before the list is rebuilt, so its
                    // current index and state are copied over first.
                    activity.syncServicePlaylist(activity.playlist);

                    ListView list = activity.getListView();

                    activity.populateList(list);

                    // Saved again only after a load; the expand request already asks the manager
                    // to save after expanding.
                    activity.savePlaylist();

                    if (startPlaying) {
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.setPlayerType(3);
                    }

                    activity.refreshNowPlaying();

                    // A Paused broadcast may have arrived before this playlist matched the
                    // service's, so blinking is started here for a paused track.
                    if (activity.audioService != null && activity.isPlayingPlaylist()) {
                        if (activity.audioService.getState() == PlaybackState.Paused) {
                            if (activity.blinkTask != null)
                                activity.blinkTask.start();
                        }
                    }
                }

            } else if ("com.mivorio.dev316020.app332983.Radio54847.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file could be used, so the playlist is rebuilt from the resource
                // arrays.
                activity.expandPlaylist();

            } else if ("com.mivorio.dev316020.app332983.Radio54847.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                startPlaying = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));

                RepeatMode repeat = RepeatMode.OFF;
                PlaybackOrder shuffle = activity.getPlaybackMode();

                Playlist playlist = intent.getParcelableExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.PLAYLIST");

                if (playlist != null) {
                    activity.playlist = playlist;

                    activity.playlist.setRepeatMode(repeat);
                    activity.playlist.setPlaybackOrder(shuffle);

                    activity.syncServicePlaylist(activity.playlist);

                    ListView list = activity.getListView();

                    activity.populateList(list);

                    if (startPlaying) {
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.setPlayerType(3);
                    }
                }

                // The spinner is hidden even when the broadcast carried no playlist.
                activity.hideRefreshProgress();

            } else if ("com.mivorio.dev316020.app332983.Radio54847.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once saved

            } else if ("com.mivorio.dev316020.app332983.Radio54847.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // The STATUS extra must name a PlaylistStatus, or valueOf throws; only an
                    // expand error hides the spinner, other errors change nothing here.
                    switch (PlaylistStatus.valueOf(status)) {
                    case ERROR_EXPANDING:
                        activity.hideRefreshProgress();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Cache-service receiver whose onReceive does nothing; its activity field is never set in this
     * class.
     */
    public static class AudioCacheServiceReceiver extends BroadcastReceiver {
        Radio54847 activity;

        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache broadcasts need no reaction here
        }
    }

    /**
     * Builds the share text for one item as "title (artist, album, year)", keeping only the parts
     * that are non-empty, then appends the URI for remote items. For example title "Song", artist
     * "A", no album and year "1999" gives "Song (A, 1999)". With no title the label is the URI or
     * empty. The label always goes through listening_to, so even a null item gives that text with
     * an empty label.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String label = "";

        if (audioItem != null) {
            label = audioItem.getTitle();

            if (label != null && label.length() > 0) {
                String artist = audioItem.getArtist();
                String album = audioItem.getAlbum();
                String year = audioItem.getYear();

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    label += " (";

                    if (hasArtist) {
                        label += artist;

                        if (hasAlbum)
                            label += ", " + album;

                        if (hasYear)
                            label += ", " + year;

                    } else if (hasAlbum) {
                        label += album;

                        if (hasYear)
                            label += ", " + year;

                    } else if (hasYear) {
                        label += year;
                    }

                    label += ")";
                }

                if (audioItem.isRemote())
                    label = label + " " + audioItem.getUri();
            } else {
                String uri = audioItem.getUri();

                label = uri != null && uri.length() > 0 ? audioItem.getUri() : "";
            }
        }

        return getString(R.string.listening_to, label);
    }

    /**
     * The managed dialog framework calls this once per id and reuses the dialog; onPrepareDialog
     * then runs before every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
        case DIALOG_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);

            // Kept in a field so onPrepareDialog can fill its text views and onSaveInstanceState
            // can read its scroll position.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new Radio54847TrackInfoOkListener(this)).setOnCancelListener(new Radio54847TrackInfoCancelListener(this)).create();
            break;

        case DIALOG_GET_TRACK_INFO:
            // Indeterminate progress shown while the track info is fetched; the fetch itself
            // starts in onPrepareDialog.
            ProgressDialog pDialog = new ProgressDialog(this);

            dialog = pDialog;

            pDialog.setMessage(getString(R.string.getting_track_info));
            pDialog.setIndeterminate(true);

            pDialog.setOnCancelListener(new Radio54847TrackInfoProgressCancelListener(this));
            break;

        case DIALOG_ERROR:
            dialog = DialogHelper.createDialog(this);
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /**
     * Checks each precondition in turn: external storage mounted, a playlist present, a valid
     * index, an item that is not a live stream, and for ringtones a phone radio. Each failed check
     * shows its own toast. When all pass, SetRingtoneService gets the item, the playlist folder
     * and the sound type, and reports back by broadcast.
     */
    private void setAsSound(int listIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem ai = null;

            if (playlist != null) {
                if (playlist.isValidIndex(listIndex))
                    ai = playlist.getItem(listIndex);

                if (ai != null) {
                    if (ai.getTrackType().isLiveStream()) {
                        String name = getSoundTypeName(type);
                        String message = getString(R.string.unable_to_set_live_stream, name);

                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        boolean deviceHasFeature = true;

                        if (type == RingtoneManager.TYPE_RINGTONE) {
                            TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

                            // Only a device that reports PHONE_TYPE_NONE is refused; a missing
                            // TelephonyManager still counts as able to take a ringtone.
                            if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                                // Deliberately empty to keep error message below in the right place
                            } else {
                                deviceHasFeature = false;
                            }
                        }

                        if (deviceHasFeature) {
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("com.mivorio.dev316020.app332983.SetRingtoneService.AUDIO_ITEM", ai);
                            intent.putExtra("com.mivorio.dev316020.app332983.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            intent.putExtra("com.mivorio.dev316020.app332983.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String name = getSoundTypeName(type);
            String message = getString(R.string.unable_to_set_no_external_storage, name);

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager to load the saved file; deleteIfOlder is sent as the maximum age
     * in milliseconds, and the result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void loadPlaylist(long deleteIfOlder) {
        Intent intent = new Intent("com.mivorio.dev316020.app332983.Radio54847.PlaylistManager.action.LOAD", null, this, Radio54847_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.MAX_AGE_MILLISECS", deleteIfOlder);

        startService(intent);
    }

    /**
     * Shows the playlist field in the list, creating the adapter the first time and otherwise
     * swapping the adapter's playlist. Afterwards it restores the scroll position that
     * savePlaybackState stored. Does nothing for a null list.
     */
    private void populateList(ListView list) {
        if (list == null)
            return;

        if (getListAdapter() == null) {
            // First time data is shown in this activity
            PlaylistAdapter adapter = new PlaylistAdapter(this, playlist, LAYOUT_ID);

            setListAdapter(adapter);
        }

        else {
            PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();

            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // listIndex and listTop are read from this activity's own preferences, where
        // savePlaybackState writes them; both default to 0, the top of the list.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);

        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            int listTop = settings.getInt("listTop", 0);

            getListView().setSelectionFromTop(listIndex, listTop);
        }
    }

    // Hands the playlist to the audio service, keeping its current track when it already plays the same playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers assign the playlist field before calling, so isIdentical below compares the
        // service's playlist with the new one itself. The service gets the new playlist in every
        // case except when it plays a different playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist activePlaylist = audioService.getPlaylist();

            if (activePlaylist != null) {
                if (!activePlaylist.isIdentical(playlist)) {
                    // The service plays another playlist, so leave it alone
                    if (!activePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // The service's index is kept only when its item still matches the service's
                    // current item. Otherwise the current item is looked up in the new playlist,
                    // first as an item and then by URI. For example, with no current index and the
                    // current item at position 6 of the new list, the new playlist's index becomes
                    // 6.
                    int audioIndex = activePlaylist.getCurrentIndex();
                    if (audioIndex == -1 || !AudioItem.isSameItem(activePlaylist.getItem(audioIndex), audioService.getCurrentItem())) {
                        AudioItem ai = audioService.getCurrentItem();

                        if (ai != null) {
                            audioIndex = newPlaylist.indexOf(ai);

                            if (audioIndex == -1)
                                audioIndex = newPlaylist.indexOfUri(ai.getUri());
                        } else {
                            audioIndex = -1;
                        }
                    }

                    // An index of -1 or one outside the new playlist leaves the new playlist's own
                    // index unchanged.
                    if (newPlaylist.isValidIndex(audioIndex))
                        newPlaylist.setCurrentIndex(audioIndex);
                }

                // Player state is copied whenever the service already had a playlist, so the rows
                // show the right playing or paused state.
                newPlaylist.setPlayerState(audioService.getState());
            }

            audioService.setPlaylist(newPlaylist);
            audioService.setPlayerType(3);
        }
    }

    /**
     * True only with a cache service, a non-empty URI and an existing file at the cache path for
     * that URI; false in every other case.
     */
    boolean isTrackCached(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * Applies the order to both the activity's and the service's playlist and stores it as
     * PLAYLIST_MODE. getPlaybackMode reads the order from the playlists, not from this stored
     * value. A null or empty message skips the toast.
     */
    private void setShuffleMode(PlaybackOrder order, String message) {
        if (playlist != null)
            playlist.setPlaybackOrder(order);

        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (audioPlaylist != null)
            audioPlaylist.setPlaybackOrder(order);

        SharedPreferences settings = getSharedPreferences("com.mivorio.dev316020.app332983.AudioActivity", MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showMessage(message);
    }

    /**
     * Applies the mode to the service and the activity's playlist and stores it as REPEAT_MODE,
     * which getRepeatMode reads back to choose the next mode in the cycle.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.setRepeatMode(mode);

        SharedPreferences settings = getSharedPreferences("com.mivorio.dev316020.app332983.AudioActivity", MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showMessage(message);
    }

    /**
     * Empty or null messages are ignored; the shared toast is created lazily with an empty text
     * and then reused.
     */
    private void showMessage(String message) {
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
     * Play and pause are shown one at a time: pause only when playing is true and the service
     * plays this playlist, play in every other case. Buttons are looked up lazily.
     */
    private void updateButtons(boolean playing) {
        boolean checkPlaying = playing && isPlayingPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null) {
            if (checkPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null) {
            if (checkPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Looks the time view up on first use; if the layout has none, the text is dropped.
     */
    void setTimeText(String timeText) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    /**
     * Marks the index as current, hands the playlist to the service and starts it with
     * TRACK_INDEX. It binds if not yet bound, or else refreshes the view now. Uses the list
     * adapter, so it needs populateList to have run first.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        AudioItem item = (AudioItem)getListAdapter().getItem(index);

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.setPlayerType(3);
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev316020.app332983.extra.TRACK_INDEX", index);

            startService(intent);

            // refreshNowPlaying sets the title only when this view is null, so clearing it makes
            // the new track's title appear.
            trackTitleView = null;

            if (serviceBound == false) {
                bindRequested = true;

                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Just update things
                refreshNowPlaying();
            }
        }
    }

    /**
     * Only the ringtone, notification and alarm types have names; any other type throws
     * IllegalArgumentException. setAsSound is only called with these three.
     */
    private String getSoundTypeName(int type) {
        String name;

        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            name = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            name = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            name = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    /**
     * statusText is updated before the view lookup, so the text is still saved when the view is
     * not there.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        ActivityTracker.onBackPressed(this);

        super.onBackPressed();
    }

    /**
     * Play starts the service at the playlist's current index, or 0 without a playlist. Prev and
     * next go to the service while it plays this playlist, and otherwise only move the selection
     * locally and redraw. Shuffle and repeat toggle stored modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.setPlayerType(3);

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev316020.app332983.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev316020.app332983.extra.PLAYER_TYPE", 3);

                    startService(intent);

                    AnalyticsHelper.trackEventWithLabel("Radio", "Play", "Radio54847");
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(intent);
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }

            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                    startService(intent);

                } else if (playlist != null) {
                    playlist.moveToPrevious();

                    // Refresh the list, since the selection changed
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                    startService(intent);

                } else if (playlist != null) {
                    playlist.moveToNext(AdvanceMode.MANUAL);

                    // Refresh the list, since the selection changed
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.indicator_shuffle_box) {
                if (getPlaybackMode() == PlaybackOrder.SEQUENTIAL) {
                    setShuffleMode(PlaybackOrder.SHUFFLE, "Shuffle is on.");
                } else {
                    setShuffleMode(PlaybackOrder.SEQUENTIAL, "Shuffle is off.");
                }
            } else if (id == R.id.indicator_repeat_box) {
                // The current mode comes from the stored REPEAT_MODE, and each click moves one
                // step in the cycle OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                RepeatMode currentRepeat = getRepeatMode();

                switch (currentRepeat) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Maps the menu group to an action and the item id, a list position, to a playlist index. For
     * example position 3 with listOffset 0 gives index 3. Every known group returns true even when
     * its checks stop the action; unknown groups and an id of -1 go to super.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem menuItem) {
        boolean isHandled = false;
        int index = menuItem.getItemId();
        int arrayIndex = -1;

        // The ID returned from the context menu selection is the list position
        if (index != -1) {
            arrayIndex = index + listOffset;
            int menuType = menuItem.getGroupId();

            switch (menuType) {
            case CONTEXT_MENU_RINGTONE:
                if (ringtoneAllowed)
                    setAsSound(arrayIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case CONTEXT_MENU_NOTIFICATION_SOUND:
                if (notificationSoundAllowed)
                    setAsSound(arrayIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case CONTEXT_MENU_ALARM_SOUND:
                if (alarmSoundAllowed)
                    setAsSound(arrayIndex, RingtoneManager.TYPE_ALARM);
                break;

            case CONTEXT_MENU_SEND:
                Intent intent = null;

                if (shareAllowed) {
                    if (playlist != null) {
                        // getItem is used without an isValidIndex check here; a null item gives
                        // the error toast.
                        AudioItem audioItem = playlist.getItem(arrayIndex);

                        if (audioItem != null) {
                            String message = buildNowPlayingText(audioItem);

                            if (message.length() == 0)
                                message = getString(R.string.listening_to, ActivityHelper.getActivityTitle(this, activityIndex));

                            intent = new Intent(android.content.Intent.ACTION_SEND);

                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                        startActivity(intent);
                }
                break;

            // Only remembers the item and shows the progress dialog; onPrepareDialog for that
            // dialog starts the actual fetch.
            case CONTEXT_MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audio = playlist.getItem(arrayIndex);

                    if (audio != null) {
                        audio.getTrackType().isLiveStream();

                        trackInfoItem = audio;

                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;

            case CONTEXT_MENU_PLAY_TRACK:
                if (playlist != null) {
                    AudioItem audio = playlist.getItem(arrayIndex);

                    // Play and download both go through the cache service: directly when it is
                    // bound, otherwise by a DOWNLOAD intent whose AUTOPLAY extra matches the
                    // second flag. Live streams and items that cannot be cached are skipped.
                    if (audio != null && audio.isCacheable()) {
                        if (!audio.getTrackType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audio.getUri(), false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev316020.app332983.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);

                                downloadIntent.putExtra("com.mivorio.dev316020.app332983.extra.FROM_URI", audio.getUri());
                                downloadIntent.putExtra("com.mivorio.dev316020.app332983.extra.AUTOPLAY", true);

                                startService(downloadIntent);
                            }

                            AnalyticsHelper.trackEventWithLabel("Radio", "Play", "Radio54847");
                        }
                    }
                }
                break;

            case CONTEXT_MENU_DOWNLOAD_TRACK:
                if (playlist != null) {
                    AudioItem audio = playlist.getItem(arrayIndex);

                    if (audio != null && audio.isCacheable()) {
                        if (!audio.getTrackType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audio.getUri(), false, false);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev316020.app332983.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);

                                downloadIntent.putExtra("com.mivorio.dev316020.app332983.extra.FROM_URI", audio.getUri());
                                downloadIntent.putExtra("com.mivorio.dev316020.app332983.extra.AUTOPLAY", false);

                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;

            case CONTEXT_MENU_DELETE_TRACK_FILE:
                if (playlist != null) {
                    AudioItem audio = playlist.getItem(arrayIndex);

                    if (audio != null) {
                        if (audioCacheService != null) {
                            // Without a bound cache service the deletion is sent as a DELETE
                            // intent; cancelling a download further down has no such fallback and
                            // needs the service.
                            audioCacheService.deleteCachedFile(audio.getUri());
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev316020.app332983.AudioCache.action.DELETE", null, this, AudioCacheService.class);

                            deleteIntent.putExtra("com.mivorio.dev316020.app332983.extra.FROM_URI", audio.getUri());

                            startService(deleteIntent);
                        }
                    }
                }
                break;

            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audio = playlist.getItem(arrayIndex);

                    if (audio != null)
                        audioCacheService.cancelDownload(audio.getUri());
                }
                break;

            // Both this and the queue item start the chosen track at once through playTrack.
            case CONTEXT_MENU_PLAY_NEXT:
                playTrack(arrayIndex);

                AnalyticsHelper.trackEventWithLabel("Radio", "Play", "Radio54847");
                break;

            case CONTEXT_MENU_QUEUE_TRACK:
                playTrack(arrayIndex);

                AnalyticsHelper.trackEventWithLabel("Radio", "Play", "Radio54847");
                break;

            case CONTEXT_MENU_PAUSE:
                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service is playing; any other row is ignored.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(arrayIndex)) {
                    audioService.setPlayerType(3);
                    audioService.setAutoResume(false);

                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case CONTEXT_MENU_STOP:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(arrayIndex)) {
                    audioService.setPlayerType(3);
                    audioService.setAutoResume(false);

                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case CONTEXT_MENU_RESET_POSITION:
                if (audioService != null && playlist != null) {
                    boolean notify = false;

                    // For the service's current track the player goes back to 0 as well as the
                    // cached progress; for any other track only the cache service's stored
                    // progress is reset, and only when that service is bound.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(arrayIndex)) {
                        audioService.setPlayerType(3);
                        audioService.setAutoResume(false);
                        audioService.setPosition(0);

                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getItemUri(arrayIndex), 0);

                        notify = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(arrayIndex), 0);

                        notify = true;
                    }

                    if (notify) {
                        // Refresh list if visible
                        BaseAdapter adapter = (BaseAdapter)getListAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
            }

            isHandled = true;
        } else {
            isHandled = super.onContextItemSelected(menuItem);
        }

        return isHandled;
    }

    /**
     * Order matters: the layout and control stub come first so the buttons can be found, then the
     * action bar and context menu, then the saved state, and last the playlist setup, which
     * depends on the restored flags.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the inflated controls from taking the stub's id.
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        int buttonId = R.id.play;

        if (playButton == null)
            playButton = (ImageButton)findViewById(buttonId);

        if (playButton != null)
            playButton.setOnClickListener(this);

        buttonId = R.id.pause;

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(buttonId);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        buttonId = R.id.stop;

        if (stopButton == null)
            stopButton = (ImageButton)findViewById(buttonId);

        if (stopButton != null)
            stopButton.setOnClickListener(this);

        AnalyticsHelper.initTracking(this);

        // The activity index is looked up only while it still holds its initial -1.
        if (activityIndex == -1)
            activityIndex = ActivityHelper.getActivityIndex(this);

        // Set up the action bar (assuming there is one)
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            ActivityHelper.configureHomeButton(actionBar, false);
            ActivityHelper.setupNavigationList(actionBar, activityIndex);
        }

        ListView list = getListView();

        registerForContextMenu(list);

        View frostingBackground = findViewById(R.id.background_frosting);

        if (frostingBackground != null)
            frostingBackground.setBackgroundColor(0x7f333333);

        // A saved item means a track-info fetch was under way when the state was saved.
        boolean loadingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (trackInfoItem != null)
                loadingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            // A saved "StatusText" is shown at once, before the service connects and sends fresh
            // text.
            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Set up playlist
        if (!Radio54847_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio54847_track_types, R.array.Radio54847_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;

                loadPlaylist(showingTrackInfo || loadingTrackInfo ? 0 : 24 * 60 * 60 * 1000);
            } else {
                PlaylistBuilder builder = new PlaylistBuilder(this);

                playlist = builder.setName(PLAYLIST_NAME).addTracks(this, R.array.Radio54847_track_files,
                        R.array.Radio54847_track_titles, R.array.Radio54847_track_descriptions, R.array.Radio54847_track_types).setExpandMode(ExpandMode.AUTOMATIC)
                        .setPlaybackOrder(getPlaybackMode()).setRepeatMode(RepeatMode.OFF).setOwner(getClass().getName()).build();

                populateList(list);
            }
        } else {
            // The manager is busy, so its result arrives by broadcast. The flags are only
            // recomputed on a fresh start, and the spinner is shown while an expand is running.
            if (savedInstanceState == null)
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio54847_track_types, R.array.Radio54847_track_files);

            if (Radio54847_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityTracker.onActivityCreated(this);

        AppSetup.initialize(this);
    }

    /**
     * Adds items only for a valid index. Each item carries its group constant and the raw list
     * position, which onContextItemSelected adds listOffset to. Track info is offered only when
     * the item itself is non-null.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;

        int listIndex = info.position + listOffset;

        if (playlist != null && playlist.isValidIndex(listIndex)) {
            AudioItem item = playlist.getItem(listIndex);

            // Set the title with the item's name
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());

                menu.add(CONTEXT_MENU_TRACK_INFO, info.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed)
                menu.add(CONTEXT_MENU_RINGTONE, info.position, 0, R.string.audio_context_menu_ringtone);

            if (notificationSoundAllowed)
                menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, info.position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmSoundAllowed)
                menu.add(CONTEXT_MENU_ALARM_SOUND, info.position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareAllowed)
                menu.add(CONTEXT_MENU_SEND, info.position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The share action gets a provider with its own history file and a share intent built now, or
     * is removed. The refresh item is kept only when refreshNeeded; a spinner asked for before the
     * menu existed is shown at this point.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater menuInflater = getSupportMenuInflater();

        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                ShareActionProvider provider = (ShareActionProvider)shareItem.getActionProvider();

                provider.setShareHistoryFileName("share_history.xml");

                provider.setShareIntent(createShareIntent());
            }
        } else {
            menu.removeItem(R.id.share);
        }

        ActivityHelper.inflateOptionsMenu(menuInflater, menu);

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshProgressPending)
                showRefreshProgress();
        } else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels any info fetch and drops references to the service, the inspected item and the
     * frosting image.
     */
    @Override
    protected void onDestroy() {
        ActivityTracker.onActivityDestroyed(this);

        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;

        // Release object references
        audioService = null;

        if (frostingView != null) {
            frostingView.setImageDrawable(null);
            frostingView.setBackgroundDrawable(null);
            frostingView = null;
        }
    }

    /**
     * Any position that maps to a playlist index of 0 or more starts that track.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        int podcastIndex = position + listOffset;

        if (podcastIndex >= 0) {
            playTrack(podcastIndex);

            AnalyticsHelper.trackEventWithLabel("Radio", "Play", "Radio54847");
        }

        super.onListItemClick(l, v, position, id);
    }

    /**
     * Items handled here return true. Anything else goes on to ActivityHelper.handleOptionsItem
     * and then to super, in that order, stopping at the first that handles it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
        case R.id.goto_current_track:
            if (playlist != null) {
                AudioService as = audioService;
                // isPlayingPlaylist has checked that the service is non-null before it is used
                // here.
                if (isPlayingPlaylist() && as.hasTrack()) {
                    // The service's current index is turned back into a list position by
                    // subtracting listOffset.
                    getListView().setSelection(as.getPlaylist().getCurrentIndex() - listOffset);
                    handled = true;
                    break;
                }
            }

            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

            handled = true;
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);

                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);

                handled = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);

                handled = true;
            }
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(PlaybackOrder.SEQUENTIAL, null);
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(PlaybackOrder.SHUFFLE, null);
            break;

        case R.id.stop:
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

            handled = true;
            break;

        // The list position is saved first, so populateList can restore it when the expanded
        // playlist arrives.
        case R.id.refresh:
            savePlaybackState();
            expandPlaylist();

            AnalyticsHelper.trackEventWithLabel("Radio", "Refresh", "Radio54847");

            AnalyticsHelper.trackEventTracker("Radio", "Refresh", null);

            handled = true;
            break;

        case R.id.share:
            startActivity(createShareIntent());

            handled = true;
            break;
        }

        return handled || ActivityHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and playback state every time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        ActivityTracker.pauseSession();
        ActivityTracker.onActivityPaused(this);

        super.onPause();

        savePlaybackState();

        configChanging = false;
    }

    /**
     * The info dialog shows each section (artist, album, year, shoutcast, description) with its
     * heading and line only when its field is non-empty, and hides it otherwise. The title falls
     * back to a fixed text. The progress dialog instead starts the fetch that suits the track
     * type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        textView.setText(trackInfoTitle);
                    else
                        textView.setText(getString(R.string.track_has_no_title));
                }

                textView = null;

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);

                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);

                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);

                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);

                textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);

                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);

                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);

                textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);

                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);

                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);

                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);

                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);

                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);

                textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);

                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Posted so the scroll position is applied after the dialog has laid
                            // out its text.
                            scrollView.post(new ScrollPositionRestorer(this, scrollView));
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);

                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            AudioItem item = trackInfoItem;

            if (item != null) {
                trackInfoItem = item;

                // Live streams go to FetchTrackInfoTask with the URI, assets to
                // MetadataExtractTask with an opened asset descriptor, and other files to
                // RemoteInfoTask with the URI. Each task is stored in trackInfoTask so onDestroy
                // can cancel it.
                if (item.getTrackType().isLiveStream()) {
                    StreamInfoCallback callback = new StreamInfoCallback(this, item);
                    FetchTrackInfoTask task =
                            new FetchTrackInfoTask(callback);

                    trackInfoTask = task;
                    task.execute(item.getUri());

                } else {
                    FileInfoCallback callback = new FileInfoCallback(this, item);

                    if (item.isAsset()) {
                        MetadataExtractTask task = new MetadataExtractTask(callback);

                        try {
                            String audioFilename = item.getUri();
                            // After a turn the list may still be loading; its assets lie in this screen's folder.
                            String audioFolder = playlist != null ? playlist.getFolder() : "Radio54847";

                            // The asset path is the folder plus the file name. For example folder
                            // "Radio54847" and file "track.mp3" give "Radio54847/track.mp3"; an
                            // empty folder leaves the name as it is.
                            if (audioFolder != null && !("".equals(audioFolder)))
                                audioFilename = audioFolder + "/" + audioFilename;

                            AssetManager am = getAssets();
                            AssetFileDescriptor afd = am.openFd(audioFilename);
                            trackInfoTask = task;
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new TrackInfoErrorNotifier(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(callback);

                        trackInfoTask = task;
                        task.execute(item.getUri());
                    }
                }
            } else {
                // No item was remembered, for example after a restore without one, so a notice is
                // posted instead of starting a fetch.
                if (handler != null)
                    handler.post(new MissingItemNotifier(this));

                AnalyticsHelper.trackEventTracker("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        } else if (id == DIALOG_ERROR) {
            DialogHelper.prepareDialog(dialog);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For an expandable playlist, EXPANDED status triggers a fresh expand and SAVED status a
     * reload of the file with a one-day maximum age; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            ActivityTracker.onActivityRestarted();

            PlaylistStatus status = Radio54847_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Restore list view state
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Applied only once, so later resumes keep the user's scrolling.
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        ActivityTracker.onActivityResumed(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks the coming destroy as part of a configuration change.
        configChanging = true;

        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Every key written here must match the key read in onCreate or onRestoreInstanceState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        listState = getListView().onSaveInstanceState();

        outState.putParcelable("listState", listState);

        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                // The scroll offset is only captured while the info dialog is showing; otherwise
                // the value stored earlier is left in the field.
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

        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        ActivityTracker.onActivityStarted(this);

        ActionBar actionBar = getSupportActionBar();
        ActivityHelper.selectNavigationItem(actionBar, activityIndex);

        // Re-read preferences each time the activity starts
        sourceType = PodcastPreferences.getSourceType(this);

        // Binds with a START action and the player type extra; onStop resets the flags so the next
        // start binds again.
        if (serviceBound == false && bindRequested == false) {
            bindRequested = true;

            Intent intent = new Intent("com.mivorio.dev316020.app332983.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.mivorio.dev316020.app332983.extra.PLAYER_TYPE", 3);

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Only the five audio actions that AudioServiceReceiver checks are subscribed to, and
            // only while the activity is started.
            IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev316020.app332983.broadcast.STATE_CHANGED");

            receiverFilter.addAction("com.mivorio.dev316020.app332983.broadcast.NOW_PLAYING_TEXT_CHANGED");
            receiverFilter.addAction("com.mivorio.dev316020.app332983.broadcast.POSITION_CHANGED");
            receiverFilter.addAction("com.mivorio.dev316020.app332983.broadcast.TRACK_CHANGED");
            receiverFilter.addAction("com.mivorio.dev316020.app332983.broadcast.ERROR");

            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver(this);

            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, receiverFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev316020.app332983.SetRingtoneService.RINGTONE_SET");

            receiverFilter.addAction("com.mivorio.dev316020.app332983.SetRingtoneService.ERROR");

            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver(this);

            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, receiverFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev316020.app332983.Radio54847.PlaylistManager.broadcast.PLAYLIST_LOADED");

            receiverFilter.addAction("com.mivorio.dev316020.app332983.Radio54847.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            receiverFilter.addAction("com.mivorio.dev316020.app332983.Radio54847.PlaylistManager.broadcast.PLAYLIST_SAVED");
            receiverFilter.addAction("com.mivorio.dev316020.app332983.Radio54847.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

            receiverFilter.addAction("com.mivorio.dev316020.app332983.Radio54847.PlaylistManager.broadcast.ERROR");

            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver(this);

            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, receiverFilter);
        }

        // Brings the views up to date at once, as broadcasts sent while stopped were not received.
        refreshNowPlaying();

        AnalyticsHelper.trackScreen(this, "Radio");
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * unbinds, unregisters every receiver, stops blinking and clears cached views so they are
     * looked up again after the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio54847_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The time stops blinking; the service connection starts it again for a paused track.
        blinkTask.stop();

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
     * Sends the manager an empty playlist with the ids of the four resource arrays. The manager
     * fills it, saves it under PLAYLIST_FILE and answers with PLAYLIST_EXPANDED. If the builder
     * returns null, the current playlist is shown again instead.
     */
    final void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev316020.app332983.Radio54847.PlaylistManager.action.EXPAND", null, this, Radio54847_PlaylistManager.class);
        Playlist empty = new PlaylistBuilder(this).setName(PLAYLIST_NAME).setExpandMode(ExpandMode.AUTOMATIC).setPlaybackOrder(getPlaybackMode()).setRepeatMode(RepeatMode.OFF)
                .setOwner(getClass().getName()).build();

        if (empty != null) {
            expandIntent.putExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.PLAYLIST", empty);
            expandIntent.putExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.FILES_RES_ID", R.array.Radio54847_track_files);
            expandIntent.putExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio54847_track_titles);
            expandIntent.putExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio54847_track_descriptions);
            expandIntent.putExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio54847_track_types);

            expandIntent.putExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
            expandIntent.putExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

            startService(expandIntent);

            showRefreshProgress();

        } else {
            // Can't expand, so show the current playlist instead
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();

            populateList(getListView());
        }
    }

    /**
     * Precedence: the activity's playlist, then the service, then SEQUENTIAL as the default.
     */
    final PlaybackOrder getPlaybackMode() {
        PlaybackOrder shuffle = null;

        if (shuffle == null) {
            if (playlist != null)
                shuffle = playlist.getPlaybackOrder();
            else if (audioService != null)
                shuffle = audioService.getPlaybackOrder();
            else
                shuffle = PlaybackOrder.SEQUENTIAL;
        }

        return shuffle;
    }

    /**
     * The repeat mode last chosen, as setRepeatMode stored it under REPEAT_MODE; OFF before any
     * choice.
     */
    final RepeatMode getRepeatMode() {
        // A stored value that is not a RepeatMode name makes valueOf throw.
        return RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev316020.app332983.AudioActivity", MODE_PRIVATE)
                .getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }

    /**
     * Stores the first visible row and its top offset, along with the player state and current
     * index. For example row 5 scrolled up by 20 pixels stores listIndex 5 and listTop -20, which
     * populateList hands to setSelectionFromTop.
     */
    private void savePlaybackState() {
        int index = getListView().getFirstVisiblePosition();
        View view = getListView().getChildAt(0);
        int top = (view == null) ? 0 : view.getTop();

        SharedPreferences settings = getPreferences(MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);

                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * True only when the service is bound, a playlist is shown and the service's playlist is the
     * same one.
     */
    final boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * With a service track, the text is the now-playing title, unless it is the "no track" text,
     * plus the URI of a remote item. Otherwise it is the playlist's current item. If both give
     * nothing, it falls back to the screen's title.
     */
    private Intent createShareIntent() {
        String playText = "";

        if (audioService != null && audioService.hasTrack()) {
            String title = audioService.getNowPlayingText();

            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                playText += getString(R.string.listening_to, title);

            AudioItem item = audioService.getCurrentItem();

            if (item != null && item.isRemote()) {
                if (playText.length() > 0)
                    playText = playText + " ";

                playText = playText + item.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            playText = buildNowPlayingText(playlist.getCurrentItem());
        }

        String message;

        if (playText.length() != 0) {
            message = playText;
        } else {
            message = getString(R.string.listening_to, ActivityHelper.getActivityTitle(this, activityIndex));
        }

        Intent intent = new Intent(android.content.Intent.ACTION_SEND);

        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, message);

        return intent;
    }

    /**
     * Shows the spinner in the refresh item, or remembers the request until onCreateOptionsMenu
     * finds the item.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshProgressPending = false;
        } else {
            refreshProgressPending = true;
        }
    }

    /**
     * Also clears the pending flag, so a later menu creation does not show the spinner.
     */
    final void hideRefreshProgress() {
        if (refreshMenuItem != null)
            refreshMenuItem.setActionView(null);

        refreshProgressPending = false;
    }

    /**
     * Runs only while the service plays this playlist. A position of -1 shows 0:00. The updater's
     * earlier posts are removed before it is posted again, so at most one is pending from here.
     */
    final void refreshNowPlaying() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int seekPosition = audioService.getPosition();

                if (seekPosition != -1)
                    setTimeText(TimeFormat.format(seekPosition));
                else
                    setTimeText("0:00");

                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            updateButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands the current playlist to the manager to write under PLAYLIST_FILE; the manager reports
     * back with PLAYLIST_SAVED.
     */
    final void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev316020.app332983.Radio54847.PlaylistManager.action.SAVE", null, this, Radio54847_PlaylistManager.class);

        saveIntent.putExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        saveIntent.putExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.PLAYLIST", playlist);

        startService(saveIntent);
    }
}
