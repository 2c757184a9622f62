/*
 * Runs a radio playlist screen: it builds or loads a list of stations, shows it in a list view,
 * and drives a bound AudioService by starting it with play, pause, stop, previous and next action
 * intents. Where Playlist.isExpandable allows, the playlist comes from Radio54849_PlaylistManager,
 * which loads, expands and saves a JSON file and answers through a receiver registered in onStart;
 * otherwise it is built straight from resource arrays. onStart binds the service and registers
 * three receivers, and onStop unbinds, unregisters, stops the blink and saves an expandable
 * playlist. The activity and the service each hold a Playlist, so shuffle and repeat changes go to
 * both and are stored in shared preferences. Context menu groups map to sound setting, sharing,
 * track details, caching and playback, and track details are fetched in the background behind a
 * progress dialog.
 */
package com.mivorio.dev316020.app332983;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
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

public class Radio54849 extends SherlockListActivity implements View.OnClickListener
{
    /**
     * Durations in milliseconds built up from SECONDS; DAYS comes to 24 * 60 * 60 * 1000 =
     * 86,400,000 and is the maximum age handed to the playlist loader in onCreate and onRestart.
     */
    private static final long SECONDS = 1000;
    private static final long MINUTES = 60 * SECONDS;
    private static final long HOURS = 60 * MINUTES;
    private static final long DAYS = 24 * HOURS;
    /**
     * Folder prefix for PLAYLIST_CACHE_NAME below.
     */
    private static final String AUDIO_FOLDER = "Radio54849";
    /**
     * Name of the shared preferences file that holds PLAYLIST_MODE and REPEAT_MODE, written by
     * setPlaybackOrder and setRepeatMode and read back by getRepeatMode.
     */
    private static final String SETTINGS_NAME = "com.mivorio.dev316020.app332983.AudioActivity";
    /**
     * File name the playlist manager is told to load from, expand into and save to; the same value
     * goes into the LOAD, EXPAND and SAVE intents.
     */
    private static final String PLAYLIST_FILENAME = "Radio54849_playlist.json";
    /**
     * Name set on the playlists built in onCreate and expandPlaylist, so both paths give the same
     * playlist name.
     */
    private static final String PLAYLIST_CACHE_NAME = AUDIO_FOLDER + "/radio_playlist_332983_316020_54849";
    /**
     * Player type sent to the audio service through setPlayerType and the PLAYER_TYPE extra
     * whenever this screen hands it a playlist or starts it.
     */
    static final int PLAYER_TYPE = 3;
    /**
     * -1 means not yet resolved; onCreate looks it up once through ActivityHelper, and it then
     * selects the navigation entry and supplies the fallback share title.
     */
    int activityIndex = -1;
    /**
     * The playlist this screen shows; it stays null while the playlist manager is still loading or
     * expanding, so each use checks for null first.
     */
    Playlist playlist;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private SourceType sourceType = SourceType.STREAM;
    /**
     * Single Toast reused by showToast so that each new message replaces the text of the one
     * already on screen.
     */
    private Toast toast = null;
    /**
     * Playback service, null until a connection supplies it and set back to null in onDestroy;
     * uses in this class check it for null directly or through isCurrentPlaylistPlaying.
     */
    AudioService audioService;
    boolean serviceBound = false;
    /**
     * Set as soon as a bind is started so onStart and playTrack do not issue a second bindService
     * while one is pending; onStop clears it together with serviceBound after unbinding.
     */
    private boolean bindRequested = false;
    /**
     * List scroll state captured in onSaveInstanceState, handed over by onRestoreInstanceState and
     * applied once in onResume.
     */
    private Parcelable listState;
    /**
     * Action bar refresh item, null when the menu is not built yet or the refresh action was
     * removed.
     */
    private MenuItem refreshItem;
    /**
     * Records a request to show the refresh spinner made while refreshItem was null;
     * onCreateOptionsMenu turns it into a spinner once the item exists.
     */
    private boolean refreshPending;
    /**
     * Keeps the refresh item in the options menu; it is set when the playlist is expandable and is
     * carried across recreation in the saved state.
     */
    private boolean needRefreshAction;
    /**
     * Chooses the playlist-manager path: loading in onCreate, reloading or expanding in onRestart
     * and saving in onStop only happen when this is true.
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;
    /**
     * Gates for context menu entries: ringtone, notification and alarm start off and sharing on,
     * and onContextItemSelected checks the same flags again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share action instead of attaching a
     * ShareActionProvider.
     */
    private boolean showShareAction = false;
    boolean blinkShowsTime = false;
    TextView timeCurrentView;
    SeekBar seekBar;
    /**
     * True while the track details dialog (id 2) is meant to be up; saved as ShowingTrackInfo so
     * onPrepareDialog refills it after recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the details dialog, captured in onSaveInstanceState and restored
     * in onCreate.
     */
    int trackInfoScrollY;
    /**
     * Text fields shown by dialog 2; onPrepareDialog hides the heading, divider and text of any
     * field that is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; a non-null value is saved as GettingTrackInfo, and
     * onCreate treats its presence as a fetch in progress.
     */
    AudioItem trackInfoItem;
    /**
     * The running details fetch, kept so onDestroy can cancel it.
     */
    Cancellable trackInfoTask;
    /**
     * Added to list row positions to get playlist indexes, and subtracted when a playlist index is
     * turned back into a list row.
     */
    private int listOffset;
    /**
     * Cached title view; playTrack and onStop set it to null, and updatePlaybackUi takes a null
     * value as the cue to fetch the now-playing text again.
     */
    private TextView trackTitleView;
    private ImageView backgroundView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Cancelled and dropped in onStop when present.
     */
    private CacheRefreshTask cacheRefreshTask;
    /**
     * Cache service; when it is null, downloads and deletes are sent as intents to
     * AudioCacheService instead of direct calls.
     */
    AudioCacheService audioCacheService;
    private Radio54849AudioServiceReceiver audioServiceReceiver;
    private Radio54849SetRingtoneReceiver setRingtoneReceiver;
    private Radio54849PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Last text passed to setTrackTitle, saved as StatusText and put back on the title in
     * onCreate.
     */
    String statusText;
    AudioCache audioCache;
    boolean cacheServiceBound;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        // Swaps the music_controls stub for the radio control layout; NO_ID lets the inflated
        // layout keep its own ids, which the findViewById calls below depend on. The stub is only
        // found while it has not yet been inflated.
        final ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);

        if (controlStub != null)
        {
            controlStub.setLayoutResource(R.layout.radio_controls);
            controlStub.setInflatedId(View.NO_ID);
            final View view = controlStub.inflate();
            if (view == null)
            {
                // Hides the stub area when inflation returned no view.
                controlStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already held, and the null checks let a layout
        // without that button still work; onClick dispatches all three by id.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }

        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        AnalyticsHelper.initTracking(this);

        // Resolved once per instance; a value already set is kept.
        if (activityIndex == -1)
        {
            activityIndex = ActivityHelper.getActivityIndex(this);
        }

        // The action bar can be null, so home button and navigation list setup are skipped in that
        // case.
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            ActivityHelper.configureHomeButton(actionBar, false);
            ActivityHelper.setupNavigationList(actionBar, activityIndex);

        }

        final ListView listView = getListView();
        // Rows now open the menu built in onCreateContextMenu, whose selections arrive in
        // onContextItemSelected.
        registerForContextMenu(listView);


        final View frostingView = findViewById(R.id.background_frosting);
        if (frostingView != null)
        {
            // Semi-transparent dark grey over the background; the leading 0x7F alpha byte is
            // roughly half opacity.
            frostingView.setBackgroundColor(0x7F333333);
        }

        // True when a details fetch was running at save time, which onCreate reads from the
        // presence of GettingTrackInfo.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Puts the last status line back on the title view before the service reconnects.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // Refresh flags come back from the bundle; for an expandable playlist the branch below
            // may set needRefreshAction again.
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // When the manager is neither loading nor expanding, this pass decides the playlist;
        // otherwise the playlist stays unset here and only the flags and spinner are restored.
        if (!Radio54849_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Radio54849_track_types, R.array.Radio54849_track_files);
            if (playlistExpandable)
            {

                needRefreshAction = true;
                // Max age is 0 when track details are shown or being fetched, and 1 * DAYS =
                // 86,400,000 ms otherwise; the list fills later from the loader's broadcast.
                loadPlaylist(gettingTrackInfo || showingTrackInfo ? 0 : 1 * DAYS);
            }
            else
            {
                // Built directly from the four resource arrays with repeat OFF; getPlaybackOrder
                // runs while playlist is still null, so it takes the service's order or
                // SEQUENTIAL.
                playlist =
                        new PlaylistBuilder(this)
                                .setName(PLAYLIST_CACHE_NAME)
                                .addTracks(this, R.array.Radio54849_track_files,
                                             R.array.Radio54849_track_titles,
                                             R.array.Radio54849_track_descriptions,
                                             R.array.Radio54849_track_types)
                                .setExpandMode(ExpandMode.AUTOMATIC)
                                .setPlaybackOrder(getPlaybackOrder())
                                .setRepeatMode(RepeatMode.OFF)
                                .setOwner(getClass().getName())
                                .build();

                // Attaches the adapter now that the playlist exists and scrolls to the saved
                // position.
                refreshListAdapter(listView);
            }
        }
        else
        {
            // On first creation the flags are computed here; after recreation they already came
            // from the bundle.
            if (savedInstanceState == null)
            {
                playlistExpandable =
                        needRefreshAction = Playlist.isExpandable(this, R.array.Radio54849_track_types,
                                                                            R.array.Radio54849_track_files);
            }
            // Shows the spinner, or marks it pending if the menu is not built yet, while an
            // expansion runs.
            if (Radio54849_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

        // Makes the hardware volume keys change music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityTracker.onActivityCreated(this);
        AppSetup.initialize(this);
    }

    /**
     * Builds the "listening to" text for an item. With an empty title it falls back to the URL
     * alone, with no extras. Example: title "Song", artist "Rock", year "1999" gives "Song (Rock,
     * 1999)". A remote item also gets " " and its URL appended. A null item formats an empty
     * string.
     */
    private String describeItem(final AudioItem audioItem)
    {
        String text = "";

        if (audioItem != null)
        {
            text = audioItem.getTitle();
            // With no title the URL stands in as the whole text, and artist, album and year are
            // not consulted at all.
            if (text == null || text.length() <= 0)
            {
                final String fileurl = audioItem.getUri();
                if (fileurl != null && fileurl.length() > 0)
                {
                    text = audioItem.getUri();
                }
                else
                {
                    text = "";
                }
            }
            else
            {
                final String artist = audioItem.getArtist();
                final String album = audioItem.getAlbum();
                final String year = audioItem.getYear();

                // Null and empty values both count as absent, so the bracket lists only the
                // present fields in artist, album, year order with comma separators; for example
                // album "Live" alone gives "Song (Live)".
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    text += " (";
                    if (hasArtist)
                    {
                        text += artist;
                        if (hasAlbum)
                        {
                            text += ", " + album;
                        }
                        if (hasYear)
                        {
                            text += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        text += album;
                        if (hasYear)
                        {
                            text += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        text += year;
                    }
                    text += ")";
                }

                if (audioItem.isRemote())
                {
                    if (text.length() > 0)
                    {
                        text += " ";
                    }

                    text += audioItem.getUri();
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Asks SetRingtoneService to install a track as the sound of the given type. Checks run in
     * order: external storage mounted, playlist present, index valid, item not a live stream, and
     * for ringtones a phone radio; each failure shows a long toast instead. type must be one of
     * the three RingtoneManager types, since getSoundTypeName throws for any other value on the
     * toast paths.
     */
    private void setAsSound(final int position, final int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                // An out-of-range position gives null and the could-not-get-item toast rather than
                // an exception.
                final AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (audioItem != null)
                {
                    boolean okToSet = true;
                    if (audioItem.getTrackType().isLiveStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();

                        okToSet = false;
                    }
                    else
                    {
                        // Without a TelephonyManager the phone check is skipped and the sound is
                        // set.
                        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                        if (telephonyManager != null)
                        {
                            // PHONE_TYPE_NONE means no phone radio, so ringtones are refused but
                            // notification and alarm sounds still go ahead.
                            final boolean hasPhoneService = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

                            if (!hasPhoneService && type == RingtoneManager.TYPE_RINGTONE)
                            {
                                Toast.makeText(this,
                                        R.string.unable_to_set_ringtone_on_wifi,
                                        Toast.LENGTH_LONG).show();

                                okToSet = false;
                            }
                        }
                    }

                    if (okToSet)
                    {
                        // Sends the item, the playlist's folder and the sound type as extras; the
                        // receiver registered in onStart listens for the service's RINGTONE_SET
                        // and ERROR broadcasts.
                        final Intent addRingtoneIntent =
                                new Intent(this, SetRingtoneService.class);

                        addRingtoneIntent.putExtra(
                                "com.mivorio.dev316020.app332983.SetRingtoneService.AUDIO_ITEM",
                                audioItem);
                        addRingtoneIntent.putExtra(
                                "com.mivorio.dev316020.app332983.SetRingtoneService.AUDIO_FOLDER",
                                playlist.getFolder());
                        addRingtoneIntent.putExtra(
                                "com.mivorio.dev316020.app332983.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(addRingtoneIntent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starts the manager's LOAD action for PLAYLIST_FILENAME with maxAgeMillis as
     * MAX_AGE_MILLISECS, for example 86,400,000 for one day. Nothing waits here; the receiver
     * registered in onStart listens for PLAYLIST_LOADED and PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(final long maxAgeMillis)
    {
        final Intent loadIntent = new Intent("com.mivorio.dev316020.app332983.Radio54849.PlaylistManager.action.LOAD",
                                             null,
                                             this,
                                             Radio54849_PlaylistManager.class);

        loadIntent.putExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Creates the adapter the first time and afterwards swaps the current playlist into the
     * existing adapter, then scrolls to the row and pixel offset stored by saveListPosition, or
     * row 0 at offset 0 when nothing was stored. A null listView skips everything, including the
     * scroll.
     */
    void refreshListAdapter(final ListView listView)
    {
        if (listView != null)
        {
            if (getListAdapter() == null)
            {
                setListAdapter(new PlaylistAdapter(this,
                                                   playlist,
                                                   R.layout.audio_list_row_radio54849));
            }
            else
            {
                // The cast holds because the only adapter this class sets is the PlaylistAdapter
                // created above.
                final PlaylistAdapter playlistAdapter = (PlaylistAdapter) getListAdapter();
                if (playlistAdapter != null)
                {
                    playlistAdapter.setPlaylist(playlist);
                }
            }

            // Restore the saved scroll position
            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null)
            {
                final int index = preferences.getInt("listIndex", 0);
                final int top = preferences.getInt("listTop", 0);

                // Scrolls the activity's own list view, not the listView argument.
                getListView().setSelectionFromTop(index, top);
            }
        }
    }

    /**
     * Applies the order to this screen's playlist and to the service's playlist, which can be
     * separate objects, then stores its name under PLAYLIST_MODE; commit writes synchronously. The
     * options menu passes a null msg, which skips the toast.
     */
    private void setPlaybackOrder(final PlaybackOrder order, final String msg)
    {
        if (playlist != null)
        {
            playlist.setPlaybackOrder(order);
        }

        Playlist svcPlaylist = null;
        if (audioService != null)
        {
            svcPlaylist = audioService.getPlaylist();
        }

        if (svcPlaylist != null)
        {
            svcPlaylist.setPlaybackOrder(order);
        }

        final SharedPreferences preferences = getSharedPreferences(SETTINGS_NAME, MODE_PRIVATE);
        if (preferences != null)
        {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
        {
            showToast(msg);
        }
    }

    /**
     * Sets the mode on the service itself and on this screen's playlist, then stores its name
     * under REPEAT_MODE, where getRepeatMode reads it for the repeat toggle in onClick. A null or
     * empty msg skips the toast.
     */
    private void setRepeatMode(final RepeatMode mode, final String msg)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.setRepeatMode(mode);
        }

        final SharedPreferences preferences = getSharedPreferences(SETTINGS_NAME, MODE_PRIVATE);
        if (preferences != null)
        {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
        {
            showToast(msg);
        }
    }

    /**
     * Creates the Toast once and then only changes its text, so repeated toggles update one toast
     * instead of queueing several; null or empty text shows nothing.
     */
    private void showToast(final String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Pause shows and play hides only when showPause is true and the service is on this screen's
     * playlist; otherwise play shows and pause hides. For example, the service playing another
     * screen's playlist with showPause true still leaves play visible.
     */
    void updatePlayPauseButtons(final boolean showPause)
    {
        final boolean isCurrent = showPause && isCurrentPlaylistPlaying();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (isCurrent)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (isCurrent)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is present, the URL is non-empty and the file at the cache
     * service's path for that URL exists on disk; a missing cache service gives false.
     */
    boolean isCachedFile(final String url)
    {
        return audioCacheService != null &&
               url != null &&
               url.length() > 0 &&
               new File(audioCacheService.getPath(url)).exists();
    }

    /**
     * Marks trackIndex current, hands the playlist and player type to the service and starts its
     * play action with the index. Clearing trackTitleView makes updatePlaybackUi fetch the
     * now-playing text again. With no bound service it binds using the same intent and leaves the
     * UI update until later.
     */
    private void playTrack(final int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        // Reads the item through the list adapter, so the adapter must be set before a track can
        // be played.
        final AudioItem audioItem = ((AudioItem) getListAdapter().getItem(trackIndex));

        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.setPlayerType(PLAYER_TYPE);
            audioService.setAutoResume(false);
            final Intent playTrackIntent = new Intent(audioService.getPlayAction(),
                                                      null,
                                                      this,
                                                      audioService.getClass());
            playTrackIntent.putExtra("com.mivorio.dev316020.app332983.extra.TRACK_INDEX", trackIndex);
            startService(playTrackIntent);
            trackTitleView = null;

            // Flags the pending bind so onStart does not bind a second time.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(playTrackIntent, playbackConnection, BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    /**
     * True when the service exists and its playlist passes isSamePlaylist against this screen's
     * playlist; false if either side is null.
     */
    final boolean isCurrentPlaylistPlaying()
    {
        return audioService != null&&
               playlist != null&&
               playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping its place. If the
     * service already holds this screen's own playlist object, the new one simply replaces it.
     * Otherwise a playlist that fails isSamePlaylist belongs to another screen and is left alone;
     * a matching one has its current track carried over and the player state copied. With no old
     * playlist the new one is set with nothing carried over.
     */
    void updatePlaylist(final Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            final Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null)
            {
                if (!oldPlaylist.isIdentical(playlist))
                {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist))
                    {
                        // The audio service is playing a different playlist
                        return;
                    }

                    // Example: old index 3 still holding the item the service plays means index 3
                    // is reused in the new list without a search.
                    int trackIndex = oldPlaylist.getCurrentIndex();

                    // Unless the old playlist's current item is the one the service is playing,
                    // look the service's current item up in the new playlist.
                    if (trackIndex == -1 ||
                        !AudioItem.isSameItem(oldPlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        final AudioItem audioItem = audioService.getCurrentItem();
                        trackIndex = -1;

                        if (audioItem != null)
                        {
                            // Get first by comparing items
                            trackIndex = newPlaylist.indexOf(audioItem);
                            if (trackIndex == -1)
                            {
                                // Failing that, get by comparing urls
                                trackIndex = newPlaylist.indexOfUri(audioItem.getUri());
                            }
                        }
                    }

                    // A result of -1 or an out-of-range index leaves the new playlist's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex))
                    {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.setPlayerState(audioService.getState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.setPlayerType(PLAYER_TYPE);
        }
    }

    /**
     * Looks the view up on first use, and quietly does nothing if the layout lacks it.
     */
    void setTimeText(final String timeText)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null)
        {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Turns a RingtoneManager type into the label used in toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(final int type)
    {
        switch (type)
        {
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
        default:
            throw new IllegalArgumentException("Invalid type: "+type);
        }
    }

    void setTrackTitle(final String title)
    {
        // statusText is updated even when no title view exists, so onSaveInstanceState still keeps
        // the latest text.
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Removes the spinner and drops any pending request, so a later onCreateOptionsMenu does not
     * bring it back.
     */
    final void hideRefreshProgress()
    {
        if (refreshItem != null)
        {
            refreshItem.setActionView(null);
        }

        refreshPending = false;
    }

    /**
     * Asks the manager to EXPAND a new playlist that carries only its name and modes, with the
     * tracks named by the four resource array ids in the extras, and to save the result to
     * PLAYLIST_FILENAME. The spinner runs until the manager's broadcast is handled. If build
     * returns null a toast appears and the list is refreshed with the current playlist.
     */
    final void expandPlaylist()
    {
        final Intent expandIntent =
                new Intent("com.mivorio.dev316020.app332983.Radio54849.PlaylistManager.action.EXPAND",
                           null,
                           this,
                           Radio54849_PlaylistManager.class);

        final Playlist savePlaylist =
                new PlaylistBuilder(this)
                        .setName(PLAYLIST_CACHE_NAME)
                        .setExpandMode(ExpandMode.AUTOMATIC)
                        .setPlaybackOrder(getPlaybackOrder())
                        .setRepeatMode(RepeatMode.OFF)
                        .setOwner(getClass().getName())
                        .build();

        if (savePlaylist != null)
        {
            expandIntent.putExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.PLAYLIST", savePlaylist);
            expandIntent.putExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.FILES_RES_ID",
                                  R.array.Radio54849_track_files);
            expandIntent.putExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.TITLES_RES_ID",
                                  R.array.Radio54849_track_titles);
            expandIntent.putExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                  R.array.Radio54849_track_descriptions);
            expandIntent.putExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                  R.array.Radio54849_track_types);
            expandIntent.putExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
            expandIntent.putExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(expandIntent);
            showRefreshProgress();
        }
        else
        {
            Toast.makeText(this,
                           R.string.unable_to_expand_playlist,
                           Toast.LENGTH_LONG).show();
            refreshListAdapter(getListView());
        }
    }

    /**
     * Takes the order from this screen's playlist, otherwise from the service, otherwise
     * SEQUENTIAL.
     */
    final PlaybackOrder getPlaybackOrder()
    {
        PlaybackOrder order = null;

        if (order == null)
        {
            if (playlist != null)
            {
                order = playlist.getPlaybackOrder();
            }
            else if (audioService != null)
            {
                order = audioService.getPlaybackOrder();
            }
            else
            {
                order = PlaybackOrder.SEQUENTIAL;
            }
        }

        return order;
    }

    /**
     * The repeat mode last chosen, as setRepeatMode persisted it under REPEAT_MODE; OFF before any
     * choice.
     */
    final RepeatMode getRepeatMode()
    {
        return RepeatMode.valueOf(getSharedPreferences(SETTINGS_NAME, MODE_PRIVATE)
                .getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }

    /**
     * Stores the first visible row and the pixel top of its view, negative when partly scrolled
     * off such as -12, under listIndex and listTop in this activity's private preferences for
     * refreshListAdapter. With a playlist it also stores its player state and current index.
     */
    private void saveListPosition()
    {
        int top = 0;
        final int index = getListView().getFirstVisiblePosition();
        final View view = getListView().getChildAt(0);
        if (view != null)
        {
            top = view.getTop();
        }

        final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            final SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);

                if (playlist != null)
                {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Picks the share text in order: the service's now-playing text unless it is empty or the
     * no_track placeholder, followed by the URL of a remote item; otherwise describeItem for the
     * playlist's current item; and if still empty, a listening_to line with the activity title. A
     * remote stream with no now-playing text shares just its URL.
     */
    private Intent createShareIntent()
    {
        String title = "";
        if (audioService != null && audioService.hasTrack())
        {
            final String trackName = audioService.getNowPlayingText();
            if (trackName != null &&
                trackName.length() > 0&&
                !trackName.equals(getString(R.string.no_track)))
            {
                title = getString(R.string.listening_to, trackName);
            }

            final AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null && audioItem.isRemote())
            {
                if (title.length() > 0)
                {
                    title += " ";
                }

                title += audioItem.getUri();
            }
        }
        else if (playlist != null &&
                 playlist.getCurrentIndex() != -1)
        {
            title = describeItem(playlist.getCurrentItem());
        }

        if (title.length() == 0)
        {
            title = getString(R.string.listening_to,
                                      ActivityHelper.getActivityTitle(this, activityIndex));
        }

        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, title);
        return shareIntent;
    }

    /**
     * Starts the blink task only if it exists.
     */
    void startProgressBlink()
    {
        if (repeatingTask != null)
        {
            repeatingTask.start();
        }
    }

    /**
     * After stopping the blink the time view is made visible, so a blink stopped midway does not
     * leave it hidden.
     */
    void stopProgressBlink()
    {
       if (repeatingTask != null && timeCurrentView != null)
        {
            repeatingTask.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Updates title, elapsed time and buttons only while the service is on this screen's playlist;
     * otherwise the controls are left as they are. The title is fetched only when trackTitleView
     * was cleared, and a position of -1 shows 0:00.
     */
    void updatePlaybackUi()
    {
        if (audioService != null && isCurrentPlaylistPlaying())
        {
            if (audioService.hasTrack())
            {
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                final int position = audioService.getPosition();
                if (position != -1)
                {
                    setTimeText(TimeFormat.format(position));
                }
                else
                {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    if (timeCurrentView != null)
                    {
                        // Removing any pending run before posting keeps one progressUpdater queued
                        // on the view, repeating once a second, however often this method is
                        // called.
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, SECONDS);
                    }
                }
            }
            else
            {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Looks the seek bar up if needed, zeroes it and shows 0:00.
     */
    void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setTimeText("0:00");
    }

    /**
     * Starts the manager's SAVE action for PLAYLIST_FILENAME with the current playlist as the
     * PLAYLIST extra.
     */
    final void savePlaylistToFile()
    {
        final Intent saveIntent =
                new Intent("com.mivorio.dev316020.app332983.Radio54849.PlaylistManager.action.SAVE",
                           null,
                           this,
                           Radio54849_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        saveIntent.putExtra("com.mivorio.dev316020.app332983.PlaylistManager.extra.PLAYLIST", playlist);
        startService(saveIntent);
    }

    /**
     * With the menu item present the spinner shows at once; without it the request is stored in
     * refreshPending and onCreateOptionsMenu calls back here. For example, onCreate during an
     * expansion runs before the menu exists, so the spinner appears only once the menu is built.
     */
    private void showRefreshProgress()
    {
        if (refreshItem != null)
        {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshPending = false;
        }
        else
        {
            refreshPending = true;
        }
    }

    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode,
                                    final Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        // The tracker is told before the superclass finishes the activity.
        ActivityTracker.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id; a null view does nothing.
     */
    @Override
    public void onClick(final View view)
    {
        if (view != null)
        {
            final int id = view.getId();

            if (id == R.id.play)
            {
                // Go to last playing track
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.setPlayerType(PLAYER_TYPE);
                    final Intent playIntent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    // Plays the playlist's current index, which can be -1 when nothing is current,
                    // or index 0 when there is no playlist.
                    playIntent.putExtra("com.mivorio.dev316020.app332983.extra.TRACK_INDEX", playlist != null
                                                                  ? playlist.getCurrentIndex()
                                                                  :0);
                    playIntent.putExtra("com.mivorio.dev316020.app332983.extra.PLAYER_TYPE", PLAYER_TYPE);
                    startService(playIntent);
                    AnalyticsHelper.trackEventWithLabel("Radio", "Play",  "Radio54849");
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    final Intent pauseIntent =
                            new Intent(audioService.getPauseAction(),
                                       null,
                                       this,
                                       audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    final Intent stopIntent =
                            new Intent(audioService.getStopAction(),
                                       null,
                                       this,
                                       audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev)
            {
                // When the service is on this playlist it moves to the previous track itself;
                // otherwise only this screen's playlist cursor moves and the list redraws, with
                // nothing played.
                if (isCurrentPlaylistPlaying())
                {
                    final Intent prevIntent =
                            new Intent(audioService.getPreviousAction(),
                                       null,
                                       this,
                                       audioService.getClass());
                    startService(prevIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.moveToPrevious();
                        final BaseAdapter adapter = (BaseAdapter) getListAdapter ();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isCurrentPlaylistPlaying())
                {
                    final Intent nextIntent =
                            new Intent(audioService.getNextAction(),
                                       null,
                                       this,
                                       audioService.getClass());
                    startService(nextIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        // AdvanceMode.MANUAL marks this as a user step rather than an automatic
                        // one at track end.
                        playlist.moveToNext(AdvanceMode.MANUAL);
                        final BaseAdapter adapter = (BaseAdapter) getListAdapter ();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle_box)
            {
                // Any order other than SEQUENTIAL counts as shuffled, so this tap switches it back
                // to SEQUENTIAL.
                if (getPlaybackOrder() == PlaybackOrder.SEQUENTIAL)
                {
                    setPlaybackOrder(PlaybackOrder.SHUFFLE, "Shuffle is on.");
                }
                else
                {
                    setPlaybackOrder(PlaybackOrder.SEQUENTIAL, "Shuffle is off.");
                }
            }
            else if (id == R.id.indicator_repeat_box)
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the value
                // stored in preferences rather than from the playlist.
                RepeatMode mode = getRepeatMode();

                switch (mode)
                {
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
     * The menu item id carries the list row and the group id the action, and listOffset turns the
     * row into a playlist index; for example row 2 with offset 0 in group 4 shares playlist item
     * 2. An id of -1 and any unlisted group go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final android.view.MenuItem item)
    {
        boolean handled = true;
        final int position = item.getItemId();
        if (position != -1)
        {
            final int index = listOffset + position;
            switch (item.getGroupId())
            {
            // Groups 1 to 4 check their enable flags again here, not only when the menu is built.
            case 1:
                if (ringtoneEnabled)
                {
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (notificationEnabled)
                {
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (alarmEnabled)
                {
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                }
                break;
            case 4:
                if (shareEnabled)
                {
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            // describeItem formats through listening_to; the activity-title text
                            // is used only if that result is empty.
                            String text = describeItem(audioItem);
                            if (text.length() == 0)
                            {
                                text = getString(R.string.listening_to,
                                                 ActivityHelper.getActivityTitle(this, activityIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Stores the item and shows progress dialog 3, whose onPrepareDialog starts the fetch
            // for trackInfoItem.
            case 6:
                if (playlist != null)
                {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        audioItem.getTrackType().isLiveStream();
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (playlist != null)
                {
                    final AudioItem audioItem = playlist.getItem(index);
                    // Live streams and items that are not cacheable are skipped.
                    if (audioItem != null && audioItem.isCacheable()
                            && !audioItem.getTrackType().isLiveStream())
                    {
                        // A bound cache service is called directly; otherwise the download is sent
                        // as a DOWNLOAD intent whose AUTOPLAY extra is true here and false in
                        // group 12.
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.getUri(), false, true);
                        }
                        else
                        {
                            final Intent downloadIntent =
                                    new Intent("com.mivorio.dev316020.app332983.AudioCache.action.DOWNLOAD",
                                               null,
                                               this,
                                               AudioCacheService.class);

                            downloadIntent.putExtra("com.mivorio.dev316020.app332983.extra.FROM_URI",
                                                    audioItem.getUri());
                            downloadIntent.putExtra("com.mivorio.dev316020.app332983.extra.AUTOPLAY", true);
                            startService(downloadIntent);
                        }
                        AnalyticsHelper.trackEventWithLabel("Radio", "Play",  "Radio54849");
                    }
                }
                break;
            case 12:
                if (playlist != null)
                {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable()
                            && !audioItem.getTrackType().isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.getUri(), false, false);
                        }
                        else
                        {
                            final Intent downloadIntent =
                                    new Intent("com.mivorio.dev316020.app332983.AudioCache.action.DOWNLOAD",
                                               null,
                                               this,
                                               AudioCacheService.class);

                            downloadIntent.putExtra("com.mivorio.dev316020.app332983.extra.FROM_URI",
                                                    audioItem.getUri());
                            downloadIntent.putExtra("com.mivorio.dev316020.app332983.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling a download needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null)
                {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.getUri());
                    }
                }
                break;
            case 14:
                playTrack(index);
                AnalyticsHelper.trackEventWithLabel("Radio", "Play",  "Radio54849");
                break;
            case 15:
                playTrack(index);
                AnalyticsHelper.trackEventWithLabel("Radio", "Play",  "Radio54849");
                break;
            case 16:
                // Pause and stop in groups 16 and 17 act only when the row is the current track of
                // the playlist the service is playing.
                if (audioService != null && playlist != null
                        && isCurrentPlaylistPlaying() && playlist.isCurrentIndex(index))
                {
                    audioService.setPlayerType(PLAYER_TYPE);
                    audioService.setAutoResume(false);
                    final Intent intent =
                            new Intent(audioService.getPauseAction(),
                                       null, this,
                                       audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && isCurrentPlaylistPlaying() && playlist.isCurrentIndex(index))
                {
                    audioService.setPlayerType(PLAYER_TYPE);
                    audioService.setAutoResume(false);
                    final Intent intent =
                            new Intent(audioService.getStopAction(),
                                       null,
                                       this,
                                       audioService.getClass());
                    startService(intent);
                }
                break;
            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean refreshList;
                    // For the playing row the service seeks to 0 and the cached progress resets;
                    // for any other row only the cached progress resets, which needs the cache
                    // service. The list redraws whenever something was reset.
                    if (isCurrentPlaylistPlaying() && playlist.isCurrentIndex(index))
                    {
                        audioService.setPlayerType(PLAYER_TYPE);
                        audioService.setAutoResume(false);
                        audioService.setPosition(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getItemUri(index), 0);
                        }
                        refreshList = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getItemUri(index), 0);
                        refreshList = true;
                    }
                    else
                    {
                        refreshList = false;
                    }

                    if (refreshList)
                    {
                        final BaseAdapter adapter = (BaseAdapter) getListAdapter ();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null)
                {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        // A bound cache service deletes directly; otherwise a DELETE intent
                        // carries the URI to AudioCacheService.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(audioItem.getUri());
                        }
                        else
                        {
                            final Intent deleteIntent =
                                    new Intent("com.mivorio.dev316020.app332983.AudioCache.action.DELETE",
                                               null,
                                               this,
                                               AudioCacheService.class);

                            deleteIntent.putExtra("com.mivorio.dev316020.app332983.extra.FROM_URI",
                                                  audioItem.getUri());
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                handled = super.onContextItemSelected(item);
                break;
            }
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Builds a row's menu with the row position as item id and the action as group id, which
     * onContextItemSelected decodes. Track details (group 6) are added whenever the item exists;
     * ringtone, notification, alarm and share only when their flags are on. An invalid index or
     * missing playlist adds no entries.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu,
                                    final View view,
                                    final ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, view, menuInfo);

        // The cast holds for the list view registered in onCreate.
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        final int index = info.position + listOffset;

        if (playlist != null && playlist.isValidIndex(index))
        {
            final AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.getTitle());
                menu.add(6, info.position, 0,
                         R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled)
            {
                menu.add(1, info.position, 0,
                         R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(2, info.position, 0,
                         R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(3, info.position, 0,
                         R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, info.position, 0,
                         R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dialog 0 comes from DialogHelper; 2 is the details dialog built around a freshly inflated
     * view kept in trackInfoView for onPrepareDialog; 3 is an indeterminate progress dialog with a
     * TaskCancelListener. A managed dialog is created once per id, and onPrepareDialog runs before
     * each showing.
     */
    @Override
    protected Dialog onCreateDialog(final int id)
    {
        Dialog dialog = null;
        switch (id)
        {
        case 0:
            dialog = DialogHelper.createDialog(this);
            break;
        case 2:
            trackInfoView =
                    LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogClickListener(this))
                    .setOnCancelListener(new DialogCancelListener(this))
                    .create();
            break;
        case 3:
            final ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new TaskCancelListener(this));
            break;
        default:
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        final MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share provider gets its intent once, when the menu is built, and keeps its history
        // in share_history.xml.
        if (showShareAction)
        {
            final MenuItem action = menu.findItem(R.id.share);
            if (action != null)
            {
                final ShareActionProvider provider = (ShareActionProvider)
                        action.getActionProvider();
                provider.setShareHistoryFileName("share_history.xml");
                provider.setShareIntent(createShareIntent());
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        ActivityHelper.inflateOptionsMenu(inflater, menu);

        // Captures the refresh item so showRefreshProgress can attach the spinner, and applies a
        // request that came in before the menu existed.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy()
    {
        ActivityTracker.onActivityDestroyed(this);
        super.onDestroy();

        // Cancels any running details fetch so it does not report to a destroyed activity, then
        // drops the item and service references.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        // Detaches the images from the background view before dropping it.
        if (backgroundView != null)
        {
            backgroundView.setImageDrawable(null);
            backgroundView.setBackgroundDrawable(null);
            backgroundView = null;
        }
    }

    @Override
    protected void onListItemClick(final ListView l,
                                   final View v,
                                   final int position,
                                   final long id)
    {
        // A tap plays the playlist index at row plus listOffset; a negative index is ignored.
        final int index = listOffset + position;

        if (index >= 0)
        {
            playTrack(index);
            AnalyticsHelper.trackEventWithLabel("Radio", "Play",  "Radio54849");
        }
        super.onListItemClick(l, v, position, id);
    }

    /**
     * Items not handled here go to ActivityHelper and then to the superclass. The shuffle items
     * leave handled false, so they are passed on after changing the order, and the repeat items
     * apply only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean handled = false;
        final int id = item.getItemId();
        if (id == R.id.stop)
        {
            if (audioService != null)
            {
                final Intent stopIntent =
                        new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
        }
        else if (id == R.id.refresh)
        {
            // Preserve the list position
            saveListPosition();
            expandPlaylist();
            handled = true;
            AnalyticsHelper.trackEventWithLabel("Radio", "Refresh", "Radio54849");
            AnalyticsHelper.trackEventTracker("Radio", "Refresh", null);
        }
        else if (id == R.id.share)
        {
            startActivity(createShareIntent());
            handled = true;
        }
        else if (id == R.id.shuffle_mode_on)
        {
            setPlaybackOrder(PlaybackOrder.SHUFFLE, null);
        }
        else if (id == R.id.shuffle_mode_off)
        {
            setPlaybackOrder(PlaybackOrder.SEQUENTIAL, null);
        }
        else if (id == R.id.repeat_mode_off && playlist != null)
        {
            setRepeatMode(RepeatMode.OFF, null);
            handled = true;
        }
        else if (id == R.id.repeat_mode_single && playlist != null)
        {
            setRepeatMode(RepeatMode.ONE_TRACK, null);
            handled = true;
        }
        else if (id == R.id.repeat_mode_all && playlist != null)
        {
            setRepeatMode(RepeatMode.ALL_TRACKS, null);
            handled = true;
        }
        else if (id == R.id.goto_current_track)
        {
            if (playlist != null)
            {
                final AudioService service = audioService;
                if (isCurrentPlaylistPlaying() && service.hasTrack())
                {
                    // Scrolls to the service's current index less listOffset; when that is not
                    // possible a toast says so, and the item counts as handled either way.
                    getListView().setSelection(service.getPlaylist().getCurrentIndex() - listOffset);
                    handled = true;
                }
            }
            if (!handled)
            {
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
            }
            handled = true;
        }

        if (!handled)
        {
            handled = ActivityHelper.handleOptionsItem(this, item);
        }

        if (!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onPause()
    {
        ActivityTracker.pauseSession();
        ActivityTracker.onActivityPaused(this);
        super.onPause();

        // Saves the list position on every pause so refreshListAdapter can restore it.
        saveListPosition();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
        case 2:
            // Fills the details dialog only while it should be showing and its view exists.
            if (!showingTrackInfo || trackInfoView == null)
            {
                return;
            }
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null)
            {
                // An empty title shows the no-title text; each field below hides its heading,
                // divider and text when empty.
                if (trackInfoTitle != null&&trackInfoTitle.length() > 0)
                {
                    textView.setText(trackInfoTitle);
                }
                else
                {
                    textView.setText(getString(R.string.track_has_no_title));
                }
            }

            View header = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null&&trackInfoArtist.length() > 0)
            {
                if (header != null)
                {
                    header.setVisibility(View.VISIBLE);
                }
                if (line != null)
                {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null)
                {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (header != null)
                {
                    header.setVisibility(View.GONE);
                }
                if (line != null)
                {
                    line.setVisibility(View.GONE);
                }
                if (textView != null)
                {
                    textView.setVisibility(View.GONE);
                }
            }

            header = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null&&trackInfoAlbum.length() > 0)
            {
                if (header != null)
                {
                    header.setVisibility(View.VISIBLE);
                }
                if (line != null)
                {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null)
                {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (header != null)
                {
                    header.setVisibility(View.GONE);
                }
                if (line != null)
                {
                    line.setVisibility(View.GONE);
                }
                if (textView != null)
                {
                    textView.setVisibility(View.GONE);
                }
            }

            header = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null&&trackInfoYear.length() > 0)
            {
                if (header != null)
                {
                    header.setVisibility(View.VISIBLE);
                }
                if (line != null)
                {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null)
                {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (header != null)
                {
                    header.setVisibility(View.GONE);
                }
                if (line != null)
                {
                    line.setVisibility(View.GONE);
                }
                if (textView != null)
                {
                    textView.setVisibility(View.GONE);
                }
            }

            header = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null&&trackInfoShoutcast.length() > 0)
            {
                if (header != null)
                {
                    header.setVisibility(View.VISIBLE);
                }
                if (line != null)
                {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null)
                {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (header != null)
                {
                    header.setVisibility(View.GONE);
                }
                if (line != null)
                {
                    line.setVisibility(View.GONE);
                }
                if (textView != null)
                {
                    textView.setVisibility(View.GONE);
                }
            }

            header = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null&&trackInfoDescription.length() > 0)
            {
                if (header != null)
                {
                    header.setVisibility(View.VISIBLE);
                }
                if (line != null)
                {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null)
                {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    final ScrollView scrollView =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                    {
                        // Posted so the scroll runs after the dialog has been laid out, when the
                        // ScrollView can move to the restored offset.
                        scrollView.post(new ScrollToPositionRunnable(this, scrollView));
                    }
                }
            }
            else
            {
                if (header != null)
                {
                    header.setVisibility(View.GONE);
                }
                if (line != null)
                {
                    line.setVisibility(View.GONE);
                }
                if (textView != null)
                {
                    textView.setVisibility(View.GONE);
                }
            }
            break;
        case 3:
            // Picks the fetch by item kind: live streams use FetchTrackInfoTask with a
            // TrackInfoCallback; assets are read from an asset file descriptor with
            // MetadataExtractTask; other items use RemoteInfoTask. The running task goes into
            // trackInfoTask so onDestroy can cancel it, and each showing of dialog 3 starts a new
            // fetch.
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null)
            {
                if (audioItem.getTrackType().isLiveStream())
                {
                    trackInfoItem = audioItem;
                    final TrackInfoCallback callback =
                            new TrackInfoCallback(this, audioItem);
                    final FetchTrackInfoTask fetchTrackInfoTask =
                            new FetchTrackInfoTask(callback);
                    trackInfoTask = fetchTrackInfoTask;
                    fetchTrackInfoTask.execute(audioItem.getUri());
                }
                else
                {
                    trackInfoItem = audioItem;

                    final TrackMetadataCallback callback =
                            new TrackMetadataCallback(this, audioItem);

                    if (audioItem.isAsset())
                    {
                        final MetadataExtractTask metadataExtractTask =
                                new MetadataExtractTask(callback);
                        trackInfoTask = metadataExtractTask;
                        try
                        {
                            // The asset path is prefixed with a non-empty playlist folder, for
                            // example folder "stations" and URI "a.mp3" give "stations/a.mp3".
                            String filename = audioItem.getUri();
                            final String trackFolder = playlist.getFolder();
                            if (trackFolder != null && (!"".equals(trackFolder)))
                            {
                                filename = trackFolder + "/" + filename;
                            }

                            metadataExtractTask.execute(getAssets().openFd(filename));
                        }
                        catch (IOException e)
                        {
                            // A failed asset open clears the fetch state and posts
                            // TrackInfoFallback to run after this prepare returns.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(
                                        new TrackInfoFallback(this, audioItem));
                            }
                        }
                    }
                    else
                    {
                        final RemoteInfoTask remoteInfoTask =
                                new RemoteInfoTask(callback);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(audioItem.getUri());
                    }
                }
            }
            else
            {
                // With no item a toast is posted and the failure is logged as an analytics event.
                if (handler != null)
                {
                    handler.post(new TrackInfoToast(this));
                }
                AnalyticsHelper.trackEventTracker("Radio",
                                                  "Show Track Info",
                                                  "Error (AudioItem null)");
            }
            break;
        case 0:
            DialogHelper.prepareDialog(dialog);
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // For expandable playlists the manager's status decides the next step: EXPANDED runs a new
        // expansion and SAVED reloads the file with a one-day maximum age.
        if (playlistExpandable)
        {
            ActivityTracker.onActivityRestarted();
            final PlaylistStatus status = Radio54849_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(1 * DAYS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // Held until onResume, where it is applied to the list view.
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (listState != null)
        {
            // Applied once and cleared so later resumes do not jump back to this position.
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        ActivityTracker.onActivityResumed(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        // Marks a configuration change in progress; onPause clears the flag.
        configChanging = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Keys here match those onCreate and onRestoreInstanceState read back; GettingTrackInfo is
        // written only when a fetch item exists, and the scroll offset only when the details
        // dialog is showing.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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

        // refreshPending is saved as StartProgressWhenActionReady so a spinner requested before
        // the menu existed is shown after recreation.
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        ActivityTracker.onActivityStarted(this);
        ActivityHelper.selectNavigationItem(getSupportActionBar(), activityIndex);

        // Refreshed on every start.
        sourceType = PodcastPreferences.getSourceType(this);

        // If we're entering the activity from a cold start
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            // BIND_AUTO_CREATE creates the service if needed; the START action and player type
            // ride on the bind intent.
            final Intent playIntent =
                    new Intent("com.mivorio.dev316020.app332983.audio.action.START",
                               null,
                               this,
                               AudioService.class);
            playIntent.putExtra("com.mivorio.dev316020.app332983.extra.PLAYER_TYPE", PLAYER_TYPE);
            bindService(playIntent, playbackConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null, and onStop
        // unregisters it and sets it to null, so registrations stay paired across start and stop.
        if (audioServiceReceiver == null)
        {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev316020.app332983.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev316020.app332983.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev316020.app332983.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev316020.app332983.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev316020.app332983.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            //noinspection AssignmentToField
            audioServiceReceiver = new Radio54849AudioServiceReceiver(this);
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev316020.app332983.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev316020.app332983.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            //noinspection AssignmentToField
            setRingtoneReceiver = new Radio54849SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            final IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev316020.app332983.Radio54849.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev316020.app332983.Radio54849.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev316020.app332983.Radio54849.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev316020.app332983.Radio54849.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev316020.app332983.Radio54849.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            //noinspection AssignmentToField
            playlistManagerReceiver = new Radio54849PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Does nothing until the service is connected and on this playlist.
        updatePlaybackUi();
        AnalyticsHelper.trackScreen(this, "Radio");
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable)
        {
            if (!Radio54849_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylistToFile();
            }
        }

        if (cacheRefreshTask != null)
        {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        stopProgressBlink();

        // Clearing both flags lets the next onStart bind again.
        if (serviceBound)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropped so the next start looks the views up again.
        trackTitleView = null;
        seekBar = null;

        // Removes the spinner and clears any pending request.
        hideRefreshProgress();

        ActivityTracker.onActivityStopped();
        AnalyticsHelper.reportActivityStop(this);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Posted by updatePlaybackUi with a one-second delay to advance the elapsed time.
     */
    Runnable progressUpdater = new Radio54849ProgressUpdater(this);

    /**
     * Created with the activity on the main thread and used to post the track details fallback and
     * toast.
     */
    private final Handler handler = new Handler();

    /**
     * Blink timer started by startProgressBlink and stopped by stopProgressBlink and in onStop.
     */
    RepeatingTask repeatingTask =
            new RepeatingTask(new Radio54849BlinkTask(this));

    /**
     * Used for every bindService and unbindService call on the audio service.
     */
    private ServiceConnection playbackConnection =
            new PlaybackServiceConnection(this);

    private ServiceConnection cacheConnection =
            new Radio54849CacheServiceConnection(this);
}
