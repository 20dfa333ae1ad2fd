/*
 * Runs the photo editor's overlay edits on a BeautyView. The integer mode picks how touches,
 * slider moves and list-item clicks are handled: by the mask editor, a freehand stroke path, a
 * bitmap stamp, a text layer, tone sliders or a flare. Touches arrive in view coordinates. Each
 * edit that changes pixels maps them through the inverse of the view matrix, draws into
 * view.editBitmap and passes it to BeautyEditor.nativeSetPhoto with slot 2. startEdit must come
 * first to set the mode and snapshot the matrix; finishEdit commits or drops the work and returns
 * to mode 0. Native effects run in BackgroundTask objects, and in the mask modes the mask is
 * applied again once they finish.
 */
package com.prinotra.android.BestieCam;

import android.app.AlertDialog;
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

import com.prinotra.android.BestieCam.libapi.AppUtil;
import com.prinotra.android.BestieCam.libapi.BackgroundTask;
import com.prinotra.android.BestieCam.libapi.Log;
import com.prinotra.android.BestieCam.libapi.ResMgr;

import java.nio.ByteBuffer;

public class BImageTune {
	/**
	 * Upper bound for the paint brush width in pixels; a slider percent scales it, so 50 gives
	 * 25dp.
	 */
	private static float brushMaxWidth = AppUtil.dp2Px(50.0f);
	/**
	 * Upper bound for brushRadius in bitmap-brush mode 32; slider 100 gives a stamp 150dp across.
	 */
	private static float eraserMaxWidth = AppUtil.dp2Px(150.0f);
	
	private BeautyView view;
	private Paint bitmapPaint;
	private Paint maskPaint;
	private Paint strokePaint;
	private Paint brushPaint;
	private Paint blurPaint;

	// edit mode (1: tune, 2: paint, 3: sharpness, 4/5: mask, 30: flare, 32: bitmap brush, 33: text)
	private int mode = 0;
	/**
	 * Index of the last tone item chosen, or -1 for none; applyFaceMask starts the masked effect
	 * only when this is 0 or more.
	 */
	private int selectedItem = -1;

	private MaskEditor maskEditor = new MaskEditor();
	/**
	 * Passed to the native merge as -1 when true and 0 when false; applyFaceMask sets it back to
	 * true and toggleInvert flips it.
	 */
	private boolean invert = true;
	/**
	 * Reused by every applyMask call and replaced only when the mask bitmap needs more bytes than
	 * it holds.
	 */
	private ByteBuffer maskBuffer = null;
	
	/**
	 * View-space path of the stroke in progress in mode 2; null means no stroke, so draw and
	 * ACTION_UP both skip it.
	 */
	private Path strokePath = null;
	/**
	 * 0 hard, 1 soft, 2 blur, in the order of the dialog items; the value is also the dialog's
	 * checked index.
	 */
	private int brushType = 1;
	private Bitmap brushBitmap = null;
	/**
	 * Stamp size in view pixels; stampBitmap maps it into image pixels before drawing.
	 */
	private float brushRadius = 0;
	/**
	 * Created on first use over view.editBitmap; finishEdit clears it so the next session wraps
	 * whatever bitmap is current then.
	 */
	private Canvas drawCanvas = null;
	
	private TextLayer textLayer = new TextLayer();
	private float textSize = AppUtil.dp2Px(100.0f);
	
	/**
	 * View matrix from the last layout; onMatrixChanged hands old and new to the layers so they
	 * follow pan and zoom.
	 */
	private Matrix lastMatrix = null;
	
	protected Rect tempRect = new Rect(); 
	protected RectF tempRectF = new RectF(); 
	
	/**
	 * Posted by scheduleHide; applyMask schedules it, so the mask handles go inactive 3 seconds
	 * after the last mask update.
	 */
	private Runnable hideRunnable = new Runnable() {
		@Override
		public void run() {
			maskEditor.setActive(false);
			view.refresh();
		}		
	};
	
	public BImageTune(BeautyView view) {
		this.view = view;
		initPaints();
	}
	
	/**
	 * The item order matches brushType, so the tapped index is stored as the new type and only the
	 * blur is applied again.
	 */
	public void showBrushTypeDialog() {
		try {
			String[] items = new String[] {
	                view.getContext().getString(StringIds.brush_hard), 
	                view.getContext().getString(StringIds.brush_soft),
	                view.getContext().getString(StringIds.brush_blur) 
	                };
			       
			new AlertDialog.Builder(view.getContext())
				.setTitle(StringIds.brush_type_title)
				.setSingleChoiceItems(items, brushType, 
					(dialog, which) -> {
			            brushType = which;
			            
			            // A width of 0 keeps the current stroke width and updates only the blur.
			            applyBrushSettings(0);
			            
			            dialog.dismiss();
					}
				)
				.create()
				.show();
		} catch(Exception e) {
			AppUtil.handleException(e, view.getEditor());
		}
	}
	
