/*
 * Declares the static native entry points grouped under makeup, init and filter sections; the
 * class has no Java bodies or state, so all behaviour lives in native code. No library is loaded
 * in this class, so the native library has to be loaded before the first call, or each call fails
 * with UnsatisfiedLinkError.
 */
package com.prinotra.android.BestieCam;

import java.nio.ByteBuffer;

public class NativeFunc {

	// #makeup

	public final static native int detectImageLandmark(float[] faceData);

	/**
	 * These calls exchange data through caller-allocated arrays, and only plain int results come
	 * back to Java.
	 */
	public final static native int detectImageFacial(float[] faceData);
	public final static native int procImageHeal(int healType, int mainTex, int regionTex, int maskTex, int strangthIndex, byte[] map_buf);
	public final static native int procImageSlim(int leftEyeScale, int rightEyeScale, int lipPartScale, int teethBrightScale, int teethWhiteScale, int lipColorscale);
	public final static native int procImageEffect(int w, int h, byte[] map_buf, int map_size);

	public final static native void getRowPixels(int rowId, int y, int[] pixels);
	public final static native void setRowPixels(int rowId, int y, int[] pixels);
	public final static native void copyPixels(int srcId, int dstId);
	public final static native void procMergeInPixels(int w, int h, byte[] brushMap, int type);

	public final static native void setDbgArea(boolean enable);

	public final static native int initPhoto(int mainTex, int contourTex);

	public final static native void onPreviewOpen(int facing, int width, int height,
	        boolean bChangeFormat, boolean bForceCancel);

	// #init
	public final static native int initApp(boolean greenmode);

	public final static native int exitApp();

	public final static native void setDetType(int type);

	public final static native void loadAppModel(String bestie_path, String bestie_size, String bestie_face);

	public final static native int onPreviewFrame(byte[] imageData, int[] imageSize);

	public final static native void onEndEditor(int isCam);
	public final static native void onStartEditor(int mainTex);

	public final static native void onCameraStart(int w, int h);

	public final static native void onCameraExit();

	public final static native void onEndSubMode(int ment);
	/**
	 * Both filters take a pixel array along with its width and height, so the array and the w and
	 * h passed must describe the same image.
	 */
	public final static native void blurFilter(int[] pix, int w, int h, float scale);
	public final static native void pixelateFilter(int[] pix, int w, int h, int scale);

	/**
	 * The source is given as three separate plane buffers with a Y row stride, a shared UV row
	 * stride and a UV pixel stride, and the output goes to a single byte array with its own
	 * stride.
	 */
	public final static native int imageYuv420toNv21(int width, int height, ByteBuffer srcY, ByteBuffer srcU, ByteBuffer srcV, int srcYRowStride,
	        int srcUvRowStride, int srcUvPixelStride, int dstStride, byte[] dstY);

	public final static native void setPreviewDistort(boolean value);
	public final static native void setLogLevel(int value);

	// #filter libs
	public final static native int procCurveFilter(float[] matrix, int w, int h, int intensity);

	public final static native int procSegRemoveBgr(int mainTex, int maskTex, int contourTex, int patternTex, int removeMode);
	public final static native int procBlemishInpaint(int w, int h, byte[] maskBuf);
}
