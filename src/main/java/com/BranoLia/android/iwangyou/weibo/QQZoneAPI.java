/*
 * Shares a title, summary, target link and optional image URL to QQ Zone through the Tencent SDK,
 * filling in a default title and link when those are null or empty. The bundle is built on the
 * calling thread, and the share call runs on a new thread whose listener only logs the outcome.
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

public class QQZoneAPI {
	private Tencent mTencent;
	private String mDescible;
	private Context mContext;

	public QQZoneAPI(Context context) {
		mContext = context;
		mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", context);
	}

	public void publicToQQZone(String title, String descible, String httpUrl, String bpUrl) {
		// Null or empty title becomes a fixed default; a null description is passed through
		// unchanged.
		if (title == null || "".equals(title)) {
			title = "爱网游";
		}
		this.mDescible = descible;
		if (httpUrl == null || "".equals(httpUrl)) {
			httpUrl = "http://gameportal.example";
		}
		final Bundle params = new Bundle();
		params.putString("title", title);// 标题
		params.putString("summary", mDescible);// 摘要
		params.putString("targetUrl", httpUrl);// 内容地址
		// An empty list is still put into the bundle when no image URL is given.
		ArrayList<String> imageUrls = new ArrayList<String>();
		if (bpUrl != null && !"".equals(bpUrl)) {
			imageUrls.add(bpUrl);
		}
		params.putStringArrayList("imageUrl", imageUrls);

		doShareToQzone(params);
	}

	private void doShareToQzone(final Bundle params) {
		// The context must be an Activity, or this cast throws ClassCastException.
		final Activity activity = (Activity) mContext;
		new Thread(new Runnable() {

			@Override
			public void run() {
				mTencent.shareToQzone(activity, params, new IUiListener() {
					@Override
					public void onCancel() {
						Log.e("shareToQzone", "onCancel");
					}

					@Override
					public void onComplete(JSONObject response) {
						Log.e("shareToQzone", "" + response.toString());
					}

					@Override
					public void onError(UiError e) {
						Log.e("shareToQzone", "" + e.errorMessage);
					}
				});
			}
		}).start();

	}

}
