/*
 * Shows the settings defined in R.xml.preferences, with the action bar's home button as the way
 * back. Options go to ActivityHelper first, so the shared menu items behave as they do on the
 * dashboard. Only after that is home handled. Dialog 0 is the same one the dashboard builds.
 */
package com.mivorio.dev316020.app332983;

import android.app.Dialog;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

/**
 * The preferences screen (the options menu's Preferences item); PodcastPreferences reads it.
 */
public class MivorioPreferencesActivity extends SherlockPreferenceActivity {

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // addPreferencesFromResource is part of the deprecated PreferenceActivity API, hence the
        // suppression above.
        addPreferencesFromResource(R.xml.preferences);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.default_options_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (ActivityHelper.handleOptionsItem(this, item)) {
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            // Home just finishes this screen. It returns to whichever activity started it instead
            // of starting a new one.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        return id == 0 ? DialogHelper.createDialog(this) : super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 0) {
            DialogHelper.prepareDialog(dialog);
        }
    }
}
