/*
 * Failure step that removes dialog 3 first, then shows a long toast using the activity as its
 * context.
 */
package com.mivorio.dev316020.app332983;

import android.widget.Toast;

/**
 * Shows no info dialog here, only a long toast.
 */
final class ShowNullItemErrorRunnable implements Runnable {

	final Radio54852 radio;

	ShowNullItemErrorRunnable(final Radio54852 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);

		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
