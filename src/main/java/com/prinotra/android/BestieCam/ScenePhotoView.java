/*
 * Builds a composite picture inside an image view: a scene bitmap painted into photoBitmap, an
 * optional movable object overlay, stickers run by a StickerManager, and a decorative frame
 * stretched over everything. loadScene, onSelectTourItem and resetScene set the scene source and
 * paint settings, and renderScene then decodes the scene, paints it into photoBitmap and calls
 * refresh. editMode decides whether the overlay is dragged live on screen or painted into the
 * photo. When it is not 1, touches go to the stickers first and fall back to the parent's pan and
 * zoom. Zoom or pan changes are passed on to the stickers and the overlay so they stay on the same
 * image spot, and the subclass's refreshView is called after a sticker is removed or while one is
 * selected.
 */
package com.prinotra.android.BestieCam;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.view.MotionEvent;

import com.prinotra.android.BestieCam.libapi.AppUtil;
import com.prinotra.android.BestieCam.libapi.BitmapHelper;
import com.prinotra.android.BestieCam.libapi.Log;
import com.prinotra.android.BestieCam.libapi.MediaHelper;
import com.prinotra.android.BestieCam.libapi.ResMgr;

public abstract class ScenePhotoView extends EffectImageView {
	private static final String TAG = "PTourView";
	
	public Activity activity = null;
	public ScenePhotoView selfView = null;
	
	public StickerManager stickTune;
	public String fileUri = null;
	public String frameName = null;	
	private String scenePath = null;	
	
	/**
	 * Layout mode handed to AppHelper.drawBitmap; only renderScene changes it, and only for values
	 * in [AppHelper.mode, AppHelper.scTypeNone).
	 */
	private int sceneType = AppHelper.scTypeCropCenter;
	private String sceneSize = "";
	private Paint scenePaint = new Paint();
	protected Paint backgroundPaint = new Paint();
	
	/**
	 * Overlay bounds are kept in view coordinates and moved by onMatrixChanged; getObjRect maps
	 * them back into photo pixels.
	 */
	private StickerItem objectOverlay = new StickerItem(3);
	/**
	 * When this is 1, touches drag the overlay and drawFrame draws it live; for any other value
	 * renderScene paints it into photoBitmap.
	 */
	private int editMode = 0;
	private int faceCount = 0;
	private float[] landmarkPoints = null;
	
	public ScenePhotoView(Activity context) {
		super(context);
		
		this.activity = context;
		this.selfView = this;
		
		scenePaint.setAntiAlias(true);
		scenePaint.setDither(true);
		scenePaint.setFilterBitmap(true);
		
		backgroundPaint.setStyle(Paint.Style.FILL);
		backgroundPaint.setAntiAlias(true);
		backgroundPaint.setColor(Color.WHITE);
		
		// On release the item is not removed at once: a floating dialog opens at the release
		// point, and only its confirm action removes the item and calls refreshView.
		stickTune = new StickerManager(selfView) {
			@Override
			public void onItemReleased(int index, int x, int y) {
				Log.d("DStickTune", "onHitRemoveView..." + index);
				try {
					// remove tuning item.
					String title = activity.getString(AppStrings.removeTitle);
					String msg = activity.getString(AppStrings.removeConfirm);
					DlgUtil.showFloatDlg(activity, x, y, title, msg, 
							() -> removeAndRefresh(index));
				} catch (Exception e) {
					AppUtil.handleException(e);
				}
			}
			private void removeAndRefresh(int index) {
				stickTune.removeItem(index);
				refreshView(); // call overridden in child class
			}
		};
	}
	
	public abstract void refreshView();
	
