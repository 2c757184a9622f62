package com.mivorio.dev316020.app332983;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.view.View;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubs.RadioServer;

/**
 * The tests Radio54850 and Radio54851 share: the twin screens run the same jobs over their own
 * lists, each through its own class. A subclass names its screen and the rows these tests use.
 */
abstract class TwinScreenTestBase {
    /**
     * JUnit builds one instance for each test method, so every test gets a fresh Host and no host
     * state carries over between tests.
     */
    final Host host = new Host();
    private final Class<? extends ListActivity> screen;
    private final int dashboardRow;
    private final int twinDashboardRow;
    private final int rows;
    private final String tone;
    private final int offlineRow;
    private final int lastPlayableRow;
    private final String lastPlayable;

    /**
     * The screen opens from dashboardRow and its twin from twinDashboardRow; its list holds rows
     * rows, the tone first, City Beat second and the offline Night Owl at offlineRow; the last row
     * that plays is lastPlayableRow, shown as lastPlayable.
     */
    TwinScreenTestBase(Class<? extends ListActivity> screen, int dashboardRow, int twinDashboardRow, int rows,
            String tone, int offlineRow, int lastPlayableRow, String lastPlayable) {
        this.screen = screen;
        this.dashboardRow = dashboardRow;
        this.twinDashboardRow = twinDashboardRow;
        this.rows = rows;
        this.tone = tone;
        this.offlineRow = offlineRow;
        this.lastPlayableRow = lastPlayableRow;
        this.lastPlayable = lastPlayable;
    }

    /** The screen's own playlist, as its class holds it. */
    abstract Playlist playlist(ListActivity radio);

    @BeforeClass
    public static void startServer() throws Exception {
        RadioServer.ensureStarted();
    }

    /**
     * Opens the screen from its dashboard row and waits up to 5 s for the adapter to list all
     * rows, because the later taps and context items address rows by position.
     */
    ListActivity open() {
        host.launch();
        host.tapRow(dashboardRow);
        ListActivity radio = (ListActivity) host.current();
        host.waitFor(() -> radio.getListAdapter() != null && radio.getListAdapter().getCount() == rows, 5000);
        return radio;
    }

    /** Lets the device's clock run until the screen shows the text. */
    String waitScreen(String text) {
        String screen = host.screen();
        // At most 30 steps of 100 ms, about three seconds of device time, pass before the
        // assertion fails with the last screen text as its message.
        for (int i = 0; i < 30 && !screen.contains(text); i++) {
            host.pass(100);
            screen = host.screen();
        }
        assertTrue(screen, screen.contains(text));
        return screen;
    }

    @Test
    public void opensFromDashboardAndDropDownWithItsTitle() {
        host.launch();
        host.tapRow(twinDashboardRow);
        // Switches from the twin screen to this one through the drop-down navigation rather than
        // the dashboard.
        host.nav(dashboardRow);
        assertEquals(screen, host.current().getClass());
        // For Radio54850 the expected text is "row N: [Radio 54850]", with N the dashboard row:
        // "Radio " followed by the class name without its prefix.
        assertTrue(host.screen().contains("row " + dashboardRow + ": [Radio " + screen.getSimpleName().substring("Radio".length()) + "]"));
        host.menu("home");
        assertEquals(MivorioDashboardActivity.class, host.current().getClass());
    }

