package com.mivorio.dev316020.app332983;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    @Test
    public void listsEverySectionAndTapStartsIt() {
        Host host = new Host();
        host.launch();
        String screen = host.screen();
        String[] titles = host.app.getResources().getStringArray(R.array.activity_titles);
        String[] subtitles = host.app.getResources().getStringArray(R.array.activity_subtitles);
        for (int i = 0; i < titles.length; i++) {
            assertTrue(screen, screen.contains("row " + i + ": [" + titles[i] + "]" + (subtitles[i].isEmpty() ? "\n" : " [" + subtitles[i] + "]")));
        }
        GridView grid = (GridView) host.current().findViewById(R.id.dashboard_grid);
        assertEquals(titles.length, grid.getCount());

        android.content.Intent intent = tap(host, 1);
        assertEquals(MivorioDashboardActivity.class.getPackage().getName() + ".Radio54849", intent.getComponent().getClassName());
    }

    private static android.content.Intent tap(Host host, int row) {
        GridView grid = (GridView) host.current().findViewById(R.id.dashboard_grid);
        grid.performItemClick(grid.getChildAt(row), row, row);
        return org.robolectric.Shadows.shadowOf(host.current()).getNextStartedActivity();
    }
}
