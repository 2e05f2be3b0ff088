/*
 * Stand-in for Firebase Instance ID (part of Firebase Cloud Messaging, a hosted service), written
 * for this project from its call sites. There is no Firebase backend: the token is the stand-in's
 * own.
 */
package com.google.firebase.iid;

import java.util.UUID;

/**
 * getToken takes no Context, so the stand-in has nowhere of the app's to keep the token: it is made
 * on the first call (32 hex digits, safe in a URL query) and kept in memory for the life of the
 * process. A new process gets a new token, as after a token refresh; the stand-in itself never calls
 * onTokenRefresh.
 */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private String token;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getToken() {
        if (token == null) {
            // The SDK's getToken can return null while a token is still being fetched; this one
            // never does.
            token = UUID.randomUUID().toString().replace("-", "");
        }
        return token;
    }
}