	/**
	 * Set brush stroke width & setting.
	 * @param width stroke width, ignored when not positive
	 */
	private void applyBrushSettings(float width) {
		try {
			// Any brushType other than 0 or 1 gets 60, the largest blur, so values above 2 behave
			// like the blur brush.
			if(width > 0)
				brushPaint.setStrokeWidth(width);
			
			// blur amount by brush type
			if (brushType == 0)
				AppHelper.setPaintBlur(brushPaint, 0);
			else if (brushType == 1)
				AppHelper.setPaintBlur(brushPaint, 30);
			else
				AppHelper.setPaintBlur(brushPaint, 60);
		} catch(Exception e) {
			AppUtil.handleException(e, view.getEditor());
		}
	}
	/**
	 * The touch point and brushRadius are taken from view space to image space. brushBitmap is
	 * then scaled into a square whose side equals the mapped radius, centred on the point. At a 2x
	 * view zoom, brushRadius 100 becomes 50 image pixels, so a stamp at image x=300 spans 275 to
	 * 325.
	 */
	private void stampBitmap(float texX, float texY) {
		try {
			// No stamp is picked yet, or finishEdit has dropped it, so touches in mode 32 change
			// nothing.
			if(this.brushBitmap == null)
				return;
			
			// stamp bitmap in image space...
			Matrix inverse = new Matrix();
			view.getViewMatrix().invert(inverse);
		
			float[] ps = new float[] {texX, texY};
			inverse.mapPoints(ps);
			
			float radius = inverse.mapRadius(brushRadius);
			
			tempRect.set(0, 0, brushBitmap.getWidth(), brushBitmap.getHeight());
			tempRectF.set(ps[0]-radius/2, ps[1]-radius/2, ps[0]+radius/2, ps[1]+radius/2);
			
			if(this.drawCanvas == null)
				this.drawCanvas = new Canvas(view.editBitmap);
			
			// The full brush bitmap is the source rect; tempRectF stretches it to the target
			// square, so bitmaps that are not square are distorted.
			drawCanvas.drawBitmap(brushBitmap, tempRect, tempRectF, bitmapPaint);
			
			// The edited bitmap goes to native slot 2; ACTION_DOWN has already passed the bitmap
			// as it was before the touch with slot 3.
			BeautyEditor.nativeSetPhoto(view.editBitmap, 2);
			
			view.getEditor().setModified(1, true);
			view.refresh();
		} catch(Exception e) {
			AppUtil.handleException(e, view.getEditor());
		}
	}

