/*
 * Gathers a flat set of public static int fields that other code reads to pick resources without
 * naming R itself. The first four blocks are fixed integer literals grouped as upper-case letters,
 * lower-case letters, upper-case letter pairs suffixed 0 and 1, and lower-case letter groups
 * suffixed 0 to 2. The remaining blocks copy identifiers from the generated R class: menu, dialog
 * and tab strings, editing tool strings, and camera screen strings. There are no methods. Every
 * value is set once when the class initializes and changes only if some caller assigns a field,
 * since none is final.
 */
package com.prinotra.android.BestieCam;

/**
 * Declared abstract and holding only static members, so callers read ResourceIdTable.fieldName
 * directly and nothing builds an instance. Because the fields are not final, they are not
 * compile-time constants: the compiler does not inline them, and they cannot be used as case
 * labels in a switch.
 */
public abstract class ResourceIdTable {
	//Upper-Case Alphabet Resource IDs
	public static int resourceIdA = 2131624062;
	/**
	 * Unlike the R.string fields further down, these literals stay the same however R is
	 * generated. Any change to the resources they are paired with has to be copied here by hand.
	 */
	public static int resourceIdB = 2131624063;
	public static int resourceIdC = 2131624064;
	public static int resourceIdD = 2131624065;
	public static int resourceIdE = 2131624066;
	public static int resourceIdF = 2131624067;
	public static int resourceIdG = 2131624068;
	/**
	 * Neighbouring letters are not always one apart. G is 2131624068 and H is 2131624070, so
	 * computing a letter's value as resourceIdA plus its alphabet index gives 2131624069 for H
	 * instead of the field's value.
	 */
	public static int resourceIdH = 2131624070;
	public static int resourceIdI = 2131624071;
	public static int resourceIdJ = 2131624072;
	public static int resourceIdK = 2131624073;
	public static int resourceIdL = 2131624074;
	public static int resourceIdM = 2131624075;
	public static int resourceIdN = 2131624076;
	/**
	 * The step from N (2131624076) to O (2131624081) is five. From O through Z the values again
	 * run one apart, ending at 2131624092 for Z.
	 */
	public static int resourceIdO = 2131624081;
	public static int resourceIdP = 2131624082;
	public static int resourceIdQ = 2131624083;
	public static int resourceIdR = 2131624084;
	public static int resourceIdS = 2131624085;
	public static int resourceIdT = 2131624086;
	public static int resourceIdU = 2131624087;
	public static int resourceIdV = 2131624088;
	public static int resourceIdW = 2131624089;
	public static int resourceIdX = 2131624090;
	public static int resourceIdY = 2131624091;
	public static int resourceIdZ = 2131624092;
	
	//Lower-Case Alphabet Resource IDs
	public static int resourceIdLowerZ = 2131624061;
	/**
	 * resourceIdLowerZ is 2131624061, one below resourceIdA at 2131624062. From here,
	 * resourceIdLowerY down to resourceIdLowerA count down by one from 2131623998 to 2131623974.
	 * The z entry therefore does not follow the y entry in value, even though the block lists them
	 * in order from z to a.
	 */
	public static int resourceIdLowerY = 2131623998;
	public static int resourceIdLowerX = 2131623997;
	public static int resourceIdLowerW = 2131623996;
	public static int resourceIdLowerV = 2131623995;
	public static int resourceIdLowerU = 2131623994;
	public static int resourceIdLowerT = 2131623993;
	public static int resourceIdLowerS = 2131623992;
	public static int resourceIdLowerR = 2131623991;
	public static int resourceIdLowerQ = 2131623990;
	public static int resourceIdLowerP = 2131623989;
	public static int resourceIdLowerO = 2131623988;
	public static int resourceIdLowerN = 2131623987;
	public static int resourceIdLowerM = 2131623986;
	public static int resourceIdLowerL = 2131623985;
	public static int resourceIdLowerK = 2131623984;
	public static int resourceIdLowerJ = 2131623983;
	public static int resourceIdLowerI = 2131623982;
	public static int resourceIdLowerH = 2131623981;
	public static int resourceIdLowerG = 2131623980;
	public static int resourceIdLowerF = 2131623979;
	public static int resourceIdLowerE = 2131623978;
	public static int resourceIdLowerD = 2131623977;
	public static int resourceIdLowerC = 2131623976;
	public static int resourceIdLowerB = 2131623975;
	/**
	 * resourceIdLowerA, 2131623974, is the smallest value in the table. Adding an index works from
	 * a to y (resourceIdLowerA + 24 = 2131623998 = resourceIdLowerY), but not for z:
	 * resourceIdLowerA + 25 is 2131623999, not 2131624061.
	 */
	public static int resourceIdLowerA = 2131623974;
	
