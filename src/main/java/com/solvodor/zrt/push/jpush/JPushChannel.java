package com.solvodor.zrt.push.jpush;

import cn.jpush.android.api.JPushInterface;

import com.solvodor.zrt.application.BellApplication;
import com.solvodor.zrt.push.BasePushClient;

/**
 * Reports the JPush registration id with the "jiguang" os tag and the app id com.solvodor.zrt.
 */
public class JPushChannel extends BasePushClient {

    @Override
    protected String getOs() {
        return "jiguang";
    }

    @Override
    protected String getAppId() {
        return "com.solvodor.zrt";
    }

    @Override
    protected String getToken() {
        return JPushInterface.getRegistrationID(BellApplication.getInstance());
    }

}
