/*
 * Holds int references as public static fields: ninety-six literal values in four lettered groups,
 * then many values read from R.drawable when the class is initialized. None of the fields are
 * final, so they can be reassigned at run time and, not being compile-time constants, cannot be
 * used as switch case labels. Each literal group rises strictly with its letter suffix, and the
 * four groups occupy separate ranges, so all 96 literals are distinct.
 */
package com.prinotra.android.BestieCam;

public abstract class IdResIds {
    /**
     * Upper-case group: 26 values that rise from ID_A to ID_Z with gaps. ID_A is exactly one above
     * ID_LOWER_Z, so this group lies above every single-letter lower-case value.
     */
    public static int ID_A = 2131230869;
    public static int ID_B = 2131230898;
    public static int ID_C = 2131230938;
    public static int ID_D = 2131230939;
    public static int ID_E = 2131230940;
    public static int ID_F = 2131230941;
    public static int ID_G = 2131230942;
    public static int ID_H = 2131230966;
    public static int ID_I = 2131230967;
    public static int ID_J = 2131230968;
    public static int ID_K = 2131230969;
    public static int ID_L = 2131230970;
    public static int ID_M = 2131230971;
    public static int ID_N = 2131230972;
    public static int ID_O = 2131230973;
    public static int ID_P = 2131230976;
    public static int ID_Q = 2131230977;
    public static int ID_R = 2131230980;
    public static int ID_S = 2131230983;
    public static int ID_T = 2131230984;
    public static int ID_U = 2131231003;
    public static int ID_V = 2131231004;
    public static int ID_W = 2131231015;
    public static int ID_X = 2131231023;
    public static int ID_Y = 2131231040;
    public static int ID_Z = 2131231055;

    /**
     * 18 values from ID_A0 to ID_R0, the highest literals in the class; ID_A0 is exactly one above
     * ID_LOWER_Z0.
     */
    public static int ID_A0 = 2131231170;
    public static int ID_B0 = 2131231175;
    public static int ID_C0 = 2131231176;
    public static int ID_D0 = 2131231180;
    public static int ID_E0 = 2131231183;
    public static int ID_F0 = 2131231184;
    public static int ID_G0 = 2131231185;
    public static int ID_H0 = 2131231186;
    public static int ID_I0 = 2131231187;
    public static int ID_J0 = 2131231188;
    public static int ID_K0 = 2131231189;
    public static int ID_L0 = 2131231191;
    public static int ID_M0 = 2131231192;
    public static int ID_N0 = 2131231193;
    public static int ID_O0 = 2131231195;
    public static int ID_P0 = 2131231197;
    public static int ID_Q0 = 2131231198;
    public static int ID_R0 = 2131231199;

    /**
     * Lower-case group: the lowest literals here, rising with the letter from ID_LOWER_A to
     * ID_LOWER_Z.
     */
    public static int ID_LOWER_A = 2131230804;
    public static int ID_LOWER_B = 2131230806;
    public static int ID_LOWER_C = 2131230807;
    public static int ID_LOWER_D = 2131230809;
    public static int ID_LOWER_E = 2131230810;
    public static int ID_LOWER_F = 2131230811;
    public static int ID_LOWER_G = 2131230812;
    public static int ID_LOWER_H = 2131230813;
    public static int ID_LOWER_I = 2131230817;
    public static int ID_LOWER_J = 2131230818;
    public static int ID_LOWER_K = 2131230829;
    public static int ID_LOWER_L = 2131230830;
    public static int ID_LOWER_M = 2131230834;
    public static int ID_LOWER_N = 2131230835;
    public static int ID_LOWER_O = 2131230844;
    public static int ID_LOWER_P = 2131230845;
    public static int ID_LOWER_Q = 2131230846;
    public static int ID_LOWER_R = 2131230849;
    public static int ID_LOWER_S = 2131230852;
    public static int ID_LOWER_T = 2131230854;
    public static int ID_LOWER_U = 2131230856;
    public static int ID_LOWER_V = 2131230859;
    public static int ID_LOWER_W = 2131230864;
    public static int ID_LOWER_X = 2131230865;
    public static int ID_LOWER_Y = 2131230866;
    public static int ID_LOWER_Z = 2131230868;

