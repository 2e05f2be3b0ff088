/*
 * Stand-in for the JPush Android SDK (hosted push service), written for this project from its call
 * sites. There is no push connection: messages reach the app as the SDK would deliver them, as a
 * broadcast with action cn.jpush.android.intent.MESSAGE_RECEIVED and the JSON in the extra
 * cn.jpush.android.EXTRA, which runs and tests send themselves.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public class JPushInterface {
    private static final String TAG = "JPushStandIn";
    private static final String PREFS_NAME = "cn.jpush.android.stand_in";
    private static final String KEY_REGISTRATION_ID = "registration_id";

    /** When set, the stand-in logs what it does. */
    private static volatile boolean debugMode = false;

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    /**
     * Makes sure this install has its registration id.
     */
    public static void init(Context context) {
        String id = getRegistrationID(context);
        if (debugMode) {
            Log.d(TAG, "init, registration id " + id);
        }
    }

    /**
     * The stand-in offers no stopPush, so push is never stopped and there is nothing to resume.
     */
    public static void resumePush(Context context) {
        if (debugMode) {
            Log.d(TAG, "resumePush");
        }
    }

    /**
     * The id is made once per install (32 hex digits, safe in a URL query) and kept in
     * SharedPreferences, so it stays the same across process starts until the app data is cleared.
     */
    public static synchronized String getRegistrationID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_REGISTRATION_ID, null);
        if (id == null) {
            // The id is made here on the device, whereas in the SDK the JPush server assigns it
            // when registration completes and there is no id to give before that.
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_REGISTRATION_ID, id).commit();
            if (debugMode) {
                Log.d(TAG, "registration id made: " + id);
            }
        }
        return id;
    }
}
