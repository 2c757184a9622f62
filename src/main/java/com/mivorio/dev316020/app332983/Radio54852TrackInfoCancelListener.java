/*
 * Along with the OK listener, covers both ways of leaving the track info dialog by resetting
 * showingTrackInfo on the Radio54852 activity.
 */
package com.mivorio.dev316020.app332983;

import android.content.DialogInterface;

/**
 * Cancelling the dialog clears the flag set when it was shown.
 */
final class Radio54852TrackInfoCancelListener implements DialogInterface.OnCancelListener {

	final Radio54852 radio;

	Radio54852TrackInfoCancelListener(final Radio54852 radio) {
		this.radio = radio;
	}

	@Override
	public final void onCancel(final DialogInterface dialog) {
		radio.showingTrackInfo = false;
	}

}
