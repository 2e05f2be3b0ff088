/*
 * Lets the user pick a 2.4 GHz network and send its name and password to the doorbell whose uid
 * arrives in the launch intent. Tapping the drop icon starts a background task that asks
 * WifiManager to scan and then, every 400 ms, posts any non-empty result list to a main-looper
 * Handler. That Handler merges the results into the shared list behind the picker popup. The task
 * stops when the popup is dismissed or the activity is destroyed. Saving pushes the credentials to
 * the device on an IO thread and closes the screen only when the device reports a non-negative
 * result.
 */
package com.solvodor.zrt.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.solvodor.lib.CameraDevice;
import com.solvodor.lib.util.Logger;
import com.solvodor.zrt.R;
import com.solvodor.zrt.data.manager.BellDataManager;
import com.solvodor.zrt.data.bean.BellInfo;
import com.solvodor.zrt.ui.base.BaseActivity;
import com.solvodor.zrt.util.ConnectionHelper;
import com.solvodor.zrt.util.DensityUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ChangeWifiActivity extends BaseActivity implements View.OnClickListener {
    private TextView doorbellWifiText;
    private TextView ssidText;
    private EditText passwordInput;
    private View wifiDropView;
    private CheckBox passEyeCheckBox;
    private View wifiNameInput;

    /**
     * Filled only by scanHandler on the main thread and shown through whichever adapter the latest
     * popup created; it is never cleared, so networks found in earlier openings stay listed, and
     * each SSID appears once.
     */
    private List<BellInfo> wifiList = new ArrayList<BellInfo>();
    private ArrayAdapter wifiAdapter;
    private BellInfo selectedWifi;
    private ExecutorService executor;
    /**
     * Set in onDestroy and read by the scan thread, hence volatile so the loop sees the change
     * without other locking.
     */
    private volatile boolean finished = false;
    private Handler scanHandler;
    /**
     * Reset to false by each startScan and set true by the popup's dismiss listener; the scan loop
     * reads it from its own thread.
     */
    private volatile boolean popupDismissed;
    private CameraDevice deviceHandle;
    private boolean connected;

    /**
     * Both extras are read back in initData; "connected" defaults to false there when absent.
     */
    public static void start(Context context, String uid, boolean connected) {
        Intent intent = new Intent(context, ChangeWifiActivity.class);
        intent.putExtra("uid", uid);
        intent.putExtra("connected", connected);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_change_wifi);
        // Must run before initViews, which enables the save button from the connected flag read
        // here.
        initData();

        // init views
        initViews();
    }

    /**
     * Ends the scan polling, which may still run while the picker is open, and its thread.
     */
    @Override
    protected void onDestroy() {
        finished = true;
        executor.shutdownNow();
        super.onDestroy();
    }

    private void initData() {
        String uid = getIntent().getStringExtra("uid");
        connected = getIntent().getBooleanExtra("connected", false);
        deviceHandle = BellDataManager.getInstance().getBellByUid(uid);

        executor = Executors.newSingleThreadExecutor();
        // Bound to the main looper, so list and adapter changes happen on the UI thread even
        // though the scan loop posts from the executor thread.
        scanHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // The same list may arrive many times, once per 400 ms poll; entries already
                // present by SSID are dropped, so repeats add nothing.
                List<ScanResult> results = (List<ScanResult>) msg.obj;
                if (results != null) {
                    for (ScanResult result : results) {
                        BellInfo bean = new BellInfo();
                        bean.setName(result.SSID);
                        bean.setUid(result.BSSID);
                        // skip 5 GHz networks and SSIDs already listed
                        if (!is5GHz(result.frequency) && !containsSsid(result.SSID)) {
                            wifiList.add(bean);
                        }
                    }
                    // wifiAdapter is assigned in showWifiPopup, which startScan calls on the main
                    // thread right after queuing the task, so any message queued on this looper is
                    // handled after the adapter exists.
                    wifiAdapter.notifyDataSetChanged();
                }
            }
        };
    }

    /**
     * Linear search by exact, case-sensitive name; the BSSID kept in the uid field plays no part,
     * so two access points with one SSID give a single entry.
     */
    private boolean containsSsid(String ssid) {
        if (wifiList != null) {
            for (BellInfo info : wifiList) {
                if (info.getName().equals(ssid)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void initViews() {
        // back
        findViewById(R.id.id_title_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // title
        TextView tv = (TextView) findViewById(R.id.id_title_tv);
        tv.setText(R.string.set_wifi);

        doorbellWifiText = (TextView) findViewById(R.id.id_doorbell_wifi_tv);
        ssidText = (TextView) findViewById(R.id.et_ssid);
        passwordInput = (EditText) findViewById(R.id.et_pass);
        wifiDropView = findViewById(R.id.iv_wifi_drop);
        passEyeCheckBox = (CheckBox) findViewById(R.id.cb_pass_eye);
        wifiNameInput = findViewById(R.id.ll_wifi_name_input);
        View button = findViewById(R.id.save_button);
		button.setOnClickListener(this);
        // Saving is possible only when the caller said the device is connected; saveWifi checks
        // the same flag again.
        button.setEnabled(connected);
        wifiDropView.setOnClickListener(this);

        passEyeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) { // 明文
                    passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }

                // Places the cursor after the last character, so after switching between hidden
                // and plain text typing carries on at the end of the password.
                String pwd = passwordInput.getText().toString();
                int index = pwd == null ? 0 : pwd.length();
                passwordInput.setSelection(index);
            }
        });
    }

    /**
     * Each call queues a new polling task on the single-thread executor, so tasks run one at a
     * time in the order the drop icon was tapped.
     */
    private void startScan() {
        final WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        popupDismissed = false;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                wifiManager.startScan();

                try {
                    // Exits once either flag is set; shutdownNow in onDestroy also interrupts the
                    // sleep, which ends the loop through the catch below.
                    while (!popupDismissed && !finished) {
                        List<ScanResult> results = wifiManager.getScanResults();
                        if (results != null && !results.isEmpty()) {
                            // Empty or null results are not posted, so the handler never runs
                            // without data to merge.
                            scanHandler.obtainMessage(1, results).sendToTarget();
                        }
                        Logger.debug("loop scan result " + (results == null ? 0 : results.size()));

                        Thread.sleep(400);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        // Logged before any result has been merged in this call, so the count covers only networks
        // kept from earlier popups.
        Logger.debug("scan result " + wifiList.size());

        showWifiPopup();
    }

    /**
     * Bounds are exclusive in MHz: channel 6 at 2437 gives false and is kept, while 5180 gives
     * true and the network is skipped.
     */
    private boolean is5GHz(int freq) {
        return freq > 4900 && freq < 5900;
    }

    private void showWifiPopup() {
        View contentView = View.inflate(this, R.layout.popwindow_bluetooth, null);
        final PopupWindow popupWindow = new PopupWindow(contentView,
                getResources().getDisplayMetrics().widthPixels, DensityUtils.dp2px(this, 220.0f));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Only marks the flag; the scan thread notices it at its next check, up to about
                // 400 ms later.
                popupDismissed = true;
            }
        });
        ListView listView = (ListView) contentView.findViewById(R.id.id_listView);
        // Wraps the shared wifiList rather than a copy, so a fresh adapter per popup still shows
        // every network found so far; rows show each item's toString.
        wifiAdapter = new ArrayAdapter<BellInfo>(this, android.R.layout.simple_list_item_1, wifiList);
        listView.setAdapter(wifiAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                selectedWifi = (BellInfo) wifiAdapter.getItem(position);
                // The field uses the same toString text the list row showed.
                ssidText.setText(selectedWifi.toString());

                popupWindow.dismiss();
            }
        });
        // The negative y offset lifts the popup from below the anchor to its top edge, so it
        // covers the name input row.
        popupWindow.showAsDropDown(wifiNameInput, 0, -wifiNameInput.getHeight());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_wifi_drop:
                startScan();
                break;

            case R.id.save_button:
                hideKeyboard();

                // Without a picked network the tap only hides the keyboard; a typed password is
                // stored on the chosen entry before sending.
                if (selectedWifi != null) {
                    String pwd = passwordInput.getText().toString();
                    selectedWifi.setDescription(pwd);
                    saveWifi(selectedWifi.getName(), selectedWifi.getDescription());
                }
                break;
        }
    }

    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS leaves the keyboard up if the user opened it explicitly.
        if (inputManager.isActive()) {
            inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private void saveWifi(final String ssid, final String pwd) {
        // Does nothing when no device matched the uid or the device is not connected; otherwise a
        // progress view shows until one of the callbacks below dismisses it.
        if (deviceHandle != null && connected) {
            showProgress(R.string.set_wifi);
            ConnectionHelper.runTask(deviceHandle, false, false, new ConnectionHelper.ConnectionTask() {
                @Override
                public Object run(CameraDevice device) {
                    return device.setWifiCredentials(ssid, pwd);
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new DisposableObserver<Object>() {
                @Override
                public void onNext(Object result) {
                    dismissProgress();

                    // The task result is cast to Integer, so setWifiCredentials must yield one;
                    // for example 0 counts as success and closes the screen, while -1 shows the
                    // failure toast and keeps it open for a retry.
                    if (((Integer)result).intValue() >= 0) {
                        Toast.makeText(ChangeWifiActivity.this, R.string.change_wifi_success, Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        Toast.makeText(ChangeWifiActivity.this, R.string.change_wifi_failed, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onError(Throwable e) {
                    // Any error in the task gives the same failure toast as a negative result.
                    dismissProgress();

                    Toast.makeText(ChangeWifiActivity.this, R.string.change_wifi_failed, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onComplete() {
                }
            });
        }
    }
}
