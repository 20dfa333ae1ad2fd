/*
 * Draws a set of twinkling sprites inside a rectangle, each one growing to a random size and then
 * shrinking away. The call order is setBitmaps, then initSparkles, then draw on every frame. draw
 * runs update at most once every 33ms, then paints each unfinished sparkle, and allFinished
 * reports when all of them are gone. The context is static and is set by the constructor, and
 * dp2Px uses it.
 */
package com.prinotra.android.BestieCam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.Random;

public class TwinkleAnim {

	class Sparkle {
		public int x, y, size, sizeStep, bitmapIndex;

		public int maxSize, cycles, maxCycles;

		public boolean finished;

		public Sparkle() {
		}

		/**
		 * Places the sparkle randomly inside bounds and derives its sizes from dim = 20dp. At
		 * density 2, dim is 40, so maxSize is 40 to 119, the start size is 0 to 19 and the step is
		 * 2 to 11.
		 */
		void reset() {
			int dim = 0;
			dim = dp2Px(20);
			x = bounds.left + random.nextInt(bounds.width());
			y = bounds.top + random.nextInt(bounds.height());
			finished = false;
			int cnt = 0;
			// setBitmaps must have supplied a non-empty array first; a null array gives -1, which
			// nextInt rejects with an exception.
			cnt = (bitmaps != null) ? bitmaps.length : -1;
			bitmapIndex = random.nextInt(cnt);
			cycles = 0;
			// nextInt(1) always returns 0, so maxCycles is 1 and a sparkle finishes when it first
			// shrinks back to zero.
			maxCycles = 1 + random.nextInt(1);
			maxSize = dim + random.nextInt(2 * dim);
			size = random.nextInt(dim / 2);
			sizeStep = TwinkleAnim.dp2Px(1) + random.nextInt(dim / 4);

		}
	}

	// variables
	private static Context context = null;

	private Sparkle[] sparkles;

	private Rect bounds;

	private int count = 15;

	private Bitmap[] bitmaps = null;

	private Random random;

	private long lastUpdateTime;

	private int interval;

	private long lastTickTime;

	public TwinkleAnim(Context context) {
		TwinkleAnim.context = context;
		random = new Random(System.currentTimeMillis());
		lastUpdateTime = System.currentTimeMillis();
		interval = 33;
		lastTickTime = 0;
	}

	void draw(Canvas c) {
		long now;
		now = System.currentTimeMillis();

		// Throttles growth to about 30 steps per second, no matter how often draw is called.
		if (now > lastTickTime + interval) {
			lastTickTime = now;
			update();
		}

		Sparkle sp;
		int w, cx, cy, bi;
		Bitmap bmp;
		for (int i = 0; i < count; i++) {
			sp = sparkles[i];
			if (sp.finished)
				continue;
			w = sp.size;
			cx = sp.x;
			cy = sp.y;
			bi = sp.bitmapIndex;

			// bitmap
			if (bi >= 0) {
				bmp = bitmaps[bi];
				// Each bitmap is drawn scaled into a square of side size, centred on x and y.
				c.drawBitmap(bmp, new Rect(0, 0, bmp.getWidth(), bmp.getHeight()),
				        new Rect(cx - w / 2, cy - w / 2, cx + w / 2, cy + w / 2), null);
			} else { // circle
				c.drawCircle(cx, cy, w / 2, null);
			}
		}
	}

	public static int dp2Px(float dp) {
		// The scale is densityDpi / 160, so at 480dpi 20dp becomes 60px.
		return (int)(dp * ((float)context.getResources().getDisplayMetrics().densityDpi / 160.0f));
	}

	/**
	 * Replaces the default count of 15; draw, update and allFinished all loop over this array, so
	 * they must not run before this method.
	 */
	public void initSparkles(int count, RectF bound) {

		// create sparkles
		this.count = count;
		sparkles = new Sparkle[this.count];
		bounds = new Rect(Math.round(bound.left), Math.round(bound.top),
		        Math.round(bound.right), Math.round(bound.bottom));
		for (int i = 0; i < this.count; i++) {
			sparkles[i] = new Sparkle();
			sparkles[i].reset();
		}
	}

	public boolean allFinished() {
		int cnt = 0;
		for (int i = 0; i < count; i++) {
			if (sparkles[i].finished) {
				cnt++;
			}
		}
		// Returns true only when every sparkle is finished, and also when count is 0.
		return (cnt == count) ? true : false;
	}

	public void setBitmaps(Bitmap[] bitmaps) {
		this.bitmaps = bitmaps;
	}

	/**
	 * Grows each sparkle by sizeStep and reverses the step at maxSize. For example, with size 10,
	 * step 5 and max 30, it goes 15, 20, 25, 30, then back down 25 and so on, and when it reaches
	 * 0 a cycle is counted and the sparkle finishes.
	 */
	void update() {
		lastUpdateTime = System.currentTimeMillis();

		Sparkle sp;
		int w, step;
		for (int i = 0; i < count; i++) {
			sp = sparkles[i];
			if (sp.finished)
				continue;

			w = sp.size;
			step = sp.sizeStep;
			w += step;
			sp.size = w;
			if (w <= 0) {
				if (++sp.cycles >= sp.maxCycles) {
					sp.finished = true;
				} else {
					sp.sizeStep *= -1;
				}
			}
			if (w >= sp.maxSize) {
				sp.sizeStep *= -1;
			}
		}
	}
}
