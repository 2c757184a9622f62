/*
 * Wraps the default shared preferences so callers get the playback source as a SourceType.
 */
package com.mivorio.dev316020.app332983;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the user's settings of MivorioPreferencesActivity.
 */
final class PodcastPreferences {

    /** The playback source the user picked; STREAM until one is picked. */
    static SourceType getSourceType(Context context) {
        // A stored name that is not a SourceType constant makes valueOf throw an
        // IllegalArgumentException.
        return SourceType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("playback_source", SourceType.STREAM.name()));
    }
}
