/*
 * Renders the camera preview on a GLSurfaceView by sampling an external OES texture through a
 * GlTextureRenderer. GL work requested from other threads is not done in place: queueTask enqueues
 * a Runnable, and onDrawFrame runs every pending task on the GL thread after drawing the frame.
 * Texture creation, output-stage changes, filter release and texture deletion all take this path.
 * The filter is built in onSurfaceChanged, and a frame is drawn only once both the filter and the
 * camera texture exist. The texture-coordinate buffer is filled in the constructor, rewritten on
 * rotation and read on every draw.
 */
package com.prinotra.android.BestieCam;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.texelgl.TexelUtils;
import com.prinotra.android.BestieCam.libapi.AppUtil;
import com.prinotra.android.BestieCam.libapi.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.LinkedList;
import java.util.Queue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import app.filter.BaseFilter;
import app.filter.GlTextureRenderer;

public class CameraRenderer implements GLSurfaceView.Renderer {
    private GlTextureRenderer filter = null;
    /**
     * Raw queue of Runnables guarded by its own monitor. Because the monitor is reentrant, a task
     * that calls queueTask on the GL thread adds to the same queue, and the while loop runs that
     * new task in the same frame.
     */
    private final Queue taskQueue = new LinkedList();
    /**
     * A value of -1 means no camera texture exists, so onDrawFrame skips drawing and deleteTexture
     * does nothing.
     */
    private int textureId = -1;
    private SurfaceTexture surfaceTexture;
    private FloatBuffer texCoordBuffer;

    public final static float TEXCOORDS_DEFAULT[] = {
            0.f, 1.f,
            1.f, 1.f,
            0.f, 0.f,
            1.f, 0.f
    };

    @Override
    public void onDrawFrame(GL10 gl) {
        try {
            GLES20.glClearColor(0f, 0f, 0f, 0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

            // updateTexImage latches the newest camera frame into textureId before the filter
            // samples it.
            if(textureId != -1 && filter != null) {
                surfaceTexture.updateTexImage();
                filter.draw(textureId, texCoordBuffer);
            }

            // Tasks run after drawing, so a texture created by a task is first drawn on the next
            // frame.
            synchronized (taskQueue) {
                while (!taskQueue.isEmpty()) {
                    Runnable runnable = (Runnable) taskQueue.poll();
                    runnable.run();
                }
            }
        } catch (Exception e) {
            // If a task throws, the exception leaves the loop here. The failed task has already
            // been polled and is lost, while the tasks after it stay queued for the next frame.
            AppUtil.handleException(e);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Log.d("CameraRender", "Render onSurfaceChanged...");
        try {
            GLES20.glViewport(0, 0, width, height);
            // The filter is rebuilt for each new surface size. Until the first surface change,
            // filter is null and nothing is drawn.
            filter = new GlTextureRenderer(width, height);
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Log.d("CameraRender", "Render onSurfaceCreated...");
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
    }

    public CameraRenderer() {
        // Eight floats at 4 bytes each give a 32-byte direct buffer in native byte order, as GL
        // reads it.
        texCoordBuffer = ByteBuffer.allocateDirect(TEXCOORDS_DEFAULT.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        texCoordBuffer.put(TEXCOORDS_DEFAULT);
        // Rewinds the buffer so GL reads the coordinates from the first float.
        texCoordBuffer.position(0);
    }

    public SurfaceTexture getSurfaceTexture() { return surfaceTexture; }

    /**
     * Always returns true because the work is deferred to the GL thread. Until that task runs,
     * getSurfaceTexture may still return null or the previous texture.
     */
    public boolean makeSurfaceTexture(final int angle, final boolean isFront, final Runnable task) {
        Log.d("CameraRender", "# Render makeSurfaceTexture angle = "+angle);
        try {
            queueTask(() -> applyTexCoordRotation(angle, isFront, task));

        } catch (Exception e) {
            AppUtil.handleException(e);
        }
        return true;
    }

    private void applyTexCoordRotation(int angle, boolean isFront, Runnable task) {
        createCameraTexture();
        // The rotated coordinates overwrite the buffer from position 0. The array must fit the
        // buffer's eight-float capacity, otherwise put throws.
        float[] flip = TexelUtils.getTexCoordRotation(angle, isFront, false);
        texCoordBuffer.put(flip);
        texCoordBuffer.position(0);
        // The caller's task runs on the GL thread only after the texture and coordinates are set,
        // so it can use getSurfaceTexture.
        task.run();
    }

    public void queueFrame(final BaseFilter fltr) {
        queueTask(() -> applyFrame(fltr));
    }

    private void createCameraTexture() {
        try {
            Log.d("CameraRender", "# Create surface texture for preview...");
            textureId = TexelUtils.genCameraTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
            surfaceTexture = new SurfaceTexture(textureId);

            surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                @Override
                public void onFrameAvailable(SurfaceTexture st) {
                }
            });

        } catch(Exception e) {
            AppUtil.handleException(e);
        }
    }

    private void applyFrame(BaseFilter fltr) {
        filter.setOutputStage(fltr);
    }

    private void destroyFilter() {
        Log.d("CameraRender", " Destroy camera filter...");
        if (filter != null) {
            filter.release();
            filter = null;
        }
    }

    /**
     * Deletes the GL texture and releases the SurfaceTexture together, and only when a texture
     * exists, so repeated calls are harmless.
     */
    private void deleteTexture() {
        Log.d("CameraRender", " Deleting surface texture...");
        if(textureId != -1) {
            int tex[] = new int[] { textureId };
            GLES20.glDeleteTextures(1, tex, 0);
            textureId = -1;
            if (surfaceTexture != null) {
                surfaceTexture.release();
            }
            surfaceTexture = null;
        }
    }

    public void onExitCamera() {
        Log.d("CameraRender", "# Render onExitCamera...");

        // Queued so that the filter is released on the GL thread, where its context is current.
        queueTask(() -> destroyFilter());
    }

    public void onStopCamera() {
        Log.d("CameraRender", "# Render onStopCamera...");

        queueTask(() -> deleteTexture());
    }

    public void queueTask(Runnable task) {
        synchronized (taskQueue) {
            taskQueue.add(task);
        }
    }

    public void setMirrored(boolean set) {
        filter.setUseOutputStage(set);
    }
}
