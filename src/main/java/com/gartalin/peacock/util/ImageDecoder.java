/*
 * Decodes an image from a byte range or from a file and returns it at the requested size,
 * recycling the decoded bitmap when a scaled copy replaces it.
 */
package com.gartalin.peacock.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/** Decodes an encoded image and scales it to a given size. */
public class ImageDecoder {
    public static Bitmap loadMem(byte[] data, int offset, int length, int width, int height) {
        // decodeByteArray and decodeFile return null when the data cannot be decoded, and scale
        // passes that null on.
        return scale(BitmapFactory.decodeByteArray(data, offset, length), width, height);
    }

    public static Bitmap loadFile(String path, int width, int height) {
        return scale(BitmapFactory.decodeFile(path), width, height);
    }

    /** The bitmap at width x height; null stays null, and a size of 0 or less keeps the bitmap's. */
    private static Bitmap scale(Bitmap bmp, int width, int height) {
        if (bmp == null || width <= 0 || height <= 0
                || (bmp.getWidth() == width && bmp.getHeight() == height))
            return bmp;
        Bitmap scaled = Bitmap.createScaledBitmap(bmp, width, height, true);
        // createScaledBitmap can hand back the same bitmap, so the source is recycled only when a
        // new one was made.
        if (scaled != bmp)
            bmp.recycle();
        return scaled;
    }
}
