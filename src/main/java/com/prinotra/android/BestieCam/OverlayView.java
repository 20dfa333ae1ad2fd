/*
 * Draws a transparent layer over a camera preview: face boxes with their attached items, a
 * decorative frame, a full-view mask and debug information. updatePreview, updateFaces and
 * setPictureSize store the preview size, the flat face array (16 floats per face) and the picture
 * size under one shared lock, then call postInvalidate, so they can run off the UI thread. onDraw
 * paints, in a fixed order, a timed mask transition, the faces, the decorative frame with its own
 * timed transition, an optional grid and a one-shot black splash, and keeps invalidating while
 * either timer runs. Face coordinates arrive in preview space: drawFaces scales them to the view,
 * and toViewPoint maps them into picture space for getPictureFaces. Bitmaps given to setDecoFrame
 * and setMaskBitmap are kept, and the one they replace is recycled.
 */
package com.prinotra.android.BestieCam;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.Size;
import android.view.View;

import com.prinotra.android.BestieCam.libapi.AppUtil;
import com.prinotra.android.BestieCam.libapi.BitmapHelper;
import com.prinotra.android.BestieCam.libapi.Log;
import com.prinotra.android.BestieCam.libapi.ResMgr;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 표정 개체들과 UI가 표시될 Layer.
 */
public class OverlayView extends View {
    /**
     * Log tag, used by getPictureFaces.
     */
    private final String tag = "OverlayView";
    protected Activity activity;
    /**
     * Always this; set in the constructor.
     */
    protected OverlayView self;
    /**
     * Guards the sizes, face data, counters and item list. drawFaces holds it for the whole face
     * pass, so an updateFaces call cannot swap faceData in the middle of a draw.
     */
    private Object lock = new Object();

    // Camera Preview's Image ----------------------------------------------------------------------------
    private int previewWidth = 1;
    /**
     * Starts at 1 so the preview-to-view and preview-to-picture ratios stay finite before the
     * first updatePreview.
     */
    private int previewHeight = 1;
    /**
     * Degrees. At 90 or 270, updatePreview and setPictureSize swap width and height.
     */
    public int rotation = 0;
    /**
     * Drawn only in beta builds, scaled into the top-left quarter of the view.
     */
    private Bitmap mirrorImage = null;

    // Camera Picture's Image ----------------------------------------------------------------------------
    private int pictureWidth = 1;
    /**
     * Stored already rotated by setPictureSize; starts at 1 like the preview size.
     */
    private int pictureHeight = 1;

    // 얼굴 좌표 관련 정보 ---------------------------------------------------------------------------------
    private int faceCount = 0;                  // 얼굴 정보
    /**
     * 0 to 100, or -1 when updateFaces received a value outside that range.
     */
    private int confidence = 0;                 // Confidence(정확도)
    private float[] faceData;

    /**
     * updatePreview resets this to 1 and each updateFaces adds 1; the debug strip shows frameCount
     * divided by the seconds since startTimeMillis, e.g. 31 frames after 2 s gives 15.5 FPS.
     */
    private int frameCount = 0;                 // FPS
    private long startTimeMillis = 0;

    private boolean skipFacy = false;           // 표정 캐릭터 그리기 생략.
    /**
     * setFacyItem keeps this sorted by ascending type, with at most one item per type.
     */
    private List facyItems = new ArrayList<FacyItem>(); // 인식되어진 얼굴에 대하여 붙여질 표정 개체들

    /**
     * onDraw clears this after one black fill and schedules a redraw 200 ms later, so the splash
     * lasts a single frame.
     */
    private boolean splashOne = false;              // 검은색으로 한 번 깔아주는 Splash 표시.

    // 특정 좌표를 보여주기 위해 --------------------------------------------------------------------------------------------
    private boolean showGrid = false;           // 좌표를 가늠하기 위해 보여지는 Grid

    /**
     * Shared by the debug info strip and the splash fill; its colour is set just before each use.
     */
    private Paint overlayPaint = new Paint();

    private Paint bitmapPaint;
    private Paint debugPaint;                   // 디버그 드로잉용
    private Paint textPaint;                    // 디버그 텍스트용

    // 장식용 프레임 처리를 위해 ---------------------------------------------------------------------------------------------
    // 이미지를 기존의 이미지에서 새로운 이미지로 바꿀 때, 자연스럽게 보여주도록 하기 위한 장치들.
    // decoTransition에 transitionZoom을 설정하고 decoFrame에 새로운 이미지로 설정하면 애니메이션 된다.
    public static int transitionNone = 0;
    /**
     * Random is never stored in decoTransition: setDecoFrame resolves it to zoom, horizontal or
     * vertical.
     */
    public static int transitionZoom = 1;
    public static int transitionHorizontal = 2;
    public static int transitionVertical = 3;
    public static int transitionRandom = 4;
    /** Transition used for photo frames: a random one. */
    public static int DECO_TYPE_FRAME = transitionRandom;

