/*
 * Drives the beauty-editing modes of a photo viewer by turning slider changes, option picks and
 * touches into image operations on viewer.photo. It holds the current mode, the selected option
 * index, the touch state and a cached healing brush, and each entry point branches on the mode.
 * Heavy work runs in AsyncTask instances whose background step calls NativeFunc, the texel filter
 * helpers and BeautyEditor's photo get/set calls, and whose post step hides the loading dialog,
 * redraws the viewer or pushes a history entry. setMode comes before the other calls because it
 * resets the filter name, touch state and saved matrix. Touch coordinates are mapped through the
 * inverse of the viewer's photo matrix before they reach native code.
 */
package com.prinotra.android.BestieCam;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.widget.Toast;

import com.prinotra.android.BestieCam.libapi.AppUtil;
import com.prinotra.android.BestieCam.libapi.Log;

import filter.LookupFilter;
import filter.ToneFilter;

import java.nio.ByteBuffer;

/**
 * One instance serves one viewer, but currentFilter is static, so every instance reads and writes
 * the same filter name.
 */
public class BeautyProc
{
	private static final String sLogTag = "BeautyProc";
	
	private BeautyViewer viewer = null;
	
	///////////////////////////////////////////////////////////////////////////////////////////////////
	// Mode Section

	private static final int MODE_NONE = 0;
	/**
	 * Mode ids are compared with the int passed to setMode; the filter ids are also recognised
	 * through BeautyViewer.isModeFilter.
	 */
	private static final int MODE_BUFF = 20;
	private static final int MODE_TONE = 21;
	private static final int MODE_SMOOTH = 22;
	private static final int MODE_RESHAPE = 23;
	private static final int MODE_SLIM = 24;
	private static final int MODE_HEAL = 25;
	private static final int MODE_HEAL_RECT = 26;
	/**
	 * processPhotoFilter builds a lookup path only for MODE_FILTER and MODE_FILTER2, so picking a
	 * filter in MODE_FILTER3 ends in the error toast.
	 */
	private static final int MODE_FILTER = 60;
	private static final int MODE_FILTER2 = 61;
	private static final int MODE_FILTER3 = 62;

	// History entry types passed to the editor.
	private static final int ACTION_RESHAPE = 1;
	/**
	 * Passed to pushHistory after healing strokes and at commit in both healing modes.
	 */
	private static final int ACTION_HEALING = 2;

	private int mode = MODE_NONE;
	/**
	 * Stays -1 until setMode or onOptionSelected sets it; in tone mode it indexes
	 * viewer.toneState.values, and processAutoBeauty scales the face slim by it.
	 */
	private int selectedIndex = -1;
	
	///////////////////////////////////////////////////////////////////////////////////////////////////
	// Filter Mode

	private static final String filterNames[] = 
	{ "Spark", "Fancy", "Elegant", "Mellow", "Dean" };
	
	/**
	 * Non-null only while a lookup filter is applied; applyProgress re-blends only in that case,
	 * and the static nativeAutoRetouch sets it from filterNames.
	 */
	private static String currentFilter = null;
	
	///////////////////////////////////////////////////////////////////////////////////////////////////
	// Healing Mode

	private Paint strokePaint;
	private Paint textPaint;
	private Paint dashPaint;							// Dash line for healing.
	
	private int landmarkCount = 0;						// The # of facial landmarks.
	private float landmarks[] = null;					// Current facial landmarks.
	/**
	 * Square ALPHA_8 brush, brushSize pixels on each side, rebuilt by calcHealMask.
	 */
	private Bitmap healMask = null;						// Brush mask for healing.
	private RectF bounds = new RectF();
	/**
	 * Measured in photo pixels; the healing slider sets it to 15 + progress / 3, so progress 60
	 * gives 35.
	 */
	private int brushSize = 35;
	/**
	 * Kept as a copy so that later changes to the viewer's matrix do not alter it.
	 */
	private Matrix savedMatrix = null;

	/**
	 * Raw bytes of healMask handed to procImageHeal; setting it to null makes the next applyHeal
	 * rebuild the mask at the current brush size.
	 */
	public byte[] pixelBuffer = null;
	
