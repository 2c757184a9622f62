/*
 * Keeps the seek bar and the elapsed-time label in step with the playback service's position. It
 * reposts itself through seekBar when that exists, or through timeCurrentView otherwise, and stops
 * when the service is absent or not playing.
 */
package com.mivorio.dev316020.app332983;

/**
 * Updates the seek bar and the elapsed time, then reposts itself every second while audio plays.
 */
final class Radio54849ProgressUpdater implements Runnable {

    final Radio54849 radio;

    Radio54849ProgressUpdater(Radio54849 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // With no bound service, nothing is updated and the runnable is not reposted, so the loop
        // ends.
        if (radio.audioService != null) {
            if (radio.seekBar != null) {
                int position = radio.audioService.getPosition();
                // A position of -1 means there is none yet, and the label then shows "0:00".
                if (position != -1) {
                    radio.seekBar.setProgress(position);
                    radio.setTimeText(TimeFormat.format(position));
                } else {
                    radio.seekBar.setProgress(position);
                    radio.setTimeText("0:00");
                }
                // Rescheduling stops once playback stops or pauses, so this must be posted again
                // on resume.
                if (radio.audioService.isPlaying()) {
                    // Posting on the view runs the next update on the UI thread one second later,
                    // reusing the same progressUpdater instance.
                    radio.seekBar.postDelayed(radio.progressUpdater, 1000);
                }
            } else {
                // Without a seek bar, only the time label is updated.
                int position = radio.audioService.getPosition();
                if (position != -1) {
                    radio.setTimeText(TimeFormat.format(position));
                } else {
                    radio.setTimeText("0:00");
                }
                if (radio.audioService.isPlaying()) {
                    radio.timeCurrentView.postDelayed(radio.progressUpdater, 1000);
                }
            }
        }
    }

}
