/*
 * Copies the audio service's playback position to the seek bar and the elapsed-time text, then
 * reposts positionUpdater after 1000 ms while playing, so updates stop once playback does; nothing
 * happens before the service is bound.
 */
package com.mivorio.dev316020.app332983;

final class Radio54853ProgressRunnable implements Runnable {
    final Radio54853 radio;

    Radio54853ProgressRunnable(Radio54853 radio) {
        this.radio = radio;
    }

    @Override // java.lang.Runnable
    public final void run() {
        if (this.radio.audioService != null) {
            if (this.radio.seekBar != null) {
                int position = this.radio.audioService.getPosition();
                // A position of -1 shows "0:00", though the seek bar still receives -1.
                if (position != -1) {
                    this.radio.seekBar.setProgress(position);
                    this.radio.setCurrentTime(TimeFormat.format(position));
                } else {
                    this.radio.seekBar.setProgress(position);
                    this.radio.setCurrentTime("0:00");
                }
                if (this.radio.audioService.isPlaying()) {
                    // Posting on the seek bar keeps the next tick on the UI thread.
                    this.radio.seekBar.postDelayed(this.radio.positionUpdater, 1000L);
                    return;
                }
                return;
            }
            // Without a seek bar only the time text is updated.
            int currentPosition = this.radio.audioService.getPosition();
            if (currentPosition != -1) {
                this.radio.setCurrentTime(TimeFormat.format(currentPosition));
            } else {
                this.radio.setCurrentTime("0:00");
            }
            // Without a seek bar, the next tick is posted on timeCurrentView instead.
            if (this.radio.audioService.isPlaying()) {
                this.radio.timeCurrentView.postDelayed(this.radio.positionUpdater, 1000L);
            }
        }
    }
}
