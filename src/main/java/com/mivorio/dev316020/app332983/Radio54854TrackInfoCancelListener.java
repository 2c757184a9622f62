/*
 * Cancel callback that holds the activity. Its only effect is writing false to the shared
 * showingTrackInfo field, so other track info state is left untouched.
 */
package com.mivorio.dev316020.app332983;

import android.content.DialogInterface;

/**
 * Clears showingTrackInfo when a dialog using this listener is cancelled.
 */
final class Radio54854TrackInfoCancelListener implements DialogInterface.OnCancelListener {
    final Radio54854 radio;

    Radio54854TrackInfoCancelListener(Radio54854 radio) {
        this.radio = radio;
    }

    @Override // android.content.DialogInterface.OnCancelListener
    public final void onCancel(DialogInterface dialog) {
        this.radio.showingTrackInfo = false;
    }
}
