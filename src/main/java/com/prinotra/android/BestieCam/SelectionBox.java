/*
 * Implements an editable box that can be moved, resized by its edges and rotated from its
 * bottom-right corner, and draws it on a canvas as one of several outlines with handles. A gesture
 * runs startDrag, then updateDrag for each finger move, then finishDrag. startDrag hit-tests the
 * touch against the unrotated bounds and stores a state in dragState. updateDrag turns the finger
 * offset into pending deltaX, deltaY or deltaAngle, and finishDrag folds them into bounds and
 * rotation. getDisplayRect joins bounds with the pending deltas, and draw and getShapePath build
 * on it, so the preview follows the finger while bounds stays fixed until release; optional limits
 * clamp moves and resizes.
 */
package com.prinotra.android.BestieCam;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;

import com.prinotra.android.BestieCam.libapi.AppUtil;
import com.prinotra.android.BestieCam.libapi.MathUtil;

public class SelectionBox {

    // Shape kinds used by getShapePath() and the drawing code
    private static final class ShapeType {
        /**
         * DEFAULT, PATH and TEXT all give a plain rectangle path; they differ only in outline
         * paint and which handles are drawn.
         */
        static final int DEFAULT = 0;
        static final int ROUNDRECT = 1;
        static final int CIRCLE = 2;
        static final int ELLIPSE = 3;
        static final int SQUIRCLE = 4;
        static final int TEXT = 5;
        static final int PATH = 6;
    }

    /**
     * Edge flags are separate bits, so startDrag can OR several into dragState; a corner sets one
     * X and one Y bit, e.g. RIGHT_X | BOTTOM_Y is 0x50.
     */
    private static final int TOP_Y = 0x20;
    private static final int BOTTOM_Y = 0x40;
    private static final int LEFT_X = 0x08;
    private static final int RIGHT_X = 0x10;

    /**
     * States stored in dragState next to the edge bits, with -1 meaning inactive. NONE is also the
     * base bit of every resize state startDrag builds, so a right-edge drag is 0x11, which
     * isActive counts as active because it is not exactly NONE.
     */
    private static final int MOVE = 0x02;
    private static final int NONE = 0x01;
    private static final int ROTATE = 0x04;
    /**
     * Reach around each edge for hit-testing in startDrag, taken from AppUtil.dp2Px(7).
     */
    private static final float TOUCH_TOLERANCE = AppUtil.dp2Px(7.0F);

    /**
     * Values for maskMode: COVER shades the inside of the shape, INVERSE shades everything within
     * limits except the shape.
     */
    private static final int OUTSIDE_NONE = 0;
    private static final int OUTSIDE_COVER = 1;
    private static final int OUTSIDE_INVERSE = 2;

    /**
     * updateDrag accepts a resize delta only if it leaves the width or height above these values.
     */
    private static final int MIN_WIDTH = AppUtil.dp2Px(10.0F);
    private static final int MIN_HEIGHT = AppUtil.dp2Px(10.0F);

    private Paint textPaint;

    private Paint bitmapPaint;
    private Paint fillPaint;
    private Paint dashPaint;
    private Paint strokePaint;
    private Paint overlayPaint;

    /**
     * handleRadius sizes the close and rotate circles; cornerHalfSize is half the side of a square
     * handle.
     */
    private float handleRadius;
    private float cornerHalfSize;

    /**
     * Takes ShapeType values; any other value makes getShapePath return an empty path.
     */
    private int shapeType = 0;

    /**
     * bitmap draws the top and bottom handles and altBitmap the left and right ones; initPaints
     * sets both to null.
     */
    private Bitmap bitmap;
    private Bitmap altBitmap;
    private Bitmap spareBitmap;

    /**
     * Current gesture: -1 inactive (nothing drawn, drags ignored), NONE idle, MOVE, ROTATE, or
     * NONE ORed with edge bits while resizing.
     */
    private int dragState = -1;
    private RectF bounds = new RectF();
    /**
     * limits is only consulted once setLimits has set hasLimits, and nothing here clears that
     * flag.
     */
    private RectF limits = new RectF();
    private boolean hasLimits = false;

