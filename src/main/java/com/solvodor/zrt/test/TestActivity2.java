/*
 * Connects to a second device to ask it to list Wi-Fi networks, while also reading the phone's own
 * Wi-Fi scan results. A background thread polls WifiManager every second and posts each batch to a
 * Handler on the UI thread, which merges new SSIDs into scanResults and rewrites the result text.
 * The volatile scanning flag, cleared in onDestroy, ends that loop. connect joins an open network
 * by the SSID typed in, replacing any saved entry for it.
 */
package com.solvodor.zrt.test;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.solvodor.lib.CameraDevice;
import com.solvodor.lib.IotcManager;
import com.solvodor.lib.util.Logger;
import com.solvodor.zrt.R;
import com.solvodor.zrt.ui.base.BaseActivity;
import com.solvodor.zrt.util.ConnectionHelper;

import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class TestActivity2 extends BaseActivity {

    private TextView resultText;
    private String deviceKey = "YOUR_OTHER_DEVICE_UID";
    /**
     * Volatile so the polling thread sees the false written on the UI thread by onDestroy; the
     * loop checks it once per second.
     */
    private volatile boolean scanning = true;
    /**
     * Written and read only on the UI thread through resultHandler, and never cleared, so a
     * network stays listed after it drops out of later scans.
     */
    private List<ScanResult> scanResults = new ArrayList<>();
    // Receives scan results from the background thread and refreshes the list on the UI thread
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // This is the list the polling thread passed as msg.obj; the what value of 1 is not
            // checked.
            List<ScanResult> results = (List<ScanResult>) msg.obj;
            addScanResults(results);
            showScanResults();
        }
    };

    private void showScanResults() {
        StringBuilder sb = new StringBuilder();
        for (ScanResult result : scanResults) {
            sb.append("ssid:" + result.SSID
                    + "\nbssid:" + result.BSSID
                    + "\nchannelWidth:" + result.channelWidth
                    + "\ncapabilities:" + result.capabilities)
                    .append("\n\n\n");
        }
        resultText.setText(sb.toString());
    }

    /**
     * Keeps the first result seen for each SSID, also within one batch: two access points both
     * named Home add one entry, carrying the first one's BSSID.
     */
    private void addScanResults(List<ScanResult> results) {
        if (results != null && !results.isEmpty()) {
            for (ScanResult result : results) {
                if (!containsSsid(result)) {
                    scanResults.add(result);
                }
            }
        }
    }

    private boolean containsSsid(ScanResult result) {
        for (ScanResult scanResult : scanResults) {
            if (scanResult.SSID.equals(result.SSID)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test2);
        resultText = (TextView) findViewById(R.id.test_tv);
        connectDevice();
        startWifiScan();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        scanning = false;
    }

    private void startWifiScan() {
        final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        wifiManager.setWifiEnabled(true);
        new Thread() {
            @Override
            public void run() {
                super.run();
                // Poll the scan results once a second until the activity is destroyed
                while (scanning) {
                    List<ScanResult> results = wifiManager.getScanResults();
                    if (results != null) {
                        resultHandler.obtainMessage(1, results).sendToTarget();
                    }
                    try {
                        // An interrupt is only logged; the loop goes on until scanning is false.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    private void connectDevice() {
        CameraDevice device = IotcManager.newDevice(deviceKey);
        // Because of subscribeOn, listWifi runs inside ConnectionHelper's task on an io-scheduler
        // thread; the observer's callbacks are empty, so the returned Object and any error go
        // nowhere.
        ConnectionHelper.runTask(device, new ConnectionHelper.ConnectionTask() {
            @Override
            public Object run(CameraDevice session) {
                session.listWifi();
                return new Object();
            }
        }).subscribeOn(Schedulers.io()).subscribe(new DisposableObserver<Object>() {
            @Override
            public void onNext(Object o) {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        });
    }

    public void connect(View view) {
        String ssid = ((EditText) findViewById(R.id.name)).getText().toString();
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);

        WifiConfiguration config = new WifiConfiguration();
        config.allowedAuthAlgorithms.clear();
        config.allowedGroupCiphers.clear();
        config.allowedKeyManagement.clear();
        config.allowedPairwiseCiphers.clear();
        config.allowedProtocols.clear();

        // WifiConfiguration expects a plain-text SSID wrapped in double quotes, so MyNet becomes
        // "MyNet".
        config.SSID = "\"" + ssid + "\"";

        // A saved entry with the same SSID is removed first, so the open configuration below
        // replaces it rather than sitting beside it.
        WifiConfiguration savedConfig = findConfiguredNetwork(wifiManager, ssid);
        if (savedConfig != null) {
            wifiManager.removeNetwork(savedConfig.networkId);
        }

        // NONE key management makes this an open network with no password.
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        int netID = wifiManager.addNetwork(config);
        Logger.log("addNetwork:" + netID);
        // addNetwork returns -1 on failure; otherwise enableNetwork with true also disables the
        // other saved networks so this one is tried. reconnect runs either way.
        if (netID != -1) {
            wifiManager.enableNetwork(netID, true);
        }
        wifiManager.reconnect();
    }

    private WifiConfiguration findConfiguredNetwork(WifiManager wifiManager, String ssid) {
        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        // The list is null while Wi-Fi is off, and a saved entry may have no SSID.
        if (configuredNetworks == null) {
            return null;
        }
        for (WifiConfiguration config : configuredNetworks) {
            // Saved SSIDs are stored in the same quoted form, so the typed name is quoted before
            // comparing.
            if (("\"" + ssid + "\"").equals(config.SSID)) {
                return config;
            }
        }
        return null;
    }

}
