/*
 * Stores the bound AudioCacheService and sets cacheReady, then asks the service to load the
 * activity's cache file; on disconnect, both the flag and the reference are cleared.
 */
package com.mivorio.dev316020.app332983;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio54854CacheServiceConnection implements ServiceConnection {
    final Radio54854 radio;

    Radio54854CacheServiceConnection(Radio54854 radio) {
        this.radio = radio;
    }

    @Override // android.content.ServiceConnection
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        this.radio.audioCacheService = (AudioCacheService) ((WeakBinder) iBinder).getTarget();
        this.radio.cacheReady = true;
        this.radio.audioCacheService.requestAudio("Radio54854_cache.dat");
    }

    @Override // android.content.ServiceConnection
    public final void onServiceDisconnected(ComponentName componentName) {
        this.radio.cacheReady = false;
        // Nulling the reference makes a null check on audioCacheService reflect the disconnect.
        this.radio.audioCacheService = null;
    }
}
