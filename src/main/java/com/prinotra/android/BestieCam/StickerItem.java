/*
 * Holds one bitmap sticker placed on a canvas: its committed bounds rect, its rotation and color
 * settings, and the touch state that lets a user move, stretch, rotate or flip it. A gesture runs
 * onTouchDown, which hit-tests the bounds and picks a drag mode, then onTouchMove, which stores
 * pending deltas or an angle without touching bounds, then onTouchUp, which folds them into bounds
 * and rotation. getDisplayBounds merges bounds with the pending deltas, and draw, the rotate math
 * and the commit all read it. draw renders the bitmap, any running timed animation and the handles
 * for the current edit mode, while drawWithMatrix renders only the content through a frame matrix.
 */
package com.prinotra.android.BestieCam;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.prinotra.android.BestieCam.libapi.AppUtil;
import com.prinotra.android.BestieCam.libapi.BitmapHelper;
import com.prinotra.android.BestieCam.libapi.MathUtil;

import java.util.Random;

public class StickerItem {
	public int tag = 0;
	public String name = "None";
	public int id = -1;
	public int zOrder = -1;

	/**
	 * Owned by this item: setBitmap, setBitmapFit, recycleBitmap and clear recycle the previous
	 * bitmap before replacing or dropping it.
	 */
	protected Bitmap bitmap = null;
	/**
	 * Paint alpha on the 0 to 255 scale, pushed into bitmapPaint by setAlpha, reset and
	 * initPaints.
	 */
	protected int alpha = 200;
	protected float rotation = 0;
	/**
	 * Rotation pivot as fractions of the display rect, so 0.5 and 0.5 turn the bitmap about its
	 * center in drawBitmap.
	 */
	protected float pivotX = 0.5f;
	protected float pivotY = 0.5f;
	protected float baseWidth = 128;
	protected float baseHeight = 128;
	protected float brightness = 0;
	protected float contrast = 0;
	protected float saturation = 1;
	protected float hue = 0;
	protected int tintColor = Color.WHITE;
	protected float tintStrength = 1.0f;

	/**
	 * Committed rect. Drag offsets and drag angle stay in separate fields until onTouchUp or
	 * onTouchRotate adds them, so a gesture can be previewed without changing this rect.
	 */
	protected RectF bounds = new RectF();

	protected boolean canResize = true;
	protected boolean canRotate = true;
	protected boolean canFlipX = true;
	protected boolean canFlipY = true;
	protected boolean canDrag = true;
	protected boolean keepAspect = false;

	/**
	 * Bit flags. Edge hits in onTouchDown are OR-ed onto DRAG_NONE, so a touch near the left edge
	 * gives 1|2 = 3, not 2. The modes from DRAG_RESIZE up are set as single exact values and
	 * tested with ==.
	 */
	public static final int DRAG_NONE = 1;
	public static final int DRAG_LEFT = 2;
	public static final int DRAG_RIGHT = 4;
	public static final int DRAG_TOP = 8;
	public static final int DRAG_BOTTOM = 16;
	public static final int DRAG_RESIZE = 32; //top-left corner
	protected static final int DRAG_ROTATE = 64; //bottom-right corner
	protected static final int DRAG_FLIP = 128; //bottom-left corner
	protected static final int DRAG_MOVE = 256; //inside the bounds
	protected static final int DRAG_COMPLETE = 512; //inside the bounds, but moving is not allowed

	/**
	 * Holds either one of the single-value modes or an OR of edge bits. The is* helpers below turn
	 * it into the move, rotate, flip and edge-drag cases.
	 */
	protected int dragMode = DRAG_NONE;
	/**
	 * Pending offsets of the current gesture in screen units. getDisplayBounds adds them to
	 * bounds, and onTouchUp commits and zeroes them.
	 */
	protected float dragDx = 0;
	protected float dragDy = 0;
	protected float dragAngle = 0;
	
	/**
	 * Touch position at gesture start; the move deltas and the rotate angle are both measured from
	 * it.
	 */
	protected PointF downPoint = new PointF();
	protected PointF currentPoint = new PointF();
	/**
	 * Reused by draw for the end of the gray reference line on the bottom-middle rotate handle.
	 */
	protected PointF bottomPoint = new PointF();
	protected boolean selected = false;
	
	protected Paint borderPaint;
	protected Paint handleStrokePaint;
	protected Paint handleFillPaint;
	protected Paint labelPaint;
	/**
	 * One-shot highlight set by setHighlight: draw paints a yellow outline once and then clears
	 * it.
	 */
	private boolean flash = false;
	protected Paint guidePaint;
	protected Paint bitmapPaint;
	
	/**
	 * NORMAL shows corner buttons and whole-edge hit zones; ADVANCED shows only mid-edge handles
	 * plus a grid, and its bottom handle also rotates.
	 */
	protected int editMode = EDITMODE_NORMAL;
	public static final int EDITMODE_NORMAL = 1;
	public static final int EDITMODE_ADVANCED = 2;
	
	/**
	 * When set, draw outlines an unselected item with the dashed gray guidePaint.
	 */
	protected boolean showBorder = false;

	final boolean enabled = true;
	
	/**
	 * Every constructor calls initPaints first, because setAlpha, applyColorFilter and draw use
	 * the paints without null checks.
	 */
	public StickerItem() {
		initPaints();
	}

	public StickerItem(int id) {
		initPaints();
		this.id = id;
	}

	public StickerItem(String name, int id) {
		initPaints();
		this.name = name;
		this.id = id;
	}
	
	/**
	 * setBounds also clears drag mode and offsets, so the new item starts idle at destRect.
	 */
	public StickerItem(RectF destRect) {
		initPaints();
		setBounds(destRect.left, destRect.top, destRect.right, destRect.bottom);
	}
	
	/**
	 * Passes the four flags straight to setFlags in the order hflip, rotate, vflip, resize, which
	 * setFlags stores as canFlipX, canRotate, canFlipY and canResize.
	 */
	public void setFlipFlags(boolean hflip, boolean rotate, boolean vflip, boolean resize) {
		setFlags(hflip, rotate, vflip, resize);
	}

	/**
	 * The previous bitmap is recycled first. The item then stores either a trimmed crop or a
	 * mutable copy of bm, not bm itself, and bm is not recycled here, so the caller keeps
	 * ownership of the bitmap it passed in.
	 */
	public void setBitmap(Bitmap bm) {
		try {
			if (bitmap != null) {
				bitmap.recycle();
			}
			bitmap = bm;
			// Passing false keeps bm alive while the crop is taken from it; a true result also
			// shrinks bounds to the opaque area.
			boolean isOK = trimTransparentBorder(false);
			if (!isOK) {
				bitmap = bm.copy(bm.getConfig(), true);
			}
		} catch (Exception ex) {
			AppUtil.handleException(ex);
		}
	}

