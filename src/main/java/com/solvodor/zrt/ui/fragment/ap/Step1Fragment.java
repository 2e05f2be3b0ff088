/*
 * Collects the Wi-Fi network and password for the access-point setup step. When the view opens,
 * the current connection is preselected unless it is on 5 GHz. Tapping the drop button starts a
 * loop on a single-thread executor that polls scan results every 400 ms and passes them to a
 * main-thread Handler. That Handler appends new 2.4 GHz SSIDs to wifiList, which backs the popup's
 * adapter. Dismissing the popup sets scanStopped and destroying the view sets cancelled, and
 * either one ends the loop; onDestroyView also shuts the executor down.
 */
package com.solvodor.zrt.ui.fragment.ap;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solvodor.lib.util.Logger;
import com.solvodor.zrt.R;
import com.solvodor.zrt.data.bean.BellInfo;
import com.solvodor.zrt.ui.activity.AddBellByApActivity;
import com.solvodor.zrt.util.DensityUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;

/**
 * First access-point setup step: the user picks a 2.4 GHz network and enters its password. The
 * choice is passed on through EventBus.getDefault().post, then a StepDoneEvent follows.
 */
public class Step1Fragment extends Fragment implements View.OnClickListener {

    /**
     * Created anew each time the popup is shown and backed by wifiList. The Handler notifies it
     * after adding results.
     */
    private ArrayAdapter<BellInfo> wifiAdapter;
    private View dropButton;
    private TextView ssidView;
    private EditText passwordEdit;
    private CheckBox passwordEye;
    /**
     * Comes either from the current connection or from a popup row. The submit button does nothing
     * while it is null, and its description field carries the password.
     */
    private BellInfo selectedWifi;
    private View wifiNameInput;
    /**
     * Filled only on the main thread, by showCurrentWifi and the Handler. Duplicates are detected
     * by SSID alone.
     */
    private List<BellInfo> wifiList = new ArrayList<BellInfo>();
    private Handler handler;
    /**
     * Both flags are volatile so the scan thread sees writes made on the main thread.
     */
    private volatile boolean cancelled = false;
    private ExecutorService executor;
    private volatile boolean scanStopped;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_bluetooth_4, container, false);
        // initViews must run before showCurrentWifi, which writes to ssidView.
        initScanner();
        initViews(root);
        showCurrentWifi();
        return root;
    }

    private void initScanner() {
        executor = Executors.newSingleThreadExecutor();
        // Bound to the main looper, so wifiList and the adapter are only changed on the UI thread,
        // never on the scan thread.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                List<ScanResult> scanResults = (List<ScanResult>) msg.obj;
                if (scanResults != null) {
                    // The same scan list arrives every 400 ms, so containsSsid stops repeated
                    // polls from adding duplicates. For example, an access point at 2437 MHz is
                    // added once and one at 5180 MHz is never added.
                    for (ScanResult sr : scanResults) {
                        BellInfo bi = new BellInfo();
                        bi.setName(sr.SSID);
                        bi.setUid(sr.BSSID);
                        // Only 2.4 GHz networks not already listed are added
                        if (!isFiveGhzFrequency(sr.frequency) && !containsSsid(sr.SSID)) {
                            wifiList.add(bi);
                        }
                    }
                    wifiAdapter.notifyDataSetChanged();
                }
            }
        };
    }

    /**
     * Linear search by exact, case-sensitive SSID. Two access points with the same SSID but
     * different BSSIDs count as one entry.
     */
    private boolean containsSsid(String ssid) {
        boolean contains = false;
        if (wifiList != null) {
            for (BellInfo bellInfo : wifiList) {
                if (bellInfo.getName().equals(ssid)) {
                    contains = true;
                    break;
                }
            }
        }
        return contains;
    }

    private void showCurrentWifi() {
        WifiManager wifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return;
        }
        WifiInfo info = wifiManager.getConnectionInfo();
        Log.i("showCurrentWifi", "" + info);
        // A network id of -1 means there is no current connection, so nothing is preselected. A 5
        // GHz connection is also skipped.
        if (info != null && info.getNetworkId() != -1 && !is5GHz(info)) {
            selectedWifi = new BellInfo();
            selectedWifi.setUid(info.getBSSID());
            String ssid = info.getSSID();
            // The reported SSID is wrapped in quotes
            selectedWifi.setName(ssid.substring(1, ssid.length() - 1));
            // Adding it to wifiList makes it show in the popup and keeps later scans from adding
            // the same SSID again.
            wifiList.add(selectedWifi);
            ssidView.setText(selectedWifi.toString());
        }
    }

    private void initViews(View root) {
        ssidView = (TextView) root.findViewById(R.id.et_ssid);
        passwordEdit = (EditText) root.findViewById(R.id.et_pass);
        dropButton = root.findViewById(R.id.iv_wifi_drop);
        passwordEye = (CheckBox) root.findViewById(R.id.cb_pass_eye);
        wifiNameInput = root.findViewById(R.id.ll_wifi_name_input);

        root.findViewById(R.id.btn_wifi).setOnClickListener(this);
        dropButton.setOnClickListener(this);
        passwordEye.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    passwordEdit.setInputType(EditorInfo.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    passwordEdit.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
                }
                // After the input type switches, the cursor is placed after the last character.
                String pass = passwordEdit.getText().toString();
                int passLen = pass == null ? 0 : pass.length();
                passwordEdit.setSelection(passLen);
            }
        });
    }

    @Override
    public void onDestroyView() {
        // cancelled is never cleared, so once it is set, any scan loop exits at once. The
        // executor made for this view ends its thread.
        cancelled = true;
        executor.shutdownNow();
        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.iv_wifi_drop:
            startScan();
            break;
        case R.id.btn_wifi:
            if (selectedWifi != null) {
                String password = passwordEdit.getText().toString();
                selectedWifi.setDescription(password);
                // The network with its password is posted before StepDoneEvent.
                EventBus.getDefault().post(selectedWifi);
                EventBus.getDefault().post(new AddBellByApActivity.StepDoneEvent());
            }
            break;
        }
    }

    private void startScan() {
        final WifiManager wifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Reset before each scan so that an earlier dismissal doesn't end the new loop
        // immediately.
        scanStopped = false;

        // The single-thread executor runs tasks one at a time, so a new loop starts only after the
        // previous one has ended.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                wifiManager.startScan();
                try {
                    // Poll scan results until the popup is dismissed or scanning is cancelled
                    while (!scanStopped && !cancelled) {
                        List<ScanResult> scanResults = wifiManager.getScanResults();
                        if (scanResults != null && !scanResults.isEmpty()) {
                            // Only non-empty lists are posted, as message code 1; the Handler
                            // doesn't check the code.
                            handler.obtainMessage(1, scanResults).sendToTarget();
                        }
                        Logger.log("loop scan result " + (scanResults == null ? 0 : scanResults.size()));
                        Thread.sleep(400);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        // The popup opens at once, without waiting for results, and fills in as the Handler adds
        // networks.
        Logger.log("scan result " + wifiList.size());
        showWifiListPopup();
    }

    private boolean is5GHz(WifiInfo info) {
        boolean fiveGhz = false;
        // API 21 and later expose getFrequency. Older releases call is5GHz by reflection; if that
        // fails, fiveGhz stays false and the network is treated as 2.4 GHz.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            fiveGhz = isFiveGhzFrequency(info.getFrequency());
        } else {
            try {
                fiveGhz = (Boolean) WifiInfo.class.getMethod("is5GHz").invoke(info);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        return fiveGhz;
    }

    private boolean isFiveGhzFrequency(int frequency) {
        // Both bounds are exclusive, so 4900 and 5900 count as not 5 GHz. For example, 5180 is 5
        // GHz and 2412 is not.
        return 4900 < frequency && frequency < 5900;
    }

    private void showWifiListPopup() {
        View view = View.inflate(getContext(), R.layout.popwindow_bluetooth, null);

        // Width is the screen width minus 60 dp and height is a fixed 220 dp. For example, 1080 px
        // at density 3 gives 900 px by 660 px.
        final PopupWindow window = new PopupWindow(view,
                getContext().getResources().getDisplayMetrics().widthPixels - DensityUtils.dp2px(getContext(), 60.0F),
                DensityUtils.dp2px(getContext(), 220.0F));
        window.setOutsideTouchable(true);
        window.setFocusable(true);
        window.setBackgroundDrawable(new BitmapDrawable());
        // Whatever way the popup is dismissed, the polling loop stops.
        window.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                scanStopped = true;
            }
        });

        ListView listView = (ListView) view.findViewById(R.id.id_listView);
        // The adapter wraps wifiList itself, so entries the Handler adds appear after
        // notifyDataSetChanged.
        wifiAdapter = new ArrayAdapter<BellInfo>(getContext(), android.R.layout.simple_list_item_1, wifiList);
        listView.setAdapter(wifiAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Picking a row selects that network and closes the popup, which also stops the
                // scan.
                selectedWifi = wifiAdapter.getItem(position);
                ssidView.setText(selectedWifi.toString());
                window.dismiss();
            }
        });
        // A negative y offset equal to the input row's height places the popup over the name input
        // row instead of below it.
        window.showAsDropDown(wifiNameInput, 0, -wifiNameInput.getHeight());
    }
}
