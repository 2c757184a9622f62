/*
 * Does the same removal and toast as MissingItemNotifier, but for Radio54854. The dialog is
 * removed before the toast is shown, and the toast needs a Looper thread.
 */
package com.mivorio.dev316020.app332983;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast saying track info is unavailable.
 */
final class MissingTrackInfoRunnable implements Runnable {
    final Radio54854 radio;

    MissingTrackInfoRunnable(Radio54854 radio) {
        this.radio = radio;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.radio.removeDialog(Radio54854.DIALOG_GET_TRACK_INFO);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
