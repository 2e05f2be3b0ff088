package com.solvodor.lib.media;

import com.solvodor.lib.media.soft_codec.YuvRenderer;

/**
 * basic support to receive a media stream,
 * delivering frames as Bitmap or to a YUV renderer
 */
public interface MediaStream {

	/**
	 * Every callback passes the stream that raised it, so one listener can serve several streams.
	 */
	public interface StreamListener {
		public void onOpen(MediaStream stream);

		public void onError(MediaStream stream, int errorCode, String errMsg);

		public void onClose(MediaStream stream);
	}

	void start();

	/**
	 * The StreamListener given here receives the open, error and close events.
	 */
	void setStreamListener(StreamListener l);

	void requestSnapshot(BitmapCallback c);

	void setRenderer(YuvRenderer renderer);

	void startRecord(String path);

	void release();

	void play();

	void pause();

	void stopRecord();

	boolean isRunning();

}
