package com.solvodor.zrt.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.solvodor.zrt.application.BellApplication;

public class Prefs {
	private static SharedPreferences getPrefs() {
		SharedPreferences sp = BellApplication.getInstance()
				.getSharedPreferences("DOOR", Context.MODE_PRIVATE);
		return sp;
	}

	public static boolean getBooleanPref(String key, boolean defValue) {
		boolean exists = getPrefs().getBoolean(key, defValue);
		return exists;
	}

	public static void putBooleanPref(String key, boolean b) {
		getPrefs().edit().putBoolean(key, b).apply();
	}

	public static int getRingtonePosition() {
		int ringtonePosition = getPrefs().getInt("KEY_CURRENT_USED_RINGTONE_POSITION", -1);
		return ringtonePosition;
	}

	public static void saveRingtonePosition(int position) {
		getPrefs().edit().putInt("KEY_CURRENT_USED_RINGTONE_POSITION", position).apply();
	}
}
