package com.mivorio.dev316020.app332983;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.RadioServer;

/** Radio54851 (no `playlist` entry: its list is built at once from its arrays) through the screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h720dp")
public class Radio54851Test {
    private final Host host = new Host();

    @BeforeClass
    public static void startServer() throws Exception {
        RadioServer.ensureStarted();
    }

    private Radio54851 open() {
        host.launch();
        host.tapRow(3);
        return (Radio54851) host.current();
    }

    /** Lets the device's clock run until the screen shows the text. */
    private String waitScreen(String text) {
        String screen = host.screen();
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
        host.tapRow(2);
        host.nav(3);
        assertEquals(Radio54851.class, host.current().getClass());
        assertTrue(host.screen().contains("row 3: [Radio 54851]"));
        host.menu("home");
        assertEquals(MivorioDashboardActivity.class, host.current().getClass());
    }

    @Test
    public void listIsBuiltAtOnceFromItsArrays() {
        Radio54851 radio = open();
        // Listed in onCreate, no manager involved.
        assertEquals(3, radio.getListAdapter().getCount());
        String screen = host.screen();
        assertTrue(screen, screen.contains("row 0: [Tuning Tone D] [A short test tone, played from the app]") && screen.contains("\nrow 1: [City Beat] [Live on port 8703]\nrow 2: [Night Owl] [Off the air for now]\n"));
        host.menu("refresh");
        assertTrue(host.screen().contains("no menu item refresh"));
        assertFalse(host.current().getFileStreamPath("Radio54851_playlist.json").exists());
    }

    @Test
    public void tapPlaysAndTheButtonsFollowTheState() {
        Radio54851 radio = open();
        host.tapRow(0);
        host.pass(1500);
        assertTrue(waitScreen("track_title Tuning Tone D").contains("time_current 0:01\n"));
        assertTrue(host.screen().contains("button pause"));

        host.press("pause");
        String paused = host.screen();
        assertTrue(paused, paused.contains("button play") && paused.contains("time_current 0:01\n"));
        int[] seen = new int[2];
        for (int i = 0; i < 6; i++) {
            host.pass(250);
            seen[radio.currentTimeView.getVisibility() == View.VISIBLE ? 0 : 1]++;
        }
        assertTrue("the time blinks while paused", seen[0] > 0 && seen[1] > 0);
        assertEquals(1, radio.audioService.getPosition() / 1000);

        host.press("play");
        assertTrue(host.screen().contains("button pause"));
        host.press("stop");
        String stopped = host.screen();
        assertTrue(stopped, stopped.contains("time_current 0:00\n") && !stopped.contains("track_title") && stopped.contains("button play"));

        host.press("next");
        // A live stream: the station's own title follows the now-playing text.
        waitScreen("track_title City Beat - ");
        host.press("prev");
        waitScreen("track_title Tuning Tone D");
        host.menu("stop");
        assertTrue(waitScreen("button play").contains("time_current 0:00\n"));
        // The offline station: its error stays as the title.
        host.tapRow(2);
        waitScreen("track_title " + host.app.getString(R.string.shoutcast_stream_offline) + "\n");
    }

    @Test
    public void nextMovesTheSelectionWhenAnotherScreenPlays() {
        host.launch();
        host.tapRow(2);
        host.waitFor(() -> host.screen().contains("[City Beat]"), 5000);
        host.tapRow(0);
        host.nav(3);
        Radio54851 radio = (Radio54851) host.current();
        int before = radio.playlist.getCurrentIndex();
        host.press("next");
        assertEquals(before + 1, radio.playlist.getCurrentIndex());
        assertFalse(host.screen().contains("track_title"));
    }

    @Test
    public void repeatAndShuffleFromTheMenuAndTheBoxes() {
        Radio54851 radio = open();
        Playlist played = radio.audioService.getPlaylist();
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
        host.context(2, 0);
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
        assertTrue(waitScreen("Station is offline.").contains("title_text Night Owl"));
        host.dialog("positive");
        host.context(0, 0);
        assertTrue(waitScreen("title_text Tuning Tone D").contains("description_text A short test tone"));
        host.dialog("positive");

        // The station's status page cannot be had: the dialog shows what the row holds.
        RadioServer.ensureStarted().close();
        try {
            host.context(1, 0);
            String fallback = waitScreen("title_text City Beat");
            assertFalse(fallback, fallback.contains("shoutcast_text"));
        } finally {
            RadioServer.ensureStarted();
        }
        host.dialog("positive");

        host.context(0, 1);
        assertTrue(host.screen().contains("started intent android.intent.action.SEND null text Listening to Tuning Tone D\n"));
    }

    @Test
    public void optionsMenuAboutPreferencesAndCurrentTrack() {
        open();
        host.menu("goto_current_track");
        assertEquals(host.app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        host.menu("about");
        assertTrue(host.screen().contains("alertTitle Mivorio Radio"));
        host.back();
        host.menu("preferences");
        assertEquals(MivorioPreferencesActivity.class, host.current().getClass());
        host.back();
        // With a track of this list playing, it brings that row into view after a rotation, with no message.
        ScreenChecks.goToCurrentTrack(host, 1, "[City Beat] [Live on port 8703]", false);
    }

    @Test
    @Config(qualifiers = "h300dp")
    public void rotationKeepsListPositionDialogAndPlayback() {
        Radio54851 radio = open();
        host.tapRow(1);
        waitScreen("button pause");
        radio.getListView().setSelection(1);
        host.settle();
        host.context(2, 0);
        waitScreen("Station is offline.");
        host.rotate();
        String screen = waitScreen("button pause");
        assertTrue(screen, screen.contains("Station is offline.") && screen.contains("track_title City Beat"));
    }
}
