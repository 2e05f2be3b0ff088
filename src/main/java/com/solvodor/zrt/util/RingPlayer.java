/*
 * Plays the ring sound, either a bundled doorbell clip through MediaPlayer or a system ringtone
 * chosen by its position in RingtoneManager's list. Static fields hold at most one of each, so
 * every play call first stops its predecessor, and stopAll and isPlaying cover both kinds
 * together.
 */
package com.solvodor.zrt.util;

import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import com.solvodor.lib.util.Logger;
import com.solvodor.zrt.R;
import com.solvodor.zrt.application.BellApplication;

public class RingPlayer {
    private static MediaPlayer player;
    private static Ringtone ringtone;

    public static void playDoorbell(boolean loop) {
        // Stopping first releases any earlier MediaPlayer, so only one ever holds native
        // resources.
        stopDoorbell();
        MediaPlayer mediaPlayer = MediaPlayer.create(BellApplication.getInstance(), R.raw.doorbell);
        mediaPlayer.setLooping(loop);
        mediaPlayer.start();
        player = mediaPlayer;
    }

    public static void stopDoorbell() {
        if (player != null && player.isPlaying()) {
            player.stop();
        }
        if (player != null) {
            // Release follows stop even when the clip had finished, and clearing the field makes a
            // second stop call do nothing.
            player.release();
        }
        player = null;
    }

    public static boolean isDoorbellPlaying() {
        if (player != null && player.isPlaying()) {
            return true;
        }
        return false;
    }

    public static boolean isRingtonePlaying() {
        if (ringtone != null && ringtone.isPlaying()) {
            return true;
        }
        return false;
    }

    public static void playRingtone(int position, boolean loop) {
        // A negative position returns without stopping whatever is already playing.
        if (position < 0) return;

        if (ringtone != null && ringtone.isPlaying()) {
            ringtone.stop();
        }

        RingtoneManager ringtoneManager = new RingtoneManager(BellApplication.getInstance());
        // The cursor must be loaded before positions can be resolved to a Ringtone or URI.
        ringtoneManager.getCursor();
        Ringtone ringtone = ringtoneManager.getRingtone(position);
        Uri uri = ringtoneManager.getRingtoneUri(position);
        Logger.debug("play ringtone " + ringtone.getTitle(BellApplication.getInstance())  +" , " + uri.toString());
        // Looping on Ringtone exists only from API 28; on earlier versions the ringtone plays once
        // whatever loop says.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ringtone.setLooping(loop);
        }
        ringtone.play();
        RingPlayer.ringtone = ringtone;
    }

    public static void stopRingtone() {
        if (ringtone != null && ringtone.isPlaying()) {
            ringtone.stop();
        }
        ringtone = null;
    }

    // Position -1 stands for the built-in doorbell sound
    public static void playSound(int position, boolean loop) {
        if (position == -1) {
            playDoorbell(loop);
        }else{
            playRingtone(position, loop);
        }
    }

    public static void stopAll() {
        stopDoorbell();
        stopRingtone();
    }

    public static boolean isPlaying() {
        return isDoorbellPlaying() || isRingtonePlaying();
    }
}
