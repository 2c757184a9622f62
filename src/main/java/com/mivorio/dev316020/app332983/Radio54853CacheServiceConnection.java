/*
 * Tracks the Radio54853 activity's binding to the audio cache service. Connect stores the service
 * unwrapped from its WeakBinder and requests this screen's cache file, and disconnect drops the
 * reference.
 */
package com.mivorio.dev316020.app332983;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio54853CacheServiceConnection implements ServiceConnection {
    final Radio54853 radio;

    Radio54853CacheServiceConnection(Radio54853 radio) {
        this.radio = radio;
    }

    @Override // android.content.ServiceConnection
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // The binder must be a WeakBinder whose target is an AudioCacheService. Otherwise a cast
        // throws before cacheBound is set, and no audio is requested.
        this.radio.audioCacheService = (AudioCacheService) ((WeakBinder) iBinder).getTarget();
        // cacheBound follows the binding: true once the reference is stored, false on disconnect,
        // where cache state is also cleared.
        this.radio.cacheBound = true;
        // The cache file name is fixed per screen.
        this.radio.audioCacheService.requestAudio("Radio54853_cache.dat");
    }

    @Override // android.content.ServiceConnection
    public final void onServiceDisconnected(ComponentName componentName) {
        this.radio.cacheBound = false;
        this.radio.audioCacheService = null;
    }
}
