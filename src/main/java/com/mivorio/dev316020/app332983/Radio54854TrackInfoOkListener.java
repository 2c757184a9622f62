/*
 * Click callback that writes the same shared field as the cancel listener, so a button press and a
 * cancel leave showingTrackInfo in the same state.
 */
package com.mivorio.dev316020.app332983;

import android.content.DialogInterface;

/**
 * Clears showingTrackInfo on any click, whatever button index arrives.
 */
final class Radio54854TrackInfoOkListener implements DialogInterface.OnClickListener {
    final Radio54854 radio;

    Radio54854TrackInfoOkListener(Radio54854 radio) {
        this.radio = radio;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        this.radio.showingTrackInfo = false;
    }
}
