/*
 * Turns IconRequests into drawables for the dashboard. Requests go onto queue, and workerTask
 * drains them on a background thread. Each drawable found is cached by position, then handed back
 * through the request's callback, which is posted to the main looper. The constructor creates the
 * worker thread but does not start it. The TypedArray icons is shared with recycleArray and
 * reloadIcons, so every read or swap of it happens while holding this object's monitor.
 */
package com.mivorio.dev316020.app332983;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Loads the dashboard's icons from the activity_icons array on a worker thread. The worker drains
 * the queue and then ends; the adapter starts a new one when more requests come.
 */
final class IconLoader {
    final LruDrawableCache cache;
    final BlockingQueue<IconRequest> queue = new LinkedBlockingQueue<IconRequest>();
    final Runnable workerTask;
    Thread worker;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TypedArray icons;

    IconLoader(LruDrawableCache cache, Context context) {
        this.cache = cache;
        icons = context.getResources().obtainTypedArray(R.array.activity_icons);
        workerTask = new Runnable() {
            @Override
            public void run() {
                IconRequest request;
                try {
                    // A short wait keeps a request queued just as the queue ran dry from stranding.
                    while ((request = queue.poll(200, TimeUnit.MILLISECONDS)) != null) {
                        load(request);
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the thread's owner can still see it; the
                    // worker then ends.
                    Thread.currentThread().interrupt();
                }
            }
        };
        worker = new Thread(workerTask);
    }

    private void load(IconRequest request) {
        // A cache hit skips the TypedArray entirely; only a miss needs the lock.
        Drawable drawable = cache.get(request.position);
        if (drawable == null) {
            synchronized (this) {
                // icons is null after recycleArray, and a position past the array's end has no
                // icon. In both cases drawable stays null.
                if (icons != null && request.position < icons.length()) {
                    drawable = icons.getDrawable(request.position);
                }
            }
            // When there is no drawable, the callback is never posted, so that row keeps whatever
            // image it already had.
            if (drawable == null) {
                return;
            }
            cache.put(request.position, drawable);
        }
        // The drawable is stored on the callback before posting, so the main thread finds it there
        // when run executes.
        request.callback.drawable = drawable;
        handler.post(request.callback);
    }

    synchronized void recycleArray() {
        if (icons != null) {
            icons.recycle();
            icons = null;
        }
    }

    synchronized void reloadIcons(Resources resources) {
        recycleArray();
        icons = resources.obtainTypedArray(R.array.activity_icons);
        // The cached drawables came from the old array. Clearing the cache makes later requests
        // load from the new resources.
        cache.clear();
    }
}
