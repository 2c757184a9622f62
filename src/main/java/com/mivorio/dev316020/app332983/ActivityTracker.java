/*
 * Nine static hooks with empty bodies, so no passed activity is kept or read. pauseSession,
 * onActivityRestarted and onActivityStopped take no argument at all, and the class is final with
 * only static members.
 */
package com.mivorio.dev316020.app332983;

import android.app.Activity;

/**
 * Stand-in: activity tracking (an analytics service) is not rebuilt in this app. The screens
 * call it at each point of their lifecycle; it does nothing.
 */
final class ActivityTracker {
    static void onActivityCreated(Activity activity) {
    }

    static void onActivityStarted(Activity activity) {
    }

    static void onActivityResumed(Activity activity) {
    }

    static void pauseSession() {
    }

    static void onActivityPaused(Activity activity) {
    }

    static void onActivityRestarted() {
    }

    static void onActivityStopped() {
    }

    static void onActivityDestroyed(Activity activity) {
    }

    static void onBackPressed(Activity activity) {
    }
}
