/*
 * Receives JPush results of tag, alias and mobile number operations, letting the base class handle
 * each one and then logging only the callback name, not the result it carries.
 */
package com.solvodor.zrt.push.jpush;

import android.content.Context;

import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.service.JPushMessageReceiver;

import com.solvodor.lib.util.Logger;

public class JpushMessageReceiver extends JPushMessageReceiver {

    @Override
    public void onTagOperatorResult(Context context, JPushMessage jPushMessage) {
        // Calling super first keeps the base receiver's handling ahead of the log line.
        super.onTagOperatorResult(context,jPushMessage);
        Logger.debug("onTagOperatorResult ");

    }

    @Override
    public void onCheckTagOperatorResult(Context context, JPushMessage jPushMessage) {
        super.onCheckTagOperatorResult(context,jPushMessage);
        Logger.debug("onCheckTagOperatorResult ");

    }

    @Override
    public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
        super.onAliasOperatorResult(context,jPushMessage);
        Logger.debug("onAliasOperatorResult ");

    }

    @Override
    public void onMobileNumberOperatorResult(Context context, JPushMessage jPushMessage) {
        super.onMobileNumberOperatorResult(context,jPushMessage);
        Logger.debug("onMobileNumberOperatorResult ");

    }
}
