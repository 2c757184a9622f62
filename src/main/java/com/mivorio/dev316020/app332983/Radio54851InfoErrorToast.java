/*
 * Runs on the activity to remove dialog 3, then reports the failed track info lookup with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev316020.app332983;

import android.widget.Toast;

/**
 * Shows no info dialog here, only a long toast.
 */
final class Radio54851InfoErrorToast implements Runnable {

	final Radio54851 radio;

	Radio54851InfoErrorToast(final Radio54851 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);

		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
