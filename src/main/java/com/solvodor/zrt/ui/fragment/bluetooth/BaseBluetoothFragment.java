/*
 * Holds the step listener that the setup step fragments call to advance; it stays null until the
 * host sets it.
 */
package com.solvodor.zrt.ui.fragment.bluetooth;

import android.support.v4.app.Fragment;

public abstract class BaseBluetoothFragment extends Fragment{

    private StepListener stepListener;

    public StepListener getStepListener() {
        return stepListener;
    }

    public void setStepListener(StepListener stepListener) {
        this.stepListener = stepListener;
    }
}
