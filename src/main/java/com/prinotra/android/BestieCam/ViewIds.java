package com.prinotra.android.BestieCam;

/**
 * Holds view ids for the start screen: the ad slots, the logo, the menu buttons and the titles. It
 * also holds the dialog parts shared by the warning and news popups, the news image and action
 * button, and the root, close button and list of the more-apps screen.
 */
public abstract class ViewIds {
    public static int adsTop = R.id.adsTop;
    public static int adsBottom = R.id.adsBottom;
    public static int imgLogo = R.id.imgLogo;
    public static int btnOptions = R.id.btnOptions;
    public static int btnEditor = R.id.btnEditor;
    public static int btnSceneTour = R.id.btnSceneTour;
    public static int btnCamera = R.id.btnCamera;
    public static int btnMoreApps = R.id.btnMoreApps;
    public static int btnGallery = R.id.btnGallery;
    public static int txtTitle = R.id.txtTitle;
    public static int txtSubtitle = R.id.txtSubtitle;
    /**
     * The offline warning and the update prompt both look up dlgTitle, btnOk and btnCancel, and
     * the news popup looks up btnShare and btnSubmit, so every layout using these ids must keep
     * them.
     */
    public static int dlgTitle = R.id.dlgTitle;
    public static int dlgIcon = R.id.dlgIcon;
    public static int dlgText = R.id.dlgText;
    public static int btnSubmit = R.id.btnSubmit;
    public static int btnOk = R.id.btnOk;
    public static int btnCancel = R.id.btnCancel;
    public static int btnShare = R.id.btnShare;
    public static int newsImage = R.id.newsImage;
    public static int btnNewsAction = R.id.btnNewsAction;
    public static int resIdRoot = R.id.resIdRoot;
    public static int resIdClose = R.id.resIdClose;
    public static int resIdAppList = R.id.resIdAppList;
}
