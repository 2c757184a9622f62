package com.mivorio.dev316020.app332983;

import android.view.View;

/** Toggles the visibility of the current time view so that it blinks. */
final class Radio54854BlinkRunnable implements Runnable {
    final Radio54854 radio;

    Radio54854BlinkRunnable(Radio54854 radio) {
        this.radio = radio;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Does nothing without the view; otherwise blinkShowsTime picks the phase (true shows,
        // false hides) and is flipped after each toggle.
        if (this.radio.currentTimeView != null) {
            if (this.radio.blinkShowsTime) {
                this.radio.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                this.radio.currentTimeView.setVisibility(View.INVISIBLE);
            }
            this.radio.blinkShowsTime = !this.radio.blinkShowsTime;
        }
    }
}
