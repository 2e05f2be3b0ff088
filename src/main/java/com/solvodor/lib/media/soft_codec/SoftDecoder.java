/*
 * Plays a camera stream by decoding it in software and drawing it through a YuvRenderer. Control
 * calls are queued as messages and handled one at a time in onMessage. The VideoCallback built in
 * initDecoder receives each encoded frame, decodes it, hands the YUV planes to the renderer, and
 * queues work for recording and snapshots. File writes and YUV-to-bitmap conversion therefore run
 * as messages rather than inside the callback. Open, close and error states reach the
 * StreamListener on the main thread through mainHandler, and start() must come before play()
 * because the frame callback exists only once MSG_CREATE has been handled.
 */
package com.solvodor.lib.media.soft_codec;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.solvodor.lib.CameraDevice;
import com.solvodor.lib.media.BitmapCallback;
import com.solvodor.lib.media.MediaStream;
import com.solvodor.lib.media.VideoCallback;
import com.solvodor.lib.media.player.record.Mp4Recorder;
import com.solvodor.lib.util.HandlerLoop;
import com.solvodor.lib.util.Logger;
import com.solvodor.lib.util.YuvConverter;
import com.ryan.decoder.Decoder;
import com.ryan.decoder.DecoderResult;

import java.util.Arrays;

public class SoftDecoder extends HandlerLoop implements MediaStream {

    /**
     * Receives every valid decoded frame; while it is null, frames are still decoded but nothing
     * is drawn and no snapshot is queued.
     */
    private volatile YuvRenderer renderer;

    /**
     * Created in initDecoder; the frame callback skips decoding while it is null.
     */
    private volatile Decoder decoder;

    /**
     * Built in initDecoder and passed to the source by startDecoder, so it stays null until
     * MSG_CREATE has been handled.
     */
    private volatile VideoCallback frameListener;

    private volatile CameraDevice source;

    /**
     * Read when MSG_SNAP_SHOT is handled, not when the frame is queued, so a later requestSnapshot
     * redirects a pending bitmap to the newer callback.
     */
    private BitmapCallback snapshotCallback;

    private volatile int frameCount = 0;

    /**
     * Set by requestSnapshot and cleared by the frame callback on the first valid decoded frame,
     * so one request yields at most one snapshot.
     */
    private volatile boolean snapshotRequested = false;

    private volatile boolean started = false;

    private StreamListener stateListener;

    /**
     * Becomes true once the source accepts startVideo, and guards stopDecoder so a second pause()
     * does nothing.
     */
    private volatile boolean decoding = false;

    /**
     * 0 until the first notification, so whichever of error, open or close comes first is always
     * posted.
     */
    private volatile int notifyState = 0;

    private volatile boolean recording = false;

    private Mp4Recorder fileWriter;

    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Size of the last valid decoded frame, written by the frame callback and used by writeFrame
     * to size the recorder; both stay 0 until a frame decodes.
     */
    private int videoWidth, videoHeight;

    public SoftDecoder(CameraDevice source, YuvRenderer renderer) {
        super("soft_decoder");
        this.source = source;
        this.renderer = renderer;
    }

    public SoftDecoder(CameraDevice source) {
        this(source, null);
    }

