package com.prinotra.android.BestieCam;

/**
 * Holds the layout resource ids for the main screen, the warning dialog and the news popup.
 */
public abstract class LayoutIds {
    public static int appMain = R.layout.app_main;
    public static int dlgWarning = R.layout.dlg_warning;
    public static int dlgNewsPopup = R.layout.dlg_news_popup;
}
