/*
 * Connects a camera source to a hardware video decoder, a PCM audio player and an optional MP4
 * recorder, and reports playback changes to a listener on the main thread. The constructor builds
 * the decoder, the audio player and both callbacks at once. startStream hands the audio callback
 * to the source, and the caller passes getVideoCallback to it for video. Each video frame is
 * decoded onto the surface set up by bindView and, while recording, is also written to the
 * recorder. Frame outcomes move a volatile state field, and each change posts one message whose
 * handler turns the current state into onPlay, onPause or onError.
 */
package com.solvodor.lib.media.player;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;
import android.view.TextureView;

import com.solvodor.lib.CameraDevice;
import com.solvodor.lib.media.AudioCallback;
import com.solvodor.lib.media.VideoCallback;
import com.solvodor.lib.media.player.decode.AudioPlayer;
import com.solvodor.lib.media.player.decode.VideoDecoder;
import com.solvodor.lib.media.player.record.Mp4Recorder;
import com.solvodor.lib.util.ByteUtils;
import com.solvodor.lib.util.Logger;

import java.lang.ref.WeakReference;
import java.util.Arrays;

/**
 * A stream player combine stream/player/record capability
 *
 * @see com.solvodor.lib.media.player.PlayerListener
 */
public class StreamPlayer {

    // playback states reported to the listener
    private static final int STATE_IDLE = 0;
    private static final int STATE_PLAYING = 1;
    private static final int STATE_PAUSING = 2;

    /**
     * Message code that setState posts to the main-thread handler; handleMessage ignores any other
     * code.
     */
    private static final int STATE_CHANGED = 1001;

    /**
     * Output size given to the decoder; configureSurface replaces these defaults with the bound
     * view's size, with the width capped at 720.
     */
    private int videoWidth = 480;
    private int videoHeight = 720;

    private VideoDecoder decoder;

    private volatile int state = STATE_IDLE;

    private CameraDevice source;

    /**
     * Set true by any video frame that arrives and false by stopStream; read through isReady.
     */
    private volatile boolean ready;

    private Handler handler;

    private VideoCallback videoCallback;

    private AudioCallback audioCallback;

    private Surface surface = null;

    /**
     * Held weakly and cleared by resetDecoder; the decoder gets the surface itself through
     * setOutputSurface.
     */
    private WeakReference<Surface> surfaceRef;

    private AudioPlayer audioPlayer;

    private PlayerListener listener;

    /**
     * Set by startStream and cleared by pauseStream; read through isRunning.
     */
    private volatile boolean running;

    /**
     * Volatile because the frame callbacks read it to decide whether to hand frames to the
     * recorder, while startRecording and stopRecording set it.
     */
    private volatile boolean recording = false;

    private Mp4Recorder recorder;
    /**
     * create a new instance
     */
    public StreamPlayer() {
        // Everything is built up front, so both callbacks exist before any source is set; the
        // audio track starts playing here.
        initComponents();
    }

