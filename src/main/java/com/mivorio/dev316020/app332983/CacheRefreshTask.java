/*
 * Background pass over radio.playlist that brings each cached track's availability and download
 * status into line with storage and playback, then has the list redraw if anything changed.
 * doInBackground walks the playlist by index, stops early once the task is cancelled, and returns
 * a Boolean. onPostExecute reads that Boolean on the UI thread and calls notifyDataSetChanged on
 * the list adapter. The radio field has no constructor to fill it, so it must be assigned before
 * execute.
 */
package com.mivorio.dev316020.app332983;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask extends AsyncTask<Object, Object, Object> {

    /**
     * Shared object whose playlist, audioService and audioCacheService are read and updated from
     * the worker thread.
     */
    Radio54849 radio;

    @Override
    protected final Object doInBackground(Object[] args) {
        boolean bModified = false;
        // With no playlist or no cache service nothing is checked, and the result is false.
        if (radio.playlist == null || radio.audioCacheService == null) {
            if (radio.playlist != null) {
                AudioCacheService service = radio.audioCacheService;
            }
        } else {
            boolean readable = FileUtils.isExternalStorageReadable();
            boolean writable = FileUtils.isExternalStorageWritable();
            if (radio.audioService != null) {
                // A track is matched against the service's current item only when the service
                // holds this same playlist; otherwise currentItem is the empty item, so no track
                // counts as current.
                boolean isSamePlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                AudioItem currentItem = isSamePlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                int size = radio.playlist.size();
                int i = 0;
                boolean changed = false;
                while (i < size && !isCancelled()) {
                    AudioItem item = radio.playlist.getItem(i);
                    if (item != null) {
                        String trackUid = item.getUri();
                        boolean isCurrentItem = AudioItem.isSameItem(item, currentItem);
                        if (radio.audioCacheService.contains(trackUid)) {
                            CacheItem cacheItem = radio.audioCacheService.getItem(trackUid);
                            // A cached copy stays available only while storage is readable and the
                            // file is on disk. For example, unreadable storage clears it even for
                            // the track that is playing.
                            if (cacheItem.isAvailable() && (!readable || !radio.isCachedFile(trackUid))) {
                                radio.audioCacheService.setAvailable(trackUid, false);
                                changed = true;
                            }
                            DownloadStatus status = cacheItem.getStatus();
                            // A QUEUED track is sent to download only when storage is writable and
                            // the item is remote and not a live stream. Otherwise a PLAYING or
                            // STREAMING status on a track that is not the current one is reset to
                            // STOPPED. For example, unwritable storage with status QUEUED does
                            // neither.
                            if (!writable || status != DownloadStatus.QUEUED) {
                                if (status == DownloadStatus.PLAYING || status == DownloadStatus.STREAMING) {
                                    if (!isSamePlaylist || !isCurrentItem) {
                                        radio.audioCacheService.setStatus(trackUid, DownloadStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            } else if (!(!item.isRemote() || item.getTrackType().isLiveStream())) {
                                // Starting a download does not set changed, so a download alone
                                // does not redraw the list.
                                radio.audioCacheService.download(item.getUri(), false, false);
                            }
                        }
                        // The current track gets STREAMING, PLAYING or PAUSED even when it has no
                        // cache entry, and each of these calls sets changed, so a pass that finds
                        // it playing or paused always reports a change.
                        if (isSamePlaylist && isCurrentItem) {
                            if (radio.audioService.isPlaying()) {
                                if (radio.audioService.isStreaming()) {
                                    radio.audioCacheService.setStatus(trackUid, DownloadStatus.STREAMING);
                                    changed = true;
                                } else {
                                    radio.audioCacheService.setStatus(trackUid, DownloadStatus.PLAYING);
                                    changed = true;
                                }
                            } else if (radio.audioService.isPaused()) {
                                radio.audioCacheService.setStatus(trackUid, DownloadStatus.PAUSED);
                                changed = true;
                            }
                        }
                    }
                    i++;
                }
                bModified = changed;
            } else {
                // Without an audio service only availability is checked; statuses and downloads
                // are left as they are.
                int size = radio.playlist.size();
                for (int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem item = radio.playlist.getItem(i);
                    if (item != null) {
                        String trackUid = item.getUri();
                        if (radio.audioCacheService.contains(trackUid)) {
                            CacheItem cacheItem = radio.audioCacheService.getItem(trackUid);
                            if (cacheItem.isAvailable() && (!readable || !radio.isCachedFile(trackUid))) {
                                radio.audioCacheService.setAvailable(trackUid, false);
                                bModified = true;
                            }
                        }
                    }
                }
            }
        }
        return new Boolean(bModified);
    }

    @Override
    protected final void onPostExecute(Object result) {
        boolean bModified = ((Boolean) result).booleanValue();
        // A cancelled task or a pass with no change skips the redraw, and a missing adapter is
        // ignored.
        if (!isCancelled() && bModified) {
            BaseAdapter adapter = (BaseAdapter) radio.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected final void onCancelled() {
    }
}
