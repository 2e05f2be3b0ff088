/*
 * Shows a hint screen before a doorbell is added, then starts the access-point wizard. When the
 * wizard returns a uid, the matching CameraDevice is looked up in the IotcManager database, or
 * created and saved if it is missing. The device is then posted on the EventBus as a BellHolder
 * and this screen closes. A cancelled wizard leaves the screen open.
 */
package com.solvodor.zrt.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.solvodor.lib.CameraDevice;
import com.solvodor.lib.IotcManager;
import com.solvodor.lib.util.Logger;
import com.solvodor.zrt.R;
import com.solvodor.zrt.data.holder.BellHolder;
import com.solvodor.zrt.ui.base.BaseActivity;

import org.greenrobot.eventbus.EventBus;

public class AddBellGuideActivity extends BaseActivity {
    public static void start(Context context) {
        context.startActivity(new Intent(context, AddBellGuideActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_bell_hint);
        initViews();
    }

    private void initViews() {
        findViewById(R.id.id_title_right_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.id_fragment_bluetooth_step1_next_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 1 is not checked in onActivityResult; only the result code decides
                // what happens.
                AddBellByApActivity.start(AddBellGuideActivity.this, 1);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // RESULT_OK comes only from the wizard's UidEvent path, which always attaches an
            // intent with a non-empty "uid".
            String uid = data.getStringExtra("uid");
            Logger.log("onActivityResult uid " + uid);
            CameraDevice cameraDevice = IotcManager.getDatabase().findDevice(uid);
            // Reusing an existing record keeps its saved settings; only an unknown uid creates a
            // new device.
            if (cameraDevice == null) {
                cameraDevice = IotcManager.newDevice(uid);
                IotcManager.getDatabase().saveDevice(cameraDevice);
            }

            Logger.log("onActivityResult add to db");

            // Other screens subscribed to BellHolder learn about the added bell this way.
            EventBus.getDefault().post(new BellHolder(cameraDevice));
            finish();
        }
    }
}
