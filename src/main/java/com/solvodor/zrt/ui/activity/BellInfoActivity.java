/*
 * Shows a doorbell's uid, MCU version, hardware version and battery level. The device is looked up
 * by the "uid" extra, and the "connected" extra tells whether a live query is allowed. Cached bell
 * info is shown at once if it has an MCU version. If the hardware version is missing and the bell
 * is connected, the info is fetched through ConnectionHelper, saved to the database and shown,
 * with a progress dialog in the meantime.
 */
package com.solvodor.zrt.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.solvodor.lib.CameraDevice;
import com.solvodor.lib.IotcManager;
import com.solvodor.lib.util.Checks;
import com.solvodor.zrt.R;
import com.solvodor.zrt.data.manager.BellDataManager;
import com.solvodor.zrt.ui.base.BaseActivity;
import com.solvodor.zrt.util.ConnectionHelper;
import com.solvodor.zrt.widget.PowerIconView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

public class BellInfoActivity extends BaseActivity {
    private TextView titleText, mcuText, hardwareText, uidText;
    private PowerIconView batteryView;
    private CameraDevice device;
    private boolean connected;

    /**
     * connected should say whether the caller has a live connection; without one, no query is
     * made.
     */
    public static void start(Activity activity, String uid, boolean connected) {
        Intent intent = new Intent(activity, BellInfoActivity.class);
        intent.putExtra("uid", uid);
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
        setContentView(R.layout.activity_bell_info);
        loadDevice();
        // loadDevice has already called finish(); returning here skips view setup, which needs a
        // device.
        if (device == null) {
            return;
        }
        initViews();
    }

    private void loadDevice() {
        Intent intent = getIntent();
        String uid = intent.getStringExtra("uid");
        connected = intent.getBooleanExtra("connected", false);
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
        titleText = (TextView) findViewById(R.id.id_title_tv);
        mcuText = (TextView) findViewById(R.id.id_mcu_tv);
        hardwareText = (TextView) findViewById(R.id.id_hardware_tv);
        batteryView = (PowerIconView) findViewById(R.id.id_battery_view);
        uidText = (TextView) findViewById(R.id.id_uid_tv);

        titleText.setText(R.string.about_doorbell);
        uidText.setText(device.getUid());
        // Cached info is shown only if it has a non-empty MCU version; otherwise the fields stay
        // blank until a sync fills them.
        if (device.getBellInfo() != null && !Checks.isEmptyString(device.getBellInfo().getMcuVersion())) {
            bindInfo(device.getBellInfo());
        }
        syncDevice();
    }

    private void syncDevice() {
        // Both conditions are needed: missing data and a live connection. With cached info but no
        // connection, the cache is all the user sees.
        if (needsSync(device) && connected) {
            showProgress(R.string.loading_data);
            ConnectionHelper.runTask(device,
                    new ConnectionHelper.ConnectionTask() {
                        @Override
                        public Object run(CameraDevice device) {
                            // queryBellInfo updates the device's own bell info, which the success
                            // handler reads; the database is saved only when the query returns
                            // something.
                            if (device.queryBellInfo() != null) {
                                IotcManager.getDatabase().saveDevice(device);
                            }
                            // Returns a placeholder object as the success signal, because an
                            // RxJava stream cannot emit null.
                            return new Object();
                        }
                    }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Object>() {
                @Override
                public void accept(Object result) {
                    bindInfo(device.getBellInfo());
                    dismissProgress();
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) {
                    onError(throwable);
                }

                public void onError(Throwable error) {
                    // Any failure of the connection task shows the same "connect failed" message
                    // and closes the dialog.
                    Toast.makeText(BellInfoActivity.this, R.string.connect_failed, Toast.LENGTH_LONG).show();
                    dismissProgress();
                }
            });
        }
    }

    /**
     * For example, info with MCU "1.2" but an empty hardware version is shown from the cache and
     * still synced.
     */
    private boolean needsSync(CameraDevice device) {
        return device != null && (device.getBellInfo() == null || TextUtils.isEmpty(device.getBellInfo().getHardVersion()));
    }

    private void bindInfo(CameraDevice.BellInfo info) {
        mcuText.setText(info.getMcuVersion());
        hardwareText.setText(info.getHardVersion());
        batteryView.setValue(info.getBatteryCapacity());
    }
}