	//Upper-Case Alphanumeric Resource IDs
	public static int resourceIdA0 = 2131624167;
	/**
	 * Each upper-case letter has a 0 and a 1 field drawn from two separate runs of values, and the
	 * gap between them varies. A1 − A0 is 2131624234 − 2131624167 = 67, while B1 − B0 is
	 * 2131624235 − 2131624169 = 66.
	 */
	public static int resourceIdA1 = 2131624234;
	
	/**
	 * Between A0 and F0 the 0 values jump unevenly: two from A0 to B0, four from B0 to C0, and
	 * seven from E0 to F0.
	 */
	public static int resourceIdB0 = 2131624169;
	public static int resourceIdB1 = 2131624235;
	
	public static int resourceIdC0 = 2131624173;
	public static int resourceIdC1 = 2131624244;
	
	public static int resourceIdD0 = 2131624174;
	public static int resourceIdD1 = 2131624245;
	
	public static int resourceIdE0 = 2131624177;
	public static int resourceIdE1 = 2131624246;
	
	/**
	 * From F0 (2131624184) through Z0 (2131624204) the 0 values step by one per letter, so in that
	 * range Z0 = F0 + 20.
	 */
	public static int resourceIdF0 = 2131624184;
	public static int resourceIdF1 = 2131624247;
	
	public static int resourceIdG0 = 2131624185;
	/**
	 * The 1 values rise with the letter but in uneven steps. F1 2131624247 to G1 2131624261 is
	 * fourteen, and G1 to H1 is one, so each value has to be kept as listed rather than computed.
	 */
	public static int resourceIdG1 = 2131624261;
	
	public static int resourceIdH0 = 2131624186;
	public static int resourceIdH1 = 2131624262;
	
	public static int resourceIdI0 = 2131624187;
	public static int resourceIdI1 = 2131624264;
	
	public static int resourceIdJ0 = 2131624188;
	public static int resourceIdJ1 = 2131624265;
	
	public static int resourceIdK0 = 2131624189;
	public static int resourceIdK1 = 2131624266;
	
	public static int resourceIdL0 = 2131624190;
	public static int resourceIdL1 = 2131624267;
	
	public static int resourceIdM0 = 2131624191;
	public static int resourceIdM1 = 2131624268;
	
	public static int resourceIdN0 = 2131624192;
	public static int resourceIdN1 = 2131624271;
	
	public static int resourceIdO0 = 2131624193;
	public static int resourceIdO1 = 2131624272;
	
	public static int resourceIdP0 = 2131624194;
	public static int resourceIdP1 = 2131624273;
	
	public static int resourceIdQ0 = 2131624195;
	public static int resourceIdQ1 = 2131624274;
	
	public static int resourceIdR0 = 2131624196;
	public static int resourceIdR1 = 2131624283;
	
	public static int resourceIdS0 = 2131624197;
	public static int resourceIdS1 = 2131624285;
	
	public static int resourceIdT0 = 2131624198;
	public static int resourceIdT1 = 2131624287;
	
	public static int resourceIdU0 = 2131624199;
	public static int resourceIdU1 = 2131624288;
	
	public static int resourceIdV0 = 2131624200;
	public static int resourceIdV1 = 2131624296;
	
	public static int resourceIdW0 = 2131624201;
	public static int resourceIdW1 = 2131624297;
	
	public static int resourceIdX0 = 2131624202;
	public static int resourceIdX1 = 2131624298;
	
	public static int resourceIdY0 = 2131624203;
	public static int resourceIdY1 = 2131624302;
	
