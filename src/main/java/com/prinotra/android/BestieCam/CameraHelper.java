/*
 * Holds the state and threads that camera implementations share: a renderer on a GLSurfaceView, a
 * frame thread passing the newest preview frame to the listener, and a HandlerThread for picture
 * delivery. Subclasses call initRenderer from their constructor to create the renderer and start
 * both threads; release stops the renderer and joins both threads. Frames flow from the subclass
 * through QueueTask.offerFrame to CameraListener.onFrame. The setters either store flags read at
 * the next startCamera or forward to the renderer.
 */
package com.prinotra.android.BestieCam;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;

import app.filter.BaseFilter;

import com.prinotra.android.BestieCam.libapi.AppUtil;
import com.prinotra.android.BestieCam.libapi.Log;

import java.util.List;

public abstract class CameraHelper {
	protected static String TAG = "CameraHelper";
	
	/**
	 * Deviations are in short-to-long ratio units: ratioTolerance governs preview size matching,
	 * ratioThreshold picture size matching.
	 */
	protected final double ratioTolerance = 0.1;
	protected final double ratioThreshold = 0.2;
	/**
	 * Caps in pixels on the preview's short and long side respectively.
	 */
	protected final int maxPreviewWidth = 1080;
	protected final int maxPreviewHeight = 1920;

	// Implementation specific fields
	protected QueueTask frameQueue;
	protected Activity activity;
	protected CameraRenderer renderer = null;
	protected CameraListener listener = null;
	protected HandlerThread backgroundThread;
	protected Handler backgroundHandler;
	protected Thread frameThread;         // Frame processing thread
	
	// Public common fields
	public int displayOrientation = 0;
	public boolean mirrored = false;
	
	// Convenience
    protected boolean shutterSound = true;
    protected boolean smallPictureSize = false;
	
	/**
	 * Checked for each preview frame by the subclass; while false, no frame is copied or queued.
	 */
	protected boolean sendFrames = false;  // Send camera frame to processing thread
	protected boolean enabled = true;
	protected final boolean ready = true;

	public  abstract int getDisplayOrientation();
	public abstract Size getPictureSize();
	public abstract double getPreviewAspectRatio();
	public abstract Size getPreviewSize();
	public abstract boolean isBackCamera();
	public abstract void startCamera(double aspectRatio);
	public abstract void restartCamera(double aspectRatio);
	public abstract void stopCamera();
	public abstract void switchCamera(double aspectRatio);
	public abstract void takePicture(final PictureListener listener);


    void adjustBounds(PreviewRect pr) {
	    try {
            // Width and height are read before left and top change, so scaling uses the original
            // size; a 1000x1000 rect at (0,0) becomes left -7, top 246, right 1025, bottom 1021.
            int pw = pr.getWidth(), ph = pr.getHeight();
            pr.left = Math.round(-0.0075f * pw + pr.left);
            pr.top = Math.round(0.2459f * ph + pr.top);
            int right = pr.left + Math.round(1.0323f * pw);
            int bot = pr.top + Math.round(0.7751f * ph);
            pr.setBounds(pr.left, pr.top, right, bot);
        } catch (Exception e) {
	        AppUtil.handleException(e);
        }
    }

