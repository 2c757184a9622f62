/*
 * Background pass for Radio54851 that walks the playlist and corrects its entries in the audio
 * cache service. It marks entries unavailable when their files cannot be read, starts queued
 * downloads, resets stale playing or streaming statuses to STOPPED, and stamps the current item
 * with the service's live state. onPostExecute then refreshes the list adapter on the UI thread if
 * anything changed. The radio field must be assigned before execute, since no constructor sets it.
 */
package com.mivorio.dev316020.app332983;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Reconciles cache entries with the playlist and the playback state. Returns true when the list
 * adapter needs refreshing.
 */
final class Radio54851CacheStateTask extends AsyncTask<Object, Void, Boolean> {

	Radio54851 radio;

	@Override
	protected final Boolean doInBackground(final Object[] params) {
		final boolean listInvalidated;

		// Without a playlist or a cache service nothing is checked and false is returned.
		if ((radio.playlist != null) && (radio.audioCacheService != null)) {
			// Storage readability and writability are sampled once before the loop, so every item
			// in one pass sees the same answer.
			boolean hasFileAccess = FileUtils.isExternalStorageReadable();
			boolean canWrite = FileUtils.isExternalStorageWritable();

			if (radio.audioService != null) {
				// This is computed once per pass, so a playlist change in the service during the
				// loop is not seen.
				final boolean isThisPlaylistLoaded = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
				// When the service holds another playlist, AudioItem.empty() is used, so no entry
				// counts as current.
				final AudioItem currentItem = isThisPlaylistLoaded ? radio.audioService.getCurrentItem() : AudioItem.empty();

				final int count = radio.playlist.size();
				boolean invalidate = false;
				// Cancellation is checked per item, so a cancelled run stops partway.
				for (int i = 0; (i < count) && !isCancelled(); i++) {
					final AudioItem item = radio.playlist.getItem(i);
					if (item != null) {
						final String uri = item.getUri();
						// For example, with the service on this playlist and item 2 current, only
						// item 2 takes its status from the service. Any other item marked PLAYING
						// or STREAMING is set to STOPPED.
						final boolean isThisCurrentItem = AudioItem.isSameItem(item, currentItem);

						// An item with no cache entry skips these checks, but it can still be
						// stamped below if it is the current item.
						if (radio.audioCacheService.contains(uri)) {
							final CacheItem cacheItem = radio.audioCacheService.getItem(uri);

							if (cacheItem.isAvailable()) {
								// Available entries become unavailable when storage is unreadable
								// or the file is not on disk.
								if (!hasFileAccess || !radio.isTrackCached(uri)) {
									radio.audioCacheService.setAvailable(uri, false);
									// invalidate only ever goes from false to true within a pass,
									// so one change anywhere makes the whole pass return true.
									invalidate = true;
								}
							}

							final DownloadStatus status = cacheItem.getStatus();
							// Queued items download only if storage is writable, the item is
							// downloadable and not a live stream.
							if (canWrite && (status == DownloadStatus.QUEUED)) {
								if (item.isCacheable()) {
									if (!item.getTrackType().isLiveStream()) {
										radio.audioCacheService.download(item.getUri(), false, false);
									}
								}

							} else if ((status == DownloadStatus.PLAYING) || (status == DownloadStatus.STREAMING)) {
								// A playing or streaming status on any non-current item is reset
								// to STOPPED.
								if (!isThisPlaylistLoaded || !isThisCurrentItem) {
									radio.audioCacheService.setStatus(uri, DownloadStatus.STOPPED);
									invalidate = true;
								}
							}
						}

						// Runs after the stale-status reset, so the current item's status always
						// reflects the service.
						if (isThisPlaylistLoaded && isThisCurrentItem) {
							if (radio.audioService.isPlaying()) {
								// Playing takes precedence over paused. If the service is neither
								// playing nor paused, the current item's status is left as it is.
								if (radio.audioService.isStreaming()) {
									radio.audioCacheService.setStatus(uri, DownloadStatus.STREAMING);
									invalidate = true;
								} else {
									radio.audioCacheService.setStatus(uri, DownloadStatus.PLAYING);
									invalidate = true;
								}

							} else if (radio.audioService.isPaused()) {
								// Every stamp sets invalidate even when the status already
								// matched, so a pass with a current playing or paused item always
								// returns true.
								radio.audioCacheService.setStatus(uri, DownloadStatus.PAUSED);
								invalidate = true;
							}
						}
					}
				}

				listInvalidated = invalidate;

			} else {
				// With no playback service, only availability is reconciled; statuses are left
				// untouched.
				final int count = radio.playlist.size();
				boolean invalidate = false;
				for (int i = 0; (i < count) && !isCancelled(); i++) {
					final AudioItem item = radio.playlist.getItem(i);
					if (item != null) {
						final String uri = item.getUri();

						if (radio.audioCacheService.contains(uri)) {
							final CacheItem cacheItem = radio.audioCacheService.getItem(uri);

							if (cacheItem.isAvailable()) {
								if (!hasFileAccess || !radio.isTrackCached(uri)) {
									radio.audioCacheService.setAvailable(uri, false);
									invalidate = true;
								}
							}
						}
					}
				}

				listInvalidated = invalidate;
			}
		} else {
			listInvalidated = false;
		}

		// The result is boxed for AsyncTask, which hands it to onPostExecute on the UI thread.
		return new Boolean(listInvalidated);
	}

	/**
	 * This override is empty. AsyncTask calls onCancelled instead of onPostExecute for a cancelled
	 * task, so a cancelled pass never refreshes the adapter.
	 */
	@Override
	protected final void onCancelled() {
	}

	@Override
	protected final void onPostExecute(final Boolean invalidate) {
		// Results from a cancelled run are dropped, and a missing adapter is skipped.
		if (!isCancelled() && invalidate) {
			final BaseAdapter adapter = (BaseAdapter)radio.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

}