	private static final int TOUCHSTATE_NONE = 0;
	private static final int TOUCHSTATE_DOWN = 1;
	private static final int TOUCHSTATE_DRAG = 2;

	/**
	 * DOWN is set only by the first finger; a second pointer switches it to DRAG, which cancels
	 * the edit on release and hides the brush overlay.
	 */
	private int touchState = TOUCHSTATE_NONE;			// Current touch state.
	private PointF touchDownPoint = new PointF();		// (x,y) value of ACTION_DOWN.
	private PointF touchMovePoint = new PointF();		// (x,y) value of ACTION_MOVE.
	
	// Constructor
	public BeautyProc(BeautyViewer parent)
	{
		this.viewer = parent;
		initPaints();
	}
	
	// Initializes paint objects.
	public void initPaints()
	{
		// Reset here as well, so a gesture in progress is dropped when the paints are rebuilt.
		touchState = TOUCHSTATE_NONE;
		
		strokePaint = new Paint();
		strokePaint.setStrokeWidth(2.0f);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setAntiAlias(true);
		strokePaint.setColor(Color.WHITE);
		
		textPaint = new Paint();
		textPaint.setColor(Color.WHITE);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(26);
		
		dashPaint = new Paint();
		dashPaint.setStrokeWidth(2.0f);
		dashPaint.setStyle(Paint.Style.STROKE);
		dashPaint.setAntiAlias(true);
		dashPaint.setColor(Color.WHITE);
		// Dash pattern: 10 pixels drawn, then 5 skipped.
		dashPaint.setPathEffect(new DashPathEffect(new float[] { 10, 5 }, 0));
	}
	
	public boolean hasPendingEdit()
	{
		return false;
	}

	public void onSliderStart(int value)
	{
	}
	
	/**
	 * Filter modes map the 0..100 slider to a 0..255 blend weight, so 50 gives 127; buff mode
	 * divides by 180 instead, so 90 gives 127 and 100 gives 141. Blends run synchronously; tone,
	 * smooth and reshape start async tasks.
	 */
	public void applyProgress(int value)
	{
		if (BeautyViewer.isModeFilter(mode))
		{
			// The re-blend is skipped when no filter is selected, so the slider does nothing after
			// the "none" option.
			int a = (int) (value / 100.0f * 255);
			if (currentFilter != null)
			{
				NativeFunc.procMergeFilter(1, a);
				BeautyEditor.nativeGetPhoto(viewer.photo, 2);
			}
		}
		else if (mode == MODE_BUFF)
		{
			// currentFilter is set in buff mode only by nativeAutoRetouch, so the slider has no
			// effect until an auto-beauty level has finished once.
			int a = (int) (value / 180.0f * 255);
			if (currentFilter != null)
			{
				NativeFunc.procMergeFilter(0, a);
				BeautyEditor.nativeGetPhoto(viewer.photo, 2);
			}
		}
		else if (mode == MODE_TONE)
		{
			processBeautySkin(0, value);
		}
		else if (mode == MODE_SMOOTH)
		{
			processBeautySkin(1, value);
		}
		else if (mode == MODE_RESHAPE)
		{
			procFaceReshape(value);
		}
		else if (mode == MODE_HEAL || mode == MODE_HEAL_RECT)
		{
			// Dropping the cached bytes makes the next stroke rebuild the mask at the new brush
			// size.
			pixelBuffer = null;
			// Reads the editor's progress rather than the value argument.
			brushSize = 15 + viewer.getEditor().getProgress() / 3;
		}
		
		// Redraws at once for every mode, even when an async task will redraw again when it ends.
		viewer.invalidate();
	}
	
	/**
	 * Keeps the array reference rather than a copy; slimFace reads entries 0..3 as two corners of
	 * a box, and num only gates whether slimming runs.
	 */
	public void setLandmarks(float pts[], int num)
	{
		landmarkCount = num;
		landmarks = pts;
	}
	
	/**
	 * pixelBuffer is left as it is, so applyHeal keeps using the old bytes until something clears
	 * the buffer.
	 */
	public void releaseMask(boolean releaseAll)
	{
		if (healMask != null) healMask.recycle();
		healMask = null;

		viewer.invalidate();
	}
	
