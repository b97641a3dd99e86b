/*
 * Forwards info and error messages to android.util.Log with caller-supplied tags.
 */
package com.bp.adp.sdk.utils;

import android.util.Log;

/** 广告SDK的日志 */
public class ADPLog {

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
