/*
 * Each run shows or hides the current time view according to the phase flag and then flips the
 * flag, so repeated runs alternate between visible and invisible.
 */
package com.mivorio.dev316020.app332983;

import android.view.View;

/**
 * Blinks the current time while paused; blinkShowsTime holds the blink phase.
 */
final class Radio54852BlinkRunnable implements Runnable {

	final Radio54852 radio;

	Radio54852BlinkRunnable(final Radio54852 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		if (radio.currentTimeView != null) {
			if (radio.blinkShowsTime) {
				radio.currentTimeView.setVisibility(View.VISIBLE);
			} else {
				radio.currentTimeView.setVisibility(View.INVISIBLE);
			}

			// The phase flips only when the view exists, so a run without a view leaves the next
			// phase unchanged.
			radio.blinkShowsTime = !radio.blinkShowsTime;
		}
	}

}
