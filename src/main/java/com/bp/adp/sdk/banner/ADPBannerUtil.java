/*
 * Static entry points that start or stop the ad services. Banner and table ads start only when
 * HttpUtil reports a network connection. dismissBanner stops ADPBannerService through an explicit
 * intent, and initBannerService starts the common service without checking the network.
 */
package com.bp.adp.sdk.banner;

import android.content.Context;
import android.content.Intent;

import com.bp.adp.chapin.ADPCommonService;
import com.bp.adp.chapin.ADPTableAdService;
import com.bp.adp.sdk.utils.HttpUtil;

public class ADPBannerUtil {

	public static void initBannerService(Context context) {
		ADPCommonService.startADPCommonService(context);
	}
	/**
	 * @param isRelativeToTop 是否定位在顶部
	 * @param leftTopHeight 距离顶部高度
	 */
	public static void showBanner(Context context,boolean isRelativeToTop,int leftTopHeight) {
		boolean isConnected = HttpUtil.checkNetWorkStatus(context);
		if (isConnected) {
			ADPBannerService.startADPBannerService(context,isRelativeToTop, leftTopHeight);
		}
	}

	/**
	 * Stopping a service that is not running just returns false, so this can be called repeatedly.
	 */
	public static void dismissBanner(Context context) {
		Intent intent = new Intent(context, ADPBannerService.class);
		context.stopService(intent);
	}
	
	public static void showTableplague(Context context) {
		boolean isConnected = HttpUtil.checkNetWorkStatus(context);
		if (isConnected) {
			ADPTableAdService.startADPTableAdService(context);
		}
	}
}
