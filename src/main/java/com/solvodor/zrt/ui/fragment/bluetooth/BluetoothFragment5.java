/*
 * Sends Wi-Fi credentials to a Bluetooth LE device and reports the uid it sends back. Creating the
 * view starts a progress timer that ticks every 500 ms and a worker thread. The worker connects
 * over GATT, finds the service and characteristic, and writes "SSID=…PASS=…" in 20-byte chunks. It
 * then collects notified bytes until one notification ends in a zero byte. Timer and worker post
 * messages to a main-looper handler, which updates the percentage, the status text and the retry
 * button and hands the uid to the listener. A volatile running flag lets the fragment, the 99%
 * timeout and a disconnect end each polling loop of the worker.
 */
package com.solvodor.zrt.ui.fragment.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvodor.lib.util.Logger;
import com.solvodor.zrt.R;
import com.solvodor.zrt.data.bean.BellInfo;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class BluetoothFragment5 extends BaseBluetoothFragment {
	private TextView statusText;
	private TextView progressText;
	private View retryButton;
	private ResultListener listener;
	private Timer progressTimer;
	/**
	 * Incremented on the timer thread once per tick, so the value 99 is posted at tick 99, that is
	 * 49.5 s after the first tick at 0 ms.
	 */
	private int progressCount=0;
	private ConnectThread connectThread;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_bluetooth_5, container,false);
		bindViews(view);
		// The timer starts first and shows progress even when no worker is created. bindViews must
		// run before it because startProgressTimer touches retryButton.
		startProgressTimer();
		startConnection();
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (progressTimer!=null){
			progressTimer.cancel();
		}
		// cancel only clears the worker's running flag; the worker notices at its next loop check
		// and closes its GATT client in its finally block.
		if (connectThread!=null){
			connectThread.cancel();
		}
	}

	public void setListener(ResultListener listener) {
		this.listener = listener;
	}

	/**
	 * Nothing starts unless both the step listener and this listener are set, so setListener has
	 * to be called before the view is created; otherwise only the timer runs.
	 */
	private void startConnection() {
		if (getStepListener() != null && listener != null) {
			// Device and credentials are read afresh on each start, so a retry uses the listener's
			// current values.
			BluetoothDevice device = listener.getDevice();
			BellInfo bean = listener.getBean();
			connectThread = new ConnectThread(getContext(), device, bean, new ConnectCallback() {

				@Override
				public void onSuccess(String uid) {
					Logger.debug("pair device wifi succ : " + uid);
					// Stopping the ticks freezes the shown percentage until the success message
					// sets 100%.
					if (progressTimer!=null){
						progressTimer.cancel();
					}
					// The callback runs on the worker thread, so the uid travels in the message
					// to be handled on the main thread.
					uiHandler.obtainMessage(what_success,uid).sendToTarget();
				}

				@Override
				public void onError(String errMsg) {
					Logger.error("ConnectBluetoothThread err: " + errMsg);
					if (progressTimer!=null){
						progressTimer.cancel();
					}
					uiHandler.obtainMessage(what_error).sendToTarget();
				}
			});
			connectThread.start();
		}
	}

	private void startProgressTimer() {
		progressTimer = new Timer();
		// Resetting the count makes a retry start again from 0%.
		progressCount=0;
		progressTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				// The post-increment sends the current count in arg1 and advances it for the next
				// tick.
				uiHandler.obtainMessage(what_progress,progressCount++,0).sendToTarget();
			}
		},0,500);
		retryButton.setVisibility(View.GONE);
		statusText.setText(R.string.camera_connecting);
	}

	private void cancelConnection() {
		if (connectThread != null) {
			connectThread.cancel();
		}
	}

	private void bindViews(View v){
		progressText = (TextView) v.findViewById(R.id.progress_tv);
		statusText = (TextView) v.findViewById(R.id.status_tv);
		retryButton=v.findViewById(R.id.btn_try_again);
		retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//重试
				if (progressTimer!=null){
					// The old worker is only flagged to stop; a new thread with a new GATT client
					// is started at once, and the old one closes its own client as it exits.
					progressTimer.cancel();
				}
				if (connectThread!=null){
					connectThread.cancel();
				}
				startProgressTimer();
				startConnection();
			}
		});
	}

	/**
	 * Message codes the timer and worker post to uiHandler.
	 */
	private final static int what_progress=2001;
	private final static int what_success=2002;
	private final static int what_error=2003;


	private Handler uiHandler=new Handler(Looper.getMainLooper()){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what){
				case what_progress:
					int progress=msg.arg1;
					// The timer keeps ticking past 99, for example arg1 = 150, so the display is
					// clamped to 99%.
					if(progress>99){
						progress=99;
					}
					progressText.setText(progress + "%");
					// 99% acts as the timeout: each such tick flags the worker to stop. In most
					// stages its loops then end with an error report, which cancels the timer and
					// shows the retry button.
					if (progress>=99){
						cancelConnection();
					}
					break;
				case what_success:
					// The uid was put in msg.obj by onSuccess on the worker thread.
					String uid=(String)msg.obj;
					progressText.setText("100%");
					if (listener!=null){
						listener.onResult(uid);
					}
					break;
				case what_error:
					statusText.setText(R.string.config_fail);
					retryButton.setVisibility(View.VISIBLE);
					break;
			}
		}
	};




	private static class ConnectThread extends Thread {
		private Context context;
		private BluetoothDevice device;
		private BellInfo wifiBean;
		/**
		 * These flags are set by GATT callbacks on another thread and polled by the worker, hence
		 * volatile.
		 */
		private volatile boolean connected = false;
		private volatile boolean servicesDiscovered = false;
		private volatile boolean dataReceived = false;
		private volatile BluetoothGatt gatt;
		private ConnectCallback callback;
		private volatile boolean running = true;
		static final UUID SERVICE_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
		static final UUID CHARACTERISTIC_UUID = UUID.fromString("00009999-0000-1000-8000-00805f9b34fb");
		static final UUID DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
		private static final Object lock = new Object();
		private volatile List<Byte> receivedBytes;
		private BluetoothGattCallback gattCallback;

		public ConnectThread(Context context, BluetoothDevice device, BellInfo wifiBean, ConnectCallback callback) {
			super("connect-bluetooth-thread");
			// The application context keeps the long-running thread from holding the fragment's
			// activity.
			this.context = context.getApplicationContext();
			this.device = device;
			this.wifiBean = wifiBean;
			this.callback = callback;
			initCallback();
		}

		@Override
		public void run() {
			super.run();
			// Returns without calling the callback, so the fragment gets neither success nor error
			// and only the timer runs.
			if (context == null || device == null || wifiBean == null) {
				log("argument error,exit");
				return;
			}
			BluetoothGatt bluetoothGatt = null;
			while (running && bluetoothGatt == null) {
				// Requested with autoConnect true and retried every 20 ms while it returns null or
				// until cancelled.
				bluetoothGatt = device.connectGatt(context, true, gattCallback);
				sleepShort();
			}
			receivedBytes = new ArrayList<>();

			if (bluetoothGatt == null) {
				log("connectGatt failed return null");
				notifyError("can not connect to device!");
				return;
			}
			log("get bluetoothGatt: " + bluetoothGatt);
			// The client is closed however the attempt ends, so no auto-connecting client outlives it.
			try {

				boolean connect = false;
				while (running && !connect) {
					connect = bluetoothGatt.connect();
					sleepShort();
				}

				if (!connect) {
					log("connect failed");
					notifyError("can not connect to device!");
					return;
				}

				log("connect " + connect);

				// connected is set by onConnectionStateChange; a disconnect calls cancel, which
				// also ends this wait.
				while (running && !connected) {
					sleepShort();
				}

				if (connected) {
					boolean discoveryStarted = false;
					// Retried without a pause until discovery starts or the attempt is cancelled.
					while (running) {
						discoveryStarted = bluetoothGatt.discoverServices();
						if (discoveryStarted) {
							break;
						}
					}
					if (!discoveryStarted) {
						log("can not discover device!");
						notifyError("can not discover device!");
						return;
					}


					log("discoverServices start");
					while (running && !servicesDiscovered) {
						sleepShort();
					}

					// A failed discovery leaves the flag false, so the wait above lasts until
					// cancel and ends here.
					if (!servicesDiscovered) {
						log("can not discover service!");
						notifyError("can not discover service!");
						return;
					}

					log("discoverServices stateDiscovered " + servicesDiscovered);


					BluetoothGattService service = null;
					while (running) {
						service = bluetoothGatt.getService(SERVICE_UUID);
						if (service != null) {
							break;
						}
					}
					if (service == null) {
						log("can not find service!");
						notifyError("can not find service!");
						return;
					}

					log("getService " + service);


					BluetoothGattCharacteristic characteristic = null;
					while (running) {
						characteristic = service.getCharacteristic(CHARACTERISTIC_UUID);
						if (characteristic != null) {
							break;
						}
					}
					log("getCharacteristic " + characteristic);
					if (characteristic == null) {
						log("getCharacteristic failed ");
						notifyError("getCharacteristic failed!");
						return;
					}
					// Notifications are enabled so the device's reply reaches
					// onCharacteristicChanged.
					bluetoothGatt.setCharacteristicNotification(characteristic, true);


					// For name "Home" and description "pw1" the payload is "SSID=HomePASS=pw1"
					// plus a zero char, 18 bytes, one chunk. A null description becomes empty.
					String setDataWiFiName = "SSID=" + "" + wifiBean.getName();
					String setDataWiFiPass = "PASS=" + "" + (wifiBean.getDescription() != null ? wifiBean.getDescription() : "");
					String payload = setDataWiFiName + setDataWiFiPass + (char) 0;
					List<byte[]> chunks = toChunks(payload);
					log("prepare write " + chunks.size() + " byte array");
					for (int i = 0; i < chunks.size(); i++) {
						byte[] array = chunks.get(i);
						// the chunk holds the Wi-Fi password, so only its size is logged
						log("start write characteristic " + array.length + " bytes");
						boolean write = false;
						// writeCharacteristic returns false while an earlier operation is pending, so
						// each chunk is retried every 20 ms, until cancelled, and chunks go out in order.
						while (running && !write) {
							characteristic.setValue(array);
							write = bluetoothGatt.writeCharacteristic(characteristic);
							log("write characteristic " + i + " " + write);
							sleepShort();
						}
					}

					// dataReceived is set once a notification ends in a zero byte.
					while (running && !dataReceived) {
						sleepShort();
					}
					// If no reply bytes arrived, an error is reported.
					if (!receivedBytes.isEmpty()) {
						byte[] data = new byte[receivedBytes.size()];
						for (int i = 0; i < receivedBytes.size(); i++) {
							data[i] = receivedBytes.get(i);
						}
						// Decoded with the platform default charset. Only letters and digits are
						// kept, so the bytes of "ab-12" plus a terminating zero give uid "ab12".
						String msg = new String(data);
						StringBuilder sb = new StringBuilder();
						for (int i = 0; i < msg.length(); i++) {
							char c = msg.charAt(i);
							if (Character.isAlphabetic(c) || Character.isDigit(c)) {
								sb.append(c);
							}
						}
						log("on end: " + msg + " " + sb.toString());
						notifySuccess(sb.toString());
					} else {
						notifyError("no reply from device!");
					}


				} else {
					log("onConnectionStateChange false");
					notifyError("can not connect to device!");
				}
			} finally {
				// The client is closed on every exit past this point, success or error.
				bluetoothGatt.close();
			}
		}


		/**
		 * The 20 ms pause used by every polling loop; an interrupt is only printed, and the loop's
		 * running check decides whether to go on.
		 */
		private void sleepShort() {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Only clears the flag; each loop checks it, so stopping takes at most about one 20 ms
		 * sleep, or one pass of a loop that has no sleep.
		 */
		public void cancel() {
			running = false;
		}

		private void initCallback() {
			gattCallback = new BluetoothGattCallback() {
				@Override
				public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
					super.onConnectionStateChange(gatt, status, newState);
					log("onConnectionStateChange " + status + " " + newState);
					if (newState == BluetoothProfile.STATE_CONNECTED) {
						log("STATE_CONNECTED");
						// The client handed to the callback is kept in gatt; run itself uses its
						// own local client.
						ConnectThread.this.gatt = gatt;
						connected = true;
					} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
						log("STATE_DISCONNECTED");
						// A disconnect at any stage ends the whole attempt rather than
						// reconnecting.
						connected = false;
						cancel();
					}
				}

				@Override
				public void onServicesDiscovered(BluetoothGatt gatt, int status) {
					super.onServicesDiscovered(gatt, status);
					if (status == BluetoothGatt.GATT_SUCCESS) {
						servicesDiscovered = true;
						log("onServicesDiscovered GATT_SUCCESS");
					} else {
						servicesDiscovered = false;
						log("onServicesDiscovered failed");
					}
				}

				@Override
				public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
					super.onCharacteristicRead(gatt, characteristic, status);
					log("onCharacteristicRead " + Arrays.toString(characteristic.getValue()));
				}

				@Override
				public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
					super.onCharacteristicWrite(gatt, characteristic, status);
					byte[] written = characteristic.getValue();
					log("onCharacteristicWrite " + (written == null ? 0 : written.length) + " bytes");
				}

				@Override
				public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
					super.onCharacteristicChanged(gatt, characteristic);
					log("onCharacteristicChanged " + Arrays.toString(characteristic.getValue()));
					byte[] value = characteristic.getValue();
					// Notifications accumulate in arrival order: "ab1" then "2" plus a zero byte
					// give five bytes in all.
					for (int i = 0; i < value.length; i++) {
						receivedBytes.add(value[i]);
					}
					// Only the last byte of a notification is tested as the end marker.
					if (value[value.length - 1] == 0) {
						dataReceived = true;
					}
				}
			};
		}

		/**
		 * Splits the UTF-8 bytes into 20-byte pieces with a shorter last one: 45 bytes give 20, 20
		 * and 5. Empty input gives an empty list.
		 */
		private List<byte[]> toChunks(String data) {
			byte[] input = data.getBytes(Charset.forName("UTF-8"));
			final int chunkSize = 20;
			List<byte[]> result = new ArrayList<>();
			int i = 0;
			while (i < input.length) {
				int len = i + chunkSize > input.length ? (input.length - i) : chunkSize;
				byte[] array = new byte[len];
				System.arraycopy(input, i, array, 0, len);
				result.add(array);
				i += len;
			}
			return result;
		}


		/**
		 * Called on the worker thread; the fragment's callback moves the result to the main
		 * thread.
		 */
		private void notifySuccess(String uid) {
			if (callback != null) {
				callback.onSuccess(uid);
			}
		}

		private void notifyError(String reason) {
			if (callback != null) {
				callback.onError(reason);
			}
		}

		private void log(String msg) {
			Logger.debug("connect bluetooth : " + msg);
		}
	}


	/**
	 * Implemented by the fragment and called from the worker thread, at most once per run as each
	 * path returns right after notifying.
	 */
	private interface ConnectCallback {
		void onSuccess(String uid);

		void onError(String reason);
	}

	/**
	 * Supplies the device and credentials, and receives the uid the device replies with.
	 */
	public interface ResultListener {
		/**
		 * Called on the main thread by uiHandler after the progress text shows 100%.
		 */
		public void onResult(String uid);

		public BluetoothDevice getDevice();

		public BellInfo getBean();
	}
}
