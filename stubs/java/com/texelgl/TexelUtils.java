// Stand-in for the GL filter library (a renderer): only the members the app calls; texture coordinates are computed.
package com.texelgl;

import android.opengl.GLES20;

public class TexelUtils {
    /** Makes a texture name bound to target (e.g. GL_TEXTURE_EXTERNAL_OES) on the current GL context. */
    public static int genCameraTexture(int target) {
        int[] tex = new int[1];
        GLES20.glGenTextures(1, tex, 0);
        GLES20.glBindTexture(target, tex[0]);
        return tex[0];
    }

    /**
     * 8 s,t values for the corners bottom-left, bottom-right, top-left, top-right: the image turned
     * clockwise by angle (a multiple of 90). isBack false (front camera) mirrors it left-right,
     * as a mirror shows; flipV turns it upside down.
     */
    public static float[] getTexCoordRotation(int angle, boolean isBack, boolean flipV) {
        float[] c = {0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f};
        for (int n = (angle / 90) & 3; n > 0; n--) {
            for (int i = 0; i < 8; i += 2) {
                float s = c[i];
                c[i] = c[i + 1];
                c[i + 1] = 1f - s;
            }
        }
        float[] r = new float[8];
        for (int v = 0; v < 4; v++) {
            int src = v ^ (isBack ? 0 : 1) ^ (flipV ? 2 : 0);
            r[2 * v] = c[2 * src];
            r[2 * v + 1] = c[2 * src + 1];
        }
        return r;
    }
}
