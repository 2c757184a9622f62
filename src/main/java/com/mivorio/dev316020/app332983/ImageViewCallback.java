/*
 * Runs on the main thread, carrying the drawable that IconLoader set on it.
 */
package com.mivorio.dev316020.app332983;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Sets a loaded icon on its row's image, unless the row has been reused for another position.
 */
final class ImageViewCallback implements Runnable {
    private final ImageView view;
    private final int position;
    Drawable drawable;

    ImageViewCallback(ImageView view, int position) {
        this.view = view;
        this.position = position;
    }

    @Override
    public void run() {
        // The tag holds the position the view currently shows. A reused row carries a different
        // position, so a late icon is dropped. Clearing the tag afterwards makes a second callback
        // for the same position do nothing.
        if (Integer.valueOf(position).equals(view.getTag())) {
            view.setImageDrawable(drawable);
            view.setTag(null);
        }
    }
}
