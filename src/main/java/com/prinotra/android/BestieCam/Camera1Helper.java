/*
 * Drives a device camera through the legacy android.hardware.Camera API for the shared
 * CameraHelper base. The constructor picks a front camera id and sets up the renderer. startCamera
 * opens that camera, picks preview and picture sizes from the supported lists, and sets NV21
 * preview and focus. It then asks the renderer for a surface texture, whose callback binds the
 * preview texture and frame callback on the UI thread. While sendFrames is set, each preview frame
 * goes to the base class's frame queue. stopCamera releases the camera; switchCamera and
 * restartCamera reopen it 500 ms later through a Handler.
 */
package com.prinotra.android.BestieCam;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.Size;
import android.view.Surface;

import com.prinotra.android.BestieCam.libapi.AppUtil;
import com.prinotra.android.BestieCam.libapi.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

@SuppressWarnings("deprecation")
public class Camera1Helper extends CameraHelper implements Camera.PreviewCallback {

	// Camera specific fields
	private int cameraId = 0;
	/**
	 * Open camera; null until startCamera and again after a complete stopCamera, which is why
	 * startPreviewNow and applyShutterSound check it first.
	 */
	private Camera camera;
	/**
	 * Chosen in startCamera; while null, getPreviewSize reports 0x0 and getPreviewAspectRatio
	 * reports 1.0, which the picture size searches then use as their preview reference.
	 */
	private Camera.Size previewSize;
	/**
	 * Chosen in startCamera; while null, getPictureSize reports 0x0.
	 */
	private Camera.Size pictureSize;

    /**
     * initRenderer must run here because startCamera and stopCamera use the renderer without a
     * null check.
     */
    public Camera1Helper(Activity activity, GLSurfaceView glSurfaceView) {
        this.activity = activity;
        cameraId = findFrontCameraId();
		initRenderer(glSurfaceView);

		Log.toast(this.activity, "Old Legacy Camera1! Default front: " + cameraId);
    }

    /**
     * Handed to renderer.makeSurfaceTexture by startCamera (through bindPreviewTextureOnUiThread);
     * it connects camera output to the renderer's texture and routes frames to onPreviewFrame.
     */
    private void bindPreviewTexture() {
	    try {
            camera.setPreviewTexture(renderer.getSurfaceTexture());
            camera.setPreviewCallback(this);
        } catch (Exception e) {
	        AppUtil.handleException(e);
        }
    }

    /**
     * Delay is in milliseconds; takePicture uses 1000 because Camera1 stops the preview after a
     * capture. The Handler binds to the calling thread's looper, so that thread needs one.
     */
    public void resumePreviewDelayed(int pause) {
        Log.d(TAG, "## continuePreview ");
        new Handler().postDelayed(this::startPreviewNow, pause);
    }

    private void startPreviewNow() {
        // The camera may have been stopped (pause, switch, ratio) in the second since the shot.
        if (camera != null) camera.startPreview();
    }

    /**
     * Posts bindPreviewTexture to the activity's UI thread, whichever thread the renderer invokes
     * this from.
     */
    private void bindPreviewTextureOnUiThread() {
        activity.runOnUiThread(this::bindPreviewTexture);
    }

