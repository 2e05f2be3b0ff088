/*
 * Drives the add-by-hotspot wizard through its four step fragments, tagged ap_frag_0 to ap_frag_3,
 * against a shadowed WifiManager. Step 1 takes the home network and its password, step 2 the
 * consent box, step 3 picks the doorbell's hotspot from the scan, and step 4 joins the hotspot and
 * configures the bell. The helpers click through each step and idle the main looper. joinHotspot
 * answers the wizard's enabled network by reporting the phone connected to the hotspot. The tests
 * cover a first add and a repeat add, a hotspot that never connects, a rebuilt step 3, leaving
 * step 4 mid-attempt, and a recreated activity.
 */
package com.solvodor.zrt.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solvodor.lib.IotcManager;
import com.solvodor.zrt.AppTestCase;
import com.solvodor.zrt.R;
import com.solvodor.zrt.data.manager.BellDataManager;
import com.solvodor.zrt.ui.activity.AddBellByApActivity;
import com.solvodor.zrt.ui.activity.AddBellGuideActivity;
import com.solvodor.zrt.ui.activity.MainActivity;
import com.solvodor.zrt.util.ConnectionHelper;
import com.tutk.IOTC.SimDoorbells;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AddBellByApTest extends AppTestCase {
    /**
     * Scanned on 2412 MHz, and must be the only row in step 3's list.
     */
    private static final String HOTSPOT = "Doorbell_5A1C";
    private static final String HOME = "MyHome";

    private ShadowWifiManager wifi;

    @Before
    public void setUpPhone() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.CHANGE_NETWORK_STATE);
        wifi = shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE));
        // Two networks on 2.4 GHz and one on 5 GHz. Step 1's list drops the 5 GHz one, leaving
        // HOME and the hotspot, while step 3 lists only the hotspot.
        wifi.setScanResults(Arrays.asList(scan(HOME, 2437), scan(HOME + "-5G", 5180), scan(HOTSPOT, 2412)));
    }

    @Test
    public void addBellThroughItsHotspot() throws Exception {
        // first run: no bell stored, so the list opens the guide, whose next button starts the wizard
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The guide is built from the intent MainActivity started, so it gets the same extras.
        AddBellGuideActivity guide = Robolectric.buildActivity(AddBellGuideActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        guide.findViewById(R.id.id_fragment_bluetooth_step1_next_btn).performClick();
        // Kept as request so the wizard's result can later be handed back to the guide against
        // this same intent.
        Intent request = shadowOf(guide).getNextStartedActivity();
        AddBellByApActivity ap = Robolectric.buildActivity(AddBellByApActivity.class, request).setup().get();

        // step 1: pick the home network from the scan list (2.4 GHz only) and type its password
        step(ap, 0).findViewById(R.id.iv_wifi_drop).performClick();
        final ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.id_listView);
        // Polled because the list fills after the popup opens. The count of 2 is the two 2.4 GHz
        // entries.
        waitFor("scan list", () -> list.getAdapter().getCount() == 2);
        assertEquals(HOME, list.getAdapter().getItem(0).toString());
        // Picking row 0 makes HOME the network the bell will be given.
        list.performItemClick(null, 0, 0);
        submitHomeWifi(ap, "home-secret");
        walkToHotspotStep(ap);
        joinHotspot(ap);

        // The wizard finishes itself once the bell is configured. It returns ONLINE_UID, and
        // SimDoorbells reports the network and password the bell received.
        waitFor("wizard result", ap::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(ap).getResultCode());
        assertEquals(ONLINE_UID, shadowOf(ap).getResultIntent().getStringExtra("uid"));
        assertEquals(HOME, SimDoorbells.getWifiSsid(ONLINE_UID));
        assertEquals("home-secret", SimDoorbells.getWifiPassword(ONLINE_UID));
        // After the guide receives the result and the looper idles, the bell must be stored and
        // MainActivity's list must show one row.
        shadowOf(guide).receiveResult(request, Activity.RESULT_OK, shadowOf(ap).getResultIntent());
        idle();
        assertNotNull(IotcManager.getDatabase().findDevice(ONLINE_UID));
        RecyclerView rows = (RecyclerView) main.findViewById(R.id.id_fragment_main_rv);
        assertEquals(1, rows.getAdapter().getItemCount());
        assertNotNull(BellDataManager.getInstance().getBellByUid(ONLINE_UID));

        // again from the list's options: the phone is back on its home network, which step 1
        // preselects; an empty password is still sent, and the stored uid only toasts
        wifi.setConnectionInfo(wifiInfo(1, HOME, 2437));
        main.findViewById(R.id.id_main_options_iv).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.id_pop_ap).performClick();
        AddBellByApActivity again = Robolectric.buildActivity(AddBellByApActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        submitHomeWifi(again, "");
        walkToHotspotStep(again);
        joinHotspot(again);
        // Polled because the already-stored check runs only after the join completes.
        waitFor("already-added toast", () -> RuntimeEnvironment.getApplication()
                .getString(R.string.doorbell_already_exits).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", SimDoorbells.getWifiPassword(ONLINE_UID));
        assertFalse(again.isFinishing());
        // Still one row: the repeat add stored nothing new, and the wizard stays open.
        assertEquals(1, rows.getAdapter().getItemCount());
    }

    @Test
    public void hotspotThePhoneCannotJoinFailsInStepFour() throws Exception {
        // Connected to HOME from the start, so step 1 preselects it without a list pick.
        wifi.setConnectionInfo(wifiInfo(1, HOME, 2437));
        AddBellByApActivity ap = Robolectric.buildActivity(AddBellByApActivity.class).setup().get();
        submitHomeWifi(ap, "home-secret");
        walkToHotspotStep(ap);

        // no hotspot picked yet: Next only toasts
        step(ap, 2).findViewById(R.id.id_fragment_bluetooth_step2_next_btn).performClick();
        idle();
        assertEquals(ap.getString(R.string.wifi_not_set), ShadowToast.getTextOfLatestToast());
        // Step 4 was never added.
        assertNull(ap.getSupportFragmentManager().findFragmentByTag("ap_frag_3"));

        // the phone never reports the hotspot connected; step 4 tries it for about 15 s
        pickHotspot(ap);
        TextView status = (TextView) step(ap, 3).findViewById(R.id.id_fragment_bluetooth_step2_hint_tv);
        // A 20 s bound above the roughly 15 s attempt. Idling on each round lets posted UI updates
        // reach the status text.
        long end = System.currentTimeMillis() + 20000;
        while (!ap.getString(R.string.config_fail).equals(status.getText().toString())
                && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(50);
        }
        assertEquals(ap.getString(R.string.config_fail), status.getText().toString());
        // A failed join leaves the wizard open on step 4.
        assertFalse(ap.isFinishing());
    }

    private void submitHomeWifi(AddBellByApActivity ap, String password) {
        // Typing the password and submitting step 1 adds step 2.
        View step1 = step(ap, 0);
        ((EditText) step1.findViewById(R.id.et_pass)).setText(password);
        step1.findViewById(R.id.btn_wifi).performClick();
        idle();
    }

    /** Step 2: tick the consent box and go on to the hotspot list. */
    private void walkToHotspotStep(AddBellByApActivity ap) {
        View step2 = step(ap, 1);
        step2.findViewById(R.id.id_fragment_bluetooth_step2_cb).performClick();
        step2.findViewById(R.id.id_fragment_bluetooth_step2_next_btn).performClick();
        idle();
    }

    /** Step 3: tap the doorbell's hotspot in the list, which starts step 4. */
    private void pickHotspot(AddBellByApActivity ap) throws Exception {
        final RecyclerView hotspots = (RecyclerView) step(ap, 2).findViewById(R.id.id_doorbells_hotpot_rv);
        // Polled because the list fills from the scan after the step opens.
        waitFor("hotspot list", () -> hotspots.getAdapter().getItemCount() == 1);
        // Measuring and laying out at 480 by 800 creates the row views. A RecyclerView that was
        // never laid out has no children for getChildAt.
        hotspots.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        hotspots.layout(0, 0, 480, 800);
        View row = hotspots.getChildAt(0);
        // The only row must show the hotspot's SSID.
        assertEquals(HOTSPOT, ((TextView) row.findViewById(R.id.id_adapter_hotpot_tv)).getText().toString());
        row.performClick();
        idle();
    }

    /** Picks the hotspot, then plays the phone joining it once step 4 enables its network. */
    private void joinHotspot(AddBellByApActivity ap) throws Exception {
        pickHotspot(ap);
        // Polls until the wizard has enabled a network whose saved SSID is the hotspot in quotes,
        // the form WifiConfiguration uses. It then reports the phone connected to that network id
        // at 2412 MHz, which plays the join.
        waitFor("hotspot joined", () -> {
            Pair<Integer, Boolean> enabled = wifi.getLastEnabledNetwork();
            WifiConfiguration config = enabled == null ? null : wifi.getWifiConfiguration(enabled.first);
            if (config != null && ("\"" + HOTSPOT + "\"").equals(config.SSID)) {
                wifi.setConnectionInfo(wifiInfo(enabled.first, HOTSPOT, 2412));
                return true;
            }
            return false;
        });
    }

    /** The view of the wizard's step fragment (tags ap_frag_0 to ap_frag_3). */
    private static View step(FragmentActivity ap, int index) {
        // Throws NullPointerException if that step's fragment has not been added yet.
        return ap.getSupportFragmentManager().findFragmentByTag("ap_frag_" + index).getView();
    }

    private static void idle() {
        // Runs everything posted to the main looper, so the follow-up work of a click completes
        // before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ScanResult scan(String ssid, int frequency) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.frequency = frequency;
        return result;
    }

    private static WifiInfo wifiInfo(int networkId, String ssid, int frequency) {
        // A WifiInfo made through the shadow, with network id, SSID, BSSID and frequency set, for
        // setConnectionInfo to report as the current connection.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setNetworkId(networkId);
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID("02:00:00:00:00:01");
        shadowOf(info).setFrequency(frequency);
        return info;
    }

    @Test
    public void hotspotStepBuiltAgainStillScans() throws Exception {
        wifi.setConnectionInfo(wifiInfo(1, HOME, 2437));
        // The first scan has no hotspot, so step 3 opens with an empty list.
        wifi.setScanResults(Arrays.asList(scan(HOME, 2437)));
        AddBellByApActivity ap = open(AddBellByApActivity.class, new Intent(RuntimeEnvironment.getApplication(), AddBellByApActivity.class)).get();
        submitHomeWifi(ap, "home-secret");
        walkToHotspotStep(ap);
        // back to the consent step, and on again once the doorbell's hotspot is up
        ap.onBackPressed();
        idle();
        step(ap, 1).findViewById(R.id.id_fragment_bluetooth_step2_next_btn).performClick();
        idle();
        // The hotspot appears only after the rebuild, so the rebuilt step must still pick up new
        // scans to reach one row.
        wifi.setScanResults(Arrays.asList(scan(HOME, 2437), scan(HOTSPOT, 2412)));
        final RecyclerView hotspots = (RecyclerView) step(ap, 2).findViewById(R.id.id_doorbells_hotpot_rv);
        waitFor("hotspot list", () -> hotspots.getAdapter().getItemCount() == 1);
    }

    @Test
    public void leavingStepFourWhileJoiningEndsTheAttempt() throws Exception {
        wifi.setConnectionInfo(wifiInfo(1, HOME, 2437));
        AddBellByApActivity ap = open(AddBellByApActivity.class, new Intent(RuntimeEnvironment.getApplication(), AddBellByApActivity.class)).get();
        submitHomeWifi(ap, "home-secret");
        walkToHotspotStep(ap);
        pickHotspot(ap);
        // Backs out of step 4 right after the pick, while the join attempt is still running.
        ap.onBackPressed();
        idle();
        // the attempt's worker ends without an uncaught exception
        final List<Throwable> thrown = new ArrayList<>();
        // Collects uncaught exceptions from any thread while waiting. The previous handler is
        // restored in finally.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        try {
            CountDownLatch done = new CountDownLatch(1);
            // Waits up to 20 s for a task queued through ConnectionHelper.execute to run, which
            // gives the abandoned attempt time to end.
            ConnectionHelper.execute(done::countDown);
            assertTrue(done.await(20, TimeUnit.SECONDS));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // An empty list means the attempt ended without throwing.
        assertEquals(Collections.emptyList(), thrown);
    }

    @Test
    public void recreatedWizardKeepsItsSteps() throws Exception {
        wifi.setConnectionInfo(wifiInfo(1, HOME, 2437));
        ActivityController<AddBellByApActivity> ap = Robolectric.buildActivity(AddBellByApActivity.class).setup();
        submitHomeWifi(ap.get(), "home-secret");
        // Recreating after step 1 must restore a back stack of two entries and the chosen network.
        ap.recreate();
        idle();
        assertEquals(2, ap.get().getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(HOME, ap.get().getWifi().getName());
        // Back from the restored step 2 pops it instead of finishing the activity.
        ap.get().onBackPressed();
        idle();
        assertFalse(ap.get().isFinishing());
        assertNull(ap.get().getSupportFragmentManager().findFragmentByTag("ap_frag_1"));
    }
}
