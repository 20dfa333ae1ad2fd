/*
 * Drives the photo-editing tools of a BeautyView. It keeps the current tool mode and sub-mode,
 * sends touch, pinch, seek-bar and item-selection events to the branch for that mode, and draws
 * live previews over the view. setMode stores the mode and prepares that tool's state: brush
 * width, stamp radius, target canvas, mask selection or default text. commitEdit later writes or
 * discards the work and sets mode back to 0. Touch points are in screen coordinates and are mapped
 * into photo coordinates through the inverted view matrix before anything is drawn into
 * view.photoBitmap. Heavy effects run in BackgroundTask instances that call native code, then push
 * results back through BeautyHelper and refresh the view.
 */
package com.prinotra.android.BestieCam;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.prinotra.android.BestieCam.libapi.AppUtil;
import com.prinotra.android.BestieCam.libapi.BackgroundTask;
import com.prinotra.android.BestieCam.libapi.Log;
import com.prinotra.android.BestieCam.libapi.MathUtil;
import com.prinotra.android.BestieCam.libapi.ResMgr;

import java.nio.ByteBuffer;

public class ImageTune {
    /**
     * Upper bound for the stamp size. sprayRadius is the seek-progress percentage of this value,
     * so progress 50 gives half of 60dp in pixels.
     */
    private static float maxRadius = AppUtil.dp2Px(60.0f);
    /**
     * Posted by scheduleRefresh. It hides the selection handles and redraws, so handles shown
     * during a drag disappear a few seconds after applyMask runs.
     */
    private Runnable delayedRefresh = new Runnable() {
        @Override
        public void run() {
            effectEngine.setShowHandles(false);
            view.refresh();
        }
    };
    private BeautyView view;
    /**
     * Active tool. Besides the named constants, the code also branches on 4 and 5, where 4 calls
     * startMask(true) and 5 calls startMask(false) with the eraser paint. It also branches on 30
     * (flare), 32 (stamp) and 33 (text box). 0 means no tool and is restored by commitEdit.
     */
    private int mode = 0;
    private final int modeNone = 0;
    private final int modeAdjust = 1;
    private final int modeDraw = 2;
    private final int modeSharpen = 3;
    /**
     * Index of the chosen item within the current tool, set by setMode and onItemSelected; -1
     * means none. In adjust mode, values 0 to 3 pick whether the seek bar drives brightness,
     * contrast, saturation or hue.
     */
    private int subMode = -1;

    /**
     * Reusable buffer for the alpha mask bytes. applyMask grows it only when the bitmap needs more
     * bytes than its capacity, and its backing array is passed to native code.
     */
    private ByteBuffer maskBuffer;
    /**
     * Chooses the value passed to the native merge: true sends 0xFFFFFFFF, false sends 0.
     * startMask resets it to true and toggleMaskInvert flips it.
     */
    private boolean maskInverted = true;
    /**
     * Selection shape used by modes 4 and 5. Drags, pinches and view-matrix changes update it, and
     * applyMask rasterises it into the alpha mask.
     */
    private SelectionBox effectEngine = new SelectionBox();

    private int faceCount = 0;
    private float[] faceRects = null;

    /**
     * Keeps the array reference as given. startMask reads indices 0 to 3 as left, top, right and
     * bottom when exactly one face is set; addDefaultText looks faces up by index through
     * AppHelper.getFaceRect.
     */
    public void setFaces(float[] rects, int count) {
        faceCount = count;
        faceRects = rects;
    }

    // 브러쉬
    private Paint bitmapPaint;
    private Paint brushPaint;
    private Paint innerPaint;
    private Path strokePath = new Path();
    protected Rect srcRect = new Rect();
    protected RectF dstRect = new RectF();

    /**
     * Brush style chosen in the dialog. applyBrushStyle gives style 0 alpha 80, style 2 a blur of
     * 40, style 3 a blur of 60 plus an inner white stroke, and style 1 an opaque plain stroke.
     */
    private int blurMode = 0;

