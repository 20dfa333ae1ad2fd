/*
 * Loads one face overlay image and draws it on a canvas, fitted to a detected face. A path of the
 * form category/name gets its type from a MediaHelper.dataPath prefix or from the category's
 * suffix, and the bitmap comes from the caller or is loaded from a file or resources. At draw time
 * computePlacement turns the face rectangle and eye points into a target box and tilt angle using
 * per-type proportions, and draw rotates around the point from getAnchorPoint. The instance owns
 * its bitmap until release recycles it, and reuses its rect and dstRect on every draw.
 */
package com.prinotra.android.BestieCam;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.prinotra.android.BestieCam.libapi.AppUtil;
import com.prinotra.android.BestieCam.libapi.BitmapHelper;
import com.prinotra.android.BestieCam.libapi.Log;
import com.prinotra.android.BestieCam.libapi.MathUtil;
import com.prinotra.android.BestieCam.libapi.MediaHelper;
import com.prinotra.android.BestieCam.libapi.ResMgr;

public class FacyItem {
    private static String TAG = "FacyItem";
    public static int TYPE_NONE = 0;
    public static int TYPE_CATFUN = 1;
    public static int TYPE_EGLASS = 2;
    public static int TYPE_FMASK = 3;
    public static int TYPE_HATBOW = 4;

    /**
     * Parallel arrays: the suffix at index i maps to the type at the same index, and the first
     * suffix the category ends with wins.
     */
    private static String[] SUFFIXES = { "_catfun", "_eglass", "_fmask", "_hatbow"};
    private static int[] SUFFIX_TYPES = { TYPE_CATFUN, TYPE_EGLASS, TYPE_FMASK, TYPE_HATBOW };

    public int type = TYPE_NONE;
    public String name;
    public Bitmap bitmap;
    public String path;
    private Paint paint;

    private Rect rect = new Rect();
    private RectF dstRect = new RectF();