    /**
     * Second lower-case group of 26 values, lying between ID_Z and ID_A0 in value and rising
     * strictly with its suffix.
     */
    public static int ID_LOWER_A0 = 2131231058;
    public static int ID_LOWER_B0 = 2131231062;
    public static int ID_LOWER_C0 = 2131231063;
    public static int ID_LOWER_D0 = 2131231066;
    public static int ID_LOWER_E0 = 2131231070;
    public static int ID_LOWER_F0 = 2131231084;
    public static int ID_LOWER_G0 = 2131231086;
    public static int ID_LOWER_H0 = 2131231087;
    public static int ID_LOWER_I0 = 2131231089;
    public static int ID_LOWER_J0 = 2131231091;
    public static int ID_LOWER_K0 = 2131231093;
    public static int ID_LOWER_L0 = 2131231094;
    public static int ID_LOWER_M0 = 2131231095;
    public static int ID_LOWER_N0 = 2131231098;
    public static int ID_LOWER_O0 = 2131231115;
    public static int ID_LOWER_P0 = 2131231136;
    public static int ID_LOWER_Q0 = 2131231138;
    public static int ID_LOWER_R0 = 2131231139;
    public static int ID_LOWER_S0 = 2131231140;
    public static int ID_LOWER_T0 = 2131231141;
    public static int ID_LOWER_U0 = 2131231142;
    public static int ID_LOWER_V0 = 2131231143;
    public static int ID_LOWER_W0 = 2131231144;
    public static int ID_LOWER_X0 = 2131231148;
    public static int ID_LOWER_Y0 = 2131231168;
    public static int ID_LOWER_Z0 = 2131231169;

    /**
     * From here on each value comes from R.drawable rather than a fixed number, so it follows
     * whatever ids the build assigns; a renamed or removed drawable stops compilation at its line.
     */
    public static int placeholderIcon = R.drawable.placeholder_icon;
    public static int menuInfo = R.drawable.menu_info;
    public static int menuEdit = R.drawable.menu_edit;
    public static int menuDelete = R.drawable.menu_delete;
    public static int menuInstagram = R.drawable.menu_instagram;
    public static int menuShare = R.drawable.menu_share;
    public static int resIdOn = R.drawable.switch_on;
    public static int resIdOff = R.drawable.switch_off;
    public static int iconOn = R.drawable.icon_on;
    public static int iconOff = R.drawable.icon_off;
    public static int icWarning = R.drawable.ic_warning;
    public static int containerBackground = R.drawable.container_background;
    /**
     * Field names here are camelCase while the drawables they reference are snake_case; the R
     * names, not the field names, have to match the resource files.
     */
    public static int defaultMaskRes = R.drawable.default_mask_res;
    public static int noneThumbRes = R.drawable.none_thumb_res;
    public static int blurThumbRes = R.drawable.blur_thumb_res;
    public static int mosaicThumbRes = R.drawable.mosaic_thumb_res;
    public static int galleryThumbRes = R.drawable.gallery_thumb_res;
    public static int cellBgRes = R.drawable.cell_bg_res;
    public static int cellBgPlainRes = R.drawable.cell_bg_plain_res;
    public static int cellFrameRes = R.drawable.cell_frame_res;
    public static int tabNormalBg = R.drawable.tab_normal_bg;
    public static int tabSelectedBg = R.drawable.tab_selected_bg;