	public static int resourceIdZ0 = 2131624204;
	/**
	 * Z0 at 2131624204 is one below resourceIdLowerA1 at 2131624205, and Z1 at 2131624303 is three
	 * below resourceIdLowerA2 at 2131624306. The upper- and lower-case sets are interleaved in
	 * value rather than lying in separate ranges.
	 */
	public static int resourceIdZ1 = 2131624303;
	
	//Lower-Case Alphanumeric Resource IDs
	public static int resourceIdLowerA0 = 2131624093;
	/**
	 * Lower-case letters come in groups suffixed 0, 1 and 2. The 1 values run one apart from
	 * resourceIdLowerA1 (2131624205) to resourceIdLowerT1 (2131624224), then skip to 2131624226
	 * for u and to 2131624231 for x.
	 */
	public static int resourceIdLowerA1 = 2131624205;
	/**
	 * The 2 values climb from 2131624306 for a to 2131624343 for y with irregular gaps, for
	 * example nine from resourceIdLowerS2 (2131624329) to resourceIdLowerT2 (2131624338).
	 */
	public static int resourceIdLowerA2 = 2131624306;
	
	public static int resourceIdLowerB0 = 2131624094;
	public static int resourceIdLowerB1 = 2131624206;
	public static int resourceIdLowerB2 = 2131624308;
	
	public static int resourceIdLowerC0 = 2131624095;
	public static int resourceIdLowerC1 = 2131624207;
	public static int resourceIdLowerC2 = 2131624310;
	
	public static int resourceIdLowerD0 = 2131624096;
	public static int resourceIdLowerD1 = 2131624208;
	public static int resourceIdLowerD2 = 2131624311;
	
	public static int resourceIdLowerE0 = 2131624097;
	public static int resourceIdLowerE1 = 2131624209;
	public static int resourceIdLowerE2 = 2131624314;
	
	public static int resourceIdLowerF0 = 2131624098;
	public static int resourceIdLowerF1 = 2131624210;
	public static int resourceIdLowerF2 = 2131624315;
	
	public static int resourceIdLowerG0 = 2131624099;
	public static int resourceIdLowerG1 = 2131624211;
	public static int resourceIdLowerG2 = 2131624316;
	
	public static int resourceIdLowerH0 = 2131624100;
	public static int resourceIdLowerH1 = 2131624212;
	public static int resourceIdLowerH2 = 2131624317;
	
	public static int resourceIdLowerI0 = 2131624101;
	public static int resourceIdLowerI1 = 2131624213;
	public static int resourceIdLowerI2 = 2131624318;
	
	public static int resourceIdLowerJ0 = 2131624102;
	public static int resourceIdLowerJ1 = 2131624214;
	public static int resourceIdLowerJ2 = 2131624319;
	
	/**
	 * resourceIdLowerK0 (2131624107) is five above resourceIdLowerJ0 (2131624102), although a0
	 * through j0 step by one.
	 */
	public static int resourceIdLowerK0 = 2131624107;
	public static int resourceIdLowerK1 = 2131624215;
	public static int resourceIdLowerK2 = 2131624320;
	
	public static int resourceIdLowerL0 = 2131624108;
	public static int resourceIdLowerL1 = 2131624216;
	public static int resourceIdLowerL2 = 2131624321;
	
	public static int resourceIdLowerM0 = 2131624109;
	public static int resourceIdLowerM1 = 2131624217;
	public static int resourceIdLowerM2 = 2131624322;
	
	public static int resourceIdLowerN0 = 2131624111;
	public static int resourceIdLowerN1 = 2131624218;
	public static int resourceIdLowerN2 = 2131624323;
	
	public static int resourceIdLowerO0 = 2131624112;
	public static int resourceIdLowerO1 = 2131624219;
	public static int resourceIdLowerO2 = 2131624324;
	
	public static int resourceIdLowerP0 = 2131624114;
	public static int resourceIdLowerP1 = 2131624220;
	public static int resourceIdLowerP2 = 2131624326;
	
	public static int resourceIdLowerQ0 = 2131624128;
	public static int resourceIdLowerQ1 = 2131624221;
	public static int resourceIdLowerQ2 = 2131624327;
	
	public static int resourceIdLowerR0 = 2131624133;
	public static int resourceIdLowerR1 = 2131624222;
	public static int resourceIdLowerR2 = 2131624328;
	
