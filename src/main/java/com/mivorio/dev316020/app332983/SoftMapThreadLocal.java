package com.mivorio.dev316020.app332983;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * A soft reference based thread local class.
 * <p>
 * Holds a soft reference to a Map.
 *
 */
final class SoftMapThreadLocal extends ThreadLocal {
    @Override
    protected final Object initialValue() {
        // Each thread starts with its own empty map behind a soft reference.
        return new SoftReference(new HashMap());
    }
}
