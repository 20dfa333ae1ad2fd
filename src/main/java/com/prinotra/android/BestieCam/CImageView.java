/*
 * An image view that shows contrast, brightness, saturation and hue as one ColorMatrixColorFilter,
 * rebuilt by applyColorFilter each time a setter changes a value. The setters clamp their values.
 * The seek-bar methods map progress 0–100 linearly onto each range, and the getSeek methods map
 * back. getAdjustColorMatrix chains the contrast, brightness, saturation and hue steps in that
 * order and skips each one at its neutral value.
 */
package com.prinotra.android.BestieCam;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

import androidx.appcompat.widget.AppCompatImageView;

import com.prinotra.android.BestieCam.libapi.MathUtil;

public class CImageView extends AppCompatImageView {
	/**
	 * Contrast and brightness are limited to ±range; with 128, progress 0, 50 and 100 map to -128,
	 * 0 and 128.
	 */
	protected float contrastRange = 128.0f;
	protected float brightnessRange = 128.0f;
	
	public float contrast = 0;				// (0 means Normal)
	public float brightness = 0.0f;
	public float saturation = 1.0f;			// (1 means Normal)
	public float hue = 0;					// (0 means Normal)
	
	protected void applyColorFilter() {
		try {
			ColorMatrix colorMtx = getAdjustColorMatrix(contrast, brightness, saturation, hue);
			
			ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(colorMtx);
			
			// The old filter is cleared before the new one is set; any failure is only printed.
			clearColorFilter();
			setColorFilter(colorFilter);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	//=========================
	// seek bar progress
	//=========================
	
	public void setBrightnessProgress(int progress) {
		// For example, progress 75 gives 0.75 × 256 − 128 = 64.
		float realVal = (float) progress / 100 * (2 * brightnessRange) - brightnessRange;
		
		setBrightness(realVal);
	}
	public void setContrastProgress(int progress) {
		float realVal = (float) progress / 100 * (2 * contrastRange) - contrastRange;
		
		setContrast(realVal);
	}
	public void setHueProgress(int progress) {
		// The scale is reversed: progress 0 gives 180, 50 gives 0 and 100 gives −180.
		float realVal = 180 - (float) progress / 100 * 360.0f;
		
		setHueColor(realVal);
	}
	public void setSaturationProgress(int progress) {
		float realVal = 2.0f * (float) progress / 100;
		
		// keep a small minimum saturation
		realVal = Math.max(realVal, 0.01f);
		
		setSaturate(realVal);
	}
	
	public int getSeekContrast() {
		// For example, contrast 64 gives (64 + 128) / 256 × 100 = 75.
		int seekContrast = Math.round((contrast + contrastRange) / (2.0f * contrastRange) * 100.0f);
		
		return seekContrast;
	}
	
	public int getSeekBrightness() {
		int seekBrightness = Math.round((brightness + brightnessRange) / (2.0f * brightnessRange) * 100.0f);
		
		return seekBrightness;
	}

	public int getSeekHue() {
		// A hue of 0 gives 50; reversed like setHueProgress, so 180 gives 0.
		int seekHue = Math.round((180.0f - hue) / 360.0f * 100.0f);
		
		return seekHue;
	}

	public int getSeekSaturate() {
		// Saturation 1.0 gives 50, and 2.0 gives 100.
		int seekSaturate = Math.round(100.0f * saturation / 2.0f);
		
		return seekSaturate;
	}
	
	public void setSaturate (float sa) {
		saturation = MathUtil.clamp(sa, 0.0f, 2.0f);	
		applyColorFilter();
	}
	
	public void setBrightness(float brit) {
		// clip value using min and max
		brightness = MathUtil.clamp(brit, -brightnessRange, brightnessRange);
		
		applyColorFilter();
	}
	
	public void setContrast(float c) {
		final float MNI = -contrastRange;
		final float MXI = contrastRange;
			
		contrast = MathUtil.clamp(c, MNI, MXI);
		
		applyColorFilter();
	}
	
	public void setHueColor(float value) {
		hue = MathUtil.clamp(value, -180.0f, 180.0f);
		
		applyColorFilter();
	}
	
	public void resetAdjust () {
		
		contrast = 0;
		brightness = 0;
		saturation = 1.0f;
		hue = 0;
		
		applyColorFilter();
	}
	
	// public transform methods
	
	// new ColorMatrix
	public static ColorMatrix adjustHueColor (float hue) {
		// Degrees are clamped to ±180 and turned into radians, so 90 becomes about π/2. The angle
		// rotates colours around the grey axis using luminance weights. A hue of 0 returns the
		// identity matrix.
		ColorMatrix colorMtx = new ColorMatrix();
		
		try {
			hue = Math.max(-180.0f, Math.min(180.0f, hue));
			hue = hue / 180.0f * 3.1415927f;
			
	        if (hue != 0.0f) {
	            float cosVal = (float) Math.cos(hue);
	            float sinVal = (float) Math.sin(hue);
	            float lumR = 0.213F;
	            float lumG = 0.715F;
	            float lumB = 0.072F;
	            float[] mat = new float[] {
	                    lumR + cosVal * (1 - lumR) + sinVal * (-lumR), lumG + cosVal * (-lumG) + sinVal
	                    * (-lumG), lumB + cosVal * (-lumB) + sinVal * (1 - lumB), 0, 0,
	                    lumR + cosVal * (-lumR) + sinVal * (0.143F), lumG + cosVal * (1 - lumG) + sinVal
	                    * (0.14F), lumB + cosVal * (-lumB) + sinVal * (-0.283F), 0, 0,
	                    lumR + cosVal * (-lumR) + sinVal * (-(1 - lumR)), lumG + cosVal * (-lumG)
	                    + sinVal * (lumG), lumB + cosVal * (1 - lumB) + sinVal * (lumB), 0, 0, 0, 0, 0, 1,
	                    0, 0, 0, 0, 0, 1
	            };
	            colorMtx.postConcat(new ColorMatrix(mat));
	        }
		}
		catch (Exception e) {
			e.printStackTrace();
		}
        return colorMtx;
	}
	
	public static ColorMatrix getAdjustColorMatrix(
			float contrast, float brightness, float saturation, float hue) {
		ColorMatrix colorMtx = new ColorMatrix();
		
		try {
			// contrast processing
			if (contrast != 0) {
				// Contrast −100 to +128 becomes a scale factor clamped at 0 or more; for example,
				// 128 gives 2.28 with offset 255 × (−0.64) = −163.2. Negative offsets stay as
				// computed, while positive ones are halved: −64 gives scale 0.36 and offset 81.6 /
				// 2 = 40.8.
				contrast = Math.max(contrast / 100.0f + 1, 0.0f);
				float o = 255 * (-0.5f * contrast + 0.5f);
					
				if (o > 0) o /= 2.0f;
					
				ColorMatrix contrastMtx = new ColorMatrix();
				contrastMtx.set(new float[] {
					contrast, 0, 0, 0, o, 
					0, contrast, 0, 0, o, 
					0, 0, contrast, 0, o, 
					0, 0, 0, 1, 0
				});

				colorMtx.postConcat(contrastMtx);
			}
			
			// brightness processing
			if (brightness != 0) {
				ColorMatrix brightMtx = new ColorMatrix();
				// Brightness is added to each colour channel in 0–255 units, and alpha is
				// untouched.
				brightMtx.set(new float[] {
					1, 0, 0, 0, brightness, 
					0, 1, 0, 0, brightness, 
					0, 0, 1, 0, brightness, 
					0, 0, 0, 1, 0
				});
				
				colorMtx.postConcat(brightMtx);
			}
			
			// setSaturation(1) is the identity, so neutral saturation still passes through here
			// harmlessly.
			if (saturation > 0.0f) {
				ColorMatrix saturMtx = new ColorMatrix();
				saturMtx.setSaturation(saturation);
				
				colorMtx.postConcat(saturMtx);
			}
			
			if (hue != 0.0f) {
				colorMtx.postConcat(adjustHueColor(hue));
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return colorMtx;
	}
	
	public CImageView(Context context) {
		super(context);
	}
}
