/*
 * Plays one device's live stream full screen and also serves as the doorbell call screen, chosen
 * by the uid, calling and message extras. onCreate builds a stream session, audio player and
 * recorder through IotcManager, binds the GL view and YUV renderer, and starts playback with a 15
 * second timeout. If the extras mark a call, it also rings. The MediaStream callbacks drive the
 * UI: onOpen cancels the timeout, enables controls, saves one thumbnail and turns sound on, and
 * onError shows a toast and may finish. releaseResources moves teardown onto the ConnectionHelper
 * executor and is shared by onNewIntent and onDestroy.
 */
package com.solvodor.zrt.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.solvodor.lib.CameraDevice;
import com.solvodor.lib.IotcManager;
import com.solvodor.lib.media.AudioRecorder;
import com.solvodor.lib.media.BitmapCallback;
import com.solvodor.lib.media.MediaStream;
import com.solvodor.lib.media.Player;
import com.solvodor.lib.media.soft_codec.YuvRenderer;
import com.solvodor.lib.util.Checks;
import com.solvodor.lib.util.Logger;
import com.solvodor.zrt.R;
import com.solvodor.zrt.data.manager.BellDataManager;
import com.solvodor.zrt.ui.base.BaseActivity;
import com.solvodor.zrt.util.ConnectionHelper;
import com.solvodor.zrt.util.MediaStorage;
import com.solvodor.zrt.util.Prefs;
import com.solvodor.zrt.util.RingPlayer;

/**
 * 全屏播放页面
 */
public class LiveVideoFullActivity extends BaseActivity implements View.OnClickListener, MediaStream.StreamListener {

    private CameraDevice device;
    private MediaStream videoPlayer;
    private Player audioPlayer;
    private AudioRecorder speaker;
    private GLSurfaceView videoView;
    private ImageView soundButton;
    private ImageView hangUpButton;
    private ImageView answerButton;
    private ImageView talkButton;
    private ImageView recordButton;
    private ImageView captureButton;
    private Chronometer recordTimer;
    /**
     * Whether the session is recording; set by toggleRecord and read by the queued release job
     * when it runs.
     */
    private boolean recording;
    private ImageView thumbView;
    private YuvRenderer renderer;
    private View loadingView;

    /**
     * The call record from the intent, or null; answerCall sets its type to 2001 and saves it
     * through IotcManager's database.
     */
    private com.solvodor.lib.db.Message callMessage;
    /**
     * True only when the intent set "calling", as startCall does; startRinging plays the ringtone
     * only then.
     */
    private volatile boolean calling;
    private boolean thumbTaken;
    /** The capture preview last shown, dismissed at destroy if still up. */
    private PopupWindow capturePreview;

