/*
 * Stand-in for Firebase Instance ID (part of Firebase Cloud Messaging, a hosted service), written
 * for this project from its call sites: the service told when the token changes.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The stand-in's token never changes within a process (see FirebaseInstanceId), so nothing calls
 * onTokenRefresh except a test that creates the service and calls it.
 */
public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
