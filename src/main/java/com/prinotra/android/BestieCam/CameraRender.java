/*
 * Renders the camera preview on the GL thread: startPreview binds the camera to a SurfaceTexture
 * over an external OES texture, and onDrawFrame latches each new frame and hands it to an
 * EffectPipeline with the current texture coordinates. Calls from other threads (release,
 * deleteTexture, applyEffect) are queued in pendingTasks and run at the start of the next
 * onDrawFrame. previewLock guards the texture, SurfaceTexture and coordinate buffer shared by
 * startPreview and drawing. Raw preview bytes go to the listener and are then returned to the
 * camera.
 */
package com.prinotra.android.BestieCam;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.texelgl.TexelUtils;
import com.prinotra.android.BestieCam.libapi.AppUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.LinkedList;
import java.util.Queue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import effect.EffectPipeline;
import effect.PicEffect;

public class CameraRender implements GLSurfaceView.Renderer, Camera.PreviewCallback {
    public static interface PreviewListener {
        void onSurfaceSizeChanged(int width, int height);
        void onPreviewSizeChanged(int width, int height, int angle);
        void onPreviewFrame(byte[] data, Camera camera);
    }

    /**
     * Four s,t pairs, with t = 1 for the first two and t = 0 for the last two; they fill the
     * coordinate buffer until startPreview replaces them with a rotated set.
     */
    public static final float TEXTURE_COORDS[] = {
            0.f, 1.f,
            1.f, 1.f,
            0.f, 0.f,
            1.f, 0.f
    };

    /**
     * Direct, native-order buffer so GL can read it without copying; its capacity is fixed at the
     * eight floats of TEXTURE_COORDS.
     */
    private FloatBuffer texCoordBuffer;
    /**
     * Held by startPreview while it swaps texture, SurfaceTexture and coordinates, and by
     * onDrawFrame while drawing, so a frame never sees a half-replaced set.
     */
    public final Object previewLock = new Object();
    /**
     * While negative, onDrawFrame runs queued tasks but draws nothing beyond the clear.
     */
    private int textureId = -1;
    private SurfaceTexture surfaceTexture;
    private EffectPipeline pipeline = null;
    private int viewWidth;
    private int viewHeight;

    public PreviewListener listener = null;

    public void setListener(PreviewListener listener) {
        this.listener = listener;
    }

    // Tasks queued to run on the GL thread before the next frame is drawn
    private final Queue pendingTasks = new LinkedList();

    /**
     * Deferred to the GL thread; once the task runs, pipeline is null and onDrawFrame returns
     * right after the clear.
     */
    public void release() {
        synchronized (pendingTasks) {
            pendingTasks.add(new Runnable() {
                @Override
                public void run() {
                    pipeline.release();
                    pipeline = null;
                    texCoordBuffer = null;
                }
            });
        }
    }

    public void setMirrored(boolean mirrored) {
        pipeline.setMirrored(mirrored);
    }

    public void startPreview(Camera camera, int angle, boolean mirrored, boolean flippedH) {
        try {
            synchronized (previewLock) {
                textureId = TexelUtils.genCameraTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
                if (surfaceTexture != null) {
                    surfaceTexture.release();
                }
                // Each call makes a new texture and SurfaceTexture, releasing the previous
                // SurfaceTexture first.
                surfaceTexture = new SurfaceTexture(this.textureId);
                camera.setPreviewTexture(surfaceTexture);
                camera.setPreviewCallback(this);
                float[] textureMatrix = TexelUtils.getTexCoordRotation(angle, mirrored, flippedH);
                // The rotated coordinates must fit the eight-float buffer, or put throws
                // BufferOverflowException, which the catch below handles; position(0) rewinds so
                // GL reads from the first float.
                texCoordBuffer.put(textureMatrix);
                texCoordBuffer.position(0);
            }

            // Called outside previewLock, so a listener that takes time does not hold up drawing.
            if (listener != null) {
                Camera.Size size = camera.getParameters().getPreviewSize();
                listener.onPreviewSizeChanged(size.width, size.height, angle);
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    public CameraRender() {
        float[] texCoords = TEXTURE_COORDS;
        // Four bytes per float: 8 floats give a 32-byte buffer.
        texCoordBuffer = ByteBuffer.allocateDirect(texCoords.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        texCoordBuffer.put(texCoords);
        texCoordBuffer.position(0);
    }

    /**
     * Runs on the GL thread; resetting textureId to -1 makes onDrawFrame skip drawing until
     * startPreview makes a new texture.
     */
    public void deleteTexture() {
        synchronized (pendingTasks) {
            pendingTasks.add(new Runnable() {
                @Override
                public void run() {
                    GLES20.glDeleteTextures(1, new int[] {textureId}, 0);
                    textureId = -1;
                }
            });
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Clearing first means frames that draw nothing still show the black clear color.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        // Tasks run in the order they were queued, all before the frame is drawn.
        synchronized (pendingTasks) {
            while (!pendingTasks.isEmpty()) {
                ((Runnable) pendingTasks.poll()).run();
            }
        }

        synchronized (previewLock) {
            if (textureId < 0 || pipeline == null) return;
            // Latches the newest camera frame into the OES texture, so pipeline.draw sees the
            // current image.
            surfaceTexture.updateTexImage();
            pipeline.draw(textureId, texCoordBuffer);
        }
    }

    @Override
    public void onPreviewFrame(byte[] byteBuffer, Camera camera) {
        if (listener != null) {
            listener.onPreviewFrame(byteBuffer, camera);
        }
        // Hands the byte array back to the camera for reuse by a later preview callback.
        camera.addCallbackBuffer(byteBuffer);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        this.viewWidth = width;
        this.viewHeight = height;
        // The pipeline only exists after a surface change, so drawing and queued effect tasks
        // depend on this having run.
        pipeline = new EffectPipeline();
        pipeline.setViewSize(width, height);
        if (listener != null) {
            listener.onSurfaceSizeChanged(width, height);
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        GLES20.glClearColor(0.f, 0.f, 0.f, 1.f);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
    }

    /**
     * Queued so setEffect runs on the GL thread at the next frame.
     */
    public void applyEffect(PicEffect basePicEffect) {
        synchronized (pendingTasks) {
            pendingTasks.add(new Runnable() {
                @Override
                public void run() {
                    pipeline.setEffect(basePicEffect);
                }
            });
        }
    }
}
