/*
 * Stand-in for the software H.264 decoder library com.ryan.decoder (outside code), written for this
 * project from its call sites. It hands the work on to JCodec's H264Decoder (org.jcodec:jcodec).
 */
package com.ryan.decoder;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Decodes H.264 access units in Annex B form (start codes, SPS and PPS sent with key frames), one
 * call per frame, on one thread.
 */
public class Decoder {
    private H264Decoder decoder;
    /** Planes JCodec decodes into; sized from the SPS of the last key frame that carried one. */
    private byte[][] planes;
    private int planesWidth;
    private int planesHeight;

    public void init() {
        decoder = new H264Decoder();
        planes = null;
    }

    /**
     * Decodes the first size bytes of frame. The bytes are copied first, because the caller reuses
     * its receive buffer. Until a key frame with an SPS has arrived nothing can be decoded, and a
     * frame JCodec rejects or cannot finish also gives a result with valid false.
     */
    public DecoderResult decode(byte[] frame, int size, boolean keyFrame) {
        DecoderResult result = new DecoderResult();
        ByteBuffer data = ByteBuffer.wrap(Arrays.copyOf(frame, size));
        try {
            if (keyFrame) {
                VideoCodecMeta meta = decoder.getCodecMeta(data.duplicate());
                if (meta != null) {
                    preparePlanes(meta.getSize());
                }
            }
            if (planes == null) {
                return result;
            }
            Picture picture = decoder.decodeFrame(data, planes);
            if (picture == null) {
                return result;
            }
            copyOut(picture, result);
        } catch (RuntimeException e) {
            result.valid = false;
        }
        return result;
    }

    private void preparePlanes(Size size) {
        // The SPS size is the cropped one; the decoder writes whole macroblocks (16 pixels, 32 rows
        // for field coding), so the planes are rounded up to those.
        int width = (size.getWidth() + 15) & ~15;
        int height = (size.getHeight() + 31) & ~31;
        if (planes == null || width != planesWidth || height != planesHeight) {
            planes = Picture.create(width, height, ColorSpace.YUV420J).getData();
            planesWidth = width;
            planesHeight = height;
        }
    }

    /**
     * Copies the crop window into I420 planes. JCodec stores 8-bit samples as signed bytes offset by
     * -128, so adding 128 gives 0..255 exactly. An odd crop size is cut to even so that U and V are
     * exactly a quarter of Y each.
     */
    private static void copyOut(Picture picture, DecoderResult result) {
        int width = picture.getCroppedWidth() & ~1;
        int height = picture.getCroppedHeight() & ~1;
        if (width <= 0 || height <= 0) {
            return;
        }
        int x = picture.getStartX();
        int y = picture.getStartY();
        result.bufferY = copyPlane(picture.getPlaneData(0), picture.getPlaneWidth(0), x, y, width, height);
        result.bufferU = copyPlane(picture.getPlaneData(1), picture.getPlaneWidth(1), x / 2, y / 2, width / 2, height / 2);
        result.bufferV = copyPlane(picture.getPlaneData(2), picture.getPlaneWidth(2), x / 2, y / 2, width / 2, height / 2);
        result.width = width;
        result.height = height;
        result.valid = true;
    }

    private static byte[] copyPlane(byte[] src, int stride, int x, int y, int width, int height) {
        byte[] out = new byte[width * height];
        for (int row = 0; row < height; row++) {
            int from = (y + row) * stride + x;
            int to = row * width;
            for (int col = 0; col < width; col++) {
                out[to + col] = (byte) (src[from + col] + 128);
            }
        }
        return out;
    }
}
