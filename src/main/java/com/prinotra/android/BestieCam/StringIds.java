package com.prinotra.android.BestieCam;

/**
 * Holds string resource ids for the permission-denied toasts, the offline and news-offline
 * messages, the dialog button labels, the high-resolution notice and the tab and title fallbacks.
 * noInternet also appears in ResString, and btnInstall and btnOpen appear in Strings. Each pair
 * names the same resource, but reassigning one field leaves the other unchanged.
 */
public abstract class StringIds {
    public static int storageDenied = R.string.storageDenied;
    public static int cameraDenied = R.string.cameraDenied;
    public static int noInternet = R.string.noInternet;
    public static int offlineRetry = R.string.offlineRetry;
    public static int offlineText = R.string.offlineText;
    public static int newsOfflineTitle = R.string.newsOfflineTitle;
    public static int newsOfflineText = R.string.newsOfflineText;
    public static int btnClose = R.string.btnClose;
    public static int btnUpdate = R.string.btnUpdate;
    public static int btnTryNow = R.string.btnTryNow;
    public static int btnInstall = R.string.btnInstall;
    public static int btnOpen = R.string.btnOpen;
    public static int msgImageHighRes = R.string.msgImageHighRes;
    public static int noTabsMsg = R.string.no_tabs_msg;
    public static int invalidTypeMsg = R.string.invalid_type_msg;
    public static int defaultTitle = R.string.default_title;
}
