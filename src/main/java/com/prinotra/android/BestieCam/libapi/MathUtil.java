/*
 * Stateless geometry helpers for touch gestures and shape transforms: distance, angle and midpoint
 * of the first two pointers of a MotionEvent, rotation of points and rectangles about a centre,
 * interpolation along a line, point reflection and a point-in-polygon test. rotateRect builds on
 * rotatePoint. Several methods catch exceptions and fall back to a default: 0 degrees, false, or
 * leaving the argument unchanged.
 */
package com.prinotra.android.BestieCam.libapi;

import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

public class MathUtil
{
	/////////////////////////////////////////////
	// math helper
	
	public static int clamp(int s, int min, int max)
	{
		// min is checked first, so if min exceeds max, values below min give min and all others
		// give max.
		if (s < min) return min;
		if (s > max) return max;
		return s;
	}
	
	public static float clamp(float s, float min, float max)
	{
		if (s < min) return min;
		if (s > max) return max;
		return s;
	}

	
	public static float signOf(float d)
	{
		// Zero, and also negative zero, counts as positive, so the result is 1.
		return (d < 0.0f)? -1.0f : 1.0f;
	}
	
	public static float calcDegree(MotionEvent event)
	{
		float degrees = 0;
		try
		{
			// An angle needs two pointers, so a single-touch event yields 0.
			if (event.getPointerCount() < 2) return 0;
			
			double x = event.getX(0) - event.getX(1);
			double y = event.getY(0) - event.getY(1);
			
			// atan2 of the vector from pointer 1 to pointer 0 gives -180..180 degrees; e.g.
			// pointer 0 at (10,10) and pointer 1 at (0,0) give 45. Screen y grows downward, so
			// positive angles turn clockwise on screen.
			degrees = (float) Math.toDegrees(Math.atan2(y, x));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return degrees;
	}

	public static void rotatePoint(PointF pt, PointF center, float degree)
	{
		rotatePoint(pt, center.x, center.y, degree);
	}
	
	public static void rotatePoint(PointF pt, float cx, float cy, float degree)
	{
		try
		{
			double d = Math.toRadians(degree);
			double sinD = Math.sin(d);
			double cosD = Math.cos(d);
			
			// The point is rotated about (cx, cy) by moving it to the origin, rotating and moving
			// it back. For example, pt (2,1), centre (1,1) and 90 degrees turn offset (1,0) into
			// (0,1), so pt ends at (1,2). pt is changed in place.
			float x = (pt.x - cx);
			float y = (pt.y - cy);
			// The saved offsets are used rather than pt.x, because pt.x is overwritten before pt.y
			// is computed.
			pt.x = (float) (x * cosD - y * sinD);
			pt.x += cx;
			
			pt.y = (float) (x * sinD + y * cosD);
			pt.y += cy;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static float spacing(MotionEvent event)
	{
		if (event.getPointerCount() < 2) return 0;

		double x = event.getX(0) - event.getX(1);
		double y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	public static void midPoint(PointF point, MotionEvent event)
	{
		try
		{
			// With fewer than two pointers, point keeps its previous value.
			if (event.getPointerCount() < 2) return;

			point.set(
				(event.getX(0) + event.getX(1)) / 2,
				(event.getY(0) + event.getY(1)) / 2
			);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static void rotateRect(RectF rc, float cx, float cy, float degree)
	{
		try
		{
			// Only the centre is rotated and the width and height stay the same, so the result is
			// an axis-aligned rect of the same size around the moved centre.
			float w = rc.width();
			float h = rc.height();
			PointF center = new PointF(rc.centerX(), rc.centerY());
			rotatePoint(center, cx, cy, degree);
			rc.left = center.x - w / 2;
			rc.right = center.x + w / 2;
			rc.top = center.y - h / 2;
			rc.bottom = center.y + h / 2;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static float spacing(float x1, float y1, float x2, float y2)
	{
		double a = x2 - x1;
		double b = y2 - y1;
		return (float) Math.sqrt(a*a + b*b);
	}
	
	public static float calcDegree(float x1, float y1, float x2, float y2)
	{
		// This measures from (x1,y1) to (x2,y2). calcDegree(PointF, PointF) measures from pt2 to
		// pt1, so for the same pair in the same order the two results differ by 180 degrees.
		double x = x2 - x1;
		double y = y2 - y1;
		return (float) Math.toDegrees(Math.atan2(y, x));
	}

	public static float calcDegree(PointF pt1, PointF pt2)
	{
		float degrees = 0;
		try
		{
			double x = pt1.x - pt2.x;
			double y = pt1.y - pt2.y;
			degrees = (float) Math.toDegrees(Math.atan2(y, x));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return degrees;
	}

	public static PointF calcSymmetric(PointF point, float cx, float cy)
	{
		PointF retPoint = new PointF();
		// Reflects the point through (cx,cy); e.g. (3,4) about (1,1) gives (-1,-2).
		retPoint.x = cx * 2.0f - point.x;
		retPoint.y = cy * 2.0f - point.y;
		return retPoint;
	}

	public static float getYOnLine(float targetX, float fromX, float fromY, float toX, float toY)
	{
		// Interpolates linearly; e.g. line (0,0)-(10,20) at x=5 gives 10. When toX equals fromX
		// the float division gives infinity or NaN.
		return (targetX - fromX) * (toY - fromY) / (toX - fromX) + fromY;
	}
	
	public static float getXOnLine(float targetY, float fromX, float fromY, float toX, float toY)
	{
		return (targetY - fromY) * (toX - fromX) / (toY - fromY) + fromX;
	}
	
	/////////////////////////////////////////////////////////
	// helper for math
	
	// ray casting: poly holds x,y pairs of the polygon's vertices
	public static boolean isInPolygon(float x, float y, float[] poly)
	{
		try
		{
			boolean result = false;
			
			// Vertices are read in x,y pairs. The j-to-i edge starts from the last vertex and
			// closes the polygon back to the first.
			int sides = poly.length / 2;
			for (int i = 0, j = sides - 1; i < sides; j = i++)
			{
				// An edge counts only if one endpoint is strictly below y and the other is at or
				// above it, so a vertex lying on the line is counted once.
				if ((poly[i*2+1] < y && poly[j*2+1] >= y) ||
					(poly[j*2+1] < y && poly[i*2+1] >= y))
				{
					float abc = (y - poly[i*2+1]) / (poly[j*2+1] - poly[i*2+1]);
					// A crossing left of the point toggles the result, and an odd number of
					// crossings means inside. For square (0,0),(10,0),(10,10),(0,10) and point
					// (5,5), the edges at x=0 and x=10 straddle y=5, but only 0 < 5 toggles, so
					// the result is true.
					if (poly[i*2+0] + abc * (poly[j*2+0] - poly[i*2+0]) < x)
					{
						result = !result;
					}
				}
			}

			return result;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return false;
	}
	
	// distance from point (x, y) to the line through (x1, y1) and (x2, y2)
	public static float distancing(float x, float y, float x1, float y1, float x2, float y2)
    {
        float dx = x2 - x1;
        float dy = y2 - y1;

        // The cross-product magnitude divided by the segment length gives the perpendicular
        // distance to the infinite line. For point (0,5) and line (0,0)-(10,0): |(0-5)*10 - 0| /
        // 10 = 5.
        return (float) (Math.abs((y1 - y) * dx - (x1 - x) * dy) / Math.sqrt(dx*dx + dy*dy));    
    }
}
