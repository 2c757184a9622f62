/*
 * Holds checks that every playlist screen test runs the same way against its own activity through
 * Host: the repeat and shuffle boxes, About, Preferences, Go to current track, and track info
 * asked just before a rotation. The methods are static and only read or drive state through Host
 * and the AudioService it returns, so each one starts from whatever screen the caller opened.
 */
package com.mivorio.dev316020.app332983;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;

/** Checks that every playlist screen passes the same way, each through its own code. */
final class ScreenChecks {
    /**
     * Only static checks; no instances.
     */
    private ScreenChecks() {
    }

    /** What follows the last track when it ends by itself: the repeat mode the playlist holds. */
    static String afterLast(Playlist playlist) {
        // Moves the playlist's current index to the last track, so calling this changes the
        // playlist it reads.
        playlist.setCurrentIndex(playlist.size() - 1);
        // Example with three tracks: from index 2, no move means "off", a wrap to 0 means "all",
        // and any other index means "one".
        return !playlist.moveToNext(AdvanceMode.AUTOMATIC) ? "off" : playlist.getCurrentIndex() == 0 ? "all" : "one";
    }

    /**
     * Each box reads the mode it changes, starting from off and sequential; the mode chosen in the
     * menu outlives a rotation, in the service's playlist and in the box.
     */
    static void modeBoxes(Host host) {
        // Each press moves repeat one step, off to single to all to off, and shows a matching
        // toast.
        for (String toast : new String[] { "Repeating the current song.", "Repeating all songs.", "Repeat is off." }) {
            host.press("indicator_repeat_box");
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }
        host.press("indicator_shuffle_box");
        assertEquals("Shuffle is on.", ShadowToast.getTextOfLatestToast());
        host.press("indicator_shuffle_box");
        assertEquals("Shuffle is off.", ShadowToast.getTextOfLatestToast());
        host.menu("repeat_mode_all");
        host.rotate();
        // Reads the mode from the service's playlist after the turn, not from the activity.
        assertEquals("all", afterLast(host.service(AudioService.class).getPlaylist()));
        // The recreated box still knows the mode is all, so its next step is off.
        host.press("indicator_repeat_box");
        assertEquals("Repeat is off.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * About shows the app's dialog and Preferences its screen; with nothing playing, Go to current
     * track leaves this screen in front and says so.
     */
    static void aboutPreferencesAndNoCurrentTrack(Host host) {
        // Captures the class name before leaving, so the last check can confirm this same screen
        // is in front again.
        String screen = "screen " + host.current().getClass().getSimpleName() + "\n";
        host.menu("about");
        assertTrue(host.screen(), host.screen().contains("dialog\nalertTitle Mivorio Radio 1.0\n"));
        host.back();
        host.menu("preferences");
        assertEquals(MivorioPreferencesActivity.class, host.current().getClass());
        host.back();
        host.menu("goto_current_track");
        assertTrue(host.screen(), host.screen().contains(screen));
        assertEquals(host.app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Plays the first row and presses Next until row last plays, then rotates: Go to current track
     * shows that row, with no message. Where hidden, the rotated list does not show it before.
     */
    static void goToCurrentTrack(Host host, int last, String row, boolean hidden) {
        host.tapRow(0);
        // Presses Next last times from row 0, for example 3 times to reach row 3.
        for (int i = 0; i < last; i++) {
            host.press("next");
        }
        AudioService service = host.service(AudioService.class);
        // Each poll advances the clock by 100 ms, and the wait covers real time for live stations.
        assertTrue(host.waitFor(() -> { host.pass(100); return service.isPlaying() && service.getPlaylist().getCurrentIndex() == last; }, 8000));
        host.rotate();
        String line = "row " + last + ": " + row + " [Playing]\n";
        // When hidden is set, the target row must be out of view after the turn, so the menu item
        // is what brings it back.
        assertTrue(!hidden || !host.screen().contains(line));
        // The toast count must not change, so no message such as no_current_track is shown.
        int toasts = ShadowToast.shownToastCount();
        host.menu("goto_current_track");
        assertTrue(host.screen(), host.screen().contains(line));
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    /**
     * Track info of row 0, an asset, asked while another of the app's tasks runs (they run one at a
     * time), and a turn before its tags arrive: the info shows once they do.
     */
    static void trackInfoAskedBeforeATurn(Host host, String title) {
        // AsyncTask.execute queues on the serial executor, so this blocking task holds back the
        // track info task until the latch opens.
        CountDownLatch running = new CountDownLatch(1);
        AsyncTask.execute(() -> {
            try {
                running.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        try {
            host.context(0, 0);
            host.rotate();
        } finally {
            // Releases the latch even if the steps throw, so the executor is not left blocked for
            // later tasks.
            running.countDown();
        }
        // The queued info task now runs, and its result must reach the dialog of the recreated
        // activity.
        host.pass(500);
        assertTrue(host.screen(), host.screen().contains("dialog\nalertTitle Track info\ntitle_text " + title + "\n"));
    }
}