	/**
	 * Draw blurred path.
	 * @param canvas Canvas
	 * @param path Path
	 * @param paint Paint
	 */
	private void drawBlurredPath(Canvas canvas, Path path, Paint paint) {
		// The path is drawn with the given paint, then a white stroke at two-fifths of its width
		// with blur 50 is drawn over it; a 20px brush gets an 8px blurred white core.
		try {
			paint.getColor();
			canvas.drawPath(path, paint);
			float width = paint.getStrokeWidth()*2/5;
			blurPaint.setStrokeWidth(width);
			int npixel = 50;
			AppHelper.setPaintBlur(blurPaint, npixel);
			canvas.drawPath(path, blurPaint);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The view-space stroke is copied into image space and drawn onto editBitmap. The brush width
	 * is mapped the same way for this one draw, then put back. At a 2x zoom, a 40px brush draws 20
	 * image pixels wide, matching what the user saw.
	 */
	public void commitPath(Path path) {
		try {
			Matrix inverse = new Matrix();
			view.getViewMatrix().invert(inverse);
			
			Path newPath = new Path(path);
			newPath.transform(inverse);
		
			// Save original width of stroke. draw width.
			float oriWidth = brushPaint.getStrokeWidth();
			float drawWidth = inverse.mapRadius(oriWidth);
			// applyBrushSettings sets the blur again too, so only the width follows the zoom.
			applyBrushSettings(drawWidth);
			
			// Draw new path in canvas...
			if(this.drawCanvas == null)
				this.drawCanvas = new Canvas(view.editBitmap);
			
			// Hard and soft strokes draw the path once; any other type uses the two-pass blurred
			// drawing.
			if (brushType == 0 ||
					brushType == 1) 
			{
				// Exact Path
				drawCanvas.drawPath(newPath, brushPaint);
			}
			else 
			{
				// Blured Path
				drawBlurredPath(this.drawCanvas, newPath, brushPaint);
			}

			BeautyEditor.nativeSetPhoto(view.editBitmap, 2);

			view.getEditor().setModified(1, true);
			
			// Restore original brush setting
			applyBrushSettings(oriWidth);
			view.refresh();
		} catch(Exception e) {
			AppUtil.handleException(e, view.getEditor());
		}
	}
	/**
	 * Set text.
	 * @param text text of the text layer
	 */
	public void setText(String text) {
		// fitBounds brings the saved rect back only when the layer has collapsed, so new text does
		// not land in an empty box.
		textLayer.text = text;
		textLayer.fitBounds();
		view.refresh();
	}
	
	/**
	 * Draw layer to canvas.
	 * @param canvas Canvas
	 */
	public void draw(Canvas canvas) {
		try {
			// Only modes 2, 4, 5 and 33 draw an overlay; the stroke preview is drawn in view space
			// with the view-space width.
			if (mode == 4 || mode == 5) {
				maskEditor.draw(canvas);
			} else if (mode == 2 && strokePath != null) {
				if (brushType == 0 ||
						brushType == 1) {
					canvas.drawPath(strokePath, brushPaint);
				} else {
					// Blur path
					drawBlurredPath(canvas, strokePath, brushPaint);
				}
			} else if (mode == 33) {
				textLayer.draw(canvas);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public int getTextColor() {
		return textLayer.textColor;
	}

	/**
	 * Last touch point accepted in view coordinates; in stroke and stamp modes it moves only after
	 * a large enough step.
	 */
	private PointF lastPoint = new PointF();
	
	private int touchState = 0; // 0: none, 1: pressed, 2: zooming
	/**
	 * Finger distance when the second pointer went down; move events compare against it, not
	 * against the previous move.
	 */
	private float startSpacing = 1.0f;
	private float startAngle = 0.0f;

	/**
	 * Handler of touch event.
	 * @param event event
	 */
	public void onTouchEvent(MotionEvent event) {
		try {
			// Masking removes the pointer index bits, so ACTION_POINTER_DOWN matches whichever
			// finger goes down second.
			int action = event.getAction() & MotionEvent.ACTION_MASK;
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				lastPoint.set(event.getX(), event.getY());

				if (mode == 4 || mode == 5) {
					maskEditor.touchDown(lastPoint.x, lastPoint.y);
					if(maskEditor.isSelected())
						maskEditor.setActive(true);
				} else if (mode == 2) {
					// Passes the bitmap from before the stroke with slot 3; toggleInvert reads it
					// back to undo the stroke.
					BeautyEditor.nativeSetPhoto(view.editBitmap, 3);

					// Stroke Path...
					this.strokePath = new Path();
					this.strokePath.moveTo(lastPoint.x, lastPoint.y);
				} else if (mode == 32) {
					BeautyEditor.nativeSetPhoto(view.editBitmap, 3);
					
					stampBitmap(lastPoint.x, lastPoint.y);
				} else if (mode == 33) {
					textLayer.touchDown(lastPoint.x, lastPoint.y);
				}
				// Set for every mode, including modes with no touch handling, so moves in those
				// modes do nothing.
				touchState = 1;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				// Fingers closer than 10px do not start the zoom state, and touchState stays 1.
				startSpacing = AppUtil.spacing(event);
				if (startSpacing > 10f) {
					startAngle = AppUtil.calcDegree(event);
					touchState = 2;
				}

				// A second finger drops the unfinished stroke, so ACTION_UP commits nothing for
				// it.
				strokePath = null;
				break;
			case MotionEvent.ACTION_MOVE: {
				float spacingDelta = 0, angleDelta = 0;
				if (touchState == 1) {
					if (mode == 4 || mode == 5) {
						// Translate mask
						maskEditor.touchMove(event.getX(), event.getY());
					} else if (mode == 2 && this.strokePath != null) {
						// Move stroke Path...
						float dx = Math.abs(event.getX() - lastPoint.x);
						float dy = Math.abs(event.getY() - lastPoint.y);
						float width = brushPaint.getStrokeWidth();
						// A point is added only after moving at least one stroke width on either
						// axis. With width 20, last (100,100) and finger (125,105), dx 25
						// qualifies: quadTo uses (100,100) as control and ends at the midpoint
						// (112.5,102.5), which smooths the line.
						if (dx >= width || dy >= width) {
							strokePath.quadTo(lastPoint.x, lastPoint.y, (event.getX() + lastPoint.x) / 2, (event.getY() + lastPoint.y) / 2);
							lastPoint.x = event.getX();
							lastPoint.y = event.getY();
						}
					} else if (mode == 33) {
						// Move text
						if(textLayer.isSelected() && !textLayer.isButtonPressed())
							textLayer.touchMove(event.getX(), event.getY());
					} else if (mode == 32) {
						float dx = Math.abs(event.getX() - lastPoint.x);
						float dy = Math.abs(event.getY() - lastPoint.y);
						// Stamps repeat every 0.75 of the radius; with brushRadius 80, a new stamp
						// lands after 60px on either axis.
						float width = brushRadius * 0.75f;
						if (dx >= width || dy >= width) {
							stampBitmap(event.getX(), event.getY());
							lastPoint.x = event.getX();
							lastPoint.y = event.getY();
						}
					}
				} else if (touchState == 2) {
					// Both deltas add up from the gesture start. They stay 0 when the fingers are
					// within 10px or fewer than two pointers remain.
					float currSpacing = AppUtil.spacing(event);
					if (currSpacing > 10f) {
						spacingDelta = currSpacing - this.startSpacing;
					}				
					
					if(event.getPointerCount() >= 2) {
						float currAngle = AppUtil.calcDegree(event);
						angleDelta = currAngle - this.startAngle;
					}
			
					// Zoom / rotate
					if (mode == 4 || mode == 5) {
						// Transform mask
						if(maskEditor.isSelected())
							maskEditor.scaleRotate(spacingDelta, angleDelta); 						
					} else if (mode == 33) {
						if(textLayer.isSelected() && !textLayer.isButtonPressed()) {
							textLayer.setAutoFit(false);
						
							// Apply Spacing gesture to texts...
							textLayer.scaleRotate(spacingDelta, angleDelta);
						}
					}
				}
				} break;
			case MotionEvent.ACTION_UP:
				if (mode == 4 || mode == 5) {
					// Selection is read before touchUp, so the mask is applied again only when a
					// drag of a selected mask ends.
					boolean was = maskEditor.isSelected(); 
					maskEditor.touchUp();
					if(was) applyMask();	
				} else if (mode == 2) {
					if (this.strokePath != null) {
						// The final lineTo reaches the lift point even when the last moves were
						// under the width threshold.
						this.strokePath.lineTo(event.getX(), event.getY());
						
						// Commit stroke path to photo...
						commitPath(this.strokePath);
					}
					this.strokePath = null;
				} else if (mode == 33) {
					// A pressed layer button saves the bounds and clears the layer, then passes
					// control to the editor's onLayerButtonClicked.
					boolean was = textLayer.isButtonPressed();
					textLayer.touchUp();
					if(was) {
						textLayer.updateBounds();
						textLayer.clear();
						view.getEditor().onLayerButtonClicked();
					}
				}
				// ACTION_POINTER_UP is not handled, so the zoom state lasts until the last finger
				// lifts.
				touchState = 0;
				break;
			}
			// Runs after every action, including ones no branch handled.
			view.refresh();
		} catch(Exception e) {
			AppUtil.handleException(e, view.getEditor());
		}
	}

	/**
	 * Removing the pending runnable first means only the latest delay counts; repeated calls push
	 * the hide back.
	 */
	public void scheduleHide(int msec) 
	{
		view.removeCallbacks(hideRunnable);
		view.postDelayed(hideRunnable, msec);
	}
	
	/**
	 * Also resets touchState and the mask editor options. The constructor calls it, and calling it
	 * again drops any brush color, width or blur.
	 */
	public void initPaints() {
		try {
			touchState = 0;
			
			maskEditor.setMaskType(0);
			maskEditor.setEditOptions(true, false, true);
			maskEditor.setShowOptions(true, false);
			maskEditor.setShapeType(0);
			
			// bitmap stamp paint
			bitmapPaint = new Paint();
			bitmapPaint.setAntiAlias(true);
			bitmapPaint.setDither(true);
			bitmapPaint.setFilterBitmap(true);
			
			// fill paint (mask shape)
			maskPaint = new Paint();
			maskPaint.setAntiAlias(true);
			maskPaint.setColor(Color.WHITE);
			maskPaint.setStyle(Paint.Style.FILL);

			// Stroke line paint
			strokePaint = new Paint();
			strokePaint.setAntiAlias(true);
			strokePaint.setDither(true);
			strokePaint.setColor(Color.WHITE);
			strokePaint.setStrokeWidth(5);
			strokePaint.setStyle(Paint.Style.STROKE);
			
			// Brush paint
			brushPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			brushPaint.setDither(true);
			brushPaint.setStyle(Paint.Style.STROKE);
			brushPaint.setStrokeJoin(Paint.Join.ROUND);
			brushPaint.setStrokeCap(Paint.Cap.ROUND);
			// Default brush color is opaque red.
			brushPaint.setColor(0xffff0000);
			
			// Blur stroke paint
			blurPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			blurPaint.setDither(true);
			blurPaint.setColor(Color.WHITE);
			blurPaint.setStyle(Paint.Style.STROKE);
			blurPaint.setStrokeJoin(Paint.Join.ROUND);
			blurPaint.setStrokeCap(Paint.Cap.ROUND);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Add default text.
	 * @param value text size percent, used when no face is found
	 */
	public void addDefaultText(int value) {
		// With faces, a text box is placed above the next face in turn and the slider moves to
		// match. Without faces, a centred box is used and the size comes from value. On a 1000x800
		// photo the box is (150,40)-(850,215), and value 50 gives textScale half of textSize.
		try {
			Matrix viewMatrix = view.getViewMatrix();
	        Bitmap photo = view.getPhotoBitmap();
	        int photoWidth = photo.getWidth();
	        int photoHeight = photo.getHeight();
	        
			RectF rc;
			float textScale;
	        int faceCnt = view.getFaceCnt();
	        if(faceCnt > 0) {
	        	// define text rect & size @ near face
	        	textLayer.faceIndex++;
	        	if(textLayer.faceIndex < 0 || textLayer.faceIndex >= faceCnt)
	        		textLayer.faceIndex = 0;
	        	
	        	RectF faceRC = view.getFaceRect(textLayer.faceIndex);
	        	
	        	// The box is 1.5 face widths wide and half a face tall, centred, one face height
	        	// above the face. Face (200,300)-(400,500) gives (150,100)-(450,200).
	        	float rcWidth = faceRC.width()*3.0f/2.0f;
	        	float rcHeight = faceRC.height()/2.0f;
	        	
	        	float left = faceRC.left + faceRC.width()/2.0f - rcWidth/2.0f;
	        	float top = faceRC.top - faceRC.height();
	        	
	        	left = Math.max(left, 0);
	        	top = Math.max(top, 0);
	        	
	        	rc = new RectF(left, top, left + rcWidth, top + rcHeight);
	        	
	        	// calc text size
	        	textScale = viewMatrix.mapRadius(rcHeight);
	        	// textSize is set to twice textScale, so the percent below works out to 50
	        	// whenever textScale is not zero.
	        	textSize = textScale*2.0f;
	        	
	        	// apply text size to Tune UI
	        	float percent = 100.0f * textScale/textSize;
	        	percent = Math.min(percent, 100.0f);
	        	view.getEditor().setSliderPos((int)percent);
	        }
	        else {
	        	// define text rect @ center
	        	float rcWidth = photoWidth*0.7f;
	        	float left = (photoWidth - rcWidth)/2.0f;
	        	float top = photoHeight/20;
	        	rc = new RectF(left, top, left + rcWidth, top + rcWidth/4.0f);
		        textScale = value / 100f * textSize;
	        }
	    
			// The box is built in image pixels and moved into view space, where the text layer
			// works.
			viewMatrix.mapRect(rc);

			textLayer.setEditOptions(true, true, true);
			textLayer.setShowOptions(true, false);
			textLayer.setAlpha(0xff);
			textLayer.setName("Saying");
			textLayer.setRect(rc.left, rc.top, rc.right, rc.bottom);
			// Saves the box as the bounds fitBounds restores later.
			textLayer.updateBounds();
			textLayer.text = view.getResString(StringIds.default_text);
			textLayer.textScale = textScale;

			textLayer.setAutoFit(true);
			
			view.getEditor().setEditText(textLayer.text);
		} catch(Exception e) {
			AppUtil.handleException(e, view.getEditor());
		}
	}
	
	/**
	 * With exactly one face, the mask rect grows around it: 0.6 face widths wider on each side,
	 * one height above and two below. It is clamped to a margin of one tenth of the smaller photo
	 * side. For face (400,300)-(600,500) on 2000x1500, the margin is 150 and the rect is
	 * (280,150)-(720,900) before mapping to view space. Otherwise it is the inner three fifths of
	 * the show rect.
	 */
	public void applyFaceMask(boolean maskEffect) {
		try {
	        RectF showRect = view.getShowRect();
	        
	        float[] rc;
	        if(view.getFaceCnt() == 1) {
	            int photoWidth = view.getPhotoWidth();
	            int photoHeight = view.getPhotoHeight();
	            
	            // Each side is divided as an integer before the minimum is taken.
	            float margin = Math.min(photoWidth/10, photoHeight/10);
	            
	            RectF faceRect = view.getFaceRect(0);
	    		float width = faceRect.width()*1.2f;
	    		float height = faceRect.height();
	    
	    		float left = faceRect.left - width/2.0f;
	    		float top = faceRect.top - height;
	    		float right = faceRect.right + width/2.0f;
	    		float bottom = faceRect.bottom + height*2.0f;
	    		
	    		left = Math.max(left, margin);
	    		top = Math.max(top, margin);
	    		right = Math.min(right, photoWidth - margin);
	    		bottom = Math.min(bottom, photoHeight - margin);
	    		
	    		rc = new float[] {left, top, right, bottom};
	    		view.getViewMatrix().mapPoints(rc);
	        }
	        else {
		        // init mask position...
		        rc = new float[] {
		        		showRect.left + showRect.width()/5, showRect.top + showRect.height()/5, 
		        		showRect.right - showRect.width()/5, showRect.bottom - showRect.height()/5
		        };
	        }

	        // init mask bound...
	        maskEditor.reset();
	        maskEditor.setLimitRect(showRect.left, showRect.top, showRect.right, showRect.bottom);
	        maskEditor.setMaskRect(rc[0], rc[1], rc[2], rc[3]);
	        
	        invert = true;

	        if (maskEffect) {
				maskEditor.setMaskType(3);
				maskEditor.setShapeType(0);
				// Masked effect mode starts the native effect at the current slider value, and
				// only after an item is chosen.
				if(selectedItem >= 0) {
					runEffectAsync(2, view.getEditor().getSliderPos());
				}
	        } 
	        else {
				maskEditor.setMaskType(0);
	        	maskEditor.setShapeType(2);
				maskEditor.setStrokePaint(strokePaint);
	        
	        	// Frame mode draws the mask with strokePaint and runs effect 1 at 100.
	        	runEffectAsync(1, 100);
	        }
		} catch(Exception e) {
			AppUtil.handleException(e, view.getEditor());
		}
	}

	/**
	 * True only while the mask or text layer of the current mode is selected; other modes never
	 * report editing.
	 */
	public boolean isEditing() {
		if(mode == 4 || mode == 5)
			return this.maskEditor.isSelected();
		else if(mode == 33)
			return this.textLayer.isSelected();
		else
			return false;
	}
	/**
	 * Rebuilds the alpha mask in image space and merges it natively. The mask radius is taken back
	 * to image pixels and one tenth of it is the blur. A 200px view radius at 2x zoom becomes 100,
	 * so the blur is 10. The mask pixels are sent with the invert flag, and the result is read
	 * back into editBitmap.
	 */
	public void applyMask() {
		try {
			// map matrix to Image space from View space...
			Matrix inverse = new Matrix();
			view.getViewMatrix().invert(inverse);
			
			// restore mask radius to image space...
			float maskRadius = maskEditor.getMaskRadius();
			maskRadius = inverse.mapRadius(maskRadius);
			
			// apply blur effect to image mask...
		    maskPaint.setMaskFilter(new BlurMaskFilter(maskRadius / 10, BlurMaskFilter.Blur.NORMAL));
		    
		    Bitmap maskBmp = view.getAlphaMask();
		    Canvas drawCanvas = new Canvas(maskBmp);

		    // Clearing first keeps only the current mask shape in the bitmap.
		    maskBmp.eraseColor(0);
		    
		    maskEditor.drawMask(drawCanvas, inverse, maskPaint);
		 
		    int len = maskBmp.getByteCount();
		    if(this.maskBuffer == null || len > maskBuffer.capacity())
		    	this.maskBuffer = ByteBuffer.allocate(len);
		    // copyPixelsToBuffer writes from the buffer's position, so a reused buffer must be
		    // rewound first.
		    this.maskBuffer.rewind();
		    
		    maskBmp.copyPixelsToBuffer(this.maskBuffer);
		    
		    // The backing array can be longer than len after reuse; len tells the native call how
		    // many bytes count.
		    byte[] mask = this.maskBuffer.array(); 
			int invertFlag = invert ? -1 : 0; 
			NativeFunc.procMergeInPixels(1, invertFlag, mask, len);

			BeautyEditor.nativeGetPhoto(view.editBitmap, 2);

			view.refresh();
		    scheduleHide(3000);
		} catch(Exception e) {
			AppUtil.handleException(e, view.getEditor());
		}
	}

	/**
	 * On tone list item clicked.
	 * @param item tone item
	 */
	public void onItemClick(final BeautyEditor.ToneItem item) {
		try {
			// Stored first, so each mode's branch below and the later slider moves use the new
			// index.
			selectedItem = item.index;
			if (mode == 1) {
				// Slide tune item...
				int percent = 50;
				if (selectedItem == 0) {
					percent = view.getBrightnessPos();
				} else if (selectedItem == 1) {
					percent = view.getContrastPos();
				} else if (selectedItem == 2) {
					percent = view.getSaturationPos();
				} else if (selectedItem == 3) {
					percent = view.getHuePos();
				}
				view.getEditor().setSliderPos(percent);
			} else if (mode == 4) {
				if (selectedItem == 0) {
					maskEditor.setMaskType(3);
				} else if (selectedItem == 1) {
					maskEditor.setMaskType(0);
				}				
				
				view.refresh();
				
				// Apply mask effect to Image...
				applyMask();
			} else if (mode == 5) {
				if (selectedItem == 0) {
					maskEditor.setMaskType(3);
				} else if (selectedItem == 1) {
					maskEditor.setMaskType(0);
				}				
				
				view.refresh();
				
				// Apply mask effect to Image...
				applyMask();
			} else if (mode == 3) {
				String prompt = this.view.getResString(StringIds.effect_title);
				String message = this.view.getResString(StringIds.effect_message);
				
				// Sharpness mode asks for confirmation first; the effect itself goes through
				// showConfirm with ActionIds.effect.
				view.showConfirm(prompt, message, null, ActionIds.effect);
			} else if (mode == 2) {
				// on brush type or color changed.
				if (selectedItem == 0) {
					showBrushTypeDialog();
				} else if (selectedItem == 1) {
					// Select Color from dialog...
					ColorHelper.OnColorPickListener listener = new ColorHelper.OnColorPickListener() {
						@Override
						public void onColorPicked(int color) {
							brushPaint.setColor(color);
							// The item icon is tinted with the chosen color so it shows the
							// current brush color.
							item.view.setColorFilter(new LightingColorFilter(color, 1));
						}
					};
					ColorHelper.showPicker(view.getContext(), brushPaint.getColor(), listener);
				}
			} else if (mode == 32) {
				// on stamp changed
				if(brushBitmap != null)
					brushBitmap.recycle();
			
				// The old stamp is recycled first; a null result here disables stamping until
				// another item is picked.
				this.brushBitmap = ResMgr.getBitmapPath(item.name, 1);
			} else if (mode == 33) {
				// set text layer bitmap
				if (selectedItem == 0) { // None Item
					textLayer.setBitmap(null, false);
					textLayer.setName("None");
				} else {
					String path = item.name;
					Bitmap bitmap = ResMgr.getBitmapPath(path, 1);
					if(bitmap != null) {
						textLayer.fitBounds();
						
						textLayer.setBitmap(bitmap, true); 
						
						textLayer.setName(item.name);
					}					
				}
			} else if (mode == 30) {
				if (selectedItem == 0) {
					view.setDecoFlare(null);
					view.getEditor().setFlareVisible(false);
				}
				else {
					// Flare items load "edecor_flare/<flareName>.jpg"; item 0 removes the flare
					// and hides its control.
					String path = String.format("%s/%s.jpg", "edecor_flare", item.flareName);
					Bitmap bmFlare = ResMgr.getBitmapPath(path, 1);
					if(bmFlare != null) {
						view.setDecoFlare(bmFlare);
						view.getEditor().setFlareVisible(true);
					}
				}
			}
		} catch(Exception e) {
			AppUtil.handleException(e, view.getEditor());
		}
		
		// Outside the try, so the view refreshes even when a branch fails.
		view.refresh();
	}
	
	/**
	 * In mask modes it flips invert and applies the mask again; mode 5 also switches the shape
	 * type between 2 and 1. In paint and stamp modes it reads the slot 3 bitmap saved at the last
	 * touch-down back into editBitmap, passes it to slot 2 and clears the modified flag.
	 */
	public void toggleInvert(int invertType) {
		try {
			if(mode == 5 || mode == 4) {
				invert = !invert;
				
				if(mode == 5)
					maskEditor.setShapeType(invert ? 2 : 1);
					
				applyMask();
			}
			else if(mode == 2 || mode == 32) {
				BeautyEditor.nativeGetPhoto(view.editBitmap, 3);
				BeautyEditor.nativeSetPhoto(view.editBitmap, 2);

				view.getEditor().setModified(1, false);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * Finish editing; applies the edit when ok, else discards it.
	 */
	public void finishEdit(boolean ok) {
		try {
			// Cancelling undoes only tone and flare work here; the shared cleanup below runs in
			// both cases.
			if(ok == false) {
				if(mode == 1) {
					view.resetTones();
				} else if (mode == 30) {
					view.setDecoFlare(null);
				}
			}
			else if (mode == 1) {
				Canvas canvas = new Canvas(view.editBitmap);
				Paint paint = new Paint();
				paint.setColorFilter(view.getTonesFilter()); 
				// Drawing editBitmap onto its own canvas through the tones filter bakes the slider
				// adjustments into its pixels.
				canvas.drawBitmap(view.editBitmap, 0, 0, paint);

				BeautyEditor.nativeSetPhoto(view.editBitmap, 2);

				view.updatePhoto();
			}
			else if (mode == 5) {
				Canvas canvas = new Canvas(view.editBitmap);
				
				Matrix inverse = new Matrix();
				view.getViewMatrix().invert(inverse);
				// The stroke width is mapped into image pixels and stays that way; startEdit for
				// mode 5 sets it again from the slider.
				float radius = inverse.mapRadius(strokePaint.getStrokeWidth());
				strokePaint.setStrokeWidth(radius);
				
				maskEditor.drawMask(canvas, inverse, strokePaint);

				BeautyEditor.nativeSetPhoto(view.editBitmap, 2);
			}
			else if (mode == 30) {
				// Add Flare effect
				view.applyDecoFlare();
			}
			else if(mode == 33) {
				Canvas canvas = new Canvas(view.editBitmap);
				Matrix inverse = new Matrix();
				view.getViewMatrix().invert(inverse);
				textLayer.drawToImage(canvas, inverse);
				
				BeautyEditor.nativeSetPhoto(view.editBitmap, 2);
			}
			
			// Runs after both commit and cancel, so every session ends in mode 0 with the layers
			// emptied and the stamp released.
			mode = 0;
			this.maskEditor.reset();
			this.textLayer.clear();

			if(this.brushBitmap != null)
				this.brushBitmap.recycle();
			this.brushBitmap = null;
			
			this.drawCanvas = null;
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * On slider move.
	 * @param value [0~100]
	 */

	public void onProgressChanged(int value) {
		try {
			// Slider values are 0 to 100. Mode 5 gives a frame width up to 15dp, and mode 30 gives
			// alpha, with 50 giving 127. Mode 32 sets the stamp size and mode 33 sets the text
			// size.
			if (mode == 1) {
				if (selectedItem == 0) {
					view.setBrightnessPos(value);
				} else if (selectedItem == 1) {
					view.setContrastPos(value);
				} else if (selectedItem == 2) {
					view.setSaturationPos(value);
				} else if (selectedItem == 3) {
					view.setHuePos(value);
				}
			} else if (mode == 5) {
				float radius = value / 100f * AppUtil.dp2Px(15.0f);
				strokePaint.setStrokeWidth(radius);
			} else if (mode == 30) {
				view.setAlphaFlare((int)(value / 100f * 255));
			} else if (mode == 32) {
				this.brushRadius = value/100f * eraserMaxWidth;
			} else if (mode == 33) {
				textLayer.textScale = value/100f * textSize;
			}
		} catch(Exception e) {
			AppUtil.handleException(e, view.getEditor());
		}
		
		view.refresh();
	}

	/**
	 * On slider move in mask, paint and sharpness mode.
	 * @param value slider position
	 */
	public void onSliderMove(int value) {
		try {
			// Raised to at least 1, so the effect strength and brush width are never zero.
			value = Math.max(1, value);
			if (mode == 4) {
				maskEditor.setActive(false);
				
				// Process native filter...
				runEffectAsync(2, value);
			} else if (mode == 2) {
				// At 40, the brush width is 20dp in pixels.
				float brushWidth = value/100f * brushMaxWidth; 
				applyBrushSettings(brushWidth);
			} else if (mode == 3) {
				runSharpenAsync(value);
			}
		} catch(Exception e) {
			AppUtil.handleException(e, view.getEditor());
		}
		
		view.refresh();
	}



	/**
	 * Sets the mode and item, saves the view matrix, and uses the current slider percent to set up
	 * each mode.
	 */
	public void startEdit(int editMode, int editItem) {
		try {
			mode = editMode;
			selectedItem = editItem;

			// A copy, so later changes to the view's matrix can be measured against it.
			lastMatrix = new Matrix(view.getViewMatrix());
			
			// edit property...
			int percent = view.getEditor().getSliderPos();
			if (mode == 1) {
				view.startTones();

				int which = selectedItem;
				if (which >= 0) {
					int value = 50;
					if (which == 0) {
						value = view.getBrightnessPos();
					} else if (which == 1) {
						value = view.getContrastPos();
					} else if (which == 2) {
						value = view.getSaturationPos();
					} else if (which == 3) {
						value = view.getHuePos();
					}
					view.getEditor().setSliderPos(value);
				}
			} else if (mode == 4) {
				applyFaceMask(true);
			} else if (mode == 5) {
				applyFaceMask(false);
				
				float radius = percent/100f * AppUtil.dp2Px(15.0f);
				strokePaint.setStrokeWidth(radius);
			} else if (mode == 2) { 
				applyBrushSettings(percent/100f * brushMaxWidth);
				BeautyEditor.ToneItem item = view.getEditor().getToneItem(1);
				if(item != null) {
					int color =brushPaint.getColor(); 
					item.view.setColorFilter(new LightingColorFilter(color, 1));
				}
				
				// Make new canvas
				this.drawCanvas = new Canvas(view.editBitmap);

				view.getEditor().setMaxBrushSize(brushMaxWidth);
			} else if (mode == 32) {
				this.brushRadius = percent/100f * eraserMaxWidth;
				
				this.drawCanvas = new Canvas(view.editBitmap);
				view.applyActionId(ActionIds.brush_bitmap);
				view.getEditor().setMaxBrushSize(eraserMaxWidth);
			} else if (mode == 33) {
				addDefaultText(percent);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	
		view.refresh();
	}

	/**
	 * The first call only records the matrix. Later calls move the mask or text layer from the
	 * last matrix to the new one, then store a copy.
	 */
	public void onMatrixChanged(Matrix Matrix) {
		try {
			// Reposition layer items...
			if(this.lastMatrix == null) {
				this.lastMatrix = new Matrix(Matrix);
				return;
			}
			
			if (mode == 4 || mode == 5) {
				maskEditor.applyMatrix(lastMatrix, Matrix);
			} else if (mode == 33) {
				// Apply Matrix to text layer...
				textLayer.scaleTextSize(lastMatrix, Matrix);
			}
			this.lastMatrix = new Matrix(Matrix);
		} catch (Exception e) {
			AppUtil.handleException(e, view.getEditor());
		}
		
		view.refresh();
	}

	/*****************
	 * Text Layer
	 *****************/
	class TextLayer extends BaseLayer {
		/**
		 * Text drawn centred in the layer rect; textScale is the size in view pixels.
		 */
		public String text;
	    public float textScale = 10f;
		public Typeface typeface;
		public boolean hasShadow;
		public int textColor = Color.parseColor("#fd006a");  // default color
	    public int faceIndex = -1;
	    
		/**
		 * Rect saved by updateBounds; fitBounds restores it.
		 */
		private RectF bounds = null;
	    private Paint textPaint = new Paint();	
	    
	    public TextLayer() {
	    	// init paint
			textPaint.setTextAlign(Paint.Align.CENTER);
			textPaint.setAntiAlias(true);
			textPaint.setDither(true);
	    }
	    
	    public void updateBounds() 
	    {
	    	this.bounds = this.getRect();
	    }
	    
	    /**
	     * Does nothing without saved bounds, or when both width and height are over 1; otherwise
	     * it restores the saved rect.
	     */
	    public void fitBounds() {
	    	if(this.bounds == null)
	    		return;
	    	
			float l = this.getWidth();
			float r = this.getHeight();
			if(l > 1 && r > 1)
				return;
			
			// Restore saved bounds.
			this.restoreRect(this.bounds);
	    }
	    
		/**
		 * Size is textScale times viewScale. yOffset moves the baseline so the glyphs centre on
		 * the rect: with ascent -30 and descent 10 the offset is 10. The canvas is rotated about
		 * the centre and restored afterwards.
		 */
		@Override
		protected void drawText(Canvas canvas, RectF rc, float angle, float viewScale) {
			try {
				float centerX = rc.left + rc.width()/2f;
				float centerY = rc.top + rc.height()/2f;
		
				float size = textScale * viewScale;
				textPaint.setTextSize(size);
				textPaint.setColor(textColor);
				
				if(typeface != null)
					textPaint.setTypeface(typeface);
				
				if(hasShadow)
					textPaint.setShadowLayer(1, 1, 1, 0xff000000);
				else
					textPaint.clearShadowLayer();
				
				float yOffset = - (textPaint.descent() + textPaint.ascent()) / 2;
				
				canvas.save();
				canvas.rotate(angle, centerX, centerY);
				canvas.drawText(text, centerX, centerY + yOffset, textPaint);
				canvas.restore();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
    	
		/**
		 * textScale is taken back through the old matrix, then forward through the new one: 40 at
		 * 2x zoom becomes 20, then 60 at 3x.
		 */
		@Override
		public void scaleTextSize(Matrix viewMatrix, Matrix newViewMatrix) {
			super.scaleTextSize(viewMatrix, newViewMatrix);
			
			try {
				Matrix inverse = new Matrix();
				viewMatrix.invert(inverse);
				
				textScale = newViewMatrix.mapRadius(inverse.mapRadius(textScale));
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Run native effect in background.
	 * @param effectId Effect ID
	 * @param filterPos Effect parameter.
	 */
	public void runEffectAsync(final int effectId, final int filterPos) {
		// The loading dialog shows while the native effect and pixel copy run off the UI thread,
		// and it is hidden on completion.
		Log.d("BImageTune", "# procImageEffect...");
		
		new BackgroundTask() {
			/**
			 * Show loading dialog.
			 */
			@Override
			protected void onStart() {
				DlgUtil.showLoading(view.getContext());
			}

			/**
			 * Process Native Filter...
			 */
			@Override
			protected Boolean doWork() {
                byte[] lightArray = new byte[] {1, 0};

	        	NativeFunc.procImageEffect(effectId, filterPos, lightArray, 0);
	        	NativeFunc.copyPixels(2, 3);
				
				return true;
			}

			@Override
			protected void onResult(Object result) {
				onEffectDone((Boolean) result);
			}

			/**
			 * Hide loading and refresh the mask.
			 * @param hasResult Process result.
			 */			
			protected void onEffectDone(Boolean hasResult) {
				DlgUtil.hideLoading();

				// The mode is checked when the task ends, so the mask is applied again only if a
				// mask mode is still active.
				if (mode == 4 || mode == 5) {
					applyMask();
				}
			}
		}.startWith(view.getEditor());
	}
	

	/**
	 * Apply sharpness with progress
	 * @param progress progress.
	 * 
	 */
	public void runSharpenAsync(final int progress) {
		// Exceptions in the native call are handled inside doWork, which still returns true, so
		// completion always hides the dialog.
		Log.d("BImageTune", "# procImageSharpen  progress = " + progress);
		
		new BackgroundTask() {
			/**
			 * Show loading dialog.
			 */
			@Override
			protected void onStart() {
				DlgUtil.showLoading(view.getContext());
			}

			/**
			 * Process Native Filter...
			 */
			@Override
			protected Boolean doWork() {
				try {
					NativeFunc.procImageEffect(4, progress, new byte[] {0}, 0);
				} catch(Exception e) {
					AppUtil.handleException(e, view.getEditor());
				}
				
				return true;
			}

			@Override
			protected void onResult(Object result) {
				onSharpenDone((Boolean) result);
			}

			/**
			 * Hide loading and redraw.
			 * @param hasResult Process result.
			 */			
			protected void onSharpenDone(Boolean hasResult) {
				DlgUtil.hideLoading();
				// The photo bitmap is written here on the UI thread, not while it is being drawn.
				BeautyEditor.nativeGetPhoto(view.editBitmap, 2);
			
				view.refresh();
			}
		}.start();
	}

	/**
	 * The typeface is stored on the layer and used on the next drawText.
	 */
	public void setTextTypeface(Typeface typeface) 
	{
		textLayer.typeface = typeface;
		view.refresh();
	}

	/**
	 * The color is used on the next drawText; getTextColor returns it.
	 */
	public void setTextColor(int color) 
	{
		textLayer.textColor = color;
		view.refresh();
	}
}
