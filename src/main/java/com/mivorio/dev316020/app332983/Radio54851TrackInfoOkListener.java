/*
 * Click listener for the track info dialog's button. It marks the dialog closed on Radio54851 by
 * resetting showingTrackInfo, the same effect a cancel has.
 */
package com.mivorio.dev316020.app332983;

import android.content.DialogInterface;

/**
 * Any button clears showingTrackInfo; the which value is ignored.
 */
final class Radio54851TrackInfoOkListener implements DialogInterface.OnClickListener {

	final Radio54851 radio;

	Radio54851TrackInfoOkListener(final Radio54851 radio) {
		this.radio = radio;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		radio.showingTrackInfo = false;
	}

}
