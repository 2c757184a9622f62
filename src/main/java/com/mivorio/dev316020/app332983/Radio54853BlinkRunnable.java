package com.mivorio.dev316020.app332983;

import android.view.View;

/** Toggles the visibility of the current time view so that it blinks. */
final class Radio54853BlinkRunnable implements Runnable {
    final Radio54853 radio;

    Radio54853BlinkRunnable(Radio54853 radio) {
        this.radio = radio;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Does nothing without the view; otherwise blinkShowsTime picks the phase (true shows, false
        // hides) and is flipped after each toggle.
        if (this.radio.timeCurrentView != null) {
            if (this.radio.blinkShowsTime) {
                this.radio.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                this.radio.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            this.radio.blinkShowsTime = !this.radio.blinkShowsTime;
        }
    }
}
