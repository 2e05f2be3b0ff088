package com.solvodor.lib.media;

/**
 * open and close manage the session, while start and release control playback on it.
 */
public interface Player{

	void start();

	void release();

	void open();

	void close();

	boolean isPlaying();

	boolean isOpen();

}