    @Test
    public void tapPlaysAndTheButtonsFollowTheState() {
        ListActivity radio = open();
        host.tapRow(0);
        // After 1.5 s of device time into the tone, the current time truncates to 0:01.
        host.pass(1500);
        assertTrue(waitScreen("track_title " + tone).contains("time_current 0:01\n"));
        assertTrue(host.screen().contains("button pause"));

        host.press("pause");
        String paused = host.screen();
        assertTrue(paused, paused.contains("button play") && paused.contains("time_current 0:01\n"));
        // seen[0] counts the samples in which the time view is visible and seen[1] those in which
        // it is not. Six samples 250 ms apart span 1.5 s, so a blink puts counts in both.
        int[] seen = new int[2];
        for (int i = 0; i < 6; i++) {
            host.pass(250);
            seen[radio.findViewById(R.id.time_current).getVisibility() == View.VISIBLE ? 0 : 1]++;
        }
        assertTrue("the time blinks while paused", seen[0] > 0 && seen[1] > 0);
        // A position of 1000 to 1999 ms divides to 1, which shows the pause kept the playback
        // inside its second second.
        assertEquals(1, host.service(AudioService.class).getPosition() / 1000);

        host.press("play");
        assertTrue(host.screen().contains("button pause"));
        host.press("stop");
        String stopped = host.screen();
        // Stop resets the time to 0:00 and removes the track_title line altogether.
        assertTrue(stopped, stopped.contains("time_current 0:00\n") && !stopped.contains("track_title") && stopped.contains("button play"));

        host.press("next");
        // A live stream: the station's own title follows the now-playing text.
        waitScreen("track_title City Beat - ");
        host.press("prev");
        waitScreen("track_title " + tone);
        host.menu("stop");
        assertTrue(waitScreen("button play").contains("time_current 0:00\n"));
        // The offline station: its error stays as the title.
        host.tapRow(offlineRow);
        // The trailing newline makes the match exact, so a longer title that only begins with the
        // offline text would not pass.
        waitScreen("track_title " + host.app.getString(R.string.shoutcast_stream_offline) + "\n");
    }

    @Test
    public void nextMovesTheSelectionWhenAnotherScreenPlays() {
        host.launch();
        host.tapRow(twinDashboardRow);
        // Waiting for the City Beat row makes sure the twin's list is filled before its row 0 is
        // tapped, so the playing track belongs to the twin's playlist.
        host.waitFor(() -> host.screen().contains("[City Beat]"), 5000);
        host.tapRow(0);
        host.nav(dashboardRow);
        ListActivity radio = (ListActivity) host.current();
        int before = playlist(radio).getCurrentIndex();
        host.press("next");
        // While the twin plays, next on this screen only moves this screen's own selection by one
        // and starts nothing here, so no track_title line appears.
        assertEquals(before + 1, playlist(radio).getCurrentIndex());
        assertFalse(host.screen().contains("track_title"));
    }

    @Test
    public void repeatAndShuffleFromTheMenuAndTheBoxes() {
        open();
        // The service's playlist is the one the menu items change; it is fetched once and checked
        // after each item.
        Playlist played = host.service(AudioService.class).getPlaylist();
        host.menu("repeat_mode_all");
        assertEquals("all", ScreenChecks.afterLast(played));
        host.menu("repeat_mode_single");
        assertEquals("one", ScreenChecks.afterLast(played));
        host.menu("repeat_mode_off");
        assertEquals("off", ScreenChecks.afterLast(played));
        host.menu("shuffle_mode_on");
        assertEquals(PlaybackOrder.SHUFFLE, played.getPlaybackOrder());
        host.menu("shuffle_mode_off");
        assertEquals(PlaybackOrder.SEQUENTIAL, played.getPlaybackOrder());
        ScreenChecks.modeBoxes(host);
    }

    @Test
    public void contextMenuTrackInfoAndShare() throws Exception {
        open();
        host.context(offlineRow, 0);
        // The progress dialog is shown while the offline row's track info is being fetched.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
        assertTrue(waitScreen("Station is offline.").contains("title_text Night Owl"));
        host.dialog("positive");
        host.context(0, 0);
        assertTrue(waitScreen("title_text " + tone).contains("description_text A short test tone"));
        host.dialog("positive");

        // The station's status page cannot be had: the dialog shows what the row holds.
        RadioServer.ensureStarted().close();
        try {
            host.context(1, 0);
            String fallback = waitScreen("title_text City Beat");
            // With no status page to read, the dialog has no shoutcast_text line.
            assertFalse(fallback, fallback.contains("shoutcast_text"));
        } finally {
            RadioServer.ensureStarted();
        }
        host.dialog("positive");

        host.context(0, 1);
        // The share item starts a SEND intent whose text is "Listening to " followed by the tone's
        // title.
        assertTrue(host.screen().contains("started intent android.intent.action.SEND null text Listening to " + tone + "\n"));
    }

    @Test
    public void optionsMenuAboutPreferencesAndCurrentTrack() {
        open();
        ScreenChecks.aboutPreferencesAndNoCurrentTrack(host);
        // With a track of this list playing, it brings that row into view after a rotation, with no message.
        ScreenChecks.goToCurrentTrack(host, lastPlayableRow, lastPlayable, false);
    }
}
