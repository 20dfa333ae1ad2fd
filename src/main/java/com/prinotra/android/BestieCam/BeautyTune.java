/*
 * Runs the beauty-editing tools of a photo editor, where the integer mode set by setMode picks
 * which tool reacts to seek-bar progress, strip-item selection and touches. Touch events go from
 * handleTouch to onTouchDown, onTouchMove and onTouchUp, which build a brush path, drag a
 * selection band or record start and end points. On release those are handed to a processing
 * method. Heavier work runs in BackgroundTask subclasses that show a loading dialog, call native
 * routines and filter helpers on view.photoBitmap, then refresh the view. Shared state includes
 * mode, filterIndex, effectStrength, brush and heal sizes, stretchPercent and the face landmarks
 * that setFaceData must supply before procSlimFace can reshape.
 */
package com.prinotra.android.BestieCam;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.MaskFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.prinotra.android.BestieCam.libapi.AppUtil;
import com.prinotra.android.BestieCam.libapi.BackgroundTask;
import com.prinotra.android.BestieCam.libapi.Log;
import com.prinotra.android.BestieCam.libapi.MathUtil;
import com.prinotra.android.BestieCam.libapi.PrefSave;

import java.nio.ByteBuffer;

import app.filter.a_2;
import app.filter.LookupFilter;

public class BeautyTune {
    /**
     * Active tool; 0 until setMode runs. Most handlers branch on it, and a mode with no branch is
     * silently ignored.
     */
    private int mode = 0;
    /**
     * Selected strip item, written by setMode and onItemSelected and -1 before either runs. It
     * indexes filterNames in procBeautyTone and view.subSeeks in procBeautySmooth, and it is
     * passed to the native effect in procBeautyFlesh.
     */
    private int filterIndex = -1;
    private BeautyView view = null;
    private int faceCount = 0;
    /**
     * Landmark array from setFaceData; procSlimFace reads only indices 0 to 3, as the left, top,
     * right and bottom of a face box.
     */
    private float[] landmarkPoints = null;
    /**
     * Screen-pixel width of the whiten, burn and dodge brushes; applyBrushStroke maps it into
     * image pixels before painting the mask.
     */
    final float defaultStrokeWidth = AppUtil.dp2Px(50.0f);
    final int defaultSize = 50;
    /**
     * Lookup-image names for procBeautyTone; filterIndex 0 to 4 picks one, and other indices skip
     * the lookup pass.
     */
    final String[] filterNames = {"Sweet", "Mellow", "Citrus", "Elegant", "Avenue"};
    /**
     * Level passed to the native effect for brush modes 15, 16 and 17; it starts at 50 and follows
     * the seek bar.
     */
    private int effectStrength = defaultSize;

    /**
     * Blemish brush width at progress 100; progress 50 gives half of it.
     */
    private static float maxStroke = AppUtil.dp2Px(30.0f);
    private float blemishWidth = AppUtil.dp2Px(10.0f);
    /**
     * Cached soft circular ALPHA_8 mask for spot healing, rebuilt by makeSpotMask only when the
     * size changes and recycled by release.
     */
    private Bitmap maskBitmap = null;
    /**
     * Reused buffer for the brush mask; applyBrush reallocates it only when a larger mask arrives.
     */
    private ByteBuffer maskBuffer = null;

    /**
     * Level passed to the native slim call in procImageSlim; setMode(13) sets it to 0.
     */
    private int slimLevel = 0;
    private static float maxRadius = AppUtil.dp2Px(50.0f);
    /**
     * Heal size in screen pixels; the guide circles and the minimum drag in onTouchUp both use
     * half of it.
     */
    private float radius = 35.0f;

    /**
     * Band that the taller tool (mode 19) stretches; its bounds are kept in screen coordinates and
     * mapped to image pixels when applied.
     */
    private SelectionBox selectionBox = new SelectionBox();
    /**
     * Extra band height as a percent of the band height; 0 means no stretch is pending.
     */
    private int stretchPercent = 0;
    private Paint bitmapPaint;
    private Paint textPaint;

    private Paint guidePaint;
    private Paint dashPaint;

    /**
     * Brush stroke in screen coordinates, drawn live by drawOverlay and copied and transformed by
     * applyBrushStroke.
     */
    private Path strokePath = new Path();
    private Paint brushPaint;

    /**
     * Scratch rectangles reused by applyStretch and drawStretchGuide, so no rectangles are
     * allocated on each draw.
     */
    private Rect srcRect = new Rect();
    private Rect dstRect = new Rect();
    private RectF srcRectF = new RectF();
    private RectF dstRectF = new RectF();

    /**
     * 1 while exactly one finger is down, 2 once a second finger lands, 0 after lift; moves and
     * release actions run only at 1.
     */
    private int pointerCount = 0; //down count
    /**
     * Touch start, and for brush modes the last smoothing anchor, which onTouchMove advances.
     */
    private PointF startPoint = new PointF();
    private PointF currentPoint = new PointF();

    public BeautyTune(BeautyView _view) {
        view = _view;
        // Paints must exist before setMode runs, because setMode changes brushPaint's stroke width
        // and blur.
        initPaints();
    }

