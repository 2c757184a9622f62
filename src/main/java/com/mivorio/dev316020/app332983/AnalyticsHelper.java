/*
 * Five static methods with empty bodies. The two event methods take the same category, action and
 * label; AssetErrorRunnable calls trackEventTracker with "Radio" as the category.
 */
package com.mivorio.dev316020.app332983;

import android.app.Activity;

/**
 * Stand-in: analytics are not rebuilt in this app. The screens and their track-info helpers
 * report screens and events here; nothing is recorded or sent.
 */
final class AnalyticsHelper {
    static void initTracking(Activity activity) {
    }

    static void trackScreen(Activity activity, String name) {
    }

    static void reportActivityStop(Activity activity) {
    }

    static void trackEventWithLabel(String category, String action, String label) {
    }

    static void trackEventTracker(String category, String action, String label) {
    }
}
