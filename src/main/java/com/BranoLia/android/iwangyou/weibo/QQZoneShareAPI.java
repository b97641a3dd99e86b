/*
 * Shares a title, summary, link and optional image URL to QQ Zone through the Tencent SDK, first
 * putting the title in place of each "title" placeholder in the description. Unlike QQZoneAPI it
 * supplies no default title, maps a missing link to an empty string and adds a req_type entry; the
 * share runs on a new thread, and results only go to standard output.
 */
package com.BranoLia.android.iwangyou.weibo;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;

import org.json.JSONObject;

public class QQZoneShareAPI {
	private Tencent mTencent;
	private Context mContext;
	private String mTitle = "";
	private String mDescible;
	private String mBpUrl;
	private String mHttpUrl = "http://www.gameportal.example";
	private BindingInterface mBindingInterface;

	private boolean mIsPub = false;

	public QQZoneShareAPI(Context context) {
		mContext = context;
		
		
		// The SDK handle is built from the application context, but doShareToQzone still casts the
		// original context, so the constructor must receive an Activity.
		mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", mContext.getApplicationContext());
	}

	public void publicToQQZone(String title, String descible, String httpUrl, String bpUrl) {
		System.out.println("~~~~~~shareQQzone~~~~~~~~~");
		
		// Every occurrence is replaced; for example, a description of "Play title now" with title
		// "Chess" becomes "Play Chess now". Without a title, the text is sent as given.
		if(title!= null && descible!= null && descible.contains("title")){
			Log.i("111", "replace descible="+descible + " title="+title);
			descible = descible.replace("title", title);
		}
		
		
		// Null and empty both end up as an empty target URL.
		if (httpUrl == null || "".equals(httpUrl)) {
			httpUrl = "";
		}
		Bundle params = new Bundle();
		params.putInt("req_type", 1);
		// Title is put as is and may be null, since there is no default here.
		params.putString("title", title);// 标题
		
		params.putString("summary", descible);// 摘要
		params.putString("targetUrl", httpUrl);// 内容地址
		ArrayList<String> imageUrls = new ArrayList<String>();
		// An empty list is still put into the bundle when no image URL is given.
		if (bpUrl != null && !"".equals(bpUrl)) {
			imageUrls.add(bpUrl);
		}
		params.putStringArrayList("imageUrl", imageUrls);

		doShareToQzone(params);
	}

	private void doShareToQzone(final Bundle params) {
		final Activity activity = (Activity) mContext;
		// Each call starts a new thread; the listener prints results only and tells the caller
		// nothing.
		new Thread(new Runnable() {

			@Override
			public void run() {
				mTencent.shareToQzone(activity, params, new IUiListener() {
					@Override
					public void onCancel() {
						System.out.println("~~~~~~~~~~onCancel");
					}

					@Override
					public void onComplete(JSONObject response) {
						System.out.println("~~~~~~~~~~onComplete: "+response.toString());
					}

					@Override
					public void onError(UiError e) {
						System.out.println("~~~~~~~~~~~~onError: " + e.errorMessage);
					}
				});
			}
		}).start();

	}

}