    /**
     * Determine the best size for camera frame based on
     *  physical device dimension
     *  target ratio (if defined)
     *  camera preview's current Size
     *
     * @param targetRatio = 0 if target is screen ratio
     */
    protected Camera.Size determinePictureSize(List sizes, double targetRatio) {
        Log.d(TAG, "# determinePictureSize target = " + targetRatio);

        if (targetRatio == 0) {
            try {
                Point sz = new Point();
                activity.getWindowManager().getDefaultDisplay().getSize(sz);
                int min = Math.min(sz.x, sz.y);
                int max = Math.max(sz.x, sz.y);
                // The screen's short-to-long ratio, e.g. a 1080x2340 display gives 1080/2340 ≈
                // 0.462.
                targetRatio = min / (double) max;
            } catch (Exception e) {
                AppUtil.handleException(e);
                return null;
            }
        }

        // M1 is the largest size within ratioThreshold (0.2) of the target or preview ratio; M2 is
        // a fallback, tracked only while no M1 exists, with the smallest larger of the two
        // deviations.
        Camera.Size sizeM2 = null, sizeM1 = null;
        long maxM1 = 0;
        double minM2 = Double.MAX_VALUE;
        try {
            Size preview = getPreviewSize();
            double previewRatio = getPreviewAspectRatio();

            for (Iterator<Camera.Size> iterator = sizes.iterator(); iterator.hasNext(); ) {
                Camera.Size size = iterator.next();

                int min, max;
                max = Math.max(size.width, size.height);
                min = Math.min(size.width, size.height);
                double ratio = (double) min / max;

                Log.d(TAG, String.format(" Checking picSz (%d,%d). Ratio = %.3f", size.width, size.height, ratio));
                // A size is kept only if it exceeds the preview in both width and height.
                if ((size.width <= preview.getWidth()) || (size.height <= preview.getHeight())) {
                    continue;
                }

                double targetDeviation = Math.abs(ratio - targetRatio);
                double previewDeviation = Math.abs(ratio - previewRatio);
                long area = size.width * size.height;
                // Example: with target 0.5625 and preview ratio 0.75, a 4000x3000 size (ratio
                // 0.75) has deviations 0.1875 and 0, so it qualifies.
                if ((targetDeviation <= ratioThreshold) || (previewDeviation <= ratioThreshold)) {
                    // Select this as M1
                    if (area > maxM1) {
                        Log.d(TAG, " -> OK make a max-1 choice!");
                        maxM1 = area;
                        sizeM1 = size;
                        continue;
                    }

                }

                double diff = Math.max(targetDeviation, previewDeviation);
                // maxM1 is still 0 while sizeM1 is null, so the area test only requires a positive
                // area here.
                if ((sizeM1 == null) && (diff < minM2) && (maxM1 < area)) {
                    Log.d(TAG, " -> OK make a max-2 choice!");
                    minM2 = diff;
                    sizeM2 = size;
                }
            }

            Camera.Size found = (sizeM1 != null ? sizeM1 : sizeM2);
            // With no candidate above the preview, the largest supported size wins regardless of
            // ratio; an empty list makes Collections.max throw, which ends in the catch.
            if (found == null) {
                Log.d(TAG, " No match ratio! OK make a max-3 biggest!");
                found = Collections.max((List<Camera.Size>) sizes, (o1, o2) -> Long.signum((long) o1.width * o1.height - (long) o2.width * o2.height));
            }
            Log.d(TAG, found != null ? " Selected picture size: " + found.width + "x" + found.height : " Failed to select picture size!");
            return found;

        } catch (Exception e) {
            AppUtil.handleException(e);
        }

        // Reached only after an exception; returns whatever M1 was found so far, possibly null.
        return sizeM1;
    }

