package com.braravia.rspohcv.helpers.util;

import android.graphics.Bitmap;

/**
 * Bitmap resizing for photos and thumbnails.
 */
public class ImageConversionUtil {

    /**
     * Scales the bitmap down, keeping its aspect ratio, so that its longer side is at most
     * maxImageSize. A bitmap already within the size is returned as it is.
     */
    public static Bitmap scaleDown(Bitmap realImage, float maxImageSize, boolean filter) {
        float ratio = Math.min(maxImageSize / realImage.getWidth(), maxImageSize / realImage.getHeight());
        if (ratio >= 1) {
            return realImage;
        }
        int width = Math.max(1, Math.round(ratio * realImage.getWidth()));
        int height = Math.max(1, Math.round(ratio * realImage.getHeight()));
        return Bitmap.createScaledBitmap(realImage, width, height, filter);
    }

    /**
     * Resizes the bitmap to exactly newWidth x newHeight.
     */
    public static Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
        return Bitmap.createScaledBitmap(bm, newWidth, newHeight, true);
    }
}
