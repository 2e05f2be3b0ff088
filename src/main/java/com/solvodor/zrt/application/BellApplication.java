/*
 * Application entry point that keeps a static handle to itself, reads whether the build is
 * debuggable, then starts the logger, the device library and JPush in that order. The debug flag
 * is read first because Logger.setDebug and JPush's debug mode both use it.
 */
package com.solvodor.zrt.application;

import android.content.pm.ApplicationInfo;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.solvodor.lib.IotcManager;
import com.solvodor.lib.util.Logger;

public class BellApplication extends MultiDexApplication{

	/**
	 * Set in onCreate; getInstance returns null before onCreate runs.
	 */
	private static BellApplication instance = null;
	public static boolean debuggable = false;
	@Override
	public void onCreate() {
		super.onCreate();
		BellApplication.instance=this;
		initDebugFlag();
		Logger.init(this);
		Logger.setDebug(debuggable);
		IotcManager.init(this);
		initJPush();
	}


	private void initDebugFlag() {
		// Non-zero when the manifest marks the app debuggable.
		boolean debuggable = (0 != (this.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        Log.i("BellApplicaiton", "setDebugFlag: debuggable = " + debuggable);
        BellApplication.debuggable = debuggable;
    }
	
	private void initJPush(){
		JPushInterface.setDebugMode(debuggable);
		JPushInterface.init(this);
		JPushInterface.resumePush(this);
	}

	
	public static BellApplication getInstance(){
		return instance;
	}


}