	/**
	 * Switching mode clears the filter name and touch state and copies the viewer's matrix.
	 */
	public void setMode(int mode, int index)
	{
		this.mode = mode;
		this.selectedIndex = index;
		// currentFilter is static, so this clears it for every instance.
		this.currentFilter = null;
		this.savedMatrix = new Matrix(viewer.getPhotoMatrix());
		this.touchState = TOUCHSTATE_NONE;
		
		if (mode == MODE_TONE)
		{
			viewer.toneState.reset();
			// Tone weights are reset, then reapplied at the current slider position so the preview
			// matches the slider.
			processBeautySkin(0, viewer.getEditor().getProgress());
		}
		else if (mode == MODE_SLIM)
		{
			centerView(false);
		}
		else if (mode == MODE_HEAL)
		{
			pixelBuffer = null;
		}
		else if (mode == MODE_HEAL_RECT)
		{
			pixelBuffer = null;
			centerView(false);
		}
	}
	
	public void setMatrix(Matrix mtx)
	{
		this.savedMatrix = new Matrix(mtx);
		viewer.invalidate();
	}
	
	/**
	 * Only slim and healing modes commit; other modes return before the redraw.
	 */
	public void commitAdjustment(int btnID)
	{
		if (mode == MODE_SLIM)
		{
			// The photo is read with argument 3 and written back with argument 2, and the history
			// push passes false, where the touch-driven edits pass true.
			BeautyEditor.nativeGetPhoto(viewer.photo, 3);
			BeautyEditor.nativeSetPhoto(viewer.photo, 2);
			viewer.getEditor().pushHistory(ACTION_RESHAPE, false);
		}
		else if (mode == MODE_HEAL || mode == MODE_HEAL_RECT)
		{
			BeautyEditor.nativeGetPhoto(viewer.photo, 3);
			BeautyEditor.nativeSetPhoto(viewer.photo, 2);
			viewer.getEditor().pushHistory(ACTION_HEALING, false);
		}
		else
		{
			return;
		}
		
		viewer.invalidate();
	}
	
