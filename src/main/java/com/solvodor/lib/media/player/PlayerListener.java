package com.solvodor.lib.media.player;

public interface PlayerListener {
    /**
     * called when player start working normally
     */
    void onPlay(StreamPlayer player);

    /**
     * called when player pause
     */
    void onPause(StreamPlayer player);

    /**
     * called when error occurred
     */
    void onError(StreamPlayer player,String extra);
}
