/*
 * Static bitmap utilities for an Android app. They decode images from byte arrays, files, content
 * URIs, HTTP URLs and resources, optionally downsampled. They also reshape, mask, outline, flip,
 * rotate and scale bitmaps with Canvas and Porter-Duff modes, render text into bitmaps, and save
 * JPEG or PNG files. Most size-limited decoders run in two passes: a bounds-only decode feeds
 * calcSampleSize(width, height, ...), and its result drives a second full decode, which is why
 * streams and connections are opened twice. The one shared state is the static appContext set by
 * init, which the URI, asset and nine-patch helpers read, so init must run before them. Nearly
 * every method catches Exception, passes it to AppUtil.handleException and returns null, 1, false
 * or the unchanged input instead of throwing.
 */
package com.prinotra.android.BestieCam.libapi;

import static java.lang.Math.max;
import static java.lang.Math.min;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Size;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Every member is static, so the class is used through its name; getInstance hands out an object
 * that carries no state of its own.
 */
public class BitmapHelper {
    /**
     * Tag passed to Log.d by the decoders that log their input.
     */
    public static String TAG = "BitmapHelper";
    /**
     * Lazily filled by getInstance; it holds no data, since the class has no instance fields.
     */
    public static BitmapHelper instance;
    /**
     * Set only by init; the content-URI, asset, EXIF and file-based nine-patch helpers dereference
     * it, so calling them before init ends in the catch block (or, outside a try, an exception to
     * the caller).
     */
    public static Context appContext;

