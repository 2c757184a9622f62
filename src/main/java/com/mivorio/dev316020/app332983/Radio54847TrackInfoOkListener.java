/*
 * Clears Radio54847's showingTrackInfo flag when any button of the track info dialog is clicked,
 * the counterpart of the cancel listener.
 */
package com.mivorio.dev316020.app332983;

import android.content.DialogInterface;

final class Radio54847TrackInfoOkListener implements DialogInterface.OnClickListener {

    final Radio54847 radio;

    Radio54847TrackInfoOkListener(Radio54847 radio) {
        this.radio = radio;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Any button closes the track info, so the flag is cleared whatever the value of which.
        radio.showingTrackInfo = false;
    }

}
