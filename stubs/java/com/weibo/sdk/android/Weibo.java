// Stand-in for the old Sina Weibo SDK (Weibo sign-in): a plain stand-in, not the real SDK.
// It acts as a signed-out service: authorize is cancelled.
package com.weibo.sdk.android;

import android.content.Context;
import android.util.Log;

public class Weibo {
	private Weibo() {
	}

	public static Weibo getInstance(String appKey, String redirectUrl) {
		return new Weibo();
	}

	public void authorize(Context context, WeiboAuthListener listener) {
		Log.i("Weibo", "authorize: cancelled");
		listener.onCancel();
	}
}
