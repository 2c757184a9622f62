package com.mivorio.dev316020.app332983;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubs.RadioServer;

/** Radio54850 (a `playlist` entry: its manager expands, saves and reloads it) through the screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h720dp")
public class Radio54850Test {
    private static final String MANAGER = "com.mivorio.dev316020.app332983.Radio54850.PlaylistManager.broadcast.";
    private final Host host = new Host();

    @BeforeClass
    public static void startServer() throws Exception {
        RadioServer.ensureStarted();
    }

    private Radio54850 open() {
        host.launch();
        host.tapRow(2);
        Radio54850 radio = (Radio54850) host.current();
        host.waitFor(() -> radio.getListAdapter() != null && radio.getListAdapter().getCount() == 5, 5000);
        return radio;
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
        host.tapRow(3);
        host.nav(2);
        assertEquals(Radio54850.class, host.current().getClass());
        assertTrue(host.screen().contains("row 2: [Radio 54850]"));
        host.menu("home");
        assertEquals(MivorioDashboardActivity.class, host.current().getClass());
    }

    @Test
    public void managerExpandsSavesAndReloadsWithinADay() {
        List<String> events = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String kind : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED" }) {
            filter.addAction(MANAGER + kind);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent.getAction().substring(MANAGER.length()));
            }
        }, filter);
        Radio54850 radio = open();
        // The .m3u entry became one row per station.
        assertTrue(host.screen(), host.screen().contains("row 1: [City Beat] [Every station of the guide]"));
        assertTrue(radio.getFileStreamPath("Radio54850_playlist.json").exists());

        MenuBuilder menu = new MenuBuilder(radio);
        radio.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        MenuItem refresh = menu.findItem(R.id.refresh);
        radio.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, refresh);
        assertNotNull("spinner while expanding", refresh.getActionView());
        host.settle();
        assertNull(refresh.getActionView());

        host.back();
        host.tapRow(2);
        assertEquals(List.of("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_EXPANDED", "PLAYLIST_LOADED"), events);
    }

    @Test
    public void tapPlaysAndTheButtonsFollowTheState() {
        Radio54850 radio = open();
        host.tapRow(0);
        host.pass(1500);
        assertTrue(waitScreen("track_title Tuning Tone C").contains("time_current 0:01\n"));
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
        waitScreen("track_title Tuning Tone C");
        host.menu("stop");
        assertTrue(waitScreen("button play").contains("time_current 0:00\n"));
        // The offline station: its error stays as the title.
        host.tapRow(4);
        waitScreen("track_title " + host.app.getString(R.string.shoutcast_stream_offline) + "\n");
    }

    @Test
    public void nextMovesTheSelectionWhenAnotherScreenPlays() {
        host.launch();
        host.tapRow(3);
        host.tapRow(0);
        host.nav(2);
        Radio54850 radio = (Radio54850) host.current();
        int before = radio.playlist.getCurrentIndex();
        host.press("next");
        assertEquals(before + 1, radio.playlist.getCurrentIndex());
        assertFalse(host.screen().contains("track_title"));
    }

    @Test
    public void repeatAndShuffleFromTheMenuAndTheBoxes() {
        Radio54850 radio = open();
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
        host.context(4, 0);
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
        assertTrue(waitScreen("Station is offline.").contains("title_text Night Owl"));
        host.dialog("positive");
        host.context(0, 0);
        assertTrue(waitScreen("title_text Tuning Tone C").contains("description_text A short test tone"));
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
        assertTrue(host.screen().contains("started intent android.intent.action.SEND null text Listening to Tuning Tone C\n"));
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
        ScreenChecks.goToCurrentTrack(host, 2, "[Morning Tunes] [Every station of the guide]", false);
    }

    @Test
    @Config(qualifiers = "h470dp")
    public void rotationKeepsListPositionDialogAndPlayback() {
        Radio54850 radio = open();
        host.tapRow(1);
        waitScreen("button pause");
        radio.getListView().setSelection(2);
        host.settle();
        host.context(4, 0);
        waitScreen("Station is offline.");
        host.rotate();
        radio = (Radio54850) host.current();
        String screen = waitScreen("button pause");
        assertTrue(screen, screen.contains("Station is offline.") && screen.contains("track_title City Beat"));
        assertEquals(2, radio.getListView().getFirstVisiblePosition());
    }
}
