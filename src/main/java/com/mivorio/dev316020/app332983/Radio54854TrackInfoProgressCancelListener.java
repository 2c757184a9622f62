/*
 * Cancel handler for the track-info wait dialog; it stops a running info lookup and forgets the
 * item that lookup was for.
 */
package com.mivorio.dev316020.app332983;

import android.content.DialogInterface;

final class Radio54854TrackInfoProgressCancelListener implements DialogInterface.OnCancelListener {
    final Radio54854 radio;

    Radio54854TrackInfoProgressCancelListener(Radio54854 radio) {
        this.radio = radio;
    }

    @Override // android.content.DialogInterface.OnCancelListener
    public final void onCancel(DialogInterface dialog) {
        // Does nothing without a loader; otherwise cancels it, resets track info state and removes
        // dialog 3.
        if (this.radio.trackInfoTask != null) {
            // cancel(true) may interrupt the worker. The references are cleared after it, so a
            // second cancel finds null and does nothing.
            this.radio.trackInfoTask.cancel(true);
            this.radio.trackInfoItem = null;
            this.radio.trackInfoTask = null;
            this.radio.removeDialog(Radio54854.DIALOG_GET_TRACK_INFO);
        }
    }
}
