/*
 * Sets the radio's elapsed time, and the seek bar when there is one, from the audio service
 * position; a position of -1 shows 0:00. While the service reports playing, the runnable posts
 * radio.progressUpdater again one second later. The updates therefore repeat until playback stops
 * or the service becomes null.
 */
package com.mivorio.dev316020.app332983;

final class ProgressUpdateRunnable implements Runnable {

	final Radio54851 radio;

	ProgressUpdateRunnable(final Radio54851 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		if (radio.audioService != null) {
			if (radio.seekBar != null) {
				final int currentPos = radio.audioService.getPosition();
				if (currentPos != -1) {
					radio.seekBar.setProgress(currentPos);
					radio.setElapsedTime(TimeFormat.format(currentPos));
				} else {
					radio.seekBar.setProgress(currentPos);
					radio.setElapsedTime("0:00");
				}

				if (radio.audioService.isPlaying()) {
					radio.seekBar.postDelayed(radio.progressUpdater, 1000);
				}

			} else {
				final int currentPos = radio.audioService.getPosition();
				if (currentPos != -1) {
					radio.setElapsedTime(TimeFormat.format(currentPos));
				} else {
					radio.setElapsedTime("0:00");
				}

				if (radio.audioService.isPlaying()) {
					radio.currentTimeView.postDelayed(radio.progressUpdater, 1000);
				}
			}
		}
	}

}
