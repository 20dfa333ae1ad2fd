/*
 * Holds the dimension resource ids for title text and button text.
 */
package com.prinotra.android.BestieCam;

public abstract class Dimens {
    public static int resIdTitleText = R.dimen.resIdTitleText;
    public static int resIdButtonText = R.dimen.resIdButtonText;
}
