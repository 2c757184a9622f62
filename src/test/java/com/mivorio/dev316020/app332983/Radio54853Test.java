/*
 * Drives the Radio54853 screen through Host and checks mostly the text dump from host.screen(),
 * where each list row appears as "row N: [title] [description] [state]" and each control as a
 * named line. Its list is built at once, so there is no refresh item, and the tests cover playback
 * controls, repeat and shuffle, track info, sharing and rotation. Every test begins with open(),
 * which enters the screen through dashboard row 5 after the class-level server start.
 */
package com.mivorio.dev316020.app332983;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.RadioServer;

/** Radio54853's jobs, through the dashboard, its buttons and menus, on the stand-in stations. */
@RunWith(RobolectricTestRunner.class)
public class Radio54853Test {
    private final Host host = new Host();

    @BeforeClass
    public static void startServer() throws Exception {
        RadioServer.ensureStarted();
    }

    /**
     * Returns the screen dump right after opening, so a test can check it without asking again.
     */
    private String open() {
        host.launch();
        host.tapRow(5);
        return host.screen();
    }

    /**
     * Each part must appear in the screen; on failure the message shows the part and the whole
     * screen.
     */
    private static void has(String screen, String... parts) {
        for (String part : parts) {
            assertTrue(part + " in\n" + screen, screen.contains(part));
        }
    }

    @Test
    public void opensFromDashboardAndDropDownAndHomeReturns() {
        has(open(), "screen Radio54853\n", "row 5: [Radio 54853]");
        // Switches to row 6 in the drop-down and back; the dump then records a fresh start of this
        // activity.
        host.nav(6);
        host.nav(5);
        has(host.screen(), "started activity .Radio54853\n", "row 5: [Radio 54853]");
        host.menu("home");
        assertTrue(host.current() instanceof MivorioDashboardActivity);
    }

    @Test
    public void listIsBuiltAtOnceWithNoRefresh() {
        has(open(), "row 0: [Tuning Tone F] [A short test tone, played from the app] [Selected]\n",
                "row 1: [Morning Tunes] [Live on port 8701]\n", "row 2: [Download Tone] [A recorded tone to download]\n");
        host.menu("refresh");
        // Host reports a missing item instead of clicking it, which shows that this screen's menu
        // has no refresh.
        has(host.screen(), "no menu item refresh");
    }

    @Test
    public void playPauseResumeStopAndMoveThroughTheList() {
        open();
        host.tapRow(0);
        host.pass(1500);
        has(host.screen(), "[Playing]\n", "track_title Tuning Tone F\n", "time_current 0:01\n", "button pause\n");
        host.press("pause");
        host.pass(500);
        String paused = host.screen();
        has(paused, "[Paused]\n", "button play\n");
        // Half a second after a pause the blinking clock is hidden; another half second shows it
        // again at 0:01.
        assertFalse(paused, paused.contains("time_current"));
        host.pass(500);
        has(host.screen(), "time_current 0:01\n");
        host.press("play");
        host.pass(1000);
        has(host.screen(), "time_current 0:02\n", "[Playing]\n");
        host.press("stop");
        String stopped = host.screen();
        // Stop resets the clock and puts row 0 back to Selected, and the track title line
        // disappears.
        has(stopped, "time_current 0:00\n", "row 0: [Tuning Tone F] [A short test tone, played from the app] [Selected]\n");
        assertFalse(stopped, stopped.contains("track_title"));
        host.press("next");
        // Next moves to the live station; the 5 s allow for the network connection.
        host.pass(5000);
        String live = host.screen();
        has(live, "row 1: [Morning Tunes] [Live on port 8701] [Playing]\n");
        // (?s) lets ".*" cross newlines, so the track title line can be anywhere in the dump.
        assertTrue(live, live.matches("(?s).*track_title (Morning Tunes - The Early Set|Jazz & Blues Hour|News <Live>)\n.*"));
        host.press("prev");
        host.pass(500);
        has(host.screen(), "row 0: [Tuning Tone F] [A short test tone, played from the app] [Playing]\n");
        host.menu("stop");
        has(host.screen(), "time_current 0:00\n", "[Selected]\n", "button play\n");
    }

