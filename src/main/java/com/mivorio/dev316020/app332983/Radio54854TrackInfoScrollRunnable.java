/*
 * Runnable bound to one ScrollView and the activity. It reads trackInfoScrollY when run, not when
 * built, so a value saved later still wins.
 */
package com.mivorio.dev316020.app332983;

import android.widget.ScrollView;

/**
 * Restores the saved vertical offset trackInfoScrollY; the horizontal offset always goes to 0.
 */
final class Radio54854TrackInfoScrollRunnable implements Runnable {
    final Radio54854 radio;
    final ScrollView scrollView;

    Radio54854TrackInfoScrollRunnable(Radio54854 radio, ScrollView scrollView) {
        this.radio = radio;
        this.scrollView = scrollView;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.scrollView.scrollTo(0, this.radio.trackInfoScrollY);
    }
}
