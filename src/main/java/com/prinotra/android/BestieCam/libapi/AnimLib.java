/*
 * Builds and starts Android view animations: fades, slides relative to the parent, rotations,
 * zooms, and a two-stage 3D flip between ViewAnimator children. The fade, fly, rotate and zoom
 * starters build an Animation from a getter. Each attaches a listener that makes the view VISIBLE
 * on start, and the exit effects also set it GONE on end. The optional AnimationCallback is called
 * last. The flip pairs two FlipAnimation instances whose angles come from FlipDirection: the
 * outgoing view turns edge-on while shrinking, then the incoming one, delayed by the same
 * duration, turns back from the other edge while growing. The builders print any exception and
 * return null.
 */
package com.prinotra.android.BestieCam.libapi;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.ViewAnimator;

public class AnimLib {
	/**
	 * Supplies the Y-axis angles for the two halves of a flip. The first half always starts at 0
	 * and the second always ends at 0. LEFT_RIGHT therefore runs 0 to 90 and then -90 to 0, and
	 * RIGHT_LEFT runs 0 to -90 and then 90 to 0.
	 */
	public static enum FlipDirection {

		LEFT_RIGHT, RIGHT_LEFT;

		public float getFirstEndAngle() {
			float degree = 0.0F;

			// RIGHT_LEFT stores -90 and falls through into default, which returns it, so the
			// result is the same as returning -90 directly.
			switch (this) {
			case LEFT_RIGHT:
				return 90.0F;
			case RIGHT_LEFT:
				degree = -90.0F;
			default:
				return degree;
			}

		}

		public float getSecondEndAngle() {
			return 0.0F;
		}

		public float getFirstStartAngle() {
			return 0.0F;
		}

		public float getSecondStartAngle() {
			float degree = 0.0F;
			switch (this) {
			case LEFT_RIGHT:
				degree = -90.0F;
				return degree;
			case RIGHT_LEFT:
				return 90.0F;
			default:
				return degree;
			}
		}

		/**
		 * Swaps the two constants; flipTransition uses it when the next child index wraps below
		 * the current one, so the turn visually reverses.
		 */
		public FlipDirection opposite() {
			FlipDirection dir = null;
			switch (this) {
			case LEFT_RIGHT:
				dir = FlipDirection.RIGHT_LEFT;
				return dir;
			case RIGHT_LEFT:
				return dir = FlipDirection.LEFT_RIGHT;
			default:
				return dir;
			}
		}

	}

	/**
	 * Called from onAnimationEnd after any visibility change, so for exit effects the callback
	 * sees the view already GONE.
	 */
	public static interface AnimationCallback {
		public void onFinished();
	}

	public static enum Direction {
		TOP, BOTTOM, LEFT, RIGHT
	}