    /**
     * Requires initRenderer to have run; the frame thread is stopped before the background thread,
     * and each join waits for its thread to end.
     */
    public void release() {
        try {
            renderer.onExitCamera();

            stopFrameThread();
            stopBackgroundThread();
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public static class PreviewRect {
        int left;
        int top;
        int right;
        int bottom;
        int rotation;

        float[] transform = new float[10];

        int getHeight() {
            return bottom - top;
        }

        void setBounds(int left, int top, int right, int bot) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bot;
        }

        int getWidth() {
            return right - left;
        }
    }

	/**
	 * Must run once before startCamera, since it creates the renderer and both worker threads;
	 * continuous mode keeps redrawing without explicit render requests.
	 */
	protected void initRenderer(GLSurfaceView glSurfaceView) {
        // Setup camera surface renderer
        renderer = new CameraRenderer();
        glSurfaceView.setRenderer(renderer);
        glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        glSurfaceView.requestRender();

        startFrameThread();
        startBackgroundThread();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setSendFrames(boolean send) {
	    this.sendFrames = send;
    }

    public void setListener(CameraListener listener) {
        this.listener = listener;
    }

    public void setSmallPictureSize(boolean smallPictureSize) {
        this.smallPictureSize = smallPictureSize;
    }
	
    public void setShutterSound(boolean enabled){
        this.shutterSound = enabled;
    }

    public void setFilter(BaseFilter filter) {
        renderer.queueFrame(filter);
    }

    public void setMirrored(boolean mirrored) {
        renderer.setMirrored(mirrored);
    }

    /**
     * While skip is set the preview is drawn without the filter (compare button). Runs on the GL
     * thread, where the renderer's output stage exists.
     */
    public void setSkipFilter(boolean skip) {
        renderer.queueTask(() -> renderer.setMirrored(!skip));
    }

    protected void startBackgroundThread() {
        backgroundThread = new HandlerThread("CameraBackground");
        backgroundThread.start();
        // The handler is bound to the new thread's looper, so posted picture deliveries run on
        // that thread.
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

	protected void startFrameThread() {
        try {
            // Start frame processing thread
            frameQueue = new QueueTask();
            frameThread = new Thread(frameQueue);
            frameThread.start();
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    protected void stopBackgroundThread() {
        try {
            // quitSafely lets messages already due, such as a pending picture delivery, run before
            // the looper exits; join then waits for the thread.
            backgroundThread.quitSafely();
            backgroundThread.join();
            backgroundThread = null;
            backgroundHandler = null;
        } catch (InterruptedException e) {
            AppUtil.handleException(e);
        }
    }

    protected void stopFrameThread() {
        if (frameThread == null) return;

        try {
            // setStopped wakes the loop if it is waiting; the loop checks stopped before
            // frameData, so any unconsumed frame is dropped.
            frameQueue.setStopped(true);
            frameThread.join();
        } catch (InterruptedException e) {
            AppUtil.handleException(e);
        }

        frameThread = null;
    }

    /**
     * A one-slot mailbox: offerFrame overwrites the slot, so a slow listener only ever sees the
     * newest frame.
     */
    protected class QueueTask implements Runnable {
		private byte[] frameData;
        private final Object lock = new Object();

        private boolean stopped = false;

        private void setStopped(boolean yes) {
			synchronized(lock) {
				stopped = yes;
				lock.notifyAll();
			}
		}

		/**
		 * The caller may reuse the array after this returns. A copy is taken here, before the
		 * lock is released.
		 */
		public void offerFrame(byte[] frameData) {
			byte[] copy = frameData.clone();
			synchronized(lock) {
				this.frameData = copy;
				lock.notifyAll();
			}
		}

		@Override
		public void run() {
            Log.d(TAG, "# FrameQueue Thread start...");

            byte[] buffer = null;
            boolean gotFrame;

            while (true) {
                synchronized (lock) {
                    // One wait without a loop suffices because the checks below re-examine stopped
                    // and frameData; a spurious wakeup just goes around the outer loop again.
                    if (!stopped && (frameData == null)) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            Log.d(TAG, " Frame processing loop terminated.");
                        }
                    }

                    if (stopped) {
                        Log.d(TAG, "# FrameQueue Thread stopped!");
                        return;
                    }

                    gotFrame = (frameData != null);
                    if (gotFrame) {
                        // The buffer is reallocated only when the frame size changes, so same-size frames allocate once.
                        if ((buffer == null) || buffer.length != frameData.length) {
                            buffer = new byte[frameData.length];
                        }
                        System.arraycopy(frameData, 0, buffer, 0, buffer.length);
                        frameData = null;
                    }
                }

                // The listener runs outside the lock so offerFrame is not blocked meanwhile;
                // buffer is refilled on the next frame, so the listener must finish with it or
                // copy it before returning.
                if ((listener != null) && gotFrame)
                    listener.onFrame(buffer);
            }
		}
	}
    
    /**
     * onFrame runs on the frame thread; onPreviewSize and onCameraStopped come from startCamera
     * and stopCamera, and onPictureStarted from the picture callback.
     */
    public static interface CameraListener {
        public void onFrame(byte[] data);

        public void onPictureStarted();

        public void onPreviewSize(int width, int height, int orientation, boolean mirror);

        public void onCameraStopped();

        public void onSizesAvailable(List sizeList);
    }

    public static interface PictureListener {
        public void onPicture(byte[] data, int orientation, boolean mirrored);
    }
}
