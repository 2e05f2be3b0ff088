/*
 * Receives Firebase token refresh callbacks and logs the newly issued token without storing it
 * anywhere.
 */
package com.solvodor.zrt.push.google;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.solvodor.lib.util.Logger;

public class MyIdService extends FirebaseInstanceIdService {

    /**
     * Called when the InstanceID token is updated.
     */
    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
        // Fetches the token again from Firebase rather than receiving it as an argument.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Logger.warn("firebase token refresh:" + refreshedToken);
    }

}
