/*
 * Holds dimension references as public static ints: five fixed literals that rise and are
 * distinct, and two values read from R.dimen.
 */
package com.prinotra.android.BestieCam;

public abstract class DimenResIds {
    public static int DIMEN_ID_A = 2131165282;
    public static int DIMEN_ID_B = 2131165283;
    public static int DIMEN_ID_C = 2131165285;
    public static int DIMEN_ID_D = 2131165286;
    public static int DIMEN_ID_E = 2131165293;

    public static int itemLabelSize = R.dimen.itemLabelSize;

    // camera (BeautyCamera)
    public static int filterTextSize = R.dimen.filter_text_size;
}
