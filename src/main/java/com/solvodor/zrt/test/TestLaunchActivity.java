/*
 * Opens TestActivity2 on each touch-down that reaches this activity, then hands the event to the
 * default handling.
 */
package com.solvodor.zrt.test;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;

import com.solvodor.zrt.ui.base.BaseActivity;

public class TestLaunchActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN starts it, so the move and up events of one tap do not open more
        // copies.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            Intent intent = new Intent(this, TestActivity2.class);
            startActivity(intent);
        }
        return super.onTouchEvent(event);
    }
}
