/*
 * Shows and changes a bell's night vision, image flip and video resolution. The bell and a
 * connected flag come from intent extras. When connected, loadSettings queries all three values
 * from the device, saves the bell and redraws. Each switch or resolution button runs one push
 * through ConnectionHelper.runTask and stores the new value and saves the bell only on a
 * non-negative result; refreshViews then redraws from stored values on the main thread. The
 * refreshing flag stops refreshViews' own setChecked calls from counting as user changes, and
 * every control is enabled only while connected is true.
 */
package com.solvodor.zrt.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.solvodor.lib.CameraDevice;
import com.solvodor.lib.IotcManager;
import com.solvodor.lib.util.Checks;
import com.solvodor.lib.util.Logger;
import com.solvodor.zrt.R;
import com.solvodor.zrt.data.manager.BellDataManager;
import com.solvodor.zrt.util.ConnectionHelper;
import com.solvodor.zrt.ui.base.BaseActivity;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;

public class BellVideoSettingActivity extends BaseActivity {
    private View resolution3Button;

    private View resolution2Button;

    private View resolution1Button;

    /**
     * At most one of the three resolution icons is made visible, chosen by refreshViews from the
     * stored resolution.
     */
    private View superResolutionIcon;

    private View highResolutionIcon;

    private View standardResolutionIcon;

    private View flipLoading;

    private View nightModeLoading;

    private Switch flipSwitch;

    private CameraDevice bell;

    /**
     * Copied from the intent once in loadBell and never changed here, so a screen opened while
     * disconnected stays read-only.
     */
    private boolean connected;

    private Switch nightModeSwitch;

    /** True while refreshViews sets the switches, whose listeners then write nothing. */
    private boolean refreshing;

    /**
     * Passes the bell uid and the caller's connection state as the "uid" and "connected" extras
     * that loadBell reads.
     */
    public static void startVideoSettings(Activity activity, String bid, boolean connected) {
        Intent intent = new Intent(activity, BellVideoSettingActivity.class);
        intent.putExtra("uid", bid);
        intent.putExtra("connected", connected);
        activity.startActivity(intent);

    }

    @Override
    protected int getStatusBarColor() {
        return Color.TRANSPARENT;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bell_video_setting);

