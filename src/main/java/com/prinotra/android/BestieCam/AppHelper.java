package com.prinotra.android.BestieCam;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;

import com.prinotra.android.BestieCam.libapi.AppUtil;
import com.prinotra.android.BestieCam.libapi.BackgroundTask;
import com.prinotra.android.BestieCam.libapi.BitmapHelper;
import com.prinotra.android.BestieCam.libapi.LibNet;
import com.prinotra.android.BestieCam.libapi.Log;
import com.prinotra.android.BestieCam.libapi.MathUtil;
import com.prinotra.android.BestieCam.libapi.MediaHelper;
import com.prinotra.android.BestieCam.libapi.PrefSave;
import com.prinotra.android.BestieCam.libapi.ResMgr;
import com.prinotra.android.BestieCam.libapi.XXTEA;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Everything here is static except initApp, which is reached through the lazily created instance
 * from getInstance.
 */
public class AppHelper {
	protected static String logTag = "AppHelper";
	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	protected static AppHelper instance;
	
	/**
	 * Selects the layout of the face float arrays. When true, each face takes 152 floats: 68 x,y
	 * landmark pairs (136 values) followed by the face info block. When false, each face takes 16
	 * floats. getFaceOffset, getLandmarkOffset and drawDLandmarksOnView all read this flag.
	 */
	public static boolean landmarkMode;
	
	//-- Scaled Photo Types
	public static int scTypeSketch = 1;
	/**
	 * These codes, together with scTypeSketch above, are the drawType values for drawBitmap and
	 * getScTypeText. Crop types fill the whole canvas and cut off the overflow. Fit types show the
	 * whole bitmap and leave empty bands. Start, Center and End choose where the overflow or the
	 * band goes.
	 */
	public static int scTypeCropCenter = 2;
	public static int scTypeCropStart = 3;
	public static int scTypeCropEnd = 4;
	public static int scTypeFitCenter = 5;
	public static int scTypeFitStart = 6;
	public static int scTypeFitEnd = 7;
	/**
	 * drawBitmap has no branch for this code, so the bitmap is drawn at its own pixel size from
	 * the canvas origin.
	 */
	public static int scTypeNone = 8;

	/**
	 * Stays true until loadAppConfig parses the first config field. The default config that
	 * initApp uses when nothing is saved starts with "0", so it turns this false.
	 */
	private static boolean validApp = true;
	
	// AppKeys loaded from /assets
	public static JSONObject appKeys;
	
	//-- Server Time (seconds)
	private static long serverTimeSec;

	//-- WarnOffline
	private static int offlineWarnCount = 1;

	/**
	 * Second config field; hasDecorDays reports whether it is positive.
	 */
	private static int decorDays;

	//-- Common paints for debug drawing
	private static Paint cyanStrokePaint;
	/**
	 * These debug paints stay null unless initApp ran in a beta build. drawRectSign,
	 * drawDLandmarksOnView and drawDPtsOnView draw with them, and they also change their colors,
	 * so a color set by one call carries over to the next.
	 */
	private static Paint dashedPaint;
	private static Paint textPaint;
	
	/**
	 * One 200x200 ARGB bitmap reused by getSaveThumbBitmap. Every call redraws and returns this
	 * same object, so a caller holding an earlier result sees it overwritten.
	 */
	private static Bitmap thumbBitmap;
	public static int mode;

	//-- GetKeyValue
	public static String getKeyValue(Context context, int keyId) {
		// Resolves the string resource to a key name, then looks that name up in the decrypted
		// appKeys. The result is null when the key is absent.
		return getKeyValue(context.getString(keyId));
	}
	
	//-- Init App
	public void initApp(Context context) {
		// The config has to be restored before anything reads validApp, decorDays,
		// offlineWarnCount or the server time.
		try {
			String appCfg = PrefSave.getStr("AppCfg_Config");
			// With no saved config this default parses as: validApp false, decorDays 0,
			// offlineWarnCount 1, serverTimeSec 0. The zero is then replaced by the device clock,
			// and the fifth field is never read.
			if (appCfg == null) appCfg = "0-0-1-00-None";
			// saveValue is false so that this reload does not write the same string back to
			// preferences.
			loadAppConfig(appCfg, false);
			
			// Replaces appKeys with a freshly decrypted set on every call.
			loadAppKeys(context);
			
			// BetaVersion PaintOnly
			if (AppMain.isBetaVersion()) {
				//-- Init stroke paint
				cyanStrokePaint = new Paint();
				cyanStrokePaint.setAntiAlias(true);
				cyanStrokePaint.setColor(Color.CYAN);
				// Widths are given in dp and converted to pixels, so the debug strokes look the
				// same on screens of any density.
				cyanStrokePaint.setStrokeWidth(AppUtil.dp2Px(1.2F));
				cyanStrokePaint.setStyle(Paint.Style.STROKE);
				
				//-- Init dashed paint
				dashedPaint = new Paint();
				dashedPaint.setAntiAlias(true);
				dashedPaint.setStrokeWidth(AppUtil.dp2Px(1.2F));
				dashedPaint.setStyle(Paint.Style.STROKE);
				dashedPaint.setColor(Color.LTGRAY);
		        float dash = AppUtil.dp2Px(6);
		        // Dash pattern of 6dp drawn followed by 3dp skipped, starting at phase 0.
		        dashedPaint.setPathEffect(new DashPathEffect(new float[] {dash, dash / 2}, 0));
				
				//-- Init text paint
				textPaint = new Paint();
				textPaint.setAntiAlias(true);
				textPaint.setDither(true);
				textPaint.setColor(Color.CYAN);
			    textPaint.setTextSize(AppUtil.dp2Px(15F));
			}	
			
		} catch (Exception ex) {
			// A failure part-way through can leave some paints null, and the debug drawers then
			// end in their own catch blocks.
			AppUtil.handleException(ex);
		}
	}//-End of InitApp

	//----------------------------------------------------------
	//-- Static Utility Regions
	//----------------------------------------------------------
	//-- Get App KeyValues
	public static String getKeyValue(String key) {
		try {
			// Depends on loadAppKeys having set appKeys. If it is still null, has() throws a
			// NullPointerException, which lands in the catch and yields null.
			if (appKeys.has(key)) return appKeys.getString(key);
		} catch (Exception e) {
			AppUtil.handleException(e);
		}
		return null;
	}
	
