/*
 * Collects the start-up work that every screen shares behind one static call.
 */
package com.mivorio.dev316020.app332983;

import android.app.Activity;
import android.preference.PreferenceManager;

/**
 * What every screen makes sure of once it is created.
 */
final class AppSetup {

    /** Fills in the preferences' defaults once, and learns the largest texture the screen can draw. */
    static void initialize(Activity activity) {
        // With readAgain set to false, defaults from R.xml.preferences are applied only the first
        // time, so values the user has changed are kept.
        PreferenceManager.setDefaultValues(activity, R.xml.preferences, false);
        TextureSizeHelper.ensureMaxTextureSize(activity);
    }
}
