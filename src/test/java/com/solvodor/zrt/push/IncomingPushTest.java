/*
 * Checks that a doorbell call is handled the same way on both push channels: once as a JPush
 * custom-message broadcast and once through MyMessagingService. Each delivery must raise the
 * stored bell's notification count, store a message of event type 2000, and start
 * LiveVideoFullActivity in calling mode carrying that message. sendJPush is shared with
 * PushHelperTest.
 */
package com.solvodor.zrt.push;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.solvodor.lib.IotcManager;
import com.solvodor.lib.db.Message;
import com.solvodor.zrt.AppTestCase;
import com.solvodor.zrt.push.google.MyMessagingService;
import com.solvodor.zrt.ui.activity.LiveVideoFullActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class IncomingPushTest extends AppTestCase {

    @Test
    public void incomingPush() {
        Application app = RuntimeEnvironment.getApplication();
        addBell(ONLINE_UID);
        // Event time is in seconds and current, so the call arrives inside the window that still
        // opens a call screen.
        long now = System.currentTimeMillis() / 1000;

        sendJPush(app, "{\"uid\":\"" + ONLINE_UID + "\",\"event_type\":2000,\"event_time\":" + now
                + ",\"alert\":\"JPush call\"}");
        assertEquals(1, IotcManager.getDatabase().findDevice(ONLINE_UID).getNotificationCount());
        assertCallScreen("JPush call");

        Robolectric.setupService(MyMessagingService.class).onMessageReceived(new RemoteMessage.Builder("phone")
                .addData("uid", ONLINE_UID).addData("event_type", "2000").addData("event_time", String.valueOf(now))
                .addData("alert", "Google call").build());
        // The count keeps growing across channels: two calls give 2.
        assertEquals(2, IotcManager.getDatabase().findDevice(ONLINE_UID).getNotificationCount());
        assertCallScreen("Google call");
        assertEquals(2, IotcManager.getDatabase().queryMessages("event_type=?", new String[]{"2000"}).size());
    }

    /** Sends a custom message the way the JPush SDK hands it to the app. */
    static void sendJPush(Application app, String json) {
        Intent intent = new Intent("cn.jpush.android.intent.MESSAGE_RECEIVED");
        intent.addCategory(app.getPackageName());
        intent.putExtra("cn.jpush.android.EXTRA", json);
        app.sendBroadcast(intent);
        // Idling the main looper runs the receiver before the method returns, so callers can
        // assert right after sending.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertCallScreen(String alert) {
        // Takes the next started activity off the queue. Each call therefore consumes one screen,
        // and two calls in a row check two separate launches.
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LiveVideoFullActivity.class.getName(), call.getComponent().getClassName());
        assertEquals(ONLINE_UID, call.getStringExtra("uid"));
        assertTrue(call.getBooleanExtra("calling", false));
        Message message = (Message) call.getSerializableExtra("message");
        assertEquals(alert, message.getAlert());
        // Exactly one stored message may carry this alert, so reusing an alert within one test
        // would fail this check.
        List<Message> stored = IotcManager.getDatabase().queryMessages("alert=?", new String[]{alert});
        assertEquals(1, stored.size());
        assertEquals(2000, stored.get(0).getType());
    }
}
