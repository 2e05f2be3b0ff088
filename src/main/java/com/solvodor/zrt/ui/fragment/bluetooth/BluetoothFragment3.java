/*
 * Lets the user pick a Bluetooth device in the third setup step. Tapping the drop-down asks for
 * discoverability, registers a broadcast receiver, starts discovery and opens a popup list. The
 * receiver adds and removes entries in the devices list, which the popup's adapter reads directly.
 * Picking a row stores selectedDevice and shows its name, and closing the popup cancels discovery
 * and unregisters the receiver. The next button passes the chosen device to the selection listener
 * and then to the step listener.
 */
package com.solvodor.zrt.ui.fragment.bluetooth;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.solvodor.lib.util.Logger;
import com.solvodor.zrt.R;
import com.solvodor.zrt.util.DensityUtils;

import java.util.ArrayList;
import java.util.List;

public class BluetoothFragment3 extends BaseBluetoothFragment implements View.OnClickListener {
    private View dropView;
    private TextView deviceNameText;
    private View nextButton;
    /**
     * Stays null until a popup row is picked; the next button does nothing while it is null.
     */
    private BluetoothDevice selectedDevice;
    private OnDeviceSelectedListener deviceSelectedListener;
    /**
     * Shared with DeviceAdapter by reference and kept across popups, so devices found earlier
     * still show when the list is opened again.
     */
    private List<BluetoothDevice> devices = new ArrayList<>();
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Non-null only while registered; the dismiss listener resets it, so registerDiscoveryReceiver
     * registers a new one for the next popup.
     */
    private BroadcastReceiver discoveryReceiver;//请求发现蓝牙设备信息的广播
    private DeviceAdapter deviceAdapter;
    /**
     * Replaced on each popup; row clicks and onDestroyView dismiss the latest one.
     */
    private PopupWindow popupWindow;
    private View wifiInputLayout;

    public void setDeviceSelectedListener(OnDeviceSelectedListener deviceSelectedListener) {
        this.deviceSelectedListener = deviceSelectedListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bluetooth_3, container, false);
        initViews(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // An open popup is dismissed, and its dismiss listener ends discovery and the receiver.
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    private void initViews(View view) {
        dropView = view.findViewById(R.id.iv_wifi_drop);
        deviceNameText = (TextView) view.findViewById(R.id.et_ssid);
        nextButton = view.findViewById(R.id.btn_next);
        wifiInputLayout = view.findViewById(R.id.ll_wifi_input);

        dropView.setOnClickListener(this);
        nextButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Ignored until a device is picked; the device is handed over before nextStep so the
            // host already has it when the next step shows.
            case R.id.btn_next:
                if (selectedDevice != null) {
                    if (deviceSelectedListener != null) {
                        deviceSelectedListener.onDeviceSelected(selectedDevice);
                    }
                    if (getStepListener() != null) {
                        getStepListener().nextStep();
                    }
                }
                break;
            case R.id.iv_wifi_drop:
                showDevicePopup();
                break;
        }
    }

