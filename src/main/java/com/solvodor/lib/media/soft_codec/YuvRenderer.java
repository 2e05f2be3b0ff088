/*
 * Bridges decoded frames and GL drawing. updateFrame copies the three YUV planes into direct
 * buffers on the caller's thread, and onDrawFrame uploads and draws them through a YuvDrawer on
 * the GL thread. Both are synchronized, so a draw never sees a half-copied frame.
 */
package com.solvodor.lib.media.soft_codec;

import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import static android.opengl.GLES20.*;

public class YuvRenderer implements GLSurfaceView.Renderer {

    private YuvDrawer yuvDrawer;
    private int videoWidth;
    private int videoHeight;
    private int width, height;
    private ByteBuffer yBuffer, uBuffer, vBuffer;
    private boolean sizeChanged = false;

    public YuvRenderer() {
        yuvDrawer = new YuvDrawer();
    }

    public YuvRenderer(GLSurfaceView glSurfaceView) {
        this();
        // Requests an OpenGL ES 2.0 context, which the drawer's shaders need.
        glSurfaceView.setEGLContextClientVersion(2);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        yuvDrawer.setup();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        this.width = width;
        this.height = height;
        // The viewport covers the whole surface and the quad spans all of clip space, so the frame
        // is stretched without keeping its aspect ratio.
        glViewport(0, 0, width, height);
    }

    @Override
    public synchronized void onDrawFrame(GL10 gl) {
        glClear(GL_COLOR_BUFFER_BIT);
        glClear(GL_DEPTH_BUFFER_BIT);
        // Until the first frame arrives only the black clear colour is shown.
        if (null != yBuffer) {
            // update texture
            yBuffer.position(0);
            uBuffer.position(0);
            vBuffer.position(0);
            yuvDrawer.updateTextures(yBuffer, uBuffer, vBuffer, videoWidth, videoHeight);
            yuvDrawer.draw();
        }

    }

    /**
     * For 1280x720 the buffers hold 921600 luma bytes and 230400 bytes per chroma plane; a larger
     * input plane makes put throw BufferOverflowException.
     */
    public synchronized void updateFrame(byte[] bufferY, byte[] bufferU, byte[] bufferV, int width, int height) {
        if (videoWidth != width || videoHeight != height) {
            videoWidth = width;
            videoHeight = height;
            sizeChanged = true;
        }
        if (sizeChanged || yBuffer == null) {
            // prepare buffers
            yBuffer = ByteBuffer.allocateDirect(width * height);
            uBuffer = ByteBuffer.allocateDirect(width * height / 4);
            vBuffer = ByteBuffer.allocateDirect(width * height / 4);
            sizeChanged = false;
        }

        yBuffer.clear();
        uBuffer.clear();
        vBuffer.clear();

        yBuffer.put(bufferY);
        uBuffer.put(bufferU);
        vBuffer.put(bufferV);

        yBuffer.position(0);
        uBuffer.position(0);
        vBuffer.position(0);
    }
}
