/*
 * Collects the drawable resource ids for the default image, the menu icons, a warning icon and the
 * dialog button background. The fields are not final, so any of them can be reassigned.
 */
package com.prinotra.android.BestieCam;

public abstract class DrawableIds {
    public static int defaultImageRes = R.drawable.default_image;
    public static int debugMenuIcon = R.drawable.menu_info;
    public static int editMenuIcon = R.drawable.menu_edit;
    public static int deleteMenuIcon = R.drawable.menu_delete;
    public static int instagramMenuIcon = R.drawable.menu_instagram;
    public static int shareMenuIcon = R.drawable.menu_share;
    public static int warnIcon = R.drawable.ic_warning;
    public static int dialogButtonBackground = R.drawable.dialog_button_background;
}
