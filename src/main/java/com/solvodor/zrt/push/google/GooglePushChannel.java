/*
 * Gives the shared push client the android os tag, the com.solvodor.zrt.google app id and the
 * cached Firebase token.
 */
package com.solvodor.zrt.push.google;

import com.solvodor.zrt.push.BasePushClient;

public class GooglePushChannel extends BasePushClient {

    @Override
    protected String getOs() {
        return "android";
    }

    @Override
    protected String getAppId() {
        return "com.solvodor.zrt.google";
    }

    @Override
    protected String getToken() {
        return GoogleServices.getToken();
    }

}
