/*
 * Plays raw 16-bit mono PCM at 8000 Hz through a streaming AudioTrack: start builds and starts the
 * track, writeAudio feeds it, and release frees it.
 */
package com.solvodor.lib.media.player.decode;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

public class AudioPlayer {
    private AudioTrack track;
    private volatile boolean playing = false;
    private int sampleRate = 8000;
    private int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
    private int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;

    public AudioPlayer() {
    }

    public synchronized void start() {
        // The smallest buffer the platform accepts for this rate, channel layout and encoding
        // becomes the track buffer.
        int mMinBufferSize = AudioTrack.getMinBufferSize(
                sampleRate,
                channelConfig,
                audioEncoding);

        // From Lollipop on, the track is built from attributes and a format; older versions use
        // the legacy music-stream constructor with the same settings.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                    .build();

            AudioFormat audioFormat = new AudioFormat.Builder()
                    .setSampleRate(sampleRate)
                    .setEncoding(audioEncoding)
                    .setChannelMask(channelConfig)
                    .build();
            track = new AudioTrack(audioAttributes,
                    audioFormat,
                    mMinBufferSize,
                    AudioTrack.MODE_STREAM,
                    AudioManager.AUDIO_SESSION_ID_GENERATE);
        } else {
            track = new AudioTrack(AudioManager.STREAM_MUSIC,
                    sampleRate,
                    channelConfig,
                    audioEncoding,
                    mMinBufferSize,
                    AudioTrack.MODE_STREAM);
        }
        track.play();
        playing = true;
    }

    public synchronized boolean writeAudio(byte[] buffer) {
        // Returns false before start, after release, or when the track reports a negative error
        // code.
        return playing && track != null && track.write(buffer, 0, buffer.length) >= 0;
    }

    public synchronized void release() {
        // Acts only while playing, so a second call does nothing; afterwards writeAudio returns
        // false.
        if (playing && track != null) {
            track.release();
            track = null;
            playing = false;
        }
    }
}
