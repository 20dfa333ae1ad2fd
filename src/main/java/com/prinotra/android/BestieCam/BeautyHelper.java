/*
 * Static helpers that move pixels between Android bitmaps and NativeFunc one row at a time, and
 * that feed NativeFunc's curve filter. nativeInitPhoto sizes the native photo to a bitmap and
 * sends its rows with index 0, nativeSetPhoto and nativeGetPhoto copy rows to or from a given
 * index, and nativeGetPhotoMask turns the rows at an index into one byte per pixel.
 * nativeCurveFilter reads a JSON curve file, flattens its points into floats and runs the filter.
 * Each method catches exceptions and passes them to AppUtil.handleException; only
 * nativeCurveFilter reports failure, by returning false.
 */
package com.prinotra.android.BestieCam;

import android.graphics.Bitmap;

import com.prinotra.android.BestieCam.libapi.AppUtil;
import com.prinotra.android.BestieCam.libapi.ResMgr;

import java.nio.ByteBuffer;

import org.json.JSONObject;

@SuppressWarnings("unused")

public class BeautyHelper
{
    public static boolean nativeCurveFilter(String fileName, int mode)
    {
        try
        {
            byte[] ffBytes = ResMgr.getDataPath(fileName);

            // A null or badly formed file makes this line or the JSON parse throw, so the method
            // returns false; a number that fails to parse below does the same.
            String jsData = new String(ffBytes);

            JSONObject jsonObject = new JSONObject(jsData);

            String name  = jsonObject.optString("name");
            String value = jsonObject.optString("value");
            String red   = jsonObject.optString("red");
            String green = jsonObject.optString("green");
            String blue  = jsonObject.optString("blue");

            String[] value_split = value.split(" ");
            String[] red_split = red.split(" ");
            String[] green_split = green.split(" ");
            String[] blue_split = blue.split(" ");

            // check per-channel curve; a negative entry keeps the 3-channel layout

            float max_split;
            int curveDim = 3;
            int dimFound = 3;
            int pos1, pos2;

            // Only entries 0, 4, 8 and so on are checked: any positive entry chooses four
            // channels, and a negative one breaks out early, which leaves pos1 short of the end so
            // curveDim stays 3. An empty value string splits to one empty entry, the loop does not
            // run, and curveDim is 3.
            for (pos1 = 0; pos1 < value_split.length - 1; pos1 += 4)
            {
                max_split = Float.parseFloat(value_split[pos1]);

                if (max_split > 0)
                {
                    dimFound = 4;
                }
                else if (max_split < 0)
                {
                    break;
                }
            }

            if (pos1 >= value_split.length - 1)
            {
                curveDim = dimFound;
            }

            // Check dim size

            pos2 = ((red_split.length / 2) + 1) * curveDim;

            // The size comes from the red curve: red "0 0 0 0 255 255" has 6 entries, so (3 + 1) *
            // 3 = 12 floats.
            float[] curveData = new float[pos2];

            // split per-channel curve

            if (curveDim == 4)
            {
                pos2 = 0;

                // Each loop keeps the first two numbers of every group of four; red "0 0 0 0 255
                // 255" gives the pairs (0,0) and (255,255). Stopping at length - 1 keeps pos1 + 1
                // in range.
                for (pos1 = 0; pos1 < value_split.length - 1; pos1 += 4)
                {
                    curveData[pos2++] = Float.parseFloat(value_split[pos1]);
                    curveData[pos2++] = Float.parseFloat(value_split[pos1 + 1]);
                }
            }
            else
            {
                pos2 = 0;
            }

            // split Red Curve

            for (pos1 = 0; pos1 < red_split.length - 1; pos1 += 4)
            {
                curveData[pos2++] = Float.parseFloat(red_split[pos1]);
                curveData[pos2++] = Float.parseFloat(red_split[pos1 + 1]);
            }

            // split Green Curve

            for (pos1 = 0; pos1 < green_split.length - 1; pos1 += 4)
            {
                curveData[pos2++] = Float.parseFloat(green_split[pos1]);
                curveData[pos2++] = Float.parseFloat(green_split[pos1 + 1]);
            }

            // split Blue Curve

            for (pos1 = 0; pos1 < blue_split.length - 1; pos1 += 4)
            {
                curveData[pos2++] = Float.parseFloat(blue_split[pos1]);
                curveData[pos2++] = Float.parseFloat(blue_split[pos1 + 1]);
            }

            // Curve filter execute (native)

            NativeFunc.procCurveFilter(curveData, pos2 / curveDim, curveDim, mode);

            return true;
        }
        catch (Exception ex)
        {
            AppUtil.handleException(ex);
        }

        return false;
    }

