/*
 * Shows one bell's name, motion-detection switch and speaker volume, and opens the bell's other
 * setting screens. onCreate loads the bell and draws its stored values with the controls disabled,
 * then connects and runs a motion query. Only when that query succeeds does connected turn true
 * and the controls become enabled. The switch and the seek bar each push one value to the device
 * on a background thread, save the bell to the database on success, and redraw from stored values
 * either way. A LabelHolder event for this bell reloads it and updates the name, and onDestroy
 * releases the bell and deinitialises IOTC off the main thread.
 */
package com.solvodor.zrt.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.solvodor.lib.CameraDevice;
import com.solvodor.lib.IotcManager;
import com.solvodor.lib.error.ErrorCodeThrowable;
import com.solvodor.lib.util.Checks;
import com.solvodor.zrt.R;
import com.solvodor.zrt.data.holder.LabelHolder;
import com.solvodor.zrt.data.holder.TextHolder;
import com.solvodor.zrt.data.manager.BellDataManager;
import com.solvodor.zrt.util.ConnectionHelper;
import com.solvodor.zrt.util.ToastUtil;
import com.solvodor.zrt.ui.base.BaseActivity;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Settings screen for one bell, identified by the "uid" extra. Device writes go through only while
 * connected is true; it starts false and becomes true only after the first query in connectBell
 * succeeds.
 */
