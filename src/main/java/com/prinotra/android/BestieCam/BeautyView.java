/*
 * An abstract photo-editing view built on EffectImageView. It routes touches, drawing, slider
 * values, item picks and commits to one of three helpers, chosen by the integer edit mode in
 * etMode. ImageTune handles the tune modes, BeautyTune the beauty modes, and StickerManager the
 * overlay modes (it also gets touches in mode 0). A caller enters a mode with setEditValue, feeds
 * values through setParamValue, setIntensity and setAdjustValue, and ends with commitEdit, which
 * puts the mode back to 0. Face landmarks, the flare bitmap drawn with screen blending, the frame
 * and the alpha mask are kept here and shared with the helpers and the photo surface.
 */
package com.prinotra.android.BestieCam;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prinotra.android.BestieCam.libapi.AppUtil;
import com.prinotra.android.BestieCam.libapi.BitmapHelper;
import com.prinotra.android.BestieCam.libapi.Log;
import com.prinotra.android.BestieCam.libapi.MediaHelper;
import com.prinotra.android.BestieCam.libapi.ResMgr;

public abstract class BeautyView extends EffectImageView
{
    public Paint paint;
    public Paint strokePaint;
    /**
     * Uses the SCREEN transfer mode; its alpha is set to alphaFlare again right before each flare
     * draw, both on screen and when baked into the photo.
     */
    public Paint flarePaint;

	public ImageView hintView = null;
	
	private Animation hintAnim = null;
	
	/**
	 * Created by startTwinkle; drawFrame keeps drawing and invalidating it until allFinished
	 * reports true.
	 */
	public TwinkleAnim twinkleAnim = null;

	/**
	 * Three sparkle bitmaps decoded in the constructor, or the array given to setAnimBitmaps; each
	 * new TwinkleAnim receives the array current at that time.
	 */
	public Bitmap[] animBitmaps = null;
	
	private int faceCount = 0;
	/**
	 * Stored by reference in setFaces; the same array is handed to all three helpers and read by
	 * the debug face drawing.
	 */
	private float[] faceLandmarks = null;
	
	public String name = null;

	public String frame = null;				// frame name
    /**
     * Owned by this view: it is recycled when replaced in setDecoFlare, in release, and after
     * drawDecoFlare bakes it into the photo.
     */
    public Bitmap decoBitmap = null;		// for flare screen

	/**
	 * Paint alpha in the 0–255 range, so 128 draws the flare at about half strength.
	 */
	public int alphaFlare = 128;			// alpha flare

    // edit modes
	public int etMode = 0;

	/**
	 * Four slots; setSubSeeks overwrites at most four, and getSubSeek returns 0 for any index
	 * outside 0..3.
	 */
	public int[] subSeeks = new int[4];		// default per sub parameter

	/**
	 * Slot order is contrast, brightness, saturation, hue, which both saveAdjust and restoreAdjust
	 * follow.
	 */
	private float[] savedAdjust = new float[4];
	
	public boolean skipDraw = false;
	
	/**
	 * Created lazily by getAdjustColorMatrix's caller through getAlphaMask at the photo's size,
	 * and freed by commitEdit and release.
	 */
	private Bitmap alphaMask = null;
	
	private StickerManager stickTune;
	private ImageTune imageTune;
	private BeautyTune beautyTune;

	/**
	 * Assumes the view's context is a BeautyEditor; any other context makes this cast throw
	 * ClassCastException.
	 */
	public BeautyEditor getEditor () {
		return (BeautyEditor) getContext();
	}
	
