/*
 * Tests the doorbell setup wizards: the manual uid entry, the Bluetooth wizard that writes Wi-Fi
 * credentials to a GATT characteristic and reads the doorbell's uid back, and the QR wizard that
 * shows Wi-Fi credentials plus the phone's address and port as a QR code and then waits on a
 * socket for the doorbell. Before each test, setUpPhone stubs the Wi-Fi scan results, the current
 * connection and the active network, so the wizards see the phone on HOME with a loopback address.
 * Wizard steps are fragments found by their tags, popups are read through the latest popup window,
 * and idle runs main-looper work after each tap. Bluetooth tests record every characteristic value
 * through the Characteristic subclass and poll it, because the writes happen off the test thread.
 */
package com.solvodor.zrt.ui;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.solvodor.zrt.AppTestCase;
import com.solvodor.zrt.R;
import com.solvodor.zrt.data.bean.BellInfo;
import com.solvodor.zrt.ui.activity.ConfigureBluetoothActivity;
import com.solvodor.zrt.ui.activity.ConfigureQrcodeActivity;
import com.solvodor.zrt.ui.activity.UserInputActivity;
import com.solvodor.zrt.ui.fragment.bluetooth.BluetoothFragment4;
import com.solvodor.zrt.ui.fragment.bluetooth.StepListener;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class SetupWizardTest extends AppTestCase {
    /**
     * HOME is both the current network and a scan result, while UPSTAIRS appears only in the scan,
     * so a list that repeats the current network would show three entries.
     */
    private static final String HOME = "MyHome";
    private static final String UPSTAIRS = "MyHome-Upstairs";
    /**
     * Ids of the fake doorbell's GATT service and characteristic.
     */
    private static final UUID SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC = UUID.fromString("00009999-0000-1000-8000-00805f9b34fb");

    /**
     * The application context, set anew before each test.
     */
    private Context app;

    @Before
    public void setUpPhone() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Location permission is granted before any wizard is opened.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Arrays.asList(scan(HOME, "02:00:00:00:00:01"), scan(UPSTAIRS, "02:00:00:00:00:02")));
        // the phone is on its home network
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setNetworkId(1);
        shadowOf(info).setSSID(HOME);
        shadowOf(info).setBSSID("02:00:00:00:00:01");
        // A loopback address, so the IP put into the QR code is one the test itself can connect
        // to.
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifi).setConnectionInfo(info);
        // The active network is reported as a connected Wi-Fi network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                        0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void enterAUid() {
        UserInputActivity input = Robolectric.buildActivity(UserInputActivity.class).setup().get();
        // With the field empty, the toast must name the empty uid and the screen must stay open.
        input.findViewById(R.id.tv_complete).performClick();
        assertEquals(input.getString(R.string.input_uid_is_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(input.isFinishing());

        ((EditText) input.findViewById(R.id.et_uid)).setText(ONLINE_UID);
        // With a uid typed, the screen finishes with RESULT_OK and returns the uid as the "uid"
        // extra.
        input.findViewById(R.id.tv_complete).performClick();
        assertTrue(input.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(input).getResultCode());
        assertEquals(ONLINE_UID, shadowOf(input).getResultIntent().getStringExtra("uid"));
    }

    @Test
    public void bluetoothSetupWizard() throws Exception {
        ConfigureBluetoothActivity bt = open(ConfigureBluetoothActivity.class, new Intent(RuntimeEnvironment.getApplication(), ConfigureBluetoothActivity.class)).get();
        // consent
        View consent = step(bt, "FRAG_TAGS_0");
        // The consent box has to be ticked before the next button moves on.
        consent.findViewById(R.id.id_fragment_bluetooth_step2_cb).performClick();
        consent.findViewById(R.id.id_fragment_bluetooth_step2_next_btn).performClick();
        idle();

        // the device list fills from discovery; pick the doorbell
        View devices = step(bt, "FRAG_TAGS_1");
        // The drop button opens the device popup, and the ACTION_FOUND broadcast then stands in
        // for discovery finding one device.
        devices.findViewById(R.id.iv_wifi_drop).performClick();
        BluetoothDevice doorbell = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:AA:BB");
        shadowOf(doorbell).setName("Doorbell-BT");
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, doorbell));
        idle();
        ListView list = popupList();
        assertEquals(1, list.getAdapter().getCount());
        // Selecting position 0 copies the device's name into the step's name field.
        list.performItemClick(null, 0, 0);
        assertEquals("Doorbell-BT", ((TextView) devices.findViewById(R.id.et_ssid)).getText().toString());
        devices.findViewById(R.id.btn_next).performClick();
        idle();

        // the doorbell's GATT service with the characteristic the wizard writes to
        final Characteristic characteristic = new Characteristic();
        final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(characteristic);
        // Each GATT connection the wizard opens to this device gets the service added, so service
        // discovery finds the characteristic.
        shadowOf(bt.getDevice()).setGattConnectionInterceptor(gatt -> shadowOf(gatt).addDiscoverableService(service));

        // the phone's current network is preselected; type its password
        submitWifi(step(bt, "FRAG_TAGS_2"), "home-secret");

        // The wizard writes in chunks, so the test waits until the last chunk, ending in NUL, has
        // arrived.
        waitFor("the Wi-Fi written", () -> characteristic.written().endsWith("\0"));
        // Credentials are sent as SSID=<ssid>PASS=<password> plus a NUL: 11 + 16 + 1 = 28 bytes,
        // split into a 20-byte chunk and an 8-byte chunk.
        assertEquals("SSID=" + HOME + "PASS=home-secret\0", characteristic.written());
        assertEquals(20, characteristic.writes.get(0).length);
        assertEquals(8, characteristic.writes.get(1).length);

        // the doorbell replies with its uid, NUL-terminated
        BluetoothGatt gatt = shadowOf(bt.getDevice()).getBluetoothGatts().get(0);
        characteristic.setValue((ONLINE_UID + "\0").getBytes());
        // Delivers the uid as a characteristic-change notification, as the doorbell would send it.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
        waitFor("wizard result", bt::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(bt).getResultCode());
        assertEquals(ONLINE_UID, shadowOf(bt).getResultIntent().getStringExtra("uid"));
    }

    @Test
    public void qrWifiSetupWizard() throws Exception {
        ConfigureQrcodeActivity qr = open(ConfigureQrcodeActivity.class, new Intent(RuntimeEnvironment.getApplication(), ConfigureQrcodeActivity.class)).get();
        int port = walkToConnectStep(qr);
        try (Socket device = connect(port)) {
            // The device side sends its uid and closes its output so the wizard sees the end of
            // the data; the wizard is expected to echo the same uid back.
            device.getOutputStream().write(ONLINE_UID.getBytes());
            device.shutdownOutput();
            assertEquals(ONLINE_UID, readAll(device.getInputStream()));
        }
        waitFor("wizard result", qr::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(qr).getResultCode());
        assertEquals(ONLINE_UID, shadowOf(qr).getResultIntent().getStringExtra("uid"));
        // the progress stays full after the next tick would have come
        Thread.sleep(600);
        // idle runs any tick that was posted while the test slept.
        idle();
        assertEquals("100%", ((TextView) step(qr, "QR_FRAG_TAGS_2").findViewById(R.id.progress_tv)).getText().toString());
    }

    @Test
    public void qrSetupWithNothingSentFails() throws Exception {
        ConfigureQrcodeActivity qr = open(ConfigureQrcodeActivity.class, new Intent(RuntimeEnvironment.getApplication(), ConfigureQrcodeActivity.class)).get();
        int port = walkToConnectStep(qr);
        try (Socket device = connect(port)) {
            // Sending nothing must get an empty reply, the failure text, and no finish.
            device.shutdownOutput();
            assertEquals("", readAll(device.getInputStream()));
        }
        final TextView status = (TextView) step(qr, "QR_FRAG_TAGS_2").findViewById(R.id.status_tv);
        waitFor("failure text", () -> qr.getString(R.string.config_fail).equals(status.getText().toString()));
        assertFalse(qr.isFinishing());
    }

    /** Picks a network from the scan list, shows the QR and goes to the connect step. */
    private int walkToConnectStep(ConfigureQrcodeActivity qr) throws Exception {
        View wifi = step(qr, "QR_FRAG_TAGS_0");
        wifi.findViewById(R.id.iv_wifi_drop).performClick();
        final ListView list = popupList();
        // the current network heads the list and is not repeated by the scan
        waitFor("scan list", () -> list.getAdapter().getCount() == 2);
        assertEquals(UPSTAIRS, list.getAdapter().getItem(1).toString());
        // Picks row 1, UPSTAIRS, so the QR code must name the scanned network and not the current
        // one.
        list.performItemClick(null, 1, 1);
        submitWifi(wifi, "home-secret");

        View code = step(qr, "QR_FRAG_TAGS_1");
        final ImageView image = (ImageView) code.findViewById(R.id.id_qrcode);
        waitFor("QR image", () -> image.getDrawable() != null);
        // Reads the shown bitmap's ARGB pixels and decodes them with PURE_BARCODE, since the image
        // is a bare generated code with no perspective to find.
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
        // Fields are joined with no separators: SSID, password, the phone's loopback IP and the
        // port, which is captured to return.
        Matcher m = Pattern.compile("SSID=" + UPSTAIRS + "PASS=home-secretIP=127\\.0\\.0\\.1PORT=(\\d+)").matcher(text);
        assertTrue(text, m.matches());
        // Going on from the code step starts the connect step, whose server listens on that port.
        code.findViewById(R.id.btn_next).performClick();
        idle();
        return Integer.parseInt(m.group(1));
    }

    private static ScanResult scan(String ssid, String bssid) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        // Only SSID, BSSID and frequency are set; the other ScanResult fields keep their defaults.
        result.BSSID = bssid;
        result.frequency = 2437;
        return result;
    }

    private static void submitWifi(View step, String password) {
        ((EditText) step.findViewById(R.id.et_pass)).setText(password);
        // Sets the password and submits the step, then runs what the submit posted.
        step.findViewById(R.id.btn_wifi).performClick();
        idle();
    }

    private static View step(FragmentActivity activity, String tag) {
        // Throws a NullPointerException if no fragment with that tag has been added.
        return activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    private static ListView popupList() {
        return (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.id_listView);
    }

    /** Connects as the device does, once the wizard's server thread listens on the port. */
    private static Socket connect(int port) throws Exception {
        // The wizard's server thread may not be listening yet, so connecting is retried every 20
        // ms for up to 5 s, after which the last ConnectException is thrown.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            try {
                return new Socket("127.0.0.1", port);
            } catch (ConnectException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(20);
            }
        }
    }

    private static String readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[256];
        // Reads until end of stream, which comes once the wizard closes its side, then decodes the
        // bytes as UTF-8.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The doorbell's writable, notifying characteristic; keeps every value the wizard writes. */
    private static class Characteristic extends BluetoothGattCharacteristic {
        /**
         * Synchronized because the wizard writes from its own thread while the test polls
         * written().
         */
        final List<byte[]> writes = Collections.synchronizedList(new ArrayList<byte[]>());

        Characteristic() {
            super(CHARACTERISTIC, PROPERTY_WRITE | PROPERTY_NOTIFY, PERMISSION_WRITE);
        }

        @Override
        public boolean setValue(byte[] value) {
            // Stores a copy, so a buffer the caller later reuses cannot change what was recorded;
            // values are recorded even when the write itself fails.
            writes.add(value.clone());
            return super.setValue(value);
        }

        String written() {
            StringBuilder sb = new StringBuilder();
            // A synchronizedList must be locked by hand while it is iterated, or a write arriving
            // mid-loop could break the iteration.
            synchronized (writes) {
                for (byte[] chunk : writes) {
                    // Uses the platform default charset, which decodes the ASCII payload and the
                    // NUL as they were written.
                    sb.append(new String(chunk));
                }
            }
            return sb.toString();
        }
    }

    @Test
    public void bluetoothLinkLostWhileWritingOffersRetry() throws Exception {
        ConfigureBluetoothActivity bt = open(ConfigureBluetoothActivity.class, new Intent(app, ConfigureBluetoothActivity.class)).get();
        // the doorbell takes no write, then drops the link
        final Characteristic characteristic = new Characteristic();
        final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(characteristic);
        BluetoothDevice doorbell = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:AA:BB");
        shadowOf(doorbell).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(service);
            // Every characteristic write reports the busy error, so nothing reaches the doorbell.
            shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        });
        // The device and Wi-Fi choices are handed to the activity directly, and three nextStep
        // calls move past the UI steps to the writing step.
        bt.onDeviceSelected(doorbell);
        bt.onWifiSelected(new BellInfo());
        for (int step = 1; step <= 3; step++) {
            bt.nextStep();
        }
        idle();
        // A recorded value shows that the wizard has tried a write, so the disconnect below
        // arrives while it is writing.
        waitFor("a write tried", () -> !characteristic.writes.isEmpty());
        final BluetoothGatt gatt = shadowOf(doorbell).getBluetoothGatts().get(0);
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);

        final View step = step(bt, "FRAG_TAGS_3");
        // A lost link must show the retry button and the failure text, and the wizard must close
        // the GATT.
        waitFor("retry offered", () -> step.findViewById(R.id.btn_try_again).getVisibility() == View.VISIBLE);
        assertEquals(bt.getString(R.string.config_fail), ((TextView) step.findViewById(R.id.status_tv)).getText().toString());
        waitFor("link closed", () -> shadowOf(gatt).isClosed());
    }

    @Test
    public void wifiStepBuiltAgainListsTheCurrentNetworkOnce() throws Exception {
        ConfigureBluetoothActivity bt = open(ConfigureBluetoothActivity.class, new Intent(app, ConfigureBluetoothActivity.class)).get();
        // Two steps forward reach the Wi-Fi step; going back and forward again builds that step's
        // view a second time.
        bt.nextStep();
        bt.nextStep();
        idle();
        // back to the device step, then on to the Wi-Fi step again
        bt.onBackPressed();
        bt.nextStep();
        idle();
        step(bt, "FRAG_TAGS_2").findViewById(R.id.iv_wifi_drop).performClick();
        final ListView list = popupList();
        // Waits until the scan result UPSTAIRS is the last entry; the count of two then shows that
        // HOME was listed only once.
        waitFor("scan list", () -> UPSTAIRS.equals(list.getAdapter().getItem(list.getAdapter().getCount() - 1).toString()));
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void qrSetupLeftStopsListening() throws Exception {
        ActivityController<ConfigureQrcodeActivity> qr = Robolectric.buildActivity(ConfigureQrcodeActivity.class).setup();
        int port = walkToConnectStep(qr.get());
        // Waits until the server thread is blocked in accept, so the screen is destroyed while it
        // is waiting for the device.
        waitFor("the wizard waiting for the device", () -> String.valueOf(serverStack(port)).contains("accept"));
        qr.pause().stop().destroy();
        // The thread must end and the port must refuse connections once the screen is gone.
        waitFor("the wizard's server ended", () -> serverStack(port) == null);
        try (Socket device = new Socket("127.0.0.1", port)) {
            fail("still listening on " + port);
        } catch (ConnectException expected) {
            // the port is closed with the screen
        }
    }

    /** The stack of the QR wizard's server thread on that port, or null when there is none. */
    private static String serverStack(int port) {
        // Finds the thread named connect-device-server-at-<port> and returns its stack frames as
        // one string, which the caller searches for accept.
        return Thread.getAllStackTraces().entrySet().stream().filter(t -> t.getKey().getName().equals("connect-device-server-at-" + port))
                .map(t -> Arrays.toString(t.getValue())).findFirst().orElse(null);
    }

    @Test
    public void recreatedWizardsStartOverWithOneFirstStep() throws Exception {
        for (Class<? extends FragmentActivity> wizard : Arrays.asList(ConfigureBluetoothActivity.class, ConfigureQrcodeActivity.class)) {
            // Both wizards implement OnWifiSelectedListener and StepListener, so the same steps
            // advance either one.
            ActivityController<? extends FragmentActivity> controller = Robolectric.buildActivity(wizard).setup();
            ((BluetoothFragment4.OnWifiSelectedListener) controller.get()).onWifiSelected(new BellInfo());
            ((StepListener) controller.get()).nextStep();
            idle();
            controller.recreate();
            idle();
            // After recreation only one step may be on the back stack, so a single back press
            // finishes the wizard.
            assertEquals(1, controller.get().getSupportFragmentManager().getBackStackEntryCount());
            controller.get().onBackPressed();
            assertTrue(controller.get().isFinishing());
            // Takes the controller through pause, stop and destroy before the loop moves on to the
            // next wizard.
            controller.pause().stop().destroy();
        }
    }
}
