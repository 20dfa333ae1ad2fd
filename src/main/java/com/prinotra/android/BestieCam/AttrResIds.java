package com.prinotra.android.BestieCam;

/**
 * Abstract holder of a mutable static int, read through the class.
 */
public abstract class AttrResIds {
    // The hint icon's animation (BeautyView); was 0x7f01001d, which aapt keeps for attrs
    public static int ATTR_ID = R.anim.hint_blink;
    /** BeautyCamera's tip guide animation: an anim resource, loaded with AnimationUtils. */
    public static int tipAnimation = R.anim.tip_animation;
}