    @Test
    public void repeatAndShuffleFromTheMenuAndTheBoxes() {
        open();
        host.menu("repeat_mode_all");
        host.tapRow(2);
        // Row 2 is last; 3.7 s covers its end, and repeat all wraps playback to row 0.
        host.pass(3700);
        has(host.screen(), "row 0: [Tuning Tone F] [A short test tone, played from the app] [Playing]\n");
        host.menu("repeat_mode_single");
        // Single repeat keeps row 0 playing past its end.
        host.pass(3500);
        has(host.screen(), "row 0: [Tuning Tone F] [A short test tone, played from the app] [Playing]\n");
        host.menu("repeat_mode_off");
        host.tapRow(2);
        host.pass(3700);
        // With repeat off, row 2 ends by itself and returns to Selected, with the clock back at
        // 0:00.
        has(host.screen(), "row 2: [Download Tone] [A recorded tone to download] [Selected]\n", "time_current 0:00\n");
        Radio54853 radio = (Radio54853) host.current();
        host.menu("shuffle_mode_on");
        assertEquals(PlaybackOrder.SHUFFLE, radio.playlist.getPlaybackOrder());
        host.menu("shuffle_mode_off");
        assertEquals(PlaybackOrder.SEQUENTIAL, radio.playlist.getPlaybackOrder());
        ScreenChecks.modeBoxes(host);
    }

    @Test
    public void trackInfoOfAnAssetAndOfTheLiveStationAndShare() {
        open();
        host.context(0, 0);
        Dialog progress = ShadowDialog.getShownDialogs().get(0);
        assertTrue(progress instanceof ProgressDialog);
        String asset = host.screen();
        has(asset, "dialog\nalertTitle Track info\ntitle_text Tuning Tone F\ndescription_heading Description\n"
                + "description_text A short test tone, played from the app\n");
        // The asset's info has no artist section.
        assertFalse(asset, asset.contains("artist_heading"));
        host.dialog("positive");
        host.context(1, 0);
        // The station status is fetched over the network, so the test waits in real time rather
        // than moving the clock.
        host.waitFor(() -> host.screen().contains("Station is online."), 5000);
        has(host.screen(), "title_text Morning Tunes\n\n", "shoutcast_text Station is online.\nListeners: ",
                "Bitrate: 128 kbps\n", "description_text Live on port 8701\n");
        host.back();
        // Item 1 of row 2's context menu shares the download tone, and the share text names its
        // title and URL.
        host.context(2, 1);
        has(host.screen(), "started intent android.intent.action.SEND null text Listening to Download Tone "
                + "http://127.0.0.1:8700/download_tone.mp3\n");
    }

    @Test
    public void aboutPreferencesAndGoToCurrentTrack() {
        open();
        ScreenChecks.aboutPreferencesAndNoCurrentTrack(host);
        // With a track of this list playing, it brings that row into view after a rotation, with no message.
        ScreenChecks.goToCurrentTrack(host, 2, "[Download Tone] [A recorded tone to download]", false);
    }

    @Test
    public void rotationKeepsTheTrackInfoDialogAndThePlayingTrack() {
        open();
        host.tapRow(0);
        host.pass(1200);
        // Opens the live station's info while row 0 plays, so the rotation must keep both the
        // dialog and the playback.
        host.context(1, 0);
        host.waitFor(() -> host.screen().contains("Station is online."), 5000);
        host.rotate();
        has(host.screen(), "row 0: [Tuning Tone F] [A short test tone, played from the app] [Playing]\n",
                "track_title Tuning Tone F\n", "button pause\n", "dialog\nalertTitle Track info\ntitle_text Morning Tunes\n",
                "Station is online.");
    }
}
