package com.mivorio.dev316020.app332983;

import android.os.Binder;

import java.lang.ref.WeakReference;

/*
 * Binder that holds its target only weakly.
 */
public final class WeakBinder extends Binder {
    private String binderName = "LocalBinder";
    /**
     * Holding the target weakly lets it be collected while this binder is still referenced.
     */
    private WeakReference target;

    public WeakBinder(Object newTarget) {
        target = new WeakReference(newTarget);
    }

    // Returns the target, or null once it has been collected
    public final Object getTarget() {
        return target.get();
    }
}
