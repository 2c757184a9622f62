package com.mivorio.dev316020.app332983;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/** Defines callbacks for service binding, passed to bindService() */
final class AudioCacheConnection implements ServiceConnection {
    final AudioService service;

    AudioCacheConnection(AudioService service) {
       this.service = service;
       }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder iBinder) {
        // We've bound to AudioCacheService, cast the IBinder and get the service instance
        WeakBinder binder = (WeakBinder) iBinder;
        // The binder must be a WeakBinder, or this cast throws ClassCastException.
        service.cacheService = (AudioCacheService) binder.getTarget();
        service.cacheBound = true;
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        // The flag and the reference are cleared together, so the disconnected service is not
        // kept.
        service.cacheBound = false;
		service.cacheService = null;
    }
};