	public static int resourceIdLowerS0 = 2131624134;
	public static int resourceIdLowerS1 = 2131624223;
	public static int resourceIdLowerS2 = 2131624329;
	
	public static int resourceIdLowerT0 = 2131624135;
	public static int resourceIdLowerT1 = 2131624224;
	public static int resourceIdLowerT2 = 2131624338;
	
	public static int resourceIdLowerU0 = 2131624136;
	public static int resourceIdLowerU1 = 2131624226;
	public static int resourceIdLowerU2 = 2131624339;
	
	public static int resourceIdLowerV0 = 2131624139;
	public static int resourceIdLowerV1 = 2131624227;
	public static int resourceIdLowerV2 = 2131624340;
	
	public static int resourceIdLowerW0 = 2131624140;
	public static int resourceIdLowerW1 = 2131624228;
	public static int resourceIdLowerW2 = 2131624341;
	
	/**
	 * resourceIdLowerX0 (2131624156) is sixteen above resourceIdLowerW0 (2131624140). Later 0
	 * values such as this one are far apart, so none can be derived from another.
	 */
	public static int resourceIdLowerX0 = 2131624156;
	public static int resourceIdLowerX1 = 2131624231;
	public static int resourceIdLowerX2 = 2131624342;
	
	public static int resourceIdLowerY0 = 2131624157;
	public static int resourceIdLowerY1 = 2131624232;
	public static int resourceIdLowerY2 = 2131624343;
	
	public static int resourceIdLowerZ0 = 2131624158;
	public static int resourceIdLowerZ1 = 2131624233;

	/**
	 * From here on, each value is read from the generated R class when ResourceIdTable
	 * initializes, so these fields follow whatever ids the build assigns. Reading menuInfoText and
	 * reading R.string.menuInfoText give the same number unless code later assigns the field.
	 */
	public static int menuInfoText = R.string.menuInfoText;
	/**
	 * Field names do not always match the R name. menuEditText holds R.string.menu_edit_photo and
	 * menuCollageText holds R.string.menu_edit_collage, so trace uses by the R name as well as the
	 * field name.
	 */
	public static int menuEditText = R.string.menu_edit_photo;
	public static int menuCollageText = R.string.menu_edit_collage;
	public static int menuDeleteText = R.string.menu_delete;
	public static int menuInstagramText = R.string.menu_instagram;
	public static int menuShareText = R.string.menu_share;
	public static int deleteTitle = R.string.dlg_confirm_delete_title;
	public static int deleteConfirmText = R.string.dlg_confirm_delete_one;
	public static int deleteFailedText = R.string.fail_delete_photo;
	public static int closeText = R.string.closeText;
	public static int noImageText = R.string.noImageText;
	public static int titleCollage = R.string.titleCollage;
	public static int titlePipStyle = R.string.titlePipStyle;
	public static int titleInstaSquare = R.string.titleInstaSquare;
	public static int titleSticker = R.string.titleSticker;
	public static int titlePicture = R.string.titlePicture;
	public static int titleBeauty = R.string.titleBeauty;
	/**
	 * popupDialogStyle is the one entry taken from R.style rather than R.string. Passing it to a
	 * string lookup such as getString would not find a string; it belongs where a style id is
	 * accepted.
	 */
	public static int popupDialogStyle = R.style.popupDialogStyle;
	public static int strDismiss = R.string.str_dismiss;
	public static int strSecondary = R.string.str_secondary;
	/**
	 * Tab fields map camelCase names onto snake_case R names one for one; for example, tabHaloween
	 * reads R.string.tab_haloween. Renaming a field leaves the R name, and so the resource,
	 * unchanged.
	 */
	public static int tabBasic = R.string.tab_basic;
	public static int tabPopular = R.string.tab_popular;
	public static int tabComm = R.string.tab_comm;
	public static int tabStyle = R.string.tab_style;
	public static int tabFamily = R.string.tab_family;
	public static int tabProm = R.string.tab_prom;
	public static int tabPretty = R.string.tab_pretty;
	public static int tabBeauty = R.string.tab_beauty;
	public static int tabDelic = R.string.tab_delic;
	public static int tabCute = R.string.tab_cute;
	public static int tabLove = R.string.tab_love;
	public static int tabGlitter = R.string.tab_glitter;
	public static int tabRoman = R.string.tab_roman;
	public static int tabNatural = R.string.tab_natural;
	public static int tabNovel = R.string.tab_novel;
	public static int tabSketch = R.string.tab_sketch;
	public static int tabSpecial = R.string.tab_special;
	public static int tabMagazine = R.string.tab_magazine;
	public static int tabCinema = R.string.tab_cinema;
	public static int tabCrystal = R.string.tab_crystal;
	public static int tabHaloween = R.string.tab_haloween;
	public static int tabDays = R.string.tab_days;
	public static int tabDress = R.string.tab_dress;
	public static int tabFlower = R.string.tab_flower;
	public static int tabGarden = R.string.tab_garden;
	public static int tabNote = R.string.tab_note;
	public static int tabFunny = R.string.tab_funny;
	public static int tabVintage = R.string.tab_vintage;
	public static int tabXmas = R.string.tab_xmas;
	public static int tabWonder = R.string.tab_wonder;
	public static int tabFacy = R.string.tab_facy;
	public static int tabCatfun = R.string.tab_catfun;
	public static int tabGlass = R.string.tab_glass;
	public static int tabTato = R.string.tab_tato;
	public static int tabAccess = R.string.tab_access;
	public static int tabFestival = R.string.tab_festival;
	public static int tabTrend = R.string.tab_trend;
	public static int tabSouvenir = R.string.tab_souvenir;
	public static int tabEglass = R.string.tab_eglass;
	public static int tabFmask = R.string.tab_fmask;
	public static int tabHatbow = R.string.tab_hatbow;
	public static int tabBuild = R.string.tab_build;
	public static int tabNature = R.string.tab_nature;
	public static int tabPlace = R.string.tab_place;

