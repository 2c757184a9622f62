/*
 * Flips the visibility of Radio54850's current-time view on each run, using the shared
 * blinkShowsTime flag as the phase; any repetition comes from whoever posts this task.
 */
package com.mivorio.dev316020.app332983;

import android.view.View;

/**
 * Toggles the current-time view once per run. It does not repost itself.
 */
final class Radio54850BlinkTask implements Runnable {

    final Radio54850 radio;

    Radio54850BlinkTask(Radio54850 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // With no view, the flag is left unchanged, so the next toggle starts from the same phase.
        if (radio.currentTimeView != null) {
            // The flag names the visibility to apply now and is then inverted, so successive runs
            // alternate between VISIBLE and INVISIBLE.
            if (radio.blinkShowsTime) {
                radio.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                radio.currentTimeView.setVisibility(View.INVISIBLE);
            }
            radio.blinkShowsTime = !radio.blinkShowsTime;
        }
    }

}
