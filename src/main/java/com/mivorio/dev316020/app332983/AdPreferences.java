/*
 * canShowAds never reads its context and returns false on every call.
 */
package com.mivorio.dev316020.app332983;

import android.content.Context;

/**
 * Stand-in: ads are not rebuilt in this app, so no ad may ever be shown.
 */
final class AdPreferences {
    static boolean canShowAds(Context context) {
        return false;
    }
}
