/*
 * Moves the phone onto the doorbell's own hotspot and hands the doorbell the home Wi-Fi
 * credentials. `onCreateView` runs `connectTask` through ConnectionHelper; it reads the hotspot
 * SSID from AddBellByApActivity, turns Wi-Fi on, reuses or adds an open configuration, and tries
 * up to 5 rounds to join. Once joined, `connect` takes the BellInfo from the activity, searches
 * for the device, and writes name and password to it through a CameraDevice. On success it resets
 * Wi-Fi and posts a UidEvent; every failure shows config_fail through the main-looper handler.
 * `stopped`, set in `onDestroyView`, ends the join attempt early.
 */
package com.solvodor.zrt.ui.fragment.ap;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvodor.lib.CameraDevice;
import com.solvodor.lib.IotcManager;
import com.solvodor.lib.search.ApResult;
import com.solvodor.lib.search.DeviceSearcher;
import com.solvodor.lib.search.SearchCallback;
import com.solvodor.lib.util.Logger;
import com.solvodor.zrt.R;
import com.solvodor.zrt.data.bean.BellInfo;
import com.solvodor.zrt.ui.activity.AddBellByApActivity;
import com.solvodor.zrt.util.ConnectionHelper;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;

import org.greenrobot.eventbus.EventBus;

/**
 * 铃铛wifi配置-提交wifi页.
 */
public class Step4Fragment extends Fragment {
    private TextView statusText;

    /**
     * Main-looper handler used by `showStatus`, so status text set from worker threads is applied
     * on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Set to the found device's UID after a successful credential write, then sent in the
     * UidEvent.
     */
    private String deviceUid = null;

    /**
     * Set at the start of `connectTask` and cleared only after the hotspot is joined;
     * `onCreateView` resets it so a new view can run the task again.
     */
    private AtomicBoolean connectRunning = new AtomicBoolean(false);

    /**
     * Set in onDestroyView(); cuts the wait-for-Wi-Fi loop and the connect rounds short.
     */
    private volatile boolean stopped = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View viewRoot = inflater.inflate(R.layout.fragment_ap_configure, container, false);

        statusText = (TextView) viewRoot.findViewById(R.id.id_fragment_bluetooth_step2_hint_tv);

        connectRunning.set(false);
        stopped = false;
        ConnectionHelper.execute(connectTask);