    /**
     * Read only while a transition is timing; once it ends, the frame is drawn without it.
     */
    protected int decoTransition = transitionNone;      // Animation Type. Normally 'transitionNone'.
    /**
     * 0 means no frame transition is running; a running one lasts 1000 ms.
     */
    private long decoStartTimeMillis = 0;               // Transition이 시작한 시간...
    /**
     * Owned by this view: setDecoFrame recycles the previous bitmap when a different one arrives.
     */
    protected Bitmap decoFrame = null;                  // New Image

    // 전면 마스크를 위해 추가... -------------------------------------------------------------------------------------------
    public static int maskNone = 0;
    /**
     * Split needs no bitmap; curtain and shape draw maskBitmap.
     */
    public static int maskSplit = 1;
    public static int maskCurtain = 2;
    public static int maskShape = 3;


    /**
     * Stays set after the animation ends; drawMaskTransition returns early once its timer is back
     * at 0.
     */
    private int maskMode = maskNone;                    // 전면 마스크 모드 설정.
    /**
     * 0 means no mask animation; a running one lasts 2000 ms.
     */
    private long maskStartTimeMillis = 0;               // 전면 마스크가 시작한 시간...
    /**
     * Kept when setMaskBitmap receives null, so the last mask is reused.
     */
    private Bitmap maskBitmap = null;                   // 전면 마스크를 만들기 위한 Bitmap

    /**
     * A translucent near-black fill, set in initPaints. getAnimFuzzyColor returns this colour, and
     * randomizeMask uses it to build shape masks.
     */
    protected Paint fillPaint = new Paint();            // DrawRect로 View를 내부/외부로 Filling할 때 사용.
    private Path maskPath = new Path();
    /**
     * srcRect and visibleRect are scratch rectangles reused on every draw. visibleRect is refilled
     * by fillVisibleRegion and then changed in place by each transition.
     */
    protected Rect srcRect = new Rect();
    protected RectF visibleRect = new RectF();
    /**
     * Seeded with the current time; randomizeMask uses it to pick a mask mode and a shape texture.
     */
    private Random random = new Random(System.currentTimeMillis());

    // 개체 그리기용 ---------------------------------------------------------------------------------------------------------
    private RectF faceRect = new RectF();
    /**
     * Overwritten for each face before its items are drawn.
     */
    private float[] landmarks = new float[5 * 2];       // 얼굴 landmark 5점의 화면 좌표.

