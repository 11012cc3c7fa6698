/*
 * Wraps one private SharedPreferences file as a string key-value store; reading an absent key
 * gives an empty string, and getValue is the same as getString.
 */
package com.lanvelin.reservecar.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地保存的用户信息（账号、验证码、定位等）
 */
public class ImHelper {

	private static final String PREFS_NAME = "reservecar_im";

	private final SharedPreferences preferences;

	public ImHelper(Context context) {
		preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/** 读取，不存在时为空串 */
	public String getString(String key) {
		return preferences.getString(key, "");
	}

	public String getValue(String key) {
		return getString(key);
	}

	public void putString(String key, String value) {
		// apply updates the in-memory values at once and writes to disk in the background.
		preferences.edit().putString(key, value).apply();
	}
}
