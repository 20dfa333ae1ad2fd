/*
 * Applies a 3x3 convolution to a Bitmap pixel by pixel. Each output pixel's red, green and blue
 * are the kernel-weighted sums over its neighbourhood, divided by divisor, shifted by offset and
 * clamped to 0..255, while alpha is copied from the centre pixel. The outer one-pixel border of
 * the result is never written and keeps the new bitmap's initial pixels.
 */
package com.prinotra.android.BestieCam.libapi;

import android.graphics.Bitmap;
import android.graphics.Color;

public class ConvMatrix {

    public double[][] kernel;
    public double divisor = 1.0;
    /**
     * Added to every channel after the division, so the default of 1.0 raises each channel by one
     * level before clamping.
     */
    public double offset = 1.0;

    public ConvMatrix(int size) {
        kernel = new double[size][size];
    }

    public void setKernel(double[][] conf) {
        // Copies only a 3x3 block, so a matrix built with a size below 3, or a conf smaller than
        // 3x3, throws here.
        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 3; x++) {
                kernel[y][x] = conf[y][x];
            }
        }
    }

    public static Bitmap computeConvolution3x3(Bitmap src, ConvMatrix matrix) {
        int width = src.getWidth(), height = src.getHeight();
        Bitmap result = Bitmap.createBitmap(width, height, src.getConfig());
        int A, R, G, B, offset = 3 / 2;
        int sumR, sumG, sumB;
        int[][] redPixels = new int[3][3];
        for(int y=0; y < height - 2; ++y) {
            for(int x=0; x < width - 2; ++x) {
                // get pixel matrix
                for(int i = 0; i < 3; ++i) {
                    for(int j = 0; j < 3; ++j) {
                        // i moves along x and j along y, so kernel[i][j] weights the pixel i
                        // columns right and j rows down.
                        redPixels[i][j] = src.getPixel(x + i, y + j);
                    }
                }
                // get alpha of center pixel
                A = Color.alpha(redPixels[offset][offset]);
                // init color sum
                sumR = sumG = sumB = 0;
                // process with matrix
                for(int i = 0; i < 3; ++i) {
                    for(int j = 0; j < 3; ++j) {
                        R = Color.red(redPixels[i][j]);
                        G = Color.green(redPixels[i][j]);
                        B = Color.blue(redPixels[i][j]);
                        // get sum of RGB on matrix
                        sumR += (R * matrix.kernel[i][j]);
                        sumG += (G * matrix.kernel[i][j]);
                        sumB += (B * matrix.kernel[i][j]);
                    }
                }
                R = (int)(sumR / matrix.divisor + matrix.offset);
                if(R < 0) { R = 0; }
                else if(R > 255) { R = 255; }
                G = (int)(sumG / matrix.divisor + matrix.offset);
                if(G < 0) { G = 0; }
                else if(G > 255) { G = 255; }
                B = (int)(sumB / matrix.divisor + matrix.offset);
                if(B < 0) { B = 0; }
                else if(B > 255) { B = 255; }
                // apply new pixel
                result.setPixel(x + 1, y + 1, Color.argb(A, R, G, B));
            }
        }
        return result;
    }
}
