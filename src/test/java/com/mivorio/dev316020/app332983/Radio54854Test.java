/*
 * Drives the Radio54854 screen, whose list comes from one playlist entry expanded into rows and
 * saved to Radio54854_playlist.json in the app's files directory. Tests open it from dashboard row
 * 6 and read results from Host's screen dump and the activity's playlist. They cover refreshing
 * while a station plays, reading the saved file back, controls that move only this list's
 * selection while another screen's track plays, repeat and shuffle, track info of an offline
 * station, sharing and rotation.
 */
package com.mivorio.dev316020.app332983;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubs.RadioServer;

/** Radio54854's jobs (its list comes from a playlist entry), through the dashboard, buttons and menus. */
@RunWith(RobolectricTestRunner.class)
public class Radio54854Test {
    /**
     * The row prefixes end in a space, so the state tag such as "[Playing]" can be appended
     * directly.
     */
    private static final String ROW0 = "row 0: [Tuning Tone G] [A short test tone, played from the app] ";
    private static final String ROW1 = "row 1: [City Beat] [Live on port 8703] ";
    private final Host host = new Host();

    @BeforeClass
    public static void startServer() throws Exception {
        RadioServer.ensureStarted();
    }

    private Radio54854 open() {
        host.launch();
        host.tapRow(6);
        return (Radio54854) host.current();
    }

    private static void has(String screen, String... parts) {
        for (String part : parts) {
            assertTrue(part + " in\n" + screen, screen.contains(part));
        }
    }

    @Test
    public void opensFromDashboardAndDropDownAndHomeReturns() {
        open();
        has(host.screen(), "screen Radio54854\n", "row 6: [Radio 54854]");
        host.nav(5);
        host.nav(6);
        has(host.screen(), "started activity .Radio54854\n", "row 6: [Radio 54854]");
        host.menu("home");
        assertTrue(host.current() instanceof MivorioDashboardActivity);
    }

    @Test
    public void playlistIsExpandedSavedReloadedAndRefreshed() throws Exception {
        Radio54854 radio = open();
        // Item 4 exists in the playlist model, even though only the first rows are checked on
        // screen.
        assertEquals("Night Owl (off air)", radio.playlist.getItem(4).getTitle());
        has(host.screen(), ROW0 + "[Selected]\n", "row 1: [City Beat] [Live on port 8703]\n", "row 2: [City Beat] [Every station of the guide]\n");
        // Refresh from the action bar while a station plays: the spinner shows until the manager has
        // expanded the list again, which keeps the playing row.
        host.tapRow(1);
        host.pass(300);
        // Clicks the refresh view in the action bar directly, instead of going through host.menu.
        host.current().getWindow().getDecorView().findViewById(R.id.refresh).performClick();
        // While the reload runs, a spinner replaces the refresh item; settle lets the reload
        // finish, and the item comes back.
        has(host.screen(), "progress spinner\n");
        host.settle();
        has(host.screen(), "refresh Refresh\n", ROW1 + "[Playing]\n");
        host.back();
        // Edits the saved JSON and reopens; the changed title proves the list is read from this
        // file rather than fetched again.
        File saved = new File(host.app.getFilesDir(), "Radio54854_playlist.json");
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        Files.write(saved.toPath(), json.replace("Night Owl (off air)", "Night Owl (saved)").getBytes(StandardCharsets.UTF_8));
        radio = open();
        assertEquals("Night Owl (saved)", radio.playlist.getItem(4).getTitle());
    }

    @Test
    public void playPauseStopAndMoveThroughTheList() {
        host.launch();
        // Starts Radio54853's row 0 first, so the service is playing a track that is not in this
        // list.
        host.tapRow(5);
        host.tapRow(0);
        host.pass(1200);
        host.back();
        open();
        // Radio54853's tone plays on: next and prev move this list's selection only.
        host.press("next");
        has(host.screen(), ROW1 + "[Selected]\n");
        host.press("prev");
        has(host.screen(), ROW0 + "[Selected]\n");
        // The service still plays Radio54853's tone after Next and Prev here.
        assertEquals("Tuning Tone F", host.service(AudioService.class).getNowPlayingText());
        host.tapRow(1);
        // 7 s covers the network connection; the regex accepts either station title and a clock of
        // 0:06 or 0:07.
        host.pass(7000);
        String live = host.screen();
        has(live, ROW1 + "[Playing]\n", "button pause\n");
        assertTrue(live, live.matches("(?s).*track_title City Beat - (Top of the Hour|Traffic & Weather)\n.*time_current 0:0[67]\n.*"));
        host.press("pause");
        host.pass(500);
        String paused = host.screen();
        has(paused, ROW1 + "[Paused]\n", "button play\n");
        assertFalse(paused, paused.contains("time_current"));
        host.press("play");
        host.pass(300);
        // Only checks that the clock is visible again after resuming, not its value.
        has(host.screen(), ROW1 + "[Playing]\n", "time_current 0:0");
        host.press("next");
        host.pass(300);
        // Next moves playback on to row 2, which is the same station with a different description.
        has(host.screen(), "row 2: [City Beat] [Every station of the guide] [Playing]\n");
        host.menu("stop");
        String stopped = host.screen();
        has(stopped, "time_current 0:00\n", "button play\n", "row 2: [City Beat] [Every station of the guide] [Selected]\n");
        assertFalse(stopped, stopped.contains("track_title"));
    }

