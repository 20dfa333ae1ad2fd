/*
 * Holds the dialog style id, the same resource that ResStyle and StyleIds hold.
 */
package com.prinotra.android.BestieCam;

public abstract class StyleResIds {
    public static int dialogTheme = R.style.resource_id;
}
