/*
 * Settings screen with a persisted notification switch, a ringtone row that opens RingtoneActivity
 * and a clear-cache row that deletes all stored messages after a confirmation dialog. The switch
 * is bound to a listener first and then loaded from Prefs; every later change is written straight
 * back under the same key.
 */
package com.solvodor.zrt.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.solvodor.lib.IotcManager;
import com.solvodor.zrt.R;
import com.solvodor.zrt.ui.base.BaseActivity;
import com.solvodor.zrt.util.Prefs;

public class CommonSettingsActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {

    private View ringtoneRow;
    private View clearCacheRow;
    private Switch disturbSwitch;
    private AlertDialog clearCacheDialog;

    public static void start(Context context) {
        context.startActivity(new Intent(context, CommonSettingsActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_common_settings);

        initViews();

        loadSettings();
    }

    private void initViews() {
        // back
        findViewById(R.id.id_title_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView title = (TextView) findViewById(R.id.id_title_tv);
        title.setText(R.string.settings);

        ringtoneRow = findViewById(R.id.id_settings_ringtone_rl);
        clearCacheRow = findViewById(R.id.id_settings_clear_rl);
        // The listener is registered before loadSettings runs, so setting the loaded value may
        // call onCheckedChanged, which only stores the value just read.
        disturbSwitch = (Switch) findViewById(R.id.id_disturb_switch);
        disturbSwitch.setOnCheckedChangeListener(this);
    }

    private void loadSettings() {
        // With no stored value the switch starts on, because the default is true.
        boolean isDontDisturb = Prefs.getBooleanPref("KEY_ALLOW_NOTIFICATION", true);

        disturbSwitch.setChecked(isDontDisturb);
    }

    /**
     * Dispatches on the clicked view's id; views with other ids are ignored.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.id_settings_ringtone_rl:
                openRingtone();
                break;

            case R.id.id_settings_clear_rl:
                showClearCacheDialog();
                break;
        }
    }

    private void showClearCacheDialog() {
        // The dialog is built on first use and then reused, so its title, message and buttons are
        // fixed after the first call.
        if (clearCacheDialog == null) {
            clearCacheDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.clear_cache)
                    .setMessage(R.string.sure_to_clear_cache)
                    .setNegativeButton(R.string.cancel_btn, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(R.string.ok_btn, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            clearCache();
                        }

                        private void clearCache() {
                            // Runs on the UI thread inside the button callback, and the dialog
                            // closes without any feedback on how many messages went.
                            IotcManager.getDatabase().deleteAllMessages();
                        }
                    })
                    .create();
        }

        clearCacheDialog.show();
    }

    private void openRingtone() {
        RingtoneActivity.start(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton view, boolean isOpen) {
        // Writes the new state each time it changes, with no save button; the stored key is the
        // one loadSettings reads.
        Prefs.putBooleanPref("KEY_ALLOW_NOTIFICATION", isOpen);
    }

}