    private boolean showHandles = true;
    private String label = null;
    /**
     * Committed angle in degrees, applied about the box center when drawing; bounds itself always
     * stays unrotated.
     */
    public float rotation = 0;
    private Paint customPaint = null;
    private int maskMode = OUTSIDE_NONE;
    private boolean showGrid = false;
    private boolean showCloseHandle = true;
    private boolean movable = true;
    private boolean resizable = true;
    private boolean showRotateHandle = true;
    private boolean keepAspect = false; // Keep aspect ratio while resizing

    /**
     * updateDrag measures offsets from startPoint, not from the previous move, so each delta is
     * the total for the whole gesture.
     */
    private PointF startPoint = new PointF();
    private PointF currentPoint = new PointF();
    /**
     * Pending gesture values, shown through getDisplayRect and drawShape but written into bounds
     * and rotation only by finishDrag.
     */
    private float deltaX = 0;
    private float deltaY = 0;
    private float deltaAngle = 0;

    /**
     * Scratch objects reused on every frame; resultRect is the object getDisplayRect returns, so
     * its contents change on the next call.
     */
    private Rect srcRect = new Rect();
    private Rect dstRect = new Rect();
    private Matrix matrix = new Matrix();
    private RectF resultRect = new RectF();

    /**
     * Last deltas that kept a resize inside limits; getDisplayRect falls back to them when a new
     * delta would cross a limit.
     */
    private float savedDeltaX = 0;
    private float savedDeltaY = 0;

    /**
     * Uses the live rectangle, so the result includes any pending resize.
     */
    public float getWidth() {
        return getDisplayRect().width();
    }

    /**
     * Draws the outline rotated by rotation plus pending deltaAngle, then handles, label and
     * rotation guides at unrotated positions; nothing is drawn while inactive or while the
     * top-right close corner is held.
     */
    public void draw(Canvas canvas) {
        if(isInactive() || isCloseHandle()) {
            return;
        }
        try {
            RectF rect = getDisplayRect();

            float width = rect.width();
            float height = rect.height();
            float left = rect.left;
            float cr = left + width/2f;
            float top = rect.top;
            float cb = top + height/2f;

            Path path = getShapePath();

            // Outline colors reflect the gesture: one pair while resizing, another while moving or
            // rotating, white when idle.
            if(isResizing()) {
                strokePaint.setColor(Color.parseColor("#f9cc52"));
                dashPaint.setColor(Color.parseColor("#1FA9EE"));
            } else if(isActive()) {
                // rotating or moving
                strokePaint.setColor(Color.parseColor("#1FA9EE"));
                dashPaint.setColor(Color.parseColor("#1FA9EE"));
            } else {
                strokePaint.setColor(Color.WHITE);
                dashPaint.setColor(Color.WHITE);
            }

            // Paint priority is the custom paint, then the solid stroke for PATH and TEXT, else
            // the dashed line.
            Paint paint = dashPaint;
            if(customPaint != null) {
                paint = customPaint;
            } else if(shapeType == ShapeType.PATH || shapeType == ShapeType.TEXT) {
                paint = strokePaint;
            }
            drawShape(canvas, path, rect, rotation + deltaAngle, paint);

            // Grid, edge handles and close button are hidden during a rotation, leaving the rotate
            // handle and the guides.
            if(!isRotating() && showHandles) {
                if (showGrid) {
                    drawGrid(canvas, rect, dashPaint);
                }
                fillPaint.setColor(Color.YELLOW);
                if(resizable) {
                    if (shapeType == ShapeType.TEXT) {
                        // Text boxes resize only vertically, so they get just top and bottom
                        // handles, placed an eighth of the width in from the left.
                        float third = width / 8f;
                        drawHandle(canvas, left + third, rect.top, 1);
                        drawHandle(canvas, left + third, rect.bottom, 1);
                    } else {
                        // Handles mark edge midpoints of the unrotated rectangle; startDrag
                        // accepts a touch anywhere along an edge, not only at the handle.
                        drawHandle(canvas, rect.left, top + height / 2f, 0);
                        drawHandle(canvas, rect.right, top + height / 2f, 0);
                        drawHandle(canvas, left + width / 2f, rect.top, 1);
                        drawHandle(canvas, left + width / 2f, rect.bottom, 1);
                        if (shapeType == ShapeType.PATH) {
                            // Align 2 makes drawHandle draw a plain square even when bitmaps are
                            // set.
                            drawHandle(canvas, rect.left, rect.top, 2);
                            drawHandle(canvas, rect.left, rect.bottom, 2);
                            drawHandle(canvas, rect.right, rect.top, 2);
                            drawHandle(canvas, rect.right, rect.bottom, 2);
                        }
                    }
                }
                // Close button sits on the top-right corner, the corner isCloseHandle tests for;
                // the X is shifted 8 px to sit near the circle center.
                if(showCloseHandle) {
                    fillPaint.setColor(Color.parseColor("#1FA9EE"));
                    canvas.drawCircle(rect.right, rect.top, handleRadius, fillPaint);
                    textPaint.setColor(Color.BLACK);
                    textPaint.setTextSize(24);
                    canvas.drawText("X", rect.right - 8, rect.top + 8, textPaint);
                }
            }
            // This check is outside the isRotating block, so the rotate button stays visible while
            // rotating.
            if(showRotateHandle && showHandles) {
                fillPaint.setColor(Color.parseColor("#1FA9EE"));
                canvas.drawCircle(rect.right, rect.bottom, handleRadius, fillPaint);
                textPaint.setColor(Color.BLACK);
                textPaint.setTextSize(24);
                canvas.drawText("R", rect.right - 8, rect.bottom + 8, textPaint);
            }

            // The label starts at the center; the paint sets no alignment, so the text's left end,
            // not its middle, is at the center.
            if(label != null) {
                textPaint.setColor(Color.YELLOW);
                textPaint.setTextSize(30);
                canvas.drawText(label, cr, cb, textPaint);
            }
            // Guides from the center to the unrotated bottom-right corner and to the finger show
            // the angle being applied.
            if(isRotating()) {
                canvas.drawLine(cr, cb, rect.right, rect.bottom, dashPaint);
                canvas.drawLine(cr, cb, currentPoint.x, currentPoint.y, dashPaint);
                canvas.drawCircle(currentPoint.x, currentPoint.y, handleRadius, dashPaint);
            }
        } catch(Exception ex) {
            AppUtil.handleException(ex);
        }
    }