	//-- Add Decoration Tab Button in BottomMenu
	public static Button addDecoTabButton(ViewGroup viewGroup, String text, int txtColor, View.OnClickListener clickListener) {
		try {
			Context context = viewGroup.getContext();
			
			// Create Button
			Button newBtn = new Button(context);
			newBtn.setTextColor(txtColor);
			newBtn.setText(text);
			int px = AppUtil.dp2Px(2.0F);
			newBtn.setPadding(px, 0, px, 0);
			// The dimension resource is already in pixels, so it is applied with COMPLEX_UNIT_PX
			// to avoid scaling it a second time.
			newBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(ResDimen.tabTextSize));
			newBtn.setBackgroundResource(ResDrawable.tabButtonBg);
			newBtn.setOnClickListener(clickListener);
			
			// Add Button
			ViewGroup.MarginLayoutParams layParam = new LinearLayout.LayoutParams(AppUtil.dp2Px(85.0F),
                                                                  				  AppUtil.dp2Px(30.0F));
			// Fixed 85x30dp buttons with a 5dp left gap; the LinearLayout params suit a horizontal
			// LinearLayout parent.
			layParam.setMargins(AppUtil.dp2Px(5), 0, 0, 0);
			viewGroup.addView(newBtn, layParam);
			
			return newBtn;
		} catch (Exception ex) {
			AppUtil.handleException(ex);
			// Callers get null when the button could not be created or added.
			return null;
		}
	}
	
	//-- addNewChoiceItem (Checkmark)
	public static boolean addNewChoiceItem(ViewGroup viewGroup,
	                                       int iconId, 
	                                       String text,
	                                       boolean hasCheck,
	                                       View.OnClickListener clickListener) {
		try {
			Context context = viewGroup.getContext();
			
			// Choice rows use 15dp vertical spacing, a 32dp icon and a 17dp title in white.
			// hasCheck becomes the icon highlight background.
			return addNewLayoutItem(viewGroup,
			                        AppUtil.dp2Px(15),
			                        iconId,
			                        AppUtil.dp2Px(32),
			                        text,
			                        AppUtil.dp2Px(17),
			                        Color.WHITE,
			                        hasCheck,
			                        clickListener);

		} catch (Exception ex) {
			AppUtil.handleException(ex);
		}
		return false;
		
	}//-End of addNewChoiceItem
		
	//-- AddNewLayoutItem
	public static boolean addNewLayoutItem(ViewGroup viewGroup,
	                                       int verticalMargin,
	                                       int iconId, 
	                                       int iconSize,
	                                       String title,
	                                       float titleSize,
	                                       int titleColor,
	                                       boolean hasHighlight,
	                                       View.OnClickListener clickListener) {
		try {
			Context context = viewGroup.getContext();
			
			//-- Add linear
			LinearLayout menuVLay = new LinearLayout(context);
	        // Each row is horizontal: a square icon on the left and a title that takes the rest of
	        // the width.
	        menuVLay.setOrientation(LinearLayout.HORIZONTAL);
	        ViewGroup.MarginLayoutParams layParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
                                                                                  ViewGroup.LayoutParams.WRAP_CONTENT);
	        layParam.setMargins(0, verticalMargin, 0, verticalMargin);
	        menuVLay.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
	        menuVLay.setLayoutParams(layParam);
	        menuVLay.setBackgroundResource(ResDrawable.menuItemBg);
	        
	        // The listener is set on the whole row, so a tap anywhere on it counts. With a null
	        // listener the row is not made clickable.
	        if (clickListener != null) {
		        menuVLay.setOnClickListener(clickListener);
	        }
	        // 5dp of right padding keeps the title text off the row's right edge.
	        menuVLay.setPadding(0, 0, AppUtil.dp2Px(5), 0);
	        
	    	//-- Add iconItem Hlay
	        ImageView iconItem = new ImageView(context);
	        // The icon is a square of iconSize pixels, and its 3dp padding is taken from inside
	        // that square.
	        layParam = new LinearLayout.LayoutParams(iconSize, iconSize);
	        int imagePadding = AppUtil.dp2Px(3);
	        iconItem.setPadding(imagePadding, imagePadding, imagePadding, imagePadding);
	    	iconItem.setLayoutParams(layParam);
	    	iconItem.setScaleType(ImageView.ScaleType.FIT_CENTER);
	    	iconItem.setImageResource(iconId);
	    	// The highlight background sits behind the icon's padding, so it shows as a frame
	    	// around the image.
	    	if (hasHighlight) iconItem.setBackgroundResource(ResDrawable.iconHighlightBg);
	    	menuVLay.addView(iconItem);
	    	
	    	//-- Add title text
	    	TextView label = new TextView(context);
	    	// Weight 1 lets the label absorb all width the icon does not use.
	    	layParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 
                                                     ViewGroup.LayoutParams.WRAP_CONTENT, 1);
	        layParam.setMargins(AppUtil.dp2Px(5), 0, 0, 0);
	        label.setLayoutParams(layParam);
	        label.setTextColor(titleColor);
	        // titleSize is already in pixels, as both callers pass dp2Px or getDimension results.
	        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize);
			label.setText(title);
			menuVLay.addView(label);
			
	    	//-- Add vLay
	        layParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
	                                                 ViewGroup.LayoutParams.WRAP_CONTENT);
	    	viewGroup.addView(menuVLay, layParam);
		    
		    // Returns true only after the row has been added; every failure returns false through
		    // the catch.
		    return true;
		
		} catch (Exception ex) {
			AppUtil.handleException(ex);
		}
		return false;
	}
	
	//-- AddNewMenuItem (image + text)
	public static boolean addNewMenuItem(ViewGroup viewGroup,
					                     int iconId, 
					                     String title,
					                     View.OnClickListener clickListener) {
		try {
			Context context = viewGroup.getContext();

			// Menu rows are tighter than choice rows: 5dp spacing, a 25dp icon, the menu text-size
			// dimension and no highlight.
			return addNewLayoutItem(viewGroup,
			                        AppUtil.dp2Px(5),
			                        iconId,
			                        AppUtil.dp2Px(25),
	                                title,
			                        context.getResources().getDimension(ResDimen.menuTextSize),
			                        Color.WHITE,
	                                false,
			                        clickListener);

		} catch (Exception ex) {
			AppUtil.handleException(ex);
		}
		return false;
		
	}//-End of addNewMenuItem
		
	/**
	 * Adds a 35x35dp tool button: a text Button when imageId is 0, otherwise an ImageButton. A
	 * label of the form "A|B" switches the button into toggle mode, and each click then flips a
	 * Boolean kept in the view's tag before the caller's listener runs. Returns the added view, or
	 * null on failure.
	 */
	public static View addNewToolButton(ViewGroup viewGroup, int imageId, String label, boolean isChecked, View.OnClickListener clickListener) {
		try {
			// one of "imageId, label" must not be null
			if (imageId == 0 && label == null) {
				// Thrown on purpose, so that the catch below returns null for a button with
				// neither an image nor text.
				throw new Exception("Invalid debug button!");
			}
			// When both an image and a label are given, the image wins and the label only decides
			// whether the button toggles.
			boolean isText = (imageId == 0);// only use label if no specific imageId
			// Example: "On|Off" gives divideIndex 2, checked label "On" and unchecked label "Off".
			// Without '|' both labels are the whole text and the button never toggles.
			int divideIndex = (label != null ? label.indexOf('|') : -1);
			boolean hasCheckedMode = (divideIndex >= 0);
			String checkedLabel1, checkedLabel2;
			if (!hasCheckedMode) {
				checkedLabel1 = checkedLabel2 = label;
			} else {
				checkedLabel1 = label.substring(0, divideIndex);
				checkedLabel2 = label.substring(divideIndex + 1);
			}
			
			// The 5dp bottom margin spaces buttons stacked in a vertical container.
			ViewGroup.MarginLayoutParams param = new LinearLayout.LayoutParams(AppUtil.dp2Px(35), AppUtil.dp2Px(35));
			param.setMargins(0, 0, 0, AppUtil.dp2Px(5));
			
			Context context = viewGroup.getContext();
			
			View btnView;
			if (isText) {
				Button btn = new Button(context);
				// The first label shows while checked and the second while unchecked.
				btn.setText(isChecked ? checkedLabel1 : checkedLabel2);
				btn.setTextColor(Color.WHITE);
				btn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10F);
				btnView = btn;
			} else {
				ImageButton btn = new ImageButton(context);
				btn.setScaleType(ImageView.ScaleType.FIT_CENTER);
				btn.setImageResource(imageId);
				btnView = btn;
			}
			
			//-- Set parameters!
			btnView.setLayoutParams(param);
			// The checked background is used only in toggle mode; a plain button always gets the
			// normal background.
			btnView.setBackgroundResource((hasCheckedMode && isChecked) ? ResDrawable.toolButtonCheckedBg : ResDrawable.toolButtonBg);
			// The click handler casts this tag back to boolean, so nothing else may replace the
			// tag on these views.
			btnView.setTag(isChecked);
			// Toggling happens before clickListener runs, so the callback can read the new state
			// from view.getTag().
			btnView.setOnClickListener(view -> { 
				//-- HasChecked
				if (hasCheckedMode) {
					//-- Toggle checked status
					boolean newChecked = !((boolean) view.getTag());
					view.setTag(newChecked);
					
					//-- Change text! (If there is two labels)
					if (isText) {
						((Button) view).setText(newChecked ? checkedLabel1 : checkedLabel2);
					} 
					view.setBackgroundResource(newChecked ? ResDrawable.toolButtonCheckedBg : ResDrawable.toolButtonBg);
				}
				
				if (clickListener != null) clickListener.onClick(view);
	        });
	        // Added without explicit params, so the view keeps the 35dp params set on it above.
	        viewGroup.addView(btnView);
	        
	        return btnView;
	        
		} catch (Exception ex) {
			AppUtil.handleException(ex);
			return null;
		}
	}//-End of addNewToolButton
	
	//-- Quick - Add Decoration Tab Button in BottomMenu
	public static Button addQuickTabButton(ViewGroup viewGroup, String text, int txtColor, View.OnClickListener clickListener) {
		try {
			// Same build as addDecoTabButton but more compact: 3dp padding, 25dp height and a 3dp
			// left margin.
			Context context = viewGroup.getContext();
			
			// Create Button
			Button newBtn = new Button(context);
			newBtn.setTextColor(txtColor);
			newBtn.setText(text);
			int px = AppUtil.dp2Px(3.0F);
			newBtn.setPadding(px, 0, px, 0);
			newBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(ResDimen.tabTextSize));
			newBtn.setBackgroundResource(ResDrawable.tabButtonBg);
			newBtn.setOnClickListener(clickListener);
			
			// Add Button
			ViewGroup.MarginLayoutParams layParam = new LinearLayout.LayoutParams(AppUtil.dp2Px(85.0F),
                                                                                  AppUtil.dp2Px(25.0F));
			layParam.setMargins(AppUtil.dp2Px(3), 0, 0, 0);
			viewGroup.addView(newBtn, layParam);
			
			return newBtn;
		} catch (Exception ex) {
			AppUtil.handleException(ex);
			return null;
		}
	}
	
	//-- AppKey Generator
	public static String appKeyGenerator(Context context, String key, int mode) {
		// Picks a table by mode: 1, 2 or 3. With any other mode keyText stays empty, the modulo
		// below divides by zero, and the ArithmeticException is not caught here.
		String alphabet = context.getString(ResString.keyAlphabet);
		String keyText = mode == 1 ? context.getString(ResString.keyTable1) : "";
		if (mode == 2) keyText = context.getString(ResString.keyTable2);
		if (mode == 3) keyText = context.getString(ResString.keyTable3);
		
		// For each key character, its position in the alphabet is reduced modulo the table length.
		// Every occurrence of the table character at that position is then replaced by the key
		// character. Each key character must appear in the alphabet, because an index of -1 makes
		// charAt throw.
		for (int i = 0; i < key.length(); i++) {
			char ch = key.charAt(i);
			int index1 = alphabet.indexOf(ch);
			int index2 = index1 % keyText.length();
			// Hypothetical trace: alphabet "abc", table "xyz", key "b". The index is 1 and 1 % 3
			// is 1, so 'y' becomes 'b', giving "xbz". Mode 1 then appends the key to give "xbzb".
			keyText = keyText.replace(keyText.charAt(index2), ch);	
		}
		
		// Mode 1 appends the key, while modes 2 and 3 prepend it, so the same seed yields
		// different keys per mode.
		if (mode == 1) keyText += key;
		if (mode == 2) keyText = key + keyText;
		if (mode == 3) keyText = key + keyText;
		return keyText;
	}
	
	//-- CheckDownloadFile
	public static boolean checkDownloadFile(String downloadUrl, String filePath) {
		// Keeps a cached download at filePath and refreshes it once it is older than 30 days.
		Log.d(logTag, "# checkDownloadFile " + downloadUrl);
		
		try {
			//-- Check for file exists
			File srcDecor = new File(filePath);
			if (srcDecor.exists()) {
				//-- Re-download if older than 30 days
				long timeDiff = (System.currentTimeMillis() - srcDecor.lastModified()) / 86400000L;
				boolean reDownload = timeDiff > 30;
				Log.d(logTag, " Elapsed days = " + timeDiff + ". Re-download = " + reDownload);
				
				//-- Re-download!
				if (reDownload) LibNet.downloadFile(downloadUrl, filePath);
				// Returns true because a copy already exists, whether or not the refresh download
				// succeeded.
				return true;
			
			} else {
				// With no local copy, the result is whatever the download reports.
				return LibNet.downloadFile(downloadUrl, filePath);
			}
			
		} catch (Exception ex) {
			AppUtil.handleException(ex);
		}
		return false;
	}
	
	//-- CreateNotificaionChannel
	public static void createNotificaionChannel(Context context) {
		try {
			// Notification channels exist only from API 26 onward, so older devices skip this step
			// entirely.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// Notifications must be posted with this same channel id to land in this channel.
				NotificationChannel mChannel = new NotificationChannel("bestiecam_channel", "BestieCam", NotificationManager.IMPORTANCE_DEFAULT);
				mChannel.enableLights(true);
				mChannel.setLightColor(Color.RED);
				mChannel.enableVibration(true);
				mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
				mChannel.setDescription("BestieCam - Beauty Makeover!");
				
				NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.createNotificationChannel(mChannel);
			}
		} catch (Exception ex) {
			AppUtil.handleException(ex);
		}
	}//-End of CreateNotificaionChannel
	
	//-- DrawBitmap (with value checking)
	public static void drawBitmap(Canvas canvas, Bitmap bitmap, int drawType, Paint pnt) {
		try {
			int cWidth = canvas.getWidth();
			int cHeight = canvas.getHeight();
			int bWidth = bitmap.getWidth();
			int bHeight = bitmap.getHeight();
			// Compares aspect ratios. Example: a 400x200 bitmap (ratio 2.0) on a 300x300 canvas
			// (ratio 1.0) counts as wide.
			boolean isWide = (bWidth / (float) bHeight) > (cWidth / (float) cHeight);
			
			//-- Image draw area
			Rect rectSrc = new Rect(0, 0, bWidth, bHeight);
			RectF rectDst = new RectF(0, 0, bWidth, bHeight);
			
			//-- Set rectDst by drawType
			if (drawType == scTypeSketch) {
				// Sketch stretches the bitmap to the canvas and ignores its aspect ratio.
				rectDst.set(0, 0, cWidth, cHeight);
				
			} else 
			if (drawType == scTypeCropCenter || 
				drawType == scTypeCropStart || 
				drawType == scTypeCropEnd) {

				//-- Wide image (use top/bottom)	
				if (isWide) {
					// Crop on a wide image matches the heights and lets the width overflow. With
					// 400x200 on 300x300: ratio 1.5, size 600x300, overflow 300.
					float ratio = cHeight / (float) bHeight;
					float width = bWidth * ratio;
					float height = bHeight * ratio;
					float offset = 0;
					
					float mDiff = Math.abs(width - cWidth);
					// Continuing the example, Center shifts left by 150 to give (-150,0,450,300),
					// End shifts by the full 300, and Start keeps offset 0.
					if (drawType == scTypeCropCenter) offset = -mDiff / 2;
					else if (drawType == scTypeCropEnd) offset = -mDiff;
					rectDst.set(offset, 0, width + offset, height);
				
				//-- Tall image (use left/right)
				} else {
					// Crop on a tall image matches the widths and lets the height overflow, so the
					// shift is applied on the y axis.
					float ratio = cWidth / (float) bWidth;
					float width = bWidth * ratio;
					float height = bHeight * ratio;
					float offset = 0;
					
					float mDiff = Math.abs(height - cHeight);
					if (drawType == scTypeCropCenter) offset = -mDiff / 2;
					else if (drawType == scTypeCropEnd) offset = -mDiff;
					rectDst.set(0, offset, width, height + offset);
				}
			
			} else 
			if (drawType == scTypeFitCenter ||
				drawType == scTypeFitStart ||
				drawType == scTypeFitEnd) {
				
				//-- Wide image (use left/right)
				if (isWide) {
					// Fit on a wide image matches the widths and leaves bands above and below.
					// With 400x200 on 300x300: ratio 0.75, size 300x150, band total 150.
					float ratio = cWidth / (float) bWidth;
					float width = bWidth * ratio;
					float height = bHeight * ratio;
					float offset = 0;
					
					float mDiff = Math.abs(height - cHeight);
					// Continuing the example, Center moves down by 75 to give (0,75,300,225), End
					// moves by 150, and Start stays at the top.
					if (drawType == scTypeFitCenter) offset = mDiff / 2;
					else if (drawType == scTypeFitEnd) offset = mDiff;
					rectDst.set(0, offset, width, height + offset);
				
				//-- Tall image (use top/bottom)
				} else {	
					// Fit on a tall image matches the heights and leaves bands at the left and
					// right.
					float ratio = cHeight / (float) bHeight;
					float width = bWidth * ratio;
					float height = bHeight * ratio;
					float offset = 0;
					
					float mDiff = Math.abs(width - cWidth);
					if (drawType == scTypeFitCenter) offset = mDiff / 2;
					else if (drawType == scTypeFitEnd) offset = mDiff;
					rectDst.set(offset, 0, width + offset, height);
				}
			}
			
			//-- Do DrawBitmap!
			canvas.drawBitmap(bitmap, rectSrc, rectDst, pnt);
			
		} catch (Exception ex) {
			AppUtil.handleException(ex);
		}
	}//-End of DrawBitmap
	
	//-- DrawCubicEyes
	public static void drawCubicEyes(Canvas c, List<PointF> pts, Paint paint) {
		try {
			Path path = new Path();

			// Needs at least one point, since an empty list throws and is swallowed. The first
			// point is both the start and the end of the closed outline.
			PointF centerPoint = pts.get(0);
			path.moveTo(centerPoint.x, centerPoint.y);
			// Runs size times. The final segment goes from the last point back to the first.
			for (int ei = 1; ei <= pts.size(); ei++) {
				PointF pt1 = pts.get(ei - 1);
				PointF pt2 = (ei == pts.size() ? centerPoint : pts.get(ei));
				// The middle control point sits at the midpoint in x. When moving right it takes
				// the smaller y, which is higher on screen; when moving left it takes the larger
				// y. Traversed in order, the outline therefore bows up on one side and down on the
				// other.
				float ctPy = pt2.x > pt1.x ? Math.min(pt2.y, pt1.y) : Math.max(pt2.y, pt1.y);
				path.cubicTo(pt1.x, pt1.y, 
						(pt2.x + pt1.x) / 2, ctPy, 
						pt2.x, pt2.y);
			}
			path.lineTo(centerPoint.x, centerPoint.y);
			c.drawPath(path, paint);
			
		} catch (Exception ex) {
			AppUtil.handleException(ex);
		}
	}//-End of DrawCubicEyes
	
	//-- DrawDFacesOnView
	//-- Draw Dlib Face (view mode)
	public static void drawDFacesOnView(Canvas canvas, Matrix matrixView, float[] dFaces, int faceCount) {
		try {
			//-- Init paint
			Paint linePaint = new Paint();
			linePaint.setAntiAlias(true);
			linePaint.setColor(Color.GREEN);
			linePaint.setStrokeWidth(AppUtil.dp2Px(2F));
			linePaint.setStyle(Paint.Style.STROKE);
			
			Paint txtPaint = new Paint();
			txtPaint.setAntiAlias(true);
			txtPaint.setDither(true);
			txtPaint.setColor(Color.CYAN);
		    // Text size follows the view scale, so labels keep a constant size relative to the
		    // photo.
		    txtPaint.setTextSize(matrixView.mapRadius(30F));
			
			//-- Draw all faces
			for (int i = 0; i < faceCount; i++) {
				//-- Rectangle area (16 values per face)
				int offset = i * 16;
				float left = dFaces[offset + 0];
				float top = dFaces[offset + 1];
				float right = dFaces[offset + 2];
				float bottom = dFaces[offset + 3];
				
				// Map the rect to view-> Draw on view
				RectF viewRect = new RectF(left, top, right, bottom);
				// Face coordinates are in image space; the matrix maps them to view space before
				// drawing.
				matrixView.mapRect(viewRect);
				linePaint.setColor(Color.GREEN);
				canvas.drawRect(viewRect, linePaint);
				
				// Show face label/value on the rect corner
				int confValue = (int) dFaces[offset + 4];
				int faceSrc = (int) dFaces[offset + 5];
				// The label shows the detector name, the face index, the confidence, and width and
				// height in image units. Example: left 10, right 110 gives a width of 100.
				String text = String.format("%s [%d] [%d] (%d, %d)", 
						AppHelper.getFacedText(faceSrc), i, confValue, (int) (right - left), (int) (bottom - top));
				txtPaint.setTextSize(30);
				canvas.drawText(text, viewRect.left, viewRect.top - 20, txtPaint);
				
				// Draw the points
				linePaint.setColor(Color.YELLOW);
				// The five points start after the rectangle, confidence and code, at offsets 6
				// through 15.
				for (int pi = 0; pi < 5; pi++) {
					//-- Point
					int offset2 = offset + 6 + pi * 2;// 6: rect(4) + conf(1) + src(1)
					float[] points = {dFaces[offset2], dFaces[offset2 + 1]};
					matrixView.mapPoints(points);
					canvas.drawCircle(points[0], points[1], 5, linePaint);
					
					//-- Value
					txtPaint.setTextSize(20F);
					canvas.drawText(pi + "", points[0] + 5F, points[1] - 5F, txtPaint);
				}
			}
			
		} catch (Exception ex) {
			AppUtil.handleException(ex);
		}
		
	}//-End of DrawDFacesOnView
	
	//-- DrawDLandmarkOnPhoto (DLib - 68 points)
	//-- For drawing on photo
	public static void drawDLandmarkOnPhoto(Bitmap photo, float[] dFaces, int faceCount) {
		try {
			// Draws straight into the photo, so the bitmap must be mutable; Canvas rejects
			// immutable bitmaps with an exception.
			Canvas can = new Canvas(photo);
			
			//-- Paint Pen
			Paint penPaint = new Paint();
			penPaint.setAntiAlias(true);
			penPaint.setColor(Color.YELLOW);
			penPaint.setStrokeWidth(1.2F);
			penPaint.setStyle(Paint.Style.STROKE);
			
			//-- Paint ptBrush
			Paint brushPaint = new Paint();
			brushPaint.setAntiAlias(true);
			brushPaint.setDither(true);
			brushPaint.setColor(Color.WHITE);
			brushPaint.setStyle(Paint.Style.FILL);
			
			//-- Paint txtPaint
			Paint txtPaint = new Paint();
			txtPaint.setAntiAlias(true);
			txtPaint.setDither(true);
			txtPaint.setColor(Color.GREEN);
			// -- Text size from the distance of two landmark points
			float ptWidth = 5F;
			// Indices 100 to 103 are landmarks 50 and 51 of the first face, and that one distance
			// sizes the text for every face.
			float eyeDist = MathUtil.spacing(dFaces[100], dFaces[101], dFaces[102], dFaces[103]);
			float txtSize = eyeDist / 3F;
			// The point gap is a third of that distance, capped at 5, and the text is three times
			// the gap. Example: distance 9 gives gap 3 and text 9. Distance 30 gives 10, capped to
			// 5, so text 15.
			txtSize = Math.min(ptWidth, txtSize);
			ptWidth = txtSize;
			txtSize *= 3;
		    txtPaint.setTextSize(txtSize);
		    
			// 68 points (x, y) followed by the face info; 152 values per face
		    float[] points = null;
			for (int i = 0; i < faceCount; i++) {
				
				// Each face uses 152 floats, matching the landmark-mode layout of getFaceOffset.
				int faceOffset = i * 152;
				
				//-- Draw points and index
				penPaint.setColor(Color.CYAN);
				txtPaint.setColor(Color.YELLOW);
				for (int j = 0; j < 68; j++) {
					//-- Draw circle point
					int pOffset = faceOffset + j * 2;// (points[]: x,y -> 2 per step)
					points = new float[]{dFaces[pOffset + 0], dFaces[pOffset + 1]};
					
					//-- Draw point! [Cyan]
					can.drawCircle(points[0], points[1], 2, penPaint);

					// -- Draw index number [Yellow]
					can.drawText(j + "", points[0] + 5F, points[1] - ptWidth, txtPaint);
				}
				
				//--  Draw bounding box and info
				int pOffset = faceOffset + 68 * 2;// 68: points, 2: x,y
				penPaint.setStrokeWidth(1.8000001F);
				penPaint.setColor(Color.GREEN);
				can.drawRect(dFaces[pOffset + 0], dFaces[pOffset + 1],
						dFaces[pOffset + 2], dFaces[pOffset + 3], penPaint);
				
				// -- Show face label/value on the rect corner
				String information = String.format("%s [%d] %d (%d, %d)",
						AppHelper.getFacedText((int) dFaces[pOffset + 7]),
						i, (int) dFaces[pOffset + 6], (int) (dFaces[pOffset + 2] - dFaces[pOffset + 0]),
						(int) (dFaces[pOffset + 3] - dFaces[pOffset + 1]));
				txtPaint.setTextSize(txtSize + 5);
				
				txtPaint.setColor(Color.CYAN);
				can.drawText(information, dFaces[pOffset + 0], dFaces[pOffset + 1] - txtSize + 5, txtPaint);

				//-- Eye corner lines
				penPaint.setStrokeWidth(1.2F);
				penPaint.setColor(Color.YELLOW);
				// Offsets 72 to 79 are landmarks 36 and 39, and offsets 84 to 91 are landmarks 42
				// and 45; a line joins each pair.
				can.drawLine(dFaces[faceOffset + 72], dFaces[faceOffset + 73], dFaces[faceOffset + 78], dFaces[faceOffset + 79], penPaint);
				can.drawLine(dFaces[faceOffset + 84], dFaces[faceOffset + 85], dFaces[faceOffset + 90], dFaces[faceOffset + 91], penPaint);
				
				//-- Draw Eye-center(white), eye outlines(green)
				penPaint.setColor(Color.WHITE);
				// The white circles sit at the midpoints of those two landmark pairs.
				can.drawCircle((dFaces[faceOffset + 72] + dFaces[faceOffset + 78]) / 2, (dFaces[faceOffset + 73] + dFaces[faceOffset + 79]) / 2, 3, penPaint);
				can.drawCircle((dFaces[faceOffset + 84] + dFaces[faceOffset + 90]) / 2, (dFaces[faceOffset + 85] + dFaces[faceOffset + 91]) / 2, 3, penPaint);
				penPaint.setColor(Color.GREEN);
				List<PointF> viewPts = new ArrayList<>();
				// Landmarks 36 to 41, then 42 to 47, are each closed into a curved outline by
				// drawCubicEyes.
				for (int p = 36; p < 42; p++) {
					int p2 = (faceOffset + p * 2);
					viewPts.add(new PointF(dFaces[p2], dFaces[p2 + 1]));
				}
				drawCubicEyes(can, viewPts, penPaint);
				
				viewPts = new ArrayList<>();
				for (int p = 42; p < 48; p++) {
					int p2 = (faceOffset + p * 2);
					viewPts.add(new PointF(dFaces[p2], dFaces[p2 + 1]));
				}
				drawCubicEyes(can, viewPts, penPaint);
			}//-- End for faces
			
		} catch (Exception ex) {
			AppUtil.handleException(ex);
		}
	}//-End of DrawDLandmarkOnPhoto
	
	//-- DrawDLandmarkOnView (View only)
	public static void drawDLandmarksOnView(Canvas canvas, Matrix matrixView, float[] allLandmarks, int faceCount) {
		try {
			//-- Int values
			float ptR = getDViewPtsR(matrixView);
			// Text size comes from the first face only: values 3 minus 1, divided by 3. Without
			// landmark mode these are the rectangle's bottom and top, so this is a third of the
			// face height. The result is mapped to view scale and clamped to 10 to 20dp.
			float ptText = (allLandmarks[3] - allLandmarks[1]) / 3;
			ptText = MathUtil.clamp(matrixView.mapRadius(ptText), AppUtil.dp2Px(10), AppUtil.dp2Px(20));
			
			//-- Init paint
			textPaint.setTextSize(ptText);
			textPaint.setColor(Color.CYAN);
			
			//-- All Faces
			for (int fi = 0; fi < faceCount; fi++) {
				//-- Draw 68 pts
				if (landmarkMode) {
					// Landmark points are drawn only in landmark mode, because only that layout
					// carries 68 points per face.
					int offsetLandmark = getLandmarkOffset(fi);
					textPaint.setColor(Color.YELLOW);
					for (int pi = 0; pi < 68; pi++) {
						// -- Map points + draw point
						int pOffset2 = offsetLandmark + pi * 2;
						float[] pt1 = new float[]{allLandmarks[pOffset2], allLandmarks[pOffset2 + 1]};
						matrixView.mapPoints(pt1);

						// -- Draw point
						cyanStrokePaint.setColor(Color.WHITE);
						canvas.drawCircle(pt1[0], pt1[1], 2, cyanStrokePaint);
						cyanStrokePaint.setColor(Color.GREEN);
						canvas.drawCircle(pt1[0], pt1[1], ptR, cyanStrokePaint);
						// -- Draw ptIndex
						canvas.drawText(pi + "", pt1[0] + 5F, pt1[1] - 5F, textPaint);
					}
				}
				
				//-- Draw rect
				cyanStrokePaint.setColor(Color.GREEN);
				// In landmark mode the info block begins 136 floats into each face's 152, and
				// without it each face starts every 16 floats.
				int offset = getFaceOffset(fi);
				
				//-- Get mapped RectF
				RectF rect = new RectF(allLandmarks[offset + 0], allLandmarks[offset + 1], 
										allLandmarks[offset + 2], allLandmarks[offset + 3]);
				matrixView.mapRect(rect);
				canvas.drawRect(rect, cyanStrokePaint);
				
				//-- Draw information text
				textPaint.setColor(Color.CYAN);
				String text = String.format("%s [%d] %d (%d, %d)",
						AppHelper.getFacedText((int)allLandmarks[offset + 7]),
						fi, (int)allLandmarks[offset + 6],
						(int)(allLandmarks[offset + 2] - allLandmarks[offset + 0]),
						(int)(allLandmarks[offset + 3] - allLandmarks[offset + 1]));
				canvas.drawText(text, rect.left, rect.top - 20, textPaint);

				//-- MapPts
				float[] eyeCenter = {allLandmarks[offset + 4], allLandmarks[offset + 5]};
				matrixView.mapPoints(eyeCenter);
				canvas.drawCircle(eyeCenter[0], eyeCenter[1], ptR, cyanStrokePaint);

			}//-End for fi
			
		} catch (Exception ex) {
			AppUtil.handleException(ex);
		}
	}//-End of DrawDLandmarksOnView
	
	//-- DrawDPtsOnView (All points)
	public static void drawDPtsOnView(Canvas canvas, Matrix matrixView, float[] allPts, int colorValue) {
		try {
			// Points here are drawn 1.5 times larger than the landmark rings.
			float ptR = getDViewPtsR(matrixView) * 1.5F;
			textPaint.setColor(Color.YELLOW);
			// Text is 2.5 times the ring radius, clamped to 10 to 20dp.
			float ptText = MathUtil.clamp(ptR * 2.5F, AppUtil.dp2Px(10), AppUtil.dp2Px(20));
			
			textPaint.setTextSize(ptText);
			
			//-- For all Points
			for (int pi = 0; pi < allPts.length / 2; ++ pi) {
				//-- Draw 1 Pt
				int pOff = pi * 2;
				float[] pt1 = new float[]{allPts[pOff + 0], allPts[pOff + 1]};
				matrixView.mapPoints(pt1);
				cyanStrokePaint.setColor(Color.WHITE);
				canvas.drawCircle(pt1[0], pt1[1], 2, cyanStrokePaint);
				
				cyanStrokePaint.setColor(colorValue);
				canvas.drawCircle(pt1[0], pt1[1], ptR, cyanStrokePaint);
				
				// Index labels are offset by one radius up and right, so they clear their ring.
				canvas.drawText(pi + "", pt1[0] + ptR, pt1[1] - ptR, textPaint);
			}
			
		} catch (Exception ex) {
			AppUtil.handleException(ex);
		}
	}//-End of DrawDPtsOnView
	
	//-- DrawRectSign
	public static void drawRectSign(Canvas canvas, RectF rectSize, float horzOffset, float vertOffset, boolean dash) {
		try {
			// The dashed paint and the solid paint both come from initApp's beta-only setup.
			Paint pnt = dash ? dashedPaint : cyanStrokePaint;
			canvas.drawRect(rectSize, pnt);
			
			// The V mark is drawn only when both fractions are positive. It runs from the top-left
			// corner down to an inner point and back up to the top-right corner.
			if (horzOffset > 0 && vertOffset > 0) {
				// Example: a 100x50 rectangle at the origin with fractions 0.5 and 0.4 puts the
				// inner point at (50,20).
				float width = horzOffset * rectSize.width();
				float height = vertOffset * rectSize.height();
				
				canvas.drawLine(rectSize.left, rectSize.top, rectSize.left + width, rectSize.top + height, pnt);
				canvas.drawLine(rectSize.left + width, rectSize.top + height, rectSize.right, rectSize.top, pnt);
				
				// The shared paint is left yellow after these rings; other callers set their own
				// color before drawing.
				cyanStrokePaint.setColor(Color.WHITE);
				canvas.drawCircle(rectSize.left + width, rectSize.top + height, 2, cyanStrokePaint);
				
				cyanStrokePaint.setColor(Color.YELLOW);
				canvas.drawCircle(rectSize.left + width, rectSize.top + height, 7, cyanStrokePaint);
			}
			
		} catch (Exception ex) {
			AppUtil.handleException(ex);
		}
	}
	
	//-- getAlphaBitmap
	private static Bitmap alphaBitmap;
	/**
	 * Hands out one cached ALPHA_8 bitmap. A bitmap of the same size comes back with its old
	 * contents, not cleared. A new size recycles the previous bitmap, so callers must drop any
	 * earlier reference.
	 */
	public static Bitmap getAlphaBitmap(int width, int height) {
		try {
			//-- Check for bitmap and size
			if (alphaBitmap == null) {
				alphaBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
				
			} else 
			if (alphaBitmap.getWidth() != width || 
				alphaBitmap.getHeight() != height) {			
				alphaBitmap.recycle();
				alphaBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
			}
			
			return alphaBitmap;
		
		} catch (Exception ex) {
			AppUtil.handleException(ex);
		}
		return null;
	}//-End of GetAlphaBitmap
	
	//-- getDViewPtsR
	public static float getDViewPtsR(Matrix matrixView) {
		// Point radius is 3dp when the view matrix is at scale 1 or more. When zoomed out it
		// shrinks with the matrix; for example, a scale of 0.5 gives 1.5dp. It never grows past
		// 3dp.
		float ptR = AppUtil.dp2Px(3.0F);
		return Math.min(matrixView.mapRadius(ptR), ptR);
	}

	//-- getFaceOffset
	public static int getFaceOffset(int fi) {
		// Example for face 1: landmark mode gives 136 + 152 = 288, otherwise 16.
		return landmarkMode ? 136 + fi * 152 : fi * 16;// face info follows the 68 points (2*68)
	}

	//-- GetFaceRect
	public static Rect getFaceRect(int offset, float[] allLandmarks) {
		try {
			// The parameter named offset is a face index; it is turned into an array offset here.
			// The coordinates are truncated to int.
			int faceOffset = getFaceOffset(offset);
			return new Rect((int)allLandmarks[faceOffset], (int)allLandmarks[faceOffset + 1],
								(int)allLandmarks[faceOffset + 2], (int)allLandmarks[faceOffset + 3]);
		} catch (Exception ex) {
			AppUtil.handleException(ex);
		}
		return null;
	}//-End of GetFaceRect
	
	//-- getFacedText
	public static String getFacedText(int eType) {
		// Maps detector codes to label text; any other code, including 0, reads "Auto".
		if (eType == 2) return "CNN";
		if (eType == 1) return "YUNET";
		if (eType == 3) return "LBP";
		if (eType == 4) return "CAM2";
		return "Auto";
	}

	public static AppHelper getInstance() {
		if (instance == null) instance = new AppHelper();
        return instance;
	}
	
	//-- getLandmarkOffset
	public static int getLandmarkOffset(int fi) {
		// Returns -1 outside landmark mode, so callers must check landmarkMode before using the
		// result as an index.
		return landmarkMode ? fi * 152 : -1;
	}//-End of getLandmarkOffset
	
	//-- getPhotoLimitSize
	public static Bitmap getPhotoLimitSz(Bitmap paraPhoto, int limitSz) {
		try {
			int photoWidth = paraPhoto.getWidth();
			int photoHeight = paraPhoto.getHeight();
			
			//-- No need to resize
			if (photoWidth <= limitSz &&
				photoHeight <= limitSz) {
				return paraPhoto;
			}
			
			//-- Wide photo
			if (photoWidth > photoHeight) {
				// Wide example: 4000x3000 with a limit of 1000 gives height round(1000 * 0.75) =
				// 750 and width 1000.
				photoHeight = Math.round(limitSz * (photoHeight / (float) photoWidth));
				photoWidth = limitSz;
			
			//-- Tall photo
			} else {
				// Tall and square photos scale by height; for example, 2000x2000 with a limit of
				// 1000 becomes 1000x1000.
				photoWidth = Math.round(limitSz * (photoWidth / (float) photoHeight));
				photoHeight = limitSz;
			}
			
			//-- Return resized image
			return AppHelper.getVerifyPhotoSz(paraPhoto, photoWidth, photoHeight);
			
		} catch (Exception ex) {
			AppUtil.handleException(ex);
		}
		return paraPhoto;
	}
	
	//-- GetSaveFilterIcons
	public static void getSaveFilterIcons(final Activity activity, final Bitmap orgBitmap, final String assetFiltersPath, 
											final boolean decodeVideoFilter, final int iconSize, final float iconRadius, final int borderWidth) {
		Log.d(logTag, "# getSaveFilterIcons... ");
		// The work runs in doInBackground. onPreExecute shows a loading dialog and onPostExecute
		// hides it, then shows the result message in an alert.
		BackgroundTask task = new BackgroundTask() {
			@Override
			protected String doInBackground() {
				String resultMsg = "";
				try {
					//-- Create save directory
					final String saveIconsPath = MediaHelper.dataPath + assetFiltersPath;
					File saveIconsFolder = new File(saveIconsPath);
					// Icons are written under MediaHelper.dataPath plus the same relative path as
					// the asset folder.
					if (!saveIconsFolder.exists()) saveIconsFolder.mkdirs();
					
					//-- List all filter files in folder
					List<String> filterPaths_ = new ArrayList<>();
					ResMgr.getFilePaths(assetFiltersPath, filterPaths_);
					
					//-- Paint ImagePaint (for image filters)
					Paint imagePaint = new Paint();
					imagePaint.setAntiAlias(true);
					imagePaint.setDither(true);
					imagePaint.setFilterBitmap(true);
					// SCREEN blending lightens the icon with the overlay image instead of covering
					// it.
					imagePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
					
					//-- Loop all filters (-1: normal icon without filter)
					for (int i = -1; i < filterPaths_.size(); i++) {
						//-- Get src iconBitmap (resize, temp set)
						Bitmap iconBmp = Bitmap.createScaledBitmap(orgBitmap, iconSize, iconSize, true);
						
						//-- Filter Info + DrawFilter on current iconBmp
						String sftmpPath = "";
						if (i >= 0) {
							//-- Filter info
							String sftmpInfo = filterPaths_.get(i);
							String sftmpName_ = sftmpInfo.substring(sftmpInfo.lastIndexOf('/') + 1);
							// Example: a hypothetical filter "filters/warm.jpg" at i = 0 is saved
							// as "01-warm.png" in the icon folder.
							sftmpPath = String.format("%s/%02d-%s", saveIconsPath, (i + 1), sftmpName_.replace(".jpg", ".png"));
							
							//-- DrawFilter on current iconBmp
							if (decodeVideoFilter) {
								// Video filters are applied as a lookup table through TexelHelper;
								// image filters are drawn over the icon with the screen paint.
								TexelHelper.applyFilterOnImage(TexelHelper.getLoopkupFilter(sftmpInfo, 1.0F), iconBmp);
							} else {
								Bitmap filterBmp = ResMgr.getBitmapPath(sftmpInfo, 1);
								Canvas iconCan = new Canvas(iconBmp);
								RectF rectDst = new RectF(0, 0, iconBmp.getWidth(), iconBmp.getHeight());
								iconCan.drawBitmap(filterBmp, new Rect(0, 0, filterBmp.getWidth(), filterBmp.getHeight()), rectDst, imagePaint);
								filterBmp.recycle();
							}

						}
						else {
							sftmpPath = String.format("%s/00-Normal.png", saveIconsPath);
						}
						
						//-- Save rounded icon
						Bitmap saveIconBmp = BitmapHelper.getRoundedBitmap(iconBmp, iconRadius, borderWidth, -1);
						BitmapHelper.saveBitmapPNG(saveIconBmp, sftmpPath);
						saveIconBmp.recycle();
						
						//-- Recycle current iconBmp
						iconBmp.recycle();
					}//-End for
					
					resultMsg = "Success! Saved to: " + saveIconsPath;
					
				} catch (Exception ex) {
					AppUtil.handleException(ex);
					// The failure message carries the exception text, so the alert shows why the
					// save failed.
					resultMsg = "Save failed! " + ex.toString();
				}
				
				return resultMsg;	
			}//-End of doInBackground			
		
			//-- onPreExecute -> run in UI
			@Override
			protected void onPreExecute() {
				// Runs on the UI thread before the background work starts.
				DlgUtil.showLoading(activity);
			}
			
			//-- onPostExecute -> run in UI
			@Override
			protected void onPostExecute(Object result) {
				showResult((String)result);
			}
			
			//-- showResult
			protected void showResult(String result) {
				// Hides the loading dialog first, then shows the success or failure text.
				DlgUtil.hideLoading();
				Log.alertDlg(activity, "Filter icons", result);
			}
		};
		task.execute(activity);
	}//-End of getSaveFilterIcons
	
	//-- GetSaveThumbBitmap
	public static Bitmap getSaveThumbBitmap(Bitmap photo, boolean isColorImage) {
		try {
			if (thumbBitmap == null) {
				// Allocated once and then reused for every later thumbnail.
				thumbBitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
			}
			
			//-- Paint canvas
			Canvas can = new Canvas(thumbBitmap);
			// Clears to transparent, because the shared bitmap still holds the previous thumbnail.
			thumbBitmap.eraseColor(0);
			
			//-- Paint brush
			Paint pnt = new Paint();
			pnt.setAntiAlias(true);
			pnt.setDither(true);
			pnt.setFilterBitmap(true);
			pnt.setStyle(Paint.Style.FILL);
			
			RectF rectDraw = new RectF(0, 0, 200, 200);
			// The paint is opaque by default, so this oval becomes the mask that shapes the
			// thumbnail.
			can.drawOval(rectDraw, pnt);
			
			int midX = photo.getWidth() / 2;
			int midY = photo.getHeight() / 2;
			// Takes the largest centered square of the photo. Example: 800x600 gives a center of
			// (400,300), radius 300 and source (100,0,700,600).
			int radius = Math.min(photo.getWidth(), photo.getHeight()) / 2;
			
			Rect rectSrc = new Rect(midX - radius, midY - radius, midX + radius, midY + radius);

			//-- Draw FG bitmap
			pnt.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			can.drawBitmap(photo, rectSrc, rectDraw, pnt);
			
			//-- SaveBitmap!
			if (isColorImage) {
				// Only color images are saved, always to the same file name, overwriting the
				// previous thumbnail.
				String sfpath = MediaHelper.dataPath + "pthumb.png";
				BitmapHelper.saveBitmapPNG(thumbBitmap, sfpath);
			}
			
		} catch (Exception ex) {
			AppUtil.handleException(ex);
		}
		// The shared bitmap is returned even after a failure, possibly still blank or half drawn.
		return thumbBitmap;
	}
	
	//-- GetScTypeText (Scaled Photo Type Text)
	public static String getScTypeText(int scType) {
		if (scType == scTypeSketch) return "Sketch";
		if (scType == scTypeCropCenter) return "CropCenter";
		if (scType == scTypeCropStart) return "CropStart";
		if (scType == scTypeCropEnd) return "CropEnd";
		if (scType == scTypeFitCenter) return "FitCenter";
		if (scType == scTypeFitStart) return "FitStart";
		if (scType == scTypeFitEnd) return "FitEnd";
		return "None";
	}
	
	//-- getScale from matrix
	public static float getScale(Matrix matrix) {
		try {
			float[] values = new float[9];
			matrix.getValues(values);
			// Returns only the x-scale entry. For a rotated matrix this entry is the scale times
			// the cosine of the angle, not the scale itself.
			return values[Matrix.MSCALE_X];
		} catch (Exception ex) {
			AppUtil.handleException(ex);
		}
		// 1.0 means no scaling and is the fallback when the matrix cannot be read.
		return 1.0F;
	}
	
	//-- GetServerTime
	public static synchronized long getServerTime() {
		// Stored in seconds and returned in milliseconds, to compare with
		// System.currentTimeMillis.
		return serverTimeSec * 1000L;
	}
	
	//-- hasDecorDays
	public static synchronized boolean hasDecorDays() {
		// This getter and the next two are synchronized with loadAppConfig, so readers never see a
		// half-applied config.
		return decorDays > 0;
	}

	//-- hasWarnOffline
	public static synchronized boolean hasWarnOffline() {
		return offlineWarnCount > 0;
	}

	//-- isValidApp
	public static synchronized boolean isValidApp() {
		return validApp;
	}
	
	//-- LoadAppConfig (AppCfg_Config: ValidApp-DecorDays-WarnOffline-serverTime)
	public static synchronized void loadAppConfig(String appConfig, boolean saveValue) {
		Log.d(logTag, "# loadAppConfig cfg = " + appConfig);
		try {
			//-- Parse
			String[] cfgList = appConfig.split("-");
			// A string with fewer than four fields is ignored and the previous values stay.
			// Negative numbers cannot be written, because '-' is also the separator.
			if (cfgList == null || cfgList.length < 4) {
				Log.d(logTag, " Wrong app config! " + appConfig);
				return;
			}
			
			//-- Parse appcfg
			AppHelper.validApp = (AppUtil.parseInt(cfgList[0]) == 1);
			decorDays = AppUtil.parseInt(cfgList[1]);
			AppHelper.offlineWarnCount = AppUtil.parseInt(cfgList[2]);
			AppHelper.serverTimeSec = AppUtil.parseLong(cfgList[3]);
			
			// A zero or negative server time falls back to the device clock in seconds.
			if (AppHelper.serverTimeSec <= 0) {
				AppHelper.serverTimeSec = System.currentTimeMillis() / 1000L;
			}
			
			//-- Save app config to pref
			if (saveValue) {
				// Only saved when asked, so a later initApp restores exactly this string.
				PrefSave.setStr("AppCfg_Config", appConfig);
			}
			
			Log.d(logTag, String.format("AppCfg loaded! [%d, %d, %d, %d]", 
							validApp ? 1 : 0, decorDays, offlineWarnCount, serverTimeSec));
			
		} catch (Exception ex) {
			AppUtil.handleException(ex);
		}
	}//-End of LoadAppConfig
	
	//-- LoadAppKeys
	public static void loadAppKeys(Context context) {
		Log.d(logTag, "# loadAppKeys...");
		
		try {
			// Reset first, so a failed load leaves an empty set and getKeyValue returns null for
			// every key.
			appKeys = new JSONObject();
			
			//-- Key file path in assets
			String keyFilePath = "data/" + context.getString(ResString.keyFileName);
			
			//-- android: Read filename
			InputStream is = context.getResources().getAssets().open(keyFilePath);
			
			//-- Read xxtea string
			byte[] buffer = new byte[is.available()];
			is.read(buffer);
			// The file contents are turned into a string with the platform default charset before
			// decryption.
			String encryptedC = new String(buffer);
			
			//-- Decrypt
			String key = appKeyGenerator(context, context.getString(ResString.keySeed), 2);
			String orgText = XXTEA.decryptString(encryptedC, key);
			
			//-- String->JSON
			JSONObject keyList = new JSONObject(orgText);
			
		    for (Iterator<?> iter = keyList.keys(); iter.hasNext();) {
		        String elemKey = iter.next().toString();
		        String elemValue = keyList.getString(elemKey);
		        
				//-- Decrypt text & Save AppKeys
				key = appKeyGenerator(context, context.getString(ResString.keySeed), 1);
				orgText = XXTEA.decryptString(elemValue, key);
				appKeys.put(elemKey, orgText);
		    }
		    
		} catch (Exception ex) {
			AppUtil.handleException(ex);
		}
	}

	//-- LoadEditPhoto
	public static Bitmap loadEditPhoto(Uri imageUri, String imagePath, boolean fullSize) {
		Bitmap editBitmap = null;
		try {
			//-- Get photo sizes
			int minWidth = 0;
			int minHeight = 0;

			// A full-size load passes zero minimums to the decoder; otherwise the minimum depends
			// on the high-resolution setting.
			if (!fullSize) {
				if (AppMain.beautyHighRes == 0) {
					// With beautyHighRes at 0 the decode target is 1400x1400; any other value
					// targets twice the screen size.
					minWidth = 1400;
					minHeight = 1400;
				} else {
					minWidth = AppUtil.screenWidth * 2;
					minHeight = AppUtil.screenHeight * 2;
				}
			}

			//-- Load screen photo (with file path)
			if(imageUri != null) {
				editBitmap = BitmapHelper.decodeBitmapFromURI(imageUri, minWidth, minHeight);
			} else {
				editBitmap = BitmapHelper.decodeBitmapFromFile(imagePath, minWidth, minHeight);
			}

			//-- Apply Exif orientation
			if (editBitmap != null) {
				// EXIF rotation is applied afterwards, and both sources are passed so the helper
				// can read whichever is set.
				editBitmap = BitmapHelper.modifyImageExif(editBitmap, imageUri, imagePath);
			}

		} catch (Exception ex) {
			AppUtil.handleException(ex);
		}
			
		return editBitmap;
	}//-End of LoadEditPhoto
	
	//-- MakeDecoText
	public static Bitmap makeDecoText(Context context, Intent intent) {
		Bitmap imageBmp = null;
		
		try {
			// Reads four extras: Text, a Font file name under "fonts/" in assets, a Color given as
			// a decimal int string, and a Shadow flag that defaults to false.
			String text = intent.getStringExtra("Text");
			String fontName = intent.getStringExtra("Font");
			String colorVal = intent.getStringExtra("Color");
			boolean hasShadow = intent.getBooleanExtra("Shadow", false);

			imageBmp = BitmapHelper.text2Bitmap(text, 
						  Typeface.createFromAsset(context.getResources().getAssets(), "fonts/" + fontName), 
						  Integer.parseInt(colorVal),
						  hasShadow);
			
		} catch (Exception ex) {
			AppUtil.handleException(ex);
		}
		return imageBmp;
	}//-End of MakeDecoText
	
	//-- OpenGalleryPicker
	public static void openGalleryPicker(ActivityResultLauncher<Intent> pickPhotoLauncher) {
		try {
			// -- Intent: Get single photo only
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			intent.setType("image/*");

			pickPhotoLauncher.launch(intent);
		} catch (Exception ex) {
			AppUtil.handleException(ex);
		}
	}
	
	//--OpenInAppRating
	public static void openInAppRating(Activity activity) {
	}//-End of OpenInAppRating
	
    //--OpenPlayStore (openRate: optional url or app id)
	public static void openPlayStore(Activity activity, String openRate) {
		try {
			boolean succRate = false;
			// Trimming happens before the prefix checks, so leading spaces do not hide a URL.
			if (openRate != null) openRate = openRate.trim();
			
			//-- App defined open rate url, try 3 (market, http, https)
			if (openRate != null && 
				(openRate.startsWith("market:") || 
				 openRate.startsWith("http:") || 
				 openRate.startsWith("https:"))) {
				//-- 1. Open Google Play if possible
				succRate = tryOpenGooglePlay(activity, openRate);
				
				//-- 2. Open in Default Web Viewer if possible
				if (!succRate) {
					succRate = tryOpenDefaultViewer(activity, openRate);
				}
				
			}

			//-- Open rate in Google Play (market:// + https://play.google.com + default browser)
			if (!succRate) {
				// Otherwise the text is treated as an app id; with null, the app's own package is
				// used.
				String pkgAppName = (openRate != null) ? openRate.trim() : activity.getPackageName();
				if (pkgAppName.startsWith("market:") || 
                    pkgAppName.startsWith("http:") || 
                    pkgAppName.startsWith("https:")) {
					
					// For a URL, the id is everything after "?id=". For example, "...?id=abc"
					// yields "abc", and any trailing parameters are kept.
					int startIndex = pkgAppName.indexOf("?id=");
					if (startIndex > 0) {
						startIndex += 4;
						pkgAppName = pkgAppName.substring(startIndex);
					}
					
					Log.addMsg("Get appId: " + pkgAppName);
				}
				String marketUrl = "market://details?id=" + pkgAppName;
				
				//-- 1. Open Google Play if possible (Try 2 kinds of urls)
				String webUrl = "https://play.google.com/store/apps/details?id=" + pkgAppName;

				// Tries the market form in the Play Store, then the web form there, then the
				// market form and finally the web form in default viewers, stopping at the first
				// success.
				succRate = tryOpenGooglePlay(activity, marketUrl);
				if (!succRate)
					succRate = tryOpenGooglePlay(activity, webUrl);
				
				//-- 2. Open in Default Web Viewer if possible
				if (!succRate) 
					succRate = tryOpenDefaultViewer(activity, marketUrl);
		        
				if (!succRate) 
					succRate = tryOpenDefaultViewer(activity, webUrl);
			}
			
		} catch (Exception ex) {
			AppUtil.handleException(ex);
		}
	}//-End of OpenPlayStore
	
	public static void openWebBrowser(Context context, String webUrl, String title) {
		try {//-- Set webUrl, title
    		// Opens the in-app browser activity and passes the URL and an optional title as
    		// extras.
    		Intent intent = new Intent(context, InAppBrowser.class);

 			intent.putExtra("WebUrl", webUrl);
 			if (title != null) intent.putExtra("WebTitle", title);
 			context.startActivity(intent);
 			
		} catch (Exception ex) {
			AppUtil.handleException(ex);
		}
	}
	
	//-- sendPhotoEmail
	public static boolean sendPhotoEmail(Context context, String sfpath) {
		try {
			// Builds an email with a fixed recipient, subject and body, plus the image as an
			// attachment.
			Intent emailIntent = new Intent(Intent.ACTION_SEND);

			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"friends@mail.example"});
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, "My Photo Collage");
			emailIntent.putExtra(Intent.EXTRA_TEXT, "Great Photo Collage app with Brightleaf apps!");

			//-- Attach image content
			emailIntent.setType("image/*");
			emailIntent.putExtra(Intent.EXTRA_STREAM, MediaHelper.getImageUriGallery(sfpath));

			// Returning true means only that the chooser was started, not that any mail was sent.
			context.startActivity(Intent.createChooser(emailIntent, "Email Photo"));
			
		} catch (Exception ex) {
			AppUtil.handleException(ex);
			return false;
		}
		return true;
	}//-End of sendPhotoEmail
	
	//-- Set Paint blur effect (intensity 0-100) for lineSize * %
	public static void setPaintBlur(Paint paint, int intensity) {
		try {
			// The blur radius is a percentage of the stroke width. Example: stroke 20 at intensity
			// 25 gives a radius of 5.
			float radius = paint.getStrokeWidth() * intensity / 100.0F;
			if (radius > 0) {
				paint.setMaskFilter(new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL));
			} else {
				// A zero radius, from zero intensity or zero stroke width, removes any blur mask,
				// since BlurMaskFilter needs a positive radius.
				paint.setMaskFilter(null);
			}
		} catch (Exception ex) {
			AppUtil.handleException(ex);
		}
	}//-End of setPaintBlur
	
	//-- SharePhotoChooser
	public static boolean sharePhotoChooser(Activity activity, String sfpath) {
		try {
			Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND);
			shareIntent.setType("image/*");
			shareIntent.putExtra(Intent.EXTRA_STREAM, MediaHelper.getImageUriGallery(sfpath));
			// Returns true once the chooser is started, and false if building or starting it
			// throws.
			activity.startActivity(Intent.createChooser(shareIntent, "Share Photo"));
			return true;
			
		} catch (Exception ex) {
			AppUtil.handleException(ex);
			return false;
		}
	}//-End of sharePhotoChooser
	
	//-- ShareToInstagram
	public static void shareToInstagram(Activity activity, String sfpath) {
		try {
			// The launch intent is used only to check whether Instagram is installed; it is then
			// replaced.
			Intent shareIntent = activity.getPackageManager().getLaunchIntentForPackage("com.instagram.android");
			if (shareIntent != null) {
				//-- Instagram installed: share the photo
				shareIntent = new Intent();
				shareIntent.setAction(Intent.ACTION_SEND);
				shareIntent.setType("image/*");
				shareIntent.setPackage("com.instagram.android");
				shareIntent.putExtra(Intent.EXTRA_STREAM, MediaHelper.getImageUriGallery(sfpath));
			} else {
				//-- Not installed: open it in the store
				shareIntent = new Intent(Intent.ACTION_VIEW);
				// When not installed, its store page is opened in a new task.
				shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				shareIntent.setData(Uri.parse("market://details?id=com.instagram.android"));
			}
			activity.startActivity(shareIntent);
			
		} catch (Exception ex) {
			AppUtil.handleException(ex);
		}
	}//-End of shareToInstagram
	
	//-- ShowFacebookLike
	public static void showFacebookLike(Context context) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			String pageUrl = "https://www.facebook.com/brightleafapps";
			try {
				//-- Open in the Facebook app if it is installed
				pageUrl = context.getPackageManager().getPackageInfo("com.facebook.katana", 0).versionCode >= 3002850
						? "fb://facewebmodal/f?href=https://www.facebook.com/brightleafapps" : "fb://page/000000000000000";
			} catch (Exception e) {
				e.printStackTrace();
			}
			intent.setData(Uri.parse(pageUrl));
			context.startActivity(intent);
			
		} catch (Exception ex) {
			AppUtil.handleException(ex);
		}
	}//-End of showFacebookLike
	
	//-- ShowGPlusLike
	public static void showGPlusLike(Context context) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// Opens a fixed web page in whichever app handles ACTION_VIEW for it.
			intent.setData(Uri.parse("https://plus.google.com/+Brightleafapps"));
			context.startActivity(intent);
			
		} catch (Exception ex) {
			AppUtil.handleException(ex);
		}
	}//-End of showGPlusLike
	
	//-- ShowRateLoveDialog
	public static void showRateLoveDialog(Activity activity, Runnable rateRunnable) {
		try {
			//-- Dialog + animated image
	    	Dialog dialog = new Dialog(activity, ResStyle.dialogTheme);
	        dialog.setContentView(ResLayout.rateLoveDialog);
	        
	        Animation rotateAnim = AnimationUtils.loadAnimation(activity, ResAnim.dialogIconAnim);
	        ImageView dialogImg = dialog.findViewById(ResId.rateLoveIcon);
	        // The icon animation starts before the dialog is shown, so it is already running on
	        // first display.
	        dialogImg.startAnimation(rotateAnim);
	        
	        //-- Show dialog with: Later, Rate
	        Button btn1 = dialog.findViewById(ResId.rateLoveLaterButton);
	        // Later closes the dialog, then runs the optional callback.
	        btn1.setOnClickListener(v -> {
				dialog.dismiss();
				if (rateRunnable != null) rateRunnable.run();
			});
	        
	        Button btn2 = dialog.findViewById(ResId.rateLoveRateButton);
	        // Rate closes the dialog and opens this app's store page; the callback is not run in
	        // that case.
	        btn2.setOnClickListener(v -> {
	        	dialog.dismiss();
				openPlayStore(activity, activity.getPackageName());
			});
	        
	        dialog.show();
	        
		} catch (Exception ex) {
			AppUtil.handleException(ex);
		}
	}//-End of showRateLoveDialog

	//-- ShowRateShareDlg
	public static void showRateShareDlg(Activity activity, Runnable shareRunnable, Runnable rateRunnable) {
		Log.d(logTag, "# showRateShareDlg ... ");
        try {
            Dialog dialog = new Dialog(activity, ResStyle.dialogTheme);
            dialog.setContentView(ResLayout.rateShareDialog);

            //-- Later
            dialog.findViewById(ResId.rateShareLaterButton).setOnClickListener(v -> {
				dialog.dismiss();
				if (shareRunnable != null) shareRunnable.run();
			});

            //-- Rate
            dialog.findViewById(ResId.rateShareRateButton).setOnClickListener(
            	v -> {
            		try {
            			// With no connection a toast is shown and the dialog stays open, so the
            			// user can try again.
            			if (!AppUtil.hasInternet(activity)) {
            				DlgUtil.showToast(activity, activity.getString(ResString.noInternet));
            				return;
            			}
            			
            			//-- Open rating in GooglePlay
            			AppHelper.openPlayStore(activity, activity.getPackageName());
            			dialog.dismiss();
            			
            			//-- Callback
            			if (rateRunnable != null) rateRunnable.run();
            			
            		} catch (Exception ex) {
            			AppUtil.handleException(ex);
            		}
            	});

            //-- Show dialog!
            dialog.show();
            
        } catch (Exception ex) {
        	AppUtil.handleException(ex);
        }
	}//-End of ShowRateShareDlg

	//-- TakePersistPermission
	public static Uri takePersistPermission(Context context, Uri uri) {
		try {
			 final ContentResolver resolver = context.getContentResolver();
	         final int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
			 // Persists read and write access, so the URI still works after a restart. This works
			 // only for URIs granted with persistable permission, such as those from the document
			 // picker.
			 resolver.takePersistableUriPermission(uri, takeFlags);
			 return uri;
	         
		} catch (SecurityException ex) {
			AppUtil.handleException(ex);
			// Only SecurityException is caught here and turned into null; other exceptions reach
			// the caller.
			return null;
		}
     }//-End of TakePersistPermission
	
	//----------------------------------------------------------
	//-- Private functions
	//----------------------------------------------------------
	//-- GetVerifyPhotoSz
	/**
	 * If photo size differs from newWidth x newHeight, draws it scaled to the new width
	 * and vertically centered into a new bitmap, recycling the source.
	 */
	public static Bitmap getVerifyPhotoSz(Bitmap paraPhoto, int newWidth, int newHeight) {
		if (paraPhoto == null) return null;
		
		try {
			int orgWidth = paraPhoto.getWidth();
			int orgHeight = paraPhoto.getHeight();
			// The same object is returned when the size already matches, and nothing is recycled.
			if (orgWidth == newWidth && orgHeight == newHeight)
				return paraPhoto;
			
			//-- Create verify drawing bitmap
			Bitmap photo = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(photo);
			// Starts fully transparent, so areas the photo does not cover stay clear.
			canvas.drawARGB(0, 0, 0, 0);
			
			//-- Init paint
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setDither(true);
			paint.setFilterBitmap(true);
			
			//-- Source bitmap
			Rect srcRect = new Rect(0, 0, orgWidth, orgHeight);
			
			//-- PrintScaleToRect
			RectF dstRectF = new RectF(0, 0, newWidth, newHeight);
			// Scales by width only and centers vertically. 4000x3000 to 1000x750 fills exactly.
			// 4000x3000 to 1000x1000 draws 750 rows from y 125 to 875, with transparent bands
			// above and below.
			float scale = newWidth / (float) orgWidth;
			float drawHeight = (orgHeight * scale);
			dstRectF.top = newHeight / 2.0F - drawHeight / 2;
			dstRectF.bottom = newHeight / 2.0F + drawHeight / 2;
			
			//-- Draw photo (dstRectF)
			canvas.drawBitmap(paraPhoto, srcRect, dstRectF, paint);

			//-- Recycle source photo
			paraPhoto.recycle();
			
			return photo;
			
		} catch (Exception ex) {
			AppUtil.handleException(ex);
		}
		return paraPhoto;
	}//-End of verifyPhotoSz
	
	//-- TryOpenGooglePlay
    private static boolean tryOpenGooglePlay(Activity activity, String urlId) {
    	boolean succRate = false;
		try {
	        Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlId));
	        
	        //-- Check for google store
	        for (ResolveInfo res : activity.getPackageManager().queryIntentActivities(rateIntent, 0)) {
	        	if (res.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
                    ActivityInfo activityInfo = res.activityInfo;
                    ComponentName componentName = new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name);            
                    
	    	        // Pinning the component makes the view open in the Play Store directly, with
	    	        // no chooser. The flags start it in a fresh or reset task.
	    	        rateIntent.setComponent(componentName);
	                rateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                rateIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
	                rateIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                
	                Log.addMsg("StoreUrl: " + urlId);
	                Log.addMsg("OpenRate: " + rateIntent.getComponent());
                	
	                activity.startActivity(rateIntent);
	                
	                succRate = true;
	                // Stops at the first Play Store match. The result is true only when such an
	                // activity was found and started.
	                break;
	        	}
	        }
	        
		} catch (Exception ex) {
			AppUtil.handleException(ex);
		}
		
		return succRate;
    }//-End of tryOpenGooglePlay
    
    //-- Try open default view (no app selection)
    private static boolean tryOpenDefaultViewer(Activity activity, String url) {
		try {
			Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	        // Any app may handle the URI. It opens as a separate document task and leaves no
	        // history entry.
	        rateIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
	        					Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
			
        	activity.startActivity(rateIntent);
	        return true;
	        
		} catch (Exception ex) {
			AppUtil.handleException(ex);
		}
		// Reached when startActivity throws, for example ActivityNotFoundException when nothing
		// handles the URI.
		return false;
    }//-End of tryOpenDefaultViewer
    
}//-End of AppHelper
