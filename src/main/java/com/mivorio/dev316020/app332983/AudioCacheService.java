/*
 * Runs a service, used both bound and started, that holds the current audio cache map, hands each
 * cache call to it, and turns start intents into loads, saves, downloads and deletes. Saving and
 * loading happen in helper services: startSaving and startLoading launch them, and nested
 * receivers take their result broadcasts. Each receiver checks the file name against
 * savingFileName or loadingFileName before touching state. Switching to another cache file through
 * requestAudio takes two steps: the loaded file is saved first, the new name waits in
 * pendingFileName, and the saver receiver starts the load once any save result arrives. Download
 * progress comes back through FileDownloaderReceiver, goes into the map's statuses, and goes out
 * again as this service's own broadcasts.
 */
package com.mivorio.dev316020.app332983;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Keeps an AudioCacheMap of downloaded audio and forwards the AudioCache calls to it. It saves
 * and loads that map through the AudioCacheSaver and AudioCacheLoader services, runs downloads
 * through FileDownloader, and reports every outcome as a broadcast.
 */
public class AudioCacheService extends Service implements AudioCache{

	public AudioCacheService() {
	}

	/**
	 * Name of the cache file whose contents are in cache. It stays empty until a matching LOADED
	 * result arrives, and requestAudio treats empty as nothing loaded yet.
	 */
	String loadedFileName = "";
	/**
	 * Name of the load in flight. A second startLoading with the same name is skipped, and loader
	 * results for any other name are ignored. The loader receiver resets it to empty when the
	 * result arrives.
	 */
	String loadingFileName;
	boolean loading;
	/**
	 * Name of the save in flight. A repeat save of the same name is skipped, and saver results for
	 * other names are ignored, until a result resets it to empty.
	 */
	String savingFileName;
	boolean saving;
	/**
	 * File name queued by requestAudio to load once the current file has been saved. Empty means
	 * nothing is waiting.
	 */
	String pendingFileName = "";
	
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * Starts as an empty map so the delegating calls work before any load. The loader receiver
	 * swaps in the map it receives, and onDestroy sets it to null.
	 */
	AudioCache cache = new AudioCacheMap();
	private final Handler handler = new Handler();

	/**
	 * From Android 13 (TIRAMISU) on, receivers are registered as not exported, so only this app
	 * and the system can deliver to them. Older versions take no flag.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}
	
	/**
	 * Sends the whole map to AudioCacheSaver as a parcel extra; it needs a non-null cache. Null or
	 * empty names are skipped. A save of the name already being saved is not started again until
	 * its result clears savingFileName.
	 */
	private void startSaving(String fileName) {
		if(fileName != null && fileName.length() > 0) {
			if(cache != null && !fileName.equals(savingFileName)) {
				Intent start = new Intent(this, AudioCacheSaver.class);
				start.putExtra("com.mivorio.dev316020.app332983.extra.AUDIO_CACHE", (AudioCacheMap)cache);
				start.putExtra("com.mivorio.dev316020.app332983.extra.FILENAME", fileName);
				saving = true;
				savingFileName = fileName;
				startService(start);
			}
		}
	}

	CacheListener listener;
	
