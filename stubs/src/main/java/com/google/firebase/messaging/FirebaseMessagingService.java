/*
 * Stand-in for Firebase Cloud Messaging (hosted push service), written for this project from its call
 * sites: the service that receives messages.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * There is no FCM connection: runs and tests deliver a message by creating the subclass service and
 * calling onMessageReceived with a RemoteMessage made by RemoteMessage.Builder.
 */
public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
