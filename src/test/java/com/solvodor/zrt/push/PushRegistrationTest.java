/*
 * Runs a local PushServer for each test, points push.server.url at it, then launches MainActivity
 * with one stored bell and reads the requests that registration sends. With com.google.android.gms
 * installed, the phone registers one udid on both the android and jiguang channels. It maps each
 * bell on both channels, including a bell added through the AP wizard's result. With a wrong path,
 * every request is answered 404, which is only logged. stopPushServer stops the server and
 * restores the URL property.
 */
package com.solvodor.zrt.push;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.google.firebase.iid.FirebaseInstanceId;
import com.solvodor.zrt.AppTestCase;
import com.solvodor.zrt.R;
import com.solvodor.zrt.ui.activity.AddBellByApActivity;
import com.solvodor.zrt.ui.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import cn.jpush.android.api.JPushInterface;
import tpns.PushServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushRegistrationTest extends AppTestCase {
    private PushServer server;
    private String serverUrl;

    @Before
    public void startPushServer() throws Exception {
        server = new PushServer();
        server.start(0);
        // Saved before any test changes the property, so stopPushServer can restore it.
        serverUrl = System.getProperty("push.server.url");
    }

    @After
    public void stopPushServer() {
        server.stop();
        System.setProperty("push.server.url", serverUrl);
    }

    @Test
    public void pushRegistration() throws Exception {
        System.setProperty("push.server.url", "http://127.0.0.1:" + server.getPort() + "/tpns");
        Application app = RuntimeEnvironment.getApplication();
        // The test runs with this package installed, and under that setup the android channel is
        // expected to register next to jiguang.
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
        addBell(ONLINE_UID);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // One launch with one stored bell sends at least four requests; the refusal test asserts
        // exactly four.
        assertTrue(server.awaitRequests(4, 10000));
        String udid = server.getRequests().get(0).getParams().get("udid");
        // The server must hold exactly one registered udid, the one carried by the first request.
        assertEquals(Arrays.asList(udid), new ArrayList<>(server.getRegisteredUdids()));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), server.getRegistration(udid, "android").getToken());
        assertEquals(JPushInterface.getRegistrationID(app), server.getRegistration(udid, "jiguang").getToken());
        // channels also asserts a 200 answer for every matching request, so a refused mapping
        // fails here as well.
        assertEquals(Arrays.asList("android", "jiguang"), channels("mapping", ONLINE_UID));

        // A bell added through the AP flow is mapped on both channels as well
        activity.findViewById(R.id.id_main_options_iv).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.id_pop_ap).performClick();
        Intent addByAp = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddBellByApActivity.class.getName(), addByAp.getComponent().getClassName());
        // Hands MainActivity the wizard's result with a second uid, as AddBellByApActivity would.
        // Idling the looper then runs the add.
        shadowOf(activity).receiveResult(addByAp, Activity.RESULT_OK, new Intent().putExtra("uid", ASLEEP_UID));
        shadowOf(Looper.getMainLooper()).idle();
        // Waits for at least ten requests in total, so the new bell's mapping requests are in
        // before channels reads them.
        assertTrue(server.awaitRequests(10, 10000));
        assertEquals(Arrays.asList("android", "jiguang"), channels("mapping", ASLEEP_UID));

        // another phone, with the serial and Wi-Fi MAC current Android gives apps, gets its own udid
        PushHelper.deviceId = null;
        app.getSharedPreferences("PUSH_PRE_NAME", Context.MODE_PRIVATE).edit().clear().commit();
        assertNotEquals(udid, PushHelper.getDeviceId(app));
    }

    @Test
    public void refusedPushRequestIsOnlyLogged() throws Exception {
        // A path the server does not serve, so every request is answered 404.
        System.setProperty("push.server.url", "http://127.0.0.1:" + server.getPort() + "/elsewhere");
        addBell(ONLINE_UID);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(server.awaitRequests(4, 10000));
        for (PushServer.Request request : server.getRequests()) {
            assertEquals(404, request.getStatus());
        }
        // Polled because the log lines appear only after the answers come back. Each line is
        // matched by prefix, ignoring whatever follows.
        waitFor("refusals logged", () -> logged("jiguang tutk push client succ 404")
                && logged("android tutk push map succ " + ONLINE_UID + " ; 404"));
        // A refusal must neither finish the activity nor cause retries, which the exact count of
        // four confirms.
        assertFalse(activity.isFinishing());
        assertEquals(4, server.getRequests().size());
    }

    /** The os (push channel) of each accepted request with this cmd for uid, sorted. */
    private List<String> channels(String cmd, String uid) {
        List<String> os = new ArrayList<>();
        for (PushServer.Request request : server.getRequests()) {
            if (cmd.equals(request.getCmd()) && uid.equals(request.getParams().get("uid"))) {
                assertEquals(200, request.getStatus());
                os.add(request.getParams().get("os"));
            }
        }
        // Sorted so the comparison does not depend on which channel's request arrived first.
        Collections.sort(os);
        return os;
    }

    private static boolean logged(String start) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Prefix match, so anything appended after the expected text is ignored.
            if (item.msg.startsWith(start)) {
                return true;
            }
        }
        return false;
    }
}
