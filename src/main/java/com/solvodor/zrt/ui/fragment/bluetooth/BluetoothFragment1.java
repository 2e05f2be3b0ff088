/*
 * Shows the first setup step from the fragment_bluetooth_1 layout. Ticking its check box enables
 * the next button, and clicking that button asks the step listener, if one is set, to move on.
 */
package com.solvodor.zrt.ui.fragment.bluetooth;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.solvodor.zrt.R;

public class BluetoothFragment1 extends BaseBluetoothFragment {


    private CheckBox stepCheckBox;
    private View nextButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bluetooth_1, container, false);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        stepCheckBox = (CheckBox) view.findViewById(R.id.id_fragment_bluetooth_step1_cb);
        nextButton = view.findViewById(R.id.id_fragment_bluetooth_step1_next_btn);
        stepCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unticking disables the button again, so the step can only be left while the box
                // is ticked; the button's starting state comes from the layout.
                nextButton.setEnabled(isChecked);
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener the click does nothing, so the host must call setStepListener
                // before the user can advance.
                if (getStepListener() != null) {
                    getStepListener().nextStep();
                }
            }
        });
    }
}
