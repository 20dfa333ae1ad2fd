/*
 * Keeps an ordered list of sticker overlays for an EffectImageView, tracks at most one selected
 * item and turns touch events into select, drag, pinch resize/rotate and release calls. Items are
 * tagged by id: 2 for face stickers placed from the detected faces given to setFaces, 1 for "Text"
 * items and 0 for other stickers. Face stickers are drawn beneath the rest and are picked by touch
 * only when no other item is hit and their zOrder matches currentType. backupItems copies the list
 * into savedItems, and restoreItems(false) swaps those copies back in. Subclasses are told through
 * onItemReleased when a resize gesture ends.
 */
package com.prinotra.android.BestieCam;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.prinotra.android.BestieCam.libapi.AppUtil;
import com.prinotra.android.BestieCam.libapi.Log;
import com.prinotra.android.BestieCam.libapi.MathUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

public abstract class StickerManager {
    private EffectImageView view;
    private int mode = 0;
    /**
     * List order is draw order within each id group, and the last element is topmost for hit
     * testing, since searches run from the end.
     */
    private List items = new ArrayList();
    private StickerItem selected = null;
    /**
     * Layer (facy type) being edited. Face stickers can be touch-selected only when their zOrder
     * equals it.
     */
    private int currentType = FacyItem.TYPE_NONE;

    private List savedItems = new ArrayList();
    /**
     * Seeded with the current time, and used for sticker placement, the choice of intro animation
     * and the picks in animateRandomItems.
     */
    final Random random = new Random(System.currentTimeMillis());
    private int faceCount = 0;
    /**
     * Holds 16 floats per face: the first four are the face rect (left, top, right, bottom), and
     * floats 6 to 15 are passed on to computePlacement. It must hold at least faceCount * 16
     * values.
     */
    private float[] faceRects = null;
    private Paint paint;

