/*
 * Shows the second setup step from the fragment_bluetooth_2 layout. It works like the first step:
 * its check box gates the next button, and a click on that button reaches the step listener if one
 * is set.
 */
package com.solvodor.zrt.ui.fragment.bluetooth;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.solvodor.zrt.R;

public class BluetoothFragment2 extends BaseBluetoothFragment {
    private CheckBox stepCheckBox;
    private View nextButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bluetooth_2, container, false);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        stepCheckBox = (CheckBox) view.findViewById(R.id.id_fragment_bluetooth_step2_cb);
        nextButton = view.findViewById(R.id.id_fragment_bluetooth_step2_next_btn);
        stepCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The button follows the box both ways, so unticking after ticking blocks the step
                // again.
                nextButton.setEnabled(isChecked);
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A missing listener makes the click a silent no-op rather than an error.
                if (getStepListener() != null) {
                    getStepListener().nextStep();
                }
            }
        });
    }
}
