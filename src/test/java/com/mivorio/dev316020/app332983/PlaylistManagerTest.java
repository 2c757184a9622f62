/*
 * Drives each of the eight playlist managers as a started service, the way the screens do. Each
 * test first calls listen so that the manager's broadcasts land in the shared received list. It
 * then calls send, which clears that list, starts the service with prefixed extras and returns the
 * first broadcast that arrives. Every check runs once per manager in the order of MANAGERS. The
 * server is started once for the class, and the unreachable-server test restarts it after closing
 * it.
 */
package com.mivorio.dev316020.app332983;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcel;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import stubs.RadioServer;

/**
 * The eight playlist managers through their own intents and broadcasts, as the screens send and
 * receive them, against the stand-in server (stations.pls lists 2 streams, stations.m3u 3).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Every action and broadcast name is built from this prefix, the manager's prefix and a kind,
     * e.g. PKG + "Radio54847.PlaylistManager.action.EXPAND".
     */
    private static final String PKG = "com.mivorio.dev316020.app332983.";
    /**
     * Extras are keyed with this prefix both ways: the keys sent by send and the keys read back
     * from broadcasts, such as EXTRA + "PLAYLIST" and EXTRA + "STATUS".
     */
    private static final String EXTRA = PKG + "PlaylistManager.extra.";
    /** Manager prefix, its class, the screen whose arrays it gets, items and streams once expanded. */
    private static final Object[][] MANAGERS = {
        { "Radio54847", Radio54847_PlaylistManager.class, "Radio54847", 5, 3 },
        { "Radio54849", Radio54849_PlaylistManager.class, "Radio54849", 3, 1 },
        { "Radio54850", Radio54850_PlaylistManager.class, "Radio54850", 5, 4 },
        { "Radio54851", Radio54851_PlaylistManager.class, "Radio54851", 3, 2 },
        { "Radio54852", Radio54852_PlaylistManager.class, "Radio54852", 4, 2 },
        { "Radio54853", Radio54853_PlaylistManager.class, "Radio54853", 3, 1 },
        { "Radio54854", Radio54854_PlaylistManager.class, "Radio54854", 5, 4 },
        { "Audio38176", Audio38176_PlaylistManager.class, "Radio54847", 5, 3 },
    };

    private final Host host = new Host();
    /**
     * Filled by every receiver that listen registers, in arrival order; send clears it, so index 0
     * is the first broadcast after that send.
     */
    private final List<Intent> received = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        RadioServer.ensureStarted();
    }

    /**
     * Resolves an array resource id from its name, e.g. "Radio54849_track_files"; getIdentifier
     * gives 0 when no such array exists.
     */
    private int array(String name) {
        return host.app.getResources().getIdentifier(name, "array", host.app.getPackageName());
    }

    /** Registers for the manager's broadcasts as the screens' receivers do. */
    private void listen(String prefix) {
        IntentFilter filter = new IntentFilter();
        // The five kinds a manager broadcasts; kind() later cuts the same last segment back out of
        // the action.
        for (String b : new String[] { "ERROR", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED" })
            filter.addAction(PKG + prefix + ".PlaylistManager.broadcast." + b);
        // An incoming intent's categories must all appear in the filter, so broadcasts carrying
        // the default category would be dropped without this.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Each call adds one more receiver on the application context, so a test that loops over
        // the managers ends up with one receiver per manager prefix.
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /**
     * Extras come as name and value pairs with bare names, e.g. "FILENAME", "saved.json" becomes
     * EXTRA + "FILENAME". The value's type picks the putExtra overload, so 86400000L goes as a
     * long and not an int; any value that is none of the four types is cast to String.
     */
    private Intent send(Object[] m, String action, Object... extras) {
        // Explicit intent: the action names the manager, and m[1] is the service class that
        // receives it.
        Intent intent = new Intent(PKG + m[0] + ".PlaylistManager.action." + action, null, host.app, (Class<?>) m[1]);
        for (int i = 0; i < extras.length; i += 2) {
            Object value = extras[i + 1];
            if (value instanceof Playlist) intent.putExtra(EXTRA + extras[i], (Playlist) value);
            else if (value instanceof Integer) intent.putExtra(EXTRA + extras[i], (Integer) value);
            else if (value instanceof Long) intent.putExtra(EXTRA + extras[i], (Long) value);
            else if (value instanceof Boolean) intent.putExtra(EXTRA + extras[i], (Boolean) value);
            else intent.putExtra(EXTRA + extras[i], (String) value);
        }
        // Clearing before the start makes index 0 the first broadcast seen after this start.
        received.clear();
        host.app.startService(intent);
        // Fails the test when no broadcast comes within 20 seconds.
        assertTrue(host.waitFor(() -> !received.isEmpty(), 20000));
        // Only the first broadcast is returned; later ones, such as PLAYLIST_SAVED after
        // PLAYLIST_EXPANDED, stay in received for the caller to check.
        return received.get(0);
    }

    private static String kind(Intent broadcast) {
        // Text after the last dot, e.g. "...PlaylistManager.broadcast.PLAYLIST_EXPANDED" gives
        // "PLAYLIST_EXPANDED".
        return broadcast.getAction().substring(broadcast.getAction().lastIndexOf('.') + 1);
    }

    private Playlist skeleton(String screen) {
        // A trackless playlist to expand. substring(5) drops the first five letters, so
        // "Radio54850" is named "Radio54850/radio_playlist_332983_316020_54850" and owned by PKG +
        // "Radio54850".
        return new PlaylistBuilder(host.app).setName(screen + "/radio_playlist_332983_316020_" + screen.substring(5))
                .setExpandMode(ExpandMode.AUTOMATIC).setPlaybackOrder(PlaybackOrder.SEQUENTIAL)
                .setRepeatMode(RepeatMode.OFF).setOwner(PKG + screen).build();
    }

    private Intent expand(Object[] m, String arrays, boolean save) {
        // The skeleton and owner come from the screen m[2], while the four array ids come from
        // arrays, which the unreachable-server test sets to Radio54847's for every manager; the
        // file name always follows m[2].
        return send(m, "EXPAND", "PLAYLIST", skeleton((String) m[2]), "FILES_RES_ID", array(arrays + "_track_files"),
                "TITLES_RES_ID", array(arrays + "_track_titles"), "DESCRIPTIONS_RES_ID", array(arrays + "_track_descriptions"),
                "TRACK_TYPES_RES_ID", array(arrays + "_track_types"), "FILENAME", m[2] + "_playlist.json",
                "SAVE_AFTER_EXPANDING", save);
    }

    @Test
    public void expandedPlaylistHoldsOneStreamPerServedEntry() {
        for (Object[] m : MANAGERS) {
            listen((String) m[0]);
            // Expands with saving on. The first broadcast must be the expansion, and the save
            // broadcast follows it.
            Intent expanded = expand(m, (String) m[2], true);
            assertEquals(m[0] + "", "PLAYLIST_EXPANDED", kind(expanded));
            Playlist playlist = expanded.getParcelableExtra(EXTRA + "PLAYLIST");
            // m[3] is an Integer and is compared with the boxed size; e.g. Radio54849 expands to 3
            // items, of which 1 is a live stream.
            assertEquals(m[0] + "", m[3], playlist.size());
            int streams = 0;
            for (AudioItem item : playlist.getTracks()) {
                // Expansion must leave no expandable entry behind, only the items it produced.
                assertFalse(item.getTrackType().isExpandable());
                if (item.getTrackType().isLiveStream()) streams++;
            }
            assertEquals(m[0] + "", m[4], streams);
            // The save comes after the expansion broadcast, so the test waits up to 5 seconds more
            // for exactly two broadcasts.
            assertTrue(host.waitFor(() -> received.size() == 2, 5000));
            assertEquals("PLAYLIST_SAVED", kind(received.get(1)));
        }
    }

    @Test
    public void savedPlaylistLoadsBackWithin24Hours() {
        for (Object[] m : MANAGERS) {
            listen((String) m[0]);
            // Every manager saves and loads this same playlist, built straight from Radio54849's
            // arrays rather than expanded.
            Playlist playlist = new PlaylistBuilder(host.app).setName("Radio54849/radio_playlist_332983_316020_54849")
                    .addTracks(host.app, array("Radio54849_track_files"), array("Radio54849_track_titles"),
                            array("Radio54849_track_descriptions"), array("Radio54849_track_types")).build();
            // A non-zero current index, so the load must bring the position back as well as the
            // tracks.
            playlist.setCurrentIndex(2);
            assertEquals("PLAYLIST_SAVED", kind(send(m, "SAVE", "PLAYLIST", playlist, "FILENAME", "saved.json")));
            // 86400000 milliseconds is 24 hours, far more than the time between save and load.
            Intent loaded = send(m, "LOAD", "FILENAME", "saved.json", "MAX_AGE_MILLISECS", 86400000L);
            assertEquals(m[0] + "", "PLAYLIST_LOADED", kind(loaded));
            Playlist back = loaded.getParcelableExtra(EXTRA + "PLAYLIST");
            assertTrue(back.isIdentical(playlist));
            assertEquals(2, back.getCurrentIndex());
        }
    }

    @Test
    public void staleOrMissingFileIsNotLoaded() throws Exception {
        for (Object[] m : MANAGERS) {
            listen((String) m[0]);
            // The 5 ms pause that follows makes the file older than the 1 ms maximum age passed to
            // the next load.
            send(m, "SAVE", "PLAYLIST", skeleton((String) m[2]), "FILENAME", "old.json");
            Thread.sleep(5);
            Intent stale = send(m, "LOAD", "FILENAME", "old.json", "MAX_AGE_MILLISECS", 1L);
            assertEquals(m[0] + "", "PLAYLIST_NOT_LOADED", kind(stale));
            assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
            // An absent file gives the same broadcast kind as a stale one, and only the STATUS
            // extra tells them apart.
            Intent missing = send(m, "LOAD", "FILENAME", "missing.json", "MAX_AGE_MILLISECS", 86400000L);
            assertEquals(m[0] + "", "PLAYLIST_NOT_LOADED", kind(missing));
            assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void savedFileThatIsNoPlaylistEndsInErrorLoading() throws Exception {
        // Written once into the app's private files before the loop, and then loaded by every
        // manager.
        try (OutputStream out = host.app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("not json".getBytes("UTF-8"));
        }
        for (Object[] m : MANAGERS) {
            listen((String) m[0]);
            Intent notLoaded = send(m, "LOAD", "FILENAME", "bad.json", "MAX_AGE_MILLISECS", 86400000L);
            assertEquals(m[0] + "", "PLAYLIST_NOT_LOADED", kind(notLoaded));
            assertEquals(m[0] + "", "ERROR_LOADING", notLoaded.getStringExtra(EXTRA + "STATUS"));
            // The check a screen makes before it loads (isLoadingOrExpanding).
            for (Method check : ((Class<?>) m[1]).getDeclaredMethods())
                if (check.getName().matches("is\\w*Loading\\w*"))
                    assertFalse(m[0] + "", (Boolean) check.invoke(null, host.app));
        }
    }

    @Test
    public void expandAfterCancelReportsCancelledOnce() {
        for (Object[] m : MANAGERS) {
            listen((String) m[0]);
            // CANCEL is started without waiting for a broadcast, so the expansion started next is
            // the one expected to be cancelled.
            host.app.startService(new Intent(PKG + m[0] + ".PlaylistManager.action.CANCEL", null, host.app, (Class<?>) m[1]));
            Intent error = expand(m, (String) m[2], false);
            assertEquals(m[0] + "", "CANCELLED_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
            // A condition that never holds turns waitFor into a 200 ms pause, which gives any
            // second broadcast time to arrive before the count is checked.
            host.waitFor(() -> false, 200);
            assertEquals(m[0] + "", 1, received.size());
        }
    }

    @Test
    public void unreachablePlaylistEndsInErrorExpanding() throws Exception {
        // The server that serves the playlist files is down.
        RadioServer.ensureStarted().close();
        // The finally block starts the server again so that later tests find it running.
        try {
            for (Object[] m : MANAGERS) {
                listen((String) m[0]);
                // Radio54847's arrays are used for every manager because their entries have to be
                // fetched from the server, which is now closed.
                Intent error = expand(m, "Radio54847", false);
                assertEquals(m[0] + "", "ERROR", kind(error));
                assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
            }
        } finally {
            RadioServer.ensureStarted();
        }
    }

    @Test
    public void directPathHoldsOneItemPerEntry() {
        // Radio54853's entries need no expansion, while Radio54852's contain at least one that
        // does.
        assertFalse(Playlist.isExpandable(host.app, array("Radio54853_track_types"), array("Radio54853_track_files")));
        assertTrue(Playlist.isExpandable(host.app, array("Radio54852_track_types"), array("Radio54852_track_files")));
        // Builds the list directly from the arrays, with no manager and no broadcast.
        Playlist playlist = new PlaylistBuilder(host.app).setName("Radio54853/radio_playlist_332983_316020_54853")
                .addTracks(host.app, array("Radio54853_track_files"), array("Radio54853_track_titles"),
                        array("Radio54853_track_descriptions"), array("Radio54853_track_types"))
                .setOwner(PKG + "Radio54853").build();
        // One item per entry in the files array, so nothing was expanded or dropped.
        assertEquals(host.app.getResources().getStringArray(array("Radio54853_track_files")).length, playlist.size());
        assertTrue(playlist.getItem(0).isAsset());
        assertEquals("Radio54853", playlist.getFolder());

        // A playlist goes to the managers and the service as a Parcel.
        Parcel parcel = Parcel.obtain();
        playlist.writeToParcel(parcel, 0);
        // Rewinding to 0 makes createFromParcel read from the first byte written, not from the
        // end.
        parcel.setDataPosition(0);
        assertTrue(Playlist.CREATOR.createFromParcel(parcel).isIdentical(playlist));
        // Returns the Parcel that obtain() handed out to its pool.
        parcel.recycle();
    }
}
