/*
 * Lazily created singleton that packs build and display facts into a DeviceInfoBean; getInstance
 * is synchronized, so concurrent first calls still create a single instance.
 */
package com.BranoLia.android.iwangyou.weibo;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

public class PackageUtil {
	private static PackageUtil mInstance;

	private PackageUtil() {
	}

	public static synchronized PackageUtil getInstance() {
		if (mInstance == null) {
			mInstance = new PackageUtil();
		}
		return mInstance;
	}

	/** 本机型号、系统版本、屏幕宽高（px）与 API 级别 */
	public DeviceInfoBean getDeviceInfo(Context context) {
		// The pixel sizes follow the current orientation, so width and height swap after a
		// rotation.
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return new DeviceInfoBean(Build.MODEL, Build.VERSION.RELEASE, dm.widthPixels, dm.heightPixels,
				Build.VERSION.SDK_INT);
	}
}