	/**
	 * Reuses the existing mask only when it matches the photo exactly; for example, an 800x600
	 * mask with a 1024x768 photo is recycled and a new 1024x768 ALPHA_8 mask is made. A reused
	 * mask keeps its old pixels. Returns null when the photo is missing, because the exception is
	 * caught here.
	 */
	public Bitmap getAlphaMask() {
		try {
			int width = photoBitmap.getWidth();
			int height = photoBitmap.getHeight();
			
			if (alphaMask != null) {
				// if size different, recreate
				if (alphaMask.getWidth() != width ||
						alphaMask.getHeight() != height) {
					
					alphaMask.recycle();
					alphaMask = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
				}
			}
			else {
				alphaMask = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
			}
			
			return alphaMask;
		}
		catch (Exception e) {
			AppUtil.handleException(e);
		}
		return null;
	}
	
	/**
	 * Called when the active helper reports a pending edit or selection during a touch, and after
	 * a sticker is removed.
	 */
	public abstract void onEditChanged ();
	
	/**
	 * In mode 0 every transform is allowed; in any edit mode only affine ones pass.
	 */
	@Override
	protected boolean canTransform (boolean affineType) {
		if (isNoneMode()) {
			return true;
		}
		
		return affineType;
	}

	@Override
	protected void onMatrixChanged(Matrix oldMatrix, Matrix newMtx) {
		try {
			hideHintView();
			
			stickTune.transformItems(oldMatrix, newMtx);
			
			if (isTuneMode()) {
				imageTune.onMatrixChanged(oldMatrix, newMtx);
			}
			else if (isBeautyMode()) {
				beautyTune.onMatrixChanged(oldMatrix, newMtx);
			}
			
			refresh();
		}
		catch (Exception e) {
			AppUtil.handleException(e);
		}
	}
	
	// save current contrast etc
	public void saveAdjust() {
		savedAdjust[0] = contrast;
		savedAdjust[1] = brightness;
		savedAdjust[2] = saturation;
		savedAdjust[3] = hue;
	}
	
	// set adjust value for the current tune
	public void setAdjustValue(int progress) {
		if (isTuneMode()) {
			imageTune.toggleMaskInvert(progress);
		}
		else if (isBeautyMode()) {
			beautyTune.onSeekRelease(progress);
		}
	}
	
	// set saying text color
	public void setSayingColor(int color) {
		// Text color, text and typeface are forwarded only in mode 33, although the tune helper is
		// used for other modes as well.
		if (etMode == 33) {
			imageTune.setTextColor(color);
		}
	}
	
	// release all resources
	public void release() {
		try {
			stickTune.clearItems();
			
			if (decoFrame != null) {
				decoFrame.recycle();
			}
			decoFrame = null;
			
			if (decoBitmap != null) {
				decoBitmap.recycle();
			}
			decoBitmap = null;
			
			if (alphaMask != null) {
				alphaMask.recycle();
			}
			alphaMask = null;
			
			setPhotoBitmap(null);
		}
		catch (Exception e) {
			AppUtil.handleException(e);
		}
	}
	
	// draw deco frame onto photo layer (surface) 
	public void drawPhoto() {
		try {
			Canvas canvas = new Canvas(photoBitmap);
			
			if (decoFrame != null) {
				dstRect.set(0, 0, photoBitmap.getWidth(), photoBitmap.getHeight());
				srcRect.set(0, 0, decoFrame.getWidth(), decoFrame.getHeight());
				
				canvas.drawBitmap(decoFrame, srcRect, dstRect, paint);
			}
		}
		catch (Exception e) {
			AppUtil.handleException(e);
		}
	}
	
	@Override
	protected void onPhotoLoaded() {
	}

