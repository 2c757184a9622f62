/*
 * Cancel listener that stops Radio54851's pending track info lookup. It cancels infoTask, clears
 * trackInfoItem and infoTask, and removes dialog 3.
 */
package com.mivorio.dev316020.app332983;

import android.content.DialogInterface;

final class Radio54851TrackInfoProgressCancelListener implements DialogInterface.OnCancelListener {

	final Radio54851 radio;

	Radio54851TrackInfoProgressCancelListener(final Radio54851 radio) {
		this.radio = radio;
	}

	/**
	 * Does nothing without an info task. cancel(true) allows interrupting a running task before
	 * the UI state is reset.
	 */
	@Override
	public final void onCancel(final DialogInterface dialog) {
		if (radio.infoTask != null) {
			radio.infoTask.cancel(true);
			// The return value of cancel is ignored, so both references are cleared even when
			// cancellation fails.
			radio.trackInfoItem = null;
			radio.infoTask = null;
			radio.removeDialog(3);
		}
	}

}
