/*
 * Uploads a bitmap with a description through the Tencent SDK's "photo/upload_pic" request,
 * logging the user in first when no valid session exists. doUploadPic stores the image and text in
 * fields, then either publishes at once or starts login, whose completion publishes from those
 * same fields. A successful request clears the stored data, and a response with ret 100030
 * triggers re-authorisation. The context must be an Activity, because login and re-authorisation
 * cast it to one.
 */
package com.BranoLia.android.iwangyou.weibo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.tencent.open.HttpStatusException;
import com.tencent.open.NetworkUnavailableException;
import com.tencent.tauth.IRequestListener;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

public class QQWeiBoAPI {
	/** 调用SDK的帮助类 */
	private Tencent mTencent;
	/**
	 * Notified through verifySucc at the start of every publish attempt, before any check on the
	 * bitmap.
	 */
	private BindingInterface mBindingInterface;

	private final static String SCOPE = "all";
	/** 上下文对象 */
	private Context mContext;
	/** 是否发布图片 */
	private boolean mIsPub = false;
	/** 待分享的图片 */
	private SoftReference<Bitmap> mShareBitmap;
	private String mDescribe;
	private Handler mHandler;

	public QQWeiBoAPI(Context context) {
		this.mContext = context;
		// Each instance creates its own SDK handle; the Handler binds to the constructing thread's
		// looper, so construction needs a thread that has one.
		mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", context);
		mHandler = new Handler();
	}

	/**
	 * All three arguments are saved before the session check, so a login that finishes later can
	 * still publish them.
	 */
	public void doUploadPic(Bitmap bitmapIcon, String describe, boolean isPub) {
		mIsPub = isPub;
		mShareBitmap = new SoftReference<Bitmap>(bitmapIcon);
		mDescribe = describe;
		if (ready()) {
			pubBitmap();
		}
	}

	/**
	 * Reached directly from doUploadPic or from the login listener's doComplete.
	 */
	private void pubBitmap() {
		if (mBindingInterface != null) {
			mBindingInterface.verifySucc();
		}

		// Nothing is sent when isPub is false or when the soft reference has already been cleared
		// by the garbage collector.
		if (mIsPub && null != mShareBitmap.get()) {
			Bundle params = new Bundle();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// PNG is lossless, so the quality value 100 has no effect on the bytes produced.
			mShareBitmap.get().compress(Bitmap.CompressFormat.PNG, 100, baos);
			byte[] buff = baos.toByteArray();
			params.putByteArray("picture", buff);
			params.putString("photodesc", mDescribe);// 图片描述
			// The picture name is the current time in milliseconds plus ".png", which keeps names
			// distinct across uploads.
			params.putString("title", System.currentTimeMillis() + ".png");// 图片名
			params.putString("x", "0-360");// 图片水平位置
			params.putString("y", "0-360");// 图片垂直位置
			mTencent.requestAsync("photo/upload_pic", params, "POST", new BaseApiListener("upload_pic",
					true), null);
		}
	}

	private boolean ready() {
		// Both a valid session and a non-null open id are required; if either is missing, login
		// handling starts and nothing publishes now.
		boolean ready = mTencent.isSessionValid() && mTencent.getOpenId() != null;
		if (!ready) {
			onClickLogin();
		}
		return ready;
	}
	
	/**
	 * Drops the bitmap reference and resets the description, so a later pubBitmap without a new
	 * doUploadPic sends nothing.
	 */
	private void clearData() {
		if (mShareBitmap != null) {
			mShareBitmap.clear();
		}
		mShareBitmap = null;
		mDescribe = "";
	}

	private void showResult(final String base, final String msg) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
			}
		});
	}

	private class BaseUiListener implements IUiListener {

		@Override
		public void onComplete(JSONObject response) {
			doComplete(response);
		}

		protected void doComplete(JSONObject values) {
		}

		@Override
		public void onError(UiError e) {
			showResult("onError:", "code:" + e.errorCode + ", msg:" + e.errorMessage + ", detail:" + e.errorDetail);
		}

		@Override
		public void onCancel() {
			showResult("onCancel", "");
		}
	}

	/**
	 * mScope is reused as the scope for reAuth, so the "upload_pic" passed by pubBitmap becomes
	 * the re-authorisation scope.
	 */
	private class BaseApiListener implements IRequestListener {
		private String mScope = SCOPE;
		private Boolean mNeedReAuth = false;

		public BaseApiListener(String scope, boolean needReAuth) {
			mScope = scope;
			mNeedReAuth = needReAuth;
		}

		@Override
		public void onComplete(JSONObject response, final Object state) {
			// Stored data is cleared before the result is inspected, so re-authorisation does not
			// re-send the picture.
			clearData();
			showResult("IRequestListener.onComplete:", response.toString());
			doComplete(response, state);
		}

		protected void doComplete(JSONObject response, Object state) {
			try {
				// getInt throws JSONException when "ret" is missing, which drops to the log below;
				// re-authorisation happens only when the listener was built with needReAuth set to
				// true.
				if (100030 == response.getInt("ret") && mNeedReAuth) {
					Runnable r = new Runnable() {
						public void run() {
							mTencent.reAuth((Activity) mContext, mScope, new BaseUiListener());
						}
					};
					((Activity) mContext).runOnUiThread(r);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Log.e("apitest", response.toString());
			}
		}

		@Override
		public void onIOException(final IOException e, final Object state) {
			showResult("IRequestListener.onIOException:", e.getMessage());
		}

		@Override
		public void onMalformedURLException(final MalformedURLException e, final Object state) {
			showResult("IRequestListener.onMalformedURLException", e.toString());
		}

		@Override
		public void onJSONException(final JSONException e, final Object state) {
			showResult("IRequestListener.onJSONException:", e.getMessage());
		}

		@Override
		public void onConnectTimeoutException(ConnectTimeoutException e, Object state) {
			showResult("IRequestListener.onConnectTimeoutException:", e.getMessage());
		}

		@Override
		public void onSocketTimeoutException(SocketTimeoutException e, Object state) {
			showResult("IRequestListener.SocketTimeoutException:", e.getMessage());
		}

		@Override
		public void onUnknowException(Exception e, Object state) {
			showResult("IRequestListener.onUnknowException:", e.getMessage());
		}

		@Override
		public void onHttpStatusException(HttpStatusException e, Object state) {
			showResult("IRequestListener.HttpStatusException:", e.getMessage());
		}

		@Override
		public void onNetworkUnavailableException(NetworkUnavailableException e, Object state) {
			showResult("IRequestListener.onNetworkUnavailableException:", e.getMessage());
		}
	}

	/**
	 * An invalid session leads to login, and success publishes the stored bitmap; a valid session
	 * with a null open id leads to logout instead, and no upload follows.
	 */
	private void onClickLogin() {
		if (!mTencent.isSessionValid()) {
			IUiListener listener = new BaseUiListener() {
				@Override
				protected void doComplete(JSONObject values) {
					pubBitmap();
				}
			};
			Activity activity = (Activity) mContext;
			mTencent.login(activity, SCOPE, listener);
		} else {
			mTencent.logout(mContext);
		}
	}

	public void setmBindingInterface(BindingInterface bindingInterface) {
		this.mBindingInterface = bindingInterface;
	}
	

}