    /**
     * Draws a handle centered on (x, y): align 0 uses altBitmap and align 1 uses bitmap, each
     * scaled into a square twice dp2Px(10) wide; any other align, or a null bitmap, gives a filled
     * square of side 2 × cornerHalfSize.
     */
    private void drawHandle(Canvas canvas, float x, float y, int align) {
        try {
            int r = Math.round(cornerHalfSize);
            if( bitmap == null || (align != 0 && align != 1)) {
                canvas.drawRect(x - r, y - r, x + r, y + r, fillPaint);
            } else {
                int dim = AppUtil.dp2Px(10.0F);
                srcRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
                dstRect.set((int)x - dim, (int)y - dim, (int)x + dim, (int)y + dim);
                canvas.drawBitmap(align == 0 ? altBitmap : bitmap, srcRect, dstRect, bitmapPaint);
            }
        } catch(Exception ex) {
            AppUtil.handleException(ex);
        }
    }

    /**
     * One Path reused by every call: it is reset here, and drawShape and drawTransformed transform
     * it in place, so a returned path must not be kept across another call.
     */
    private Path shapePath = new Path();
    public Path getShapePath() {
        shapePath.reset();
        try {
            RectF rect = getDisplayRect();
            float width = rect.width();
            float height = rect.height();
            float left = rect.left;
            float cr = left + width / 2f;
            float top = rect.top;
            float cb = top + height / 2f;
            // Example for a 200 by 100 rect: ROUNDRECT corner radius 25, CIRCLE radius 50 at the
            // center, SQUIRCLE radii 50 by 25.
            switch (shapeType) {
                case ShapeType.DEFAULT:
                case ShapeType.PATH:
                case ShapeType.TEXT:
                    shapePath.addRect(rect, Path.Direction.CW);
                    break;
                case ShapeType.ROUNDRECT:
                    float radius = Math.min(width, height)/4f;
                    shapePath.addRoundRect(rect, radius, radius, Path.Direction.CW);
                    break;
                case ShapeType.CIRCLE:
                    float rc = Math.min(width/2f, height/2f);
                    shapePath.addCircle(cr, cb, rc, Path.Direction.CW);
                    break;
                case ShapeType.ELLIPSE:
                    shapePath.addOval(rect, Path.Direction.CW);
                    break;
                case ShapeType.SQUIRCLE:
                    shapePath.addRoundRect(rect, width/4f, height/4f, Path.Direction.CW);
                    break;
            }
        } catch(Exception ex) {
            AppUtil.handleException(ex);
        }
        return shapePath;
    }

