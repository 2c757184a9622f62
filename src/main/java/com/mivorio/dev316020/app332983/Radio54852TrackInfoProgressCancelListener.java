/*
 * Cancel handler for the progress dialog shown while track info loads on the Radio54852 screen. It
 * aborts the loader, forgets the pending item and removes dialog 3.
 */
package com.mivorio.dev316020.app332983;

import android.content.DialogInterface;

final class Radio54852TrackInfoProgressCancelListener implements DialogInterface.OnCancelListener {

	final Radio54852 radio;

	Radio54852TrackInfoProgressCancelListener(final Radio54852 radio) {
		this.radio = radio;
	}

	/**
	 * Does nothing without an info task. cancel(true) allows interrupting a running task before
	 * the UI state is reset.
	 */
	@Override
	public final void onCancel(final DialogInterface dialog) {
		if (radio.trackInfoLoader != null) {
			radio.trackInfoLoader.cancel(true);
			radio.trackInfoItem = null;
			// Clearing the loader makes a repeated cancel a no-op.
			radio.trackInfoLoader = null;
			radio.removeDialog(3);
		}
	}

}
