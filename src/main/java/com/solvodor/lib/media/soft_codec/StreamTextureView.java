/*
 * Hosts a YuvRenderer inside a GL texture view by acting as its own TextureRenderer and forwarding
 * surface and draw callbacks to that renderer. getRenderer exposes the renderer so a SoftDecoder
 * can feed it frames.
 */
package com.solvodor.lib.media.soft_codec;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.solvodor.lib.media.soft_codec.view.glview.texture.BaseGLTextureView;
import com.solvodor.lib.media.soft_codec.view.glview.texture.TextureRenderer;

public class StreamTextureView extends BaseGLTextureView implements TextureRenderer {

    private YuvRenderer renderer;

    public StreamTextureView(Context context) {

        super(context);
        init();
    }

    public StreamTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StreamTextureView(Context context, AttributeSet attrs, int defStyleAttrs) {
        super(context, attrs, defStyleAttrs);
        init();
    }

    private void init() {
        renderer = new YuvRenderer();
        // Registers this view, not the YuvRenderer, with the base view; the callbacks below pass
        // null for the GL10 and EGLConfig arguments, which YuvRenderer never reads.
        setRenderer(this);
    }

    public YuvRenderer getRenderer() {

        return renderer;
    }

    @Override
    protected int getRenderMode() {
        // Continuous mode keeps calling render(), which redraws the latest uploaded frame whether
        // or not a new one arrived.
        return GLSurfaceView.RENDERMODE_CONTINUOUSLY;
    }

    @Override
    public void onSurfaceCreated() {

        renderer.onSurfaceCreated(null, null);
    }

    @Override
    public void onSurfaceChanged(int width, int height) {

        renderer.onSurfaceChanged(null, width, height);
    }


    @Override
    protected void release() {
        super.release();
    }

    @Override
    public void render() {

        renderer.onDrawFrame(null);
    }
}
