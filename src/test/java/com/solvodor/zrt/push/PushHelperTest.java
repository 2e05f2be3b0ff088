/*
 * Covers what push handling drops or diverts. An identical JPush message sent twice is stored and
 * rung once. Calls arriving with KEY_ALLOW_NOTIFICATION off are neither stored nor shown on either
 * channel. A call for a uid with no stored bell sends an rm_mapping request to a local PushServer.
 * A call older than five minutes is only stored, while a motion event posts a notification.
 * storeBell gives each test one stored bell and the current time in seconds.
 */
package com.solvodor.zrt.push;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;
import com.solvodor.lib.IotcManager;
import com.solvodor.zrt.AppTestCase;
import com.solvodor.zrt.R;
import com.solvodor.zrt.push.google.MyMessagingService;
import com.solvodor.zrt.util.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import tpns.PushServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushHelperTest extends AppTestCase {
    /**
     * Never passed to addBell, so no stored bell has this uid.
     */
    private static final String UNKNOWN_UID = "SIMUNKNOWN0000000009";
    private Application app;
    private long now;

    @Before
    public void storeBell() {
        app = RuntimeEnvironment.getApplication();
        now = System.currentTimeMillis() / 1000;
        addBell(ONLINE_UID);
    }

    @Test
    public void duplicateAndDisallowedMessagesAreDropped() {
        String json = json(ONLINE_UID, 2000, now, "repeated call");
        IncomingPushTest.sendJPush(app, json);
        IncomingPushTest.sendJPush(app, json);
        assertEquals(1, IotcManager.getDatabase().findDevice(ONLINE_UID).getNotificationCount());
        assertEquals(1, IotcManager.getDatabase().queryMessages(null, null).size());
        // Consumes the first call screen, so the next read shows whether a second one was started.
        shadowOf(app).getNextStartedActivity();
        assertNull("one call screen only", shadowOf(app).getNextStartedActivity());

        // With the preference off, both channels are tried. The message count staying at 1 shows
        // that neither stored anything.
        Prefs.putBooleanPref("KEY_ALLOW_NOTIFICATION", false);
        Robolectric.setupService(MyMessagingService.class).onMessageReceived(new RemoteMessage.Builder("phone")
                .addData("uid", ONLINE_UID).addData("event_type", "2000").addData("event_time", String.valueOf(now))
                .addData("alert", "call while notifications are off").build());
        IncomingPushTest.sendJPush(app, json(ONLINE_UID, 2000, now, "call while notifications are off"));
        assertEquals(1, IotcManager.getDatabase().queryMessages(null, null).size());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void unknownUidIsUnmapped() throws Exception {
        PushServer server = new PushServer();
        // Port 0 lets the system pick a free port, which getPort reads back for the URL.
        server.start(0);
        // The previous value is kept so the finally block can put it back for later tests.
        String url = System.getProperty("push.server.url");
        System.setProperty("push.server.url", "http://127.0.0.1:" + server.getPort() + "/tpns");
        try {
            IncomingPushTest.sendJPush(app, json(UNKNOWN_UID, 2000, now, "call from a removed bell"));
            // The request goes out without blocking the broadcast, so this waits up to 5 s for it.
            assertTrue(server.awaitRequests(1, 5000));
            PushServer.Request request = server.getRequests().get(0);
            assertEquals("rm_mapping", request.getCmd());
            assertEquals(UNKNOWN_UID, request.getParams().get("uid"));
            // The udid sent must be this phone's id from PushHelper.getDeviceId.
            assertEquals(PushHelper.getDeviceId(app), request.getParams().get("udid"));
            assertEquals(0, IotcManager.getDatabase().queryMessages(null, null).size());
            assertNull(shadowOf(app).getNextStartedActivity());
        } finally {
            System.setProperty("push.server.url", url);
            server.stop();
        }
    }

    @Test
    public void lateCallIsOnlyStoredAndMotionIsNotified() {
        // 5 * 60 + 1 = 301 seconds old, one second past the five-minute window named in the
        // assertion message below.
        IncomingPushTest.sendJPush(app, json(ONLINE_UID, 2000, now - 5 * 60 - 1, "late call"));
        assertEquals(1, IotcManager.getDatabase().queryMessages("event_type=?", new String[]{"2000"}).size());
        assertEquals(1, IotcManager.getDatabase().findDevice(ONLINE_UID).getNotificationCount());
        assertNull("no call screen after 5 minutes", shadowOf(app).getNextStartedActivity());

        IncomingPushTest.sendJPush(app, json(ONLINE_UID, 1, now, "motion"));
        assertEquals(1, IotcManager.getDatabase().queryMessages("event_type=?", new String[]{"1"}).size());
        assertNull(shadowOf(app).getNextStartedActivity());
        // The motion event posts notification id 1. Its title starts with the motion_detection
        // string and a space, and its text is the bell's uid.
        Notification motion = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertTrue(shadowOf(motion).getContentTitle().toString().startsWith(app.getString(R.string.motion_detection) + " "));
        assertEquals(ONLINE_UID, shadowOf(motion).getContentText());
    }

    private static String json(String uid, int type, long time, String alert) {
        // The string is built without escaping, so a uid or alert must not contain quotes or
        // backslashes.
        return "{\"uid\":\"" + uid + "\",\"event_type\":" + type + ",\"event_time\":" + time + ",\"alert\":\"" + alert + "\"}";
    }
}
