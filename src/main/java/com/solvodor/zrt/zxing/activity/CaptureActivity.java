/*
 * Scans for a QR code. onCreate wires up the back button and waits for the preview surface.
 * surfaceCreated opens and sets up the camera and starts a preview whose frames come back to
 * onPreviewFrame. Each frame taken is decoded on a single worker thread, and the outcome is posted
 * back to the main thread. There, the decoding and done flags let only one decode run at a time
 * and only one result finish the screen. surfaceDestroyed and onDestroy both release the camera,
 * and onDestroy also stops the worker.
 */
package com.solvodor.zrt.zxing.activity;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.solvodor.lib.util.Logger;
import com.solvodor.zrt.R;
import com.solvodor.zrt.ui.base.BaseActivity;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * QR scanner. Shows the camera preview and decodes preview frames one at a time on a worker
 * thread; the first QR code read is returned as the String extra "result" with RESULT_OK. If no
 * camera can be opened, it finishes with RESULT_CANCELED.
 */
public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private Camera camera;
    private int previewWidth, previewHeight;
    /**
     * A single thread means at most one decode runs; the decoding flag also keeps its queue from
     * growing.
     */
    private final ExecutorService decodeExecutor = Executors.newSingleThreadExecutor();
    // Both only touched on the main thread. Frames arriving while one is decoded are dropped.
    private boolean decoding = false;
    /**
     * This is set once a code is read; later frames and any late decode result are then ignored.
     */
    private boolean done = false;

    public static void start(FragmentActivity activity, int requestCode) {
        // The result comes back to the caller's onActivityResult under the given request code.
        activity.startActivityForResult(new Intent(activity, CaptureActivity.class), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_capture);
        // back
        findViewById(R.id.id_title_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        SurfaceView preview = (SurfaceView) findViewById(R.id.id_capture_preview);
        // The camera is opened only once this surface exists, because setPreviewDisplay needs its
        // holder.
        preview.getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Prefers the first back camera, then any camera.
            int cameraId = 0;
            Camera.CameraInfo info = new Camera.CameraInfo();
            // The loop runs from the last camera down to the first, so the last assignment is the
            // lowest-numbered back camera. With cameras 0 front, 1 back and 2 back, the id ends at
            // 1. With no back camera it stays 0.
            for (int i = Camera.getNumberOfCameras() - 1; i >= 0; i--) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    cameraId = i;
                }
            }
            camera = Camera.open(cameraId);
            // The info is read again for the chosen camera, because the loop left the info of
            // camera 0 in it.
            Camera.getCameraInfo(cameraId, info);
            // The rotation constant runs from 0 to 3, so ROTATION_90 (1) gives 90 degrees.
            int degrees = getWindowManager().getDefaultDisplay().getRotation() * 90;
            // For a front camera the sum is also mirrored. A back camera with orientation 90 on an
            // unrotated display gives (90 - 0 + 360) % 360 = 90. A front camera with orientation
            // 270 on a display rotated 90 gives (360 - 0) % 360 = 0.
            camera.setDisplayOrientation(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                    ? (360 - (info.orientation + degrees) % 360) % 360
                    : (info.orientation - degrees + 360) % 360);
            Camera.Parameters parameters = camera.getParameters();
            // Continuous focus is set only where the camera supports it; otherwise the default
            // focus mode stays.
            if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(parameters);
            }
            // The default preview format is NV21, whose first width*height bytes are luminance.
            Camera.Size size = camera.getParameters().getPreviewSize();
            // The preview size is stored so the decoder reads each frame with the right width and
            // height.
            previewWidth = size.width;
            previewHeight = size.height;
            camera.setPreviewDisplay(holder);
            // Preview frames are delivered to the main thread that opened the camera, which is why
            // the flags need no locking.
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (RuntimeException | IOException e) {
            Logger.error("open camera failed: " + e);
            // This releases a camera that was opened before the failure.
            releaseCamera();
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        if (decoding || done) {
            return;
        }
        decoding = true;
        // The sizes are copied into locals so the worker uses the values from when the frame was
        // taken.
        final int width = previewWidth, height = previewHeight;
        decodeExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final String text = decodeFrame(data, width, height);
                // The outcome goes back to the UI thread because the decoding and done flags are
                // touched only there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The flag is cleared even when nothing was read, so the next frame gets
                        // decoded.
                        decoding = false;
                        // The check of done keeps a late result from setting a second result or
                        // calling finish twice.
                        if (text != null && !done) {
                            done = true;
                            Logger.debug("qr code scanned: " + text);
                            setResult(RESULT_OK, new Intent().putExtra("result", text));
                            finish();
                        }
                    }
                });
            }
        });
    }

    /**
     * Decodes one QR code from a YUV (NV21 or other planar-luminance-first) frame. Returns its
     * text, or null when the frame holds no readable code.
     */
    private static String decodeFrame(byte[] data, int width, int height) {
        // The whole frame is used as the crop with no horizontal flip; only its first width*height
        // bytes, the luminance plane, are read.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        try {
            // ReaderException covers frames with no code, failed checksums and bad formats, and
            // all of them give null.
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException e) {
            return null;
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            // The callback is cleared first so no frame arrives while the camera is being stopped
            // and released.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            // Clearing the field makes a second call, after surfaceDestroyed and then onDestroy,
            // do nothing.
            camera = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseCamera();
        // shutdownNow interrupts a running decode and drops any queued one.
        decodeExecutor.shutdownNow();
    }
}