	/**
	 * Each branch lets its helper keep or drop the session. After any branch, the mode returns to
	 * 0, the editor's label and scale are reset, the hint is hidden and the alpha mask is freed.
	 * An exception part way through skips the remaining resets.
	 */
	public void commitEdit(boolean saveChanges) {
		try {
			if (isTuneMode()) {
				imageTune.commitEdit(saveChanges);
			}
			else if (isBeautyMode()) {
				beautyTune.release(saveChanges);
			}
			else if (isOverlayMode()) {
				// Items are restored or kept first, then baked into the photo in image
				// coordinates, then the photo is pushed to native slot 2. The list is cleared last
				// so drawFrame does not paint the same stickers over the baked pixels.
				stickTune.restoreItems(saveChanges);
				
				if (saveChanges) {
					// draw all items on photo surface
					Canvas canvas = new Canvas(photoBitmap);
					stickTune.drawItemsInImageSpace(canvas);
					BeautyHelper.nativeSetPhoto(photoBitmap, 2);
					
					stickTune.clearItems();	// clear item list
				}
			}

			setEtMode(0);
			getEditor().setLabelPrefix(null);
			getEditor().setScaleFactor(-1.0f);
			hideHintView();
			
			if (alphaMask != null) {
				alphaMask.recycle();
			}
			alphaMask = null;
		}
		catch (Exception e) {
			AppUtil.handleException(e);
		}
	}
	
	// get int value in sub seek
	public int getSubSeek(int index) {
		// For example, index 4 or -1 yields 0 rather than an ArrayIndexOutOfBoundsException.
		if (index >= 0 && index < subSeeks.length) {
			return subSeeks[index];
		}
		
		return 0;
	}
	
	/**
	 * Modes 40–42 also count as beauty modes through isBeautyMode.
	 */
	public static boolean isBeautyFilter(int mode) {
		return (mode == 40 ||
				mode == 41 ||
				mode == 42);
	}

	// beauty edit modes
	public boolean isBeautyMode() {
		boolean isTune = (etMode == 10 ||
				etMode == 11 ||
				etMode == 20 ||
				etMode == 19);
		
		boolean isBlush = (etMode == 13 ||
				etMode == 12 ||
				etMode == 14
				|| etMode == 18);
		
		boolean isFace = (etMode == 16 ||
				etMode == 17 ||
				etMode == 15);
		
		boolean isFrame = isBeautyFilter(etMode);

		return isTune || isBlush || isFace || isFrame;
	}
	
	// image tune edit modes
	public boolean isTuneMode() {
		boolean coreTune = (etMode == 1 || 
				etMode == 2 || 
				etMode == 3);
		
		boolean beautyAdjust = (etMode == 4 || 
				etMode == 5);
		
		boolean textEdit = (etMode == 30 || 
				etMode == 32 ||
				etMode == 33);
		
		return coreTune || beautyAdjust || textEdit;
	}
	
	// sticker edit modes
	public boolean isOverlayMode() {
		return etMode == 31 || etMode == 34;
	}
	
	public boolean isNoneMode() {
		return etMode == 0;
	}
	
	/**
	 * Stores the arrays before telling the helpers, so the debug drawing and all three helpers see
	 * the same landmarks.
	 */
	public void setFaces(float[] landmarks, int count) {
		faceCount = count;
		faceLandmarks = landmarks;
		
		stickTune.setFaces(landmarks, count);
		imageTune.setFaces(faceLandmarks, faceCount);
		beautyTune.setFaceData(faceLandmarks, faceCount);

		refresh();
	}
	
	// handle touch event
	@Override
	public void handleTouch(MotionEvent event) {
		try {
			if (isTuneMode()) {
				imageTune.onTouchEvent(event);

				if (imageTune.hasPendingEdit()) {
					onEditChanged();
					return;
				}
			}
			else if (isBeautyMode()) {
				beautyTune.handleTouch(event);
				
				if (beautyTune.isSelectionActive()) {
					onEditChanged();
					return;
				}
			}
			else if (isOverlayMode() || isNoneMode()) {
				stickTune.onTouchEvent(event);
				
				if (stickTune.hasSelection()) {
					onEditChanged();
					return;
				}
			}
			
			super.handleTouch(event);
		}
		catch (Exception e) {
			AppUtil.handleException(e);
		}
	}
	
	@Override
	protected boolean isAnimating() {
		if (stickTune.hasActiveItem()) {
			return true;
		}
		
		return super.isAnimating();
	}