    /**
     * Switches to a tool and prepares it from the current seek progress. The filter modes 10 and
     * 20 apply when the editor selects their strip item (onItemSelected).
     */
    public void setMode(int _mode, int _index) {
        mode = _mode;
        filterIndex = _index;
        // Progress is read once and means something different per mode: a strength, a brush width
        // or a heal size.
        int progress = view.getEditor().getSeekProgress();
        if (mode == 11) {
            view.setSubSeeks(progress, 30, 0);
            // Smoothing is applied at once with the current progress, so the preview matches the
            // slider on entry.
            procBeautySmooth(progress);
        } else if (mode == 13) {
            view.showHintCenter(IdResIds.imageSlimHint);
            slimLevel = 0;
        } else if (mode == 15) {
            // Whiten, burn and dodge share a wide brush blurred at 50 so stroke edges fade; only
            // the label, tips and native effect differ.
            effectStrength = progress;
            brushPaint.setStrokeWidth(defaultStrokeWidth);
            AppHelper.setPaintBlur(brushPaint, 50);

            String title = view.getLocalString(ResourceIdTable.skinWhitenLabel);
            view.getEditor().setLabelPrefix(title);

            // the tips dialog is shown only once
            if (PrefSave.getInt("Beauty_SkinWhiten_Tips", 0) > 0)
                view.showHintCenter(IdResIds.brushIcon);
            else {
                title = view.getLocalString(ResourceIdTable.skinWhitenTitle);
                String message = view.getLocalString(ResourceIdTable.skinWhitenTips);
                view.showTipsDialog(title, message, null, IdResIds.brushIcon);
                PrefSave.setInt("Beauty_SkinWhiten_Tips", 1);
            }
        } else if (mode == 16) {
            effectStrength = progress;
            brushPaint.setStrokeWidth(defaultStrokeWidth);
            AppHelper.setPaintBlur(brushPaint, 50);

            String title = view.getLocalString(ResourceIdTable.colorBurnLabel);
            view.getEditor().setLabelPrefix(title);

            if (PrefSave.getInt("Beauty_ColorBurn_Tips", 0) > 0)
                view.showHintCenter(IdResIds.brushIcon);
            else {
                title = view.getLocalString(ResourceIdTable.colorBurnTitle);
                String message = view.getLocalString(ResourceIdTable.colorBurnTips);
                view.showTipsDialog(title, message, null, IdResIds.brushIcon);
                PrefSave.setInt("Beauty_ColorBurn_Tips", 1);
            }
            // Burn and dodge pass 0 here, while blemish and heal pass their maximum size.
            view.getEditor().setScaleFactor(0.0f);
        } else if (mode == 17) {
            effectStrength = progress;
            brushPaint.setStrokeWidth(defaultStrokeWidth);
            AppHelper.setPaintBlur(brushPaint, 50);

            String title = view.getLocalString(ResourceIdTable.colorDodgeLabel);
            view.getEditor().setLabelPrefix(title);

            if (PrefSave.getInt("Beauty_ColorDodge_Tips", 0) > 0)
                view.showHintCenter(IdResIds.brushIcon);
            else {
                title = view.getLocalString(ResourceIdTable.colorDodgeTitle);
                String message = view.getLocalString(ResourceIdTable.colorDodgeTips);
                view.showTipsDialog(title, message, null, IdResIds.brushIcon);
                PrefSave.setInt("Beauty_ColorDodge_Tips", 1);
            }
            view.getEditor().setScaleFactor(0.0f);
        } else if (mode == 14) {
            // Width scales linearly with progress, e.g. progress 40 gives 0.4 × maxStroke.
            blemishWidth = (progress / 100.0f) * maxStroke;
            brushPaint.setStrokeWidth(blemishWidth);
            // Blur 0 gives the blemish brush a hard edge, unlike the other brush modes.
            AppHelper.setPaintBlur(brushPaint, 0);

            if (PrefSave.getInt("Beauty_Blemish_Tips", 0) > 0)
                view.showHintCenter(IdResIds.brushIcon);
            else {
                String title = view.getLocalString(ResourceIdTable.blemishTitle);
                String message = view.getLocalString(ResourceIdTable.blemishTips);
                view.showTipsDialog(title, message, null, IdResIds.brushIcon);
                PrefSave.setInt("Beauty_Blemish_Tips", 1);
            }
            view.getEditor().setScaleFactor(maxStroke);
        } else if (mode == 19) {
            // Taller tool starts fresh: the view's stretch is cleared, progress and stretchPercent
            // go to 0, and the band returns to its default place.
            view.clearStretch();
            view.getEditor().setProgressValue(0);
            stretchPercent = 0;

            initSelection();

            // After the first visit this returns with no hint, unlike the other modes.
            if (PrefSave.getInt("Beauty_Taller_Tips", 0) > 0) return;

            final String title = view.getLocalString(ResourceIdTable.tallerTitle);
            view.showTipsDialog(title, null, null, IdResIds.tallerIcon);
            String tag = "Beauty_Taller_Tips";
            PrefSave.setInt(tag, 1);
        } else if (mode == 18) {
            // Heal size in screen pixels, e.g. progress 70 gives round(0.7 × maxRadius).
            radius = Math.round((progress / 100.0f) * maxRadius);
            view.showHintCenter(IdResIds.healHint);
            view.getEditor().setScaleFactor(maxRadius);
        }
    }

