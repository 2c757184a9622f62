/*
 * isAnimationEnabled never reads its context and returns false on every call.
 */
package com.mivorio.dev316020.app332983;

import android.content.Context;

/**
 * Stand-in: ads are not rebuilt in this app, so ad banners never animate.
 */
final class AdAnimationPreferences {
    static boolean isAnimationEnabled(Context context) {
        return false;
    }
}
