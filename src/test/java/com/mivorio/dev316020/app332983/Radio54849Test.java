/*
 * Runs the Radio54849 section through its list, buttons, indicator boxes, menus, context menu and
 * rotation. Each test gets its own Host from open(), which launches the dashboard and taps row 1.
 * has() checks several fragments of host.screen() at once, and time is moved forward with
 * host.pass to time playback and blinking.
 */
package com.mivorio.dev316020.app332983;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.view.View;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import stubs.RadioServer;

/** The Radio54849 section, through its list, buttons and menus, on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class Radio54849Test {
    @BeforeClass
    public static void server() throws Exception {
        RadioServer.ensureStarted();
    }

    private static Host open() {
        Host host = new Host();
        host.launch();
        host.tapRow(1);
        return host;
    }

    /**
     * Each failure message shows the missing fragment and the whole screen.
     */
    private static void has(Host host, String... parts) {
        String screen = host.screen();
        for (String part : parts) {
            assertTrue(part + " in\n" + screen, screen.contains(part));
        }
    }

    @Test
    public void opensFromDashboardAndDropDownWithItsTitleAndHomeReturns() {
        Host host = open();
        has(host, "screen Radio54849\n", "row 1: [Radio 54849]");
        host.menu("home");
        assertTrue(host.current() instanceof MivorioDashboardActivity);
        host.tapRow(7);
        host.nav(1);
        has(host, "screen Radio54849\n");
    }

    @Test
    public void listsItsPlaylistBuiltFromItsArrays() {
        Host host = new Host();
        host.launch();
        // The service holds another section's playlist: this screen keeps its own.
        host.service(AudioService.class).setPlaylist(new PlaylistBuilder(host.app).setName("Radio54850/other")
                .addTracks(host.app, R.array.Radio54850_track_files, R.array.Radio54850_track_titles,
                        R.array.Radio54850_track_descriptions, R.array.Radio54850_track_types).build());
        // The rows come from Radio54849's own arrays, not from the Radio54850 playlist the service
        // holds.
        host.tapRow(1);
        has(host, "row 0: [Tuning Tone B] [A short test tone, played from the app]", "row 1: [Morning Tunes] [Live on port 8701]\n", "row 2: [Download Tone]");
    }

    @Test
    public void playsPausesResumesStopsAndSteps() {
        Host host = open();
        host.tapRow(0);
        // 1.2 seconds of playback reads 0:01.
        host.pass(1200);
        has(host, "[Tuning Tone B] [A short test tone, played from the app] [Playing]", "track_title Tuning Tone B\ntime_current 0:01", "button pause");
        View time = host.current().findViewById(R.id.time_current);
        host.press("pause");
        has(host, "[Paused]", "time_current 0:01", "button play");
        host.pass(500);
        // Two samples taken 500 ms apart must differ, so the paused time is blinking.
        boolean shown = time.getVisibility() == View.VISIBLE;
        host.pass(500);
        assertTrue("the time blinks", shown != (time.getVisibility() == View.VISIBLE));
        host.press("play");
        host.pass(1000);
        // One more second of playback after resuming goes from 0:01 to 0:02.
        has(host, "[Playing]", "time_current 0:02");
        host.press("next");
        host.pass(1000);
        has(host, "[Morning Tunes] [Live on port 8701] [Playing]");
        assertTrue("the station's title", host.screen().matches("(?s).*track_title (Morning Tunes - The Early Set|Jazz & Blues Hour|News <Live>)\n.*"));
        host.press("prev");
        host.pass(1000);
        has(host, "[Tuning Tone B] [A short test tone, played from the app] [Playing]");
        host.press("stop");
        String screen = host.screen();
        assertTrue(screen, screen.contains("time_current 0:00") && !screen.contains("track_title") && !screen.contains("[Playing]"));
        // Plays row 2 and then stops it from the options menu instead of the button.
        host.tapRow(2);
        host.pass(1000);
        host.menu("stop");
        has(host, "time_current 0:00", "button play");
        // While the service plays another section's playlist, next and previous move this list's current track.
        Radio54849 radio = (Radio54849) host.current();
        // The service's new playlist belongs to another section. After row 2 was played, next
        // gives 0 and two prevs give 2 and then 1, so the index wraps over the three rows.
        host.service(AudioService.class).setPlaylist(new PlaylistBuilder(host.app).setName("Radio54850/other").build());
        host.press("next");
        assertEquals(0, radio.playlist.getCurrentIndex());
        host.press("prev");
        host.press("prev");
        assertEquals(1, radio.playlist.getCurrentIndex());
    }

    @Test
    public void repeatAndShuffleFromMenuAndIndicatorBoxes() {
        Host host = open();
        // Four presses go single, all, off and single again, showing that the cycle wraps.
        String[] repeat = {"Repeating the current song.", "Repeating all songs.", "Repeat is off.", "Repeating the current song."};
        for (String message : repeat) {
            host.press("indicator_repeat_box");
            has(host, "toast " + message);
        }
        host.menu("repeat_mode_all");
        // The box steps on from the mode the menu set, so after "all" it goes to off.
        host.press("indicator_repeat_box");
        has(host, "toast Repeat is off.");
        host.press("indicator_shuffle_box");
        has(host, "toast Shuffle is on.");
        host.press("indicator_shuffle_box");
        has(host, "toast Shuffle is off.");
        host.menu("shuffle_mode_on");
        // Likewise, after the menu turns shuffle on, one press turns it off.
        host.press("indicator_shuffle_box");
        has(host, "toast Shuffle is off.");
    }

    @Test
    public void trackInfoAndShareFromTheContextMenu() {
        Host host = open();
        host.context(1, 0);
        // The progress dialog is the first one shown, before the track info.
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
        has(host, "title_text Morning Tunes\n\n", "shoutcast_text Station is online.\nListeners:", "description_text Live on port 8701");
        host.dialog("positive");
        host.context(0, 0);
        has(host, "title_text Tuning Tone B\n", "description_text A short test tone");
        host.back();
        // The device cannot read the remote file's tags: title and description alone.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://127.0.0.1:8700/download_tone.mp3", java.util.Map.of()), new IllegalArgumentException());
        host.context(2, 0);
        has(host, "title_text Download Tone\n", "description_text A recorded tone to download");
        host.back();
        host.context(2, 1);
        // Sharing a remote track adds its URL after the title.
        has(host, "started intent android.intent.action.SEND null text Listening to Download Tone http://127.0.0.1:8700/download_tone.mp3\n");
    }

    @Test
    public void optionsMenuAboutPreferencesAndGoToCurrentTrack() {
        Host host = open();
        ScreenChecks.aboutPreferencesAndNoCurrentTrack(host);
        // With a track of this list playing, it brings that row into view after a rotation, with no message.
        ScreenChecks.goToCurrentTrack(host, 2, "[Download Tone] [A recorded tone to download]", false);
    }

    @Test
    public void rotationKeepsTheTrackInfoDialogAndThePlayingTrack() {
        Host host = open();
        host.tapRow(0);
        host.pass(1000);
        host.context(1, 0);
        host.rotate();
        // The track info dialog and the playing track must both survive the rotation, and the
        // activity must not be finishing.
        has(host, "[Tuning Tone B] [A short test tone, played from the app] [Playing]", "track_title Tuning Tone B", "button pause",
                "dialog\nalertTitle Track info", "description_text Live on port 8701");
        assertFalse(host.current().isFinishing());
    }
}
