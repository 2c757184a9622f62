/*
 * Connects Radio54850 to the audio cache service. On connect it unwraps the service, marks it
 * bound and requests this activity's cache file; on disconnect it clears the flag and the
 * reference.
 */
package com.mivorio.dev316020.app332983;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio54850CacheServiceConnection implements ServiceConnection {

    final Radio54850 radio;

    Radio54850CacheServiceConnection(Radio54850 radio) {
        this.radio = radio;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // The binder must be a WeakBinder wrapping an AudioCacheService, or these casts throw.
        radio.audioCacheService = (AudioCacheService) ((WeakBinder) service).getTarget();
        // In this activity, cacheServiceBound serves as the cache-service bound flag.
        radio.cacheServiceBound = true;
        // The cache file name differs per activity class, so each activity has its own file.
        radio.audioCacheService.requestAudio("Radio54850_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        radio.cacheServiceBound = false;
        // On disconnect, the bound flag and the cache state are reset together.
        radio.audioCacheService = null;
    }
}
