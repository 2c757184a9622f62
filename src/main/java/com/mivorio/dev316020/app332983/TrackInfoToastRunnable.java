/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info message on the radio
 * activity.
 */
package com.mivorio.dev316020.app332983;

import android.widget.Toast;

final class TrackInfoToastRunnable implements Runnable {

	final Radio54850 radio;

	TrackInfoToastRunnable(final Radio54850 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);

		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
