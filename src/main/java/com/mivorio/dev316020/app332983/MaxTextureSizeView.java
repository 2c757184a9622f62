/*
 * Must be added to a visible layout to get drawn. Until its first onDraw, the TextureSizeHelper
 * fields keep whatever values they already held.
 */
package com.mivorio.dev316020.app332983;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

/**
 * A 1 x 1 view that reads the canvas's maximum bitmap size into TextureSizeHelper the first time
 * it is drawn, and then takes itself out of its parent.
 */
final class MaxTextureSizeView extends View {

    MaxTextureSizeView(Context context) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(1, 1));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        TextureSizeHelper.maxWidth = canvas.getMaximumBitmapWidth();
        TextureSizeHelper.maxHeight = canvas.getMaximumBitmapHeight();
        // Removal is posted so that the parent's children change after the current draw pass, not
        // during it. If onDraw runs again before then, it simply writes the same values again.
        post(new Runnable() {
            @Override
            public void run() {
                ViewGroup parent = (ViewGroup) getParent();
                if (parent != null) {
                    parent.removeView(MaxTextureSizeView.this);
                }
            }
        });
    }
}
