/*
 * Supplies the callback object for IOTC calls. Each method only logs its arguments, so subclasses
 * override just the events they need, as checkOnline does for onLineResultCB. The @Keep
 * annotations stop build-time shrinking from removing the class or its methods.
 */
package com.solvodor.lib;

import android.support.annotation.Keep;

import com.solvodor.lib.util.Logger;

@Keep
public abstract class IOTCCallback
{
    @Keep
    public void onLineResultCB(int result, byte[] bytes)
    {
        Logger.debug("IOTC callback [parent] onLineResult Callback, result=" + result);
    }

    @Keep
    public void loginInfoCB(int logInfo)
    {
        Logger.debug("IOTC callback [parent] LoginInfo Callback, nLogInfo=" + logInfo);
    }

    @Keep
    public void sessionStatusCB(int sid, int errCode)
    {
        Logger.debug("IOTC callback [parent] SessionStatus Callback, nSID=" + sid + ", nErrCode=" + errCode);
    }

    @Keep
    public void ConnectModeChangeCB(int sid, int connMode)
    {
        Logger.debug("IOTC callback [parent] ConnectModeChangeCB Callback, nSID = " + sid + ", nConnMode = " + connMode);
    }
}