	/**
	 * The delegating AudioCache methods below all go to whichever map is current, which the loader
	 * receiver can replace. After onDestroy the cache is null, so each falls back to an empty
	 * item, an empty string, false or NONE, or does nothing.
	 */
	@Override
	public final CacheItem getItem(String uri) {

		return cache != null ? cache.getItem(uri) : CacheItem.empty();
	}
	@Override
	public final String getCacheDirPath() {

		return cache != null ? cache.getCacheDirPath() : "";
	}
	/**
	 * Only stores this listener. The map gets its own CacheEventListener separately, in onCreate
	 * and after each load.
	 */
	@Override
	public final void setListener(CacheListener toCall) {
		listener = toCall;
	}
	@Override
	public final void setProgress(String uri, int progress) {

		if(cache != null) cache.setProgress(uri, progress);
	}
	@Override
	public final void setProgressAndStatus(String uri,
			int progress,
			DownloadStatus status) {
		if(cache != null) cache.setProgressAndStatus(uri, progress, status);
	}
	@Override
	public final void setStatus(String uri, DownloadStatus newStatus) {
		if(cache != null) cache.setStatus(uri, newStatus);
	}
	@Override
	public final void setPath(String uri, String finalPath) {
		if(cache != null) cache.setPath(uri, finalPath);
	}
	/**
	 * Sent when FileDownloaderReceiver sees a finished download, passing on the autoplay flag the
	 * downloader reported.
	 */
	final void broadcastDownloaded(
			String uri, String finalPath,
			boolean autoplay) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev316020.app332983.AudioCache.broadcast.DOWNLOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev316020.app332983.extra.FROM_URI", uri);
		broadcast.putExtra("com.mivorio.dev316020.app332983.extra.TO_PATH", finalPath);
		broadcast.putExtra("com.mivorio.dev316020.app332983.extra.AUTOPLAY", autoplay);
		sendBroadcast(broadcast);		
	}
	@Override
	public final void setAvailable(String uri, boolean available) {
		if(cache != null) cache.setAvailable(uri, available);
	}
	/**
	 * Returns false for a null cache, an empty URI, or unwritable storage; otherwise it returns
	 * true, whether a download was started or the cached file was reused.
	 */
	public final boolean download(String fromURI, boolean overwrite, boolean autoplay) {
		boolean result = true;
		if(cache != null && fromURI != null && fromURI.length() > 0) {
			boolean startDownload = true;
			// Without overwrite, an entry whose file still exists on disk is reused: it is marked
			// READY and ALREADY_IN_CACHE is sent instead of downloading. If the entry exists but
			// its file is gone, the code falls through and downloads again.
			if(!overwrite && cache.hasFile(fromURI)) {
				String path = cache.getPath(fromURI);
				java.io.File target = new java.io.File(path);
				if(target.exists()) {
					cache.setStatus(fromURI, DownloadStatus.READY);
					startDownload = false;
					
					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev316020.app332983.AudioCache.broadcast.ALREADY_IN_CACHE");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev316020.app332983.extra.FROM_URI", fromURI);
					broadcast.putExtra("com.mivorio.dev316020.app332983.extra.TO_PATH", path);
					broadcast.putExtra("com.mivorio.dev316020.app332983.extra.AUTOPLAY", autoplay);
					sendBroadcast(broadcast);		
				}
			}
			if(startDownload) {
				// When storage is not writable, the entry's status and path are left untouched and
				// the method returns false.
				if(FileUtils.isExternalStorageWritable()) {
					cache.setStatus(fromURI, DownloadStatus.QUEUED);
					
					// Creates the cache directory first so the downloader can write the target
					// file into it.
					java.io.File cacheDir = new java.io.File(cache.getCacheDirPath());
					cacheDir.mkdirs();
				
					// The new path is stored before the downloader starts, and the extra is read
					// back from the map, so the map and the downloader agree on the target.
					String toPath = cache.createPath(fromURI);
					cache.setPath(fromURI, toPath);
					Intent start = new Intent(this, FileDownloader.class);
					start.putExtra("com.mivorio.dev316020.app332983.extra.FROM_URI", fromURI);
					start.putExtra("com.mivorio.dev316020.app332983.extra.TO_PATH", cache.getPath(fromURI));
					start.putExtra("com.mivorio.dev316020.app332983.extra.ACCEPT_HEADER", "audio/*");
					start.putExtra("com.mivorio.dev316020.app332983.extra.AUTOPLAY", autoplay);
					start.putExtra("com.mivorio.dev316020.app332983.extra.OVERWRITE", false);
					ArrayList<String> unacceptable = new ArrayList<String>();
					unacceptable.add("text/html");
					start.putStringArrayListExtra("com.mivorio.dev316020.app332983.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
					startService(start);
				} else {
					result = false;
				}
			}
		} else {
			result = false;
		}
		return result;
	}
	/**
	 * ERROR broadcasts come in three forms under one action: this one with an empty FILE,
	 * broadcastFileError with a file name, and broadcastErrorMessage with a URI plus
	 * ERROR_MESSAGE.
	 */
	final void broadcastError() {

		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev316020.app332983.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev316020.app332983.extra.FILE", "");
		sendBroadcast(broadcast);		
	}
	/**
	 * The status travels as its enum name string, so a receiver can turn it back with
	 * DownloadStatus.valueOf.
	 */
	final void broadcastStatusChange(String uri, DownloadStatus newStatus) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev316020.app332983.AudioCache.broadcast.STATUS_CHANGE");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev316020.app332983.extra.STATUS", newStatus.name());
		broadcast.putExtra("com.mivorio.dev316020.app332983.extra.FILE", uri);
		sendBroadcast(broadcast);		
	}
	final void broadcastDownloading(String uri, String finalPath) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev316020.app332983.AudioCache.broadcast.DOWNLOADING");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev316020.app332983.extra.FROM_URI", uri);
		broadcast.putExtra("com.mivorio.dev316020.app332983.extra.TO_PATH", finalPath);
		sendBroadcast(broadcast);		
	}
	@Override
	public final boolean contains(String uri) {
		return cache != null ? cache.contains(uri) : false;
	}
	final void broadcastDeleted(String uri, String finalPath) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev316020.app332983.AudioCache.broadcast.DELETED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev316020.app332983.extra.FROM_URI", uri);
		broadcast.putExtra("com.mivorio.dev316020.app332983.extra.TO_PATH", finalPath);
		sendBroadcast(broadcast);		
	}
	@Override
	public final boolean hasFile(String uri) {
		return cache != null ? cache.hasFile(uri) : false;
	}
	@Override
	public final DownloadStatus getStatus(String uri) {
		return cache != null ? cache.getStatus(uri) : DownloadStatus.NONE;
	}
	final void broadcastErrorMessage(String uri, String message) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev316020.app332983.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev316020.app332983.extra.ERROR_MESSAGE", message);
		broadcast.putExtra("com.mivorio.dev316020.app332983.extra.FILE", uri);
		sendBroadcast(broadcast);		
	}
	@Override
	public final String getPath(String uri) {
		return cache != null ? cache.getPath(uri) : "";
	}
	@Override
	public final String getFileName(String uri) {
		return cache != null ? cache.getFileName(uri) : "";
	}
	@Override
	public final String createPath(String uri) {
		return cache != null ? cache.createPath(uri) : "";
	}
	/**
	 * Asks AudioCacheLoader to read fileName; the map arrives later in a LOADED broadcast. Clears
	 * pendingFileName when that name is the one being loaded, so it is not loaded a second time
	 * after a later save result.
	 */
	final void startLoading(String fileName) {
		if(fileName != null && fileName.length() > 0) {
			if(cache != null && !fileName.equals(loadingFileName)) {
				Intent start = new Intent(this, AudioCacheLoader.class);
				start.putExtra("com.mivorio.dev316020.app332983.extra.FILENAME", fileName);
				loading = true;
				loadingFileName = fileName;
				startService(start);
				
				if(fileName.equals(pendingFileName)) {
					pendingFileName = "";
				}
			}
		}
	}
	/**
	 * Handles three cases for a non-empty name. If nothing is loaded yet, it loads at once. If
	 * another file is loaded, for example loadedFileName "a.dat" and a request for "b.dat",
	 * pendingFileName becomes "b.dat" and "a.dat" is saved; that save's SAVED, CANCELLED or ERROR
	 * result then starts loading "b.dat". If the same file is already loaded, any pending switch
	 * is dropped.
	 */
	public final void requestAudio(final String fileName) {
		if(fileName != null && fileName.length() > 0) {
			if(loadedFileName == null || loadedFileName.length() == 0) {
				startLoading(fileName);
			} else if(!fileName.equals(loadedFileName)) {
				pendingFileName = fileName;
				// will load newfile when save completes.
				startSaving(loadedFileName);
			} else {
				pendingFileName = "";
			}
		}
	}
	
	/**
	 * Only a DOWNLOADING entry gets a CANCEL intent for FileDownloader. Its status turns CANCELLED
	 * only when the downloader's CANCELLED broadcast arrives. Entries with any other status are
	 * left as they are.
	 */
	public final void cancelDownload(String uri) {
		if(cache != null && uri != null && uri.length() > 0) {
			DownloadStatus status = cache.getStatus(uri);
			if(status == DownloadStatus.QUEUED) {
				// queued downloads are not cancelled here
				
			} else if(status == DownloadStatus.DOWNLOADING) {
				Intent cancelDownload = new Intent("com.mivorio.dev316020.app332983.FileDownloader.action.CANCEL", null, this, FileDownloader.class);
				cancelDownload.putExtra("com.mivorio.dev316020.app332983.extra.FROM_URI", uri);
				startService(cancelDownload);
			}
		}
	}
	
	/**
	 * Returns false only for a null cache, an empty URI, unwritable storage or an unknown entry.
	 * Returns true even when the stored path is empty. A file that exists is checked and handled
	 * asynchronously by FileDeleteTask. A file already missing is just marked unavailable and
	 * READY.
	 */
	public final boolean deleteCachedFile(String uri) {
		boolean result = true;
		if(cache != null && uri != null && uri.length() > 0) {
			if(FileUtils.isExternalStorageWritable()) {
				if(cache.hasFile(uri)) {
					String path = cache.getPath(uri);
					if(path != null && path.length() > 0) {
						java.io.File target = new java.io.File(path);
						if(target.exists()) {
							// No cache change is made here for an existing file.
							// ExistingFileCallback is given the service, URI and path to handle
							// the task's outcome.
							FileDeleteTask task = new FileDeleteTask(
									new ExistingFileCallback(this, uri, path));
							task.execute(path);							
						} else {
							cache.setAvailable(uri, false);
							cache.setStatus(uri, DownloadStatus.READY);
						}
					}
				} else {
					result = false;
				}
			} else {
				result = false;
			}
		} else {
			result = false;
		}
		return result;
	}
	/**
	 * SAVED, LOADED and CANCELLED carry only the file name. CANCELLED is used for both loads and
	 * saves.
	 */
	final void broadcastSaved(String fileName) {
		
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev316020.app332983.AudioCache.broadcast.SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev316020.app332983.extra.FILENAME", fileName);
		sendBroadcast(broadcast);		
	}
	final void broadcastLoaded(String fileName) {
		
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev316020.app332983.AudioCache.broadcast.LOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev316020.app332983.extra.FILENAME", fileName);
		sendBroadcast(broadcast);		
	}
	final void broadcastCancelled(String fileName) {
		
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev316020.app332983.AudioCache.broadcast.CANCELLED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev316020.app332983.extra.FILENAME", fileName);
		sendBroadcast(broadcast);		
	}
	final void broadcastFileError(String fileName) {
		
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev316020.app332983.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev316020.app332983.extra.FILE", fileName);
		sendBroadcast(broadcast);		
	}

	
	/**
	 * Each bind gets a new WeakBinder built around this service.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new WeakBinder(this);
	}
	/**
	 * Replaces a null map, or the shared AudioCacheMap.EMPTY, with a fresh map, then attaches a
	 * CacheEventListener so map events reach this service. Each receiver is created and registered
	 * only if it is still null. Registering the saver or loader receiver also resets that side's
	 * in-flight state.
	 */
	@Override
	public void onCreate() {
		if(cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}
		cache.setListener(new CacheEventListener(this));
		if(downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev316020.app332983.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev316020.app332983.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev316020.app332983.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev316020.app332983.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver(this);
			if(downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, filter);
			}
		}
		if(saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev316020.app332983.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev316020.app332983.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev316020.app332983.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver(this);
			if(saverReceiver != null) {
				registerAppReceiver(saverReceiver, filter);
				saving = false;
				savingFileName = "";
			}			
		}
		if(loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev316020.app332983.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev316020.app332983.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev316020.app332983.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver(this);
			if(loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, filter);
				loading = false;
				loadingFileName = "";
			}			
		}
	}
	/**
	 * Dispatches on the action. START does nothing beyond getting the service created, and
	 * SET_ITEM is ignored. The return values of download and deleteCachedFile are dropped, so
	 * callers learn outcomes only from broadcasts. START_NOT_STICKY keeps the system from
	 * recreating the service after killing it, unless start intents are pending.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
			String action = intent.getAction();
			if(!action.equals("com.mivorio.dev316020.app332983.AudioCache.action.START")) {
				if(action.equals("com.mivorio.dev316020.app332983.AudioCache.action.SAVE_CACHE")) {
					String fileName = intent.getStringExtra("com.mivorio.dev316020.app332983.extra.FILENAME");
					// A missing or empty FILENAME falls back to one default name, the same one
					// LOAD_CACHE uses, so a default save and a default load share a file.
					if(fileName == null || fileName.length() == 0) {
						fileName = "com.mivorio.dev316020.app332983_cache.dat";
					}
					startSaving(fileName);
				} else if(action.equals("com.mivorio.dev316020.app332983.AudioCache.action.LOAD_CACHE")) {
					String fileName = intent.getStringExtra("com.mivorio.dev316020.app332983.extra.FILENAME");
					if(fileName == null || fileName.length() == 0) {
						fileName = "com.mivorio.dev316020.app332983_cache.dat";
					}
					startLoading(fileName);
				} else if(action.equals("com.mivorio.dev316020.app332983.AudioCache.action.SET_ITEM")) {
					// no action for SET_ITEM
				} else if(action.equals("com.mivorio.dev316020.app332983.AudioCache.action.DOWNLOAD")) {
					String fromURI = intent.getStringExtra("com.mivorio.dev316020.app332983.extra.FROM_URI");
					boolean overwrite = intent.getBooleanExtra("com.mivorio.dev316020.app332983.extra.OVERWRITE", false);
					boolean autoplay = intent.getBooleanExtra("com.mivorio.dev316020.app332983.extra.AUTOPLAY", false);

					download(fromURI, overwrite, autoplay);
					
				} else if(action.equals("com.mivorio.dev316020.app332983.AudioCache.action.DELETE")) {
					String fromURI = intent.getStringExtra("com.mivorio.dev316020.app332983.extra.FROM_URI");
					deleteCachedFile(fromURI);
				}
			}
		return Service.START_NOT_STICKY;
	}
	/**
	 * Returning true makes the system call onRebind when clients bind again after all of them have
	 * unbound.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		// allow rebind
		return true;
	}
	/**
	 * Clean up receivers and resources.
	 */
	@Override
	public void onDestroy() {
		// Receivers are unregistered first, so no result broadcast reaches the service after it is
		// destroyed.
		if(downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFileName = "";
		}			
		if(loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}			
		// This final save runs after the saver receiver is gone, so its result never comes back
		// here. savingFileName was just cleared, so the save is not skipped as a repeat. It must
		// run before cache is set to null, because startSaving does nothing without a map.
		startSaving(loadedFileName);

		if(cache != null) {
			cache.setListener(null);
		}
		cache = null;
	}

	/**
	 * Handles results from AudioCacheLoader. A result is acted on only when its FILENAME matches
	 * loadingFileName, so results for an earlier or unknown request are ignored. Afterwards
	 * loadingFileName is cleared, so later copies of the same result are ignored too.
	 */
	public static class AudioCacheLoaderReceiver extends
			BroadcastReceiver {
		final AudioCacheService service;
		public AudioCacheLoaderReceiver(AudioCacheService audioCacheService) {
			service = audioCacheService;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.mivorio.dev316020.app332983.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev316020.app332983.extra.FILENAME");
				if(fileName != null && fileName.equals(service.loadingFileName)) {
					service.loadedFileName = fileName;
					// Replaces the whole map with the one in the parcel. The listener is set on
					// the new map below so its events keep reaching this service.
					service.cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev316020.app332983.extra.AUDIO_CACHE");
					if(fileName.equals(service.pendingFileName)) {
						service.pendingFileName = "";
					}
					service.cache.setListener(new CacheEventListener(service));
					service.broadcastLoaded(fileName);
					service.loading = false;
					service.loadingFileName = "";
				}
			} else	if("com.mivorio.dev316020.app332983.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev316020.app332983.extra.FILENAME");
				if(fileName != null && fileName.equals(service.loadingFileName)) {
					service.broadcastCancelled(fileName);
					service.loading = false;
					service.loadingFileName = "";
				}
			} else	if("com.mivorio.dev316020.app332983.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev316020.app332983.extra.FILENAME");
				if(fileName != null && fileName.equals(service.loadingFileName)) {
					service.broadcastError();
					service.loading = false;
					service.loadingFileName = "";
				}
			}

		}

	}

	/**
	 * Handles results from AudioCacheSaver. Each of the three results, when its name matches
	 * savingFileName, ends the save and then starts any load requestAudio queued. So a switch of
	 * files goes ahead even when the save fails or is cancelled.
	 */
	public static class AudioCacheSaverReceiver extends
			BroadcastReceiver {
		final AudioCacheService service;
		public AudioCacheSaverReceiver(AudioCacheService audioCacheService) {
			service = audioCacheService;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.mivorio.dev316020.app332983.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev316020.app332983.extra.FILENAME");
				if(fileName != null && fileName.equals(service.savingFileName)) {
					service.broadcastSaved(fileName);
					service.saving = false;
					service.savingFileName = "";
					if(service.pendingFileName != null && service.pendingFileName.length() > 0) {
						service.startLoading(service.pendingFileName);
						service.pendingFileName = "";
					}
				}
			} else	if("com.mivorio.dev316020.app332983.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev316020.app332983.extra.FILENAME");
				if(fileName != null && fileName.equals(service.savingFileName)) {
					service.broadcastCancelled(fileName);
					service.saving = false;
					service.savingFileName = "";
					if(service.pendingFileName != null && service.pendingFileName.length() > 0) {
						service.startLoading(service.pendingFileName);
						service.pendingFileName = "";
					}
				}
			} else	if("com.mivorio.dev316020.app332983.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev316020.app332983.extra.FILENAME");
				if(fileName != null && fileName.equals(service.savingFileName)) {
					service.broadcastError();
					service.saving = false;
					service.savingFileName = "";
					if(service.pendingFileName != null && service.pendingFileName.length() > 0) {
						service.startLoading(service.pendingFileName);
						service.pendingFileName = "";
					}
				}
			}

		}

	}

	/**
	 * Maps FileDownloader broadcasts onto map statuses: DOWNLOADING, DOWNLOADED (also marked
	 * available), CANCELLED and ERROR. Only URIs already in the map are handled, so broadcasts for
	 * unknown URIs change nothing. DOWNLOADING is tested in its own if and the rest in one chain;
	 * each action matches at most one branch.
	 */
	public static class FileDownloaderReceiver extends
			BroadcastReceiver {
		final AudioCacheService service;
		
		public FileDownloaderReceiver(AudioCacheService audioCacheService) {
			service = audioCacheService;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.mivorio.dev316020.app332983.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromURI = intent.getStringExtra("com.mivorio.dev316020.app332983.extra.FROM_URI");
				if(fromURI != null && fromURI.length() > 0 && service.cache.contains(fromURI)) {

					String toPath = intent.getStringExtra("com.mivorio.dev316020.app332983.extra.TO_PATH");
					service.cache.setStatus(fromURI, DownloadStatus.DOWNLOADING);
					
					service.broadcastDownloading(fromURI, toPath);
				}
			}
		if("com.mivorio.dev316020.app332983.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
			String fromURI = intent.getStringExtra("com.mivorio.dev316020.app332983.extra.FROM_URI");
			if(fromURI != null && fromURI.length() > 0 && service.cache.contains(fromURI)) {

				String toPath = intent.getStringExtra("com.mivorio.dev316020.app332983.extra.TO_PATH");
				service.cache.setAvailable(fromURI, true);
				service.cache.setStatus(fromURI, DownloadStatus.DOWNLOADED);
				
				// AUTOPLAY is read from the downloader's broadcast, defaulting to false, and
				// passed on to listeners.
				boolean autoplay = intent.getBooleanExtra("com.mivorio.dev316020.app332983.extra.AUTOPLAY", false);
				service.broadcastDownloaded(fromURI, toPath, autoplay);
			}
		} else if("com.mivorio.dev316020.app332983.FileDownloader.broadcast.CANCELLED".equals(action)) {
			String fromURI = intent.getStringExtra("com.mivorio.dev316020.app332983.extra.FROM_URI");
			if(fromURI != null && fromURI.length() > 0 && service.cache.contains(fromURI)) {
				service.cache.setStatus(fromURI, DownloadStatus.CANCELLED);
			}
		} else if("com.mivorio.dev316020.app332983.FileDownloader.broadcast.ERROR".equals(action)) {
			String fromURI = intent.getStringExtra("com.mivorio.dev316020.app332983.extra.FROM_URI");
			if(fromURI != null && fromURI.length() > 0 && service.cache.contains(fromURI)) {
				service.cache.setStatus(fromURI, DownloadStatus.ERROR);
				
				// With a non-empty message, the ERROR broadcast carries the URI and the message.
				// Otherwise the plain form with an empty FILE is sent.
				String message = intent.getStringExtra("com.mivorio.dev316020.app332983.extra.ERROR_MESSAGE");
				if(message != null && message.length() > 0) {
					service.broadcastErrorMessage(fromURI, message);						
				} else {
					service.broadcastError();
				}
			}
		}
			
		}

	}
}
