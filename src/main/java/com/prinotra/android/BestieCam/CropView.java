/*
 * Lets the user pan and zoom a photo and mark a crop rectangle on it, which getCropRect returns in
 * photo pixels. The frame lives in photo coordinates: touches are mapped into the photo through
 * the inverse of viewMatrix, and onDraw maps the frame back through viewMatrix, so panning or
 * zooming the photo needs no update to the frame. Calling setAspectMode before a bitmap exists
 * only records the mode, and onPhotoLoaded builds the frame once a photo arrives. On ACTION_DOWN
 * the view chooses between panning the photo, moving the frame and resizing it, and it keeps that
 * choice for the rest of the gesture.
 */
package com.prinotra.android.BestieCam;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.prinotra.android.BestieCam.libapi.AppUtil;

/**
 * CropMaker's view: the photo (pan and pinch from EffectImageView) under a crop frame kept in photo
 * pixels. Aspect modes: 2 free, 3 square, 4 3:4, 5 9:16. Dragging inside the frame moves it, dragging
 * a corner resizes it about the opposite corner; touches outside the frame pan and zoom the photo.
 */
public class CropView extends EffectImageView {
    /**
     * Read as RATIOS[mode - 2], and each ratio is width divided by height.
     */
    private static final float[] RATIOS = {0f, 1f, 3f / 4f, 9f / 16f}; // width/height, 0 = free
    private int aspectMode = 0; // 0: no crop frame
    private final RectF frame = new RectF();
    private final Paint linePaint = new Paint();
    private int drag = 0; // 0 photo, 1 move frame, 2 resize frame
    /**
     * lastX and lastY hold the previous touch in photo pixels, used when the frame is moved.
     * anchorX and anchorY hold the corner opposite the one grabbed, which stays fixed during a
     * resize.
     */
    private float lastX, lastY, anchorX, anchorY;

    public CropView(Context context) {
        super(context);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(Color.WHITE);
        linePaint.setStrokeWidth(AppUtil.dp2Px(2));
    }

    public void initCropOverlay(int mode) {
        setAspectMode(mode);
    }

    /** Resets the frame to the largest centred rect of the mode's aspect. */
    public void setAspectMode(int mode) {
        aspectMode = mode;
        if (photoBitmap != null) {
            // Fits the largest rect of ratio r inside the photo and then centres it. For a
            // 4000x3000 photo in mode 4 (r = 0.75), w = min(4000, 2250) = 2250 and h = 3000, so
            // the frame is offset by 875 horizontally. With a free ratio the frame covers the
            // whole photo.
            float w = photoBitmap.getWidth(), h = photoBitmap.getHeight(), r = RATIOS[mode - 2];
            if (r > 0) { w = Math.min(w, h * r); h = w / r; }
            frame.set(0, 0, w, h);
            frame.offset((photoBitmap.getWidth() - w) / 2, (photoBitmap.getHeight() - h) / 2);
        }
        refresh();
    }

    /** The frame in the photo's pixels, or the whole photo when no frame is shown. */
    public Rect getCropRect() {
        if (aspectMode == 0) return new Rect(0, 0, getPhotoWidth(), getPhotoHeight());
        Rect rc = new Rect();
        // Rounding and then intersecting keeps the rect inside the photo even when rounding pushes
        // an edge past it. For example, a right edge of 4000.6 rounds to 4001 and is clipped to
        // 4000.
        frame.round(rc);
        rc.intersect(0, 0, getPhotoWidth(), getPhotoHeight());
        return rc;
    }

    @Override
    protected void onPhotoLoaded() {
        // The frame is kept in photo pixels, so a new bitmap of a different size needs it rebuilt.
        if (aspectMode != 0) setAspectMode(aspectMode);
    }

    @Override
    protected void onMatrixChanged(Matrix lastMatrix, Matrix newMatrix) {
    }