    public FacyItem(String itemPath){
        try {
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setDither(true);
            paint.setFilterBitmap(true);
            // Alpha 250 of 255 draws the overlay very slightly translucent.
            paint.setAlpha(250);

            // The boolean result is dropped, so a failed load shows only as isValid returning
            // false.
            loadFacyItem(itemPath, null);
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    public FacyItem(String itemPath, Bitmap bmp){
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setFilterBitmap(true);
        paint.setAlpha(250);

        loadFacyItem(itemPath, bmp);
    }

    /**
     * Returns false when the path has fewer than two parts, the type is unknown or the image fails
     * to load; fields set before the failure keep their values. A name of NONE in any letter case
     * skips loading and returns true with a null bitmap, so "x_hatbow/none" gets type HATBOW but
     * isValid is false.
     */
    private boolean loadFacyItem(String itemPath,  Bitmap bmp){
        Log.d(TAG, "# loadFacytem... " + itemPath);

        try {
            path = itemPath;
            String[] items = itemPath.split("/");
            if(items == null || items.length < 2){
                Log.d(TAG, " Invalid facy itemPath!");
                return false;
            }

            String catName = items[0];
            name = items[1];

            // Anything under the data path is a CATFUN item, whatever its category name, and is
            // decoded from the file instead of through ResMgr.
            if(itemPath.startsWith(MediaHelper.dataPath)){
                type = TYPE_CATFUN;
            }
            else{
                type = TYPE_NONE;

                for (int i = 0; i < SUFFIXES.length; ++ i) {
                    if (catName.endsWith(SUFFIXES[i])) {
                        type = SUFFIX_TYPES[i];
                        break;
                    }
                }
            }

            if(type == FacyItem.TYPE_NONE){
                Log.d(TAG, " Invalid facy type! " + name);
                return false;
            }

            if(bmp != null){
                bitmap = bmp;
            }
            else {
                if(!name.toUpperCase().equals("NONE")){
                    if(itemPath.startsWith(MediaHelper.dataPath) && type == TYPE_CATFUN){
                        bitmap = BitmapHelper.decodeBitmapFromFile(itemPath, 1);
                    }
                    else{
                        bitmap = ResMgr.getBitmapPath(itemPath, 1);
                    }

                    if(bitmap == null) {
                        Log.d(TAG, " Facy item not found!");
                        return false;
                    }
                }
            }


        } catch (Exception e) {
            AppUtil.handleException(e);
            return false;
        }

        return true;
    }

    /**
     * Writes the overlay box into dstRect and returns the tilt angle, which is 0 when the eyes are
     * unknown. eyes holds x1, y1, x2, y2, and only the first point is checked for zeros. The head
     * point defaults to the face's horizontal centre, 15% down from the top, and moves to the eye
     * midpoint when the eyes are known. On an exception, such as a null bitmap, dstRect keeps its
     * old value.
     */
    public float computePlacement(RectF faceRect, float[] eyes, RectF dstRect){
        float degree = 0;
        try
        {
            float faceWidth = faceRect.width();
            float faceCY = faceRect.centerY();
            float headCX = faceRect.centerX();
            float headCY = faceRect.top + faceRect.height() * 0.15f;
            boolean eyeOK = (eyes[0] != 0 && eyes[1] != 0);

            if(eyeOK) {
                degree = MathUtil.calcDegree(eyes[0], eyes[1], eyes[2], eyes[3]);
                headCX = (eyes[0] + eyes[2]) / 2;
                headCY = (eyes[1] + eyes[3]) / 2;
            }

            float l = 0, t = 0, r = 0, b = 0;
            if(type == FacyItem.TYPE_CATFUN){
                // Adds a seventh of the face width on each side: face (100,100,240,240) gives l=80
                // and r=260, and a 200x100 bitmap then gives nH=90, b=170+17.5=187.5 and t=97.5.
                float gap = faceWidth/7;
                l = faceRect.left - gap;
                r = faceRect.right + gap;
                float nW = r - l;
                float nH = nW * bitmap.getHeight() / bitmap.getWidth();

                b = faceCY + faceWidth/8;
                t = b - nH;
            }
            else if(type == FacyItem.TYPE_HATBOW){
                // Adds a sixth of the face width on each side, with two thirds of the height above
                // the head point and one third below.
                float gap = faceWidth/6;
                l = faceRect.left - gap;
                r = faceRect.right + gap;

                float nW = r - l;
                float nH = nW * bitmap.getHeight() / bitmap.getWidth();

                t = headCY - 2.f * nH / 3.f;
                b = headCY + nH/3;
            }
            else if(type == FacyItem.TYPE_EGLASS){
                float dist = faceWidth / 2;
                if(eyeOK){
                    dist = MathUtil.spacing(eyes[0], eyes[1], eyes[2], eyes[3]);
                }
                // The scale makes the width twice the eye spacing: spacing 60 and a 300x100 bitmap
                // give a 120x40 box centred on the head point.
                float scale = dist / (bitmap.getWidth() / 2.f);

                float nW = bitmap.getWidth() * scale;
                float nH = nW * bitmap.getHeight() / bitmap.getWidth();

                l = headCX - nW/2;
                r = headCX + nW/2;
                t = headCY - nH/2;
                b = headCY + nH/2;
            }
            else if(type == FacyItem.TYPE_FMASK){
                float dist = faceWidth/2;
                if(eyeOK){
                    dist = MathUtil.spacing(eyes[0], eyes[1], eyes[2], eyes[3]);
                }
                // The width is three times the eye spacing, with a third of the height above the
                // head point and two thirds below.
                float scale = dist / (bitmap.getWidth() / 3.f);

                float nW = bitmap.getWidth() * scale;
                float nH = nW * bitmap.getHeight() / bitmap.getWidth();

                l = headCX - nW/2;
                r = headCX + nW/2;
                t = headCY - nH/3;
                b = headCY + nH*2/3;
            }

            // For TYPE_NONE all four edges stay 0, which gives an empty box.
            dstRect.set(l, t, r, b);
        }
        catch (Exception e)
        {
            AppUtil.handleException(e);
        }

        return degree;
    }

    /**
     * Recycles the bitmap, so any item sharing it through copyFrom can no longer draw it, and
     * resets type and name so isValid returns false.
     */
    public void release(){
        try {
            if(bitmap != null){
                bitmap.recycle();
            }

            bitmap = null;
            type = TYPE_NONE;
            name = "NONE";
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws straight into dstRect when the angle is 0. Otherwise it rotates the canvas about the
     * anchor and restores it afterwards, so the rotation does not carry into later drawing.
     */
    public void draw(Canvas canvas,  RectF faceRect, float[] eyes){
        try {
            float degree = computePlacement(faceRect, eyes, dstRect);
            rect.set(0,0, bitmap.getWidth(), bitmap.getHeight());

            if(degree == 0){
                canvas.drawBitmap(bitmap, rect, dstRect, paint);
            }
            else{
                PointF anchor = getAnchorPoint();
                float cx = dstRect.left + dstRect.width() * anchor.x;
                float cy = dstRect.top + dstRect.height() * anchor.y;

                canvas.save();
                canvas.rotate(degree, cx, cy);
                canvas.drawBitmap(bitmap, rect, dstRect, paint);
                canvas.restore();
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    /**
     * Pivot as fractions of the box: always centred horizontally, with a per-type height. For
     * example, HATBOW with box top 100 and height 200 pivots at y=260, and EGLASS uses the centre.
     */
    public PointF getAnchorPoint(){
        float hRatio = 0.5f;

        if(type == TYPE_CATFUN){
            hRatio = 0.9f;
        }
        else if(type == TYPE_HATBOW){
            hRatio = 0.8f;
        }
        else if(type == TYPE_FMASK){
            hRatio = 0.6f;
        }

        return new PointF(0.5f, hRatio);
    }

    public boolean isValid(){
        return (type != TYPE_NONE && bitmap != null);
    }

    /**
     * Releases this item's own bitmap, then takes the other item's bitmap by reference, so both
     * share one Bitmap; the paint and scratch rectangles stay as they are.
     */
    public void copyFrom(FacyItem facyItem){
        release();
        path = facyItem.path;
        name = facyItem.name;
        type = facyItem.type;
        bitmap = facyItem.bitmap;
    }

    /**
     * Classifies like loadFacyItem without loading anything. A name with no slash is matched
     * whole, so "party_eglass" gives TYPE_EGLASS, and no match gives TYPE_NONE.
     */
    public static int getFacyType(String fileName){
        int type = TYPE_NONE;
        try {
            if(fileName.startsWith(MediaHelper.dataPath)){
                return TYPE_CATFUN;
            }
            String[] items = fileName.split("/");
            String catName = fileName;
            if(items != null && items.length > 1){
                catName = items[0];
            }
            for (int i = 0; i < SUFFIXES.length; ++ i) {
                if (catName.endsWith(SUFFIXES[i])) {
                    type = SUFFIX_TYPES[i];
                    break;
                }
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }

        return type;
    }
}