    /**
     * Quarter lines split the box into a 4 by 4 grid; draw passes the unrotated rect, so the grid
     * does not follow rotation.
     */
    private void drawGrid(Canvas canvas, RectF r, Paint paint) {
        try {
            float left = r.left, top = r.top, width = r.width(), height = r.height();
            canvas.drawLine(left + width / 4f, top, left + width / 4f, top + height, paint);
            canvas.drawLine(left + width / 2f, top, left + width / 2f, top + height, paint);
            canvas.drawLine(left + width * 3f / 4f, top, left + width * 3f / 4f, top + height, paint);

            canvas.drawLine(left, top + height / 4f, left + width, top + height / 4f, paint);
            canvas.drawLine(left, top + height / 2f, left + width, top + height / 2f, paint);
            canvas.drawLine(left, top + height * 3f / 4f, left + width, top + height * 3f / 4f, paint);
        } catch(Exception ex) {
            AppUtil.handleException(ex);
        }
    }

    /**
     * Draws the outline in another coordinate space: the live rect and path are mapped through tm,
     * then the path is rotated by the committed rotation about the mapped center, leaving out
     * pending deltaAngle. TEXT gets only top and bottom lines, unrotated. The rect returned by
     * getDisplayRect is mapped in place.
     */
    public void drawTransformed(Canvas canvas, Matrix tm, Paint paint) {
        try {
            Path path = getShapePath();
            RectF rect = getDisplayRect();
            tm.mapRect(rect);
            path.transform(tm);
            if (shapeType == ShapeType.TEXT) {
                canvas.drawLine(rect.left, rect.top, rect.right, rect.top, paint);
                canvas.drawLine(rect.left, rect.bottom, rect.right, rect.bottom, paint);
            } else {
                float cr = rect.left + rect.width() / 2f, cb = rect.top + rect.height() / 2f;
                matrix.reset();
                matrix.postRotate(rotation, cr, cb);
                path.transform(matrix);
                canvas.drawPath(path, paint);
            }
        } catch(Exception ex) {
            AppUtil.handleException(ex);
        }
    }

    /**
     * Rotates the path in place about the rect center, then paints the mask and the outline.
     */
    private void drawShape(Canvas canvas, Path path, RectF rect, float degrees, Paint paint) {
        try {
            float cr = rect.left + rect.width() / 2f, cb = rect.top + rect.height() / 2f;
            matrix.reset();
            matrix.postRotate(degrees, cr, cb);
            path.transform(matrix);
            if (maskMode == OUTSIDE_INVERSE) {
                // Change inner and outer area
                canvas.save();
                // The DIFFERENCE clip removes the shape, so filling limits shades only the area
                // around it; restore drops the clip before the outline is drawn.
                canvas.clipPath(path, Region.Op.DIFFERENCE);
                canvas.drawRect(limits, overlayPaint);
                canvas.restore();
            } else if (maskMode == OUTSIDE_COVER) {
                canvas.drawPath(path, overlayPaint);
            }
            // With handles off the outline appears only if a custom paint is set; the mask above
            // is drawn either way.
            if(showHandles || customPaint != null) {
                // Text boxes show only top and bottom lines, drawn unrotated.
                if (shapeType == ShapeType.TEXT) {
                    canvas.drawLine(rect.left, rect.top, rect.right, rect.top, paint);
                    canvas.drawLine(rect.left, rect.bottom, rect.right, rect.bottom, paint);
                } else {
                    canvas.drawPath(path, paint);
                }
            }
        } catch(Exception ex) {
            AppUtil.handleException(ex);
        }
    }

    public void setShowHandles(boolean show) {
        showHandles = show;
    }

