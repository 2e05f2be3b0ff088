/*
 * Plays a device's audio stream. Each public control call only posts a message code, and onMessage
 * carries it out by opening or closing the device's audio session, or by starting or releasing the
 * decoder. While the session is open, frames from the device reach the decoder through the
 * callback built in the constructor. The opened and playing flags are set in onMessage, so they
 * change only after the posted message is handled, not when the call returns.
 */
package com.solvodor.lib.media;

import android.os.Message;

import com.solvodor.lib.CameraDevice;
import com.solvodor.lib.util.HandlerLoop;
import com.solvodor.lib.util.Logger;

/**
 * <pre>
 * play audio from a device.
 * 
 * the audio session is open until you call {@link #close()}
 * 
 * media switch status through {@link #open()} {@link #close()},
 * control players status through {@link #start()} {@link #release()}.
 * </pre>
 */
public class AudioPlayer extends HandlerLoop implements Player {

	private AudioCallback callback;
	private volatile com.solvodor.lib.media.player.decode.AudioPlayer decoder;
	private volatile boolean playing;

	private volatile CameraDevice connection;
	private volatile boolean opened;

	/**
	 * create an audio player for a device connection
	 * 
	 * @param conn
	 *            device connection
	 */
	public AudioPlayer(CameraDevice conn) {
		super("audio_player");
		connection = conn;
		decoder = new com.solvodor.lib.media.player.decode.AudioPlayer();
		callback = new AudioCallback() {

			@Override
			public void onAudioFrame(byte[] frameData, int frameLength, byte[] frameInfo) {
				// Hands the whole frame array to the decoder. The length and header arguments are
				// not used here.
				if (decoder != null) {
					decoder.writeAudio(frameData);
				}
			}

			@Override
			public void onAudioError(int errCode, String errMsg) {
				Logger.debug("err:" + errCode + "," + errMsg);
			}
		};
	}

	@Override
	public void start() {
		super.start();
		sendEmpty(MSG_START);
	}

	@Override
	public void release() {
		sendEmpty(MSG_STOP);
		super.quit();
	}

	@Override
	public void open() {
		sendEmpty(MSG_OPEN);
	}

	@Override
	public void close() {
		sendEmpty(MSG_CLOSE);
	}

	@Override
	public boolean isPlaying() {
		return playing;
	}

	@Override
	public boolean isOpen() {

		return opened;
	}

	private static final int MSG_START = 1;
	private static final int MSG_STOP = 2;
	private static final int MSG_OPEN = 3;
	private static final int MSG_CLOSE = 4;

	@Override
	protected void onMessage(Message msg) {
		switch (msg.what) {
			case MSG_START:
				decoder.start();
				playing = true;
				break;
			case MSG_STOP:
				decoder.release();
				playing = false;
				break;
			case MSG_OPEN:
				openSession();
				break;
			case MSG_CLOSE:
				closeSession();
				break;
		}
	}

	private void closeSession() {
		// Because this acts only while opened, repeated close calls have no further effect.
		if (connection != null && opened) {
			connection.stopAudio();
			opened = false;
		}
	}

	private void openSession() {

		if (connection != null) {
			// A negative check result triggers a connection start. Audio starts only if that
			// result is then non-negative, and opened records whether the final step succeeded.
			int ret = connection.checkOnline();
			if (ret < 0) {
				ret = connection.start();
			}
			if (ret >= 0) {
				ret = connection.startAudio(callback);
			}
			opened = (ret >= 0);
		}
	}

}
