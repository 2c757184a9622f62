package com.mivorio.dev316020.app332983;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * The launcher: one row per section of activity_classes; a tap starts that section.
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
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String[] classes = getResources().getStringArray(R.array.activity_classes);
        Intent intent = new Intent();
        intent.setClassName(this, ActivityHelper.getActivityClassName(this, classes[position]));
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        adapter.release();
        super.onDestroy();
    }
}