	/**
	 * With brushSize 35, the blur radius is about 5.83, the rounded rectangle runs from 5.83 to
	 * 29.17 on each axis with corner radius about 11.67, and it is filled at alpha 180. Any
	 * exception is only printed, leaving healMask null or partly drawn.
	 */
	public void calcHealMask()
	{
		Log.d(sLogTag, "## calcHealMask...");
		try
		{
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setColor(Color.WHITE);
			paint.setAlpha(180);
			// Both the blur and the inset scale with the brush, so the soft edge stays inside the
			// bitmap.
			float blurRadius = (float) brushSize / 6;		// Blur Radius for Brush Mask
			paint.setMaskFilter(new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL));

			if (healMask != null) healMask.recycle();
			// createBitmap throws for a size of zero or less, and the catch swallows it.
			healMask = Bitmap.createBitmap(brushSize, brushSize, Bitmap.Config.ALPHA_8);
			Canvas canvas = new Canvas(healMask);
			// Clears the new bitmap so only the blurred rectangle carries alpha.
			healMask.eraseColor(0);
			RectF rect = new RectF(blurRadius, blurRadius, 
					 brushSize - blurRadius, brushSize - blurRadius);
			float rx = (float) brushSize / 3;
			canvas.drawRoundRect(rect, rx, rx, paint);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Index 0 means "none" in buff and filter modes and restores the photo through nativeGetPhoto.
	 * Other indexes start an async task and return. Only the two index-0 paths fall through to the
	 * nativeSetPhoto and redraw at the end; the remaining modes show a hint and return.
	 */
	public void onOptionSelected(BeautyEditor.FilterItem menuItem)
	{
		selectedIndex = menuItem.index;
		currentFilter = null;
		
		if (mode == MODE_BUFF)
		{
			BeautyEditor editor = viewer.getEditor();
			if (selectedIndex != 0)
			{
				// The slider and the retouch both use 50, which nativeAutoRetouch turns into a
				// blend weight of 50 / 180 × 255 = 70.
				editor.setProgress(50);
				processAutoBeauty(selectedIndex, 50);
				return;
			}
			editor.setBusy(false);
			BeautyEditor.nativeGetPhoto(viewer.photo, 0);
		}
		else if (BeautyViewer.isModeFilter(mode))
		{
			int alpha = viewer.getEditor().getProgress();
			
			// With the "none" item the filter label is still set to that item's name.
			if (menuItem.index == 0)
			{
				viewer.getEditor().setFilterLabel(menuItem.name);
				viewer.getEditor().setBusy(false);
				currentFilter = null;
				
				BeautyEditor.nativeGetPhoto(viewer.photo, 1);
			}
			else
			{
				viewer.getEditor().setBusy(true);

				alpha = viewer.getEditor().getProgress();
				currentFilter = menuItem.name;
				processPhotoFilter(currentFilter, alpha);
				return;
			}
		}
		else if (mode == MODE_TONE)
		{
			// Restores the slider to the value stored for this tone channel; selectedIndex has to
			// be inside toneState.values.
			int value = viewer.toneState.values[selectedIndex];
			viewer.getEditor().setProgress(value);
			return;
		}
		else if (mode == MODE_SMOOTH)
		{
			String msg = AppUtil.getStringRS(StringIds.smoothTip);
			Toast.makeText(viewer.context, msg, Toast.LENGTH_LONG).show();
			return;
		}
		else if (mode == MODE_RESHAPE)
		{
			String msg = AppUtil.getStringRS(StringIds.reshapeTip);
			Toast.makeText(viewer.context, msg, Toast.LENGTH_LONG).show();
			return;
		}
		else if (mode == MODE_SLIM)
		{
			BeautyEditor.showTipsDialog("Beauty Slim - Tips", null, TipIds.slimTips);
			return;
		}
		else if (mode == MODE_HEAL)
		{
			BeautyEditor.showTipsDialog("Blemish removal - Tips", null, TipIds.blemishTips);
			return;
		}
		else if (mode == MODE_HEAL_RECT)
		{
			BeautyEditor.showTipsDialog("Healing Acnes - Tips", null, TipIds.healingTips);
			return;
		}
		else
		{
			return;
		}
		
		BeautyEditor.nativeSetPhoto(viewer.photo, 2);
		viewer.invalidate();
	}
	
	/**
	 * Maps the screen drag into photo pixels. With a matrix that scales by 2 and shifts x by 100,
	 * screen point (300, 50) becomes photo point (100, 25). Coordinates are truncated to int
	 * before the native call.
	 */
	public boolean applySlim(float x1, float y1, float x2, float y2)
	{
		try
		{
			Matrix inv = new Matrix();
			viewer.getPhotoMatrix().invert(inv);
			float pts[] = {x1, y1, x2, y2};
			inv.mapPoints(pts);

			// The last argument is 0 for a touch drag; slimFace passes 1 and 2 for the left and
			// right sides of the face.
			NativeFunc.procImageSlim((int)pts[0], (int)pts[1], (int)pts[2], (int)pts[3], 0);

			BeautyEditor.nativeGetPhoto(viewer.photo, 2);
			return true;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Builds the brush bytes once per brush size, maps both points into photo pixels and hands
	 * them to native healing; returns false only when an exception is caught.
	 */
	public boolean applyHeal(float x1, float y1, float x2, float y2)
	{
		try
		{
			// calcHealMask swallows its own errors, so a failed build leaves healMask null and the
			// getByteCount call throws into this catch.
			if (pixelBuffer == null)
			{
				calcHealMask();
				// ALPHA_8 stores one byte per pixel, so the buffer holds the mask's alpha row by
				// row.
				ByteBuffer buffer = ByteBuffer.allocate(healMask.getByteCount());
				healMask.copyPixelsToBuffer(buffer);
				pixelBuffer = buffer.array();
			}

			int startx, starty, endx, endy;
			
			Matrix inv = new Matrix();
			viewer.getPhotoMatrix().invert(inv);
			float pts[] = {x1, y1, x2, y2};
			inv.mapPoints(pts);

			// Single-tap blemish mode passes x1 and y1 as 0. The start stays at 0,0 and the tapped
			// point is sent unshifted.
			if (x1 == 0 && y1 == 0)
			{
				startx = starty = 0;
				endx = (int)pts[2];
				endy = (int)pts[3];
			}
			else
			{
				// Shifting by half the brush puts the brush square's top-left corner there so the
				// square is centred on the finger; with brush 35, photo point (200, 120) becomes
				// (182, 102).
				startx = (int)(pts[0] - brushSize / 2.0f);
				starty = (int)(pts[1] - brushSize / 2.0f);
				endx = (int)(pts[2] - brushSize / 2.0f);
				endy = (int)(pts[3] - brushSize / 2.0f);
			}
			
			// The 0 passed after brushSize matches the last argument applySlim passes for touch
			// edits.
			NativeFunc.procImageHeal(startx, starty, endx, endy, brushSize, 0, pixelBuffer);
			
			BeautyEditor.nativeGetPhoto(viewer.photo, 2);
			return true;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Only a single-finger tap or drag that ends while still in DOWN applies an edit; MOVE just
	 * tracks the finger for the overlay.
	 */
	public void onTouchEvent(MotionEvent e)
	{
		try
		{
			// ACTION_MASK strips the pointer index so multi-touch events compare against the plain
			// action codes.
			switch (e.getAction() & MotionEvent.ACTION_MASK)
			{
			case MotionEvent.ACTION_DOWN:
				touchDownPoint.set(e.getX(), e.getY());
				viewer.hideHint();
				touchState = TOUCHSTATE_DOWN;
				break;
			case MotionEvent.ACTION_MOVE:
				{
					touchMovePoint.set(e.getX(), e.getY());
				}
				break;
			case MotionEvent.ACTION_UP:
				// A second finger during the gesture moves the state to DRAG, so nothing is
				// applied on release.
				if (touchState == TOUCHSTATE_DOWN)
				{
					if (mode == MODE_SLIM)
					{
						procImageSlim(touchDownPoint.x, touchDownPoint.y, e.getX(), e.getY());
					}
					else if (mode == MODE_HEAL)
					{
						// The 0, 0 start marks a single-tap blemish heal for applyHeal.
						procHealBlemish(0, 0, e.getX(), e.getY());
					}
					else if (mode == MODE_HEAL_RECT)
					{
						procHealBlemish(touchDownPoint.x, touchDownPoint.y, e.getX(), e.getY());
					}
				}
				touchState = TOUCHSTATE_NONE;
				break;
			// Any extra finger turns the gesture into a drag that this class ignores.
			case 5:		// ACTION_POINTER_DOWN:
				{
					touchState = TOUCHSTATE_DRAG;
				}
				break;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	// Draws the brush overlay while a single finger is down.
	public void drawOverlay(Canvas canvas)
	{
		try
		{
			// In beta builds the raw brush mask is drawn at view position (100, 100).
			if (AppMain.isBetaVersion() && healMask != null)
			{
				canvas.drawBitmap(healMask, 100, 100, null);
			}
			// The brush is drawn only during a single-finger gesture.
			if (touchState == TOUCHSTATE_DOWN)
			{
				if (mode == MODE_HEAL)
				{
					// mapRadius turns the photo-pixel brush into screen length, and half of it is
					// the circle radius; brush 35 at 2× zoom gives a 35-pixel radius.
					int size = (int) viewer.getPhotoMatrix().mapRadius(brushSize);
					canvas.drawCircle(touchMovePoint.x, touchMovePoint.y, size / 2, strokePaint);
				}
				else if (mode == MODE_HEAL_RECT)
				{
					int size = (int) viewer.getPhotoMatrix().mapRadius(brushSize);
					// Rectangle healing shows the source circle dashed, a dashed line to the
					// finger and a solid circle at the finger.
					canvas.drawCircle(touchDownPoint.x, touchDownPoint.y, size / 2, dashPaint);
					canvas.drawLine(touchDownPoint.x, touchDownPoint.y, touchMovePoint.x, touchMovePoint.y, dashPaint);
					canvas.drawCircle(touchMovePoint.x, touchMovePoint.y, size / 2, strokePaint);
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////////
	// Async task
	
    // Slim Face
    public void procFaceReshape(final int level)
    {
    	Log.d(sLogTag, "# procFaceReshape... ");
        // Each task here follows one pattern: doInBackground and onPostExecute forward to
        // runInBackground and applyResult, and the background step runs off the UI thread while
        // the post step touches views.
        new AsyncTask<Void, Void, Boolean>()
        {
            protected void onPreExecute() {
                super.onPreExecute();
                DlgUtil.showLoading(viewer.context);
            }
            protected Boolean runInBackground(Void... params)
            {
            	// Without landmarks the photo is still fetched, so the preview refreshes even with
            	// no face slimming.
            	if (landmarkCount > 0) {
            		slimFace(landmarks, level);
            	}
            	BeautyEditor.nativeGetPhoto(viewer.photo, 2);
            	return true;
            }
            protected void applyResult(Boolean success) {
                super.onPostExecute(success);
                DlgUtil.hideLoading();
                viewer.invalidate();
            }
            @Override
            protected Boolean doInBackground(Void... params) {
            	return runInBackground(params);
            }
            @Override
            protected void onPostExecute(Boolean result) {
                applyResult(result);
            }
        }.execute();
    }

	// Healing Blemish
    public void procHealBlemish(final float x1, final float y1, final float x2, final float y2)
    {
    	Log.d(sLogTag, "# procHealBlemish...");
        // No loading dialog is shown; on success the viewer redraws and a healing entry is pushed
        // with true.
        new AsyncTask<Void, Void, Boolean>()
        {
            protected void onPreExecute() {
                super.onPreExecute();
            }
            protected Boolean runInBackground(Void... params)
            {
            	return applyHeal(x1, y1, x2, y2);
            }
            protected void applyResult(Boolean success) {
                super.onPostExecute(success);
                // false comes from an exception caught in applyHeal.
                if (success) {
	                viewer.invalidate();
	                viewer.getEditor().pushHistory(ACTION_HEALING, true);
                } else {
	                Toast.makeText(viewer.context, "Error occurred!", Toast.LENGTH_LONG).show();
                }
            }
            @Override
            protected Boolean doInBackground(Void... params) {
            	return runInBackground(params);
            }
            @Override
            protected void onPostExecute(Boolean result) {
                applyResult(result);
            }
        }.execute();
    }

    // Image Slim
    public void procImageSlim(final float x1, final float y1, final float x2, final float y2)
    {
    	Log.d(sLogTag, "# procImageSlim...");
        // Same flow as healing, but through applySlim, with a reshape history entry.
        new AsyncTask<Void, Void, Boolean>()
        {
            protected void onPreExecute() {
                super.onPreExecute();
            }
            protected Boolean runInBackground(Void... params)
            {
            	return applySlim(x1, y1, x2, y2);
            }
            protected void applyResult(Boolean success) {
                super.onPostExecute(success);
                if (success) {
	                viewer.invalidate();
	                viewer.getEditor().pushHistory(ACTION_RESHAPE, true);
                } else {
	                Toast.makeText(viewer.context, "Error occurred!", Toast.LENGTH_LONG).show();
                }
            }
            @Override
            protected Boolean doInBackground(Void... params) {
            	return runInBackground(params);
            }
            @Override
            protected void onPostExecute(Boolean result) {
                applyResult(result);
            }
        }.execute();
    }
    
	// Image Process ProcAutoBeauty
    public void processAutoBeauty(final int level, final int param)
    {
    	Log.d(sLogTag, "# processAutoBeauty  level = " + level);
        // level selects the filter in nativeAutoRetouch and param sets its blend weight; from
        // onOptionSelected level equals selectedIndex, so it must stay below the five filterNames
        // entries.
        new AsyncTask<Void, Void, Boolean>()
        {
            protected void onPreExecute() {
                super.onPreExecute();
                DlgUtil.showLoading(viewer.context);
            }
            protected Boolean runInBackground(Void... params)
            {
            	if (landmarkCount > 0) {
            		// The slim amount comes from the selectedIndex field rather than level, so
            		// index 2 slims at 30.
            		slimFace(landmarks, selectedIndex * 15);
            	}
            	BeautyEditor.nativeGetPhoto(viewer.photo, 2);
            	// nativeAutoRetouch works on viewer.photo after it has been refreshed from native.
            	boolean success = nativeAutoRetouch(viewer.photo, level, param);
                return success;
            }
            protected void applyResult(Boolean success) {
                super.onPostExecute(success);
                DlgUtil.hideLoading();
                viewer.invalidate();
                // The twinkle runs only on success; the loading dialog is hidden and the view
                // redrawn either way.
                if (success) viewer.startTwinkle(20);
                else {
	                Toast.makeText(viewer.context, "Error occurred!", Toast.LENGTH_LONG).show();
                }
            }
            @Override
            protected Boolean doInBackground(Void... params) {
            	return runInBackground(params);
            }
            @Override
            protected void onPostExecute(Boolean result) {
                applyResult(result);
            }
        }.execute();
    }
    
    // Image Process BeautySkin
    public void processBeautySkin(final int subMode, final int progress)
    {
    	Log.d(sLogTag, "# processBeautySkin  progress = " + progress);
        // subMode 0 runs the tone path in Java through ToneFilter; any other value is passed to
        // native skin smoothing.
        new AsyncTask<Void, Void, Integer>()
        {
            protected void onPreExecute() {
                super.onPreExecute();
                DlgUtil.showLoading(viewer.context);
            }
            protected Integer runInBackground(Void... params)
            {
            	// The tone path starts from the photo read with argument 1 each time, so weights
            	// are reapplied rather than stacked.
            	if (subMode == 0) {
                    BeautyEditor.nativeGetPhoto(viewer.photo, 1);
                    // The new value is stored before the filter is built so all three tone weights
                    // are current; values needs at least three entries.
                    viewer.toneState.values[selectedIndex] = progress;

                    ToneFilter filter = new ToneFilter(1);
                    filter.setWeights(viewer.toneState.values[0], 
                    		viewer.toneState.values[1], viewer.toneState.values[2]);
                    TexelHelper.applyFilterOnImage(filter, viewer.photo);
                    BeautyEditor.nativeSetPhoto(viewer.photo, 2);
            	} else {
                	NativeFunc.procBeautySkin(1, subMode, progress);
                	BeautyEditor.nativeGetPhoto(viewer.photo, 2);
            	}
            	return 1;
            }
            protected void applyResult(Integer result) {
                super.onPostExecute(result);
                DlgUtil.hideLoading();
                if (result == 1) viewer.invalidate();
                else {
	                Toast.makeText(viewer.context, "Error occurred!", Toast.LENGTH_LONG).show();
                }
            }
            @Override
            protected Integer doInBackground(Void... params) {
            	return runInBackground(params);
            }
            @Override
            protected void onPostExecute(Integer result) {
                applyResult(result);
            }
        }.execute();
    }

    // Image Process Lookup Filter
    public void processPhotoFilter(final String filterName, final int alpha)
    {
    	Log.d(sLogTag, "# processPhotoFilter... " + filterName);
        new AsyncTask<Void, Void, Boolean>()
        {
            protected void onPreExecute() {
                super.onPreExecute();
                DlgUtil.showLoading(viewer.context);
            }
            protected Boolean runInBackground(Void... params)
            {
            	LookupFilter filter = null;
                String filteFile = null;
                
                // Only MODE_FILTER and MODE_FILTER2 have a lookup folder; for example, "Spark" in
                // MODE_FILTER loads texfilter_beauty1/Spark.png.
                if (mode != MODE_FILTER3) {
                	if (mode == MODE_FILTER) {
                		filteFile = String.format("%s/%s.png", "texfilter_beauty1", filterName);
                	} else if (mode == MODE_FILTER2) {
                		filteFile = String.format("%s/%s.png", "texfilter_beauty2", filterName);
                	}
    				filter = TexelHelper.getLoopkupFilter(filteFile, 1.0f);
                }
                
    			// A missing filter ends the task before the photo is touched, and the post step
    			// shows the error toast.
    			if (filter == null) {
    				return false;
    			}

    			BeautyEditor.nativeGetPhoto(viewer.photo, 1);
    			TexelHelper.applyFilterOnImage(filter, viewer.photo);
            	BeautyEditor.nativeSetPhoto(viewer.photo, 3);
            	
    		    // Blend Original & Filtered Image
    			int a = (int) (alpha / 100.0f * 255);
            	// The same 0..100 to 0..255 scale as applyProgress, so the applied filter matches
            	// the slider.
            	NativeFunc.procMergeFilter(1, a);

            	BeautyEditor.nativeGetPhoto(viewer.photo, 2);
            	return true;
            }
            protected void applyResult(Boolean success) {
                super.onPostExecute(success);
                DlgUtil.hideLoading();
                if (success) {
                	viewer.getEditor().setFilterLabel(filterName);
                	viewer.invalidate();
                } else {
	                Toast.makeText(viewer.context, "Error occurred!", Toast.LENGTH_LONG).show();
                }
            }
            @Override
            protected Boolean doInBackground(Void... params) {
            	return runInBackground(params);
            }
            @Override
            protected void onPostExecute(Boolean result) {
                applyResult(result);
            }
        }.execute();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
	// Event section
    
    public void centerView(boolean showAlert)
    {
    	// The hint sits a quarter of the way into the view; a view rect of (0, 0, 800, 1200) puts
    	// it at (200, 300).
    	RectF rect = viewer.getViewRect();
    	float cx = rect.left + rect.width() / 4;
    	float cy = rect.top + rect.height() / 4;
		viewer.showHint(cx, cy, TipIds.touchHint);
		
		if (showAlert) {
        	String msg = AppUtil.getStringRS(StringIds.centerViewAlert);
			Toast.makeText(viewer.context, msg, Toast.LENGTH_LONG).show();
		}
    }
    
	/**
	 * Treats pts[0..3] as a face box and pulls the lower left and right cheeks inward. For box
	 * (100, 200, 400, 500) and param 30: w = 300, dx ≈ 42.9, dy = 50, step = 100 and delta = 25 +
	 * 30 = 55. The left call is (57, 450) to (112, 437), and the right call is (442, 450) to (387,
	 * 437).
	 */
	public void slimFace(float pts[], int param)
	{
		try
		{
			float w = (pts[2] - pts[0]);
			float h = (pts[3] - pts[1]);
			float dx = w / 7;
			float dy = h / 6;

			float step = w / 3;
			// The base pull is a quarter of step, and param adds up to one more step at 100.
			int delta = (int) (step / 4 + (step) * (param / 100.0f));

			int cx = (int)(pts[0] - dx);
			int cy = (int)(pts[3] - dy);
			
			// The target also moves up by delta / 4 in integer division, so 55 gives 13.
			NativeFunc.procImageSlim(cx, cy, cx + delta, cy - delta / 4, 1);

			cx = (int)(pts[2] + dx);
			cy = (int)(pts[3] - dy);
			
			// The right side mirrors the left, pulling by delta in the negative x direction.
			NativeFunc.procImageSlim(cx, cy, cx - delta, cy - delta / 4, 2);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////
	// Image Process

	// Image Process ProcAutoBeauty
	public static boolean nativeAutoRetouch(Bitmap bitmap, int filterIndex, int alpha)
	{
    	// Static, so it sets the shared currentFilter; filterIndex must be within filterNames. The
    	// stages are an automatic tone filter, a native retouch, a lookup filter and a native
    	// blend.
    	try
    	{
    	    // Auto skin tone
        	ToneFilter filter = new ToneFilter(2);
        	// Each stage is written back with nativeSetPhoto argument 3 so the next native step
        	// works on it.
        	TexelHelper.applyFilterOnImage(filter, bitmap);
        	BeautyEditor.nativeSetPhoto(bitmap, 3);
        	
        	// Auto Retouch
        	NativeFunc.procAutoRetouch(-1, 0.0, 0.0);

        	// Apply Filter
			currentFilter = filterNames[filterIndex];
    	    // Always loads from texfilter_beauty1, whatever filter mode is active.
    	    String filteFile = String.format("%s/%s.png", "texfilter_beauty1", currentFilter);
			LookupFilter lookup = TexelHelper.getLoopkupFilter(filteFile, 1.0f);
			TexelHelper.applyFilterOnImage(lookup, bitmap);
        	BeautyEditor.nativeSetPhoto(bitmap, 3);
        	
		    // Blend Original & Filtered Image
			int a = (int) (alpha / 180.0f * 255);
        	NativeFunc.procMergeFilter(0, a);
        	BeautyEditor.nativeGetPhoto(bitmap, 2);
			return true;
    	}
    	catch (Exception ex)
    	{
    		ex.printStackTrace();
    	}
    	
    	return false;
	}

}
