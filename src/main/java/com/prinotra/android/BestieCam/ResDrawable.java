package com.prinotra.android.BestieCam;

/**
 * Holds the background drawable ids for tab buttons, menu items, highlighted icons and tool
 * buttons, with a separate id for the checked tool-button state.
 */
public abstract class ResDrawable {
    public static int tabButtonBg = R.drawable.tab_button_bg;
    public static int menuItemBg = R.drawable.menu_item_bg;
    public static int iconHighlightBg = R.drawable.icon_highlight_bg;
    public static int toolButtonBg = R.drawable.tool_button_bg;
    public static int toolButtonCheckedBg = R.drawable.tool_button_checked_bg;
}
