/*
 * Turns a doorbell's PIR motion detection on or off with one switch. On open, loadMotion reads the
 * motion setting on an IO thread and starts the device first if no setting is loaded yet. A tap on
 * the switch calls setMotion, which pushes the new status and saves it to the database on success.
 * The switch is always set from device.getPirMotion() through updateSwitch, and the updating flag
 * stops those changes made in code from being sent back to the device as new writes.
 */
package com.solvodor.zrt.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.solvodor.lib.CameraDevice;
import com.solvodor.lib.CameraDevice.PirMotion;
import com.solvodor.lib.IotcManager;
import com.solvodor.lib.error.ErrorCodeThrowable;
import com.solvodor.lib.util.Checks;
import com.solvodor.zrt.R;
import com.solvodor.zrt.data.manager.BellDataManager;
import com.solvodor.zrt.ui.base.BaseActivity;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

public class BellMotionSettingActivity extends BaseActivity {
    private ProgressBar progressBar;
    private Switch motionSwitch;

    private CameraDevice device;
    /** True while updateSwitch sets the switch, whose listener then writes nothing. */
    private boolean updating;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bell_motion_setting);
        loadDevice();
        initViews();
        // Runs after initViews because the handlers use progressBar and the switch.
        loadMotion();
    }

    private void loadMotion() {
        progressBar.setVisibility(View.VISIBLE);
        // With no device nothing is subscribed, and the spinner set above stays visible.
        if (device != null) {
            ObservableOnSubscribe<PirMotion> action = new ObservableOnSubscribe<PirMotion>() {
                @Override
                public void subscribe(ObservableEmitter<PirMotion> e) throws Exception {
                    PirMotion motion = device.queryPirMotion();
                    if (motion == null) {
                        // not loaded yet
                        int result = device.start();
                        // A negative start result is passed on as the error code, and the motion
                        // setting is not queried again.
                        if (result >= 0) {
                            motion = device.queryPirMotion();
                            // The database is saved only on this path, where the device has just
                            // been started and queried.
                            IotcManager.getDatabase().saveDevice(device);
                            e.onNext(motion);
                        } else {
                            e.onError(new ErrorCodeThrowable(result));
                        }
                    } else {
                        e.onNext(motion);
                    }
                }
            };
            Observable.create(action).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<PirMotion>() {
                @Override
                public void accept(PirMotion pirMotion) throws Exception {
                    onMotionLoaded(pirMotion);
                }

                public void onMotionLoaded(PirMotion motion) {
                    progressBar.setVisibility(View.GONE);
                    // Reads the state from device.getPirMotion(), not from the emitted motion, so
                    // the switch follows what the device object holds.
                    updateSwitch();
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    onLoadError(throwable);
                }

                public void onLoadError(Throwable throwable) {
                    progressBar.setVisibility(View.GONE);
                }
            });
        }
    }

    private void loadDevice() {
        String uid = getIntent().getStringExtra("uid");
        if (Checks.isEmptyString(uid)) {
            finish();
        } else {
            device = BellDataManager.getInstance().getBellByUid(uid);
            if (device == null) {
                finish();
            }
        }
    }

    private void initViews() {
        findViewById(R.id.id_title_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.id_title_tv)).setText(R.string.motion_detection);
        progressBar = (ProgressBar) findViewById(R.id.id_loading_pb);
        motionSwitch = (Switch) findViewById(R.id.id_motion_switch);

        motionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Without this check, each updateSwitch call would send the shown state back to
                // the device.
                if (!updating) {
                    // Checked maps to status 1 and unchecked to 0.
                    setMotion(isChecked ? 1 : 0);
                }
            }
        });
        updateSwitch();
    }

    private void setMotion(final int value) {
        progressBar.setVisibility(View.VISIBLE);
        if (device != null) {
            ObservableOnSubscribe<Integer> action = new ObservableOnSubscribe<Integer>() {
                @Override
                public void subscribe(ObservableEmitter<Integer> e) throws Exception {
                    // The status is set on the device's own PirMotion object before the push. The
                    // database save follows only a non-negative result; otherwise the old status
                    // is put back.
                    PirMotion motion = device.getPirMotion();
                    int oldStatus = motion.getPirStatus();
                    motion.setPirStatus(value);
                    int result = device.pushPirMotion(motion);
                    if (result >= 0) {
                        IotcManager.getDatabase().saveDevice(device);
                        e.onNext(result);
                    } else {
                        motion.setPirStatus(oldStatus);
                        e.onError(new ErrorCodeThrowable(result));
                    }
                }
            };
            Observable.create(action).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new DisposableObserver<Integer>() {
                @Override
                public void onNext(Integer value) {
                    onSaved(value);
                }

                public void onSaved(Integer value) {
                    progressBar.setVisibility(View.GONE);
                    updateSwitch();
                }

                @Override
                public void onError(Throwable e) {
                    progressBar.setVisibility(View.GONE);
                    // the switch goes back to where it was before the tap, or to the known state
                    updating = true;
                    // value is the status requested in setMotion; a failed attempt to switch on
                    // (1) sets the switch off again. The flag stops this from starting another
                    // write.
                    motionSwitch.setChecked(value != 1);
                    updating = false;
                    // The failed push has restored the old status, so this brings the switch back
                    // in line with the device object.
                    updateSwitch();
                }

                @Override
                public void onComplete() {

                }
            });
        }
    }

    private void updateSwitch() {
        if (device != null && device.getPirMotion() != null) {
            updating = true;
            // Only status 1 counts as on; any other value shows the switch off.
            motionSwitch.setChecked(device.getPirMotion().getPirStatus() == 1);
            updating = false;
        }
    }
}