    /**
     * Called from onItemSelected with the item index as _style, so item 0 skips face reshaping.
     * The filter's three arguments come from progress, e.g. 60 gives 60, 30 and 12. The tone pass
     * then runs on the same worker thread.
     */
    public void procAutoBeauty(int _style, int progress) {
        Log.d("BeautyTune", "# processAutoBeauty  level = " + _style);

        new BackgroundTask<Boolean>() {
            @Override
            protected void onPreExecute() {
                DlgUtil.showLoading(view.getContext());
            }

            @Override
            protected Boolean doInBackground() {
                try {
                    // reshape the face first when a style level is chosen
                    if (_style > 0) {
                        procSlimFace(_style);
                        // The source passed to nativeGetPhoto depends on whether reshaping ran: 2
                        // after procSlimFace, 1 otherwise.
                        BeautyHelper.nativeGetPhoto(view.photoBitmap, 2);
                    } else
                        BeautyHelper.nativeGetPhoto(view.photoBitmap, 1);

                    a_2 bf = new a_2(0);
                    bf.h(progress, progress / 3 + 10, progress / 5);
                    TexelHelper.applyFilterOnImage(bf, view.photoBitmap);

                    // Must come before procBeautyTone, which begins by reading back with
                    // nativeGetPhoto(…, 3).
                    BeautyHelper.nativeSetPhoto(view.photoBitmap, 3);

                    procBeautyTone(progress);
                } catch (Exception e) {
                    AppUtil.handleException(e);
                    return Boolean.FALSE;
                }
                return Boolean.TRUE;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                DlgUtil.hideLoading();
                // The twinkle plays only on success, but the view is invalidated either way.
                if (result)
                    view.startTwinkle(20);
                view.invalidate();
            }
        }.execute(view.getEditor());
    }

    /**
     * Mode 42 runs a named curve filter; modes 40 and 41 load a lookup image from their own
     * folder. progress goes to procMergeInPixels, the same call onProgress repeats for filter
     * modes, so the strength can change later without reloading the lookup.
     */
    public void procBeautyFilter(final String _filter, final int progress) {
        Log.d("BeautyTune", "# procBeautyFilter... " + _filter);

        new BackgroundTask<Boolean>() {
            @Override
            protected void onPreExecute() {
                DlgUtil.showLoading(view.getContext());
            }

            @Override
            protected Boolean doInBackground() {
                if (mode == 42) {
                    BeautyHelper.nativeCurveFilter(
                            String.format("%s/%s", "efilter_curve", _filter), 0);
                    NativeFunc.procMergeInPixels(
                            1,
                            progress, new byte[1], 0);
                } else {
                    String path = null;
                    if (mode == 40)
                        path = String.format("%s/%s.jpg", "efilter_sweet", _filter);
                    else if (mode == 41)
                        path = String.format("%s/%s.jpg", "efilter_spark", _filter);

                    LookupFilter bf = TexelHelper.getLoopkupFilter(path, 1.0f);
                    // A lookup that fails to load returns FALSE, so onPostExecute neither shows
                    // the toast nor refreshes.
                    if (bf == null) return Boolean.FALSE;

                    BeautyHelper.nativeGetPhoto(view.photoBitmap, 1);
                    TexelHelper.applyFilterOnImage(bf, view.photoBitmap);
                    BeautyHelper.nativeSetPhoto(view.photoBitmap, 3);

                    NativeFunc.procMergeInPixels(1,
                            progress, new byte[1], 0);
                }
                BeautyHelper.nativeGetPhoto(view.photoBitmap, 2);
                return Boolean.TRUE;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                DlgUtil.hideLoading();
                if (result) {
                    view.getEditor().showToastText(_filter);
                    view.refresh();
                }
            }
        }.execute(view.getEditor());
    }

    /**
     * The native effect is chosen by filterIndex, then copyPixels(2, 3) and a merge at progress
     * follow. onProgress in mode 20 reruns only the merge, so dragging the slider does not repeat
     * the effect. Exceptions are only reported, and the task still returns TRUE.
     */
    public void procBeautyFlesh(final int progress) {
        Log.d("BeautyTune", "# procBeautyFlesh  progress = " + progress);

        new BackgroundTask<Boolean>() {
            @Override
            protected void onPreExecute() {
                DlgUtil.showLoading(view.getContext());
            }

            @Override
            protected Boolean doInBackground() {
                try {
                    NativeFunc.procImageEffect(5, filterIndex, new byte[1], 0);
                    BeautyHelper.nativeGetPhoto(view.photoBitmap, 2);

                    NativeFunc.copyPixels(2, 3);

                    NativeFunc.procMergeInPixels(1,
                            progress, new byte[1], 0);

                    BeautyHelper.nativeGetPhoto(view.photoBitmap, 2);
                } catch (Exception e) {
                    AppUtil.handleException(e);
                }
                return Boolean.TRUE;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                DlgUtil.hideLoading();
                view.refresh();
            }
        }.execute(view.getEditor());
    }

