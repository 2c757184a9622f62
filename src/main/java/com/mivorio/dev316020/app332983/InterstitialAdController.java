package com.mivorio.dev316020.app332983;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Random;

/**
 * Shows an interstitial at most once per ten-minute window, tracked in private SharedPreferences.
 */
public abstract class InterstitialAdController {
    boolean enabled = true;

    protected abstract boolean isAdAvailable();
    protected abstract boolean loadAd(Activity activity);
    protected abstract void onAdShown();

    public final boolean showIfDue(Activity in) {
        boolean shown = false;

        // A null activity or no available ad returns false without touching preferences.
        if (in != null) {
            if (isAdAvailable()) {
                final SharedPreferences options = in.getSharedPreferences("com.mivorio.dev316020.app332983.interstitial", Context.MODE_PRIVATE);
                // A missing key gives -1, so the first call with an ad available always tries it.
                long nextDate = options.getLong("interstitialAdExpiration", -1L);

                // An ad that fails to load counts as not shown and sets no new window.
                shown = System.currentTimeMillis() > nextDate && loadAd(in);
                if (shown) {
                    // Determine the next ad event, no sooner than in 10 minutes
                    SharedPreferences.Editor editor = in.getSharedPreferences("com.mivorio.dev316020.app332983.interstitial", Context.MODE_PRIVATE).edit();
                    // 10 * 60 * 1000 = 600000 ms after now.
                    editor.putLong("interstitialAdExpiration", System.currentTimeMillis() + (10 * 60 * 1000L));
                    editor.commit();

                    // Random event count from 2 to 4
                    int eventCount = new Random().nextInt(3) + 2;
                    editor = in.getSharedPreferences("com.mivorio.dev316020.app332983.interstitial", Context.MODE_PRIVATE).edit();
                    editor.putInt("interstitialAdEventCount", eventCount);
                    editor.commit();
                }
            }
        }

        return shown;
    }
}
