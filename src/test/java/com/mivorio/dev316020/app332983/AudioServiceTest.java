/*
 * Robolectric tests that play assets, streams and downloads through AudioService's intents and set
 * a ringtone through SetRingtoneService. listen registers a receiver that turns each broadcast
 * into one string in events. states() keeps only the playback state names, so tests compare exact
 * sequences such as Preparing, Playing, Stopped. playRow sets up the service as a screen would
 * before sending PLAY. send delivers an intent and runs the started services at once. Device time
 * moves through host.pass, so tracks can end without waiting in real time.
 */
package com.mivorio.dev316020.app332983;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import stubs.RadioServer;

/** AudioService and SetRingtoneService through their intents, as the screens send them. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String APP = "com.mivorio.dev316020.app332983.";
    /**
     * JUnit creates one instance per test method, so each test gets a new Host and no state
     * carries over.
     */
    private final Host host = new Host();
    /**
     * Broadcasts in arrival order, each kept as a state name, "text ...", "error ..." or the
     * action's last segment.
     */
    private final List<String> events = new ArrayList<>();
    private AudioService service;

    @BeforeClass
    public static void startServer() throws Exception {
        RadioServer.ensureStarted();
    }

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] { "broadcast.STATE_CHANGED", "broadcast.NOW_PLAYING_TEXT_CHANGED",
                "broadcast.ERROR", "SetRingtoneService.RINGTONE_SET", "SetRingtoneService.ERROR" }) {
            filter.addAction(APP + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                String state = intent.getStringExtra(APP + "extra.STATE");
                String text = intent.getStringExtra(APP + "extra.NOW_PLAYING_TEXT");
                String error = intent.getStringExtra(APP + "extra.ERROR_MESSAGE");
                // A state extra wins over text, and text wins over an error message; only a
                // broadcast with none of them is logged by its action's last segment, such as
                // RINGTONE_SET. For example, a now-playing broadcast with text Tone One is logged
                // as "text Tone One".
                events.add(state != null ? state : text != null ? "text " + text : error != null ? "error " + error : action);
            }
        }, filter);
        // The instance is fetched before each test, so helpers call it directly as well as through
        // intents.
        service = host.service(AudioService.class);
    }

    private static Playlist playlist(AudioItem... items) {
        return new Playlist("Radio54849/playlist", APP + "Radio54849", Arrays.asList(items));
    }

    private static AudioItem tone(String title) {
        return new AudioItem("tone_495.ogg", title, "", TrackType.ASSET);
    }

    private static AudioItem station(int port) {
        return new AudioItem("http://127.0.0.1:" + port + "/;stream.mp3", "Station " + port, "", TrackType.STREAM);
    }

    /** As a screen's playTrack: the row becomes current, the service gets the playlist, then PLAY. */
    private void playRow(Playlist playlist, int row) {
        // The row is made current on the playlist before the service gets it, and the intent below
        // carries the same row.
        playlist.setCurrentIndex(row);
        service.setPlaylist(playlist);
        service.setPlayerType(3);
        service.setAutoResume(false);
        send(service.getPlayAction(), row);
    }

    private void send(String action, int row) {
        Intent intent = new Intent(action, null, host.app, service.getClass());
        // A negative row leaves out TRACK_INDEX, as for pause, stop, next and previous.
        if (row >= 0) {
            intent.putExtra(APP + "extra.TRACK_INDEX", row);
        }
        host.app.startService(intent);
        // runStartedServices follows startService at once, so the intent has been handled before
        // the test goes on.
        host.runStartedServices();
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (String event : events) {
            // Text and error entries start in lower case and are left out; upper-case entries are
            // state names, except the ringtone actions, which are dropped.
            if (Character.isUpperCase(event.charAt(0)) && !event.contains("RINGTONE")) {
                states.add(event);
            }
        }
        return states;
    }

    @Test
    public void assetPlaysPausesResumesAndStops() {
        playRow(playlist(tone("Tone One"), tone("Tone Two")), 0);
        host.pass(500);
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals("text Tone One", events.get(events.size() - 1));
        assertEquals("Tone One", service.getNowPlayingText());

        send(service.getPauseAction(), -1);
        // Position read right after pause; it must stay the same across 500 ms of device time.
        int pausedAt = service.getPosition();
        host.pass(500);
        assertEquals(PlaybackState.Paused, service.getState());
        assertEquals(pausedAt, service.getPosition());

        send(service.getPlayAction(), 0);
        host.pass(500);
        assertTrue(service.getPosition() > pausedAt);
        send(service.getStopAction(), -1);
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped"), states());
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void nextPreviousAndCompletionFollowTheRepeatMode() {
        Playlist playlist = playlist(tone("Tone One"), tone("Tone Two"), tone("Tone Three"));
        service.setRepeatMode(RepeatMode.ALL_TRACKS);
        playRow(playlist, 0);
        host.pass(500);
        send(service.getNextAction(), -1);
        host.pass(500);
        assertEquals("Tone Two", service.getNowPlayingText());
        // With ALL_TRACKS, next went from row 0 to row 1; these two previous steps go from 1 to 0
        // and then wrap from 0 to the last row, Tone Three.
        send(service.getPreviousAction(), -1);
        send(service.getPreviousAction(), -1);
        host.pass(500);
        assertEquals("Tone Three", service.getNowPlayingText());

        // The last track ends: ALL_TRACKS goes on with the first.
        host.pass(Host.TRACK_MILLIS);
        assertEquals("Tone One", service.getNowPlayingText());
        assertEquals(PlaybackState.Playing, service.getState());

        // ONE_TRACK plays the same track again.
        service.setRepeatMode(RepeatMode.ONE_TRACK);
        // events is cleared so the check below sees only the restart of the repeated track.
        events.clear();
        host.pass(Host.TRACK_MILLIS);
        assertEquals("Tone One", service.getNowPlayingText());
        assertEquals(Arrays.asList("Preparing", "Playing"), states());

        // OFF stops after the last track.
        service.setRepeatMode(RepeatMode.OFF);
        // Under OFF, previous from the first row still wraps to row 2; when that last track ends,
        // playback stops and the index stays at 2.
        send(service.getPreviousAction(), -1);
        host.pass(Host.TRACK_MILLIS + 500);
        assertEquals(PlaybackState.Stopped, service.getState());
        assertEquals(2, playlist.getCurrentIndex());
    }

    /** Lets the device's clock run (a second a step) until the condition holds or 20 s have passed. */
    private boolean passUntil(BooleanSupplier condition) {
        // The 20-second bound is wall-clock time, while each step passes one second of device
        // time. The condition is checked once more at the end, so a hit on the last step still
        // counts.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            host.pass(1000);
        }
        return condition.getAsBoolean();
    }

    @Test
    public void liveStreamShowsTheStationsTitleAsItChanges() {
        // The titles the test accepts from the station; any of them may come first.
        List<String> titles = Arrays.asList("Morning Tunes - The Early Set", "Jazz & Blues Hour", "News <Live>");
        playRow(playlist(station(8701)), 0);
        assertTrue(passUntil(() -> titles.contains(service.getNowPlayingText())));
        assertEquals(PlaybackState.Playing, service.getState());

        String first = service.getNowPlayingText();
        assertTrue(passUntil(() -> !service.getNowPlayingText().equals(first)));
        assertTrue(service.getNowPlayingText(), titles.contains(service.getNowPlayingText()));
        // The new title must also have gone out as a now-playing text broadcast.
        assertTrue(events.contains("text " + service.getNowPlayingText()));
    }

    /** The screens keep the error as the title: it comes after the Stopped state that clears it. */
    @Test
    public void offlineOrUnreachableSourceEndsInError() {
        // messages[i] is the error expected for items[i]: the offline station first, then a stream
        // and a download on a port nothing listens on, which both give the same access error.
        String[] messages = { host.app.getString(R.string.shoutcast_stream_offline),
                host.app.getString(R.string.error_accessing_audio_file), host.app.getString(R.string.error_accessing_audio_file) };
        AudioItem[] items = { station(8702), station(8799),
                new AudioItem("http://127.0.0.1:8799/gone.mp3", "Gone", "", TrackType.DOWNLOAD) };
        for (int i = 0; i < items.length; i++) {
            String error = "error " + messages[i];
            events.clear();
            playRow(playlist(items[i]), 0);
            assertTrue(events.toString(), host.waitFor(() -> events.contains(error), 20000));
            // The tail is sliced from Preparing, so only the order Preparing, Stopped, error is
            // checked and earlier entries are ignored.
            assertEquals(Arrays.asList("Preparing", "Stopped", error),
                    events.subList(events.indexOf("Preparing"), events.size()));
        }
    }

    @Test
    public void deletedCachedCopyPlaysFromTheStream() {
        String tone = "http://127.0.0.1:8700/download_tone.mp3";
        AudioCacheService cache = host.service(AudioCacheService.class);
        // The file is downloaded and then deleted, each time waiting for availability to match, so
        // the item below has no cached copy.
        for (String action : new String[] { "DOWNLOAD", "DELETE" }) {
            host.app.startService(new Intent(APP + "AudioCache.action." + action, null, host.app, AudioCacheService.class)
                    .putExtra(APP + "extra.FROM_URI", tone));
            boolean downloading = action.equals("DOWNLOAD");
            assertTrue(host.waitFor(() -> cache.getItem(tone).isAvailable() == downloading, 10000));
        }
        // A DOWNLOAD item with no cached copy must still reach Playing.
        playRow(playlist(new AudioItem(tone, "Tone", "", TrackType.DOWNLOAD)), 0);
        host.pass(500);
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
    }

    /** A StreamTitle that fills its metadata block to the last byte is read whole. */
    @Test
    public void streamTitleFillingItsBlockIsRead() {
        // AtomicReference holds the title set by the callback while waitFor polls for it.
        AtomicReference<String> title = new AtomicReference<>();
        // The task runs on AsyncTask's thread pool with the stream's address as its only
        // parameter.
        new StreamMetadataTask((streamTitle, stationName) -> title.set(streamTitle), 5000)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { "http://127.0.0.1:8704/;stream.mp3" });
        assertTrue(host.waitFor(() -> title.get() != null, 20000));
        assertEquals("Jazz & Blues Hour", title.get());
    }

    @Test
    public void streamWhoseIntervalIsNoNumberReportsAnEmptyTitle() throws Exception {
        // Port 0 lets the system pick a free port, read back below with getLocalPort; the socket
        // binds to the loopback address only.
        try (ServerSocket station = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                // The thread accepts one connection, reads the request, answers with headers whose
                // icy-metaint is 16k instead of a number, and closes without sending audio.
                try (Socket listener = station.accept()) {
                    listener.getInputStream().read(new byte[1024]);
                    listener.getOutputStream().write("HTTP/1.0 200 OK\r\nicy-name: Station\r\nicy-metaint: 16k\r\n\r\n"
                            .getBytes(StandardCharsets.US_ASCII));
                } catch (IOException e) {
                    // the task reads what arrived
                }
            }).start();
            AtomicReference<String> title = new AtomicReference<>();
            new StreamMetadataTask((streamTitle, stationName) -> title.set(streamTitle), 5000)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { "http://127.0.0.1:" + station.getLocalPort() + "/" });
            assertTrue(host.waitFor(() -> title.get() != null, 20000));
            // An interval that is not a number still gets a callback, with an empty title.
            assertEquals("", title.get());
        }
    }

    @Test
    public void assetBecomesTheRingtone() {
        Intent intent = new Intent(host.app, SetRingtoneService.class);
        intent.putExtra(APP + "SetRingtoneService.AUDIO_ITEM", tone("Tone One"));
        intent.putExtra(APP + "SetRingtoneService.AUDIO_FOLDER", "Radio54849");
        intent.putExtra(APP + "SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        host.app.startService(intent);
        host.runStartedServices();
        host.settle();
        // events must hold exactly one RINGTONE_SET and nothing else, so an ERROR broadcast or any
        // playback broadcast fails the test.
        assertEquals(Arrays.asList("RINGTONE_SET"), events);
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE);
        assertNotNull(ringtone);
        // The new default ringtone must point into the external media store.
        assertTrue(ringtone.toString(), ringtone.toString().startsWith("content://media/external/audio/media/"));
        assertEquals("Tone One is set", ShadowToast.getTextOfLatestToast());
    }
}
