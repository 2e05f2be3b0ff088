/*
 * Lists nearby Wi-Fi hotspots whose SSID starts with "Doorbell" and lets the user pick one. A
 * single-thread executor loops `startScan` and `getScanResults` every 500 ms and sends each
 * non-empty result list to a main-looper handler as message 1. The handler adds new matching SSIDs
 * and refreshes the RecyclerView adapter. Tapping a row or the next button calls
 * `submitSelection`, which posts the chosen SSID and a StepDoneEvent on EventBus and sets
 * `configSubmitted`, ending the scan loop. `addNetworkTask` turns Wi-Fi on, swaps any saved entry
 * for the chosen SSID for an open one and enables it, reporting failure as message 2.
 */
package com.solvodor.zrt.ui.fragment.ap;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solvodor.lib.util.Logger;
import com.solvodor.zrt.R;
import com.solvodor.zrt.data.holder.TagHolder;
import com.solvodor.zrt.ui.activity.AddBellByApActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;

/**
 * 铃铛wifi配置-选择wifi页.
 */
public class Step3Fragment extends Fragment {
    /**
     * 热点列表.
     */
    private List<String> hotpotSsids = new ArrayList<String>();
    /**
     * Filled from `hotpotSsids` by HotpotAdapter; the scan handler calls `notifyDataSetChanged` on
     * this view's adapter after each new SSID it adds.
     */
    private RecyclerView hotpotList;
    private TextView ssidText;
    private View dropIcon;
    private View wifiNameInput;

    /**
     * A new executor is made in `initWorkers` for each view and shut down in `onDestroyView`.
     * Because it has one thread, a second `startWifiScan` from the drop icon is queued and only
     * runs after the first loop ends.
     */
    private ExecutorService scanExecutor;

    /**
     * Set in onDestroyView() and cleared in onCreateView(); it ends both the scan loop and the
     * wait-for-Wi-Fi loop.
     */
    private volatile boolean stopped;

    /**
     * Set by `submitSelection` to end the scan loop at its next check. `startWifiScan` clears it
     * before queuing a loop, so tapping the drop icon after a submission scans again.
     */
    private volatile boolean configSubmitted;

    /**
     * Makes a run of `addNetworkTask` that starts while another is in progress return at once;
     * each exit path of that task sets it back to false.
     */
    private AtomicBoolean setupRunning = new AtomicBoolean(false);

    /**
     * The SSID the user picked, set on the main thread when a row is tapped. `submitSelection`
     * stops while it is null or empty, and `addNetworkTask` configures this network.
     */
    private String selectedSsid;

