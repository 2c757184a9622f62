/*
 * Clears Radio54847's showingTrackInfo flag when the track info dialog is cancelled, for example
 * by the back key.
 */
package com.mivorio.dev316020.app332983;

import android.content.DialogInterface;

final class Radio54847TrackInfoCancelListener implements DialogInterface.OnCancelListener {

    final Radio54847 radio;

    Radio54847TrackInfoCancelListener(Radio54847 radio) {
        this.radio = radio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Cancelling the dialog clears this flag, the same way a button click does.
        radio.showingTrackInfo = false;
    }
}
