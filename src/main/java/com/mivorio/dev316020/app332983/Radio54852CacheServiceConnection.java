/*
 * Keeps the Radio54852 activity's cache service reference and bound flag in step with the binding.
 * On connect it also asks the service for this screen's fixed cache file.
 */
package com.mivorio.dev316020.app332983;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * The connection to AudioCacheService (the screen never binds it).
 */
final class Radio54852CacheServiceConnection implements ServiceConnection {

	final Radio54852 radio;

	Radio54852CacheServiceConnection(final Radio54852 radio) {
		this.radio = radio;
	}

	@Override
	public final void onServiceConnected(final ComponentName name, final IBinder service) {
		// The binder's target must also be an AudioCacheService, or the second cast throws before
		// the flag is set.
		final WeakBinder binder = (WeakBinder)service;
		// The binder must be a WeakBinder, otherwise the cast throws.
		radio.audioCacheService = (AudioCacheService)binder.getTarget();

		radio.cacheServiceBound = true;

		radio.audioCacheService.requestAudio("Radio54852_cache.dat");
	}

	@Override
	public final void onServiceDisconnected(final ComponentName name) {
		// Both the flag and the reference are reset, so code that checks either one sees the
		// service as gone.
		radio.cacheServiceBound = false;

		radio.audioCacheService = null;
	}

}