	// handle Draw from invalidate
	@Override
	protected void drawFrame(Canvas canvas) {
		if (skipDraw) {
			return;
		}
		try {
			// draw twinkle animation
			if (twinkleAnim != null && !twinkleAnim.allFinished()) {
				twinkleAnim.draw(canvas);
				// Schedules the next frame, which keeps the twinkle running without a separate
				// timer.
				invalidate();
			}
			
			if (isTuneMode()) {
				imageTune.draw(canvas);
			}
			else if (isBeautyMode()) {
				beautyTune.drawOverlay(canvas);
			}
			
			stickTune.drawItems(canvas);
			
			// draw flare decorate
			if (decoBitmap != null) {
				// mapPhotoRect gives the photo's on-screen rectangle, so the flare is stretched
				// over the displayed photo rather than the whole view.
				mapPhotoRect(dstRect);
				srcRect.set(0, 0, decoBitmap.getWidth(), decoBitmap.getHeight());
				
				flarePaint.setAlpha(alphaFlare);
				canvas.drawBitmap(decoBitmap, srcRect, dstRect, flarePaint);
			}
			
			// draw faces for debugging
			if (AppMain.isBetaVersion() &&
					Log.dialogEnabled) {
				
				if (faceCount > 0) {
					if (AppHelper.landmarkMode) {
						AppHelper.drawDLandmarksOnView(canvas, getViewMatrix(), 
								faceLandmarks, faceCount);
					}
					else {
						AppHelper.drawDFacesOnView(canvas, getViewMatrix(), 
								faceLandmarks, faceCount);
					}
				}
			}
			
			super.drawFrame(canvas);
		}
		catch (Exception e) {
			AppUtil.handleException(e);
		}
	}
	
	//=======================
	// output configuration
	//=======================
	
	// set decorate flare - could be NULL to clear
	public void setDecoFlare(Bitmap decorate) {
		try {
			if (decoBitmap != null) {
				decoBitmap.recycle();
			}
			
			decoBitmap = decorate;
			refresh();
		}
		catch (Exception e) {
			AppUtil.handleException(e);
		}
	}
	
	// set alpha for flare deco
	public void setAlphaFlare(int size) {
		alphaFlare = size;
	}
	
	// set edit mode
	public void setEtMode(int mode) {
		etMode = mode;
	}
	
	// get edit mode
	public int getEtMode() {
		return etMode;
	}
	
	// set hint view
	public void setHintView(ImageView hintView) {
		this.hintView = hintView;
	}
	
	// skip or resume drawing
	public void setSkipDraw (boolean skip) {
		skipDraw = skip;
		
		// Redraws at once so the new skip state shows without waiting for another change.
		invalidate();	// force refresh here!
	}
	