	/**
	 * Stores alpha and applies it to bitmapPaint right away, so the next draw uses it.
	 */
	public void setAlpha(int alpha) {
		this.alpha = alpha;
		bitmapPaint.setAlpha(alpha);
	}
	
	public void setPivot(float rotation, float pivotX, float pivotY) {
		this.rotation = rotation;
		this.pivotX = pivotX;
		this.pivotY = pivotY;
	}

	/**
	 * Rebuilds the whole color filter at once, so brightness, contrast, saturation and hue are
	 * applied together with the new tint.
	 */
	public void setTint(int tintColor, float tintStrength) {
		this.tintColor = tintColor;
		this.tintStrength = tintStrength;
		applyColorFilter();
	}

	public void setDragFlags(boolean canDrag, boolean keepAspect) {
		this.canDrag = canDrag;
		this.keepAspect = keepAspect;
	}
	
	/**
	 * Resets all per-gesture state, then sorts the touch into one drag mode. Corner buttons come
	 * first in this order: top-left resize, bottom-right rotate, bottom-left flip. After those
	 * come edge drags, then a move inside the rect. For example, a touch within TOUCH_TOLERANCE of
	 * the top-left corner gives edge = 1|2|8 = 11, and with canResize set dragMode becomes
	 * DRAG_RESIZE.
	 */
	public void onTouchDown(float x, float y) {
		try {
			dragMode = DRAG_NONE;
			dragDx = 0;
			dragDy = 0;
			dragAngle = 0;
			downPoint.x = x;
			downPoint.y = y;
			currentPoint.x = x;
			currentPoint.y = y;
			
			int edge = DRAG_NONE;
			// Normal mode tests each whole edge as a band TOUCH_TOLERANCE wide, limited to the
			// rect grown by the same tolerance. A corner therefore sets two edge bits.
			if (editMode == EDITMODE_NORMAL) {
				boolean enterY = y >= (bounds.top - TOUCH_TOLERANCE) 
						&& y < (bounds.bottom 
								+ TOUCH_TOLERANCE);
				boolean enterX = x >= (bounds.left - TOUCH_TOLERANCE) 
						&& x < (bounds.right 
								+ TOUCH_TOLERANCE);
	
				if (Math.abs(bounds.left - x) < TOUCH_TOLERANCE 
						&& enterY) {
					edge |= DRAG_LEFT;
				}
				if (Math.abs(bounds.right - x) < TOUCH_TOLERANCE 
						&& enterY) {
					edge |= DRAG_RIGHT;
				}
				if (Math.abs(bounds.top - y) < TOUCH_TOLERANCE 
						&& enterX) {
					edge |= DRAG_TOP;
				}
				if (Math.abs(bounds.bottom - y) < TOUCH_TOLERANCE 
						&& enterX) {
					edge |= DRAG_BOTTOM;
				}
			} else {
				//only one handle at a time
				float bt = handleRadius;
				// In advanced mode only a square of half-size handleRadius around each edge
				// midpoint counts, and the first match wins, so at most one edge bit is set.
				if (Math.abs(bounds.left - x) < bt 
					&& Math.abs(bounds.centerY() - y) < bt) {
					//left middle
					edge |= DRAG_LEFT;
				} else if (Math.abs(bounds.right - x) < bt 
					&& Math.abs(bounds.centerY() - y) < bt) {
					//right middle
					edge |= DRAG_RIGHT;
				} else if (Math.abs(bounds.top - y) < bt 
					&& Math.abs(bounds.centerX() - x) < bt) {
					//top middle
					edge |= DRAG_TOP;
				} else if (Math.abs(bounds.bottom - y) < bt 
					&& Math.abs(bounds.centerX() - x) < bt) {
					//bottom middle
					edge |= DRAG_BOTTOM;
				}
			}

			// DRAG_RESIZE carries no edge bits, so onTouchMove and getDisplayBounds leave the rect
			// unchanged for it; callers can detect it through isResizing.
			if (canResize 
				&& (edge & DRAG_LEFT) != 0 
				&& (edge & DRAG_TOP) != 0
				) {
				dragMode = (DRAG_RESIZE);
			} else if (canRotate 
					&& (edge & DRAG_RIGHT) != 0
					&& (edge & DRAG_BOTTOM) != 0
					) {
				//right and bottom
				dragMode = (DRAG_ROTATE);
			} else if (canFlipY 
					&& (edge & DRAG_LEFT) != 0
					&& (edge & DRAG_BOTTOM) != 0
					) {
				dragMode = (DRAG_FLIP);
				
			} else if (canDrag) {
				// With keepAspect, a top-right corner hit is reduced to a top-edge drag, and
				// getDisplayBounds then derives the width from the height change.
				if ((edge & DRAG_RIGHT) != 0
						&& (edge & DRAG_TOP) != 0
						&& keepAspect
						) {
					//top-right corner with kept aspect resizes from the top edge
					dragMode = (DRAG_TOP);
				} else {
					// When canDrag is set and no edge was hit, edge is still just DRAG_NONE, so
					// the inside-the-rect test below still runs.
					dragMode = edge;
				}
			}

			// Only reached when no corner or edge mode was chosen. canFlipX governs moving: when
			// it is off, normal mode records DRAG_COMPLETE (a hit without movement) and advanced
			// mode records no hit.
			if (dragMode == DRAG_NONE
				&& bounds.contains(x, y)
				) {
				if (editMode == EDITMODE_NORMAL) {
					dragMode = DRAG_MOVE;
					if (!canFlipX) {
						dragMode = DRAG_COMPLETE;
					}
				} else {
					dragMode = DRAG_MOVE;
					if (!canFlipX) {
						dragMode = DRAG_NONE;
					}
				}
			}

			// Only normal mode changes selection on touch: any hit selects the item and a miss
			// deselects it. Advanced mode leaves selection to setSelected.
			if (editMode == EDITMODE_NORMAL) {
				selected = true;
				if (dragMode == DRAG_NONE) {
					selected = false;
				}
			}
			// The flip button acts at once on touch down by mirroring the bitmap pixels; moving
			// and lifting the finger change nothing more.
			if (isRotating()) {
				flipHorizontal();
			}
		} catch (Exception ex) {
			AppUtil.handleException(ex);
		}
	}