    /**
     * Runs on the calling thread: a worker thread from procAutoBeauty, or the UI thread from
     * onProgress. The lookup strength is progress/100 × 0.7, e.g. 50 gives 0.35.
     */
    public void procBeautyTone(final int progress) {
        try {
            BeautyHelper.nativeGetPhoto(view.photoBitmap, 3);

            if (filterIndex < filterNames.length) {
                LookupFilter bf = TexelHelper.getLoopkupFilter(
                        String.format("%s/%s.jpg", "efilter_sweet", filterNames[filterIndex]),
                        (progress / 100.0f) * 0.7f
                );
                if (bf != null)
                    TexelHelper.applyFilterOnImage(bf, view.photoBitmap);
            }

            // The extra native effect applies only from progress 50 up, at level round(progress ×
            // 0.5), e.g. 80 gives 40.
            if (progress >= 50) {
                int level = Math.round((progress / 100.0f) * 50.0f);
                BeautyHelper.nativeSetPhoto(view.photoBitmap, 2);
                NativeFunc.procImageEffect(11, level, new byte[1], 0);
                BeautyHelper.nativeGetPhoto(view.photoBitmap, 2);
            }

            BeautyHelper.nativeSetPhoto(view.photoBitmap, 2);
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
        view.refresh();
    }

    public void procBeautySmooth(final int progress) {
        Log.d("BeautyTune", "# procBeautySmooth  progress = " + progress);

        new BackgroundTask<Boolean>() {
            @Override
            protected void onPreExecute() {
                DlgUtil.showLoading(view.getContext());
            }

            @Override
            protected Boolean doInBackground() {
                try {
                    // Stores this slider's value at filterIndex, then passes all three stored
                    // sub-seeks, so moving one sub-slider keeps the other two.
                    view.subSeeks[filterIndex] = progress;
                    a_2 bf = new a_2(1);
                    bf.h(view.getSubSeek(0), view.getSubSeek(1), view.getSubSeek(2));
                    BeautyHelper.nativeGetPhoto(view.photoBitmap, 1);
                    TexelHelper.applyFilterOnImage(bf, view.photoBitmap);
                    BeautyHelper.nativeSetPhoto(view.photoBitmap, 2);
                } catch (Exception e) {
                    AppUtil.handleException(e);
                }
                return Boolean.TRUE;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                DlgUtil.hideLoading();
                view.refresh();
            }
        }.execute(view.getEditor());
    }

    /**
     * Reshapes with progress as the level; procSlimFace needs landmarks from setFaceData first.
     */
    public void procFaceReshape(final int progress) {
        Log.d("BeautyTune", "# procFaceReshape... ");

        new BackgroundTask<Boolean>() {
            @Override
            protected void onPreExecute() {
                DlgUtil.showLoading(view.getContext());
            }

            @Override
            protected Boolean doInBackground() {
                procSlimFace(progress);
                BeautyHelper.nativeGetPhoto(view.photoBitmap, 2);
                return Boolean.TRUE;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                DlgUtil.hideLoading();
                view.refresh();
            }
        }.execute(view.getEditor());
    }

    public void procImageSlim(float x1, float y1, float x2, float y2) {
        Log.d("BeautyTune", "# procImageSlim...");

        // The drag is mapped from screen to image pixels on the calling thread, and the final
        // points are captured, so later matrix changes do not affect the task.
        final Matrix invertMatrix = new Matrix();
        view.getViewMatrix().invert(invertMatrix);

        final float[] points = {x1, y1, x2, y2};
        invertMatrix.mapPoints(points);

        new BackgroundTask<Boolean>() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Boolean doInBackground() {
                try {
                    NativeFunc.procImageSlim(
                            Math.round(points[0]), Math.round(points[1]),
                            Math.round(points[2]), Math.round(points[3]),
                            slimLevel, 0);
                    BeautyHelper.nativeGetPhoto(view.photoBitmap, 2);
                } catch (Exception e) {
                    AppUtil.handleException(e);
                    return Boolean.FALSE;
                }

                return Boolean.TRUE;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    // Only a successful slim enables the undo highlight and the interstitial; no
                    // loading dialog is shown for this quick step.
                    view.getEditor().setUndoRedoHighlight(1, true);
                    view.refresh();
                    view.getEditor().showInterstitialAd();
                }
            }
        }.execute(view.getEditor());
    }

    /**
     * Runs synchronously, and its callers are on worker threads. Failures are rethrown unchecked,
     * so procHealAcne's catch reports them and returns FALSE.
     */
    public void procHealSpot(int x1, int y1, int x2, int y2, int _radius) {
        try {
            makeSpotMask(_radius);

            // ALPHA_8 stores one byte per pixel, so a size of 40 gives a 1600-byte mask.
            ByteBuffer mask = ByteBuffer.allocate(maskBitmap.getByteCount());
            maskBitmap.copyPixelsToBuffer(mask);

            NativeFunc.procImageHeal(x1, y1, x2, y2, _radius, mask.array());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void procHealAcne(float x1, float y1, float x2, float y2) {
        Log.d("BeautyTune", "# procHealAcne...");

        // converts the screen position into the image local pixel position.
        Matrix matrix = new Matrix();
        view.getViewMatrix().invert(matrix);

        final float[] points = {x1, y1, x2, y2};
        matrix.mapPoints(points);

        // Converts the heal size from screen to image pixels, e.g. 35 at 2x zoom maps through the
        // inverse to 17.5 and rounds to 18.
        final int radius = Math.round(matrix.mapRadius(this.radius));

        new BackgroundTask<Boolean>() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Boolean doInBackground() {
                try {
                    // Each point is moved up and left by half the size, so it marks the corner of
                    // a square centred on the touch, e.g. (100, 80) with size 18 gives (91, 71).
                    int _x1 = Math.round(points[0] - radius / 2.0f);
                    int _y1 = Math.round(points[1] - radius / 2.0f);
                    int _x2 = Math.round(points[2] - radius / 2.0f);
                    int _y2 = Math.round(points[3] - radius / 2.0f);
                    procHealSpot(_x1, _y1, _x2, _y2, radius);

                    BeautyHelper.nativeGetPhoto(view.photoBitmap, 2);
                } catch (Exception e) {
                    AppUtil.handleException(e);
                    return Boolean.FALSE;
                }

                return Boolean.TRUE;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    view.getEditor().setUndoRedoHighlight(1, true);
                    view.refresh();
                    view.getEditor().showInterstitialAd();
                }
            }
        }.execute(view.getEditor());
    }

    public void applyStretch() {
        try {
            // No pending stretch means the photo is left untouched.
            if (stretchPercent == 0) return;

            RectF bounds = selectionBox.getBounds();
            Matrix matrix = new Matrix();
            view.getViewMatrix().invert(matrix);
            matrix.mapRect(bounds);
            // The cast applies to the product before the division, e.g. band height 301.5 at 20%
            // gives 6030, then 60 image pixels.
            int stretchVal = (int) (bounds.height() * stretchPercent) / 100;

            int w = view.photoBitmap.getWidth();
            int h = view.photoBitmap.getHeight();
            Bitmap destBitmap = Bitmap.createBitmap(w, h + stretchVal, view.photoBitmap.getConfig());
            Canvas c = new Canvas(destBitmap);
            // The whole photo is drawn first, so everything above the band keeps its pixels; the
            // next two draws overwrite the band and everything below it.
            c.drawBitmap(view.photoBitmap, 0, 0, null);

            // the selected band is stretched vertically
            srcRect.set((int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom);
            dstRect.set((int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom + stretchVal);
            c.drawBitmap(view.photoBitmap, srcRect, dstRect, bitmapPaint);

            // the part below the band is shifted down
            srcRect.set((int) bounds.left, (int) bounds.bottom, (int) bounds.right, h);

            // The part below the band starts stretchVal lower and fills the extra height, e.g. a
            // band ending at 500 with stretchVal 60 moves down to start at 560.
            int stretchBottom = (int) bounds.bottom + stretchVal;
            dstRect.set((int) bounds.left, stretchBottom, (int) bounds.right, h + stretchVal);
            c.drawBitmap(view.photoBitmap, srcRect, dstRect, bitmapPaint);

            // The taller bitmap replaces the photo both natively and in the view, and faces are
            // detected again because the geometry changed.
            BeautyHelper.nativeInitPhoto(destBitmap);
            view.loadPhoto(destBitmap, null);

            view.getEditor().detectFaces();
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    /**
     * Runs on a worker thread from applyBrushStroke. A copy of brushPaint is used, so the
     * on-screen brush keeps its settings, and alpha 255 makes the mask full strength.
     */
    public void applyBrush(Path path, float strokeWidth) {
        try {
            Paint paint = new Paint(brushPaint);
            paint.setStrokeWidth(strokeWidth);
            paint.setAlpha(255);
            if (mode == 14) {
                AppHelper.setPaintBlur(paint, 0);
            } else {
                AppHelper.setPaintBlur(paint, 50);
            }

            // render the stroke into the alpha mask
            Bitmap mask = view.getAlphaMask();
            Canvas c = new Canvas(mask);
            // Clearing first leaves only this stroke in the mask, so earlier strokes are not
            // applied twice.
            mask.eraseColor(Color.TRANSPARENT);
            c.drawPath(path, paint);

            int byteCount = mask.getByteCount();
            if (maskBuffer == null || byteCount > maskBuffer.capacity())
                maskBuffer = ByteBuffer.allocate(byteCount);
            // copyPixelsToBuffer writes from the current position, so rewinding lets the reused
            // buffer start at byte 0.
            maskBuffer.rewind();
            mask.copyPixelsToBuffer(maskBuffer);
            byte[] bytes = maskBuffer.array();
            int level = effectStrength;
            // Each brush mode picks its own native effect id (dodge 11, burn 12, whiten 10) with
            // effectStrength as the level; blemish uses inpainting with the mask instead.
            if (mode == 17) {
                NativeFunc.procImageEffect(11, level, bytes, bytes.length);
            } else if (mode == 16) {
                NativeFunc.procImageEffect(12, level, bytes, bytes.length);
            } else if (mode == 15) {
                NativeFunc.procImageEffect(10, level, bytes, bytes.length);
            } else if (mode == 14) {
                NativeFunc.procBlemishInpaint(3, 0, maskBuffer.array());
            }
            BeautyHelper.nativeGetPhoto(view.photoBitmap, 2);
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    /**
     * Pulls both face edges toward the centre with two mirrored native slim calls at the lower
     * face. The pull target is delta from centre, where delta = faceWidth / (1.5 × level + 2),
     * e.g. width 200 gives about 57 at level 1 and 25 at level 4. A higher level therefore moves
     * the edges closer in.
     */
    public void procSlimFace(int level) {
        try {
            float faceWidth = landmarkPoints[2] - landmarkPoints[0];
            float faceHeight = landmarkPoints[3] - landmarkPoints[1];

            float centerX = landmarkPoints[0] + faceWidth / 2;
            float centerY = landmarkPoints[1] + faceHeight / 2;

            // Image y grows downward, so these heights are a quarter and a sixth of the face
            // height below the centre.
            float topY = centerY + faceHeight / 4;
            float sideY = centerY + faceHeight / 6;
            float sideSlope = 1.5f;
            float delta = faceWidth / (sideSlope * level + 2.0f);

            NativeFunc.procImageSlim(
                    (int) (centerX - faceWidth / 2),
                    (int) topY,
                    (int) (centerX - delta),
                    (int) sideY, 1, 1);
            NativeFunc.procImageSlim(
                    (int) (centerX + faceWidth / 2),
                    (int) topY,
                    (int) (centerX + delta),
                    (int) sideY, 1, 0);
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    public void makeSpotMask(int size) {
        try {
            // Soft-edged circular mask used for spot healing; rebuilt only when the size changes.
            if (maskBitmap == null)
                maskBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ALPHA_8);
            else {
                // The mask is square, so comparing the width is enough to detect a size change.
                if (maskBitmap.getWidth() == size) return;
                maskBitmap.recycle();
                maskBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ALPHA_8);
            }

            // e.g. size 40 gives centre 20, blur radius 4 and a drawn circle of radius 16, so the
            // blurred edge stays inside the bitmap.
            final float center = size / 2.0f;
            float radius = center;
            int blurAmount = 20;
            float blurRadius = (radius * blurAmount) / 100.0f;

            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.FILL);

            MaskFilter filter = new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL);
            paint.setMaskFilter(filter);

            maskBitmap.eraseColor(Color.TRANSPARENT);
            Canvas canvas = new Canvas(maskBitmap);
            canvas.drawCircle(center, center, radius - blurRadius, paint);
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    public void handleTouch(MotionEvent event) {
        try {
            // ACTION_MASK strips the pointer index, so secondary-finger events match the POINTER
            // cases.
            final int action = event.getAction() & MotionEvent.ACTION_MASK;
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    onTouchDown(event.getX(), event.getY());
                    pointerCount = 1;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    pointerCount = 2;
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    // Lifting a second finger ends the gesture. onTouchUp sees count 2 and stops
                    // after finishing any drag, and the later ACTION_UP sees 0, so a multi-finger
                    // touch never slims, heals or paints.
                    onTouchUp();
                    pointerCount = 0;
                    break;
                case MotionEvent.ACTION_MOVE:
                    currentPoint.set(event.getX(), event.getY());
                    if (pointerCount == 1)
                        onTouchMove(currentPoint.x, currentPoint.y);
                    break;
                case MotionEvent.ACTION_UP:
                    onTouchUp();
                    pointerCount = 0;
                    break;
            }

            // Redraws after every event, so the overlay follows the finger.
            view.refresh();
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    public void onTouchDown(float x, float y) {
        try {
            startPoint.set(x, y);
            currentPoint.set(x, y);

            view.hideHintView();

            // Starting a new drag drops any pending stretch, so the preview returns to the plain
            // box.
            if (mode == 19) {
                selectionBox.startDrag(startPoint.x, startPoint.y);
                stretchPercent = 0;
                view.getEditor().setProgressValue(0);
            } else if (mode == 16 || mode == 17
                    || mode == 15 || mode == 14) {
                strokePath.reset();
                strokePath.moveTo(startPoint.x, startPoint.y);
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    public void onTouchMove(float x, float y) {
        try {
            // handleTouch updates currentPoint before calling, so dx and dy measure from the last
            // anchor to the finger.
            final float dx = Math.abs(currentPoint.x - startPoint.x);
            final float dy = Math.abs(currentPoint.y - startPoint.y);

            if (mode == 19) {
                selectionBox.updateDrag(currentPoint.x, currentPoint.y);
            } else if (mode == 16 || mode == 17
                    || mode == 15 || mode == 14) {
                // smooth the stroke with a quadratic segment once the finger moved far enough
                if (dx >= 10.0f || dy >= 10.0f) {
                    // The previous anchor becomes the control point and the midpoint the end, e.g.
                    // anchor (0, 0) and finger (12, 4) give quadTo(0, 0, 6, 2), then the anchor
                    // moves to (12, 4).
                    strokePath.quadTo(startPoint.x, startPoint.y,
                            (currentPoint.x + startPoint.x) / 2,
                            (currentPoint.y + startPoint.y) / 2);
                    startPoint.set(x, y);
                }
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    public void onTouchUp() {
        try {
            if (mode == 19) {
                // The box drag is finished before the pointer check, so it is released even after
                // a multi-finger touch.
                selectionBox.finishDrag();
            }

            if (pointerCount != 1) return;
            float dist = MathUtil.spacing(
                    startPoint.x, startPoint.y,
                    currentPoint.x, currentPoint.y);

            if (mode == 13) {
                procImageSlim(startPoint.x, startPoint.y, currentPoint.x, currentPoint.y);
            } else if (mode == 18) {
                // Drags shorter than half the heal size are ignored, e.g. size 35 needs 17.5
                // screen pixels.
                if (dist >= radius / 2.0f)
                    procHealAcne(startPoint.x, startPoint.y, currentPoint.x, currentPoint.y);
            } else if (mode == 16 || mode == 17
                    || mode == 15 || mode == 14) {
                // Closes the path to the lift point, which the quadratic segments only reach
                // halfway.
                strokePath.lineTo(currentPoint.x, currentPoint.y);
                applyBrushStroke();
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    public void drawOverlay(Canvas c) {
        try {
            // The stretch guide is drawn on every frame in mode 19, whether or not a finger is
            // down.
            if (mode == 19)
                drawStretchGuide(c);

            if (pointerCount != 1) return;

            if (mode == 16 || mode == 17
                    || mode == 15 || mode == 14) {
                if (!strokePath.isEmpty())
                    c.drawPath(strokePath, brushPaint);
            }

            // heal: source circle, drag line and target circle
            else if (mode == 18) {
                float radius = this.radius;
                // guidePaint's colour is reset on each draw: grey under the dashed white gives the
                // source circle and line a two-tone look, and white marks the target.
                guidePaint.setColor(Color.GRAY);
                c.drawCircle(startPoint.x, startPoint.y, radius / 2.0f, guidePaint);
                c.drawCircle(startPoint.x, startPoint.y, radius / 2.0f, dashPaint);
                c.drawLine(startPoint.x, startPoint.y, currentPoint.x, currentPoint.y, guidePaint);
                c.drawLine(startPoint.x, startPoint.y, currentPoint.x, currentPoint.y, dashPaint);

                guidePaint.setColor(Color.WHITE);
                c.drawCircle(currentPoint.x, currentPoint.y, radius / 2.0f, guidePaint);
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    public void applyBrushStroke() {
        try {
            // converts the screen position into the image local pixel position.
            Matrix matrix = new Matrix();
            view.getViewMatrix().invert(matrix);

            // The stroke is copied before transforming, so strokePath stays in screen coordinates
            // for the overlay until onPostExecute resets it, unless a new stroke has begun.
            final Path path = new Path(strokePath);
            path.transform(matrix);

            // The brush width is mapped like the path, e.g. 100 screen pixels at 2x zoom become 50
            // image pixels.
            float strokeRadius = matrix.mapRadius(mode == 14 ? blemishWidth : defaultStrokeWidth);

            new BackgroundTask<Boolean>() {
                @Override
                protected void onPreExecute() {
                    // Only blemish inpainting shows a loading dialog; the other brush effects run
                    // without one.
                    if (mode == 14)
                        DlgUtil.showLoading(view.getEditor());
                }

                @Override
                protected Boolean doInBackground() {
                    applyBrush(path, strokeRadius);
                    return Boolean.TRUE;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    if (mode == 14)
                        DlgUtil.hideLoading();
                    if (pointerCount == 0)
                        strokePath.reset();

                    if (result) {
                        view.getEditor().setUndoRedoHighlight(1, true);
                        view.refresh();
                        view.getEditor().showInterstitialAd();
                    }
                }
            }.execute(view.getEditor());
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    /**
     * Sets up the selection box for the taller band and the paints for bitmaps, text, guide lines
     * and the brush.
     */
    public void initPaints() {
        try {
            selectionBox.setResizeOptions(true, false);
            selectionBox.setMaskMode(2);
            selectionBox.setShapeType(5);
            selectionBox.setHandleFlags(true, false, false);

            {
                selectionBox.setResizeOptions(true, false);
                selectionBox.setMaskMode(2);
            }

            bitmapPaint = new Paint();
            bitmapPaint.setAntiAlias(true);
            bitmapPaint.setDither(true);
            bitmapPaint.setFilterBitmap(true);

            float textSize = 26.0f;
            textPaint = new Paint();
            textPaint.setColor(Color.WHITE);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setAntiAlias(true);
            textPaint.setTextSize(textSize);

            float lineWidth = AppUtil.dp2Px(1.2f);
            float pattern = AppUtil.dp2Px(7.0f);
            guidePaint = new Paint();
            guidePaint.setStrokeWidth(lineWidth);
            guidePaint.setStyle(Paint.Style.STROKE);
            guidePaint.setAntiAlias(true);
            guidePaint.setColor(Color.WHITE);

            dashPaint = new Paint();
            dashPaint.setStrokeWidth(lineWidth);
            dashPaint.setStyle(Paint.Style.STROKE);
            dashPaint.setAntiAlias(true);
            dashPaint.setColor(Color.WHITE);
            // Dashes are 7 dp long with 3.5 dp gaps.
            dashPaint.setPathEffect(new DashPathEffect(new float[]{pattern, pattern / 2}, 0));

            brushPaint = new Paint();
            brushPaint.setColor(Color.WHITE);
            brushPaint.setAntiAlias(true);
            brushPaint.setDither(true);
            brushPaint.setStyle(Paint.Style.STROKE);
            // Round joins and caps keep the smoothed stroke free of corners at segment ends.
            brushPaint.setStrokeJoin(Paint.Join.ROUND);
            brushPaint.setStrokeCap(Paint.Cap.ROUND);
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    public void initSelection() {
        try {
            RectF showRect = view.getShowRect();

            selectionBox.reset();
            // The band's limits are the shown image's edges.
            selectionBox.setLimits(showRect.left, showRect.top, showRect.right, showRect.bottom);

            // initial band: from the middle to three quarters of the shown image
            float top = showRect.top + (showRect.height() / 2);
            // e.g. shown top 100 and height 800 give a band from 500 to 700.
            float bottom = showRect.bottom - (showRect.height() / 4);
            selectionBox.setBounds(showRect.left, top, showRect.right, bottom);
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    public boolean isSelectionActive() {
        // Returns false outside mode 19, whatever the box's own state is.
        if (mode == 19)
            return selectionBox.isActive();
        return false;
    }

    /**
     * Previews the stretch on screen without changing the photo, by drawing the band taller and
     * shifting the rest down by stretchVal.
     */
    public void drawStretchGuide(Canvas c) {
        try {
            if (stretchPercent == 0) {
                selectionBox.draw(c);
                return;
            }

            RectF showRect = view.getShowRect();

            RectF bounds = selectionBox.getBounds();
            // Screen-space stretch, e.g. band height 200 at 25% gives 50.
            float stretchVal = (bounds.height() * stretchPercent) / 100.0f;

            srcRectF.set(bounds.left, bounds.top, bounds.right,
                    bounds.bottom + stretchVal);

            // Starts one pixel above the stretched band's end, so no uncovered row is left between
            // the two draws.
            dstRectF.set(bounds.left, bounds.bottom + stretchVal - 1,
                    bounds.right, showRect.bottom + stretchVal);

            Matrix m = new Matrix();
            view.getViewMatrix().invert(m);
            // mapRect overwrites bounds, so the screen rectangles above must be filled first; from
            // here on bounds holds image pixels.
            m.mapRect(bounds);

            srcRect.set((int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom);
            // The source for the lower part runs to the photo's bottom edge.
            dstRect.set((int) bounds.left, (int) bounds.bottom, (int) bounds.right, view.photoBitmap.getHeight());

            c.drawBitmap(view.photoBitmap, srcRect, srcRectF, bitmapPaint);
            c.drawBitmap(view.photoBitmap, dstRect, dstRectF, bitmapPaint);
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    public void onMatrixChanged(Matrix prev, Matrix next) {
        try {
            // Keeps the band on the same image area when the view is zoomed or panned.
            if (mode == 19)
                selectionBox.transform(prev, next);
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
        view.refresh();
    }

    public void onSeekRelease(int progress) {
        try {
            // For touch tools, releasing the slider calls nativeGetPhoto with 3, then
            // nativeSetPhoto with 2, and clears the undo highlight.
            if (mode == 13 || mode == 14
                    || mode == 18 || mode == 17
                    || mode == 16 || mode == 15) {
                BeautyHelper.nativeGetPhoto(view.photoBitmap, 3);
                BeautyHelper.nativeSetPhoto(view.photoBitmap, 2);

                view.getEditor().setUndoRedoHighlight(1, false);
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
        view.refresh();
    }

    public void onItemSelected(final BeautyEditor.DecoItem item) {
        try {
            // Stored first, because the processing methods called below read filterIndex.
            filterIndex = item.index;

            if (mode == 10) {
                int progress = view.getEditor().getSeekProgress();
                procAutoBeauty(filterIndex, progress);
            } else if (mode == 20) {
                int progress = view.getEditor().getSeekProgress();
                procBeautyFlesh(progress);
            } else if (mode == 12) {
                String title = view.getLocalString(ResourceIdTable.faceReshapeTitle);
                String message = view.getLocalString(ResourceIdTable.faceReshapeTips);
                view.showTipsDialog(title, message, null, IdResIds.faceReshapeIcon);
            } else if (mode == 13) {
                String title = view.getLocalString(ResourceIdTable.imageSlimTitle);
                String message = view.getLocalString(ResourceIdTable.imageSlimTips);
                view.showTipsDialog(title, message, null, IdResIds.imageSlimIcon);
            } else if (mode == 15) {
                String title = view.getLocalString(ResourceIdTable.skinWhitenTitle);
                String message = view.getLocalString(ResourceIdTable.skinWhitenTips);
                view.showTipsDialog(title, message, null, IdResIds.brushIcon);
            } else if (mode == 19) {
                String title = view.getLocalString(ResourceIdTable.tallerTitle);
                view.showTipsDialog(title, null, null, IdResIds.tallerIcon);
            } else if (mode == 11) {
                // Moves the slider to the value stored for this sub-item, so each smoothing slider
                // keeps its own setting.
                int progress = view.subSeeks[item.index];
                view.getEditor().setProgressValue(progress);
            } else if (mode == 17) {
                String title = view.getLocalString(ResourceIdTable.colorDodgeTitle);
                String message = view.getLocalString(ResourceIdTable.colorDodgeTips);
                view.showTipsDialog(title, message, null, IdResIds.brushIcon);
            } else if (mode == 16) {
                String title = view.getLocalString(ResourceIdTable.colorBurnTitle);
                String message = view.getLocalString(ResourceIdTable.colorBurnTips);
                view.showTipsDialog(title, message, null, IdResIds.brushIcon);
            } else if (mode == 14) {
                String title = view.getLocalString(ResourceIdTable.blemishTitle);
                String message = view.getLocalString(ResourceIdTable.blemishTips);
                view.showTipsDialog(title, message, null, IdResIds.brushIcon);
            } else if (mode == 18) {
                String title = view.getLocalString(ResourceIdTable.healTitle);
                String message = view.getLocalString(ResourceIdTable.healTips);
                view.showTipsDialog(title, message, null, IdResIds.healIcon);
            }

            else if (BeautyView.isBeautyFilter(mode)) {
                // the first item restores the unfiltered photo
                if (item.index == 0) {
                    view.getEditor().showToastText(item.label);
                    view.getEditor().setSeekBarVisible(false);

                    BeautyHelper.nativeGetPhoto(view.photoBitmap, 1);
                    BeautyHelper.nativeSetPhoto(view.photoBitmap, 2);
                    view.refresh();
                } else {
                    view.getEditor().setSeekBarVisible(true);
                    view.getEditor().setLabelPrefix(item.label);
                    int progress = view.getEditor().getSeekProgress();

                    procBeautyFilter(item.label, progress);
                }
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
        view.refresh();
    }

    public void onProgress(int progress) {
        try {
            if (mode == 10) {
                procBeautyTone(progress);
            } else if (mode == 11) {
                procBeautySmooth(progress);
            } else if (mode == 20) {
                // Repeats only the merge step at the new progress, leaving the flesh effect as it
                // is.
                NativeFunc.procMergeInPixels(1, progress, new byte[1], 0);
                BeautyHelper.nativeGetPhoto(view.photoBitmap, 2);
            } else if (mode == 12) {
                procFaceReshape(progress);
            } else if (mode == 13) {
                // image slim is not changed by the seek bar
            } else if (mode == 17 || mode == 16
                    || mode == 15) {
                // Brush strength is only stored here; it takes effect with the next stroke.
                effectStrength = progress;
            } else if (mode == 14) {
                blemishWidth = (progress / 100.0f) * maxStroke;
                brushPaint.setStrokeWidth(blemishWidth);
                AppHelper.setPaintBlur(brushPaint, 0);
            } else if (mode == 18) {
                // Unlike setMode, the heal size is not rounded here.
                radius = (progress / 100.0f) * maxRadius;
            } else if (BeautyView.isBeautyFilter(mode) && filterIndex > 0) {
                NativeFunc.procMergeInPixels(1,
                        progress, new byte[1], 0);

                BeautyHelper.nativeGetPhoto(view.photoBitmap, 2);
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
        view.refresh();
    }

    public void setFaceData(float[] landmarks, int count) {
        faceCount = count;
        // The array is kept by reference, so later changes by the caller are seen by procSlimFace.
        landmarkPoints = landmarks;
    }

    public void release(boolean save) {
        try {
            // Saving applies a pending stretch only in mode 19; the other tools change the photo
            // as they go.
            if (save) {
                if (mode == 19) {
                    applyStretch();
                }
            }

            if (maskBitmap != null && !maskBitmap.isRecycled())
                maskBitmap.recycle();
            // Nulling the mask makes the next makeSpotMask build a new one.
            maskBitmap = null;
        } catch (Exception e) {
            AppUtil.handleException(e);
        }

        view.refresh();
    }

    public void setStretchPercent(int percent) {
        // Only mode 19 accepts the percent; the value drives the preview, and the photo changes
        // only in applyStretch.
        if (mode == 19)
            stretchPercent = percent;
        view.refresh();
    }
}
