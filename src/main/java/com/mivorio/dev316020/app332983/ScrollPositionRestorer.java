/*
 * Runnable pairing a Radio54847 with one ScrollView. When run, it scrolls the view to x 0 and the
 * activity's trackInfoScrollY offset.
 */
package com.mivorio.dev316020.app332983;

import android.widget.ScrollView;

final class ScrollPositionRestorer implements Runnable {

    final Radio54847 radio;
    final ScrollView scrollView;

    ScrollPositionRestorer(Radio54847 radio, ScrollView scrollView) {
        this.radio = radio;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        // The saved offset is read at run time, so the latest value is used rather than the one at
        // construction.
        this.scrollView.scrollTo(0, radio.trackInfoScrollY);
    }

}
