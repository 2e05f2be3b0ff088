/*
 * Drives two diagnostic screens against simulated doorbells. The first test points TestActivity's
 * device session at a sleeping bell through reflection. It then fires toolbar menu items in order:
 * wake, stop and online, then record, play, snapshot, stop and end recording, then audio play and
 * stop. After each step it checks the simulator state, the players or the output file. The second
 * test seeds a Wi-Fi scan, taps the launch screen to open TestActivity2 aimed at an online bell,
 * and checks the deduplicated scan list, the doorbell's logged Wi-Fi count and the added open
 * network. Debug logging, which the second test turns on, is turned off after every test.
 */
package com.solvodor.zrt.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvodor.lib.CameraDevice;
import com.solvodor.lib.media.MediaStream;
import com.solvodor.lib.media.Player;
import com.solvodor.lib.util.Logger;
import com.solvodor.zrt.AppTestCase;
import com.solvodor.zrt.R;
import com.solvodor.zrt.test.TestActivity;
import com.solvodor.zrt.test.TestActivity2;
import com.solvodor.zrt.test.TestLaunchActivity;
import com.solvodor.zrt.util.MediaStorage;
import com.tutk.IOTC.SimDoorbells;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DiagnosticTest extends AppTestCase {

    @After
    public void quietLog() {
        // Logger's debug flag is static, so it is reset after every test to keep it from carrying
        // over.
        Logger.setDebug(false);
    }

    @Test
    public void diagnosticScreens() throws Exception {
        // Snapshots and recordings are written to external storage, which needs both the
        // permission and a mounted state.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final TestActivity test = Robolectric.buildActivity(TestActivity.class).setup().get();
        // the screen's uid placeholder is pointed at a simulated doorbell; each menu item must
        // reach the device call it names
        final CameraDevice session = ReflectionHelpers.getField(test, "session");
        // The session's uid is set through CameraDevice.class, the class that declares the field.
        // This happens before any menu action, so every action goes to the sleeping bell.
        ReflectionHelpers.setField(CameraDevice.class, session, "uid", ASLEEP_UID);
        // Both players are taken once, here, so the later waits poll these same objects.
        final MediaStream video = ReflectionHelpers.getField(test, "softPlayer");
        final Player audio = ReflectionHelpers.getField(test, "audioPlayer");
        Menu menu = ((Toolbar) test.findViewById(R.id.toolbar)).getMenu();

        // Waking moves the simulated bell to ONLINE, and stopping the connection returns it to
        // ASLEEP.
        assertTrue(menu.performIdentifierAction(R.id.menu_item_wakeup, 0));
        assertEquals(SimDoorbells.ONLINE, SimDoorbells.getState(ASLEEP_UID));
        menu.performIdentifierAction(R.id.menu_item_stop_conn, 0);
        assertEquals(SimDoorbells.ASLEEP, SimDoorbells.getState(ASLEEP_UID));
        // The session is marked offline first, so the online action can be seen setting it back to
        // online.
        session.setOnline(false);
        menu.performIdentifierAction(R.id.menu_item_online, 0);
        assertTrue(session.isOnline());

        // Recording starts before play and ends after stop. The record directory must then hold
        // exactly one .mp4 file.
        menu.performIdentifierAction(R.id.record_start, 0);
        menu.performIdentifierAction(R.id.menu_item_play, 0);
        waitFor("video", video::isRunning);
        menu.performIdentifierAction(R.id.snapshot, 0);
        final ImageView snapshot = (ImageView) test.findViewById(R.id.snapshot_iv);
        waitFor("snapshot", () -> snapshot.getDrawable() != null);
        menu.performIdentifierAction(R.id.menu_item_stop, 0);
        waitFor("video stopped", () -> !video.isRunning());
        menu.performIdentifierAction(R.id.record_end, 0);
        File[] records = new File(MediaStorage.getRecordDir()).listFiles();
        assertEquals(1, records.length);
        assertTrue(records[0].getName().endsWith(".mp4"));
        // The file's size is polled, not asserted at once, until it is above zero.
        waitFor("recording", () -> records[0].length() > 0);

        menu.performIdentifierAction(R.id.menu_item_play_audio, 0);
        waitFor("audio", audio::isOpen);
        menu.performIdentifierAction(R.id.menu_item_stop_audio, 0);
        waitFor("audio closed", () -> !audio.isOpen());
    }

    @Test
    public void diagnosticScreensWifiAndLaunch() throws Exception {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // Two entries share the SSID MyHome with different BSSIDs. The screen must show that name
        // only once.
        shadowOf(wifi).setScanResults(Arrays.asList(scan("MyHome", "02:00:00:00:00:01"),
                scan("MyHome", "02:00:00:00:00:02"), scan("SimCafe Open", "02:00:00:00:00:03")));
        // the doorbell's own Wi-Fi list is only logged, at debug level
        Logger.setDebug(true);

        // a touch on the launch screen opens the Wi-Fi screen
        TestLaunchActivity launch = Robolectric.buildActivity(TestLaunchActivity.class).setup().get();
        // A single ACTION_DOWN at (10, 10) is the whole touch; no up event is sent.
        launch.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                MotionEvent.ACTION_DOWN, 10, 10, 0));
        Intent opened = shadowOf(launch).getNextStartedActivity();
        assertEquals(TestActivity2.class.getName(), opened.getComponent().getClassName());

        // its doorbell placeholder is pointed at a simulated doorbell before it starts
        ActivityController<TestActivity2> controller = Robolectric.buildActivity(TestActivity2.class, opened);
        // The field is set on the instance before setup(), so the screen's create step already
        // sees ONLINE_UID.
        ReflectionHelpers.setField(controller.get(), "deviceKey", ONLINE_UID);
        final TestActivity2 screen = controller.setup().get();
        final TextView list = (TextView) screen.findViewById(R.id.test_tv);
        waitFor("scan list", () -> list.getText().toString().contains("ssid:SimCafe Open"));
        String text = list.getText().toString();
        // If indexOf and lastIndexOf are equal, "ssid:MyHome" appears at most once, so the two
        // MyHome entries were merged into one line.
        assertEquals(text.indexOf("ssid:MyHome"), text.lastIndexOf("ssid:MyHome"));
        // logged() matches the whole log message, so "wifi list num = 3" must appear exactly as
        // written.
        waitFor("doorbell Wi-Fi list", () -> logged("wifi list num = 3"));

        ((EditText) screen.findViewById(R.id.name)).setText("SimCafe Open");
        // Takes the first child of the content frame, the layout root. Its third child is clicked
        // by position, so reordering the layout changes which view is tapped.
        ViewGroup content = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        content.getChildAt(2).performClick();
        List<WifiConfiguration> networks = wifi.getConfiguredNetworks();
        assertEquals(1, networks.size());
        // The SSID is stored wrapped in double quotes, and the NONE key management bit marks the
        // network as open.
        assertEquals("\"SimCafe Open\"", networks.get(0).SSID);
        assertTrue(networks.get(0).allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        assertTrue("the added network is enabled", shadowOf(wifi).isNetworkEnabled(networks.get(0).networkId));

        // the scan poll sees the screen gone within its 1 s sleep and posts no more to this test's looper
        controller.pause().stop().destroy();
        // The sleep of 1100 ms is 100 ms longer than the poll's 1 s sleep.
        Thread.sleep(1100);
    }

    private static boolean logged(String message) {
        // Scans every captured log entry. A substring match does not count.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (message.equals(item.msg)) {
                return true;
            }
        }
        return false;
    }

    private static ScanResult scan(String ssid, String bssid) {
        // A ScanResult built with no arguments, whose public fields are then set directly.
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        result.frequency = 2437;
        return result;
    }
}
