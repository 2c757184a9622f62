/*
 * Wraps an LruCache that counts entries, and synchronizes every access on this object. This
 * matters because the icon worker writes to the cache while the UI thread reads it.
 */
package com.mivorio.dev316020.app332983;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.util.LruCache;

/**
 * The dashboard's icons by row position. The UI thread and the icon worker both use it.
 */
final class LruDrawableCache {
    private final LruCache<Integer, Drawable> cache;

    LruDrawableCache(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Without an ActivityManager the memory class falls back to 16, which gives a limit of
        // max(16, 16 / 8) = 16 entries. A memory class of 256, for example, gives 32 entries.
        int memoryClass = manager != null ? manager.getMemoryClass() : 16;
        // One icon per entry: an eighth of the memory class in megabytes is plenty of rows.
        cache = new LruCache<Integer, Drawable>(Math.max(16, memoryClass / 8));
    }

    synchronized boolean contains(int position) {
        // A lookup here also counts as a use and moves that position to the most recently used
        // end.
        return cache.get(position) != null;
    }

    synchronized Drawable get(int position) {
        return cache.get(position);
    }

    synchronized void put(int position, Drawable drawable) {
        cache.put(position, drawable);
    }

    synchronized void clear() {
        cache.evictAll();
    }
}