	// show hint view
	public void showHintAt(float x, float y, int resId) {
		try {
			hintView.setImageResource(resId);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT );
			
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			
			// Adds margins according to what we want
			layoutParams.setMargins((int) x, (int) y, 0, 0);
			hintView.setLayoutParams(layoutParams);
			hintView.setVisibility(View.VISIBLE);
			hintView.startAnimation(hintAnim);
		}
		catch (Exception e) {
			AppUtil.handleException(e);
		}
	}
	
	public void hideHintView() {
		try {
			hintView.setAnimation(null);
			hintView.setVisibility(View.GONE);
		}
		catch (Exception e) {
			AppUtil.handleException(e);
		}
	}

	public void showHintCenter(int resId) {
		try {
			RectF dstRect = getShowRect();
			// Puts the hint at the quarter point of the shown photo; for example, a show rect at
			// left 0, top 100, size 800x600 gives (200, 250).
			showHintAt(dstRect.left + dstRect.width() / 4, dstRect.top + dstRect.height() / 4, resId);
		}
		catch (Exception e) {
			AppUtil.handleException(e);
		}
	}

	/**
	 * Get local string.
	 */
	public String getLocalString (int id) {
		try {
			Context c = getContext();
			return c.getString(id);
		}
		catch (Exception e) {
			AppUtil.handleException(e);
		}
		// An empty string is returned when the lookup fails.
		return "";
	}

	// showTips views
	public void showTipsDialog(String tips, final String text, 
			final String extra, int drawId) {
		Log.d("BeautyView", "# showTipsDialog ... ");
		try {
			Context c = getContext();
			
			final Dialog dlg = new Dialog(c, StyleResIds.dialogTheme);
			dlg.setContentView(ResIdsPrimary.tipsDialog);
			
			// set title
			if (tips != null) {
				TextView title = (TextView) dlg.findViewById(ResourceIds.tipsTitle);
				title.setText(getLocalString(ResourceIdTable.tipsLabel) + " - " + tips);
			}
			
			// set text
			if (text != null) {
				TextView dlgText = (TextView) dlg.findViewById(ResourceIds.tipsText);
				dlgText.setText(text);
			}
			
			// set draw
			if (drawId != 0) {
				ImageView drawView = (ImageView) dlg.findViewById(ResourceIds.tipsImage);
				drawView.setImageResource(drawId);
			}
			
			// set extra text
			if (extra != null) {
				TextView extraText = (TextView) dlg.findViewById(ResourceIds.tipsExtra);
				extraText.setText(extra);
			}

			Button colseBtn = (Button) dlg.findViewById(ResourceIds.tipsClose);
			colseBtn.setOnClickListener(v -> {
					dlg.dismiss();
			});
			
			Button okBtn = (Button) dlg.findViewById(ResourceIds.tipsOk);
			okBtn.setOnClickListener(v -> dlg.dismiss());

			dlg.show();
		}
		catch (Exception e) {
			AppUtil.handleException(e);
		}
	}
	
	// 开始闪烁动画
	public void startTwinkle (int etMode) {
		try {
			twinkleAnim = new TwinkleAnim(getContext());
			if (animBitmaps != null) {
				twinkleAnim.setBitmaps(animBitmaps);
			}
			
			RectF dstRect = getShowRect();
			twinkleAnim.initSparkles(etMode, dstRect);
			
			invalidate();
		}
		catch (Exception e) {
			AppUtil.handleException(e);
		}
	}
	
    /**
     * Makes the flare permanent. It screen-blends decoBitmap over the whole photo at alphaFlare,
     * pushes the result to native slot 2, then recycles and clears the flare. It needs a flare to
     * be set; with none, the exception is caught and reported.
     */
    public void drawDecoFlare () {
    		try {
		        Canvas canvasFlare = new Canvas(photoBitmap);
		 
		        dstRect.set(0, 0, photoBitmap.getWidth(), photoBitmap.getHeight());
		        srcRect.set(0, 0, decoBitmap.getWidth(), decoBitmap.getHeight());
		        
		        // alpha decorate bitmap onto photo
		        flarePaint.setAlpha(alphaFlare);
		        canvasFlare.drawBitmap(decoBitmap, srcRect, dstRect, flarePaint);
		        BeautyHelper.nativeSetPhoto(photoBitmap, 2);
		        
		        decoBitmap.recycle();
        		decoBitmap = null;
    		}
    		catch (Exception e) {
    			AppUtil.handleException(e);
    		}
    }
    
    @Override
    public String toString() {
    		try {
    			mapPhotoRect(dstRect);
    			
    			// For example, a 1024x768 photo shown at 512x384 gives "Photo: [1024, 768]. Show:
    			// [512, 384]" followed by the name and frame lines. Null is returned if the photo
    			// is missing.
    			return String.format("Photo: [%d, %d]. Show: [%d, %d]\n", 
    					photoBitmap.getWidth(), photoBitmap.getHeight(),
    					(int) dstRect.width(), (int) dstRect.height()) + 
    					
    					String.format("Name: %s.\nFrame: %s\n", 
    					name, frame);
    		}
    		catch (Exception e) {
    			AppUtil.handleException(e);
    		}
    		
    		return null;
    }
    
    /**
     * An exception anywhere in this setup is reported, and the fields assigned after that point
     * stay null.
     */
    public BeautyView(Context context) {
		super(context);
		
		try {
			paint = new Paint();
			paint.setAntiAlias(true);
			paint.setDither(true);
			paint.setFilterBitmap(true);

			strokePaint = new Paint();
			strokePaint.setStrokeWidth(2);
			strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setAntiAlias(true);
			strokePaint.setColor(0xFFFFFFFF);
			

			flarePaint = new Paint();
			flarePaint.setAntiAlias(true);
			flarePaint.setDither(true);
			flarePaint.setFilterBitmap(true);
			flarePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
			
			hintAnim = AnimationUtils.loadAnimation(getContext(), AttrResIds.ATTR_ID);
			
			animBitmaps = new Bitmap[3];
			Resources res = getResources();
			animBitmaps[0] = BitmapFactory.decodeResource(res, IdResIds.sparkle1);
			animBitmaps[1] = BitmapFactory.decodeResource(res, IdResIds.sparkle2);
			animBitmaps[2] = BitmapFactory.decodeResource(res, IdResIds.sparkle3);
			
	        // The sticker manager is subclassed so that releasing an item asks the user for
	        // confirmation instead of removing it at once.
	        stickTune = new StickerManager(this) {
				private void removeStick(int index) {
					BeautyView.this.stickTune.removeItem(index);
					
					BeautyView.this.onEditChanged();
				}
				@Override
				public void onItemReleased(final int index, int x, int y) {
					Log.d("DStickTune", "onHitRemoveView..." + index);
					try {
						String confirm = BeautyView.this.getEditor().getString(ResourceIdTable.confirmTitle);
						String ques = BeautyView.this.getEditor().getString(ResourceIdTable.removeQuestion);
						
						// The dialog opens at the release point, and the item is removed only from
						// the confirm callback.
						DlgUtil.showFloatDlg(BeautyView.this.getEditor(), x, y, ques, confirm, () -> removeStick(index));
					}
					catch (Exception e) {
						AppUtil.handleException(e);
					}
				}
			};
			
	        imageTune = new ImageTune(this);
	        beautyTune = new BeautyTune(this);
		}
		catch (Exception e) {
			AppUtil.handleException(e);
		} 	
	}
    
    public int getSayingColor() {
    		return imageTune.getTextColor();
    }
    
    // set decorate image
    public void setFrame(String name, boolean isAnim) {
    		try {
    			if (name.toUpperCase().endsWith("NONE")) {
    				// specific for none decorate
    				frame = name;
	    			setDecoFrame(null, 0);
    			}
    			else {
    				Bitmap bitmap;
    				if (name.startsWith(MediaHelper.dataPath)) {
    					bitmap = BitmapHelper.decodeBitmapFromFile(name, 1);
    				}
    				else {
    					bitmap = ResMgr.getBitmapPath(name, 1);
    				}
    				
    				if (bitmap != null) {
    					frame = name;
    					setDecoFrame(bitmap, isAnim? EFFECT_ZOOM : EFFECT_RANDOM);
    				}
    			}
    			
    			refresh();
    		}
    		catch (Exception e) {
    			AppUtil.handleException(e);
    		}
    }
    
    public void restoreAdjust () {
    	
    		// Writes the fields directly and bypasses the clamping setters, so values come back
    		// exactly as saveAdjust stored them.
    		contrast = savedAdjust[0];
    		brightness = savedAdjust[1];
    		saturation = savedAdjust[2];
    		hue = savedAdjust[3];
    		
    		applyColorFilter();
    }
    
	/**
	 * The etMode parameter, not the field, decides the target: 3 adds face stickers, any other
	 * value adds a plain sticker. Nothing is added if decoding yields null.
	 */
	public void loadSticker(int etMode, String path) {
		try {
			Bitmap bitmap;
			if (path.startsWith(MediaHelper.dataPath)) {
				bitmap = BitmapHelper.decodeBitmapFromFile(path, 1);
			}
			else {
				bitmap = ResMgr.getBitmapPath(path, 1);
			}
			
			if (bitmap != null) {
				if (etMode == 3) {
					stickTune.addFaceStickers(bitmap, path);
				}
				else {
					stickTune.addSticker(bitmap, path);
				}
			}
		}
		catch (Exception e) {
			AppUtil.handleException(e);
		}
	}
	
	public StickerManager getStickTune() {
		return stickTune;
	}
	
	public void setParamValue(int value) {
		if (isTuneMode()) {
			imageTune.applyProgress(value);
		}
		else if (isBeautyMode()) {
			beautyTune.setStretchPercent(value);
		}
		else if (isOverlayMode()) {
			stickTune.setSelectedOpacity(value);
		}
	}
	
	public void setIntensity(int value) {
		// Caps the value at 99; for example, 100 or 150 becomes 99, while values below 100,
		// negatives included, pass unchanged.
		if (value >= 100) {
			value = 99;		// 99%
		}
		
		if (isTuneMode()) {
			imageTune.applyFinalProgress(value);
		}
		else if (isBeautyMode()) {
			beautyTune.onProgress(value);
		}
		else if (isOverlayMode()) {
			stickTune.onOpacityChanged(value);
		}
	}
	
	public void setSayingText(String text) {
		if (etMode == 33) {
			imageTune.setText(text);
		}
	}
	
	public void setTypeface(Typeface tf) {
		if (etMode == 33) {
			imageTune.setTypeface(tf);
		}
	}
	
	// handle selected deco item
	public void onDecoItemSelected(BeautyEditor.DecoItem item) {
		// A null item is ignored before any mode check.
		if (item == null) return;
		
		try {
			if (isTuneMode()) {
				imageTune.onItemSelected(item);
			}
			else if (isBeautyMode()) {
				beautyTune.onItemSelected(item);
			}
			else if (isOverlayMode()) {
				// picker type for the sticker mode
				int picker = 2;
				if (etMode != 31) {
					picker = 3;
				}

				getEditor().startDecorPicker(picker, item.index, false);
			}
		}
		catch (Exception e) {
			AppUtil.handleException(e);
		}
	}
	
    // set sub seeks
    public void setSubSeeks (int ...seeks) {
    	
	    	try {
	    		// Copies only the overlap; for example, setSubSeeks(5, 6) overwrites slots 0 and 1
	    		// and keeps slots 2 and 3, and extra values past four are dropped.
	    		int transfer = Math.min(subSeeks.length, seeks.length);
	    		for (int i = 0; i < transfer; i++) {
	    			subSeeks[i] = seeks[i];
	    		}
	    	}
	    	catch (Exception e) {
	    		AppUtil.handleException(e);
	    	}
	}
    
    // edit item!!!
	public void setEditValue(int etMode, int subLabel) {
		// The mode is stored first so the isXMode checks below test the new mode.
		setEtMode(etMode);
		
		if (isTuneMode()) {
			imageTune.setMode(etMode, subLabel);
		}
		else if (isBeautyMode()) {
			beautyTune.setMode(etMode, subLabel);
		}
		else if (isOverlayMode()) {
			stickTune.backupItems(etMode, subLabel);
		}
		
		refresh();
	}
	
	// the stretch preview lives in BeautyTune and leaves the photo as it is: only redraw
	public void clearStretch() {
		refresh();
	}
	
	// beta debug: reset shows the committed photo (slot 1) again, apply commits the shown one
	public void resetEdit() {
		BeautyHelper.nativeGetPhoto(photoBitmap, 1);
		refresh();
	}
	
	public void applyEdit() {
		BeautyHelper.nativeSetPhoto(photoBitmap, 1);
		refresh();
	}
	
	// set real animation/effect bitmap
	public void setAnimBitmaps(Bitmap[] animBitmaps) {
		// Takes effect at the next startTwinkle, the only place the array is handed to a
		// TwinkleAnim.
		this.animBitmaps = animBitmaps;
	}
}
