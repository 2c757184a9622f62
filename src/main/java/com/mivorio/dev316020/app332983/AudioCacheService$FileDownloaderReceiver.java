package com.mivorio.dev316020.app332983;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Updates only entries already present in the cache. Downloads for URIs the cache does not hold
 * are ignored.
 */
public class AudioCacheService$FileDownloaderReceiver extends
		BroadcastReceiver {
	final AudioCacheService service;
	
	public AudioCacheService$FileDownloaderReceiver(AudioCacheService audioCacheService) {
		service = audioCacheService;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if("com.mivorio.dev316020.app332983.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
			String fromURI = intent.getStringExtra("com.mivorio.dev316020.app332983.extra.FROM_URI");
			if(fromURI != null && fromURI.length() > 0 && service.cache.contains(fromURI)) {

				String toURI = intent.getStringExtra("com.mivorio.dev316020.app332983.extra.TO_PATH");
				service.cache.setStatus(fromURI, DownloadStatus.DOWNLOADING);
				
				service.broadcastDownloading(fromURI, toURI);
			}
		}
	// This is a separate if rather than an else-if. The action strings differ, so at most one
	// branch runs per broadcast.
	if("com.mivorio.dev316020.app332983.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
		String fromURI = intent.getStringExtra("com.mivorio.dev316020.app332983.extra.FROM_URI");
		if(fromURI != null && fromURI.length() > 0 && service.cache.contains(fromURI)) {

			String toURI = intent.getStringExtra("com.mivorio.dev316020.app332983.extra.TO_PATH");
			// The entry is marked available before its status becomes DOWNLOADED.
			service.cache.setAvailable(fromURI, true);
			service.cache.setStatus(fromURI, DownloadStatus.DOWNLOADED);
			
			boolean autoplay = intent.getBooleanExtra("com.mivorio.dev316020.app332983.extra.AUTOPLAY", false);
			service.broadcastDownloaded(fromURI, toURI, autoplay);
		}
	} else if("com.mivorio.dev316020.app332983.FileDownloader.broadcast.CANCELLED".equals(action)) {
		String fromURI = intent.getStringExtra("com.mivorio.dev316020.app332983.extra.FROM_URI");
		if(fromURI != null && fromURI.length() > 0 && service.cache.contains(fromURI)) {
			service.cache.setStatus(fromURI, DownloadStatus.CANCELLED);
		}
	} else if("com.mivorio.dev316020.app332983.FileDownloader.broadcast.ERROR".equals(action)) {
		String fromURI = intent.getStringExtra("com.mivorio.dev316020.app332983.extra.FROM_URI");
		if(fromURI != null && fromURI.length() > 0 && service.cache.contains(fromURI)) {
			// The cache entry is marked ERROR whether or not a message came with the broadcast.
			service.cache.setStatus(fromURI, DownloadStatus.ERROR);
			
			String message = intent.getStringExtra("com.mivorio.dev316020.app332983.extra.ERROR_MESSAGE");
			if(message != null && message.length() > 0) {
				service.broadcastErrorMessage(fromURI, message);						
			} else {
				// Without a message, the generic ERROR broadcast with an empty FILE is sent.
				service.broadcastError();
			}
		}
	}
		
	}

}
