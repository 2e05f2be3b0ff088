/*
 * Contract a renderer implements for BaseGLTextureView: one onSurfaceCreated per GL thread,
 * onSurfaceChanged on the first pass and on each resize, then render for every frame.
 */
package com.solvodor.lib.media.soft_codec.view.glview.texture;

/**
 * Callbacks of BaseGLTextureView, all run on its GL thread with the EGL context current.
 */
public interface TextureRenderer {
    void onSurfaceCreated();

    void onSurfaceChanged(int width, int height);

    /**
     * Draws one frame. The view swaps buffers afterwards.
     */
    void render();
}
