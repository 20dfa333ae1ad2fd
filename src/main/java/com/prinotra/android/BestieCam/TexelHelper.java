/*
 * Creates image filters and applies them to bitmaps through an offscreen renderer.
 * applyFilterOnImage loads a bitmap, renders it through one filter and reads the result back into
 * that same bitmap. The factory methods turn UI values into BeautyFilter strengths, build a
 * LookupFilter from an image directory, or choose a filter by name. init stores the context that
 * getAssetBitmap needs, so it must be called before asset loading.
 */
package com.prinotra.android.BestieCam;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.filter.BaseFilter;
import app.filter.BeautyFilter;
import app.filter.LookupFilter;
import app.filter.OffscreenRenderer;
import app.filter.SharpenFilter;
import app.filter.SketchFilter;
import app.filter.WaveFilter;
import app.filter.WhitenFilter;
import app.filter.YiqContrastFilter;

import com.prinotra.android.BestieCam.libapi.AppUtil;
import com.prinotra.android.BestieCam.libapi.ResMgr;

import java.io.InputStream;

public class TexelHelper {

	private static Context context;
	private static String assetPath = "";
	private static TexelHelper instance = null;

	public static boolean applyFilterOnImage(BaseFilter filter, Bitmap image) {
		try {
			if (filter == null) {
				return false;
			}
			if (image == null) {
				return false;
			}

			// The renderer is released in finally, so it is freed even when loading or reading
			// throws.
			OffscreenRenderer fbo = new OffscreenRenderer();
			try {
				fbo.loadBitmap(image);
				fbo.setFilter(filter);
				fbo.readBitmap(image);
			} finally {
				fbo.release();
			}
			return true;

		} catch (Exception e) {
			AppUtil.handleException(e);
		}
		return false;
	}

	public static BaseFilter getBeautyFilter(int value) {

		// beauty
		float ratio = (float)(value + 1) * 20 / 100;

		BeautyFilter effect = new BeautyFilter(ratio);
		return effect;
	}

	public static LookupFilter getLoopkupFilter(String dirPath, float strength) {
		LookupFilter result = null;

		try {
			// When no image loads, the method returns null instead of a filter, and callers must
			// handle that.
			Bitmap image = ResMgr.getBitmapPath(dirPath, 1);

			if (image != null) {
				result = new LookupFilter(image, strength);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	public static BaseFilter getSmoothFilter(int value) {

		// smoothen
		float ratio = (float)value / 100;

		BeautyFilter effect = new BeautyFilter(ratio);
		return effect;
	}

	public static BaseFilter getTexelFilter(String filterName, float strength) {
		BaseFilter result = null;

		// Matching is exact and case-sensitive, and an unknown name yields a plain BaseFilter.
		// Deform is the only named filter built without the strength value.
		if (filterName.equals("Deform")) {
			result = new WaveFilter();

		} else if (filterName.equals("Crayon")) {
			result = new YiqContrastFilter(strength);

		} else if (filterName.equals("Sharpen")) {
			result = new SharpenFilter(strength);

		} else if (filterName.equals("Sketch")) {
			result = new SketchFilter(strength);

		} else if (filterName.equals("Whiten")) {
			result = new WhitenFilter(strength);

		} else {
			result = new BaseFilter();
		}
		return result;
	}

	private static Bitmap getAssetBitmap(String path) {
		Bitmap des = null;
		try {
			// Relies on the context stored by init; any failure to open or decode is logged and
			// returns null.
			AssetManager am = context.getResources().getAssets();
			InputStream is = am.open(path);
			des = BitmapFactory.decodeStream(is);
			is.close();
		} catch (Exception e) {
			AppUtil.handleException(e);
		}
		return des;
	}

	public static TexelHelper getInstance() {
		if (instance == null) {
			instance = new TexelHelper();
		}
		return instance;
	}

	public static void init(Context context, String assetPath) {
		TexelHelper.context = context;
		TexelHelper.assetPath = assetPath;
	}
}
