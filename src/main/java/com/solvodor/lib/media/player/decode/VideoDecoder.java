/*
 * Decodes H.264 frames onto a Surface with MediaCodec and sets up the codec lazily on the first
 * frame that finds it idle. setOutputSurface only records the target surface and size. decodeFrame
 * builds a codec from them, queues one frame and renders at most one output buffer per call. A
 * state field moves through idle, initializing and ready, and releaseCodec returns it to idle so
 * the following decodeFrame builds a new codec. The public methods are synchronized on the
 * instance, so decoding and teardown from different threads run one at a time.
 */
package com.solvodor.lib.media.player.decode;

import android.media.MediaCodec;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.view.Surface;

import com.solvodor.lib.util.Checks;
import com.solvodor.lib.util.Logger;

import java.io.IOException;
import java.nio.ByteBuffer;

public class VideoDecoder {
    private static final int STATE_IDLE = 0;
    private static final int STATE_INITIALIZING = 1;
    private static final int STATE_READY = 2;

    private Surface surface;

    private MediaCodec codec;

    /**
     * Presentation time step: 1000 / 50 = 20 per sequence number.
     */
    private int frameIntervalMs = 1000 / 50;

    private volatile int state = STATE_IDLE;

    public synchronized void setOutputSurface(Surface surface,
                                              int width,
                                              int height) {
        this.surface = surface;
        this.width = width;
        this.height = height;
    }

    /**
     * Returns true only when a codec was configured on a valid surface and started; each failure
     * path leaves the state IDLE so a later frame retries.
     */
    private synchronized boolean initCodec(Surface surface,
                                           int width,
                                           int height) {

        if (surface == null || !surface.isValid()
                || width <= 0 || height <= 0) {
            Logger.error("" + surface + " surface is valid " + (surface != null && surface.isValid()));
            return false;
        }

        // A call made while not idle resets the state to IDLE and fails, so the next call starts
        // over.
        if (state != STATE_IDLE) {
            state = STATE_IDLE;
            return false;
        }

        state = STATE_INITIALIZING;
        this.surface = surface;
        this.width = width;
        this.height = height;

        try {
            // Asks the platform for a decoder that matches the format; an empty name falls back to
            // the default AVC decoder for the type.
            MediaCodecList list = new MediaCodecList(MediaCodecList.ALL_CODECS);
            MediaFormat format = createFormat();
            String decoderName = list.findDecoderForFormat(format);
            Logger.debug("decoderName=" + decoderName + "" + width + "" + height);
            if (Checks.isEmptyString(decoderName)) {
                codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            } else {
                codec = MediaCodec.createByCodecName(decoderName);
            }

            if (codec == null) {
                state = STATE_IDLE;
                return false;
            }

            Logger.debug("media codec = " + codec.getName());
            if (surface != null && surface.isValid()) {
                codec.configure(format, surface, null, 0);
                codec.start();
                state = STATE_READY;
                return true;
            } else {
                state = STATE_IDLE;
                return false;
            }
        } catch (IOException | RuntimeException e) {
            // configure and start throw unchecked codec errors; the codec is released so the next
            // frame tries a fresh one
            releaseCodec();
            e.printStackTrace();
        }
        state = STATE_IDLE;
        return false;
    }

    /**
     * Default size used until setOutputSurface supplies one.
     */
    int width = 480;
    int height = 360;

    private MediaFormat createFormat() {
        MediaFormat mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        // Requests input buffers of width * height bytes: 480 * 360 = 172800 with the defaults.
        mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, width * height);
        mediaFormat.setByteBuffer("", ByteBuffer.wrap(new byte[]{}));
        mediaFormat.setByteBuffer("", ByteBuffer.wrap(new byte[]{}));
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 15);
        return mediaFormat;
    }

    /**
     * @param frame encoded video frame
     * @param sequence frame sequence used for the presentation time
     * @return false while initializing, when initialization fails, no input buffer is available or
     * the codec throws
     */
    public synchronized boolean decodeFrame(byte[] frame, int sequence) {
        if (state == STATE_INITIALIZING) {
            Logger.error("render returns due to initializing");
            return false;
        }
        if (state == STATE_IDLE) {
            Logger.debug("render frame try init!");
            // Every frame retries initialization while the surface is missing, invalid or
            // zero-sized, so decoding starts by itself once a valid surface is set.
            if (!initCodec(surface, width, height)) {
                state = STATE_IDLE;
                Logger.error("render frame,try to initialize failed");
                return false;
            }
        }

        if (state == STATE_READY) {
            try {
                // Waits up to 20 microseconds for a free input buffer; a negative index means
                // none, so the frame is dropped and the formats are logged.
                int index = codec.dequeueInputBuffer(20);
                if (index < 0) {
                    Logger.error("no usable input buffer " + index);
                    logFormats();
                    return false;
                }

                final ByteBuffer byteBuffer = codec.getInputBuffer(index);
                if (byteBuffer == null) {
                    Logger.error("no usable input buffer");
                    return false;
                }

                byteBuffer.clear();
                // A frame larger than the buffer's remaining space throws here, and the catch
                // turns that into false.
                byteBuffer.put(frame);
                // Presentation time is the sequence times the 20 step: sequence 50 gives 1000.
                codec.queueInputBuffer(index, 0, frame.length, frameIntervalMs * sequence, 0);

                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                // Waits up to 100 microseconds for one decoded buffer and releases it with render
                // true, which draws it to the surface; if none is ready, the call still returns
                // true and leaves the buffer for a later call.
                int sample = codec.dequeueOutputBuffer(bufferInfo, 100);
                if (sample >= 0) {
                    codec.releaseOutputBuffer(sample, true);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }

    private void logFormats() {
        if (codec != null) {
            Logger.debug("cal output format:" + codec.getOutputFormat());
            Logger.debug("input format:" + codec.getInputFormat());
        }
    }

    /**
     * stop codec
     */
    public synchronized void stopCodec() {
        if (codec != null) {
            try {
                // The state is left unchanged, so a new codec is built only after releaseCodec
                // returns it to IDLE.
                codec.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * release codec
     */
    public synchronized void releaseCodec() {
        if (codec != null) {
            // Setting IDLE first makes the next decodeFrame build a new codec; if release throws,
            // the codec field keeps its reference.
            state = STATE_IDLE;
            try {
                codec.release();
                codec = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
