package com.mivorio.dev316020.app332983;

import android.content.DialogInterface;

final class TaskCancelListener implements DialogInterface.OnCancelListener {

    final Radio54849 radio;

    TaskCancelListener(Radio54849 radio) {
        this.radio = radio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Does nothing when no lookup task exists. cancel(true) may interrupt a running lookup
        // before the progress UI is cleared.
        if (radio.infoTask != null) {
            radio.infoTask.cancel(true);
            Radio54849.refreshTrackInfo(radio);
            Radio54849.hideTrackInfoProgress(radio);
            radio.removeDialog(3);
        }
    }

}
