/*
 * Builds the About dialog. The title is formatted with the app name and the installed version
 * name, the body is a fixed text, and a lone OK button with no listener just dismisses it.
 */
package com.mivorio.dev316020.app332983;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;

/**
 * Dialog 0 of every screen: About the app (the options menu's About item).
 */
final class DialogHelper {

    static Dialog createDialog(Activity activity) {
        String version = "";
        // If the package lookup throws, version keeps its initial value and the title is still
        // built.
        try {
            version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // our own package is always there
        }
        return new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.about_dialog_title, activity.getString(R.string.app_name), version))
                .setMessage(R.string.about_text)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    /** The About text does not change between showings. */
    static void prepareDialog(Dialog dialog) {
    }
}
