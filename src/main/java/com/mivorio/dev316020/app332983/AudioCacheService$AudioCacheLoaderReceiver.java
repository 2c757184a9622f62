package com.mivorio.dev316020.app332983;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Only replies for the file currently loading are acted on. Replies for any other name leave the
 * state unchanged.
 */
public class AudioCacheService$AudioCacheLoaderReceiver extends
		BroadcastReceiver {
	final AudioCacheService service;
	public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService audioCacheService) {
		service = audioCacheService;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if("com.mivorio.dev316020.app332983.AudioCacheLoader.broadcast.LOADED".equals(action)) {
			String fileName = intent.getStringExtra("com.mivorio.dev316020.app332983.extra.FILENAME");
			if(fileName != null && fileName.equals(service.loadingFileName)) {
				service.loadedFileName = fileName;
				// The loaded map replaces the cache entirely. The listener set in onCreate stays
				// on the old map, so the new map gets its own listener below.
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
				// A cancelled or failed load keeps the previous map and loadedFileName.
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
