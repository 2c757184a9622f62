/*
 * Flips the visibility of the radio screen's current-time view on each run, using the shared
 * blinkShowsTime flag as the phase; any repetition comes from whoever posts this task.
 */
package com.mivorio.dev316020.app332983;

import android.view.View;

/**
 * Toggles the current-time view once per run. It does not repost itself.
 */
final class Radio54849BlinkTask implements Runnable {

    final Radio54849 radio;

    Radio54849BlinkTask(Radio54849 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // With no view, the flag is left unchanged, so the next toggle starts from the same phase.
        if (radio.timeCurrentView != null) {
            // The flag names the visibility to apply now and is then inverted, so successive runs
            // alternate between VISIBLE and INVISIBLE.
            if (radio.blinkShowsTime) {
                radio.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                radio.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            radio.blinkShowsTime = !radio.blinkShowsTime;
        }
    }

}
