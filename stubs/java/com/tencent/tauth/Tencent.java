// Stand-in for the Tencent open SDK (QQ sign-in and sharing): a plain stand-in, not the real SDK.
// It acts as a signed-out service: login and reAuth are cancelled, a request without a session
// fails, and a share answers its listener with the parameters it was given.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.tencent.open.HttpStatusException;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
	private static final String TAG = "Tencent";
	private String mAccessToken;
	private String mOpenId;

	private Tencent() {
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	public boolean isSessionValid() {
		return mAccessToken != null && mAccessToken.length() > 0;
	}

	public String getOpenId() {
		return mOpenId;
	}

	public void login(Activity activity, String scope, IUiListener listener) {
		Log.i(TAG, "login " + scope + ": cancelled");
		listener.onCancel();
	}

	public void reAuth(Activity activity, String scope, IUiListener listener) {
		Log.i(TAG, "reAuth " + scope + ": cancelled");
		listener.onCancel();
	}

	public void logout(Context context) {
		mAccessToken = null;
		mOpenId = null;
	}

	public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
		JSONObject json = toJson(params);
		Log.i(TAG, "shareToQzone " + json);
		listener.onComplete(json);
	}

	public void requestAsync(String graphPath, Bundle params, String httpMethod, IRequestListener listener, Object state) {
		if (!isSessionValid()) {
			listener.onHttpStatusException(new HttpStatusException("http status code error:401 " + graphPath), state);
			return;
		}
		listener.onComplete(toJson(params), state);
	}

	private static JSONObject toJson(Bundle params) {
		JSONObject json = new JSONObject();
		for (String key : params.keySet()) {
			try {
				json.put(key, JSONObject.wrap(params.get(key)));
			} catch (JSONException e) {
				throw new IllegalArgumentException(e);
			}
		}
		return json;
	}
}