    /**
     * Marks the current selection with setSelected(true), if one exists, then redraws the view.
     * Edits that change the list or the selection end with this call.
     */
    private void releaseSelection() {
        try {
            if (selected != null) {
                selected.setSelected(true);
            }

            view.refresh();

        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    /**
     * Called from finishDrag when a resize ends, with the item's list index and its bounds' left
     * and top truncated to int.
     */
    public abstract void onItemReleased(int index, int x, int y);

    public StickerManager(EffectImageView view) {
        this.view = view;
        this.initPaint();
    }

    private void startIntro(StickerItem item) {
        // Intro animation type 0 for 700 ms. addFaceStickers posts it with a delay so that the
        // stickers on different faces start one after another.
        item.startAnimation(0, 700);
        view.refresh();
    }

    private void startPulse(StickerItem item) {
        // Face stickers (id 2) pulse with animation type 12 and the others with type 13, each for
        // 500 ms.
        int ty = item.getId() == 2 ? 12 : 13;
        item.startAnimation(ty, 500);
        view.refresh();
    }

    /**
     * Removes only face stickers whose name maps to the given type. The index is not advanced
     * after a removal because the next item shifts into slot i. For example, with [A, B, C] where
     * A and B match, A goes, then B at slot 0 goes, then C at slot 0 is kept.
     */
    private void removeItemsOfType(int type) {
        try {
            int i = 0;
            while (i < items.size()) {
                StickerItem item = (StickerItem) items.get(i);

                int t0 = FacyItem.getFacyType(item.getName());
                if (item.getId() == 2 && t0 == type) {
                    items.remove(i);
                    item.clear();
                }
                else i++;
            }

        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    /**
     * A selected item that the touch puts into Y-drag, resize, rotate or interactable state keeps
     * the selection, and the search stops. Otherwise, non-face items are tried from the top, and
     * then face stickers of currentType are tried.
     */
    public void selectAt(float x, float y) {
        try {
            if (selected != null) {
                selected.onTouchDown(x, y);

                if (selected.isDragY() || selected.isResizing()
                        || selected.isRotating() || selected.isInteractable()) return;
                
                selected.setSelected(false);
            }

            boolean found = false;
            selected = null;

            for (int i = items.size() - 1; i >= 0; --i) {
                StickerItem item = (StickerItem) items.get(i);
                if (item.getId() == 2) continue;
                
                item.onTouchDown(x, y);
                if (item.isDragging()) {
                    selected = item;
                    found = true;

                    // Moves the hit item to the end of the list so it draws above the others and
                    // is hit first on the next touch.
                    items.remove(i);
                    items.add(selected);
                    break;
                }
            }
            if (!found) {
                // upper layer first
                for (int i = items.size() - 1; i >= 0; --i) {
                    StickerItem item = (StickerItem) items.get(i);
                    // This second pass does not reorder the list, so a face sticker keeps its
                    // layer position.
                    if(item.getId() != 2 || item.zOrder != currentType) continue;

                    item.onTouchDown(x, y);
                    if(item.isDragging()) {
                        selected = item;
                        break;
                    }
                }

            }
            releaseSelection();

        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    /**
     * Clears the selection and highlights every item in the given layer. Items of other layers are
     * not un-highlighted here.
     */
    public void setCurrentType(int index) {
        try {
            currentType = index;
            if (selected != null) {
                selected.setSelected(false);
            }
            selected = null;

            for (Iterator it = items.iterator(); it.hasNext(); ) {
                StickerItem item = (StickerItem) it.next();
                if (item.zOrder == index) {
                    item.setHighlight(true);
                }
            }
            view.invalidate();

        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    /**
     * When a resize ends, the item is reported through onItemReleased and is not re-marked
     * selected. Other gestures end with onTouchUp and setSelected(true).
     */
    public void finishDrag() {
        try {
            if(selected == null) return;
            if(selected.isResizing()) {
                selected.onTouchUp();

                int index = -1;
                // Matches by identity. If the item is not in the list, index stays -1 and no
                // callback is made.
                for(int i = 0; i < items.size(); ++i) {
                    if((StickerItem) items.get(i) != selected) continue;
                    index = i;
                    break;
                }
                if(index >= 0) {
                    RectF bounds = selected.copyBounds();
                    onItemReleased(index, (int)bounds.left, (int)bounds.top);
                }
                return;
            }

            selected.onTouchUp();
            selected.setSelected(true);

        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    /**
     * With no faces this falls back to addSticker. If the selection is a face sticker of the same
     * type, only its bitmap is swapped and its intro replayed. Otherwise, existing stickers of
     * that type are removed and one new sticker is added per face.
     */
    public void addFaceStickers(Bitmap bitmap, String name) {
        try {
            if(faceCount <= 0) { // no face found
                addSticker(bitmap, name);
                return;
            }

            FacyItem facyItem = new FacyItem(name, bitmap);

            if (selected != null) {
                int type0 = FacyItem.getFacyType(selected.getName());

                if (selected.getId() == 2
                        && type0 == facyItem.type) {
                    selected.setBitmapFit(bitmap, true);// just replace
                    selected.setSelected(false);
                    selected.startAnimation(0, 700);

                    view.refresh();
                    return;
                } else {
                    selected.setSelected(false);
                    selected = null;
                }
            }
            removeItemsOfType(facyItem.type);// remove same kind
            int pos = 0;

            if (facyItem.type != FacyItem.TYPE_CATFUN) {
                // The insert point is before the first item whose zOrder is at least the new type.
                // With zOrders [1, 3, 5], type 4 gives position 2 and type 6 gives position 3,
                // which is the end.
                for (pos = 0; pos < items.size(); ++pos) {
                    StickerItem item = (StickerItem) items.get(pos);
                    if (item.zOrder >= facyItem.type) break;
                }
            }
            else pos = 0;// add at first index
            // An insert point at the end becomes -1, which appends.
            if(pos >= items.size()) pos = -1;

            currentType = facyItem.type;
            // add items for each face
            RectF faceRect = new RectF();

            float[] sub = new float[10];
            RectF result = new RectF();

            // Each face is inserted at the same pos, so later faces end up before earlier ones in
            // the list.
            for (int i = 0; i < faceCount; ++i) {
                StickerItem sItem = new StickerItem(name, 2);

                sItem.setFlipFlags(true, true, true, true);
                sItem.setDragFlags(true, true);
                sItem.setAlpha(250);

                sItem.zOrder = facyItem.type;

                // For face 2, ri is 32: the rect is read from floats 32 to 35 and the ten extra
                // values from floats 38 to 47.
                int ri = i * 16;
                faceRect.set(faceRects[ri], faceRects[ri + 1], faceRects[ri + 2], faceRects[ri + 3]);

                for (int k = 0; k < 10; ++k) {
                    sub[k] = faceRects[ri + 6 + k];
                }
                // computePlacement fills result in image coordinates and returns an angle. Only a
                // non-zero angle sets a pivot.
                float radian = facyItem.computePlacement(faceRect, sub, result);
                float[] pts = new float[4];
                pts[0] = result.left;
                pts[1] = result.top;
                pts[2] = result.right;
                pts[3] = result.bottom;

                if(radian != 0) {
                    PointF pivot = facyItem.getAnchorPoint();
                    sItem.setPivot(radian, pivot.x, pivot.y);
                }
                // The box is mapped from image to view coordinates, which drawItemsInImageSpace
                // later reverses with the inverted matrix.
                view.getViewMatrix().mapPoints(pts);
                sItem.setBounds(pts[0], pts[1], pts[2], pts[3]);

                // FMASK and HATBOW stickers all share the caller's bitmap. Every other type gives
                // each sticker its own mutable copy.
                if(facyItem.type == FacyItem.TYPE_FMASK
                        || facyItem.type == FacyItem.TYPE_HATBOW) {
                    sItem.setBitmap(bitmap);
                }
                else {
                    Bitmap b2 = bitmap.copy(bitmap.getConfig(), true);
                    sItem.setBitmapFit(b2, false);
                }

                if(pos != -1) items.add(pos, sItem);
                else items.add(sItem);

                final StickerItem finalItem = sItem;
                // Face i starts its intro i * 500 ms later, that is 0, 500 and 1000 ms for three
                // faces.
                view.postDelayed(() -> startIntro(finalItem), i * 500);
            }

            releaseSelection();

            if (facyItem.type != FacyItem.TYPE_FMASK
                    && facyItem.type != FacyItem.TYPE_HATBOW) {
                // The original is recycled only for types whose stickers hold copies, so for those
                // types the caller must not use the bitmap afterwards.
                bitmap.recycle();
            }
      } catch (Exception e) {
          AppUtil.handleException(e);
      }
  }

    public void addSticker(Bitmap bitmap, String name) {
        Log.d("DStickTune", "# addStickItem = " + name);
        try {
            if (selected != null) {
                selected.setSelected(false);
            }
            selected = null;

            // Only the exact name "Text" gets id 1, which changes the size limits below and
            // excludes the item from animateRandomItems.
            int id = name.equals("Text") ? 1 : 0;

            Bitmap dBmp = view.getPhotoBitmap();
            int dWidth = dBmp.getWidth();
            int dHeight = dBmp.getHeight();

            int sWidth = bitmap.getWidth();
            int sHeight = bitmap.getHeight();

            float width, height;
            if (id == 1) {
                // Text width is at least half the photo width and at most the photo's longer side.
                // Other stickers are clamped between a quarter and a third of the photo width. For
                // a 1200-wide photo, a 100-wide sticker becomes 300 and a 600-wide one becomes
                // 400, and the height keeps the sticker's aspect ratio.
                width = Math.min(Math.max(sWidth, dWidth / 2.f), Math.max(dWidth, dHeight));
            } else {
                width = Math.min(Math.max(sWidth, dWidth / 4.f), dWidth / 3.f);
            }
            height = width * sHeight / sWidth;

            float left, top;
            // Math.max(1, ...) keeps the nextInt bound positive. A sticker at least as large as
            // the photo gets offset 0.
            left = random.nextInt(Math.max(1, dWidth - (int) width));
            top = random.nextInt(Math.max(1, dHeight - (int) height));

            // check face area intersection
            RectF origin = new RectF(left, top, left + width, top + height);
            RectF rtA = new RectF();

            for(int i = 0; i < faceCount; ++i) {
                int idx = i * 16;
                rtA.set(faceRects[idx], faceRects[idx+1], faceRects[idx+2], faceRects[idx+3]);

                // RectF.intersect replaces rtA with the overlap, so the heights and centre used
                // below are those of the overlap, not the whole face.
                if(rtA.intersect(origin)) {
                    Log.d("DStickTune", " Moving cuz intersect face " + i);
                    float hh = rtA.height() * 0.5f;
                    float qh = rtA.height() * 0.25f;
                    float dy = Math.abs(rtA.centerY() - origin.centerY());

                    // The box moves below an overlap that lies above its centre, otherwise above
                    // it. Example: box 150..370 with centre 260, overlap 150..250 with centre 200
                    // and height 100, so dy = 60 and qh = 25, and top becomes 250 + 60 + 25 = 335.
                    if(rtA.centerY() < origin.centerY()) {
                        top = rtA.bottom + dy + qh;
                        origin.top = top;
                        origin.bottom = top + height;
                    }
                    else {
                        top = rtA.top - dy - hh;
                        origin.bottom = top;
                        origin.top = top - height;
                    }
                }
            }
            // The placement is worked out in photo pixels and then mapped into view coordinates,
            // where item bounds live.
            view.getViewMatrix().mapRect(origin);

            // The new sticker is not made the selection, so releaseSelection below only redraws.
            StickerItem sItem = new StickerItem(origin);

            sItem.setFlipFlags(true, true, true, true);
            sItem.setDragFlags(true, true);
            sItem.setAlpha(225);
            sItem.setName(name);
            sItem.setId(id);

            sItem.setBitmapFit(bitmap, false);

            items.add(sItem);

            sItem.startAnimation(random.nextBoolean() ? 1 : 0, 700);
            releaseSelection();

        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    /**
     * selected and savedItems are not changed here.
     */
    public void clearItems() {
        try {
            for (int i = 0; i < items.size(); ++i) {
                StickerItem item = (StickerItem) items.get(i);
                item.clear();
            }
            items.clear();

        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    public void animateRandomItems(int maxItems) {
        try {
            if (items.size() == 0) return;

            // Duplicate random picks and skipped text items mean fewer than maxItems items may
            // pulse.
            maxItems = Math.min(maxItems, items.size());
            Set selectIds = new HashSet();

            for (int i = 0; i < maxItems; i++) {
                int selectedId = random.nextInt(items.size());
                StickerItem item0 = (StickerItem) items.get(selectedId);

                if (item0.getId() == 1) {
                    continue;
                }
                selectIds.add(selectedId);
            }
            // the set holds each index once
            int n = 0;
            for (Iterator it = selectIds.iterator(); it.hasNext(); n++) {
                int selectedId = ((Integer) it.next()).intValue();
                final StickerItem item = (StickerItem) items.get(selectedId);
                item.setSelected(false);

                // The lambda captures the item rather than the index. The n-th pulse starts n *
                // 300 ms later.
                view.postDelayed(() -> startPulse(item), n * 300);
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    public void dragSelected(float x, float y) {
        try {
            // Move events are ignored while the selected item is resizing.
            if (selected != null && !selected.isResizing()) {
                selected.onTouchMove(x, y);
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    public void transformSelected(float deltaSpacing, float deltaAngle) {
        try {
            if (selected != null) {
                selected.setSelected(false);
                // The deltas are measured from the spacing and angle recorded at the second
                // finger's down event, not from the previous move.
                selected.onTouchRotate(deltaSpacing, deltaAngle);
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    public void drawItems(Canvas c) {
        try {
            // Face stickers are drawn first so that the other stickers always appear above them,
            // each group in list order.
            for(int i = 0; i < items.size(); ++i) {
                StickerItem item = (StickerItem) items.get(i);
                if(item.getId() != 2) continue;
                item.draw(c);
            }
            for(int i = 0; i < items.size(); ++i) {
                StickerItem item = (StickerItem) items.get(i);
                if(item.getId() == 2) continue;
                item.draw(c);
            }

        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    public void drawItemsInImageSpace(Canvas c) {
        try {
            Matrix im = new Matrix();
            // If the view matrix cannot be inverted, im stays the identity and items are drawn
            // with their view coordinates.
            view.getViewMatrix().invert(im);

            for (int i = 0; i < items.size(); ++i) {
                StickerItem item = (StickerItem) items.get(i);
                if (item.getId() != 2) continue;
                item.drawWithMatrix(c, im);
            }
            for (int i = 0; i < items.size(); ++i) {
                StickerItem item = (StickerItem) items.get(i);
                if (item.getId() == 2) continue;
                item.drawWithMatrix(c, im);
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    private PointF lastTouch = new PointF();
    /**
     * Gesture state: 0 for none, 1 for a one-finger drag and 2 for a two-finger pinch.
     */
    private int touchMode = 0;
    private float startSpacing = 1.f;
    private float startAngle = 0.f;

    public void onTouchEvent(MotionEvent event) {
        try {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    lastTouch.set(event.getX(), event.getY());
                    selectAt(event.getX(), event.getY());
                    touchMode = 1;
                    break;

                case MotionEvent.ACTION_UP:
                    finishDrag();
                    touchMode = 0;
                    break;

                // Lifting any finger ends the gesture and resets the mode, so moves of the
                // remaining finger are ignored until a new down event.
                case MotionEvent.ACTION_POINTER_UP:
                    finishDrag();
                    touchMode = 0;
                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                    touchMode = 2;
                    startSpacing = MathUtil.spacing(event);
                    startAngle = MathUtil.calcDegree(event);
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (touchMode == 1) {
                        dragSelected(event.getX(), event.getY());

                    } else if (touchMode == 2) {
                        float spacing = MathUtil.spacing(event);
                        float deltaSpacing = 0.f;
                        float deltaAngle = 0.f;
                        // Spacing of 10 px or less counts as no size change.
                        if (spacing > 10.f) {
                            deltaSpacing = spacing - startSpacing;
                        }
                        if (event.getPointerCount() >= 2) {
                            deltaAngle = MathUtil.calcDegree(event) - startAngle;
                        }
                        transformSelected(deltaSpacing, deltaAngle);
                    }
                    break;
            }

            view.refresh();

        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    public void initPaint() {
        // Initialize the painter object with antialiasing, dithering and bitmap filtering.
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setFilterBitmap(true);
    }

    /**
     * True while any item is animating, whether or not it is selected.
     */
    public boolean hasActiveItem() {
        for(int i = 0; i < items.size(); ++i) {
            StickerItem item = (StickerItem) items.get(i);
            if(item.isAnimating()) return true;
        }
        return false;
    }

    public boolean hasSelection() {
        return this.selected != null;
    }

    /**
     * Stores the array reference as given. It must be set before addFaceStickers or addSticker for
     * face-aware placement.
     */
    public void setFaces(float[] rects, int nFaces) {
        this.faceCount = nFaces;
        this.faceRects = rects;
    }

    /**
     * With apply true, only the selection is cleared and the current items stay. With false, the
     * current items are cleared and replaced by the copies from backupItems, and savedItems is
     * emptied.
     */
    public void restoreItems(boolean apply) {
        try {
            if(selected != null) {
                selected.setSelected(false);
            }
            selected = null;

            if (!apply) {
                for (int i = 0; i < items.size(); ++i) {
                    StickerItem item = (StickerItem) items.get(i);
                    item.clear();
                }
                items.clear();

                Iterator it = savedItems.iterator();
                while (it.hasNext()) {
                    items.add(it.next());
                }
                savedItems.clear();
            }
        }
        catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    public void setSelectedOpacity(int alpha) {
        if(selected != null)  {
            // Converts a 0–100 percentage to 0–255. For example, 50 becomes round(127.5), which is
            // 128.
            int alpha255 = Math.round(alpha * 255.f / 100.f);
            selected.setAlpha(alpha255);
        }
        view.refresh();
    }

    public void onOpacityChanged(int opacity) { }

    /**
     * Stores col in mode, then replaces savedItems with new items that get the same flags and copy
     * their state through copyTo.
     */
    public void backupItems(int col, int row) {
        try {
            this.mode = col;
            savedItems.clear();

            // back up originals
            Iterator it = items.iterator();
            while (it.hasNext()) {
                StickerItem item0 = (StickerItem) it.next();
                StickerItem item = new StickerItem();

                item.setFlipFlags(true, true, true, true);
                item.setDragFlags(true, true);

                item0.copyTo(item);

                savedItems.add(item);
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    public void transformItems(Matrix delta, Matrix mInverse) {
        try {
            for(int i = 0; i < items.size(); ++i) {
                StickerItem item = (StickerItem) items.get(i);
                item.adjustForMatrix(delta, mInverse);
            }

        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    /**
     * An out-of-range index is ignored. Removing the selected item also clears the selection.
     */
    public void removeItem(int index) {
        try {
            if(index < 0 || index >= items.size()) return;

            StickerItem item = (StickerItem) items.remove(index);
            item.clear();

            if(item == this.selected) selected = null;
            releaseSelection();

        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

}
