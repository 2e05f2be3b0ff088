/*
 * Shows live video from one camera device, found by the uid extra, with controls to record,
 * capture a still, mute and talk back. onCreate loads the device and binds the views, then calls
 * connectDevice, which runs device.start() on an RxJava io thread. On success setupPlayer builds a
 * StreamPlayer, binds it to the TextureView on the main thread and feeds the device's video into
 * it. On failure the device is released and a toast, and sometimes a retry button, are posted. The
 * activity's monitor guards making, replacing and releasing the player across the connect thread,
 * clicks and the release job in onDestroy, and EventBus events rename the title or close the
 * screen.
 */
package com.solvodor.zrt.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.solvodor.lib.CameraDevice;
import com.solvodor.lib.error.ErrorCodeThrowable;
import com.solvodor.lib.media.AudioRecorder;
import com.solvodor.lib.media.player.PlayerListener;
import com.solvodor.lib.media.player.StreamPlayer;
import com.solvodor.lib.util.Checks;
import com.solvodor.lib.util.Logger;
import com.solvodor.zrt.R;
import com.solvodor.zrt.data.manager.BellDataManager;
import com.solvodor.zrt.data.holder.LabelHolder;
import com.solvodor.zrt.data.holder.TextHolder;
import com.solvodor.zrt.ui.base.BaseActivity;
import com.solvodor.zrt.ui.base.PermissionCallback;
import com.solvodor.zrt.util.ConnectionHelper;
import com.solvodor.zrt.util.DateUtil;
import com.solvodor.zrt.util.MediaStorage;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 直播界面
 */
public class LiveActivity extends BaseActivity implements View.OnClickListener {

    private StreamPlayer streamPlayer;

    /**
     * Launches this screen for a device; the uid goes in the "uid" extra that loadDevice reads
     * back.
     */
    public static void start(Activity act, String uid) {
        Intent intent = new Intent(act, LiveActivity.class);
        intent.putExtra("uid", uid);
        act.startActivity(intent);
    }

    /**
     * Bound to the main looper, so work posted from the connect thread may touch views.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    // 标题栏
    private View backButton;
    private TextView titleText;
    private View rightIcon;

    // 视频区域

    private TextureView videoSurface;

    private View recordButton;
    private View soundButton;
    private View talkButton;
    private View captureButton;
    private View loadingView;
    private View videoLayout;
    private View playButton;// 重试
    private HorizontalScrollView videoScroll;
    private CameraDevice device;
    /**
     * Whether streamPlayer is recording; read and changed only in toggleRecord, under the activity
     * lock.
     */
    private boolean recording = false;
    /**
     * Whether the talk-back recorder is sending; flipped only by toggleTalk, which keeps
     * talkButton's selected state in step with it.
     */
    private volatile boolean talking = false;
    private AudioRecorder audioTalker;
    private volatile boolean initialized = false;

