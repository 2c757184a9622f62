/*
 * Runs Radio54847 as a user would, through one Host per test: dashboard taps, buttons, options and
 * context menus, dialogs and rotation. Results are checked against the text host.screen() returns,
 * with lines like "row 2: [...]", "button pause" or "time_current 0:01". host.pass moves the clock
 * forward so that playback and blinking can be timed. Several tests rewrite the saved playlist
 * file on disk to tell a reload from a fresh expansion, so they must open the screen once first.
 */
package com.mivorio.dev316020.app332983;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.view.View;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stubs.RadioServer;

/** Radio54847's jobs, through the dashboard, its controls and menus, on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class Radio54847Test {
    /** The titles the station on port 8701 sends in turn (stubs/radio.conf). */
    private static final String TITLES = "(Morning Tunes - The Early Set|Jazz & Blues Hour|News <Live>)";
    /**
     * JUnit builds a new instance for each test method, so each test starts with its own Host.
     */
    private final Host host = new Host();

    @BeforeClass
    public static void startServer() throws Exception {
        RadioServer.ensureStarted();
    }

    /**
     * Dashboard row 0 opens Radio54847; the cast fails if another screen came up.
     */
    private Radio54847 open() {
        host.launch();
        host.tapRow(0);
        return (Radio54847) host.current();
    }

    /**
     * The failure message is the whole screen text; the screen is returned so callers can make
     * further checks on the same dump.
     */
    private String show(String expected) {
        String screen = host.screen();
        assertTrue(screen, screen.contains(expected));
        return screen;
    }

    /**
     * Replaces every occurrence in the saved file. The file must already exist, so the screen has
     * to have been opened and saved once before this is called.
     */
    private void editSaved(String from, String to) throws Exception {
        Path saved = new File(host.app.getFilesDir(), "Radio54847_playlist.json").toPath();
        Files.write(saved, new String(Files.readAllBytes(saved), StandardCharsets.UTF_8).replace(from, to).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void opensFromDashboardAndDropDownAndHomeReturns() {
        open();
        // The trailing newline makes the screen line match exactly and not as a prefix of a longer
        // name.
        show("screen Radio54847\n");
        host.menu("home");
        show("screen MivorioDashboardActivity\n");
        host.tapRow(7);
        // The drop-down opened from dashboard row 7 lists the sections, and entry 0 is Radio54847.
        host.nav(0);
        show("screen Radio54847\n");
        // The drop-down shows the section's title.
        show("row 0: [Radio 54847]\nrefresh Refresh\n");
    }

    @Test
    public void expandsSavesReloadsAndRefreshes() throws Exception {
        open();
        // This row comes from the first expansion; back leaves the screen so that the next tap
        // starts it again.
        show("row 2: [Morning Tunes (128k)] [Every live station of the list]\n");
        host.back();
        // Within a day the next start shows the saved file, not a new expansion.
        editSaved("Morning Tunes (128k)", "Morning Tunes (saved)");
        host.tapRow(0);
        show("row 2: [Morning Tunes (saved)]");
        // Refresh expands again, shows the spinner until it ends, and overwrites the edited title.
        shadowOf(host.current()).clickMenuItem(R.id.refresh);
        show("progress spinner\n");
        host.settle();
        String screen = show("row 2: [Morning Tunes (128k)]");
        assertFalse(screen, screen.contains("progress spinner"));
    }

    @Test
    public void playsPausesResumesStopsAndSteps() {
        // Radio54853's tone plays on: next and prev move this list's selection only.
        host.launch();
        // Dashboard row 5 and then its row 0 start another section's tone, which keeps playing
        // after back.
        host.tapRow(5);
        host.tapRow(0);
        host.back();
        host.tapRow(0);
        Radio54847 radio = (Radio54847) host.current();
        // Two nexts and one prev leave the selection on row 1, as the screen check shows.
        host.press("next");
        host.press("next");
        host.press("prev");
        show("row 1: [Morning Tunes] [Live on port 8701] [Selected]\n");
        host.tapRow(0);
        // 1.5 seconds of playback shows as 0:01.
        host.pass(1500);
        show("track_title Tuning Tone A\ntime_current 0:01\n");
        show("button pause\nbutton stop\n");
        // Paused, the time blinks: shown on every other tick.
        host.press("pause");
        View time = radio.findViewById(R.id.time_current);
        // Four 500 ms ticks while paused: the time is visible on exactly two of them.
        int shown = 0;
        for (int i = 0; i < 4; i++) {
            host.pass(500);
            shown += time.getVisibility() == View.VISIBLE ? 1 : 0;
        }
        assertEquals(2, shown);
        show("[Tuning Tone A] [A short test tone, played from the app] [Paused]");
        host.press("play");
        // Resuming keeps the position, so 100 ms later the time still reads 0:01.
        host.pass(100);
        show("time_current 0:01\n");
        // Stopping resets the time to 0:00 and removes the track title line.
        host.press("stop");
        String screen = show("time_current 0:00\n");
        assertFalse(screen, screen.contains("track_title"));
        host.tapRow(0);
        host.press("next");
        host.pass(1500);
        show("[Morning Tunes] [Live on port 8701] [Playing]");
        String live = host.screen();
        // (?s) lets .* run across lines, and the title must be one of TITLES followed by a line
        // break.
        assertTrue(live, live.matches("(?s).*track_title " + TITLES + "\n.*"));
        // The options menu's stop must act like the stop button.
        host.menu("stop");
        show("time_current 0:00\n");
    }

    @Test
    public void repeatAndShuffleFromMenuAndBoxes() {
        Radio54847 radio = open();
        // Each press of the repeat box moves one step: single, then all, then off; the shuffle box
        // toggles on and off.
        host.press("indicator_repeat_box");
        assertEquals("Repeating the current song.", ShadowToast.getTextOfLatestToast());
        host.press("indicator_repeat_box");
        assertEquals("Repeating all songs.", ShadowToast.getTextOfLatestToast());
        host.press("indicator_repeat_box");
        assertEquals("Repeat is off.", ShadowToast.getTextOfLatestToast());
        host.press("indicator_shuffle_box");
        assertEquals("Shuffle is on.", ShadowToast.getTextOfLatestToast());
        host.press("indicator_shuffle_box");
        assertEquals("Shuffle is off.", ShadowToast.getTextOfLatestToast());
        host.menu("shuffle_mode_on");
        // The menu sets the order on the screen's own playlist, which is read here directly.
        assertEquals(PlaybackOrder.SHUFFLE, radio.playlist.getPlaybackOrder());
        host.menu("shuffle_mode_off");
        // All: the last track is followed by the first; one: the track plays again; off: the next follows.
        host.menu("repeat_mode_all");
        // Row 4 is the last of the five rows, so after it ends, repeat all plays row 0, Tuning
        // Tone A.
        host.tapRow(4);
        host.pass(3500);
        show("track_title Tuning Tone A\n");
        host.menu("repeat_mode_single");
        host.pass(3500);
        show("track_title Tuning Tone A\n");
        // With repeat off, the tone is followed by row 1, the live station.
        host.menu("repeat_mode_off");
        host.pass(5000);
        show("[Morning Tunes] [Live on port 8701] [Playing]");
    }

    @Test
    public void trackInfoAndShareFromTheContextMenu() {
        open();
        // The next check reads the menu's items, so -1 leaves row 1's context menu open.
        host.context(1, -1);
        show("context item 0 Track info\ncontext item 1 Share\n");
        host.context(0, 0);
        // A progress dialog is shown first while the track info is gathered.
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
        show("dialog\nalertTitle Track info\ntitle_text Tuning Tone A\ndescription_heading Description\ndescription_text A short test tone, played from the app\n");
        host.dialog("positive");
        host.context(1, 0);
        // The blank line after the title precedes the station details that only a live station
        // has.
        String screen = show("title_text Morning Tunes\n\n");
        assertTrue(screen, screen.contains("shoutcast_text Station is online.\n"));
        host.back();
        host.context(0, 1);
        // Share starts an ACTION_SEND intent whose text names the track.
        show("started intent android.intent.action.SEND null text Listening to Tuning Tone A\n");
    }

    @Test
    public void trackInfoOfAStationThatNoLongerAnswersShowsItsTitleOnly() throws Exception {
        open();
        host.back();
        // Points the saved stream at a port where nothing answers; reopening loads the edited
        // file.
        editSaved("127.0.0.1:8701", "127.0.0.1:8799");
        host.tapRow(0);
        host.context(1, 0);
        String screen = show("dialog\nalertTitle Track info\ntitle_text Morning Tunes\ndescription_heading");
        assertFalse(screen, screen.contains("shoutcast_text"));
    }

    @Test
    public void aboutPreferencesAndGoToCurrentTrack() {
        open();
        ScreenChecks.aboutPreferencesAndNoCurrentTrack(host);
        // With a track of this list playing, it brings that row into view after a rotation, with no message.
        ScreenChecks.goToCurrentTrack(host, 4, "[Download Tone] [A recorded tone to download]", true);
    }

    @Test
    public void rotationKeepsListPositionOpenDialogAndPlayback() {
        Radio54847 radio = open();
        // Plays row 1 and scrolls to row 2 before the rotation, so all three kinds of state can be
        // checked afterwards.
        host.tapRow(1);
        host.pass(1500);
        radio.getListView().setSelection(2);
        host.context(1, 0);
        host.rotate();
        // Rotation creates a new activity, so the reference is read again.
        radio = (Radio54847) host.current();
        assertEquals(2, radio.getListView().getFirstVisiblePosition());
        show("dialog\nalertTitle Track info\ntitle_text Morning Tunes\n");
        host.back();
        String screen = show("button pause\nbutton stop\n");
        // 0:0[1-9] requires playback to have gone on through the rotation without restarting at
        // 0:00.
        assertTrue(screen, screen.matches("(?s).*track_title " + TITLES + "\ntime_current 0:0[1-9]\n.*"));
    }

    @Test
    public void trackInfoAskedBeforeATurnShowsAfterIt() {
        open();
        ScreenChecks.trackInfoAskedBeforeATurn(host, "Tuning Tone A");
    }
}
