package com.prinotra.android.BestieCam;

/**
 * Holds the view ids for a tabbed screen with a list, title, back and cancel controls and an ad
 * container. This class is distinct from Ids, whose name differs only in letter case.
 */
public abstract class IDS {
    public static int contentView = R.id.content_view;
    public static int tabBar = R.id.tab_bar;
    public static int tabContainer = R.id.tab_container;
    public static int recyclerView = R.id.recycler_view;
    public static int backView = R.id.back_view;
    public static int cancelButton = R.id.cancel_button;
    public static int titleText = R.id.title_text;
    public static int stepIcon = R.id.step_icon;
    public static int defaultIcon = R.id.default_icon;
    public static int adsContainer = R.id.ads_container;
}
