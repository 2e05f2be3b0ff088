/*
 * Lets the user choose a Wi-Fi network and enter its password in the fourth setup step. The view
 * starts with the connected network selected and listed. Tapping the drop-down starts a Wi-Fi
 * scan, polls for results on an io thread and merges them into the wifis list on the main thread,
 * while a popup shows that list. Picking a row sets selectedWifi. The confirm button stores the
 * typed password in its description and passes it to the selection listener before advancing the
 * step.
 */
package com.solvodor.zrt.ui.fragment.bluetooth;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.solvodor.zrt.util.DensityUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class BluetoothFragment4 extends BaseBluetoothFragment implements View.OnClickListener {

    private TextView ssidText;
    private View dropView;
    /**
     * Holds the chosen network; the confirm button does nothing while it is null.
     */
    private BellInfo selectedWifi;
    /**
     * Built and subscribed once per fragment instance; later drop-down taps start a new scan but
     * only reopen the popup over the existing list.
     */
    Observable<List<ScanResult>> scanObservable;
    private OnWifiSelectedListener wifiSelectedListener;
    private CheckBox passwordToggle;
    private EditText passwordEdit;
    /**
     * Shared with every ArrayAdapter built in showWifiPopup and kept across popups.
     */
    private List<BellInfo> wifis=new ArrayList<>();
    private View wifiNameInputLayout;
    private ArrayAdapter<BellInfo> wifiAdapter;
    public void setWifiSelectedListener(OnWifiSelectedListener wifiSelectedListener) {
        this.wifiSelectedListener = wifiSelectedListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bluetooth_4, container, false);
        initViews(view);
        showCurrentWifi();
        return view;
    }

    private void showCurrentWifi() {
        WifiManager wifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if(wifiInfo!=null){
            selectedWifi=new BellInfo();
            selectedWifi.setUid(wifiInfo.getBSSID());
            // For example, the 9-character SSID "HomeNet" with its quotes gives substring(1, 8),
            // which is HomeNet.
            String ssid=wifiInfo.getSSID();
            // strip the surrounding quotes of the SSID
            selectedWifi.setName(ssid.substring(1, ssid.length() - 1));
            // The current network also becomes the first list entry, once even when the view is
            // built again. Later scan entries are only skipped if BellInfo equality matches it.
            if(!wifis.contains(selectedWifi)){
                wifis.add(selectedWifi);
            }
            // The label uses BellInfo.toString, the same text the popup's ArrayAdapter shows for
            // each row.
            ssidText.setText(selectedWifi.toString());
        }
    }

    private void initViews(View view) {
        ssidText = (TextView) view.findViewById(R.id.et_ssid);
        passwordEdit = (EditText) view.findViewById(R.id.et_pass);
        dropView = view.findViewById(R.id.iv_wifi_drop);
        passwordToggle = (CheckBox) view.findViewById(R.id.cb_pass_eye);
        wifiNameInputLayout=view.findViewById(R.id.ll_wifi_name_input);

        view.findViewById(R.id.btn_wifi).setOnClickListener(this);
        dropView.setOnClickListener(this);
        passwordToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if(checked) {
                    // Checked shows the password in clear text; unchecked masks it again.
                    passwordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                            | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }else{
                    passwordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD| InputType.TYPE_CLASS_TEXT);
                }
                // The cursor is placed at the end of the current text after the input type change.
                String password = passwordEdit.getText().toString();
                int cursor = (password == null) ? 0 : password.length();
                passwordEdit.setSelection(cursor);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_wifi:
                // The password is written into the selected BellInfo, the same object held in the
                // wifis list, and the listener runs before nextStep.
                if (selectedWifi != null) {
                    String password = passwordEdit.getText().toString();
                    selectedWifi.setDescription(password);
                    if (wifiSelectedListener != null) {
                        wifiSelectedListener.onWifiSelected(selectedWifi);
                    }
                    if (getStepListener() != null) {
                        getStepListener().nextStep();
                    }
                }
                break;
            case R.id.iv_wifi_drop:
                scanWifi();
                break;
        }
    }

    private void scanWifi() {
        final WifiManager wifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The boolean only reports whether the scan request was accepted; results are read later
        // by polling.
        boolean startScan = wifiManager.startScan();
        Logger.log("start scan "+startScan);
        if (scanObservable == null) {
            scanObservable = Observable.create(new ObservableOnSubscribe<List<ScanResult>>() {
                @Override
                public void subscribe(ObservableEmitter<List<ScanResult>> scanResultEmitter) throws InterruptedException {
                    // The loop checks retryTime before each decrement, so it gives up after 101
                    // sleeps of 50 ms, about 5 seconds, for example when no network is in range;
                    // sleeping is allowed because subscribeOn moves this work to an io thread.
                    int retryTime=100;
                    List<ScanResult> result = wifiManager.getScanResults();
                    // poll until scan results arrive or the retries run out
                    while (result==null||result.isEmpty()){
                        Logger.log("scan result is empty,loop!");
                        Thread.sleep(50);
                        result = wifiManager.getScanResults();
                        if(retryTime--<=0)
                            break;
                    }
                    // A non-null but empty list after the retries is still emitted and adds
                    // nothing.
                    if (result != null){
                        // Emits at most once and never completes. The subscriber adds the entries
                        // on the main thread, where the popup's adapter reads the list.
                        scanResultEmitter.onNext(result);
                    }
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
            // Subscribing starts the polling at once; the result is posted to the main thread, so
            // it arrives after showWifiPopup below has set wifiAdapter.
            scanObservable.subscribe(new DisposableObserver() {
                @Override
                public void onNext(Object value) {
                    refreshAdapter((List<ScanResult>) value);
                }

                public void refreshAdapter(List<ScanResult> results) {
                    // New entries are appended after the current ones, so the list keeps the order
                    // in which networks were first seen.
                    for(ScanResult scanResult:results){
                        BellInfo bellInfo = new BellInfo();
                        bellInfo.setName(scanResult.SSID);
                        bellInfo.setUid(scanResult.BSSID);
                        if(!wifis.contains(bellInfo)){
                            wifis.add(bellInfo);
                        }
                    }
                    if(wifiAdapter!=null){
                        wifiAdapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onError(Throwable e) {

                }

                @Override
                public void onComplete() {

                }
            });
        }
        Logger.log("scan result "+wifis.size());
        showWifiPopup();
    }

    private void showWifiPopup() {
        View popView=View.inflate(getContext(),R.layout.popwindow_bluetooth,null);
        // Sized like the device popup: screen width less dp2px of 60, with dp2px of 220 as height.
        final PopupWindow popupWindow = new PopupWindow(popView, getContext().getResources().getDisplayMetrics().widthPixels-DensityUtils.dp2px(getContext(),60.0F), DensityUtils.dp2px(getContext(),220.0F));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {


            @Override
            public void onDismiss() {

            }
        });

        ListView listView = (ListView) popView.findViewById(R.id.id_listView);
        // Each popup gets a new adapter over the shared list, and refreshAdapter notifies
        // whichever adapter was created last.
        wifiAdapter = new ArrayAdapter<BellInfo>(getContext(),android.R.layout.simple_list_item_1,wifis);
        listView.setAdapter(wifiAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the selection and label change here; the password is read when the confirm
                // button is clicked.
                selectedWifi = wifiAdapter.getItem(position);
                ssidText.setText(selectedWifi.toString());
                popupWindow.dismiss();
            }
        });


        // A negative y offset of the layout height lays the popup over the name input row.
        popupWindow.showAsDropDown(wifiNameInputLayout,0,-wifiNameInputLayout.getHeight());
    }


    /**
     * Receives the chosen network, with the typed password in its description, when the confirm
     * button is clicked.
     */
    public interface OnWifiSelectedListener {
        void onWifiSelected(BellInfo bellInfo);
    }
}
