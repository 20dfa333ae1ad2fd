/*
 * Holds random helpers: rndDbl gives a double in [a, b); rndInt, for non-negative a, an integer
 * from a to b.
 */
package com.prinotra.android.BestieCam;

import android.graphics.Rect;

public class Explosion {

	class Particle
	{
		private int state;
	}


	public static double  rndDbl(double a, double b) { return a+(b-a)*Math.random(); }
	public static int     rndInt(int a, int b)       { return (int)(a + Math.random()*(b-a+1)); }

	private Rect     bounds;
}
