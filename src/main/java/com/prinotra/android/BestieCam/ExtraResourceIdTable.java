/*
 * Holds one mutable static int literal, resourceId, for other code to read.
 */
package com.prinotra.android.BestieCam;

public abstract class ExtraResourceIdTable {
	public static int resourceId = 2131689829;
}
