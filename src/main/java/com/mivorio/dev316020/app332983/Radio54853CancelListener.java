/*
 * Clears showingTrackInfo when the dialog it is attached to is cancelled, the same effect
 * Radio54853DialogClickListener has on a button click.
 */
package com.mivorio.dev316020.app332983;

import android.content.DialogInterface;

final class Radio54853CancelListener implements DialogInterface.OnCancelListener {
    final Radio54853 radio;

    Radio54853CancelListener(Radio54853 radio) {
        this.radio = radio;
    }

    @Override // android.content.DialogInterface.OnCancelListener
    public final void onCancel(DialogInterface dialogInterface) {
        this.radio.showingTrackInfo = false;
    }
}
