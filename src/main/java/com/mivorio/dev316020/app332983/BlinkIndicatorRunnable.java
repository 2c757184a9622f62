/*
 * Each run flips the radio's current-time view between visible and invisible and stores the next
 * state in radio.blinkShowsTime. A run does nothing while that view is null, and the runnable does
 * not reschedule itself.
 */
package com.mivorio.dev316020.app332983;

import android.view.View;

final class BlinkIndicatorRunnable implements Runnable {

	final Radio54851 radio;

	BlinkIndicatorRunnable(final Radio54851 radio) {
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

			radio.blinkShowsTime = !radio.blinkShowsTime;
		}
	}

}