    private void showDevicePopup() {
        // getDefaultAdapter returns null on hardware without Bluetooth, and then only a toast is
        // shown.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            Toast.makeText(getContext(), R.string.bluetooth_not_support, Toast.LENGTH_SHORT).show();
        } else {
            // The receiver is registered before discovery starts so no ACTION_FOUND broadcast is
            // missed; the discoverable request opens a system dialog and the code does not wait
            // for its answer.
            requestDiscoverable();
            registerDiscoveryReceiver();
            startDiscovery();
            showDeviceList();
        }
    }

    private void showDeviceList() {
        View deviceListView = View.inflate(getContext(), R.layout.popwindow_bluetooth, null);
        final ListView listView = (ListView) deviceListView.findViewById(R.id.id_listView);
        // The adapter gets the same list the receiver fills, so notifyDataSetChanged in the
        // receiver is enough to show new devices.
        deviceAdapter = new DeviceAdapter(devices, getContext());
        listView.setAdapter(deviceAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedDevice = (BluetoothDevice) listView.getAdapter().getItem(position);
                if (popupWindow != null) {
                    // Dismissing also runs the dismiss listener, which stops discovery and
                    // unregisters the receiver.
                    popupWindow.dismiss();
                }
                deviceNameText.setText(selectedDevice.getName());
            }
        });
        // Width is the screen width less DensityUtils.dp2px of 60, height dp2px of 220; for a 1080
        // px screen where the first call gives 180 px, the popup is 900 px wide.
        int widthPixels = getContext().getResources().getDisplayMetrics().widthPixels;
        popupWindow = new PopupWindow(deviceListView, widthPixels - DensityUtils.dp2px(getContext(), 60.0F), DensityUtils.dp2px(getContext(), 220.0F));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        // A background drawable is set so the outside-touchable and focusable flags let outside
        // touches or back dismiss the popup.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                // Runs for every dismissal, including those from a row click or onDestroyView, so
                // discovery and the receiver last only as long as the popup.
                bluetoothAdapter.cancelDiscovery();
                getContext().unregisterReceiver(discoveryReceiver);
                discoveryReceiver = null;
            }
        });
        // A y offset of minus the layout height puts the popup's top at the layout's top, laying
        // it over the input row.
        popupWindow.showAsDropDown(wifiInputLayout, 0, -wifiInputLayout.getHeight());
    }

    private void startDiscovery() {
        // From API 23 discovery needs fine location permission; without it a request is made, and
        // discovery starts later in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 9988);
            } else {
                boolean startDiscovery = bluetoothAdapter.startDiscovery();
                Logger.log("startDiscovery "+startDiscovery);
            }
        } else {
            boolean startDiscovery = bluetoothAdapter.startDiscovery();
            Logger.log("startDiscovery "+startDiscovery);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Discovery starts here only for request code 9988 with a granted first result; a denial
        // leaves the popup list as it is.
        if (requestCode == 9988 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            bluetoothAdapter.startDiscovery();
        }
    }

    private void requestDiscoverable() {
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        // The requested discoverable duration is 300 seconds.
        intent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
        startActivity(intent);
    }


    private void registerDiscoveryReceiver() {
        // Skipped while a receiver is still registered, so opening the popup again before a
        // dismissal does not register twice.
        if (discoveryReceiver == null) {
            discoveryReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Logger.log("discoveryReceiver " + intent.getAction());
                    // DISCOVERY_STARTED and DISCOVERY_FINISHED are in the filter but only reach
                    // the log line above.
                    if (intent.getAction().equals(BluetoothDevice.ACTION_FOUND)) {
                        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        Logger.log("bluetooth found:" + device.getName() + " " + device.getAddress());
                        synchronized (BluetoothFragment3.this) {
                            // BluetoothDevice equality compares addresses, so a device reported
                            // again is not listed twice.
                            if (!devices.contains(device)) {
                                devices.add(device);
                                if (deviceAdapter != null) {
                                    deviceAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                    } else if ("android.bluetooth.device.action.DISAPPEARED".equals(intent.getAction())) {
                        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        // Both branches lock the fragment instance before touching the shared list
                        // and the adapter.
                        synchronized (BluetoothFragment3.this) {
                            devices.remove(device);
                            if (deviceAdapter != null) {
                                deviceAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            // The disappeared action is matched by the same literal string in the filter and in
            // onReceive.
            intentFilter.addAction("android.bluetooth.device.action.DISAPPEARED");
            getContext().registerReceiver(discoveryReceiver, intentFilter);
        }
    }

    static class DeviceAdapter extends BaseAdapter {
        private List<BluetoothDevice> devices;
        private Context context;

        /**
         * Keeps the caller's list itself, so the receiver's changes show up after
         * notifyDataSetChanged.
         */
        public DeviceAdapter(List<BluetoothDevice> data, Context context) {
            super();
            this.devices = data;
            this.context = context;
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int position) {
            return devices.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as ids, so an id changes when earlier entries are removed.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder holder;
            // Rows are inflated only when no recycled view is given; the holder caches the two
            // text views in the view's tag.
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.adapter_simple_item, parent, false);
                holder = new ViewHolder(view);
                view.setTag(holder);
            }
            holder = (ViewHolder) view.getTag();
            BluetoothDevice bean = devices.get(position);
            // Concatenating with an empty string turns a null name into the text "null" instead of
            // passing null to setText.
            holder.nameText.setText(bean.getName() + "");
            holder.addressText.setText(bean.getAddress() + "");

            return view;
        }

        static class ViewHolder {
            TextView nameText;
            TextView addressText;

            public ViewHolder(View view) {
                nameText = (TextView) view.findViewById(R.id.adapter_simple_item_1tv);
                addressText = (TextView) view.findViewById(R.id.adapter_simple_item_2tv);
            }
        }
    }

    /**
     * Receives the device picked in this step when the next button is clicked.
     */
    public interface OnDeviceSelectedListener {
        void onDeviceSelected(BluetoothDevice device);
    }
}
