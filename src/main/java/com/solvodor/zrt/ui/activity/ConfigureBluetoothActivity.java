/*
 * Four-step Bluetooth setup wizard, marked deprecated, that stacks one fragment per step in a
 * single container. The activity holds the device and Wi-Fi choices reported by the third and
 * fourth step fragments and hands them back through getDevice and getBean. Steps advance through
 * nextStep from the shared StepListener, Back pops one step at a time, and a non-empty uid from
 * the last step finishes the wizard with RESULT_OK.
 */
package com.solvodor.zrt.ui.activity;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.solvodor.lib.util.Checks;
import com.solvodor.zrt.R;
import com.solvodor.zrt.data.bean.BellInfo;
import com.solvodor.zrt.ui.base.BaseActivity;
import com.solvodor.zrt.ui.fragment.bluetooth.BaseBluetoothFragment;
import com.solvodor.zrt.ui.fragment.bluetooth.BluetoothFragment2;
import com.solvodor.zrt.ui.fragment.bluetooth.BluetoothFragment3;
import com.solvodor.zrt.ui.fragment.bluetooth.BluetoothFragment4;
import com.solvodor.zrt.ui.fragment.bluetooth.BluetoothFragment5;
import com.solvodor.zrt.ui.fragment.bluetooth.StepListener;

@Deprecated
public class ConfigureBluetoothActivity extends BaseActivity
        implements BluetoothFragment3.OnDeviceSelectedListener, BluetoothFragment4.OnWifiSelectedListener, BluetoothFragment5.ResultListener, StepListener {
    /**
     * Index equals step number: 0 to 3 hold BluetoothFragment2 to BluetoothFragment5 in order.
     */
    private BaseBluetoothFragment[] fragments;
    private String[] fragmentTags;
    /**
     * Kept equal to the number of fragments on the back stack minus one; showFragment and
     * onBackPressed both update it.
     */
    private int currentStep;

    private BluetoothDevice selectedDevice;
    private BellInfo selectedWifi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth);

        // A recreated wizard starts over: the steps restored with it lack the listeners and the
        // choices this activity held, and initFragments adds the first step again.
        if (savedInstanceState != null) {
            getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        initFragments();
        initTitleBar();
    }

    private void initFragments() {
        BluetoothFragment2 fragment2;
        BluetoothFragment3 fragment3;
        BluetoothFragment4 fragment4;
        BluetoothFragment5 fragment5;
        fragments = new BaseBluetoothFragment[4];
        fragment2 = new BluetoothFragment2();
        fragments[0] = fragment2;

        fragment3 = new BluetoothFragment3();
        fragment3.setDeviceSelectedListener(this);
        fragments[1] = fragment3;

        fragment4 = new BluetoothFragment4();
        fragment4.setWifiSelectedListener(this);
        fragments[2] = fragment4;

        fragment5 = new BluetoothFragment5();
        fragment5.setListener(this);
        fragments[3] = fragment5;

        // Tags come out as FRAG_TAGS_0 through FRAG_TAGS_3, one per step index.
        fragmentTags = new String[fragments.length];
        for (int i = 0; i < fragmentTags.length; i++) {
            fragmentTags[i] = "FRAG_TAGS_" + i;
        }

        for (int i = 0; i < fragments.length; i++) {
            if (fragments[i] != null) {
                fragments[i].setStepListener(this);
            }
        }

        // The first step also goes on the back stack, which is why onBackPressed finishes at step
        // 0 instead of popping it and leaving the container empty.
        showFragment(0);
    }

    /**
     * step must be 0 to 3. Only steps after the first get the slide animation. currentStep is
     * updated first, so back handling and nextStep see the new step.
     */
    void showFragment(int step) {
        this.currentStep = step;

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (step != 0) {
            ft.setCustomAnimations(R.anim.slide_right_in, R.anim.slide_left_out);
        }
        // add rather than replace keeps earlier steps under the new one, so popping the back stack
        // shows the previous step again.
        ft.add(R.id.id_bluetooth_fl, fragments[step], fragmentTags[step]);
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    public void onBackPressed() {
        // The counter drops before the pop so it matches the step left on top; for example from
        // step 2 Back pops fragment 4's transaction and currentStep becomes 1.
        if (currentStep > 0) {
            currentStep--;
            super.onBackPressed();
        } else {
            finish();
        }
    }

    private void initTitleBar() {
        findViewById(R.id.id_title_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onDeviceSelected(BluetoothDevice device) {
        this.selectedDevice = device;
    }

    @Override
    public void onWifiSelected(BellInfo wifi) {
        this.selectedWifi = wifi;
    }

    @Override
    public void nextStep() {
        // Calls at the last step, index 3, are ignored, so the wizard never indexes past the
        // array.
        if (currentStep < 3) {
            showFragment(currentStep + 1);
        }
    }

    @Override
    public BluetoothDevice getDevice() {
        return selectedDevice;
    }

    @Override
    public BellInfo getBean() {
        return selectedWifi;
    }

    @Override
    public void onResult(String uid) {
        // An empty or null uid leaves the wizard open and sets no result.
        if (!Checks.isEmptyString(uid)) {
            Intent intent = new Intent();
            intent.putExtra("uid", uid);
            setResult(Activity.RESULT_OK, intent);

            finish();
        }
    }
}