    /**
     * Choose a proper preview size base on physical screen dimension
     * and specified targetRatio. Desired Camera frame characteristics are:
     *   -- limit max dimension by (1080, 1920), minimal preview dimension = physical / 2
     *   -- ratio should be closest to target
     *
     * @param ratio: <= 0 to use screen ratio
     */
    public Camera.Size determinePreviewSize(List sizeList, double ratio) {
        Log.d(TAG, "# determinePreviewSize target: " + ratio);

        // A ratio of zero or below means fill the screen, so the target becomes the screen's
        // short-to-long ratio.
        boolean fullscreen = (ratio <= 0);

        // Finding the biggest size, limit by specified limits
        Camera.Size found = null;

        try {
            Point rd = new Point();
            activity.getWindowManager().getDefaultDisplay().getSize(rd);
            int min = Math.min(rd.x, rd.y);
            int max = Math.max(rd.x, rd.y);
            double screenRatio = min / (double) max;
            if (fullscreen) ratio = screenRatio;

            Log.d(TAG, String.format(" Screen size (%d, %d), ratio = %.3f. Fix target: %.3f", min, max, screenRatio, ratio));
            // Short side is capped by maxPreviewWidth and long side by maxPreviewHeight, each at
            // most 1.2 times the screen; a 1080x2340 screen gives min(1080, 1296)=1080 and
            // min(1920, 2808)=1920.
            int limitw = (int)Math.min((float) maxPreviewWidth, 1.2f * min);
            int limith = (int)Math.min((float) maxPreviewHeight, 1.2f * max);

            List<Camera.Size> good = new ArrayList<>();
            List<Camera.Size> nearest = new ArrayList<>();  // Alternate choice

            for (Iterator<Camera.Size> iterator = sizeList.iterator(); iterator.hasNext();) {
                Camera.Size size = iterator.next();

                int sizeMin = Math.min(size.width, size.height);
                int sizeMax = Math.max(size.width, size.height);
                double sizeRatio = sizeMin / (double) sizeMax;

                Log.d(TAG, String.format(" Checking preSz (%d,%d). Ratio = %.3f", size.width, size.height, sizeRatio));

                // Filter out too big and too small sizes
                if ((sizeMin > limitw) || (sizeMax > limith)) {
                    Log.d(TAG, "  Too big! Skipping... ");
                    continue;
                }

                // Dropped as too small only when both sides are under half the screen's; on
                // 1080x2340 that means short < 540 and long < 1170.
                if ((sizeMin < min/2) && (sizeMax < max/2)) {
                    Log.d(TAG, "  Too small! Skipping... ");
                    continue;
                }

                // Check if size ratio is close to target ratio
                if (Math.abs(sizeRatio - ratio) <= ratioTolerance) {
                    Log.d(TAG, " -> OK make a choice! ");
                    good.add(size);
                } else {
                    Log.d(TAG, " -> Second consider! ");
                    nearest.add(size);
                }
            }

            if (good.size() > 0) {
                // Among sizes matching the ratio, the largest area wins; areas are computed as
                // long so large sizes compare correctly.
                found = Collections.max(good, (o1, o2) -> Long.signum((long) o1.width * o1.height - (long) o2.width * o2.height));
                Log.d(TAG, String.format(" Choose optimal preview size! (%d, %d)", found.width, found.height));
            } else {
                final double finalRatio = ratio;
                // The comparator truncates each deviation to hundredths, so deviations within the
                // same hundredth tie; if nearest is empty, min throws, found stays null, and
                // startCamera turns that into an exception.
                found = Collections.min(nearest, (o1, o2) -> {
                    int min1 = Math.min(o1.width, o1.height);
                    int max1 = Math.max(o1.width, o1.height);
                    double ratio1 = min1 / (double) max1;
                    int min2 = Math.min(o2.width, o2.height);
                    int max2 = Math.max(o2.width, o2.height);
                    double ratio2 = min2 / (double) max2;
                    return Integer.signum((int)(100*Math.abs(ratio1 - finalRatio)) - (int)(100*Math.abs(ratio2 - finalRatio)));
                });
                Log.d(TAG, String.format(" Choose nearest ratio size! (%d, %d)", found.width, found.height));
            }

        } catch (Exception e) {
            AppUtil.handleException(e);
        }

        return found;
    }

	/**
	 * Find the smallest picture size not below the preview size, preferring a ratio
	 * close to the target or preview ratio.
	 */
    protected Camera.Size determineSmallPictureSize(List sizes, double targetRatio) {
        Log.d(TAG, "# determineSmallPictureSize target = " + targetRatio);

        // Same scheme as determinePictureSize but keeping the smallest qualifying area, and it
        // returns null instead of falling back to any size when nothing qualifies.
        Camera.Size sizeM2 = null, sizeM1 = null;
        long minM1 = Long.MAX_VALUE;
        double minM2 = Double.MAX_VALUE;
        try {
            Size preview = getPreviewSize();
            double previewRatio = getPreviewAspectRatio();

            for (Iterator<Camera.Size> iterator = sizes.iterator(); iterator.hasNext(); ) {
                Camera.Size size = iterator.next();

                int min, max;
                max = Math.max(size.width, size.height);
                min = Math.min(size.width, size.height);
                double ratio = (double) min / max;

                Log.d(TAG, String.format(" Checking picSz (%d,%d). Ratio = %.3f", size.width, size.height, ratio));
                // Unlike determinePictureSize, a size equal to the preview in a dimension is kept
                // here.
                if ((size.width < preview.getWidth()) || (size.height < preview.getHeight())) {
                    continue;
                }

                double targetDeviation = Math.abs(ratio - targetRatio);
                double previewDeviation = Math.abs(ratio - previewRatio);
                long area = size.width * size.height;
                if ((targetDeviation <= ratioThreshold) || (previewDeviation <= ratioThreshold)) {
                    // Select this as M1
                    if (area < minM1) {
                        Log.d(TAG, " -> OK make a min-1 choice!");
                        minM1 = area;
                        sizeM1 = size;
                        continue;
                    }

                }

                double diff = Math.max(targetDeviation, previewDeviation);
                // While no M1 exists, minM1 is still Long.MAX_VALUE, so the area test always
                // passes for the fallback.
                if ((sizeM1 == null) && (diff < minM2) && (area < minM1)) {
                    Log.d(TAG, " -> OK make a min-2 choice!");
                    minM2 = diff;
                    sizeM2 = size;
                }
            }

            Camera.Size found = (sizeM1 != null ? sizeM1 : sizeM2);
            Log.d(TAG, found != null ? " Selected picture size: " + found.width + "x" + found.height : " Failed to select picture size!");
            return found;

        } catch (Exception e) {
            AppUtil.handleException(e);
        }

        // Reached only after an exception; returns the M1 found so far, possibly null.
        return sizeM1;
    }

    
	/**
	 * Does nothing before startCamera opens the camera; startCamera reapplies the stored
	 * shutterSound flag once it does.
	 */
	public void applyShutterSound(boolean enable){
	    try {
            if (camera != null) {
                camera.enableShutterSound(enable);
            }
        } catch (Exception e) {
	        AppUtil.handleException(e);
        }
	}