    public void setBitmaps(Bitmap main, Bitmap alt) {
        try {
            this.bitmap = main;
            this.altBitmap = alt;
        } catch(Exception ex) {
            AppUtil.handleException(ex);
        }
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setShapeType(int shapeType) {
        this.shapeType = shapeType;
    }

    public void setShowGrid(boolean show) {
        showGrid = show;
    }

    /**
     * Returns a copy, so callers cannot move the box by editing it; pending drag deltas are not
     * included.
     */
    public RectF getBounds() {
        return new RectF(bounds.left, bounds.top, bounds.right, bounds.bottom);
    }

    /**
     * True only while the top-right corner is pressed and the close button is shown; draw and
     * updateDrag then do nothing.
     */
    public boolean isCloseHandle() {
        if(!showCloseHandle) {
            return false;
        }
        return (dragState & RIGHT_X) != 0 && (dragState & TOP_Y) != 0;
    }

    /**
     * Checks the edge bits of dragState as stored, so MOVE (2), ROTATE (4) and idle NONE (1) give
     * false.
     */
    public boolean isResizing() {
        return (dragState & LEFT_X) != 0 || (dragState & RIGHT_X) != 0 || (dragState & TOP_Y) != 0 || (dragState & BOTTOM_Y) != 0;
    }

    public boolean isInactive() {
        return dragState == -1;
    }

    public boolean isMoving() {
        return dragState == 2;
    }

    public boolean isRotating() {
        return dragState == 4;
    }

    /**
     * Covers moving, rotating and resizing: any state other than idle NONE and inactive -1.
     */
    public boolean isActive() {
        return dragState != 1 && dragState != -1;
    }

    /**
     * Re-expresses bounds and limits when the view mapping changes: the inverse of fromMatrix
     * takes them back to base coordinates, then toMatrix maps them into the new view. mapRect
     * keeps results axis-aligned, so a rotating matrix yields the enclosing box.
     */
    public void transform(Matrix fromMatrix, Matrix toMatrix) {
        try {
            Matrix matrix = new Matrix();
            fromMatrix.invert(matrix);
            matrix.mapRect(bounds);
            matrix.mapRect(limits);
            toMatrix.mapRect(bounds);
            toMatrix.mapRect(limits);
        } catch(Exception ex) {
            AppUtil.handleException(ex);
        }
    }

    /**
     * Returns to inactive and clears rotation, deltas, mask and custom paint; bounds, limits and
     * hasLimits are kept.
     */
    public void reset() {
        dragState = -1;
        maskMode = OUTSIDE_NONE;
        customPaint = null;
        rotation = deltaAngle = deltaX = deltaY = 0;
    }

    public void setHandleFlags(boolean move, boolean showClose, boolean showRotate) {
        movable = move;
        showCloseHandle = showClose;
        showRotateHandle = showRotate;
    }

    public void setCustomPaint(Paint paint) {
        customPaint = paint;
    }

    public void setMaskMode(int mode) {
        this.maskMode = mode;
    }

    /**
     * allow = false stops startDrag from picking edges; keep makes getDisplayRect scale the other
     * axis along with the dragged one.
     */
    public void setResizeOptions(boolean allow, boolean keep) {
        resizable = allow;
        keepAspect = keep;
    }

    /**
     * Starts inactive, so draw shows nothing until setBounds or startDrag sets a state.
     */
    public SelectionBox() {
        initPaints();
        dragState = -1;
    }

    /**
     * Picks the gesture from where (x, y) lands on the unrotated bounds. The bottom-right corner
     * rotates when its handle is shown; otherwise the touched edge bits apply if resizing is
     * allowed; a touch that picks no edge moves the box if it lies inside and movable is set.
     */
    public void startDrag(float x, float y) {
        try {
            dragState = NONE;
            deltaAngle = deltaX = deltaY = 0;
            startPoint.x = x;
            currentPoint.x = x;
            startPoint.y = y;
            currentPoint.y = y;

            RectF r = bounds;

            // The touch must lie within the edge's span widened by the tolerance, so a corner
            // touch just outside the box still counts.
            boolean absY = y >= (r.top - TOUCH_TOLERANCE) && y < r.bottom + TOUCH_TOLERANCE;
            boolean absX = x >= (r.left - TOUCH_TOLERANCE) && x < r.right + TOUCH_TOLERANCE;

            int t = NONE;
            // Text boxes skip the side edges here so they resize only vertically.
            if(shapeType != ShapeType.TEXT) {
                if (Math.abs(r.left - x) < TOUCH_TOLERANCE && absY) {
                    t |= LEFT_X;
                }
                if (Math.abs(bounds.right - x) < TOUCH_TOLERANCE && absY) {
                    t |= RIGHT_X;
                }
            }

            if (Math.abs(bounds.top - y) < TOUCH_TOLERANCE && absX) {
                t |= TOP_Y;
            }
            if (Math.abs(bounds.bottom - y) < TOUCH_TOLERANCE && absX) {
                t |= BOTTOM_Y;
            }
            // Text boxes take the right edge only on the close and rotate corners.
            if (shapeType == ShapeType.TEXT && Math.abs(bounds.right - x) < TOUCH_TOLERANCE && absY
                    && (((t & TOP_Y) != 0 && showCloseHandle) || ((t & BOTTOM_Y) != 0 && showRotateHandle))) {
                t |= RIGHT_X;
            }

            // Example: bounds 100..300 by 100..200 and a touch at (303, 198), with the tolerance
            // above 3 px, set RIGHT_X and BOTTOM_Y, so with the rotate handle shown the gesture is
            // ROTATE rather than a corner resize.
            if(showRotateHandle && ((t & BOTTOM_Y) != 0) && ((t & RIGHT_X) != 0)) {
                dragState = ROTATE;
            } else if(resizable) {
                dragState = t;
            }

            // RectF.contains tests the box itself, so touches in the tolerance band outside it do
            // not start a move.
            if(dragState == NONE && movable && bounds.contains(x, y)) {
                dragState = MOVE;
            }

        } catch(Exception ex) {
            AppUtil.handleException(ex);
        }
    }

    /**
     * Turns clamping on for the rest of the object's life.
     */
    public void setLimits(float left, float top, float right, float bottom) {
        limits = new RectF(left, top, right, bottom);
        hasLimits = true;
    }

    /**
     * Replaces bounds and sets the idle NONE state, which makes the box visible to draw.
     */
    public void setBounds(float left, float top, float right, float bottom) {
        bounds = new RectF(left, top, right, bottom);
        dragState = NONE;
        deltaX = deltaY = 0;
    }

    /**
     * Resizes without a touch gesture, as if the right edge, plus the bottom unless aspect is
     * kept, were dragged by delta, and sets deltaAngle to degrees. A pending move is first folded
     * into bounds. The change stays pending until finishDrag commits it.
     */
    public void setOffset(float delta, float degrees) {
        try {
            if (delta != 0) {
                if(isMoving()) {
                    bounds.left += deltaX;
                    bounds.right += deltaX;
                    bounds.top += deltaY;
                    bounds.bottom += deltaY;
                }
                // With keepAspect only RIGHT_X is set; getDisplayRect then grows the bottom by
                // delta × height / width.
                if (keepAspect) {
                    dragState = RIGHT_X;
                } else {
                    dragState = NONE | RIGHT_X | BOTTOM_Y;
                    deltaY = delta;
                }
                deltaX = delta;
            }
            deltaAngle = degrees;
        } catch(Exception ex) {
            AppUtil.handleException(ex);
        }
    }

    /**
     * Turns the finger position into pending deltas for the current gesture; because offsets are
     * from startPoint, each call replaces the deltas rather than adding to them, and a delta that
     * would break a rule keeps its previous value.
     */
    public void updateDrag(float x, float y) {
        if(isInactive() || isCloseHandle()) {
            return;
        }
        try {
            currentPoint.x = x;
            currentPoint.y = y;

            float dx = x - startPoint.x;
            float dy = y - startPoint.y;

            // deltaAngle is the change in the finger's angle about the unrotated center since the
            // drag began, as computed by MathUtil.calcDegree.
            if(isRotating()) {
                PointF center = new PointF(bounds.left + bounds.width()/2, bounds.top + bounds.height()/2);
                float a1 = MathUtil.calcDegree(center, startPoint);
                float a2 = MathUtil.calcDegree(center, currentPoint);
                deltaAngle = a2 - a1;
            }

            if (hasLimits) {
                if (isMoving()) {
                    if(shapeType != ShapeType.TEXT) {
                        // Example: bounds.left 50, limits.left 0 and dx -80 would reach -30, so
                        // deltaX becomes -50 and the box stops flush with the limit. Text boxes
                        // never move sideways.
                        if (bounds.left + dx >= limits.left && bounds.right + dx <= limits.right) {
                            deltaX = dx;
                        } else if (bounds.left + dx < limits.left) {
                            deltaX = limits.left - bounds.left;
                        } else if (bounds.right + dx > limits.right) {
                            deltaX = limits.right - bounds.right;
                        }
                    }
                    if (bounds.top + dy >= limits.top && bounds.bottom + dy <= limits.bottom) {
                        deltaY = dy;
                    } else if (bounds.top + dy < limits.top) {
                        deltaY = limits.top - bounds.top;
                    } else if (bounds.bottom + dy > limits.bottom) {
                        deltaY = limits.bottom - bounds.bottom;
                    }
                } else if(isResizing()){
                    // Resize limits
                    if ((dragState & LEFT_X) != 0) {
                        // Left handle
                        if (bounds.right - bounds.left - dx > MIN_WIDTH && bounds.left + dx >= limits.left) {
                            deltaX = dx;
                        } else if (bounds.left + dx < limits.left) {
                            // Past the limit the edge is pinned to it; a delta that only breaks
                            // MIN_WIDTH matches neither branch, so deltaX keeps its last accepted
                            // value and the edge stops.
                            deltaX = limits.left - bounds.left;
                        }
                    }
                    if ((dragState & RIGHT_X) != 0) {
                        // Right handle
                        if (bounds.right - bounds.left + dx > MIN_WIDTH && bounds.right + dx <= limits.right) {
                            deltaX = dx;
                        } else if (bounds.right + dx > limits.right) {
                            deltaX = limits.right - bounds.right;
                        }
                    }
                    if ((dragState & TOP_Y) != 0) {
                        // Top handle
                        if (bounds.bottom - bounds.top - dy > MIN_HEIGHT && bounds.top + dy >= limits.top) {
                            deltaY = dy;
                        } else if (bounds.top + dy < limits.top) {
                            deltaY = limits.top - bounds.top;
                        }
                    }
                    if ((dragState & BOTTOM_Y) != 0) {
                        // Bottom handle
                        if (bounds.bottom - bounds.top + dy > MIN_HEIGHT && bounds.bottom + dy <= limits.bottom) {
                            deltaY = dy;
                        } else if (bounds.bottom + dy > limits.bottom) {
                            deltaY = limits.bottom - bounds.bottom;
                        }
                    }
                }
            } else {
                // Without limits only the minimum size is enforced, and moves are unbounded.
                if (isMoving()) {
                    if(shapeType != ShapeType.TEXT) {
                        deltaX = dx;
                    }
                    deltaY = dy;
                } else if(isResizing()) {
                    if ((dragState & LEFT_X) != 0) {
                        // Left handle
                        if (bounds.right - bounds.left - dx > MIN_WIDTH) {
                            deltaX = dx;
                        }
                    }
                    if ((dragState & RIGHT_X) != 0) {
                        // Right handle
                        if (bounds.right - bounds.left + dx > MIN_WIDTH) {
                            deltaX = dx;
                        }
                    }
                    if ((dragState & TOP_Y) != 0) {
                        // Top handle
                        if (bounds.bottom - bounds.top - dy > MIN_HEIGHT) {
                            deltaY = dy;
                        }
                    }
                    if ((dragState & BOTTOM_Y) != 0) {
                        // Bottom handle
                        if (bounds.bottom - bounds.top + dy > MIN_HEIGHT) {
                            deltaY = dy;
                        }
                    }
                }
            }
        } catch(Exception ex) {
            AppUtil.handleException(ex);
        }
    }

    /**
     * Commits the pending deltas into bounds or rotation, then returns to idle NONE and clears
     * every delta, including the saved in-limit ones.
     */
    public void finishDrag() {
        if(isInactive()) {
            return;
        }
        try {
            if(isMoving()) {
                bounds.left += deltaX;
                bounds.right += deltaX;
                bounds.top += deltaY;
                bounds.bottom += deltaY;
            } else if(isRotating()) {
                rotation += deltaAngle;
            } else if(isResizing()) {
                // A resize takes the clamped display rect, copied because getDisplayRect returns a
                // reused object; any deltaAngle set through setOffset is added too.
                bounds = new RectF(getDisplayRect());
                rotation += deltaAngle;
            }
            dragState = NONE;
            deltaX = deltaY = deltaAngle = 0;
            startPoint.x = currentPoint.x = -1;
            startPoint.y = currentPoint.y = -1;
            savedDeltaX = savedDeltaY = 0;
        } catch(Exception ex) {
            AppUtil.handleException(ex);
        }
    }

    /**
     * Returns bounds with the pending gesture applied. While resizing with limits it may also
     * rewrite deltaX and deltaY, so it is not a pure getter, and the returned RectF is shared and
     * overwritten by later calls.
     */
    public RectF getDisplayRect() {
        // Take transformed dragging delta into account
        float left = bounds.left, top = bounds.top, right = bounds.right, bottom = bounds.bottom;

        if(isMoving()) {
            left += deltaX;
            right += deltaX;
            top += deltaY;
            bottom += deltaY;
        } else if(isResizing()) {
            // dyW is the width change matching a vertical delta and dxH the height change matching
            // a horizontal one at the current aspect ratio. Example: bounds 200 by 100 and a
            // bottom drag with deltaY 20 give dyW 40, so with keepAspect the rect becomes 240 by
            // 120.
            float dyW = bounds.width() * deltaY / bounds.height(); // proportional to the width
            float dxH = bounds.height() * deltaX / bounds.width(); // proportional to the height

            int t = dragState;

            if ((t & LEFT_X) != 0) {
                // Left handle
                left += deltaX;
            }
            if ((t & RIGHT_X) != 0) {
                // Right handle
                right += deltaX;
            }
            if ((t & TOP_Y) != 0) {
                // Top handle
                top += deltaY;
            }
            if ((t & BOTTOM_Y) != 0) {
                // Bottom handle
                bottom += deltaY;
            }
            if (keepAspect) {
                // Keep aspect ratio
                if ((t & LEFT_X) != 0) {
                    // A left drag with negative deltaX widens the box and gives a negative dxH, so
                    // subtracting lowers the bottom and both axes grow together.
                    bottom -= dxH;
                }
                if ((t & RIGHT_X) != 0) {
                    bottom += dxH;
                }
                if ((t & TOP_Y) != 0) {
                    right -= dyW;
                }
                if ((t & BOTTOM_Y) != 0) {
                    right += dyW;
                }
            }
        }

        // Each axis is checked against limits: if it fits, its delta is saved; if not, the delta
        // reverts to the saved one. If either axis fails, resultRect is not set, so the preview
        // stays at the last rect that fit.
        if(hasLimits && isResizing()) {
            float w = 0, h = 0;
            if(left >= limits.left && right <= limits.right) {
                w = right - left;
                savedDeltaX = deltaX;
            } else {
                deltaX = savedDeltaX;
            }
            if(top >= limits.top && bottom <= limits.bottom) {
                h = bottom - top;
                savedDeltaY = deltaY;
            } else {
                deltaY = savedDeltaY;
            }
            if(w > 0 && h > 0) {
                resultRect.set(left, top, left + w, top + h);
            }
        } else {
            resultRect.set(left, top, right, bottom);
        }
        return resultRect;
    }

    /**
     * Builds every paint and handle size and sets all bitmaps to null, so setBitmaps only takes
     * effect after this runs.
     */
    public void initPaints() {
        cornerHalfSize = AppUtil.dp2Px(5.0F);
        handleRadius = AppUtil.dp2Px(7.0F);
        spareBitmap = altBitmap = bitmap  = null;

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);

        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setDither(true);
        bitmapPaint.setFilterBitmap(true);

        dashPaint = new Paint();
        dashPaint.setStrokeWidth(AppUtil.dp2Px(1.2f));
        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setAntiAlias(true);
        dashPaint.setColor(Color.WHITE);

        { // To get dash length
            float s = AppUtil.dp2Px(7.0F);
            // Dash pattern: drawn for s, then a gap of s / 2.
            float[] intervals = {s, s / 2};
            DashPathEffect dpe = new DashPathEffect(intervals, 0);
            dashPaint.setPathEffect(dpe);
        }

        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);
        fillPaint.setColor(Color.YELLOW);

        strokePaint = new Paint();
        strokePaint.setStrokeWidth(AppUtil.dp2Px(1.5f));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);
        strokePaint.setColor(Color.WHITE);

        overlayPaint = new Paint();
        // Partly transparent fill used by both mask modes.
        overlayPaint.setARGB(0x96, 0x05, 0x05, 0x05);
    }

}
