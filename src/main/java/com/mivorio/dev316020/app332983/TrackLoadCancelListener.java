/*
 * When the dialog is cancelled while an info task is pending, this calls cancel(true) on the task
 * and clears the task, trackInfoItem and dialog 3. If no task is pending, it does nothing.
 */
package com.mivorio.dev316020.app332983;

import android.content.DialogInterface;

final class TrackLoadCancelListener implements DialogInterface.OnCancelListener {

	final Radio54850 radio;

	TrackLoadCancelListener(final Radio54850 radio) {
		this.radio = radio;
	}

	@Override
	public final void onCancel(final DialogInterface dialog) {
		if (radio.infoTask != null) {
			radio.infoTask.cancel(true);
			radio.trackInfoItem = null;
			radio.infoTask = null;
			radio.removeDialog(3);
		}
	}

}
