/*
 * Talks to the push server and processes incoming push messages for bells. A client is chosen as
 * JPush or Google push from the locale and Google service availability. registerClient, mapDevice
 * and unmapDevice build GET query URLs carrying a stable per-install id from getDeviceId and send
 * them asynchronously through OkHttp. handleMessage takes a received PushMessage: for an unknown
 * bell it asks the server to unmap the uid; otherwise it raises the bell's call count, stores the
 * message, and then opens the live video screen for a call or shows a motion notification. The
 * cached device id, the chosen push type and the recent-message list are static state shared by
 * these methods.
 */
package com.solvodor.zrt.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.solvodor.lib.CameraDevice;
import com.solvodor.lib.IotcManager;
import com.solvodor.lib.db.Message;
import com.solvodor.lib.util.Logger;
import com.solvodor.zrt.R;
import com.solvodor.zrt.data.manager.BellDataManager;
import com.solvodor.zrt.push.google.GoogleServices;
import com.solvodor.zrt.push.google.GooglePushChannel;
import com.solvodor.zrt.push.jpush.JPushChannel;
import com.solvodor.zrt.ui.activity.LiveVideoFullActivity;
import com.solvodor.zrt.util.ConnectionHelper;
import com.solvodor.zrt.util.DateUtil;
import com.solvodor.zrt.util.Prefs;

