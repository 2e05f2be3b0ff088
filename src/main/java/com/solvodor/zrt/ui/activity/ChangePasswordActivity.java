/*
 * Changes the password of one bell, whose uid and connection state come from the intent. The save
 * button is enabled only when connected. Pressing it hides the keyboard, checks the three fields,
 * then runs setUserCredentials with the typed current and new passwords through
 * ConnectionHelper.runTask. The bell's stored password is replaced by the typed current one for
 * the attempt; it is set to the new one and saved to the database on success, and put back to its
 * earlier value on any failure. Three check boxes each switch one field between hidden and visible
 * text.
 */
package com.solvodor.zrt.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.solvodor.lib.CameraDevice;
import com.solvodor.lib.IotcManager;
import com.solvodor.lib.util.Checks;
import com.solvodor.zrt.R;
import com.solvodor.zrt.data.manager.BellDataManager;
import com.solvodor.zrt.util.ConnectionHelper;
import com.solvodor.zrt.ui.base.BaseActivity;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

public class ChangePasswordActivity extends BaseActivity {
    private EditText currentPasswordEdit;

    private EditText newPasswordEdit;

    private EditText confirmPasswordEdit;

    private TextView defaultPasswordText;

    private CheckBox eyeCheckBox0;

    private CheckBox eyeCheckBox1;

    private CheckBox eyeCheckBox2;

    private CameraDevice bell;

    /**
     * Snapshot of the caller's connection state. It enables the save button and is checked again
     * before submitting.
     */
    private boolean connected;

    public static void start(Context context, String bid, boolean connected) {
        Intent intent = new Intent(context, ChangePasswordActivity.class);
        intent.putExtra("uid", bid);
        intent.putExtra("connected", connected);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        loadBell();
        initViews();
    }

    /**
     * Unlike the other settings screens, this one does not finish on a missing or unknown uid;
     * bell may stay null, and submitPasswordChange then does nothing.
     */
    private void loadBell() {
        String bid = getIntent().getStringExtra("uid");
        bell = BellDataManager.getInstance().getBellByUid(bid);
        connected = getIntent().getBooleanExtra("connected", false);
    }

    private void initViews() {
        ((TextView) findViewById(R.id.id_title_tv)).setText(R.string.change_password);
        currentPasswordEdit = (EditText) findViewById(R.id.et_current_pass);
        newPasswordEdit = (EditText) findViewById(R.id.et_new_pass);
        confirmPasswordEdit = (EditText) findViewById(R.id.et_confirm_pass);
        eyeCheckBox0 = (CheckBox) findViewById(R.id.cb_pass_eye_0);
        eyeCheckBox1 = (CheckBox) findViewById(R.id.cb_pass_eye_1);
        eyeCheckBox2 = (CheckBox) findViewById(R.id.cb_pass_eye_2);
        defaultPasswordText = (TextView) findViewById(R.id.id_default_pwd_tv);
        // The default password is formatted into the shown text from a literal.
        defaultPasswordText.setText(getString(R.string.default_password, "888888"));
        findViewById(R.id.id_title_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        View saveButton = findViewById(R.id.save_password_button);
        // Fixed from the intent, so the button stays disabled for the whole screen if the caller
        // was not connected.
        saveButton.setEnabled(connected);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                submitPasswordChange();
            }
        });

        bindPasswordToggle(eyeCheckBox0, currentPasswordEdit);
        bindPasswordToggle(eyeCheckBox1, newPasswordEdit);
        bindPasswordToggle(eyeCheckBox2, confirmPasswordEdit);
    }

    private void hideKeyboard() {
        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput with HIDE_NOT_ALWAYS hides the keyboard unless the user forced it open.
        if (manager.isActive()) {
            manager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Changing the input type moves the cursor, so it is placed back at the end of the text. The
     * same listener serves all three field and check box pairs.
     */
    private void bindPasswordToggle(CheckBox checkBox, final EditText editText) {
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                String pwd = editText.getText().toString();
                int length = pwd == null ? 0 : pwd.length();
                editText.setSelection(length);
            }
        });
    }

    private void submitPasswordChange() {
        if (validateInputs()) {
            final String newPwd = newPasswordEdit.getText().toString();
            final String oldPassword = currentPasswordEdit.getText().toString();
            // If validation passes but the bell is missing or not connected, nothing happens and
            // no message is shown.
            if (bell != null && connected) {
                showProgress(R.string.change_password);
                // currentPwd keeps the stored password so every failure path can restore it,
                // because the next line overwrites it with the typed one before the task runs.
                final String currentPwd = bell.getPassword();
                bell.setPassword(oldPassword);
                ConnectionHelper.runTask(bell, false, false, new ConnectionHelper.ConnectionTask() {
                    @Override
                    public Object run(CameraDevice bell) {
                        return bell.setUserCredentials(oldPassword, newPwd);
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new DisposableObserver<Object>() {
                    @Override
                    public void onNext(Object result) {
                        dismissProgress();
                        // The task returns setUserCredentials' result, and a non-negative value
                        // counts as success. For example, 0 stores and saves the new password,
                        // while -1 restores the old one.
                        if ((Integer) result >= 0) {
                            bell.setPassword(newPwd);

                            IotcManager.getDatabase().saveDevice(bell);
                            Toast.makeText(ChangePasswordActivity.this, R.string.change_password_success,
                                    Toast.LENGTH_SHORT)
                                    .show();
                            // Finishes only on success, so after a failure the user can correct
                            // the fields and retry.
                            finish();
                        } else {
                            bell.setPassword(currentPwd);
                            Toast.makeText(ChangePasswordActivity.this, R.string.change_password_fail, Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissProgress();
                        bell.setPassword(currentPwd);
                        Toast.makeText(ChangePasswordActivity.this, R.string.change_password_fail, Toast.LENGTH_SHORT)
                                .show();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
            }
        }
    }

    /**
     * Checks run in order and only the first failure is reported: empty current, then empty new,
     * then a mismatch. Example: current "a", new "b" and confirm "" show the mismatch message and
     * return false.
     */
    private boolean validateInputs() {
        String newPwd = newPasswordEdit.getText().toString();
        String confirmPwd = confirmPasswordEdit.getText().toString();
        if (Checks.isEmptyString(currentPasswordEdit.getText().toString())) {
            Toast.makeText(this, R.string.current_password_is_empty, Toast.LENGTH_SHORT).show();
        } else if (Checks.isEmptyString(newPwd)) {
            Toast.makeText(this, R.string.please_input_a_new_password, Toast.LENGTH_SHORT).show();
        } else if (!TextUtils.equals(newPwd, confirmPwd)) {
            Toast.makeText(this, R.string.new_pwd_is_not_same, Toast.LENGTH_SHORT).show();
        } else {
            return true;
        }
        return false;
    }
}
