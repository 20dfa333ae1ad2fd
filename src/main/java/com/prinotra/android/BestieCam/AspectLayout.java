/*
 * Keeps its measured size at a given width-to-height ratio once setAspectRatio has set a positive
 * value; until then onMeasure passes the offered specs through unchanged. In onMeasure the offered
 * space minus padding is resized to that ratio and the result is forced as EXACTLY specs.
 */
package com.prinotra.android.BestieCam;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Layout to maintain a given aspect ratio.
 * 3 states exist:
 * - no given ratio
 * - fit width
 * - fit height
 */
public class AspectLayout extends FrameLayout
{
	private double aspectRatio = 0.0;
	private boolean fitWidth = false;
	
	public AspectLayout (Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		try
		{
			int originalWidth = MeasureSpec.getSize(widthMeasureSpec);
			int originalHeight = MeasureSpec.getSize(heightMeasureSpec);

			if (this.aspectRatio > 0.0)
			{
				int padWidth = getPaddingLeft() + getPaddingRight();
				int padHeight = getPaddingTop() + getPaddingBottom();

				int allowWidth = originalWidth - padWidth;
				int allowHeight = originalHeight - padHeight;

				double r1 = this.aspectRatio;
				double r0 = (double)allowWidth / (double)allowHeight;
				// r is the relative gap between the wanted and the offered ratio: a wanted 0.75 in
				// 1000 by 1000 gives r0 = 1 and r = -0.25.
				double r = r1 / r0 - 1;

				if (Math.abs(r) < 0.01)
				{
					// Fit ratio
				}
				else
				{
					boolean b;

					// With r = -0.25 and fitWidth false, b is false and the width becomes 1000 *
					// 0.75 = 750, so the view fits inside; with fitWidth true, the height becomes
					// 1000 / 0.75 = 1333, so the view fills the width and overflows the height.
					if (!this.fitWidth)
					{
						b = (r > 0);  // if size does not fill given ratio
					}
					else
					{
						b = (r < 0);  // if size exceeds given ratio
					}

					if (b)
					{
						allowHeight = (int)((double)allowWidth / this.aspectRatio);
					}
					else
					{
						allowWidth = (int)((double)allowHeight * this.aspectRatio);
					}

					widthMeasureSpec = MeasureSpec.makeMeasureSpec(allowWidth + padWidth, MeasureSpec.EXACTLY);
					heightMeasureSpec = MeasureSpec.makeMeasureSpec(allowHeight + padHeight, MeasureSpec.EXACTLY);
				}
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void setAspectRatio(double aspectRatio, boolean fitWidth)
	{
		// A ratio of zero or less is ignored and the earlier setting is kept, so once a ratio is
		// set this method cannot return the layout to its plain state.
		if (aspectRatio <= 0.0) return;

		this.aspectRatio = aspectRatio;
		this.fitWidth = fitWidth;

		requestLayout();
	}
}