	/**
	 * Returns the index of the first front-facing camera, or 0 when none exists or the query
	 * throws.
	 */
	public int findFrontCameraId() {
	    int cameraId = 0;
	    try {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    cameraId = i;
                    break;
                }
            }
        } catch (Exception e) {
	        AppUtil.handleException(e);
        }
	    return cameraId;
    }

	public int getCameraCount(){
		return Camera.getNumberOfCameras();
	}

	@Override
    public int getDisplayOrientation() {
	    int result = 0;
        try {
            int degrees = 0;
            int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
            switch (rotation) {
                case Surface.ROTATION_0: degrees = 0; break;
                case Surface.ROTATION_90: degrees = 90; break;
                case Surface.ROTATION_180: degrees = 180; break;
                case Surface.ROTATION_270: degrees = 270; break;
            }

            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                result = (info.orientation + degrees) % 360;
            } else {  // back-facing
                result = (info.orientation - degrees + 360) % 360;
            }

        } catch (Exception e) {
	        AppUtil.handleException(e);
        }

        return result;
    }

	@Override
    public Size getPictureSize() {
	    if (pictureSize == null) return new Size(0, 0);
        else return new Size(pictureSize.width, pictureSize.height);
    }

	@Override
    public double getPreviewAspectRatio() {
        // Short side over long side, so never above 1; e.g. 1920x1080 gives 0.5625.
        if (previewSize == null) return 1.0;
        else return (double) Math.min(previewSize.width, previewSize.height)/Math.max(previewSize.width, previewSize.height);
    }

	@Override
    public Size getPreviewSize() {
        if (previewSize == null) return new Size(0, 0);
        else return new Size(previewSize.width, previewSize.height);
    }

	public static boolean hasBackCamera() {
		return hasCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
	}

	/**
	 * True when getCameraTypeId finds a camera with the given CameraInfo facing constant.
	 */
	public static boolean hasCamera(int facing) { 
		return (getCameraTypeId(facing) != -1); 
	}

	public static boolean hasFrontCamera() {
		return hasCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
	}

	@Override
	public boolean isBackCamera() {
	    // Stays false both for non-back cameras and when the info query throws.
	    boolean result = false;
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            result = (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK);
        } catch (Exception e) {
	        AppUtil.handleException(e);
        }
        return result;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        try {
            // Frames reach the queue only while sendFrames is set, and each offered frame replaces
            // any the frame thread has not yet taken.
            if (sendFrames) {
                // The camera's array goes back via addCallbackBuffer; offerFrame copies it first.
                frameQueue.offerFrame(data);
            }
            camera.addCallbackBuffer(data);  // Return the buffer to the camera

        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    @Override
	public void startCamera(double aspectRatio) {
        Log.d(TAG, "# Helper startCamera cameraId = " + cameraId);
        try {

            // Any failure while opening or configuring goes to the outer catch, leaving the helper
            // without a started preview.
            camera = Camera.open(cameraId);
            if (camera == null) {
                Log.d(TAG, " No pre-set camera found! opening default");
                camera = Camera.open();
            }

            Camera.Parameters param = camera.getParameters();
            previewSize = determinePreviewSize(param.getSupportedPreviewSizes(), aspectRatio);
            if (previewSize == null)
                throw new Exception("Camera is not support!");
            param.setPreviewSize(previewSize.width, previewSize.height);

            List<Camera.Size> supportedPicSize = param.getSupportedPictureSizes();
            // smallPictureSize takes precedence; otherwise a non-negative ratio (zero meaning the
            // screen ratio) uses determinePictureSize, and a negative ratio takes the largest
            // supported size.
            if (smallPictureSize) {
                pictureSize = determineSmallPictureSize(supportedPicSize, aspectRatio);

            } else if (aspectRatio >= 0) {  // specified camera ratio
                pictureSize = determinePictureSize(supportedPicSize, aspectRatio);

            } else {  // choose biggest
                pictureSize = Collections.max(supportedPicSize, (o1, o2) -> Long.signum((long) o1.width * o1.height - (long) o2.width * o2.height));
                Log.d(TAG, " Choose biggest picture size! " + pictureSize.width + "x" + pictureSize.height);
            }

            param.setPictureSize(pictureSize.width, pictureSize.height);
            param.setPreviewFormat(ImageFormat.NV21);  // Set frame data format from camera

            // Use continuous focus when supported
            List<String> fm = param.getSupportedFocusModes();
            if (fm != null && fm.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                param.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }

            camera.setParameters(param);
            // Computed once here so the camera, the renderer and the listener all receive the same
            // orientation and mirroring.
            displayOrientation = getDisplayOrientation();
            mirrored = isBackCamera();
            applyShutterSound(shutterSound);
            camera.setDisplayOrientation(displayOrientation);
            // Preview starts here, while binding it to the renderer's texture happens only when
            // the renderer invokes the callback given to makeSurfaceTexture.
            camera.startPreview();

            renderer.makeSurfaceTexture(displayOrientation, mirrored,
                    this::bindPreviewTextureOnUiThread);

            // Report overwrite dimension from camera, depend on device's rotation
            if (listener != null) {
                // Reports the camera's preview size unrotated, together with the orientation and
                // mirroring given to the renderer.
                listener.onPreviewSize(previewSize.width, previewSize.height, displayOrientation, mirrored);
            }

        } catch (Exception e) {
	        AppUtil.handleException(e);
        }
	}

    @Override
	public void restartCamera(double aspectRatio) {
	    stopCamera();
        new Handler().postDelayed(() -> this.restartCameraDelayed(aspectRatio), 500);
	}

    private void restartCameraDelayed(double aspectRatio) {
        startCamera(aspectRatio);
    }

    @Override
	public void setShutterSound(boolean enabled) {
	    super.setShutterSound(enabled);
	    applyShutterSound(enabled);
	}

    @Override
	public void stopCamera() {
        // The listener and renderer are notified before teardown; release comes last, and camera
        // becomes null only if every step before it succeeds.
        Log.d(TAG, "# Helper stopCamera...");
		try {
            if (listener != null) {
                listener.onCameraStopped();
            }
            renderer.onStopCamera();

            camera.stopPreview();
            camera.setPreviewTexture(null);
            camera.setPreviewCallback(null);
            camera.setPreviewCallbackWithBuffer(null);
			camera.release();
			camera = null;
        } catch (Exception e) {
		    AppUtil.handleException(e);
        }
	}

    @Override
	public void switchCamera(double aspectRatio) {
		stopCamera();
		cameraId = (cameraId+1) % getCameraCount();
        new Handler().postDelayed(() -> startCameraAfterSwitch(aspectRatio), 500);
	}

    private void startCameraAfterSwitch(double aspectRatio) {
        startCamera(aspectRatio);
    }

    @Override
    public void takePicture(final PictureListener listener) {
        camera.takePicture(null, null, new Camera.PictureCallback() {
            private void deliverPicture(PictureListener listener, byte[] data) {
                listener.onPicture(data, displayOrientation, mirrored);
            }

            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                Log.d(TAG, "# onPictureTaken ...");
                if (Camera1Helper.this.listener != null) {
                    Camera1Helper.this.listener.onPictureStarted();
                }

                // deliverPicture reads displayOrientation and mirrored when it runs on the
                // background thread, not when the shot was taken.
                backgroundHandler.post(() -> deliverPicture(listener, data));

                // Restore preview
                resumePreviewDelayed(1000);
            }
        });
    }

    /**
	* Returns the first camera id with the given facing. If there is no such camera, return -1.
	*/
	private static int getCameraTypeId(int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		int cameraCount = Camera.getNumberOfCameras();
		for (int i = 0; i < cameraCount; i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == facing) {
				return i;
			}
		}
		return -1;
	}
}
