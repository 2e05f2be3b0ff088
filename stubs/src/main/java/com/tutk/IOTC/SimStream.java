/*
 * Stand-in for the TUTK IOTC P2P SDK (a device), written for this project from its call sites: the
 * pacing that a doorbell's camera and microphone share.
 */
package com.tutk.IOTC;

/**
 * A stream of one AV channel whose frames are made when asked for, one per frameMs since the
 * stream started; asked for early, there is no frame yet.
 */
abstract class SimStream {
    /** A consumer further behind than this many frames skips them instead of getting a burst. */
    static final int MAX_BACKLOG = 10;
    static final int FRAME_INFO_SIZE = 16;

    private final int frameMs;
    private boolean running;
    private long startedAt;
    private int sentSinceStart;
    /** Numbers every frame of the channel, across restarts. */
    protected int frameNo;

    SimStream(int frameMs) {
        this.frameMs = frameMs;
    }

    synchronized void start() {
        running = true;
        startedAt = System.currentTimeMillis();
        sentSinceStart = 0;
    }

    synchronized void stop() {
        running = false;
    }

    synchronized boolean isRunning() {
        return running;
    }

    /** Drops the frames that are due but not yet fetched. */
    synchronized void clean() {
        if (running) {
            startedAt = System.currentTimeMillis();
            sentSinceStart = 0;
        }
    }

    /** The time of the next due frame, which is then counted as sent, or -1 when none is due. */
    synchronized long takeDueFrame() {
        long now = System.currentTimeMillis();
        long due = (now - startedAt) / frameMs + 1;
        if (sentSinceStart >= due) {
            return -1;
        }
        if (due - sentSinceStart > MAX_BACKLOG) {
            startedAt = now - (long) sentSinceStart * frameMs;
        }
        return startedAt + (long) sentSinceStart++ * frameMs;
    }
}
