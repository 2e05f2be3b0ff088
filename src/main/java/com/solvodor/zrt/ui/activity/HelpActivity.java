/*
 * Help screen that shows the app version name and, on a long press of that text, briefly shows
 * build info in a toast.
 */
package com.solvodor.zrt.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.solvodor.zrt.R;
import com.solvodor.zrt.ui.base.BaseActivity;
import com.solvodor.zrt.util.AppInfo;

public class HelpActivity extends BaseActivity {
    private TextView versionText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help);
        // back
        findViewById(R.id.id_title_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView title = (TextView) findViewById(R.id.id_title_tv);
        title.setText(R.string.help);

        versionText = (TextView) findViewById(R.id.id_version);
        versionText.setText(AppInfo.getVersionName(this));
        versionText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Toast.makeText(HelpActivity.this, AppInfo.getBuildInfo(HelpActivity.this), Toast.LENGTH_SHORT).show();

                // Returning true marks the long press as handled, so no ordinary click follows it.
                return true;
            }
        });
    }
}