    @Override
    public void setRenderer(YuvRenderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public boolean isRunning() {
        return decoding;
    }

    @Override
    public void setStreamListener(StreamListener listener) {

        stateListener = listener;
    }

    @Override
    public void start() {

        super.start();
        // Queues creation of the decoder and frame callback; a play() issued afterwards is queued
        // behind it and so finds frameListener set.
        sendEmpty(MSG_CREATE);
    }

    @Override
    public void release() {
        super.quit();
        started = false;
    }

    @Override
    public void play() {
        sendEmpty(MSG_START);
    }

    @Override
    public void pause() {
        sendEmpty(MSG_STOP);
    }

    @Override
    public void startRecord(String path) {
        // The output path travels as the message object and is opened lazily by writeFrame, not
        // here.
        sendWithObject(MSG_RECORD_START, path);
    }

    @Override
    public void stopRecord() {
        sendEmpty(MSG_RECORD_END);
    }

    @Override
    public void requestSnapshot(BitmapCallback callback) {
        snapshotCallback = callback;
        snapshotRequested = true;
        Logger.debug("set should snap shot " + snapshotRequested + " " + System.currentTimeMillis());
    }

    /**
     * Codes queued by the public methods and the frame callback, and dispatched by onMessage.
     */
    private static final int MSG_CREATE = 1;
    private static final int MSG_START = 3;
    private static final int MSG_STOP = 4;
    private static final int MSG_SNAP_SHOT = 5;
    private static final int MSG_RECORD_START = 6;
    private static final int MSG_RECORD_END = 7;
    private static final int MSG_WRITE_FRAME = 8;

    @Override
    protected void onMessage(Message msg) {
        switch (msg.what) {
            case MSG_CREATE:
                initDecoder();
                break;
            case MSG_START:
                startDecoder();
                break;
            case MSG_STOP:
                stopDecoder();
                break;
            case MSG_SNAP_SHOT:
                takeSnapshot(msg);
                break;
            case MSG_RECORD_START:
                startRecording(msg);
                break;
            case MSG_RECORD_END:
                stopRecording();
                break;
            case MSG_WRITE_FRAME:
                writeFrame(msg);
        }
    }

    /**
     * Opens the recorder on the first frame written, sized from the last decoded frame. Before any
     * frame has decoded both sizes are 0, so resize(720, 360) is used. Frames that arrive while
     * the writer is still not open are dropped.
     */
    private void writeFrame(Message msg) {
        if (recording && fileWriter != null) {
            if (!fileWriter.isOpen()) {
                fileWriter.resize(videoWidth == 0 ? 720 : videoWidth, videoHeight == 0 ? 360 : videoHeight);
            }
            if (fileWriter.isOpen()) {
                final byte[] data = (byte[]) msg.obj;
                final int length = msg.arg1;
                // arg2 carries frameInfo[2] from the frame callback, where 1 marks a key frame.
                final boolean key = msg.arg2 == 1;
                fileWriter.writeVideo(data, length, key);
            }
        }
    }

    private void stopRecording() {
        if (fileWriter != null) fileWriter.close();
        recording = false;
    }

    private void startRecording(Message msg) {
        // Closes any earlier writer first, so calling startRecord twice replaces the file instead
        // of leaving the old one open.
        stopRecording();
        String path = (String) msg.obj;
        fileWriter = new Mp4Recorder(path);
        recording = true;
    }

    private void takeSnapshot(Message msg) {
        // Runs as a message so the YUV-to-RGB conversion does not hold up the frame callback.
        Logger.debug("get message from queue of take snap shot " + System.currentTimeMillis());
        DecoderResult result = (DecoderResult) msg.obj;
        Bitmap img = YuvConverter.yuvToBitmap(result.bufferY, result.bufferU, result.bufferV, result.width, result.height);
        Logger.debug("transform yuv to rgb " + System.currentTimeMillis());
        if (snapshotCallback != null) snapshotCallback.onFrameDecoded(img, result.width, result.height);
    }

    private void stopDecoder() {
        // Acts only while decoding, so repeated pause() calls stop the source and post onClose
        // once.
        if (source != null && decoding) {
            source.stopVideo();
            decoding = false;
            notifyStopped();
        }
    }


    private void startDecoder() {

        if (source != null) {
            // A negative result is reported as "offline" for -90 and as "init failed" otherwise,
            // and the source is released in both cases; video is started only when this call
            // succeeds.
            int ret = source.start();
            if (ret < 0) {
                if (ret == -90) {
                    notifyError(ret, "offline");
                } else {
                    notifyError(ret, "init failed");
                }
                source.release();
            } else {
                ret = source.startVideo(frameListener);
                if (ret < 0) {
                    notifyError(ret, "start video failed");
                    source.release();
                } else {
                    decoding = ret >= 0;
                }
            }
        }
    }

    /**
     * Builds the decoder and the callback the source will invoke for each encoded frame; started
     * is set only after both exist.
     */
    private synchronized void initDecoder() {

        decoder = new Decoder();
        decoder.init();
        frameListener = new VideoCallback() {

            @Override
            public void onVideoFrame(byte[] data, int length, byte[] frameInfo) {
                if (snapshotRequested) {
                    Logger.debug("on Frame " + snapshotRequested + " " + System.currentTimeMillis());
                }
                // The encoded frame is queued for recording before decoding, so recording does not
                // depend on decode success. The receiver reuses data for the next frame, so a copy
                // is queued.
                if (recording) sendWithArgs(MSG_WRITE_FRAME, length, frameInfo[2], Arrays.copyOf(data, length));
                if (decoder != null) {
                    // frameInfo[2] equal to 1 tells the decoder this is a key frame, the same flag
                    // the recorder receives through arg2.
                    DecoderResult result = decoder.decode(data, length, frameInfo[2] == 1);
                    // Frames that fail to decode, or arrive without a renderer, update neither the
                    // recorded size nor the picture.
                    if (result != null && result.valid && renderer != null) {
                        videoWidth = result.width;
                        videoHeight = result.height;
                        renderer.updateFrame(result.bufferY, result.bufferU, result.bufferV, result.width, result.height);
                        if (snapshotRequested) {
                            // Cleared before queuing so later frames cannot queue a second
                            // snapshot for the same request.
                            snapshotRequested = false;
                            Logger.debug("send snapshot obj to message queue " + System.currentTimeMillis());
                            sendWithObject(MSG_SNAP_SHOT, result);
                        }
                    }
                }
                // Runs for every frame received, decoded or not; the state gate posts onOpen only
                // on the first frame after another state.
                notifyReady();
            }

            @Override
            public void onVideoError(int ret, String msg) {
                Logger.error("err:" + ret + " ," + msg);
                // Errors from the source go through the same state gate, so consecutive errors
                // post only the first.
                notifyError(ret, msg);
            }
        };
        started = true;
    }

    /**
     * notifyError, notifyReady and notifyStopped set notifyState to 3, 1 and 2. Each one posts to
     * the listener on the main thread only when the state differs, so repeats are dropped.
     */
    private void notifyError(final int ret, final String msg) {
        if (notifyState != 3) {
            notifyState = 3;
            // Posted rather than called directly, so the listener runs on the main thread even
            // when invoked from the frame callback.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (stateListener != null)
                        stateListener.onError(SoftDecoder.this, ret, msg);
                }
            });
        }
    }

    private void notifyReady() {
        if (notifyState != 1) {
            notifyState = 1;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (stateListener != null)
                        stateListener.onOpen(SoftDecoder.this);
                }
            });
        }

    }

    private void notifyStopped() {
        if (notifyState != 2) {
            notifyState = 2;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (stateListener != null)
                        stateListener.onClose(SoftDecoder.this);
                }
            });
        }
    }
}