    /**
     * Set only by initTalk; while false, toggleTalk retries setup and otherwise ignores the click.
     */
    private volatile boolean talkReady = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A TextureView only draws in a hardware-accelerated window, and the screen is kept on
        // while watching.
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_live);
        // Order matters: bindViews needs the device for the title, and connectDevice shows and
        // hides loadingView and playButton, which bindViews looks up.
        loadDevice();
        bindViews();
        connectDevice();
        // Receives the LabelHolder and TextHolder events below until the unregister at the end of
        // onDestroy.
        EventBus.getDefault().register(this);
    }

    /**
     * Called from connectDevice's success callback on an io thread inside the activity lock, so
     * streamPlayer is set before onDestroy's release job can look at it.
     */
    private void setupPlayer() {
        streamPlayer = new StreamPlayer();
        streamPlayer.setSource(device);
        // This runs on the connect thread, and the view is bound on the main thread.
        final StreamPlayer player = streamPlayer;
        handler.post(new Runnable() {
            @Override
            public void run() {
                player.bindView(videoSurface);
            }
        });
        // onPlay hides the spinner; pause and error reports are ignored here, so an error after
        // connecting leaves the current view as it is.
        streamPlayer.setListener(new PlayerListener() {
            @Override
            public void onPlay(StreamPlayer player) {
                loadingView.setVisibility(View.GONE);
            }

            @Override
            public void onPause(StreamPlayer player) {
            }

            @Override
            public void onError(StreamPlayer player, String extra) {
            }
        });

        // Video starts last, after the listener is set and the view binding is queued, and frames
        // go to the player through its callback.
        device.startVideo(streamPlayer.getVideoCallback());
    }

    /**
     * Shows the spinner and hides retry, then starts the device off the main thread. A negative
     * result becomes an ErrorCodeThrowable for the error path. Any other result is passed on and
     * the device is marked online.
     */
    private void connectDevice() {

        loadingView.setVisibility(View.VISIBLE);
        playButton.setVisibility(View.GONE);

        Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(ObservableEmitter<Integer> integerObservableEmitter) throws Exception {
                int result = device.start();
                if (result < 0) {
                    integerObservableEmitter.onError(new ErrorCodeThrowable(result));
                } else {
                    integerObservableEmitter.onNext(result);
                    device.setOnline(true);
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(new Consumer<Integer>() {
            @Override
            public void accept(Integer integer) throws Exception {
                // 连接完成
                // Under the lock onDestroy releases with, so a player made here is either
                // released there or not made at all.
                synchronized (LiveActivity.this) {
                    if (!isDestroyed()) {
                        setupPlayer();
                    }
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(final Throwable throwable) throws Exception {
                // 失败信息;
                if (device != null) {
                    // The failed device is released, so retry's connectDevice starts it again from
                    // device.start().
                    device.release();
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        loadingView.setVisibility(View.GONE);
                        int resId = 0;
                        // Only an ErrorCodeThrowable carries a code; any other throwable, such as
                        // an exception thrown inside device.start(), gets the generic link-failure
                        // text and no retry button.
                        if (throwable instanceof ErrorCodeThrowable) {
                            int errorCode = ((ErrorCodeThrowable) throwable).getErrorCode();
                            // Only -90 and -64 show the play button, with the camera_offline and
                            // doorbell_is_sleep strings. For example, a result of -64 shows the
                            // sleep text and retry, while -12 falls to default and shows only
                            // camera_link_fail.
                            switch (errorCode) {
                                case -90:
                                    resId = R.string.camera_offline;
                                    playButton.setVisibility(View.VISIBLE);
                                    break;
                                case -64:
                                    resId = R.string.doorbell_is_sleep;
                                    playButton.setVisibility(View.VISIBLE);
                                    break;
                                default:
                                    resId = R.string.camera_link_fail;
                                    break;
                            }
                        } else {
                            resId = R.string.camera_link_fail;
                        }
                        Toast.makeText(LiveActivity.this, resId, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    /**
     * Reads the uid extra and looks the device up in BellDataManager, calling finish when the uid
     * is empty or no device matches.
     */
    private void loadDevice() {
        Intent intent = getIntent();
        String uid = intent.getStringExtra("uid");
        if (Checks.isEmptyString(uid)) {
            finish();
            return;
        }
        device = BellDataManager.getInstance().getBellByUid(uid);
        if (device == null) {
            finish();
        }

    }


    private void bindViews() {
        backButton = findViewById(R.id.id_title_back);
        titleText = (TextView) findViewById(R.id.id_title_tv);
        rightIcon = findViewById(R.id.id_title_right_iv);
        videoSurface = (TextureView) findViewById(R.id.id_live_video_surface);
        recordButton = findViewById(R.id.id_live_record);
        soundButton = findViewById(R.id.id_live_sound);
        talkButton = findViewById(R.id.id_live_talk);
        captureButton = findViewById(R.id.id_live_capture);
        loadingView = findViewById(R.id.id_live_video_loading_pb);
        videoLayout = findViewById(R.id.id_live_video_rl);
        videoScroll = (HorizontalScrollView) findViewById(R.id.id_live_video_hsv);
        playButton = findViewById(R.id.id_play_btn);

        playButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        rightIcon.setOnClickListener(this);
        recordButton.setOnClickListener(this);
        soundButton.setOnClickListener(this);
        talkButton.setOnClickListener(this);
        captureButton.setOnClickListener(this);

        // The title comes from ConnectionHelper's display name for the device;
        // onMessageEvent(LabelHolder) sets it again when the device changes.
        titleText.setText(ConnectionHelper.getDisplayName(device));
        // Both steps wait for layout: the resize runs on the first pre-draw and the scroll after a
        // delay.
        adjustVideoSize();
        scrollToCenter();
    }

    /**
     * Half a second later, scrolls the strip so the middle of the wider video is in view. For
     * example, a 2000 px surface in a 1080 px scroll view scrolls to (2000 - 1080) / 2 = 460. A
     * surface no wider than the view gives zero or less.
     */
    private void scrollToCenter() {
        videoScroll.postDelayed(new Runnable() {
            @Override
            public void run() {
                int scroll = (videoSurface.getWidth() - videoScroll.getWidth()) / 2;
                Logger.info("scroll " + scroll);
                videoScroll.scrollTo(scroll, 0);
            }
        }, 500L);
    }

    /**
     * On the first pre-draw, once the surface has a measured height, sets its width to twice that
     * height. This gives a 2:1 frame that the HorizontalScrollView pans across; for example, 540
     * px high becomes 1080 x 540.
     */
    private void adjustVideoSize() {
        // 调节video view的大小
        videoSurface.getViewTreeObserver().addOnPreDrawListener(
            new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // Removed first, so the layout change below does not run this again on every
                    // later draw.
                    videoSurface.getViewTreeObserver().removeOnPreDrawListener(this);
                    ViewGroup.LayoutParams layoutParams = videoSurface.getLayoutParams();
                    int height = videoSurface.getHeight();
                    layoutParams.width = height * 2;
                    layoutParams.height = height;
                    videoSurface.setLayoutParams(layoutParams);
                    // Returning true lets this frame draw at the old size; the new size applies on
                    // the next layout pass.
                    return true;
                }
            });
    }

    /**
     * Runs on the main thread. Only a label equal to this device's uid reloads the device from
     * BellDataManager and refreshes the title; other labels are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(LabelHolder holder) {
        if (device.getUid().equals(holder.getLabel())) {
            // 设备信息修改
            device = BellDataManager.getInstance().getBellByUid(holder.getLabel());
            titleText.setText(ConnectionHelper.getDisplayName(device));
        }
    }

    @Override
    protected int getStatusBarColor() {
        // Overrides BaseActivity's status bar colour with a see-through one for this screen.
        return Color.TRANSPARENT;
    }

    /**
     * Capture and record ask for storage permission and talk asks for the microphone. Each action
     * runs only from its granted callback, and a denial shows a permission_denied toast.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.id_title_back:
                finish();
                break;
            case R.id.id_title_right_iv:
                openSettings();
                break;
            case R.id.id_live_capture:
                requestPermissionsWithCallback(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1001,
                        new PermissionCallback() {
                            @Override
                            public void onPermissionGranted(int requestCode, String[] permissions) {
                                capturePhoto();
                            }

                            @Override
                            public void onPermissionDenied(int requestCode, String[] permissions) {
                                Toast.makeText(LiveActivity.this, R.string.permission_denied, Toast.LENGTH_LONG).show();
                            }
                        });
                break;
            case R.id.id_live_record:
                requestPermissionsWithCallback(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1002,
                        new PermissionCallback() {
                            @Override
                            public void onPermissionGranted(int requestCode, String[] permissions) {
                                toggleRecord();
                            }

                            @Override
                            public void onPermissionDenied(int requestCode, String[] permissions) {
                                Toast.makeText(LiveActivity.this, R.string.permission_denied, Toast.LENGTH_LONG).show();
                            }
                        });
                break;
            case R.id.id_live_sound:
                toggleSound();
                break;
            case R.id.id_live_talk:
                requestPermissionsWithCallback(new String[]{Manifest.permission.RECORD_AUDIO}, 1002,
                        new PermissionCallback() {
                            @Override
                            public void onPermissionGranted(int requestCode, String[] permissions) {
                                toggleTalk();
                            }

                            @Override
                            public void onPermissionDenied(int requestCode, String[] permissions) {
                                Toast.makeText(LiveActivity.this, R.string.permission_denied, Toast.LENGTH_SHORT).show();
                            }
                        });
                break;
            // The play button is only made visible by connectDevice's failure path for codes -90
            // and -64.
            case R.id.id_play_btn:
                retry();
                break;
        }
    }

    /**
     * This is synchronized with toggleRecord and with the release in onDestroy. The old player is
     * released before reconnecting, and setupPlayer makes a new one once the connection
     * succeeds.
     */
    private synchronized void retry() {
        if (streamPlayer != null) {
            streamPlayer.release();
        }
        connectDevice();
    }

    /**
     * Sets up the recorder on first use, and on each later click until setup succeeds; if it is
     * still not ready, the click does nothing. Otherwise it flips between sending and stopped.
     */
    private void toggleTalk() {
        if (!talkReady) {
            initTalk();
        }

        if (!talkReady) return;

        if (talking) {
            talking = false;
            talkButton.setSelected(false);
            audioTalker.stopRecording();
        } else {
            talking = true;
            talkButton.setSelected(true);
            audioTalker.startRecording();
        }
    }

    /**
     * talkReady is true only when both steps succeed, and startTalk is not tried if init fails.
     * Each attempt releases the previous recorder and creates a fresh one.
     */
    private void initTalk() {
        if (audioTalker != null) {
            audioTalker.release();
        }
        audioTalker = new AudioRecorder(device);
        talkReady = audioTalker.init() && audioTalker.startTalk();
    }

    /**
     * This does nothing until a player exists, and starts no recording when no file can be made.
     * Each recording gets a new file made from the device uid.
     */
    private synchronized void toggleRecord() {
        if (device == null) return;
        if (streamPlayer != null) {
            if (recording) {
                recording = false;
                streamPlayer.stopRecording();
                recordButton.setSelected(false);
            } else {
                String file = MediaStorage.createRecordFile(device.getUid());
                if (file == null) return;
                streamPlayer.startRecording(file);
                recordButton.setSelected(true);
                recording = true;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    private void openSettings() {
        BellSettingsActivity.startBellSettings(this, device.getUid());
    }

    /**
     * Any TextHolder event, whatever its content, stops and pauses the stream and closes the
     * screen; the player itself is released in onDestroy.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(TextHolder holder) {
        if (null != streamPlayer) {
            streamPlayer.stopStream();
            streamPlayer.pauseStream();
        }
        finish();
    }

    /**
     * Saves the current TextureView frame only when the surface is available, the device is marked
     * online and the player reports ready; otherwise the click does nothing. The file name is the
     * display name, an underscore, the current time as yyyy_MM_dd_HH_mm_ss, and .jpg.
     */
    private void capturePhoto() {

        if (videoSurface != null && videoSurface.isAvailable()
            && device.isOnline() && streamPlayer != null
            && streamPlayer.isReady()) {
            final Bitmap bitmap = videoSurface.getBitmap();
            MediaStorage.saveCapture(bitmap, ConnectionHelper.getDisplayName(device) + "_"
                + DateUtil.formatTime(System.currentTimeMillis(), "yyyy_MM_dd_HH_mm_ss") + ".jpg");
            Toast.makeText(this, R.string.capture_succ, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Uses the player's running state as the sound state. A running stream is paused and the
     * button selected; otherwise the stream restarts and the button clears. Nothing happens before
     * a player exists.
     */
    private void toggleSound() {
        if (streamPlayer != null) {
            if (streamPlayer.isRunning()) {
                soundButton.setSelected(true);
                streamPlayer.pauseStream();
            } else {
                soundButton.setSelected(false);
                streamPlayer.startStream();
            }
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.info("onDestroy");
        // Release runs on the ConnectionHelper executor, off the main thread. The lock pairs with
        // connectDevice's success callback: either that callback sees isDestroyed and skips
        // setupPlayer, or streamPlayer is already set and is released here.
        ConnectionHelper.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (LiveActivity.this) {
                    if (streamPlayer != null) {
                        streamPlayer.stopStream();
                        streamPlayer.pauseStream();
                        streamPlayer.release();
                        streamPlayer = null;
                    }
                    if (audioTalker != null) {
                        audioTalker.release();
                        audioTalker = null;
                    }
                }
                // The device is released outside the lock, after the player it fed.
                if (device != null) device.release();
            }
        });

        // Unregistered at once, so no EventBus event reaches this activity after onDestroy.
        EventBus.getDefault().unregister(this);
    }
}