public class BellSettingsActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener,
        SeekBar.OnSeekBarChangeListener {
    /**
     * Loaded from BellDataManager by the intent's uid. It stays null when the uid is missing or
     * unknown, and then the activity finishes without building the screen.
     */
    private CameraDevice bell;

    private Switch motionSwitch;

    private TextView bellNameText;

    private SeekBar volumeSeekBar;

    /**
     * Written on the main thread by the connect observer, and read before every device write and
     * whenever a sub-screen is opened.
     */
    private volatile boolean connected;

    /**
     * Launches this screen for a bell uid, passed as the "uid" extra that readBellFromIntent
     * reads.
     */
    public static void startBellSettings(Activity activity, String bellId) {
        Intent intent = new Intent(activity, BellSettingsActivity.class);
        intent.putExtra("uid", bellId);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bell_settings);

        // finish() does not end onCreate, so the null check below is what stops the rest of setup
        // when there is no bell.
        readBellFromIntent();
        if (bell == null) {
            return;
        }
        initViews();
        // Controls start disabled so nothing can be written before the connection succeeds;
        // refreshView then shows the values already stored in the bell.
        setControlsEnabled(false);
        refreshView();
        connectBell();
        // Registered only after the bell is known, which matches the early return in onDestroy.
        EventBus.getDefault().register(this);
    }

    private void connectBell() {
        showProgress(R.string.loading_data);
        // IOTC is initialised here and deinitialised in onDestroy, once for each screen.
        IotcManager.initIotc();
        ConnectionHelper.runTask(bell, true, false, new ConnectionHelper.ConnectionTask() {
            @Override
            public Object run(CameraDevice bell) {
                // The query's outcome is not inspected: any run that doesn't throw counts as
                // connected, and onNext fires once.
                bell.queryPirMotion();
                return new Object();
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new DisposableObserver<Object>() {
            @Override
            public void onNext(Object o) {
                ToastUtil.showToast(BellSettingsActivity.this, R.string.connected);
                connected = true;
                // Enabling the controls and redrawing happen together, so the user sees the values
                // as they stand after the query.
                setControlsEnabled(true);
                refreshView();
                dismissProgress();
            }

            @Override
            public void onError(Throwable e) {
                Toast.makeText(BellSettingsActivity.this, R.string.connect_failed, Toast.LENGTH_LONG)
                        .show();
                // Reset explicitly so that a failed connection leaves every write path skipped.
                connected = false;
                setControlsEnabled(false);
                dismissProgress();
            }

            // Progress is already dismissed in onNext or onError, so nothing is left to do here.
            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Only the switch and the seek bar depend on the connection. The row buttons stay clickable
     * and pass the connected flag on to their screens instead.
     */
    private void setControlsEnabled(boolean enable) {
        motionSwitch.setEnabled(enable);
        volumeSeekBar.setEnabled(enable);
    }

    private void refreshView() {
        bellNameText.setText(ConnectionHelper.getDisplayName(bell));
        // Showing the stored status is no user change, so it must not write to the device.
        motionSwitch.setOnCheckedChangeListener(null);
        motionSwitch.setChecked(isMotionEnabled());
        motionSwitch.setOnCheckedChangeListener(this);
        // Setting the progress does not write to the device, because only onStopTrackingTouch
        // calls setVolume.
        volumeSeekBar.setProgress(getVolumeLevel());
    }

    /**
     * Clamps the stored volume into 0..100 for the seek bar. For example, -5 shows as 0 and 130 as
     * 100; values inside the range pass unchanged.
     */
    private int getVolumeLevel() {
        int volume = bell.getSpeakerVolume();
        if (volume < 0) {
            volume = 0;
        } else if (volume > 100) {
            volume = 100;
        }

        return volume;
    }

    private boolean isMotionEnabled() {
        CameraDevice.PirMotion motion = bell.getPirMotion();
        // A missing PirMotion counts as off, and only a status of exactly 1 counts as on.
        return motion != null && motion.getPirStatus() == 1;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without a bell, onCreate stopped before connecting or registering.
        if (bell == null) {
            return;
        }
        // Release and deinit run through ConnectionHelper.execute rather than on the main thread;
        // deinitIotc follows release so that the bell is closed first.
        ConnectionHelper.execute(new Runnable() {
            @Override
            public void run() {
                bell.release();
                IotcManager.deinitIotc();
            }
        });
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(LabelHolder bean) {
        // Reload the bell and its shown name when the event concerns this bell
        if (bell.getUid().equals(bean.getLabel())) {
            // The held reference is replaced by the manager's current object, so later writes and
            // redraws use that object.
            bell = BellDataManager.getInstance().getBellByUid(bean.getLabel());
            bellNameText.setText(ConnectionHelper.getDisplayName(bell));
        }
    }

    private void initViews() {
        findViewById(R.id.id_title_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.id_title_tv)).setText(R.string.doorbell_settings);
        bellNameText = (TextView) findViewById(R.id.id_bell_name);
        motionSwitch = (Switch) findViewById(R.id.id_motion_switch);
        volumeSeekBar = (SeekBar) findViewById(R.id.id_audio_volume_seek);
        // The listeners are attached once here; refreshView detaches the switch listener only
        // around its own setChecked call.
        motionSwitch.setOnCheckedChangeListener(this);
        volumeSeekBar.setOnSeekBarChangeListener(this);
    }

    /**
     * Calls finish() for an empty uid or an unknown bell, leaving bell null in both cases so that
     * onCreate stops.
     */
    private void readBellFromIntent() {
        String bid = getIntent().getStringExtra("uid");
        if (Checks.isEmptyString(bid)) {
            finish();
            return;
        }

        bell = BellDataManager.getInstance().getBellByUid(bid);
        if (bell == null) {
            finish();
        }
    }

    @Override
    protected int getStatusBarColor() {
        return Color.TRANSPARENT;
    }

    /**
     * Dispatches by view id. Delete removes the device and its messages from the database and
     * drops it from BellDataManager. It then posts a TextHolder with the uid so other subscribers
     * can react, and closes this screen. The other rows open sub-screens for this uid.
     */
    public void onClickView(View v) {
        switch (v.getId()) {
        case R.id.id_delete:
            IotcManager.getDatabase().deleteDevice(bell);
            IotcManager.getDatabase().deleteMessages(bell.getUid());

            BellDataManager.getInstance().removeBell(bell.getUid());

            EventBus.getDefault().post(new TextHolder(bell.getUid()));
            finish();
            break;
        case R.id.id_settings_about_doorbell:
            // Sub-screens receive connected as it is at click time and do not see later changes to
            // it.
            BellInfoActivity.start(BellSettingsActivity.this, bell.getUid(), connected);
            break;
        case R.id.id_settings_change_password:
            ChangePasswordActivity.start(BellSettingsActivity.this, bell.getUid(), connected);
            break;
        case R.id.id_settings_doorbell_qr:
            ShareBellActivity.start(BellSettingsActivity.this, bell.getUid());
            break;
        case R.id.id_settings_name:
            BellNameSettingActivity.start(BellSettingsActivity.this, bell.getUid());
            break;
        case R.id.id_settings_set_wifi:
            ChangeWifiActivity.start(BellSettingsActivity.this, bell.getUid(), connected);
            break;
        case R.id.id_settings_video:
            BellVideoSettingActivity.startVideoSettings(BellSettingsActivity.this, bell.getUid(), connected);
            break;
        }
    }

    /**
     * Reached only by user toggles, because refreshView detaches this listener while it sets the
     * switch.
     */
    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        setMotionEnabled(isChecked);
    }

    /**
     * Does nothing while disconnected. The new status is kept locally and saved to the database
     * only after the device accepts it with a non-negative result; a negative result puts the old
     * status back and becomes an ErrorCodeThrowable, and the error redraws the stored values.
     */
    private void setMotionEnabled(final boolean enable) {
        if (connected) {
            showProgress(R.string.set_motion);
            // 写动态检测到硬件
            Observable.create(new ObservableOnSubscribe<Integer>() {

                @Override
                public void subscribe(ObservableEmitter<Integer> e) {
                    CameraDevice.PirMotion motion = bell.getPirMotion();
                    // The PirMotion object is changed in place, so the old status is saved first
                    // to restore if the device rejects the new one. Example: turning motion on
                    // sets status 1; a result of -1 puts the old status back and raises
                    // ErrorCodeThrowable(-1).
                    int oldStatus = motion.getPirStatus();
                    motion.setPirStatus(enable ? 1 : 0);
                    int result = bell.pushPirMotion(motion);
                    if (result >= 0) {
                        bell.setPirMotion(motion);
                        IotcManager.getDatabase().saveDevice(bell);
                        // Success emits the result and then onComplete, which dismisses the
                        // progress; onNext itself only shows a toast and redraws.
                        e.onNext(result);
                    } else {
                        motion.setPirStatus(oldStatus);
                        e.onError(new ErrorCodeThrowable(result));
                    }
                    e.onComplete();
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new DisposableObserver<Integer>() {

                @Override
                public void onNext(Integer integer) {
                    onResult(integer);
                }

                public void onResult(Integer results) {
                    ToastUtil.showToast(BellSettingsActivity.this, R.string.setting_succ);
                    refreshView();
                }

                @Override
                public void onError(Throwable e) {
                    ToastUtil.showToast(BellSettingsActivity.this, R.string.setting_failed);
                    // Redrawing from stored values moves the switch back to the status restored by
                    // the rollback.
                    refreshView();
                    dismissProgress();
                }

                @Override
                public void onComplete() {
                    dismissProgress();
                }

            });
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Writes once when the user lets go rather than on every progress step, since the other two
     * seek bar callbacks are empty.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        setVolume(seekBar.getProgress());
    }

    /**
     * Same pattern as setMotionEnabled: skipped while disconnected, stored and saved only on a
     * non-negative result, the stored values redrawn and the trailing onComplete dropped after an
     * error.
     */
    private void setVolume(final int volume) {
        if (connected) {
            showProgress(R.string.set_volume);
            Observable.create(new ObservableOnSubscribe<Integer>() {
                @Override
                public void subscribe(ObservableEmitter<Integer> e) {
                    // The progress value is sent as it is; the local volume changes only after the
                    // device accepts it with a non-negative result.
                    int result = bell.pushSpeakerVolume(volume);
                    if (result >= 0) {
                        bell.setSpeakerVolume(volume);
                        IotcManager.getDatabase().saveDevice(bell);
                        e.onNext(result);
                    } else {
                        e.onError(new ErrorCodeThrowable(result));
                    }
                    e.onComplete();
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new DisposableObserver<Integer>() {
                @Override
                public void onNext(Integer integer) {
                    onResult(integer);
                }

                public void onResult(Integer results) {
                    ToastUtil.showToast(BellSettingsActivity.this, R.string.setting_succ);
                    refreshView();
                }

                @Override
                public void onError(Throwable e) {
                    ToastUtil.showToast(BellSettingsActivity.this, R.string.setting_failed);
                    // The stored volume was left unchanged on failure, so the redraw moves the
                    // thumb back to it.
                    refreshView();
                    dismissProgress();
                }

                @Override
                public void onComplete() {
                    dismissProgress();
                }
            });
        }
    }
}
