/*
 * Typed reads and writes on the app's private "DOOR" SharedPreferences file, reached through the
 * BellApplication instance.
 */
package com.solvodor.zrt.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.solvodor.zrt.application.BellApplication;

public class Prefs {
	private static SharedPreferences getPrefs() {
		return BellApplication.getInstance()
				.getSharedPreferences("DOOR", Context.MODE_PRIVATE);
	}

	public static boolean getBooleanPref(String key, boolean defValue) {
		return getPrefs().getBoolean(key, defValue);
	}

	public static void putBooleanPref(String key, boolean value) {
		// apply() updates the in-memory values at once and writes to disk in the background, so
		// callers don't block.
		getPrefs().edit().putBoolean(key, value).apply();
	}

	public static int getRingtonePosition() {
		// The default -1 is the value RingPlayer.playSound treats as the built-in doorbell sound.
		return getPrefs().getInt("KEY_CURRENT_USED_RINGTONE_POSITION", -1);
	}

	public static void saveRingtonePosition(int position) {
		getPrefs().edit().putInt("KEY_CURRENT_USED_RINGTONE_POSITION", position).apply();
	}
}
