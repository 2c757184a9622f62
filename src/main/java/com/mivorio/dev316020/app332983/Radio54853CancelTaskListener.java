/*
 * When the dialog is cancelled, cancels any running track-info loader, drops the pending item and
 * the loader reference, and removes dialog 3; with no loader it does nothing at all.
 */
package com.mivorio.dev316020.app332983;

import android.content.DialogInterface;

final class Radio54853CancelTaskListener implements DialogInterface.OnCancelListener {
    final Radio54853 radio;

    Radio54853CancelTaskListener(Radio54853 radio) {
        this.radio = radio;
    }

    @Override // android.content.DialogInterface.OnCancelListener
    public final void onCancel(DialogInterface dialogInterface) {
        if (this.radio.trackInfoLoader != null) {
            this.radio.trackInfoLoader.cancel(true);
            this.radio.trackInfoItem = null;
            this.radio.trackInfoLoader = null;
            this.radio.removeDialog(3);
        }
    }
}
