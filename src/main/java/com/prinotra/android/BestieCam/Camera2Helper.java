/*
 * Drives one device camera through the Camera2 API and feeds its output to a GL renderer, face
 * listeners and picture callbacks. startCamera opens the chosen camera on the background handler,
 * and onOpened runs setupCameraOnOpened, which reads orientation, picks preview and picture sizes
 * against a target ratio, creates the image readers and asks the renderer for a SurfaceTexture;
 * that callback then builds the capture session on the UI thread. One shared capture callback runs
 * a small state machine held in state: in preview it forwards camera-detected faces mapped into
 * preview pixels, and after takePicture it walks focus lock, optional exposure precapture and the
 * JPEG capture, then resumes the repeating preview. When the camera lacks FULL face detection, YUV
 * preview frames are converted to NV21 and queued for native detection instead. A one-permit
 * semaphore pairs each open with stopCamera so closing waits for a pending open to report back.
 */
package com.prinotra.android.BestieCam;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaActionSound;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.util.Size;
import android.view.Surface;

import com.prinotra.android.BestieCam.libapi.AppUtil;
import com.prinotra.android.BestieCam.libapi.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Camera2 implementation of CameraHelper; its public size and orientation fields are filled by
 * setupCameraOnOpened and then read by the size, ratio and point-mapping methods below.
 */
public class Camera2Helper extends CameraHelper {
    private CameraManager cameraManager;
    /**
     * Starts as the front camera id from the constructor, is replaced by switchCamera, and is read
     * by startCamera and setupCameraOnOpened.
     */
    private String cameraId = null;

    private CameraCaptureSession captureSession;
    /**
     * Built once in onConfigured and reused by unlockFocus to restart the repeating preview, so AF
     * or AE triggers set later on the builder never enter the repeating stream.
     */
    private CaptureRequest previewRequest;
    /**
     * Kept after session setup and mutated for one-shot captures: takePicture sets the AF trigger
     * to START, runPrecapture sets the AE precapture trigger, unlockFocus sets the AF trigger to
     * CANCEL.
     */
    private CaptureRequest.Builder previewRequestBuilder;

    private CameraDevice cameraDevice;

    /**
     * JPEG reader at pictureSize holding at most two images; its image listener is replaced on
     * each takePicture call.
     */
    private ImageReader stillImageReader;
    /**
     * Only created when native detection is used; stays null in camera-API face mode, which
     * createPreviewSession checks.
     */
    private ImageReader previewImageReader;

    private CameraCharacteristics cameraCharacteristics;

    /**
     * SENSOR_ORIENTATION in degrees; combined with displayRotation (a Surface.ROTATION_* constant)
     * in getDisplayOrientation and mapPoint.
     */
    public int sensorOrientation;
    public int displayRotation;
    /**
     * True when the sensor axes lie across the display axes, so width and height trade places in
     * getPreviewAspectRatio and mapPoint; setupCameraOnOpened sets it only to true.
     */
    public boolean swapDimensions = false;

    public Size previewSize;
    public Size pictureSize;
    public boolean flashAvailable;

    /**
     * Active pixel array of the sensor; face bounds and landmarks arrive in this coordinate space
     * and mapPoint scales them to the preview.
     */
    public Rect sensorArraySize = null;

    /**
     * One permit: startCamera takes it before openCamera and each device callback gives it back,
     * so stopCamera's acquire blocks until a pending open has reported.
     */
    private Semaphore cameraOpenCloseLock = new Semaphore(1);

    /**************** Face *********/
    private int faceDetectMode;

    /**************** Capture Control *********/
    private final int statePreview = 0;
    private final int stateWaitingFocus = 1;
    private final int statePrecapture = 2;
    private final int stateWaitingPrecapture = 3;
    private final int stateCaptured = 4;

    /**
     * Still-capture progress: preview, then waiting for focus after takePicture, optionally
     * precapture and waiting for precapture, then captured until unlockFocus returns to preview.
     * The values are final ints so they can serve as case labels in handleResult.
     */
    private int state = statePreview;

