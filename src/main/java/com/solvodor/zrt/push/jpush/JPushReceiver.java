/*
 * Receives JPush broadcasts and, for custom messages, parses the extra JSON into a PushMessage and
 * hands it to PushHelper. onReceive first checks PushHelper.isNotificationAllowed, then dispatches
 * on the intent action: registration, notification, open, rich push and connection events are only
 * logged, and only MESSAGE_RECEIVED goes on through handleExtras and handlePushMessage.
 * describeBundle renders the extras for logging, expanding the extra JSON into one entry per key.
 */
package com.solvodor.zrt.push.jpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.alibaba.fastjson.JSON;
import com.solvodor.lib.util.Checks;
import com.solvodor.lib.util.Logger;
import com.solvodor.zrt.push.PushHelper;
import com.solvodor.zrt.push.PushMessage;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class JPushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any exception thrown in this method ends in the catch below, which logs it, including a
        // null extras bundle.
        try {
            Bundle bundle = intent.getExtras();

            // The check runs before the action switch, so while notifications are disallowed even
            // registration and connection broadcasts are only dumped and ignored.
            if (!PushHelper.isNotificationAllowed()) {
                Logger.debug("not allow notification :\n" + describeBundle(bundle));
                return;
            }

            if ("cn.jpush.android.intent.REGISTRATION".equals(intent.getAction())) {
                String regId = bundle.getString("cn.jpush.android.REGISTRATION_ID");
                Logger.debug("[MyReceiver] 接收Registration Id : " + regId);

            } else if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(intent.getAction())) {
                Logger.debug("[jiguang] 接收到推送下来的自定义消息: " + describeBundle(bundle));
                handleExtras(context, bundle);

            } else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(intent.getAction())) {
                Logger.info("[MyReceiver] 接收到推送下来的通知");
                int notificationId = bundle.getInt("cn.jpush.android.NOTIFICATION_ID");
                Logger.info("[MyReceiver] 接收到推送下来的通知的ID: " + notificationId);

            } else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent.getAction())) {
                Logger.info("[MyReceiver] 用户点击打开了通知");

            } else if ("cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK".equals(intent.getAction())) {
                Logger.debug("[MyReceiver] 用户收到到RICH PUSH CALLBACK: "
                        + bundle.getString("cn.jpush.android.EXTRA"));

            } else if ("cn.jpush.android.intent.CONNECTION".equals(intent.getAction())) {
                // Read from the intent with a false default, so a missing flag is logged as
                // disconnected.
                boolean connected = intent.getBooleanExtra("cn.jpush.android.CONNECTION_CHANGE", false);
                Logger.info("[MyReceiver]" + intent.getAction() + " connected state change to "
                        + connected);
            } else {
                Logger.info("[MyReceiver] Unhandled intent - " + intent.getAction());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Parses the custom message carried in the extras
    private void handleExtras(Context context, Bundle bundle) {
        // A null bundle or an empty extra string ends here without handling.
        if (null != bundle) {
            String msg = bundle.getString("cn.jpush.android.EXTRA");

            if (!Checks.isEmptyString(msg)) {
                handlePushMessage(context, msg);
            }
        }
    }

    /**
     * Parsing and the duplicate check sit inside the try, so bad JSON just returns; handleMessage
     * is outside it, so its exceptions reach the catch in onReceive.
     */
    private void handlePushMessage(Context context, String msg) {
        PushMessage push;
        try {
            push = JSON.parseObject(msg, PushMessage.class);
            Logger.debug("push object = \n" + push);

            if (PushHelper.isDuplicateMessage(push)) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        PushHelper.handleMessage(context, push);
    }

    /**
     * Each key is read with its expected type: the notification id as int, the connection flag as
     * boolean and other values as strings. The extra is parsed as a JSON object and logged once
     * per inner key, so {"a":1,"b":"x"} gives two lines; an empty extra is skipped and unparseable
     * JSON only logs a warning.
     */
    private static String describeBundle(Bundle bundle) {
        StringBuilder sb = new StringBuilder();
        for (String key : bundle.keySet()) {
            if (key.equals("cn.jpush.android.NOTIFICATION_ID")) {
                sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));

            } else if (key.equals("cn.jpush.android.CONNECTION_CHANGE")) {
                sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));

            } else if (key.equals("cn.jpush.android.EXTRA")) {
                if (Checks.isEmptyString(bundle.getString("cn.jpush.android.EXTRA"))) {
                    Logger.debug("This message has no Extra data");
                    continue;
                }

                try {
                    JSONObject json = new JSONObject(bundle.getString("cn.jpush.android.EXTRA"));
                    Iterator<String> it = json.keys();

                    while (it.hasNext()) {
                        String myKey = it.next();
                        sb.append("\nkey:" + key + ", value: [" + myKey + " - "
                                + json.optString(myKey) + "]");
                    }
                } catch (JSONException e) {
                    Logger.warn("Get message extra JSON error!");
                }

            } else {
                // Bundle.getString gives null for a value that is not a String, so such entries
                // log as null.
                sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
            }
        }
        return sb.toString();
    }
}
