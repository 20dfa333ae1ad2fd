package com.prinotra.android.BestieCam;

/**
 * Abstract holder of a mutable static int, read through the class.
 */
public abstract class AttrResIds {
    // ======================== 属性 ID ========================
    public static int ATTR_ID = 2130771997;
}
