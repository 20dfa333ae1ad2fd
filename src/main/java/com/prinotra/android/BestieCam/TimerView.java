/*
 * Countdown overlay: start2 makes the view visible and calls setRemaining, which updates the text
 * and then posts message 1001 to the view's own Handler one second later, each message lowering
 * the count by one. Each step calls the listener's onTick, shows the number and plays a
 * scale-and-fade animation centred on the preview area. At zero the view hides and onFinish fires.
 * cancel drops the pending message and hides the view without notifying the listener.
 */
package com.prinotra.android.BestieCam;

import android.content.Context;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class TimerView extends FrameLayout {

    public interface TimerListener {
        void onTick(int remaining);
        void onFinish();
    }

    private TextView countText;
    private int remaining = 0;
    /**
     * A no-argument Handler binds to the looper of the thread that constructs the view, so ticks
     * and listener calls run on that thread.
     */
    private final Handler handler = new TimerHandler();
    private TimerListener listener;

    /**
     * Its centre is where the count text is drawn; onLayout fills it with the view's own bounds
     * until setPreviewArea is called.
     */
    private final RectF previewArea = new RectF();
    private boolean previewAreaSet = false;
    public void setPreviewArea(RectF area) {
        this.previewArea.set(area);
        this.previewAreaSet = true;
    }

    public TimerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        countText = findViewById(Ids.tvTimerCount);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Until an area is set through setPreviewArea, layout uses this view's own local bounds.
        if (!previewAreaSet) previewArea.set(0, 0, right - left, bottom - top);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setTimerListener(TimerListener listener) {
        this.listener = listener;
    }

    private class TimerHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1001) {
                setRemaining(remaining - 1);
            }
        }
    }

    /**
     * onTick is called for every value, including 0 just before onFinish. For example, start2(3)
     * shows 3, 2, 1, calls onTick with 3, 2, 1 and 0, then hides the view and calls onFinish.
     */
    private void setRemaining(int seconds) {
        this.remaining = seconds;
        if (listener != null) listener.onTick(seconds);
        if (seconds == 0) {
            setVisibility(View.GONE);
            if (listener != null) listener.onFinish();
        } else {
            String text = String.format(getResources().getConfiguration().locale, "%d", seconds);
            countText.setText(text);
            animateCount();
            handler.sendEmptyMessageDelayed(1001, 1000);
        }
    }


    private void animateCount() {
        int w = countText.getMeasuredWidth();
        int h = countText.getMeasuredHeight();

        countText.setScaleX(1.0f);
        countText.setScaleY(1.0f);
        // Translating by half the measured size centres the text on the preview area's centre; w /
        // 2 is integer division.
        countText.setTranslationX(previewArea.centerX() - w / 2);
        countText.setTranslationY(previewArea.centerY() - h / 2);
        countText.setPivotX(w / 2);
        countText.setPivotY(h / 2);
        countText.setAlpha(1.0f);

        countText.animate()
                .scaleX(2.5f)
                .scaleY(2.5f)
                .alpha(0f)
                .setDuration(800)
                .start();
    }

    public void cancel() {
        // Only acts while a count is running; the listener is not notified.
        if (remaining > 0) {
            remaining = 0;
            handler.removeMessages(1001);
            setVisibility(View.GONE);
        }
    }

    public boolean isRunning() {
        return remaining > 0;
    }

    public void start2(int seconds) {
        // Non-positive counts are ignored, and a running count is cancelled first so two chains of
        // delayed messages never run at once.
        if (seconds <= 0) return;
        if (isRunning()) cancel();
        setVisibility(View.VISIBLE);
        setRemaining(seconds);
    }
}