    /**
     * Not every tool has the same set of strings. skinWhiten, colorBurn and colorDodge have label,
     * title and tips. blemish, faceReshape, imageSlim and heal have title and tips. taller has
     * only a title.
     */
    public static int tipsLabel = R.string.tipsLabel;
    public static int confirmTitle = R.string.confirmTitle;
    public static int removeQuestion = R.string.removeQuestion;
    public static int skinWhitenLabel = R.string.skinWhitenLabel;
    public static int skinWhitenTitle = R.string.skinWhitenTitle;
    public static int skinWhitenTips = R.string.skinWhitenTips;
    public static int colorBurnLabel = R.string.colorBurnLabel;
    public static int colorBurnTitle = R.string.colorBurnTitle;
    public static int colorBurnTips = R.string.colorBurnTips;
    public static int colorDodgeLabel = R.string.colorDodgeLabel;
    public static int colorDodgeTitle = R.string.colorDodgeTitle;
    public static int colorDodgeTips = R.string.colorDodgeTips;
    public static int blemishTitle = R.string.blemishTitle;
    public static int blemishTips = R.string.blemishTips;
    public static int faceReshapeTitle = R.string.faceReshapeTitle;
    public static int faceReshapeTips = R.string.faceReshapeTips;
    public static int imageSlimTitle = R.string.imageSlimTitle;
    public static int imageSlimTips = R.string.imageSlimTips;
    public static int healTitle = R.string.healTitle;
    public static int healTips = R.string.healTips;
    public static int tallerTitle = R.string.tallerTitle;