    private float[] toPhoto(MotionEvent e) {
        Matrix inv = new Matrix();
        // If viewMatrix cannot be inverted, inv stays the identity and the raw view coordinates
        // are returned.
        viewMatrix.invert(inv);
        float[] p = {e.getX(), e.getY()};
        inv.mapPoints(p);
        return p;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (aspectMode == 0 || photoBitmap == null) { handleTouch(e); return true; }
        float[] p = toPhoto(e);
        float W = photoBitmap.getWidth(), H = photoBitmap.getHeight();
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // The corner tolerance is 24dp divided by getScale(), and it is compared against
            // distances in photo pixels.
            float hit = AppUtil.dp2Px(24) / getScale();
            // A touch inside the frame moves it, unless the touch is within the tolerance of a
            // corner, which switches to resizing. The corner zone reaches outside the frame. i
            // runs over the corners (left,top), (right,top), (left,bottom) and (right,bottom), and
            // the anchor is the corner diagonally opposite. When several corners are in range, the
            // last one in that order wins.
            drag = frame.contains(p[0], p[1]) ? 1 : 0;
            float[] xs = {frame.left, frame.right}, ys = {frame.top, frame.bottom};
            for (int i = 0; i < 4; i++)
                if (Math.abs(p[0] - xs[i % 2]) < hit && Math.abs(p[1] - ys[i / 2]) < hit) {
                    drag = 2; anchorX = xs[1 - i % 2]; anchorY = ys[1 - i / 2];
                }
            lastX = p[0]; lastY = p[1];
        }
        // This also catches the MOVE and UP events of a gesture that began outside the frame,
        // because drag keeps its ACTION_DOWN value until UP.
        if (drag == 0) { handleTouch(e); return true; }
        if (action == MotionEvent.ACTION_MOVE && drag == 1) {
            // Clamps the step so the frame stays inside 0..W and 0..H. With left at 10 and a step
            // of -30, dx becomes -10.
            float dx = Math.max(-frame.left, Math.min(W - frame.right, p[0] - lastX));
            float dy = Math.max(-frame.top, Math.min(H - frame.bottom, p[1] - lastY));
            frame.offset(dx, dy);
            lastX = p[0]; lastY = p[1];
        } else if (action == MotionEvent.ACTION_MOVE) {
            // No side may be shorter than a tenth of the photo's shorter side. maxW and maxH are
            // the room from the anchor to the photo edge on the finger's side.
            float r = RATIOS[aspectMode - 2], min = Math.min(W, H) / 10;
            float maxW = p[0] >= anchorX ? W - anchorX : anchorX, maxH = p[1] >= anchorY ? H - anchorY : anchorY;
            // Each side is clamped to between min and its max, and min wins when the room is
            // smaller.
            float w = Math.max(min, Math.min(maxW, Math.abs(p[0] - anchorX)));
            float h = Math.max(min, Math.min(maxH, Math.abs(p[1] - anchorY)));
            // With a fixed ratio, the width is the larger of the dragged width and the width
            // implied by the dragged height, capped so both sides fit. Take a square frame, anchor
            // (100,100), finger (400,250) and a 1000x1000 photo: w is 300 and h is 150, so w =
            // min(900, max(300,150)) = 300 and then h = 300.
            if (r > 0) { w = Math.min(Math.min(maxW, maxH * r), Math.max(w, h * r)); h = w / r; }
            // The frame extends from the anchor towards the finger, so dragging past the anchor
            // flips it to the other side.
            float x = p[0] >= anchorX ? anchorX : anchorX - w, y = p[1] >= anchorY ? anchorY : anchorY - h;
            frame.set(x, y, x + w, y + h);
        } else if (action == MotionEvent.ACTION_UP) {
            drag = 0;
        }
        refresh();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (aspectMode == 0 || photoBitmap == null) return;
        RectF v = new RectF(frame);
        viewMatrix.mapRect(v);
        float w = getWidth(), h = getHeight();
        // Four strips shade everything outside the frame without overlapping: full-width strips
        // above and below it, then left and right strips between its top and bottom.
        canvas.drawRect(0, 0, w, v.top, maskPaint);
        canvas.drawRect(0, v.bottom, w, h, maskPaint);
        canvas.drawRect(0, v.top, v.left, v.bottom, maskPaint);
        canvas.drawRect(v.right, v.top, w, v.bottom, maskPaint);
        canvas.drawRect(v, linePaint);
        float c = AppUtil.dp2Px(6);
        for (float x : new float[]{v.left, v.right})
            for (float y : new float[]{v.top, v.bottom})
                canvas.drawCircle(x, y, c, linePaint);
    }
}
