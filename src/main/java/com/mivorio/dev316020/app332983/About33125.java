/*
 * Builds the About screen from a layout, gives three of its views click listeners made from this
 * activity and a URL string resource, and hands the action bar, options menu and dialog 0 to
 * ActivityHelper and DialogHelper. onCreate stores the screen's navigation index in activityIndex,
 * and onStart, which the lifecycle always runs after onCreate, selects that item again.
 */
package com.mivorio.dev316020.app332983;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

/**
 * The About section: the app's about text and its links, with the sections' action bar.
 */
public class About33125 extends SherlockActivity {
    /**
     * Holds -1 until onCreate reads the real index.
     */
    private int activityIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about33125);

        findViewById(R.id.about_website).setOnClickListener(new AboutLinkClickListener(this, getString(R.string.about_website_url)));
        findViewById(R.id.about_email).setOnClickListener(new AboutLinkListener(this, getString(R.string.about_email_url)));
        findViewById(R.id.about_store).setOnClickListener(new AboutUrlClickListener(this, getString(R.string.about_store_url)));

        activityIndex = ActivityHelper.getActivityIndex(this);
        ActivityHelper.configureHomeButton(getSupportActionBar(), false);
        ActivityHelper.setupNavigationList(getSupportActionBar(), activityIndex);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, not only the first, using the index onCreate stored.
        ActivityHelper.selectNavigationItem(getSupportActionBar(), activityIndex);
    }

    /**
     * An ACTION_VIEW URL that no installed app can open raises ActivityNotFoundException; a long
     * toast is shown instead of letting it escape.
     */
    void openLink(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.unable_to_open_link, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ActivityHelper.inflateOptionsMenu(getSupportMenuInflater(), menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A true result from the helper ends handling here; otherwise the framework's default
        // handling runs.
        return ActivityHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Only dialog id 0 is built here; any other id goes to the framework, whose default
        // returns null.
        return id == 0 ? DialogHelper.createDialog(this) : super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // This runs each time the dialog is shown, so dialog 0 is refreshed on every showing, not
        // only on creation.
        super.onPrepareDialog(id, dialog);
        if (id == 0) {
            DialogHelper.prepareDialog(dialog);
        }
    }
}