	/**
	 * This block is sorted alphabetically by field name, from actionCancel to titleTool19. Keeping
	 * that order when adding an entry makes a name easy to locate.
	 */
	public static int actionCancel = R.string.actionCancel;
	public static int actionOk = R.string.actionOk;
	public static int actionSave = R.string.actionSave;
	/**
	 * The numbered families are separate fields, not arrays: four adjustItem, five beautyItem, two
	 * drawItem, three fleshItem, two focusItem and three smoothItem. Code that walks a family must
	 * name each field.
	 */
	public static int adjustItem1 = R.string.adjustItem1;
	public static int adjustItem2 = R.string.adjustItem2;
	public static int adjustItem3 = R.string.adjustItem3;
	public static int adjustItem4 = R.string.adjustItem4;
	public static int askSaveMessage = R.string.askSaveMessage;
	public static int askSaveTitle = R.string.askSaveTitle;
	public static int beautyItem1 = R.string.beautyItem1;
	public static int beautyItem2 = R.string.beautyItem2;
	public static int beautyItem3 = R.string.beautyItem3;
	public static int beautyItem4 = R.string.beautyItem4;
	public static int beautyItem5 = R.string.beautyItem5;
	public static int cropTitle = R.string.cropTitle;
	public static int decorTitle = R.string.decorTitle;
	public static int drawItem1 = R.string.drawItem1;
	public static int drawItem2 = R.string.drawItem2;
	public static int fleshItem1 = R.string.fleshItem1;
	public static int fleshItem2 = R.string.fleshItem2;
	public static int fleshItem3 = R.string.fleshItem3;
	public static int focusItem1 = R.string.focusItem1;
	public static int focusItem2 = R.string.focusItem2;
	public static int fontTitle = R.string.fontTitle;
	public static int helpItem = R.string.helpItem;
	public static int loadFailed = R.string.loadFailed;
	public static int rotateTitle = R.string.rotateTitle;
	public static int savedMessage = R.string.savedMessage;
	public static int savedToast = R.string.savedToast;
	public static int smoothItem1 = R.string.smoothItem1;
	public static int smoothItem2 = R.string.smoothItem2;
	public static int smoothItem3 = R.string.smoothItem3;
	public static int titleAdjust = R.string.titleAdjust;
	public static int titleBeautyAuto = R.string.titleBeautyAuto;
	public static int titleBeautyFlesh = R.string.titleBeautyFlesh;
	public static int titleBeautySmooth = R.string.titleBeautySmooth;
	public static int titleBrush = R.string.titleBrush;
	public static int titleCurve = R.string.titleCurve;
	public static int titleDecors = R.string.titleDecors;
	public static int titleDraw = R.string.titleDraw;
	public static int titleFlare = R.string.titleFlare;
	public static int titleFocus = R.string.titleFocus;
	public static int titleFocus2 = R.string.titleFocus2;
	public static int titleFrame = R.string.titleFrame;
	public static int titleFrames = R.string.titleFrames;
	public static int titleSaying = R.string.titleSaying;
	public static int titleSpark = R.string.titleSpark;
	public static int titleSweet = R.string.titleSweet;
	/**
	 * The titleTool fields cover numbers 12 through 19, eight fields in all.
	 */
	public static int titleTool12 = R.string.titleTool12;
	public static int titleTool13 = R.string.titleTool13;
	public static int titleTool14 = R.string.titleTool14;
	public static int titleTool15 = R.string.titleTool15;
	public static int titleTool16 = R.string.titleTool16;
	public static int titleTool17 = R.string.titleTool17;
	public static int titleTool18 = R.string.titleTool18;
	public static int titleTool19 = R.string.titleTool19;

    // camera (BeautyCamera)
    public static int hintBeauty = R.string.hintBeauty;
    /**
     * Camera field names match their R names exactly; for example, hintFilter reads
     * R.string.hintFilter, unlike the snake_case menu and tab entries.
     */
    public static int hintFilter = R.string.hintFilter;
    public static int hintDeco = R.string.hintDeco;
    public static int hintDefault = R.string.hintDefault;
    public static int compareHint = R.string.compareHint;
    /**
     * beautyLevel0 through beautyLevel4 are five separate fields. Code choosing one by level
     * number maps 0 to 4 onto them itself, so level 2 reads beautyLevel2.
     */
    public static int beautyLevel0 = R.string.beautyLevel0;
    public static int beautyLevel1 = R.string.beautyLevel1;
    public static int beautyLevel2 = R.string.beautyLevel2;
    public static int beautyLevel3 = R.string.beautyLevel3;
    public static int beautyLevel4 = R.string.beautyLevel4;
    public static int filterNone = R.string.filterNone;
    public static int timerOff = R.string.timerOff;
    public static int tipSwipeFilter = R.string.tipSwipeFilter;
    /**
     * Nothing in this class checks that an id resolves. An id with no matching resource surfaces
     * only when a caller passes it to a lookup such as getString, which throws
     * Resources.NotFoundException.
     */
    public static int tipSwipeBeauty = R.string.tipSwipeBeauty;
}
