/*
 * Clears showingTrackInfo when the dialog is cancelled, so the track-info dialog counts as closed.
 */
package com.mivorio.dev316020.app332983;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnCancelListener {

    final Radio54849 radio;

    DialogCancelListener(Radio54849 radio) {
        this.radio = radio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        radio.showingTrackInfo = false;
    }
}
