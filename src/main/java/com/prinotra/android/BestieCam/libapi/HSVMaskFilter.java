/*
 * Turns a bitmap into a two-tone mask. A pixel whose hue, saturation and value are all at or below
 * 0.05 becomes fully transparent and keeps its RGB; every other pixel becomes opaque white.
 * filterOnBitmap reads the pixels into an array, filterPixels rewrites that array in place through
 * filterPixel, and the result is written back into the same bitmap.
 */
package com.prinotra.android.BestieCam.libapi;

import android.graphics.Bitmap;
import android.graphics.Color;

public class HSVMaskFilter {
    private float hsv[] = new float[3];
    private int threshold;

    /**
     * Hue ranges from 0 to 360, so almost any hue exceeds 0.05 and in practice only near-black
     * greys pass. RGB (10,10,10) has h=0, s=0, v≈0.039 and turns transparent, while (20,20,20) has
     * v≈0.078 and turns white.
     */
    private int filterPixel(int px, int py, int color) {
        int pixelR = (color >> 16) & 0xFF;
        int pixelG = (color >> 8)  & 0xFF;
        int pixelB = (color)       & 0xFF;
        Color.RGBToHSV(pixelR, pixelG, pixelB, hsv);

        if (hsv[0] > 0.05f || hsv[1] > 0.05f || hsv[2] > 0.05f)
            return (0xFF << 24) | 0xFFFFFF;
        else
            return (0x00 << 24) | (color & 0xFFFFFF);
    }

    /**
     * Each row is copied to a buffer, filtered and copied back, so the returned array is inPixels
     * itself. If it holds fewer than width*height values, the exception is printed and null is
     * returned.
     */
    public int[] filterPixels(int[] inPixels, int width, int height) {
        try {
            int[] rowPixels = new int[width];
            for (int y = 0; y < height; y++) {
                int index = y * width;
                int j = 0;
                for (int i = index; i < index + width; i++)
                    rowPixels[j++] = inPixels[i];
                // FILTERING
                for (int x = 0; x < width; x++)
                    rowPixels[x] = filterPixel(x, y, rowPixels[x]);
                // FILL BACK
                j = 0;
                for (int i = index; i < index + width; i++)
                    inPixels[i] = rowPixels[j++];
            }
            return inPixels;
        }
        catch (Exception e) { e.printStackTrace(); }
        return null;
    }

    public HSVMaskFilter(int threshold) {
        this.threshold = threshold;
    }

    /**
     * Returns true once the bitmap has been rewritten in place. Returns false if any step throws,
     * for example setPixels on an immutable bitmap.
     */
    public static boolean filterOnBitmap(Bitmap bitmap, int threshold) {
        try {
            int pixels[] = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            HSVMaskFilter filter = new HSVMaskFilter(threshold);
            bitmap.setPixels(filter.filterPixels(pixels, bitmap.getWidth(), bitmap.getHeight()), 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            return true;
        }
        catch (Exception e) { e.printStackTrace(); }
        return false;
    }
}
