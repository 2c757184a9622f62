/*
 * Tests the parts that every section shares: the About screen and its links, the About dialog from
 * the menus, the preferences screen, the drop-down and home navigation, and the shared layouts and
 * menu inflating with the ids the screens look up. Each test builds its own Host and starts from
 * the dashboard. The last test runs RepeatingTask on the main looper by itself, checking that
 * stopping from inside its own action ends it.
 */
package com.mivorio.dev316020.app332983;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ScrollView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.widget.ShareActionProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The shell every section shares: About, its dialog, the preferences, navigation, menus and layouts. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    @Test
    public void aboutOpensFromDashboardAndEachLinkViewsItsAddress() {
        Host host = new Host();
        host.launch();
        // Dashboard row 7 is the About screen.
        host.tapRow(7);
        assertTrue(host.current() instanceof About33125);
        // The link strings are listed in the same order as the clickable items that click(i) hits.
        int[] urls = {R.string.about_website_url, R.string.about_email_url, R.string.about_store_url};
        for (int i = 0; i < urls.length; i++) {
            host.click(i);
            String screen = host.screen();
            assertTrue(screen, screen.contains("started intent android.intent.action.VIEW " + host.app.getString(urls[i]) + "\n"));
        }
    }

    @Test
    public void aboutDialogOpensFromTheMenuOfDashboardAndAbout() {
        Host host = new Host();
        host.launch();
        host.menu("about");
        String screen = host.screen();
        assertTrue(screen, screen.contains("dialog\nalertTitle Mivorio Radio 1.0\nmessage " + host.app.getString(R.string.about_text)));
        host.back();
        host.tapRow(7);
        host.menu("about");
        screen = host.screen();
        assertTrue(screen, screen.contains("screen About33125\n") && screen.contains("dialog\nalertTitle Mivorio Radio 1.0"));
    }

    @Test
    public void preferencesOpenFromTheMenuAndKeepAChangedValue() {
        Host host = new Host();
        host.launch();
        host.menu("preferences");
        assertTrue(host.current() instanceof MivorioPreferencesActivity);
        host.tapRow(0);
        // Choosing the second option sets the source type to Download, which is read back from the
        // stored preferences.
        host.choose(1);
        host.back();
        assertEquals(SourceType.DOWNLOAD, PodcastPreferences.getSourceType(host.app));
        host.menu("preferences");
        String screen = host.screen();
        assertTrue(screen, screen.contains("(now: Download)"));
    }

    @Test
    public void dropDownSwitchesSectionAndHomeReturnsToDashboard() {
        Host host = new Host();
        host.launch();
        host.tapRow(7);
        // Selecting the current section again and then row 3 starts Radio54851.
        host.nav(7);
        host.nav(3);
        String screen = host.screen();
        assertTrue(screen, screen.contains("\nstarted activity .Radio54851\n"));
        host.menu("home");
        assertTrue(host.current() instanceof MivorioDashboardActivity);
        // Home leaves only the dashboard on Host's stack.
        assertEquals(1, host.stack.size());
    }

    @Test
    public void sharedLayoutsAndMenuInflateWithTheIdsTheScreensUse() {
        Host host = new Host();
        Activity activity = host.launch();
        LayoutInflater inflater = activity.getLayoutInflater();
        // Fills audio_list's music_controls stub with radio_controls, the way the radio screens
        // do.
        ViewStub stub = (ViewStub) inflater.inflate(R.layout.audio_list, null).findViewById(R.id.music_controls);
        stub.setLayoutResource(R.layout.radio_controls);
        android.view.View controls = stub.inflate();
        for (int id : new int[] {R.id.play, R.id.pause, R.id.stop}) {
            assertNotNull((ImageButton) controls.findViewById(id));
        }
        for (int id : new int[] {R.id.time_current, R.id.track_title, R.id.seekbar, R.id.prev, R.id.next, R.id.indicator_repeat_box, R.id.indicator_shuffle_box}) {
            assertNotNull(controls.findViewById(id));
        }
        android.view.View info = inflater.inflate(R.layout.audio_track_info, null);
        assertTrue(info.findViewById(R.id.scrollview) instanceof ScrollView);
        assertNotNull(info.findViewById(R.id.description_text));
        assertNotNull(inflater.inflate(R.layout.actionbar_indeterminate_progress, null));

        // Builds a bare menu by wrapping a MenuBuilder, so the options menu can be inflated
        // outside the activity's own menu flow.
        Menu menu = new com.actionbarsherlock.internal.view.menu.MenuWrapper(new com.android.internal.view.menu.MenuBuilder(activity));
        ((SherlockActivity) activity).getSupportMenuInflater().inflate(R.menu.radio_list_options_menu, menu);
        assertTrue(menu.findItem(R.id.share).getActionProvider() instanceof ShareActionProvider);
        for (int id : new int[] {R.id.refresh, R.id.stop, R.id.goto_current_track}) {
            assertNotNull(menu.findItem(id));
        }
    }

    @Test
    public void repeatingTaskStoppedByItsOwnActionRunsNoMore() {
        // One-element arrays let the lambda change the count and refer to the task before the
        // assignment completes.
        int[] runs = {0};
        RepeatingTask[] task = new RepeatingTask[1];
        task[0] = new RepeatingTask(() -> {
            runs[0]++;
            task[0].stop();
        });
        task[0].start();
        // Runs the looper for 3 s of scheduled time; a task that kept repeating would push the
        // count above 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(1, runs[0]);
    }
}
