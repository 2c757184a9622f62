/*
 * Runs the checks shared through TwinScreenTestBase against Radio54850, whose list has a playlist
 * entry that its manager expands, saves and reloads. It adds a test that records the manager's
 * broadcasts in order and one for keeping state across rotation. The playlist override lets the
 * base class read the screen's list.
 */
package com.mivorio.dev316020.app332983;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.MenuItem;
import android.view.Window;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** Radio54850 (a `playlist` entry: its manager expands, saves and reloads it) through the screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h720dp")
public class Radio54850Test extends TwinScreenTestBase {
    /**
     * Prefix removed from each action to record only the broadcast kind.
     */
    private static final String MANAGER = "com.mivorio.dev316020.app332983.Radio54850.PlaylistManager.broadcast.";

    public Radio54850Test() {
        super(Radio54850.class, 2, 3, 5, "Tuning Tone C", 4, 2, "[Morning Tunes] [Every station of the guide]");
    }

    @Override
    Playlist playlist(ListActivity radio) {
        return ((Radio54850) radio).playlist;
    }

    @Test
    public void managerExpandsSavesAndReloadsWithinADay() {
        List<String> events = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String kind : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED" }) {
            filter.addAction(MANAGER + kind);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before open(), so the very first load attempt is recorded.
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent.getAction().substring(MANAGER.length()));
            }
        }, filter);
        ListActivity radio = open();
        // The .m3u entry became one row per station.
        assertTrue(host.screen(), host.screen().contains("row 1: [City Beat] [Every station of the guide]"));
        // The expansion saved its result under the screen's file name.
        assertTrue(radio.getFileStreamPath("Radio54850_playlist.json").exists());

        // Builds and selects the options menu directly so that the refresh item's action view can
        // be inspected.
        MenuBuilder menu = new MenuBuilder(radio);
        radio.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        MenuItem refresh = menu.findItem(R.id.refresh);
        radio.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, refresh);
        // The action view holds the spinner while expanding and is cleared once the expansion has
        // settled.
        assertNotNull("spinner while expanding", refresh.getActionView());
        host.settle();
        assertNull(refresh.getActionView());

        host.back();
        host.tapRow(2);
        // First start: no file, so NOT_LOADED and then an expansion; refresh expands again;
        // reopening within a day loads the saved file.
        assertEquals(List.of("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_EXPANDED", "PLAYLIST_LOADED"), events);
    }

    @Test
    @Config(qualifiers = "h470dp")
    public void rotationKeepsListPositionDialogAndPlayback() {
        ListActivity radio = open();
        host.tapRow(1);
        waitScreen("button pause");
        radio.getListView().setSelection(2);
        host.settle();
        // The context menu on row 4 opens Track info for a station that does not answer.
        host.context(4, 0);
        waitScreen("Station is offline.");
        host.rotate();
        // The rotated screen is a new activity, so its list is read from host.current().
        radio = (ListActivity) host.current();
        String screen = waitScreen("button pause");
        assertTrue(screen, screen.contains("Station is offline.") && screen.contains("track_title City Beat"));
        assertEquals(2, radio.getListView().getFirstVisiblePosition());
    }

    @Test
    public void trackInfoAskedBeforeATurnShowsAfterIt() {
        open();
        ScreenChecks.trackInfoAskedBeforeATurn(host, "Tuning Tone C");
    }
}
