/*
 * Static entry points a host app calls: adpInit saves game, channel and product ids to
 * preferences, then reports app start. The start report, show-app query and update check each POST
 * the saved product id with the app's version name. showRecommendWall opens RecommendActivity, and
 * share shows a ShareDialog with a random preset message.
 */
package com.bp.adp.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.BranoLia.android.iwangyou.weibo.CommonUtil;
import com.BranoLia.android.iwangyou.weibo.PrefUtil;
import com.BranoLia.android.iwangyou.weibo.ShareDialog;
import com.bp.adp.sdk.utils.HttpUtil;
import com.jallemex.providers.entry.PackageUtil;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class AdpMain {
	
	/**
	 * The ids are saved before submitAppStart runs because it reads productid back from
	 * preferences; reversing the order would not send the new id.
	 */
	public static void adpInit(Context context, String gameId, String channelId, String productid) {
		PrefUtil.instance(context).setPref("gameid", gameId);
		PrefUtil.instance(context).setPref("channelid", channelId);
		PrefUtil.instance(context).setPref("productid", productid);
		submitAppStart(context);
	}	
	
	//显示 应用列表界面
	public static void showRecommendWall(Activity act) {
		Intent i = new Intent();
		i.setClass(act, RecommendActivity.class);
		act.startActivity(i);
	}
	
	//分享
	public static void share(Activity act, String title, 
			String content, String url) {
		Log.i("111", "share show act="+act);
		// The dialog text is one of the preset contents entries picked at random, while title and
		// url pass straight to the dialog.
		String randomContent = getContent();
		ShareDialog dialog = new ShareDialog(act,"");
		dialog.setShareInfo(title, randomContent, url);
		dialog.show();
	}
	
	/**
	 * getContent draws an index below 5, so this array must keep exactly five entries or that
	 * bound must change with it.
	 */
	final private static String[] contents = {"#啪啪三国攻略礼包大全#我在《啪啪三国攻略礼包大全》找到了超强的《啪啪三国》游戏攻略和礼包！给跪了！→http://share.example",
		"#啪啪三国攻略礼包大全#登录《啪啪三国攻略礼包大全》，最强攻略超大礼包轻松入手！→http://share.example",
		"#啪啪三国攻略礼包大全#喜大普奔！《啪啪三国攻略礼包大全》让我告别苦求攻略与礼包得岁月，从此做个人生赢家！→http://share.example",
		"#啪啪三国攻略礼包大全#《啪啪三国》攻略难找？不怕，这里有；礼包木有？不怕，这里都有！→http://share.example",
		"#啪啪三国攻略礼包大全#攻略、礼包一个都不能少！来这里，和《啪啪三国》啪啪啪！→http://share.example"};
		
	private static String getContent() {
		// nextInt(5) yields 0 to 4; for example 3 selects the fourth message.
		int n = new Random().nextInt(5);
		return contents[n];
	}
	
	/*
		启动应用时调用本API。
		数据通过POST提交到服务器。
	 */
	public static void submitAppStart(Context context) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("product_id", PrefUtil.instance(context).getPref("productid"));
		params.put("version", PackageUtil.getLocalAppVersionName(context, context.getPackageName()));
		params.put("mac", CommonUtil.getLocalMacAddress(context));
		params.put("device_token", "");
		
		// The reply goes to the listener, whose callbacks only log, so the caller gets no outcome
		// and nothing is retried.
		HttpUtil.sendPost("http://adpsdkapi.example/index.php/user/appsUser/appStart", params, new HttpUtil.Listener(){
			@Override
			public void onSuccess(String ret) {
				Log.d("111", "submitAppStart success, ret = " + ret);
			}

			@Override
			public void onFailure() {
				Log.d("111", "submitAppStart failed !");
			}
		});
	}
	
	/*
		向服务器POST版本号，并返回服务器的结果字符串。
	*/
	public static String getIsShowApp(Context context) {
		String rst = "";
		String version = PackageUtil.getLocalAppVersionName(context, context.getPackageName());
		Map<String, String> params = new HashMap<String, String>();
		params.put("product_id", PrefUtil.instance(context).getPref("productid"));
		params.put("version", version);

		try {
			HttpURLConnection conn = (HttpURLConnection) HttpUtil.sendPostRequest("http://adpsdkapi.example/index.php/ads/adApps/isShowAdApps", params, null);
			// Reading the response stream waits for the server, so this method blocks its thread
			// and must not run on Android's main thread.
			rst = HttpUtil.read2String(conn.getInputStream());
			Log.d("111", "getIsShowApp rst=" + rst);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rst;
	}
	
	
	/*
		向服务器POST版本号，返回数据中包含 enforce_update 与 download_link。
	*/
	public static void update(Context context) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("product_id", PrefUtil.instance(context).getPref("productid"));
		params.put("version", PackageUtil.getLocalAppVersionName(context, context.getPackageName()));

		HttpUtil.sendPost("http://adpsdkapi.example/index.php/ads/adApps/updateAdAppsVersion", params, new HttpUtil.Listener(){
			@Override
			public void onSuccess(String rst) {
				Log.d("111", "update success, rst = " + rst);
				try {
					JSONObject jo = new JSONObject(rst);
					// getString throws JSONException if either key is absent, which the catch
					// prints; both values are only logged.
					String enforce_update = jo.getString("enforce_update");
					String download_link = jo.getString("download_link");
					Log.d("111", "enforce_update=" + enforce_update +" download_link=" + download_link );
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}

			@Override
			public void onFailure() {
				Log.d("111", "update failed !");
			}
		});	
	}
}
