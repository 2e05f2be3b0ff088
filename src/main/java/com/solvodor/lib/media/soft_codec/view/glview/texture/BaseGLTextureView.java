package com.solvodor.lib.media.soft_codec.view.glview.texture;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.util.AttributeSet;
import android.view.TextureView;

import com.solvodor.lib.util.Logger;

/**
 * A TextureView drawn by its own GL ES 2.0 thread over EGL14. The thread starts when the surface
 * texture becomes available and ends in release(), which also runs when the surface is destroyed.
 * The renderer must be set before the surface becomes available.
 */
public class BaseGLTextureView extends TextureView implements TextureView.SurfaceTextureListener {
    /**
     * Draws only when the surface is created or resized.
     */
    public static final int RENDERMODE_WHEN_DIRTY = 0;
    /**
     * Draws about 60 times a second.
     */
    public static final int RENDERMODE_CONTINUOUSLY = 1;

    private volatile TextureRenderer renderer;
    private GLThread glThread;

    public BaseGLTextureView(Context context) {
        super(context);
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
     * Read once when the GL thread starts.
     */
    protected int getRenderMode() {
        return RENDERMODE_CONTINUOUSLY;
    }

    /**
     * Stops the GL thread and waits up to one second for it to destroy its EGL surface and context.
     */
    protected void release() {
        if (glThread != null) {
            glThread.quit();
            glThread = null;
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        release();
        glThread = new GLThread(surface, width, height, getRenderMode() == RENDERMODE_CONTINUOUSLY);
        glThread.start();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        if (glThread != null) {
            glThread.setSize(width, height);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        release();
        // The EGL surface is gone by now, so the view may release the texture.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    private class GLThread extends Thread {
        private final SurfaceTexture surfaceTexture;
        private final boolean continuous;
        private int width, height;
        // Set at start so the first pass calls onSurfaceChanged and draws.
        private boolean sizeChanged = true;
        private boolean quitting = false;

        private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
        private EGLContext context = EGL14.EGL_NO_CONTEXT;
        private EGLSurface surface = EGL14.EGL_NO_SURFACE;

        GLThread(SurfaceTexture surfaceTexture, int width, int height, boolean continuous) {
            super("GLTextureView");
            this.surfaceTexture = surfaceTexture;
            this.width = width;
            this.height = height;
            this.continuous = continuous;
        }

        synchronized void setSize(int width, int height) {
            this.width = width;
            this.height = height;
            sizeChanged = true;
            notifyAll();
        }

        void quit() {
            synchronized (this) {
                quitting = true;
                notifyAll();
            }
            try {
                join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public void run() {
            try {
                initEgl();
                TextureRenderer r = renderer;
                if (r != null) {
                    r.onSurfaceCreated();
                }
                while (true) {
                    boolean changed;
                    int w, h;
                    synchronized (this) {
                        while (!quitting && !sizeChanged && !continuous) {
                            wait();
                        }
                        if (quitting) {
                            break;
                        }
                        changed = sizeChanged;
                        w = width;
                        h = height;
                        sizeChanged = false;
                    }
                    r = renderer;
                    if (r != null) {
                        if (changed) {
                            r.onSurfaceChanged(w, h);
                        }
                        r.render();
                    }
                    EGL14.eglSwapBuffers(display, surface);
                    if (continuous) {
                        synchronized (this) {
                            if (!quitting) {
                                wait(16);
                            }
                        }
                    }
                }
            } catch (InterruptedException e) {
                Logger.warn("GL thread interrupted");
            } catch (RuntimeException e) {
                Logger.error("GL thread failed: " + e.getMessage());
            } finally {
                releaseEgl();
            }
        }

        private void initEgl() {
            display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
                throw new RuntimeException("eglInitialize error 0x" + Integer.toHexString(EGL14.eglGetError()));
            }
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
            if (!EGL14.eglChooseConfig(display, configAttribs, 0, configs, 0, 1, numConfigs, 0) || numConfigs[0] <= 0) {
                throw new RuntimeException("eglChooseConfig found no RGBA8888 ES 2.0 config");
            }
            int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
            context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
            if (context == null || context == EGL14.EGL_NO_CONTEXT) {
                throw new RuntimeException("eglCreateContext error 0x" + Integer.toHexString(EGL14.eglGetError()));
            }
            surface = EGL14.eglCreateWindowSurface(display, configs[0], surfaceTexture, new int[]{EGL14.EGL_NONE}, 0);
            if (surface == null || surface == EGL14.EGL_NO_SURFACE) {
                throw new RuntimeException("eglCreateWindowSurface error 0x" + Integer.toHexString(EGL14.eglGetError()));
            }
            if (!EGL14.eglMakeCurrent(display, surface, surface, context)) {
                throw new RuntimeException("eglMakeCurrent error 0x" + Integer.toHexString(EGL14.eglGetError()));
            }
        }

        private void releaseEgl() {
            if (display != EGL14.EGL_NO_DISPLAY) {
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
            display = EGL14.EGL_NO_DISPLAY;
            context = EGL14.EGL_NO_CONTEXT;
            surface = EGL14.EGL_NO_SURFACE;
        }
    }
}
