package com.prinotra.android.BestieCam;

import android.content.Context;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * This view is the counter on top of the preview window
 * - simple countdown display until 0 then text disappears
 */
public class CounterView extends FrameLayout {
	/**
	 * The only message this view posts; stopCountdown removes pending ones by this code.
	 */
	private static final int TIMER_TICKING = 1001;

	private TextView countLabel;
	/**
	 * Doubles as the running flag: above zero means a countdown is active.
	 */
	private int count = 0;
	private RectF previewArea = new RectF();
	private boolean hasCustomPreviewArea = false;

	/*
	 * listener
	 */
	interface CountdownListener {
		void onCountdownFinished();
		void onCountdownTick(int count);
	}

	private CountdownListener timerListener;


	/**
	 * update counter display and loop if > 0
	 */
	private void displayCount(int count) {
		try {
			this.count = count;
			// Fires for every value, 0 included, and before onCountdownFinished. startCountdown(3)
			// gives ticks 3, 2, 1, 0 about a second apart.
			if (this.timerListener != null) this.timerListener.onCountdownTick(count);

			if (count == 0) { //reached zero
				this.setVisibility(View.GONE);
				if (this.timerListener != null) this.timerListener.onCountdownFinished();
			} else {
				String countText = String.format(getResources().getConfiguration().locale, "%d", count);
				this.countLabel.setText(countText);

				//start animation
				animateLabel();

				//schedule next countdown
				this.countdownHandler.sendEmptyMessageDelayed(TIMER_TICKING, 1000);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}


	/**
	 * Handler consumes the timer ticking msg
	 */
	class CountdownHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == TIMER_TICKING) {
				displayCount(count - 1);
			}
		}
	}

	/**
	 * Created at field init, so it uses the Looper of the thread constructing the view, and ticks
	 * run there.
	 */
	private Handler countdownHandler = new CountdownHandler();


	/**
	 * stop & disable the counter
	 */
	public void stopCountdown() {
		// Does not call onCountdownFinished, so cancelling is silent to the listener.
		if (count > 0) {
			count = 0;
			countdownHandler.removeMessages(TIMER_TICKING);
			setVisibility(View.GONE);
		}
	}


	public boolean isRunning() {
		return (count > 0);
	}


	/**
	 * start countdown
	 */
	public void startCountdown(int seconds) {
		// Zero or negative seconds are ignored with no callbacks.
		if (seconds <= 0) return;

		try {
			if ( isRunning() ) { //there's another timer
				stopCountdown();
			}

			setVisibility(View.VISIBLE); //make visible
			displayCount(seconds);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}


	/**
	 * animate the label.. scaleUp and disappear
	 */
	private void animateLabel() {
		try {
			//need the labelWidth and height
			int labelWidth = this.countLabel.getMeasuredWidth();
			int labelHeight = this.countLabel.getMeasuredHeight();

			// The previous animation leaves the label scaled 2.5 times and transparent, so each
			// run starts from a reset. The 800 ms run ends before the next 1000 ms tick.
			this.countLabel.setScaleX(1); //always start with scaleX=1
			this.countLabel.setScaleY(1); //always start with scaleY=1
			// Puts the label's center on the preview center: center x 540 and width 100 give x
			// 490.
			float x = this.previewArea.centerX() - labelWidth / 2;
			float y = this.previewArea.centerY() - labelHeight / 2;
			this.countLabel.setTranslationX(x);
			this.countLabel.setTranslationY(y);
			this.countLabel.setPivotX(labelWidth / 2);
			this.countLabel.setPivotY(labelHeight / 2);

			this.countLabel.setAlpha(1); //always start with alpha=1 (fully seen)
			this.countLabel
					.animate()
					.scaleX(2.5f)
					.scaleY(2.5f)
					.alpha(0f)
					.setDuration(800)
					.start();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public CounterView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}


	/**
	 * view has been inflated.. init
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		this.countLabel = this.findViewById(ResourceIds.resIdL1);
	}


	/**
	 * layout changed, remember the preview rect
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		//set current position, unless a preview area was given explicitly
		if (!this.hasCustomPreviewArea) this.previewArea.set(left, top, right, bottom);
	}


	/**
	 * dynamically changes the preview area
	 */
	public void setPreviewArea(RectF area) {
		this.previewArea.set(area); //update
		this.hasCustomPreviewArea = true;
	}


	public void setTimerListener(CountdownListener listener) {
		this.timerListener = listener;
	}

}
