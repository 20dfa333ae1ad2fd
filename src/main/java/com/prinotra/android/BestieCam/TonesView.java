/*
 * Image view that applies contrast, brightness, saturation and hue as a single
 * ColorMatrixColorFilter, rebuilt from the four public fields whenever a setter or reset runs.
 * Each "Pos" setter maps a 0–100 slider position onto the field's range before clamping, and the
 * matching getter maps the field back to 0–100.
 */
package com.prinotra.android.BestieCam;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

import androidx.appcompat.widget.AppCompatImageView;

public class TonesView extends AppCompatImageView {

    /**
     * Ranges enforced by the setters: contrast and brightness within [-128, 128], saturation
     * within [0, 2], hue within [-180, 180] degrees. These defaults add no step to the matrix
     * except a saturation of 1, which leaves the colours unchanged.
     */
    public float contrast = 0;
    public float brightness= 0;
    public float saturation= 1;
    public float hue = 0;

    public TonesView(Context context) {
        super(context);
    }

    public void reset() {
        contrast = 0;
        brightness= 0;
        saturation= 1;
        hue = 0;
        applyFilter();
    }

    protected ColorFilter getTonesFilter() {
        return getColorTonesFilter(contrast, brightness, saturation, hue);
    }

    protected void applyFilter() {
        try{
            ColorFilter filter = getTonesFilter();
            this.clearColorFilter();
            this.setColorFilter(filter);

        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    // **** Contrast
    public void setContrastPos(float pos) {
        // Maps 0 → -128, 50 → 0 and 100 → 128.
        pos = pos/100 * 256 - 128;
        setContrast(pos);
    }
    public void setContrast(float value) {
        if(value<-128) value = -128;
        if(value>128) value = 128;

        this.contrast = value;
        applyFilter();
    }
    public int getContrastPos() {
        // Inverse of setContrastPos, for example a contrast of 0 gives (128 / 256) * 100 = 50.
        return Math.round(((this.contrast + 128) / 256) * 100); //[0, 100]
    }

    // **** Brightness
    public void setBrightnessPos(float pos) {
        pos = pos/100 * 256 - 128;
        setBrightness(pos);
    }
    public void setBrightness(float value) {
        if(value<-128) value = -128;
        if(value>128) value = 128;

        this.brightness= value;
        applyFilter();
    }
    public int getBrightnessPos() {
        return Math.round(((this.brightness + 128) / 256) * 100); //[0, 100]
    }

    // **** Saturation
    public void setSaturationPos(float pos) {
        // Maps 0 → 0, 50 → 1.0 (no change) and 100 → 2.0. The 0.01 floor keeps pos 0 nearly grey,
        // because a saturation of exactly 0 fails the saturation > 0 test in getColorTonesFilter
        // and would skip the step, leaving full colour.
        float value = pos / 100 * 2;
        if (value < 0.01f) {
            value = 0.01f;
        }
        setSaturation(value);
    }
    public void setSaturation(float value) {
        if(value<0) value = 0;
        if(value>2) value = 2;

        this.saturation= value;
        applyFilter();
    }
    public int getSaturationPos() {
        return Math.round((this.saturation/ 2) * 100); //[0, 100]
    }

    // **** HUE
    public void setHuePos(float pos) {
        // The direction is reversed: pos 0 → 180, 50 → 0 and 100 → -180 degrees.
        float value = 180 - (pos / 100 * 360);
        setHueColor(value);
    }
    public void setHueColor(float value) {
        if(value<-180) value = -180;
        if(value>180) value = 180;

        this.hue = value;
        applyFilter();
    }
    public int getHuePos() {
        // Inverse of setHuePos, for example a hue of 0 gives 180 / 360 * 100 = 50.
        return Math.round((180-this.hue) / 360 * 100); //[0, 100]
    }

    /**
     * Chains the steps with postConcat in the order contrast, brightness, saturation, hue, and
     * skips contrast, brightness and hue when they are 0. If an exception occurs, the steps
     * already added are kept.
     */
    public static ColorFilter getColorTonesFilter(float contrast, float brightness, float saturation, float hue) {
        ColorMatrix colorMatrix = new ColorMatrix();
        try {

            if (contrast != 0.0f) {
                // Scales each RGB channel around mid-grey (127.5). Contrast 50 gives scale 1.5 and
                // translate (-0.75 + 0.5) * 255 = -63.75, so 127.5 stays 127.5. Contrast -128
                // gives -0.28, clamped to scale 0 and translate 127.5, which turns every pixel
                // flat grey.
                float scale = Math.max((contrast / 100) + 1, 0);
                float translate = (-0.5f * scale + 0.5f) * 255f;
                // scale around mid-grey
                ColorMatrix c = new ColorMatrix();
                c.set(new float[]{
                        scale, 0, 0, 0, translate,
                        0, scale, 0, 0, translate,
                        0, 0, scale, 0, translate,
                        0, 0, 0, 1, 0});
                colorMatrix.postConcat(c);
            }

            if (brightness != 0.0f) {
                ColorMatrix c = new ColorMatrix();
                // Adds the brightness value straight to each RGB channel in 0–255 units, leaving
                // alpha as it is.
                c.set(new float[] {
                        1, 0, 0, 0, brightness,
                        0, 1, 0, 0, brightness,
                        0, 0, 1, 0, brightness,
                        0, 0, 0, 1, 0
                });
                colorMatrix.postConcat(c);
            }

            if (saturation > 0) {
                ColorMatrix c = new ColorMatrix();
                c.setSaturation(saturation);
                colorMatrix.postConcat(c);
            }

            if (hue != 0.0f) {
                colorMatrix.postConcat(adjustHueColor(hue));
            }
        }catch (Exception e) {
            e.printStackTrace();
        }

        return new ColorMatrixColorFilter(colorMatrix);
    }

    /**
     * Builds a hue-rotation matrix from the cosine and sine of the angle, using the luminance
     * weights 0.213, 0.715 and 0.072. The hue is clamped to [-180, 180] degrees, and an angle of 0
     * returns the identity matrix unchanged.
     */
    public static ColorMatrix adjustHueColor(float hue) {
        ColorMatrix colorMatrix = new ColorMatrix();
        try {
            hue = Math.max(-180f, Math.min(180f, hue));
            float radians = hue / 180.0f * (float) Math.PI;
            if (radians == 0) {
                return colorMatrix;
            }
            float cosVal = (float) Math.cos(radians);
            float sinVal = (float) Math.sin(radians);
            float lumR = 0.213f;
            float lumG = 0.715f;
            float lumB = 0.072f;
            float[] mat = new float[] {
                    lumR + cosVal * (1 - lumR) + sinVal * (-lumR), lumG + cosVal * (-lumG) + sinVal * (-lumG),
                    lumB + cosVal * (-lumB) + sinVal * (1 - lumB), 0, 0,
                    lumR + cosVal * (-lumR) + sinVal * (0.143f), lumG + cosVal * (1 - lumG) + sinVal * (0.140f),
                    lumB + cosVal * (-lumB) + sinVal * (-0.283f), 0, 0,
                    lumR + cosVal * (-lumR) + sinVal * (-(1 - lumR)), lumG + cosVal * (-lumG) + sinVal * (lumG),
                    lumB + cosVal * (1 - lumB) + sinVal * (lumB), 0, 0,
                    0f, 0f, 0f, 1f, 0f,
                    0f, 0f, 0f, 0f, 1f};
            colorMatrix.postConcat(new ColorMatrix(mat));
        }catch (Exception e) {
            e.printStackTrace();
        }
        return colorMatrix;
    }
}
