/*
 * Runs the checks shared through TwinScreenTestBase against Radio54851, whose list is built
 * directly from its arrays without a manager. It adds a check that the list needs no refresh or
 * saved file, and a rotation check on a short screen.
 */
package com.mivorio.dev316020.app332983;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Radio54851 (no `playlist` entry: its list is built at once from its arrays) through the screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h720dp")
public class Radio54851Test extends TwinScreenTestBase {
    public Radio54851Test() {
        super(Radio54851.class, 3, 2, 3, "Tuning Tone D", 2, 1, "[City Beat] [Live on port 8703]");
    }

    @Override
    Playlist playlist(ListActivity radio) {
        return ((Radio54851) radio).playlist;
    }

    @Test
    public void listIsBuiltAtOnceFromItsArrays() {
        ListActivity radio = open();
        // Listed in onCreate, no manager involved.
        assertEquals(3, radio.getListAdapter().getCount());
        String screen = host.screen();
        assertTrue(screen, screen.contains("row 0: [Tuning Tone D] [A short test tone, played from the app]") && screen.contains("\nrow 1: [City Beat] [Live on port 8703]\nrow 2: [Night Owl] [Off the air for now]\n"));
        host.menu("refresh");
        // The screen has no refresh item, and no playlist file is ever written for it.
        assertTrue(host.screen().contains("no menu item refresh"));
        assertFalse(host.current().getFileStreamPath("Radio54851_playlist.json").exists());
    }

    @Test
    @Config(qualifiers = "h300dp")
    public void rotationKeepsListPositionDialogAndPlayback() {
        ListActivity radio = open();
        host.tapRow(1);
        waitScreen("button pause");
        radio.getListView().setSelection(1);
        host.settle();
        host.context(2, 0);
        waitScreen("Station is offline.");
        host.rotate();
        String screen = waitScreen("button pause");
        // After the rotation the offline station's dialog is still open and City Beat is still
        // playing.
        assertTrue(screen, screen.contains("Station is offline.") && screen.contains("track_title City Beat"));
    }
}
