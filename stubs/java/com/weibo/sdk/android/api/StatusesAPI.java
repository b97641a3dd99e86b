// Stand-in for the old Sina Weibo SDK (Weibo sign-in): a plain stand-in, not the real SDK.
// upload answers on a new thread (one without a Looper): without a valid token it fails through
// onError, with one it logs the post (text and picture size) and echoes the status as JSON.
package com.weibo.sdk.android.api;

import android.graphics.Bitmap;
import android.util.Log;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.net.RequestListener;

import org.json.JSONException;
import org.json.JSONObject;

public class StatusesAPI {
	private Oauth2AccessToken mToken;

	public StatusesAPI(Oauth2AccessToken token) {
		mToken = token;
	}

	public void upload(final String content, final Bitmap pic, final String lat, final String lon, final RequestListener listener) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				if (mToken == null || !mToken.isSessionValid()) {
					listener.onError(new WeiboException("upload: no valid access token"));
					return;
				}
				Log.i("StatusesAPI", "upload " + content + " pic=" + (pic == null ? "none" : pic.getWidth() + "x" + pic.getHeight()));
				try {
					listener.onComplete(new JSONObject().put("text", content).put("lat", lat).put("long", lon).toString());
				} catch (JSONException e) {
					listener.onError(new WeiboException(e.getMessage()));
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}
}
