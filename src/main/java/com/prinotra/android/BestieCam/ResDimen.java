package com.prinotra.android.BestieCam;

/**
 * Holds the text-size dimension ids for tabs and menu items.
 */
public abstract class ResDimen {
    public static int tabTextSize = R.dimen.tabTextSize;
    public static int menuTextSize = R.dimen.menuTextSize;
}
