/*
 * Rings for an incoming doorbell call by playing a looping ringtone, showing the bell's name and
 * offering answer or cancel. The bell is looked up in BellDataManager and, if it is not there, in
 * the database; a device found there is also added to the manager. Answering opens LiveActivity
 * for the bell, and cancelling posts a missed-call notification that also opens LiveActivity. The
 * ringtone is stopped and released in onDestroy.
 */
package com.solvodor.zrt.ui.activity;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.solvodor.lib.CameraDevice;
import com.solvodor.lib.IotcManager;
import com.solvodor.zrt.R;
import com.solvodor.zrt.data.manager.BellDataManager;
import com.solvodor.zrt.push.NotificationHelper;
import com.solvodor.zrt.util.ConnectionHelper;
import com.solvodor.zrt.ui.base.BaseActivity;

@Deprecated
public class CallingActivity extends BaseActivity {
    private CameraDevice bell;

    private TextView cameraNameText;

    private MediaPlayer ringtone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calling);
        // initViews must run before loadBell, because loadBell writes the name into
        // cameraNameText.
        initViews();
        loadBell();
        playRingtone();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopRingtone();
    }

    /**
     * Clears the field after release so that a second call does nothing.
     */
    private void stopRingtone() {
        if (ringtone != null) {
            ringtone.stop();
            ringtone.release();
            ringtone = null;
        }
    }

    /**
     * Any exception, including one caused by MediaPlayer.create returning null, is only printed,
     * and the screen stays silent.
     */
    private void playRingtone() {
        try {
            if (ringtone == null) {
                ringtone = MediaPlayer.create(this, R.raw.doorbell);
            }
            ringtone.start();
            ringtone.setLooping(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadBell() {
        Intent intent = getIntent();
        if (intent != null) {
            String bid = intent.getStringExtra("uid");
            CameraDevice bell = BellDataManager.getInstance().getBellByUid(bid);
            if (bell == null) {
                // Falls back to the database when the manager has no such bell, and caches the
                // result in the manager for later lookups.
                bell = IotcManager.getDatabase().findDevice(bid);
                if (bell != null) {
                    BellDataManager.getInstance().saveBell(bell);
                }
            }
            this.bell = bell;
        }
        if (bell != null) {
            cameraNameText.setText(ConnectionHelper.getDisplayName(bell));
        }
    }

    private void initViews() {
        cameraNameText = (TextView) findViewById(R.id.tv_camera_name);
    }

    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.iv_call_answer:
            // Without a loaded bell, the answer button does nothing and the ringtone keeps
            // playing.
            if (bell != null) {
                LiveActivity.start(this, bell.getUid());
                finish();
            }
            break;
        case R.id.iv_call_cancel:
            showMissedCallNotification();
            finish();
            break;
        }
    }

    private void showMissedCallNotification() {
        try {
            if (bell != null) {
                Notification.Builder builder = NotificationHelper.createNotificationBuilder(this);
                builder.setContentTitle(getString(R.string.missed_call));
                builder.setContentText(ConnectionHelper.getDisplayName(bell));
                Intent intent = new Intent(this, LiveActivity.class);
                intent.putExtra("event_type", 2000);
                intent.putExtra("uid", bell.getUid());
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                // FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same request
                // code, so the notification carries this bell's uid.
                builder.setContentIntent(PendingIntent.getActivity(this, 878, intent,
                        PendingIntent.FLAG_CANCEL_CURRENT));
                NotificationHelper.notifyWithId(this, 2000, builder.build());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