    /**
     * bind a textureView and start rendering.
     */
    public synchronized void bindView(TextureView textureView) {
        if (textureView != null) {
            SurfaceTexture surfaceTexture = textureView.getSurfaceTexture();
            // If the view's surface already exists it is wrapped right away; otherwise the
            // listener below supplies it once it becomes available.
            if (surfaceTexture != null && textureView.isAvailable()) {
                surface = new Surface(surfaceTexture);
                configureSurface(surface, textureView.getWidth(), textureView.getHeight());
            }
            textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {

                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    StreamPlayer.this.surface = new Surface(surface);
                    configureSurface(StreamPlayer.this.surface, width, height);
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    // Releases the wrapped surface and the codec; the next frame then tries to
                    // build a codec, which fails on the released, invalid surface until
                    // onSurfaceTextureAvailable supplies a new one.
                    if (StreamPlayer.this.surface != null) {
                        StreamPlayer.this.surface.release();
                    }
                    resetDecoder();
                    // Returning true lets the TextureView release its SurfaceTexture, since
                    // nothing renders to it after this.
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {

                }
            });
        }
    }

    /**
     * after this call stream player will record any source to specified video path
     */
    public void startRecording(String path) {
        // The recording size is fixed at 720 by 360 whatever the bound view's size; recording is
        // flagged on even if open fails, and then the recorder's own opened flag turns every write
        // into a no-op.
        recorder = new Mp4Recorder(path, 720, 360);
        recorder.open();
        recording = true;
    }

    /**
     * stop recording.
     */
    public void stopRecording() {
        if (recorder != null && recording) {
            // The flag is cleared before close so the frame callbacks stop handing new samples to
            // the recorder.
            recording = false;
            recorder.close();
            recorder = null;
        }
    }


    private void resetDecoder() {
        try {
            surfaceReady = false;
            if (surfaceRef != null) {
                surfaceRef.clear();
            }
            // Stop then release returns the decoder to its idle state, so the next decoded frame
            // attempts a fresh codec.
            if (decoder != null) {
                decoder.stopCodec();
                decoder.releaseCodec();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void configureSurface(Surface surface, int width, int height) {
        surfaceRef = new WeakReference<>(surface);
        // Caps the width at 720 and scales the height by the same factor, keeping the aspect
        // ratio: a 1080 by 1920 view gives 1920 / (1080 / 720) = 1280, so 720 by 1280; a 640 by
        // 480 view is kept as is.
        if (width >= 720) {
            height = (int) (height / (width / 720.0F));
            width = 720;
        }
        videoWidth = width;
        videoHeight = height;
        // The decoder only stores these values; they take effect when it next initializes a codec.
        if (this.decoder != null) {
            this.decoder.setOutputSurface(surface, videoWidth, videoHeight);
        }
        surfaceReady = true;
    }

    /**
     * set a camera source for this stream player.
     */
    public synchronized void setSource(CameraDevice source) {
        this.source = source;
    }

    /**
     * set a listener for playing, paused and failed states.
     */
    public void setListener(PlayerListener listener) {
        this.listener = listener;
    }

    /**
     * stop playing and receiving
     */
    public synchronized void stopStream() {
        if (source != null) {
            // ready falls back to false, so isReady reports no stream until the next video frame
            // arrives.
            ready = false;
            source.stopVideo();
        }
    }

    /**
     * start playing and receiving
     */
    public synchronized void startStream() {
        if (source != null) {
            // Only the audio side starts here; video frames come through the callback from
            // getVideoCallback once the caller passes it to the source.
            running = true;
            source.startAudio(audioCallback);
        }
    }

    /**
     * pause playing and receiving
     */
    public synchronized void pauseStream() {
        if (source != null) {
            running = false;
            source.stopAudio();
        }
    }

    /**
     * release everything
     */
    public synchronized void release() {
        try {
            // The source is stopped before the decoder and audio player are freed; callbacks that
            // still run then find null fields and skip them.
            stopStream();
            pauseStream();
            stopRecording();
            if (decoder != null) {
                decoder.releaseCodec();
                decoder = null;
            }

            if (audioPlayer != null) {
                audioPlayer.release();
                audioPlayer = null;
            }
            if (recorder != null) {
                recorder.close();
                recorder = null;
            }
            // state is set directly with no message posted, so the listener hears nothing from
            // release.
            state = STATE_IDLE;
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The callback to hand to the source's startVideo: it decodes to the bound surface and records.
     */
    public VideoCallback getVideoCallback() {
        return videoCallback;
    }

    public boolean isReady() {
        return ready;
    }

    public boolean isRunning() {
        return running;
    }

    private void initComponents() {
        decoder = new VideoDecoder();

        videoCallback = new VideoCallback() {
            @Override
            public void onVideoFrame(byte[] data, int length, byte[] extra) {
                boolean videoAvailable = false;
                // Any arriving frame marks the stream ready, even one that fails to decode.
                ready = true;
                // The sequence passed to the decoder is the int read at offset 8 of extra;
                // videoAvailable stays false once release has cleared the decoder.
                if (decoder != null) {
                    // data is the receiver's whole buffer: only its first length bytes are the frame
                    videoAvailable = decoder.decodeFrame(Arrays.copyOf(data, length), ByteUtils.readInt(extra, 8));
                }
                // read once: stopRecording may clear the field on another thread
                Mp4Recorder recorder = StreamPlayer.this.recorder;
                if (recording && recorder != null) {
                    // frame type 1 marks a key frame
                    recorder.writeVideo(data, length, frameType(extra) == 1);
                }

                // Each frame decides the state, so a run of decoded, decoded, failed, decoded
                // frames gives onPlay, then onError, then onPlay again; a repeated outcome posts
                // nothing.
                setState(StreamPlayer.this, videoAvailable ? STATE_PLAYING : STATE_IDLE);
            }

            @Override
            public void onVideoError(int what, String extra) {
                Logger.error("on video error " + what + " " + extra);
                // Moving to IDLE reports onError to the listener unless the state was already
                // IDLE.
                setState(StreamPlayer.this, STATE_IDLE);
            }
        };

        audioPlayer = new AudioPlayer();
        audioPlayer.start();
        audioCallback = new AudioCallback() {
            @Override
            public void onAudioFrame(byte[] data, int length, byte[] extra) {
                // Checked on each frame because release sets the audio player to null.
                if (audioPlayer != null) {
                    audioPlayer.writeAudio(data);
                }
                Mp4Recorder recorder = StreamPlayer.this.recorder;
                if (recording && recorder != null) {
                    recorder.writeAudio(data, data.length, true);
                }
            }

            @Override
            public void onAudioError(int what, String extra) {
                Logger.error("on audio error " + what + " msg");
            }
        };

        // Bound to the main looper, so listener methods run on the main thread whichever thread
        // the callbacks come from.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == STATE_CHANGED) {
                    // state is read when the message is handled, not when it was posted, so two
                    // quick changes can both report the newer state.
                    if (state == STATE_PLAYING) {
                        if (listener != null) {
                            listener.onPlay(StreamPlayer.this);
                        }
                    } else if (state == STATE_PAUSING) {
                        if (listener != null) {
                            listener.onPause(StreamPlayer.this);
                        }
                    } else if (state == STATE_IDLE) {
                        if (listener != null) {
                            //we assume that state has been set as idle when error has occurred
                            listener.onError(StreamPlayer.this, "play failed");
                        }

                    }
                }
            }
        };
    }

    private volatile boolean surfaceReady;

    /**
     * The frame type is the unsigned byte at index 2 of extra, so it ranges from 0 to 255.
     */
    private int frameType(byte[] extra) {
        return extra[2] & 0xff;
    }

    /**
     * A message is posted only on a real change, which keeps the listener from hearing every
     * frame.
     */
    private void setState(StreamPlayer streamPlayer, int newState) {
        if (state != newState) {
            state = newState;
            handler.obtainMessage(STATE_CHANGED).sendToTarget();
        }
    }
}
