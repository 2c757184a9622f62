/*
 * Button handler for the Radio54852 track info dialog. Together with the cancel listener, it
 * leaves showingTrackInfo false however the dialog closes.
 */
package com.mivorio.dev316020.app332983;

import android.content.DialogInterface;

/**
 * Any button clears showingTrackInfo; the which value is ignored.
 */
final class Radio54852TrackInfoOkListener implements DialogInterface.OnClickListener {

	final Radio54852 radio;

	Radio54852TrackInfoOkListener(final Radio54852 radio) {
		this.radio = radio;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		radio.showingTrackInfo = false;
	}

}
