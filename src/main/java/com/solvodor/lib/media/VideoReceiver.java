/*
 * Pulls video frames from one AV channel on a pooled thread and passes each one to a
 * VideoCallback, following the same start, stop and retry rules as the audio receiver. The loop
 * polls a flag captured at the start of its run, so stop takes effect once the current receive
 * call returns. Remote-stop codes are reported through onVideoError and end the run.
 */
package com.solvodor.lib.media;

import com.solvodor.lib.util.Logger;
import com.tutk.IOTC.AVAPIs;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 从AVIndex接收视频数据
 *
 */
public class VideoReceiver implements Runnable {

	private ExecutorService executor;

	private volatile AtomicBoolean running = new AtomicBoolean(false);
	private int avIndex;
	private VideoCallback callback;

	/**
	 * 
	 * @param avIndex
	 *            指定的AvIndex
	 * @param callback
	 *            视频回调接口
	 */
	public VideoReceiver(int avIndex, VideoCallback callback) {
		this.callback = callback;
		this.avIndex = avIndex;

		executor = Executors.newCachedThreadPool();
	}

	/**
	 * 开始接收视频数据，已在运行时调用会抛出 RuntimeException
	 */
	public synchronized void start() {
		if (running.get()) {
			throw new RuntimeException("thread has been started!");
		}
		// Each start gets its own flag, so a loop still inside a receive call when stop() and
		// start() run ends on the flag it started with.
		running = new AtomicBoolean(true);
		executor.execute(this);
	}

	/**
	 * 停止接收视频数据线程,可以多次调用
	 */
	public synchronized void stop() {
		running.set(false);
	}

	@Override
	public void run() {
		final AtomicBoolean running = this.running;
		Logger.info("video thread " + Thread.currentThread().getName() + " start");

		int ret;
		int[] frameInfoSize = new int[1];
		int[] outBufSize = new int[1];
		int[] frameNo = new int[1];
		int[] expectedFrameSize = new int[1];

		// One buffer of this fixed size is reused for every frame, and outBufSize[0] receives the
		// actual frame length that is passed to the callback.
		byte[] outBuf = new byte[921600];
		byte[] frameInfo = new byte[16];

		while (running.get()) {
			ret = AVAPIs.avRecvFrameData2(avIndex, outBuf, outBuf.length, outBufSize, expectedFrameSize, frameInfo, frameInfo.length, frameInfoSize,
					frameNo);
			if (ret > 0) {

				handleFrameInfo(avIndex, outBufSize, expectedFrameSize, frameInfo, frameInfoSize, frameNo);

				if (callback != null) {
					// A callback that keeps the frame must copy it, because the next receive
					// overwrites outBuf.
					callback.onVideoFrame(outBuf, outBufSize[0], frameInfo);
				}
			} else if (ret == -20016 || ret == -23 || ret == -20015) {
				// remote closed or timed out
				if (callback != null) {
					callback.onVideoError(ret, "remote stopped");
				}
				running.set(false);
				break;
			} else {
				// Any other non-positive result is retried after 20 ms.
				sleepMs(20);
				continue;
			}
		}

		// Reached both after a stop call and after a remote stop.
		Logger.info("video thread " + Thread.currentThread().getName() + " stopped!");
	}

	private void sleepMs(int t) {
		try {
			Thread.sleep(t);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private void handleFrameInfo(int avIndex, int[] outBufSize, int[] expectedFrameSize, byte[] frameInfo, int[] frameInfoSize, int[] frameNo) {
	}
}
