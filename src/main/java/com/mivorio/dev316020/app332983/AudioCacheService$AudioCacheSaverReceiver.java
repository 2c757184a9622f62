package com.mivorio.dev316020.app332983;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Every outcome (saved, cancelled or error) frees the saving slot and then loads any pending file.
 * A requested switch therefore goes ahead even when the save fails.
 */
public class AudioCacheService$AudioCacheSaverReceiver extends
		BroadcastReceiver {
	final AudioCacheService service;
	public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService audioCacheService) {
		service = audioCacheService;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if("com.mivorio.dev316020.app332983.AudioCacheSaver.broadcast.SAVED".equals(action)) {
			String fileName = intent.getStringExtra("com.mivorio.dev316020.app332983.extra.FILENAME");
			// Replies for a name other than the one being saved are ignored.
			if(fileName != null && fileName.equals(service.savingFileName)) {
				service.broadcastSaved(fileName);
				service.saving = false;
				service.savingFileName = "";
				if(service.pendingFileName != null && service.pendingFileName.length() > 0) {
					service.startLoading(service.pendingFileName);
					// Cleared here as well, because startLoading leaves the pending name set when
					// a load of that same file is already running.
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
