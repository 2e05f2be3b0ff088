/*
 * Reads the app's own package info from PackageManager to build version strings for display, each
 * falling back to "1.0" when the package lookup fails. isDebug supplies the debug flag that
 * getVersionName and getBuildInfo append, by reading the DEBUG constant of the BuildConfig class
 * found under the app's package name.
 */
package com.solvodor.zrt.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;

import java.lang.reflect.Field;

public class AppInfo {
	public static String getVersionName(Context context) {
		PackageManager packageManager = context.getPackageManager();
		String versionName;
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			// Example: version name "2.3.1" in a debug build gives "2.3.1 debug"; release builds
			// get no suffix.
			versionName = packageInfo.versionName + (isDebug(context) ? " debug" : "");
		} catch (NameNotFoundException e) {
			e.printStackTrace();
			versionName = "1.0";
		}
		return versionName;
	}

	public static String getMajorMinorVersion(Context context) {
		PackageManager packageManager = context.getPackageManager();
		String version;
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			String versionName = packageInfo.versionName;
			// Splits on literal dots (the regex needs the escape) and keeps all but the last
			// component, so "2.3.1" gives "2.3", while a name with no dot, such as "5", leaves the
			// builder empty and returns "".
			String[] split = versionName.split("\\.");
			int len = split.length;
			StringBuilder builder = new StringBuilder();
			// All components except the last one
			for (int i = 0; i < len - 1; i++) {
				builder.append(split[i]).append(".");
			}
			if (builder.length() > 0) {
				builder.deleteCharAt(builder.length() - 1);
			}
			version = builder.toString();
		} catch (NameNotFoundException e) {
			e.printStackTrace();
			version = "1.0";
		}
		return version;
	}

	/**
	 * Version name and code, debug or release, and the device model and Android version, for
	 * the help screen's long press.
	 */
	public static String getBuildInfo(Context context) {
		PackageManager packageManager = context.getPackageManager();
		String buildInfo;
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			buildInfo = packageInfo.versionName + " (" + packageInfo.versionCode + ")";
		} catch (NameNotFoundException e) {
			e.printStackTrace();
			buildInfo = "1.0";
		}
		// Unlike getVersionName, " release" is spelled out, and the device line is added even when
		// the lookup failed, so a failure still gives "1.0 release" followed by the model and
		// Android version.
		return buildInfo + (isDebug(context) ? " debug" : " release")
				+ "\n" + Build.MODEL + ", Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
	}

	public static boolean isDebug(Context context) {
		boolean debug = false;
		try {
			// Any failure to find the class or field, or to read it, is logged and leaves the
			// result false, so a failed lookup reads as a release build.
			Class<?> cls = Class.forName(context.getPackageName() + ".BuildConfig");
			Field field = cls.getField("DEBUG");
			field.setAccessible(true);
			debug = field.getBoolean(null);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return debug;
	}
}
