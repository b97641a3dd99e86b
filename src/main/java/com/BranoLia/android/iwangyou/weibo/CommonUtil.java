/*
 * Stateless device helpers: one reads the Wi-Fi MAC address through WifiManager, the other scales
 * dp values to pixels by the display density.
 */
package com.BranoLia.android.iwangyou.weibo;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class CommonUtil {

	/** WLAN 的 MAC 地址，取不到时为 "" */
	public static String getLocalMacAddress(Context context) {
		// The service is taken from the application context so it keeps no reference to an
		// Activity.
		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifi == null) {
			return "";
		}
		WifiInfo info = wifi.getConnectionInfo();
		if (info == null || info.getMacAddress() == null) {
			return "";
		}
		return info.getMacAddress();
	}

	/** dp 转 px，四舍五入 */
	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds positive results: 3dp at density 1.5 is 4.5 + 0.5 =
		// 5.0, giving 5 px.
		return (int) (dpValue * scale + 0.5f);
	}
}