	/**
	 * Rotates a view about its vertical axis through a Camera while scaling it around the same
	 * centre, which gives the turn a three-dimensional look. Angles, centre and scale mode are
	 * fixed at construction and interpolated per frame.
	 */
	public static class FlipAnimation extends
			android.view.animation.Animation {

		public FlipAnimation(float fromDegrees, float toDegrees, float centerX,
				float centerY, float scale,
				ScaleUpDownEnum scaleType) {
			fromDegrees_ = fromDegrees;
			toDegrees_ = toDegrees;
			centerX_ = centerX;
			centerY_ = centerY;
			// Any scale outside the open range (0, 1) falls back to defaultScale as read at this
			// moment. With the default value, 0 or 1.2 both become 0.75, while 0.6 is kept.
			scale_ = scale <= 0F || scale >= 1F ? defaultScale : scale;
			// A null scale type means the view shrinks and regrows over one run.
			scaleType_ = scaleType == null ? ScaleUpDownEnum.SCALE_CYCLE
					: scaleType;
		}

		protected void applyTransformation(float interpolatedTime,
				android.view.animation.Transformation transformation) {
			try {
				float fromDegrees = fromDegrees_;
				// Linear interpolation of the angle; going from 0 to 90, interpolatedTime 0.5
				// gives 45 degrees.
				float degrees = fromDegrees
						+ (toDegrees_ - fromDegrees_) * interpolatedTime;
				float centerX = centerX_;
				float centerY = centerY_;
				Camera camera = camera_;
				android.graphics.Matrix matrix = transformation.getMatrix();
				// save and restore keep this frame's rotation from piling onto the Camera's state;
				// only the matrix copied out by getMatrix carries it.
				camera.save();
				camera.rotateY(degrees);
				camera.getMatrix(matrix);
				camera.restore();
				// The Camera rotates about the origin, so the pre-translate moves the view centre
				// to the origin and the post-translate moves it back, making the turn happen about
				// (centerX, centerY).
				matrix.preTranslate(-centerX, -centerY);
				matrix.postTranslate(centerX, centerY);
				// The same factor is used on both axes with the centre as pivot; because it is
				// prepended, the scaling applies to the view before the rotation.
				matrix.preScale(
						scaleType_.computeScale(scale_, interpolatedTime),
						scaleType_.computeScale(scale_, interpolatedTime),
						centerX, centerY);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * The Camera is created here rather than in the constructor; the framework calls
		 * initialize before it asks for transformations, and each re-initialisation gets a fresh
		 * Camera.
		 */
		public void initialize(int width, int height, int parentWidth,
				int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
			camera_ = new Camera();
		}

		private Camera camera_;
		private final float centerX_;
		private final float centerY_;
		private final float fromDegrees_;
		private float scale_;
		private final ScaleUpDownEnum scaleType_;
		/**
		 * Maps normalised time to a size factor between the given scale and 1.
		 */
		public static enum ScaleUpDownEnum {
			SCALE_UP, SCALE_DOWN, SCALE_CYCLE, SCALE_NONE;

			/**
			 * Worked values with scale 0.75: SCALE_UP gives 0.75 + 0.25*t, so 0.85 at t 0.4.
			 * SCALE_DOWN gives 1 - 0.25*t, so 0.9 at t 0.4. SCALE_CYCLE reaches 0.75 at t 0.5 and
			 * gives 0.875 at both t 0.25 and t 0.75. SCALE_NONE stays at 1.
			 */
			public float computeScale(float scale, float timeNormalized) {
				float r = 1.0F;
				switch (this) {
				case SCALE_UP:
					// t is rescaled in place to the part of the (1 - scale) gap covered so far.
					timeNormalized *= 1.0F - scale;
					r = scale + timeNormalized;
					break;
				case SCALE_DOWN:
					r = 1.0F - (1.0F - scale) * timeNormalized;
					break;

				case SCALE_CYCLE: {
					// Second half: t is shifted into 0..0.5 and doubled, so the factor climbs from
					// scale back to 1 at t 1.
					if (timeNormalized > 0.5F) {
						timeNormalized -= 0.5F;
						timeNormalized = scale + (1.0F - scale) * timeNormalized * 2F;
					} else {
						// First half: the factor falls from 1 at t 0 to scale at t 0.5.
						timeNormalized = 1.0F - (1.0F - scale)
								* (timeNormalized * 2F);
					}
					r = timeNormalized;
					break;
				}
				case SCALE_NONE: {
					break;
				}
				}
				return r;
			}
		}

		/**
		 * Public and mutable: a change affects FlipAnimation objects constructed afterwards,
		 * including those built by getFlipAnimation, which passes this value.
		 */
		public static float defaultScale = 0.75F;

		private final float toDegrees_;

	}

	public AnimLib() {
	}

	public static void fadeIn(final View view, int durationMs) {
		fadeIn(view, durationMs, null);
	}

	/**
	 * Alpha 0 to 1 with no start offset; the view becomes visible when the animation starts and
	 * stays visible afterwards.
	 */
	public static void fadeIn(final View view, int durationMs,
			final AnimationCallback mCallBack) {
		try {
			Animation fadeIn = AnimLib.getFadeInAnimation(durationMs, 0);
			fadeIn.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationEnd(Animation animation) {
					if (mCallBack != null) {
						mCallBack.onFinished();
					}
				}

				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationStart(Animation animation) {
					view.setVisibility(View.VISIBLE);
				}
			});
			view.startAnimation(fadeIn);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void fadeInThenOut(final View view, long fadeInMs,
			long fadeOutMs) {
		fadeInThenOut(view, fadeInMs, fadeOutMs, null);
	}

	/**
	 * Runs both fades in one set and hides the view with GONE at the end, before the callback. The
	 * fade-out finishes fadeInMs + fadeOutMs after the start; for example, 300 + 500 gives 800 ms.
	 */
	public static void fadeInThenOut(final View view, long fadeInMs,
			long fadeOutMs, final AnimationCallback mCallBack) {
		try {
			view.setVisibility(View.VISIBLE);
			// true makes the children share the set's interpolator.
			AnimationSet animSet = new AnimationSet(true);
			Animation fadeIn = getFadeInAnimation(fadeInMs, 0);
			Animation fadeOut = getFadeOutAnimation(fadeOutMs, fadeInMs);
			// The fade-out is offset by the fade-in duration, so the two run one after the other
			// inside the set.
			animSet.addAnimation(fadeIn);
			animSet.addAnimation(fadeOut);

			animSet.setAnimationListener(new Animation.AnimationListener() {

				public void onAnimationEnd(Animation animation) {

					view.setVisibility(View.GONE);
					if (mCallBack != null) {
						mCallBack.onFinished();
					}

				}

				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationStart(Animation animation) {
					view.setVisibility(View.VISIBLE);
				}
			});
			view.startAnimation(animSet);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void fadeOut(final View view, int durationMs) {
		fadeOut(view, durationMs, null);
	}

	/**
	 * Without fillAfter the alpha returns to full when the fade ends, so setting GONE in
	 * onAnimationEnd is what keeps the view hidden.
	 */
	public static void fadeOut(final View view, int durationMs,
			final AnimationCallback mCallBack) {
		try {
			Animation fadeOut = getFadeOutAnimation(durationMs, 0);
			fadeOut.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationEnd(Animation animation) {
					view.setVisibility(View.GONE);
					if (mCallBack != null) {
						mCallBack.onFinished();
					}
				}

				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationStart(Animation animation) {
					view.setVisibility(View.VISIBLE);
				}
			});
			view.startAnimation(fadeOut);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void flyIn(final View view, long durationMs, Direction dir) {
		flyIn(view, durationMs, dir, null);
	}

	/**
	 * Slides the view into its own position from one parent edge. With a null direction the
	 * animation stays null, setAnimationListener throws, the exception is printed, and nothing
	 * starts.
	 */
	public static void flyIn(final View view, long durationMs,
			Direction direction, final AnimationCallback mCallBack) {
		try {
			Animation flyInAnimation = null;
			if (direction == Direction.LEFT)
				flyInAnimation = getFlyInFromLeftAnimation(durationMs, null);
			else if (direction == Direction.RIGHT) {
				flyInAnimation = getFlyInFromRightAnimation(durationMs, null);
			} else if (direction == Direction.TOP) {
				flyInAnimation = getFlyInFromTopAnimation(durationMs, null);
			} else if (direction == Direction.BOTTOM) {
				flyInAnimation = getFlyInFromBottomAnimation(durationMs, null);
			}

			flyInAnimation.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationEnd(Animation animation) {
					if (mCallBack != null) {
						mCallBack.onFinished();
					}
				}

				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationStart(Animation animation) {
					view.setVisibility(View.VISIBLE);
				}
			});
			view.startAnimation(flyInAnimation);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void flyOut(final View view, long durationMs, Direction dir) {
		flyOut(view, durationMs, dir, null);
	}

	/**
	 * Slides the view from its position past one parent edge, then sets it GONE; a null direction
	 * behaves as in flyIn.
	 */
	public static void flyOut(final View view, long durationMs, Direction dir,
			final AnimationCallback mCallBack) {
		try {
			Animation flyOutAnimation = null;
			if (dir == Direction.LEFT)
				flyOutAnimation = getFlyOutToLeftAnimation(durationMs, null);
			else if (dir == Direction.RIGHT) {
				flyOutAnimation = getFlyOutToRightAnimation(durationMs, null);
			} else if (dir == Direction.TOP) {
				flyOutAnimation = getFlyOutToTopAnimation(durationMs, null);
			} else if (dir == Direction.BOTTOM) {
				flyOutAnimation = getFlyOutToBottomAnimation(durationMs, null);
			}
			flyOutAnimation.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationEnd(Animation animation) {
					view.setVisibility(View.GONE);
					if (mCallBack != null) {
						mCallBack.onFinished();
					}
				}

				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationStart(Animation animation) {
					view.setVisibility(View.VISIBLE);
				}
			});
			view.startAnimation(flyOutAnimation);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void rotateIn(final View view, long durationMs) {
		rotateIn(view, durationMs, null);
	}

	/**
	 * One full turn about the view's centre with no repeat; the view is set visible both when the
	 * turn starts and when it ends.
	 */
	public static void rotateIn(final View view, long durationMs,
			final AnimationCallback mCallBack) {
		try {
			Animation rotateIn = AnimLib
					.getRotateInAnimation(durationMs, false);
			rotateIn.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationEnd(Animation animation) {
					view.setVisibility(View.VISIBLE);
					if (mCallBack != null) {
						mCallBack.onFinished();
					}
				}

				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationStart(Animation animation) {
					view.setVisibility(View.VISIBLE);
				}
			});
			view.startAnimation(rotateIn);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void zoomIn(final View view, long zoomDuration,
			float zoomScale, boolean rotate) {
		zoomIn(view, zoomDuration, zoomScale, rotate, null);
	}

	/**
	 * Grows the view from zoomScale to full size about its centre; with rotate true, a full turn
	 * runs over the same duration in the same set. For example, zoomScale 0.5 starts the view at
	 * half width and height.
	 */
	public static void zoomIn(final View view, long zoomDuration,
			float zoomScale, boolean rotate,
			final AnimationCallback mCallBack) {
		try {
			AnimationSet zoomInAnim = new AnimationSet(true);
			Animation zoomIn = AnimLib.getZoomInAnimation(zoomDuration,
					zoomScale);
			zoomInAnim.addAnimation(zoomIn);
			if (rotate) {
				Animation rotateAnim = getRotateInAnimation(zoomDuration, false);
				zoomInAnim.addAnimation(rotateAnim);
			}
			zoomInAnim
					.setAnimationListener(new Animation.AnimationListener() {
						public void onAnimationEnd(Animation animation) {
							view.setVisibility(View.VISIBLE);
							if (mCallBack != null) {
								mCallBack.onFinished();
							}
						}

						public void onAnimationRepeat(Animation animation) {
						}

						public void onAnimationStart(Animation animation) {
							view.setVisibility(View.VISIBLE);
						}
					});
			view.startAnimation(zoomInAnim);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void zoomOut(final View view, float zoomScale,
			long zoomDuration, boolean rotate) {
		zoomOut(view, zoomScale, zoomDuration, rotate, null);
	}

	/**
	 * The parameter order differs from zoomIn: zoomScale comes before the duration. The view
	 * shrinks from full size to zoomScale, with an optional full turn, and is then set GONE.
	 */
	public static void zoomOut(final View view, float zoomScale,
			long zoomDuration, boolean rotate,
			final AnimationCallback mCallBack) {
		try {
			AnimationSet zoomOutAnim = new AnimationSet(true);
			// Pivot type 1 is Animation.RELATIVE_TO_SELF, so 0.5 on each axis puts the pivot at
			// the view centre.
			Animation zoomOut = new ScaleAnimation(1.0F, zoomScale, 1.0F,
					zoomScale, 1, 0.5F, 1, 0.5F);
			zoomOut.setDuration(zoomDuration);
			zoomOutAnim.addAnimation(zoomOut);

			if (rotate) {
				Animation rotateAnim = new RotateAnimation(0.0F, 360F, 1, 0.5F,
						1, 0.5F);
				rotateAnim.setDuration(zoomDuration);
				rotateAnim.setRepeatCount(0);
				zoomOutAnim.addAnimation(rotateAnim);
			}
			zoomOutAnim
					.setAnimationListener(new Animation.AnimationListener() {
						public void onAnimationEnd(Animation animation) {
							view.setVisibility(View.GONE);
							if (mCallBack != null) {
								mCallBack.onFinished();
							}
						}

						public void onAnimationRepeat(Animation animation) {
						}

						public void onAnimationStart(Animation animation) {
							view.setVisibility(View.VISIBLE);
						}
					});
			view.startAnimation(zoomOutAnim);
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	/**
	 * Flips from the displayed child to the next one, wrapping to index 0 after the last. The out
	 * and in animations are installed on the ViewAnimator before showNext, so that it plays them
	 * on this switch.
	 */
	public static void flipTransition(ViewAnimator viewAnimator, long durationMs, FlipDirection flipDirection) {
		try {
			final View v1 = viewAnimator.getCurrentView();
			final int currentIndex = viewAnimator.getDisplayedChild();
			// Example: with 3 children and child 2 shown, newIndex is 0, which is below 2, so the
			// direction is reversed. With a single child, newIndex equals currentIndex and the
			// direction is kept.
			int newIndex = (currentIndex + 1) % viewAnimator.getChildCount();

			View v2 = viewAnimator.getChildAt(newIndex);
			FlipDirection actualDir = newIndex < currentIndex ? flipDirection
					.opposite() : flipDirection;
			// The pivot comes from the current view's size at this moment; before layout, width
			// and height are 0 and the pivot sits at the top-left corner.
			Animation animationPair[] = getFlipAnimation(v1, v2, actualDir,
					durationMs, null);
			viewAnimator.setOutAnimation(animationPair[0]);
			viewAnimator.setInAnimation(animationPair[1]);
			viewAnimator.showNext();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * offset delays the start; fadeInThenOut and fadeIn pass 0 here.
	 */
	public static Animation getFadeInAnimation(long length, long offset) {
		Animation fadeInAnimation;
		try {
			fadeInAnimation = new AlphaAnimation(0.0F, 1.0F);
			fadeInAnimation.setInterpolator(new DecelerateInterpolator());
			fadeInAnimation.setDuration(length);
			fadeInAnimation.setStartOffset(offset);
		} catch (Exception e) {
			fadeInAnimation = null;
			e.printStackTrace();
		}
		return fadeInAnimation;
	}

	public static Animation getFadeOutAnimation(long length, long offset) {
		Animation fadeOutAnimation;
		try {
			fadeOutAnimation = new AlphaAnimation(1.0F, 0.0F);
			fadeOutAnimation.setInterpolator(new AccelerateInterpolator());
			fadeOutAnimation.setDuration(length);
			fadeOutAnimation.setStartOffset(offset);
		} catch (Exception e) {
			fadeOutAnimation = null;
			e.printStackTrace();
		}
		return fadeOutAnimation;
	}

	/**
	 * Returns {out, in}, each wrapped in its own AnimationSet. Both halves last durationMs and the
	 * in half starts after a durationMs offset, so the whole flip takes twice durationMs. A null
	 * interp means AccelerateInterpolator for both halves; if building fails, the result is null.
	 */
	private static Animation[] getFlipAnimation(View v1, View v2,
			FlipDirection flipDir, long durationMs, Interpolator interp) {

		Animation outAnimation = null;
		Animation inAnimation = null;
		try {
			// Example: a view 200 px wide and 100 px high turns and scales about (100, 50).
			float centerX = v1.getWidth() / 2.0F;
			float centerY = v1.getHeight() / 2.0F;

			outAnimation = new FlipAnimation(flipDir.getFirstStartAngle(),
					flipDir.getFirstEndAngle(), centerX, centerY,
					FlipAnimation.defaultScale,
					AnimLib.FlipAnimation.ScaleUpDownEnum.SCALE_DOWN);
			outAnimation.setDuration(durationMs);
			// fillAfter keeps the outgoing view in its final edge-on, shrunk state after the
			// animation ends, instead of snapping back.
			outAnimation.setFillAfter(true);
			outAnimation.setInterpolator(interp == null ? new AccelerateInterpolator()
					: interp);
			AnimationSet outAnimationSet = new AnimationSet(true);
			outAnimationSet.addAnimation(outAnimation);

			inAnimation = new FlipAnimation(flipDir.getSecondStartAngle(),
					flipDir.getSecondEndAngle(), centerX, centerY,
					FlipAnimation.defaultScale,
					AnimLib.FlipAnimation.ScaleUpDownEnum.SCALE_UP);
			inAnimation.setDuration(durationMs);
			inAnimation.setFillAfter(true);
			inAnimation.setInterpolator(interp == null ? new AccelerateInterpolator()
					: interp);
			// The incoming half waits until the outgoing half has finished, so the two views never
			// turn at the same time.
			inAnimation.setStartOffset(durationMs);
			AnimationSet inAnimationSet = new AnimationSet(true);
			inAnimationSet.addAnimation(inAnimation);
			return (new Animation[] { outAnimationSet, inAnimationSet });
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Same direction dispatch as flyIn, but returns the bare animation with no listener; a null
	 * direction gives null.
	 */
	public static Animation getFlyInAnimation(long duration,
			Direction direction) {
		Animation flyInAnimation = null;
		try {
			if (direction == Direction.LEFT)
				flyInAnimation = getFlyInFromLeftAnimation(duration, null);
			else if (direction == Direction.RIGHT) {
				flyInAnimation = getFlyInFromRightAnimation(duration, null);
			} else if (direction == Direction.TOP) {
				flyInAnimation = getFlyInFromTopAnimation(duration, null);
			} else if (direction == Direction.BOTTOM) {
				flyInAnimation = getFlyInFromBottomAnimation(duration, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flyInAnimation;
	}

	private static Animation getFlyInFromBottomAnimation(long duration,
			Interpolator interpolator) {
		try {
			// Type 2 is Animation.RELATIVE_TO_PARENT: Y moves from 1.0, one parent height below,
			// to 0, the view's own position, while X stays fixed.
			TranslateAnimation flyIn = new TranslateAnimation(2, 0.0F, 2, 0.0F,
					2, 1.0F, 2, 0.0F);
			flyIn.setDuration(duration);
			flyIn.setInterpolator(interpolator == null ? new AccelerateInterpolator()
					: interpolator);
			return flyIn;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static Animation getFlyInFromLeftAnimation(long duration,
			Interpolator interpolator) {
		try {
			// X starts one parent width to the left and ends at the view's position.
			TranslateAnimation flyIn = new TranslateAnimation(2, -1F, 2, 0.0F,
					2, 0.0F, 2, 0.0F);
			flyIn.setDuration(duration);
			flyIn.setInterpolator(interpolator == null ? new AccelerateInterpolator()
					: interpolator);
			return flyIn;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private static Animation getFlyInFromRightAnimation(long duration,
			Interpolator interpolator) {
		try {
			TranslateAnimation flyIn = new TranslateAnimation(2, 1.0F, 2, 0.0F,
					2, 0.0F, 2, 0.0F);
			flyIn.setDuration(duration);
			flyIn.setInterpolator(interpolator == null ? new AccelerateInterpolator()
					: interpolator);
			return flyIn;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private static Animation getFlyInFromTopAnimation(long duration,
			Interpolator interpolator) {
		try {
			TranslateAnimation flyIn = new TranslateAnimation(2, 0.0F, 2, 0.0F,
					2, -1F, 2, 0.0F);
			flyIn.setDuration(duration);
			flyIn.setInterpolator(interpolator == null ? new AccelerateInterpolator()
					: interpolator);
			return flyIn;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static Animation getFlyOutAnimation(long duration, Direction direction) {
		Animation flyOutAnimation = null;
		try {
			if (direction == Direction.LEFT)
				flyOutAnimation = getFlyOutToLeftAnimation(duration, null);
			else if (direction == Direction.RIGHT) {
				flyOutAnimation = getFlyOutToRightAnimation(duration, null);
			} else if (direction == Direction.TOP) {
				flyOutAnimation = getFlyOutToTopAnimation(duration, null);
			} else if (direction == Direction.BOTTOM) {
				flyOutAnimation = getFlyOutToBottomAnimation(duration, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flyOutAnimation;
	}

	private static Animation getFlyOutToBottomAnimation(long duration,
			Interpolator interpolator) {
		try {
			// Y moves from the view's position to one parent height below it.
			TranslateAnimation flyOut = new TranslateAnimation(2, 0.0F, 2,
					0.0F, 2, 0.0F, 2, 1.0F);
			flyOut.setDuration(duration);
			flyOut.setInterpolator(interpolator == null ? new AccelerateInterpolator()
					: interpolator);
			return flyOut;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private static Animation getFlyOutToLeftAnimation(long duration,
			Interpolator interpolator) {
		try {
			// X moves from the view's position to one parent width to the left.
			TranslateAnimation flyOut = new TranslateAnimation(2, 0.0F, 2,
					-1F, 2, 0.0F, 2, 0.0F);
			flyOut.setDuration(duration);
			flyOut.setInterpolator(interpolator == null ? new AccelerateInterpolator()
					: interpolator);
			return flyOut;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private static Animation getFlyOutToRightAnimation(long duration,
			Interpolator interpolator) {
		try {
			TranslateAnimation flyOut = new TranslateAnimation(2, 0.0F, 2,
					1.0F, 2, 0.0F, 2, 0.0F);
			flyOut.setDuration(duration);
			flyOut.setInterpolator(interpolator == null ? new AccelerateInterpolator()
					: interpolator);
			return flyOut;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private static Animation getFlyOutToTopAnimation(long duration,
			Interpolator interpolator) {
		try {
			TranslateAnimation flyOut = new TranslateAnimation(2, 0.0F, 2,
					0.0F, 2, 0.0F, 2, -1F);
			flyOut.setDuration(duration);
			flyOut.setInterpolator(interpolator == null ? new AccelerateInterpolator()
					: interpolator);
			return flyOut;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * A single 0-to-360 turn about the view's centre. With infinite true it repeats forever, and
	 * REVERSE makes every other cycle turn back from 360 to 0. fillAfter holds the last frame once
	 * a finite run ends.
	 */
	public static Animation getRotateInAnimation(long length, boolean infinite) {
		try {
			Animation rotateIn = new RotateAnimation(0.0F, 360F, 1, 0.5F, 1,
					0.5F);
			rotateIn.setDuration(length);
			rotateIn.setRepeatCount(infinite ? Animation.INFINITE : 0);
			rotateIn.setRepeatMode(Animation.REVERSE);
			rotateIn.setFillAfter(true);
			return rotateIn;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Scales both axes from zoomScale to 1 about the view's centre; no interpolator is set here.
	 */
	public static Animation getZoomInAnimation(long length, float zoomScale) {
		try {
			Animation zoomInAnimation = new ScaleAnimation(zoomScale, 1.0F,
					zoomScale, 1.0F, 1, 0.5F, 1, 0.5F);
			zoomInAnimation.setDuration(length);
			return zoomInAnimation;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