    public static int sparkle1 = R.drawable.sparkle1;
    public static int sparkle2 = R.drawable.sparkle2;
    public static int sparkle3 = R.drawable.sparkle3;
    public static int brushIcon = R.drawable.brush_icon;
    public static int imageSlimHint = R.drawable.image_slim_hint;
    public static int healHint = R.drawable.heal_hint;
    public static int tallerIcon = R.drawable.taller_icon;
    public static int faceReshapeIcon = R.drawable.face_reshape_icon;
    public static int imageSlimIcon = R.drawable.image_slim_icon;
    public static int healIcon = R.drawable.heal_icon;
    /**
     * tip_sharpen and tip_stamp use the resource names themselves as field names, unlike their
     * neighbors.
     */
    public static int tip_sharpen = R.drawable.tip_sharpen;
    public static int tip_stamp = R.drawable.tip_stamp;
    public static int dialogBackground = R.drawable.dialog_background;

    /**
     * The fields from buttonDim to previewSize are in alphabetical order.
     */
    public static int buttonDim = R.drawable.button_dim;
    public static int buttonLive = R.drawable.button_live;
    public static int buttonLocked = R.drawable.button_locked;
    public static int buttonNormal = R.drawable.button_normal;
    public static int buttonPressed = R.drawable.button_pressed;
    public static int buttonUnlocked = R.drawable.button_unlocked;
    public static int icApply = R.drawable.ic_apply;
    public static int icAskSave = R.drawable.ic_ask_save;
    public static int icDebugArea = R.drawable.ic_debug_area;
    public static int icDebugFace = R.drawable.ic_debug_face;
    public static int icFont = R.drawable.ic_font;
    public static int icNoImage = R.drawable.ic_no_image;
    public static int icRate = R.drawable.ic_rate;
    public static int icRedo = R.drawable.ic_redo;
    public static int icReset = R.drawable.ic_reset;
    public static int icUndo = R.drawable.ic_undo;
    public static int icViewerInfo = R.drawable.ic_viewer_info;
    public static int itemSelected = R.drawable.item_selected;
    public static int previewAlpha = R.drawable.preview_alpha;
    public static int previewSize = R.drawable.preview_size;

    // camera (BeautyCamera)
    public static int ratio11Icon = R.drawable.ratio11_icon;
    public static int ratio34Icon = R.drawable.ratio34_icon;
    public static int ratio916Icon = R.drawable.ratio916_icon;
    public static int ratioScreenIcon = R.drawable.ratio_screen_icon;
    public static int timerOffIcon = R.drawable.timer_off_icon;
    public static int timer3Icon = R.drawable.timer3_icon;
    public static int timer6Icon = R.drawable.timer6_icon;
    public static int timer9Icon = R.drawable.timer9_icon;
    /**
     * The five beauty-level icons are separate fields rather than an array, so choosing one by a
     * numeric level takes explicit code.
     */
    public static int beautyLevelIcon0 = R.drawable.beauty_level_icon0;
    public static int beautyLevelIcon1 = R.drawable.beauty_level_icon1;
    public static int beautyLevelIcon2 = R.drawable.beauty_level_icon2;
    public static int beautyLevelIcon3 = R.drawable.beauty_level_icon3;
    public static int beautyLevelIcon4 = R.drawable.beauty_level_icon4;
    public static int listShownIcon = R.drawable.list_shown_icon;
    public static int listHiddenIcon = R.drawable.list_hidden_icon;
    public static int moreTabBg = R.drawable.more_tab_bg;
    public static int buttonNormalBg = R.drawable.button_normal_bg;
    public static int buttonSelectedBg = R.drawable.button_selected_bg;
    public static int levelSelectedBg = R.drawable.level_selected_bg;
    public static int tipArrowIcon = R.drawable.tip_arrow_icon;
    public static int infoIcon = R.drawable.info_icon;
    public static int imageIcon = R.drawable.image_icon;
    public static int faceDebugIcon = R.drawable.face_debug_icon;
    public static int areaDebugIcon = R.drawable.area_debug_icon;
    public static int saveIcon = R.drawable.save_icon;
}