	/**
	 * Draws onto a new photo-sized ARGB bitmap, so photoBitmap is left as it was, unlike drawAll.
	 * The order is photo, then stickers in image coordinates, then the frame stretched to the full
	 * size. Any exception, such as a null photoBitmap, returns null.
	 */
	public Bitmap getBitmapDecorView() {
		try {
			int w = photoBitmap.getWidth();
			int h = photoBitmap.getHeight();
			Bitmap bmpView = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bmpView);
			canvas.drawBitmap(photoBitmap, 0, 0, bitmapPaint); // draw photo
			stickTune.drawItemsInImageSpace(canvas); // draw gizmo
			if (decoFrame != null) {
				dstRect.set(0, 0, w, h);
				srcRect.set(0, 0, decoFrame.getWidth(), decoFrame.getHeight());
				canvas.drawBitmap(decoFrame, srcRect, dstRect, bitmapPaint);
			}
			return bmpView;
		} catch (Exception ex) {
			AppUtil.handleException(ex);
			return null;
		}
	}
	
	@Override
	protected void onMatrixChanged(Matrix curMatrix, Matrix newMatrix) {
		try {
			// Keeps stickers and overlay fixed to the image content when the view matrix changes
			// from curMatrix to newMatrix.
			stickTune.transformItems(curMatrix, newMatrix);
			if(objectOverlay != null) 
				objectOverlay.adjustForMatrix(curMatrix, newMatrix);
		} catch (Exception e) { AppUtil.handleException(e); }
	}
	
	/**
	 * Maps the overlay's view-space bounds into image space with the inverse of the view matrix.
	 * For example, a pure 2x scale turns (100,100,300,300) into (50,50,150,150). If the matrix
	 * cannot be inverted, toImageMat stays identity and the bounds come back unchanged.
	 */
	public RectF getObjRect() {
		try {
			RectF rect = objectOverlay.copyBounds();
			Matrix toViewMat = getViewMatrix();
			Matrix toImageMat = new Matrix();
			toViewMat.invert(toImageMat);
			toImageMat.mapRect(rect);
			return rect;
		} catch (Exception e) { 
			AppUtil.handleException(e); 
			return null;
		}
	}
	
	public int getSceneType() { return sceneType; }
	public StickerManager getStickTune() { return stickTune; }
	
	public void cycleSceneScale() {
		try {
			int type = sceneType;
			// Cycles Sketch → CropStart → CropCenter → CropEnd → Sketch; any other current value
			// jumps to Sketch.
			if(type == AppHelper.scTypeSketch) 
				type = AppHelper.scTypeCropStart;
			else if(type == AppHelper.scTypeCropStart) 
				type = AppHelper.scTypeCropCenter;
			else if(type == AppHelper.scTypeCropCenter) 
				type = AppHelper.scTypeCropEnd;
			else
				type = AppHelper.scTypeSketch; // back to first
			String msg = "Tour Scale = " + AppHelper.getScTypeText(type);
			Log.toast(activity, msg);
			
			renderScene(type);
			
		} catch (Exception ex) { AppUtil.handleException(ex); }
	}
	
	public void releaseResources() {
		try {
			stickTune.clearItems();
			// decoFrame is cleared whether or not there was a frame to recycle.
			if (decoFrame != null) decoFrame.recycle(); decoFrame = null;
			objectOverlay.clear();
			setPhotoBitmap(null);
			
		} catch(Exception e) { AppUtil.handleException(e); }
	}
	
	public void setObjectScale(float rate) {
		objectOverlay.growFromBottom(rate);
		invalidate();
	}
	public boolean hasScene() { return scenePath != null; }
	public boolean isReady() { return hasScene(); }
	// The debug flag lives in Log.dialogEnabled, so this only redraws.
	public void toggleDebug() { refresh(); }
	@Override
	protected void onPhotoLoaded() {}
	
	public void drawObjectLayer(Canvas canvas) {
		try {
			// In sketch mode, the object image is fetched natively into a temporary photo-sized
			// bitmap that is recycled after use. Both branches stretch the source into the
			// image-space rect from getObjRect.
			if(PTourMaker.sketchMode) {
				Bitmap bitmap = Bitmap.createBitmap(
						photoBitmap.getWidth(), photoBitmap.getHeight(), Bitmap.Config.ARGB_8888);
				BeautyHelper.nativeGetPhoto(bitmap, 2);
				
				srcRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());				
				canvas.drawBitmap(bitmap, srcRect, getObjRect(), bitmapPaint);
				
				bitmap.recycle();
			} else {
				Bitmap bmpObj = objectOverlay.getBitmap();
				srcRect.set(0, 0, bmpObj.getWidth(), bmpObj.getHeight());
				canvas.drawBitmap(bmpObj, srcRect, getObjRect(), bitmapPaint);
			}
		} catch (Exception e) { AppUtil.handleException(e); }
	}
	/**
	 * Paints permanently into photoBitmap, so each call draws over the result of the last one. The
	 * object layer is added only in edit mode, because outside it renderScene has already painted
	 * it.
	 */
	public void drawAll() {
		try {
			Canvas canvas = new Canvas(photoBitmap);
			if (hasObjectBitmap() && isEditMode()) { // if edit mode, canvas_draw need.
				drawObjectLayer(canvas);
			}
			stickTune.drawItemsInImageSpace(canvas); // draw gizmos
			if (decoFrame != null) {
				dstRect.set(0, 0, photoBitmap.getWidth(), photoBitmap.getHeight());
				srcRect.set(0, 0, decoFrame.getWidth(), decoFrame.getHeight());
				canvas.drawBitmap(decoFrame, srcRect, dstRect, bitmapPaint);
			}
		} catch (Exception ex) { AppUtil.handleException(ex); }
	}
	
	/**
	 * Puts the overlay into its edit look: fully opaque with a 0.3 green tint. It is synchronized
	 * with hasObjectBitmap.
	 */
	public synchronized void setObjectBitmap(Bitmap bmp, RectF rect) {
		try {
			objectOverlay.setBitmapFit(bmp, false);
			objectOverlay.setBoundsRect(rect);
			objectOverlay.setEditMode(true);
			objectOverlay.setAlpha(255);
			objectOverlay.setTint(Color.GREEN, 0.3f);
			
		} catch(Exception e) { AppUtil.handleException(e); }
		invalidate();
	}
	public synchronized boolean hasObjectBitmap() { return objectOverlay.hasBitmap(); }
	public boolean isEditMode() { return editMode == 1; }
	public boolean isStickTuning() { return stickTune.hasSelection(); }
	
	public void resetScene() {
		try {
			// Restores full scene alpha, so the next render fills the blue background again;
			// scenePath is kept.
			setOverlayColor(Color.WHITE, 0); // default
			scenePaint.setAlpha(255);
			renderScene(-1); // reset
			
		} catch (Exception e) { AppUtil.handleException(e); }
	}
	public void loadScene(String sourcePath) {
		try {
			// Scene alpha 100 makes renderScene skip the opaque background fill, so the scene is
			// blended over what photoBitmap already holds.
			setOverlayColor(Color.BLACK, 170); // semi-transparent black
			scenePaint.setAlpha(100);
			this.scenePath = sourcePath;
			renderScene(-1); // reset
			
		} catch (Exception ex) { AppUtil.handleException(ex); }
	}
	public void onSelectStickItem(int cateId, String path) {
		Log.d(TAG, "# onSelectStickItem = " + path);
		try {
			Bitmap bitmap = null;
			// Files under MediaHelper.dataPath are decoded from disk, and other paths go through
			// ResMgr; a null bitmap adds nothing.
			if(path.startsWith(MediaHelper.dataPath)) {
				bitmap = BitmapHelper.decodeBitmapFromFile(path, 1);
			} else {
				bitmap = ResMgr.getBitmapPath(path, 1);
			}
			if(bitmap != null) stickTune.addSticker(bitmap, path);
		} catch (Exception ex) { AppUtil.handleException(ex); }
	}
	
	public void onSelectFrameItem(String path, boolean best) {
		Log.d(TAG, "onSelectFrameItem = " + path);
		try {
			Bitmap bitmap = null;
			// A path ending in "none", in any case, removes the frame. Otherwise frameName changes
			// only if the bitmap loads, and refresh runs in both cases.
			if(path.toUpperCase().endsWith("NONE")) {
				frameName = path; setDecoFrame(null, 0);
			} else {
				if(path.startsWith(MediaHelper.dataPath)) {
					bitmap = BitmapHelper.decodeBitmapFromFile(path, 1);
				} else {
					bitmap = ResMgr.getBitmapPath(path, 1);
				}
				if(bitmap != null) {
					frameName = path;
					setDecoFrame(bitmap, best ? EFFECT_ZOOM : EFFECT_RANDOM);
				}
			}
			refresh();
		} catch (Exception ex) { AppUtil.handleException(ex); }
	}
	
	public void onSelectTourItem(String path) {
		Log.d(TAG, "# onSelectTourItem... " + path);
		try {
			// Refuses the photo's own path as a scene. If fileUri is null, equals is false and the
			// path is accepted.
			if(path.equals(fileUri)) {
				DlgUtil.showToast(activity, activity.getString(AppStrings.sameAsPhotoWarning));
			} else {
				scenePath = path;
				scenePaint.setAlpha(255);
				
				renderScene(-1);
			}
		} catch (Exception e) { AppUtil.handleException(e); }
	}

	public void renderScene(int newScType) {
		try {
			// Out-of-range values, such as the -1 that callers in this class pass, keep the
			// current sceneType.
			if(newScType >= AppHelper.mode && newScType < AppHelper.scTypeNone)
				sceneType = newScType;
			
			if(scenePath == null) {
				Log.toast(activity, "No scene item load!");
				// This early return skips the refresh at the end, while a caught exception still
				// reaches it.
				return;
			}
			String srcPath = DecorMgr.getDecoBaseDir(8);
			
			Bitmap bmpScene = null;
			// Picks the decoder by location: app data files, decor resources under DecorMgr base
			// dir 8, or anything else parsed as a content URI and decoded at a 640x640 target.
			if(scenePath.startsWith(MediaHelper.dataPath)) {
				bmpScene = BitmapHelper.decodeBitmapFromFile(scenePath, 1);
			} else if(scenePath.startsWith(srcPath)) {
				bmpScene = ResMgr.getBitmapPath(scenePath, 1);
			} else {
				bmpScene = BitmapHelper.decodeBitmapFromURI(Uri.parse(scenePath), 640, 640);
			}
			sceneSize = String.format("SceneSz = %dx%d", bmpScene.getWidth(), bmpScene.getHeight());
			
			Canvas canvas = new Canvas(photoBitmap);
			
			// opaque scene: fill the background first.
			if(scenePaint.getAlpha() >= 255) {
				backgroundPaint.setColor(Color.rgb(60, 182, 225));
				srcRect.set(0, 0, photoBitmap.getWidth(), photoBitmap.getHeight());
				canvas.drawRect(srcRect, backgroundPaint);
			}

			// draw scene bitmap. fill content.
			AppHelper.drawBitmap(canvas, bmpScene, sceneType, scenePaint);
			bmpScene.recycle();

			// object layer.
			if (hasObjectBitmap() && !isEditMode()) {
				drawObjectLayer(canvas);
			}
			
		} catch (Exception e) { AppUtil.handleException(e); }
		refresh();
	}
	
	public void setObjectMode(int mode) {
		editMode = mode;
		// Re-renders so the overlay moves between being painted into the photo and being drawn
		// live.
		renderScene(-1);
	}
	
	public void showRandomTransition() {
		try {
			// MODE_SPLIT keeps a null curtain; MODE_FLIP loads a texture; MODE_CIRCLE turns a
			// randomly chosen shape mask into a curtain with getAnimFuzzyColor.
			int MODE_LIST[] = { MODE_SPLIT, MODE_FLIP, MODE_CIRCLE };
			int effectType = MODE_LIST[AppUtil.randInt(3)];
	
			Bitmap curtainBmp = null;
			if(effectType == MODE_FLIP) {
				curtainBmp = ResMgr.getBitmapPath("textures/curtain_open.png", 1);
	
			} else if(effectType == MODE_CIRCLE) {
				Bitmap shapeMask = null;
				int idx = AppUtil.randInt(4);
				String path = String.format("textures/shape_mask%d.png", idx);
				shapeMask = ResMgr.getBitmapPath(path, 1);
				if(shapeMask != null) {
					curtainBmp = BitmapHelper.getOutShapeMask(shapeMask, getAnimFuzzyColor());	
				}
			}
			setAnimFrame(curtainBmp, effectType);
			
		} catch (Exception e) { AppUtil.handleException(e); }
	}

	public void startTransition() {
		showRandomTransition();
	}

	@Override
	public void handleTouch(MotionEvent event) {
		try {
			// A single finger drags the overlay. A second finger sets touchMode 2, which stops
			// dragging, and lifting any finger ends the drag, so the remaining finger does not
			// resume it.
			if(editMode == 1) {
				// touch moves the object overlay.
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
						objectOverlay.onTouchDown(event.getX(), event.getY());
						touchMode = 1; // single drag mode.
						break;
						
					case MotionEvent.ACTION_POINTER_DOWN:
						touchMode = 2;
						break;
					case MotionEvent.ACTION_POINTER_UP:
						objectOverlay.onTouchUp();
						touchMode = 0;
						break;
						
					case MotionEvent.ACTION_MOVE:
						if (touchMode == 1) {
							objectOverlay.onTouchMove(event.getX(), event.getY());
						}
						break;
						
					case MotionEvent.ACTION_UP:
						objectOverlay.onTouchUp();
						touchMode = 0;
						break;
						
				}
				refresh();
			} else {
				// tune mode. => default ...
				stickTune.onTouchEvent(event);
				// While a sticker holds the selection the event is consumed here, so the parent's
				// pan and zoom never sees it.
				if(stickTune.hasSelection()) {
					refreshView(); refresh();
				} else {
					super.handleTouch(event);
				}
			}
		} catch (Exception ex) { AppUtil.handleException(ex); }
	}
	
	@Override
	protected boolean isAnimating() {
		// Keeps frames coming while a sticker is active.
		if(stickTune.hasActiveItem()) return true;
		return super.isAnimating();
	}

	@Override
	protected void drawFrame(Canvas canvas) {
		try {
			stickTune.drawItems(canvas);
			// Clipped to the shown photo rect so the dragged overlay cannot paint outside the
			// image.
			if(isEditMode() && objectOverlay.hasBitmap()) {
				canvas.save();
				canvas.clipRect(getShowRect());
				objectOverlay.draw(canvas);		
				canvas.restore();
			}
			// Face boxes or landmarks are drawn only in beta builds with Log.dialogEnabled on and
			// at least one face.
			if(AppMain.isBetaVersion() && Log.dialogEnabled) {
				if(faceCount > 0) {	// draw detected faces.
					if(AppHelper.landmarkMode) {
						AppHelper.drawDLandmarksOnView(canvas, getViewMatrix(), landmarkPoints, faceCount);
					} else {
						AppHelper.drawDFacesOnView(canvas, getViewMatrix(), landmarkPoints, faceCount);
					}
				}
			}
		} catch(Exception e) { AppUtil.handleException(e); }
		
		// Called last, so the parent's drawing lands on top of the stickers and overlay.
		super.drawFrame(canvas);
	}

	@Override
	public String toString() {
		try {
			// Overwrites the shared dstRect with the photo's on-screen rect to report its shown
			// size; an exception returns null.
			mapPhotoRect(dstRect);
			String str = String.format("Photo: [%d, %d]. Show: [%d, %d]\n", 
					photoBitmap.getWidth(), photoBitmap.getHeight(),
					(int)dstRect.width(), (int)dstRect.height());
			
			str += String.format("%s.\nScenePath: %s.\n", sceneSize, scenePath);
			str += String.format("FileUri: %s.\nFrame: %s\n", fileUri, frameName);
			
			return str;
		} catch (Exception ex) { AppUtil.handleException(ex); }
		return null;
	}
}
