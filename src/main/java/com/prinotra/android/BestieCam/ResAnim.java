package com.prinotra.android.BestieCam;

/**
 * Holds the animation resource id applied to dialog icons.
 */
public abstract class ResAnim {
    public static int dialogIconAnim = R.anim.dialog_icon_anim;
}