    @Test
    public void repeatAndShuffleFromTheMenuAndTheBoxes() {
        Radio54854 radio = open();
        host.menu("repeat_mode_single");
        host.tapRow(0);
        // Single repeat keeps row 0 playing; once repeat is off, the tone's end advances to the
        // live row 1.
        host.pass(3700);
        has(host.screen(), ROW0 + "[Playing]\n");
        host.menu("repeat_mode_off");
        host.pass(3500);
        // The live station's check runs on the network: give it real time too.
        host.waitFor(() -> { host.pass(100); return host.screen().contains(ROW1 + "[Playing]\n"); }, 8000);
        has(host.screen(), ROW1 + "[Playing]\n");
        host.menu("shuffle_mode_on");
        assertEquals(PlaybackOrder.SHUFFLE, radio.playlist.getPlaybackOrder());
        host.menu("shuffle_mode_off");
        assertEquals(PlaybackOrder.SEQUENTIAL, radio.playlist.getPlaybackOrder());
        ScreenChecks.modeBoxes(host);
    }

    @Test
    public void trackInfoOfAnAssetAndOfAnOfflineStationAndShare() {
        open();
        host.context(0, 0);
        assertTrue(org.robolectric.shadows.ShadowDialog.getShownDialogs().get(0) instanceof android.app.ProgressDialog);
        String asset = host.screen();
        has(asset, "dialog\nalertTitle Track info\ntitle_text Tuning Tone G\ndescription_heading Description\n");
        assertFalse(asset, asset.contains("artist_heading"));
        host.dialog("positive");
        // Row 4 is the off-air entry, and its info reports the station offline.
        host.context(4, 0);
        host.waitFor(() -> host.screen().contains("Station is offline."), 5000);
        has(host.screen(), "title_text Night Owl (off air)\n", "shoutcast_text Station is offline.\n",
                "description_text Every station of the guide\n");
        host.back();
        host.context(1, 1);
        has(host.screen(), "started intent android.intent.action.SEND null text Listening to City Beat "
                + "http://127.0.0.1:8703/;stream.mp3\n");
    }

    @Test
    public void aboutPreferencesAndGoToCurrentTrack() {
        open();
        ScreenChecks.aboutPreferencesAndNoCurrentTrack(host);
        // With a track of this list playing, it brings that row into view after a rotation, with no message.
        ScreenChecks.goToCurrentTrack(host, 3, "[Morning Tunes] [Every station of the guide]", true);
    }

    @Test
    public void rotationKeepsListPositionTrackInfoDialogAndPausedTrack() {
        Radio54854 radio = open();
        host.tapRow(0);
        host.pass(1200);
        host.press("pause");
        // Sets a scroll position and opens the info dialog while paused, so the rotation must
        // restore all three.
        radio.getListView().setSelection(2);
        host.context(0, 0);
        host.rotate();
        radio = (Radio54854) host.current();
        assertEquals(2, radio.getListView().getFirstVisiblePosition());
        assertEquals(PlaybackState.Paused, radio.playlist.getPlayerState());
        has(host.screen(), "track_title Tuning Tone G\n", "button play\n", "dialog\nalertTitle Track info\ntitle_text Tuning Tone G\n");
        host.pass(500);
        // Half a second after the turn, the paused clock is hidden, just as after a pause.
        assertFalse(host.screen().contains("time_current"));
    }

    @Test
    public void trackInfoAskedBeforeATurnShowsAfterIt() {
        open();
        ScreenChecks.trackInfoAskedBeforeATurn(host, "Tuning Tone G");
    }
}