    /**
     * Picks the largest integer divisor that keeps both decoded sides at or above the requested
     * sides. Orientation is ignored by comparing short side with short side and long with long.
     * Every caller in this class checks that both requested sizes are positive before reaching
     * here. The decoder may round a non-power-of-two value down to a power of two.
     */
    public static int calcSampleSize(int width, int height, int reqWidth, int reqHeight) {
        int sampleSize = 1;
        try {
            // Sorting each pair into (short, long) lets a portrait source match a landscape
            // request, e.g. 3000x4000 against 1920x1080.
            int w1 = min(width, height);
            int h1 = max(width, height);
            int w2 = min(reqWidth, reqHeight);
            int h2 = max(reqWidth, reqHeight);
            // When the source is not larger on both axes (including outWidth of -1 after a failed
            // bounds decode), the size stays 1 and the image is decoded at full size.
            if (w1 > w2 && h1 > h2) {
                // Example 4000x3000 to 1080x1920: short/long are 3000/4000 and 1080/1920; trying 2
                // gives 1500 and 2000, both large enough, so the size becomes 2; trying 3 gives
                // 1000 < 1080, so the loop stops at 2.
                while ((w1 / (sampleSize + 1)) >= w2 && (h1 / (sampleSize + 1)) >= h2) {
                    sampleSize++;
                }
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
        return sampleSize;
    }

    /**
     * Decodes an encoded image held in memory at a fixed sample size; returns null when bytes is
     * null (caught) or the data cannot be decoded.
     */
    public static Bitmap decodeBitmapFromData(byte[] bytes, int sampleSize) {
        Bitmap bm = null;
        try {
            // Decode bitmap with inSampleSize set
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            // A mutable result lets in-place helpers such as flipH, flipV, invert and
            // drawBorderOnBitmap draw on or set pixels of the bitmap.
            options.inMutable = true;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // With inScaled off no density scaling is applied, so the output size depends only on
            // the image and sampleSize; ARGB_8888 forces four bytes per pixel whatever the source
            // format.
            options.inScaled = false;
            options.inDither = false;
            bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }
        return bm;
    }

    /**
     * Decodes a file path at a fixed sample size into a mutable bitmap; unlike the byte-array
     * variant it keeps the decoder's default pixel config. Returns null for a missing or
     * undecodable file.
     */
    public static Bitmap decodeBitmapFromFile(String file, int sampleSize) {
        Bitmap bm = null;
        Log.d(TAG, "# decodeBitmapFromFile file = " + file);
        try {
            // Decode bitmap with inSampleSize set
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            options.inMutable = true;
            bm = BitmapFactory.decodeFile(file, options);
        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }
        return bm;
    }

    /**
     * Reads the content URI through appContext's ContentResolver and decodes the stream once at
     * the given sample size; needs init to have run.
     */
    public static Bitmap decodeBitmapFromURI(Uri uri, int sampleSize) {
        Bitmap bm = null;
        try {
            // Decode bitmap with inSampleSize set
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            options.inMutable = true;
            // This stream is consumed by the decode, so the two-pass overload opens its own stream
            // for the bounds pass and calls this method for the pixels.
            InputStream input = appContext.getContentResolver().openInputStream(uri);
            bm = BitmapFactory.decodeStream(input, null, options);
            input.close();
        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }
        return bm;
    }

    /**
     * Downloads and decodes an image over HttpURLConnection at a fixed sample size. The network
     * I/O blocks the calling thread until the decode finishes; a malformed URL, HTTP error or bad
     * data yields null.
     */
    public static Bitmap decodeBitmapFromURL(String imgUrl, int sampleSize) {
        Bitmap bm = null;
        HttpURLConnection conn = null;
        InputStream input = null;
        try {
            // Decode bitmap with inSampleSize set
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            options.inMutable = true;
            URL url = new URL(imgUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.connect();
            input = conn.getInputStream();
            bm = BitmapFactory.decodeStream(input, null, options);
        } catch (Exception ex) {
            AppUtil.handleException(ex);
        } finally {
            // The finally block runs on success and failure alike, closing the stream before
            // disconnecting; a failing close is ignored so the disconnect still happens.
            try {
                if (input != null)
                    input.close();
            } catch (Exception ignored) {
            }
            if (conn != null)
                conn.disconnect();
        }
        return bm;
    }

    /**
     * Wraps a bitmap as a NinePatchDrawable when it carries a valid nine-patch chunk and as a
     * plain BitmapDrawable otherwise, using appContext's resources for density. Null input ends in
     * the catch and returns null.
     */
    public static Drawable get9PatchDrawable(Bitmap bm) {
        Drawable drawable = null;
        try {
            Resources res = appContext.getResources();
            byte[] chunks = bm.getNinePatchChunk();
            // getNinePatchChunk returns null for bitmaps without a chunk, and
            // isNinePatchChunk(null) is false, so ordinary images take the BitmapDrawable branch;
            // the nine-patch gets an empty padding rect.
            if (NinePatch.isNinePatchChunk(chunks))
                drawable = new NinePatchDrawable(res, bm, chunks, new Rect(), null);
            else
                drawable = new BitmapDrawable(res, bm);
        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }
        return drawable;
    }

    /**
     * Scales both axes by the same factor through a matrix, with bitmap filtering on; e.g. 800x600
     * at 0.5 gives 400x300. Returns null on failure, such as a null bitmap or a zero scale.
     */
    public static Bitmap getScaleBitmap(Bitmap oriBitmap, float scale) {
        Bitmap resizedBitmap = null;
        try {
            int width = oriBitmap.getWidth();
            int height = oriBitmap.getHeight();
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            resizedBitmap = Bitmap.createBitmap(oriBitmap, 0, 0, width, height, matrix, true);
        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }
        return resizedBitmap;
    }

    /**
     * Renders one line of text at 48 px into a tight ARGB bitmap, optionally with a 1 px black
     * shadow and a stretched background image. Text positions come from Paint metrics, and every
     * size is cut to whole pixels.
     */
    public static Bitmap text2Bitmap(String text, Typeface typeface, int textColor, Bitmap bgdBitmap, boolean dropShadow) {
        Bitmap bitmap = null;
        try {
            float borderScaleX = 1, borderScaleY = 1;
            Paint paint = new Paint();
            paint.setTextSize(48);
            paint.setColor(textColor);
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setAntiAlias(true);
            if (typeface != null)
                paint.setTypeface(typeface);
            if (dropShadow)
                paint.setShadowLayer(1, 1, 1, Color.BLACK);
            // Adding 10.5 and casting to int adds 10 px of padding and rounds the metric to the
            // nearest pixel. Example: ascent -44.5 gives baseline 55; text width 200 gives width
            // 210; descent 11.7 gives height (int)77.2 = 77.
            float baseline = (int) (-paint.ascent() + 10.5f);
            float width = (int) (paint.measureText(text) + 10.5f);
            float height = (int) (baseline + paint.descent() + 10.5f);
            float startX = 5, startY = baseline;
            // With a background the canvas grows by a quarter of the width on each side and a
            // third of the height above and below. From 210x77: borders 52 and 25, text at (57,
            // 80), canvas 314x127.
            if (bgdBitmap != null) {
                borderScaleX = (int) (width / 4.0);
                borderScaleY = (int) (height / 3.0);
                startX = startX + borderScaleX;
                startY = startY + borderScaleY;
                width = width + 2 * borderScaleX;
                height = height + 2 * borderScaleY;
            }

            bitmap = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // The background is stretched over the whole canvas with the text paint, so the text
            // color's alpha also fades it; a failure here is handled by the inner catch so the
            // text is still drawn.
            if (bgdBitmap != null)
                try {
                    Rect src = new Rect(0, 0, bgdBitmap.getWidth(), bgdBitmap.getHeight());
                    Rect dst = new Rect(0, 0, (int) width, (int) height);
                    canvas.drawBitmap(bgdBitmap, src, dst, paint);
                } catch (Exception ex) {
                    AppUtil.handleException(ex);
                }
            // Drawn last so the text sits on top of the background; the shadow layer, when set, is
            // drawn with it.
            canvas.drawText(text, startX, startY, paint);
        } catch (
                Exception ex) {
            AppUtil.handleException(ex);
        }
        return bitmap;
    }

    /**
     * Runs a bounds-only decode on the stream and converts outWidth/outHeight into a sample size.
     * The stream is read and cannot be reused, so callers reopen the source for the real decode.
     */
    public static int calcSampleSize(InputStream input, int reqWidth, int reqHeight) {
        int sampleSize = 1;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(input, null, options);
            sampleSize = calcSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }
        return sampleSize;
    }

    /**
     * Two-pass decode of in-memory data: header sizes first, then the pixels at the computed
     * sample size. A non-positive width or height skips the first pass and decodes at full size.
     */
    public static Bitmap decodeBitmapFromData(byte[] bytes, int reqWidth, int reqHeight) {
        Bitmap bitmap = null;
        try {
            int sampleSize = 1;
            if (reqWidth > 0 && reqHeight > 0)
                sampleSize = calcSampleSize(bytes, reqWidth, reqHeight);
            bitmap = decodeBitmapFromData(bytes, sampleSize);
        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }
        return bitmap;
    }

    /**
     * Reads the file twice: once for bounds through calcSampleSize(String, ...), once for pixels.
     * Non-positive requested sizes mean full size; a missing file ends as null.
     */
    public static Bitmap decodeBitmapFromFile(String filePath, int reqWidth, int reqHeight) {
        Bitmap bitmap = null;
        try {
            // First decode with inJustDecodeBounds=true to check dimensions
            int sampleSize = 1;
            if (reqWidth > 0 && reqHeight > 0)
                sampleSize = calcSampleSize(filePath, reqWidth, reqHeight);

            // Decode bitmap with inSampleSize set
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            options.inMutable = true;
            bitmap = BitmapFactory.decodeFile(filePath, options);
        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }
        return bitmap;
    }

    /**
     * Two-pass decode of a content URI; the bounds pass uses its own stream, then the fixed-sample
     * overload opens a fresh one for the pixels.
     */
    public static Bitmap decodeBitmapFromURI(Uri uri, int reqWidth, int reqHeight) {
        InputStream input;
        Bitmap bm = null;
        // This log line sits outside the try, so a null uri throws NullPointerException to the
        // caller instead of returning null.
        Log.d(TAG, "# decodeBitmapFromURI " + uri.toString());
        try {
            // First decode with inJustDecodeBounds=true to check dimensions
            int sampleSize = 1;
            if (reqWidth > 0 && reqHeight > 0) {
                input = appContext.getContentResolver().openInputStream(uri);
                sampleSize = calcSampleSize(input, reqWidth, reqHeight);
                input.close();
            }
            bm = decodeBitmapFromURI(uri, sampleSize);
        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }
        return bm;
    }

    /**
     * Two-pass decode from an HTTP URL using two separate requests, so the server must return the
     * same image both times for the sample size to fit.
     */
    public static Bitmap decodeBitmapFromURL(String imgUrl, int reqWidth, int reqHeight) {
        HttpURLConnection conn;
        InputStream input;
        Bitmap bm = null;
        Log.d(TAG, "# decodeBitmapFromURL Url = " + imgUrl);
        try {
            // First decode with inJustDecodeBounds=true to check dimensions
            URL url = new URL(imgUrl);
            int sampleSize = 1;
            if (reqWidth > 0 && reqHeight > 0) {
                // This first connection exists only for the bounds decode; its stream is consumed
                // by calcSampleSize and closed, since it cannot be rewound.
                conn = (HttpURLConnection)url.openConnection();
                conn.setDoInput(true);
                conn.connect();
                input = conn.getInputStream();
                sampleSize = calcSampleSize(input, reqWidth, reqHeight);
                input.close();
                conn.disconnect();
            }

            // Decode bitmap with inSampleSize set
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            options.inMutable = true;
            // A second request fetches the full body for the real decode; when sizes are not
            // positive it is the only request made.
            conn = (HttpURLConnection)url.openConnection();
            conn.setDoInput(true);
            conn.connect();
            input = conn.getInputStream();
            bm = BitmapFactory.decodeStream(input, null, options);
            input.close();
            conn.disconnect();
        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }
        return bm;
    }

    /**
     * Decodes a file at full size and wraps it like get9PatchDrawable(Bitmap): a NinePatchDrawable
     * when the decoded bitmap has a valid chunk, else a BitmapDrawable. Needs init to have run;
     * returns null for a missing file.
     */
    public static Drawable get9PatchDrawable(String filePath) {
        Drawable drawable = null;
        try {
            // Decode bitmap with inSampleSize set
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            options.inMutable = true;
            FileInputStream inStream = new FileInputStream(filePath);
            Bitmap bm = BitmapFactory.decodeStream(inStream, null, options);
            inStream.close();

            byte[] np_chunk = bm.getNinePatchChunk();
            boolean is9Patch = NinePatch.isNinePatchChunk(np_chunk);
            Resources res = appContext.getResources();
            if (is9Patch) {
                drawable = new NinePatchDrawable(res, bm, np_chunk, new Rect(), null);
            } else
                drawable = new BitmapDrawable(res, bm);
        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }
        return drawable;
    }

    /**
     * Stretches to an exact width and height with independent x and y factors, so the aspect ratio
     * can change. Example: 800x600 to 400x400 uses 0.5 and about 0.667.
     */
    public static Bitmap getScaleBitmap(Bitmap oriBitmap, int resizeWidth, int resizeHeight) {
        Bitmap resizedBitmap = null;
        try {
            int width = oriBitmap.getWidth();
            int height = oriBitmap.getHeight();
            float scaleWidth = (float) resizeWidth / width;
            float scaleHeight = (float) resizeHeight / height;
            Matrix matrix = new Matrix();
            matrix.postScale(scaleWidth, scaleHeight);
            resizedBitmap = Bitmap.createBitmap(oriBitmap, 0, 0, width, height, matrix, true);
        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }
        return resizedBitmap;
    }

    /**
     * Renders text at 60 px with a transparent margin on every side: an eighth of the padded text
     * width left and right, a quarter of the height above and below.
     */
    public static Bitmap text2Bitmap(String text, Typeface typeface, int textColor, boolean dropShadow) {
        Bitmap bitmap = null;
        try {
            Paint paint = new Paint();
            paint.setTextSize(60);
            paint.setColor(textColor);
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setAntiAlias(true);
            if (typeface != null)
                paint.setTypeface(typeface);
            if (dropShadow)
                paint.setShadowLayer(1, 1, 1, Color.BLACK);
            float baseline = (int) (-paint.ascent() + 10.0f);
            float width = (int) (paint.measureText(text) + 10.0f);
            float height = (int) (baseline + paint.descent() + 10.0f);
            // The int cast binds before the division, so these are integer results. Example: width
            // 300 and height 80 give margins 37 and 20, a 374x120 bitmap, and text drawn at x = 47
            // with the baseline lowered by 20.
            int cr1 = (int) width / 8;
            int cr2 = (int) height / 4;
            bitmap = Bitmap.createBitmap((int) width + cr1 * 2, (int) height + cr2 * 2, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawText(text, 10 + cr1, baseline + cr2, paint);
        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }
        return bitmap;
    }

    /**
     * Reads only the file header; a missing or undecodable file leaves outWidth at -1, so the
     * result is 1.
     */
    public static int calcSampleSize(String filePath, int reqWidth, int reqHeight) {
        int sampleSize = 1;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);
            sampleSize = calcSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }
        return sampleSize;
    }

    /**
     * Reads only the header from the byte array; null bytes throw inside the try, so the result
     * stays 1.
     */
    public static int calcSampleSize(byte[] bitmapBytes, int reqWidth, int reqHeight) {
        int sampleSize = 1;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length, options);
            sampleSize = calcSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }
        return sampleSize;
    }

    /**
     * Builds a bitmap 1.5 times as tall as the source: the original on top, a 4 px strip, then the
     * lower half mirrored and fading to transparent. It has no try, so errors reach the caller.
     * Example: 200x300 gives a 200x450 result whose reflection comes from rows 150 to 299.
     */
    public static Bitmap applyReflection(Bitmap originalImage) {
        final int reflectionGap = 4;
        int width = originalImage.getWidth();
        int height = originalImage.getHeight();

        Matrix matrix = new Matrix();
        matrix.preScale(1, -1);

        // The matrix with y scale -1 turns the lower half upside down, so the row nearest the
        // original's bottom edge appears first under the gap.
        Bitmap reflectionImage = Bitmap.createBitmap(originalImage, 0, height / 2, width, height / 2, matrix, false);

        Bitmap bitmapWithReflection = Bitmap.createBitmap(width, (height + height / 2), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmapWithReflection);
        canvas.drawBitmap(originalImage, 0, 0, null);
        Paint defaultPaint = new Paint();
        // A default Paint fills with opaque black, giving the gap strip between the image and its
        // reflection.
        canvas.drawRect(0, height, width, height + reflectionGap, defaultPaint);

        canvas.drawBitmap(reflectionImage, 0, height + reflectionGap, null);

        Paint paint = new Paint();
        // The gradient runs from alpha 0x70 (112 of 255, about 44%) at the original's bottom edge
        // to 0 further down; with DST_IN the existing pixels keep only that fraction of their
        // alpha, so the gap and reflection fade out.
        LinearGradient shader = new LinearGradient(0, originalImage.getHeight(), 0, bitmapWithReflection.getHeight() + reflectionGap, 0x70ffffff, 0x00ffffff, Shader.TileMode.CLAMP);
        paint.setShader(shader);
        // Set the Transfer mode to be porter duff and destination in
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        // Draw a rectangle using the paint with our linear gradient
        canvas.drawRect(0, height, width, bitmapWithReflection.getHeight() + reflectionGap, paint);

        return bitmapWithReflection;
    }

    private static Bitmap convertBitmap(Bitmap bitmap, Bitmap.Config config) {
        try {
            Bitmap convertedBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), config);
            Canvas canvas = new Canvas(convertedBitmap);
            Paint paint = new Paint();
            canvas.drawBitmap(bitmap, 0, 0, paint);
            bitmap.recycle();
        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }
        return null;
    }

    /**
     * Renders text at 72 px with a 3 px shadow offset and blur, into a bitmap sized by the same
     * round-plus-10 rule as text2Bitmap; the text starts at x = 5, splitting the 10 px padding
     * between left and right.
     */
    public static Bitmap convertText2Bitmap(String text, Typeface typeface, int textColor, boolean dropShadow) {
        Bitmap bitmap = null;
        try {
            Paint paint = new Paint();
            paint.setTextSize(72);
            paint.setColor(textColor);
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setAntiAlias(true);
            if (typeface != null)
                paint.setTypeface(typeface);
            if (dropShadow)
                paint.setShadowLayer(3, 3, 3, Color.BLACK);
            float baseline = (int) (-paint.ascent() + 10.5f);
            float width = (int) (paint.measureText(text) + 10.5f);
            float height = (int) (baseline + paint.descent() + 10.5f);
            bitmap = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawText(text, 5, baseline, paint);
        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }
        return bitmap;
    }

    /**
     * Two-pass decode of a drawable resource: a bounds-only pass through decodeResource, then the
     * full decode at the computed sample size.
     */
    public static Bitmap decodeBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
        Bitmap bitmap = null;
        try {
            // First decode with inJustDecodeBounds=true to check dimensions
            int sampleSize = 1;
            if (reqWidth > 0 && reqHeight > 0) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeResource(res, resId, options);
                sampleSize = calcSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
            }

            // Decode bitmap with inSampleSize set
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            options.inMutable = true;
            // inScaled keeps its default here, so the resource decoder may apply density scaling,
            // unlike decodeBitmapFromData.
            bitmap = BitmapFactory.decodeResource(res, resId, options);
        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }
        return bitmap;
    }

    /**
     * Decodes an image given as a content URI string through a read-only ParcelFileDescriptor
     * wrapped in a FileInputStream, not through openInputStream. Both passes open their own
     * descriptor; each stream is closed before its descriptor.
     */
    public static Bitmap decodeGooglePhotosMedia(String uriStr, int reqWidth, int reqHeight) {
        InputStream input;
        Bitmap bm = null;
        try {
            // First decode with inJustDecodeBounds=true to check dimensions
            int sampleSize = 1;
            if (reqWidth > 0 && reqHeight > 0) {
                // Bounds pass: the descriptor is opened in "r" mode only to measure the image,
                // then both stream and descriptor are closed before the full decode reopens them.
                ParcelFileDescriptor parcelFileDescriptor =
                        appContext.getContentResolver().openFileDescriptor(Uri.parse(uriStr), "r");
                input = new FileInputStream(parcelFileDescriptor.getFileDescriptor());
                sampleSize = calcSampleSize(input, reqWidth, reqHeight);
                input.close();
                parcelFileDescriptor.close();
            }

            // Decode bitmap with inSampleSize set
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            options.inMutable = true;
            // A new descriptor is required because the bounds decode has already read past the
            // image header.
            ParcelFileDescriptor parcelFileDescriptor =
                    appContext.getContentResolver().openFileDescriptor(Uri.parse(uriStr), "r");
            input = new FileInputStream(parcelFileDescriptor.getFileDescriptor());
            bm = BitmapFactory.decodeStream(input, null, options);
            input.close();
            parcelFileDescriptor.close();
        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }
        return bm;
    }

    /**
     * Same two-pass flow as getBitmapGalleryURI, except the URI arrives as a string and is parsed
     * for each of the two opens.
     */
    public static Bitmap decodePicasaMedia(String uriStr, int reqWidth, int reqHeight) {
        InputStream input;
        Bitmap bm = null;
        try {
            // First decode with inJustDecodeBounds=true to check dimensions
            int sampleSize = 1;
            if (reqWidth > 0 && reqHeight > 0) {
                input = appContext.getContentResolver().openInputStream(Uri.parse(uriStr));
                sampleSize = calcSampleSize(input, reqWidth, reqHeight);
                input.close();
            }

            // Decode bitmap with inSampleSize set
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            options.inMutable = true;
            input = appContext.getContentResolver().openInputStream(Uri.parse(uriStr));
            bm = BitmapFactory.decodeStream(input, null, options);
            input.close();
        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }
        return bm;
    }

    /**
     * Draws a rectangular outline directly onto the given bitmap, which must be mutable; an
     * immutable one makes the Canvas constructor throw, and that is caught.
     */
    public static void drawBorderOnBitmap(Bitmap bitmap, float strokeWidth, int color) {
        try {
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setDither(true);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            paint.setColor(color);
            // The stroke is centred on the bitmap edge, so only half its width lands inside; a
            // strokeWidth of 4 shows about 2 px.
            canvas.drawRect(0, 0, bitmap.getWidth(), bitmap.getHeight(), paint);
        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }
    }

    /**
     * Mirrors a mutable bitmap left to right in place, one row at a time through a single row
     * buffer, so extra memory is one int per column.
     */
    public static void flipH(Bitmap bm) {
        try {
            int width = bm.getWidth();
            int height = bm.getHeight();
            int[] pixlsRow = new int[width];
            for (int y = 0; y < height; y++) {
                bm.getPixels(pixlsRow, 0, width, 0, y, width, 1);
                // Swaps column x with width-1-x up to the middle; with an odd width, such as 5,
                // columns 0-4 and 1-3 swap and column 2 stays.
                for (int x = 0; x < width / 2; x++) {
                    int tempColor = pixlsRow[x];
                    pixlsRow[x] = pixlsRow[width - x - 1];
                    pixlsRow[width - x - 1] = tempColor;
                }
                bm.setPixels(pixlsRow, 0, width, 0, y, width, 1);
            }
        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }
    }

    /**
     * Mirrors a mutable bitmap top to bottom in place by swapping whole rows through two row
     * buffers.
     */
    public static void flipV(Bitmap bm) {
        try {
            int width = bm.getWidth();
            int height = bm.getHeight();
            int[] pixlsRow1 = new int[width];
            int[] pixlsRow2 = new int[width];
            // Only the upper half is visited, each row swapping with its partner: with height 5,
            // rows 0-4 and 1-3 swap and row 2 stays.
            for (int y = 0; y < height / 2; y++) {
                bm.getPixels(pixlsRow1, 0, width, 0, y, width, 1);
                bm.getPixels(pixlsRow2, 0, width, 0, height - y - 1, width, 1);
                bm.setPixels(pixlsRow2, 0, width, 0, y, width, 1);
                bm.setPixels(pixlsRow1, 0, width, 0, height - y - 1, width, 1);
            }
        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }
    }

    /**
     * Turns a media URI into a string path: for three provider prefixes it returns the URI string
     * itself; for others it reads the DATA column from the first row of a MediaStore query. Needs
     * init to have run.
     */
    public static String getAbsolutePathFromUri(Uri photoUri) {
        String[] filePathColumn = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME};
        String picturePath;

        // A gallery3d provider URI under the com.android package is rewritten to the same path
        // under the other gallery3d package prefix before the query.
        if (photoUri.toString().startsWith("content://com.android.gallery3d.provider")) {
            photoUri = Uri.parse(photoUri.toString().replace("com.android.gallery3d",
                    "com.google.android.gallery3d"));
        }
        // The cursor is closed in the finally block; since there is no catch, a null cursor or
        // missing DATA column in the else branch throws to the caller.
        Cursor cursor = appContext.getContentResolver().query(photoUri, filePathColumn, null, null, null);
        try {
            if (cursor != null)
                cursor.moveToFirst();
            String path = photoUri.toString();
            // For these three prefixes the query result is not read and the URI string itself is
            // returned.
            if (path.startsWith("content://com.google.android.gallery3d")
                    || path.startsWith("content://com.google.android.apps.photos.content")
                    || path.startsWith("content://com.android.providers.media.documents"))
                picturePath = photoUri.toString();
            else
                picturePath = cursor
                        .getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return picturePath;
    }

    /**
     * Finds the bounds of pixels whose alpha is at least threshhold by checking every pixel with
     * getPixel. xMax and yMax hold the last matching column and row and are used directly as right
     * and bottom.
     */
    public static Rect getAphaRect(Bitmap bitmap, int threshhold) {
        Rect rect = new Rect();
        try {
            int xMin, xMax, yMin, yMax;
            xMin = bitmap.getWidth();
            yMin = bitmap.getHeight();
            xMax = yMax = 0;
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // The full bitmap rect is the fallback, kept when nothing matches or the matches do
            // not span at least two columns and two rows.
            rect.set(0, 0, width, height);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int pixel = bitmap.getPixel(x, y);
                    if (Color.alpha(pixel) >= threshhold) {
                        xMin = min(xMin, x);
                        xMax = max(xMax, x);
                        yMin = min(yMin, y);
                        yMax = max(yMax, y);
                    }
                }
            }
            // Example: in a 10x10 bitmap with qualifying pixels in columns 2-5 and rows 3-7 the
            // result is (2, 3, 5, 7). With no matches xMin stays 10 and xMax 0, so the test fails
            // and the full rect stays.
            if (xMin < xMax && yMin < yMax)
                rect.set(xMin, yMin, xMax, yMax);
        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }
        return rect;
    }

    /**
     * Captures a view's rendering, preferring its drawing cache and otherwise drawing the view
     * onto a new ARGB bitmap sized to the view.
     */
    public static Bitmap getBitmapFromView(View view) {
        Bitmap destBitmap = null;
        try {
            view.setDrawingCacheEnabled(true);
            // The drawing cache stays enabled afterwards, and a bitmap returned from it comes from
            // the view's own cache rather than a new allocation.
            destBitmap = view.getDrawingCache();
            // When there is no cache bitmap, the fallback paints the view's background (or white
            // when it has none) before the view itself; a zero-sized view makes createBitmap
            // throw, which returns null.
            if (destBitmap == null) {
                destBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                        Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(destBitmap);
                Drawable bgdDrawable = view.getBackground();
                if (bgdDrawable != null)
                    bgdDrawable.draw(canvas);
                else
                    canvas.drawColor(Color.WHITE);
                view.draw(canvas);
            }
        } catch (Exception ex) {
            AppUtil.handleException(ex);
            destBitmap = null;
        }
        return destBitmap;
    }

    /**
     * Two-pass decode of a content URI: a stream for the bounds pass, then a fresh stream for the
     * pixel decode at the computed sample size. The log line sits outside the try, so a null uri
     * throws.
     */
    public static Bitmap getBitmapGalleryURI(Uri uri, int reqWidth, int reqHeight) {
        InputStream input;
        Bitmap bm = null;
        Log.d(TAG, "# getBitmapGalleryURI " + uri.toString());
        try {
            // First decode with inJustDecodeBounds=true to check dimensions
            int sampleSize = 1;
            if (reqWidth > 0 && reqHeight > 0) {
                input = appContext.getContentResolver().openInputStream(uri);
                sampleSize = calcSampleSize(input, reqWidth, reqHeight);
                input.close();
            }

            // Decode bitmap with inSampleSize set
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            options.inMutable = true;
            input = appContext.getContentResolver().openInputStream(uri);
            bm = BitmapFactory.decodeStream(input, null, options);
            input.close();
        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }
        return bm;
    }

    /**
     * Cuts a square region of the source, centred at (startX, startY) with half-side radius, and
     * scales it into an oval or rounded-rect shape inset by margin inside a sizeX by sizeY
     * transparent bitmap, with an optional outline.
     */
    public static Bitmap getBitmapIcon(Bitmap bitmap, int startX, int startY, int radius,
                                int sizeX, int sizeY, int margin, float strokeWidth, int pathColor, boolean isOval, float cornerRadius) {
        Bitmap output = null;
        try {
            output = Bitmap.createBitmap(sizeX, sizeY, Bitmap.Config.ARGB_8888);
            output.eraseColor(Color.TRANSPARENT);
            Canvas canvas = new Canvas(output);

            final Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setDither(true);
            paint.setFilterBitmap(true);

            RectF borderRect = new RectF(margin, margin, sizeX - margin, sizeY - margin);
            paint.setStyle(Paint.Style.FILL);
            // cornerRadius is a percentage of the shorter side: sizeX 200, sizeY 120 and 10 give a
            // 12 px radius; with margin 8 the shape fills (8, 8, 192, 112).
            cornerRadius = min(sizeX, sizeY) * cornerRadius / 100;
            if (isOval)
                canvas.drawOval(borderRect, paint);
            else
                canvas.drawRoundRect(borderRect, cornerRadius, cornerRadius, paint);

            // Product xMode SRC_IN
            Rect bmpRect = new Rect(startX - radius, startY - radius, startX + radius, startY + radius);
            // The source rect for startX 300, startY 200 and radius 100 is (200, 100, 400, 300);
            // SRC_IN keeps the scaled bitmap only where the filled shape already has alpha.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, bmpRect, borderRect, paint);

            if (strokeWidth > 0) {
                // Draw outline border
                paint.setXfermode(null);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(strokeWidth);
                paint.setColor(pathColor);
                if (isOval)
                    canvas.drawOval(borderRect, paint);
                else
                    canvas.drawRoundRect(borderRect, cornerRadius, cornerRadius, paint);
            }
            return output;
        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }
        return null;
    }

    /**
     * Reads only the header of a content URI to report its pixel size without allocating the
     * image. An undecodable stream leaves outWidth and outHeight at -1, giving Size(-1, -1); an
     * exception gives null.
     */
    public static Size getBitmapSize(Uri uri) {
        try {
            InputStream input = appContext.getContentResolver().openInputStream(uri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(input, null, options);
            input.close();
            return new Size(options.outWidth, options.outHeight);
        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }
        return null;
    }

    /**
     * Draws a solid silhouette of the source in strokeColor, a blurred halo of the same
     * silhouette, then the source itself on top. The result has the source's size, so any halo
     * past the edges is cut off.
     */
    public static Bitmap getBlurOutlineBitmap(Bitmap srcBmp, float strokeWidth, int strokeColor) {
        Bitmap resultBmp = null;
        try {
            resultBmp = Bitmap.createBitmap(srcBmp.getWidth(), srcBmp.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(resultBmp);
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            // extractAlpha keeps only the alpha channel; drawing it with a colored paint tints it
            // with strokeColor.
            Bitmap alpha = srcBmp.extractAlpha();
            Paint paint = new Paint();
            paint.setColor(strokeColor);
            canvas.drawBitmap(alpha, 0, 0, paint);
            // Reusing the paint with a blur mask spreads the second silhouette by about
            // strokeWidth around its edges.
            paint.setMaskFilter(new BlurMaskFilter(strokeWidth, BlurMaskFilter.Blur.NORMAL));
            canvas.drawBitmap(alpha, 0, 0, paint);
            canvas.drawBitmap(srcBmp, 0, 0, null);
            alpha.recycle();
        } catch (Exception ex) {
            AppUtil.handleException(ex);
            resultBmp = null;
        }
        return resultBmp;
    }

    /**
     * Crops a bitmap to the ellipse inscribed in its bounds (a circle only for square input) and
     * strokes the ellipse in pathColor.
     */
    public static Bitmap getCircleBitmap(Bitmap bmp, float strokeWidth, int pathColor) {
        Bitmap output = null;
        try {
            int width = bmp.getWidth();
            int height = bmp.getHeight();
            output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);

            final Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setDither(true);
            paint.setFilterBitmap(true);
            canvas.drawARGB(0, 0, 0, 0);

            final Rect rect = new Rect(0, 0, width, height);
            final RectF rectF = new RectF(rect);
            paint.setColor(pathColor);
            // The fill's alpha becomes the mask: with SRC_IN the image's alpha is multiplied by
            // it, so a half-transparent pathColor makes the image half-transparent too.
            canvas.drawOval(rectF, paint);

            // Product xMode SRC_IN
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            // Source and destination rects are equal, so the image is copied without scaling.
            canvas.drawBitmap(bmp, rect, rect, paint);

            // Draw outline border
            paint.setColor(pathColor);
            // The SRC_IN mode is still set, so the stroke shows only where pixels are already
            // opaque: its outer half is dropped and about strokeWidth/2 shows inside the ellipse.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            canvas.drawOval(rectF, paint);
        } catch (Exception ex) {
            AppUtil.handleException(ex);
            output = null;
        }
        return output;
    }

    /**
     * With both sizes positive, stretches to exactly that size; otherwise scales to
     * AppUtil.screenHeight tall, keeping the aspect ratio.
     */
    public static Bitmap getFitScaleBitmap(Bitmap bitmap, int reqWidth, int reqHeight) {
        Bitmap resultBmp = null;
        try {
            int oldWidth = bitmap.getWidth();
            int oldHeight = bitmap.getHeight();
            if (reqWidth > 0 && reqHeight > 0)
                resultBmp = BitmapHelper.getScaleBitmap(bitmap, reqWidth, reqHeight);
            else {
                // Example: a 1200x800 bitmap with screenHeight 1920 gets width 1200*1920/800 =
                // 2880.
                int screenHeight = AppUtil.screenHeight;
                int resizeWidth = oldWidth * screenHeight / oldHeight;
                resultBmp = BitmapHelper.getScaleBitmap(bitmap, resizeWidth, screenHeight);
            }
        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }
        return resultBmp;
    }

    /**
     * Returns a mirrored copy: direction 0 flips top to bottom and 1 left to right; other values
     * keep the identity matrix, giving an unflipped result. Unlike flipH and flipV, the input is
     * not modified.
     */
    public static Bitmap getFlipBitmap(Bitmap bitmap, int direction) {
        Bitmap resultBmp = null;
        try {
            Matrix matrix = new Matrix();
            if (direction == 0)     // Vertical
                matrix.preScale(1.0f, -1.0f);
            else if (direction == 1) // Horizontal
                matrix.preScale(-1.0f, 1.0f);
            // The negative scale maps the image into negative coordinates; createBitmap places the
            // result by its transformed bounds, so it keeps the source size.
            resultBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }
        return resultBmp;
    }

    /**
     * Applies a 3x3 kernel with weights 1-2-1 per row and column, centre 4, through ConvMatrix,
     * with the divisor and offset set before computeConvolution3x3 runs.
     */
    public static Bitmap getGaussianBlur(Bitmap bitmap) {
        Bitmap resultBmp = null;
        try {
            // Gaussian
            double[][] gaussianBlur = new double[][]{
                    {1.0, 2.0, 1.0},
                    {2.0, 4.0, 2.0},
                    {1.0, 2.0, 1.0}
            };
            // The kernel, divisor and offset must all be on the matrix before
            // computeConvolution3x3 is called, since they are read from it.
            ConvMatrix matrix = new ConvMatrix(3);
            matrix.setKernel(gaussianBlur);
            matrix.divisor = 15.0;
            matrix.offset = 10.0;
            resultBmp = ConvMatrix.computeConvolution3x3(bitmap, matrix);
        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }
        return resultBmp;
    }

    /**
     * Builds a colored blurred outline around the source's shape, passes it through
     * HSVMaskFilter.filterOnBitmap, optionally softens it again with shadowRadius, and draws the
     * source on top. isScaleBlur enlarges the canvas so the outline is not cut off.
     */
    public static Bitmap getHSVOutlineBitmap(Bitmap srcBmp, float radius, int color, boolean isScaleBlur, float shadowRadius) {
        Bitmap resultBmp = null;
        try {
            // Example: radius 2.6 rounds to 3; with isScaleBlur the inset is 6, a 100x100 source
            // becomes 112x112 and is drawn at (6, 6); without it the canvas stays 100x100 and the
            // inset is 3.
            int radiusInt = Math.round(radius);
            int inoutX = isScaleBlur ? radiusInt * 2 : radiusInt;
            int inoutY = isScaleBlur ? radiusInt * 2 : radiusInt;
            int width = srcBmp.getWidth() + (isScaleBlur ? 2 * inoutX : 0);
            int height = srcBmp.getHeight() + (isScaleBlur ? 2 * inoutY : 0);

            Paint maskPaint = new Paint();
            maskPaint.setMaskFilter(new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL));
            int[] offsets = new int[2];
            // The blur makes the alpha bitmap larger than the source; offsets receives where it
            // sits relative to the source origin, usually negative.
            Bitmap alphaBitmap = srcBmp.extractAlpha(maskPaint, offsets);

            Paint paint = new Paint();
            paint.setColor(color);

            resultBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(resultBmp);
            // Adding offsets to the inset lines the blurred shape up with where the source is
            // drawn later.
            canvas.drawBitmap(alphaBitmap, inoutX + offsets[0], inoutY + offsets[1], paint);
            alphaBitmap.recycle();

            // The filter works on resultBmp in place, so it sees only the tinted blur; the source
            // is drawn afterwards and is unaffected.
            HSVMaskFilter.filterOnBitmap(resultBmp, color);
            canvas = new Canvas(resultBmp);

            // With a shadow radius the filtered outline's alpha is taken, the canvas is cleared,
            // and that alpha is redrawn blurred and tinted; a radius of zero or less keeps the
            // filtered outline as is.
            if (shadowRadius > 0) {
                alphaBitmap = resultBmp.extractAlpha();
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                maskPaint.setColor(color);
                maskPaint.setMaskFilter(new BlurMaskFilter(shadowRadius, BlurMaskFilter.Blur.NORMAL));
                canvas.drawBitmap(alphaBitmap, 0, 0, maskPaint);
            }
            canvas.drawBitmap(srcBmp, inoutX, inoutY, null);
        } catch (Exception ex) {
            AppUtil.handleException(ex);
            resultBmp = null;
        }
        return resultBmp;
    }

    /**
     * Surrounds the source with a soft glow in color: a margin-wide transparent border, the
     * blurred silhouette, then the source on top. Example: 100x80 with margin 10 gives 120x100.
     */
    public static Bitmap getHighlightBitmap(Bitmap bmp, int margin, int color) {
        Bitmap destBitmap = null;
        try {
            int width = bmp.getWidth() + 2 * margin;
            int height = bmp.getHeight() + 2 * margin;
            destBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(destBitmap);
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            Paint maskPaint = new Paint();
            // The blur radius is 8 dp converted to pixels, so the glow's width depends on screen
            // density; glow past the margin is cut off.
            float radius8dp = AppUtil.dp2Px(8.0f);
            maskPaint.setMaskFilter(new BlurMaskFilter(radius8dp, BlurMaskFilter.Blur.NORMAL));
            int[] offsets = new int[2];
            Bitmap alphaBitmap = bmp.extractAlpha(maskPaint, offsets);

            Paint paint = new Paint();
            paint.setColor(color);
            canvas.drawBitmap(alphaBitmap, margin + offsets[0], margin + offsets[1], paint);
            canvas.drawBitmap(bmp, margin, margin, null);
            alphaBitmap.recycle();
        } catch (Exception ex) {
            AppUtil.handleException(ex);
            destBitmap = null;
        }

        return destBitmap;
    }

    /**
     * Lazily creates the single instance on the first call and returns the same object afterwards.
     */
    public static BitmapHelper getInstance() {
        if (instance == null)
            instance = new BitmapHelper();
        return instance;
    }

    /**
     * Keeps the bitmap only where the mask is transparent: the mask is stretched to the bitmap's
     * size, inverted with a white SRC_OUT fill, then used with SRC_IN.
     */
    public static Bitmap getOutShapeBitmap(Bitmap bitmap, Bitmap imgMask) {
        Bitmap dstBitmap = null;
        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            dstBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(dstBitmap);

            final Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setDither(true);
            paint.setFilterBitmap(true);
            canvas.drawARGB(0, 0, 0, 0);

            Rect bmpRect = new Rect(0, 0, width, height);
            Rect maskRect = new Rect(0, 0, imgMask.getWidth(), imgMask.getHeight());
            canvas.drawBitmap(imgMask, maskRect, bmpRect, paint);
            // SRC_OUT writes white only where the mask had no alpha and clears where it was
            // opaque, inverting the mask in place.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
            paint.setColor(Color.WHITE);
            canvas.drawRect(bmpRect, paint);
            // Product xMode SRC_IN
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            // The bitmap is drawn at (0, 0) without scaling and survives only where the inverted
            // mask is opaque, i.e. outside the mask's shape.
            canvas.drawBitmap(bitmap, 0, 0, paint);
        } catch (Exception ex) {
            AppUtil.handleException(ex);
            dstBitmap = null;
        }
        return dstBitmap;
    }

    /**
     * Makes a mask that is maskColor everywhere the source is transparent and empty where it is
     * opaque, the same size as the source.
     */
    public static Bitmap getOutShapeMask(Bitmap bmp, int maskColor) {
        Bitmap shapeBmp = null;
        try {
            int width = bmp.getWidth();
            int height = bmp.getHeight();
            shapeBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(shapeBmp);
            canvas.drawARGB(0, 0, 0, 0);
            canvas.drawBitmap(bmp, 0, 0, null);
            // Draw mask
            Paint paint = new Paint();
            paint.setColor(maskColor);
            // SRC_OUT keeps the rectangle's color weighted by one minus the source's alpha, so
            // fully opaque source pixels become fully transparent.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
            canvas.drawRect(0, 0, width, height, paint);
        } catch (Exception ex) {
            AppUtil.handleException(ex);
            shapeBmp = null;
        }
        return shapeBmp;
    }

    /**
     * Square oval variant of getBitmapIcon; the zero corner radius has no effect because the oval
     * branch ignores it.
     */
    public static Bitmap getOvalIcon(Bitmap bitmap, int startX, int startY, int radius,
                              int size, int margin, float strokeWidth, int pathColor) {
        return getBitmapIcon(bitmap, startX, startY, radius, size, size, margin, strokeWidth, pathColor, true, 0);
    }

    /**
     * Draws bmp2 stretched over the whole of bmp1 at alpha 100 of 255 (about 39%) and returns bmp1
     * itself, which therefore must be mutable; nothing new is allocated.
     */
    public static Bitmap getOverlayBitmap(Bitmap bmp1, Bitmap bmp2) {
        try {
            Rect rect1 = new Rect(0, 0, bmp1.getWidth(), bmp1.getHeight());
            Rect rect2 = new Rect(0, 0, bmp2.getWidth(), bmp2.getHeight());
            Canvas canvas = new Canvas(bmp1);
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            // FILTER_BITMAP_FLAG smooths the stretch when the two sizes differ.
            paint.setAlpha(100);
            canvas.drawBitmap(bmp2, rect2, rect1, paint);
        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }
        return bmp1;
    }

    /**
     * Rotates about the origin; createBitmap sizes the result to the rotated bounds. Example:
     * 100x50 at 90 degrees gives 50x100; at 45 degrees about 106x106, with the corners left empty.
     */
    public static Bitmap getRotate(Bitmap bitmap, float rotateDegree) {
        Bitmap resultBmp = null;
        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            Matrix matrix = new Matrix();
            matrix.postRotate(rotateDegree);
            resultBmp = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }
        return resultBmp;
    }

    /**
     * Rounded-rectangle variant of getBitmapIcon, with cornerRadius as a percentage of the shorter
     * output side.
     */
    public static Bitmap getRoundIcon(Bitmap bitmap, int startX, int startY, int radius,
                               int sizeX, int sizeY, int margin, float strokeWidth, int pathColor, float cornerRadius) {
        return getBitmapIcon(bitmap, startX, startY, radius, sizeX, sizeY, margin, strokeWidth, pathColor, false, cornerRadius);
    }

    /**
     * Crops a bitmap to a rounded rectangle covering its full bounds and strokes that outline in
     * pathColor, keeping the source size.
     */
    public static Bitmap getRoundedBitmap(Bitmap bmp, float strokeWidth, float cornerRadius, int pathColor) {
        Bitmap output = null;
        try {
            int width = bmp.getWidth();
            int height = bmp.getHeight();

            output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);

            // Percentage of the shorter side: 400x300 with 10 gives a 30 px corner radius.
            cornerRadius = min(width, height) * cornerRadius / 100;

            final Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setDither(true);
            paint.setFilterBitmap(true);
            canvas.drawARGB(0, 0, 0, 0);

            final Rect rect = new Rect(0, 0, width, height);
            final RectF rectF = new RectF(rect);
            paint.setColor(pathColor);
            canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint);

            // Product xMode SRC_IN
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bmp, rect, rect, paint);

            // Draw outline border
            paint.setColor(pathColor);
            // SRC_IN is still active, so only the inner half of the stroke, roughly strokeWidth/2,
            // remains visible on the image.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint);
        } catch (Exception ex) {
            AppUtil.handleException(ex);
            output = null;
        }
        return output;
    }

    /**
     * Scales uniformly so the result fits inside the requested box; a single positive size fixes
     * that side and the other follows the aspect ratio. With neither positive, the same bitmap
     * object is returned untouched; on failure the result is null.
     */
    public static Bitmap getScaleFitBitmap(Bitmap bitmap, int reqWidth, int reqHeight) {
        if (reqWidth > 0 || reqHeight > 0) {
            try {
                int oldWidth = bitmap.getWidth();
                int oldHeight = bitmap.getHeight();
                float height, width, ratio;
                if (reqWidth > 0 && reqHeight > 0) {
                    // Taking the smaller ratio fits the box: 800x600 into 400x400 uses min(0.5,
                    // 0.667) = 0.5, giving 400x300.
                    ratio = min((float) reqWidth / oldWidth, (float) reqHeight / oldHeight);
                } else {
                    // Only one side is positive here: width 400 from 800x600 gives ratio 0.5 and
                    // 400x300; height 300 gives the same result.
                    if (reqWidth > 0) {
                        width = reqWidth;
                        ratio = width / oldWidth;
                    } else {
                        height = reqHeight;
                        ratio = height / oldHeight;
                    }
                }

                Matrix matrix = new Matrix();
                matrix.postScale(ratio, ratio);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, oldWidth, oldHeight, matrix, true);
            } catch (Exception ex) {
                AppUtil.handleException(ex);
                bitmap = null;
            }
        }
        return bitmap;
    }

    /**
     * Scales uniformly so the result covers the requested box; unless both sizes are positive, the
     * input object is returned unchanged.
     */
    public static Bitmap getScaleMaxBitmap(Bitmap bitmap, int reqWidth, int reqHeight) {
        if (reqWidth > 0 && reqHeight > 0)
            try {
                int oldWidth = bitmap.getWidth();
                int oldHeight = bitmap.getHeight();
                // Taking the larger ratio covers the box: 800x600 into 400x400 uses max(0.5,
                // 0.667), giving about 533x400.
                float ratio = max((float) reqWidth / oldWidth, (float) reqHeight / oldHeight);
                Matrix matrix = new Matrix();
                matrix.postScale(ratio, ratio);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, oldWidth, oldHeight, matrix, true);
            } catch (Exception ex) {
                AppUtil.handleException(ex);
                bitmap = null;
            }

        return bitmap;
    }

    /**
     * Keeps the bitmap only where the mask is opaque, with the mask stretched to the bitmap's
     * size; the result has the bitmap's size.
     */
    public static Bitmap getShapeBitmap(Bitmap bmp, Bitmap imgMask) {
        Bitmap outBitmap = null;
        try {
            int width = bmp.getWidth();
            int height = bmp.getHeight();
            outBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(outBitmap);
            final Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setDither(true);
            paint.setFilterBitmap(true);
            // The color only matters for its alpha: drawing an alpha-only mask with this paint
            // would fill it white, while color masks keep their own pixels, and only their alpha
            // is used by SRC_IN.
            paint.setColor(Color.WHITE);
            Rect bmpRect = new Rect(0, 0, width, height);
            Rect maskRect = new Rect(0, 0, imgMask.getWidth(), imgMask.getHeight());
            canvas.drawARGB(0, 0, 0, 0);
            canvas.drawBitmap(imgMask, maskRect, bmpRect, paint);
            // Product xMode SRC_IN
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            // The bitmap is drawn unscaled at (0, 0), and each pixel's alpha is multiplied by the
            // mask's alpha there.
            canvas.drawBitmap(bmp, 0, 0, paint);
        } catch (Exception ex) {
            AppUtil.handleException(ex);
            outBitmap = null;
        }
        return outBitmap;
    }

    /**
     * Finds the bounding box of pixels with any alpha by scanning whole columns from the left and
     * right and whole rows from the top and bottom. Each side's index is inclusive and is used as
     * is in the Rect.
     */
    public static Rect getSolidRect(Bitmap bitmap) {
        Rect rect = null;
        try {
            int xMin, xMax, yMin, yMax;
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // The loop step adds 0 once isFound is set, so the index stays on the first column or
            // row that has a visible pixel instead of passing it.
            boolean isFound = false;

            // Each scan stops on the first line holding a non-transparent pixel
            // Find xLeft
            for (xMin = 0; xMin < width && !isFound; xMin += isFound ? 0 : 1) {
                for (int y = 0; y < height; y++) {
                    int pixel = bitmap.getPixel(xMin, y);
                    // Shifting by 24 and masking gives the alpha byte, the same value Color.alpha
                    // returns.
                    int alpha = (pixel >> 24) & 0xff;
                    if (alpha > 0) {
                        isFound = true;
                        break;
                    }
                }
            }
            // Find xRight
            isFound = false;
            // The right scan stops before reaching xMin, so a shape one column wide gives xMax
            // equal to xMin.
            for (xMax = width - 1; xMax > xMin && !isFound; xMax -= isFound ? 0 : 1) {
                for (int y = 0; y < height; y++) {
                    int pixel = bitmap.getPixel(xMax, y);
                    int alpha = (pixel >> 24) & 0xff;
                    if (alpha > 0) {
                        isFound = true;
                        break;
                    }
                }
            }
            // Find TOP
            isFound = false;
            for (yMin = 0; yMin < height && !isFound; yMin += isFound ? 0 : 1) {
                for (int x = 0; x < width; x++) {
                    int pixel = bitmap.getPixel(x, yMin);
                    int alpha = (pixel >> 24) & 0xff;
                    if (alpha > 0) {
                        isFound = true;
                        break;
                    }
                }
            }
            // Find BOTTOM
            isFound = false;
            for (yMax = height - 1; yMax > yMin && !isFound; yMax -= isFound ? 0 : 1) {
                for (int x = 0; x < width; x++) {
                    int pixel = bitmap.getPixel(x, yMax);
                    int alpha = (pixel >> 24) & 0xff;
                    if (alpha > 0) {
                        isFound = true;
                        break;
                    }
                }
            }
            // Example: 10x10 with visible pixels in columns 2-5 and rows 3-7 gives (2, 3, 5, 7). A
            // fully transparent 10x10 bitmap gives (10, 10, 9, 9), since the left and top scans
            // run to the end and the other two loops never start.
            rect = new Rect(xMin, yMin, xMax, yMax);
        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }
        return rect;
    }

    /**
     * Builds a soft outline in strokeColor by drawing the blurred silhouette of the source several
     * times in ADD mode, then draws the source on top.
     */
    public static Bitmap getStrokeOutlineBitmap(Bitmap srcBmp, float strokeWidth, int strokeColor, boolean isScaleBlur) {
        Bitmap resultBmp = null;
        try {
            int strokeInt = Math.round(strokeWidth);
            // Example: a 100x100 source with stroke 4 and isScaleBlur gives a 116x116 canvas with
            // the source centred at (8,8). Without isScaleBlur the canvas stays 100x100 and
            // everything is shifted by 4.
            int inoutX = isScaleBlur ? strokeInt * 2 : strokeInt;
            int inoutY = isScaleBlur ? strokeInt * 2 : strokeInt;
            int width = srcBmp.getWidth() + (isScaleBlur ? 2 * inoutX : 0);
            int height = srcBmp.getHeight() + (isScaleBlur ? 2 * inoutY : 0);

            resultBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(resultBmp);

            Paint maskPaint = new Paint();
            // The blur radius is the raw float width, while the number of passes and the insets
            // use its rounded value.
            maskPaint.setMaskFilter(new BlurMaskFilter(strokeWidth, BlurMaskFilter.Blur.NORMAL));
            int[] offsets = new int[2];
            Bitmap alphaBitmap = srcBmp.extractAlpha(maskPaint, offsets);

            Paint paint = new Paint();
            paint.setColor(strokeColor);
            // Paint draws mutiple times on resultBmp
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
            // ADD sums alpha and color, clamped at full, so repeated passes thicken the halo: a
            // pixel at alpha 0.3 after 4 passes reaches 1.0 (1.2 clamped). A strokeWidth under 0.5
            // rounds to 0 passes and leaves only the source.
            for (int i = 0; i < strokeInt; i++)
                canvas.drawBitmap(alphaBitmap, inoutX + offsets[0], inoutY + offsets[1], paint);

            // Origin
            canvas.drawBitmap(srcBmp, inoutX, inoutY, null);
            alphaBitmap.recycle();
        } catch (Exception ex) {
            AppUtil.handleException(ex);
            resultBmp = null;
        }
        return resultBmp;
    }

    /**
     * Stores the context read by every content-URI, asset, EXIF and file nine-patch helper; it
     * must be called before any of them.
     */
    public static void init(Context context) {
        appContext = context;
    }

    /**
     * Inverts all four channels of a mutable bitmap in place with one getPixel and one setPixel
     * per pixel. Alpha is inverted too, so opaque pixels become fully transparent: (255, 200, 100,
     * 50) becomes (0, 55, 155, 205).
     */
    public static void invert(Bitmap bm) {
        try {
            int width = bm.getWidth();
            int height = bm.getHeight();

            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int pixel = bm.getPixel(x, y);
                    bm.setPixel(x, y, Color.argb(255 - Color.alpha(pixel), 255 - Color.red(pixel),
                            255 - Color.green(pixel), 255 - Color.blue(pixel)));
                }
            }
        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }
    }

    /**
     * Tells whether a path holds a decodable image by reading only its header, without allocating
     * pixel memory.
     */
    public static boolean isBitmapFile(String filePath) {
        boolean isImageFile;
        try {
            File file = new File(filePath);
            if (!file.exists())
                return false;
            // Determines the dimensions without decoding it
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);
            // A failed header decode leaves outWidth and outHeight at -1, so undecodable files
            // report false.
            isImageFile = options.outWidth > 0 && options.outHeight > 0;
        } catch (Exception ex) {
            AppUtil.handleException(ex);
            isImageFile = false;
        }
        return isImageFile;
    }

    /**
     * Applies the EXIF orientation of a URI or file path to a decoded bitmap. Rotations return a
     * new bitmap and recycle the input, so the caller must use the returned object; flips change
     * the input in place and return it. Other orientation values leave it untouched.
     */
    public static Bitmap modifyImageExif(Bitmap bmpOri, Uri uri, String imgPath) {
        Bitmap bmpFlip = bmpOri;
        try {
            // Get Exif
            ExifInterface exif;
            if (uri != null) {
                // From API 24 ExifInterface can read a stream, so content URIs work; older
                // versions take uri.getPath() as a file path. The stream is closed in the finally
                // block even if parsing fails.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    InputStream input = appContext.getContentResolver().openInputStream(uri);
                    try {
                        exif = new ExifInterface(input);
                    } finally {
                        input.close();
                    }
                } else {
                    exif = new ExifInterface(uri.getPath());
                }
            } else if (imgPath != null)
                exif = new ExifInterface(imgPath);
            else
                exif = null;

            // With neither a URI nor a path there is nothing to read, and the bitmap comes back
            // unchanged.
            if (exif == null)
                return bmpFlip;

            String orientation = "Normal";
            int attribute = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (attribute) {
                // After the input is recycled only the rotated copy from getRotate is usable,
                // which is why bmpFlip replaces it.
                case ExifInterface.ORIENTATION_ROTATE_90:
                    bmpFlip = getRotate(bmpOri, 90);
                    bmpOri.recycle();
                    orientation = "Rotate 90";
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    bmpFlip = getRotate(bmpOri, 180);
                    bmpOri.recycle();
                    orientation = "Rotate 180";
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    bmpFlip = getRotate(bmpOri, 270);
                    bmpOri.recycle();
                    orientation = "Rotate 270";
                    break;
                // In-place flips need a mutable bitmap; these cases return bmpOri itself.
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    flipV(bmpOri);
                    orientation = "Flip Vert";
                    break;
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    flipH(bmpOri);
                    orientation = "Flip Horiz";
                    break;
            }

            // When Log.enabled is set, a summary with the source kind, final size and orientation
            // label goes to Log.addMsg.
            if (Log.enabled) {
                String src = imgPath != null ? "File" : "URI";
                String strDim = bmpFlip == null ? "null" : (bmpFlip.getWidth() + ", " + bmpFlip.getHeight());
                Log.addMsg(String.format("Image: %s [%s]. Exif = %s", src, strDim, orientation));
            }

        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }
        return bmpFlip;
    }

    /**
     * Writes a JPEG at quality 100, deleting any existing file first. Returns false when compress
     * reports failure or an exception is thrown.
     */
    public static boolean saveBitmapJPG(Bitmap bitmap, String filePath) {
        boolean isOK = true;
        try {
            //  Write file
            File file = new File(filePath);
            // Deleting first means an existing file is gone even if the write that follows fails.
            if (file.exists())
                file.delete();
            FileOutputStream stream = new FileOutputStream(file);
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream))
                isOK = false;
            // Cleanup
            stream.flush();
            stream.close();
        } catch (Exception ex) {
            isOK = false;
            AppUtil.handleException(ex);
        }
        return isOK;
    }

    /**
     * Writes a lossless PNG to the path, deleting any existing file first; returns false when an
     * exception is thrown.
     */
    public static boolean saveBitmapPNG(Bitmap bitmap, String filePath) {
        boolean isOK = true;
        try {
            //  Write file
            File file = new File(filePath);
            if (file.exists())
                file.delete();
            FileOutputStream stream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            // Cleanup
            stream.flush();
            stream.close();
        } catch (Exception ex) {
            isOK = false;
            AppUtil.handleException(ex);
        }
        return isOK;
    }

    /**
     * Writes a PNG, deleting any existing file first; returns false when an exception is thrown.
     */
    public static boolean saveBitmapQualityPNG(Bitmap bitmap, String filePath, int quality) {
        boolean isOK = true;
        try {
            //  Write file
            File file = new File(filePath);
            if (file.exists())
                file.delete();
            FileOutputStream stream = new FileOutputStream(file);
            // PNG is lossless, so the quality value does not change the pixels that are written.
            bitmap.compress(Bitmap.CompressFormat.PNG, quality, stream);
            // Cleanup
            stream.flush();
            stream.close();
        } catch (Exception ex) {
            isOK = false;
            AppUtil.handleException(ex);
        }
        return isOK;
    }

    /**
     * Draws text along the upper half of a 400 px circle in a fixed 550x450 bitmap, using a font
     * loaded from the app assets and a 3 px black shadow. Needs init to have run.
     */
    public static Bitmap text2ArcBitmap(String textString, int textColor) {
        Bitmap bitmap = null;
        try {
            Typeface typeface = Typeface.createFromAsset(appContext.getAssets(),
                    "fonts/Vnthfap3.ttf");
            Paint textPaint = new Paint();
            textPaint.setTextSize(72);
            textPaint.setColor(textColor);
            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setAntiAlias(true);
            textPaint.setTypeface(typeface);
            textPaint.setShadowLayer(3, 3, 3, Color.BLACK);

            Path circle = new Path();
            int size = 400;
            int bmpW = 500;
            float midSize = (float) bmpW / 2;
            float radius = (float) size / 2;
            RectF oval = new RectF();
            // The oval spans x 50 to 450 and y 0 to 400, centred in a 500 px width, so the arc
            // runs from (50, 200) over (250, 0) to (450, 200), about 628 px long.
            oval.set(midSize - radius, 0, midSize + radius, 2 * radius);
            circle.addArc(oval, -180.0f, 180.0f);

            int width = 550;
            int height = 450;
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // The text starts 10 px along the arc, and the vertical offset of 50 places it 50 px
            // below the path, inside the circle.
            canvas.drawTextOnPath(textString, circle, 10, 50, textPaint);
        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }
        return bitmap;
    }

    /**
     * Renders text at a caller-chosen size with the asset font and a 3 px shadow into a tight
     * bitmap sized by the round-plus-10 rule. It has no try, so a missing font, a missing init or
     * a null text throws to the caller.
     */
    public static Bitmap textAsBitmap(String text, float textSize, int textColor) {
        Typeface myTypeface = Typeface.createFromAsset(appContext.getAssets(),
                "fonts/Vnthfap3.ttf");
        Paint paint = new Paint();
        paint.setTextSize(textSize);
        paint.setColor(textColor);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setAntiAlias(true);
        paint.setTypeface(myTypeface);
        paint.setShadowLayer(3, 3, 3, Color.BLACK);
        float baseline = (int) (-paint.ascent() + 10.5f);
        int width = (int) (paint.measureText(text) + 10.5f); // round
        int height = (int) (baseline + paint.descent() + 10.5f);
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        // The text starts at x = 0, so all 10 px of horizontal padding lies to its right, unlike
        // convertText2Bitmap which starts at 5.
        canvas.drawText(text, 0, baseline, paint);
        return image;
    }
}
