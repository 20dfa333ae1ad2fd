package com.prinotra.android.BestieCam;

/**
 * Holds the drawable resource ids for list rows, the default app icon, a badge, the button
 * background, two app icons and the notification icons, in static fields that are not final.
 */
public abstract class Drawables {
    public static int resIdRowBackground = R.drawable.row_background;
    public static int resIdDefaultIcon = R.drawable.default_app_icon;
    public static int resIdNewBadge = R.drawable.new_badge;
    public static int resIdButtonBackground = R.drawable.app_button_background;
    public static int resIdCollageIcon = R.drawable.collage_icon;
    public static int resIdYouFaceIcon = R.drawable.youface_icon;
    public static int resIdNotifyIcon = R.drawable.notify_icon;
    /**
     * Five push-icon ids, a default and four numbered ones, each in its own field that can be
     * reassigned separately.
     */
    public static int resIdPushIconDefault = R.drawable.push_icon_default;
    public static int resIdPushIcon1 = R.drawable.push_icon_1;
    public static int resIdPushIcon2 = R.drawable.push_icon_2;
    public static int resIdPushIcon3 = R.drawable.push_icon_3;
    public static int resIdPushIcon4 = R.drawable.push_icon_4;
}
