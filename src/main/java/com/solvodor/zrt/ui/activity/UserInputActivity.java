/*
 * Lets the user type a uid and returns it to the caller in a "uid" extra with RESULT_OK, which
 * MainActivity reads for several request codes. The back button finishes with no result set.
 */
package com.solvodor.zrt.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.solvodor.lib.util.Checks;
import com.solvodor.zrt.R;
import com.solvodor.zrt.ui.base.BaseActivity;

/**
 * 输入UID
 */

public class UserInputActivity extends BaseActivity implements View.OnClickListener {

    private EditText uidInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_input);
        initViews();
    }

    private void initViews() {
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.tv_complete).setOnClickListener(this);
        uidInput = (EditText) findViewById(R.id.et_uid);
    }

    @Override
    protected int getStatusBarColor() {
        return Color.TRANSPARENT;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_complete:
                submitUid();
                break;
            default:
                break;
        }
    }

    /**
     * When Checks.isEmptyString reports the input empty, a toast is shown and the screen stays
     * open; otherwise the text is returned exactly as typed, without trimming, and the activity
     * finishes.
     */
    private void submitUid() {
        String uid = uidInput.getText().toString();
        if(Checks.isEmptyString(uid)) {
            Toast.makeText(this, R.string.input_uid_is_empty, Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent();
            intent.putExtra("uid", uid);
            setResult(RESULT_OK, intent);
            finish();
        }
    }
}
