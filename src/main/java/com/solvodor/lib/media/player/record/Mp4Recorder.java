/*
 * Writes already encoded frames into an MP4 file through MediaMuxer, without re-encoding. open
 * creates the file if needed, adds a video track sized from the constructor or resize, and starts
 * the muxer. writeVideo and writeAudio then each copy one sample into its track with a timestamp
 * from the monotonic clock, and close stops and releases the muxer. The opened flag gates all
 * writes, so writes made before open succeeds or after close are dropped.
 */
package com.solvodor.lib.media.player.record;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.solvodor.lib.util.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public class Mp4Recorder {
    private String path;
    private MediaMuxer muxer;
    private int width = 720;
    private int height = 540;
    private int frameRate = 25;

    private int sampleRate = 8000;
    private int sampleBits = 16;
    private int channelCount = 2;

    /**
     * Track indexes returned by the muxer; -1 means no track, and writes aimed at a track still at
     * -1 are skipped.
     */
    private int videoTrack = -1;
    private int audioTrack = -1;

    private volatile boolean opened = false;

    private String absolutePath;

    public Mp4Recorder(String path, int width, int height) {
        this.path = path;
        this.width = width;
        this.height = height;
    }

    public Mp4Recorder(String path) {
        this(path, 720, 360);
    }

    public boolean isOpen() {
        return opened;
    }

    /**
     * Applies the new size and calls open again, which builds a new muxer and video track for the
     * same path.
     */
    public boolean resize(int width, int height) {
        this.width = width;
        this.height = height;
        return open();
    }

    private volatile int sampleCount = 0;

    public synchronized boolean open() {
        try {
            File file = new File(path);
            if (!file.exists()) {
                // If creation fails, the file check below throws and leaves the recorder closed.
                file.createNewFile();
            }

            if (!file.isFile() || !file.canWrite()) {
                opened = false;
                throw new IOException("file can't be written!");
            }

            // MediaMuxer requires tracks to be added before start, hence the video track is added
            // between creation and start.
            muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            videoTrack = muxer.addTrack(createVideoFormat(width, height, frameRate));

            opened = true;
            muxer.start();
            sampleCount = 0;
            absolutePath = file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            opened = false;
        }
        return opened;
    }

    public synchronized void writeVideo(
            byte[] buffer, int bufferSize, boolean isKeyFrame) {
        if (opened && muxer != null && videoTrack >= 0) {
            // The sample is copied into a new buffer of exactly bufferSize bytes, so the caller
            // may reuse its array once this returns.
            ByteBuffer byteBuffer = ByteBuffer.allocate(bufferSize);
            byteBuffer.put(buffer, 0, bufferSize);

            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            bufferInfo.offset = 0;
            bufferInfo.size = bufferSize;
            if (isKeyFrame) {
                bufferInfo.flags = MediaCodec.BUFFER_FLAG_KEY_FRAME;
            } else {
                bufferInfo.flags = 0;
            }
            // System.nanoTime divided by 1000 gives microseconds on a monotonic clock:
            // 5,000,000,000 ns becomes 5,000,000 us. Samples are stamped when they are written,
            // not when they were captured.
            bufferInfo.presentationTimeUs=System.nanoTime()/1000;

            muxer.writeSampleData(videoTrack, byteBuffer, bufferInfo);
        }

    }

    public synchronized void writeAudio(
            byte[] buffer, int bufferSize, boolean isKeyFrame) {
        if (opened && muxer != null && audioTrack >= 0) {
            ByteBuffer byteBuffer = ByteBuffer.allocate(bufferSize);
            byteBuffer.put(buffer, 0, bufferSize);

            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            bufferInfo.offset = 0;
            bufferInfo.size = bufferSize;
            if (isKeyFrame) {
                bufferInfo.flags = MediaCodec.BUFFER_FLAG_KEY_FRAME;
            } else {
                bufferInfo.flags = 0;
            }

            bufferInfo.presentationTimeUs=System.nanoTime()/1000;
            Logger.debug("record audio:" + buffer.length + " " + bufferSize + "  isKeyFrame:" + isKeyFrame);
            muxer.writeSampleData(audioTrack, byteBuffer, bufferInfo);
        }
    }

    public synchronized void close() {
        // Stops and releases only a muxer that was opened; opened is cleared either way, so later
        // writes are dropped.
        if (opened && muxer != null) {
            muxer.stop();
            muxer.release();
        }
        opened = false;
        sampleCount = 0;
    }

    private MediaFormat createVideoFormat(int width, int height, int captureRate) {
        MediaFormat videoFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        videoFormat.setByteBuffer("", ByteBuffer.wrap(new byte[]{}));
        videoFormat.setByteBuffer("", ByteBuffer.wrap(new byte[]{}));
        videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);

        // The input size bound is width * height bytes: 720 * 360 = 259200 for the default size.
        videoFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, width * height);
        // The frame rate is stored as the capture rate, 25 by default.
        videoFormat.setInteger(MediaFormat.KEY_CAPTURE_RATE, captureRate);
        return videoFormat;
    }
}