        return viewRoot;
    }

    private Runnable connectTask = new Runnable() {
        // synchronized together with connectRunning lets only one thread run the attempt at a
        // time. A task that starts after the view is gone, behind other work on the executor,
        // does nothing.
        @Override
        public synchronized void run() {
            if (connectRunning.get() || stopped) {
                return;
            }

            connectRunning.set(true);

            FragmentActivity fragAct = getActivity();
            // The doorbell's hotspot name, from the activity.
            String doorbellSsid = ((AddBellByApActivity) fragAct).getHotspotSsid();

            // doorbellSsid为铃铛发射热点ssid
            if (TextUtils.isEmpty(doorbellSsid)) {
                // With no hotspot name there is nothing to join, so the failure text is shown and
                // the task ends.
                Logger.error("doorbell ap not found,empty!");
                showStatus(getResources().getString(R.string.config_fail));
                return;
            }

            WifiManager wifiManager = (WifiManager) getContext()
                    .getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // 先设置wifi打开
            if (!wifiManager.isWifiEnabled()) {
                wifiManager.setWifiEnabled(true);
            }
            Logger.debug("open WiFi");

            // 等待wifi打开，或者50ms*5=250毫秒所有超时(可能打开wifi失败)
            int waitTime = 5;
            // Same wait as the picker step: at most 5 polls 50 ms apart, about 250 ms, then it
            // goes on whether or not Wi-Fi is enabled.
            while (waitTime > 0 && !stopped
                    && wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
                try {
                    wifiManager.setWifiEnabled(true);
                    waitTime--;
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            Logger.debug("WiFi is enabled");

            // 查找当前ssid已存在的wifi设置
            WifiConfiguration wcg = findConfiguredNetwork(wifiManager, doorbellSsid);
            // A saved entry for the hotspot is reused as is. Only when none exists is an open
            // configuration added, and its new id is copied into `wcg.networkId` so `tryConnect`
            // can compare it.
            if (wcg == null) {
                Logger.debug("create new doorbell's ap configuration");
                wcg = new WifiConfiguration();
                wcg.allowedAuthAlgorithms.clear();
                wcg.allowedGroupCiphers.clear();
                wcg.allowedKeyManagement.clear();
                wcg.allowedPairwiseCiphers.clear();
                wcg.allowedProtocols.clear();

                wcg.SSID = "\"" + doorbellSsid + "\"";
                wcg.wepKeys[0] = "\"" + "" + "\"";
                wcg.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);// 无要求密码(未加密情况)
                wcg.wepTxKeyIndex = 0;

                int netId = wifiManager.addNetwork(wcg);
                if (netId == -1) {
                    Logger.error("add network failed");
                    showConfigFailed();
                    return;
                }
                wcg.networkId = netId;
            }

            boolean connResult = false;
            int attemptsLeft = 5;

            // Up to 5 rounds of tryConnect, each polling for about 3 s, so roughly 15 s before
            // giving up. Once the view is gone the attempt ends quietly, as the fragment can no
            // longer reach its resources.
            while (attemptsLeft > 0 && !connResult && !stopped) {
                connResult = tryConnect(wifiManager, wcg);
                attemptsLeft--;
            }

            if (stopped) {
                return;
            }

            if (!connResult) {
                Logger.error("can't connect to doorbell hotspot");
                showConfigFailed();
                return;
            }

            // Cleared only on this success path, before `connect` runs on the same worker thread.
            connectRunning.set(false);

            connect();
        }

        // 启用网络并轮询检查手机是否已连上该网络
        private boolean tryConnect(WifiManager wifiManager, WifiConfiguration wcg) {
            // Enables the network, then checks the current connection up to 10 times, 300 ms
            // apart, about 3 s. It returns true as soon as the connection's network id equals
            // `wcg.networkId`, re-enabling the network after each miss, and false after 10 misses.
            if (wcg != null) {
                boolean connResult = wifiManager.enableNetwork(wcg.networkId, true);
                int timeout = 10;
                do {
                    WifiInfo wi = wifiManager.getConnectionInfo();
                    if (wi.getNetworkId() == wcg.networkId) {
                        Logger.debug("mobile has connected to doorbell's hotspot!");
                        return true;
                    }
                    Logger.debug("mobile not connect to doorbell's hotspot, loop and check it");
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    wifiManager.enableNetwork(wcg.networkId, true);
                    connResult = false;
                    timeout--;
                } while (timeout > 0);

                return connResult;
            }

            return false;
        }
    };

    private void connect() {
        FragmentActivity fragAct = getActivity();

        final BellInfo info;
        // Only AddBellByApActivity supplies the BellInfo with the home Wi-Fi to send; any other
        // host leads to the failure text.
        if (fragAct instanceof AddBellByApActivity) {
            info = ((AddBellByApActivity) fragAct).getWifi();
        } else {
            info = null;
        }
        // 设置铃铛wifi密码
        if (info == null) {
            Logger.error("Not set Wi-Fi info to doorbell,empty!");
            showStatus(getResources().getString(R.string.config_fail));
            return;
        }

        // The Wi-Fi name comes from `getName` and the password from `getDescription` of BellInfo.
        final String name = info.getName();
        final String password = info.getDescription();

        // DeviceSearcher reports either `onFound` with the device's ApResult or `onTimeout`;
        // `onDestroyView` stops the search.
        DeviceSearcher.startSearch(new SearchCallback() {

            @Override
            public void onFound(final ApResult ap) {
                Logger.debug("searchServer succ " + ap);

                // `runTask` performs the credential write on a device built from the found UID,
                // then asks the phone to reconnect; the integer result is delivered on the main
                // thread through `observeOn`.
                ConnectionHelper.runTask(IotcManager.newDevice(ap.getUid()),
                        new ConnectionHelper.ConnectionTask() {
                            @Override
                            public Object run(CameraDevice device) {
                                int result = device.setWifiCredentials(name,
                                        password);

                                WifiManager wifiManager = (WifiManager) getContext()
                                        .getApplicationContext().getSystemService(
                                                Context.WIFI_SERVICE);
                                wifiManager.reconnect();

                                return result;
                            }
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new DisposableObserver<Object>() {

                            @Override
                            public void onNext(Object result) {
                                // A result of zero or more counts as success: 0 stores the UID and
                                // posts the event, while -1 shows config_fail.
                                if (((Integer) result).intValue() >= 0) {
                                    deviceUid = ap.getUid();
                                    postConfiguredEvent();
                                } else {
                                    showStatus(getResources().getString(R.string.config_fail));
                                }
                            }

                            @Override
                            public void onError(Throwable t) {
                                showConfigFailed();
                            }

                            @Override
                            public void onComplete() {
                            }
                        });

            }

            @Override
            public void onTimeout() {
                Logger.error("search timeout");
                showStatus(getResources().getString(R.string.config_fail));
            }
        });
    }

    /**
     * Any failure on the join or credential path ends here, showing the config_fail text.
     */
    public void showConfigFailed() {
        // Called from the connect worker, so the text goes through showStatus to the main looper.
        showStatus(getResources().getString(R.string.config_fail));
    }

    public void showStatus(final String status) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                statusText.setText(status);
            }
        });
    }

    /**
     * Drops the current Wi-Fi connection before posting the UidEvent that carries `deviceUid`.
     */
    public void postConfiguredEvent() {
        resetWifi();

        AddBellByApActivity.UidEvent uidEvent = new AddBellByApActivity.UidEvent();
        uidEvent.setUid(deviceUid);
        EventBus.getDefault().post(uidEvent);
    }

    private void resetWifi() {
        WifiManager wifiManager = (WifiManager) getContext()
                .getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null && wifiManager.isWifiEnabled()) {
            WifiInfo wi = wifiManager.getConnectionInfo();
            if (wi != null) {
                Logger.debug("connected now :" + wi.getNetworkId() + " ,"
                        + wi.getSSID());
                // The network the phone is on now is disconnected and removed, with up to 3 more
                // removal attempts. `reconnect` then lets the system choose among the remaining
                // saved networks.
                boolean discon = wifiManager.disconnect();
                Logger.debug("disconnect " + discon);
                boolean rem = wifiManager.removeNetwork(wi.getNetworkId());
                int loop = 3;
                while (!rem && loop > 0) {
                    rem = wifiManager.removeNetwork(wi.getNetworkId());
                    loop--;
                }
                Logger.debug("remove network " + rem);
                wifiManager.reconnect();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Set after super here; `connectTask` checks it between rounds and in the Wi-Fi wait, then
        // returns without showing a status.
        stopped = true;
        DeviceSearcher.stopSearch();
    }

    /**
     * 通过SSID找到已存在的WIFI设置.
     *
     * @param wifiManager wifi管理器
     * @param ssid SSID
     */
    private WifiConfiguration findConfiguredNetwork(WifiManager wifiManager,
            String ssid) {
        // Returns the first saved configuration whose SSID equals ssid wrapped in double quotes,
        // or null when none matches or `getConfiguredNetworks` returns null.
        List<WifiConfiguration> wcgs = wifiManager.getConfiguredNetworks();
        String formatedSsid = "\"" + ssid + "\"";
        if (wcgs != null) {
            for (WifiConfiguration w : wcgs) {
                if (formatedSsid.equals(w.SSID)) {
                    return w;
                }
            }
        }

        return null;
    }
}
