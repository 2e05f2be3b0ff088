/*
 * Each surface this view gets is drawn by one GLThread, which the listener callbacks below start,
 * resize and stop from the UI thread. The thread first builds an EGL display, config, context and
 * window surface over the SurfaceTexture. It then calls onSurfaceCreated once and loops: it calls
 * onSurfaceChanged whenever the size flag is set, then render, swap and a short sleep. The UI
 * thread and the GL thread share only volatile fields (the renderer, the size and the two flags).
 * Every exit from the loop, normal or failed, ends in releaseEgl.
 */
package com.solvodor.lib.media.soft_codec.view.glview.texture;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.TextureView;

import com.solvodor.lib.util.Logger;

/**
 * A TextureView drawn about 60 times a second by its own GL ES 2.0 thread over EGL14. The thread
 * starts when the surface texture becomes available and ends in release(), which also runs when
 * the surface is destroyed. The renderer must be set before the surface becomes available.
 */
public class BaseGLTextureView extends TextureView implements TextureView.SurfaceTextureListener {
    /**
     * The GL thread reads this when it starts. If it is still null then, the first renderer call
     * throws NullPointerException, which run() logs before releasing EGL.
     */
    private volatile TextureRenderer renderer;
    /**
     * Only the listener callbacks and release() touch this field; it is null whenever no thread is
     * tracked.
     */
    private GLThread glThread;

    public BaseGLTextureView(Context context) {
        super(context);
        // The view listens to its own surface, so the four callbacks below drive the GL thread's
        // lifetime.
        setSurfaceTextureListener(this);
    }

    public BaseGLTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public BaseGLTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setSurfaceTextureListener(this);
    }

    public void setRenderer(TextureRenderer renderer) {
        this.renderer = renderer;
    }

    /**
     * 1: continuous, the only mode this view draws in.
     */
    protected int getRenderMode() {
        return GLSurfaceView.RENDERMODE_CONTINUOUSLY;
    }

    /**
     * Stops the GL thread and waits up to one second for it to destroy its EGL surface and context.
     */
    protected void release() {
        if (glThread != null) {
            // quit blocks the caller until the thread ends or one second passes. The field is
            // cleared either way.
            glThread.quit();
            glThread = null;
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Any thread left from an earlier surface is stopped first, so at most one GL thread is
        // tracked at a time.
        release();
        glThread = new GLThread(surface, width, height);
        glThread.start();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        if (glThread != null) {
            // Only the flag and the size are changed here; the GL thread calls onSurfaceChanged
            // before its next frame.
            glThread.setSize(width, height);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        release();
        // The EGL surface is gone by now, so the view may release the texture.
        return true;
    }

    /**
     * Nothing is done per frame here, because the GL thread's own loop paces the drawing.
     */
    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    private class GLThread extends Thread {
        private final SurfaceTexture surfaceTexture;
        private volatile int width, height;
        // Set at start so the first pass calls onSurfaceChanged.
        private volatile boolean sizeChanged = true;
        /**
         * The loop checks this once per frame, so the thread stops within about one frame after
         * quit().
         */
        private volatile boolean quitting = false;

        /**
         * The handles start as the NO_ values so that releaseEgl can tell which objects were
         * created if initEgl failed partway.
         */
        private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
        private EGLContext context = EGL14.EGL_NO_CONTEXT;
        private EGLSurface surface = EGL14.EGL_NO_SURFACE;

        GLThread(SurfaceTexture surfaceTexture, int width, int height) {
            super("GLTextureView");
            this.surfaceTexture = surfaceTexture;
            this.width = width;
            this.height = height;
        }

        void setSize(int width, int height) {
            this.width = width;
            this.height = height;
            // The flag is set after both size fields are written. The loop clears it before
            // reading them, so a resize that arrives mid-frame sets it again and is applied on the
            // next pass.
            sizeChanged = true;
        }

        void quit() {
            quitting = true;
            try {
                join(1000);
            } catch (InterruptedException e) {
                // The interrupt status is restored so the caller's code can still see that it was
                // interrupted.
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public void run() {
            try {
                initEgl();
                // This runs once per thread, so each new surface gets a fresh context and a fresh
                // onSurfaceCreated.
                renderer.onSurfaceCreated();
                while (!quitting) {
                    if (sizeChanged) {
                        sizeChanged = false;
                        // The first pass always lands here because sizeChanged starts true, so the
                        // renderer learns the size before its first render.
                        renderer.onSurfaceChanged(width, height);
                    }
                    renderer.render();
                    // The swap posts the frame that render drew to the SurfaceTexture.
                    EGL14.eglSwapBuffers(display, surface);
                    // Sleeping 16 ms after each frame caps the rate near 62 frames per second
                    // (1000 / 16); render and swap time lower it further.
                    Thread.sleep(16);
                }
            } catch (InterruptedException e) {
                Logger.warn("GL thread interrupted");
            } catch (RuntimeException e) {
                Logger.error("GL thread failed: " + e.getMessage());
            } finally {
                // finally runs on every exit path, so the surface and context are destroyed even
                // after a failure.
                releaseEgl();
            }
        }

        private void initEgl() {
            display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            // eglInitialize writes the major version at index 0 and the minor version at index 1.
            int[] version = new int[2];
            check(EGL14.eglInitialize(display, version, 0, version, 1), "eglInitialize");
            // The requested config is 8 bits for each of red, green, blue and alpha, and it must
            // be renderable by GL ES 2.
            int[] configAttribs = {
                    EGL14.EGL_RED_SIZE, 8,
                    EGL14.EGL_GREEN_SIZE, 8,
                    EGL14.EGL_BLUE_SIZE, 8,
                    EGL14.EGL_ALPHA_SIZE, 8,
                    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL14.EGL_NONE
            };
            EGLConfig[] configs = new EGLConfig[1];
            int[] numConfigs = new int[1];
            // A call that succeeds but matches no config counts as a failure, because configs[0]
            // would otherwise be null.
            check(EGL14.eglChooseConfig(display, configAttribs, 0, configs, 0, 1, numConfigs, 0) && numConfigs[0] > 0,
                    "eglChooseConfig");
            int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
            // Passing EGL_NO_CONTEXT as the share context means this context shares no objects
            // with any other context.
            context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
            check(context != null && context != EGL14.EGL_NO_CONTEXT, "eglCreateContext");
            surface = EGL14.eglCreateWindowSurface(display, configs[0], surfaceTexture, new int[]{EGL14.EGL_NONE}, 0);
            check(surface != null && surface != EGL14.EGL_NO_SURFACE, "eglCreateWindowSurface");
            // This binds the context to the GL thread; every renderer callback depends on it
            // staying current there.
            check(EGL14.eglMakeCurrent(display, surface, surface, context), "eglMakeCurrent");
        }

        private void check(boolean ok, String call) {
            if (!ok) {
                // The message names the EGL call and then the hex form of the EGL error code.
                throw new RuntimeException(call + " error 0x" + Integer.toHexString(EGL14.eglGetError()));
            }
        }

        private void releaseEgl() {
            if (display != EGL14.EGL_NO_DISPLAY) {
                // The surface and context are unbound before they are destroyed, so neither is
                // still current on this thread.
                EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
                if (surface != null && surface != EGL14.EGL_NO_SURFACE) {
                    EGL14.eglDestroySurface(display, surface);
                }
                if (context != null && context != EGL14.EGL_NO_CONTEXT) {
                    EGL14.eglDestroyContext(display, context);
                }
                // The display is not terminated: it is shared with any other EGL user in the
                // process.
                EGL14.eglReleaseThread();
            }
        }
    }
}