    /**
     * Bound to the main looper so scan results and failure toasts from worker threads reach the
     * views on the UI thread; message 1 carries a List of ScanResult, message 2 reports a failed
     * network setup.
     */
    private Handler handler;
    private Runnable addNetworkTask = new Runnable() {
        @Override
        public void run() {
            if (setupRunning.get()) {
                return;
            }

            setupRunning.set(true);

            WifiManager wifiManager = (WifiManager) getContext()
                    .getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            //先设置wifi打开
            if (!wifiManager.isWifiEnabled()) {
                wifiManager.setWifiEnabled(true);
            }
            Logger.debug("open WiFi");

            //等待wifi打开，或者50ms*5=250毫秒所有超时(可能打开wifi失败)
            int waitTime = 5;
            // Polls at most 5 times, 50 ms apart, so after about 250 ms it goes on even if Wi-Fi
            // is still not enabled. `setWifiEnabled` is repeated on each pass, and `stopped` cuts
            // the wait short.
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

            //查找当前ssid已存在的wifi设置，若存在先删除
            WifiConfiguration wcg = findConfiguredNetwork(wifiManager, selectedSsid);
            // A saved entry for the same SSID is dropped first, so the network is configured
            // afresh with the open settings below.
            if (wcg != null) {
                Logger.debug("remove existed network " + wcg.networkId);
                wifiManager.removeNetwork(wcg.networkId);
            }

            //再添加网络
            wcg = new WifiConfiguration();
            wcg.allowedAuthAlgorithms.clear();
            wcg.allowedGroupCiphers.clear();
            wcg.allowedKeyManagement.clear();
            wcg.allowedPairwiseCiphers.clear();
            wcg.allowedProtocols.clear();

            // Saved SSIDs are plain text wrapped in double quotes, e.g. Doorbell_1 becomes
            // "Doorbell_1"; `findConfiguredNetwork` matches against the same quoted form.
            wcg.SSID = "\"" + selectedSsid + "\"";
            wcg.wepKeys[0] = "\"" + "" + "\"";
            wcg.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);//无要求密码(未加密情况)
            wcg.wepTxKeyIndex = 0;
            int networkId = wifiManager.addNetwork(wcg);
            // `addNetwork` returns -1 when the configuration is rejected; message 2 makes the
            // handler show the set_wifi_failed toast.
            if (networkId == -1) {
                Logger.error("add network failed");
                setupRunning.set(false);
                handler.sendEmptyMessage(2);
            } else {
                // The current connection is dropped so that `enableNetwork` with disableOthers
                // true moves the phone onto this network.
                wifiManager.disconnect();
                boolean connResult = false;
                int attemptsLeft = 5;
                // Calls `enableNetwork` up to 5 times back to back, stopping at the first true. A
                // true result only means the request was accepted, not that the link is up.
                do {
                    connResult = wifiManager.enableNetwork(networkId, true);
                    attemptsLeft--;
                } while (attemptsLeft > 0 && !connResult);
                if (!connResult) {
                    setupRunning.set(false);
                    handler.sendEmptyMessage(2);
                    return;
                }

                // The same step-finished event that `submitSelection` posts, sent only after the
                // network was enabled.
                EventBus.getDefault().post(new AddBellByApActivity.StepDoneEvent());

                setupRunning.set(false);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View viewRoot = inflater.inflate(
                R.layout.fragment_change_phone_wifi, container, false);

        // Cleared so a view built again, after back from the next step, scans again.
        stopped = false;
        // The workers are made before `initViews` because `initViews` starts the first scan, which
        // needs both the executor and the handler.
        initWorkers();
        initViews(viewRoot);

        return viewRoot;
    }

    private void initWorkers() {
        scanExecutor = Executors.newSingleThreadExecutor();

            handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    // Runs on the main thread, so `hotpotSsids` is only changed here, on the same
                    // thread the adapter reads it. Only SSIDs starting with "Doorbell" are kept,
                    // each once, in first-seen order; repeats from later scans are skipped by
                    // `contains`.
                    if (msg.what == 1) {
                        List<ScanResult> scans;
                        scans = (List<ScanResult>)msg.obj;
                        for (ScanResult sc : scans) {
                            String ssid = sc.SSID;
                            if (ssid != null && !hotpotSsids.contains(ssid)
                                    && ssid.startsWith("Doorbell")) {
                                hotpotSsids.add(ssid);

                                // 通知数据更新
                                hotpotList.getAdapter().notifyDataSetChanged();
                            }
                        }
                    } else if (msg.what == 2) {
                        // Message 2 comes from `addNetworkTask` when adding or enabling the
                        // network fails.
                        Toast.makeText(getContext(), R.string.set_wifi_failed, Toast.LENGTH_SHORT)
                                .show();
                    }
                }
            };
    }

    private void initViews(View root) {
        // The next button submits whatever SSID was last picked from the list, or shows
        // wifi_not_set if none was.
        root.findViewById(R.id.id_fragment_bluetooth_step2_next_btn).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        submitSelection();

                    }
                });

        hotpotList = (RecyclerView) root.findViewById(R.id.id_doorbells_hotpot_rv);

        ssidText = (TextView) root.findViewById(R.id.et_ssid);
        dropIcon = root.findViewById(R.id.iv_wifi_drop);
        // Tapping the drop icon queues another scan loop on the executor and re-arms it by
        // clearing `configSubmitted`.
        dropIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startWifiScan();
            }
        });

        wifiNameInput = root.findViewById(R.id.ll_wifi_name_input);

        // `hotpotSsids` and `selectedSsid` are fields of the fragment, so a rebuilt view shows the
        // earlier list, and the earlier choice is checked by the new adapter.
        setupRecyclerView();
        startWifiScan();
    }

    // 创建一个RecyclerView的子View适配器
    private class HotpotAdapter extends RecyclerView.Adapter {
        /**
         * Index in `hotpotSsids` of the checked row, or -1 when none; `indexOf` also gives -1 when
         * `selectedSsid` is null or not in the list.
         */
        private int selectedIndex = -1;
        public HotpotAdapter() {
            if (hotpotSsids != null) {
                selectedIndex = hotpotSsids.indexOf(selectedSsid);
            }
        }

        @Override
        public HotpotViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new HotpotViewHolder(LayoutInflater.from(getContext())
                    .inflate(R.layout.adapter_hotpot, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((HotpotViewHolder) holder, position);
        }

        public void bindHolder(HotpotViewHolder holder, int pos) {
            holder.ssidLabel.setText(hotpotSsids.get(pos));
            holder.checkIcon.setSelected(pos == selectedIndex);
        }

        @Override
        public int getItemCount() {
            return hotpotSsids.size();
        }

        class HotpotViewHolder extends RecyclerView.ViewHolder {

            private TextView ssidLabel;
            private ImageView checkIcon;

            public HotpotViewHolder(View itemView) {
                super(itemView);
                ssidLabel = (TextView) itemView.findViewById(
                        R.id.id_adapter_hotpot_tv);
                checkIcon = (ImageView)itemView.findViewById(R.id.id_adapter_hotpot_iv);
                itemView.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View v) {
                        // The row is marked checked and its SSID stored before `submitSelection`,
                        // which needs `selectedSsid` set; tapping a row therefore submits straight
                        // away.
                        final int pos = getAdapterPosition();
                        selectedIndex = pos;
                        notifyDataSetChanged();
                        selectedSsid = hotpotSsids.get(pos);
                        submitSelection();
                    }
                });
            }
        }
    }

    private void setupRecyclerView() {
        hotpotList.setLayoutManager(new LinearLayoutManager(getContext()));
        hotpotList.setAdapter(new HotpotAdapter());
    }

    private void submitSelection() {
        // Without a chosen SSID the user sees the wifi_not_set toast and nothing is posted.
        if (TextUtils.isEmpty(selectedSsid)) {
            Toast.makeText(getContext(), R.string.wifi_not_set, Toast.LENGTH_SHORT).show();
            return;
        }

        // Setting this first ends the scan loop at its next check; TagHolder carries the chosen
        // SSID and is posted ahead of StepDoneEvent.
        configSubmitted = true;
        EventBus.getDefault().post(new TagHolder(selectedSsid));
        EventBus.getDefault().post(new AddBellByApActivity.StepDoneEvent());
    }

    private void startWifiScan() {
        final WifiManager wifiManager = (WifiManager) getContext()
                .getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        configSubmitted = false;

        scanExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Each pass asks for a new scan and reads the latest stored results at once,
                    // which may still be from the previous scan. The loop ends within about 500 ms
                    // of `configSubmitted` or `stopped` turning true, or when `shutdownNow`
                    // interrupts the sleep.
                    while (!configSubmitted && !stopped) {
                        wifiManager.startScan();
                        //得到扫描结果
                        List<ScanResult> scans = wifiManager.getScanResults();
                        // 处理扫描结果
                        if (scans != null && !scans.isEmpty()) {
                            // The list goes to the main thread as message 1; a null or empty
                            // result sends nothing.
                            handler.obtainMessage(1, scans).sendToTarget();
                        }
                        Logger.debug("loop scan result "
                                + (scans == null ? 0 : scans.size()));
                        Thread.sleep(500);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    @Override
    public void onDestroyView() {
        // Set before calling super so running loops see it and stop; the executor made for this
        // view ends its thread.
        stopped = true;
        scanExecutor.shutdownNow();
        super.onDestroyView();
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
