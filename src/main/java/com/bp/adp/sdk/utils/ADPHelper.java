/*
 * Builds form parameters, sends them through HttpUtil.sendPost and forwards the response text to
 * the caller's Handler with a what code per endpoint. Every request carries the stored product id,
 * a fixed platform value and the Wi-Fi MAC; the three statistics calls add the ad id. Because
 * onSuccess runs on HttpUtil's worker thread, the Message is what moves the result onto the
 * Handler's own thread.
 */
package com.bp.adp.sdk.utils;

import android.content.Context;
import android.os.Handler;

import com.BranoLia.android.iwangyou.weibo.CommonUtil;
import com.BranoLia.android.iwangyou.weibo.PrefUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 与广告服务器的交互：取广告列表、上报展示、点击与下载。每个请求都在后台线程 POST，
 * 成功时把服务器的响应正文作为 obj 发给 handler（what 见下），失败时只记日志。
 */
public class ADPHelper {

	private static final String BASE = "http://adpsdkapi.example/index.php/ads/";

	/**
	 * These what codes let one Handler tell the five replies apart: a caller switches on msg.what
	 * and reads msg.obj as the body String.
	 */
	private static final int WHAT_BANNER_LIST = 0;
	private static final int WHAT_CHAPIN_LIST = 1;
	private static final int WHAT_SHOW_NUM = 2;
	private static final int WHAT_CLICK_NUM = 3;
	private static final int WHAT_DOWNLOAD_NUM = 4;

	/** banner 广告列表 → what 0 */
	public static void getBannerImageUrls(Context context, Handler handler) {
		post(BASE + "adBanner/getBannerList", baseParams(context), handler, WHAT_BANNER_LIST);
	}

	/** 插屏广告列表 → what 1 */
	public static void getChaPinImageUrls(Context context, Handler handler) {
		post(BASE + "adTable/getTableList", baseParams(context), handler, WHAT_CHAPIN_LIST);
	}

	/** 上报一次展示 → what 2 */
	public static void saveImageShowNum(Context context, String adId, Handler handler) {
		post(BASE + "adStatistics/saveShowNum", adParams(context, adId), handler, WHAT_SHOW_NUM);
	}

	/** 上报一次点击 → what 3 */
	public static void saveImageClickNum(Context context, String adId, Handler handler) {
		post(BASE + "adStatistics/saveClickNum", adParams(context, adId), handler, WHAT_CLICK_NUM);
	}

	/** 上报一次下载完成 → what 4 */
	public static void saveDownloadNum(Context context, String adId, Handler handler) {
		post(BASE + "adStatistics/saveDownloadNum", adParams(context, adId), handler, WHAT_DOWNLOAD_NUM);
	}

	private static Map<String, String> baseParams(Context context) {
		Map<String, String> params = new HashMap<String, String>();
		// Read from preference key productid; when it was never saved, PrefUtil returns "" and the
		// field is sent empty.
		params.put("product_id", PrefUtil.instance(context).getPref("productid"));
		params.put("platform", "2");
		params.put("mac", CommonUtil.getLocalMacAddress(context));
		return params;
	}

	private static Map<String, String> adParams(Context context, String adId) {
		// Starts from a fresh map on each call, so adding ad_id never leaks into another request.
		Map<String, String> params = baseParams(context);
		params.put("ad_id", adId);
		return params;
	}

	private static void post(String url, Map<String, String> params, final Handler handler, final int what) {
		HttpUtil.sendPost(url, params, new HttpUtil.Listener() {
			@Override
			public void onSuccess(String ret) {
				if (handler != null) {
					// A null handler drops the reply, but the request is still sent.
					handler.obtainMessage(what, ret).sendToTarget();
				}
			}

			@Override
			public void onFailure() {
				// The caller's Handler receives nothing on failure, so it cannot tell a failed
				// request from one still pending.
				ADPLog.e("ADPHelper", "request " + what + " failed");
			}
		});
	}
}
