/*
 * Holds the next setup step behind a checkbox: the next button's enabled state follows the box,
 * and tapping the button posts a StepDoneEvent on the default EventBus.
 */
package com.solvodor.zrt.ui.fragment.ap;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.solvodor.zrt.R;
import com.solvodor.zrt.ui.activity.AddBellByApActivity;

import org.greenrobot.eventbus.EventBus;

public class Step2Fragment extends Fragment {

    private CheckBox agreeCheckBox;
    private View nextButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_ap_open, container, false);
        initViews(root);
        return root;
    }

    private void initViews(View root) {
        agreeCheckBox = (CheckBox) root.findViewById(R.id.id_fragment_bluetooth_step2_cb);
        nextButton = root.findViewById(R.id.id_fragment_bluetooth_step2_next_btn);

        agreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Enables or disables the button on every change of the box. Before the first
                // change, its state comes from the layout.
                nextButton.setEnabled(isChecked);
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Posts only the step-done signal and no data; whichever subscriber receives
                // StepDoneEvent moves the flow on.
                EventBus.getDefault().post(new AddBellByApActivity.StepDoneEvent());
            }
        });
    }
}