    /**
     * Called from the constructor. A failure is only printed, which leaves bitmapPaint, debugPaint
     * or textPaint null.
     */
    public void initPaints() {
        try {
            bitmapPaint = new Paint();
            bitmapPaint.setAntiAlias(true);
            bitmapPaint.setDither(true);
            bitmapPaint.setFilterBitmap(true);

            debugPaint = new Paint();
            debugPaint.setStrokeWidth(3);
            debugPaint.setStyle(Paint.Style.STROKE);
            debugPaint.setAntiAlias(true);
            debugPaint.setColor(Color.GREEN);

            // Alpha 150 of 255, for the translucent overlay.
            overlayPaint.setAlpha(150);

            textPaint = new Paint();
            textPaint.setColor(Color.YELLOW);
            textPaint.setAntiAlias(true);
            textPaint.setTextSize(30);

            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setAntiAlias(true);
            // Alpha 180 of 255 over a near-black grey.
            fillPaint.setARGB(180, 5, 5,  5);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds every Paint before the first onDraw can use it.
     */
    public OverlayView(Activity activity) {
        super(activity);
        this.activity = activity;
        this.self = this;
        initPaints();
    }

    /**
     * Used by the delayed callback that repaints after the splash.
     */
    private void redraw() {
        this.invalidate();
    }


    // 기기의 실제 크기를 얻는다. ------------------------------------------------------------------------------------------
    private int regionMode = 1;     // 가시 영역 계산 mode.
    /**
     * Scratch rectangle for getLocalVisibleRect.
     */
    private Rect tmpRect2 = new Rect();
    private Size screenSize = null;

    /**
     * Writes the area to draw into, in view coordinates, chosen by regionMode. Mode 1 uses the
     * part of the view not clipped by its parents. Mode 2 trims any excess of the view over the
     * full screen size evenly from both sides. Mode 0 uses the view bounds, with width and height
     * given as right and bottom.
     */
    public void fillVisibleRegion(RectF outRect) {
        try {
            if (regionMode == 1) {
                self.getLocalVisibleRect(tmpRect2);
                outRect.set(tmpRect2.left, tmpRect2.top, tmpRect2.right, tmpRect2.bottom);

            } else if (regionMode == 2) {
                if (screenSize == null) {
                    screenSize = AppUtil.getScreenFullSize(activity);
                }
                if (screenSize == null) {
                    regionMode = 0;
                }

                // Example: view 1080x2400, screen 1080x2340 gives diffH 60, so the rect runs from
                // getTop()+30 down to 2370.
                int diffW = Math.max(getWidth() - screenSize.getWidth(), 0);
                int diffH = Math.max(getHeight() - screenSize.getHeight(), 0);

                outRect.set(getLeft() + diffW / 2, getTop() + diffH / 2, getWidth() - diffW / 2, getHeight() - diffH / 2);
            }
            if (regionMode == 0) {
                outRect.set(getLeft(), getTop(), getWidth(), getHeight());
            }
        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }
    }

    // for debug... ---------------------------------------------------------------------------------------------------------------------
    private void drawGrid(Canvas canvas) {
        // Draws lines at each quarter of the width and height plus a border. The offsets are 0
        // here.
        try {
            int offsetX = 0;
            int offsetY = 0;
            float wid = canvas.getWidth();
            float hei = canvas.getHeight();

            // Changes the shared debugPaint colour; drawFaces sets green again before its own
            // boxes.
            debugPaint.setColor(Color.LTGRAY);

            canvas.drawLine(0 + wid * 1 / 4 + offsetX, 0 + offsetY, 0 + wid * 1 / 4 + offsetX, 0 + hei + offsetY, debugPaint);
            canvas.drawLine(0 + wid * 2 / 4 + offsetX, 0 + offsetY, 0 + wid * 2 / 4 + offsetX, 0 + hei + offsetY, debugPaint);
            canvas.drawLine(0 + wid * 3 / 4 + offsetX, 0 + offsetY, 0 + wid * 3 / 4 + offsetX, 0 + hei + offsetY, debugPaint);

            canvas.drawLine(0 + offsetX, 0 + hei * 1 / 4 + offsetY, offsetX + wid, 0 + hei * 1 / 4 + offsetY, debugPaint);
            canvas.drawLine(0 + offsetX, 0 + hei * 2 / 4 + offsetY, offsetX + wid, 0 + hei * 2 / 4 + offsetY, debugPaint);
            canvas.drawLine(0 + offsetX, 0 + hei * 3 / 4 + offsetY, offsetX + wid, 0 + hei * 3 / 4 + offsetY, debugPaint);

            canvas.drawRect(0, 0, wid, hei, debugPaint);

        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }
    }

    /**
     * onDraw 방식으로 표정 좌표 그리기...
     * 즉, 카메라 preview 위에 FacyItem들을 별도의 뷰로 그리기...
     */
    private void drawFaces(Canvas canvas) {
        // Exceptions are caught inside the block, so the lock is always released.
        synchronized (lock) {
            try {
                int cw = getWidth();
                int ch = getHeight();
                // Preview-to-view ratios; e.g. preview 480x640 shown in a 1080x1440 view gives sx
                // = sy = 2.25.
                float sx = (float) cw / previewWidth;
                float sy = (float) ch / previewHeight;

                if (faceCount >= 0) {
                    textPaint.setTextAlign(Paint.Align.LEFT);
                    for (int i = 0; i < faceCount; i++) {
                        // 얼굴당 16개 값: 좌상단(0, 1), 우하단(2, 3), [4], [5], landmark 5점(6 ~ 15)
                        int index = i * 16;

                        float x = faceData[index] * sx;
                        float y = faceData[index + 1] * sy;
                        float wid = faceData[index + 2] * sx;
                        float hei = faceData[index + 3] * sy;

                        // RectF.set takes left, top, right and bottom, so wid and hei here are the
                        // scaled right and bottom corners, not sizes.
                        faceRect.set(x, y, wid, hei);

                        // Copies the five landmark pairs at offsets 6 to 15, scaled to the view,
                        // into landmarks.
                        for (int j = 0; j < landmarks.length / 2; j++) {
                            float tmpX = faceData[index + 6 + j * 2] * sx;
                            float tmpY = faceData[index + 6 + j * 2 + 1] * sy;
                            landmarks[j * 2] = tmpX;
                            landmarks[j * 2 + 1] = tmpY;
                        }

                        // 표정 캐릭터 Item들의 실제 위치를 결정하고 그린다. ------------------------------------------------------------------------
                        for (Object item : facyItems) {
                            // Every valid item is drawn once per face, in list order (ascending
                            // type), so later types paint over earlier ones.
                            FacyItem facyItem = (FacyItem) item;
                            if (!facyItem.isValid()) {
                                continue;
                            }
                            facyItem.draw(canvas, faceRect, landmarks);
                        }

                        // Debug를 위해 ----------------------------------------------------------------------------------------------------------------------
                        if (AppMain.isBetaVersion()) {
                            // Boxes, scores and landmark numbers appear only in beta builds with
                            // dialog logging on.
                            if (Log.dialogEnabled) {
                                debugPaint.setColor(Color.GREEN);
                                canvas.drawRect(x, y, wid, hei, debugPaint);

                                // Width and height of the face box in unscaled preview units.
                                int fw = (int) (faceData[index + 2] - faceData[index]);
                                int fh = (int) (faceData[index + 3] - faceData[index + 1]);
                                int score = (int) faceData[index + 4];

                                // The label combines getFacedText, the face index, the value at
                                // offset 4, and the box size.
                                String scoreString = "";
                                scoreString += AppHelper.getFacedText((int) faceData[index + 3]);
                                scoreString += String.format(" [%d] %d (%d, %d)", i, score, fw, fh);

                                textPaint.setColor(Color.YELLOW);
                                textPaint.setTextSize(30);
                                canvas.drawText(scoreString, x, y - 15, textPaint);

                                for (int j = 0; j < 5; j++) {
                                    float landmarkX = faceData[index + 6 + j * 2] * sx;
                                    float landmarkY = faceData[index + 6 + j * 2 + 1] * sy;
                                    canvas.drawCircle(landmarkX, landmarkY, 5, debugPaint);
                                    textPaint.setTextSize(20);
                                    canvas.drawText("" + j, landmarkX + 5, landmarkY - 5, textPaint);
                                }

                                // PositiveFrame
                                float gap = ((wid - x) / 20);
                                // The value -1 at offset 5 marks the face positive: its inner box,
                                // inset on each side by one twentieth of the scaled box width, is
                                // red; otherwise it is blue.
                                boolean positive = (faceData[index + 5] == -1);

                                debugPaint.setColor((positive) ? (Color.RED) : (Color.BLUE));
                                canvas.drawRect(x + gap, y + gap, wid - gap, hei - gap, debugPaint);
                            }
                        }
                    }
                }

                // Debug 관련 기본 정보 그리기 --------------------------------------------------------------------------------------
                if (AppMain.isBetaVersion()) {
                    // Scales the mirror image into the top-left quarter and outlines it in black.
                    if (mirrorImage != null) {
                        Rect successRect = new Rect(0, 0, mirrorImage.getWidth(), mirrorImage.getHeight());
                        Rect failRect = new Rect(0, 0, cw / 2, ch / 2);
                        canvas.drawBitmap(mirrorImage, successRect, failRect, bitmapPaint);
                        debugPaint.setColor(Color.BLACK);
                        canvas.drawRect(failRect, debugPaint);
                    }

                    String alertString;
                    if (Log.alertEnabled) {
                        // Elapsed seconds since updatePreview; a confidence of -1 is shown as -1%.
                        float seconds = (float) (System.currentTimeMillis() - startTimeMillis) / 1000;
                        float fps = frameCount / seconds;
                        alertString = String.format("Faces: %d, Scale: %.01f, %.01f. FPS: %.01f (%d%%)",
                            faceCount, sx, sy, fps, confidence);

                        textPaint.setColor(Color.YELLOW);
                        textPaint.setTextSize(50);
                        textPaint.setTextAlign(Paint.Align.CENTER);
                        overlayPaint.setStyle(Paint.Style.FILL);
                        overlayPaint.setColor(Color.BLUE);
                        canvas.drawRect(5, 5, cw - 5, 70, overlayPaint);
                        canvas.drawText(alertString, cw / 2, 50, textPaint);

                        // Second debug line, with the stored preview and picture sizes.
                        alertString = String.format("Preview: (%d, %d) [%d]. Picture: (%d, %d)",
                            previewWidth, previewHeight, rotation, pictureWidth, pictureHeight);

                        textPaint.setTextSize(45);
                        textPaint.setColor(Color.BLACK);
                        canvas.drawText(alertString, cw / 2, 120, textPaint);
                    }
                }

            } catch (Exception ex) {
                AppUtil.handleException(ex);
            }
        }
    }

    /**
     * Builds one PreviewRect per face in picture coordinates, under the lock. The value at offset
     * 4 goes to rotation, and the five landmarks go to transform. If an exception occurs, the
     * faces built so far are returned.
     */
    public List<CameraHelper.PreviewRect> getPictureFaces() {
        CameraHelper.PreviewRect pictureFace;
        List<CameraHelper.PreviewRect> pictureFaces = new ArrayList<>();

        Log.d(tag, "# getPictureFaces...");
        synchronized (lock) {
            try {
                for (int i = 0; i < faceCount; i++) {
                    int index = i * 16;
                    pictureFace = new CameraHelper.PreviewRect();

                    Point ptLT = toViewPoint(faceData[index], faceData[index + 1]);
                    Point ptRB = toViewPoint(faceData[index + 2], faceData[index + 3]);
                    pictureFace.setBounds(ptLT.x, ptLT.y, ptRB.x, ptRB.y);
                    pictureFace.rotation = (int) faceData[index + 4];

                    for (int j = 0; j < 5; j++) {
                        Point pt = toViewPoint(
                            faceData[index + 6 + j * 2],
                            faceData[index + 6 + j * 2 + 1]
                        );
                        pictureFace.transform[j * 2] = pt.x;
                        pictureFace.transform[j * 2 + 1] = pt.y;
                    }
                    pictureFaces.add(pictureFace);
                }
            } catch (Exception ex) {
                AppUtil.handleException(ex);
            }
        }
        return pictureFaces;
    }

    /**
     * Preview 좌표를 촬영된 사진의 좌표로 변환한다.
     */
    public Point toViewPoint(float x, float y) {
        // Fits the preview aspect inside the picture using the smaller ratio and centres it, so
        // one axis maps edge to edge and the other is offset. Example: preview 480x640 and picture
        // 3000x3000 give sx 6.25 and sy 4.6875, so drawW = 2250 and startX = 375; point (240, 320)
        // maps to (1500, 1500). Returns null on an exception.
        try {
            float pw = pictureWidth;
            float ph = pictureHeight;
            float sx = pw / previewWidth;
            float sy = ph / previewHeight;
            float drawW = pw, drawH = ph;
            float startX = 0, startY = 0;

            if (sx < sy) {
                drawH = previewHeight * sx;
                startY = (ph - drawH) / 2;
            } else {
                drawW = previewWidth * sy;
                startX = (pw - drawW) / 2;
            }

            float sx2 = drawW / previewWidth;
            float sy2 = drawH / previewHeight;
            int posX = Math.round(startX + x * sx2);
            int posY = Math.round(startY + y * sy2);

            return new Point(posX, posY);

        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }
        return null;
    }


    /**
     * 반투명의 View들이 움직이며 표시/비표시됨.
     */
    protected void drawMaskTransition(Canvas canvas) {
        // Curtain and shape need a bitmap, so without one the animation ends at once.
        try {
            if (maskBitmap == null && (maskMode == maskCurtain || maskMode == maskShape)) {
                maskStartTimeMillis = 0;
                return;
            }
            long remTime = System.currentTimeMillis() - maskStartTimeMillis;

            // Ends the animation after 2000 ms, or when it was never started.
            if (remTime > 2000 || maskStartTimeMillis == 0) {
                maskStartTimeMillis = 0;
                return;
            }

            // fullWidth holds for every mode that reaches here, since onDraw skips maskNone. Only
            // curtain takes its height and top from the visible region.
            boolean fullWidth = (maskMode != maskNone);
            boolean fullHeight = (maskMode == maskSplit || maskMode == maskShape);

            float viewWidth = getWidth();
            float viewHeight = getHeight();
            fillVisibleRegion(visibleRect);

            float fillWidth = (fullWidth) ? viewWidth : Math.min(visibleRect.width(), viewWidth);
            float fillHeight = (fullHeight) ? viewHeight : Math.min(visibleRect.height(), viewHeight);
            float startX = (fullWidth) ? 0 : Math.max(visibleRect.left, 0);
            float startY = (fullHeight) ? 0 : Math.max(visibleRect.top, 0);

            // Goes from 0 to 1 over the 2 s; e.g. 500 ms gives 0.25.
            float fillFactor = (float) remTime / 2000;

            float centerX = startX + (fillWidth / 2);
            float centerY = startY + (fillHeight / 2);

            // Two bars leave a gap centred at centerY that grows with fillFactor; with fillHeight
            // 2000 at 0.25, the gap is 500 tall, from centerY-250 to centerY+250.
            if (maskMode == maskSplit) {        // split
                float splitHeight = fillFactor * fillHeight;
                visibleRect.set(0, 0, fillWidth, centerY - splitHeight / 2);
                canvas.drawRect(visibleRect, fillPaint);
                visibleRect.set(0, centerY + splitHeight / 2, fillWidth, fillHeight);
                canvas.drawRect(visibleRect, fillPaint);

            } else if (maskMode == maskCurtain) {     // 커튼 열기듯이...
                // The left half of the bitmap slides left by fillFactor times half the width, and
                // is fully off screen at 1.
                srcRect.set(0, 0, maskBitmap.getWidth(), maskBitmap.getHeight());
                visibleRect.set(-fillFactor * fillWidth / 2, startY, centerX - fillFactor * fillWidth / 2, startY + fillHeight);
                canvas.drawBitmap(maskBitmap, srcRect, visibleRect, bitmapPaint);

                // Mirrors the same rectangle horizontally (x becomes width minus x) to draw the
                // right half sliding right.
                canvas.save();
                canvas.scale(-1, 1);
                canvas.translate(-canvas.getWidth(), 0);
                canvas.drawBitmap(maskBitmap, srcRect, visibleRect, bitmapPaint);
                canvas.restore();

            } else if (maskMode == maskShape) {     // 모양 마스크가 중앙에서 팽창되듯이...
                // The square's side is fillFactor times the larger of width and height; e.g.
                // 1080x1920 at 0.5 gives 960.
                srcRect.set(0, 0, maskBitmap.getWidth(), maskBitmap.getHeight());
                float maxSize = Math.max(fillFactor * fillWidth, fillFactor * fillHeight);

                visibleRect.set(
                    Math.round(centerX - maxSize / 2), Math.round(centerY - maxSize / 2),
                    Math.round(centerX + maxSize / 2), Math.round(centerY + maxSize / 2)
                );
                canvas.drawBitmap(maskBitmap, srcRect, visibleRect, bitmapPaint);

                // The DIFFERENCE clip fills everything outside the square with fillPaint, leaving
                // only the bitmap inside it.
                canvas.save();
                maskPath.reset();
                maskPath.addRect(visibleRect, Path.Direction.CW);
                canvas.clipPath(maskPath, Region.Op.DIFFERENCE);
                canvas.drawRect(0, 0, viewWidth, viewHeight, fillPaint);
                canvas.restore();
            }

        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }
    }

    /**
     * 장식용 프레임을 전환 효과(Zoom, 가로, 세로)와 함께 그린다.
     */
    protected void drawDecoTransition(Canvas canvas) {
        // Requires a non-null decoFrame, which onDraw checks. Outside a running transition the
        // frame is drawn to fill the visible region.
        try {
            srcRect.set(0, 0, decoFrame.getWidth(), decoFrame.getHeight());
            fillVisibleRegion(visibleRect);

            long remTime = System.currentTimeMillis() - decoStartTimeMillis;
            if (remTime > 1000 || decoStartTimeMillis == 0) {
                decoStartTimeMillis = 0;
                canvas.drawBitmap(decoFrame, srcRect, visibleRect, bitmapPaint);
                return;
            }

            // Progress from 0 to 1 over the 1000 ms transition.
            float halfFactor = (float) remTime / 1000;
            if (decoTransition == transitionZoom) {
                // The extra size shrinks from 2 to 0: the frame starts at 3 times the visible
                // size, is twice as large at 0.5, and reaches its normal size at 1.
                halfFactor = (1 - halfFactor) * 2;
                float wid = visibleRect.width() * halfFactor;
                float hei = visibleRect.height() * halfFactor;

                visibleRect.left -= wid / 2;
                visibleRect.right += wid / 2;
                visibleRect.top -= hei / 2;
                visibleRect.bottom += hei / 2;
                canvas.drawBitmap(decoFrame, srcRect, visibleRect, bitmapPaint);

            } else if (decoTransition == transitionHorizontal) {
                // The frame grows from zero width around the centre; e.g. at 0.25 with a width of
                // 1000 it is 250 wide.
                float wid = halfFactor * visibleRect.width();
                float leftEnd = visibleRect.centerX() - wid / 2;
                float rightEnd = visibleRect.centerX() + wid / 2;

                // 양 옆 일부는 Background color 로 채워준다.
                canvas.drawRect(visibleRect.left, visibleRect.top, leftEnd, visibleRect.bottom, fillPaint);
                canvas.drawRect(rightEnd, visibleRect.top, visibleRect.right, visibleRect.bottom, fillPaint);

                visibleRect.left = leftEnd;
                visibleRect.right = rightEnd;
                canvas.drawBitmap(decoFrame, srcRect, visibleRect, bitmapPaint);

            } else if (decoTransition == transitionVertical) {
                // Same as horizontal, but growing in height around the vertical centre.
                float hei = halfFactor * visibleRect.height();
                float topEnd = visibleRect.centerY() - hei / 2;
                float bottomEnd = visibleRect.centerY() + hei / 2;

                // 위 아래 일부는 Background color 로 채워준다.
                canvas.drawRect(visibleRect.left, visibleRect.top, visibleRect.right, topEnd, fillPaint);
                canvas.drawRect(visibleRect.left, bottomEnd, visibleRect.right, visibleRect.bottom, fillPaint);

                visibleRect.top = topEnd;
                visibleRect.bottom = bottomEnd;
                canvas.drawBitmap(self.decoFrame, srcRect, visibleRect, bitmapPaint);
            }
        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }
    }

    /**
     * Each draw method resets its own timer to 0 when its duration has passed, which stops onDraw
     * from invalidating further.
     */
    protected boolean isAnimating() {
        return (decoStartTimeMillis > 0 || maskStartTimeMillis > 0);
    }


    /**
     * Canvas overload. 뷰에 대하여 직접적인 그리기를 구현한다.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // The order matters: the mask goes under the faces, and the decorative frame paints over
        // the face items.
        super.onDraw(canvas);
        try {
            if (maskMode != maskNone) drawMaskTransition(canvas);

            // show main faces...
            if ( ! skipFacy) drawFaces(canvas);

            // show DecoTransition ---------------------------------------------------------------------------------------------
            if (decoFrame != null) drawDecoTransition(canvas);

            // The grid and the splash come last, so they cover everything else.
            if (showGrid) drawGrid(canvas);

            // The black colour is set opaque here, so the whole view is covered.
            if (splashOne) {
                int cw = this.getWidth();
                int ch = this.getHeight();

                overlayPaint.setColor(Color.BLACK);
                canvas.drawRect(0, 0, cw, ch, overlayPaint);
                splashOne = false;

                // 200ms 후 다시 그린다.
                self.postDelayed(() -> {
                    redraw();
                }, 200);
            }

            // 지속적으로 Invalidate를 요청해야 하므로 --------------------------------------------------------------------------------
            if (isAnimating()) {
                // Requests the next frame while a transition timer is running.
                self.invalidate();
            }

        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }
    }

    /**
     * Swaps width and height at 90 or 270, e.g. 640x480 at 90 stores 480x640. It also restarts the
     * FPS count.
     */
    public void updatePreview(int width, int height, int rotation, Bitmap mirrorImage) {
        synchronized (lock) {
            try {
                this.rotation = rotation;
                previewWidth = (rotation == 90 || rotation == 270) ? height : width;
                previewHeight = (rotation == 90 || rotation == 270) ? width : height;

                this.mirrorImage = mirrorImage;
                startTimeMillis = System.currentTimeMillis();
                frameCount = 1;
            } catch (Exception ex) {
                AppUtil.handleException(ex);
            }
        }
        self.postInvalidate();
    }

    // 얼굴 detection 결과에 대해 ---------------------------------------------------------------------------------------------------------------------------------------------------------
    public void updateFaces(int faceCount, float[] faceData, int confidence) {
        synchronized (lock) {
            this.faceCount = faceCount;
            this.faceData = faceData;
            // Any value outside 0 to 100 is stored as -1.
            this.confidence = (confidence < 0 || confidence > 100) ? -1 : confidence;
            frameCount++;
        }
        self.postInvalidate();
    }

    // 촬영된 사진의 크기를 대략적으로 알기 위해... ---------------------------------------------------------------------------------------------------------------
    public void setPictureSize(Size size) {
        // Swaps using the stored rotation, so call updatePreview first for the swap to match.
        synchronized (lock) {
            pictureWidth = (rotation == 90 || rotation == 270) ? size.getHeight() : size.getWidth();
            pictureHeight = (rotation == 90 || rotation == 270) ? size.getWidth() : size.getHeight();
        }
        self.postInvalidate();
    }

    public void setMirrorImage(Bitmap mirrorImage) {
        synchronized (lock) {
            this.mirrorImage = mirrorImage;
        }
        self.postInvalidate();
    }

    // 표정 캐릭터 그리기 생략 설정 -----------------------------------------------
    public void setSkipFacy(boolean skipFacy) {
        // Written without the lock.
        this.skipFacy = skipFacy;
        self.postInvalidate();
    }

    // Splash 처리 --------------------------------------------------------------
    public void setSplashOne(boolean splash) {
        this.splashOne = splash;
        self.postInvalidate();
    }

    // Grid 표시 설정 및 해제 ------------------------------------------------------
    public void setShowGrid(boolean showGrid) {
        // Uses invalidate rather than postInvalidate, so call it on the UI thread.
        this.showGrid = showGrid;
        self.invalidate();
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<FacyItem> getFacyItems() {
        return this.facyItems;
    }

    /**
     * 같은 type의 content가 있으면 교체하고, 없으면 type 순서에 맞게 추가한다.
     */
    public void setFacyItem(String facyCode) {
        // Example: with types [1, 3], a type 2 item stops the scan at 3 with addIndex 1, giving
        // [1, 2, 3]. A matching type is copied into the existing object, so its list position
        // stays the same.
        synchronized (lock) {
            try {
                FacyItem facyItem = new FacyItem(facyCode);

                // 기존 아이템의 존재 여부 확인... 있으면 교체하고 없으면 새롭게 추가한다.
                int addIndex = 0;
                for (Object item : facyItems) {
                    FacyItem matchItem = (FacyItem) item;
                    if (matchItem.type == facyItem.type) {
                        matchItem.copyFrom(facyItem);
                        return;
                    } else if (matchItem.type > facyItem.type) {
                        break; // type 순서상 삽입 위치.
                    }
                    addIndex++;
                }
                // addIndex equals the size when no larger type was found, so the item is appended.
                if (addIndex >= facyItems.size()) {
                    facyItems.add(facyItem);
                } else {
                    facyItems.add(addIndex, facyItem);
                }
            } catch (Exception ex) {
                AppUtil.handleException(ex);
            }
        }
        self.postInvalidate();
    }

    /**
     * True when at least one item reports isValid.
     */
    public boolean hasActiveItems() {
        synchronized (lock) {
            for (Object item : facyItems) {
                FacyItem facyItem = (FacyItem) item;
                if (facyItem.isValid()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * randomizeMask passes this fill colour when building a shape mask.
     */
    public int getAnimFuzzyColor() {
        return fillPaint.getColor();
    }

    /**
     * 새로운 이미지를 배경에 장식용 프레임 effect와 함께 나타나도록 한다.
     */
    public void setDecoFrame(Bitmap bitmap, int transition) {
        try {
            if (this.decoFrame != null && this.decoFrame != bitmap) {
                // The previous frame is recycled, so a caller must not keep drawing a bitmap it
                // passed in earlier. The same bitmap passed again is not recycled.
                this.decoFrame.recycle();
            }
            // A null bitmap removes the frame without animating, and transitionNone shows the new
            // one at once.
            this.decoFrame = bitmap;
            if (bitmap != null && transition != transitionNone) {
                decoStartTimeMillis = System.currentTimeMillis();
                if (transition == transitionRandom) {
                    // nextInt(3) + 1 yields 1, 2 or 3: zoom, horizontal or vertical.
                    this.decoTransition = new Random(System.currentTimeMillis()).nextInt(transitionRandom - 1) + 1;
                } else {
                    this.decoTransition = transition;
                }
            }
            // Uses invalidate, so call this on the UI thread.
            self.invalidate();
        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }
    }

    public Bitmap getDecoFrame() {
        return this.decoFrame;
    }

    /**
     * A null image keeps the stored mask. maskNone changes neither the mode nor the timer and only
     * redraws. When no bitmap is stored, any requested mode falls back to split, which needs none.
     */
    public void setMaskBitmap(Bitmap maskImage, int maskMode) {
        try {
            if (maskImage != null) {
                if (this.maskBitmap != null && this.maskBitmap != maskImage) {
                    this.maskBitmap.recycle();
                }
                this.maskBitmap = maskImage;
            }
            if (maskMode != maskNone) {
                maskStartTimeMillis = System.currentTimeMillis();
                this.maskMode = (this.maskBitmap == null) ? maskSplit : maskMode;
            }
            self.invalidate();
        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }
    }

    /**
     * Picks split, curtain or shape. Curtain loads one texture. Shape loads one of four shape
     * textures and turns it into an out-shape mask in the fill colour. If loading fails, the image
     * stays null and setMaskBitmap keeps whatever mask it held.
     */
    public void randomizeMask() {
        try {
            int[] maskTypes = {maskSplit, maskCurtain, maskShape};
            int randomMode = maskTypes[random.nextInt(maskTypes.length)];
            Bitmap maskImage = null;

            if (randomMode == maskCurtain) {
                maskImage = ResMgr.getBitmapPath("textures/curtain_open.png", 1);
            } else if (randomMode == maskShape) {
                Bitmap shapeMask = ResMgr.getBitmapPath(String.format("textures/shape_mask%d.png", random.nextInt(4)), 1);
                if (shapeMask != null) {
                    maskImage = BitmapHelper.getOutShapeMask(shapeMask, getAnimFuzzyColor());
                }
            }
            setMaskBitmap(maskImage, randomMode);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the first item of type TYPE_CATFUN, or null; it reads the list without the lock.
     */
    public FacyItem getCatfunItem() {
        try {
            for (Object item : this.facyItems) {
                FacyItem facyItem = (FacyItem) item;
                if (facyItem.type == FacyItem.TYPE_CATFUN) {
                    return facyItem;
                }
            }
        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }
        return null;
    }
}
