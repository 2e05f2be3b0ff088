package com.solvodor.lib.media;

/**
 * open and close manage the session, while start and stop2 control playback on it.
 */
public interface Player{

	void start();

	void stop2();

	void open();

	void close();

	boolean isPlaying();

	boolean isOpen();

}