        // loadBell may call finish(), but onCreate carries on, so initViews still runs with bell
        // null; this is why the listeners, writers and refreshViews all check bell.
        loadBell();
        initViews();
    }

    private void loadBell() {
        Intent intent = getIntent();
        String bid = intent.getStringExtra("uid");
        connected = intent.getBooleanExtra("connected", false);
        if (Checks.isEmptyString(bid)) {
            finish();
            return;
        }

        bell = BellDataManager.getInstance().getBellByUid(bid);
        if (bell == null) {
            finish();
        }

    }

    private void initViews() {
        findViewById(R.id.id_title_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.id_title_tv)).setText(R.string.video_setting);

        nightModeSwitch = (Switch) findViewById(R.id.id_night_mode_switch);

        nightModeLoading = findViewById(R.id.id_night_mode_loading_pb);
        flipLoading = findViewById(R.id.id_flip_loading_pb);
        flipSwitch = (Switch) findViewById(R.id.id_flip_switch);

        standardResolutionIcon = findViewById(R.id.id_resolution_standard_iv);
        highResolutionIcon = findViewById(R.id.id_resolution_high_iv);
        superResolutionIcon = findViewById(R.id.id_resolution_super_iv);

        resolution1Button = findViewById(R.id.id_video_resolution_1);
        resolution2Button = findViewById(R.id.id_video_resolution_2);
        resolution3Button = findViewById(R.id.id_video_resolution_3);

        nightModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Both switch listeners ignore changes while no bell is loaded or the views are
                // being refreshed.
                if (bell != null && !refreshing) {
                    setNightVision(isChecked ? 1 : 0);
                }
            }
        });
        flipSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (bell != null && !refreshing) {
                    setFlip(isChecked ? 1 : 0);
                }
            }
        });
        // Draws the stored values first; loadSettings then queries the device and redraws again
        // when it answers.
        refreshViews();
        loadSettings();
    }

    /**
     * Sends a flip state of 1 or 0. The task returns a plain object whatever the device answers,
     * so onNext runs after both acceptance and rejection. A rejected value is not stored, and
     * refreshViews then puts the switch back.
     */
    private void setFlip(final int flip) {
        if (bell != null && connected) {
            showProgress(R.string.set_flip_frame);
            ConnectionHelper.runTask(bell, false, false, new ConnectionHelper.ConnectionTask() {
                @Override
                public Object run(CameraDevice bell) {
                    int results = bell.pushFlipState(flip);
                    if (results >= 0) {
                        bell.setFlipState(flip);

                        IotcManager.getDatabase().saveDevice(bell);
                    }
                    return new Object();
                }
            }).observeOn(AndroidSchedulers.mainThread()).subscribe(new DisposableObserver<Object>() {
                @Override
                public void onNext(Object result) {

                    flipLoading.setVisibility(View.GONE);
                    refreshViews();
                    dismissProgress();
                }

                // A connection error hides the spinner, tells the user and puts the switch back to
                // the stored value.
                @Override
                public void onError(Throwable e) {
                    flipLoading.setVisibility(View.GONE);
                    refreshViews();
                    dismissProgress();
                    Toast.makeText(BellVideoSettingActivity.this, R.string.connect_failed, Toast.LENGTH_LONG).show();
                }

                @Override
                public void onComplete() {

                }
            });
        }
    }

    /**
     * Same flow as setFlip, for night vision 1 or 0. The device result is returned from the task,
     * but the observer does not read it, so a rejection shows only as the switch returning to the
     * stored value.
     */
    private void setNightVision(final int nightVision) {
        if (bell != null && connected) {
            showProgress(R.string.set_night_vision);
            ConnectionHelper.runTask(bell, false, false, new ConnectionHelper.ConnectionTask() {
                @Override
                public Object run(CameraDevice bell) {
                    int results = bell.pushNightVision(nightVision);
                    if (results >= 0) {
                        bell.setNightVision(nightVision);
                        IotcManager.getDatabase().saveDevice(bell);
                        return results;
                    } else {
                        return results;
                    }
                }
            }).observeOn(AndroidSchedulers.mainThread()).subscribe(new DisposableObserver<Object>() {
                @Override
                public void onNext(Object result) {
                    nightModeLoading.setVisibility(View.GONE);
                    refreshViews();
                    dismissProgress();
                }

                @Override
                public void onError(Throwable e) {
                    nightModeLoading.setVisibility(View.GONE);
                    refreshViews();
                    dismissProgress();
                    Toast.makeText(BellVideoSettingActivity.this, R.string.connect_failed, Toast.LENGTH_LONG).show();
                }

                @Override
                public void onComplete() {

                }
            });
        }
    }

    /**
     * Runs only when connected and a bell is loaded. The three queries and the save run in one
     * task. On error the spinners are hidden and the progress dismissed, but nothing is redrawn,
     * so the screen keeps the stored values drawn earlier.
     */
    private void loadSettings() {
        if (bell != null && connected) {
            showProgress(R.string.loading_data);
            ConnectionHelper.runTask(bell, false, false, new ConnectionHelper.ConnectionTask() {
                @Override
                public Object run(CameraDevice bell) {
                    bell.queryNightVision();
                    bell.queryFlipState();
                    bell.queryResolution();
                    // Saving after all three queries keeps the database in step with whatever the
                    // queries leave in the bell.
                    IotcManager.getDatabase().saveDevice(bell);
                    return new Object();
                }
            }).observeOn(AndroidSchedulers.mainThread()).subscribe(new DisposableObserver<Object>() {
                @Override
                public void onNext(Object object) {

                    nightModeLoading.setVisibility(View.GONE);
                    flipLoading.setVisibility(View.GONE);
                    refreshViews();
                    dismissProgress();
                }

                @Override
                public void onError(Throwable e) {
                    nightModeLoading.setVisibility(View.GONE);
                    flipLoading.setVisibility(View.GONE);
                    dismissProgress();

                }

                @Override
                public void onComplete() {

                }
            });
        }
    }

    /**
     * The enabled state depends only on connected, so it is set even when no bell is loaded.
     */
    private void refreshViews() {
        nightModeSwitch.setEnabled(connected);
        flipSwitch.setEnabled(connected);
        resolution1Button.setEnabled(connected);
        resolution2Button.setEnabled(connected);
        resolution3Button.setEnabled(connected);
        if (bell != null) {
            // Guards both setChecked calls: if the switch listeners ran with refreshing false,
            // they would push the value just read straight back to the device.
            refreshing = true;
            nightModeSwitch.setChecked(bell.getNightVision() == 1);
            flipSwitch.setChecked(bell.getFlipState() == 1);
            refreshing = false;
            int resolution = bell.getResolution();
            // Codes 0, 1 and 2 show the standard, high and super icons; for example, resolution 1
            // leaves only the high icon visible. Any other value leaves all three icons as they
            // were.
            if (resolution == 0) {
                standardResolutionIcon.setVisibility(View.VISIBLE);
                highResolutionIcon.setVisibility(View.GONE);
                superResolutionIcon.setVisibility(View.GONE);
            } else if (resolution == 1) {
                standardResolutionIcon.setVisibility(View.GONE);
                highResolutionIcon.setVisibility(View.VISIBLE);
                superResolutionIcon.setVisibility(View.GONE);
            } else if (resolution == 2) {
                standardResolutionIcon.setVisibility(View.GONE);
                highResolutionIcon.setVisibility(View.GONE);
                superResolutionIcon.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Maps the three buttons, in order, to resolution codes 0, 1 and 2, the same codes that
     * refreshViews reads.
     */
    public void onVideoSettingClickView(View view) {
        switch (view.getId()) {
        case R.id.id_video_resolution_1:
            setResolution(0);
            break;
        case R.id.id_video_resolution_2:
            setResolution(1);
            break;
        case R.id.id_video_resolution_3:
            setResolution(2);
            break;
        }
    }

    /**
     * A rejected push leaves the stored resolution unchanged, so the redraw in onNext keeps the
     * old icon. A connection error only dismisses the progress, with no toast and no redraw.
     */
    private void setResolution(final int resolution) {
        if (bell != null && connected) {
            Logger.debug("modifyResolution");
            showProgress(R.string.set_resolution);
            ConnectionHelper.runTask(bell, false, false, new ConnectionHelper.ConnectionTask() {
                @Override
                public Object run(CameraDevice bell) {
                    int results = bell.pushResolution(resolution);
                    if (results >= 0) {
                        bell.setResolution(resolution);
                        IotcManager.getDatabase().saveDevice(bell);
                    }
                    return new Object();
                }
            }).observeOn(AndroidSchedulers.mainThread()).subscribe(new DisposableObserver<Object>() {
                @Override
                public void onNext(Object result) {

                    refreshViews();
                    dismissProgress();
                }

                @Override
                public void onError(Throwable e) {
                    dismissProgress();
                }

                @Override
                public void onComplete() {

                }
            });
        }
    }

}