    /**
     * Message 0 is the connection timeout armed by startPlayer. It finishes the activity unless
     * onOpen, a click or finish removes it first. The handler is created on the main thread, so
     * it handles messages there.
     */
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                if (!isDestroyed() && !isFinishing()) {
                    finish();
                }
            }
        }
    };

    /**
     * Plain live view, with no calling flag, so there is no ringtone and no message for answerCall
     * to update.
     */
    public static void start(Context context, String uid) {
        Intent live = new Intent(context, LiveVideoFullActivity.class);
        live.putExtra("uid", uid);
        context.startActivity(live);

    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity start it, and
     * EXCLUDE_FROM_RECENTS keeps the screen out of the recents list. The message is read back with
     * getSerializableExtra in loadIntentData.
     */
    public static void startCall(Context context, String uid, com.solvodor.lib.db.Message message) {
        Intent it = new Intent();
        it.setClass(context, LiveVideoFullActivity.class);
        it.putExtra("uid", uid);
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        it.putExtra("message", message);
        it.putExtra("calling", true);
        context.startActivity(it);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_video_full);

        loadIntentData();

        // bindViews must come before startPlayer, which hands the renderer made there to the
        // session.
        bindViews();

        IotcManager.initIotc();

        startPlayer();

        startRinging();
    }

    /**
     * A new intent releases the current players and device, reloads them, restarts playback, and
     * rings again if it is a call. Playback starts on the ConnectionHelper executor, behind the
     * release, as the same bell's device may be released and used again.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.info("onNewIntent ");
        setIntent(intent);
        releaseResources(false);
        loadIntentData();
        ConnectionHelper.execute(new Runnable() {
            @Override
            public void run() {
                startPlayer();
            }
        });
        startRinging();
    }

    /**
     * Synchronized with stopRinging; plays the saved ringtone choice from Prefs only for a call
     * and only while the activity is not destroyed.
     */
    private synchronized void startRinging() {

        if (calling && !isDestroyed()) {
            RingPlayer.playSound(Prefs.getRingtonePosition(), true);
        }
    }

    private synchronized void stopRinging() {

        RingPlayer.stopAll();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen silences the ringtone, and onResume does not start it again.
        stopRinging();
    }

    /**
     * Turns sound on only when it is off, so a repeated onOpen does not mute it by toggling.
     */
    private void enableSound() {
        if (!audioPlayer.isOpen()) {
            toggleSound();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back, which hang-up and a bad intent also use, goes through the default handling first
        // and then asks for portrait orientation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void finish() {
        super.finish();
        timeoutHandler.removeMessages(0);
    }

    @Override
    protected void onDestroy() {
        // Passes true so the IOTC layer is shut down after the rest. The popup is dismissed so it
        // is not left on a destroyed window.
        releaseResources(true);
        if (capturePreview != null) {
            capturePreview.dismiss();
        }
        System.gc();
        super.onDestroy();
    }

    /**
     * This runs on the ConnectionHelper executor, on the players and device held when it is
     * called. Recording stops before the stream pauses, and the players are released before the
     * speaker and device. With deinit, deinitIotc comes last, pairing with initIotc in onCreate.
     * Without a bell the players were never made.
     */
    private void releaseResources(final boolean deinit) {
        // Ringing stops at once on the calling thread; the rest is queued.
        stopRinging();
        // Copied to locals, so loadIntentData can assign new objects to the fields right after
        // without the queued job releasing those.
        final MediaStream videoPlayer = this.videoPlayer;
        final Player audioPlayer = this.audioPlayer;
        final AudioRecorder speaker = this.speaker;
        final CameraDevice device = this.device;
        ConnectionHelper.execute(new Runnable() {
            @Override
            public void run() {
                Logger.debug("release live video thread");
                if (videoPlayer != null) {
                    if (recording) {
                        videoPlayer.stopRecord();
                        recordTimer.stop();
                    }
                    Logger.debug("stop record ");
                    videoPlayer.pause();
                    Logger.debug("stopVideo");
                    // audioPlayer has no check of its own because loadIntentData creates it
                    // together with videoPlayer.
                    audioPlayer.close();
                    Logger.debug("mAudioPlayer stopAudio");
                    videoPlayer.release();
                    Logger.debug("mVideoPlayer release");

                    audioPlayer.release();
                    Logger.debug("mAudioPlayer release");
                }

                if (speaker != null) {
                    speaker.stopRecording();
                    Logger.debug("mAudioSpeaker pause");
                    speaker.release();
                    Logger.debug("mAudioSpeaker release");
                }

                if (device != null) {
                    device.release();
                    Logger.info("mBell release");
                }
                if (deinit) {
                    IotcManager.deinitIotc();
                }
                Logger.info("release live video end");
            }
        });
    }

    /**
     * Attaches the renderer, starts and plays the session, then arms message 0 to end the screen
     * if onOpen has not come within 15000 ms. Without a device, nothing starts and no timeout is
     * set.
     */
    private void startPlayer() {
        if (device != null) {
            videoPlayer.setRenderer(renderer);
            videoPlayer.start();
            videoPlayer.play();
            timeoutHandler.sendEmptyMessageDelayed(0, 15000);
        }
    }

    /**
     * An empty uid or unknown device goes back and returns before any player is made. Otherwise it
     * reads the call flag and message, then creates a new session, audio player and recorder for
     * the device, with this activity as stream listener.
     */
    private void loadIntentData() {
        Intent intent = getIntent();
        String uid = intent.getStringExtra("uid");
        if (Checks.isEmptyString(uid)) {
            onBackPressed();
            return;
        }
        device = BellDataManager.getInstance().getBellByUid(uid);
        if (device == null) {
            onBackPressed();
            return;
        }
        calling = intent.getBooleanExtra("calling", false);
        callMessage = (com.solvodor.lib.db.Message) intent.getSerializableExtra("message");

        videoPlayer = IotcManager.newStreamSession(device);
        videoPlayer.setStreamListener(this);
        audioPlayer = IotcManager.newAudioPlayer(device);
        speaker = IotcManager.newAudioRecorder(device);
    }

    private void bindViews() {
        videoView = (GLSurfaceView) findViewById(R.id.id_video_view);
        hangUpButton = (ImageView) findViewById(R.id.id_call_hang_up);
        answerButton = (ImageView) findViewById(R.id.id_call_answer);
        recordButton = (ImageView) findViewById(R.id.id_live_record);
        captureButton = (ImageView) findViewById(R.id.id_live_capture);
        soundButton = (ImageView) findViewById(R.id.id_live_sound);
        talkButton = (ImageView) findViewById(R.id.id_live_talk);
        recordTimer = (Chronometer) findViewById(R.id.id_record_counter);
        loadingView = findViewById(R.id.id_loading_pb);
        thumbView = (ImageView) findViewById(R.id.id_snapshot_thumb_iv);
        // bind events
        hangUpButton.setOnClickListener(this);
        answerButton.setOnClickListener(this);
        recordButton.setOnClickListener(this);
        captureButton.setOnClickListener(this);
        soundButton.setOnClickListener(this);
        talkButton.setOnClickListener(this);

        // The renderer draws YUV frames into the GLSurfaceView; startPlayer gives it to the
        // session.
        renderer = new YuvRenderer(videoView);
        videoView.setRenderer(renderer);

        // The controls stay disabled until onOpen.
        setControlsEnabled(false);

    }

    /**
     * Covers answer, talk, record, capture and sound; hang-up is never disabled here.
     */
    private void setControlsEnabled(boolean enabled) {
        answerButton.setEnabled(enabled);
        talkButton.setEnabled(enabled);
        recordButton.setEnabled(enabled);
        captureButton.setEnabled(enabled);
        soundButton.setEnabled(enabled);
    }

    @Override
    public void onClick(View v) {
        // Any handled click cancels the timeout, so after a tap the screen no longer closes itself
        // if the stream never opens.
        timeoutHandler.removeMessages(0);
        switch (v.getId()) {
            case R.id.id_call_answer:
                stopRinging();
                answerCall();
                break;
            case R.id.id_call_hang_up:
                stopRinging();
                // Hang-up only leaves; unlike answer, it does not update the call message.
                onBackPressed();
                break;
            case R.id.id_live_capture:
                capturePhoto();
                break;
            case R.id.id_live_record:
                toggleRecord();
                break;
            case R.id.id_live_sound:
                toggleSound();
                break;
            case R.id.id_live_talk:
                toggleTalk();
                break;
        }
    }

    /**
     * This works only while the stream runs. The button takes the new state before recording
     * flips. Starting sets a new file via startRecord and restarts the timer from zero; when no file can
     * be made, nothing starts and the button stays off.
     */
    private void toggleRecord() {
        if (videoPlayer.isRunning()) {
            recordButton.setSelected(!recording);
            if (recording) {
                recording = false;
                videoPlayer.stopRecord();

                recordTimer.stop();
                recordTimer.setVisibility(View.GONE);
            } else {
                recording = true;
                String recordFile = MediaStorage.createRecordFile(device.getUid());
                if (recordFile == null) {
                    recording = false;
                    recordButton.setSelected(false);
                    return;
                }
                videoPlayer.startRecord(recordFile);
                recordTimer.setVisibility(View.VISIBLE);
                // The Chronometer puts the time elapsed since the base into %s, so the text counts
                // up from zero.
                recordTimer.setFormat("Recording: %s");
                recordTimer.setBase(SystemClock.elapsedRealtime());
                recordTimer.start();
            }
        }
    }

    /**
     * Starts the audio player the first time it is not playing, then uses open and close as the
     * mute switch: an open player is closed and the button cleared, a closed one is opened and the
     * button selected.
     */
    private void toggleSound() {
        if (!audioPlayer.isPlaying()) {
            audioPlayer.start();
        }
        if (audioPlayer.isOpen()) {
            audioPlayer.close();
            soundButton.setSelected(false);
        } else {
            audioPlayer.open();
            soundButton.setSelected(true);
        }
    }

    /**
     * Readies the speaker if needed, then chooses stopTalk or startTalk by whether it is recording
     * now.
     */
    private void toggleTalk() {

        if (!speaker.isReady()) {
            speaker.startTalk();
        }
        if (speaker.isRecording()) {
            stopTalk();
        } else {
            startTalk();
        }
    }

    /**
     * Asks the session for the next decoded frame. The callback skips null or recycled bitmaps,
     * saves the file under the device uid and recycles the bitmap, then posts the preview to the
     * UI thread because it touches views.
     */
    private void capturePhoto() {
        Logger.info("onClickCapture " + System.currentTimeMillis());
        videoPlayer.requestSnapshot(new BitmapCallback() {
            @Override
            public void onFrameDecoded(Bitmap bmp, int frameWidth,
                                       int frameHeight) {
                if (bmp == null || bmp.isRecycled()) return;
                Logger.info("take capture succ " + System.currentTimeMillis());
                final String file = MediaStorage.saveCapture(bmp, device.getUid());

                bmp.recycle();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showCapturePreview(file);
                    }
                });
            }
        });
    }

    /**
     * Marks the stored call message with type 2001 and saves it, swaps the answer control for the
     * talk button and opens the microphone at once.
     */
    private void answerCall() {
        if (callMessage != null) {
            callMessage.setType(2001);
            IotcManager.getDatabase().updateMessage(callMessage);
        }
        // The answer button goes with the word beneath it.
        ((View) answerButton.getParent()).setVisibility(View.GONE);
        talkButton.setVisibility(View.VISIBLE);
        startTalk();
    }

    /**
     * Enables and selects the talk button, runs init and startTalk only when the speaker is not
     * ready, then starts sending audio.
     */
    private void startTalk() {
        talkButton.setEnabled(true);
        talkButton.setSelected(true);
        if (!speaker.isReady()) {
            speaker.init();
            speaker.startTalk();
        }
        speaker.startRecording();

    }

    /**
     * The button always clears, but stopRecording is skipped when the speaker never got ready.
     */
    private void stopTalk() {
        talkButton.setSelected(false);
        if (speaker.isReady()) {
            speaker.stopRecording();
        }
    }

    @Override
    public void onClose(MediaStream media) {
    }

    @Override
    public void onOpen(MediaStream media) {
        Logger.info("dismiss loading,take thumb");


        // Cancelled first, so the pending timeout cannot close a stream that did open.
        timeoutHandler.removeMessages(0);
        loadingView.setVisibility(View.GONE);
        setControlsEnabled(true);
        thumbView.setVisibility(View.GONE);
        // A thumbnail is saved once per activity instance, from the next decoded frame, even if
        // onOpen fires again.
        if (!thumbTaken) {
            thumbTaken = true;
            videoPlayer.requestSnapshot(new BitmapCallback() {
                @Override
                public void onFrameDecoded(Bitmap bmp, int frameWidth,
                                           int frameHeight) {
                    Logger.info("take snapshot ");
                    // The application context is used here rather than the activity.
                    MediaStorage.saveThumbnail(getApplicationContext(), bmp, device.getUid());
                    bmp.recycle();
                }
            });
        }
        enableSound();
    }

    /**
     * Error -90 hides the spinner, shows the offline toast and finishes. Any other error shows the
     * spinner and a network-error toast and keeps the screen open; the timeout still closes it if
     * no onOpen or click has cancelled it.
     */
    @Override
    public void onError(MediaStream media, int error, String msg) {

        Logger.info("showloading ,show error");
        if (error == -90) {
            loadingView.setVisibility(View.GONE);
            Toast.makeText(this, R.string.offline, Toast.LENGTH_LONG).show();
            finish();
        } else {
            loadingView.setVisibility(View.VISIBLE);
            Toast.makeText(this, R.string.network_error, Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Shows the saved file in a 400 x 250 popup at the top-left of the video view for 2000 ms.
     * Only the latest popup is kept in capturePreview for onDestroy to dismiss. Showing and the
     * delayed dismiss each check first that the activity is not finishing or destroyed.
     */
    private void showCapturePreview(String file) {

        final PopupWindow capture = new PopupWindow(400, 250);
        capturePreview = capture;
        final ImageView preview = new ImageView(this);

        preview.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        preview.setScaleType(ImageView.ScaleType.FIT_XY);
        capture.setContentView(preview);
        Glide.with(this).load(file).into(preview);
        capture.setTouchable(true);
        capture.setFocusable(true);
        capture.setOutsideTouchable(true);

        Logger.info("show capture window ");
        if (!isFinishing() && !isDestroyed()) {
            capture.showAtLocation(videoView, Gravity.TOP | Gravity.LEFT, 0, 0);
            preview.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing() && !isDestroyed()) {
                        Logger.info("dismiss capture window");
                        capture.dismiss();
                    }
                }
            }, 2000);

            Logger.info("show capture window succ");
        }
    }
}
