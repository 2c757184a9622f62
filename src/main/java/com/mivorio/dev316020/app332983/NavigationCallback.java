/*
 * Remembers the position of the screen it was created for. Selecting any other position resolves
 * that entry of activity_classes through ActivityHelper and starts it.
 */
package com.mivorio.dev316020.app332983;

import android.content.Context;
import android.content.Intent;

import com.actionbarsherlock.app.ActionBar;

/**
 * The action bar's drop-down of sections: another entry starts its class, the current one does
 * nothing (the list reports it at setup and when onStart selects it).
 */
final class NavigationCallback implements ActionBar.OnNavigationListener {
    private final Context context;
    private final int currentItemPosition;
    private final ActionBar actionBar;

    NavigationCallback(Context context, int currentItemPosition, ActionBar actionBar) {
        this.context = context;
        this.currentItemPosition = currentItemPosition;
        this.actionBar = actionBar;
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        if (itemPosition == currentItemPosition) {
            // Returning false tells the action bar the event was not handled. Selecting the
            // screen's own entry, as happens at setup, starts nothing.
            return false;
        }
        String[] classes = context.getResources().getStringArray(R.array.activity_classes);
        Intent intent = new Intent();
        intent.setClassName(context, ActivityHelper.getActivityClassName(context, classes[itemPosition]));
        // CLEAR_TOP finishes the activities above the target when the target is already in the
        // task, so switching back and forth does not pile up screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
        // Back to this screen shows its own entry again.
        actionBar.setSelectedNavigationItem(currentItemPosition);
        return true;
    }
}