	/**
	 * Unlike setBitmap, this keeps bitmap2 itself with no copy or trim. With scaleToFit the
	 * display width and center stay as they were and the height follows the bitmap aspect. A
	 * 400x300 bitmap in a 200-wide rect gets a height of 150.
	 */
	public void setBitmapFit(Bitmap bitmap2, boolean scaleToFit) {
		try {
			if (bitmap != null) {
				bitmap.recycle();
			}
			bitmap = bitmap2;
			if (scaleToFit && bitmap2 != null) {
				float w = bitmap2.getWidth();
				float h = bitmap.getHeight();
				RectF db = getDisplayBounds();
				float cx = db.left + db.width() / 2;
				float cy = db.top + db.height() / 2;
				float w2 = db.width();
				bounds.set(cx - w2 / 2, cy - h * w2 / w / 2, cx + w2 / 2, cy + h * w2 / w / 2);
			}
		} catch (Exception ex) {
			AppUtil.handleException(ex);
		}
	}

	/**
	 * Clears drag mode and pending offsets as well, so a gesture in progress cannot be added on
	 * top of the new rect.
	 */
	public void setBounds(float l, float t, float r, float b) {
		bounds.set(l, t, r, b);
		dragMode = DRAG_NONE;
		dragDx = 0;
		dragDy = 0;
	}

	public void setBoundsRect(RectF dstRect) {
		setBounds(dstRect.left, dstRect.top, dstRect.right, dstRect.bottom);
	}