    // 브러쉬 모양 선택 다이얼로그를 보여준다.
    public void showModeDialog(ImageView targetView) {
        try {
            // Dialog row i shows items[i] and sets blurMode to stypes[i], so both arrays must keep
            // the same length and order.
            String[] items = new String[4];
            int[] stypes = new int[4];
            Context ctx = view.getContext();
            items[0] = ctx.getString(R.string.decor_pen_style_normal);
            items[1] = ctx.getString(R.string.decor_pen_style_alpha1);
            items[2] = ctx.getString(R.string.decor_pen_style_alpha2);
            items[3] = ctx.getString(R.string.decor_pen_style_alpha3);

            stypes[0] = 1;
            stypes[1] = 2;
            stypes[2] = 0;
            stypes[3] = 3;

            //-- 기본값 일치되는것이 있는지 찾는다
            int selIndex = 0;
            // Preselects the row whose style equals the current blurMode; if none matches, row 0
            // stays selected.
            for (int i = 0; i < items.length; i++) {
                if (blurMode == stypes[i]) {
                    selIndex = i;
                    break;
                }
            }

            new AlertDialog.Builder(view.getContext()).setTitle(R.string.decor_caption_pen)
                    .setSingleChoiceItems(items, selIndex, (dlg, which) -> {
                        try {
                            dlg.dismiss();
                            blurMode = stypes[which];
                            // Style 0 uses a 30dp maximum and every other style 25dp. The seek bar
                            // then scales that maximum, so progress 40 with 25dp gives a stroke of
                            // 10dp.
                            brushSize = (blurMode == 0) ? AppUtil.dp2Px(30f) : AppUtil.dp2Px(25f);
                            //-- Apply seek progress
                            float brushWidth = ((float) view.getEditor().getSeekProgress() / 100.0f) * brushSize;
                            applyBrushStyle(brushPaint, brushWidth);
                        } catch (Exception e) {
                            AppUtil.handleException(e);
                        }
                    })
                    .create().show();
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    /**
     * Sets width, alpha and blur of paint for the current blurMode. A width of 0 or less keeps the
     * paint's existing width, which is how callers reapply the style after a colour change or a
     * commit. For style 3 the inner paint gets two fifths of the stroke width, e.g. 25px gives
     * 10px.
     */
    private void applyBrushStyle(Paint paint, float brushWidth) {
        try {
            if (brushWidth > 0)
                paint.setStrokeWidth(brushWidth);

            //-- disable filter
            AppHelper.setPaintBlur(brushPaint, 0);
            // Alpha goes back to opaque before the style branch, so leaving style 0 does not keep
            // its alpha of 80.
            paint.setAlpha(255);

            if (blurMode == 2) {
                AppHelper.setPaintBlur(paint, 40);
            } else if (blurMode == 3) {
                AppHelper.setPaintBlur(paint, 60);
                float inRatio = 2.0f * paint.getStrokeWidth() / 5.0f;
                innerPaint.setStrokeWidth(inRatio);
                AppHelper.setPaintBlur(innerPaint, 50);
            } else if (blurMode == 0) {
                paint.setAlpha(80);
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    /**
     * Maximum stroke width in pixels; the actual width is the seek percentage of it. setMode and
     * the style dialog overwrite this default.
     */
    private float brushSize = AppUtil.dp2Px(20);
    private Bitmap overlayBitmap = null;
    /**
     * Stamp size in screen pixels. stampPhoto maps it to photo scale and uses it as the full side
     * of the drawn square. onTouchMove stamps again once the finger has moved three quarters of
     * it.
     */
    private float sprayRadius = 0.0f;

    public ImageTune(BeautyView view) {
        this.view = view;
        initPaints();
    }

    /**
     * Sets the selection engine to its default shape and creates every paint. maskPaint and
     * eraserPaint exist only after this runs, and the constructor calls it.
     */
    public void initPaints() {
        try {
            effectEngine.setShapeType(0);
            effectEngine.setHandleFlags(true, false, true);
            effectEngine.setResizeOptions(true, false);
            effectEngine.setMaskMode(0);

            bitmapPaint = new Paint();
            bitmapPaint.setAntiAlias(true);
            bitmapPaint.setDither(true);
            bitmapPaint.setFilterBitmap(true);

            // Opaque fill used to rasterise the selection into the alpha mask; applyMask gives it
            // a blur that grows with the selection width.
            maskPaint = new Paint();
            maskPaint.setAntiAlias(true);
            maskPaint.setColor(0xFFFFFFFF);
            maskPaint.setStyle(Paint.Style.FILL);

            // Stroke paint the selection engine draws in mode 5, and that commitEdit burns into
            // the photo. Its width follows the seek bar, up to 15dp.
            eraserPaint = new Paint();
            eraserPaint.setAntiAlias(true);
            eraserPaint.setDither(true);
            eraserPaint.setColor(0xFFFFFFFF);
            eraserPaint.setStrokeWidth(5f);
            eraserPaint.setStyle(Paint.Style.STROKE);

            //-- Brush
            brushPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            brushPaint.setDither(true);
            brushPaint.setStyle(Paint.Style.STROKE);
            brushPaint.setStrokeJoin(Paint.Join.ROUND);
            brushPaint.setStrokeCap(Paint.Cap.ROUND);
            brushPaint.setColor(Color.RED);

            //-- Overlay Brush
            innerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            innerPaint.setDither(true);
            innerPaint.setColor(Color.WHITE);
            innerPaint.setStyle(Paint.Style.STROKE);
            innerPaint.setStrokeJoin(Paint.Join.ROUND);
            innerPaint.setStrokeCap(Paint.Cap.ROUND);
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    /**
     * Places a new text box and sets its default size. With faces, each call moves on to the next
     * face index, wrapping to 0, and puts a box above that face that is at least a third of the
     * photo wide. Without faces it centres a box 60% of the photo wide at a sixth of the photo
     * height. In both cases the box height is a third of its width.
     */
    public void addDefaultText(int progress) {
        try {
            Matrix matrix = view.getViewMatrix();
            Bitmap src = view.getPhotoBitmap();
            int w = src.getWidth();
            int h = src.getHeight();
            RectF winRect;
            float wh;
            if (faceCount > 0) {
                textLayer.faceIndex = textLayer.faceIndex + 1;
                if (textLayer.faceIndex < 0 || textLayer.faceIndex >= faceCount)
                    textLayer.faceIndex = 0;
                Rect faceRect = AppHelper.getFaceRect(textLayer.faceIndex, faceRects);

                // Example: for a photo 900 wide, a face 200 wide gives ww = 300 (the one-third
                // floor), while a face 400 wide gives 600. The box top sits one face height plus
                // half the box height above the face, clamped at 0.
                float ww = faceRect.width() < (float) w / 3f ? (float) w / 3f : faceRect.width() * 1.5f;
                wh = ww / 3f;
                float wx = Math.max(faceRect.centerX() - ww / 2, 0);
                float wy = Math.max(faceRect.top - faceRect.height() - wh / 2, 0);

                winRect = new RectF(wx, wy, wx + ww, wy + wh);
            } else {
                float ww = (float) w * 0.6f;
                wh = ww / 3f;
                float wx = Math.max((float) w / 2 - ww / 2, 0);
                float wy = h / 6f;
                winRect = new RectF(wx, wy, wx + ww, wy + wh);
            }

            // Font size is half the box height mapped to screen scale, and the slider maximum is
            // three times that. The starting progress is therefore always 33, a third of 100
            // truncated.
            float defaultSize = matrix.mapRadius(wh * 0.5f);
            maxTextSize = defaultSize * 3f;
            int defaultProgress = (int) ((defaultSize / maxTextSize) * 100f);
            view.getEditor().setProgressValue(defaultProgress);

            // The box is built in photo coordinates and mapped to screen only now, after its
            // height has set the font size.
            matrix.mapRect(winRect);

            textLayer.setFlipFlags(true, true, true, false);
            textLayer.setDragFlags(true, false);
            textLayer.setAlpha(255);
            textLayer.setName("Saying");
            textLayer.setBounds(winRect.left, winRect.top, winRect.right, winRect.bottom);
            // Remembered so that clampToBounds can restore this box if the layer later shrinks to
            // one pixel or less.
            textLayer.saveBounds();
            textLayer.text = view.getLocalString(R.string.decor_input_hint_saying);
            textLayer.textSize = defaultSize;
            textLayer.setSelected(true);

            view.getEditor().showSayingInput(textLayer.text);
        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }
    }

    /**
     * Starts a selection. By default it is a rectangle inset by a fifth of the visible area on
     * each side. With exactly one face, it is a region around that face, padded away from the
     * photo edges in photo coordinates and then mapped to screen. Overlay mode runs effect 2 at
     * the current progress only when a sub-item is set; the other mode uses the eraser shape and
     * runs effect 1 at 100.
     */
    public void startMask(boolean overlayMode) {
        try {
            RectF rcWin = view.getShowRect();
            float[] pf = new float[]{
                    rcWin.left + rcWin.width() / 5, rcWin.top + rcWin.height() / 5,
                    rcWin.right - rcWin.width() / 5, rcWin.bottom - rcWin.height() / 5
            };

            if (faceCount == 1) {
                //-- area around the face, source coordinates
                int realW = view.getPhotoWidth();
                int realH = view.getPhotoHeight();
                // Padding is a tenth of the shorter side, using integer division before the float
                // conversion; 1080x1920 gives 108.
                float paddingX = Math.min(realW / 10, realH / 10);
                float paddingY = paddingX;

                float fw = faceRects[2] - faceRects[0];
                float fh = faceRects[3] - faceRects[1];
                // The region reaches 60% of the face width out to each side, one face height above
                // the face and two below it. A face from x 400 to 600 gets left 280 and right 720
                // before clamping.
                float mw = fw * 1.2f / 2f;
                pf = new float[]{
                        Math.max(faceRects[0] - mw, paddingX), Math.max(faceRects[1] - fh, paddingY),
                        Math.min(faceRects[2] + mw, realW - paddingX), Math.min(faceRects[3] + fh * 2, realH - paddingY)
                };

                //-- convert to window coordinates
                Matrix matrix = view.getViewMatrix();
                matrix.mapPoints(pf);
            }

            effectEngine.reset();
            effectEngine.setLimits(rcWin.left, rcWin.top, rcWin.right, rcWin.bottom);
            effectEngine.setBounds(pf[0], pf[1], pf[2], pf[3]);

            // Every new selection starts with the inverted mask value, whatever the previous
            // selection used.
            maskInverted = true;

            if (overlayMode) {
                effectEngine.setShapeType(3);
                effectEngine.setMaskMode(0);

                //-- default overlay apply
                if (subMode >= 0) {
                    int p = view.getEditor().getSeekProgress();
                    // setMode stores the mode before calling here, so the effect's completion sees
                    // mode 4 and reapplies the mask.
                    runImageEffect(2, p);
                }
            } else {
                effectEngine.setShapeType(0);
                effectEngine.setMaskMode(2);
                effectEngine.setCustomPaint(eraserPaint);
                runImageEffect(1, 100);
            }
        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }
    }

    /**
     * True only while a gesture is in progress: an active selection drag in modes 4 and 5, or a
     * text-layer drag in mode 33. Every other mode returns false.
     */
    public boolean hasPendingEdit() {
        if (mode == 4 || mode == 5)
            return effectEngine.isActive();
        if (mode == 33)
            return textLayer.isDragging();
        return false;
    }

    /**
     * Rasterises the selection into the view's alpha mask in photo coordinates and copies those
     * bytes into maskBuffer. Native code then merges the mask into the pixels, the result is
     * pulled into photoBitmap, and hiding the handles is scheduled for 3 seconds later. Runs after
     * drags, item changes and mask inversion, and when a background effect finishes in modes 4 and
     * 5.
     */
    public void applyMask() {
        try {
            //-- draw the selection into the alpha mask (source coordinates)
            Matrix matrix = new Matrix();
            view.getViewMatrix().invert(matrix);
            // The mask blur is a tenth of the selection width at photo scale. A 400px-wide
            // selection at view scale 2 maps to 200, giving a blur radius of 20.
            float radius = matrix.mapRadius(effectEngine.getWidth());
            maskPaint.setMaskFilter(new BlurMaskFilter(radius / 10f, BlurMaskFilter.Blur.NORMAL));
            Bitmap alphaBm = view.getAlphaMask();

            Canvas canvas = new Canvas(alphaBm);
            // Clearing first leaves only the newly drawn selection in the mask.
            alphaBm.eraseColor(Color.TRANSPARENT);
            effectEngine.drawTransformed(canvas, matrix, maskPaint);

            //-- write alpha to mask
            int bytes = alphaBm.getByteCount();
            // The buffer is reallocated only when it is too small, so a larger earlier buffer is
            // reused, and bytes tells native code how much of it is valid.
            if (maskBuffer == null || bytes > maskBuffer.capacity()) {
                maskBuffer = ByteBuffer.allocate(bytes);
            }

            // copyPixelsToBuffer writes at the buffer's current position, which the previous copy
            // left at the end, so the buffer must be rewound first.
            maskBuffer.rewind();
            alphaBm.copyPixelsToBuffer(maskBuffer);
            //-- merge mask into the photo
            int inv = maskInverted ? 0xFFFFFFFF : 0;
            byte[] bb = maskBuffer.array();
            NativeFunc.procMergeInPixels(1, inv, bb, bytes);

            //-- update canvas
            BeautyHelper.nativeGetPhoto(view.photoBitmap, 2);
            view.refresh();

            scheduleRefresh(3000);
        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }
    }

    /**
     * Applies a sub-item choice for the current mode. Adjust loads that parameter's value into the
     * seek bar, and modes 4 and 5 switch the selection shape and reapply the mask. Draw opens the
     * style dialog or colour picker, flare and stamp load assets, sharpen shows a tip, and text
     * sets a frame bitmap. The view is refreshed even when a branch throws.
     */
    public void onItemSelected(BeautyEditor.DecoItem item) {
        try {
            subMode = item.index;

            if (mode == modeAdjust) {
                //-- Set Seek Progress to current seek option (mode)
                int i = item.index;
                // Indices 0 to 3 pick brightness, contrast, saturation or hue; any other index
                // sets 50.
                int p = (i == 0) ? view.getSeekBrightness() : (i == 1) ? view.getSeekContrast() :
                        (i == 2) ? view.getSeekSaturate() : (i == 3) ? view.getSeekHue() : 50;
                view.getEditor().setProgressValue(p);
            } else if (mode == 4) {
                int idx = item.index;
                if (idx == 0) {
                    effectEngine.setShapeType(3);
                } else if (idx == 1) {
                    effectEngine.setShapeType(0);
                }

                view.refresh();
                applyMask();
            } else if (mode == 5) {
                int idx = item.index;
                if (idx == 0) {
                    effectEngine.setShapeType(3);
                } else if (idx == 1) {
                    effectEngine.setShapeType(0);
                }

                view.refresh();
                applyMask();
            } else if (mode == modeDraw) {
                if (item.index == 0) {
                    showModeDialog(item.iconView);
                } else if (item.index == 1) {
                    ColorHelper.ColorSelectedListener exc = new ColorHelper.ColorSelectedListener() {
                        @Override
                        public void onColorSelected(int color) {
                            //-- update button color & preview (do not apply to image)
                            brushPaint.setColor(color);
                            applyBrushStyle(brushPaint, 0);
                            item.iconView.setColorFilter(new LightingColorFilter(color, 1));
                        }
                    };

                    int currentColor = brushPaint.getColor();
                    ColorHelper.showPicker(view.getContext(), currentColor, exc);
                }
            } else if (mode == 30) {
                //-- image flare
                if (item.index == 0) {
                    view.setDecoFlare(null);
                    view.getEditor().setSeekBarVisible(false);
                } else {
                    // Flare assets are looked up by item label under edecor_flare. If the bitmap
                    // is missing, the current flare and seek-bar visibility stay as they were.
                    String key = String.format("%s/%s.jpg", "edecor_flare", item.label);
                    Bitmap bm = ResMgr.getBitmapPath(key, 1);
                    if (bm != null) {
                        view.setDecoFlare(bm);
                        view.getEditor().setSeekBarVisible(true);
                    }
                }
            } else if (mode == 32) { //-- stamp
                // The previous stamp bitmap is recycled before it is replaced, so no other code
                // may still be drawing it.
                if (overlayBitmap != null) {
                    overlayBitmap.recycle();
                }
                overlayBitmap = ResMgr.getBitmapPath(item.path, 1);
            } else if (mode == 3) {
                //-- show dialog
                String title = view.getLocalString(R.string.decor_caption_sharpen);
                String desc = view.getLocalString(R.string.desc_decor_sharpen);
                view.showTipsDialog(title, desc, null, IdResIds.tip_sharpen);
            } else if (mode == 33) { //-- TextBox
                if (item.index == 0) {
                    textLayer.setBitmapFit(null, false);
                    textLayer.setName("None");
                } else {
                    Bitmap bm = ResMgr.getBitmapPath(item.path, 1);
                    if (bm != null) {
                        // Restores the saved bounds if the layer has shrunk to one pixel or less,
                        // before the frame bitmap is fitted to it.
                        textLayer.clampToBounds();
                        textLayer.setBitmapFit(bm, true);
                        textLayer.setName(item.path);
                    }
                }
            }
        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }

        view.refresh();
    }

    //--------- Brush Edit -------
    private Canvas targetCanvas = null;

    /**
     * Burns a screen-space stroke into the photo. The path and its width are mapped through the
     * inverse view matrix and styled on a copy of brushPaint, so the preview paint keeps its
     * screen width. The stroke is then drawn, plus the inner stroke for style 3, pushed back to
     * native code, and undo is highlighted.
     */
    public void commitPath(Path path) {
        try {
            //-- Scale path to source coordinate
            Matrix matrix = new Matrix();
            view.getViewMatrix().invert(matrix);
            Path dstPath = new Path(path);
            dstPath.transform(matrix);
            // Width scales with the path: 20px on screen at view scale 2 becomes 10px in the
            // photo.
            float brushWidth = matrix.mapRadius(brushPaint.getStrokeWidth());

            //-- commit path on canvas
            Paint paint = new Paint(brushPaint);
            applyBrushStyle(paint, brushWidth);

            if (targetCanvas == null) {
                targetCanvas = new Canvas(view.photoBitmap);
            }
            targetCanvas.drawPath(dstPath, paint);

            //-- for inner
            if (blurMode == 3) {
                targetCanvas.drawPath(dstPath, innerPaint);
            }

            //-- update
            BeautyHelper.nativeSetPhoto(view.photoBitmap, 2);
            view.getEditor().setUndoRedoHighlight(1, true);

            applyBrushStyle(brushPaint, 0);
            view.refresh();
        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }
    }

    /**
     * Records where the touch started and begins the mode's gesture. Draw and stamp modes first
     * save the current photo with nativeSetPhoto(..., 3), which toggleMaskInvert reads back to
     * undo what was drawn.
     */
    public void onTouchDown(float px, float py) {
        try {
            touchDown.set(px, py);
            touchCurrent.set(px, py);

            if (mode == 4 || mode == 5) {
                effectEngine.startDrag(touchDown.x, touchDown.y);
                if (effectEngine.isActive()) {
                    effectEngine.setShowHandles(true);
                }
            } else if (mode == modeDraw) {
                BeautyHelper.nativeSetPhoto(view.photoBitmap, 3);   //-- save previous photo info
                strokePath.reset();
                strokePath.moveTo(touchDown.x, touchDown.y);
            } else if (mode == 32) {
                //-- save undo data
                BeautyHelper.nativeSetPhoto(view.photoBitmap, 3);    //-- save previous photo info
                stampPhoto(touchDown.x, touchDown.y);
            } else if (mode == 33) {
                textLayer.onTouchDown(touchDown.x, touchDown.y);
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    /**
     * Draws the stamp bitmap as a square of side sprayRadius, at photo scale, centred on the
     * touched point. It then pushes the photo to native code and highlights undo. Does nothing
     * until a stamp item has loaded overlayBitmap.
     */
    private void stampPhoto(float px, float py) {
        try {
            if (overlayBitmap == null)
                return;

            //-- screen point to source coordinates
            Matrix matrix = new Matrix();
            view.getViewMatrix().invert(matrix);

            float[] dim = new float[]{px, py};
            matrix.mapPoints(dim);
            float radius = matrix.mapRadius(sprayRadius);
            px = dim[0];
            py = dim[1];

            srcRect.set(0, 0, overlayBitmap.getWidth(), overlayBitmap.getHeight());
            // A point at (500, 300) in photo space with radius 80 gives the rect 460,260 to
            // 540,340. The bitmap is stretched to fill that square whatever its aspect ratio.
            dstRect.set(px - radius / 2, py - radius / 2, px + radius / 2, py + radius / 2);

            //-- draw bitmap centered at the point
            if (targetCanvas == null) {
                targetCanvas = new Canvas(view.photoBitmap);
            }

            targetCanvas.drawBitmap(overlayBitmap, srcRect, dstRect, bitmapPaint);

            // update
            BeautyHelper.nativeSetPhoto(view.photoBitmap, 2);
            view.getEditor().setUndoRedoHighlight(1, true);

            view.refresh();
        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }
    }

    /**
     * 0 is idle, 1 a single-finger drag and 2 a two-finger pinch; onTouchEvent uses it to choose
     * between onTouchMove and onPinchRotate.
     */
    private int touchState = 0;
    private PointF touchDown = new PointF();
    private PointF touchCurrent = new PointF();
    /**
     * Finger spacing and angle when the second finger landed; pinch values are measured as
     * differences from these.
     */
    private float startSpacing = 1.0f;
    private float startDegree = 0.0f;

    /**
     * Ends the mode's gesture. Draw mode runs the stroke to the last point and commits it. Modes 4
     * and 5 finish the drag and reapply the mask only if a drag was active. Text mode saves the
     * new bounds after a resize.
     */
    public void onTouchUp() {
        try {
            // An empty path means the stroke never started or a second finger dropped it, so
            // nothing is committed.
            if (mode == modeDraw && !strokePath.isEmpty()) {
                strokePath.lineTo(touchCurrent.x, touchCurrent.y);

                //-- commit stroke path on bitmap
                commitPath(strokePath);

                strokePath.reset();
            } else if (mode == 4 || mode == 5) {
                boolean active = effectEngine.isActive();
                effectEngine.finishDrag();
                if (active) {
                    applyMask();
                }
            } else if (mode == 33) {
                boolean preDrag = textLayer.isResizing();
                textLayer.onTouchUp();
                if (preDrag) {
                    //-- update bounds for text layer
                    textLayer.saveBounds();
                    textLayer.reset();
                    view.getEditor().clearSayingInput();
                }
            }
        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }
    }

    public void onTouchMove(float px, float py) {
        try {
            // Distances are measured from touchDown, which draw and stamp modes move forward as
            // they go, so the checks below act as step thresholds.
            float dx = Math.abs(px - touchDown.x);
            float dy = Math.abs(py - touchDown.y);

            if (mode == 4 || mode == 5) {
                effectEngine.updateDrag(px, py);
            } else if (mode == modeDraw) {
                //-- limit move distance
                if (dx >= brushPaint.getStrokeWidth() || dy >= brushPaint.getStrokeWidth()) {
                    // Each segment is a quadratic curve with the previous point as control and the
                    // midpoint as end, which smooths the stroke. Moves shorter than the stroke
                    // width on both axes are skipped.
                    strokePath.quadTo(touchDown.x, touchDown.y, (px + touchDown.x) / 2, (py + touchDown.y) / 2);
                    touchDown.set(px, py);
                }
            } else if (mode == 32) {
                //-- limit move distance
                if (dx >= sprayRadius * 0.75f || dy >= sprayRadius * 0.75f) {
                    stampPhoto(px, py);
                    touchDown.set(px, py);
                }
            } else if (mode == 33 && textLayer.isDragging()) {
                //-- update rect
                textLayer.onTouchMove(px, py);
            }
        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }
    }

    /**
     * scale is a difference in finger spacing in pixels, not a ratio, and angle is a difference in
     * degrees, both measured from the start of the pinch.
     */
    public void onPinchRotate(float scale, float angle) {
        try {
            if (mode == 4 || mode == 5) {
                if (effectEngine.isActive()) {
                    effectEngine.setOffset(scale, angle);
                }
            } else if (mode == 33) {
                if (textLayer.isDragging()) {
                    //-- update rect
                    textLayer.setSelected(false);
                    textLayer.onTouchRotate(scale, angle);
                }
            }
        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }
    }

    /**
     * Draws the live preview over the view: the selection, the stroke in progress using the
     * screen-space paints, or the text layer.
     */
    public void draw(Canvas canvas) {
        try {
            if (mode == 4 || mode == 5) {
                effectEngine.draw(canvas);
            } else if (mode == modeDraw && !strokePath.isEmpty()) {
                canvas.drawPath(strokePath, brushPaint);
                if (blurMode == 3)
                    canvas.drawPath(strokePath, innerPaint);
            } else if (mode == 33) {
                textLayer.draw(canvas);
            }
        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }
    }

    // Textlayer
    private float maxTextSize = AppUtil.dp2Px(100.0f);

    public int getTextColor() {
        return textLayer.textColor;
    }

    public void setTextColor(int color) {
        textLayer.textColor = color;
        view.refresh();
    }

    public void setTypeface(Typeface typeface) {
        textLayer.typeface = typeface;
        view.refresh();
    }

    /**
     * After the text changes, the layer returns to its saved bounds if it has shrunk to one pixel
     * or less.
     */
    public void setText(String text) {
        textLayer.text = text;
        textLayer.clampToBounds();
        view.refresh();
    }

    /**
     * Dispatches raw events by masked action and refreshes the view after every event, including
     * ones that throw.
     */
    public void onTouchEvent(MotionEvent event) {
        try {
            int touchAction = event.getAction() & MotionEvent.ACTION_MASK;
            switch (touchAction) {
                case MotionEvent.ACTION_POINTER_DOWN:
                    startSpacing = MathUtil.spacing(event);
                    startDegree = MathUtil.calcDegree(event);
                    // A second finger drops the stroke in progress: nothing is drawn on touch-up.
                    strokePath.reset();
                    touchState = 2;
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    // Lifting one of two fingers ends the gesture through onTouchUp and returns to
                    // idle, so later moves are ignored until a new down.
                    onTouchUp();
                    touchState = 0;
                    break;
                case MotionEvent.ACTION_MOVE:
                    touchCurrent.set(event.getX(), event.getY());
                    if (touchState == 1) {
                        onTouchMove(touchCurrent.x, touchCurrent.y);
                    } else if (touchState == 2) {
                        float dist = MathUtil.spacing(event);
                        // A spacing of 10px or less gives a scale of 0.
                        float scl = dist > 10.0f ? dist - startSpacing : 0;

                        float dgr = 0.0f;
                        if (event.getPointerCount() >= 2)
                            dgr = MathUtil.calcDegree(event) - startDegree;

                        onPinchRotate(scl, dgr);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    onTouchUp();
                    touchState = 0;
                    break;
                case MotionEvent.ACTION_DOWN:
                    onTouchDown(event.getX(), event.getY());
                    touchState = 1;
                    break;
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }

        view.refresh();
    }

    /**
     * Removing the pending callback first makes repeated calls restart the delay rather than queue
     * several refreshes.
     */
    public void scheduleRefresh(int delay) {
        view.removeCallbacks(delayedRefresh);
        view.postDelayed(delayedRefresh, delay);
    }

    // -- text area
    private TextLayer textLayer = new TextLayer();
    private Paint maskPaint;
    private Paint eraserPaint;

    /**
     * Sticker item that also draws a centred, rotated text string. textSize is kept at screen
     * scale and rescaled when the view matrix changes.
     */
    class TextLayer extends StickerItem {
        public String text;
        public float textSize = 10.0f;
        public int textColor = Color.parseColor("#fd006a");
        public Typeface typeface;
        public boolean shadow;
        /**
         * Starts at -1 so that the first addDefaultText call increments it to face 0.
         */
        public int faceIndex = -1;
        private RectF textBounds = null;
        private Paint textPaint = new Paint();

        public TextLayer() {
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setAntiAlias(true);
            textPaint.setDither(true);
        }

        @Override
        protected void drawExtras(Canvas canvas, RectF dstRect, float angle, float scaling) {
            try {
                float left = dstRect.left;
                float top = dstRect.top;
                float dstWidth = dstRect.width();
                float dstHeight = dstRect.height();

                float x = left + dstWidth / 2;
                float y = top + dstHeight / 2;

                //-- apply matrix
                float tsz = textSize * scaling;
                textPaint.setTextSize(tsz);
                textPaint.setColor(textColor);
                if (typeface != null)
                    textPaint.setTypeface(typeface);
                if (shadow) {
                    textPaint.setShadowLayer(1.0f, 1.0f, 1.0f, Color.BLACK);
                } else {
                    textPaint.clearShadowLayer();
                }

                // Shifting the baseline by half of ascent plus descent centres the text vertically
                // on y. An ascent of -30 and descent of 8 give a baseline of y + 11.
                float baseline = y - (textPaint.descent() + textPaint.ascent()) / 2f;

                // Rotation is wrapped in save and restore so it does not carry over to later
                // drawing on the same canvas.
                canvas.save();
                canvas.rotate(angle, x, y);
                canvas.drawText(text, x, baseline, textPaint);
                canvas.restore();
            } catch (Exception e) {
                AppUtil.handleException(e);
            }
        }

        @Override
        public void adjustForMatrix(Matrix oldMatrix, Matrix newMatrix) {
            super.adjustForMatrix(oldMatrix, newMatrix);
            try {
                Matrix invMatrix = new Matrix();
                oldMatrix.invert(invMatrix);
                float rz = invMatrix.mapRadius(textSize);
                textSize = newMatrix.mapRadius(rz);
            } catch (Exception e) {
                AppUtil.handleException(e);
            }
        }

        public void saveBounds() {
            textBounds = copyBounds();
        }

        /**
         * Restores the saved bounds only when the displayed width or height is 1px or less. Does
         * nothing before saveBounds has run.
         */
        public void clampToBounds() {
            if (textBounds == null)
                return;

            float cw = getDisplayWidth();
            float ch = getDisplayHeight();
            if (cw <= 1.0f || ch <= 1.0f) {
                setBoundsRect(textBounds);
            }
        }
    }


    /**
     * Stores the mode and sub-mode, then prepares that mode from the current seek progress. Draw
     * and stamp modes create a fresh canvas over photoBitmap. Draw mode also resets the style to 1
     * with a 25dp maximum.
     */
    public void setMode(int mode, int subMode) {
        try {
            this.mode = mode;
            this.subMode = subMode;

            int mProgress = view.getEditor().getSeekProgress();

            if (mode == modeAdjust) {
                // 현재 보이는 Mode에 해당한 seekProgress값을 설정해준다.
                view.saveAdjust();

                if (this.subMode >= 0) {
                    int i = this.subMode;
                    int p = (i == 0) ? view.getSeekBrightness() : (i == 1) ? view.getSeekContrast() :
                            (i == 2) ? view.getSeekSaturate() : (i == 3) ? view.getSeekHue() : 50;
                    view.getEditor().setProgressValue(p);
                }
            } else if (mode == 4) {
                startMask(true);
            } else if (mode == 5) {
                startMask(false);

                // Eraser width is the progress percentage of 15dp, so 50 gives 7.5dp in pixels.
                float brushWidth = ((float) mProgress / 100.0f) * AppUtil.dp2Px(15f);
                eraserPaint.setStrokeWidth(brushWidth);
            } else if (mode == modeDraw) {
                blurMode = 1;
                brushSize = AppUtil.dp2Px(25);
                //-- apply to paint
                float brushWidth = ((float) mProgress / 100.0f) * brushSize;
                applyBrushStyle(brushPaint, brushWidth);

                // In draw mode, sub-item 1 opens the colour picker, so its icon is tinted with the
                // brush colour.
                BeautyEditor.DecoItem subItem = view.getEditor().getSubItem(1);
                if (subItem != null) {
                    subItem.iconView.setColorFilter(new LightingColorFilter(brushPaint.getColor(), 1));
                }

                targetCanvas = new Canvas(view.photoBitmap);
                view.getEditor().setScaleFactor(brushSize);
            } else if (mode == 32) {//-- stamp
                sprayRadius = ((float) mProgress / 100.0f) * maxRadius;

                targetCanvas = new Canvas(view.photoBitmap);
                view.showHintCenter(IdResIds.tip_stamp);
                view.getEditor().setScaleFactor(maxRadius);
            } else if (mode == 33) {//-- text box
                addDefaultText(mProgress);
            }
        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }

        view.refresh();
    }

    /**
     * Keeps the screen-space selection and text layer aligned with the photo when the view is
     * zoomed or panned.
     */
    public void onMatrixChanged(Matrix oldViewMat, Matrix newViewMat) {
        try {
            if (mode == 4 || mode == 5) {
                effectEngine.transform(oldViewMat, newViewMat);
            } else if (mode == 33) {
                textLayer.adjustForMatrix(oldViewMat, newViewMat);
            }
        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }

        view.refresh();
    }

    /**
     * Runs native effect id at the given progress on a background thread behind a loading dialog,
     * then calls copyPixels(2, 3). On completion in modes 4 and 5, it reapplies the mask so the
     * result is merged through the current selection.
     */
    public void runImageEffect(final int id, final int progress) {
        Log.d("ImageTune", "# procImageEffect...");

        new BackgroundTask() {
            @Override
            protected Boolean doInBackground() {
                byte[] pt = new byte[]{1, 0};
                NativeFunc.procImageEffect(id, progress, pt, 0);
                NativeFunc.copyPixels(2, 3);

                return true;
            }

            @Override
            protected void onPreExecute() {
                DlgUtil.showLoading(view.getContext());
            }

            @Override
            protected void onPostExecute(Object result) {
                onDone((Boolean) result);
            }

            protected void onDone(Boolean success) {
                DlgUtil.hideLoading();

                if (mode == 4 || mode == 5)
                    applyMask();
            }
        }.execute(view.getEditor());
    }

    /**
     * Runs native effect 4 at the given strength in the background, then loads the result into
     * photoBitmap on the UI thread. An exception in the native call is handled and the task still
     * returns true, so the photo is reloaded either way.
     */
    public void runSharpen(final int progress) {
        Log.d("ImageTune", "# procImageSharpen  progress = " + progress);

        new BackgroundTask() {
            @Override
            protected Boolean doInBackground() {
                try {
                    byte[] pt = new byte[]{0};
                    NativeFunc.procImageEffect(4, progress, pt, 0);
                } catch (Exception ex) {
                    AppUtil.handleException(ex);
                }

                return true;
            }

            @Override
            protected void onPreExecute() {
                DlgUtil.showLoading(view.getContext());
            }

            @Override
            protected void onPostExecute(Object result) {
                onDone((Boolean) result);
            }

            protected void onDone(Boolean success) {
                //-- 로딩을 끝낸다.
                DlgUtil.hideLoading();
                // Runs on the UI thread and writes the result into view.photoBitmap.
                BeautyHelper.nativeGetPhoto(view.photoBitmap, 2);
                //-- 화면을 갱신한다.
                view.refresh();
            }
        }.execute(view.getEditor());
    }

    /**
     * In modes 4 and 5, flips the inversion and reapplies the mask; in mode 5 the selection's mask
     * mode follows, 2 when inverted and 1 when not. In draw and stamp modes it instead restores
     * the photo saved at the last touch-down, pushes it back to native code and clears the undo
     * highlight.
     */
    public void toggleMaskInvert(int newMode) {
        try {
            if (mode == 4 || mode == 5) {
                maskInverted = !maskInverted;
                if (mode == 5)
                    effectEngine.setMaskMode(maskInverted ? 2 : 1);
                applyMask();
            } else if (mode == modeDraw || mode == 32) {
                //-- restore adjust
                BeautyHelper.nativeGetPhoto(view.photoBitmap, 3);
                BeautyHelper.nativeSetPhoto(view.photoBitmap, 2);

                view.getEditor().setUndoRedoHighlight(1, false);
            }
        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }
    }

    /**
     * Finishes the current tool. When applying, adjust bakes the colour filter into the bitmap,
     * mode 5 draws the eraser shape, flare draws the flare and text draws the layer, each in photo
     * coordinates. When discarding, adjust and flare are rolled back. Either way, mode returns to
     * 0, the selection and text layer are reset, and the stamp bitmap and canvas are released.
     */
    public void commitEdit(boolean applyChange) {
        try {
            if (applyChange) {
                if (mode == modeAdjust) {
                    // 애플리케이션 인자설정을 실제 Bitmap에 적용시킨다.
                    Canvas canvas = new Canvas(view.photoBitmap);
                    Paint paint = new Paint();
                    paint.setColorFilter(view.getColorFilter());
                    // Drawing the bitmap onto a canvas over itself applies the colour filter in
                    // place.
                    canvas.drawBitmap(view.photoBitmap, 0, 0, paint);

                    BeautyHelper.nativeSetPhoto(view.photoBitmap, 2);
                    view.resetAdjust();
                } else if (mode == 5) {
                    Canvas canvas = new Canvas(view.photoBitmap);

                    //-- Scale path to source coordinate
                    Matrix matrix = new Matrix();
                    view.getViewMatrix().invert(matrix);
                    // The eraser width is converted to photo scale and stays that way on the paint
                    // until setMode or applyProgress sets it again.
                    float radius = matrix.mapRadius(eraserPaint.getStrokeWidth());
                    eraserPaint.setStrokeWidth(radius);
                    effectEngine.drawTransformed(canvas, matrix, eraserPaint);

                    // update
                    BeautyHelper.nativeSetPhoto(view.photoBitmap, 2);
                } else if (mode == 30) {
                    view.drawDecoFlare();
                } else if (mode == 33) {
                    Canvas canvas = new Canvas(view.photoBitmap);

                    //-- Scale path to source coordinate
                    Matrix matrix = new Matrix();
                    view.getViewMatrix().invert(matrix);
                    textLayer.drawWithMatrix(canvas, matrix);

                    // update
                    BeautyHelper.nativeSetPhoto(view.photoBitmap, 2);
                }
            } else {
                if (mode == modeAdjust) {
                    view.restoreAdjust();
                } else if (mode == 30) {
                    view.setDecoFlare(null);
                }
            }

            mode = 0;
            effectEngine.reset();
            textLayer.reset();

            if (overlayBitmap != null) {
                overlayBitmap.recycle();
            }
            overlayBitmap = null;

            targetCanvas = null;
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    /**
     * Live seek-bar handler. It updates the settings that are cheap to change on every move:
     * adjust values, eraser width, flare alpha, stamp size and text size.
     */
    public void applyProgress(int progress) {
        try {
            if (mode == modeAdjust) {
                // 애플리케이션 인자변경
                if (subMode == 0) {
                    view.setBrightnessProgress(progress);
                } else if (subMode == 1) {
                    view.setContrastProgress(progress);
                } else if (subMode == 2) {
                    view.setSaturationProgress(progress);
                } else if (subMode == 3) {
                    view.setHueProgress(progress);
                }
            } else if (mode == 5) {
                float brushWidth = ((float) progress / 100.0f) * AppUtil.dp2Px(15f);
                eraserPaint.setStrokeWidth(brushWidth);
            } else if (mode == 30) {
                // Progress maps linearly to alpha, so 40 gives 102.
                int fmAlpha = (int) (((float) progress / 100.0f) * 255f);
                view.setAlphaFlare(fmAlpha);
            } else if (mode == 32) {//-- stamp
                sprayRadius = ((float) progress / 100.0f) * maxRadius;
            } else if (mode == 33) {
                // Progress 33 with a 120px maximum gives 39.6px.
                textLayer.textSize = ((float) progress / 100.0f) * maxTextSize;
            }
        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }

        view.refresh();
    }

    /**
     * Seek-bar release handler for costly work: it reruns the overlay effect, resizes the brush or
     * reruns sharpening. Progress is raised to at least 1, so a release at 0 still applies
     * strength 1.
     */
    public void applyFinalProgress(int progress) {
        try {
            progress = Math.max(1, progress);

            if (mode == 4) {
                effectEngine.setShowHandles(false);
                runImageEffect(2, progress);
            } else if (mode == modeDraw) {
                float brushWidth = ((float) progress / 100.0f) * brushSize;
                applyBrushStyle(brushPaint, brushWidth);
            } else if (mode == 3) {
                runSharpen(progress);
            }
        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }

        view.refresh();
    }
}
