/*
 * Runs off the main thread to bring each playlist entry's cache record in line with storage and
 * the audio service. Entries whose files are unreadable or gone are marked unavailable, and queued
 * entries are downloaded when storage is writable. PLAYING, STREAMING and PAUSED statuses are
 * moved to the item the service actually holds. doInBackground returns whether any record changed.
 * onPostExecute, back on the main thread, uses that result to decide whether the activity's list
 * adapter must redraw.
 */
package com.mivorio.dev316020.app332983;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/** Brings the cache entries of the playlist in line with storage and playback state. */
final class Radio54854CacheStateTask extends AsyncTask {
    /**
     * Must be set before execute, since doInBackground dereferences it without a check.
     */
    Radio54854 radio;

    @Override // android.os.AsyncTask
    protected final Object doInBackground(Object[] params) {
        // Set by any availability or status change; starting a download alone leaves it false.
        boolean changed = false;
        // Without a playlist or cache service nothing is touched and false is returned.
        if (this.radio.playlist == null || this.radio.audioCacheService == null) {
            if (this.radio.playlist == null || this.radio.audioCacheService != null) {
                return new Boolean(false);
            }
            return new Boolean(false);
        }
        // Storage state is sampled once before the scan, so a change during the scan is not seen
        // until the next run.
        boolean isExternalStorageReadable = FileUtils.isExternalStorageReadable();
        boolean isExternalStorageWritable = FileUtils.isExternalStorageWritable();
        // With an audio service, statuses are also aligned with playback; without one, only
        // availability is updated below.
        if (this.radio.audioService != null) {
            Playlist servicePlaylist = this.radio.audioService.getPlaylist();
            boolean isCurrentPlaylist = this.radio.playlist.isSamePlaylist(servicePlaylist);
            // When the service holds another playlist, currentItem is AudioItem.empty(), so no
            // entry counts as current.
            AudioItem currentItem = isCurrentPlaylist ? this.radio.audioService.getCurrentItem() : AudioItem.empty();
            int count = this.radio.playlist.size();
            // isCancelled is checked on every pass, so cancelling stops the scan between items.
            for (int i = 0; i < count && !isCancelled(); i++) {
                AudioItem audioItem = this.radio.playlist.getItem(i);
                if (audioItem != null) {
                    // The item URI is the cache key for every lookup and update below.
                    String key = audioItem.getUri();
                    boolean isCurrentItem = AudioItem.isSameItem(audioItem, currentItem);
                    if (this.radio.audioCacheService.contains(key)) {
                        // contains was checked first, so a record is looked up only for keys the
                        // cache knows.
                        CacheItem item = this.radio.audioCacheService.getItem(key);
                        // An available entry is marked unavailable when storage is unreadable or
                        // the file is not on disk.
                        if (item.isAvailable() && !(isExternalStorageReadable && this.radio.isTrackCached(key))) {
                            this.radio.audioCacheService.setAvailable(key, false);
                            changed = true;
                        }
                        DownloadStatus status = item.getStatus();
                        // A QUEUED entry is downloaded only with writable storage and a
                        // downloadable, non-local item; PLAYING or STREAMING entries other than
                        // the current one become STOPPED.
                        if (!isExternalStorageWritable || status != DownloadStatus.QUEUED) {
                            // Example: the service plays item 2 of this playlist while item 0
                            // still says PLAYING from earlier. Item 0 becomes STOPPED here, item 2
                            // is set to PLAYING or STREAMING below, and changed becomes true.
                            if ((status == DownloadStatus.PLAYING || status == DownloadStatus.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                this.radio.audioCacheService.setStatus(key, DownloadStatus.STOPPED);
                                changed = true;
                            }
                        } else if (audioItem.isCacheable() && !audioItem.getTrackType().isLiveStream()) {
                            // A started download does not set changed, so by itself it never
                            // triggers an adapter refresh.
                            this.radio.audioCacheService.download(audioItem.getUri(), false, false);
                        }
                    }
                    // Runs even when the cache has no entry for the key; a current item neither
                    // playing nor paused keeps its status.
                    if (isCurrentPlaylist && isCurrentItem) {
                        // Runs after the stale-status reset above, so the current entry ends up
                        // with the live status.
                        if (this.radio.audioService.isPlaying()) {
                            if (this.radio.audioService.isStreaming()) {
                                this.radio.audioCacheService.setStatus(key, DownloadStatus.STREAMING);
                                changed = true;
                            } else {
                                this.radio.audioCacheService.setStatus(key, DownloadStatus.PLAYING);
                                changed = true;
                            }
                        } else if (this.radio.audioService.isPaused()) {
                            this.radio.audioCacheService.setStatus(key, DownloadStatus.PAUSED);
                            changed = true;
                        }
                    }
                }
            }
            return new Boolean(changed);
        }
        // Without an audio service no entry can be current. Only stale availability is cleared,
        // and statuses are left alone.
        int count = this.radio.playlist.size();
        boolean cleared = false;
        for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem audioItem = this.radio.playlist.getItem(i);
            if (audioItem != null) {
                String key = audioItem.getUri();
                if (this.radio.audioCacheService.contains(key) && this.radio.audioCacheService.getItem(key).isAvailable() && !(isExternalStorageReadable && this.radio.isTrackCached(key))) {
                    this.radio.audioCacheService.setAvailable(key, false);
                    cleared = true;
                }
            }
        }
        return new Boolean(cleared);
    }

    /**
     * Nothing is undone on cancel; records already changed stay changed.
     */
    @Override // android.os.AsyncTask
    protected final void onCancelled() {
    }

    @Override // android.os.AsyncTask
    protected final void onPostExecute(Object result) {
        // Every path of doInBackground returns a non-null Boolean, so the cast and the
        // booleanValue call hold.
        Boolean changed = (Boolean) result;
        // A cancelled task never refreshes the adapter, even if entries changed; only a true
        // result notifies it.
        if (!isCancelled() && changed.booleanValue()) {
            // Runs on the main thread, where redrawing the list is allowed.
            BaseAdapter baseAdapter = (BaseAdapter) this.radio.getListAdapter();
            if (baseAdapter != null) {
                baseAdapter.notifyDataSetChanged();
            }
        }
    }
}
