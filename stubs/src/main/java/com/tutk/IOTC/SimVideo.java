/*
 * Stand-in for the TUTK IOTC P2P SDK (a device), written for this project from its call sites: a
 * doorbell's camera. It draws a small picture per frame and encodes it at run time with JCodec's
 * H264Encoder (org.jcodec:jcodec) into H.264 access units in Annex B form.
 */
package com.tutk.IOTC;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The video stream of one AV channel. Frames are made when asked for, one per FRAME_MS since the
 * stream started; asked for early, there is no frame yet. The first frame after a start, and every
 * KEY_INTERVAL-th after it, is a key frame that carries SPS and PPS.
 */
final class SimVideo extends SimStream {
    static final int FRAME_MS = 100;
    static final int KEY_INTERVAL = 20;
    /** TUTK's codec id for H.264, as frame info bytes 0-1. */
    static final int CODEC_H264 = 0x4E;

    private H264Encoder encoder;
    private Picture picture;

    SimVideo() {
        super(FRAME_MS);
    }

    @Override
    synchronized void start() {
        super.start();
        // a new encoder, so the first frame is a key frame
        encoder = null;
    }

    @Override
    synchronized void stop() {
        super.stop();
        encoder = null;
    }

    /**
     * The next frame into buf, its 16-byte frame info into info. Returns the frame size, or
     * SIM_NO_DATA_YET when stopped or no frame is due, or SIM_WRONG_LENGTH when buf or info is too
     * small (the frame is then lost).
     *
     * Frame info: bytes 0-1 codec id (little-endian short), byte 2 is 1 on a key frame and 0
     * otherwise, byte 3 the camera index 0, byte 4 the number of sessions open to the doorbell,
     * bytes 8-11 the frame number, bytes 12-15 the frame time (low 32 bits of epoch ms); ints are
     * little-endian.
     */
    synchronized int next(int resolution, boolean flip, boolean night, int online, byte[] buf, int bufMax,
                          int[] frameSize, int[] expectedSize, byte[] info, int infoMax, int[] infoSize, int[] outFrameNo) {
        if (!isRunning()) {
            return AVAPIs.SIM_NO_DATA_YET;
        }
        long frameTime = takeDueFrame();
        if (frameTime < 0) {
            return AVAPIs.SIM_NO_DATA_YET;
        }
        int number = frameNo++;

        // resolution 0, 1, 2: 160x120, 320x240, 480x360
        int scale = resolution >= 0 && resolution <= 2 ? resolution + 1 : 1;
        int width = 160 * scale;
        int height = 120 * scale;
        if (encoder == null || picture.getWidth() != width || picture.getHeight() != height) {
            encoder = H264Encoder.createH264Encoder();
            encoder.setKeyInterval(KEY_INTERVAL);
            picture = Picture.create(width, height, ColorSpace.YUV420J);
        }
        draw(picture, number, flip, night);
        VideoEncoder.EncodedFrame encoded = encoder.encodeFrame(picture,
                ByteBuffer.allocate(encoder.estimateBufferSize(picture)));
        ByteBuffer data = encoded.getData();
        int size = data.remaining();
        if (size > bufMax || size > buf.length || infoMax < FRAME_INFO_SIZE || info.length < FRAME_INFO_SIZE) {
            return AVAPIs.SIM_WRONG_LENGTH;
        }
        data.get(buf, 0, size);

        Arrays.fill(info, 0, FRAME_INFO_SIZE, (byte) 0);
        info[0] = (byte) CODEC_H264;
        info[1] = (byte) (CODEC_H264 >> 8);
        info[2] = (byte) (encoded.isKeyFrame() ? 1 : 0);
        info[3] = 0;
        info[4] = (byte) online;
        SimDoorbells.putInt(info, 8, number);
        SimDoorbells.putInt(info, 12, (int) frameTime);

        frameSize[0] = size;
        expectedSize[0] = size;
        infoSize[0] = FRAME_INFO_SIZE;
        outFrameNo[0] = number;
        return size;
    }

    /**
     * A grey-blue gradient with a white bar that moves across by 4 pixels a frame (scaled with the
     * picture), and a dark square that climbs the left edge; flip turns the picture upside down,
     * night vision drops the colour. JCodec samples are signed: value - 128.
     */
    private static void draw(Picture picture, int number, boolean flip, boolean night) {
        int w = picture.getWidth();
        int h = picture.getHeight();
        int scale = w / 160;
        byte[] y = picture.getPlaneData(0);
        byte[] u = picture.getPlaneData(1);
        byte[] v = picture.getPlaneData(2);
        int barWidth = w / 8;
        int barX = (number * 4 * scale) % (w + barWidth) - barWidth;
        int square = 12 * scale;
        int squareY = h - square - (number * 2 * scale) % (h - square);
        for (int row = 0; row < h; row++) {
            int srcRow = flip ? h - 1 - row : row;
            for (int col = 0; col < w; col++) {
                int luma = 60 + (srcRow * 100) / h + (col * 40) / w;
                if (col >= barX && col < barX + barWidth) {
                    luma = 235;
                } else if (col >= 4 * scale && col < 4 * scale + square && srcRow >= squareY && srcRow < squareY + square) {
                    luma = 20;
                }
                y[row * w + col] = (byte) (luma - 128);
            }
        }
        int cw = w / 2;
        int ch = h / 2;
        for (int row = 0; row < ch; row++) {
            for (int col = 0; col < cw; col++) {
                int i = row * cw + col;
                if (night) {
                    u[i] = 0;
                    v[i] = 0;
                } else {
                    boolean bar = col * 2 >= barX && col * 2 < barX + barWidth;
                    u[i] = (byte) (bar ? 0 : 30);
                    v[i] = (byte) (bar ? 0 : -20);
                }
            }
        }
    }
}
