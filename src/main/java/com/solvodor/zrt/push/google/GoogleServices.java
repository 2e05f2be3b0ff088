/*
 * Caches the Firebase instance token in a static field and checks whether Google Play services can
 * be used on this device.
 */
package com.solvodor.zrt.push.google;

import android.text.TextUtils;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.solvodor.lib.util.Logger;
import com.solvodor.zrt.application.BellApplication;

public class GoogleServices {
    /**
     * Starts empty so the first call fetches; a null or empty result from Firebase leaves it empty
     * and the next call tries again.
     */
    private static String token = "";

    public static String getToken() {
        // Holding the class lock makes concurrent first callers fetch once and share the result.
        synchronized (GoogleServices.class) {
            if (TextUtils.isEmpty(token)) {
                try {
                    FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
                    token = instanceId.getToken();

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }

        return token;
    }

    public static boolean isGoogleServiceAvailable() {
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(BellApplication.getInstance());
        Logger.debug("check google : " + status);

        // 0 means the Google services are available
        if (status == 0) {
            return true;
        }

        return false;
    }
}
