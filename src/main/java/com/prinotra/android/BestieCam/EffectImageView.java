/*
 * Shows one photo through a single shared matrix, viewMatrix, lets the user drag and pinch-zoom it
 * while keeping it near the view bounds, and paints timed layers over it: a two-second transition
 * started by setAnimFrame and a one-second animated frame started by setDecoFrame. Every geometry
 * change goes through setImageMatrix, which passes the previous and the new matrix to the
 * subclass's onMatrixChanged. loadPhoto has to come first, since nearly every method reads
 * photoBitmap; if the view has no width yet, the call is queued and replayed from onLayout. onDraw
 * keeps invalidating while either start time is set, and the draw methods clear those times once
 * their duration has passed. Bitmaps handed to the setters belong to this view and are recycled
 * when a different one replaces them.
 */
package com.prinotra.android.BestieCam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.prinotra.android.BestieCam.libapi.AppUtil;
import com.prinotra.android.BestieCam.libapi.MathUtil;

import java.util.Random;

// 这个类基本是完整的相框特效类，也应该可以当作图片查看类的基础类
abstract public class EffectImageView extends CImageView {
    /**
     * Transition modes for setAnimFrame; SPLIT needs no bitmap, while FLIP and CIRCLE draw
     * animBitmap and stop at once if there is none.
     */
    public static int MODE_NONE = 0, MODE_SPLIT = 1, MODE_FLIP = 2, MODE_CIRCLE = 3;
    /**
     * EFFECT_NONE has no initializer, so it is 0. setDecoFrame picks a random effect as
     * nextInt(EFFECT_RANDOM - 1) + 1, which yields 1 to 3, so the three drawn effects must keep
     * the codes just below EFFECT_RANDOM.
     */
    public static int EFFECT_NONE, EFFECT_ZOOM = 1, EFFECT_WIPE_H = 2, EFFECT_WIPE_V = 3, EFFECT_RANDOM = 4;

    // ----------------------------------------------------
    // 位图数据相关
    // ----------------------------------------------------

    // 照片位图
    protected Bitmap photoBitmap = null;

    // 在主线程执行 Runnable 代码
    protected Handler handler = new Handler();
    // Runnable for action with the View before layouting
    private Runnable pendingLayoutAction = null;

    // 矩阵相关 ----------------------------
    protected Matrix viewMatrix = new Matrix(); // 最当前的图片矩阵
    /**
     * Copy of the matrix last passed to setImageMatrix, created on the first call; it supplies the
     * earlier matrix that onMatrixChanged receives.
     */
    protected Matrix lastImageMatrix = null;    // 上一次的图片矩阵

    // 相框特效相关 --------------------
    protected int effectType = EFFECT_NONE;     // 特效
    /**
     * Millisecond time at which the current frame effect began; 0 means no effect is running and
     * the frame is drawn at full size.
     */
    private long decoStartTime = 0;             // 相框特效开始时间
    /**
     * Owned by this view: setDecoFrame recycles it when a different frame replaces it.
     */
    protected Bitmap decoFrame = null;          // 相框

    // 转场动画相关 ----------------------
    private int animMode = MODE_NONE;           // 转场动画模式
    /**
     * 0 means no transition; drawTransition sets it back to 0 after 2000 ms, or at once when the
     * photo or the needed bitmap is missing.
     */
    private long animStartTime = 0;             // 动画开始时间
    /**
     * Kept across setAnimFrame calls that pass null, and recycled when a different bitmap replaces
     * it.
     */
    private Bitmap animBitmap = null;           // 动画图片
    /**
     * Null means no overlay; when set, onDraw fills the whole view with it after the photo, the
     * transition and the frame.
     */
    protected Paint overlayPaint = null;        // 位图覆盖层的画笔

    // 绘制相关 --------------------------
    protected Paint bitmapPaint = new Paint();  // 绘制位图的画笔
    /**
     * Semi-opaque near-black fill (alpha 180 of 255) used for the split bands, the area outside
     * the circle square and the wipe margins.
     */
    protected Paint maskPaint = new Paint();    // 绘制模糊效果的画笔
    /**
     * srcRect and dstRect are shared scratch rectangles; mapPhotoRect, isPhotoInside and the draw
     * methods overwrite dstRect, so its value does not survive a call into them.
     */
    protected Rect srcRect = new Rect();
    protected RectF dstRect = new RectF();

    // 读取矩阵数值用 ---------------------
    private final float[] matrixValues = new float[9];
    /**
     * Reused on each frame by the circle transition to cut the growing square out of the mask.
     */
    private Path clipPath = new Path();

