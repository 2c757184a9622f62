/*
 * Clears showingTrackInfo on any button click, whichever button was pressed, so the radio no
 * longer treats track info as showing.
 */
package com.mivorio.dev316020.app332983;

import android.content.DialogInterface;

final class Radio54853DialogClickListener implements DialogInterface.OnClickListener {
    final Radio54853 radio;

    Radio54853DialogClickListener(Radio54853 radio) {
        this.radio = radio;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        this.radio.showingTrackInfo = false;
    }
}