    /**
     * Shared by the repeating preview request and every one-shot trigger capture, so handleResult
     * sees results from both and the state can advance on either.
     */
    private CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
            super.onCaptureStarted(session, request, timestamp, frameNumber);
        }

        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult result) {
            // Partial results go through the same handling as completed ones, so a state
            // transition can happen before a frame's full result arrives.
            handleResult(result);
        }

        // Reads the current state on every result; stateCaptured has no case, so once a still is
        // requested later results do nothing until unlockFocus resets the state.
        private void handleResult(CaptureResult result) {
            try {
                switch (state) {
                    case statePreview: {
                        // Faces are forwarded only in camera-API mode with frames enabled; a
                        // missing face-mode key or no listener skips the frame, and a null faces
                        // array reaches the listener as null rather than an empty list.
                        if (sendFrames && enabled) {
                            Integer faceMode = result.get(CaptureResult.STATISTICS_FACE_DETECT_MODE);
                            final Face[] faces = result.get(CaptureResult.STATISTICS_FACES);
                            if (faceMode == null || listener == null)
                                return;

                            if (faces != null) {
                                listener.onSizesAvailable(convertFaces(faces));
                            } else {
                                listener.onSizesAvailable(null);
                            }
                        }

                        break;
                    }
                    // AF states other than the two locked ones, such as scanning, leave the state
                    // unchanged so the next result checks again; a device that reports no AF state
                    // captures at once.
                    case stateWaitingFocus: {
                        Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                        if (afState == null) {
                            // The state changes before captureStillPicture so results arriving
                            // while the still is queued fall through the switch and cannot request
                            // a second capture.
                            state = stateCaptured;
                            captureStillPicture();
                        } else if (CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED == afState ||
                                CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED == afState) {
                            // CONTROL_AE_STATE can be null on some devices
                            Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                            if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                                state = stateCaptured;
                                captureStillPicture();
                            } else {
                                // Locked focus with exposure not yet converged starts metering;
                                // runPrecapture moves the state to statePrecapture.
                                runPrecapture();
                            }
                        }
                        break;
                    }
                    // Waits until AE shows the trigger took effect (PRECAPTURE or FLASH_REQUIRED,
                    // or no AE state at all) before waiting for the sequence to end.
                    case statePrecapture: {
                        // CONTROL_AE_STATE can be null on some devices
                        Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                        if (aeState == null ||
                                aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE ||
                                aeState == CaptureRequest.CONTROL_AE_STATE_FLASH_REQUIRED) {
                            state = stateWaitingPrecapture;
                        }
                        break;
                    }
                    case stateWaitingPrecapture: {
                        // CONTROL_AE_STATE can be null on some devices
                        Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                        // Any AE state other than PRECAPTURE, or none, means metering has finished
                        // and the still can be taken.
                        if (aeState == null ||
                                aeState != CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
                            state = stateCaptured;
                            captureStillPicture();
                        }
                        break;
                    }
                }
            } catch (Exception ex) {
                AppUtil.handleException(ex);
            }
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            handleResult(result);
        }
    };

    /**
     * Sends a single capture carrying the AE precapture trigger; the state is set before the
     * capture so the first result for it is judged under statePrecapture.
     */
    private void runPrecapture() {
        Log.d(TAG, "# runPrecaptureSequence...");
        try {
            // This is how to tell the camera to trigger.
            previewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
            // Tell #captureCallback to wait for the precapture sequence to be set.
            state = statePrecapture;
            captureSession.capture(previewRequestBuilder.build(), captureCallback, backgroundHandler);
        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }
    }

    /**
     * Requests one JPEG into stillImageReader with continuous-picture AF and the display
     * orientation as JPEG rotation; the listener and shutter sound fire first, and completion
     * hands off to unlockFocus.
     */
    private void captureStillPicture() {
        Log.d(TAG, "# captureStillPicture - Frame stopped and prepare for image captured...");
        try {
            if (listener != null) listener.onPictureStarted();
            if (shutterSound)
                playShutterSound();

            // This is the CaptureRequest.Builder that we use to take a picture.
            final CaptureRequest.Builder captureBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            // Only the JPEG reader is targeted, so this frame does not reach the GL preview or the
            // YUV reader.
            captureBuilder.addTarget(stillImageReader.getSurface());

            // Use the same AF mode as the preview.
            captureBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            // Orientation
            captureBuilder.set(CaptureRequest.JPEG_ORIENTATION, getDisplayOrientation());

            CameraCaptureSession.CaptureCallback CaptureCallback = new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                    unlockFocus();
                }
            };

            // Stopping the repeating preview and aborting in-flight requests first means the still
            // is not queued behind preview frames; preview is restarted by unlockFocus.
            captureSession.stopRepeating();
            captureSession.abortCaptures();
            // A null handler makes Camera2 deliver this callback on the calling thread's looper,
            // which here is the background handler thread running handleResult.
            captureSession.capture(captureBuilder.build(), CaptureCallback, null);
        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }
    }

    /**
     * Sends one capture with the AF trigger CANCEL to release the focus lock, then resumes the
     * stored preview request. The builder keeps CANCEL as its trigger until the next takePicture
     * sets START.
     */
    private void unlockFocus() {
        try {
            // Reset the auto-focus trigger
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
            captureSession.capture(previewRequestBuilder.build(), captureCallback, backgroundHandler);
            // After this, the camera will go back to the normal state of preview.
            state = statePreview;
            captureSession.setRepeatingRequest(previewRequest, captureCallback, backgroundHandler);
        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }
    }

    /**
     * Reused across frames and grown only when a frame needs more room; convertToNv21 returns this
     * same array, so each queued frame is the shared buffer that the next frame overwrites.
     */
    private byte[] yuvBuffer = null;

    /**
     * True only if there are cameras and each reports a known hardware level above LEGACY. Any exception returns
     * false.
     */
    public static boolean isHardwareSupport(Context context) {
        Log.d(TAG, "# Checking Hardware Camera2...");

        try {
            CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            String[] ids = cameraManager.getCameraIdList();
            for (String cId : ids) {
                CameraCharacteristics charas = cameraManager.getCameraCharacteristics(cId);
                Integer deviceLevel = charas.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                if (deviceLevel == null || deviceLevel == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
                    Log.d(TAG, " Camera2 can only run in legacy mode and should not be used.");
                    return false;
                }
            }
            return ids.length > 0;
        } catch (Exception ex) {
            Log.d(TAG, " Failed to check camera legacy status, returning false.");
            return false;
        }
    }

    /**
     * Stores the activity, resolves the front camera id before the renderer is set up, and prints
     * any exception, so construction always returns.
     */
    public Camera2Helper(Activity activity, GLSurfaceView view) {
        super();
        try {
            this.activity = activity;
            cameraManager = (CameraManager) this.activity.getSystemService(Context.CAMERA_SERVICE);
            cameraId = getFrontCameraId();

            initRenderer(view);

            Log.toast(this.activity, "New API Camera2! Default front: " + cameraId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean isBackCamera() {
        // cameraCharacteristics is only set in setupCameraOnOpened; before that the lookup throws,
        // the catch passes it to AppUtil.handleException and the result stays false.
        boolean result = false;
        try {
            Integer facing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
            result = facing != null && facing == CameraCharacteristics.LENS_FACING_BACK;
        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }
        return result;
    }

    /**
     * Returns the first camera id whose LENS_FACING is front; if none matches or listing fails,
     * the initial "0" is returned unchanged.
     */
    public String getFrontCameraId() {
        String cId = "0";

        try {
            CameraCharacteristics charas;
            for (String camId : cameraManager.getCameraIdList()) {
                charas = cameraManager.getCameraCharacteristics(camId);
                if (charas != null && charas.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT) {
                    cId = camId;
                    break;
                }
            }
        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }

        return cId;
    }

    public boolean isFrontCamera() {
        boolean result = false;
        try {
            Integer face = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
            result = face != null && face == CameraCharacteristics.LENS_FACING_FRONT;
        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }
        return result;
    }

    /**
     * The image is closed right after conversion because the YUV reader holds a single image and
     * cannot deliver the next frame until this one is released; a null conversion drops the frame.
     */
    public void handleYuvImage(Image image) {
        try {
            byte[] data = convertToNv21(image);
            image.close();
            if (data != null) {
                frameQueue.offerFrame(data);
            }
        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }
    }

    /**
     * Requires YUV_420_888 and returns the shared buffer filled as NV21, or null when the format
     * is wrong, conversion fails or the native call reports a length of zero or less.
     */
    private byte[] convertToNv21(Image image) {
        int len = 0;
        try {
            if (image.getFormat() != ImageFormat.YUV_420_888) {
                throw new IllegalArgumentException("Only supports YUV_420_888.");
            }

            // NV21 needs a full-size luma plane plus half as many chroma bytes: 1280x720 gives
            // 921,600 + 460,800 = 1,382,400 bytes.
            int minSize = (int) (image.getWidth() * image.getHeight() * 1.5f);
            if (yuvBuffer == null || yuvBuffer.length < minSize) {
                yuvBuffer = new byte[minSize];
            }

            // Pixel and row strides are passed for planes 0 and 1 only; plane 2 is passed as a
            // buffer with no strides of its own.
            len = NativeFunc.imageYuv420toNv21(image.getWidth(), image.getHeight(),
                    image.getPlanes()[0].getBuffer(),
                    image.getPlanes()[1].getBuffer(),
                    image.getPlanes()[2].getBuffer(),
                    image.getPlanes()[0].getPixelStride(),
                    image.getPlanes()[1].getPixelStride(),
                    image.getPlanes()[0].getRowStride(),
                    image.getPlanes()[1].getRowStride(),
                    yuvBuffer);
        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }
        return len > 0 ? yuvBuffer : null;
    }

    @Override
    public void startCamera(final double targetRatio) {
        Log.d(TAG, "# Helper startCamera cameraId = " + cameraId);
        try {
            // If another open or close holds the permit for 2.5 s the exception lands in the catch
            // and openCamera is never called.
            if (!cameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                throw new RuntimeException("Time out waiting to lock camera opening.");
            }

            // Every device callback releases the permit taken above, and runs on the background
            // handler; an error also closes the device and finishes the activity.
            cameraManager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice device) {
                    cameraOpenCloseLock.release();
                    cameraDevice = device;
                    setupCameraOnOpened(targetRatio);
                }

                @Override
                public void onDisconnected(CameraDevice device) {
                    cameraOpenCloseLock.release();
                    device.close();
                    cameraDevice = null;
                }

                @Override
                public void onError(CameraDevice device, int error) {
                    cameraOpenCloseLock.release();
                    device.close();
                    cameraDevice = null;
                    activity.finish();
                }
            }, backgroundHandler);
        } catch (InterruptedException e) {
            Log.d(TAG, "Interrupted while trying to lock camera opening.");
        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }
    }

    /**
     * Runs on the background handler from onOpened. It must finish filling previewSize,
     * pictureSize, sensorArraySize, the readers and faceDetectMode before createPreviewSession,
     * convertFaces or takePicture can use them; any failure is handled by the catch and leaves the
     * session unbuilt.
     */
    public void setupCameraOnOpened(double targetRatio) {
        Log.d(TAG, "# Helper setupCameraOnOpened cameraId = " + cameraId);

        try {
            // Characteristics
            cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);
            StreamConfigurationMap map = cameraCharacteristics.get(
                    CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

            displayRotation = activity.getWindowManager().getDefaultDisplay().getRotation(); // Display Rotation
            sensorOrientation = cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION); // Sensor camera
            // Portrait (ROTATION_0) with a 90° or 270° sensor sets swapDimensions; landscape
            // (ROTATION_90) with a 90° sensor leaves it false because both axes already match.
            switch (displayRotation) {
                case Surface.ROTATION_0:
                case Surface.ROTATION_180:
                    if (sensorOrientation == 90 || sensorOrientation == 270) {
                        swapDimensions = true;
                    }
                    break;
                case Surface.ROTATION_90:
                case Surface.ROTATION_270:
                    if (sensorOrientation == 0 || sensorOrientation == 180) {
                        swapDimensions = true;
                    }
                    break;
                default:
                    break;
            }
            Log.d(TAG, String.format(" Orientation display=%d, sensor=%d", displayRotation, sensorOrientation));

            // Determine the preview size.
            previewSize = determinePreviewSize(map.getOutputSizes(SurfaceTexture.class), targetRatio);
            if (previewSize == null) {
                throw new Exception("Camera is not support!");
            }

            // High-resolution JPEG sizes (API 23 and up) go in before the normal JPEG sizes, and
            // both feed the same picture-size choice.
            List<Size> pictureSizeList = new ArrayList<>();
            // Hi-res pictures for Android API >= 23
            if (Build.VERSION.SDK_INT >= 23) {
                Size[] hiResSizes = map.getHighResolutionOutputSizes(ImageFormat.JPEG);
                if (hiResSizes != null && hiResSizes.length > 0) {
                    Log.d(TAG, " Hi-res picture sizes = " + hiResSizes.length);
                    pictureSizeList.addAll(Arrays.asList(hiResSizes));
                }
            }
            Size[] picSizes = map.getOutputSizes(ImageFormat.JPEG);
            if (picSizes != null && picSizes.length > 0) {
                Log.d(TAG, " Normal picture sizes = " + picSizes.length);
                pictureSizeList.addAll(Arrays.asList(picSizes));
            }
            // smallPictureSize picks the smallest fitting size, a target of zero or more picks the
            // largest matching size (zero meaning the screen ratio), and a negative target takes
            // the largest JPEG size; an empty list makes Collections.max throw into the catch.
            if (smallPictureSize) {
                pictureSize = determineSmallPictureSize(pictureSizeList, targetRatio);
            } else if (targetRatio >= 0) {
                pictureSize = determinePictureSize(pictureSizeList, targetRatio);
            } else {
                pictureSize = Collections.max(pictureSizeList, new CompareSizesByArea());
                Log.d(TAG, " Choose biggest picture size! " + pictureSize);
            }

            sensorArraySize = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);

            Boolean available = cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            // A missing FLASH_INFO_AVAILABLE key counts as no flash.
            flashAvailable = available == null ? false : available;

            // Still image capture
            stillImageReader = ImageReader.newInstance(pictureSize.getWidth(), pictureSize.getHeight(), ImageFormat.JPEG, 2);

            // Fall back to native detection when the camera offers no face detection
            if (enabled) {
                // Anything but FULL comes back as OFF, and clearing enabled switches this start,
                // and later starts since nothing here sets it back, to native detection.
                faceDetectMode = getCameraApiFaceDetectMode();
                if (faceDetectMode == CaptureRequest.STATISTICS_FACE_DETECT_MODE_OFF) {
                    Log.toast(activity, " NO Camera2API-Face. Switch to Native detection....");
                    enabled = false;
                }
            }
            // Preview frames for native detection
            if (!enabled) {
                // One-image YUV reader at preview size; its listener either converts the frame or
                // closes it at once, so the single slot is always freed.
                previewImageReader = ImageReader.newInstance(previewSize.getWidth(), previewSize.getHeight(), ImageFormat.YUV_420_888, 1);
                previewImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                    @Override
                    public void onImageAvailable(ImageReader reader) {
                        try {
                            final Image image = reader.acquireNextImage();
                            if (image == null)
                                return;

                            if (sendFrames) {
                                handleYuvImage(image);
                            } else {
                                image.close();
                            }
                        } catch (Exception ex) {
                            AppUtil.handleException(ex);
                        }
                    }
                }, backgroundHandler);
            }

            // Create camera session and preview request
            displayOrientation = getDisplayOrientation();
            mirrored = isBackCamera();
            renderer.makeSurfaceTexture(displayOrientation, mirrored, new Runnable() {
                @Override
                public void run() {
                    // The renderer signals from its own thread, so session creation is moved to
                    // the UI thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            createPreviewSession(renderer.getSurfaceTexture());
                        }
                    });
                }
            });

            // The listener gets the preview size right away, possibly before the capture session
            // exists.
            if (listener != null)
                listener.onPreviewSize(previewSize.getWidth(), previewSize.getHeight(),
                        displayOrientation, mirrored);

        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }
    }

    /**
     * Returns FULL only when the camera lists it; a camera offering only SIMPLE is logged and
     * still yields OFF, which sends setup to native detection.
     */
    private int getCameraApiFaceDetectMode() {
        Log.d(TAG, "# getCameraAPIFaceDetectMode... ");

        int detectMode = CaptureRequest.STATISTICS_FACE_DETECT_MODE_OFF;
        try {
            int[] faceModes = cameraCharacteristics.get(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES);
            if (faceModes == null || faceModes.length <= 0)
                return CaptureRequest.STATISTICS_FACE_DETECT_MODE_OFF;

            for (int i = 0; i < faceModes.length; i++) {
                // Only the FULL mode is used
                if (faceModes[i] == CaptureRequest.STATISTICS_FACE_DETECT_MODE_FULL) {
                    detectMode = CaptureRequest.STATISTICS_FACE_DETECT_MODE_FULL;
                    Log.d(TAG, " Has FaceDetectMode FULL! " + detectMode);
                    break;
                } else if (faceModes[i] == CaptureRequest.STATISTICS_FACE_DETECT_MODE_SIMPLE) {
                    Log.d(TAG, " Oh! Skip the FaceDetectMode SIMPLE! " + detectMode);
                }
            }
        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }

        Log.d(TAG, " Got API FaceDetectMode = " + detectMode);
        return detectMode;
    }

    /**
     * Builds the preview request and session on the renderer's texture. The texture buffer is
     * sized to previewSize so camera frames match it, and in native mode the request also targets
     * the YUV reader so each preview frame reaches both outputs.
     */
    public void createPreviewSession(SurfaceTexture surfaceTexture) {
        Log.d(TAG, "# Helper createPreviewSession...");

        try {
            final List<Surface> surfaceList;
            surfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            Surface surface = new Surface(surfaceTexture);

            previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            previewRequestBuilder.addTarget(surface); ///#OpenGL-TEXTURE as Preview Surface

            // The session's output list must contain every surface any request will target, which
            // is why the JPEG reader is included even though the preview request does not use it.
            if (enabled || previewImageReader == null) {
                surfaceList = Arrays.asList(surface, stillImageReader.getSurface());
            } else {
                previewRequestBuilder.addTarget(previewImageReader.getSurface());
                surfaceList = Arrays.asList(surface, stillImageReader.getSurface(),
                        previewImageReader.getSurface());
            }

            cameraDevice.createCaptureSession(surfaceList,
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession session) {
                            // The camera is already closed
                            if (null == cameraDevice) {
                                return;
                            }

                            // When the session is ready, we start displaying the preview.
                            captureSession = session;
                            try {
                                // Face detect preview mode
                                if (enabled) {
                                    // Face statistics are requested only in camera-API mode; in
                                    // native mode results carry no face data and handleResult
                                    // ignores them.
                                    previewRequestBuilder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, faceDetectMode);
                                }

                                // Auto focus should be continuous for camera preview.
                                previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                                        CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);

                                // The request is built after the face mode and AF mode are set,
                                // and this built copy is what unlockFocus later repeats.
                                previewRequest = previewRequestBuilder.build();
                                captureSession.setRepeatingRequest(previewRequest, captureCallback,
                                        backgroundHandler);
                            } catch (Exception ex) {
                                AppUtil.handleException(ex);
                            }
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
                            Log.d(TAG, " Failed to configure the camera!");
                        }
                    },
                    backgroundHandler
            );
        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }
    }

    @Override
    public void stopCamera() {
        Log.d(TAG, "# Helper stopCamera...");

        try {
            if (listener != null) listener.onCameraStopped();
            renderer.onStopCamera();
            cameraOpenCloseLock.acquire();
            if (null != captureSession) {
                captureSession.close();
            }
            captureSession = null;
            if (null != cameraDevice) {
                cameraDevice.close();
            }
            cameraDevice = null;
            if (null != stillImageReader) {
                stillImageReader.close();
                stillImageReader = null;
            }
            if (null != previewImageReader) {
                previewImageReader.close();
                previewImageReader = null;
            }
            if (null != shutterSoundPlayer) {
                shutterSoundPlayer.release();
                shutterSoundPlayer = null;
            }
        } catch (InterruptedException e) {
            // An interrupted wait is rethrown as a RuntimeException.
            throw new RuntimeException("Interrupted while trying to lock camera closing.", e);
        } catch (Exception ex) {
            AppUtil.handleException(ex);
        } finally {
            cameraOpenCloseLock.release();
        }
    }

    @Override
    public void switchCamera(final double targetRatio) {
        try {
            int sess = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
            for (String camId : cameraManager.getCameraIdList()) {
                if (sess != cameraManager.getCameraCharacteristics(camId).get(CameraCharacteristics.LENS_FACING)) {
                    cameraId = camId; // Get NEW CAMERA
                    break;
                }
            }
            stopCamera();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startCamera(targetRatio);
                }
            }, 500);
        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }
    }

    private MediaActionSound shutterSoundPlayer;

    /**
     * One MediaActionSound is made on first use and kept until the camera stops, and failures are
     * only printed.
     */
    private void playShutterSound() {
        try {
            if (shutterSoundPlayer == null) {
                shutterSoundPlayer = new MediaActionSound();
            }
            shutterSoundPlayer.play(MediaActionSound.SHUTTER_CLICK);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void takePicture(final PictureListener photoCallback) {
        try {
            stillImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader imageReader) {
                    processImage(photoCallback, imageReader);
                }
            }, backgroundHandler);

            // Start to lock and capture image
            // This is how to tell the camera to lock focus.
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
            // Tell #captureCallback to wait for the focus ask for capture JPEG
            state = stateWaitingFocus;
            captureSession.capture(previewRequestBuilder.build(), captureCallback, backgroundHandler);
        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }
    }

    /**
     * A JPEG image holds its bytes in plane 0; they are copied into a new array so the image can
     * be closed and its reader slot freed before the callback runs.
     */
    private void processImage(final PictureListener photoCallback, ImageReader reader) {
        Log.d(TAG, "# OnImageAvailableListener ...");
        try {
            Image image = reader.acquireNextImage();
            if (image == null)
                return;

            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            final byte[] data = new byte[buffer.remaining()];
            buffer.get(data);
            image.close();

            // The callback is posted to the background handler so it runs after this image
            // listener has returned.
            backgroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyPicture(photoCallback, data);
                }
            });
        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }
    }

    /**
     * The picture carries the displayOrientation and mirrored values stored during setup, not
     * values read at capture time.
     */
    private void notifyPicture(final PictureListener callback, final byte[] data) {
        callback.onPicture(data, displayOrientation, mirrored);
    }


    /**
     * Picks the smallest JPEG size at least as large as the preview in both dimensions whose
     * short/long ratio is within 0.2 of the target or the preview ratio. Example: target 0.75,
     * preview 1280x720 with swapDimensions (ratio 0.5625): 4000x3000 matches the target and
     * 1920x1080 matches the preview, and 1920x1080 wins with 2,073,600 against 12,000,000. Without
     * any match, the size with the smallest larger ratio gap is kept as a fallback.
     */
    protected Size determineSmallPictureSize(List<Size> choices, double target) {
        Log.d(TAG, "# determineSmallPictureSize target = " + target);

        Size bestPicSize = null;
        try {
            Size prvSize = getPreviewSize();
            double prvRatio = getPreviewAspectRatio();
            long minArea = Long.MAX_VALUE;
            double secondNearDiff = Double.MAX_VALUE;
            Size secondNearSize = null;
            for (final Size size : choices) {
                double ratio = (double) Math.min(size.getWidth(), size.getHeight()) / (double) Math.max(size.getWidth(), size.getHeight());
                Log.d(TAG, String.format(" Checking picSz (%d,%d). Ratio = %.3f",
                        size.getWidth(), size.getHeight(), ratio));
                if (size.getWidth() >= prvSize.getWidth() && size.getHeight() >= prvSize.getHeight()) {
                    double diffTarget = Math.abs(ratio - target);
                    double diffPreview = Math.abs(ratio - prvRatio);

                    long area = size.getWidth() * size.getHeight();

                    if (diffTarget <= 0.2 || diffPreview <= 0.2) {
                        if (area < minArea) {
                            // Choose the smallest matching size!
                            Log.d(TAG, " -> OK make a min-1 choice!");
                            bestPicSize = size;
                            minArea = area;
                        }
                    } else {
                        // Fallback candidates are tracked only while no matching size has been
                        // found; minArea stays at Long.MAX_VALUE until then, so any area passes.
                        if (bestPicSize == null && Math.max(diffTarget, diffPreview) < secondNearDiff && area < minArea) {
                            Log.d(TAG, " -> OK make a min-2 choice!");
                            secondNearDiff = Math.max(diffTarget, diffPreview);
                            secondNearSize = size;
                        }
                    }
                }
            }

            // Null is returned when no size is at least as large as the preview.
            bestPicSize = bestPicSize == null ? secondNearSize : bestPicSize; // Fall back to the second closest size!

            if (bestPicSize != null)
                Log.d(TAG, " Selected picture size: " + bestPicSize);
            else
                Log.d(TAG, " Failed to select picture size!");
        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }

        return bestPicSize;
    }

    /**
     * Picks the largest JPEG size strictly larger than the preview in both dimensions whose ratio
     * is within 0.2 of the target or the preview ratio; otherwise the size with the smallest
     * larger ratio gap; otherwise the largest size overall, ignoring the preview.
     */
    protected Size determinePictureSize(List<Size> choices, double target) {
        Log.d(TAG, "# determinePictureSize target = " + target);

        Size bestPicSize = null;

        try {
            // A target of zero means the screen's short/long ratio, for example 1080x2400 gives
            // 0.45.
            if (target == 0) {
                Point point = new Point();
                activity.getWindowManager().getDefaultDisplay().getSize(point);
                int minPtSz = Math.min(point.x, point.y);
                int maxPtSz = Math.max(point.x, point.y);
                target = (double) minPtSz / (double) maxPtSz;
            }

            Size prvSize = getPreviewSize();
            double prvRatio = getPreviewAspectRatio();

            long maxArea = 0;
            double secondNearDiff = Double.MAX_VALUE;
            Size secondNearSize = null;
            for (final Size size : choices) {
                double ratio = (double) Math.min(size.getWidth(), size.getHeight()) / (double) Math.max(size.getWidth(), size.getHeight());
                Log.d(TAG, String.format(" Checking picSz (%d,%d). Ratio = %.3f",
                        size.getWidth(), size.getHeight(), ratio));
                if (size.getWidth() > prvSize.getWidth() && size.getHeight() > prvSize.getHeight()) {
                    double diffTarget = Math.abs(ratio - target);
                    double diffPreview = Math.abs(ratio - prvRatio);

                    long area = size.getWidth() * size.getHeight();

                    if (diffTarget <= 0.2 || diffPreview <= 0.2) {
                        if (area > maxArea) {
                            Log.d(TAG, " -> OK make a max-1 choice!");
                            maxArea = area;
                            bestPicSize = size;
                        }
                    } else {
                        // maxArea stays 0 until a matching size is found, so while none exists
                        // every non-matching size is a fallback candidate by ratio gap alone.
                        if (bestPicSize == null && Math.max(diffTarget, diffPreview) < secondNearDiff && area > maxArea) {
                            Log.d(TAG, " -> OK make a max-2 choice!");
                            secondNearDiff = Math.max(diffTarget, diffPreview);
                            secondNearSize = size;
                        }
                    }
                }
            }

            bestPicSize = bestPicSize == null ? secondNearSize : bestPicSize;
            if (bestPicSize == null) {
                Log.d(TAG, " No match ratio! OK make a max-3 biggest!");
                bestPicSize = Collections.max(choices, new CompareSizesByArea());
            }

            if (bestPicSize != null)
                Log.d(TAG, " Selected picture size: " + bestPicSize);
            else
                Log.d(TAG, " Failed to select picture size!");
        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }

        return bestPicSize;
    }

    /**
     * Picks a SurfaceTexture size within about 1.2 times the screen (capped at 1080x1920) whose
     * short/long ratio is within 0.1 of the target, largest area first; otherwise the size with
     * the nearest ratio. A target of zero or less uses the screen ratio.
     */
    private Size determinePreviewSize(Size[] sizes, double target) {
        Log.d(TAG, "# determinePreviewSize target = " + target);

        boolean isFixTarget = target <= 0; // Zero or less uses the screen ratio
        Size bestPreviewSize = null;

        try {
            Point point = new Point();
            activity.getWindowManager().getDefaultDisplay().getSize(point);
            int minSz = Math.min(point.x, point.y);
            int maxSz = Math.max(point.x, point.y);
            double screenRatio = (double) minSz / (double) maxSz;

            if (isFixTarget) {
                target = screenRatio;
            }
            Log.d(TAG, String.format(" Screen size (%d, %d), ratio = %.3f. Fix target: %.3f", minSz, maxSz, screenRatio, target));
            // Limit the preview size to 1080p
            int minPreSz = (int) Math.min(1080, minSz * 1.2f); // Fullscreen width/height * 1.2 (Limit 1080p)
            int maxPreSz = (int) Math.min(1920, maxSz * 1.2f);

            List<Size> choiceList = new ArrayList<>();
            List<Size> validList = new ArrayList<>();

            for (Size preSz : sizes) {

                int shortEdge = Math.min(preSz.getWidth(), preSz.getHeight());
                int longEdge = Math.max(preSz.getWidth(), preSz.getHeight());

                double ratio = (double) shortEdge / (double) longEdge;
                Log.d(TAG, String.format(" Checking preSz (%s). Ratio = %.3f", preSz, ratio));

                // A size is dropped as too big only when both edges exceed their caps, so a size
                // over just one cap is still considered.
                if (shortEdge > minPreSz && longEdge > maxPreSz) {
                    Log.d(TAG, "  Too big! Skipping... " + preSz);
                } else if (shortEdge < minSz / 2 && longEdge < minSz / 2) { // Limit the small preview size!!!
                    Log.d(TAG, "  Too small! Skipping... " + preSz);
                } else if (Math.abs(ratio - target) <= 0.1) { // Ratio diff <= 0.1
                    Log.d(TAG, " -> OK make a choice! " + preSz);
                    choiceList.add(preSz);
                } else {
                    Log.d(TAG, " -> Second consider! ");
                    validList.add(preSz);
                }
            }

            if (choiceList.size() > 0) {
                bestPreviewSize = Collections.max(choiceList, new Comparator<Size>() {
                    @Override
                    public int compare(Size lhs, Size rhs) {
                        return Long.signum((long) lhs.getWidth() * lhs.getHeight() - (long) rhs.getWidth() * rhs.getHeight());
                    }
                });
                Log.d(TAG, " Choose optimal preview size! " + bestPreviewSize);
            } else {
                final double targetVar = target;
                // Ratio gaps are compared as truncated whole percentages, so 0.123 and 0.129 tie
                // at 12. If both lists are empty, Collections.min throws into the catch and null
                // is returned.
                bestPreviewSize = Collections.min(validList, new Comparator<Size>() {
                    @Override
                    public int compare(Size lhs, Size rhs) {
                        double ratio1 = (double) Math.min(lhs.getWidth(),
                                lhs.getHeight()) / (double) Math.max(lhs.getWidth(), lhs.getHeight());
                        double ratio2 = (double) Math.min(rhs.getWidth(),
                                rhs.getHeight()) / (double) Math.max(rhs.getWidth(), rhs.getHeight());
                        int diff1 = (int) (Math.abs(ratio1 - targetVar) * 100);
                        int diff2 = (int) (Math.abs(ratio2 - targetVar) * 100);
                        return Integer.signum(diff1 - diff2);
                    }
                });
                Log.d(TAG, " Choose nearest ratio size! " + bestPreviewSize);
            }
        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }
        return bestPreviewSize;
    }

    @Override
    public Size getPreviewSize() {
        // Returns a fresh Size, or 0x0 before setup, so the picture-size methods never receive
        // null.
        return previewSize == null ? new Size(0, 0) : new Size(previewSize.getWidth(), previewSize.getHeight());
    }

    @Override
    public Size getPictureSize() {
        return pictureSize == null ? new Size(0, 0) : new Size(pictureSize.getWidth(),
                pictureSize.getHeight());
    }

    @Override
    public double getPreviewAspectRatio() {
        // Width over height after the swap: 1280x720 gives 1.778 unswapped and 0.5625 swapped;
        // before setup the ratio is 1.0.
        return previewSize == null ? 1.0 : (double) (swapDimensions ? previewSize.getHeight() : previewSize.getWidth()) / (swapDimensions ? previewSize.getWidth() : previewSize.getHeight());
    }

    // Left Eye(x,y), RightEye(x,y), Mouth(x,y)
    private List convertFaces(Face[] faces) {
        // Each face's corners are mapped separately and reordered with min/max, since rotation and
        // front mirroring can make the mapped top-left corner land anywhere. In FULL mode
        // transform holds left eye at slots 0-1, right eye at 2-3, zeros at 4-5 and mouth at 6-7;
        // an exception ends the loop and returns the faces done so far.
        List<PreviewRect> result = new ArrayList();
        try {
            for (Face face : faces) {
                Rect bounds = face.getBounds();
                Point topLeft = mapPoint((float) bounds.left, (float) bounds.top);
                Point botRight = mapPoint((float) bounds.right, (float) bounds.bottom);

                int left = Math.min(topLeft.x, botRight.x);
                int top = Math.min(topLeft.y, botRight.y);
                int right = Math.max(topLeft.x, botRight.x);
                int bottom = Math.max(topLeft.y, botRight.y);

                PreviewRect rect = new PreviewRect();
                rect.setBounds(left, top, right, bottom);
                rect.rotation = face.getScore();

                if (faceDetectMode == CaptureRequest.STATISTICS_FACE_DETECT_MODE_FULL) {
                    Point leftEye = mapPoint(face.getLeftEyePosition().x, face.getLeftEyePosition().y);
                    rect.transform[0] = leftEye.x;
                    rect.transform[1] = leftEye.y;

                    Point rightEye = mapPoint(face.getRightEyePosition().x, face.getRightEyePosition().y);
                    rect.transform[2] = rightEye.x;
                    rect.transform[3] = rightEye.y;
                    rect.transform[4] = 0;
                    rect.transform[5] = 0;

                    Point mouth = mapPoint(face.getMouthPosition().x, face.getMouthPosition().y);
                    rect.transform[6] = mouth.x;
                    rect.transform[7] = mouth.y;
                }

                adjustBounds(rect);

                result.add(rect);
            }
        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }
        return result;
    }

    /**
     * Maps a sensor active-array point to preview pixels. Example: array 4000x3000, preview
     * 1280x720: scaleWidth 3.125 is below scaleHeight 4.167, so the preview covers a centred
     * 4000x2250 band with transY 375. Point (2000,1500) gives ratios 0.5 and 0.5; with
     * swapDimensions, ROTATION_0 and a 90° sensor, w=720 and h=1280 give (360, 640), and front
     * mirroring keeps 360.
     */
    private Point mapPoint(float x, float y) {
        Point point = null;
        try {
            float prevWidth = sensorArraySize.width();
            float prevHeight = sensorArraySize.height();

            float scaleWidth = prevWidth / previewSize.getWidth();
            float scaleHeight = prevHeight / previewSize.getHeight();
            float transX = 0;
            float transY = 0;
            // The axis whose scale is smaller sets the crop: the other sensor axis is trimmed
            // equally on both sides to match the preview's aspect ratio.
            if (scaleWidth < scaleHeight) {
                // prevW is 4:3, going to 1:1
                // fullW = prevW * scale
                float fullW = previewSize.getHeight() * scaleWidth;
                prevHeight = fullW;
                transY = (sensorArraySize.height() - fullW) / 2;
            } else {
                // prevW is 1:1, going to 4:3
                // fullH = prevW * scale
                float fullH = previewSize.getWidth() * scaleHeight;
                prevWidth = fullH;
                transX = (sensorArraySize.width() - fullH) / 2;
            }

            float ratioX = (x - transX) / prevWidth;
            float ratioY = (y - transY) / prevHeight;

            // XY rotation
            int w = previewSize.getWidth();
            int h = previewSize.getHeight();
            if (swapDimensions) {
                w = previewSize.getHeight();
                h = previewSize.getWidth();
            }
            int i = Math.round(ratioX * (float) w);
            int j = Math.round(ratioY * (float) h);

            // Only ROTATION_0 with a 90° or 270° sensor rotates the axes; every other combination
            // keeps the unrotated ratios scaled to w and h.
            if (displayRotation == 0 && sensorOrientation == 90) {
                i = Math.round((1.0f - ratioY) * (float) w);
                j = Math.round((float) (1.0 * ratioX) * (float) h);
            } else if (displayRotation == 0 && sensorOrientation == 270) {
                i = Math.round(ratioY * (float) w);
                j = Math.round((1.0f - ratioX) * (float) h);
            }

            // Front FlipImage
            if (isFrontCamera()) {
                i = w - i;
            }
            point = new Point(i, j);
        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }
        return point;
    }

    @Override
    public int getDisplayOrientation() {
        int result = 0;
        try {
            int degrees = 0;
            switch (displayRotation) {
                case Surface.ROTATION_0:
                    degrees = 90;
                    break;
                case Surface.ROTATION_90:
                    degrees = 0;
                    break;
                case Surface.ROTATION_180:
                    degrees = 270;
                    break;
                case Surface.ROTATION_270:
                    degrees = 180;
                    break;
            }
            result = (sensorOrientation + degrees + 270) % 360;
        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }

        return result;
    }

    @Override
    public void restartCamera(double target) {
        stopCamera();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startCamera(target);
            }
        }, 500);
    }

    /**
     * Orders sizes by pixel area, so Collections.max in picture selection returns the largest
     * size.
     */
    static class CompareSizesByArea implements Comparator<Size> {
        @Override
        public int compare(Size lhs, Size rhs) {
            // We cast here to ensure the multiplications won't overflow
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() -
                    (long) rhs.getWidth() * rhs.getHeight());
        }
    }
}
