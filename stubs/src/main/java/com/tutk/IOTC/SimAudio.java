/*
 * Stand-in for the TUTK IOTC P2P SDK (a device), written for this project from its call sites: a
 * doorbell's microphone. It generates 16-bit mono 8 kHz PCM (a steady 440 Hz tone).
 */
package com.tutk.IOTC;

import java.util.Arrays;

/**
 * The audio stream of one AV channel. Frames of FRAME_SAMPLES samples (50 ms, 800 bytes) are made
 * when asked for, one per 50 ms since the stream started; asked for early, there is no frame yet.
 */
final class SimAudio extends SimStream {
    static final int SAMPLE_RATE = 8000;
    static final int FRAME_SAMPLES = 400;
    static final int FRAME_MS = FRAME_SAMPLES * 1000 / SAMPLE_RATE;
    static final int FRAME_BYTES = FRAME_SAMPLES * 2;
    static final int TONE_HZ = 440;
    static final int AMPLITUDE = 8000;
    /** TUTK's codec id for PCM, the one the project also sends with its talk audio. */
    static final int CODEC_PCM = 0x8C;

    /** Samples generated so far, so the tone runs on without a jump between frames. */
    private long sampleNo;

    SimAudio() {
        super(FRAME_MS);
    }

    /**
     * The next frame into buf (little-endian samples), its 16-byte frame info into info. Returns
     * the frame size in bytes, or SIM_NO_DATA_YET when stopped or no frame is due, or
     * SIM_WRONG_LENGTH when buf or info is too small.
     *
     * Frame info, laid out as the project's own talk audio header (AudioRecorder): bytes 0-1 codec
     * id (little-endian short), byte 2 is 1 (16-bit), byte 3 is 0 (mono), byte 4 the number of
     * sessions open to the doorbell, bytes 8-11 the frame number, bytes 12-15 the frame time (low
     * 32 bits of epoch ms); ints are little-endian.
     */
    synchronized int next(int online, byte[] buf, int bufMax, byte[] info, int infoMax, int[] outFrameNo) {
        if (!isRunning()) {
            return AVAPIs.SIM_NO_DATA_YET;
        }
        if (bufMax < FRAME_BYTES || buf.length < FRAME_BYTES || infoMax < FRAME_INFO_SIZE || info.length < FRAME_INFO_SIZE) {
            return AVAPIs.SIM_WRONG_LENGTH;
        }
        long frameTime = takeDueFrame();
        if (frameTime < 0) {
            return AVAPIs.SIM_NO_DATA_YET;
        }
        int number = frameNo++;

        for (int i = 0; i < FRAME_SAMPLES; i++) {
            double t = (double) sampleNo++ / SAMPLE_RATE;
            short sample = (short) Math.round(AMPLITUDE * Math.sin(2 * Math.PI * TONE_HZ * t));
            buf[2 * i] = (byte) sample;
            buf[2 * i + 1] = (byte) (sample >> 8);
        }

        Arrays.fill(info, 0, FRAME_INFO_SIZE, (byte) 0);
        info[0] = (byte) CODEC_PCM;
        info[1] = (byte) (CODEC_PCM >> 8);
        info[2] = 1;
        info[3] = 0;
        info[4] = (byte) online;
        SimDoorbells.putInt(info, 8, number);
        SimDoorbells.putInt(info, 12, (int) frameTime);
        outFrameNo[0] = number;
        return FRAME_BYTES;
    }
}
