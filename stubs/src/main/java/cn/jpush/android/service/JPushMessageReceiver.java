/*
 * Stand-in for the JPush Android SDK (hosted push service), written for this project from its call
 * sites: the receiver base class for the results of tag, alias and mobile-number operations.
 */
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushMessage;

/**
 * The callbacks do nothing here, as in the SDK; subclasses override them. Results only follow tag,
 * alias or mobile-number requests, which the project never makes and the stand-in does not offer, so
 * no broadcast carries one and onReceive has nothing to hand on.
 */
public abstract class JPushMessageReceiver extends BroadcastReceiver {

    /**
     * Empty here, whereas the SDK's onReceive reads the incoming broadcast and calls the matching
     * callback below.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
    }

    public void onTagOperatorResult(Context context, JPushMessage jPushMessage) {
    }

    public void onCheckTagOperatorResult(Context context, JPushMessage jPushMessage) {
    }

    public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
    }

    public void onMobileNumberOperatorResult(Context context, JPushMessage jPushMessage) {
    }
}
