/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.mivorio.dev316020.app332983;

import android.widget.Toast;

final class Radio54853InfoErrorToast implements Runnable {
    final Radio54853 radio;

    Radio54853InfoErrorToast(Radio54853 radio) {
        this.radio = radio;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
