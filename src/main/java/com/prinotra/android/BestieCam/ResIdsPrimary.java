/*
 * Holds Android resource ids in public static int fields that are not final, so any code can read
 * them or assign them other ids at run time.
 */
package com.prinotra.android.BestieCam;

/**
 * Abstract with only static fields, so it cannot be instantiated.
 */
public abstract class ResIdsPrimary {
    /**
     * Maps the letters A to Z onto the R.id grid views, except resIdC, resIdD, resIdJ and resIdW,
     * which their readers inflate as layouts.
     */
    public static int resIdA = R.id.gridA;
    public static int resIdB = R.id.gridB;
    public static int resIdC = R.layout.ptour_ask_save; // PTourMaker's ask-save dialog
    public static int resIdD = R.layout.ptour_saved; // PTourMaker's saved dialog
    public static int resIdE = R.id.gridE;
    public static int resIdF = R.id.gridF;
    public static int resIdG = R.id.gridG;
    public static int resIdH = R.id.gridH;
    public static int resIdI = R.id.gridI;
    public static int resIdJ = R.layout.camera_setting; // read as CameraSetting's layout
    public static int resIdK = R.id.gridK;
    public static int resIdL = R.id.gridL;
    public static int resIdM = R.id.gridM;
    public static int resIdN = R.id.gridN;
    public static int resIdO = R.id.gridO;
    public static int resIdP = R.id.gridP;
    public static int resIdQ = R.id.gridQ;
    public static int resIdR = R.id.gridR;
    public static int resIdS = R.id.gridS;
    public static int resIdT = R.id.gridT;
    public static int resIdU = R.id.gridU;
    public static int resIdV = R.id.gridV;
    public static int resIdW = R.layout.ptour_maker; // read as PTourMaker's layout
    public static int resIdX = R.id.gridX;
    public static int resIdY = R.id.gridY;
    public static int resIdZ = R.id.gridZ;

    /**
     * Each field from here down holds an R.layout id rather than a view id.
     */
    public static int appGallery = R.layout.app_gallery;
    public static int galleryItem = R.layout.gallery_item;
    public static int menuDialog = R.layout.menu_dialog;
    public static int photoInfoDialog = R.layout.photo_info_dialog;
    public static int imageViewer = R.layout.image_viewer;
    public static int popupMenu = R.layout.popup_menu;
    public static int layoutAppOptions = R.layout.app_options;
    public static int appAbout = R.layout.app_about;
    public static int inAppBrowser = R.layout.in_app_browser;
    public static int layoutFloatDlg = R.layout.float_dlg;
    public static int layoutLoading = R.layout.loading_dlg;
    public static int layoutMsgDlg = R.layout.msg_dlg;
    public static int nativeAdView = R.layout.native_ad_view;
    public static int decorPickerLayout = R.layout.decor_picker;

    public static int tipsDialog = R.layout.tips_dialog;

    public static int activityEditor = R.layout.activity_editor;
    public static int dialogAsk = R.layout.dialog_ask;
    public static int dialogList = R.layout.dialog_list;
    public static int dialogSaved = R.layout.dialog_saved;
    public static int rowFontItem = R.layout.row_font_item;

    // camera (BeautyCamera)
    public static int beautyCamera = R.layout.beauty_camera;
}
