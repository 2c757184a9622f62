/*
 * Drives the Radio54852 screen end to end under Robolectric through a shared Host, which launches
 * the dashboard, taps rows, presses buttons, opens menus, advances the clock and reports what is
 * on screen. Each test starts from open(), which reaches the screen through dashboard row 4, after
 * the class-level server start has run. The helpers text, shown and spinning look views up in
 * whatever activity is current when they are called, so they stay correct after a rotation or
 * restart replaces it. Checks that every playlist screen shares are delegated to ScreenChecks.
 */
package com.mivorio.dev316020.app332983;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import stubs.RadioServer;

/** Radio54852's jobs through the dashboard, its list, buttons and menus, on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h400dp")
public class Radio54852Test {
    /**
     * JUnit builds a new instance for each test, so every test gets its own Host with no activity
     * stack carried over.
     */
    private final Host host = new Host();
    /** The titles the station on port 8701 plays in turn (stubs/radio.conf). */
    private static final List<String> STATION = List.of("Morning Tunes - The Early Set", "Jazz & Blues Hour", "News <Live>");

    @BeforeClass
    public static void server() throws Exception {
        // Runs once, before any Host exists, because every test opens a screen whose list and
        // streams come from this server.
        RadioServer.ensureStarted();
    }

    private Radio54852 open() {
        host.launch();
        // Dashboard row 4 leads here, the same index the first test expects in the action bar's
        // navigation.
        host.tapRow(4);
        return (Radio54852) host.current();
    }

    private String text(int id) {
        // Reads through host.current() on each call rather than through a kept reference, so it
        // still works after the activity is recreated.
        return ((TextView) host.current().findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return host.current().findViewById(id).isShown();
    }

    /**
     * Walks the view tree depth first and reports any visible ProgressBar; SeekBar is excluded
     * because it extends ProgressBar, so the seek bar of the controls would otherwise count as a
     * spinner.
     */
    private static boolean spinning(View view) {
        if (view instanceof ProgressBar && !(view instanceof SeekBar) && view.isShown()) {
            return true;
        }
        // The instanceof test sits in the loop condition, so a plain View ends the loop before any
        // cast to ViewGroup.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (spinning(((ViewGroup) view).getChildAt(i))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void opensFromDashboardAndDropDownAndGoesHome() {
        Radio54852 radio = open();
        assertEquals(4, radio.getSupportActionBar().getSelectedNavigationIndex());
        assertTrue(host.screen().contains("row 4: [Radio 54852]"));
        host.menu("home");
        assertEquals(MivorioDashboardActivity.class, host.current().getClass());
        // Goes to About (row 7) and then picks this screen from the drop-down, which tests the
        // second way in.
        host.tapRow(7);
        host.nav(4);
        assertEquals(Radio54852.class, host.current().getClass());
    }

    @Test
    public void expandsSavesReloadsAndRefreshes() {
        List<String> got = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        // Registers for all three playlist broadcasts, with the default category added to the
        // filter.
        for (String b : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED" }) {
            filter.addAction("com.mivorio.dev316020.app332983.Radio54852.PlaylistManager.broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Activity screen = host.current();
                // The regex strips everything up to the last dot, so
                // "...broadcast.PLAYLIST_LOADED" is stored as "PLAYLIST_LOADED", with " spinning"
                // appended if a progress bar is visible when the broadcast arrives.
                got.add(intent.getAction().replaceAll(".*\\.", "") + (spinning(screen.getWindow().getDecorView()) ? " spinning" : ""));
            }
        }, filter);
        Radio54852 radio = open();
        // With nothing saved, the manager first reports NOT_LOADED and then expands the list while
        // the spinner is still showing.
        assertEquals(List.of("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED spinning"), got);
        assertEquals(4, radio.getListAdapter().getCount());
        assertEquals("City Beat (128k)", ((AudioItem) radio.getListAdapter().getItem(2)).getTitle());
        assertTrue(!spinning(radio.getWindow().getDecorView()));
        host.back();
        got.clear();
        // Starting the activity again finds the saved list, so only LOADED arrives, with no
        // expansion.
        radio = (Radio54852) host.start(new Intent(host.app, Radio54852.class));
        assertEquals(List.of("PLAYLIST_LOADED"), got);
        assertEquals(4, radio.getListAdapter().getCount());
        // Refresh reloads and expands again, but no spinner is visible when either broadcast
        // arrives.
        host.menu("refresh");
        assertEquals(List.of("PLAYLIST_LOADED", "PLAYLIST_EXPANDED"), got);
        assertEquals(4, radio.getListAdapter().getCount());
    }

    @Test
    public void playsPausesResumesStopsAndSkips() {
        Radio54852 radio = open();
        host.tapRow(0);
        // After 1.5 s of the tone, the clock shows whole seconds elapsed, which is 0:01.
        host.pass(1500);
        assertEquals("Tuning Tone E", text(R.id.track_title));
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        host.press("pause");
        host.pass(1000);
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        // While paused, the current-time view toggles its visibility, so its state half a second
        // later must differ.
        int before = radio.currentTimeView.getVisibility();
        host.pass(500);
        assertNotEquals(before, radio.currentTimeView.getVisibility());
        host.press("play");
        host.pass(1000);
        // Playback resumes from 0:01, so one more second gives 0:02.
        assertEquals("0:02", text(R.id.time_current));
        host.press("stop");
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));
        host.press("next");
        host.pass(1500);
        // Next moves to the live station; any of its titles is accepted, since which one plays
        // depends on timing.
        assertTrue(STATION.contains(text(R.id.track_title)));
        assertTrue(((SeekBar) radio.findViewById(R.id.seekbar)).getProgress() > 0);
        host.press("prev");
        host.pass(500);
        // Prev goes back to the first track, index 0.
        assertEquals(0, radio.audioService.getPlaylist().getCurrentIndex());
        host.menu("stop");
        assertEquals(PlaybackState.Stopped, radio.audioService.getState());
        assertTrue(shown(R.id.play));
    }

    @Test
    public void repeatAndShuffle() {
        Radio54852 radio = open();
        host.menu("repeat_mode_single");
        // With single repeat, the tone ends inside the 4 s and starts again, so the index stays 0
        // and the track is still playing.
        host.tapRow(0);
        host.pass(4000);
        assertEquals(0, radio.playlist.getCurrentIndex());
        assertTrue(radio.audioService.isPlaying());
        host.menu("repeat_mode_all");
        // Row 3 is the last row; with repeat all, its end wraps playback to index 0.
        host.tapRow(3);
        host.pass(4000);
        assertEquals(0, radio.playlist.getCurrentIndex());
        host.menu("repeat_mode_off");
        // With repeat off, the end of the last row stops playback.
        host.tapRow(3);
        host.pass(4000);
        assertEquals(PlaybackState.Stopped, radio.audioService.getState());
        host.menu("shuffle_mode_on");
        assertEquals(PlaybackOrder.SHUFFLE, radio.playlist.getPlaybackOrder());
        host.menu("shuffle_mode_off");
        assertEquals(PlaybackOrder.SEQUENTIAL, radio.playlist.getPlaybackOrder());
        ScreenChecks.modeBoxes(host);
    }

    @Test
    public void trackInfoAndShare() {
        open();
        // context(row, item) picks an item from a row's context menu: 0 opens track info and 1
        // shares.
        host.context(0, 0);
        // A ProgressDialog is shown while the track's tags load.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
        String info = host.screen();
        assertTrue(info, info.contains("title_text Tuning Tone E") && info.contains("description_text A short test tone"));
        host.dialog("positive");
        host.context(1, 0);
        info = host.screen();
        assertTrue(info, info.contains("title_text Morning Tunes (128k)") && info.contains("shoutcast_text Station is online."));
        host.back();
        host.context(2, 1);
        // The share text comes from the listening_to string, formatted with the row's title and
        // stream URL.
        assertTrue(host.screen().contains("started intent " + Intent.ACTION_SEND + " null text "
                + host.app.getString(R.string.listening_to, "City Beat (128k) http://127.0.0.1:8703/;stream.mp3")));
    }

    @Test
    public void aboutPreferencesAndCurrentTrack() {
        open();
        ScreenChecks.aboutPreferencesAndNoCurrentTrack(host);
        // With a track of this list playing, it brings that row into view after a rotation, with no message.
        ScreenChecks.goToCurrentTrack(host, 3, "[Download Tone] [A recorded tone to download]", true);
    }

    @Test
    public void rotationKeepsListDialogAndPlayback() {
        Radio54852 radio = open();
        host.tapRow(1);
        host.pass(1000);
        // Selecting row 2 scrolls the list, so the first visible position is above 0 before the
        // turn.
        radio.getListView().setSelection(2);
        host.pass(100);
        host.context(2, 0);
        int first = radio.getListView().getFirstVisiblePosition();
        assertTrue(first > 0);
        host.rotate();
        radio = (Radio54852) host.current();
        // After rotation the new activity restores the same scroll position, the open info dialog
        // and the playing live track.
        assertEquals(first, radio.getListView().getFirstVisiblePosition());
        assertTrue(host.screen().contains("title_text City Beat (128k)"));
        assertTrue(shown(R.id.pause));
        assertTrue(STATION.contains(text(R.id.track_title)));
    }

    @Test
    public void trackInfoAskedBeforeATurnShowsAfterIt() {
        open();
        ScreenChecks.trackInfoAskedBeforeATurn(host, "Tuning Tone E");
    }
}
