/*
 * Publishes to Sina Weibo through its Android SDK. loginIn stores the text and opens OAuth
 * authorization. When authorization succeeds, AuthDialogListener builds an access token and calls
 * pub, which uploads the text and any bitmap through StatusesAPI. pubToSina skips authorization
 * and uploads at once with whatever token an earlier authorization left in mAccessSinaToken.
 * SinaRequestListener reports the upload outcome by toast, and loginOut ends the session and
 * clears WebView cookies.
 */
package com.BranoLia.android.iwangyou.weibo;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.AccountAPI;
import com.weibo.sdk.android.api.StatusesAPI;
import com.weibo.sdk.android.net.RequestListener;
import com.weibo.sdk.android.sso.SsoHandler;

import java.io.IOException;
import java.lang.ref.SoftReference;

public class SinaWeiBoAPI {
	private Context mContext;
	private String mDescribe;
	private SoftReference<Bitmap> mShareBitmap;
	private Weibo mWeibo;
	private Oauth2AccessToken mAccessSinaToken;
	SsoHandler mSsoHandler;
	private StatusesAPI mStatusesAPI;

	public SinaWeiBoAPI(Context context) {
		this.mContext = context;
	}

	/**
	 * Does not authorize; it relies on mAccessSinaToken from an earlier loginIn.
	 */
	public void pubToSina(Bitmap shareBitmap, String describe) {
		mShareBitmap = new SoftReference<Bitmap>(shareBitmap);
		this.mDescribe = describe;
		pub();
	}

	public void loginIn(String describe) {
		this.mDescribe = describe;
		// authorize opens the Weibo login, and AuthDialogListener.onComplete continues to pub.
		mWeibo = Weibo.getInstance("YOUR_SINA_APP_ID", "http://api.weibo.com/oauth2/default.html");
		mWeibo.authorize(mContext, new AuthDialogListener(mContext));
	}

	public void loginOut() {
		Log.i("111", "loginOut");
		AccountAPI api = new AccountAPI(mAccessSinaToken);
		api.endSession(new RequestListener() {
			@Override
			public void onIOException(IOException e) {
				Log.i("111", "endSession onIOException");
			}

			@Override
			public void onError(WeiboException e) {
				Log.i("111", "endSession onError=" + e.toString());
			}

			@Override
			public void onComplete(String response) {
				Log.i("111", "endSession onComplete");
			}
		});
		// Clears all of the app's WebView cookies, including any the web authorization page left.
		CookieSyncManager.createInstance(mContext);
		CookieSyncManager.getInstance().startSync();
		CookieManager.getInstance().removeAllCookie();
	}

	private void pub() {
		mStatusesAPI = new StatusesAPI(mAccessSinaToken);
		// No bitmap may exist: loginIn never sets one and the soft reference can be cleared. In
		// that case null is passed to upload.
		Bitmap bmap = mShareBitmap == null ? null : mShareBitmap.get();
		mStatusesAPI.upload(mDescribe, bmap, "0", "0", new SinaRequestListener());
	}

	class AuthDialogListener implements WeiboAuthListener {

		private Context context;

		public AuthDialogListener(Context context) {
			this.context = context;
		}

		@Override
		public void onComplete(Bundle values) {
			String token = values.getString("access_token");
			String expires_in = values.getString("expires_in");
			values.getString("uid");
			// Token and expiry come from the authorization bundle. The uid is read but not kept.
			mAccessSinaToken = new Oauth2AccessToken(token, expires_in);

			// An invalid session stops here with no upload and no message.
			if (mAccessSinaToken.isSessionValid()) {
				pub();
			}

		}

		@Override
		public void onError(WeiboDialogError e) {
			// Authorization errors, cancel and SDK exceptions each end in a short toast and no
			// upload.
			Toast.makeText(context.getApplicationContext(),
					"Auth error : " + e.getMessage(), Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onCancel() {
			Toast.makeText(context.getApplicationContext(), "Auth cancel",
					Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onWeiboException(WeiboException e) {
			Toast.makeText(context.getApplicationContext(),
					"Auth exception : " + e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Callbacks are empty, so any request using it discards its outcome.
	 */
	RequestListener requestListener = new RequestListener() {

		@Override
		public void onComplete(String response) {
		}

		@Override
		public void onError(WeiboException e) {
		}

		@Override
		public void onIOException(IOException e) {
		}
	};

	class SinaRequestListener implements RequestListener {

		@Override
		public void onComplete(String response) {
			// Toast needs a Looper on the calling thread. prepare creates one and loop runs it so
			// the toast can show, and loop keeps that thread busy afterwards.
			Looper.prepare();
			Toast.makeText(mContext.getApplicationContext(), "成功分享到新浪微",
					Toast.LENGTH_LONG).show();
			Looper.loop();
		}

		@Override
		public void onError(WeiboException e) {
			Looper.prepare();
			Toast.makeText(mContext.getApplicationContext(), "分享失败",
					Toast.LENGTH_LONG).show();
			Looper.loop();
		}

		@Override
		public void onIOException(IOException e) {
			Looper.prepare();
			Toast.makeText(mContext.getApplicationContext(), "分享失败",
					Toast.LENGTH_LONG).show();
			Looper.loop();
		}

	}

}