    public static void nativeGetPhotoMask(Bitmap bitmap, int param)
    {
        try
        {
            // One byte per pixel is written at nY * w + nX, so this layout fits a bitmap whose
            // rows are exactly w bytes, such as ALPHA_8.
            ByteBuffer buf = ByteBuffer.allocate(bitmap.getByteCount());

            byte[] buf2 = buf.array();

            int w = bitmap.getWidth();
            int h = bitmap.getHeight();

            int[] pixels = new int[w];

            int nY, nX;
            int col;
            int alpha, y;

            for (nY = 0; nY < h; ++nY)
            {
                NativeFunc.getRowPixels(param, nY, pixels);

                for (nX = 0; nX < w; ++nX)
                {
                    col = pixels[nX];

                    alpha = (col >> 24) & 0xff;         // alpha channel

                    y = (((col >> 16) & 0xff) + ((col >> 8) & 0xff) + (col & 0xff)) / 3;

                    // A pixel's mask value is the smaller of its alpha and its plain RGB average:
                    // 0x80FF0000 gives alpha 128 and average 85, so 85; a fully transparent pixel
                    // gives 0.
                    int m = (alpha > 0)? Math.min(alpha, y): 0;

                    buf2[nY * w + nX] = (byte)m;        // save to ALPHA_8
                }
            }

            // Only the backing array was written, so the buffer's position is still 0 and the copy
            // reads from the start.
            bitmap.copyPixelsFromBuffer(buf);
        }
        catch (Exception ex)
        {
            AppUtil.handleException(ex);
        }
    }

    public static void nativeGetPhoto(Bitmap bitmap, int param)
    {
        try
        {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();

            // One row-sized array is reused for every row, so memory use depends only on the
            // width.
            int[] pixels = new int[w];

            int nY;

            for (nY = 0; nY < h; ++nY)
            {
                NativeFunc.getRowPixels(param, nY, pixels);

                bitmap.setPixels(pixels, 0, w, 0, nY, w, 1);
            }
        }
        catch (Exception ex)
        {
            AppUtil.handleException(ex);
        }
    }

    public static void nativeSetPhoto(Bitmap bitmap, int param)
    {
        try
        {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();

            int[] pixels = new int[w];

            int nY;

            for (nY = 0; nY < h; ++nY)
            {
                bitmap.getPixels(pixels, 0, w, 0, nY, w, 1);

                NativeFunc.setRowPixels(param, nY, pixels);
            }
        }
        catch (Exception ex)
        {
            AppUtil.handleException(ex);
        }
    }

    public static void nativeInitPhoto(Bitmap bitmap)
    {
        try
        {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();

            NativeFunc.initPhoto(w, h);

            int[] pixels = new int[w];

            int nY;

            for (nY = 0; nY < h; ++nY)
            {
                bitmap.getPixels(pixels, 0, w, 0, nY, w, 1);

                // Rows are always sent with index 0 here, after initPhoto has been given the
                // bitmap's size.
                NativeFunc.setRowPixels(0, nY, pixels);
            }
        }
        catch (Exception ex)
        {
            AppUtil.handleException(ex);
        }
    }
}
