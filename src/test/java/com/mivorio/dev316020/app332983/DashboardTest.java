/*
 * Launches the app through Host and checks the launcher screen. The first test reads the section
 * titles and subtitles from resources and expects each pair as a grid row in Host.screen()'s text.
 * It also expects as many grid items as titles, and expects that tapping row 1 asks to start
 * Radio54849 in the app's package. The second test measures an AspectRatioImageView with a fixed
 * width and an unlimited height, and expects the height to follow the image's proportions.
 */
package com.mivorio.dev316020.app332983;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
            // Host.describe writes a row as "row i:" followed by " [text]" for each non-empty
            // text, then a newline. So an empty subtitle must end the row right after the title,
            // and a non-empty one must follow it in brackets. The subtitles array must be at least
            // as long as the titles array.
            assertTrue(screen, screen.contains("row " + i + ": [" + titles[i] + "]" + (subtitles[i].isEmpty() ? "\n" : " [" + subtitles[i] + "]")));
        }
        GridView grid = (GridView) host.current().findViewById(R.id.dashboard_grid);
        assertEquals(titles.length, grid.getCount());

        // tap does not call Host.settle, so the requested intent stays queued for
        // getNextStartedActivity rather than being consumed and started by Host.
        android.content.Intent intent = tap(host, 1);
        assertEquals(MivorioDashboardActivity.class.getPackage().getName() + ".Radio54849", intent.getComponent().getClassName());
    }

    @Test
    public void thumbnailFitsAnUnlimitedHeightAndSkipsAnAncestorItLacks() {
        Activity activity = new Host().launch();
        // Both sides follow the image; the named ancestor is not one of the view's.
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "3").addAttribute(R.attr.proportionalParent, "@id/dashboard_title")
                .addAttribute(R.attr.proportionalX, "0.5").build());
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(200);
        image.setIntrinsicHeight(100);
        view.setImageDrawable(image);
        // Attached to the window, whose root has no View for a parent.
        activity.setContentView(view);
        // As in a vertical scroll view: the width is set, the height has no limit.
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // With EXACTLY 300 the width stays 300. The height has no limit, so it follows the image.
        assertEquals(300, view.getMeasuredWidth());
        // Image 200 by 100 is 2:1, so 300 * 100 / 200 = 150.
        assertEquals(150, view.getMeasuredHeight());
    }

    private static android.content.Intent tap(Host host, int row) {
        GridView grid = (GridView) host.current().findViewById(R.id.dashboard_grid);
        // getChildAt(row) assumes the grid shows from position 0. Row doubles as the item id.
        grid.performItemClick(grid.getChildAt(row), row, row);
        return org.robolectric.Shadows.shadowOf(host.current()).getNextStartedActivity();
    }
}
