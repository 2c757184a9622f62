/*
 * Re-applies Radio54850's saved trackInfoScrollY to one ScrollView. The field is read when run
 * rather than when constructed, so the latest value is used.
 */
package com.mivorio.dev316020.app332983;

import android.widget.ScrollView;

final class Radio54850TrackInfoScrollRunnable implements Runnable {

	final Radio54850 radio;

	final ScrollView scrollView;

	Radio54850TrackInfoScrollRunnable(final Radio54850 radio, final ScrollView scrollView) {
		this.radio = radio;
		this.scrollView = scrollView;
	}

	/**
	 * Restores the stored vertical offset; horizontal scroll is always set to 0.
	 */
	@Override
	public final void run() {
		scrollView.scrollTo(0, radio.trackInfoScrollY);
	}

}
