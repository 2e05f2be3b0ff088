/*
 * Runs a four-step wizard that adds a doorbell through its access point and returns the bell's uid
 * to the caller. Each step is a fragment added on top of the previous one with a back-stack entry.
 * Steps post events on the EventBus: StepDoneEvent moves to the next step, BellInfo carries the
 * Wi-Fi name and password, TagHolder carries the hotspot SSID, and UidEvent ends the wizard. The
 * activity is registered on the bus from onCreate to onDestroy, and the hotspot and Wi-Fi values
 * survive recreation through the saved-state bundle.
 */
package com.solvodor.zrt.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Toast;

import com.solvodor.lib.search.DeviceSearcher;
import com.solvodor.lib.util.Checks;
import com.solvodor.zrt.R;
import com.solvodor.zrt.data.bean.BellInfo;
import com.solvodor.zrt.data.holder.TagHolder;
import com.solvodor.zrt.data.manager.BellDataManager;
import com.solvodor.zrt.ui.base.BaseActivity;
import com.solvodor.zrt.ui.base.PermissionCallback;
import com.solvodor.zrt.ui.fragment.ap.Step1Fragment;
import com.solvodor.zrt.ui.fragment.ap.Step2Fragment;
import com.solvodor.zrt.ui.fragment.ap.Step3Fragment;
import com.solvodor.zrt.ui.fragment.ap.Step4Fragment;
import com.solvodor.zrt.util.ToastUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AddBellByApActivity extends BaseActivity {
    private Fragment[] fragments;
    private String[] fragmentTags;
    /**
     * Index of the fragment on top, 0 to 3; it always matches the back-stack entry count minus
     * one.
     */
    private int step = 0;
    /**
     * Filled from TagHolder events; fragments read it through getHotspotSsid.
     */
    private String hotspotSsid;
    /**
     * Only the name (Wi-Fi SSID) and description (Wi-Fi password) are used; it stays null until a
     * BellInfo event arrives.
     */
    private BellInfo wifi;

    public String getHotspotSsid() {
        return hotspotSsid;
    }

    /**
     * On success the caller receives RESULT_OK with the new bell's uid in the "uid" extra.
     */
    public static void start(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, AddBellByApActivity.class), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configure_ap);
        // start receiving bus events
        EventBus.getDefault().register(this);
        initBackButton();
        initFragments();
        // A recreated wizard gets its steps back from the back stack, one entry per step, and what
        // they reported from onSaveInstanceState.
        if (savedInstanceState == null) {
            showStep(0);
        } else {
            // Each showStep call adds one back-stack entry, so three entries (steps 0, 1, 2) give
            // step 2.
            step = getSupportFragmentManager().getBackStackEntryCount() - 1;
            hotspotSsid = savedInstanceState.getString("hotspot");
            // Wi-Fi keys are present only if wifi was non-null when state was saved, so a missing
            // key leaves wifi null.
            if (savedInstanceState.containsKey("wifi_ssid")) {
                wifi = new BellInfo();
                wifi.setName(savedInstanceState.getString("wifi_ssid"));
                wifi.setDescription(savedInstanceState.getString("wifi_password"));
            }
        }
        // Runs on both fresh start and recreation, because permissions can be revoked while the
        // activity is in the background.
        checkPermissions();
    }

    private void checkPermissions() {
        String[] permissions = new String[] {
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.CHANGE_NETWORK_STATE
        };

        boolean hasPermission = true;

        for (String permission : permissions) {
            // Stops at the first permission that is not granted; one missing permission is enough
            // to request all four again.
            if (ContextCompat.checkSelfPermission(this, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                hasPermission = false;
                break;
            }
        }

        if (!hasPermission) {
            // All four are requested together with request code 1; a grant needs no action because
            // the wizard is already on screen.
            requestPermissionsWithCallback(permissions, 1, new PermissionCallback() {
                @Override
                public void onPermissionGranted(int requestCode, String[] permissions) {

                }

                @Override
                public void onPermissionDenied(int requestCode, String[] permissions) {
                    // The wizard cannot work without these permissions, so a denial closes it
                    // without a result.
                    ToastUtil.showToast(getContext(), R.string.permission_denied);
                    finish();
                }
            });
        }
    }

    public BellInfo getWifi() {
        return wifi;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys must match the ones read back in onCreate.
        outState.putString("hotspot", hotspotSsid);
        if (wifi != null) {
            outState.putString("wifi_ssid", wifi.getName());
            outState.putString("wifi_password", wifi.getDescription());
        }
    }

    private void initFragments() {
        fragments = new Fragment[4];

        fragments[0] = new Step1Fragment();
        fragments[1] = new Step2Fragment();
        fragments[2] = new Step3Fragment();
        fragments[3] = new Step4Fragment();

        fragmentTags = new String[4];

        // Tags come out as "ap_frag_0" to "ap_frag_3", one for each step index.
        for (int i = 0; i < fragmentTags.length; i++) {
            fragmentTags[i] = "ap_frag_" + i;
        }
    }

    /**
     * Adds the fragment instead of replacing the current one, so the earlier step stays underneath
     * and popping the back stack shows it again.
     */
    void showStep(int step) {
        this.step = step;
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // The first step appears without animation; later steps slide in from the right.
        if (0 != step)
            fragmentTransaction.setCustomAnimations(R.anim.slide_right_in, R.anim.slide_left_out);

        fragmentTransaction.add(R.id.id_bluetooth_fl, fragments[step], fragmentTags[step]);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    @Override
    public void onBackPressed() {
        // Each pop drops one step, so step is decremented in step with the back stack. At step 0
        // the activity finishes instead, so the container is never left empty.
        if (step > 0) {
            step--;
            super.onBackPressed();
        } else {
            finish();
        }
    }

    private void initBackButton() {
        findViewById(R.id.id_title_back).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(StepDoneEvent event) {
        // Four steps, indexes 0 to 3; a StepDoneEvent on the last step is ignored.
        if (step + 1 < 4) {
            showStep(step + 1);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BellInfo messageEvent) {
        wifi = messageEvent;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(TagHolder holder) {
        hotspotSsid = holder.tag;
        refreshName();
    }

    private void refreshName() {

    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UidEvent event) {
        // An empty uid is ignored and the wizard stays open.
        if (!Checks.isEmptyString(event.getUid())) {
            // A uid already held by BellDataManager is not returned; the user only sees a toast
            // and stays in the wizard.
            if (hasDevice(event.getUid())) {
                Toast.makeText(this, R.string.doorbell_already_exits, Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent();
                intent.putExtra("uid", event.getUid());
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        }
    }

    private boolean hasDevice(String uid) {
        return BellDataManager.getInstance().getBellByUid(uid) != null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // stop receiving bus events
        EventBus.getDefault().unregister(this);
        // Stops any device search that a step may have started, so it does not outlive the wizard.
        DeviceSearcher.stopSearch();
    }

    public static class StepDoneEvent {
    }

    public static class UidEvent {
        String uid;

        public String getUid() {
            return uid;
        }

        public void setUid(String uid) {
            this.uid = uid;
        }
    }
}
