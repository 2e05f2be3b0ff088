/*
 * Pulls audio frames from one AV channel on a pooled thread and passes each one to an
 * AudioCallback. start and stop toggle a per-run flag that the loop polls. The loop also ends
 * itself on the remote-stop codes after reporting them through onAudioError.
 */
package com.solvodor.lib.media;

import com.solvodor.lib.util.Logger;
import com.tutk.IOTC.AVAPIs;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class AudioReceiver implements Runnable {

	private int avIndex;
	private ExecutorService executor;
	private volatile AtomicBoolean running = new AtomicBoolean(false);
	private AudioCallback callback;

	public AudioReceiver(int avIndex, AudioCallback callback) {
		this.callback = callback;
		this.avIndex = avIndex;

		executor = Executors.newCachedThreadPool();
	}

	public synchronized void start() {
		// Throws while the current run is active. After stop, or after a remote stop, the flag is
		// false and start may be called again.
		if (running.get()) {
			throw new RuntimeException("thread has been started!");
		}
		// Each start gets its own flag, so a loop still inside a receive call when stop() and
		// start() run ends on the flag it started with.
		running = new AtomicBoolean(true);
		executor.execute(this);
	}

	public synchronized void stop() {
		running.set(false);
	}

	@Override
	public void run() {
		final AtomicBoolean running = this.running;
		Logger.info("Audio thread " + Thread.currentThread().getName() + " start");

		byte[] outBuf = new byte[800];
		byte[] frameInfo = new byte[16];
		int[] frameNo = new int[1];

		int ret;
		while (running.get()) {
			ret = AVAPIs.avRecvAudioData(avIndex, outBuf, outBuf.length, frameInfo, frameInfo.length, frameNo);

			if (ret > 0) {
				logFrame(frameInfo, frameNo);
				if (callback != null) {
					// outBuf is reused by the next receive, so a callback that keeps the data must
					// copy the first ret bytes.
					callback.onAudioFrame(outBuf, ret, frameInfo);
				}
			} else if (ret == -20016 || ret == -23 || ret == -20015) {
				// remote closed or timed out
				if (callback != null) {
					callback.onAudioError(ret, "remote stopped");
				}
				running.set(false);
				break;
			} else {
				// Any other non-positive result is retried after a 20 ms pause.
				sleepMs(20);
				continue;
			}
		}
	}

	private void logFrame(byte[] frameInfo, int[] frameNo) {
		Logger.verbose("audio frame:\n" + "frame=" + frameNo[0] + "\n" + "frameInfo=" + Arrays.toString(frameInfo));
	}

	private void sleepMs(int t) {
		try {
			Thread.sleep(t);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
