/*
 * Wraps one private preference file named adp_pref; instance builds a new wrapper on each call,
 * but every wrapper reads and writes that same file.
 */
package com.BranoLia.android.iwangyou.weibo;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 偏好设置读写（SharedPreferences）
 */
public class PrefUtil {
	private static final String PREF_NAME = "adp_pref";
	private SharedPreferences mPref;

	private PrefUtil(Context context) {
		// Falls back to the given context when no application context is available.
		Context app = context.getApplicationContext();
		mPref = (app != null ? app : context).getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public static PrefUtil instance(Context context) {
		return new PrefUtil(context);
	}

	public void setPref(String key, String value) {
		// commit writes synchronously and its boolean result is dropped, so a failed write is not
		// reported.
		mPref.edit().putString(key, value).commit();
	}

	/** 未保存时返回 "" */
	public String getPref(String key) {
		return mPref.getString(key, "");
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
