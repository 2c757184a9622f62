/*
 * Connects Radio54851 to the audio cache service. On connect it stores the WeakBinder's target,
 * sets cacheServiceBound, and at once asks the service for audio under a fixed cache file name.
 */
package com.mivorio.dev316020.app332983;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio54851CacheServiceConnection implements ServiceConnection {

	final Radio54851 radio;

	Radio54851CacheServiceConnection(final Radio54851 radio) {
		this.radio = radio;
	}

	@Override
	public final void onServiceConnected(final ComponentName name, final IBinder service) {
		final WeakBinder binder = (WeakBinder)service;
		// The binder must be a WeakBinder, otherwise the cast throws.
		radio.audioCacheService = (AudioCacheService)binder.getTarget();

		radio.cacheServiceBound = true;

		// This is called right after binding, so the request is made on every connection,
		// reconnects included.
		radio.audioCacheService.requestAudio("Radio54851_cache.dat");
	}

	@Override
	public final void onServiceDisconnected(final ComponentName name) {
		// The flag and the service are cleared together.
		radio.cacheServiceBound = false;

		radio.audioCacheService = null;
	}

}
