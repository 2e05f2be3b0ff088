/*
 * Shared push-server logic: register, map and unmap each forward to PushHelper with the subclass's
 * OS name and app id, plus the token for register, and pass a callback that only logs the outcome.
 * The requests run asynchronously, so these methods return before the server answers, the
 * callbacks run on OkHttp's dispatcher thread, and nothing retries on failure.
 */
package com.solvodor.zrt.push;

import android.content.Context;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import com.solvodor.lib.util.Logger;

public abstract  class BasePushClient implements PushClient {
	/**
	 * os  平台 信息  android/ios
	 * */
	private static String platform = "android";
	/**
	 * 应用包名
	 * */
	private static String appPackage = "com.solvodor.zrt.google";

	private static volatile AtomicBoolean initialized = new AtomicBoolean(false);
	private static volatile AtomicBoolean running = new AtomicBoolean(false);

	public BasePushClient(){

	}


	@Override
	public void register(final Context ctx) {
		PushHelper.registerClient(ctx, getOs(), getToken(), getAppId(), new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				Logger.error("tutk push client failed,"+e.getMessage());
			}

			@Override
			public void onResponse(Call call, Response response) {
				Logger.info(getOs()+" tutk push client succ "+response.code() +" , "+response.message());
				// Closing the response releases its body and returns the connection to OkHttp's
				// pool.
				response.close();
			}
		});

	}

	@Override
	public void map(final Context ctx, final String uid) {
		PushHelper.mapDevice(ctx, getOs(), uid, getAppId(), new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				Logger.error("tutk push map failed, "+uid+"\n"+e.getMessage());
			}

			@Override
			public void onResponse(Call call, Response response) {
				Logger.info(getOs()+" tutk push map succ "+uid+" ; "+response.code() +" , "+response.message());
				response.close();
			}
		});
	}

	@Override
	public void unmap(Context ctx, final String uid) {
		PushHelper.unmapDevice(ctx, getOs(), uid, getAppId(), new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				Logger.error("tutk push unmap failed, "+uid+"\n"+e.getMessage());
			}

			@Override
			public void onResponse(Call call, Response response) {
				Logger.error("tutk push unmap succ "+uid);
				response.close();
			}
		});
	}

	/**
	 * Subclasses supply the os, appid and token query values; a null token makes register send
	 * nothing and call neither callback method.
	 */
	protected abstract String getOs() ;

	protected abstract String getAppId() ;

	protected abstract String getToken();
}
