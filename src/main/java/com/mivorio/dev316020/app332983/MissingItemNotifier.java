/*
 * Work for Radio54847 that removes its DIALOG_GET_TRACK_INFO dialog and then shows a long
 * unable_to_get_track_info toast. The toast needs a Looper thread, normally the UI thread.
 */
package com.mivorio.dev316020.app332983;

import android.widget.Toast;

final class MissingItemNotifier implements Runnable {

    final Radio54847 radio;

    MissingItemNotifier(Radio54847 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(Radio54847.DIALOG_GET_TRACK_INFO);
        // Dialog 3 is closed before the message appears.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
