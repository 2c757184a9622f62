/*
 * Fills the dashboard grid from DashboardAdapter. A tapped cell starts the section found at the
 * same position in activity_classes, so the adapter's rows and that array must stay in the same
 * order. Menu handling goes to ActivityHelper, and dialog 0 goes to DialogHelper; the preferences
 * screen delegates to the same helpers.
 */
package com.mivorio.dev316020.app332983;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

/**
 * The launcher: one row per section of activity_classes; a tap starts that section. Its options
 * menu holds Preferences and About (dialog 0).
 */
public class MivorioDashboardActivity extends SherlockActivity implements AdapterView.OnItemClickListener {
    private DashboardAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mivorio_dashboard_buttongrid);

        adapter = new DashboardAdapter(this);
        GridView grid = (GridView) findViewById(R.id.dashboard_grid);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(this);

        AppSetup.initialize(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The array is read again on every tap. A position past its end would throw
        // ArrayIndexOutOfBoundsException.
        String[] classes = getResources().getStringArray(R.array.activity_classes);
        Intent intent = new Intent();
        intent.setClassName(this, ActivityHelper.getActivityClassName(this, classes[position]));
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ActivityHelper.inflateOptionsMenu(getSupportMenuInflater(), menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that ActivityHelper does not claim fall through to the default handling.
        return ActivityHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Only id 0 is built here. Other ids get the framework default, which returns null.
        return id == 0 ? DialogHelper.createDialog(this) : super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 0) {
            DialogHelper.prepareDialog(dialog);
        }
    }

    @Override
    protected void onDestroy() {
        adapter.release();
        super.onDestroy();
    }
}
