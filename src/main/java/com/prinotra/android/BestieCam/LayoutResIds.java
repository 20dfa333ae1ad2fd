/*
 * Holds two fixed layout id literals as non-final public static ints.
 */
package com.prinotra.android.BestieCam;

public abstract class LayoutResIds {
    public static int LAYOUT_ID_A = 2130903042;

    public static int LAYOUT_ID_B = 2130903043;
}
