package com.mivorio.dev316020.app332983;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.view.ViewGroup;

public final class TextureSizeHelper {
    /**
     * Zero means the limit is not yet known, and calculateSampleSize then uses 1024.
     */
    static int maxWidth, maxHeight;

    /**
     * On API 14 and later, adds a MaxTextureSizeView to the content view only while either limit
     * is unknown. Older versions get 1024 x 1024.
     */
    public static void ensureMaxTextureSize(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            boolean haveMaxDimensions = maxWidth > 0 && maxHeight > 0;

            // Get the texture limits unless we have the maximum size already
            if (haveMaxDimensions) {
                String logMessage = "Max texture size previously determined: " + maxWidth + " x " + maxHeight;
            } else {
                ViewGroup group = (ViewGroup) activity.findViewById(android.R.id.content);

                if (group != null) {
                    // Add a view that determines the maximum texture size
                    MaxTextureSizeView view = new MaxTextureSizeView(activity);
                    group.addView(view);
                }
            }
        } else {
            // Fall back to 1024 x 1024 on older devices
            String logMessage = "No access to canvas.getMaximumBitmapWidth on API " + Build.VERSION.SDK_INT + ", using 1024 x 1024";
            maxWidth = 1024;
            maxHeight = 1024;
        }
    }

    static int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int sampleSize = 1;
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;

        int w = maxWidth > 0 ? maxWidth : 1024,
            h = maxHeight > 0 ? maxHeight : 1024;

        {
            String logMessage = "requested max: 1024 x 1024\r\n" +
                                "max texture size: " + w + " x " + h;
        }

        // Only a texture limit below 1024 overrides the request; w=512 forces 512, while w=4096
        // keeps reqWidth.
        reqWidth = 1024 > w ? w : reqWidth;
        reqHeight = 1024 > h ? h : reqHeight;

        {
            String logMessage = "image is: " + width + " x " + height;
        }

        // Double the sample size until the image fits within the limits
        while ((height / sampleSize) > reqHeight || (width / sampleSize) > reqWidth) {
            sampleSize *= 2;
        }

        return sampleSize;
    }
}
