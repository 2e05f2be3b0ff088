/*
 * Lets the user rename a doorbell that is looked up by its "uid" extra. The text field starts with
 * the name ConnectionHelper shows for the device. Saving a non-empty name sets it on the device
 * and saves it to the IotcManager database. It then posts a LabelHolder with the uid on the
 * EventBus so other screens can refresh the label, and closes. An empty name only shows a toast.
 */
package com.solvodor.zrt.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.solvodor.lib.CameraDevice;
import com.solvodor.lib.IotcManager;
import com.solvodor.lib.util.Checks;
import com.solvodor.zrt.R;
import com.solvodor.zrt.data.holder.LabelHolder;
import com.solvodor.zrt.data.manager.BellDataManager;
import com.solvodor.zrt.ui.base.BaseActivity;
import com.solvodor.zrt.util.ConnectionHelper;

import org.greenrobot.eventbus.EventBus;

public class BellNameSettingActivity extends BaseActivity {
    private EditText nameEdit;
    private TextView titleText;
    private CameraDevice device;

    public static void start(Activity activity, String uid) {
        Intent intent = new Intent(activity, BellNameSettingActivity.class);
        intent.putExtra("uid", uid);
        activity.startActivity(intent);
    }

    @Override
    protected int getStatusBarColor() {
        return Color.TRANSPARENT;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_name_setting);
        loadDevice();
        // If loadDevice finished the activity, initViews still runs with device null.
        initViews();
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
        View save = findViewById(R.id.id_title_done_tv);
        // The done button in the title bar is hidden by default and is shown only on this screen.
        save.setVisibility(View.VISIBLE);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = nameEdit.getText().toString();
                // An empty name is refused and the screen stays open so the user can correct it.
                if (Checks.isEmptyString(name)) {
                    Toast.makeText(BellNameSettingActivity.this, R.string.invalid_name, Toast.LENGTH_LONG).show();
                } else {
                    device.setName(name);
                    IotcManager.getDatabase().saveDevice(device);
                    // Only the uid is posted; subscribers have to look up the device to get the
                    // new name.
                    EventBus.getDefault().post(new LabelHolder(device.getUid()));
                    finish();
                }
            }
        });
        nameEdit = (EditText) findViewById(R.id.id_name_et);
        titleText = (TextView) findViewById(R.id.id_title_tv);

        // Prefilled with the name as shown elsewhere, so saving without changes keeps that text as
        // the stored name.
        nameEdit.setText(ConnectionHelper.getDisplayName(device));
        titleText.setText(R.string.camera_name);
    }
}