    // 当前可见图片的区域 --------------
    // return the photo bounds mapped by the view matrix
    public RectF getShowRect()
    {
        // A null photoBitmap throws here and is caught, so callers get null when no photo is
        // loaded. Example: a 1000x500 bitmap under scale 0.5 and translation (40, 100) maps to
        // (40, 100, 540, 350).
        try {
            RectF showRect = new RectF(0, 0, photoBitmap.getWidth(),
                    photoBitmap.getHeight());
            getViewMatrix().mapRect(showRect);
            return showRect;
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
        return null;
    }

    // 缩放相关 -----------------------
    // get the current image scale
    public float getScale()
    {
        try {
            // Reads MSCALE_X; with the uniform scale and translate steps this class applies, that
            // entry is the zoom factor. 1 is returned if reading throws.
            getViewMatrix().getValues(matrixValues);
            return matrixValues[Matrix.MSCALE_X];
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
        return 1.0f;
    }

    // keep the scale from going below a minimum while the photo fits the View
    private void clampMinScale(float cx, float cy)
    {
        try {
            // The minimum applies only while the mapped photo fits inside the view on both axes; a
            // photo larger than the view is not limited here.
            if (isPhotoInside())
            {
                // the minimum is half of the original size, or half of the fit scale when the bitmap is larger than the View
                float minScaleRatio = isBitmapInside() ? 0.5f : 0.5f * getFitScale();

                float currScale = getScale();
                // Example: a 4000x4000 bitmap in a 1000x1000 view has a fit scale of 0.25, so the
                // minimum is 0.125; at a current scale of 0.1 the correction is 1.25, which brings
                // the scale back to 0.125 about (cx, cy).
                if (currScale < minScaleRatio) {
                    // get the (adjust) scale ratio to set minimum scale
                    float calcScale = minScaleRatio / currScale;

                    // set the image to that scale
                    viewMatrix.postScale(calcScale, calcScale, cx, cy);
                }
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    // --------------------------
    // 刷新
    // --------------------------
    public void refresh() {
        try {
            invalidate();
            if (getParent() != null) {
                // call parent view invalidate to force
                // drawing of other active child views.
                ((View) getParent()).invalidate();
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    // --------------------------
    // 照片适应屏幕 --------------------
    // --------------------------
    public void initFitMatrix(Matrix matrix)
    {
        try {
            // Scales by the smaller of the two view-to-bitmap ratios so the whole photo fits, then
            // centers it. Example: a 1080x1920 view and a 3000x4000 bitmap give ratios 0.36 and
            // 0.48, so the scale is 0.36, the scaled size 1080x1440, dx 0 and dy 240.
            float viewWidth = getWidth();
            float viewHeight = getHeight();
            float imageWidth = photoBitmap.getWidth();
            float imageHeight = photoBitmap.getHeight();

            float wRatio = viewWidth / imageWidth;
            float hRatio = viewHeight / imageHeight;

            float scale = Math.min(wRatio, hRatio);

            float dx = (viewWidth - imageWidth * scale) / 2.0f;
            float dy = (viewHeight - imageHeight * scale) / 2.0f;

            // Resetting first makes the result independent of the matrix's old contents; the scale
            // goes in before the translation, so dx and dy are in view pixels.
            matrix.reset();
            matrix.postScale(scale, scale);
            matrix.postTranslate(dx, dy);
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    /**
     * Same ratio as initFitMatrix without touching a matrix; it returns 1 only when an exception
     * is thrown, for example when no photo is loaded.
     */
    private float getFitScale()
    {
        try {
            float viewWidth = getWidth();
            float viewHeight = getHeight();
            float imageWidth = photoBitmap.getWidth();
            float imageHeight = photoBitmap.getHeight();

            float wRatio = viewWidth / imageWidth;
            float hRatio = viewHeight / imageHeight;

            return Math.min(wRatio, hRatio);
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
        return 1.0f;
    }

    // fit scale up to 3 times
    private void initFitMatrixCapped(Matrix matrix)
    {
        try {
            float viewWidth = getWidth();
            float viewHeight = getHeight();
            float imageWidth = photoBitmap.getWidth();
            float imageHeight = photoBitmap.getHeight();
            final float maxScale = 3.0f;

            // Each ratio is capped before taking the minimum, so a small photo is enlarged at most
            // 3 times. Example: a 200x100 bitmap in a 1080x1920 view gives ratios 5.4 and 19.2,
            // both capped to 3, so it is drawn 600x300 at (240, 810).
            float wRatio = Math.min(viewWidth / imageWidth, maxScale);
            float hRatio = Math.min(viewHeight / imageHeight, maxScale);

            float scale = Math.min(wRatio, hRatio);

            float dx = (viewWidth - imageWidth * scale) / 2.0f;
            float dy = (viewHeight - imageHeight * scale) / 2.0f;

            matrix.reset();
            matrix.postScale(scale, scale);
            matrix.postTranslate(dx, dy);
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    // map the photo bounds through the view matrix into the given rect
    public void mapPhotoRect(RectF rect)
    {
        try {
            // Writes into the caller's rect instead of allocating one; with no photo the getWidth
            // call throws before set runs, so the rect keeps its old value.
            rect.set(0, 0, photoBitmap.getWidth(), photoBitmap.getHeight());
            getViewMatrix().mapRect(rect);
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    // --------------------------
    // 平移和缩放 ----------------------
    // --------------------------

    // subclasses can override this to restrict moving the photo
    protected boolean canTransform(boolean bPinch)
    {
        // Returning false blocks one-finger dragging entirely, and during a pinch blocks only the
        // pan that follows the finger; pinch scaling still runs.
        return true;
    }

    // --------------------------
    // clampTranslation
    // shift the image matrix so that it does not come too far away from the bounds
    // --------------------------
    protected void clampTranslation(boolean stickToLeft, boolean stickToTop)
    {
        try {
            // With no photo, getShowRect returns null and the next line throws into the catch, so
            // the matrix is left unchanged.
            RectF showRect = getShowRect();
            float imageWidth = showRect.width();
            float imageHeight = showRect.height();
            float viewWidth = getWidth();
            float viewHeight = getHeight();

            float dx = 0;
            float dy = 0;

            // With stickToTop, an image shorter than the view is centered vertically; a taller one
            // only has a gap closed, moving its top edge up to 0, or else its bottom edge down to
            // the view height. Example: a 600 px tall image at top 100 in a 1000 px view gets dy =
            // 200 - 100 = 100, which places it at 200..800.
            if (stickToTop) {
                if (imageHeight < viewHeight) {
                    // if the image's height is not larger than the View, move it to the center vertically
                    dy = (viewHeight - imageHeight) / 2 - showRect.top;

                } else {
                    // else, just ensure that the image will not leave blank area from above
                    if (showRect.top > 0) {
                        dy = -showRect.top;
                    }
                    else
                    {
                        if (showRect.bottom < viewHeight) {
                            dy = viewHeight - showRect.bottom;
                        }
                    }
                }
            }

            // The same rule for the horizontal axis, using left, right and the view width.
            if (stickToLeft) {
                if (imageWidth < viewWidth) {
                    dx = (viewWidth - imageWidth) / 2 - showRect.left;
                } else {
                    // else, just ensure that the image will not leave blank area from left
                    if (showRect.left > 0) {
                        dx = -showRect.left;
                    }
                    else
                    {
                        if (showRect.right < viewWidth) {
                            dx = viewWidth - showRect.right;
                        }
                    }
                }

            }

            // else, just ensure that the image will not leave blank area from left
            if (!stickToLeft) {
                // Without sticking, an axis only has its gap closed even when the image is
                // narrower than the view, so an image at left 100 is moved to left 0 rather than
                // centered.
                if (showRect.left > 0) {
                    dx = -showRect.left;
                }
                else
                {
                    if (showRect.right < viewWidth) {
                        dx = viewWidth - showRect.right;
                    }
                }

            }

            // dx and dy are each set by exactly one of the stick or non-stick branches, so the two
            // passes never add together.
            if (!stickToTop) {
                if (showRect.top > 0) {
                    dy = -showRect.top;
                }
                else {
                    if (showRect.bottom < viewHeight) {
                        dy = viewHeight - showRect.bottom;
                    }
                }
            }

            // move the image
            viewMatrix.postTranslate(dx, dy);
            // Going through setImageMatrix reports the correction to onMatrixChanged like any
            // other move.
            setImageMatrix(viewMatrix);
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    // shift the image matrix so that it does not come too far away from the bounds
    protected void clampToBounds()
    {
        try {
            // Centers only the axes on which the mapped photo fits inside the view, and on axes
            // wider than the view only closes gaps at the edges.
            RectF showRect = getShowRect();

            // get the View dimension
            float viewWidth = getWidth();
            float viewHeight = getHeight();

            // see whether the width or the height or both is larger than a View's width and height
            boolean isWideWidth = showRect.width() > viewWidth;
            boolean isWideHeight = showRect.height() > viewHeight;
            // translate to keep the img inside bounds
            if (isWideWidth && isWideHeight)
            {
                clampTranslation(false, false);
            } else if (isWideWidth) {
                clampTranslation(false, true);
            } else if (isWideHeight) {
                clampTranslation(true, false);
            }
            else
            {
                // if the image's width and height are both not larger than the View's width and the height,
                // then move it to the center
                clampTranslation(true, true);
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    // --------------------------
    // 转场动画
    // --------------------------
    protected void drawTransition(Canvas canvas)
    {
        try {
            // Each early return clears animStartTime, which also lets isAnimating end the redraw
            // loop.
            if (photoBitmap == null) {
                animStartTime = 0;
                return;
            }
            if (animBitmap == null && (animMode == MODE_FLIP || animMode == MODE_CIRCLE)) {
                animStartTime = 0;
                return;
            }

            long currTime = System.currentTimeMillis();
            long spentTime = currTime - animStartTime;
            final int totalDuration = 2000;
            // An animStartTime of 0 means no transition is running; progress is spentTime / 2000,
            // for example 0.5 at 1000 ms.
            if (spentTime > totalDuration || animStartTime == 0) {
                animStartTime = 0;
                return;
            }

            // Every mode except NONE spans the full view width, but only SPLIT and CIRCLE span the
            // full height; FLIP keeps the photo's mapped vertical span, limited to the view.
            boolean fullWidth = animMode != MODE_NONE;
            boolean fullHeight = animMode == MODE_SPLIT || animMode == MODE_CIRCLE;

            float viewWidth = getWidth();
            float viewHeight = getHeight();

            mapPhotoRect(dstRect);

            final float drawWidth = !fullWidth ? Math.min(dstRect.width(), viewWidth) : viewWidth;
            final float drawHeight = !fullHeight ? Math.min(dstRect.height(), viewHeight) : viewHeight;

            float drawX = fullWidth ? 0 : Math.max(dstRect.left, 0);
            float drawY = fullHeight ? 0 : Math.max(dstRect.top, 0);
            // showWidth and showHeight grow linearly from 0 to the drawn size over the two
            // seconds.
            float showWidth = (spentTime * drawWidth)
                    / totalDuration;
            float showHeight = (spentTime * drawHeight)
                    / totalDuration;
            float centerX = drawX + drawWidth / 2;
            float centerY = drawY + drawHeight / 2;

            // SPLIT masks a top band and a bottom band that shrink toward the edges as the opening
            // around centerY grows. Example: at 1000 ms in a 1600 px tall view, showHeight is 800,
            // so the bands 0..400 and 1200..1600 are masked.
            if (animMode == MODE_SPLIT) {
                dstRect.set(0, 0, drawWidth, centerY - showHeight / 2);
                canvas.drawRect(dstRect, maskPaint);

                //draw rectangle at bottom
                dstRect.set(0, centerY + showHeight / 2, drawWidth, drawHeight);
                canvas.drawRect(dstRect, maskPaint);
            } else {
                if (animMode == MODE_FLIP) {
                    // FLIP draws animBitmap as a left panel from -showWidth/2 to centerX -
                    // showWidth/2, then mirrors the canvas so x becomes canvas width minus x and
                    // draws the same panel on the right, so the panels slide apart and open a
                    // showWidth-wide gap. Example: with a 1000 px canvas and view at 1000 ms,
                    // showWidth is 500 and the panels cover -250..250 and 750..1250.
                    srcRect.set(0, 0, animBitmap.getWidth(), animBitmap.getHeight());
                    dstRect.set(-showWidth / 2, drawY, centerX - showWidth / 2, drawY + drawHeight);
                    canvas.drawBitmap(animBitmap, srcRect, dstRect, bitmapPaint);

                    canvas.save();
                    canvas.scale(-1, 1);
                    canvas.translate(-canvas.getWidth(), 0);
                    canvas.drawBitmap(animBitmap, srcRect, dstRect, bitmapPaint);
                } else if (animMode == MODE_CIRCLE) {
                    srcRect.set(0, 0, animBitmap.getWidth(), animBitmap.getHeight());
                    // CIRCLE draws animBitmap in a square centered on the view whose side is the
                    // larger of showWidth and showHeight, then masks everything outside that
                    // square. Example: a 1000x2000 view at 1000 ms gives showHeight 1000, a
                    // half-side of 500 and the square (0, 500, 1000, 1500).
                    float size = Math.max(showWidth, showHeight) / 2;
                    dstRect.set(Math.round(centerX - size), Math.round(centerY
                            - size), Math.round(centerX + size), Math.round(centerY
                            + size));
                    canvas.drawBitmap(animBitmap, srcRect, dstRect, bitmapPaint);
                    canvas.save();
                    clipPath.reset();
                    clipPath.addRect(dstRect, Path.Direction.CW);
                    // DIFFERENCE limits drawing to the area outside the square, so the mask does
                    // not cover the bitmap just drawn.
                    canvas.clipPath(clipPath, Region.Op.DIFFERENCE);
                    canvas.drawRect(0, 0, viewWidth, viewHeight, maskPaint);
                } else {
                    return;
                }
                // only the flip and circle modes saved the canvas
                canvas.restore();
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    // --------------------------
    // 相框特效
    // --------------------------
    protected void drawDecoFrame(Canvas canvas)
    {
        try {
            if (decoFrame == null) {
                return;
            }

            // The frame is stretched over the photo's mapped bounds, so it follows every pan and
            // zoom.
            mapPhotoRect(dstRect);
            srcRect.set(0, 0, decoFrame.getWidth(), decoFrame.getHeight());

            long currTime = System.currentTimeMillis();
            long spentTime = currTime - decoStartTime;
            final int duration = 1000;

            // After one second, or when no effect was started, the frame is drawn on the photo
            // bounds and decoStartTime is cleared so isAnimating can turn false.
            if (spentTime > duration || decoStartTime == 0) {
                decoStartTime = 0;
                canvas.drawBitmap(decoFrame, srcRect, dstRect, bitmapPaint);
            } else if (effectType == EFFECT_ZOOM) {
                // the total duration is 1 second
                float rate = 2 - spentTime * (1f / duration) * 2;
                // rate falls from 2 to 0 over the second and each side grows by half of rate times
                // the size, so the frame starts at three times the photo bounds and shrinks onto
                // them. Example: at 500 ms rate is 1, so the frame is drawn at twice the photo's
                // width and height, still centered.
                float newWidth = rate * dstRect.width();
                float newHeight = rate * dstRect.height();
                dstRect.left -= newWidth / 2;
                dstRect.right += newWidth / 2;
                dstRect.top -= newHeight / 2;
                dstRect.bottom += newHeight / 2;
                canvas.drawBitmap(decoFrame, srcRect, dstRect, bitmapPaint);
            } else if (effectType == EFFECT_WIPE_H) {
                // a horizontal wipe effect
                float showWidth = spentTime * (1f / duration)
                        * dstRect.width();

                // The visible strip widens from the center; at 500 ms it is half the photo width.
                // The side strips outside it are masked, then the whole frame is squeezed into the
                // strip.
                float left = dstRect.centerX() - showWidth / 2, right = dstRect
                        .centerX() + showWidth / 2;

                canvas.drawRect(dstRect.left, dstRect.top, left, dstRect.bottom,
                        maskPaint);
                canvas.drawRect(right, dstRect.top, dstRect.right,
                        dstRect.bottom, maskPaint);

                dstRect.left = left;
                dstRect.right = right;
                canvas.drawBitmap(decoFrame, srcRect, dstRect, bitmapPaint);

            } else if (effectType == EFFECT_WIPE_V) {
                // a vertical wipe effect
                float showHeight = spentTime * (1f / duration)
                        * dstRect.height();

                // Vertical counterpart: at 250 ms a quarter of the height around the center shows
                // the squeezed frame, and the bands above and below are masked.
                float top = dstRect.centerY() - showHeight / 2, bottom = dstRect
                        .centerY() + showHeight / 2;

                canvas.drawRect(dstRect.left, dstRect.top, dstRect.right, top,
                        maskPaint);
                canvas.drawRect(dstRect.left, bottom, dstRect.right,
                        dstRect.bottom, maskPaint);

                dstRect.top = top;
                dstRect.bottom = bottom;
                canvas.drawBitmap(decoFrame, srcRect, dstRect, bitmapPaint);
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    // --------------------------
    // 重新缩放图像匹配屏幕
    // --------------------------
    protected void refitMatrix()
    {
        try {
            // Discards any pan or zoom and refits the whole photo, unlike the default in
            // loadPhoto, which caps enlargement at 3 times.
            initFitMatrix(viewMatrix);
            setImageMatrix(viewMatrix);
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    /*
     * 模式:  NONE / DRAG / PINCH
     */
    protected int touchMode = 0;

    /**
     * Matrix at the start of the current drag or pinch; each move starts again from it, so offsets
     * do not pile up between events.
     */
    protected Matrix savedMatrix = new Matrix();
    /**
     * Point where the first finger went down; both drag and pinch measure their pan from it.
     */
    protected PointF downPoint = new PointF();
    /**
     * Midpoint between the two fingers at pinch start, used as the fixed point of the pinch scale.
     */
    protected PointF midPoint = new PointF();

    // 两指触碰距离
    protected float startSpacing = 1f;

    // 两指角度
    protected float startAngle = 0f;

    /**
     * Sets the photo, which recycles the previous one, then either restores a saved 9-value matrix
     * or fits the photo with the 3x cap, and finally calls onPhotoLoaded.
     */
    public void loadPhoto(final Bitmap sourcePhoto, final float[] matrixValues)
    {
        try {
            // View 可能还未初始化完成
            if (getWidth() <= 0) {
                // Only one deferred load is kept: a second early call replaces the first, so only
                // the latest photo is loaded after layout.
                pendingLayoutAction = () -> loadPhotoDeferred(sourcePhoto, matrixValues);
                return;
            }

            setPhotoBitmap(sourcePhoto);
            if (matrixValues != null) {
                viewMatrix.setValues(matrixValues);
            } else {
                initFitMatrixCapped(viewMatrix);
            }

            setImageMatrix(viewMatrix);
            onPhotoLoaded();
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    /**
     * Re-enters loadPhoto from the layout callback, which checks the width again and queues itself
     * once more if it is still not positive.
     */
    private void loadPhotoDeferred(Bitmap sourcePhoto, float[] matrixValues) {
        loadPhoto(sourcePhoto, matrixValues);
    }

    /**
     * Called after the photo and its matrix are in place.
     */
    abstract protected void onPhotoLoaded();
    /**
     * Receives the previous and the new matrix on every setImageMatrix call; on the first call
     * both hold the same values.
     */
    abstract protected void onMatrixChanged(Matrix lastMatrix, Matrix newMatrix);

    /*
     * 动画 --------------------
     */

    // still animating? true while a start time is set
    protected boolean isAnimating()
    {
        // The draw methods clear both start times once their durations pass, which ends the
        // invalidate loop in onDraw.
        return decoStartTime > 0 || animStartTime > 0;
    }

    // determine if the photo rectangle is inside the View bounds
    public boolean isPhotoInside()
    {
        try {
            // Uses the mapped size, so the result changes with zoom; it also overwrites dstRect.
            mapPhotoRect(dstRect);
            float viewWidth = getWidth();
            float viewHeight = getHeight();
            return dstRect.width() <= viewWidth && dstRect.height() <= viewHeight;
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
        return false;
    }

    /**
     * Compares the raw bitmap size with the view, ignoring the matrix; returns false when no photo
     * is loaded.
     */
    public boolean isBitmapInside() {
        try {
            float viewWidth = getWidth();
            float viewHeight = getHeight();
            return photoBitmap.getWidth() <= viewWidth && photoBitmap.getHeight() <= viewHeight;
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
        return false;
    }

    // --------------------------
    // 基础图片视图更改 ---------------
    // --------------------------

    public void setMatrixValues(float[] matrixValues)
    {
        // matrixValues must hold at least 9 entries in Matrix order; the new matrix is reported
        // through setImageMatrix.
        try {
            viewMatrix.reset();
            viewMatrix.setValues(matrixValues);
            setImageMatrix(viewMatrix);
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    public void setPhotoBitmap(Bitmap bitmap)
    {
        try {
            // The ImageView gets the new bitmap before the old one is recycled. Passing the same
            // bitmap again keeps it; otherwise callers must not use the previous photo after this
            // call.
            setImageBitmap(bitmap);
            Bitmap oldBitmap = photoBitmap;
            photoBitmap = bitmap;
            if (oldBitmap != null && !oldBitmap.isRecycled() && oldBitmap != photoBitmap)
                oldBitmap.recycle();
            invalidate();
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    /**
     * Returns the live matrix, not a copy, so a caller that edits it changes the state every
     * method here reads.
     */
    public Matrix getViewMatrix()
    {
        return viewMatrix;
    }

    public Bitmap getPhotoBitmap()
    {
        return photoBitmap;
    }

    /**
     * Returns 0 when no photo is loaded instead of throwing.
     */
    public int getPhotoWidth()
    {
        return photoBitmap == null ? 0 : photoBitmap.getWidth();
    }

    public int getPhotoHeight()
    {
        return photoBitmap == null ? 0 : photoBitmap.getHeight();
    }

    // --------------------------
    // 相框特效设置
    // --------------------------
    public void setDecoFrame(Bitmap decoFrame, int effectType)
    {
        try {
            // A different previous frame is recycled here, so callers must not draw it again.
            if (this.decoFrame != null && this.decoFrame != decoFrame)
                this.decoFrame.recycle();
            this.decoFrame = decoFrame;

            // The timer starts only for a non-null frame with an effect; otherwise the stored
            // effectType and decoStartTime are left as they were.
            if (decoFrame != null && effectType != EFFECT_NONE) {
                decoStartTime = System.currentTimeMillis();

                // randomly select a effect type
                if (effectType == EFFECT_RANDOM) {
                    // Obtain a number between [1 - 3] inclusive to represent three effect types
                    effectType = new Random(System.currentTimeMillis())
                            .nextInt(EFFECT_RANDOM - 1) + 1;
                }

                // A random pick is resolved before it is stored, so the stored value is never
                // EFFECT_RANDOM.
                this.effectType = effectType;
            }

            invalidate();
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    public void setOverlayColor(int color, int alpha) {
        // A color of -1 or an alpha of 0 removes the overlay. setAlpha runs after setColor, so the
        // given alpha replaces the color's own alpha byte.
        if (color == -1 || alpha == 0) {
            overlayPaint = null;
        } else {
            try {
                overlayPaint = new Paint();
                overlayPaint.setStyle(Paint.Style.FILL);
                overlayPaint.setColor(color);
                overlayPaint.setAlpha(alpha);
            } catch (Exception e) {
                AppUtil.handleException(e);
            }
        }
    }

    public void setAnimFrame(Bitmap animBitmap, int animMode) {
        try {
            // A null bitmap keeps the current animBitmap, so a later FLIP or CIRCLE can reuse it.
            if (animBitmap != null) {
                if (this.animBitmap != null && this.animBitmap != animBitmap)
                    this.animBitmap.recycle();
                this.animBitmap = animBitmap;
            }

            // MODE_NONE starts nothing and leaves the running mode alone; any other mode restarts
            // the 2-second clock and falls back to SPLIT if no bitmap has ever been set.
            if (animMode != MODE_NONE) {
                animStartTime = System.currentTimeMillis();
                this.animMode = this.animBitmap == null ? MODE_SPLIT : animMode;
            }
            refresh();
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    public Bitmap getDecoFrame()
    {
        return decoFrame;
    }

    public int getAnimFuzzyColor() {
        return maskPaint.getColor();
    }

    // --------------------------
    // 基础图片缩放设置 --------------
    // --------------------------
    protected void zoomIn()
    {
        // call zoomInBy() with scale times = 1.25f
        zoomInBy(1.25f);
    }

    protected void zoomOut()
    {
        // call zoomOutBy() with scale times = 1.25f
        zoomOutBy(1.25f);
    }

    /**
     * Scales about the view center, so the point at the center stays put; zoomInBy(1.25) on a
     * scale of 0.4 gives 0.5.
     */
    protected void zoomInBy(final float scaleBy) {
        try {
            float centerX = getWidth() / 2f;
            float centerY = getHeight() / 2f;
            viewMatrix.postScale(scaleBy, scaleBy, centerX, centerY);
            setImageMatrix(viewMatrix);
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    protected void zoomOutBy(final float scaleBy) {
        try {
            float centerX = getWidth() / 2f;
            float centerY = getHeight() / 2f;
            // Dividing by scaleBy makes zoomOutBy(1.25) undo zoomInBy(1.25). The minimum-scale
            // clamp runs before the matrix is applied, so onMatrixChanged sees the clamped matrix.
            float inverseRatio = 1f / scaleBy;
            viewMatrix.postScale(inverseRatio, inverseRatio, centerX, centerY);
            clampMinScale(centerX, centerY);
            setImageMatrix(viewMatrix);
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    // --------------------------
    // 构造函数
    // --------------------------
    public EffectImageView(Context context)
    {
        super(context);

        // The MATRIX scale type makes ImageView draw through the image matrix, which all the pan,
        // zoom and fit code here depends on.
        setScaleType(ImageView.ScaleType.MATRIX);

        // 初始化绘制组件
        bitmapPaint.setAntiAlias(true);
        // Filtering smooths the frame and transition bitmaps, which are drawn scaled into dstRect.
        bitmapPaint.setDither(true);
        bitmapPaint.setFilterBitmap(true);

        maskPaint.setStyle(Paint.Style.FILL);
        maskPaint.setAntiAlias(true);
        maskPaint.setARGB(180, 5, 5, 5);
    }

    /**
     * Hook for changing what is drawn above the transition; drawDecoFrame is what clears
     * decoStartTime, so without it isAnimating stays true once a frame effect has started.
     */
    protected void drawFrame(Canvas canvas) {
        drawDecoFrame(canvas);
    }

    // --------------------------
    // 绘图
    // --------------------------
    protected void onDraw(Canvas canvas) {
        // ImageView draws the photo through the image matrix; the layers after it are painted on
        // top in order: transition, frame, then overlay.
        super.onDraw(canvas);
        try {
            // 绘制 mask 和特效 -------------
            drawTransition(canvas);
            drawFrame(canvas);

            // Asking for another frame while a start time is set drives the animation; the draw
            // calls above end it.
            if (isAnimating())
                invalidate();

            //draw overlay color
            if (overlayPaint != null) {
                canvas.drawRect(new RectF(0, 0, getWidth(), getHeight()), overlayPaint);
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    protected void onLayout (boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        // The action is cleared before it runs, so a run that defers again can store a new action
        // without it being wiped.
        if (pendingLayoutAction != null) {
            Runnable runnable = pendingLayoutAction;
            pendingLayoutAction = null;
            runnable.run();
        }
    }

    @Override
    public void setImageMatrix(Matrix matrix)
    {
        // lastImageMatrix is copied from the first matrix, so the first onMatrixChanged sees no
        // change; it is updated only after the subclass has seen the old value.
        super.setImageMatrix(matrix);
        if (lastImageMatrix == null) {
            lastImageMatrix = new Matrix(matrix);
        }
        onMatrixChanged(lastImageMatrix, matrix);
        lastImageMatrix.set(matrix);
    }

    // --------------------------
    // 尝试切换工作模式
    // --------------------------
    public void handleTouch(MotionEvent event)
    {
        try {
            // ACTION_MASK strips the pointer index from multi-touch actions, so POINTER_DOWN and
            // POINTER_UP match their cases.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    // 获取图片当前的矩阵值
                    savedMatrix.set(viewMatrix);
                    downPoint.set(event.getX(), event.getY());
                    touchMode = 1; // DRAG
                    break;

                // Lifting any finger ends the gesture and clamps the photo; a finger still down
                // does not drag, because MOVE does nothing in mode 0.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    // ensure the image not move too far away from the borders
                    clampToBounds();
                    touchMode = 0; // NONE
                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                    startAngle = MathUtil.calcDegree(event);
                    startSpacing = MathUtil.spacing(event);
                    // No pinch starts below 10 px of finger spacing, which keeps startSpacing,
                    // later used as a divisor, away from tiny values.
                    if (startSpacing > 10f)
                    {
                        // 获取图片当前的矩阵值
                        savedMatrix.set(viewMatrix);

                        // 两指中心点
                        MathUtil.midPoint(midPoint, event);

                        touchMode = 2; // PINCH
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    // Drag applies the total offset since ACTION_DOWN to savedMatrix; for example,
                    // a finger moved from (100, 100) to (160, 80) shifts the photo by (60, -20)
                    // from where it started.
                    if (touchMode == 1) {
                        // ------------------------
                        // 拖动图片
                        // ------------------------
                        if (!canTransform(false))
                            break;

                        // 恢复上次的矩阵值
                        viewMatrix.set(savedMatrix);

                        // 偏移坐标
                        float dx = event.getX() - downPoint.x;
                        float dy = event.getY() - downPoint.y;

                        // 应用新的矩阵值
                        viewMatrix.postTranslate(dx, dy);
                        setImageMatrix(viewMatrix);

                    } else if (touchMode == 2) {
                        // 两指距离
                        float currSpacing = MathUtil.spacing(event);

                        // scaleBy is the current spacing divided by the starting spacing: fingers
                        // 200 px apart that spread to 300 px zoom by 1.5 about midPoint.
                        if (currSpacing > 10f) {
                            // 恢复上次的矩阵值
                            viewMatrix.set(savedMatrix);

                            // 缩放倍率
                            float scaleBy = currSpacing / startSpacing;

                            if (canTransform(true)) {
                                // 事先根据手指移动设置偏移
                                float dx = event.getX(0) - downPoint.x;
                                float dy = event.getY(0) - downPoint.y;
                                viewMatrix.postTranslate(dx, dy);
                            }

                            viewMatrix.postScale(scaleBy, scaleBy, midPoint.x, midPoint.y);
                            // keep the scale above the minimum
                            clampMinScale(midPoint.x, midPoint.y);
                            setImageMatrix(viewMatrix);
                        }
                    }

                    break;
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
        // call refresh() to force the View to redraw
        refresh();
    }

}// End of EffectImageView class