	/**
	 * Missing trailing arguments leave the matching flags unchanged. setFlags(false) changes only
	 * canFlipX.
	 */
	public void setFlags(boolean... input) {
		try {
			if (input.length > 0) {
				canFlipX = input[0];
			}
			if (input.length > 1) {
				canRotate = input[1];
			}
			if (input.length > 2) {
				canFlipY = input[2];
			}
			if (input.length > 3) {
				canResize = input[3];
			}
		} catch (Exception ex) {
			AppUtil.handleException(ex);
		}
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public void setHighlight(boolean input) {
		flash = input;
	}

	public void setEditMode(boolean advanced) {
		editMode = advanced ? EDITMODE_ADVANCED : EDITMODE_NORMAL;
	}

	public void setId(int id) {
		this.id = id;
	}
	
	/**
	 * Selecting in advanced mode moves handleRadius halfway toward MIN_RADIUS and zeroes
	 * touchRadius, so the next adjustForMatrix computes a new touch radius from the reduced handle
	 * size.
	 */
	public void setSelected(boolean input) {
		selected = input;
		if (selected && isSelectedAndSecondary()) {
			touchRadius = 0;
			handleRadius = (MIN_RADIUS + handleRadius) / 2;
		}
	}
	
	public boolean isSelected() {
		return selected;
	}
	
	private boolean isSelectedAndSecondary() {
		return isSelected() && editMode == EDITMODE_ADVANCED;
	}
	
	private boolean isSelectedPrimary() {
		return isSelected() && editMode == EDITMODE_NORMAL;
	}
	
	/**
	 * Builds the brightness, contrast, saturation and hue matrix from CImageView. For any tint
	 * other than white, it post-concatenates a matrix that adds offsets taken from the masked
	 * channel bits of tintColor, each multiplied by tintStrength.
	 */
	protected void applyColorFilter() {
		try {
			ColorMatrix matrix = CImageView.getAdjustColorMatrix(brightness, contrast, saturation, hue);
			
			if (tintColor != Color.WHITE) {
				float[]	arr = new float[] {
					1, 0, 0, 0, ((tintColor & 0xff0000) / 0xffff) * tintStrength, 
					0, 1, 0, 0, ((tintColor & 0x00ff00) / 0xff) * tintStrength,
					0, 0, 1, 0, (tintColor & 0x0000ff) * tintStrength,
					0, 0, 0, 1, 0
				};
				ColorMatrix matrix2 = new ColorMatrix(arr);
				matrix.postConcat(matrix2);
			}
			ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
			bitmapPaint.setColorFilter(filter);
		} catch (Exception ex) {
			AppUtil.handleException(ex);
		}
	}
	
	/**
	 * Concrete animation kinds that applyAnimation plays; the values 9 to 13 below are groups that
	 * startAnimation resolves to one of them at random.
	 */
	public static final int ANIM_NONE = -1;
	public static final int ANIM_FLICK = 0;
	public static final int ANIM_ROTATE = 1;
	public static final int ANIM_FLIP = 2;
	public static final int ANIM_SHAKE = 3;
	public static final int ANIM_ALTERNATE = 4;
	public static final int ANIM_CLOSING_W = 5;
	public static final int ANIM_CLOSING_H = 6;
	public static final int ANIM_OPENING_W = 7;
	public static final int ANIM_OPENING_H = 8;
	/**
	 * ANIM_NONE when idle; isAnimating looks at duration and start time, not at this field.
	 */
	protected int animType = -1;
	protected long animStartTime = 0;
	protected int animDuration = 0;

	public static final int ANIM_ALL = 9;
	public static final int ANIM_BASE = 10;
	public static final int ANIM_COMBAT = 11;
	public static final int ANIM_DANCE = 12;
	public static final int ANIM_FORCE = 13;

	/**
	 * Ignored while a drag is running or while a flick is still playing. Other requests restart
	 * the clock and replace the current animation.
	 */
	public void startAnimation(int anim, int duration) {
		if (isDragging()
				|| (isAnimating() && animType == ANIM_FLICK)) {
			return;
		}
		animStartTime = System.currentTimeMillis();
		animDuration = duration;
		//handle group types here
		int n;
		switch (anim) {
		case ANIM_ALL:
			// nextInt(9) returns 0 to 8, which covers every concrete kind from ANIM_FLICK to
			// ANIM_OPENING_H.
			anim = random.nextInt(9);
			break;
		case ANIM_BASE:
			n = random.nextInt(3);
			switch (n) {
			case 0:
				anim = ANIM_FLICK; break;
			case 1:
				anim = ANIM_CLOSING_W; break;
			default:
				anim = ANIM_CLOSING_H; break;
			}
			break;
		case ANIM_COMBAT:
			n = random.nextInt(4);
			switch (n) {
			case 0:
				anim = ANIM_CLOSING_W; break;
			case 1:
				anim = ANIM_CLOSING_H; break;
			case 2:
				anim = ANIM_OPENING_W; break;
			default:
				anim = ANIM_OPENING_H; break;
			}
			break;
			
		case ANIM_DANCE:
			n = random.nextInt(5);
			switch (n) {
			case 0:
				anim = ANIM_CLOSING_W; break;
			case 1:
				anim = ANIM_CLOSING_H; break;
			case 2:
				anim = ANIM_ALTERNATE; break;
			case 3:
				anim = ANIM_OPENING_H; break;
			default:
				anim = ANIM_OPENING_W; break;
			}
			break;
			
		case ANIM_FORCE:
			n = random.nextInt(7);
			switch (n) {
			case 0:
				anim = ANIM_CLOSING_W; break;
			case 1:
				anim = ANIM_CLOSING_H; break;
			case 2:
				anim = ANIM_ALTERNATE; break;
			case 3:
				anim = ANIM_OPENING_H; break;
			case 4:
				anim = ANIM_OPENING_W; break;
			case 5:
				anim = ANIM_SHAKE; break;
			default:
				anim = ANIM_FLIP;
				break;
			}
		}
		
		// Values outside the group cases, including ANIM_NONE, are stored as given.
		animType = anim;
	}
	
	/**
	 * Static, so every sticker draws its random picks from the same sequence.
	 */
	protected static Random random = new Random(System.currentTimeMillis());
	/**
	 * 
	 * @param destRect
	 * @return angle denoting rotation
	 */
	private float applyAnimation(RectF destRect) {
		// Changes destRect in place to the animated rect and returns extra degrees that draw adds
		// to the base rotation. The progress p is elapsed time divided by animDuration, running
		// from 0 to 1.
		float angle = 0;
		try {
			long now = System.currentTimeMillis();
			long millis = now - animStartTime;
			// The end is checked on each frame rather than by a timer. onAnimationEnd fires only
			// when a started animation has run past its duration, not when no animation was set.
			if (millis > animDuration 
				|| animStartTime == 0
				) {
				if (animStartTime > 0 && animDuration > 0
					&& millis > animDuration) {
					onAnimationEnd();
				} 
				clearAnimation();
				return 0;
			}
			
			switch (animType) {
			case ANIM_ROTATE:
			case ANIM_FLICK:
				// f falls from 3 to 0, and the rect grows by f times its own size around its
				// center. It starts at 4 times the width and height, is 2.5 times at half time and
				// ends at the normal size.
				float f = 3.0f - (float) millis / animDuration * 3.0f;
				float w = destRect.width() * f;
				float h = destRect.height() * f;
				destRect.left = destRect.left - w / 2;
				destRect.right += w / 2;
				destRect.top = destRect.top - h / 2;
				destRect.bottom += h / 2;
				if (animType == ANIM_ROTATE) {
					angle = millis * 1.0f / animDuration * 360;
				}
				break;
				
			case ANIM_FLIP:
				angle = millis * 1.0f / animDuration * 360;
				break;
				
			// The angle climbs to 180 at half time and then returns to 0, giving one swing out and
			// back.
			case ANIM_SHAKE:
				angle = millis * 1.0f / animDuration * 360;
				if (angle > 180) {
					angle = 360 - angle;
				}
				break;
			case ANIM_ALTERNATE:
				// The value n steps from 0 to 40 over the run, so n % 10 - 5 makes four saw teeth
				// from -5 to 4 degrees.
				int n = Math.round((float) millis / animDuration * 40);
				angle = (n % 10) - 5;
				break;
				
			// The rect is widened about its center by half its width times (1 - p), from 1.5 times
			// the width down to the normal width.
			case ANIM_CLOSING_W:
				float difference = destRect.width() / 2;
				difference -= millis * 1.0f / animDuration * difference;
				destRect.left = destRect.left - difference / 2;
				destRect.right += difference / 2;
				break;
				
			// Only the top edge moves up, by a quarter of the height times (1 - p); the bottom
			// stays fixed.
			case ANIM_CLOSING_H:
				float h2 = destRect.height() / 2;
				h2 -= millis * 1.0f / animDuration * h2;
				destRect.top = destRect.top - h2 / 2;
				break;
				
			// In the first half the rect narrows by up to a sixth of its width. At p = 0.5 it
			// jumps to a sixth wider, then eases back to the normal width at the end.
			case ANIM_OPENING_W:
				float h3 = destRect.width() / 3;
				float opened = millis * 1.0f / animDuration * h3;
				if (opened < h3 / 2) {
				} else {
					opened = opened - h3;
				}
				destRect.left = destRect.left + opened / 2;
				destRect.right -= opened / 2;
				break;
				
			// The top edge rises by up to an eighth of the height over the first half, jumps to an
			// eighth lower at p = 0.5, and then settles back.
			case ANIM_OPENING_H:
				float h4 = destRect.height() / 2;
				float closed = h4 - millis * 1.0f / animDuration * h4;
				if (closed < h4 / 2) {
				} else {
					closed = closed - h4;
				}
				destRect.top = destRect.top + closed / 2;
				break;
			}
		} catch (Exception ex) {
			AppUtil.handleException(ex);
		}
		return angle;
	}

	/**
	 * Recycles the bitmap and then resets every field that reset covers.
	 */
	public void clear() {
		try {
			recycleBitmap();
			reset();
		} catch (Exception ex) {
			AppUtil.handleException(ex);
		}
	}

	/**
	 * Restores the defaults of the fields that the constructors set, and also removes the color
	 * filter and zeroes the bounds. Flags, edit mode, keepAspect and animation state are left as
	 * they are.
	 */
	public void reset() {
		try {
			tag = 0;
			name = "None";
			id = -1;
			rotation = 0;
			pivotX = pivotY = 0.5f;
			alpha = 200;
			brightness = 0;
			contrast = 0;
			saturation = 1;
			hue = 0;
			tintColor = Color.WHITE;
			tintStrength = 1.0f;
			bounds.set(0, 0, 0, 0);
			bitmapPaint.setColorFilter(null);
			bitmapPaint.setAlpha(alpha);
			showBorder = false;
			selected = false;
			touchRadius = 0;
			handleRadius = MIN_RADIUS;
			dragMode = DRAG_NONE;
			dragAngle = 0;
			dragDy = 0;
			dragDx = 0;
		} catch (Exception ex) {
			AppUtil.handleException(ex);
		}
	}
	
	public void recycleBitmap() {
		try {
			if (bitmap != null) {
				bitmap.recycle();
			}
			bitmap = null;
		} catch (Exception ex) {
			AppUtil.handleException(ex);
		}
	}
	
	/**
	 * Zeroing both animDuration and animStartTime is what makes isAnimating false.
	 */
	public void clearAnimation() {
		animType = ANIM_NONE;
		animDuration = 0;
		animStartTime = 0;
	}
	
	/**
	 * Crops the bitmap to the rect that BitmapHelper.getSolidRect returns and moves the bounds
	 * edges inward by the same pixel margins, scaled to screen units. For example, a 100x100
	 * bitmap in bounds 0,0,200,200 with solid rect 10,20,90,100 gives an 80x80 crop and bounds
	 * 20,40,180,200.
	 */
	public boolean trimTransparentBorder(boolean recycleOriginal) {
		try {
			int w1 = bitmap.getWidth();
			int h1 = bitmap.getHeight();
			Rect sr = BitmapHelper.getSolidRect(bitmap);

			// Returns false with nothing changed when there is no solid rect, when it already
			// spans the whole bitmap, or when an exception such as a null bitmap is caught.
			if (sr != null && (sr.width() < w1 || sr.height() < h1)) {
				Bitmap newBitmap;
				// Per-pixel scale from the bitmap to the current bounds, read before w1 and h1 are
				// replaced by the crop size.
				float sw = bounds.width() / w1;
				float sh = bounds.height() / h1;
				
				int dl = sr.left;
				int dr = w1 - sr.right;
				int dt = sr.top;
				int db = h1 - sr.bottom;
				w1 = sr.width();
				h1 = sr.height();
				newBitmap = Bitmap.createBitmap(w1, h1, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(newBitmap);
				newBitmap.eraseColor(0);
				Rect r = new Rect(0, 0, w1, h1);
				canvas.drawBitmap(bitmap, sr, r, null);

				if (recycleOriginal && bitmap != null) {
					bitmap.recycle();
				}
				bitmap = newBitmap;
				
				float left = bounds.left + dl * sw;
				float right = bounds.right - dr * sw;
				float top = bounds.top + dt * sh;
				float bottom = bounds.bottom - db * sh;
				
				// With keepAspect the bottom is set again from the width and the crop aspect, so
				// the stored rect matches the cropped pixels.
				if (keepAspect) {
					bottom = top + (right - left) * ((float) h1 / w1);
				}
				
				bounds.set(left, top, right, bottom);
				return true;
			}
		} catch (Exception ex) {
			AppUtil.handleException(ex);
		}
		return false;
	}
	
	public boolean hasBitmap() {
		return bitmap != null;
	}

	/**
	 * Gives out its own bitmap copy, bounds rect and bitmapPaint. Permission flags, keepAspect,
	 * selection, drag and animation state, and the paints other than bitmapPaint are not copied.
	 */
	public void copyTo(StickerItem out) {
		out.tag = tag;
		out.name = name;
		out.id = id;
		out.rotation = rotation;
		out.pivotX = pivotX;
		out.pivotY = pivotY;
		out.alpha = alpha;
		out.baseWidth = baseWidth;
		out.baseHeight = baseHeight;
		out.brightness = brightness;
		out.contrast = contrast;
		out.saturation = saturation;
		out.hue = hue;
		out.tintColor = tintColor;
		out.tintStrength = tintStrength;
		out.bitmap = bitmap != null ? bitmap.copy(bitmap.getConfig(), true) : null;
		out.editMode = editMode;

		out.bounds = copyBounds();	
		out.bitmapPaint = new Paint(bitmapPaint);
	}

	/**
	 * Only dragMode 0 counts as idle here, which is a different value from DRAG_NONE.
	 */
	public boolean isIdle() {
		return dragMode == 0;
	}

	/**
	 * Commits the pending gesture. A move adds the offsets to bounds, and a rotate adds the angle.
	 * An edge drag stores the derived display rect as a fresh RectF, because getDisplayBounds
	 * returns a shared object. Any angle from an advanced-mode bottom handle or onTouchRotate is
	 * then added.
	 */
	public void onTouchUp() {
		try {
			if (isDragX()) {
				bounds.left += dragDx;
				bounds.right += dragDx;
				bounds.top += dragDy;
				bounds.bottom += dragDy;
			} else if (isDragY()) {
				rotation += dragAngle; 
			} else {
				if (isInteractable()) {
					bounds = new RectF(getDisplayBounds());
				}
				rotation += dragAngle;
			}
			dragMode = DRAG_NONE;
			dragAngle = 0;
			dragDy = 0;
			dragDx = 0;
			// Marks the start point as unset until the next onTouchDown.
			downPoint.x = downPoint.y = -1;
		} catch (Exception ex) {
			AppUtil.handleException(ex);
		}
	}

	public void flipHorizontal() {
		if (bitmap == null) {
			return;
		}
		try {
			BitmapHelper.flipH(bitmap);
		} catch (Exception ex) {
			AppUtil.handleException(ex);
		}
	}

	/**
	 * Tests the exact value, so an edge combination that happens to include bit 32 does not count.
	 */
	public boolean isResizing() {
		return canResize 
				? dragMode == DRAG_RESIZE : false;
	}

	/**
	 * Reports the flip-button mode (DRAG_FLIP) when canFlipY allows it; the rotate drag is
	 * isDragY.
	 */
	public boolean isRotating() {
		return canFlipY 
				? dragMode == DRAG_FLIP : false;
	}
	
	public boolean isDragging() {
		return dragMode != DRAG_NONE 
				&& dragMode != 0;
	}

	/**
	 * Updates pending deltas only; bounds stay unchanged until onTouchUp. Both deltas are measured
	 * from downPoint, not from the last move.
	 */
	public void onTouchMove(float x, float y) {
		try {
			currentPoint.x = x;
			currentPoint.y = y;

			float dx = x - downPoint.x;
			float dy = y - downPoint.y;
			
			if (isDragX()) {
				dragDx = dx;
				dragDy = dy;
				return;
			} else if (isDragY()) {
				RectF r = getDisplayBounds();
				float cx = r.left + r.width() / 2;
				float cy = r.top + r.height() / 2;
				
				PointF o = new PointF(cx, cy);
				
				float f1 = MathUtil.calcDegree(o, downPoint);
				float f2 = MathUtil.calcDegree(o, currentPoint);
				dragAngle = (f2 - f1);
				return;
			}
			
			// Each delta is stored only for the axis that has a matching edge bit, so a pure left
			// or right drag leaves dragDy at 0.
			if (isInteractable()) {
				if ((dragMode & DRAG_LEFT) != 0 
					|| (dragMode & DRAG_RIGHT) != 0) {
					dragDx = dx;
				}

				if ((dragMode & DRAG_TOP) != 0
					|| (dragMode & DRAG_BOTTOM) != 0) {
					dragDy = (dy);
				}

				// In advanced mode the bottom-middle handle also rotates by the same center-angle
				// method, while its vertical delta still stretches the rect.
				if (canRotate && isSelectedAndSecondary()
						&& (dragMode & DRAG_BOTTOM) != 0
						&& (dragMode & DRAG_RIGHT) == 0) {
					RectF r = getDisplayBounds();
					float cx = r.left + r.width() / 2;
					float cy = r.top + r.height() / 2;
					
					PointF o = new PointF(cx, cy);
					
					float f1 = MathUtil.calcDegree(o, downPoint);
					float f2 = MathUtil.calcDegree(o, currentPoint);
					dragAngle = (f2 - f1);
				}
			}
		} catch (Exception ex) {
			AppUtil.handleException(ex);
		}
	}

	public float getDisplayHeight() {
		return getDisplayBounds().height();
	}

	public float getDisplayWidth() {
		return getDisplayBounds().width();
	}

	/**
	 * Empty hook, called once when a timed animation runs past its duration.
	 */
	public void onAnimationEnd() {	
	}
	
	/**
	 * True only when canDrag is set and dragMode has at least one edge bit. The single-value modes
	 * such as DRAG_MOVE or DRAG_ROTATE have none.
	 */
	public boolean isInteractable() {
		if (!canDrag) {
			return false;
		}
		return (dragMode & DRAG_LEFT) != 0 
				|| (dragMode & DRAG_RIGHT) != 0 
				|| (dragMode & DRAG_TOP) != 0 
				|| (dragMode & DRAG_BOTTOM) != 0;
	}
	
	/**
	 * canFlipX governs moving here, as it does in onTouchDown.
	 */
	public boolean isDragX() {
		if (!canFlipX) {
			return false;
		}
		return dragMode == DRAG_MOVE;
	}

	public boolean isDragY() {
		if (!canRotate) {
			return false;
		}
		return dragMode == DRAG_ROTATE;
	}
	
	public boolean isAnimating() {
		return animDuration > 0 
				&& animStartTime > 0;
	}
	
	/**
	 * A nonzero dSize first commits any pending move into bounds and then turns the gesture into
	 * an edge drag that grows the right edge by dSize. The bottom also grows by dSize, unless
	 * keepAspect lets getDisplayBounds derive the bottom from the width. The angle is stored as
	 * given and committed by onTouchUp.
	 */
	public void onTouchRotate(float dSize, float degree) {
		try {
			if (dSize != 0) {
				if (isDragX()) {
					bounds.left += dragDx;
					bounds.right += dragDx;
					bounds.top += dragDy;
					bounds.bottom += dragDy;
				}
				
				if(keepAspect) {
					dragMode = DRAG_RIGHT;
				} else {
					dragMode = DRAG_RIGHT | DRAG_BOTTOM;
					dragDy = dSize;
				}

				dragDx = dSize;
			}
			if (canRotate) {
				dragAngle = degree;
			}
		} catch (Exception ex) {
			AppUtil.handleException(ex);
		}
	}

	/**
	 * Draw order is bitmap, extras, guide border, mode handles, rotate button, rotate guide lines,
	 * then the flash outline. A running drag cancels any animation.
	 */
	public void draw(Canvas canvas) {
		if (isIdle()) {
			return;
		}
		try {
			if (isDragging()) {
				clearAnimation();
				borderPaint.setColor(Color.parseColor("#1FA9EE"));
			} else {
				borderPaint.setColor(Color.WHITE);
			}

			// A shared rect: applyAnimation changes it in place, so it is fresh only until the
			// next getDisplayBounds call.
			RectF destRect = getDisplayBounds();
			
			float angle = rotation + dragAngle;
			if (isAnimating()) {
				angle += applyAnimation(destRect);
			}
			
			float dw = destRect.width();
			float dh = destRect.height();
			float cx = destRect.left + dw / 2; //center point
			float cy = destRect.top + dh / 2;
			float ox = destRect.left + dw / 2;
			float oy = destRect.top + dh / 2;
			
			drawBitmap(canvas, destRect, angle);
			drawExtras(canvas, destRect, angle, 1);

			if (showBorder && !isSelected() && !isDragY()) {
				canvas.drawRect(destRect, guidePaint);
			}
			
			// Normal-mode selection shows a dashed border, small square handles at the edge
			// midpoints and round labeled buttons at three corners. The top-right square is left
			// out under keepAspect, because that corner then works as a top-edge drag.
			if (!isDragY() && isSelectedPrimary()) {
				canvas.drawRect(destRect, borderPaint);
				handleFillPaint.setColor(Color.YELLOW);
				
				if (canDrag) {
					drawHandles(canvas, destRect.left, destRect.top + dh / 2, HANDLE_RADIUS_SMALL * 0.8f, handleFillPaint);
					drawHandles(canvas, destRect.right, destRect.top + dh / 2, HANDLE_RADIUS_SMALL * 0.8f, handleFillPaint);
					drawHandles(canvas, destRect.left + dw / 2, destRect.top, HANDLE_RADIUS_SMALL * 0.8f, handleFillPaint);
					drawHandles(canvas, destRect.left + dw / 2, destRect.bottom, HANDLE_RADIUS_SMALL * 0.8f, handleFillPaint);
					if (!keepAspect) {
						drawHandles(canvas, destRect.right, destRect.top, HANDLE_RADIUS * 0.7f, handleFillPaint, handleStrokePaint);
					}
				}
				
				handleFillPaint.setColor(Color.rgb(228, 35, 20));
				if (canResize) {
					float sx = destRect.left;
					float sy = destRect.top;
					canvas.drawCircle(sx, sy, HANDLE_RADIUS, handleFillPaint);
					//draw cross
					labelPaint.setColor(Color.WHITE);
					labelPaint.setTextSize(24);
					canvas.drawText("X", sx - 8, sy + 8, labelPaint);
					canvas.drawCircle(sx, sy, HANDLE_RADIUS, handleStrokePaint);
				}

				handleFillPaint.setColor(Color.parseColor("#00D7B8"));
				if (canFlipY && hasBitmap()) {
					float fx = destRect.left;
					float fy = destRect.bottom;
					canvas.drawCircle(fx, fy, HANDLE_RADIUS, handleFillPaint);
					labelPaint.setColor(Color.BLACK);
					labelPaint.setTextSize(24);
					canvas.drawText("F", fx - 8, fy + 8, labelPaint);
					canvas.drawCircle(fx, fy, HANDLE_RADIUS, handleStrokePaint);
				}
				
			} else if (!isDragY() && isSelectedAndSecondary()) {
				labelPaint.setColor(Color.WHITE);
				labelPaint.setTextSize(26);
				canvas.drawText("+", ox - 8, oy + 8, labelPaint);
				
				handleFillPaint.setColor(Color.YELLOW);
				// The bottom-middle ring turns yellow while no edge drag is active, marking it as
				// the rotating handle. The stroke color is set back to white after each change
				// because the paint is shared.
				if (canDrag) {
					canvas.drawCircle(destRect.left, destRect.top + dh / 2, handleRadius, handleStrokePaint);
					canvas.drawCircle(destRect.right, destRect.top + dh / 2, handleRadius, handleStrokePaint);
					canvas.drawCircle(destRect.left + dw / 2, destRect.top, handleRadius, handleStrokePaint);
					if (!isInteractable()) {
						handleStrokePaint.setColor(Color.YELLOW);
					}
					canvas.drawCircle(destRect.left + dw / 2, destRect.bottom, handleRadius, handleStrokePaint);
					handleStrokePaint.setColor(Color.WHITE);
					
					canvas.drawCircle(destRect.left, destRect.top + dh / 2, 2, handleFillPaint);
					canvas.drawCircle(destRect.right, destRect.top + dh / 2, 2, handleFillPaint);
					canvas.drawCircle(destRect.left + dw / 2, destRect.top, 2, handleFillPaint);
					canvas.drawCircle(destRect.left + dw / 2, destRect.bottom, 2, handleFillPaint);
				}
				
				if (canFlipX) {
					drawGrid(canvas, destRect, borderPaint);
				}
				
				// While the bottom-middle handle is dragged, draws a gray line from the center to
				// the handle's rest point and a yellow line to the finger, showing the rotation
				// angle.
				if (canRotate && isInteractable() 
						&& (dragMode & DRAG_BOTTOM) != 0
						&& (dragMode & DRAG_RIGHT) == 0
					) {
					bottomPoint.set(destRect.left + dw / 2, destRect.bottom);
					borderPaint.setColor(Color.LTGRAY);
					canvas.drawLine(cx, cy, bottomPoint.x, bottomPoint.y, borderPaint);
					
					borderPaint.setColor(Color.YELLOW);
					handleStrokePaint.setColor(Color.YELLOW);
					canvas.drawLine(cx, cy, currentPoint.x, currentPoint.y, borderPaint);
					canvas.drawCircle(currentPoint.x, currentPoint.y, handleRadius, handleStrokePaint);
					handleStrokePaint.setColor(Color.WHITE);
				}
			}
			
			handleFillPaint.setColor(Color.parseColor("#1FA9EE"));
			if (canRotate && isSelectedPrimary()) {
				float rx = destRect.right;
				float ry = destRect.bottom;
				canvas.drawCircle(rx, ry, HANDLE_RADIUS, handleFillPaint);
				
				labelPaint.setColor(Color.BLACK);
				labelPaint.setTextSize(24);
				canvas.drawText("R", rx - 8, ry + 8, labelPaint);
				canvas.drawCircle(rx, ry, HANDLE_RADIUS, handleStrokePaint);
			}
			
			// During a rotate drag, draws lines from the center to the bottom-right corner and to
			// the finger, the two rays whose angle difference onTouchMove measures.
			if (isDragY() && isSelectedPrimary()) {
				//orig point
				canvas.drawLine(cx, cy, destRect.right, destRect.bottom, borderPaint);
				//current point
				canvas.drawLine(cx, cy, currentPoint.x, currentPoint.y, borderPaint);
				canvas.drawCircle(currentPoint.x, currentPoint.y, HANDLE_RADIUS, borderPaint);
			}
			
			if (flash) {
				borderPaint.setColor(Color.YELLOW);
				canvas.drawRect(destRect, borderPaint);
				flash = false;
			}
			
		} catch (Exception ex) {
			AppUtil.handleException(ex);
		}
	}
	
	/**
	 * Skips recycled or missing bitmaps. It maps the full bitmap into the rect after rotating the
	 * canvas about the pivot, and restores the canvas so later handle drawing stays unrotated.
	 */
	protected void drawBitmap(Canvas canvas, RectF destRect, float angle) {
		try {
			if (bitmap == null || bitmap.isRecycled()) {
				return;
			}
			float ox = destRect.left + destRect.width() * pivotX;
			float oy = destRect.top + destRect.height() * pivotY;
			dstRect.set(destRect.left, destRect.top, destRect.right, destRect.bottom);
			srcRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
			
			canvas.save();
			canvas.rotate(angle, ox, oy);
			canvas.drawBitmap(bitmap, srcRect, dstRect, bitmapPaint);
			canvas.restore();
		} catch (Exception ex) {
			AppUtil.handleException(ex);
		}
	}
	
	/**
	 * Reused on each draw to avoid allocating per frame.
	 */
	protected RectF dstRect = new RectF();
	protected Rect srcRect = new Rect();
	/**
	 * Empty hook for content drawn over the bitmap. scale is 1 on screen, or the frame matrix
	 * scale in drawWithMatrix.
	 */
	protected void drawExtras(Canvas canvas, RectF destRect, float angle, float scale) {
	}
	
	/**
	 * Draws the content only, with no animation, handles or borders, into another coordinate
	 * space. mapRect keeps an axis-aligned rect, so the rotation is applied separately about the
	 * pivot as on screen.
	 */
	public void drawWithMatrix(Canvas canvas, Matrix frameMatrix) {
		try {
			RectF destRect = new RectF(getDisplayBounds());
			frameMatrix.mapRect(destRect);
			drawBitmap(canvas, destRect, rotation + dragAngle);
			
			float scale = frameMatrix.mapRadius(1);
			drawExtras(canvas, destRect, rotation + dragAngle, scale);
		} catch (Exception ex) {
			AppUtil.handleException(ex);
		}
	}
	
	/**
	 * Screen-pixel sizes from dp, static and shared by all items. TOUCH_TOLERANCE sets the width
	 * of the edge hit bands in normal mode.
	 */
	public static float TOUCH_TOLERANCE = AppUtil.dp2Px(7.0f);
	public static float HANDLE_RADIUS_SMALL = AppUtil.dp2Px(5.0f);
	public static float HANDLE_RADIUS = AppUtil.dp2Px(7.0f);
	public static float MIN_RADIUS = AppUtil.dp2Px(6.0f);

	/**
	 * Advanced-mode handle size in the bounds space; adjustForMatrix clamps it, and reset and
	 * setSelected also change it.
	 */
	protected float handleRadius = MIN_RADIUS;
	/**
	 * Handle radius in the other mapping space, computed once from handleRadius while zero.
	 * Zeroing it makes the next adjustForMatrix compute it again.
	 */
	protected float touchRadius = 0;
	/**
	 * Maps bounds through the inverse of matrix and then through matrixInv, both in place. It then
	 * sizes the handle to the result. If MIN_RADIUS were 12 and the mapped rect 100x50, maxR would
	 * be min(18, 10) = 10, and MathUtil.clamp would get the mapped touch radius with the range 4
	 * to 10.
	 */
	public void adjustForMatrix(Matrix matrix, Matrix matrixInv) {
		try {
			Matrix drawingMatrix = new Matrix();
			matrix.invert(drawingMatrix);
			
			drawingMatrix.mapRect(bounds);

			float K = 1.5f;
			matrixInv.mapRect(bounds);
			if (touchRadius == 0) {
				touchRadius = Math.max(2, drawingMatrix.mapRadius(handleRadius));
			}
			float maxR = Math.min(MIN_RADIUS * K, Math.min(bounds.width(), bounds.height()) / 5);
			handleRadius = MathUtil.clamp(matrixInv.mapRadius(touchRadius), MIN_RADIUS / 3, maxR);
		} catch (Exception ex) {
			AppUtil.handleException(ex);
		}
	}

	/**
	 * Keeps the bottom center fixed and scales the height by the same ratio as the width. A 100x50
	 * rect with dSize 20 becomes 120x60.
	 */
	public void growFromBottom(float dSize) {
		try {
			float ox = bounds.centerX();
			float oy = bounds.bottom;
			
			float w = bounds.width() + dSize;
			float h = bounds.height() / bounds.width() * w;
			
			bounds.set(ox - w / 2, oy - h, ox + w / 2, oy);
		} catch (Exception ex) {
			AppUtil.handleException(ex);
		}
	}
	
	/**
	 * Draws a filled or stroked square of half-size radius once per paint, in the order given.
	 */
	private void drawHandles(Canvas canvas, float cx, float cy, float radius, Paint... paints) {
		for (Paint paint: paints) {
			canvas.drawRect(cx - radius, cy - radius, cx + radius, cy + radius, paint);
		}
	}

	public RectF copyBounds() {
		return new RectF(bounds.left, bounds.top, bounds.right, bounds.bottom);
	}
	
	protected RectF tmpBounds = new RectF();
	/**
	 * For a move, shifts all four edges. For an edge drag, moves only the flagged edges, and
	 * keepAspect adds the matching change on the other axis. With bounds 0,0,200,100, DRAG_RIGHT
	 * and dragDx 20, keepAspect gives dh = 10 and a result of 0,0,220,110.
	 */
	public RectF getDisplayBounds() {
		float l = bounds.left;
		float t = bounds.top;
		float r = bounds.right;
		float b = bounds.bottom;
		
		if (isDragX()) {
			l += dragDx;
			r += dragDx;
			t += dragDy;
			b += dragDy;
		} else if (isInteractable()) {
			float dw = bounds.width() * dragDy / bounds.height();
			float dh = bounds.height() * dragDx / bounds.width();
			if((dragMode & DRAG_LEFT) != 0) {
				l += dragDx;
			}
			
			if((dragMode & DRAG_RIGHT) != 0) {
				r += dragDx;
			}

			if((dragMode & DRAG_TOP) != 0) {
				t += dragDy;
			}
			
			if((dragMode & DRAG_BOTTOM) != 0) {
				b += dragDy;
			}

			if (keepAspect) {
				if ((dragMode & DRAG_LEFT) != 0) {
					b -= dh;
					
				} else if ((dragMode & DRAG_RIGHT) != 0) {
					b += dh;
					
				} else if ((dragMode & DRAG_TOP) != 0) {
					r -= dw;
					
				} else if ((dragMode & DRAG_BOTTOM) != 0) {
					r += dw;
				}
			}
		}
		
		// An empty or inverted result is dropped, and the shared tmpBounds keeps its last valid
		// value. After reset zeroes bounds, callers get the previous rect back.
		if (l < r && t < b) {
			tmpBounds.set(l, t, r, b);
		}
		return tmpBounds;
	}
	
	public Bitmap getBitmap() {
		return bitmap;
	}
	
	public String getName() {
		// Returns "None" in place of a null name.
		return name == null ? "None" : name;
	}
	
	public int getId() {
		return id;
	}
	
	/**
	 * Also puts drag and edit mode back to their start values, so calling it again restores fresh
	 * paints and an idle touch state.
	 */
	public void initPaints() {
		try {
			dragMode = DRAG_NONE;
			editMode = EDITMODE_NORMAL;
			bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG 
					| Paint.FILTER_BITMAP_FLAG 
					| Paint.DITHER_FLAG
					);
			bitmapPaint.setAlpha(alpha);

			labelPaint = new Paint();
			labelPaint.setAntiAlias(true);
			labelPaint.setTypeface(Typeface.DEFAULT_BOLD);

			borderPaint = new Paint();
			borderPaint.setStrokeWidth(AppUtil.dp2Px(1.3f));
			borderPaint.setStyle(Paint.Style.STROKE);
			borderPaint.setAntiAlias(true);
			borderPaint.setColor(Color.WHITE);
			// The border dash is t long and the gap half of t.
			float t = AppUtil.dp2Px(8.0f);
			borderPaint.setPathEffect(new DashPathEffect(new float[] { 
					t, 
					t / 2
			}, 0));

			guidePaint = new Paint();
			guidePaint.setStrokeWidth(AppUtil.dp2Px(1.0f));
			guidePaint.setStyle(Paint.Style.STROKE);
			guidePaint.setAntiAlias(true);
			guidePaint.setColor(Color.LTGRAY);
			t = AppUtil.dp2Px(7.0f);
			guidePaint.setPathEffect(new DashPathEffect(new float[] { 
					t, 
					t / 2
			}, 0));

			handleFillPaint = new Paint();
			handleFillPaint.setStyle(Paint.Style.FILL);
			handleFillPaint.setAntiAlias(true);
			handleFillPaint.setColor(Color.YELLOW);

			handleStrokePaint = new Paint();
			handleStrokePaint.setStrokeWidth(AppUtil.dp2Px(1.2f));
			handleStrokePaint.setStyle(Paint.Style.STROKE);
			handleStrokePaint.setAntiAlias(true);
			handleStrokePaint.setColor(Color.WHITE);
		} catch (Exception ex) {
			AppUtil.handleException(ex);
		}
	}
	/**
	 * Draws quarter lines and an outline in light gray on the given paint, then puts back the
	 * paint's earlier color for the caller.
	 */
	private void drawGrid(Canvas canvas, RectF rect, Paint paint) {
		try {
			int color = paint.getColor();
			float x = rect.left;
			float y = rect.top;
			float w = rect.width();
			float h = rect.height();
			paint.setColor(Color.LTGRAY);
			canvas.drawLine(x + w / 4, y, x + w / 4, y + h, paint);
			canvas.drawLine(x + w / 2, y, x + w / 2, y + h, paint);
			canvas.drawLine(x + w * 3/4, y, x + w * 3/4, y + h, paint);
			canvas.drawLine(x, y + h / 4, x + w, y + h / 4, paint);
			canvas.drawLine(x, y + h / 2, x + w, y + h / 2, paint);
			canvas.drawLine(x, y + h * 3 / 4, x + w, y + h * 3 / 4, paint);
			canvas.drawRect(rect, paint);
			paint.setColor(color);
		} catch (Exception ex) {
			AppUtil.handleException(ex);
		}
	}

}
