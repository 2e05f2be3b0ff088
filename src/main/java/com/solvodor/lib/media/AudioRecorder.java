/*
 * Captures microphone audio as 8 kHz mono 16-bit PCM and streams it to a camera device. Each chunk
 * is sent with a freshly built 16-byte header and can also be handed to a listener. init creates
 * the AudioRecord and sets ready, and startTalk opens the device's talk channel and submits the
 * send loop to a single-thread executor. startRecording and stopRecording control the microphone,
 * while release frees the recorder, stops talk and shuts the executor down, which ends the loop.
 */
package com.solvodor.lib.media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;

import com.solvodor.lib.CameraDevice;
import com.solvodor.lib.error.ErrorCodeThrowable;
import com.solvodor.lib.util.ByteUtils;
import com.solvodor.lib.util.Logger;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 *
 * 1.create and init this class
 * 2.call {@link #startTalk()} to start bell
 * 3.call {@link #startRecording()} to start audio recording
 * 4.once audio data is captured, it is sent to the device.
 * 5.call {@link #stopRecording()} to stop audio recording
 *
 */
public class AudioRecorder {

	private ExecutorService executor;
	private int sampleRate = 8000;
	private int channelConfig = AudioFormat.CHANNEL_IN_MONO;
	private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
	private volatile AudioRecord audioRecord = null;
	private volatile boolean recording = false;
	private volatile boolean ready = false;
	/**
	 * Replaced in createAudioRecord by the platform minimum buffer size; the send loop reads half
	 * of it at a time.
	 */
	private int bufferSize = 800;
	private volatile CameraDevice connection;
	private int frameCount = 77407780;
	private AudioDataListener listener;

	public interface AudioDataListener {

		void onAudioData(byte[] buffer, int length);
	}

	public AudioRecorder(CameraDevice conn) {
		this(conn, null);
	}

	/**
	 * recorded data is also passed to the listener
	 */
	public AudioRecorder(CameraDevice conn, AudioDataListener l) {
		connection = conn;
		listener = l;
		executor = Executors.newSingleThreadExecutor();
	}

	/**
	 * init
	 * 
	 * @return true if init without error,otherwise false
	 */
	public boolean init() {
		boolean ret;
		if (connection == null) {
			Logger.debug("bell is null");
			// startTalk and the recording calls check ready, so they do nothing after this.
			ret = ready = false;
		} else {
			try {
				audioRecord = createAudioRecord();
			} catch (Exception e) {
				e.printStackTrace();
				audioRecord = null;
			}
			if (audioRecord == null) {
				Logger.debug("audio recorder init failed");
				ret = ready = false;
			} else {
				ret = ready = true;
			}
		}
		return ret;
	}

	/**
	 * start talk and the loop that sends recorded audio
	 * 
	 * @return true if talk started
	 */
	public boolean startTalk() {
		boolean ret = false;
		if (ready) {
			try {
				if (audioRecord != null && connection != null) {
					int errCode = connection.startTalk();

					// Send Audio data
					executor.execute(new RecordLoop());

					ret = (errCode >= 0);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * stop audio recording
	 */
	public void stopRecording() {
		try {
			// Acts only while recording, so repeated calls have no further effect.
			if (ready && audioRecord != null && recording) {
				audioRecord.stop();
				recording = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * start audio recording
	 */
	public void startRecording() {
		try {
			if (ready && audioRecord != null) {
				audioRecord.startRecording();
				recording = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void sendAudio(byte[] data, int len) {
		if (connection != null) {
			// A new header is built for each chunk, so each one carries the current time.
			byte[] frameInfo = buildFrameHeader();
			Logger.verbose("send audio with frame info:" + Arrays.toString(frameInfo));
			int ret = connection.sendAudioData(data, len, frameInfo, frameInfo.length);

			// ErrorCodeThrowable turns the return code into a readable constant name, here only
			// for logging.
			Logger.verbose("send audio data returns " + new ErrorCodeThrowable(ret).getMessage());
		}
	}

	private byte[] buildFrameHeader() {

		byte[] frameInfo = new byte[16];
		Arrays.fill(frameInfo, (byte) 0);

		short data = 140;
		byte[] dataBytes = ByteUtils.shortToBytes(data);
		System.arraycopy(dataBytes, 0, frameInfo, 0, dataBytes.length);
		frameInfo[2] = 1; // Sampling: 16bit
		frameInfo[3] = 0; // mono
		frameInfo[4] = 1;
		frameCount++;
		// The cast keeps the low 32 bits of the millisecond clock, so the stamp wraps around.
		int time = (int) System.currentTimeMillis();
		byte[] timeData = ByteUtils.intToBytes(time);
		System.arraycopy(timeData, 0, frameInfo, 12, timeData.length);
		return frameInfo;
	}

	/**
	 * release audio recorder and stop talk
	 */
	public void release() {
		// The steps share one try, so an exception in an earlier step skips stopping talk and
		// shutting the executor down.
		try {
			if (audioRecord != null) {
				audioRecord.release();
			}

			Logger.debug("audioRecord.release");
			if (connection != null) {
				Logger.debug("bell.closeTalk begin");
				connection.stopTalk();
				Logger.debug("bell.closeTalk finish");
			}
			Logger.debug("shutdown begin");
			executor.shutdown();
			Logger.debug("threadPool.shutdown");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private AudioRecord createAudioRecord() {
		AudioRecord mAudioRecord = null;
		bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
		// 初始化音频录制
		Logger.info("prepare create audio record buffer size = " + bufferSize);
		// From API level 23 the Builder is used. Older versions pass the same source, rate,
		// channel, format and buffer size to the constructor.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			mAudioRecord = new AudioRecord.Builder().setBufferSizeInBytes(bufferSize)
					.setAudioSource(MediaRecorder.AudioSource.MIC)
					.setAudioFormat(new AudioFormat.Builder().setEncoding(audioFormat).setSampleRate(sampleRate).setChannelMask(channelConfig).build())
					.build();
		} else {
			mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig, audioFormat, bufferSize);
		}
		// A recorder that failed to initialise is returned as null, which init reports as not
		// ready.
		if (mAudioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
			Logger.info("get audio record with " + sampleRate + " ," + channelConfig + " ," + audioFormat);
		} else {
			Logger.info("try create audio record failed with " + sampleRate + " ," + channelConfig + " ," + audioFormat);
			mAudioRecord = null;
		}
		return mAudioRecord;
	}

	public boolean isRecording() {
		return recording;
	}

	public boolean isReady() {
		return ready;
	}

	private class RecordLoop implements Runnable {
		private volatile boolean running = true;

		@Override
		public void run() {

			try {
				// For example, a minimum buffer of 640 bytes gives reads of 320 bytes, which is
				// 160 samples of 16-bit audio.
				byte[] buffer = new byte[bufferSize / 2];
				int length;
				// The loop ends when release shuts the executor down, or when reading or sending
				// throws.
				while (running && !executor.isShutdown()) {
					if (audioRecord == null) continue;
					synchronized (audioRecord) {
						// read returns the number of bytes read or a negative error, and only
						// positive lengths are sent. The listener receives the same buffer, which
						// the next read overwrites.
						length = audioRecord.read(buffer, 0, buffer.length);
						if (length > 0) {
							sendAudio(buffer, length);
							if (listener != null) {
								listener.onAudioData(buffer, length);
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
