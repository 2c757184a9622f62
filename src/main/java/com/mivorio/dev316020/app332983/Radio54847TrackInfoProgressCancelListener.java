/*
 * When the track info progress dialog is cancelled, stops the running lookup, forgets its item and
 * task, and removes the dialog.
 */
package com.mivorio.dev316020.app332983;

import android.content.DialogInterface;

final class Radio54847TrackInfoProgressCancelListener implements DialogInterface.OnCancelListener {

    final Radio54847 radio;

    Radio54847TrackInfoProgressCancelListener(Radio54847 radio) {
        this.radio = radio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Does nothing when no lookup task exists. cancel(true) may interrupt a running lookup
        // before the progress UI is cleared.
        if (radio.trackInfoTask != null) {
            radio.trackInfoTask.cancel(true);
            radio.trackInfoItem = null;
            radio.trackInfoTask = null;
            // removeDialog drops the managed dialog, so a later showDialog builds it anew instead
            // of reusing this one.
            radio.removeDialog(Radio54847.DIALOG_GET_TRACK_INFO);
        }
    }

}