import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class PushHelper {
	private static final String TAG = PushHelper.class.getSimpleName();
	private static boolean initialized = false;
	public static String packageName = "com.solvodor.zrt";
	/**
	 * Cached after the first getDeviceId call with a trailing "1" that the value stored in
	 * preferences lacks.
	 */
	public static String deviceId = null;
	/**
	 * 0-default
	 * 1-google push
	 * 2-jpush
	 * */
	private static int pushType = 0;
	/**
	 * Language code of the default locale, such as "en", sent as the lang parameter.
	 */
	public static String getLanguage() {
		return Locale.getDefault().getLanguage();
	}

	public static String getModelName() {
		// Spaces are the only characters escaped here, turned into %20 so the model fits in the
		// query string; a model "A B" is sent as "A%20B".
		String marketName = Build.MODEL;
		marketName = marketName.replace(" ", "%20");
		return marketName;
	}

	/**
	 * Newest-first soft references to recently handled messages, kept to at most 10 entries by
	 * isDuplicateMessage.
	 */
	private static List<SoftReference<PushMessage>> recentMessages = new ArrayList<>(5);

	public static PushClient createDefaultPushClient(){
		Locale locale = Locale.getDefault();
		PushClient client = null;
		// Locale.CHINA's language is "zh", so any Chinese-language locale, whatever its region,
		// uses JPush.
		if(locale.getLanguage()!=null&&locale.getLanguage().equals(Locale.CHINA.getLanguage())){
			Logger.info("China use jpush");
			pushType= 2;
			client=new JPushChannel();
		}else if(GoogleServices.isGoogleServiceAvailable()){
			Logger.info("foreign use google push");
			pushType= 1;
			client = new GooglePushChannel();
		}else{
			Logger.info("Do not support google service , use jpush");
			pushType=2;
			client= new JPushChannel();
		}
		return client;
	}
	
	/**
	 * Types 1 and 2 record that choice and build that client directly; any other value, such as 0,
	 * falls back to the locale-based choice.
	 */
	public static PushClient createPushClient(int pushType){
		PushClient client = null;
		if(pushType==1){
			PushHelper.pushType=1;
			client= new GooglePushChannel();
		}else if(pushType==2){
			PushHelper.pushType=2;
			client = new JPushChannel();
		}else{
			client= createDefaultPushClient();
		}
		return client;
	}
	
	
	/**
	 * The push server's URL: the system property push.server.url, by default the hosted server.
	 */
	private static String pushServerUrl() {
		return System.getProperty("push.server.url", "https://push.iotcplatform.com:7380/tpns");
	}

	public static synchronized void registerClient(final Context mContext, final String os, final String token, final String appId, final Callback callback) {

		// A null token returns without calling the callback, so the caller hears neither success
		// nor failure.
		if (token == null) {
			Log.e(TAG, "cmd client failed due to no gcm token!");
			return;
		}

		StringBuilder urlbuilder = new StringBuilder();
		// Values are appended to the query without URL encoding, so they must not contain
		// characters such as & or spaces; getModelName escapes spaces itself.
		urlbuilder.append(pushServerUrl()).append("?");
		//cmd=reg_client 命令参数必须设置
		urlbuilder.append("cmd=reg_client");
		//os 设备OS类型(Android)
		urlbuilder.append("&os=" + os);
		//appid 手机应用分配的APPID
		urlbuilder.append("&appid=" + appId);
		//udid 设备唯一识别码，建议取设备的IMEI与极光id，G+id
		urlbuilder.append("&udid=" + getDeviceId(mContext));
		//当前系统语言
		urlbuilder.append("&lang=" + getLanguage());
		//设备型号: MX5
		urlbuilder.append("&model=" + getModelName());
		//当前设备的通知token:令牌(极光ID,G+ID)
		urlbuilder.append("&token=" + token);
		//消息分流的目的设备 0 Phone Device; 1 PC Device
		urlbuilder.append("&dev=0");
		//消息轮询检测间隔，单位ms 0表示无需轮询
		urlbuilder.append("&interval=0");
		// http://push.iotcplatform.com:7380/tpns?cmd=reg_client&os=Linux&appid=test&udid=56779988&lang=en&model=x1000&token=xxxxyyyyzzz&dev=0&interval=0
		Log.i(TAG,"register: \n"+urlbuilder.toString());
		// enqueue runs the GET on OkHttp's dispatcher thread and this method returns at once;
		// synchronized covers only building and queuing the request, not its completion.
		OkHttpClient client = new OkHttpClient.Builder().build();
		Request request = new Request.Builder().url(urlbuilder.toString()).build();
		Call call = client.newCall(request);
		call.enqueue(callback);

	}

	public static synchronized void mapDevice(final Context mContext, final String os, final String uid, final String appId,
			final Callback callback) {

		// Only null is rejected; an empty uid is still sent.
		if (uid == null) {
			Log.e(TAG, "map: failed due to empty uid");
			return;
		}

		StringBuilder urlbuilder = new StringBuilder();
		urlbuilder.append(pushServerUrl()).append("?");
		//cmd=mapping 命令参数必须设置
		urlbuilder.append("cmd=mapping");
		//os 设备OS类型(Android)
		urlbuilder.append("&os=" + os);
		//appid 手机应用分配的APPID
		urlbuilder.append("&appid=" + appId);
		//IOTC的UID
		urlbuilder.append("&uid=" + uid);
		//udid 设备唯一识别码，建议取设备的IMEI与UID的组合
		urlbuilder.append("&udid=" + getDeviceId(mContext));
		//消息轮询检测间隔，单位ms 0表示无需轮询
		urlbuilder.append("&interval=0");
		//http://push.iotcplatform.com:7380/tpns?cmd=mapping&os=Linux&appid=test&uid=AAAااBB-333324-LLLKK&udid=56779988&interval=0
		Log.i(TAG,"mapping: \n"+urlbuilder.toString());
		OkHttpClient client = new OkHttpClient.Builder().build();
		Request request = new Request.Builder().url(urlbuilder.toString()).build();
		Call call = client.newCall(request);
		call.enqueue(callback);

	}

	public static synchronized void unmapDevice(final Context mContext, final String os, final String uid, final String appId, final Callback callback) {

		// Same null-only check as mapDevice; the request below uses cmd=rm_mapping and carries no
		// interval parameter.
		if (uid == null) {
			Log.e(TAG, "map: failed due to empty uid");
			return;
		}

		StringBuilder urlbuilder = new StringBuilder();
		urlbuilder.append(pushServerUrl()).append("?");
		//cmd=rm_mapping 命令参数必须设置
		urlbuilder.append("cmd=rm_mapping");
		//os 设备OS类型(Android)
		urlbuilder.append("&os=" + os);
		//appid 手机应用分配的APPID
		urlbuilder.append("&appid=" + appId);
		//IOTC的UID
		urlbuilder.append("&uid=" + uid);
		//udid 设备唯一识别码，建议取设备的IMEI与UID的组合
		urlbuilder.append("&udid=" + getDeviceId(mContext));
		//http://push.iotcplatform.com:7380/tpns?cmd=rm_mapping&os=Linux&appid=test&uid= AAAااBB-333324-LLLKK&udid=56779988
		Log.i(TAG,"rm_mapping: \n"+urlbuilder.toString());
		OkHttpClient client = new OkHttpClient.Builder().build();
		Request request = new Request.Builder().url(urlbuilder.toString()).build();
		Call call = client.newCall(request);
		call.enqueue(callback);

	}

// generate unique stable device id.
public static String getDeviceId(Context context) {
	// Lookup order: the in-memory value, then the PUSH_PRE_NAME preference, then a freshly built
	// id that is saved for later runs.
	if (deviceId == null) {
		SharedPreferences settings = context.getSharedPreferences("PUSH_PRE_NAME", Context.MODE_PRIVATE);
		deviceId = settings.getString("device_imei", null);
		if (deviceId == null) {
			String serial = null;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				// On API levels below GINGERBREAD the serial stays null and the random fallback
				// below runs.
				serial = Build.SERIAL;
			}
			// Current Android versions report the serial as "unknown" to apps, the same on every phone.
			if (serial == null || serial.equals("") || serial.equals(Build.UNKNOWN)) {
				// 八个随机数之和，不足八位时补足
				int randomnum = 0;
				for (int i = 0; i < 8; i++) {
					// Term i lies between 1 and 10^i, so term 0 is always 1 and the sum of the
					// eight terms ranges from 8 to 11111111.
					randomnum += (int) (Math.random() * Math.pow(10, i) + 1);
				}
				// Sums below 10000000 get 10000000 added, so the result always has eight digits,
				// which substring(4) and substring(0, 4) below rely on; for example 523 becomes
				// 10000523.
				serial = String.valueOf(randomnum < 10000000 ? randomnum + 10000000 : randomnum);
			}
			String szImei;
			String wifiMac;
			WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			if (wifi != null) {
				WifiInfo info = wifi.getConnectionInfo();
				if (info != null) {
					wifiMac = info.getMacAddress();
				} else {
					wifiMac = null;
				}
			} else {
				wifiMac = null;
			}

			// Current Android versions give apps the same dummy MAC on every phone, so it counts as none.
			if (wifiMac == null || wifiMac.equals("") || wifiMac.equals("02:00:00:00:00:00")) {
				// Without a usable MAC the current local time in this pattern is used, which
				// becomes 14 digits once the colons are removed.
				szImei = new SimpleDateFormat("yyyy:MM:dd:HH:mm:ss").format(new Date(System.currentTimeMillis()));
			} else {
				szImei = wifiMac;
			}
			// A MAC shrinks to 12 hex digits here, a timestamp to 14.
			szImei = szImei.replace(":", "");
			// Interleaves both parts: "AN", the first six characters of szImei, serial from index
			// 4, the rest of szImei, then serial's first four characters. With serial 12345678 and
			// a 14-digit timestamp T this gives AN + T[0..6) + 5678 + T[6..14) + 1234, 24
			// characters in all.
			deviceId = "AN" + szImei.substring(0, 6) + serial.substring(4) + szImei.substring(6, szImei.length()) + serial.substring(0, 4);
			// apply writes asynchronously; the in-memory value serves the rest of this run.
			settings.edit().putString("device_imei", deviceId).apply();
		}
		// The "1" is appended only to the in-memory copy each time it is loaded, so the stored id
		// never carries it and the value sent stays the same across runs.
		deviceId = deviceId + "1";
	}
	return deviceId;
}

	public static boolean isNotificationAllowed() {
		// A missing preference means notifications are allowed.
		return Prefs.getBooleanPref("KEY_ALLOW_NOTIFICATION", true);
	}

	/**
	 * Returns true when an equal message, by PushMessage.equals, is among the remembered ones;
	 * otherwise records it as newest and returns false. A null message is never a duplicate and is
	 * not recorded, and entries the garbage collector has cleared are skipped, so an older message
	 * can be treated as new again.
	 */
	public static synchronized boolean isDuplicateMessage(PushMessage message) {
		if (message != null) {
			for (SoftReference<PushMessage> msgRef : recentMessages) {
				if (msgRef != null && msgRef.get() != null) {
					if (message.equals(msgRef.get())) {
						Logger.info("this message is already handled!");
						return true;
					}
				}
			}
			// Drops the oldest entries from the end so that at most 10 remain after the add below.
			while (recentMessages.size() >= 10) {
				recentMessages.remove(recentMessages.size() - 1);
			}
			recentMessages.add(0, new SoftReference<>(message));
		}
		return false;
	}

	public static void handleMessage(Context ctx, PushMessage message) {
		if (message != null) {
			// 0. 未绑定的设备忽略
			CameraDevice cd = IotcManager.getDatabase().findDevice(message.getUid());
			if(cd==null){
				Logger.info("not exists bell ,return and unmap it");
				// push 取消
				PushHelper.createDefaultPushClient().unmap(ctx, message.getUid());
				return;
			}
			// 1. 更新使用次数
			incrementCallCount(message.getUid());

			//2. 保存到消息列表
			//2.1 保存数据到数据库
			Message bm = saveMessage(message.getUid(), message.getEvent_type(), message.getAlert(), message.getEvent_time());

			// 2000 is a call and opens live video, 1 shows a motion notification, and any other
			// type is only counted and stored.
			if (message.getEvent_type() == 2000) {
				// 接收处理call
				handleCall(ctx, bm,message);
			} else if (message.getEvent_type() == 1) {
				showNotification(ctx, message);
			}
		}
	}

	/**
	 * Builds a Message from the push fields, inserts it into the database and returns the same
	 * object for handleCall.
	 */
	private static Message saveMessage(String uid, int type, String alert, long time) {
		Message bm = new Message();
		bm.setUid(uid);
		bm.setType(type);
		bm.setAlert(alert);
		bm.setTime(time);
		IotcManager.getDatabase().insertMessage(bm);
		return bm;
	}

	/**
	 * notificationCount serves as a call counter. The cached object is preferred so cache and database stay
	 * in step; a bell found only in the database is added to the cache.
	 */
	private static void incrementCallCount(String uid) {
		boolean isLocal = true;
		CameraDevice cd = BellDataManager.getInstance().getBellByUid(uid);

		if (cd == null) {
			cd = IotcManager.getDatabase().findDevice(uid);
			isLocal = false;
		}
		if (cd != null) {
			cd.setNotificationCount(cd.getNotificationCount() + 1);
			if (!isLocal) {
				// saveBell replaces any cached bell with the same uid or appends this one.
				BellDataManager.getInstance().saveBell(cd);
			}
			IotcManager.getDatabase().saveDevice(cd);
		}
	}

	
	/**
	 * 显示消息提示
	 * 
	 * @param ctx
	 * @param message
	 */
	private static void showNotification(Context ctx, PushMessage message) {
		message.getAlert();
		int push_id = message.getEvent_type();
		long trigger_time = message.getEvent_time();
		String uid = message.getUid();
		// 触发时间
		String time = DateUtil.formatTime(trigger_time * 1000, "HH:mm:ss");

		// 延时的Intent
		Intent onClickIntent = new Intent(ctx, LiveVideoFullActivity.class);
		onClickIntent.putExtra("uid", uid);
		onClickIntent
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Request code 3463 with FLAG_CANCEL_CURRENT cancels any earlier pending intent for this
		// activity under that code, so only the newest notification's tap target stays valid and
		// it carries the newest uid.
		PendingIntent pendingIntent = PendingIntent.getActivity(ctx,
				3463, onClickIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);

		NotificationManager notificationManager = (NotificationManager) ctx
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder = NotificationHelper.createNotificationBuilder(ctx);
		builder.setContentIntent(pendingIntent);

		builder.setContentTitle(ctx.getString(R.string.motion_detection)
				+ " "
				+ time);
		// uid 获取门铃名称
		CameraDevice localCD = BellDataManager.getInstance().getBellByUid(uid);
		String dispName = ConnectionHelper.getDisplayName(localCD);
		builder.setContentText(dispName);

		// showNotification is reached only for event type 1, so the id is always 1 and each motion
		// alert replaces the previous one.
		notificationManager.notify(push_id, builder.build());
	}

	/**
	 * Takes milliseconds. Anything below 3,600,000, one hour's worth of milliseconds, counts as an
	 * invalid time and is reported as too late.
	 */
	private static boolean isCallTooLate(long trigger_time) {
		// 时间戳过小视为无效
		if (trigger_time < 1000 * 60 * 60) {
			return true;
		}
		long currentTime = System.currentTimeMillis();

		// 超过五分钟丢弃
		if (Long.compare(currentTime - trigger_time, 1000 * 60 * 5) > 0) {
			return true;
		} else {
			return false;
		}
	}

	private static void handleCall(Context ctx, Message message, PushMessage push) {
		String uid = push.getUid();
		long trigger_time = push.getEvent_time();
		// A zero time skips the age check, so the call always goes through; any other time is
		// converted from seconds to milliseconds first.
		if (trigger_time != 0 && isCallTooLate(trigger_time * 1000)) {
			Logger.info("ignore calling due to time too late , calling at " + trigger_time * 1000
					+ " ,now is " + System.currentTimeMillis());
			return;
		}
		long currentTime = System.currentTimeMillis();

		Logger.info("calling delayed " + (currentTime - trigger_time * 1000) + "ms, calling at " + trigger_time * 1000
				+ " , time now is " + currentTime);
		Logger.info("user call ,start live video activity");
		// Opens the full-screen live video for this uid, passing along the stored message record.
		LiveVideoFullActivity.startCall(ctx, uid, message);

	}

}
